/*
 * Shared constants built once in the static initializer: a medium plain system font, one FontSpec
 * made from it with null theme and style, an empty table, a display slot and the OK and Cancel
 * commands.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

public final class AppConstants {
   public static final Font defaultFont;
   public static final Theme noTheme;
   public static final Style noRenderer;
   public static final FontSpec emptyFontSpec;
   public static final FontSpec defaultSpec;
   static final Hashtable cache;
   public static final FontSpec fallbackSpec;
   public static Display display;
   public static final Command okCommand;
   public static final Command cancelCommand;

   static {
      defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      noTheme = null;
      noRenderer = null;
      emptyFontSpec = new FontSpec(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, defaultFont, noTheme, noRenderer, null, null);
      // defaultSpec and fallbackSpec both point to the same FontSpec object as emptyFontSpec, so
      // changing that object's state affects all three.
      defaultSpec = emptyFontSpec;
      cache = new Hashtable(1);
      fallbackSpec = emptyFontSpec;
      // display is the only non-final field here, so it is the only one that can be reassigned
      // after class loading.
      display = null;
      okCommand = new Command("OK", Command.OK, 2);
      cancelCommand = new Command("Cancel", Command.CANCEL, 3);
   }
}
