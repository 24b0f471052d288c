import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: an image cut into tiles, frames that place a tile at an offset,
 * and animations that show frames for a number of ticks each.
 * With a char table it is a bitmap font as well.
 *
 * Data, big-endian: image size (int) and PNG image; tile count (short), then x, y, width, height;
 * frame count, then tile, offset x, offset y; animation count, then for each its length and
 * frame, ticks pairs. All but the image size are shorts.
 */
public class Drawable {

   private Image image;

   private short[] tiles;

   private short[] frames;

   private short[][] animations;

   private int drawIndex = -1;

   private int currentFrame = -1;

   private int currentSequence = -1;

   /** font: the characters in frame order */
   private String chars;

   private static int textHeight = 0;

   private int pos;

   private byte[] data;

   private int readShort() {
      pos += 2;
      return (short) (((data[pos - 2] & 0xFF) << 8) | (data[pos - 1] & 0xFF));
   }

   public void load(byte[] bytes, int offset) {
      data = bytes;
      pos = offset;
      int size = (readShort() << 16) | (readShort() & 0xFFFF);
      image = Image.createImage(bytes, pos, size);
      pos += size;
      tiles = new short[readShort() * 4];
      for (int i = 0; i < tiles.length; ++i) {
         tiles[i] = (short) readShort();
      }
      frames = new short[readShort() * 3];
      for (int i = 0; i < frames.length; ++i) {
         frames[i] = (short) readShort();
      }
      animations = new short[readShort()][];
      for (int i = 0; i < animations.length; ++i) {
         animations[i] = new short[readShort() * 2];
         for (int j = 0; j < animations[i].length; ++j) {
            animations[i][j] = (short) readShort();
         }
      }
      data = null;
   }

   public int widthOf(int frame) {
      return tiles[frames[frame * 3] * 4 + 2];
   }

   public int heightOf(int frame) {
      return tiles[frames[frame * 3] * 4 + 3];
   }

   /** the frame's offset from the position it is drawn at */
   public int anchorX(int frame, int flags) {
      return frames[frame * 3 + 1];
   }

   public int anchorY(int frame, int flags) {
      return frames[frame * 3 + 2];
   }

   public int animationLength(int anim) {
      return animations[anim].length / 2;
   }

   /** the sheet frame at a position of an animation */
   public int animationFrame(int anim, int index) {
      return animations[anim][index * 2];
   }

   public int frameTicks(int anim, int index) {
      return animations[anim][index * 2 + 1];
   }

   /** a colour variant for the next frames drawn: an index of Sprite.PALETTE, -1 for none */
   public void setDrawIndex(int index) {
      drawIndex = index;
   }

   public void setFrame(int frame) {
      currentFrame = frame;
   }

   public void setSequence(int sequence) {
      currentSequence = sequence;
   }

   /**
    * Draws a tile.
    *
    * @param flags the sprite's flags, which do not change the drawing
    * @param dx added to x
    * @param dy added to y
    * @param mirrored true to draw it flipped left to right
    */
   public void drawTile(Graphics g, int tile, int x, int y, int flags, int dx, int dy, boolean mirrored) {
      int t = tile * 4;
      if (drawIndex >= 0) {
         g.setColor(Sprite.PALETTE[drawIndex % Sprite.PALETTE.length]);
         g.fillRect(x + dx, y + dy, tiles[t + 2], tiles[t + 3]);
         return;
      }
      g.drawRegion(image, tiles[t], tiles[t + 1], tiles[t + 2], tiles[t + 3],
            mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
   }

   public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
      int f = frame * 3;
      drawTile(g, frames[f], x + frames[f + 1], y + frames[f + 2], flags, 0, 0, false);
   }

   /** the corners of a tile drawn at x, y */
   public void getTileBounds(int[] r, int tile, int x, int y, int flags) {
      r[0] = x;
      r[1] = y;
      r[2] = x + tiles[tile * 4 + 2];
      r[3] = y + tiles[tile * 4 + 3];
   }

   /** the corners of a frame drawn at x, y */
   public void frameBounds(int[] r, int frame, int x, int y, int flags) {
      getTileBounds(r, frames[frame * 3], x + frames[frame * 3 + 1], y + frames[frame * 3 + 2], flags);
   }

   /** the corners of the frame at a position of an animation */
   public void computeFrameRect(int[] r, int anim, int index, int x, int y, int flags) {
      frameBounds(r, animationFrame(anim, index), x, y, flags);
   }

   // font ----------------------------------------------------------------
   public void loadTable(byte[] table) {
      try {
         chars = new String(table, "UTF-8");
      } catch (Exception e) {
         chars = new String(table);
      }
   }

   public int lineHeight() {
      return heightOf(0) + 2;
   }

   private int frameOf(char c) {
      int frame = chars.indexOf(c);
      return frame < 0 ? chars.indexOf('?') : frame;
   }

   private int charWidth(char c) {
      return widthOf(frameOf(c)) + 1;
   }

   private int lineWidth(String text, int from, int to) {
      int width = 0;
      for (int i = from; i < to; ++i) {
         width += charWidth(text.charAt(i));
      }
      return width;
   }

   /** breaks the text into lines no wider than width, at spaces where it can */
   public String wrapText(String text, int width) {
      StringBuffer out = new StringBuffer(text.length() + 8);
      int lineStart = 0;
      int lastSpace = -1;
      int lineWidth = 0;
      for (int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (c == '\n') {
            out.append(c);
            lineStart = out.length();
            lastSpace = -1;
            lineWidth = 0;
            continue;
         }
         lineWidth += charWidth(c);
         out.append(c);
         if (c == ' ') {
            lastSpace = out.length() - 1;
         } else if (lineWidth > width && out.length() - 1 > lineStart) {
            if (lastSpace >= 0) {
               out.setCharAt(lastSpace, '\n');
               lineStart = lastSpace + 1;
            } else {
               out.insert(out.length() - 1, '\n');
               lineStart = out.length() - 1;
            }
            lastSpace = -1;
            lineWidth = lineWidth(out.toString(), lineStart, out.length());
         }
      }
      return out.toString();
   }

   /**
    * Measures a text for the scrolling text box.
    *
    * @param widths receives the width of each line when not null
    */
   public void setText(String text, int[] widths) {
      int lines = 0;
      int start = 0;
      for (int end = 0; end <= text.length(); ++end) {
         if (end == text.length() || text.charAt(end) == '\n') {
            if (widths != null && lines < widths.length) {
               widths[lines] = lineWidth(text, start, end);
            }
            ++lines;
            start = end + 1;
         }
      }
      textHeight = lines * lineHeight();
   }

   /** the height of the text last given to setText */
   public static int defaultLineHeight() {
      return textHeight;
   }

   public void drawText(Graphics g, String text, int x, int y, int width, int anchor) {
      drawText(g, wrapText(text, width), x, y, anchor);
   }

   public void drawText(Graphics g, String text, int x, int y, int anchor) {
      int lineHeight = lineHeight();
      int lines = 1;
      for (int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == '\n') {
            ++lines;
         }
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= lines * lineHeight / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= lines * lineHeight;
      }
      int start = 0;
      for (int end = 0; end <= text.length(); ++end) {
         if (end < text.length() && text.charAt(end) != '\n') {
            continue;
         }
         int cx = x;
         if ((anchor & Graphics.HCENTER) != 0) {
            cx -= lineWidth(text, start, end) / 2;
         } else if ((anchor & Graphics.RIGHT) != 0) {
            cx -= lineWidth(text, start, end);
         }
         for (int i = start; i < end; ++i) {
            char c = text.charAt(i);
            drawFrame(g, frameOf(c), cx, y + 1, 0);
            cx += charWidth(c);
         }
         y += lineHeight;
         start = end + 1;
      }
   }
}
