/*
 * Decides whether text is raw source code rather than prose, using regular expressions built from
 * shared fragments. findCodeFragments first folds recognised expressions such as calls and dotted
 * chains by reading their characters as '$' through ExpressionFoldedSequence. Folding does not
 * change the length, so positions in the folded text still index the input. The folded text is
 * then either claimed whole by a symbol-count heuristic, or scanned with the aggregated codeLike
 * patterns, whose hits are sorted and merged. looksLikeCode turns those fragments into a yes/no
 * answer from the share of the input they cover.
 */
package ai.grazie.rules.code;

import ai.grazie.nlp.patterns.AggregatedPattern;
import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.nlp.patterns.RegexPattern;
import ai.grazie.nlp.patterns.standard.LikelyPatterns;
import ai.grazie.text.TextRange;

import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class CodeDetector {
  private static final String idTail = "[a-zA-Z0-9_$]{0,50}";

  /**
   * An identifier of at most 51 characters, or a run of '$', so that an expression already folded
   * into '$' characters counts as one identifier in later patterns.
   */
  private static final String id = "(?:\\b[a-zA-Z_$]" + idTail + "\\b|\\$+)";
  private static final String atomicExpr = "(" + id + "(\\." + id + ")*" + "|\\b[0-9]+\\w*" + "|['\"]\\S*['\"]" + ")";
  /**
   * An optional leading minus, then atomic expressions joined by arithmetic, comparison, & or &&,
   * and | or || operators with optional spaces, e.g. "-x + 1 < y".
   */
  private static final String polyadicExpr =
    "(" + "- ?" + ")?" +
    atomicExpr +
    "( ?(" + "[-+*/%]" + "|" + "[<>!]=?" + "|" + "&&?" + "|" + "\\|\\|?" + ") ?(" + "-? " + ")?" + atomicExpr + ")*";

  /**
   * The u? prefix binds only to byte, short, the int family and long; int may carry a width of 8,
   * 16, 32 or 64 and a _t suffix, as in uint32_t.
   */
  private static final String primitiveType = "u?(byte|short|int((8|16|32|64)(_t)?)?|long)|float|double|char|boolean|void";
  /**
   * A parenthesised list of two or more expressions, excluding those made only of letters, digits,
   * commas, periods, spaces and quotes, so "(x + 1, y)" matches but "(a, b)" does not.
   */
  private static final Pattern bareCallArgs = new RegexPattern("\\(" + polyadicExpr + ", ?(" + polyadicExpr + "(, ?)?)*\\)").exclude(new RegexPattern("\\([\\p{L}\\d,. '\"]*\\)"));
  private static final Pattern rangeWithBackticks = new RegexPattern("\\[`[^`]+`\\.\\.[^\\]]+\\)");
  private static final Pattern callWithFString = new RegexPattern(id + "\\(f['\"]");

  private static final Pattern incompleteCall = new RegexPattern(id + "(\\." + id + ")+" + "\\(");
  /**
   * Matches a capitalised type followed by the same name starting in lower case, as in "Foo foo;".
   * The regex alone cannot tie the case of the two first letters, so find keeps a match only when
   * group 1 equals group 3 upper-cased, which drops "Foo boo;".
   */
  private static final Pattern javaVariable = new RegexPattern("([A-Z])(" + idTail + ") ([a-z])(\\2) ?[;:,)=]") {
    @Override
    public List<TextRange> find(CharSequence text) {
      return super.find(text).stream().filter(r -> {
        MatchResult result = getRegex().matchAt(text, r.getStart());
        return result != null && result.getGroupValues().get(1).equals(result.getGroupValues().get(3).toUpperCase(Locale.ROOT));
      }).toList();
    }
  };

  /**
   * Optional modifiers, a return type, a method name and generic parameters, each possibly with
   * in/out variance or a parenthesised tuple of identifiers, ending at the opening parenthesis.
   */
  private static RegexPattern cSharpGenericMethod() {
    String typeOrValueTuple = "(" + id + "|" + "\\(" + id + "(, *" + id + ")+\\)" + ")";
    String typeParameter = "(((in|out) +)?" + typeOrValueTuple + ")";
    String modifier = "(public|private|protected|internal|static|virtual|override|abstract|sealed|async|extern|unsafe|partial|readonly) +";
    return new RegexPattern("(" + modifier + ")*" + id + " +" + id + "<" + typeParameter + "(, *" + typeParameter + ")*" + ">" + "\\(");
  }

  private static final Pattern idChain = new RegexPattern(id + "(\\." + id + ")" + "{2,}");

  private static final Pattern assignment = new RegexPattern("= ?['\"](.*['\"])?").expandBack(new Regex(" ?['\"]?\\w+[\"]?"));
  private static final Pattern pyFString = new RegexPattern("\\bf['\"]");
  private static final Pattern commonCharEscape = new RegexPattern("\\\\[ntbru]");
  private static final Regex atLineStart = new Regex(" *(\\n|$)");
  private static final Pattern keyColonValue = new RegexPattern("\\b[a-zA-Z0-9_$'\"-]+: *[a-zA-Z0-9_$'\"-]+[a-zA-Z]?($|[^%,!?;\\s\\w])").expandBack(atLineStart);
  private static final Pattern multilineYaml = new RegexPattern("\\b[a-zA-Z0-9_$'\"-]+:\\s*\\n\\s*[a-zA-Z0-9_$'\"-]+: *[a-zA-Z0-9_$'\"-]+[a-zA-Z]");
  private static final Pattern scalaTodo = new RegexPattern("= ?\\?\\?\\?");
  private static final Pattern bracePlaceholder = new RegexPattern("\\{\\w+:\\?\\}");
  private static final Pattern charList = new RegexPattern("['\"].['\"](, ['\"].['\"])+");
  private static final Pattern switchCase = new RegexPattern(polyadicExpr + " ?->");
  private static final Pattern emptyParens = new RegexPattern(id + "\\(\\)" + "( ?\\{|[=;])?");
  private static final Pattern returnExpr = new RegexPattern("return " + polyadicExpr + ";?").expandBack(atLineStart);
  private static final Pattern modifierList = new RegexPattern("((public|private|internal|final|static|open|abstract|virtual|override|sealed|unsafe|extern|partial" +
                                                               "|@" + id + "|" + primitiveType +
                                                               ")\\s+)" + "{2,}" +
                                                               "[A-Z]\\w+ \\w+").expandBack(atLineStart);

  /**
   * Patterns in the inner group are wrapped with word boundaries; the outer four are matched
   * without that wrapping.
   */
  private static final Pattern codeLike =
    new AggregatedPattern(
      new AggregatedPattern(
        new RegexPattern("\\${5,}"),
        cSharpGenericMethod(), bareCallArgs, assignment, pyFString, keyColonValue, scalaTodo,
        javaVariable, charList, switchCase, emptyParens, returnExpr, modifierList, callWithFString, bracePlaceholder,
        LikelyPatterns.IsExcelFormula
      ).withWordBoundariesAround(),
      rangeWithBackticks, multilineYaml, commonCharEscape, incompleteCall
    );

  /**
   * A call whose parentheses hold nothing, two or more typed parameters such as "String a, int b",
   * or a list of expressions; a single word in parentheses after a word, like "item(s)", is
   * excluded.
   */
  private static Pattern call() {
    String capitalizedDataType = "[A-Z][a-zA-Z_0-9]+";
    String optionalGenerics = "(<.+>)?";
    String typeName = "(" + capitalizedDataType + optionalGenerics + "|" + primitiveType + ") ";
    String parameter = typeName + id;
    String parameterChain = parameter + "(, " + parameter + ")+";
    String argumentChain = polyadicExpr + "(, ?" + polyadicExpr + ")*";
    RegexPattern wordParenWord = new RegexPattern("\\w+\\(\\w+\\)");
    return new RegexPattern(id + "\\(" + "(" + parameterChain + "|" + argumentChain + ")?\\)").exclude(wordParenWord);
  }

  /** Together with {@link #findCodeFragments}, forms the API for detecting whether a sentence should be ignored as raw code */
  public static boolean looksLikeCode(CharSequence input) {
    List<ai.grazie.rules.tree.TextRange> fragments = findCodeFragments(input);
    int coveredLength = fragments.stream().mapToInt(ai.grazie.rules.tree.TextRange::length).sum();
    // Integer arithmetic: for a 20-character input the fragments must cover more than 14
    // characters, i.e. at least 15.
    return coveredLength > input.length() * 7 / 10;
  }

  /** Together with {@link #looksLikeCode}, forms the API for detecting whether a sentence should be ignored as raw code. */
  public static List<ai.grazie.rules.tree.TextRange> findCodeFragments(CharSequence input) {
    // Folding keeps the length, so ranges found below index the caller's input directly.
    input = foldExpressions(input);
    if (looksLikeCodeHeuristically(input)) {
      return List.of(new ai.grazie.rules.tree.TextRange(0, input.length()));
    }
    List<ai.grazie.rules.tree.TextRange> result = StreamEx.of(codeLike.find(input)).map(r -> new ai.grazie.rules.tree.TextRange(r.getStart(), r.getEndExclusive())).toList();
    // Sorting by start lets fragments that touch be merged into a single range.
    return ai.grazie.rules.tree.TextRange.mergeConditionally(StreamEx.of(result).sortedByInt(ai.grazie.rules.tree.TextRange::start), ai.grazie.rules.tree.TextRange::touches);
  }

  private static CharSequence foldExpressions(CharSequence input) {
    // An already folded sequence is reused, so its shared BitSet gains the new marks.
    ExpressionFoldedSequence folded = input instanceof ExpressionFoldedSequence e ? e : new ExpressionFoldedSequence(input, new BitSet(), 0);
    // Folding repeats because one pass can expose a new match: "new Foo(x, y)" first folds the
    // call into '$' characters, and the next pass folds "new $$$$$$$$$".
    while (true) {
      List<TextRange> ranges = foldableExpression.find(folded);
      if (ranges.isEmpty()) return folded;

      for (TextRange range : ranges) {
        // Adding offset moves view-relative positions onto the shared BitSet, which is indexed by
        // positions in the outermost sequence.
        folded.exprIndices().set(range.getStart() + folded.offset, range.getEndExclusive() + folded.offset);
      }
    }
  }

  private static final Pattern foldableExpression =
    new AggregatedPattern(
      call(),
      new AggregatedPattern(
        idChain,
        new RegexPattern("object ?: ?" + atomicExpr + "( ?\\{)?"),
        new RegexPattern("\\(\\$+\\)|(new|await) \\$+"),
        new RegexPattern("\"[^\"]*\" \\+ " + id)
      ).withWordBoundariesAround()
    );

  /**
   * Treats pure-ASCII text as code when symbol characters outnumber letter/digit tokens. For
   * example, "x=y;}" has two tokens and three symbols, so it qualifies, while "a = b;" ties at two
   * and does not.
   */
  private static boolean looksLikeCodeHeuristically(CharSequence input) {
    for (int i = 0; i < input.length(); i++) {
      if (input.charAt(i) > 0x7f) return false;
    }

    int codeChars = 0;
    int textTokens = 0;
    boolean inToken = false;
    char prev = 0;
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      if (Character.isLetterOrDigit(c)) {
        if (!inToken) {
          inToken = true;
          textTokens++;
        }
      } else {
        inToken = false;
        // A run of '$' counts once, so a long folded expression weighs as a single symbol.
        if ("{}[]<>=+-*/|&;,:\\@#^".indexOf(c) != -1 || c == '$' && prev != '$') {
          codeChars++;
        }
      }
      prev = c;
    }
    return codeChars > 0 && textTokens < codeChars;
  }

  /**
   * A same-length view of original in which marked positions read as '$'; subSequence views share
   * the BitSet and carry their start position in offset.
   */
  private record ExpressionFoldedSequence(CharSequence original, BitSet exprIndices, int offset) implements CharSequence {
    @Override
    public int length() { return original.length(); }

    @Override
    public char charAt(int index) { return exprIndices.get(index + offset) ? '$' : original.charAt(index); }

    @Override
    public CharSequence subSequence(int start, int end) {
      return new ExpressionFoldedSequence(original.subSequence(start, end), exprIndices, offset + start);
    }

    @Override
    public String toString() {
      // Built through charAt so that the string shows the folded text rather than the original.
      var sb = new StringBuilder(length());
      for (int i = 0; i < length(); i++) {
        sb.append(charAt(i));
      }
      return sb.toString();
    }
  }
}
