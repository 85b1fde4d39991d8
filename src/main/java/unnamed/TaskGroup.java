package unnamed;

/**
 * A task board page: the tasks it lists. The board reads three ids before it checks count, so
 * taskIds always has at least three entries.
 */
public class TaskGroup {
    // Board 1 (selectedTask 1) lists task 0.
    public static TaskGroup[] groups = { new TaskGroup(new int[] { 0, 0, 0 }, 1) };

    /**
     * Only the first count ids are real tasks; the rest only pad the array to three.
     */
    public int[] taskIds;
    public int count;

    public TaskGroup(int[] taskIds, int count) {
        this.taskIds = taskIds;
        this.count = count;
    }
}
