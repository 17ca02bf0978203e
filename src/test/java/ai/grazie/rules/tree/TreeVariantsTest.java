/*
 * Checks the variants derived from one tree: caches that survive withParameters, parameter values
 * and their per-thread tracking, offset shifts through stubs and alternatives, crazy-parse
 * detection and the text drawing of toString. The helpers and the shared TreeSupport come from
 * TreeTest.
 */
package ai.grazie.rules.tree;

import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static ai.grazie.rules.tree.TreeTest.iLikeIt;
import static ai.grazie.rules.tree.TreeTest.support;
import static org.junit.jupiter.api.Assertions.*;

class TreeVariantsTest {
  static final Parameter style = new Parameter("style");

  static Tree flat(String text) {
    return Tree.createFlatTree(support, text);
  }

  @Test
  void getCachedComputesOncePerTreeAndKeepsStructureOnlyCachesAcrossParameters() {
    AtomicInteger structural = new AtomicInteger(), other = new AtomicInteger();
    TreeCache<Integer> structureCache = new TreeCache<>("structure", true, t -> structural.incrementAndGet());
    TreeCache<Integer> otherCache = new TreeCache<>("other", t -> other.incrementAndGet());
    Tree tree = flat("I like it.");
    assertEquals(1, tree.getCached(structureCache));
    assertEquals(1, tree.getCached(structureCache));
    assertEquals(1, tree.getCached(otherCache));
    Tree changed = tree.withParameters(Map.of(style, "formal"));
    assertEquals(1, changed.getCached(structureCache));
    // The structure-only cache is reused by the tree with parameters and stays at 1, while the
    // other cache is computed again for it, giving 2.
    assertEquals(2, changed.getCached(otherCache));
  }

  @Test
  void withParameters() {
    Tree stub = flat("I like X.");
    Tree tree = flat("I like it.").withStubbed(new StubbedSentence("I like X.", stub));
    Tree formal = tree.withParameters(Map.of(style, "formal"));
    assertEquals("formal", formal.parameterValues.getValueIdUntracked("style"));
    // The stub tree receives the same parameter values.
    assertEquals(formal.parameterValues, formal.stubbed.tree().parameterValues);
    assertTrue(formal.toString().contains("\n// parameters: {style=formal}"));
    // Passing the same values again returns the very same tree, and an empty map gives a tree
    // equal to the one without parameters.
    assertSame(formal, formal.withParameters(Map.of(style, "formal")));
    assertEquals(tree, formal.withParameters(Map.of()));
  }

  @Test
  void parameterAccessIsTrackedOnThisThread() {
    Tree.ParameterValues values = flat("Hi.").withParameters(Map.of(style, "formal")).parameterValues;
    assertEquals("formal", values.getValueId(style));
    AccessedParameters outer = AccessedParameters.start();
    AccessedParameters inner = AccessedParameters.start();
    // The first read happens with no tracker started; after two nested starts the read is recorded
    // by the inner tracker only.
    assertEquals("formal", values.getValueId(style));
    inner.finish();
    // finish restores the tracker that was current at start, here the outer one, which has
    // recorded nothing.
    assertSame(outer, AccessedParameters.current());
    assertEquals(List.of(style), List.copyOf(inner.parameters()));
    assertTrue(outer.parameters().isEmpty());
    outer.prohibitAccess = true;
    // With prohibitAccess set on the now current outer tracker, a read throws
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> values.getValueId(style));
    outer.finish();
    // Finishing the outermost tracker leaves none current on this thread.
    assertNull(AccessedParameters.current());
  }

  @Test
  void offsetsStubsAndAlternatives() {
    Tree stub = flat("I like X.");
    Tree tree = flat("I like it.");
    Tree moved = tree.withAlternatives(List.of(tree)).withStubbed(new StubbedSentence("I like X.", stub)).withStartOffset(3);
    assertEquals(3, moved.startOffset());
    assertEquals(3, moved.stubbed.tree().startOffset());
    assertEquals(3, moved.alternatives().getFirst().startOffset());
    // One withStartOffset call moves the tree, its stub, its alternative and that alternative's
    // stub to 3.
    assertEquals(3, moved.alternatives().getFirst().stubbed.tree().startOffset());

    // Paired from the end: two own alternatives take the last two of three.
    List<Tree> stubAlternatives = List.of(stub, stub.withParameters(Map.of()), flat("I like X."));
    Tree paired = tree.withAlternatives(List.of(tree, tree))
      .withStubbed(new StubbedSentence("I like X.", stub.withAlternatives(stubAlternatives)));
    assertSame(stubAlternatives.get(1), paired.alternatives().get(0).stubbed.tree());
    assertSame(stubAlternatives.get(2), paired.alternatives().get(1).stubbed.tree());
    // With a single own alternative and a stub without alternatives, the alternative's stub is the
    // stub tree itself.
    assertSame(stub, tree.withAlternatives(List.of(tree)).withStubbed(new StubbedSentence("I like X.", stub)).alternatives().getFirst().stubbed.tree());
  }

  @Test
  void crazyParseNodes() {
    assertEquals(List.of(), support.buildTree(iLikeIt("2"), null, null).crazyParseNodes().nodes());
    Tree crazy = support.buildTree(TreeTest.parsed("I like it.", "1 4 0 1 nsubj", "2 0 2 6 root", "3 2 7 9 punct", "4 2 9 10 punct"), null, null);
    // "I" is flagged because its head is the "." node, and "it" because a word is attached as
    // punct.
    assertEquals(List.of("I", "it"), crazy.crazyParseNodes().nodes().stream().map(Node::form).toList());
    // The detected nodes are carried over, as the same object, to the tree with parameters.
    assertSame(crazy.crazyParseNodes(), crazy.withParameters(Map.of(style, "formal")).crazyParseNodes());
  }

  @Test
  void toStringDrawsTheTree() {
    List<Tree.Reading> pron = List.of(new Tree.Reading("PRP", "I"));
    var parsed = TreeTest.parsed("I like [it].", "1 2 0 1 nsubj", "2 0 2 6 root", "3 4 7 8 punct", "4 2 8 10 obj", "5 4 10 11 punct", "6 2 11 12 punct");
    Tree tree = Tree.build(support, new SentenceWithTreeDependencies(parsed.getText(), parsed.getTree(), new SentenceWithTreeDependencies.ConfidenceMetrics(0.9, 0.5)), null,
      List.of(new Tree.Token(0, "I", "I", pron), new Tree.Token(2, "like", "like", List.of(new Tree.Reading("VB", "like"))),
              new Tree.Token(7, "[", "[", List.of()), new Tree.Token(8, "it", "it", pron),
              new Tree.Token(10, "]", "]", List.of()), new Tree.Token(11, ".", ".", List.of())));
    Tree stub = Tree.build(support, TreeTest.parsed("X.", "1 0 0 1 root", "2 1 1 2 punct"), null,
      List.of(new Tree.Token(0, "X", "X", List.of()), new Tree.Token(1, ".", ".", List.of())));
    // Arcs are placed shortest first: "I", "[" and "]" span one row each and get columns 1, 1 and
    // 2, since the arcs of "[" and "]" share the row of "it"; the arc of "it" then needs column 3
    // and that of "." column 4. After the rows come the parameters, the confidence metrics and the
    // indented stub.
    assertEquals("\n" + """
      I   nsubj◄┐     [I/PRP]
      like root─●─●●  [like/VB]
      [   punct◄┐ ││  []
      it    obj◄●●┘│  [I/PRP]
      ]   punct◄─┘ │  []
      .   punct◄───┘  []
      // parameters: {style=formal}
      // ConfidenceMetrics[mean=0.9, min=0.5]
      // Tree with stubbed exclusions:
        X  root─●  []
        . punct◄┘  []
        // parameters: {style=formal}""", tree.withStubbed(new StubbedSentence("X.", stub)).withParameters(Map.of(style, "formal")).toString());
  }
}
