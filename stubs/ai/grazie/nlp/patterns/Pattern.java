// Replacement of outside code: only the members that this project calls.
package ai.grazie.nlp.patterns;

import ai.grazie.text.TextRange;

import java.util.List;

public interface Pattern {
  List<TextRange> find(CharSequence text);
}
