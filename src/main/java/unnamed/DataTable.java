package unnamed;

/**
 * Per-role rows, indexed by stats[37]. Columns 3 and 5 are the role's two weapon ids
 * (Item.create(2, id)). Filled by GameData.loadTables.
 */
public final class DataTable {
    /**
     * Null until loadTables runs. Rows may differ in length.
     */
    public static short[][] itemTable;
}
