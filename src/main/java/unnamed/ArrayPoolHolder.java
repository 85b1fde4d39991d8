/*
 * Singleton that owns one ArrayPool of the default capacity 25; clearPool empties it through
 * ArrayPool.clear.
 */
package unnamed;

public final class ArrayPoolHolder {
    public static ArrayPoolHolder instance = new ArrayPoolHolder();
    private ArrayPool pool;

    static {
        byte[] typeLengths = {
                3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 3, 4, 7
        };
    }

    private ArrayPoolHolder() {
        pool = new ArrayPool(this);
    }

    public final void clearPool() {
        pool.clear();
    }
}
