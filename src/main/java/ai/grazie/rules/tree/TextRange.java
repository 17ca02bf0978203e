package ai.grazie.rules.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import org.jspecify.annotations.NullMarked;

/** A range of text, end exclusive. */
@NullMarked
public record TextRange(int start, int end) {
  public int length() {
    return end - start;
  }

  /** The two ranges overlap or meet end to start. */
  public boolean touches(TextRange other) {
    return start <= other.end && other.start <= end;
  }

  /** Walks the ranges in order and joins each into the previous one (their union) while {@code merge} holds. */
  public static List<TextRange> mergeConditionally(Stream<TextRange> sorted, BiPredicate<TextRange, TextRange> merge) {
    List<TextRange> result = new ArrayList<>();
    sorted.forEach(range -> {
      int last = result.size() - 1;
      if (last >= 0 && merge.test(result.get(last), range)) {
        TextRange previous = result.get(last);
        result.set(last, new TextRange(Math.min(previous.start, range.start), Math.max(previous.end, range.end)));
      } else {
        result.add(range);
      }
    });
    return result;
  }
}
