// Replacement of outside code: only the members that this project calls.
package kotlin.ranges;

/** Both ends inclusive. */
public record IntRange(int first, int last) {
  public int getFirst() {
    return first;
  }

  public int getLast() {
    return last;
  }
}
