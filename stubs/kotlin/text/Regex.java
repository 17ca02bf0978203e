// Replacement of outside code: only the members that this project calls.
package kotlin.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

public final class Regex {
  private final Pattern pattern;

  public Regex(String pattern) {
    this.pattern = Pattern.compile(pattern);
  }

  public Pattern toPattern() {
    return pattern;
  }

  /** A match that starts exactly at the index; the text around it stays visible to lookarounds and boundaries. */
  public @Nullable MatchResult matchAt(CharSequence input, int index) {
    Matcher matcher = pattern.matcher(input).region(index, input.length()).useTransparentBounds(true);
    return matcher.lookingAt() ? new MatchResult(matcher) : null;
  }
}
