/*
 * Boots the game's MIDlet in a MicroEmulator with no window and drives it from JUnit tests. The
 * constructor builds an emulator context, loads the JAD properties, sizes the display, starts the
 * MIDlet and polls until a MIDlet other than the previous test's one appears, then keeps that
 * MIDlet's class loader. The reflective helpers type, get, set and call all go through that
 * loader, so tests see the running game's static state rather than copies loaded by the test class
 * path. The input helpers sleep after each event so the game's frame loop can react before the
 * next assertion.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the game's MIDlet in MicroEmulator with no window, as the host loads it,
 * and reads the game's state through the MIDlet's own class loader.
 */
public class Emulator {

   /**
    * Package visible so a test can start a second Emulator on the same store and read what the
    * first run saved.
    */
   final RecordStoreManager records;

   /**
    * Static so each constructor can tell a freshly started MIDlet from the one the previous
    * Emulator left behind.
    */
   private static MIDlet last;

   private MIDlet midlet;

   /**
    * Game classes looked up through this loader are the ones the running MIDlet uses.
    */
   private ClassLoader loader;

   Emulator(RecordStoreManager records, int width, int height) throws Exception {
      this.records = records;
      // Removing all appenders keeps MicroEmulator's log output out of the test run.
      Logger.removeAllAppenders();
      final NoUiDisplayComponent component = new NoUiDisplayComponent();
      final InputMethod input = new J2SEInputMethod();
      final FontManager fonts = new J2SEFontManager();
      // A one-element array lets the anonymous context hand out a display that is created after
      // the context, because J2SEDeviceDisplay needs the context in its own constructor.
      final DeviceDisplay[] display = new DeviceDisplay[1];
      EmulatorContext context = new EmulatorContext() {
         public DisplayComponent getDisplayComponent() {
            return component;
         }

         public InputMethod getDeviceInputMethod() {
            return input;
         }

         public DeviceDisplay getDeviceDisplay() {
            return display[0];
         }

         public FontManager getDeviceFontManager() {
            return fonts;
         }

         public InputStream getResourceAsStream(String name) {
            // Resources are looked up through the running MIDlet's class, so they come from that
            // MIDlet's class loader.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
         }

         public boolean platformRequest(String url) {
            // Requests to the platform are refused rather than carried out.
            return false;
         }
      };
      display[0] = new J2SEDeviceDisplay(context);
      Common common = new Common(context);
      List<String> args = new ArrayList<String>();
      // The JAD supplies the MIDlet's properties, and the last argument names the MIDlet class to
      // start.
      args.add("--propertiesjad");
      args.add("src/main/resources/GameMidlet.jad");
      args.add("GameMidlet");
      common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
      common.setRecordStoreManager(records);
      // The display is resized after initParams has set up the device, so both the display and the
      // paintable area match the requested size, for example 160 by 128 for a landscape test.
      DeviceDisplayImpl deviceDisplay = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
      deviceDisplay.setDisplayRectangle(new Rectangle(0, 0, width, height));
      deviceDisplay.setDisplayPaintable(new Rectangle(0, 0, width, height));
      common.initMIDlet(true);
      // Polls up to 500 times at 10 ms, about five seconds, until the bridge reports a MIDlet that
      // is not the one the last Emulator started.
      for (int i = 0; i < 500 && (midlet == null || midlet == last); ++i) {
         midlet = MIDletBridge.getCurrentMIDlet();
         Thread.sleep(10);
      }
      last = midlet;
      loader = midlet.getClass().getClassLoader();
   }

   /** a portrait 128x160 phone with an empty RecordStore */
   static Emulator start() throws Exception {
      return new Emulator(new MemoryRecordStoreManager(), 128, 160);
   }

   /** a first start through the language list (English), the sound question (off) and help */
   static Emulator atMainMenu() throws Exception {
      Emulator emulator = start();
      emulator.waitFor(1);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(2);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(3);
      emulator.action(Canvas.FIRE);
      emulator.waitFor(4);
      return emulator;
   }

   /** chooses the item of the menu on screen */
   void choose(int item) throws Exception {
      for (int i = 0; i < item; ++i) {
         action(Canvas.DOWN);
      }
      action(Canvas.FIRE);
   }

   Class<?> type(String name) throws Exception {
      // Passing true runs the class's static initializers if the game has not used it yet.
      return Class.forName(name, true, loader);
   }

   Object get(String type, String field) throws Exception {
      // Static fields only: null is passed as the target object, and setAccessible opens private
      // fields.
      Field f = type(type).getDeclaredField(field);
      f.setAccessible(true);
      return f.get(null);
   }

   void set(String type, String field, Object value) throws Exception {
      Field f = type(type).getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, value);
   }

   Object call(String type, String name, Object... args) throws Exception {
      // Takes the first declared method with the given name and argument count, so overloads with
      // equal counts are not told apart; invoke unboxes the boxed arguments for primitive
      // parameters, and a null target means only static methods work.
      for (Method m : type(type).getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            return m.invoke(null, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   /** the record the game saves, or null */
   byte[] record() throws Exception {
      // Opening through the test's manager, creating the store if absent, keeps the data readable
      // after the game stops; record ids start at 1, so record 1 is the first one saved.
      RecordStore store = records.openRecordStore("/bb_rec.sav", true);
      byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
      store.closeRecordStore();
      return data;
   }

   /** a pixel of the screen the game has drawn, read between two frames */
   int pixel(int x, int y) throws Exception {
      int[] rgb = new int[1];
      // Holding DataReader.lock keeps this read from interleaving with game code that locks the
      // same object.
      synchronized (get("DataReader", "lock")) {
         ((Image) get("DataReader", "bufferImage")).getRGB(rgb, 0, 1, x, y, 1, 1);
      }
      // getRGB yields ARGB; the mask drops the alpha byte so tests compare plain 0xRRGGBB values
      // such as 0xFFFFFF for white.
      return rgb[0] & 0xFFFFFF;
   }

   boolean musicOn() throws Exception {
      return ((Boolean) call("DataReader", "isMusicOn")).booleanValue();
   }

   /** the player of the music channel, null when none was started */
   Object musicPlayer() throws Exception {
      return ((Object[]) get("Actor", "channels"))[0];
   }

   /** the MIDlet has told the host it is done */
   boolean destroyed() throws Exception {
      // Reads MicroEmulator's private flag on this Emulator's own MIDlet.
      Field f = MIDlet.class.getDeclaredField("destroyed");
      f.setAccessible(true);
      return f.getBoolean(midlet);
   }

   int screen() throws Exception {
      return ((Integer) get("DataReader", "screenState")).intValue();
   }

   String text(int index) throws Exception {
      return (String) call("TextHelper", "getText", Integer.valueOf(index));
   }

   private DisplayAccess display() {
      // The bridge routes events to the display of this Emulator's MIDlet.
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   /** presses and releases a key, as the phone's keypad does */
   void key(int code) throws Exception {
      display().keyPressed(code);
      display().keyReleased(code);
      // The 120 ms pause gives the game's loop time to handle the key before the caller checks
      // state.
      Thread.sleep(120);
   }

   /** a key by its game action, such as Canvas.FIRE */
   void action(int gameAction) throws Exception {
      // Key codes depend on the device, so the current canvas maps the game action to its code.
      key(((Canvas) display().getCurrent()).getKeyCode(gameAction));
   }

   void tap(int x, int y) throws Exception {
      display().pointerPressed(x, y);
      // The pauses space press and release apart as a finger would, letting the game's loop run
      // between them.
      Thread.sleep(60);
      display().pointerReleased(x, y);
      Thread.sleep(120);
   }

   /** drags through points given as x, y pairs */
   void drag(int... points) throws Exception {
      display().pointerPressed(points[0], points[1]);
      // Starting at index 0 sends the first point again as a drag right after the press; points
      // must hold whole x, y pairs, at least one.
      for (int i = 0; i < points.length; i += 2) {
         Thread.sleep(50);
         display().pointerDragged(points[i], points[i + 1]);
      }
      Thread.sleep(50);
      display().pointerReleased(points[points.length - 2], points[points.length - 1]);
      Thread.sleep(120);
   }

   /** hides the canvas and shows it again, as an incoming call does */
   void interrupt() throws Exception {
      // hideNotify and showNotify are looked up on DataReader and invoked on the object held in
      // its listener field.
      Object canvas = get("DataReader", "listener");
      Method hide = type("DataReader").getDeclaredMethod("hideNotify");
      Method show = type("DataReader").getDeclaredMethod("showNotify");
      hide.setAccessible(true);
      show.setAccessible(true);
      hide.invoke(canvas);
      show.invoke(canvas);
      Thread.sleep(120);
   }

   /** waits up to ten seconds for a condition */
   void until(Callable<Boolean> condition) throws Exception {
      // Ten-second deadline, polled every 10 ms; the error includes the current screen state to
      // show where the game stopped.
      long end = System.currentTimeMillis() + 10000;
      while (!condition.call().booleanValue()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("not reached; screen " + screen());
         }
         Thread.sleep(10);
      }
   }

   /** waits for a screen and its first frames */
   void waitFor(final int screen) throws Exception {
      until(() -> screen() == screen);
      // The extra 100 ms lets the new screen draw its first frames and accept input.
      Thread.sleep(100);
   }

   void stop() throws Exception {
      set("DataReader", "screenState", Integer.valueOf(-1));
      Thread.sleep(100);
   }
}
