/*
 * Holds one mutable record of integer fields plus a property table, shared through a single lazily
 * created instance. Callers fill the public fields directly, call reset to zero them and empty the
 * table before reuse, and toString prints every field.
 */
import java.util.Hashtable;

public class ObjectInfo {

    public int type;

    public int name;

    public int priority;

    public int x;

    public int y;

    public int width;

    public int height;

    public Hashtable properties = new Hashtable();

    private static ObjectInfo instance = null;

    public static ObjectInfo getInstance() {
        if (ObjectInfo.instance == null) {
            ObjectInfo.instance = new ObjectInfo();
        }
        return ObjectInfo.instance;
    }

    private ObjectInfo() {
    }

    void reset() {
        this.type = 0;
        this.name = 0;
        this.priority = 0;
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
        // The table is cleared in place rather than replaced, so any reference to it held
        // elsewhere also sees it empty.
        this.properties.clear();
    }

    public String toString() {
        return "BinaryDataObject [objectType="
                + this.type + ", objectName=" + this.name + ", basePriority="
                + this.priority + ", x=" + this.x + ", y=" + this.y
                + ", width=" + this.width + ", height=" + this.height
                + ", properties=" + this.properties + "]";
    }
}
