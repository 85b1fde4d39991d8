package unnamed;

/**
 * One task of the task board (screen 14). status: 0 new, 1 accepted, 99 done, 100 handed in.
 * type 0 is a main task, else a side task. A reward type is an index into the hero's stats
 * (1 max HP, 4 attack, ...). -32768 means no reward of that kind.
 */
public class TaskRecords {
    /**
     * Task 0's reward: attack (4) +5 and max HP (1) +20, then two bag items of id 0 and one piece
     * of equipment of id 0.
     */
    public static TaskRecords[] all = {
        new TaskRecords("送信", "信使有一封信要送到擂台，帮他送过去。", "你接受了送信任务。", "信已送到，谢谢你！", 0,
            4, 5, 1, 20, 0, 2, 0, 1) };

    /**
     * The constructor does not set status, so every task starts at 0 (new) until Slot.restore
     * overwrites it from the save.
     */
    public short status;
    public String title;
    public String description;
    public String acceptText;
    public String finishText;
    public short type;
    public short rewardType1;
    public short rewardValue1;
    public short rewardType2;
    public short rewardValue2;
    public short itemId;
    public short itemCount;
    public short equipId;
    public short equipCount;

    /**
     * Every number is cast to short, so a value above 32767 wraps. -32768 passes through unchanged
     * as the no-reward mark.
     */
    public TaskRecords(String title, String description, String acceptText, String finishText, int type,
            int rewardType1, int rewardValue1, int rewardType2, int rewardValue2,
            int itemId, int itemCount, int equipId, int equipCount) {
        this.title = title;
        this.description = description;
        this.acceptText = acceptText;
        this.finishText = finishText;
        this.type = (short) type;
        this.rewardType1 = (short) rewardType1;
        this.rewardValue1 = (short) rewardValue1;
        this.rewardType2 = (short) rewardType2;
        this.rewardValue2 = (short) rewardValue2;
        this.itemId = (short) itemId;
        this.itemCount = (short) itemCount;
        this.equipId = (short) equipId;
        this.equipCount = (short) equipCount;
    }
}
