/*
 * Keeps a list of TouchTracker objects, one per owner and cell index as judged by contains, and
 * answers queries across them: whether all are released, and which one has a gesture at a cell or
 * has a given id. resolve compares one source tracker with every other tracker. When final, it
 * clears the overlapping ones, with a cut sound if a pressed one is cleared while sound is on.
 * Otherwise it marks released overlapping trackers pressed, and in both modes it releases pressed
 * trackers that do not overlap.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class EffectList {
   private final Vector items = new Vector();

   private EffectList() {
   }

   public void add(Board owner, int cellIndex) {
      // A new tracker is built on every call, so contains skips a duplicate only if
      // TouchTracker.equals compares by content rather than by identity.
      TouchTracker tracker = new TouchTracker(owner, cellIndex);
      if (!this.items.contains(tracker)) {
         this.items.addElement(tracker);
      }

   }

   /**
    * An empty list yields true.
    */
   public boolean allDone() {
      int count = this.items.size();

      for (int i = 0; i < count; ++i) {
         TouchTracker tracker = (TouchTracker)this.items.elementAt(i);
         if (!tracker.isReleased()) {
            return false;
         }
      }

      return true;
   }

   public void paint(Graphics g) {
      int count = this.items.size();

      for (int i = 0; i < count; ++i) {
         TouchTracker tracker = (TouchTracker)this.items.elementAt(i);
         tracker.paintGestures(g);
      }

   }

   /**
    * Returns the first tracker in insertion order that has a gesture at the cell, or null if none
    * has.
    */
   public TouchTracker findAt(int col, int row) {
      int count = this.items.size();

      for (int i = 0; i < count; ++i) {
         TouchTracker tracker = (TouchTracker)this.items.elementAt(i);
         if (tracker.findGestureAt(col, row) != null) {
            return tracker;
         }
      }

      return null;
   }

   public void resolve(TouchTracker source, boolean isFinal) {
      int count = this.items.size();

      for (int i = 0; i < count; ++i) {
         TouchTracker tracker = (TouchTracker)this.items.elementAt(i);
         // Identity comparison skips the source itself, so it is never cleared or released by its
         // own resolve.
         if (source != tracker) {
            Object overlap = TouchTracker.overlapOf(tracker, source);
            if (overlap != null) {
               if (isFinal) {
                  if (tracker.isPressed() && !Game.isSoundOff()) {
                     Game.playCutSound();
                  }

                  TouchTracker.clearOf(tracker);
               } else if (tracker.isReleased()) {
                  tracker.markPressed();
               }
            } else if (tracker.isPressed()) {
               tracker.release(false);
            }
         }
      }

   }

   public TouchTracker findById(int id) {
      int count = this.items.size();

      for (int i = 0; i < count; ++i) {
         TouchTracker tracker = (TouchTracker)this.items.elementAt(i);
         if (TouchTracker.idOf(tracker) == id) {
            return tracker;
         }
      }

      return null;
   }

   EffectList(ChangeListener onChange) {
      this();
   }
}
