import javax.microedition.lcdui.Graphics;

/**
 * The game session: the table of sprite sheets, the level being played,
 * its medals and timer, and the end of the level.
 */
public class Game {

   /** number of levels in "/7" */
   public static final int count = 20;

   /**
    * The level ends in MODE_WON or MODE_LOST. update does nothing outside MODE_PLAYING.
    */
   public static final int MODE_PLAYING = 1;

   public static final int MODE_WON = 2;

   public static final int MODE_LOST = 3;

   /** the sheets of "/1"; 2 is the soft keys, 21-25 the boards' cells */
   public static Drawable[] images = new Drawable[26];

   public static int tab = 0;

   private static SpriteGroup group;

   private static int current = 0;

   /** columns of the level being built */
   private static int size = 0;

   private static int mode = 0;

   private static boolean paused = false;

   private static int medals = 3;

   private static int timeLimit = 0;

   private static int timeLeft = 0;

   /**
    * -1 means no earlier frame, so the first update after a start or a return counts no elapsed
    * time.
    */
   private static long lastTick = -1;

   private static int stars = 0;

   /** the points of a won level, 0 otherwise; also its score */
   private static int bonus = 0;

   public static void loadImages(int index) {
      if (images[index] == null) {
         DataReader.openResource("/1");
         Drawable sheet = new Drawable();
         sheet.load(DataReader.readBytes(index), 0);
         DataReader.closeResource();
         images[index] = sheet;
      }
   }

   public static void releaseImages(int index) {
      images[index] = null;
   }

   public static void setCurrent(int index) {
      current = index;
   }

   public static int currentIndex() {
      return current;
   }

   /** the offset of the current level in "/7", read from the table at its start */
   public static int getLevelOffset() {
      DataReader.open("/7");
      // The file starts with a table of 4-byte offsets, one per level. Level 3 skips 12 bytes.
      DataReader.skip(4 * current);
      int offset = DataReader.readInt();
      DataReader.close();
      return offset;
   }

   /**
    * One of the ten steps that build the current level.
    *
    * @param step 0-9
    */
   public static void setLevel(int step) {
      switch (step) {
         case 0:
            releaseGame();
            // The pause button is inserted at 0 and the other HUD parts at 1.
            group = new SpriteGroup(2);
            group.allocateSlot(0, 1, false);
            group.allocateSlot(1, 3, false);
            mode = MODE_PLAYING;
            paused = false;
            medals = 3;
            stars = bonus = 0;
            break;
         case 1:
            loadImages(10);
            break;
         case 2:
            // Steps 2 and 3 choose sheets by the column count, so step 2 must run first.
            size = Board.loadMetrics();
            loadImages(Board.tileSheetIndex(size));
            break;
         case 3:
            loadImages(Board.foregroundSheetIndex(size));
            loadImages(Board.backgroundSheetIndex(size));
            break;
         case 4:
            Hud.openPauseButton(group);
            break;
         case 5:
            Hud.openMedalBar(group);
            break;
         case 6:
            Hud.openBoard(group);
            break;
         case 7:
            Hud.openCursor(group);
            break;
         case 8:
            Integer time = (Integer) LevelData.getInstance().properties.get("time");
            // The "time" property is in seconds and is kept in ms. With no property, timeLimit is
            // 0 and the level is untimed.
            timeLimit = time == null ? 0 : time.intValue() * 1000;
            timeLeft = timeLimit;
            break;
         case 9:
            setFocus(true);
            break;
         default:
            break;
      }
   }

   /** one frame of play on screen 10 */
   public static void update() {
      if (group == null || mode != MODE_PLAYING) {
         return;
      }
      long now = System.currentTimeMillis();
      if (lastTick >= 0 && isTimed() && !paused) {
         // Elapsed time is capped at tickDelay, so a long stall between frames costs at most one
         // tick.
         timeLeft -= (int) Math.min(now - lastTick, DataReader.tickDelay);
         if (timeLeft < 0) {
            timeLeft = 0;
         }
      }
      lastTick = now;

      group.updateAll();

      // A win is checked before a loss, so a board finished on the last tick still wins.
      if (Hud.isFinished()) {
         endLevel(MODE_WON);
      } else if (Hud.noLives()) {
         endLevel(MODE_LOST);
      }
   }

   private static void endLevel(int result) {
      mode = result;
      if (result == MODE_WON) {
         if (isTimed()) {
            // For example, 45000 of 60000 ms left is 75%, which gives 3 stars and a bonus of 300 +
            // 45.
            int left = 100 * timeLeft / timeLimit;
            stars = left >= 75 ? 3 : left >= 55 ? 2 : 1;
            bonus = 100 * stars + timeLeft / 1000;
         } else {
            // Untimed: stars equal the medals left, so 2 medals give a bonus of 200.
            stars = medals;
            bonus = 100 * stars;
         }

         // Six bytes per level from offset 12: the best stars in a byte, then the best score as a
         // short 2 bytes on. Level 2 reads 24 and 26.
         int best = DataReader.readByte(GameCanvas.saveBuffer, 12 + 6 * current);
         int bestScore = DataReader.readShort(GameCanvas.saveBuffer, 12 + 6 * current + 2);
         // The record changes on more stars, or on equal stars with a higher score. Math.max keeps
         // each field at its best.
         if (stars > best || (stars == best && bonus > bestScore)) {
            GameCanvas.setRecordEntry(current, (byte) Math.max(stars, best), Math.max(bonus, bestScore));
         }
         GameCanvas.unlockLevel(current);
         GameCanvas.loadOrSaveRecords(true);
      }
      // Screen 14 follows both a win and a loss; only a win writes the save.
      GameCanvas.setScreen(14);
   }

   public static void paintAll(Graphics g) {
      if (group != null) {
         g.setColor(0);
         g.fillRect(0, 0, 128, 160);
         group.paintAll(g);
      }
   }

   public static int getMode() {
      return mode;
   }

   /** true while the pause menu is open */
   public static void setPaused(boolean pause) {
      paused = pause;
   }

   /** the board takes input */
   public static boolean isActive() {
      return !paused && mode == MODE_PLAYING;
   }

   /** back in play: the time spent away does not count */
   public static void setFocus(boolean focus) {
      if (focus && group != null) {
         group.resetTimer();
         // Without this, the time spent away would be taken off timeLeft on the next update.
         lastTick = -1;
      }
   }

   public static boolean isTimed() {
      return timeLimit > 0;
   }

   /** the time left, in ms */
   public static int timeLeft() {
      return timeLeft;
   }

   public static int timeLimit() {
      return timeLimit;
   }

   /** the medals left */
   public static int medalsLeft() {
      return medals;
   }

   /** a finished path was undone by its own colour: it costs a medal */
   public static void loseMedal() {
      // Medals never go below zero.
      if (medals > 0) {
         --medals;
      }
   }

   /** a finished path was cut by another */
   public static void playCutSound() {
      Actor.playEffect(1, 0, 1, 100, 1);
   }

   public static boolean isSoundOff() {
      return !DataReader.isMusicOn();
   }

   public static void invalidate(int[] rect) {
      DataReader.listener.repaint(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
   }

   public static int getStars() {
      return stars;
   }

   public static int getBonus() {
      return bonus;
   }

   public static int getScore() {
      return bonus;
   }

   /** drops the level's sprites and sheets */
   public static void releaseGame() {
      if (group != null) {
         group.dispose();
         group = null;
      }
      // Sheets below 10 stay loaded across levels; sheets from 10 up belong to one level.
      for (int i = 10; i < images.length; ++i) {
         releaseImages(i);
      }
   }

   public static void releaseAll() {
      Hud.releaseAll();
   }
}
