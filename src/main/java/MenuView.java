/*
 * Static menu of sprite buttons stacked vertically and centred in a given area. show loads image
 * set 1, measures tile 3 to size the items, builds one sprite per label id plus an optional
 * decoration sprite, and makes the menu visible. hide drops all of it and releases the images.
 * Each frame, update advances the item animations, moves the selection on up or down keys or on
 * pointer hits, and on action or a pointer press calls the GameCanvas handler chosen by
 * screenState. paint then draws the decorations, the item sprites and their centred labels.
 */
import javax.microedition.lcdui.Graphics;

public class MenuView {
   private static Sprite[] items = null;
   public static Sprite[] decorations = null;
   private static int[] labelIds = null;
   public static int selectedIndex = 0;
   private static int itemCount = 0;
   private static boolean visible = false;
   public static boolean needsRedraw = false;
   private static int itemWidth = 0;
   private static int itemHeight = 0;
   private static int itemSpacing = 0;
   private static int itemPadding = 0;
   private static int originX = 0;
   private static int originY = 0;
   private static int areaWidth = 0;
   private static int areaHeight = 0;
   public static String hint = null;
   public static boolean pressed = false;
   private static int startX = 0;
   private static int startY = 0;

   public static final void show(int x, int y, int width, int height, int[] labelIdArray, boolean interactive) {
      if (decorations == null) {
         decorations = new Sprite[1];
      }

      Game.loadImages(1);
      // Sizes are measured only while itemWidth is 0, which hide restores, so each show after a
      // hide measures again; if image 1 is missing, every size stays 0.
      if (itemWidth == 0 && Game.images[1] != null) {
         itemWidth = Game.images[1].widthOf(3);
         itemHeight = Game.images[1].heightOf(3);
         // Padding is an eighth of the item height: a 40px tile gives padding 5 and a step of 45
         // between items.
         itemPadding = itemHeight / 8;
         itemSpacing = itemHeight + itemPadding;
      }

      originX = x;
      originY = y;
      areaWidth = width;
      areaHeight = height;
      labelIds = labelIdArray;
      itemCount = labelIdArray.length;
      items = new Sprite[itemCount];
      // Computed as (x+width-itemWidth)/2, so x=0, width=240 and itemWidth=160 give 40.
      startX = (x + width - itemWidth) / 2;
      // The block height is itemCount steps minus the trailing padding. With y=0, height=320 and
      // three 40px items with padding 5, it is (3*45-5)/2=65, so startY=160-65=95.
      startY = (y + height) / 2 - (itemCount * (itemHeight + itemPadding) - itemPadding) / 2;
      selectedIndex = 0;

      for (int i = 0; i < itemCount; ++i) {
         // Each item sprite is placed at startX, one itemSpacing below the previous one.
         short[] spriteDef = new short[]{1, (short)startX, (short)(startY + i * itemSpacing)};
         items[i] = new Sprite(spriteDef);
         // Interactive menus start on tile 3, others on setLimit(0, 1); update later switches each
         // item according to whether it is selected.
         if (interactive) {
            items[i].setTile(3);
         } else {
            items[i].setLimit(0, 1);
         }

         items[i].setFlag(256);
      }

      decorations[0] = null;
      // Identity check: only the pause menu array skips the decoration sprite, which leaves
      // decorations[0] null.
      if (labelIdArray != GameCanvas.pauseItems) {
         short[] buttonDef = new short[]{5, 0, 0, 2};
         decorations[0] = new Sprite(buttonDef);
         decorations[0].setFlag(256);
      }

      hint = "";
      pressed = false;
      needsRedraw = true;
      visible = true;
   }

   public static final void hide() {
      visible = false;
      needsRedraw = false;
      if (items != null) {
         for (int i = 0; i < items.length; ++i) {
            items[i] = null;
         }

         items = null;
      }

      Game.releaseImages(1);
      itemCount = 0;
      itemWidth = 0;
      itemHeight = 0;
      itemSpacing = 0;
      itemPadding = 0;
      originX = 0;
      originY = 0;
      areaWidth = 0;
      areaHeight = 0;
      decorations = null;
      labelIds = null;
      hint = null;
   }

   public static final void paint(Graphics g) {
      // needsRedraw is set before the visibility check and never cleared in this method, so the
      // test inside the loop is always true and every item is repainted on each call.
      needsRedraw = true;
      if (!visible) {
         return;
      }

      if (decorations != null) {
         for (int i = 0; i < decorations.length; ++i) {
            if (decorations[i] != null) {
               decorations[i].paint(g, originX, originY);
            }
         }
      }

      TextHelper.setFontIndex(0);
      // Clips to the whole item block, from the first item's top to the last item's bottom.
      TextHelper.clipTo(g, startX, startY, itemWidth, itemSpacing * itemCount - itemPadding);

      for (int i = 0; i < itemCount; ++i) {
         if (needsRedraw) {
            items[i].setFlag(256);
            items[i].paint(g, 0, 0);
         }

         // Only the options menu entry with label id 10 gets an on/off suffix chosen by
         // DataReader.isMusicOn. hint is rebuilt for each item, so after the loop it holds the
         // last item's suffix.
         if (labelIds == GameCanvas.optionsItems && labelIds[i] == 10) {
            hint = new StringBuffer().append(": ").append(TextHelper.texts[GameCanvas.onOffTexts[DataReader.isMusicOn() ? 0 : 1]]).toString();
         } else {
            hint = "";
         }

         // The label is drawn at the item's centre point, with itemWidth passed as the width.
         TextHelper.drawFontText(new StringBuffer().append(TextHelper.texts[labelIds[i]]).append(hint).toString(), g, itemWidth, startX + itemWidth / 2, startY + i * itemSpacing + itemHeight / 2, 3);
      }
   }

   public static final void update() {
      // update clears needsRedraw; it is set again only while an item is still at animation index
      // 0.
      needsRedraw = false;
      if (!visible) {
         return;
      }

      for (int i = 0; i < itemCount; ++i) {
         // While an item at animation index 0 has not finished, the decorations are flagged and a
         // redraw is requested. Once that animation is done, the selected item gets setLimit(1,
         // -1) and the others go back to tile 3.
         if (!items[i].isAnimationDone() && items[i].getAnimationIndex() == 0) {
            if (decorations != null) {
               for (int j = 0; j < decorations.length; ++j) {
                  if (decorations[j] != null) {
                     decorations[j].setFlag(256);
                  }
               }
            }

            needsRedraw = true;
         } else if (i == selectedIndex) {
            items[i].setLimit(1, -1);
         } else {
            items[i].setTile(3);
         }

         items[i].update();
      }

      // Pointer hits are applied before the key checks, so a tap can set the selection and pressed
      // in the same frame it is acted on.
      handleInput();

      // The key checks repeat itemCount times, with resetInput after each handled press; with zero
      // items nothing is checked, so key presses are ignored.
      for (int i = 0; i < itemCount; ++i) {
         if (GameCanvas.isUpPressed()) {
            // Selection wraps: up from 0 goes to itemCount-1, and down from the last item goes to
            // 0.
            selectedIndex = selectedIndex == 0 ? itemCount - 1 : selectedIndex - 1;
            GameCanvas.resetInput();
         } else if (GameCanvas.isDownPressed()) {
            selectedIndex = selectedIndex == itemCount - 1 ? 0 : selectedIndex + 1;
            GameCanvas.resetInput();
         } else if (GameCanvas.isActionPressed() || pressed) {
            pressed = false;
            // screenState picks the handler; any other state runs none, but pressed and the input
            // state are still cleared.
            switch (GameCanvas.screenState) {
               case 1:
                  GameCanvas.onLanguageSelect();
                  break;
               case 2:
                  GameCanvas.onSoundSelect();
                  break;
               case 4:
                  GameCanvas.onMainMenuSelect();
                  break;
               case 6:
                  GameCanvas.onOptionsSelect();
                  break;
               case 8:
                  GameCanvas.onPauseSelect();
                  break;
               case 13:
                  GameCanvas.onQuitSelect();
                  break;
               default:
                  break;
            }

            GameCanvas.resetInput();
         }
      }

      // Button sprites are refreshed only while the decoration sprite carries flag 256, which
      // update sets during item animations.
      if (decorations != null && decorations[0] != null && decorations[0].hasFlag(256)) {
         GameCanvas.updateButtonSprites();
      }

   }

   public static final void handleInput() {
      for (int i = 0; i < itemCount; ++i) {
         // contains only moves the selection to the item under the pointer.
         if (GameCanvas.contains(startX, startY + i * itemSpacing, itemWidth, itemHeight)) {
            selectedIndex = i;
         }

         // isPointerIn also sets pressed, which update's action branch acts on, and then resets
         // the pointer state.
         if (GameCanvas.isPointerIn(startX, startY + i * itemSpacing, itemWidth, itemHeight)) {
            pressed = true;
            GameCanvas.resetPointers();
         }
      }

   }
}
