import javax.microedition.lcdui.Canvas;

/** Helpers that bring a level on screen and play it as a user does. */
public class Play {

   /** from a first start to the board of a level that is open */
   static Emulator atLevel(int level) throws Exception {
      Emulator emulator = Emulator.atMainMenu();
      emulator.choose(0);
      emulator.waitFor(12);
      // Levels after the first must already be open, or fire does nothing.
      for (int i = 0; i < level; ++i) {
         emulator.action(Canvas.RIGHT);
      }
      emulator.action(Canvas.FIRE);
      emulator.waitFor(15);
      emulator.action(Canvas.FIRE);
      return loaded(emulator);
   }

   /** waits for the level to load and starts it */
   static Emulator loaded(Emulator emulator) throws Exception {
      emulator.waitFor(9);
      emulator.until(() -> Play.waitingForFire(emulator));
      emulator.action(Canvas.FIRE);
      emulator.waitFor(10);
      return emulator;
   }

   /** the loading screen has loaded the level and waits for fire */
   static boolean waitingForFire(Emulator emulator) throws Exception {
      Object bar = ((Object[]) emulator.get("GameCanvas", "loadingSprites"))[1];
      return (Boolean) bar.getClass().getMethod("hasFlag", int.class).invoke(bar, 64);
   }

   /** the centre of a cell of the board */
   static int[] cell(Emulator emulator, int col, int row) throws Exception {
      Object board = emulator.get("Hud", "board");
      int x = (Integer) board.getClass().getMethod("columnX", int.class).invoke(board, col);
      int y = (Integer) board.getClass().getMethod("rowY", int.class).invoke(board, row);
      // The point sits 5 pixels into the cell, clear of its edge.
      return new int[] { x + 5, y + 5 };
   }

   /** drags a path through cells given as col, row pairs */
   static void path(Emulator emulator, int... cells) throws Exception {
      // Points keep the x, y layout of cells. An odd number of cell values throws.
      int[] points = new int[cells.length];
      for (int i = 0; i < cells.length; i += 2) {
         int[] p = cell(emulator, cells[i], cells[i + 1]);
         points[i] = p[0];
         points[i + 1] = p[1];
      }
      emulator.drag(points);
   }

   /** the first level joins each row's two dots */
   static void solveFirstLevel(Emulator emulator) throws Exception {
      for (int row = 0; row < 5; ++row) {
         // Each drag covers the whole row, 5 cells, from column 0 to column 4.
         path(emulator, 0, row, 1, row, 2, row, 3, row, 4, row);
      }
   }
}
