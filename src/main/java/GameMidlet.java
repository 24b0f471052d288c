import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: shows the game canvas and runs its frame loop.
 */
public class GameMidlet extends MIDlet {

   private GameCanvas canvas;

   protected void startApp() {
      if (canvas == null) {
         Display display = Display.getDisplay(this);
         canvas = new GameCanvas(this, display);
         display.setCurrent(canvas);
         canvas.init();
         new Thread(canvas).start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      DataReader.screenState = -1;
   }
}
