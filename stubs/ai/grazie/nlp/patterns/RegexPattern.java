// Replacement of outside code: only the members that this project calls.
package ai.grazie.nlp.patterns;

import ai.grazie.text.TextRange;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

public class RegexPattern implements Pattern {
  private final Regex regex;

  public RegexPattern(String regex) {
    this.regex = new Regex(regex);
  }

  public Regex getRegex() {
    return regex;
  }

  /** Every non-empty match, in order. */
  @Override
  public List<TextRange> find(CharSequence text) {
    List<TextRange> result = new ArrayList<>();
    Matcher matcher = regex.toPattern().matcher(text);
    while (matcher.find()) {
      if (matcher.end() > matcher.start()) result.add(new TextRange(matcher.start(), matcher.end()));
    }
    return result;
  }

  /** Drops every range that a range found by {@code other} in the same text overlaps. */
  public Pattern exclude(Pattern other) {
    return text -> {
      List<TextRange> excluded = other.find(text);
      return find(text).stream().filter(r -> excluded.stream().noneMatch(
        e -> e.getStart() < r.getEndExclusive() && r.getStart() < e.getEndExclusive())).toList();
    };
  }

  /**
   * Keeps a range only where {@code before} matches the text preceding it, read leftwards from the
   * range's start, and grows the range back over that match.
   */
  public Pattern expandBack(Regex before) {
    return text -> find(text).stream().<TextRange>mapMulti((r, kept) -> {
      MatchResult match = before.matchAt(new StringBuilder(text.subSequence(0, r.getStart())).reverse(), 0);
      if (match != null) kept.accept(new TextRange(r.getStart() - match.getGroupValues().getFirst().length(), r.getEndExclusive()));
    }).toList();
  }
}
