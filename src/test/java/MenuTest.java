/*
 * Tests the options, language, about and quit menus, music after an interruption, and a landscape
 * start, each from a fresh Emulator. Besides reading game fields by reflection, the tests compare
 * rows of screen pixels as strings, white as '#', to see that a label changes when a setting
 * flips.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Options, language, about, quitting, interruptions and a landscape screen. */
public class MenuTest {

   private Emulator emulator;

   /**
    * Every test here assigns the emulator first, so no null check is made.
    */
   @After
   public void stop() throws Exception {
      emulator.stop();
   }

   /** the pixels of a row of the screen */
   private String row(int y) throws Exception {
      StringBuffer row = new StringBuffer();
      // Reads 128 columns, the portrait width; each pixel becomes '#' when white and '.'
      // otherwise, so two rows compare as strings.
      for (int x = 0; x < 128; ++x) {
         row.append(emulator.pixel(x, y) == 0xFFFFFF ? '#' : '.');
      }
      return row.toString();
   }

   @Test
   public void optionsSoundFlipsTheMusicAndItsLabel() throws Exception {
      emulator = Emulator.atMainMenu();
      emulator.choose(1);
      emulator.waitFor(6);
      assertArrayEquals(new int[] { 10, 2, 21 }, (int[]) emulator.get("MenuView", "labelIds"));
      assertFalse(emulator.musicOn());
      // The row at startY plus half an item height runs through the middle of the first item, the
      // sound label.
      int y = (Integer) emulator.get("MenuView", "startY") + (Integer) emulator.get("MenuView", "itemHeight") / 2;
      String off = row(y);
      emulator.action(Canvas.FIRE);
      Thread.sleep(200);
      assertTrue(emulator.musicOn());
      // The label's pixels must change when the music turns on and match again after a second
      // flip.
      assertFalse(off.equals(row(y)));
      emulator.action(Canvas.FIRE);
      Thread.sleep(200);
      assertFalse(emulator.musicOn());
      assertEquals(off, row(y));
      emulator.key(-7);
      emulator.waitFor(4);
   }

   @Test
   public void optionsLanguageLoadsSavesAndReturns() throws Exception {
      emulator = Emulator.atMainMenu();
      emulator.choose(1);
      emulator.waitFor(6);
      emulator.choose(1);
      emulator.waitFor(1);
      emulator.key(-7);
      emulator.waitFor(6);
      emulator.choose(1);
      emulator.waitFor(1);
      emulator.choose(2);
      emulator.waitFor(6);
      // After item 2 is chosen in the language list, text 10 reads in Spanish and the first byte
      // of the saved record is 2.
      assertEquals("Sonido", emulator.text(10));
      assertEquals(2, emulator.record()[0]);
   }

   @Test
   public void aboutShowsTheVersion() throws Exception {
      emulator = Emulator.atMainMenu();
      emulator.choose(1);
      emulator.waitFor(6);
      emulator.choose(2);
      emulator.waitFor(11);
      String about = (String) emulator.get("GameCanvas", "savingMessage");
      // Passing about as the message shows the text when the check fails.
      assertTrue(about, about.startsWith("Dots 1.0.0\n"));
      emulator.key(-7);
      emulator.waitFor(4);
   }

   @Test
   public void quitQuestionNoThenYesEndsTheMidlet() throws Exception {
      emulator = Emulator.atMainMenu();
      emulator.choose(2);
      emulator.waitFor(13);
      // FIRE on the quit question returns to screen 4; choosing item 1 instead sets screen -1 and
      // the MIDlet is marked destroyed.
      emulator.action(Canvas.FIRE);
      emulator.waitFor(4);
      emulator.choose(2);
      emulator.waitFor(13);
      emulator.choose(1);
      emulator.waitFor(-1);
      emulator.until(() -> emulator.destroyed());
   }

   @Test
   public void interruptionRestartsMenuMusic() throws Exception {
      emulator = Emulator.atMainMenu();
      emulator.choose(1);
      emulator.waitFor(6);
      emulator.action(Canvas.FIRE);
      // Turning sound on starts a music player; after a hide and show a player must be present
      // again and screen 6 kept.
      emulator.until(() -> emulator.musicPlayer() != null);
      emulator.interrupt();
      emulator.until(() -> emulator.musicPlayer() != null);
      assertEquals(6, emulator.screen());
   }

   @Test
   public void landscapeScreenAsksToTurnAndAKeyEnds() throws Exception {
      // Width 160 and height 128 give a landscape screen: the game stays on screen 0 with a black
      // top-left pixel, and FIRE ends it.
      emulator = new Emulator(new org.microemu.util.MemoryRecordStoreManager(), 160, 128);
      Thread.sleep(500);
      assertEquals(0, emulator.screen());
      assertEquals(0, emulator.pixel(2, 2));
      assertNotNull(emulator.text(25));
      emulator.action(Canvas.FIRE);
      emulator.waitFor(-1);
      emulator.until(() -> emulator.destroyed());
   }
}
