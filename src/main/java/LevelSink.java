/**
 * Receives the parts of a level as LevelLoader reads them.
 */
public interface LevelSink {

   void onLevelData(LevelData data);

   void onEvent(Event event);

   void onMessage(Message message);

   void onObject(ObjectInfo info);
}
