package ai.grazie.rules.tree;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/** Finds the nodes whose parse is implausible. Reads no parameter. */
@NullMarked
public class CrazyParseDetector {
  public CrazyParses findCrazyParses(Tree tree) {
    List<Node> nodes = tree.nodes();
    return new CrazyParses(nodes.stream().filter(node ->
      node.headIndex >= 0 && NodePattern.PUNCT.matches(nodes.get(node.headIndex)) ||
      !NodePattern.PUNCT.matches(node) && node.headRelation().equals("punct")).toList());
  }

  /** The nodes headed by punctuation, and the words attached as punctuation. */
  public record CrazyParses(List<Node> nodes) {
  }
}
