package ai.grazie.rules.tree;

import org.jspecify.annotations.NullMarked;

/** The sentence with its excluded fragments replaced by stubs, and its tree. */
@NullMarked
public record StubbedSentence(String sentence, Tree tree) {
  public StubbedSentence withStartOffset(int shift) {
    return new StubbedSentence(sentence, tree.withStartOffset(shift));
  }
}
