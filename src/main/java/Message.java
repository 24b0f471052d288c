/**
 * An object layer of the level being read.
 */
public class Message {

   public int id;

   public int depth;

   public int objectCount;

   private static Message instance = null;

   public static Message getInstance() {
      if (Message.instance == null) {
         Message.instance = new Message();
      }
      return Message.instance;
   }

   private Message() {
   }
}
