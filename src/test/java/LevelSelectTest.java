/*
 * Drives the level select grid with keys, taps and soft keys, checks that a locked level cannot be
 * chosen and that an open one shows its intro, and reads the levels resource directly to check
 * each level's layout. The last test wins level 0, stops, and starts a fresh Emulator on the same
 * record store to check that the results carry over. Game state is read by reflection through
 * Emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** The level select, the level intro, the levels file and the saved records. */
public class LevelSelectTest {

   private Emulator emulator;

   /**
    * The levels-file test never starts an emulator, hence the null check.
    */
   @After
   public void stop() throws Exception {
      if (emulator != null) {
         emulator.stop();
      }
   }

   private int cursor() throws Exception {
      return (Integer) emulator.get("GameCanvas", "levelCursor");
   }

   private int page() throws Exception {
      return (Integer) emulator.get("GameCanvas", "levelPage");
   }

   @Test
   public void cursorAndPagesByKeysTapsAndSoftKeys() throws Exception {
      emulator = Emulator.atMainMenu();
      emulator.choose(0);
      emulator.waitFor(12);
      // With three columns, RIGHT moves the cursor by one and DOWN by three: 1 becomes 4, and UP
      // brings it back to 1.
      assertEquals(3, ((Integer) emulator.get("GameCanvas", "gridColumns")).intValue());
      assertEquals(12, ((Integer) emulator.get("GameCanvas", "gridCount")).intValue());
      emulator.action(Canvas.RIGHT);
      assertEquals(1, cursor());
      emulator.action(Canvas.DOWN);
      assertEquals(4, cursor());
      emulator.action(Canvas.UP);
      assertEquals(1, cursor());
      emulator.action(Canvas.LEFT);
      assertEquals(0, cursor());
      int left = (Integer) emulator.get("GameCanvas", "gridLeft");
      int top = (Integer) emulator.get("GameCanvas", "gridTop");
      // Cells are 28 pixels apart; the tap lands 5 pixels into column 2 of row 1, which is index 1
      // * 3 + 2 = 5.
      emulator.tap(left + 28 * 2 + 5, top + 28 + 5);
      assertEquals(5, cursor());
      emulator.key(-7);
      // After -7 the page is 1 with 8 levels, matching 20 levels with 12 on the first page; a
      // second -7 stays on page 1, and -6 on page 0 returns to screen 4.
      assertEquals(1, page());
      assertEquals(8, ((Integer) emulator.get("GameCanvas", "gridCount")).intValue());
      emulator.key(-7);
      assertEquals(1, page());
      emulator.key(-6);
      assertEquals(0, page());
      emulator.key(-6);
      emulator.waitFor(4);
   }

   @Test
   public void lockedLevelCannotBeChosenAndFirstOpensItsIntro() throws Exception {
      emulator = Emulator.atMainMenu();
      emulator.choose(0);
      emulator.waitFor(12);
      emulator.action(Canvas.RIGHT);
      emulator.action(Canvas.FIRE);
      // Level 1 is locked on a first start, so after FIRE and the wait the screen is still 12.
      Thread.sleep(200);
      assertEquals(12, emulator.screen());
      emulator.action(Canvas.LEFT);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(15);
      assertEquals(0, ((Integer) emulator.call("Game", "currentIndex")).intValue());
      // Level 0's intro shows text id 30; -7 leaves it for loading (9).
      assertEquals(30, ((Integer) emulator.call("GameCanvas", "hintTextId")).intValue());
      emulator.key(-7);
      emulator.waitFor(9);
      emulator.until(() -> Play.waitingForFire(emulator));
      emulator.action(Canvas.FIRE);
      emulator.waitFor(10);
      // The first level's board is 5 by 5 cells.
      assertEquals(5, ((Integer) emulator.call("Hud", "getBoardSize")).intValue());
   }

   /** reads an int table: count, then name length, name, value */
   private static Map<String, Integer> names(DataInputStream in) throws Exception {
      // Ints are big-endian as DataInputStream reads them; names are decoded with the platform's
      // default charset.
      Map<String, Integer> names = new HashMap<String, Integer>();
      for (int n = in.readInt(); n > 0; --n) {
         byte[] name = new byte[in.readInt()];
         in.readFully(name);
         names.put(new String(name), in.readInt());
      }
      return names;
   }

   @Test
   public void levelsFileHoldsEveryLevelWithPairsOfDots() throws Exception {
      int timed = 0;
      for (int level = 0; level < 20; ++level) {
         // The file starts with one int offset per level, and the stream is reopened for each
         // level: for level 2 it skips 8 bytes, reads the offset, then skips offset - 12 more,
         // landing at the absolute offset.
         DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/7"));
         in.skipBytes(4 * level);
         int offset = in.readInt();
         in.skipBytes(offset - 4 * level - 4);
         in.readInt();
         in.readInt();
         int size = in.readInt();
         // Boards are square, and the size must lie between 5 and 9 cells.
         assertEquals(size, in.readInt());
         assertTrue(size >= 5 && size <= 9);
         int tile = in.readInt();
         in.readInt();
         // Counts levels whose property table has a "time" key.
         timed += names(in).containsKey("time") ? 1 : 0;
         assertEquals(1, in.readInt());
         assertEquals(1, in.readInt());
         in.readInt();
         in.readInt();
         int[] dots = new int[10];
         boolean[][] used = new boolean[size][size];
         // Each object gives a colour index from 0 to 9, then x and y in the level's units; x /
         // tile is the column and (y - 1) / tile the row, so with tile 16, x 32 and y 17 give
         // column 2, row 1.
         for (int n = in.readInt(); n > 0; --n) {
            ++dots[in.readInt()];
            in.readInt();
            int col = in.readInt() / tile;
            int row = (in.readInt() - 1) / tile;
            // No two dots may share a cell.
            assertTrue(!used[col][row]);
            used[col][row] = true;
            in.readInt();
            in.readInt();
            names(in);
         }
         for (int colour = 0; colour < 10; ++colour) {
            // Each colour used has exactly two dots.
            assertTrue(dots[colour] == 0 || dots[colour] == 2);
         }
         in.close();
      }
      // At least one of the 20 levels must be timed.
      assertTrue(timed > 0);
   }

   @Test
   public void recordsOfAWonLevelAreSavedAndShownAtTheNextStart() throws Exception {
      emulator = Play.atLevel(0);
      Play.solveFirstLevel(emulator);
      emulator.waitFor(14);
      emulator.stop();

      // A new Emulator on the same record store stands for the next start; its first awaited
      // screen is 2, not the language list.
      emulator = new Emulator(emulator.records, 128, 160);
      emulator.waitFor(2);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(3);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(4);
      emulator.choose(0);
      emulator.waitFor(12);
      // levelIconFor gives 9 for the won level 0, 2 for level 1 and 0 for level 2.
      assertEquals(9, ((Integer) emulator.call("GameCanvas", "levelIconFor", 0, true)).intValue());
      assertEquals(2, ((Integer) emulator.call("GameCanvas", "levelIconFor", 1, false)).intValue());
      assertEquals(0, ((Integer) emulator.call("GameCanvas", "levelIconFor", 2, false)).intValue());
   }
}
