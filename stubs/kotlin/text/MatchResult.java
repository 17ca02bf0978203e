// Replacement of outside code: only the members that this project calls.
package kotlin.text;

import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

public final class MatchResult {
  private final List<String> groupValues;

  MatchResult(java.util.regex.MatchResult match) {
    groupValues = IntStream.rangeClosed(0, match.groupCount()).mapToObj(i -> Objects.requireNonNullElse(match.group(i), "")).toList();
  }

  /** Group 0 first; a group that took no part in the match is "". */
  public List<String> getGroupValues() {
    return groupValues;
  }
}
