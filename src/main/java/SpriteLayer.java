/**
 * An object layer of the level being read.
 */
public class SpriteLayer {

   public int id;

   public int depth;

   public int objectCount;

   private static SpriteLayer instance = null;

   /**
    * Always the same object, so a caller that keeps it sees it change when it is filled again.
    */
   public static SpriteLayer getInstance() {
      if (SpriteLayer.instance == null) {
         SpriteLayer.instance = new SpriteLayer();
      }
      return SpriteLayer.instance;
   }

   private SpriteLayer() {
   }
}
