// Replacement of outside code: only the members that this project calls.
package ai.grazie.ner.model;

import ai.grazie.text.TextRange;

/** Named entities found in one sentence. */
public final class SentenceWithNERAnnotations {
  private final String text;
  private final Annotation[] annotations;

  public SentenceWithNERAnnotations(String text, Annotation[] annotations) {
    this.text = text;
    this.annotations = annotations;
  }

  public String getText() {
    return text;
  }

  public Annotation[] getAnnotations() {
    return annotations;
  }

  public record Annotation(TextRange range, String label) {
    public TextRange getRange() {
      return range;
    }

    public String getLabel() {
      return label;
    }

    public Annotation copy(TextRange range, String label) {
      return new Annotation(range, label);
    }
  }
}
