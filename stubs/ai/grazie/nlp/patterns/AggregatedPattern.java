// Replacement of outside code: only the members that this project calls.
package ai.grazie.nlp.patterns;

import ai.grazie.text.TextRange;

import java.util.Arrays;
import java.util.List;

public class AggregatedPattern implements Pattern {
  private final Pattern[] patterns;

  public AggregatedPattern(Pattern... patterns) {
    this.patterns = patterns;
  }

  @Override
  public List<TextRange> find(CharSequence text) {
    return Arrays.stream(patterns).flatMap(p -> p.find(text).stream()).toList();
  }

  /** Drops each range that starts or ends inside a word. */
  public Pattern withWordBoundariesAround() {
    return text -> find(text).stream().filter(r ->
      !(isWordChar(text, r.getStart() - 1) && isWordChar(text, r.getStart())) &&
      !(isWordChar(text, r.getEndExclusive() - 1) && isWordChar(text, r.getEndExclusive()))).toList();
  }

  private static boolean isWordChar(CharSequence text, int index) {
    if (index < 0 || index >= text.length()) return false;
    char c = text.charAt(index);
    return Character.isLetterOrDigit(c) || c == '_';
  }
}
