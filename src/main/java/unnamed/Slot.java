package unnamed;

/**
 * A saved short of script state (CL_GAME_TL). Null entries are counted but not written. No script
 * state needs saving today, so the list is empty.
 */
public class Slot {
    public static Slot[] entries = new Slot[0];

    public short value;
}
