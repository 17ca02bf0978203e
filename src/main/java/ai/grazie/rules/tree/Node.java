package ai.grazie.rules.tree;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/** A token of a {@link Tree} with its place in the dependency structure. */
@NullMarked
public class Node extends Tree.Token {
  final Tree tree;
  final short headRel;
  final int index;
  /** The index of the head node, -1 for the root. */
  final int headIndex;
  final List<Node> dependents;

  Node(Tree tree, Tree.Token token, short headRel, int index, int headIndex, List<Node> dependents) {
    super(token);
    this.tree = tree;
    this.headRel = headRel;
    this.index = index;
    this.headIndex = headIndex;
    this.dependents = dependents;
  }

  public String headRelation() {
    return HeadRelations.byId(headRel);
  }

  /** The same offset, form, readings, relation and head. */
  boolean structureEquals(Node other) {
    return startOffset() == other.startOffset() && form().equals(other.form()) && tokenReadings().equals(other.tokenReadings()) &&
           headRel == other.headRel && headIndex == other.headIndex;
  }
}
