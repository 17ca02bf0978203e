// Replacement of outside code: only the members that this project calls.
package ai.grazie.tree.model;

import ai.grazie.text.TextRange;

import org.jspecify.annotations.Nullable;

/** A dependency parser's output for one sentence. */
public final class SentenceWithTreeDependencies {
  private final String text;
  private final Node[] tree;
  private final @Nullable ConfidenceMetrics confidenceMetrics;

  public SentenceWithTreeDependencies(String text, Node[] tree, @Nullable ConfidenceMetrics confidenceMetrics) {
    this.text = text;
    this.tree = tree;
    this.confidenceMetrics = confidenceMetrics;
  }

  public String getText() {
    return text;
  }

  public Node[] getTree() {
    return tree;
  }

  public @Nullable ConfidenceMetrics getConfidenceMetrics() {
    return confidenceMetrics;
  }

  /** One token: its id, its head's id ("0" for the root), its range in the text and its relation to the head. */
  public record Node(String id, String headId, TextRange range, String dependency) {
    public String getId() {
      return id;
    }

    public String getHeadId() {
      return headId;
    }

    public TextRange getRange() {
      return range;
    }

    public String getDependency() {
      return dependency;
    }
  }

  /** The parser's confidence scores. */
  public record ConfidenceMetrics(double mean, double min) {
  }
}
