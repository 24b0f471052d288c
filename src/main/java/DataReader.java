import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Engine base of the game canvas.
 * Runs the frame loop into an offscreen buffer, keeps key and pointer state,
 * reads resources and packs the saved records.
 */
public abstract class DataReader extends Canvas implements Runnable {

   public static MIDlet midlet;

   /** the running canvas; also hides Displayable's own listener */
   public static DataReader listener;

   /** current screen; -1 ends the frame loop and the MIDlet */
   public static int screenState = 0;

   /** offscreen buffer every screen draws into */
   public static Graphics buffer;

   /** what sprites draw on: the same buffer */
   public static Graphics graphics;

   private static Image bufferImage;

   private static int canvasWidth = 128;

   private static int canvasHeight = 160;

   private static int frameDelay = 33;

   static int tickDelay = 1000;

   private static final Object lock = new Object();

   /** set once the host has shown the canvas */
   private volatile boolean shown;

   // keys: one bit per bound action
   private static int[] keyCodes = new int[32];

   private static int[] keyActions = new int[32];

   private static int keyCount = 0;

   private static int pressedKeys = 0;

   private static int heldKeys = 0;

   // pointer
   public static int pointerX = 0;

   public static int pointerY = 0;

   public static boolean pointerDown = false;

   private static boolean pressEvent = false;

   private static boolean releaseEvent = false;

   private static boolean releaseDeferred = false;

   private static int pressX, pressY, releaseX, releaseY;

   // data
   private static DataInputStream stream;

   private static byte[][] archive;

   private static Random random = new Random(readSeed());

   private static boolean musicOn = true;

   public DataReader(Object owner, Object display) {
      midlet = (MIDlet) owner;
      listener = this;
      screenState = 0;
      setFullScreenMode(true);
      bufferImage = Image.createImage(canvasWidth, canvasHeight);
      buffer = bufferImage.getGraphics();
      graphics = buffer;
   }

   public static void setCanvasWidth(int width) {
      canvasWidth = width;
   }

   public static void setCanvasHeight(int height) {
      canvasHeight = height;
   }

   public static void setFrameRate(int fps) {
      frameDelay = 1000 / fps;
   }

   /** the longest step, in ms, that one frame may add to the game's clocks */
   public static void setTickDelay(int ms) {
      tickDelay = ms;
   }

   public void init() {
      resetInput();
      resetPointers();
   }

   /** one frame of the game; the canvas gives it its screens */
   public abstract void update();

   public void release() {
      Actor.stopAll();
   }

   /** called when the canvas is shown again */
   public void onFrame() {
      resetInput();
      resetPointers();
   }

   /** the frame loop, started by the MIDlet; its first frame waits for the canvas to be shown */
   public void run() {
      while (screenState != -1) {
         long start = System.currentTimeMillis();
         if (shown) {
            step();
            repaint();
            serviceRepaints();
         }
         long rest = frameDelay - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 1 ? rest : 1);
         } catch (InterruptedException e) {
         }
      }
      release();
      midlet.notifyDestroyed();
   }

   /** updates one frame with the input gathered since the last one */
   final void step() {
      synchronized (lock) {
         update();
         pressedKeys = 0;
         pressEvent = false;
         releaseEvent = false;
         if (releaseDeferred) {
            releaseDeferred = false;
            pointerDown = false;
            releaseEvent = true;
         }
      }
   }

   protected void paint(Graphics g) {
      synchronized (lock) {
         g.setClip(0, 0, getWidth(), getHeight());
         g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   protected void showNotify() {
      synchronized (lock) {
         onFrame();
         shown = true;
      }
   }

   protected void hideNotify() {
      synchronized (lock) {
         heldKeys = 0;
         pointerDown = false;
         Actor.stopAll();
      }
   }

   // keys --------------------------------------------------------------
   public static void initKeys() {
      keyCount = 0;
      pressedKeys = 0;
      heldKeys = 0;
   }

   /**
    * Binds a key code to an action bit.
    *
    * @param replace true to drop the bindings the code already has
    */
   public static void bindKey(boolean replace, int keyCode, int action) {
      if (replace) {
         for (int i = 0; i < keyCount; ++i) {
            if (keyCodes[i] == keyCode) {
               keyActions[i] = action;
               return;
            }
         }
      }
      keyCodes[keyCount] = keyCode;
      keyActions[keyCount++] = action;
   }

   private static int actionsOf(int keyCode) {
      int bits = 0;
      for (int i = 0; i < keyCount; ++i) {
         if (keyCodes[i] == keyCode) {
            bits |= 1 << keyActions[i];
         }
      }
      return bits;
   }

   public void keyPressed(int keyCode) {
      synchronized (lock) {
         int bits = actionsOf(keyCode);
         pressedKeys |= bits;
         heldKeys |= bits;
      }
   }

   public void keyRepeated(int keyCode) {
      synchronized (lock) {
         pressedKeys |= actionsOf(keyCode);
      }
   }

   public void keyReleased(int keyCode) {
      synchronized (lock) {
         heldKeys &= ~actionsOf(keyCode);
      }
   }

   /** the action was pressed since the last frame or resetInput */
   public static boolean isPressed(int action) {
      return (pressedKeys & (1 << action)) != 0;
   }

   /** the action's key is still down */
   public static boolean isHeld(int action) {
      return (heldKeys & (1 << action)) != 0;
   }

   public static boolean isActionPressed() {
      return isPressed(5);
   }

   public static boolean isCancelPressed() {
      return isPressed(19);
   }

   public static boolean isUpPressed() {
      return isPressed(1);
   }

   public static boolean isDownPressed() {
      return isPressed(2);
   }

   public static boolean isLeftPressed() {
      return isPressed(3);
   }

   public static boolean isRightPressed() {
      return isPressed(4);
   }

   public static void resetInput() {
      pressedKeys = 0;
   }

   // pointer -----------------------------------------------------------
   protected void pointerPressed(int x, int y) {
      synchronized (lock) {
         pointerX = pressX = x;
         pointerY = pressY = y;
         pointerDown = true;
         pressEvent = true;
      }
   }

   protected void pointerDragged(int x, int y) {
      synchronized (lock) {
         pointerX = x;
         pointerY = y;
      }
   }

   protected void pointerReleased(int x, int y) {
      synchronized (lock) {
         pointerX = releaseX = x;
         pointerY = releaseY = y;
         if (pressEvent) {
            // the press has not been seen by a frame yet: release on the next one
            releaseDeferred = true;
         } else {
            pointerDown = false;
            releaseEvent = true;
         }
      }
   }

   private static boolean inRect(int px, int py, int x, int y, int w, int h) {
      return px >= x && py >= y && px < x + w && py < y + h;
   }

   /** a press landed in the rectangle this frame */
   public static boolean isPointerPressed(int x, int y, int w, int h) {
      return pressEvent && inRect(pressX, pressY, x, y, w, h);
   }

   /** a release (a tap) landed in the rectangle this frame */
   public static boolean isPointerIn(int x, int y, int w, int h) {
      return releaseEvent && inRect(releaseX, releaseY, x, y, w, h);
   }

   /** the pointer is down inside the rectangle now */
   public static boolean contains(int x, int y, int w, int h) {
      return pointerDown && inRect(pointerX, pointerY, x, y, w, h);
   }

   public static void resetPointers() {
      pressEvent = false;
      releaseEvent = false;
   }

   public static void check(boolean condition, String message) {
      if (!condition) {
         System.out.println(message);
      }
   }

   // resources ---------------------------------------------------------
   private static InputStream resource(String name) {
      return DataReader.class.getResourceAsStream(name);
   }

   /** opens a resource to read as a stream */
   public static void open(String name) {
      stream = new DataInputStream(resource(name));
   }

   public static void skip(int count) {
      try {
         stream.skipBytes(count);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static int readInt() {
      try {
         return stream.readInt();
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
   }

   /** entry i of the open archive, or the next n bytes of the open stream */
   public static byte[] readBytes(int n) {
      if (archive != null) {
         return archive[n];
      }
      byte[] bytes = new byte[n];
      try {
         stream.readFully(bytes);
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      return bytes;
   }

   public static void close() {
      try {
         stream.close();
      } catch (Exception e) {
      }
      stream = null;
   }

   /** reads an archive resource: an entry count, the entry sizes, then the entries */
   public static void openResource(String name) {
      open(name);
      try {
         archive = new byte[stream.readInt()][];
         for (int i = 0; i < archive.length; ++i) {
            archive[i] = new byte[stream.readInt()];
         }
         for (int i = 0; i < archive.length; ++i) {
            stream.readFully(archive[i]);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      close();
   }

   public static void closeResource() {
      archive = null;
   }

   /** reads the music tracks of an archive resource */
   public static void loadTrack(String name) {
      openResource(name);
      Actor.tracks = archive;
      closeResource();
   }

   // records -----------------------------------------------------------
   public static void writeValue(byte[] data, int offset, int value) {
      for (int i = 0; i < 4; ++i) {
         data[offset + i] = (byte) (value >> (8 * i));
      }
   }

   public static void writeValue(byte[] data, int offset, byte value) {
      data[offset] = value;
   }

   public static byte readByte(byte[] data, int offset) {
      return data[offset];
   }

   public static int readShort(byte[] data, int offset) {
      return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
   }

   public static int readSeed() {
      return (int) System.currentTimeMillis();
   }

   /** a random number from low up to, not including, high */
   public static int randomInt(int low, int high) {
      return low + (random.nextInt() & 0x7FFFFFFF) % (high - low);
   }

   public static void setMusicOn(boolean on) {
      musicOn = on;
   }

   public static boolean isMusicOn() {
      return musicOn;
   }
}
