/*
 * Fixed-capacity object array with a fill count; clear nulls only the first count slots, then
 * resets count to zero.
 */
package unnamed;

public final class ArrayPool {
    public Object[] items;
    public int count;

    public ArrayPool(ArrayPoolHolder holder, int capacity) {
        items = new Object[capacity];
    }

    public ArrayPool(ArrayPoolHolder holder) {
        this(holder, 25);
    }

    public final void clear() {
        for (int i = 0; i < count; i++)
            items[i] = null;
        count = 0;
    }
}
