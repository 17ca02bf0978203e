// Replacement of outside code: only the members that this project calls.
package ai.grazie.nlp.tokenizer.retokenizer.pattern;

import ai.grazie.nlp.tokenizer.Tokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.ranges.IntRange;

public final class PatternRetokenizers {
  private PatternRetokenizers() {
  }

  /** Joins the base tokens that lie inside one URL of the text into one token. */
  public static final class URL implements Tokenizer {
    private static final Pattern url = Pattern.compile("(https?://|www\\.)\\S*[^\\s.,;:!?'\")]");
    private final Tokenizer base;

    public URL(Tokenizer base) {
      this.base = base;
    }

    @Override
    public List<Token> tokenize(String text) {
      List<Token> tokens = base.tokenize(text);
      List<Token> result = new ArrayList<>();
      int i = 0;
      Matcher matcher = url.matcher(text);
      while (matcher.find()) {
        while (i < tokens.size() && tokens.get(i).getRange().getFirst() < matcher.start()) result.add(tokens.get(i++));
        int end = i;
        while (end < tokens.size() && tokens.get(end).getRange().getLast() < matcher.end()) end++;
        if (end > i) {
          int first = tokens.get(i).getRange().getFirst(), last = tokens.get(end - 1).getRange().getLast();
          result.add(new Token(text.substring(first, last + 1), new IntRange(first, last)));
          i = end;
        }
      }
      result.addAll(tokens.subList(i, tokens.size()));
      return result;
    }
  }
}
