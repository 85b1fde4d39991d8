package unnamed;

/**
 * The view camera. x and y are the view's top-left corner in world pixels; targetX and targetY
 * are the wanted view centre.
 */
public final class CameraController {
    public static int x;
    public static int y;
    public static int centerX = 120;
    public static int centerY = 160;
    public static int targetX = 120;
    public static int targetY = 160;
    // null follows the hero; the script may set another actor.
    public static Actor focus;
    public static short[] viewRect = { 0, 0, 240, 320 };
    // Arena lock: while set, the view stays inside pos horizontally.
    public static boolean locked;
    public static short[] pos = new short[4];
    public static boolean shaking;
    // -1 makes Actor.setAction return at once.
    public static int nextAction = -1;
    public static int cameraAction = -1;
    public static int defaultAction = -1;

    public static final void moveTo(int cx, int cy) {
        targetX = cx;
        targetY = cy;
    }

    /**
     * Moves the view toward the target centre: at once, or a third of the way when ease is set.
     * The view is then clamped to the lock region and to the map.
     */
    public static final void follow(boolean ease) {
        // 120 and 160 are half of the 240x320 view, so this turns a wanted centre into a top-left
        // corner.
        int tx = targetX - 120;
        int ty = targetY - 160;
        if (ease) {
            // The last few pixels snap, since a third of them rounds to 0.
            x = (tx - x) / 3 == 0 ? tx : x + (tx - x) / 3;
            y = (ty - y) / 3 == 0 ? ty : y + (ty - y) / 3;
        } else {
            x = tx;
            y = ty;
        }
        if (locked) {
            if (x > pos[2] - 240) {
                x = pos[2] - 240;
            }
            if (x < pos[0]) {
                x = pos[0];
            }
        }
        TileMap map = MapRenderer.mapData;
        if (map != null) {
            if (x > map.pixelWidth - 240) {
                x = map.pixelWidth - 240;
            }
            if (y > map.pixelHeight - 320) {
                y = map.pixelHeight - 320;
            }
        }
        // Applied last, so a map or lock region narrower than the view pins the view at 0.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        centerX = x + 120;
        centerY = y + 160;
        viewRect[0] = (short) x;
        viewRect[1] = (short) y;
        viewRect[2] = (short) (x + 240);
        viewRect[3] = (short) (y + 320);
    }
}
