package unnamed;

/**
 * Stat curves [role][stat 0-11][a, b, c, d]: a stat at level L is
 * (a*a*a*(L-1) + b*b*(L-1) + c*(L-1) + d) / 100 (Actor.statsForLevel). Filled by
 * GameData.loadTables.
 */
public final class StartupHelper {
    /**
     * Example: a 0, b 0, c 10, d 1000 gives 10 at level 1 and 11 at level 11. The division
     * truncates.
     */
    public static short[][][] statTable;
}
