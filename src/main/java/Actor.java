import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Base of the sprites: a position, a sheet, and the animation it plays or the frame it shows.
 * Its statics draw bars and boxes out of sheet frames and play the music and sound effects.
 */
public class Actor {

   /**
    * Screen coordinates of the frame's anchor; render passes them to drawFrame unchanged.
    */
   public int positionX = 0;

   public int positionY = 0;

   private Drawable drawable;

   /**
    * -1 shows nothing. It is drawn only while no animation is set, because render checks the
    * animation first.
    */
   private int fixedFrame = -1;

   private int animation = -1;

   private int animationFrame = 0;

   private int frameTicks = 0;

   /**
    * Plays left in the animation. Only a count above zero is counted down, so 0 and -1 both repeat
    * for ever.
    */
   private int loops = -1;

   private boolean finished = false;

   // sound --------------------------------------------------------------
   /** music tracks, read by DataReader.loadTrack */
   static byte[][] tracks;

   /**
    * Starts empty instead of null, so updateActors can index it before setSoundCount is called.
    */
   private static byte[][] sounds = new byte[0][];

   /**
    * One player per channel: 0 the music, 1 the effects. Starting a sound closes the channel's old
    * player.
    */
   private static Player[] channels = new Player[2];

   /** the sounds asked for since the last frame, started by updateActors */
   private static Vector live = new Vector();

   public Actor() {
      resetActor();
   }

   public void resetActor() {
      positionX = 0;
      positionY = 0;
      drawable = null;
      fixedFrame = -1;
      animation = -1;
      animationFrame = 0;
      frameTicks = 0;
      loops = -1;
      finished = false;
   }

   public void setPosition(int x, int y) {
      positionX = x;
      positionY = y;
   }

   public void setCursorPos(int x, int y) {
      positionX = x;
      positionY = y;
   }

   public void setSheet(Drawable sheet) {
      drawable = sheet;
   }

   public Drawable getSheet() {
      return drawable;
   }

   /** shows one frame of the sheet, with no animation */
   public void setFrame(int frame) {
      animation = -1;
      fixedFrame = frame;
   }

   /** the frame the actor shows */
   public int getIndex() {
      return fixedFrame;
   }

   /**
    * Plays an animation.
    *
    * @param anim animation index, -1 for none
    * @param count times to play it, -1 for ever
    */
   public void setLimit(int anim, int count) {
      // Asking again for the running animation keeps its place and only changes the count. Only a
      // new or finished animation restarts from frame 0.
      if (anim != animation || finished) {
         animation = anim;
         animationFrame = 0;
         frameTicks = 0;
         finished = false;
      }
      loops = count;
   }

   /** plays an animation for ever; -1 stops it */
   public void setFrameIndex(int anim) {
      setLimit(anim, -1);
   }

   public int getAnimationIndex() {
      return animation;
   }

   /** the position in the current animation */
   public int getFrameIndex() {
      return animationFrame;
   }

   public boolean isAnimationDone() {
      return animation < 0 || finished;
   }

   public boolean isExpired() {
      return animation >= 0 && finished;
   }

   /** moves the animation on by one tick */
   public void advanceFrame() {
      if (drawable == null || animation < 0 || finished) {
         return;
      }
      // A frame stays up for its own tick count. With a count of 3 it shows for three calls.
      if (++frameTicks < drawable.frameTicks(animation, animationFrame)) {
         return;
      }
      frameTicks = 0;
      if (++animationFrame >= drawable.animationLength(animation)) {
         // With loops 2 the first pass wraps and the second ends. animationFrame is stepped back
         // so the last frame stays on screen.
         if (loops > 0 && --loops == 0) {
            animationFrame--;
            finished = true;
         } else {
            animationFrame = 0;
         }
      }
   }

   public void update() {
      advanceFrame();
   }

   /** draws the actor where it stands */
   public void render() {
      if (drawable == null) {
         return;
      }
      if (animation >= 0) {
         // The frame index here is the animation's entry, not a sheet frame, so it is mapped
         // through animationFrame.
         drawable.drawFrame(DataReader.graphics, drawable.animationFrame(animation, animationFrame), positionX, positionY, 0);
      } else if (fixedFrame >= 0) {
         drawable.drawFrame(DataReader.graphics, fixedFrame, positionX, positionY, 0);
      }
   }

   public void release() {
      animation = -1;
      fixedFrame = -1;
      drawable = null;
   }

   // drawing helpers -----------------------------------------------------
   /** a horizontal bar: left and right frames at the ends, the middle frame between them */
   public static void paintDrawable(Graphics g, Drawable sheet, int x, int y, int width, int left, int middle, int right,
         boolean tiled) {
      int leftWidth = sheet.widthOf(left);
      int rightWidth = sheet.widthOf(right);
      int step = sheet.widthOf(middle);
      // Where the right frame starts. For example, x 0, width 128 and a right frame 8 wide give
      // 120.
      int end = x + width - rightWidth;
      g.setClip(x, y, width, sheet.heightOf(middle));
      sheet.drawFrame(g, left, x, y, 0);
      // When not tiled, the step is end, so the middle frame is drawn once whenever x + leftWidth
      // is not negative. The clip and the right frame cover any overrun.
      for (int px = x + leftWidth; px < end; px += tiled ? step : end) {
         sheet.drawFrame(g, middle, px, y, 0);
      }
      sheet.drawFrame(g, right, end, y, 0);
      // Back to the full 128x160 screen, which the other drawing expects.
      g.setClip(0, 0, 128, 160);
   }

   /** a box: corners, edges tiled between them, and the fill inside */
   public static void paintSprites(Graphics g, Drawable sheet, int left, int top, int right, int bottom, int fill,
         int topLeft, int topEdge, int topRight, int leftEdge, int rightEdge, int bottomEdge, int bottomLeft,
         int bottomRight) {
      // Every corner is taken to be the size of topLeft, and the edges and fill are inset by it.
      int cw = sheet.widthOf(topLeft);
      int ch = sheet.heightOf(topLeft);
      // Order matters: fill, then edges, then corners. Each stage is clipped so overrunning tiles
      // are cut, and the corners go on last, on top.
      g.setClip(left + cw, top + ch, right - left - 2 * cw, bottom - top - 2 * ch);
      for (int y = top + ch; y < bottom - ch; y += sheet.heightOf(fill)) {
         for (int x = left + cw; x < right - cw; x += sheet.widthOf(fill)) {
            sheet.drawFrame(g, fill, x, y, 0);
         }
      }
      g.setClip(left + cw, top, right - left - 2 * cw, bottom - top);
      for (int x = left + cw; x < right - cw; x += sheet.widthOf(topEdge)) {
         sheet.drawFrame(g, topEdge, x, top, 0);
         sheet.drawFrame(g, bottomEdge, x, bottom - ch, 0);
      }
      g.setClip(left, top + ch, right - left, bottom - top - 2 * ch);
      for (int y = top + ch; y < bottom - ch; y += sheet.heightOf(leftEdge)) {
         sheet.drawFrame(g, leftEdge, left, y, 0);
         sheet.drawFrame(g, rightEdge, right - cw, y, 0);
      }
      g.setClip(0, 0, 128, 160);
      sheet.drawFrame(g, topLeft, left, top, 0);
      sheet.drawFrame(g, topRight, right - cw, top, 0);
      sheet.drawFrame(g, bottomLeft, left, bottom - ch, 0);
      sheet.drawFrame(g, bottomRight, right - cw, bottom - ch, 0);
   }

   // sound -------------------------------------------------------------
   /** the number of sound effect slots */
   public static void setSoundCount(int count) {
      sounds = new byte[count][];
   }

   /** reads effect i of an archive resource into slot i */
   public static void addSound(String name, int index) {
      DataReader.openResource(name);
      // Slot i is filled from entry i of the archive, so slot numbers must match the entry order.
      sounds[index] = DataReader.readBytes(index);
      DataReader.closeResource();
   }

   /**
    * Asks for a sound; it starts with the next frame when the sound is on.
    *
    * @param channel 0 the music, 1 the effects
    * @param track music track, or effect slot on channel 1
    * @param once 1 to play it loops times, 0 to repeat it for ever
    * @param volume volume, 0-100
    * @param count times to play it
    */
   public static void playEffect(int channel, int track, int once, int volume, int count) {
      // Each request holds channel, track, loop count and volume. A loop count of -1 is MMAPI's
      // "for ever".
      live.addElement(new int[] { channel, track, once == 0 ? -1 : count, volume });
   }

   public static boolean isPlaying(int channel) {
      Player player = channels[channel];
      // Only a started player counts; a player that has played out its loops is no longer STARTED.
      return player != null && player.getState() == Player.STARTED;
   }

   public static void stopAll() {
      for (int i = 0; i < channels.length; ++i) {
         stop(i);
      }
   }

   private static void stop(int channel) {
      if (channels[channel] != null) {
         channels[channel].close();
         channels[channel] = null;
      }
   }

   /** forgets the sounds not yet started */
   public static void clearActors() {
      live.removeAllElements();
   }

   /** starts the sounds asked for since the last frame */
   public static void updateActors() {
      // Requests are taken in order, so a later one on the same channel replaces an earlier one.
      while (!live.isEmpty()) {
         int[] request = (int[]) live.elementAt(0);
         live.removeElementAt(0);
         byte[][] bank = request[0] == 0 ? tracks : sounds;
         // While the sound is off, requests are dropped rather than kept for later.
         if (!DataReader.isMusicOn() || bank == null || bank[request[1]] == null) {
            continue;
         }
         stop(request[0]);
         try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(bank[request[1]]), "audio/midi");
            player.realize();
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
               volume.setLevel(request[3]);
            }
            player.setLoopCount(request[2]);
            player.start();
            // Stored only after start succeeds. On an exception the channel stays empty, since its
            // old player was already closed.
            channels[request[0]] = player;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
}
