// Replacement of outside code: only the members that this project calls.
package ai.grazie.nlp.patterns.standard;

import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.nlp.patterns.RegexPattern;

public final class LikelyPatterns {
  private static final String cell = "\\$?[A-Z]{1,3}\\$?[0-9]+";
  private static final String function = "[A-Z][A-Z0-9.]*\\([^()]*(\\([^()]*\\)[^()]*)*\\)";
  private static final String operand = "(" + function + "|" + cell + "|[0-9]+(\\.[0-9]+)?)";

  /** A spreadsheet formula such as "=SUM(A1:B2)" or "=A1+B2". */
  public static final Pattern IsExcelFormula =
    new RegexPattern("=(" + function + "|" + cell + ")( ?[-+*/^&<>]=? ?" + operand + ")*");

  private LikelyPatterns() {
  }
}
