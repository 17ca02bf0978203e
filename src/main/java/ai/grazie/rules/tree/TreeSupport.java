package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.languagetool.Language;

/** What trees of one language share: the language, its tagger and the detector of implausible parses. */
@NullMarked
public class TreeSupport {
  final Tagger tagger;
  private final Language language;
  private final CrazyParseDetector crazyParseDetector = new CrazyParseDetector();

  public TreeSupport(Language language) {
    this.language = language;
    this.tagger = new Tagger(language);
  }

  public Language language() {
    return language;
  }

  public Language getGrazieLanguage() {
    return language;
  }

  public CrazyParseDetector crazyParseDetector() {
    return crazyParseDetector;
  }

  /** Builds the tree of a parsed sentence, tagging its tokens with this language's tagger. */
  public Tree buildTree(SentenceWithTreeDependencies parsed, @Nullable SentenceWithNERAnnotations ner, @Nullable Runnable checkCancelled) {
    return Tree.build(this, parsed, ner, checkCancelled);
  }

  public Tree disambiguateWithParameters(Tree tree) {
    // No rule of this code reads a parameter while disambiguating, so the tree stays as it is.
    return tree;
  }
}
