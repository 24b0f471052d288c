/*
 * Sprite reads a short[] record of kind, x, y and kind-specific fields, then picks an image sheet,
 * a tile, a speech bubble, a loaded image, a text line or a filled rectangle. Drawing is gated by
 * flag bits: paint does nothing while bit 64 is set or bit 256 is clear. The image, rectangle and
 * sheet branches clear 256 after drawing, so they redraw only after updateFrame, moveTowardTarget
 * or setFlag sets it again. For kind 100, update steps the drawn target position back toward the
 * logical one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Actor {

   public static final int[] PALETTE = { 0xF6FF00, 0xFF0000, 0xFF00FF, 0x00FF00, 0x0000FF };

   public int type = 0;

   public int serial = 0;

   public int frame = -1;

   public int sequence = -1;

   public int direction = 0;

   public int sourceIndex = -1;

   public int altIndex = -1;

   public int stepSize = 1;

   public Drawable sheet;

   public Image image;

   public static Image sharedImage;

   public Vector children = null;

   public int state = 0;

   public int speed = 10;

   public boolean visibleFlag = false;

   public int stateIndex = -1;

   private int tileIndex = -1;

   /**
    * Set to -1 by the constructor; while it stays -1, isDone reports true.
    */
   private int loopCount = 0;

   /**
    * Tested by paint and update: 64 hides, 256 allows the next paint, 0x10 stops frame advance;
    * also passed to the sheet for rects and tiles.
    */
   private int flags = 0;

   private int color = 0;

   private int width = 0;

   private int height = 0;

   private static int instanceCount = 0;

   /**
    * Drawn position; equals the logical position after setPosition and differs only while
    * moveTowardTarget converges.
    */
   public int targetX = 0;

   public int targetY = 0;

   public int textY = 0;

   public int textX = 0;

   public int textId = 0;

   public int fontIndex = 0;

   public int scrollOffset = 0;

   public int mode = 0;

   public String text = "";

   private int clipX = 0;

   private int clipY = 0;

   private int clipWidth = 128;

   private int clipHeight = 160;

   int[] metrics;

   /**
    * Uses the current animation frame, else the tile; with neither, the rectangle stays all zero.
    */
   public int[] getFrameRect() {
      int[] r = new int[4];

      if (getAnimationIndex() >= 0) {
         this.sheet.computeFrameRect(r, getAnimationIndex(), getFrameIndex(), positionX, positionY,
               flags);

      }

      else if (tileIndex >= 0)
         this.sheet.getTileBounds(r, tileIndex, positionX, positionY,
               flags);

      return r;
   }

   public Sprite(short[] data) {
      this.metrics = new int[4];
      this.type = data[0];
      // Serials count instances created since class load, starting at 0.
      this.serial = instanceCount++;
      positionX = data[1];
      positionY = data[2];
      this.targetX = positionX;
      this.targetY = positionY;
      this.sheet = null;
      this.stateIndex = -1;
      this.tileIndex = -1;
      this.loopCount = -1;

      switch (this.type) {
         case 3 :
            Game.loadImages(2);
            this.sheet = Game.images[2];
            setTile(data[3]);

            break;

         case 1 :
            Game.loadImages(1);
            this.sheet = Game.images[1];

            break;

         case 2 :
            Game.loadImages(0);
            this.sheet = Game.images[0];

            break;

         case 4 :
            this.textX = data[3];
            this.textY = data[4];
            this.textId = data[5];

            String bubbleText = "";

            // A textId of -1 starts the bubble with empty text.
            if (this.textId != -1) {
               bubbleText = TextHelper
                     .getText(this.textId);
            }

            TextHelper.startBubble(bubbleText,
                  this.textX, this.textY,
                  positionX, positionY);

            break;

         case 6 :
            this.fontIndex = data[3];
            this.scrollOffset = data[4];
            this.textId = data[5];

            break;

         case 5 :
            // The first kind 5 sprite loads the image with its own data[3]; later ones reuse it
            // whatever their data[3].
            if (Sprite.sharedImage == null) {
               this.image = TextHelper.createImage("/3",
                     data[3]);
               Sprite.sharedImage = this.image;
            } else
               this.image = Sprite.sharedImage;

            setFlag(256);

            break;

         case 103 :
            this.image = TextHelper.createImage("/3",
                  data[3]);
            setFlag(256);

            break;

         case 100 :
            this.width = data[3];
            this.height = data[4];
            this.color = 0;
            this.stepSize = 3;

            break;
      }

      // stateIndex and loopCount are still -1 here, so setLimit receives -1 for both.
      if (this.sheet != null) {
         setSheet(this.sheet);
         setLimit(this.stateIndex, this.loopCount);
      }

      setFlag(256);
   }

   public void setPosition(int px, int py) {
      positionX = px;
      this.targetX = positionX;
      positionY = py;
      this.targetY = positionY;
   }

   /**
    * render() takes no coordinates, so the position is swapped to px, py for the call and then
    * restored; without an animation, a tile, if set, is drawn directly.
    */
   public void drawAt(Graphics g, int px, int py) {
      if ((getSheet() != null) && (getAnimationIndex() >= 0)) {
         int savedX = positionX;
         int savedY = positionY;
         positionX = px;
         positionY = py;
         render();
         positionX = savedX;
         positionY = savedY;
      } else if (this.tileIndex >= 0) {
         this.sheet.drawTile(g, this.tileIndex, px, py,
               this.flags, 0, 0, false);
      }
   }

   public void paint(Graphics g, int dx, int dy) {
      if (hasFlag(64)) {
         return;
      }

      if (!hasFlag(256)) {
         return;
      }

      int drawX = positionX;
      int drawY = positionY;

      // Together with the check below, this leaves drawX and drawY equal to the target in every
      // case.
      if (this.targetX != positionX) {
         drawX = this.targetX;
      }

      if (this.targetY != positionY) {
         drawY = this.targetY;
      }

      g.setClip(this.clipX, this.clipY,
            this.clipWidth, this.clipHeight);

      switch (this.type) {
         // Images draw at the logical position, ignoring dx, dy and the target.
         case 5 :
         case 103 :
            if (this.image != null) {
               g.drawImage(this.image, positionX, positionY, 0);
            }

            clearFlag(256);

            break;

         case 100 :
            TextHelper.clipTo(g, drawX + dx, drawY + dy,
                  this.width, this.height);
            g.setColor(this.color);
            g.fillRect(drawX + dx, drawY + dy,
                  this.width, this.height);
            clearFlag(256);

            break;

         // Text kinds never clear bit 256, so they redraw on every paint; text is refetched each
         // time textId is non-negative.
         case 6 :
            if (this.textId >= 0) {
               this.text = TextHelper.getText(this.textId);
            }

            TextHelper.setFontIndex(this.scrollOffset);
            TextHelper.drawFontText(this.text, g, 128,
                  this.targetX, this.targetY,
                  this.fontIndex);

            break;

         case 4 :
            TextHelper.setFontIndex(0);

            if (!TextHelper.updateBubble()) {
               break;
            }

            String displayText;

            if (this.textId != -1) {
               displayText = TextHelper.getText(this.textId);
            } else {
               displayText = this.text;
            }

            TextHelper.drawBubbleFont(displayText, g,
                  null, 0);

            break;

         default :
            Drawable drawable = getSheet();

            if (drawable == null) {
               break;
            }

            if (this.frame >= 0) {
               drawable.setFrame(this.frame);
            }

            if (this.sequence >= 0) {
               drawable.setSequence(this.sequence);
            }

            drawAt(g, drawX + dx, drawY + dy);
            clearFlag(256);
      }

   }

   public void update() {

      switch (this.type) {
         case 100 :
            moveTowardTarget(this.stepSize);

            break;
      }

      // Frames advance only with a sheet and bit 0x10 clear.
      if (((this.flags & 0x10) == 0) && (this.sheet != null)) {
         updateFrame();

      }

   }

   /**
    * The new frame's rectangle goes to Game.invalidate and bit 256 is set so the next paint draws
    * it.
    */
   public void updateFrame() {
      if ((getSheet() != null) && (getAnimationIndex() >= 0)) {
         advanceFrame();
         this.metrics[0] = 0;
         this.metrics[1] = 0;
         this.metrics[2] = 0;
         this.metrics[3] = 0;
         this.sheet.computeFrameRect(this.metrics, getAnimationIndex(),
               getFrameIndex(), positionX, positionY,
               this.flags);
         Game.invalidate(this.metrics);
         setFlag(256);
      }
   }

   public boolean isDone() {
      return (getAnimationIndex() < 0) || isAnimationDone()
            || (this.loopCount == -1);
   }

   /**
    * Keeps its own copy so isDone can test for -1.
    */
   public void setLimit(int anim, int count) {
      this.loopCount = count;
      super.setLimit(anim, count);
   }

   public void setTile(int tile) {
      this.tileIndex = tile;

      if (getSheet() != null) {
         setFrameIndex(-1);

      }
   }

   public void setFlag(int flag) {
      this.flags |= flag;
   }

   public void clearFlag(int flag) {
      // flag ^ 0xFFFFFFFF is the complement, so only the given bits clear: clearFlag(256) leaves
      // 64 and 0x10 set.
      this.flags &= (flag ^ 0xFFFFFFFF);
   }

   public boolean hasFlag(int flag) {
      return (this.flags & flag) != 0;
   }

   public void setColor(int newColor) {
      this.color = newColor;
   }

   /**
    * Moves the target one step toward the position along the axis named by direction and snaps the
    * other axis, never passing the position. With positionY 50, targetY 56, step 3 and direction
    * 0, it goes to 53, then 50, then stops. A target on the far side snaps straight to the
    * position.
    */
   public void moveTowardTarget(int step) {
      if ((positionX == this.targetX)
            && (positionY == this.targetY)) {
         return;
      }

      switch (this.direction) {
         case 0 :
            this.targetY -= step;

            if (this.targetY < positionY) {
               this.targetY = positionY;

            }
            this.targetX = positionX;

            break;

         case 1 :
            this.targetY += step;

            if (this.targetY > positionY) {
               this.targetY = positionY;

            }
            this.targetX = positionX;

            break;

         case 2 :
            this.targetX -= step;

            if (this.targetX < positionX) {
               this.targetX = positionX;

            }
            this.targetY = positionY;

            break;

         case 3 :
            this.targetX += step;

            if (this.targetX > positionX) {
               this.targetX = positionX;

            }
            this.targetY = positionY;

            break;
      }
      setFlag(256);
   }
}
