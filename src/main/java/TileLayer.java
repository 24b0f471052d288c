/*
 * A single lazily created TileLayer holds the layer currently being read; its public fields are
 * filled in place, and reset returns them to zero, null and an empty table so the same object can
 * take the next layer.
 */
import java.util.Hashtable;

/**
 * A tile layer of the level being read.
 */
public class TileLayer {

   public int id;

   public int depth;

   public int tileSet;

   public int[][] tiles;

   public Hashtable properties = new Hashtable();

   private static TileLayer instance = null;

   public static TileLayer getInstance() {
      if (TileLayer.instance == null) {
         TileLayer.instance = new TileLayer();
      }
      return TileLayer.instance;
   }

   private TileLayer() {
   }

   void reset() {
      this.id = 0;
      this.depth = 0;
      this.tileSet = 0;
      this.tiles = null;
      this.properties.clear();
   }
}
