/*
 * Pins down CodeDetector's two entry points: looksLikeCode judges a whole string, and
 * findCodeFragments returns end-exclusive ranges of code inside text, sorted, with some
 * neighbouring fragments joined.
 */
package ai.grazie.rules.code;

import ai.grazie.rules.tree.TextRange;

import java.util.List;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.code.CodeDetector.findCodeFragments;
import static ai.grazie.rules.code.CodeDetector.looksLikeCode;
import static org.junit.jupiter.api.Assertions.*;

class CodeDetectorTest {
  @Test
  void looksLikeCodeWhenFragmentsCoverMostOfTheInput() {
    assertTrue(looksLikeCode("foo(a, b)"));
    assertFalse(looksLikeCode("Call foo(a, b) now."));
    assertFalse(looksLikeCode(""));
  }

  @Test
  void findsCodeFragmentsInProse() {
    // "Call " has five characters, so the range 5 to 14 covers exactly "foo(a, b)".
    assertEquals(List.of(new TextRange(5, 14)), findCodeFragments("Call foo(a, b) now."));
    assertEquals(List.of(), findCodeFragments(""));
  }

  @Test
  void foldedExpressionsAndTheHeuristic() {
    assertTrue(looksLikeCode("a.b.c"));
    assertEquals(List.of(new TextRange(0, 9)), findCodeFragments("a[b] = c;"));
    assertEquals(List.of(), findCodeFragments("x = y;"));
  }

  @Test
  void filtersAndExclusions() {
    assertTrue(looksLikeCode("Foo foo;"));
    // Only the second name differs from the line above, yet here no fragment is found.
    assertEquals(List.of(), findCodeFragments("Foo goo;"));
    assertEquals(List.of(), findCodeFragments("(apples, pears)"));
    assertTrue(looksLikeCode("=SUM(A1:B2)"));
  }

  @Test
  void expandBackNeedsItsContext() {
    assertTrue(looksLikeCode("return x;"));
    assertEquals(List.of(), findCodeFragments("I will return it"));
    assertEquals(List.of(new TextRange(0, 7)), findCodeFragments("x = 'a'"));
    // Without the "x" on its left, the same assignment tail yields no fragment.
    assertEquals(List.of(), findCodeFragments("= 'a'"));
  }

  @Test
  void noFragmentStartsInsideAWord() {
    assertEquals(List.of(), findCodeFragments("aFoo foo;"));
  }

  @Test
  void fragmentsAreSortedAndTouchingOnesMerged() {
    // Here the two lines stay separate ranges, 0 to 9 and 10 to 18; in the reversed order the
    // result is one range from 0 to 18 across the newline.
    assertEquals(List.of(new TextRange(0, 9), new TextRange(10, 18)), findCodeFragments("return x;\nFoo foo;"));
    assertEquals(List.of(new TextRange(0, 18)), findCodeFragments("Foo foo;\nreturn x;"));
  }
}
