import java.util.Hashtable;

/**
 * A tile layer of the level being read.
 */
public class Event {

   public int id;

   public int depth;

   public int tileSet;

   public int[][] tiles;

   public Hashtable properties = new Hashtable();

   private static Event instance = null;

   public static Event getInstance() {
      if (Event.instance == null) {
         Event.instance = new Event();
      }
      return Event.instance;
   }

   private Event() {
   }

   void reset() {
      this.id = 0;
      this.depth = 0;
      this.tileSet = 0;
      this.tiles = null;
      this.properties.clear();
   }
}
