import java.util.Hashtable;

/**
 * The header of the level being read: its size in tiles, the tile size and its properties.
 */
public class LevelData {

   public int width;

   public int height;

   public int tileWidth;

   public int tileHeight;

   public Hashtable properties = new Hashtable();

   private static LevelData instance = null;

   public static LevelData getInstance() {
      if (LevelData.instance == null) {
         LevelData.instance = new LevelData();
      }
      return LevelData.instance;
   }

   private LevelData() {
   }

   void reset() {
      this.width = 0;
      this.height = 0;
      this.tileWidth = 0;
      this.tileHeight = 0;
      this.properties.clear();
   }
}
