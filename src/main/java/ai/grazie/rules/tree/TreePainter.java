package ai.grazie.rules.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Draws the arcs of a tree beside its rows. Every arc from a head to its dependent gets a column of its
 * own, shorter arcs nearer the text. The head's end of an arc is marked '●'; the dependent's end is a
 * corner whose line leads to the arrowhead '◄' beside the dependent's text.
 */
@NullMarked
final class TreePainter {
  private TreePainter() {
  }

  static char[][] drawTree(List<Node> nodes) {
    List<Node> dependents = new ArrayList<>(nodes.stream().filter(n -> n.headIndex >= 0).toList());
    dependents.sort(Comparator.comparingInt(n -> Math.abs(n.headIndex - n.index)));
    List<BitSet> columns = new ArrayList<>();
    int[] columnOf = new int[nodes.size()];
    for (Node dependent : dependents) {
      int top = Math.min(dependent.index, dependent.headIndex), bottom = Math.max(dependent.index, dependent.headIndex);
      int column = 0;
      while (column < columns.size() && !columns.get(column).get(top, bottom + 1).isEmpty()) column++;
      if (column == columns.size()) columns.add(new BitSet());
      columns.get(column).set(top, bottom + 1);
      columnOf[dependent.index] = column + 1;
    }

    char[][] rows = new char[nodes.size()][columns.size() + 1];
    int[] reach = new int[nodes.size()];
    for (char[] row : rows) Arrays.fill(row, ' ');
    for (Node dependent : dependents) {
      int column = columnOf[dependent.index], head = dependent.headIndex, index = dependent.index;
      for (int row = Math.min(index, head) + 1; row < Math.max(index, head); row++) rows[row][column] = '│';
      rows[head][column] = '●';
      rows[index][column] = index < head ? '┐' : '┘';
      reach[head] = Math.max(reach[head], column);
      reach[index] = Math.max(reach[index], column);
    }
    for (int row = 0; row < rows.length; row++) {
      if (reach[row] == 0) continue;
      rows[row][0] = nodes.get(row).headIndex >= 0 ? '◄' : '─';
      for (int column = 1; column < reach[row]; column++) {
        rows[row][column] = switch (rows[row][column]) {
          case ' ' -> '─';
          case '│' -> '┼';
          case '┐' -> '┬';
          case '┘' -> '┴';
          default -> rows[row][column];
        };
      }
    }
    return rows;
  }
}
