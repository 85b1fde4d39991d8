package unnamed;

/**
 * Waypoints and spawn tables. Filled by GameData.
 */
public final class FrameTable {
    // Per level, may be null: [path][point] = {x, y, action}.
    public static short[][][] frames;
    // [table][object][14]: 0 anchor (0 = parent x), 2 pose, 3 damage, 4 angle in degrees,
    // 5 speed, 6 direction pose, 7-8 acceleration, 9-10 offset, 11 flags, 12 hide delay,
    // 13 base speed.
    public static short[][][] spawnTable;
    // [group][i][0] = spawn table id.
    public static short[][][] groupTable;
}
