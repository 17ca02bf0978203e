package ai.grazie.rules.example;

import ai.grazie.rules.code.CodeDetector;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;

import org.languagetool.language.AmericanEnglish;

/** Prints whether the sentence given on the command line looks like code, its code fragments and its flat tree. */
public class Example {
  public static void main(String[] args) {
    String sentence = String.join(" ", args);
    System.out.println("Looks like code: " + CodeDetector.looksLikeCode(sentence));
    System.out.println("Code fragments: " + CodeDetector.findCodeFragments(sentence).stream().map(r -> sentence.substring(r.start(), r.end())).toList());
    System.out.println("Flat tree:" + Tree.createFlatTree(new TreeSupport(new AmericanEnglish()), sentence));
  }
}
