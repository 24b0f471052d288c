/*
 * Builds and drives the game's HUD pieces as one sprite class whose index picks the role: 1 a
 * field of randomly placed cell sprites, 2 a digit label, 3 the pause button, 4 the board, 6 the
 * selection cursor, 7 the medal and progress bar. The static open methods create a Hud of the
 * right type, set it up and insert it into a SpriteGroup; update and paint then dispatch on index
 * each frame. Board, cursor cell, cell arrays and pause button live in static fields shared by
 * every instance, so openBoard must run before openCursor, and releaseAll drops them together.
 */
import javax.microedition.lcdui.Graphics;

public class Hud extends AnimatedSprite {

    private static long lastTickMs = 0;

    /**
     * Clears the tick time that update() records on every call.
     */
    public static void updateBounds() {
        lastTickMs = 0;
    }

    /**
     * Drops the shared static references; afterwards getBoardSize returns -1 and
     * getPauseButtonRect returns null until the pieces are opened again.
     */
    public static void releaseAll() {
        board = null;
        cells = null;
        cellTimers = null;
        pauseButton = null;
    }

    /**
     * Height of bar frame 0, set by initMedalBar; stays 0 until a medal bar is opened.
     */
    private static int medalBarHeight = 0;
    private static Board board;
    /**
     * Cursor cell shared by all Hud instances and read through getSelRow and getSelCol; initCursor
     * resets both to 0.
     */
    private static int selRow = 0;
    private static int selCol = 0;
    /**
     * Cell sprites and their per-cell countdowns in milliseconds, built together by buildCells so
     * both arrays have the same length.
     */
    static AnimatedSprite[] cells;
    static long[] cellTimers;
    private static Hud pauseButton = null;
    /**
     * Screen rectangle as x, y, width, height; 128x160 is the screen size used throughout this
     * class.
     */
    static final int[] SCREEN_RECT = {0, 0, 128, 160};

    /**
     * setIndex must come first because the switch reads index; types without a case here (4, 6, 7)
     * are set up by their open method instead.
     */
    public Hud(int type) {
        setIndex(type);
        switch (index) {
            case 1:
                buildCells();
                break;
            case 2:
                setSheet(Game.images[10]);
                labelText = new StringBuffer();
                break;
            case 3:
                initPauseButton();
                break;
        }
    }

    public void reset() {
        super.reset();
    }

    public void update(long ms) {
        super.update(ms);

        lastTickMs = System.currentTimeMillis();

        // Types 2 and 7 need no per-frame work beyond the base update.
        switch (index) {
            case 1:
                updateCells(ms);
                break;
            case 3:
                updatePauseButton(ms);
                break;
            case 4:
                updateBoard();
                break;
            case 6:
                moveCursor();
                break;
        }
    }

    public void paint(Graphics g) {

        // Types 3 and 6 fall to the default and paint as a plain sprite with the frame chosen in
        // update.
        switch (index) {
            case 1:
                paintCells(g);
                break;
            case 2:
                paintLabel(g);
                break;
            case 4:
                paintBoard(g);
                break;
            case 7:
                paintMedalBar(g, this);
                break;
            default:
                super.paint(g);
        }
    }

    public static int getMedalBarHeight() {
        return medalBarHeight;
    }

    public static void openMedalBar(SpriteGroup g) {

        // Inserted at index 1 of the group, the same slot openBoard and openCursor use.
        Hud sprite = new Hud(7);
        initMedalBar(sprite);
        g.insertAt(1, sprite);
    }

    private static void initMedalBar(Hud tmp) {
        tmp.setSheet(Game.images[10]);
        medalBarHeight = tmp.getSheet().heightOf(0);
    }

    private static void paintMedalBar(Graphics g, Hud sprite) {
        paintMedals(g, sprite);
    }

    private static void paintMedals(Graphics g, Hud sprite) {
        Drawable sheet = sprite.getSheet();

        // Frame 0 is the bar drawn at the top-left, frame 2 is centred on it, frame 1 is drawn
        // over frame 2 under a clip, and the medal icons use frames 3 to 6.
        final int BAR_FRAME = 0;
        Actor.paintDrawable(g, sheet, 0, 0, 128, BAR_FRAME, BAR_FRAME, BAR_FRAME, true);

        final int barHeight = sheet.heightOf(BAR_FRAME);

        final int frame = 2;
        int paintX, paintY;
        int frameWidth = sheet.widthOf(frame);
        int frameHeight = sheet.heightOf(frame);

        // Centres frame 2 horizontally on the 128-pixel screen and vertically inside the bar; e.g.
        // a 60x10 frame in a 20-pixel bar lands at (34, 5).
        paintX = (128 - frameWidth) / 2;
        paintY = (barHeight - frameHeight) / 2;
        sheet.drawFrame(g, frame, paintX, paintY, 0);

        // borderX is the right edge of frame 1 when drawn at paintX; the fill clip and the medal
        // positions are measured leftwards from it.
        int borderX = paintX + sheet.widthOf(1);
        int borderY = paintY + sheet.heightOf(1);

        int anchorX = sheet.anchorX(1, 0);
        int anchorY = sheet.anchorY(1, 0);
        // The clip starts medalPercent() percent of frame 1's width left of its right edge, so
        // only the right-hand part shows: with width 60, paintX 34, anchorX 0 and 55 percent,
        // clipX = 94 - 33 = 61 and 33 pixels stay visible; 100 percent shows the whole frame and 0
        // none of it.
        int clipX = borderX - (sheet.widthOf(1)) * medalPercent() / 100 + anchorX;
        int clipY = paintY + anchorY;
        g.setClip(clipX, clipY, 128, 160);
        sheet.drawFrame(g, 1, paintX, paintY, 0);
        // Restores the full-screen clip so later painting is not cut.
        g.setClip(0, 0, 128, 160);

        final int medal = 4;

        int medalWidth = sheet.widthOf(medal);
        int medalHeight = sheet.heightOf(medal);

        // Timed levels draw a single medal frame; its x is paintX plus medal (4) times the medal
        // width.
        if (Game.isTimed()) {
            sheet.drawFrame(g, medal, paintX + medal * medalWidth, (barHeight - medalHeight) / 2, 0);
        } else {
            // Untimed levels place three medal icons at 75, 55 and 30 percent of frame 1's width
            // left of borderX, drawn from the third slot down to the first.
            for (int i = 3; i > 0; i--) {
                int medalX = borderX - (sheet.widthOf(1)) * percentFor(i, true) / 100;

                sheet.drawFrame(g, medalFor(i), medalX, borderY, 0);
            }
        }
    }

    // --- MEDALS FUNCTIONS ---
    private static int medalFor(int count) {
        // Any count outside 1..3 keeps frame 3. A slot counts as held while count <= medalsLeft();
        // with 2 medals left, slots 1 and 2 get frames 4 and 5 and slot 3 keeps frame 3.
        int frame = 3;
        int medals = Game.medalsLeft();

        // frames 4..6 show an earned medal, frame 3 an empty slot
        switch (count) {
            case 1:
                if (count <= medals) {
                    frame = 4;
                }
                break;
            case 2:
                if (count <= medals) {
                    frame = 5;
                }
                break;
            case 3:
                if (count <= medals) {
                    frame = 6;
                }
                break;
        }

        return frame;
    }

    /**
     * Fill level for the bar in whole percent. Timed play divides remaining time by the limit with
     * integer division, e.g. 30 of 120 gives 25; untimed play maps the medals left through
     * percentFor.
     */
    private static int medalPercent() {
        if (Game.isTimed()) {
            return (100 * Game.timeLeft()) / Game.timeLimit();
        }

        return percentFor(Game.medalsLeft(), false);
    }

    /**
     * Maps a medal count to a share of the track: 3 gives 100, or 75 when passed is true (the
     * marker positions), 2 gives 55, 1 gives 30 and anything else 0.
     */
    private static int percentFor(int starCount, boolean passed) {

        if (starCount == 3) {
            return passed ? 75 : 100;
        }
        if (starCount == 2) {
            return 55;
        }
        if (starCount == 1) {
            return 30;
        }
        return 0;
    }

    public static void openBoard(SpriteGroup g) {

        Hud sprite = new Hud(4);
        initBoard(sprite);
        g.insertAt(1, sprite);

    }

    private static void initBoard(Hud sprite) {
        // Loads the level into the shared board used by every board and cursor Hud.
        board = Board.loadLevel();
    }

    private void paintBoard(Graphics g) {

        // Draw order matters: background first, then overlay, then the cells on top.
        board.drawBackground(g);
        board.drawOverlay(g);
        board.drawCells(g);

    }

    private void updateBoard() {
        // Selection and cursor only advance while the game is active.
        if (Game.isActive()) {
            board.updateSelection();
            board.updateCursor();
        }
    }

    /**
     * Returns the column count of the loaded board, or -1 before openBoard or after releaseAll.
     */
    public static int getBoardSize() {
        if (board != null) {
            return board.getCols();
        }
        return -1;
    }

    public static void openCursor(SpriteGroup g) {

        Hud sprite = new Hud(6);
        initCursor(sprite);
        g.insertAt(1, sprite);

    }

    private static void initCursor(Hud sprite) {

        // Requires the board loaded by openBoard, since the sheet and coordinates come from it;
        // the cursor starts at the top-left cell.
        selCol = selRow = 0;

        sprite.setSheet(board.getBackgroundSheet());
        sprite.setFrameIndex(0);
        sprite.setCursorPos(board.columnX(selCol), board.rowY(selRow));
    }

    private void moveCursor() {
        // While the game is inactive the cursor gets frame index -1 and keeps its position.
        if (!Game.isActive()) {
            setFrameIndex(-1);
            return;
        }

        // Only one key is applied per update, checked in the order left, right, up, down.
        if (DataReader.isLeftPressed()) {
            selCol--;
        } else if (DataReader.isRightPressed()) {
            selCol++;
        } else if (DataReader.isUpPressed()) {
            selRow--;
        } else if (DataReader.isDownPressed()) {
            selRow++;
        }

        // A pointer inside the grid rectangle overrides the key step and jumps straight to the
        // touched cell.
        if (DataReader.isPointerIn(board.offsetX, board.offsetY, board.gridWidth, board.gridHeight)) {
            selCol = board.columnAt(DataReader.pointerX);
            selRow = board.rowAt(DataReader.pointerY);
        }

        // Row and column are both clamped to 0..getCols()-1, so stepping past an edge leaves the
        // cursor on the last cell.
        if (selRow < 0) {
            selRow = 0;
        } else if (selRow >= board.getCols()) {
            selRow = board.getCols() - 1;
        }
        if (selCol < 0) {
            selCol = 0;
        } else if (selCol >= board.getCols()) {
            selCol = board.getCols() - 1;
        }

        setCursorPos(board.columnX(selCol), board.rowY(selRow));
    }

    public static int getSelCol() {
        return selCol;
    }

    public static int getSelRow() {
        return selRow;
    }

    private static void buildCells() {
        Drawable cellDrawable = Game.images[3];
        int[] frameRect = new int[4];
        cellDrawable.frameBounds(frameRect, 0, 0, 0, 0);

        // Takes as many cells as frames tile the 128x160 screen; e.g. 16x20 frames give 8 * 8 = 64
        // cells.
        int count = 128 / frameRect[2] * (160 / frameRect[3]);
        cells = new AnimatedSprite[count];
        cellTimers = new long[count];

        // step through the 3x3 screen regions so the cells spread evenly
        int rest = count % 9;
        // For 64 cells rest is 1, step becomes 9 and then 9 + 8 % 9 = 17, which advances region by
        // 8 modulo 9 and visits all nine regions before repeating; when count is a multiple of 9
        // step stays 1.
        int step = 1;
        if (rest != 0) {
            step = 9 / rest;
            if (9 % step != 1) {
                step += 8 % step;
            }
        }

        int region = DataReader.randomInt(0, 9);
        for (int i = 0; i < count; i++) {
            AnimatedSprite sprite = new AnimatedSprite();
            sprite.setSheet(cellDrawable);
            // Regions are 42 by 53 pixels, a third of the screen each way, and the random offset
            // is added inside the region.
            int regionX = region % 3 * 42;
            int regionY = region / 3 * 53;
            sprite.setCursorPos(DataReader.randomInt(0, 21) + regionX, DataReader.randomInt(0, 26) + regionY);
            cells[i] = sprite;
            // Start delays are random so the cells do not all change at once.
            cellTimers[i] = DataReader.randomInt(0, 1000);
            region = (region + step) % 9;
        }
    }

    private void updateCells(long ms) {

        final int length = cells.length;

        for (int i = 0; i < length; i++) {

            AnimatedSprite sprite = cells[i];

            // While the countdown runs, crossing zero shows the cell: setPosition(0, 1) and a
            // random draw index from randomInt(-1, 3).
            if (cellTimers[i] > 0) {
                cellTimers[i] -= ms;
                if (cellTimers[i] <= 0) {
                    sprite.setPosition(0, 1);

                    int randomFrame = DataReader.randomInt(-1, 3);

                    sprite.setDrawIndex(randomFrame);

                }
            } else {

                // After the countdown, an expired sprite gets a new random delay and frame index
                // -1, otherwise release() is called on it; a cell whose start delay was 0 comes
                // straight here.
                if (sprite.isExpired()) {

                    cellTimers[i] = DataReader.randomInt(0, 1000);
                    sprite.setFrameIndex(-1);
                } else {
                    cells[i].release();
                }
            }
        }
    }

    private void paintCells(Graphics g) {

        for (int i = 0, length = cells.length; i < length; i++) {

            AnimatedSprite sprite = cells[i];
            sprite.paint(g);
        }
    }

    public static void openPauseButton(SpriteGroup g) {

        Hud sprite = new Hud(3);
        g.insertAt(0, sprite);

    }

    private void initPauseButton() {

        setSheet(Game.images[10]);
        // Frame 18 is the normal look and 19 the pressed look, as switched in updatePauseButton.
        setFrame(18);
        int[] bounds = getBounds();

        int height = bounds[3];

        // Sits one fifth of its own width from the left edge and one pixel above the bottom; e.g.
        // a 30x20 frame is placed at (6, 139).
        int left = bounds[2] / 5;
        int top = 160 - height - 1;

        setCursorPos(left, top);

        // Kept in a static so getPauseButtonRect can report this button's rectangle.
        pauseButton = this;
    }

    private void updatePauseButton(long ms) {

        int[] bounds = getBounds();

        int spW = bounds[2];
        int spH = bounds[3];

        // Shows frame 19 while GameCanvas.isPressed(18) is true or GameCanvas.contains reports
        // true for the button's rectangle, frame 18 otherwise.
        if (!GameCanvas.isPressed(18) && !GameCanvas.contains(positionX, positionY, spW, spH)) {
            setFrame(18);
        } else {
            setFrame(19);
        }
    }

    public static int[] getPauseButtonRect() {

        // Returns the bounds from getPrevBounds, or null when no pause button has been built or
        // releaseAll has run.
        if (pauseButton != null) {
            return pauseButton.getPrevBounds();
        }
        return null;
    }

    public void paintLabel(Graphics g) {
        // Two passes over the text: the first measures total width and tallest frame, the second
        // draws, so alignment is known before anything is painted.
        int offset = 0;
        int offsetY = 0;
        int offsetX = 0;
        int totalWidth = 0;
        int maxHeight = 0;
        Drawable digits = getSheet();
        int length = labelText.length();
        for (int i = 0; i < length; i++) {
            char ch = labelText.charAt(i);
            // ':' uses frame 17, digits 0-9 frames 7-16
            int frame = 17;
            if (ch != ':') {
                // Any character other than ':' is mapped by its offset from '0' (48), so only
                // digits reach the digit frames.
                frame = 7 + (ch - 48);
            }
            // Each glyph advances by its width plus one pixel of spacing, the last one included;
            // e.g. two 6-pixel digits give totalWidth 14.
            totalWidth += digits.widthOf(frame) + 1;
            int frameHeight = digits.heightOf(frame);
            if (frameHeight > maxHeight) {
                maxHeight = frameHeight;
            }
        }
        // Alignment moves the origin from positionX and positionY: BOTTOM lifts by maxHeight,
        // VCENTER by half of it, RIGHT shifts left by totalWidth, HCENTER by half (7 for the
        // example above); with no flags the text starts at the position.
        if ((alignFlags & Graphics.BOTTOM) != 0) {
            offsetY -= maxHeight;
        } else if ((alignFlags & Graphics.VCENTER) != 0) {
            offsetY -= maxHeight >> 1;
        }
        if ((alignFlags & Graphics.RIGHT) != 0) {
            offsetX -= totalWidth;
        } else if ((alignFlags & Graphics.HCENTER) != 0) {
            offsetX -= totalWidth >> 1;
        }
        for (int i = 0; i < length; i++) {
            char ch = labelText.charAt(i);
            int frame = 17;
            if (ch != ':') {
                frame = 7 + (ch - 48);
            }
            digits.drawFrame(g, frame, positionX + offsetX + offset, positionY + offsetY, 0);
            offset += getSheet().widthOf(frame) + 1;
        }
    }

    public static boolean isFinished() {
        // Needs a loaded board and takes completion from it.
        return board.isComplete();
    }

    public static boolean noLives() {
        // Out of lives means no time left in timed play, otherwise no medals left.
        if (Game.isTimed()) {
            return Game.timeLeft() <= 0;
        }

        return Game.medalsLeft() <= 0;
    }

    public static boolean alwaysFalse() {
        return false;
    }

    public static void noop() {
    }
    private StringBuffer labelText;
    private int alignFlags;
    final int height = 48;

    public static void idle() {
    }

    public static final void ignoreSprite(AnimatedSprite sprite) {
    }
}
