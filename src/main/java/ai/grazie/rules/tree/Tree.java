/*
 * Represents one sentence as a dependency parse: a list of tokens, each pointing to its head by
 * list index. Trees come from three sources: a parser's dependency output plus tagger readings
 * (build), a plain tokenizer whose tokens all hang from one root (createFlatTree), or a
 * SerializedTree (deserialize). Each of these goes through the private constructor, which trims
 * the text, rebases token offsets and links every Node into its head's dependents list. Every
 * with* method returns a new Tree instead of changing this one. Derived data is memoized per tree
 * through TreeCache, and withParameters carries over only the entries whose key reports
 * dependsOnlyOnStructure.
 */
package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.nlp.tokenizer.NonDestructiveTokenizer;
import ai.grazie.nlp.tokenizer.Tokenizer;
import ai.grazie.nlp.tokenizer.retokenizer.pattern.PatternRetokenizers;
import ai.grazie.rules.util.CharUtil;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kotlin.ranges.IntRange;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.languagetool.Language;

@NullMarked
public class Tree {
  private final TreeSupport treeSupport;
  private final String sentenceText;
  /**
   * Parallel to nodes: entry i of both lists is the same token, and headIndex -1 marks a root.
   */
  private final List<TokenWithDependency> tokens;
  private final List<Node> nodes;
  /**
   * Token offsets are relative to sentenceText; this value locates sentenceText for callers, and
   * the constructor adds the count of trimmed leading whitespace to it.
   */
  private final int startOffset;
  @VisibleForTesting
  public final ParameterValues parameterValues;
  /**
   * Set only by createFlatTree, or by deserialize when the serialized tree was flat.
   */
  private final boolean flat;
  @VisibleForTesting
  public final SentenceWithTreeDependencies.@Nullable ConfidenceMetrics confidenceMetrics;
  final List<SentenceWithNERAnnotations.Annotation> namedEntities;

  @ApiStatus.Internal
  public final @Nullable StubbedSentence stubbed;
  /**
   * Other parses of the same text; the constructor asserts that they share text, offset, node
   * count, parameters and the presence of a stubbed sentence.
   */
  private final List<Tree> alternatives;

  /**
   * Memo of TreeCache results, keyed by the TreeCache; getCached guards it by synchronizing on
   * this map.
   */
  private final Map<TreeCache, TreeCache.CachedData> cache = new HashMap<>();
  /**
   * A one-element array rather than a plain field so that withParameters can hand the same slot to
   * derived trees; a result computed by any of them is then visible to all.
   */
  private CrazyParseDetector.@Nullable CrazyParses[] crazyParses = new CrazyParseDetector.CrazyParses[] { null };

  /**
   * Used only by toString; the LinkedHashMap keeps insertion order, so variants print in the order
   * they were added.
   */
  private final Map<String, Tree> printableVariants = Collections.synchronizedMap(new LinkedHashMap<>());

  /**
   * Tags the parse nodes' text together with the gaps between them, then pairs the tags back to
   * the nodes in the other build overload.
   */
  static Tree build(TreeSupport treeSupport, SentenceWithTreeDependencies conllu,
                    @Nullable SentenceWithNERAnnotations ner,
                    @Nullable Runnable checkCancelled) {
    List<String> tokens = prepareTokens(treeSupport, conllu.getTree(), conllu.getText());
    return build(treeSupport, conllu, ner, treeSupport.tagger.tagTokens(tokens, checkCancelled));
  }

  public static Tree build(TreeSupport treeSupport, SentenceWithTreeDependencies conllu,
                           @Nullable SentenceWithNERAnnotations ner,
                           List<Token> tagged) {
    String text = conllu.getText();
    SentenceWithTreeDependencies.Node[] tree = conllu.getTree();
    List<TokenWithDependency> tokens = new ArrayList<>();
    // Maps parser node ids to list positions so head ids can be turned into head indexes.
    Map<String, Integer> id2Index = new HashMap<>(tree.length);
    for (int i = 0; i < tree.length; i++) {
      id2Index.put(tree[i].getId(), i);
    }
    int taggedIndex = 0;
    for (SentenceWithTreeDependencies.Node arc : tree) {
      String head = arc.getHeadId();
      if (arc.getId().equals(head)) {
        throw new AssertionError("Cyclic tree!");
      }
      // Head id "0" is the root and is stored as index -1; any other id must name a node of this
      // tree.
      Integer headIndex = "0".equals(head) ? Integer.valueOf(-1) : id2Index.get(head);
      if (headIndex == null) {
        throw new AssertionError("Unknown head id " + head + " among " +
                                 StreamEx.of(tree).map(n -> n.getId()).toList());
      }
      ai.grazie.text.TextRange range = arc.getRange();
      int start = range.getStart();
      String raw = text.substring(start, range.getEndExclusive());
      while (isWhitespace(tagged.get(taggedIndex).form)) taggedIndex++;
      // Form is the tagger-normalized text, while rawForm keeps the exact slice, so endOffset
      // stays correct for the original text.
      Token token = new Token(start, treeSupport.tagger.normalizeToken(raw), raw, tagged.get(taggedIndex++).readings);
      tokens.add(new TokenWithDependency(token, HeadRelations.internDynamic(arc.getDependency()), headIndex));
    }
    Tree result = new Tree(treeSupport, text, tokens, 0, new ParameterValues(Map.of()), false, List.of(), null,
                           conllu.getConfidenceMetrics(), List.of());
    if (ner != null) {
      assert conllu.getText().equals(ner.getText());
      // Annotations are moved by -startOffset, the count of leading whitespace the constructor
      // trimmed, so they use the same coordinates as the tokens. For example, in "  Hi there"
      // startOffset is 2, and an annotation at 2..4 becomes 0..2.
      return result.withNamedEntities(Arrays.stream(ner.getAnnotations()).
        map(a -> a.copy(a.getRange().shift(-result.startOffset()), a.getLabel())).toList());
    }
    return result;
  }

  /**
   * Produces the strings the tagger sees: each node's normalized text, preceded by the raw gap
   * text whenever a node starts after the previous one ended. Text before the first node is left
   * out because prevEnd starts at that node's start. For example, "a b" with nodes 0..1 and 2..3
   * gives ["a", " ", "b"].
   */
  private static List<String> prepareTokens(TreeSupport support, SentenceWithTreeDependencies.Node[] tree, String text) {
    List<String> result = new ArrayList<>();
    int prevEnd = tree.length == 0 ? 0 : tree[0].getRange().getStart();
    for (SentenceWithTreeDependencies.Node node : tree) {
      int start = node.getRange().getStart();
      if (start > prevEnd) {
        result.add(text.substring(prevEnd, start));
      }
      int end = node.getRange().getEndExclusive();
      result.add(support.tagger.normalizeToken(text.substring(start, end)));
      prevEnd = end;
    }
    return result;
  }

  /**
   * Builds the flat variant from the already trimmed text, moves it by this tree's offset, gives a
   * stubbed sentence its own flat tree, and applies this tree's parameters.
   */
  private static final TreeCache<Tree> flatTree = new TreeCache<>("flatTree", t -> {
    Tree tree = createFlatTree(t.treeSupport, t.sentenceText).withStartOffset(t.startOffset);
    if (t.stubbed != null) {
      tree = tree.withStubbed(new StubbedSentence(t.stubbed.sentence(), t.stubbed.tree().getFlatTree()));
    }
    return tree.withParameters(t.parameterValues);
  });

  /**
   * @return a flat tree of the same text, where all tokens are attached to the first non-punctuation token
   */
  public Tree getFlatTree() {
    return getCached(flatTree);
  }

  public static Tree createFlatTree(TreeSupport treeSupport, String text) {
    return createFlatTree(treeSupport, text, null);
  }

  /**
   * Works out token offsets by adding up the raw lengths of all tagged tokens, whitespace
   * included, but keeps only the non-whitespace ones. The first non-punctuation token becomes the
   * root, and every other token hangs from it as punct or flat_dep. For example, ", hello world"
   * gives root "hello" at index 1, "," as punct and "world" as flat_dep. If every token is
   * punctuation, the tree gets no tokens.
   */
  public static Tree createFlatTree(TreeSupport treeSupport, String text, @Nullable Runnable checkCancelled) {
    String trimmed = text.trim();
    List<String> tokenized = trimmed.isEmpty() ? List.of() : createTokenizer(treeSupport).tokenize(trimmed).stream().map(t -> t.getToken()).toList();
    List<Token> tagged = treeSupport.tagger.tagTokens(tokenized, checkCancelled);
    List<Token> normalized = new ArrayList<>(tagged.size());
    int offset = 0;
    for (Token token : tagged) {
      String raw = token.rawForm;
      if (!isWhitespace(token.form)) {
        normalized.add(
          new Token(offset, treeSupport.tagger.normalizeToken(raw), raw, token.readings));
      }
      offset += raw.length();
    }

    List<TokenWithDependency> tokens = new ArrayList<>();
    if (!normalized.isEmpty()) {
      Predicate<Token> isPunct = t -> CharUtil.onlyPunctuation.matcher(t.form).matches();
      int rootIndex = (int) StreamEx.of(normalized).indexOf(isPunct.negate()).orElse(-1);
      if (rootIndex >= 0) {
        for (int i = 0; i < normalized.size(); i++) {
          Token token = normalized.get(i);
          String rel = i == rootIndex ? "root" : isPunct.test(token) ? "punct" : "flat_dep";
          tokens.add(new TokenWithDependency(token, HeadRelations.internKnown(rel), i == rootIndex ? -1 : rootIndex));
        }
      }
    }
    // The offset is the number of leading whitespace characters; the constructor then gets already
    // trimmed text and adds nothing more.
    return new Tree(treeSupport, trimmed, tokens, text.indexOf(trimmed), new ParameterValues(Map.of()), true, List.of(), null, null, List.of());
  }

  /**
   * Zero-width split points between an alphanumeric character and a hyphen or U+2011 on either
   * side, so "well-known" splits into "well", "-" and "known".
   */
  private static final Pattern hyphenWordBoundary = Pattern.compile("(?<=\\p{Alnum})(?=[-\u2011])|(?<=[-\u2011])(?=\\p{Alnum})", Pattern.UNICODE_CHARACTER_CLASS);
  /**
   * Splits each LanguageTool word token further at hyphen boundaries and gives the pieces
   * consecutive ranges from 0 with inclusive ends (start + length - 1). The ranges only match the
   * text if the word tokens cover it without gaps. The result is wrapped in
   * PatternRetokenizers.URL.
   */
  private static Tokenizer createTokenizer(TreeSupport treeSupport) {
    return new PatternRetokenizers.URL(new NonDestructiveTokenizer() {
      @Override
      public List<Tokenizer.Token> tokenize(String text) {
        int start = 0;
        List<Tokenizer.Token> result = new ArrayList<>();
        for (String ltToken : treeSupport.language().getWordTokenizer().tokenize(text)) {
          for (String token : hyphenWordBoundary.split(ltToken)) {
            result.add(new Tokenizer.Token(token, new IntRange(start, start + token.length() - 1)));
            start += token.length();
          }
        }
        return result;
      }
    });
  }

  /**
   * Also true for the empty string, since allMatch holds on an empty stream.
   */
  private static boolean isWhitespace(String s) {
    return s.chars().allMatch(c -> CharUtil.isAnySpace((char)c));
  }

  private Tree(TreeSupport treeSupport, String sentenceText,
               List<TokenWithDependency> dependencies, int startOffset,
               ParameterValues values, boolean isFlat, List<SentenceWithNERAnnotations.Annotation> namedEntities,
               @Nullable StubbedSentence stubbed, SentenceWithTreeDependencies.@Nullable ConfidenceMetrics confidenceMetrics,
               List<Tree> alternatives) {
    assert startOffset >= 0;
    // When the text has leading whitespace, every token offset moves left by that amount and
    // startOffset grows by the same amount. For example, "  Hi" with a token at 2 gives a token at
    // 0 and startOffset + 2. An all-whitespace text trims to "", whose indexOf is 0.
    String trimmed = sentenceText.trim();
    int leadingSpace = sentenceText.indexOf(trimmed);
    if (leadingSpace > 0) {
      dependencies = dependencies.stream().map(twd -> new TokenWithDependency(twd.token.withOffset(-leadingSpace), twd.headRel, twd.headIndex)).toList();
    }
    this.treeSupport = treeSupport;
    this.sentenceText = trimmed;
    this.startOffset = startOffset + leadingSpace;
    parameterValues = values;
    flat = isFlat;
    this.tokens = dependencies;
    this.namedEntities = namedEntities;
    this.confidenceMetrics = confidenceMetrics;
    List<Node> nodes = new ArrayList<>(dependencies.size());
    // All dependents lists are created first, so a node can be added to the list of a head that
    // appears later; each Node keeps a reference to its own list, which fills up as the loop goes
    // on.
    List<List<Node>> dependents = new ArrayList<>(dependencies.size());
    for (int i = 0; i < dependencies.size(); i++) {
      dependents.add(new ArrayList<>());
    }
    for (int i = 0; i < dependencies.size(); i++) {
      TokenWithDependency twd = dependencies.get(i);
      int headIndex = twd.headIndex;
      Node node = new Node(this, twd.token, twd.headRel, i, headIndex, dependents.get(i));
      // Roots (-1) join no list; a head index at or beyond the token count makes get throw.
      if (headIndex >= 0) {
        dependents.get(headIndex).add(node);
      }
      nodes.add(node);
    }
    this.nodes = nodes;
    this.stubbed = stubbed;
    for (Tree alternative : alternatives) {
      assert alternative.sentenceText.equals(sentenceText);
      assert alternative.startOffset == startOffset;
      assert alternative.nodes.size() == nodes.size();
      assert alternative.parameterValues.equals(parameterValues);
      assert (alternative.stubbed != null) == (stubbed != null);
    }
    this.alternatives = alternatives;
    // The stubbed tree is registered for debug output only.
    if (stubbed != null) {
      addPrintableVariant("Tree with stubbed exclusions", stubbed.tree());
    }
  }

  /**
   * For debug output: the variant is printed by {@link #toString()}
   */
  public void addPrintableVariant(String name, Tree tree) {
    printableVariants.put(name, tree);
  }

  /**
   * The new token keeps the node's offset, head and relation. initialReadings keeps the readings
   * from before the first replacement, because an existing value is passed on rather than
   * overwritten. The cache is not copied into the new tree.
   */
  Tree replaceToken(Node node, List<Reading> newReadings, String newForm, String newRawForm) {
    Token token = new Token(node.startOffset(), newForm, newRawForm, newReadings, node.initialReadings == null ? node.tokenReadings() : node.initialReadings);
    List<TokenWithDependency> tokens = new ArrayList<>(this.tokens);
    tokens.set(node.index, new TokenWithDependency(token, node.headRel, node.headIndex));
    return new Tree(treeSupport, sentenceText, tokens, startOffset, parameterValues, flat, namedEntities, stubbed, confidenceMetrics, alternatives);
  }


  /**
   * Each entry gives the node at that index a new head index and a relation interned through
   * internKnown. An index outside 0..size-1 throws, and an empty map returns this tree unchanged.
   * Head indexes are checked only by the constructor's linking.
   */
  public Tree withReorganizedStructure(Map<Integer, NodeDependency> transformations) {
    if (transformations.isEmpty()) return this;
    List<TokenWithDependency> newTokens = new ArrayList<>(tokens);
    for (Map.Entry<Integer, NodeDependency> entry : transformations.entrySet()) {
      int nodeIndex = entry.getKey();
      if (nodeIndex >= 0 && nodeIndex < tokens.size()) {
        TokenWithDependency twd = tokens.get(nodeIndex);
        NodeDependency newDep = entry.getValue();
        short headRel = HeadRelations.internKnown(newDep.headRelation);
        newTokens.set(nodeIndex, new TokenWithDependency(twd.token, headRel, newDep.headIndex));
      } else {
        throw new IllegalArgumentException("Invalid node index: " + nodeIndex);
      }
    }
    return new Tree(treeSupport, sentenceText, newTokens, startOffset, parameterValues, flat, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  public record NodeDependency(int headIndex, String headRelation) { }

  /**
   * The argument is added to the current offset, not substituted for it, and the same shift goes
   * to the stubbed sentence and to each alternative. For example, 5 shifted by 10 gives 15.
   */
  public Tree withStartOffset(int startOffset) {
    return new Tree(treeSupport, sentenceText, tokens, this.startOffset + startOffset, parameterValues, flat, namedEntities,
                    stubbed == null ? null : stubbed.withStartOffset(startOffset), confidenceMetrics,
                    alternatives.stream().map(t -> t.withStartOffset(startOffset)).toList()
    );
  }

  /**
   * Pairs this tree's alternatives with the stub tree's alternatives aligned from the end: delta
   * is the difference in counts, and i + delta is clamped into range. With 2 own and 3 stub
   * alternatives, 0 maps to 1 and 1 maps to 2. With 3 own and 1 stub, every index maps to 0. With
   * no stub alternatives, the stub's main tree is used.
   */
  public Tree withStubbed(StubbedSentence stubbed) {
    List<Tree> stubAlternatives = stubbed.tree().alternatives;
    List<Tree> alternatives = new ArrayList<>();
    int delta = stubAlternatives.size() - this.alternatives.size();
    for (int i = 0; i < this.alternatives.size(); i++) {
      Tree eachStubbed = stubAlternatives.isEmpty() ? stubbed.tree() : stubAlternatives.get(Math.clamp(i + delta, 0, stubAlternatives.size() - 1));
      alternatives.add(this.alternatives.get(i).withStubbed(new StubbedSentence(stubbed.sentence(), eachStubbed)));
    }
    return new Tree(treeSupport, sentenceText, tokens, startOffset, parameterValues, flat, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  /**
   * New readings go after the existing ones, and duplicates are kept.
   */
  public Tree withReadings(Node node, List<Reading> readings) {
    if (readings.isEmpty()) return this;
    return replaceToken(node, Stream.concat(node.tokenReadings().stream(), readings.stream()).toList(), node.form(), node.rawForm());
  }

  /**
   * The LinkedHashSet also drops duplicates among the existing readings and keeps their first-seen
   * order; a new tree is built even when nothing matched.
   */
  public Tree withoutReadings(Node node, List<Reading> readings) {
    if (readings.isEmpty()) return this;
    LinkedHashSet<Reading> copy = new LinkedHashSet<>(node.tokenReadings());
    readings.forEach(copy::remove);
    return replaceToken(node, new ArrayList<>(copy), node.form(), node.rawForm());
  }

  public String text() {
    return sentenceText;
  }

  public List<Tree> alternatives() {
    return alternatives;
  }

  public Language language() {
    return treeSupport().language();
  }

  public TreeSupport treeSupport() {
    return treeSupport;
  }

  /**
   * Among the nodes covering the offset, the first one that isn't punctuation wins; if all are
   * punctuation, the first node is returned.
   */
  public @Nullable Node findBestNodeAt(int offset) {
    List<Node> all = findNodesAt(offset);
    if (all.isEmpty()) return null;
    Node first = all.getFirst();
    return all.size() == 1 ? first : all.stream().filter(n -> !NodePattern.PUNCT.matches(n)).findFirst().orElse(first);
  }
  /**
   * Both ends are included, so when one node's endOffset equals the next node's startOffset, an
   * offset there matches both.
   */
  public List<Node> findNodesAt(int offset) {
    return nodes().stream().filter(n -> n.startOffset() <= offset && offset <= n.endOffset()).toList();
  }

  /**
   * Returns the first covering node in list order and does not skip punctuation.
   */
  public @Nullable Node findNodeAt(int offset) {
    List<Node> list = findNodesAt(offset);
    return list.isEmpty() ? null : list.getFirst();
  }

  public List<Node> nodes() {
    return nodes;
  }

  public boolean isFlat() {
    return flat;
  }

  public int startOffset() {
    return startOffset;
  }

  /**
   * Computes under the lock on the map, so each key is computed at most once per tree. A compute
   * that calls getCached on the same tree re-enters the lock, since Java monitors are reentrant.
   */
  @SuppressWarnings("unchecked")
  public <T> T getCached(TreeCache<T> cache) {
    synchronized (this.cache) {
      TreeCache.CachedData data = this.cache.get(cache);
      if (data == null) {
        this.cache.put(cache, data = cache.compute(this));
      }
      return (T)data.value();
    }
  }

  /**
   * Detection runs with parameter access marked as prohibited, in line with withParameters sharing
   * this slot across parameter variants. finish runs even when detection throws.
   */
  public CrazyParseDetector.CrazyParses crazyParseNodes() {
    CrazyParseDetector.CrazyParses result = crazyParses[0];
    if (result == null) {
      AccessedParameters accessed = AccessedParameters.start();
      accessed.prohibitAccess = true;
      try {
        crazyParses[0] = result = treeSupport.crazyParseDetector().findCrazyParses(this);
      } finally {
        accessed.finish();
      }
    }
    return result;
  }

  /**
   * Compares text, parameters, named entities and each pair of nodes through structureEquals;
   * startOffset, flat, stubbed and alternatives are not part of equality.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o instanceof Tree t) {
      return sentenceText.equals(t.sentenceText) && parameterValues.equals(t.parameterValues) && namedEntities.equals(t.namedEntities) &&
             t.nodes.size() == nodes.size() && IntStream.range(0, nodes.size()).allMatch(i -> nodes.get(i).structureEquals(t.nodes.get(i)));
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(sentenceText, parameterValues, nodes.stream().map(Node::headRelation).toList());
  }

  /**
   * Each line starts with the form, followed by the relation right-aligned to a shared column of
   * max(visible form length + 1 + relation length). For example, "I"/nsubj gives 7 and "saw"/root
   * gives 8, so "I" is padded with 8 - 1 - 5 = 2 spaces. The drawn tree and node details follow,
   * then parameters, metrics and printable variants indented by two spaces.
   */
  @Override
  public String toString() {
    int leftColumn = 0;
    StringBuilder[] lines = StreamEx.of(nodes).map(n -> new StringBuilder(n.form())).toArray(StringBuilder[]::new);
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.get(i);
      leftColumn = Math.max(leftColumn, visibleLength(lines[i]) + 1 + node.headRelation().length());
    }
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.get(i);
      lines[i].append(" ".repeat(leftColumn - visibleLength(lines[i]) - node.headRelation().length())).append(node.headRelation());
    }
    char[][] tree = TreePainter.drawTree(nodes);

    for (int i = 0; i < nodes.size(); i++) {
      String suffix = nodes.get(i).toString();
      // Only the part from the first '[' after the form is appended, because the form is already at
      // the start of the line.
      int afterForm = suffix.indexOf('[', nodes.get(i).form().length());
      lines[i].append(tree[i]).append("  ").append(suffix.substring(afterForm));
    }
    String result = "\n" + StreamEx.of(lines).joining("\n");
    if (!parameterValues.isEmpty()) {
      result += "\n// parameters: " + parameterValues.map;
    }
    if (confidenceMetrics != null) {
      result += "\n// " + confidenceMetrics;
    }
    for (Map.Entry<String, Tree> entry : printableVariants.entrySet()) {
      result += "\n// " + entry.getKey() + ":" + entry.getValue().toString().replace("\n", "\n  ");
    }
    return result;
  }

  /**
   * Non-spacing marks take no column of their own, so leaving them out keeps the relation column
   * aligned.
   */
  private static int visibleLength(CharSequence text) {
    return (int)text.chars().filter(c -> Character.getType(c) != Character.NON_SPACING_MARK).count();
  }

  /**
   * An empty list returns this tree; otherwise the entities are applied to the alternatives as
   * well.
   */
  private Tree withNamedEntities(List<SentenceWithNERAnnotations.Annotation> namedEntities) {
    if (namedEntities.isEmpty()) return this;
    return new Tree(treeSupport, sentenceText, tokens, startOffset, parameterValues, flat, namedEntities, stubbed, confidenceMetrics,
                    alternatives.stream().map(t -> t.withNamedEntities(namedEntities)).toList());
  }

  public Tree withParameters(Map<Parameter, String> values) {
    return withParameters(ParameterValues.fromMap(values));
  }

  /**
   * Equal parameters return this same instance. Structure-only cache entries are copied into the
   * new tree before disambiguateWithParameters receives it. A stubbed tree gets the same
   * parameters and is reattached through withStubbed, which also rebuilds the alternatives.
   */
  public Tree withParameters(ParameterValues parameters) {
    if (parameters.equals(parameterValues)) return this;

    Tree result = new Tree(treeSupport, sentenceText, tokens, startOffset, parameters, flat, namedEntities, stubbed, confidenceMetrics,
                           alternatives.stream().map(t -> t.withParameters(parameters)).toList());
    for (Map.Entry<TreeCache, TreeCache.CachedData> entry : cache.entrySet()) {
      if (entry.getKey().dependsOnlyOnStructure()) {
        result.cache.put(entry.getKey(), entry.getValue());
      }
    }
    result.crazyParses = crazyParses; // always the same for any choice of parameters
    result = treeSupport.disambiguateWithParameters(result);
    if (stubbed != null) {
      result = result.withStubbed(new StubbedSentence(stubbed.sentence(), stubbed.tree().withParameters(parameters)));
    }
    return result;
  }

  /**
   * The constructor's assertions check that each alternative is compatible with this tree.
   */
  public Tree withAlternatives(List<Tree> alternatives) {
    return new Tree(treeSupport, sentenceText, tokens, startOffset, parameterValues, flat, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  /**
   * Holds no text, parameters, offset, stubbed sentence, metrics or alternatives; deserialize
   * needs the text passed in.
   */
  public record SerializedTree(List<SerializedToken> tokens, List<SentenceWithNERAnnotations.Annotation> namedEntities, boolean flat) {}

  public record SerializedToken(int start, int end, String headRel, int headIndex, List<Reading> readings) {}

  /**
   * Offsets are relative to the trimmed text, and relations are stored as strings through
   * HeadRelations.byId.
   */
  public SerializedTree serialize() {
    List<SerializedToken> serializedTokens = tokens.stream()
      .map(twd -> new SerializedToken(twd.token.startOffset(), twd.token.endOffset(), HeadRelations.byId(twd.headRel), twd.headIndex, twd.token.readings))
      .toList();
    return new SerializedTree(serializedTokens, namedEntities, flat);
  }

  /**
   * The stored offsets are rebased onto the untrimmed text to slice raw forms, and the constructor
   * then subtracts the leading whitespace again. For example, " ab" with a token 0..2 slices "ab"
   * at 1..3, and the result is a token at 0 with startOffset 1. Any earlier startOffset is not
   * restored.
   */
  public static Tree deserialize(SerializedTree serialized, TreeSupport treeSupport, String text) {
    int leadingSpace = text.indexOf(text.trim());
    List<TokenWithDependency> tokens = new ArrayList<>(serialized.tokens.size());
    for (SerializedToken st : serialized.tokens) {
      String rawForm = text.substring(st.start() + leadingSpace, st.end() + leadingSpace);
      String form = treeSupport.tagger.normalizeToken(rawForm);
      Token token = new Token(st.start() + leadingSpace, form, rawForm, st.readings);
      short headRel = HeadRelations.internDynamic(st.headRel);
      tokens.add(new TokenWithDependency(token, headRel, st.headIndex));
    }
    return new Tree(treeSupport, text, tokens, 0, new ParameterValues(Map.of()), serialized.flat, serialized.namedEntities, null, null, List.of());
  }

  /**
   * Derived values (POS, lemmas, lower-case form, POS ids) are computed lazily and stored without
   * a lock. Racing threads may each compute one, but each computation gives an equal result from
   * the same readings.
   */
  public static class Token {
    private final int offset;
    private final String form;
    private final String rawForm;
    private @Nullable String lowForm;
    private final List<Reading> readings;
    protected final @Nullable List<Reading> initialReadings;
    private volatile @Nullable List<String> posReadings;
    private volatile @Nullable List<String> lemmaReadings;
    private volatile short @Nullable [] sortedPosIds;

    /**
     * The lazily computed values are copied too, so a copy does not recompute them.
     */
    protected Token(Token token) {
      this(token.offset, token.form, token.rawForm, token.readings, token.initialReadings);
      this.lowForm = token.lowForm;
      this.lemmaReadings = token.lemmaReadings;
      this.posReadings = token.posReadings;
      this.sortedPosIds = token.sortedPosIds;
    }

    public Token(int offset, String form, String rawForm, List<Reading> readings) {
      this(offset, form, rawForm, readings, null);
    }

    private Token(int offset, String form, String rawForm, List<Reading> readings, @Nullable List<Reading> initialReadings) {
      // Negative offsets are rejected, so withOffset fails if a shift would move a token before 0.
      if (offset < 0) throw new IllegalArgumentException("Negative offset " + offset);
      this.offset = offset;
      this.form = form;
      this.rawForm = rawForm;
      this.readings = readings;
      this.initialReadings = initialReadings;
    }

    public String rawForm() {
      return rawForm;
    }

    public String form() {
      return form;
    }

    public List<Reading> tokenReadings() {
      return readings;
    }

    public int startOffset() {
      return offset;
    }

    public int endOffset() {
      return startOffset() + rawForm.length();
    }

    @Override
    public String toString() {
      return form + readings + (initialReadings == null ? "" : " (originally " + initialReadings + ")");
    }

    /**
     * The pattern is compiled on each call and must match a whole POS string of at least one
     * reading.
     */
    public boolean hasPos(String regex) {
      Pattern pattern = Pattern.compile(regex);
      return posReadings().stream().anyMatch(p -> pattern.matcher(p).matches());
    }

    public List<String> posReadings() {
      List<String> result = posReadings;
      if (result == null) {
        posReadings = result = extractFromReadings(r -> r.pos);
      }
      return result;
    }

    public List<String> lemmaReadings() {
      List<String> result = lemmaReadings;
      if (result == null) {
        lemmaReadings = result = extractFromReadings(r -> r.lemma);
      }
      return result;
    }

    /**
     * The first call fixes the result: later calls return the cached ids, whatever support is
     * passed.
     */
    short[] sortedPosIds(TreeSupport support) {
      short[] result = sortedPosIds;
      if (result == null) {
        short[] ids = PosEnumerator.forLanguage(support.getGrazieLanguage()).enumerate(posReadings());
        Arrays.sort(ids);
        sortedPosIds = result = ids;
      }
      return result;
    }

    /**
     * Collects the distinct non-null values in first-seen order, and creates a set only once two
     * different values appear. For example, pos values [null, NN, NN, VB] give single=NN, then a
     * set {NN, VB}; [A, null] gives [A].
     */
    private List<String> extractFromReadings(Function<Reading, @Nullable String> extractor) {
      int size = readings.size();
      if (size == 0) return List.of();
      String single = extractor.apply(readings.getFirst());
      if (size == 1) {
        return single == null ? List.of() : List.of(single);
      }

      LinkedHashSet<String> set = null;
      for (int i = 1; i < size; i++) {
        String value = extractor.apply(readings.get(i));
        if (value != null) {
          if (single == null || value.equals(single)) {
            single = value;
          } else {
            if (set == null) {
              set = new LinkedHashSet<>(2);
              set.add(single);
            }
            set.add(value);
          }
        }
      }
      return set != null ? new ArrayList<>(set) : (single != null ? List.of(single) : List.of());
    }

    /**
     * Lower-cased with Locale.ROOT, so the result doesn't depend on the default locale.
     */
    public String lowForm() {
      String result = lowForm;
      if (result == null) {
        lowForm = result = form.toLowerCase(Locale.ROOT);
      }
      return result;
    }

    @VisibleForTesting
    public boolean hasInitialReadings() {
      return initialReadings != null;
    }

    /**
     * A zero shift returns the same object; otherwise initialReadings is kept.
     */
    private Token withOffset(int shift) {
      return shift == 0 ? this : new Token(offset + shift, form, rawForm, readings, initialReadings);
    }
  }

  /**
   * The assertions require at least one of pos and lemma, and neither may be empty; toString
   * prints a missing part as "null".
   */
  public record Reading(@Nullable String pos, @Nullable String lemma) {
    public Reading {
      assert pos != null || lemma != null;
      assert pos == null || !pos.isEmpty();
      assert lemma == null || !lemma.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o instanceof Reading reading) {
        return Objects.equals(pos, reading.pos) && Objects.equals(lemma, reading.lemma);
      }
      return false;
    }

    @Override
    public String toString() {
      return lemma + "/" + pos;
    }

    /**
     * Full-match of the regex; a missing pos never matches.
     */
    public boolean hasPos(@org.intellij.lang.annotations.Language("RegExp") String pattern) {
      return pos != null && pos.matches(pattern);
    }
  }

  /**
   * headRel is an id from HeadRelations, and headIndex is the head's position in the token list,
   * or -1 for a root.
   */
  private record TokenWithDependency(Token token, short headRel, int headIndex) {}

  public static final class ParameterValues {
    /**
     * Keyed by parameter id, with the chosen value id as the value.
     */
    private final Map<String, String> map;

    public ParameterValues(Map<String, String> map) {
      this.map = map;
    }

    public static ParameterValues fromMap(Map<Parameter, String> parameters) {
      return new ParameterValues(EntryStream.of(parameters).mapKeys(Parameter::id).toMap());
    }

    /**
     * Reports the read to the current AccessedParameters tracker, if there is one, before looking
     * up the value; getValueIdUntracked skips that report.
     */
    @Nullable public String getValueId(Parameter parameter) {
      AccessedParameters current = AccessedParameters.current();
      if (current != null) {
        current.accessed(parameter);
      }
      return getValueIdUntracked(parameter.id());
    }

    @TestOnly
    @Nullable
    public String getValueIdUntracked(String id) {
      return map.get(id);
    }

    @Override
    public boolean equals(Object obj) {
      // Equality and hashCode both depend only on the map contents.
      return obj == this || obj instanceof ParameterValues pv && Objects.equals(map, pv.map);
    }

    public boolean isEmpty() {
      return map.isEmpty();
    }

    @Override
    public int hashCode() {
      return map.hashCode();
    }

    @Override
    public String toString() {
      return map.toString();
    }
  }
}
