/**
 * Receives the parts of a level as LevelLoader reads them.
 */
public interface LevelSink {

   void onLevelData(LevelData data);

   void onTileLayer(TileLayer layer);

   void onSpriteLayer(SpriteLayer layer);

   void onObject(ObjectInfo info);
}
