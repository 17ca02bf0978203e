/*
 * Builds trees from hand-written parser output and checks tagging, dependents, trimmed offsets
 * with named entities, caller-supplied tokens, rejected parses, flat trees, cached flat variants,
 * serialization, reading edits, restructuring, offset lookups and token queries. The helpers turn
 * compact node strings into parses and are reused by TreeVariantsTest.
 */
package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.languagetool.language.AmericanEnglish;

import static org.junit.jupiter.api.Assertions.*;

class TreeTest {
  static final TreeSupport support = new TreeSupport(new AmericanEnglish());

  /** Each node: id, head id, start, end, relation. */
  static SentenceWithTreeDependencies parsed(String text, String... nodes) {
    // Each node string is split on single spaces into id, head id, start, end and relation; the
    // null last argument leaves the parse without confidence metrics.
    return new SentenceWithTreeDependencies(text, java.util.Arrays.stream(nodes).map(n -> n.split(" ")).map(f -> new SentenceWithTreeDependencies.Node(
      f[0], f[1], new ai.grazie.text.TextRange(Integer.parseInt(f[2]), Integer.parseInt(f[3])), f[4])).toArray(SentenceWithTreeDependencies.Node[]::new), null);
  }

  static SentenceWithTreeDependencies iLikeIt(String headOfI) {
    // Only the head of "I" varies: "2" gives a sound tree, "1" makes "I" its own head and "7"
    // names no node.
    return parsed("I like it.", "1 " + headOfI + " 0 1 nsubj", "2 0 2 6 root", "3 2 7 9 obj", "4 2 9 10 punct");
  }

  static List<String> forms(Tree tree) {
    return tree.nodes().stream().map(Node::form).toList();
  }

  @Test
  void buildsATaggedTreeFromParserOutput() {
    Tree tree = support.buildTree(iLikeIt("2"), null, null);
    assertEquals(List.of("I", "like", "it", "."), forms(tree));
    Node like = tree.nodes().get(1);
    assertEquals("root", like.headRelation());
    assertTrue(like.tokenReadings().contains(new Tree.Reading("VB", "like")));
    assertEquals(List.of("nsubj", "obj", "punct"), like.dependents.stream().map(Node::headRelation).toList());
    // Parser ids start at 1 and node indexes at 0, so head id "2" of "I" becomes headIndex 1.
    assertEquals(1, tree.nodes().getFirst().headIndex);
    assertThrows(java.util.concurrent.CancellationException.class,
                 () -> support.buildTree(iLikeIt("2"), null, () -> { throw new java.util.concurrent.CancellationException(); }));
  }

  /** "  Ann likes it." with the named entity "Ann". */
  static Tree annLikesIt() {
    String text = "  Ann likes it.";
    var ner = new SentenceWithNERAnnotations(text, new SentenceWithNERAnnotations.Annotation[] {
      new SentenceWithNERAnnotations.Annotation(new ai.grazie.text.TextRange(2, 5), "PER")});
    return support.buildTree(parsed(text, "1 2 2 5 nsubj", "2 0 6 11 root", "3 2 12 14 obj", "4 2 14 15 punct"), ner, null);
  }

  @Test
  void namedEntitiesMoveIntoTheTrimmedText() {
    Tree tree = annLikesIt();
    assertEquals(2, tree.startOffset());
    assertEquals(0, tree.nodes().getFirst().startOffset());
    // The two leading spaces become the tree's start offset 2, and both the first node and the
    // entity range 2 to 5 shift left by 2, giving 0 and 0 to 3.
    assertEquals(List.of(new SentenceWithNERAnnotations.Annotation(new ai.grazie.text.TextRange(0, 3), "PER")), tree.namedEntities);
  }

  @Test
  void buildsFromTokensTheCallerTagged() {
    List<Tree.Reading> pron = List.of(new Tree.Reading("PRP", null));
    // Space tokens are passed too, yet the tree has only the four parsed nodes, each with the
    // readings given for its word.
    List<Tree.Token> tagged = List.of(new Tree.Token(0, "I", "I", pron), new Tree.Token(1, " ", " ", List.of()),
      new Tree.Token(2, "like", "like", List.of(new Tree.Reading("VB", "like"))), new Tree.Token(6, " ", " ", List.of()),
      new Tree.Token(7, "it", "it", pron), new Tree.Token(9, ".", ".", List.of()));
    Tree tree = Tree.build(support, iLikeIt("2"), null, tagged);
    assertEquals(List.of(List.of("PRP"), List.of("VB"), List.of("PRP"), List.of()), tree.nodes().stream().map(Node::posReadings).toList());
  }

  @Test
  void rejectsBrokenParses() {
    // Head id "1" for node 1 is a cycle reported as "Cyclic tree!", and head "7" points past the
    // four nodes; both fail with AssertionError.
    assertEquals("Cyclic tree!", assertThrows(AssertionError.class, () -> support.buildTree(iLikeIt("1"), null, null)).getMessage());
    assertThrows(AssertionError.class, () -> support.buildTree(iLikeIt("7"), null, null));
    assertThrows(IllegalArgumentException.class, () -> HeadRelations.internKnown("no_such_relation"));
    assertEquals("nsubj", HeadRelations.byId(HeadRelations.internKnown("nsubj")));
  }

  @Test
  void flatTrees() {
    Tree tree = Tree.createFlatTree(support, "  It is a well-known fact, see https://example.com/a-b.");
    assertEquals(List.of("It", "is", "a", "well", "-", "known", "fact", ",", "see", "https://example.com/a-b", "."), forms(tree));
    assertEquals(2, tree.startOffset());
    assertTrue(tree.isFlat());
    assertEquals(List.of("root", "flat_dep", "flat_dep", "flat_dep", "punct"),
                 tree.nodes().subList(0, 5).stream().map(Node::headRelation).toList());
    // The first word is the root, and the next four nodes hang from index 0, words as flat_dep and
    // the hyphen as punct.
    assertEquals(List.of(-1, 0, 0, 0, 0), tree.nodes().subList(0, 5).stream().map(n -> n.headIndex).toList());
    Tree quoted = Tree.createFlatTree(support, "\"Hi\"");
    assertEquals(List.of("punct", "root", "punct"), quoted.nodes().stream().map(Node::headRelation).toList());
    // With leading punctuation the root is the first word "Hi" at index 1, and both quotes attach
    // to it.
    assertEquals(List.of(1, -1, 1), quoted.nodes().stream().map(n -> n.headIndex).toList());
    assertEquals(List.of(), Tree.createFlatTree(support, "?!").nodes());
    Node not = Tree.createFlatTree(support, "Don\u2019t").nodes().get(1);
    // The form uses the ASCII apostrophe while rawForm keeps the typographic one, and the lemma
    // reading is "not".
    assertEquals(List.of("n't", "n\u2019t", List.of("not")), List.of(not.form(), not.rawForm(), not.lemmaReadings()));
  }

  @Test
  void getFlatTreeIsCachedAndKeepsOffsetsAndStub() {
    Tree parsed = support.buildTree(iLikeIt("2"), null, null);
    Tree stub = support.buildTree(iLikeIt("2"), null, null);
    Tree tree = parsed.withStubbed(new StubbedSentence("I like it.", stub)).withStartOffset(5);
    Tree flat = tree.getFlatTree();
    assertSame(flat, tree.getFlatTree());
    assertTrue(flat.isFlat());
    assertEquals(List.of("I", "like", "it", "."), forms(flat));
    assertEquals(5, flat.startOffset());
    // The flat variant keeps the start offset 5, and so does its stub tree, which is flat as well.
    assertEquals(5, flat.stubbed.tree().startOffset());
    assertTrue(flat.stubbed.tree().isFlat());
  }

  @Test
  void serializeThenDeserialize() {
    Tree tree = annLikesIt();
    // deserialize takes the sentence text again besides the serialized form, and the copy matches
    // in equals and toString.
    Tree copy = Tree.deserialize(tree.serialize(), support, "  Ann likes it.");
    assertEquals(tree, copy);
    assertEquals(tree.toString(), copy.toString());
  }

  @Test
  void addsAndRemovesReadings() {
    Tree tree = support.buildTree(iLikeIt("2"), null, null);
    Tree.Reading extra = new Tree.Reading("XX", "liking");
    Tree added = tree.withReadings(tree.nodes().get(1), List.of(extra));
    Node like = added.nodes().get(1);
    assertTrue(like.tokenReadings().contains(extra));
    assertTrue(like.hasInitialReadings());
    // Only the node changed by withReadings reports initial readings; the original tree's node has
    // none, and toString shows the former list.
    assertFalse(tree.nodes().get(1).hasInitialReadings());
    assertTrue(added.toString().contains("(originally " + tree.nodes().get(1).tokenReadings() + ")"));

    Tree removed = added.withoutReadings(like, List.of(extra, new Tree.Reading("VB", "like")));
    // Removing the extra reading and "VB"/"like" leaves one fewer reading than the tagger gave,
    // while initialReadings stays the list from before any change.
    assertEquals(tree.nodes().get(1).tokenReadings().size() - 1, removed.nodes().get(1).tokenReadings().size());
    assertEquals(tree.nodes().get(1).tokenReadings(), removed.nodes().get(1).initialReadings);
  }

  @Test
  void reorganizesStructure() {
    Tree tree = support.buildTree(iLikeIt("2"), null, null);
    // The map key is a node index and NodeDependency takes a head index: "." at index 3 moves from
    // "like" to "it" at index 2, whose dependents then hold just ".".
    Tree changed = tree.withReorganizedStructure(Map.of(3, new Tree.NodeDependency(2, "punct")));
    assertEquals(2, changed.nodes().get(3).headIndex);
    assertEquals(List.of("."), changed.nodes().get(2).dependents.stream().map(Node::form).toList());
    assertNotEquals(tree, changed);
    // Index 4 is past the last of the four nodes, so the change is refused.
    assertThrows(IllegalArgumentException.class, () -> tree.withReorganizedStructure(Map.of(4, new Tree.NodeDependency(1, "punct"))));
  }

  @Test
  void findsNodesByOffset() {
    Tree tree = Tree.createFlatTree(support, "(a) b");
    assertEquals(List.of("(", "a"), tree.findNodesAt(1).stream().map(Node::form).toList());
    assertEquals("(", tree.findNodeAt(1).form());
    // Offset 1 is where "(" ends and "a" starts: findNodesAt returns both, findNodeAt the first,
    // findBestNodeAt prefers "a"; at 0 only "(" fits.
    assertEquals("a", tree.findBestNodeAt(1).form());
    assertEquals("(", tree.findBestNodeAt(0).form());
    assertNull(tree.findBestNodeAt(9));
    assertNull(tree.findNodeAt(9));
  }

  @Test
  void tokenQueries() {
    Node like = support.buildTree(iLikeIt("2"), null, null).nodes().get(1);
    assertTrue(like.hasPos("VB.?"));
    // hasPos matches the whole tag as a regex, so "VB.?" fits "VB" and "V" does not.
    assertFalse(like.hasPos("V"));
    assertEquals(List.of("like"), like.lemmaReadings());
    Tree.Token token = new Tree.Token(0, "Dogs", "Dogs", List.of(new Tree.Reading("NNS", "dog"), new Tree.Reading(null, "dog"),
                                                                new Tree.Reading("VBZ", "dog"), new Tree.Reading("NNS", null)));
    assertEquals(List.of("NNS", "VBZ"), token.posReadings());
    // posReadings skips the null tag and lists "NNS" once; lemmaReadings skips the null lemma and
    // lists "dog" once.
    assertEquals(List.of("dog"), token.lemmaReadings());
    assertEquals("dogs", token.lowForm());
  }
}
