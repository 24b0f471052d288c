/*
 * Drives a fresh emulator through the opening screens with key actions, raw key codes and taps,
 * checking menu labels, texts, the saved record and the music state along the way. The @After
 * method stops whichever emulator the field holds last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Start, language, sound question, help and main menu. */
public class StartTest {

   private Emulator emulator;

   @After
   public void stop() throws Exception {
      emulator.stop();
   }

   /** the labels of the menu on screen */
   private int[] menu() throws Exception {
      return (int[]) emulator.get("MenuView", "labelIds");
   }

   @Test
   public void firstStartShowsSplashThenLoadingThenLanguages() throws Exception {
      long start = System.currentTimeMillis();
      emulator = Emulator.start();
      // A white corner pixel with a non-white centre marks the splash image being drawn.
      emulator.until(() -> emulator.pixel(2, 2) == 0xFFFFFF && emulator.pixel(64, 70) != 0xFFFFFF);
      assertEquals(0, emulator.screen());
      emulator.waitFor(9);
      // Splash and loading together must last at least three seconds from launch.
      assertTrue(System.currentTimeMillis() - start >= 3000);
      emulator.waitFor(1);
      assertArrayEquals(new int[] { 4, 5, 7 }, menu());
      assertEquals("Language", emulator.text(23));
      // No record exists before a language has been chosen.
      assertNull(emulator.record());
   }

   @Test
   public void languageChosenByKeysIsLoadedAndSaved() throws Exception {
      emulator = Emulator.start();
      emulator.waitFor(1);
      // Down, down, up from the first item lands on the second one, which is saved as language 1.
      emulator.action(Canvas.DOWN);
      emulator.action(Canvas.DOWN);
      emulator.action(Canvas.UP);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(2);
      assertEquals("Jouer", emulator.text(13));
      assertEquals(1, emulator.record()[0]);
      assertArrayEquals(new int[] { 19, 18 }, menu());
   }

   @Test
   public void languageChosenByLeftSoftKeyOrTap() throws Exception {
      emulator = Emulator.start();
      emulator.waitFor(1);
      // Up from the first item wraps to the last one, the same choice that reads "Jugar" in
      // secondStartUsesTheSavedLanguage.
      emulator.action(Canvas.UP);
      emulator.key(-6);
      emulator.waitFor(2);
      assertEquals("Jugar", emulator.text(13));
      emulator.stop();

      emulator = Emulator.start();
      emulator.waitFor(1);
      // The tap at (64, 80) falls on the second language item.
      emulator.tap(64, 80);
      emulator.waitFor(2);
      assertEquals("Jouer", emulator.text(13));
      assertEquals(1, emulator.record()[0]);
   }

   @Test
   public void soundAnswerThenHelpThenMainMenu() throws Exception {
      emulator = Emulator.start();
      emulator.waitFor(1);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(2);
      // Fire on the first sound answer leaves the music off.
      emulator.action(Canvas.FIRE);
      emulator.waitFor(9);
      assertFalse(emulator.musicOn());
      emulator.waitFor(3);
      assertTrue(emulator.get("GameCanvas", "helpImage") != null);
      // With the music off, no player is created while help shows.
      assertNull(emulator.musicPlayer());
      emulator.action(Canvas.FIRE);
      emulator.waitFor(4);
      assertArrayEquals(new int[] { 13, 16, 0 }, menu());
   }

   @Test
   public void soundOnAndCancelKeyOnHelp() throws Exception {
      emulator = Emulator.start();
      emulator.waitFor(1);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(2);
      emulator.action(Canvas.DOWN);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(3);
      assertTrue(emulator.musicOn());
      emulator.until(() -> emulator.musicPlayer() != null);
      // Key code -7 leaves help as fire does; no assertion follows, so reaching waitFor(4) is the
      // check.
      emulator.key(-7);
      emulator.waitFor(4);
   }

   @Test
   public void secondStartUsesTheSavedLanguage() throws Exception {
      emulator = Emulator.start();
      emulator.waitFor(1);
      emulator.action(Canvas.DOWN);
      emulator.action(Canvas.DOWN);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(2);
      emulator.stop();

      // Passing the stopped emulator's records to a new 128 by 160 emulator relaunches with the
      // saved language, which must read "Jugar" without being chosen again.
      emulator = new Emulator(emulator.records, 128, 160);
      emulator.waitFor(9);
      emulator.waitFor(2);
      assertEquals("Jugar", emulator.text(13));
   }
}
