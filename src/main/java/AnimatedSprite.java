/*
 * Animates a sprite with a simple physics step: each update applies acceleration to velocity and
 * velocity to position, can stop motion when a target limit is reached, records per-axis motion
 * flags, advances the animation and recomputes the screen rectangle. Drawing either follows the
 * inherited animation or, after setFrame, shows one fixed frame. The cached rectangle is shared
 * between getBounds, getPrevBounds and updateBounds, and a zero width marks it as stale.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends Actor {
   protected boolean active;
   protected boolean enabled;
   protected int velocityX;
   protected int velocityY;
   protected int accelX;
   protected int accelY;
   protected int bounceX;
   protected int bounceY;
   protected int limitX;
   protected int limitY;
   protected int collisionFlags;
   protected Movement motion;
   protected int drawIndex;
   protected long timer;
   protected boolean timed;
   protected int[] bounds = new int[4];
   protected int[] prevBounds = new int[4];
   protected int index;
   protected int frame;

   public AnimatedSprite() {
      // Motion must exist before reset runs, because reset calls motion.reset().
      this.motion = new Movement();
      this.reset();
   }

   public void reset() {
      super.resetActor();
      this.motion.reset();
      this.active = false;
      this.enabled = false;
      this.velocityX = 0;
      this.velocityY = 0;
      this.accelX = 0;
      this.accelY = 0;
      this.bounceX = 0;
      this.bounceY = 0;
      this.limitX = 0;
      this.limitY = 0;
      this.index = 0;
      this.collisionFlags = 0;
      // A draw index of -1 is the same value paintSprite puts back on the sheet after drawing.
      this.drawIndex = -1;
      this.timer = 0L;
      this.timed = true;
      this.bounds[0] = 0;
      this.bounds[1] = 0;
      this.bounds[2] = 0;
      this.bounds[3] = 0;
      this.prevBounds[0] = 0;
      this.prevBounds[1] = 0;
      this.prevBounds[2] = 0;
      this.prevBounds[3] = 0;
      // A negative frame means no fixed frame is set, so the sprite follows its animation.
      this.frame = -1;
   }

   public boolean getEnabled() {
      return this.enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void setIndex(int index) {
      this.index = index;
   }

   public int[] getBounds() {
      // A zero width marks the cache as stale, so the rectangle is computed lazily on first
      // request after setPosition or reset.
      if (this.bounds[2] == 0) {
         this.updateBounds();
      }

      return this.bounds;
   }

   private void updateBounds() {
      this.bounds[0] = 0;
      this.bounds[1] = 0;
      this.bounds[2] = 0;
      this.bounds[3] = 0;
      Drawable spriteImage = this.getSheet();
      if (spriteImage != null) {
         // When there is no fixed frame and the animation has ended, no branch runs and the
         // rectangle stays all zeros.
         if (this.frame < 0 && !this.isAnimationDone()) {
            spriteImage.computeFrameRect(this.bounds, this.getAnimationIndex(), this.getFrameIndex(), this.positionX, this.positionY, 0);
         } else if (this.frame >= 0) {
            spriteImage.frameBounds(this.bounds, this.frame, this.positionX, this.positionY, 0);
         }
      }

      // For example, corners (10,20,30,50) are kept here as they are, and bounds becomes x=10,
      // y=20, w=20, h=30.
      this.prevBounds[0] = this.bounds[0];
      this.prevBounds[1] = this.bounds[1];
      this.prevBounds[2] = this.bounds[2];
      this.prevBounds[3] = this.bounds[3];
      // prevBounds keeps the corner coordinates; bounds turns them into width and height
      this.bounds[2] -= this.bounds[0];
      this.bounds[3] -= this.bounds[1];
   }

   public int[] getPrevBounds() {
      if (this.prevBounds[2] == 0) {
         // getBounds only recomputes when bounds is also stale, which setPosition and reset both
         // ensure by clearing the two widths together.
         this.getBounds();
      }

      return this.prevBounds;
   }

   public void update(long timeStep) {
      // A timer of zero or less is not counted down, and timed drops to false once the countdown
      // crosses zero.
      if (this.timer > 0L) {
         this.timer -= timeStep;
         if (this.timer <= 0L) {
            this.timed = false;
         }
      }

      this.velocityX += this.accelX;
      this.velocityY += this.accelY;
      this.positionX += this.velocityX;
      this.positionY += this.velocityY;
      this.collisionFlags = 0;
      if (this.velocityX > 0) {
         // A positive bounceX arms a stop at limitX; for example velocityX 3, limitX 100 and
         // positionX 98 give 101, which is clamped to 100 and ends all X motion without setting a
         // flag.
         if (this.bounceX > 0 && this.positionX >= this.limitX) {
            this.positionX = this.limitX;
            this.accelX = this.velocityX = this.bounceX = 0;
         } else {
            // Rightward motion that is not stopped sets 16 and leftward motion sets 8; the Y bits
            // 4 and 2 are ORed in below so both axes can be reported.
            this.collisionFlags = 16;
         }
      } else if (this.velocityX < 0) {
         if (this.bounceX < 0 && this.positionX <= this.limitX) {
            this.positionX = this.limitX;
            this.accelX = this.velocityX = this.bounceX = 0;
         } else {
            this.collisionFlags = 8;
         }
      }

      if (this.velocityY > 0) {
         if (this.bounceY > 0 && this.positionY >= this.limitY) {
            this.positionY = this.limitY;
            this.accelY = this.velocityY = this.bounceY = 0;
         } else {
            this.collisionFlags |= 4;
         }
      } else if (this.velocityY < 0) {
         if (this.bounceY < 0 && this.positionY <= this.limitY) {
            this.positionY = this.limitY;
            this.accelY = this.velocityY = this.bounceY = 0;
         } else {
            this.collisionFlags |= 2;
         }
      }

      this.advanceFrame();
      // Bounds are recomputed after advancing the frame so they match the frame that will be
      // drawn.
      this.updateBounds();
   }

   public void paint(Graphics g) {
      this.paintSprite();
   }

   public void paintSprite() {
      Drawable spriteImage = this.getSheet();
      // The sheet's draw index is set only for this draw and put back to -1 afterwards, so it
      // doesn't carry over to later draws through the same sheet.
      spriteImage.setDrawIndex(this.drawIndex);
      if (this.frame < 0) {
         super.render();
      } else {
         // This branch draws to DataReader.graphics, not to the Graphics passed to paint.
         spriteImage.drawFrame(DataReader.graphics, this.frame, this.positionX, this.positionY, 0);
      }

      spriteImage.setDrawIndex(-1);
   }

   public void setDrawIndex(int drawOrder) {
      this.drawIndex = drawOrder;
   }

   public void setTimer(long timerValue) {
      this.timer = timerValue;
   }

   public void setPosition(int x, int y) {
      // Clearing both widths invalidates the cached rectangles, and the fixed frame is dropped so
      // the sprite goes back to its animation.
      this.prevBounds[2] = this.bounds[2] = 0;
      this.frame = -1;
      super.setPosition(x, y);
   }

   public void setFrame(int frameNumber) {
      // The inherited frame index is set to -1 before the fixed frame is stored.
      this.setFrameIndex(-1);
      this.frame = frameNumber;
   }
}
