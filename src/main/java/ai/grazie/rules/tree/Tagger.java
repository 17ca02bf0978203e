/*
 * Turns token strings into Tree.Token objects: tagTokens normalizes every string, tags the whole
 * normalized list in one call to the language's LanguageTool tagger, then walks the results
 * alongside the raw strings to build tokens with their readings and offsets.
 */
package ai.grazie.rules.tree;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.languagetool.AnalyzedToken;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;

/** Tags tokens with the language's LanguageTool tagger. */
@NullMarked
public class Tagger {
  private final Language language;

  Tagger(Language language) {
    this.language = language;
  }

  /** One token per string, at the sum of the earlier strings' lengths; unknown words and spaces get no readings. */
  public List<Tree.Token> tagTokens(List<String> tokens, @Nullable Runnable checkCancelled) {
    List<String> normalized = tokens.stream().map(this::normalizeToken).toList();
    List<AnalyzedTokenReadings> tagged;
    try {
      tagged = language.getTagger().tag(normalized);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    List<Tree.Token> result = new ArrayList<>(tokens.size());
    int offset = 0;
    for (int i = 0; i < tokens.size(); i++) {
      // The cancellation callback runs once per token after tagging, so a callback that throws
      // ends the method with its exception.
      if (checkCancelled != null) checkCancelled.run();
      String raw = tokens.get(i);
      List<Tree.Reading> readings = new ArrayList<>();
      for (AnalyzedToken reading : tagged.get(i).getReadings()) {
        // Readings with neither a POS tag nor a lemma are dropped, which can leave a token with an
        // empty list.
        if (reading.getPOSTag() != null || reading.getLemma() != null) {
          readings.add(new Tree.Reading(reading.getPOSTag(), reading.getLemma()));
        }
      }
      result.add(new Tree.Token(offset, normalized.get(i), raw, readings));
      // Offsets count raw characters from zero: "I", " ", "like" start at 0, 1 and 2.
      offset += raw.length();
    }
    return result;
  }

  /** Typographic apostrophes and the non-breaking hyphen become ASCII. */
  public String normalizeToken(String token) {
    return token.replace('\u2019', '\'').replace('\u2018', '\'').replace('\u02BC', '\'').replace('\u2011', '-');
  }
}
