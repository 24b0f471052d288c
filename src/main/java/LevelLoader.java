/*
 * Reads a binary level file through DataReader's static stream and hands each piece to a LevelSink
 * as soon as it is parsed. loadLevel opens the file and skips to an offset. It then reads a header
 * into LevelData, followed by a counted sequence of layers, each tagged 0 for a tile layer or 1
 * for a sprite layer, and closes the stream. Each value is an int or a length-prefixed string read
 * in fixed order, so the order of reads in each method defines the file format. Layers and objects
 * are filled into objects obtained from getInstance before the sink receives them.
 */
import java.util.Hashtable;

public class LevelLoader {
   private int width;
   private int height;
   private final LevelSink listener;
   private Hashtable layerNames = new Hashtable();
   private Hashtable objectNames = new Hashtable();

   public LevelLoader(LevelSink listener) {
      this.listener = listener;
   }

   public void loadLevel(String fileName, int offset) {
      DataReader.open(fileName);
      DataReader.skip(offset);
      this.readHeader();

      for (int count = DataReader.readInt(); count > 0; --count) {
         int type = DataReader.readInt();
         switch (type) {
            case 0:
               this.readTileLayer();
               break;
            case 1:
               this.readSpriteLayer();
               break;
            default:
               // Any other tag throws, and the close call after the loop is then not reached.
               throw new RuntimeException(new StringBuffer().append("LevelLoader.loadLevel: Unknown layer type: ").append(type).toString());
         }
      }

      DataReader.close();
   }

   private void readHeader() {
      // Two leading ints are read and discarded before the dimensions.
      DataReader.readInt();
      DataReader.readInt();
      LevelData level = LevelData.getInstance();
      level.reset();
      // Width and height are kept in fields because readTileLayer sizes its grid from them, so the
      // header must be read before any layer.
      this.width = DataReader.readInt();
      this.height = DataReader.readInt();
      level.width = this.width;
      level.height = this.height;
      level.tileWidth = DataReader.readInt();
      level.tileHeight = DataReader.readInt();
      readNameTable(level.properties);
      this.listener.onLevelData(level);
   }

   private void readTileLayer() {
      TileLayer layer = TileLayer.getInstance();
      layer.reset();
      layer.id = DataReader.readInt();
      // Depth is scaled by 1000, so a stored 2 becomes 2000; readObject copies the sprite layer's
      // scaled depth into each object's priority.
      layer.depth = DataReader.readInt() * 1000;
      layer.tileSet = DataReader.readInt();
      int count = DataReader.readInt();
      // Values fill row by row into a column-major array: with width 3, the fifth value (i=4)
      // lands at col 1, row 1. Fewer than width*height values leave zeros, and more run past the
      // last row and throw.
      int[][] tiles = new int[this.width][this.height];
      int col = 0;
      int row = 0;

      for (int i = 0; i < count; ++i) {
         if (col >= this.width) {
            col = 0;
            ++row;
         }

         tiles[col][row] = DataReader.readInt();
         ++col;
      }

      layer.tiles = tiles;
      readNameTable(layer.properties);
      this.listener.onTileLayer(layer);
   }

   private void readSpriteLayer() {
      SpriteLayer layer = SpriteLayer.getInstance();
      layer.id = DataReader.readInt();
      layer.depth = DataReader.readInt() * 1000;
      layer.objectCount = DataReader.readInt();
      // The sink receives the layer before its objects, which are then read and delivered
      // objectCount times.
      this.listener.onSpriteLayer(layer);

      for (int i = layer.objectCount; i-- > 0; this.readObject(layer.depth)) {
      }

      // This name table goes into the layerNames field shared by all sprite layers rather than
      // into the layer, and a repeated name replaces the earlier value.
      readNameTable(this.layerNames);
   }

   private void readObject(int depth) {
      ObjectInfo info = ObjectInfo.getInstance();
      info.reset();
      info.type = DataReader.readInt();
      info.name = DataReader.readInt();
      info.x = DataReader.readInt();
      info.y = DataReader.readInt();
      info.width = DataReader.readInt();
      info.height = DataReader.readInt();
      readNameTable(info.properties);
      info.priority = depth;
      this.listener.onObject(info);
   }

   /**
    * Each entry is a length-prefixed string followed by an int value; a count of zero or less
    * reads nothing more.
    */
   private static void readNameTable(Hashtable target) {
      int count = DataReader.readInt();
      if (count > 0) {
         for (int i = 0; i < count; ++i) {
            String name = readString(DataReader.readInt());
            int value = DataReader.readInt();
            target.put(name, new Integer(value));
         }
      }

   }

   public static String readString(int byteCount) {
      byte[] bytes = DataReader.readBytes(byteCount);
      // Bytes are decoded with the platform default charset.
      return new String(bytes);
   }
}
