// Replacement of outside code: only the members that this project calls.
package ai.grazie.text;

public record TextRange(int start, int endExclusive) {
  public int getStart() {
    return start;
  }

  public int getEndExclusive() {
    return endExclusive;
  }

  public TextRange shift(int delta) {
    return new TextRange(start + delta, endExclusive + delta);
  }
}
