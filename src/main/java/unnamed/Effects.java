package unnamed;

/**
 * KO/ending state and slow motion.
 */
public final class Effects {
    // A KO or ending is running (written only).
    public static boolean visible;
    // Motion runs at a third of its speed (Actor.scaleByMode).
    public static boolean slowMode;

    /**
     * Timers compared against scaled motion are stretched by the same factor, so arcs keep their
     * shape in slow mode.
     */
    public static final int speedFactor() {
        // A 10-tick timer lasts 30 ticks in slow mode.
        return slowMode ? 3 : 1;
    }
}
