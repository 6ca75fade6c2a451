/**
 * Plain data holder for a column, a row and an int array of values, with no behavior.
 */
public final class Cell {
    int col;
    int row;
    int[] values;
}
