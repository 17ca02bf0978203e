// Replacement of outside code: only the members that this project calls.
package ai.grazie.nlp.tokenizer;

import java.util.List;

import kotlin.ranges.IntRange;

public interface Tokenizer {
  List<Token> tokenize(String text);

  /** A token and its range in the text, both ends inclusive. */
  record Token(String token, IntRange range) {
    public String getToken() {
      return token;
    }

    public IntRange getRange() {
      return range;
    }
  }
}
