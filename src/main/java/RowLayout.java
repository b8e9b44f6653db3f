/**
 * Places children in a grid of rows and columns, row by row.
 */
public final class RowLayout {
  /**
   * Grid size: rows by columns, filled row by row.
   */
  final int rows;
  final int cols;

  public RowLayout(int rows, int cols) {
    this.rows = rows;
    this.cols = cols;
  }
}
