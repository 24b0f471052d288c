/**
 * Grid positions taken from a fixed pool of 900 objects that initPool fills, each given a Hud once
 * at creation. obtain pops one and zeroes its column and row, and recycle pushes it back. The
 * predicates compare positions for equality, for orthogonal adjacency or for a distance greater
 * than one.
 */
class Cell {
   int column;
   int row;
   Hud contents;
   private static UniqueStack pool;

   private Cell() {
   }

   public static void initPool() {
      pool = new UniqueStack(900);

      for (int i = 0; i < 900; ++i) {
         Cell cell = new Cell();
         cell.contents = new Hud(5);
         pool.pushUnique(cell);
      }

   }

   public boolean isAdjacentTo(Cell other) {
      // True only for the four orthogonal neighbours: (2,3) and (2,4) qualify, while the diagonal
      // (3,4) does not.
      return this.column == other.column && Math.abs(this.row - other.row) == 1 || this.row == other.row && Math.abs(this.column - other.column) == 1;
   }

   public boolean isFarFrom(int targetColumn, int targetRow) {
      // Compares each axis separately, so diagonal neighbours count as near: (2,3) against (3,4)
      // gives false.
      return Math.abs(this.row - targetRow) > 1 || Math.abs(this.column - targetColumn) > 1;
   }

   public boolean isSameCell(Cell other) {
      return this.column == other.column && this.row == other.row;
   }

   public boolean isAt(int targetColumn, int targetRow) {
      return this.column == targetColumn && this.row == targetRow;
   }

   public static Cell obtain() {
      // initPool must have run first; reset clears only column and row, so contents keeps whatever
      // the previous user left in it.
      Cell cell = (Cell)pool.pop();
      cell.reset();
      return cell;
   }

   public static void recycle(Cell cell) {
      pool.pushUnique(cell);
   }

   public void reset() {
      this.column = 0;
      this.row = 0;
   }
}
