/*
 * Tracks one touch path over a Board's grid as an ordered list of pooled Cell objects, identified
 * by id. States are 1 after reset, 2 pressed, 3 dragged and 4 released; addGesture grows the path
 * only with adjacent cells, release can report the first and last cell to the owner, and
 * collectEnded or endIfHit cut it back. Resetting a released path in untimed play costs a medal.
 * Cells are taken with Cell.obtain and handed back with Cell.recycle.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class TouchTracker {

    /**
     * Scratch list shared by every tracker, used only inside collectEnded and emptied before it
     * returns.
     */
    private static final Vector allGestures = new Vector(100);
    private final int id;
    private Board owner;
    private final Vector gestures = new Vector(100);
    private int state;

    public TouchTracker(Board owner, int id) {
        this.owner = owner;
        this.id = id;
        reset();
    }

    public void markPressed() {
        state = 2;
    }

    public void release(boolean swap) {
        // With swap true and a non-empty path, the owner gets the first and last cell's column and
        // row.
        state = 4;

        if (swap && !gestures.isEmpty()) {
            Cell first = (Cell) gestures.firstElement();
            Cell last = (Cell) gestures.lastElement();
            if (first != null && last != null) {
                owner.onCellChanged(first.column, first.row, last.column, last.row);
            }
        }
    }

    public void markDragged() {
        state = 3;
    }

    public void reset() {
        // Leaving the released state in untimed play calls Game.loseMedal; every reset ends in
        // state 1.
        if (state == 4 && !Game.isTimed()) {
            Game.loseMedal();
        }
        state = 1;
    }

    public boolean isPressed() {
        return state == 2;
    }

    public boolean isReleased() {
        return state == 4;
    }

    public boolean isDragged() {
        return state == 3;
    }

    public Cell findGestureAt(int col, int row) {
        for (int i = 0, count = gestures.size(); i < count; i++) {
            Cell cell = (Cell) gestures.elementAt(i);
            if (cell.isAt(col, row)) {
                return cell;
            }
        }
        return null;
    }

    public boolean isLastAt(int col, int row) {
        // An empty path returns true; otherwise the last cell's isFarFrom result.
        if (gestures.size() == 0) {
            return true;
        }

        return ((Cell) gestures.lastElement()).isFarFrom(col, row);
    }

    public boolean collectEnded(int col, int row) {

        // Cuts the path after the first cell at (col, row): that cell stays and every later one is
        // recycled and removed; e.g. path A, B, C, D cut at B leaves A, B and returns true.
        // Returns false when no cell matches or the match is last; a cut while dragged or released
        // also resets the tracker.
        Cell removeValue = null;

        for (int i = 0, count = gestures.size(); i < count; i++) {
            Cell matchGesture = (Cell) gestures.elementAt(i);
            if (removeValue == null) {
                if (matchGesture.isAt(col, row)) {
                    removeValue = matchGesture;
                }
            } else {
                allGestures.addElement(matchGesture);
                Cell.recycle(matchGesture);
            }
        }

        for (int i = 0, count = allGestures.size(); i < count; i++) {
            Object dest = allGestures.elementAt(i);
            gestures.removeElement(dest);
        }
        boolean endedLinks = !allGestures.isEmpty();
        allGestures.removeAllElements();

        if (endedLinks && (isDragged() || isReleased())) {
            reset();
        }

        return endedLinks;
    }

    private void clearGestures() {
        for (int i = 0, count = gestures.size(); i < count; i++) {
            Cell gestCell = (Cell) gestures.elementAt(i);
            Cell.recycle(gestCell);
        }

        gestures.removeAllElements();
        reset();
    }

    private Cell findOverlap(TouchTracker other) {
        // Returns this tracker's first cell that shares a position with a cell of other, scanning
        // other's cells in order; null when none do.
        for (int i = 0, otherCount = other.gestures.size(); i < otherCount; i++) {
            Cell cellInOther = (Cell) other.gestures.elementAt(i);

            for (int j = 0, count = gestures.size(); j < count; j++) {
                Cell cellInMine = (Cell) gestures.elementAt(j);
                if (cellInOther.isSameCell(cellInMine)) {
                    return cellInMine;
                }
            }
        }
        return null;
    }

    public void paintGestures(Graphics g) {
        // Each cell's sprite gets the owner's foreground sheet and a frame from Board.variantIndex
        // for this id and released state, is updated with 0 ms and then painted.
        for (int i = 0, count = gestures.size(); i < count; i++) {
            Cell gestCell = (Cell) gestures.elementAt(i);

            Hud sprite = gestCell.contents;
            sprite.setSheet(owner.getForegroundSheet());
            sprite.setFrame(Board.variantIndex(id, isReleased()));
            sprite.update(0);
            sprite.paint(g);
        }
    }

    public void addGesture(int col, int row) {

        // Does nothing once released. Adding a cell other than the first on which owner.isCell(id,
        // col, row) is true marks the tracker dragged.
        if (isReleased()) {
            return;
        }

        Cell gestCell = Cell.obtain();
        gestCell.column = col;
        gestCell.row = row;
        // The pooled cell's sprite is placed at the owner's pixel position for that column and
        // row.
        gestCell.contents.setCursorPos(owner.columnX(col), owner.rowY(row));

        Cell lastGestCell = null;
        if (gestures.size() > 0) {
            lastGestCell = (Cell) gestures.lastElement();
        }

        // the first gesture is always accepted, later ones only next to the last
        if (lastGestCell != null && !lastGestCell.isAdjacentTo(gestCell)) {
            Cell.recycle(gestCell);
        } else {
            gestures.addElement(gestCell);

            Cell firstGestCell = (Cell) gestures.firstElement();
            if (firstGestCell != null && firstGestCell != gestCell && owner.isCell(id, col, row)) {
                markDragged();
            }
        }
    }

    public void endIfHit(int col, int row) {

        // Drops the whole path and resets when the last cell's isFarFrom reports true for (col,
        // row); an empty path is left alone.
        Cell lastGestCell = null;
        if (gestures.size() > 0) {
            lastGestCell = (Cell) gestures.lastElement();
        }

        if (lastGestCell != null && lastGestCell.isFarFrom(col, row)) {
            clearGestures();
        }
    }

    public boolean equals(Object o) {
        // Trackers are equal when their ids match, whatever their owners or paths.
        if (o instanceof TouchTracker) {
            return ((TouchTracker) o).id == id;
        }
        return false;
    }

    /**
     * Static accessors let other classes in the package reach a tracker's id, overlap search and
     * clearing.
     */
    static int idOf(TouchTracker tracker) {
        return tracker.id;
    }

    static Cell overlapOf(TouchTracker a, TouchTracker b) {
        return a.findOverlap(b);
    }

    static void clearOf(TouchTracker tracker) {
        tracker.clearGestures();
    }
}
