/*
 * Plays the first levels through the Play helpers and checks the game's internals by reflection:
 * board size and cell colours, path trackers as paths are drawn, cut back or crossed, the key
 * cursor, winning, losing medals by undoing, the timer across a pause, and the pause menu. Each
 * path's tracker is found in the board's slots list, whose items Vector holds trackers keyed by
 * colour id, and a path's length is the size of the tracker's gestures Vector.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Playing a level: building it, drawing paths, medals, timer, pause and the results. */
public class PlayTest {

   private Emulator emulator;

   @After
   public void stop() throws Exception {
      emulator.stop();
   }

   /**
    * Walks Hud.board, then slots, then items, and returns the tracker whose id equals the colour,
    * or null when none does.
    */
   private Object tracker(int colour) throws Exception {
      Object board = emulator.get("Hud", "board");
      java.lang.reflect.Field slots = board.getClass().getDeclaredField("slots");
      slots.setAccessible(true);
      Object list = slots.get(board);
      java.lang.reflect.Field items = list.getClass().getDeclaredField("items");
      items.setAccessible(true);
      for (Object tracker : (Vector<?>) items.get(list)) {
         if (field(tracker, "id") == colour) {
            return tracker;
         }
      }
      return null;
   }

   private static int field(Object object, String name) throws Exception {
      java.lang.reflect.Field f = object.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.getInt(object);
   }

   /** 1 drawing, 2 finished but crossed, 3 reached its other dot, 4 finished */
   private int state(int colour) throws Exception {
      return field(tracker(colour), "state");
   }

   private int length(int colour) throws Exception {
      Object tracker = tracker(colour);
      java.lang.reflect.Field f = tracker.getClass().getDeclaredField("gestures");
      f.setAccessible(true);
      // The count includes the starting dot: a path from 0,0 to 3,0 has 4.
      return ((Vector<?>) f.get(tracker)).size();
   }

   private int game(String query) throws Exception {
      return ((Integer) emulator.call("Game", query)).intValue();
   }

   private int sel() throws Exception {
      // Packs the cursor as column * 10 + row, so 41 means column 4, row 1; this holds while both
      // stay below 10.
      return (Integer) emulator.call("Hud", "getSelCol") * 10 + (Integer) emulator.call("Hud", "getSelRow");
   }

   @Test
   public void levelIsBuiltAndDrawn() throws Exception {
      emulator = Play.atLevel(0);
      assertEquals(5, ((Integer) emulator.call("Hud", "getBoardSize")).intValue());
      assertNotNull(emulator.call("Hud", "getPauseButtonRect"));
      assertEquals(18, ((Integer) emulator.call("Hud", "getMedalBarHeight")).intValue());
      assertEquals(1, game("getMode"));
      assertEquals(3, game("medalsLeft"));
      int[] dot = Play.cell(emulator, 0, 0);
      // Offset 6,6 from the cell point falls on colour 0's dot, drawn as 0xE02020; an empty cell's
      // point reads 0x303038.
      assertEquals(0xE02020, emulator.pixel(dot[0] + 6, dot[1] + 6));
      int[] empty = Play.cell(emulator, 2, 0);
      assertEquals(0x303038, emulator.pixel(empty[0], empty[1]));

      // a label of the HUD sheet paints empty, then every digit and the colon
      Object label = emulator.type("Hud").getConstructor(int.class).newInstance(2);
      java.lang.reflect.Method paint = label.getClass().getMethod("paint", Graphics.class);
      // An off-screen image gives a Graphics to paint into without touching the game's buffer.
      Graphics g = Image.createImage(128, 160).getGraphics();
      paint.invoke(label, g);
      java.lang.reflect.Field text = label.getClass().getDeclaredField("labelText");
      text.setAccessible(true);
      ((StringBuffer) text.get(label)).append("0123456789:");
      paint.invoke(label, g);
   }

   @Test
   public void pointerPathsConnectCutBackAndCross() throws Exception {
      emulator = Play.atLevel(0);
      Play.path(emulator, 0, 0, 1, 0, 2, 0, 3, 0);
      assertEquals(4, length(0));
      assertEquals(1, state(0));
      // Dragging back from 3,0 to 1,0 cuts the path to 2 cells; extending to 4,0 reaches the other
      // dot, giving 5 cells and state 4.
      Play.path(emulator, 3, 0, 2, 0, 1, 0);
      assertEquals(2, length(0));
      Play.path(emulator, 1, 0, 2, 0, 3, 0, 4, 0);
      assertEquals(5, length(0));
      assertEquals(4, state(0));
      int[] path = Play.cell(emulator, 2, 0);
      assertEquals(0xE02020, emulator.pixel(path[0], path[1]));

      // Colour 1's path enters row 0 at 1,0 and 2,0 and crosses colour 0, which is cleared to
      // length 0 and state 1 while colour 1 keeps 4 cells and no medal is lost.
      Play.path(emulator, 0, 1, 1, 1, 1, 0, 2, 0);
      assertEquals(0, length(0));
      assertEquals(1, state(0));
      assertEquals(4, length(1));
      assertEquals(3, game("medalsLeft"));
   }

   @Test
   public void pathsStopAtOtherDotsAndGapsAndACrossedPathComesBack() throws Exception {
      emulator = Play.atLevel(0);
      // Entering another colour's dot at 0,1 stops the path at 1 cell; jumping from 1,0 to 3,0
      // skips a cell and leaves it at 2.
      Play.path(emulator, 0, 0, 0, 1);
      assertEquals(1, length(0));
      Play.path(emulator, 0, 0, 1, 0, 3, 0);
      assertEquals(2, length(0));
      Play.path(emulator, 1, 0, 2, 0, 3, 0, 4, 0);
      assertEquals(4, state(0));
      // Colour 1 crosses the finished colour 0 at 1,0 and goes back to 1,1, so colour 0 returns
      // whole, 5 cells in state 4, and colour 1 ends at 2.
      Play.path(emulator, 0, 1, 1, 1, 1, 0, 1, 1);
      assertEquals(4, state(0));
      assertEquals(5, length(0));
      assertEquals(2, length(1));
   }

   @Test
   public void keysMoveTheCursorAndDrawAPath() throws Exception {
      emulator = Play.atLevel(0);
      assertEquals(0, sel());
      // LEFT and UP at 0,0 leave the cursor in place rather than wrapping.
      emulator.action(Canvas.LEFT);
      emulator.action(Canvas.UP);
      assertEquals(0, sel());
      emulator.action(Canvas.DOWN);
      assertEquals(1, sel());
      emulator.action(Canvas.FIRE);
      // Five RIGHT presses from column 0 stop at column 4, the last of 5, so sel is 41.
      for (int i = 0; i < 5; ++i) {
         emulator.action(Canvas.RIGHT);
      }
      assertEquals(41, sel());
      emulator.action(Canvas.FIRE);
      assertEquals(5, length(1));
      assertEquals(4, state(1));
   }

   @Test
   public void winningRecordsUnlocksAndOffersNext() throws Exception {
      emulator = Play.atLevel(0);
      Play.solveFirstLevel(emulator);
      emulator.waitFor(14);
      assertEquals(2, game("getMode"));
      // A win with no medal lost gives 3 stars and 300 points.
      assertEquals(3, game("getStars"));
      assertEquals(300, game("getScore"));
      assertFalse((Boolean) emulator.call("GameCanvas", "isLocked", 1));
      byte[] record = emulator.record();
      // Offsets 12 and 12 + 6 + 1 = 19 of the saved record hold 3 and 1 after this win.
      assertEquals(3, record[12]);
      assertEquals(1, record[12 + 6 + 1]);
      assertTrue((Boolean) emulator.get("GameCanvas", "nextShown"));
      // DOWN then FIRE on the results goes to the level select (12), where level 1 can now be
      // chosen.
      emulator.action(Canvas.DOWN);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(12);
      emulator.action(Canvas.RIGHT);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(15);
      assertEquals(1, game("currentIndex"));
   }

   @Test
   public void undoingFinishedPathsCostsMedalsUntilTheLevelIsLost() throws Exception {
      emulator = Play.atLevel(0);
      // Each finished path restarted from its first dot costs a medal, leaving 2, 1, then 0; after
      // the last the level ends in mode 3 with no next offered and level 1 still locked.
      for (int medals = 2; medals >= 0; --medals) {
         Play.path(emulator, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0);
         Play.path(emulator, 0, 0);
         assertEquals(1, length(0));
         assertEquals(medals, game("medalsLeft"));
      }
      emulator.waitFor(14);
      assertEquals(3, game("getMode"));
      assertFalse((Boolean) emulator.get("GameCanvas", "nextShown"));
      assertTrue((Boolean) emulator.call("GameCanvas", "isLocked", 1));
      // FIRE on the results goes through loading (9) to the intro (15) of the same level 0.
      emulator.action(Canvas.FIRE);
      emulator.waitFor(9);
      emulator.waitFor(15);
      assertEquals(0, game("currentIndex"));
   }

   @Test
   public void timedLevelRunsOutPausedTimeNotCounted() throws Exception {
      emulator = Play.atLevel(0);
      Play.solveFirstLevel(emulator);
      emulator.waitFor(14);
      // Two DOWN presses pick the third results item, which leads to an intro and then a timed
      // level.
      emulator.action(Canvas.DOWN);
      emulator.action(Canvas.DOWN);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(15);
      emulator.action(Canvas.FIRE);
      Play.loaded(emulator);
      assertTrue((Boolean) emulator.call("Game", "isTimed"));
      // The limit is 90000 ms, 90 seconds.
      assertEquals(90000, game("timeLimit"));
      Thread.sleep(500);
      assertTrue(game("timeLeft") < 90000);

      // Key -6 opens pause (8); 1.5 s paused must take less than 1 s off the clock.
      emulator.key(-6);
      emulator.waitFor(8);
      int left = game("timeLeft");
      Thread.sleep(1500);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(10);
      assertTrue(left - game("timeLeft") < 1000);

      // Setting timeLeft to 300 ms lets the clock run out quickly, ending in mode 3 as a loss by
      // medals does.
      emulator.set("Game", "timeLeft", 300);
      emulator.waitFor(14);
      assertEquals(3, game("getMode"));
   }

   @Test
   public void pauseButtonAndInterruptionOpenThePauseMenu() throws Exception {
      emulator = Play.atLevel(0);
      int[] button = (int[]) emulator.call("Hud", "getPauseButtonRect");
      // Taps 2 pixels inside the button's top-left corner.
      emulator.tap(button[0] + 2, button[1] + 2);
      emulator.waitFor(8);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(10);
      emulator.interrupt();
      emulator.waitFor(8);
      // Item 1 of the pause menu goes to the intro (15); after a reload, item 2 of the pause menu
      // leads to screen 4.
      emulator.choose(1);
      emulator.waitFor(15);
      emulator.action(Canvas.FIRE);
      Play.loaded(emulator);
      emulator.key(-6);
      emulator.waitFor(8);
      emulator.choose(2);
      emulator.waitFor(4);
   }
}
