import javax.microedition.lcdui.Graphics;

public class SpriteGroup {
   private AnimatedSprite[][] slots;
   private int[] counts;
   private boolean[] recyclable;
   private long lastTime = -1L;

   /**
    * Each group's slot array stays null until allocateSlot runs for it. updateAll and paintAll
    * then throw NullPointerException.
    */
   public SpriteGroup(int groupCount) {
      this.slots = new AnimatedSprite[groupCount][];
      this.counts = new int[groupCount];
      this.recyclable = new boolean[groupCount];
   }

   public void allocateSlot(int groupIndex, int capacity, boolean shareable) {
      // An index out of range is ignored. Reallocating discards the sprites already in that group.
      if (groupIndex < this.slots.length) {
         this.slots[groupIndex] = new AnimatedSprite[capacity];
         this.counts[groupIndex] = 0;
         this.recyclable[groupIndex] = shareable;
      }
   }

   protected void updateAll() {
      long currentTime = 0L;
      long previousTime = this.lastTime;
      this.lastTime = System.currentTimeMillis();
      // Elapsed milliseconds since the previous call. The first call after construction or
      // resetTimer passes 0.
      if (previousTime >= 0L) {
         currentTime = this.lastTime - previousTime;
      }

      int groupCount = this.slots.length;

      for (int i = 0; i < groupCount; ++i) {
         AnimatedSprite[] slot = this.slots[i];
         boolean shareable = this.recyclable[i];
         int slotLength = slot.length;

         for (int j = 0; j < slotLength; ++j) {
            AnimatedSprite currentSprite = slot[j];
            if (currentSprite != null) {
               currentSprite.update(currentTime);
               // A sprite leaves its slot once getEnabled returns true. Shareable groups also hand
               // it to Hud.ignoreSprite.
               if (currentSprite.getEnabled()) {
                  slot[j] = null;
                  --this.counts[i];
                  if (shareable) {
                     Hud.ignoreSprite(currentSprite);
                  }
               }
            }
         }
      }

   }

   protected void insertAt(int index, AnimatedSprite item) {
      // The item goes into the first empty slot. It is dropped without notice if the index is out
      // of range or the group is full.
      if (index < this.slots.length && this.counts[index] < this.slots[index].length) {
         AnimatedSprite[] slot = this.slots[index];
         int slotLength = slot.length;

         for (int i = 0; i < slotLength; ++i) {
            if (slot[i] == null) {
               slot[i] = item;
               ++this.counts[index];
               return;
            }
         }

      }
   }

   public void paintAll(Graphics g) {
      int groupCount = this.slots.length;

      for (int i = 0; i < groupCount; ++i) {
         for (AnimatedSprite sprite : this.slots[i]) {
            if (sprite != null) {
               sprite.paint(g);
            }
         }
      }

   }

   /**
    * After this, every other method except resetTimer and onDispose throws NullPointerException.
    */
   protected void dispose() {
      this.slots = null;
      this.counts = null;
      this.recyclable = null;
      System.gc();
   }

   public void resetTimer() {
      // The next updateAll passes 0 elapsed, so time spent before this call is not counted.
      this.lastTime = -1L;
   }

   public void onDispose() {
   }
}
