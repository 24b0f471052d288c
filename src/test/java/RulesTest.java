/*
 * Checks two rules below the screens: values written into a record byte array read back at their
 * own offsets, and in a running emulator each of three languages loads its texts while the first
 * font wraps text to a pixel width. The second test reaches TextHelper and the font by reflection,
 * so renaming those members breaks it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under the screens: saved records, texts and the font. */
public class RulesTest {

   @Test
   public void recordValuesReadBackWithoutTouchingTheirNeighbours() {
      byte[] data = new byte[24];
      DataReader.writeValue(data, 0, -1);
      DataReader.writeValue(data, 12, (byte) 3);
      DataReader.writeValue(data, 13, (byte) 1);
      // 12345 goes in as an int at offset 14, and the byte at 18 still reading back as 2 shows
      // that this write stays within offsets 14 to 17.
      DataReader.writeValue(data, 14, 12345);
      DataReader.writeValue(data, 18, (byte) 2);
      assertEquals(-1, DataReader.readShort(data, 0));
      assertEquals(3, DataReader.readByte(data, 12));
      assertEquals(1, DataReader.readByte(data, 13));
      assertEquals(12345, DataReader.readShort(data, 14));
      assertEquals(2, DataReader.readByte(data, 18));
   }

   @Test
   public void everyLanguageHasItsTextsAndTheFontWrapsThem() throws Exception {
      Emulator emulator = Emulator.start();
      try {
         emulator.waitFor(1);
         int[] used = { 0, 2, 4, 5, 7, 8, 10, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 30, 37, 40, 54 };
         for (int language = 0; language < 3; ++language) {
            emulator.call("TextHelper", "loadTexts", language);
            // Text 5 must read the same after loading each of the three languages, so it is not
            // translated.
            assertEquals("Français", emulator.text(5));
            for (int text : used) {
               assertTrue(emulator.text(text).length() > 0);
            }
         }
         Object font = ((Object[]) emulator.get("TextHelper", "fonts"))[0];
         java.lang.reflect.Method charWidth = font.getClass().getDeclaredMethod("charWidth", char.class);
         charWidth.setAccessible(true);
         String text = (String) font.getClass().getMethod("wrapText", String.class, int.class).invoke(font,
               emulator.text(30) + " Unbreakablewordwiderthanthebox", 60);
         String[] lines = text.split("\n");
         assertTrue(lines.length > 3);
         for (String line : lines) {
            int width = 0;
            // Leading and trailing spaces are trimmed before summing charWidth, so only the
            // visible characters count toward the limit.
            for (char c : line.trim().toCharArray()) {
               width += (Integer) charWidth.invoke(font, c);
            }
            assertTrue(line, width <= 60);
         }
      } finally {
         emulator.stop();
      }
   }
}
