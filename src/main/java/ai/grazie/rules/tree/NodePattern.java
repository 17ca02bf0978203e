package ai.grazie.rules.tree;

import ai.grazie.rules.util.CharUtil;

import org.jspecify.annotations.NullMarked;

@NullMarked
public interface NodePattern {
  /** The node's form is punctuation only. */
  NodePattern PUNCT = node -> CharUtil.onlyPunctuation.matcher(node.form()).matches();

  boolean matches(Node node);
}
