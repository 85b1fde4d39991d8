package unnamed;

/**
 * A saved short of script state (CL_GAME_TL). Null entries are counted but not written. Entry i
 * keeps the status of task i (TaskRecords.all), so task progress is saved.
 */
public class Slot {
    /**
     * The length follows TaskRecords.all when this class loads. store and restore assume both
     * arrays stay the same length.
     */
    public static Slot[] entries = new Slot[TaskRecords.all.length];

    static {
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new Slot();
        }
    }

    public short value;

    // Before writing the save: the task statuses into the slots.
    public static void store() {
        for (int i = 0; i < entries.length; i++) {
            entries[i].value = TaskRecords.all[i].status;
        }
    }

    // After reading the save: the slots back into the task statuses.
    public static void restore() {
        for (int i = 0; i < entries.length; i++) {
            TaskRecords.all[i].status = entries[i].value;
        }
    }
}
