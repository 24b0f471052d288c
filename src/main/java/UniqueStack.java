/*
 * Keeps a last-in-first-out stack in a Vector and skips any push whose value is already stored.
 */
import java.util.Vector;

public class UniqueStack {

    private Vector items;

    public UniqueStack(int initialSize) {
        items = new Vector(initialSize);
    }

    /**
     * Returns null when the stack is empty.
     */
    public Object pop() {
        Object poppedItem = null;
        int count = items.size();
        if (count > 0) {
            poppedItem = items.elementAt(count - 1);
            items.removeElementAt(count - 1);
            return poppedItem;
        }
        return null;
    }

    public void pushUnique(Object data) {
        // Checks the whole stack with equals, so pushing A, B, A leaves B on top.
        if (!items.contains(data)) {
            items.addElement(data);
        }
    }
}
