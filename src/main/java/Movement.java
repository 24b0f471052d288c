/**
 * The motion state of an AnimatedSprite.
 */
public class Movement {

   public int step;

   public void reset() {
      step = 0;
   }
}
