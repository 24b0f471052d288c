/**
 * Receives level-loading callbacks and either records only the level height (edit mode) or builds
 * a Board from the level size and tile width, placing each object's type at its x and its y minus
 * one; layer callbacks are ignored.
 */
class LevelBuilder implements LevelSink {

    private Board board;
    private boolean editMode;
    private int rows;

    public LevelBuilder(boolean editMode) {
        this.editMode = editMode;
    }

    public void onLevelData(LevelData data) {
        rows = data.height;
        if (editMode) {
            return;
        }
        board = new Board(data.width, data.height, data.tileWidth, null);
    }

    public void onObject(ObjectInfo info) {
        if (editMode) {
            return;
        }
        board.setCell(info.type, info.x, info.y - 1);
    }

    public void onSpriteLayer(SpriteLayer layer) {
    }

    public void onTileLayer(TileLayer layer) {
    }

    static int getRows(LevelBuilder builder) {
        return builder.rows;
    }

    static Board getBoard(LevelBuilder builder) {
        return builder.board;
    }
}
