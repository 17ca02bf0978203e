package ai.grazie.rules.util;

import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;

@NullMarked
public final class CharUtil {
  /** One or more Unicode punctuation characters. */
  public static final Pattern onlyPunctuation = Pattern.compile("\\p{P}+");

  private CharUtil() {
  }

  /** Any Unicode space or whitespace, the no-break space included. */
  public static boolean isAnySpace(char c) {
    return Character.isWhitespace(c) || Character.isSpaceChar(c);
  }
}
