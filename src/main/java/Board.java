/*
 * Keeps a cols-by-rows grid of cell types on a 128x160 screen. It draws a background frame in
 * every cell and a tile frame centred in each occupied one. It also turns pointer or key-cursor
 * input into gestures on TouchTracker objects held in an EffectList. LevelBuilder calls the
 * package constructor and then setCell once per level object, which fills the grid and registers
 * each type with slots. Both input paths share selectState and selected, so a selection is carried
 * on by tryPlace and slots.resolve until it ends.
 */
import javax.microedition.lcdui.Graphics;

public class Board {

    private final int cols;
    private final int rows;
    private final int cellSize;
    private final int gap;
    /**
     * Indexed [col][row]; -1 marks an empty cell, and a non-negative value is both an index into
     * cellWidths and an id passed to slots.findById.
     */
    private final int[][] cells;
    private final int scale;

    public final int offsetX;
    public final int offsetY;
    public final int gridWidth;
    public final int gridHeight;
    public final int rightEdge;
    public final int bottomEdge;

    private final EffectList slots;
    /**
     * Frame sizes per cell type, filled by cacheMetrics; with 10 entries, types must stay within
     * 0..9.
     */
    private final int[] cellWidths;
    private final int[] cellHeights;

    /**
     * 0 means no tracker is armed; 1 lets tryPlace add gestures to selected. A pointer release or
     * a second action press resets it to 0.
     */
    private int selectState;
    private TouchTracker selected;
    private boolean dragging;
    private boolean paused;

    private Board(int cols, int rows, int scale) {
        this.cols = cols;
        this.rows = rows;
        this.scale = scale;
        // The cell pitch comes from the background sheet, which is chosen by cols, so cols must
        // already be assigned here.
        this.cellSize = getBackgroundSheet().widthOf(0);
        this.gap = 1;
        // Centres the grid plus one gap on each side: cellSize 20 and 5 cols give (128 - 1 - 21 *
        // 5) / 2 = 11.
        this.offsetX = (128 - this.gap - (this.cellSize + this.gap) * cols) / 2;
        int top = Hud.getMedalBarHeight() - 1;
        // Centres within the height left below the medal bar after taking away the pause button's
        // height; a grid too tall for that space is pinned to the top rather than shifted up.
        int centered = (160 - top - (Hud.getPauseButtonRect()[3] - Hud.getPauseButtonRect()[1]) - this.gap - (this.cellSize + this.gap) * rows) / 2;
        if (centered < 0) {
            centered = 0;
        }
        this.offsetY = top + centered;
        this.gridWidth = (this.cellSize + this.gap) * cols - this.gap;
        this.gridHeight = (this.cellSize + this.gap) * rows - this.gap;
        this.rightEdge = this.offsetX + this.gridWidth;
        this.bottomEdge = this.offsetY + this.gridHeight;
        this.cells = new int[cols][rows];
        clearCells(this.cells);
        this.slots = new EffectList(null);
        Cell.initPool();
        this.cellWidths = new int[10];
        this.cellHeights = new int[this.cellWidths.length];
    }

    /**
     * Caches the frame size so drawCells needn't query the sheet for every cell; types 6 and above
     * 9 read frame 0 through toSpriteIndex.
     */
    private void cacheMetrics(int type) {
        slots.add(this, type);
        Drawable sheet = getTileSheet();
        int frameIndex = toSpriteIndex(type);
        cellWidths[type] = sheet.widthOf(frameIndex);
        cellHeights[type] = sheet.heightOf(frameIndex);
    }

    /**
     * One gap past the grid edge plus one pitch per column: offsetX 11 and cellSize 20 put column
     * 2 at 11 + 1 + 42 = 54.
     */
    public int columnX(int col) {
        return offsetX + gap + col * (cellSize + gap);
    }

    public int rowY(int row) {
        return offsetY + gap + row * (cellSize + gap);
    }

    /**
     * Inverse of columnX; the gap after a cell counts as part of it, so with offsetX 11 and
     * cellSize 20 pixel 32 gives 0 and 33 gives 1. Left of the grid gives -1, right of it gives
     * cols or more, which callers reject.
     */
    public int columnAt(int px) {
        int x = px - offsetX - gap;
        return x < 0 ? -1 : x / (cellSize + gap);
    }

    public int rowAt(int py) {
        int y = py - offsetY - gap;
        return y < 0 ? -1 : y / (cellSize + gap);
    }

    /**
     * Integer division by the level's tile width: scale 16 turns 40 into 2.
     */
    public int toCellX(int px) {
        return px / scale;
    }

    public int toCellY(int py) {
        return py / scale;
    }

    public int getCols() {
        return cols;
    }

    /**
     * Coordinates must map inside the grid or the array access throws, and the type must be below
     * 10 for cacheMetrics.
     */
    public void setCell(int type, int px, int py) {
        cells[toCellX(px)][toCellY(py)] = type;
        cacheMetrics(type);
    }

    public boolean isCell(int type, int col, int row) {
        return cells[col][row] == type;
    }

    public void onCellChanged(int firstCol, int firstRow, int lastCol, int lastRow) {
    }

    public boolean isComplete() {
        return slots.allDone();
    }

    public void drawBackground(Graphics g) {
        Drawable sheet = getBackgroundSheet();
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                sheet.drawFrame(g, 0, columnX(col), rowY(row), 0);
            }
        }
    }

    public void drawOverlay(Graphics g) {
        slots.paint(g);
    }

    public void drawCells(Graphics g) {
        Drawable sheet = getTileSheet();
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                int type = cells[col][row];
                if (type < 0) {
                    continue;
                }

                // Centres a narrower frame: cellSize 20 and width 14 shift it right by (20 - 14) /
                // 2 = 3.
                int w = cellWidths[type];
                int h = cellHeights[type];
                sheet.drawFrame(g, toSpriteIndex(type), columnX(col) + (cellSize - w) / 2, rowY(row) + (cellSize - h) / 2, 0);
            }
        }
    }

    /**
     * Types 0-5 keep their number and 7-9 move down one to frames 6-8; 6 and any other value fall
     * back to frame 0.
     */
    private static int toSpriteIndex(int cellType) {
        switch (cellType) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            case 9:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Each type gets an even index when someFlag is false and the next odd one when true, e.g.
     * type 7 gives 12 or 13; unlisted types give 0.
     */
    private static int toVariantIndex(int cellType, boolean someFlag) {
        switch (cellType) {
            case 0:
                return someFlag ? 1 : 0;
            case 1:
                return someFlag ? 3 : 2;
            case 2:
                return someFlag ? 5 : 4;
            case 3:
                return someFlag ? 7 : 6;
            case 4:
                return someFlag ? 9 : 8;
            case 5:
                return someFlag ? 11 : 10;
            case 7:
                return someFlag ? 13 : 12;
            case 8:
                return someFlag ? 15 : 14;
            case 9:
                return someFlag ? 17 : 16;
            default:
                return 0;
        }
    }

    public Drawable getBackgroundSheet() {
        return Game.images[backgroundSheetIndex(cols)];
    }

    public Drawable getForegroundSheet() {
        return Game.images[foregroundSheetIndex(cols)];
    }

    public Drawable getTileSheet() {
        return Game.images[tileSheetIndex(cols)];
    }

    /**
     * Widths 5 to 9 pick consecutive image slots, and any other width uses the slot for 5; the two
     * lookups below follow the same pattern.
     */
    public static int backgroundSheetIndex(int cols) {
        switch (cols) {
            case 5:
                return 21;
            case 6:
                return 22;
            case 7:
                return 23;
            case 8:
                return 24;
            case 9:
                return 25;
            default:
                return 21;
        }
    }

    public static int foregroundSheetIndex(int cols) {
        switch (cols) {
            case 5:
                return 16;
            case 6:
                return 17;
            case 7:
                return 18;
            case 8:
                return 19;
            case 9:
                return 20;
            default:
                return 16;
        }
    }

    public static int tileSheetIndex(int cols) {
        switch (cols) {
            case 5:
                return 11;
            case 6:
                return 12;
            case 7:
                return 13;
            case 8:
                return 14;
            case 9:
                return 15;
            default:
                return 11;
        }
    }

    /**
     * The edit-mode builder records only the level height and builds no Board. On failure the
     * error is reported and whatever height was recorded is still returned, 0 if none.
     */
    public static int loadMetrics() {
        LevelBuilder builder = new LevelBuilder(true);
        LevelLoader loader = new LevelLoader(builder);
        try {
            loader.loadLevel("/7", Game.getLevelOffset());
        } catch (Throwable ex) {
            DataReader.check(false, "Error loading level metrics");
            ex.printStackTrace();
        }
        return LevelBuilder.getRows(builder);
    }

    /**
     * If loading fails before the level data callback, no Board was built and null is returned.
     */
    public static Board loadLevel() {
        LevelBuilder builder = new LevelBuilder(false);
        LevelLoader loader = new LevelLoader(builder);
        try {
            loader.loadLevel("/7", Game.getLevelOffset());
        } catch (Throwable ex) {
            ex.printStackTrace();
            DataReader.check(false, "Error loading level");
        }
        return LevelBuilder.getBoard(builder);
    }

    private void clearCells(int[][] cells) {
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                cells[col][row] = -1;
            }
        }
    }

    /**
     * A drag begins once DataReader.contains accepts the grid rectangle and lasts until the
     * pointer is lifted.
     */
    public void updateSelection() {
        if (!dragging && DataReader.contains(offsetX, offsetY, gridWidth, gridHeight)) {
            dragging = true;
        }

        if (!dragging) {
            return;
        }

        // Release finalises the selected tracker with resolve(true) and drops the drag if it was
        // being dragged, so the next press starts afresh.
        if (!DataReader.pointerDown) {
            if (selected != null) {
                slots.resolve(selected, true);
                if (selected.isDragged()) {
                    selected.release(true);
                }
            }
            dragging = false;
            selectState = 0;
            return;
        }

        int row = rowAt(DataReader.pointerY);
        int col = columnAt(DataReader.pointerX);
        if (row >= rows || col >= cols || row < 0 || col < 0) {
            return;
        }

        int idx = cells[col][row];
        // The first cell decides the selection: an occupied cell picks its tracker by id and arms
        // it, while an empty cell picks a tracker passing through and arms it only if that cell is
        // not its last.
        if (selectState == 0) {
            if (idx >= 0) {
                selected = slots.findById(idx);
                selectState = 1;
                selected.endIfHit(col, row);
            } else {
                selected = slots.findAt(col, row);
                if (selected != null && !selected.isLastAt(col, row)) {
                    selectState = 1;
                }
            }
        }

        // resolve(false) updates the selected tracker without ending it.
        tryPlace(col, row);

        if (selected != null) {
            slots.resolve(selected, false);
        }
    }

    public void updateCursor() {
        // Cleared when this call's press enters cursor mode, so that press is not also taken as
        // the one that leaves it.
        boolean noNewPress = true;
        if (DataReader.isActionPressed() && !paused) {
            paused = true;
            noNewPress = false;
        }

        if (!paused) {
            return;
        }

        if (noNewPress && DataReader.isActionPressed()) {
            if (selected != null) {
                slots.resolve(selected, true);
                if (selected.isDragged()) {
                    selected.release(true);
                }
            }
            paused = false;
            selectState = 0;
            return;
        }

        int selRow = Hud.getSelRow();
        int selCol = Hud.getSelCol();
        if (selRow >= rows || selCol >= cols || selRow < 0 || selCol < 0) {
            return;
        }

        int cell = cells[selCol][selRow];
        if (selectState == 0) {
            if (cell >= 0) {
                selected = slots.findById(cell);
                selectState = 1;
                selected.endIfHit(selCol, selRow);
            } else {
                selected = slots.findAt(selCol, selRow);
                if (selected != null && !selected.isLastAt(selCol, selRow)) {
                    selectState = 1;
                }
            }
        }

        tryPlace(selCol, selRow);

        if (selected != null) {
            slots.resolve(selected, false);
        }
    }

    /**
     * Adds a gesture only on an empty cell or one owned by the selected tracker, when that tracker
     * has not ended collecting there and is not being dragged. selectState becomes 1 only after
     * selected is assigned.
     */
    private void tryPlace(int col, int row) {
        if (selectState == 0) {
            return;
        }

        if ((cells[col][row] < 0 || cells[col][row] == TouchTracker.idOf(selected))
                && !selected.collectEnded(col, row)
                && !selected.isDragged()) {
            selected.addGesture(col, row);
        }
    }

    // Package-level entry to the private constructor; the tag is always null.
    Board(int cols, int rows, int scale, AccessTag tag) {
        this(cols, rows, scale);
    }

    static int variantIndex(int cellType, boolean someFlag) {
        return toVariantIndex(cellType, someFlag);
    }
}
