/*
 * Holds one font's metrics together with its device Font, theme, renderer, glyph table and extra
 * data, all fixed at construction. Every field is final and is assigned once in the constructor;
 * the arrays are kept as the references passed in, not copied.
 */
import javax.microedition.lcdui.Font;

public class FontSpec {
   /**
    * Shared boxed Boolean values, so callers can reuse them instead of boxing new ones.
    */
   public static final Boolean TRUE = new Boolean(true);
   public static final Boolean FALSE = new Boolean(false);
   public final Theme theme;
   public final Style renderer;
   private final short[] glyphs;
   private final Object[] extras;
   public final Font font;
   public final int lineHeight;
   public final int lineSpacing;
   public final int baseline;
   public final int ascent;
   public final int descent;
   public final int tracking;
   public final int padding;
   public final int width;
   public final int height;
   public final int offsetX;
   public final int offsetY;
   public final int maxWidth;

   /**
    * The parameter order differs from the field order: the pairs are width and offsetX, then
    * height and offsetY, so callers must pass the arguments in this order.
    */
   public FontSpec(int width, int offsetX, int height, int offsetY, int lineSpacing, int ascent, int baseline, int descent, int tracking, int padding, int maxWidth, int lineHeight, Font font, Theme theme, Style renderer, short[] glyphs, Object[] extras) {
      this.width = width;
      this.offsetX = offsetX;
      this.height = height;
      this.offsetY = offsetY;
      this.lineSpacing = lineSpacing;
      this.ascent = ascent;
      this.baseline = baseline;
      this.descent = descent;
      this.tracking = tracking;
      this.padding = padding;
      this.maxWidth = maxWidth;
      this.lineHeight = lineHeight;
      this.font = font;
      this.theme = theme;
      this.renderer = renderer;
      this.extras = extras;
      this.glyphs = glyphs;
   }
}
