package unnamed;

/**
 * 精灵布局索引常量表
 */
public interface SpriteLayout 
{
    /**
     * Rows are indexed by group. The constants below read fixed slots, so reordering a row moves
     * them.
     */
    int[][] indexTables = new int[][] {{1, 1}, {0}, {0, 1, 2, 3, 4, 14, 14}, {15, 16, 17, 18, 19, 20, 21, 22, 23, 55}, {28, 29, 60, 61}, {35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 47, 49, 46, 48, 50, 52, 53, 51, 1, 29}, {5, 6, 7, 8, 9, 10, 11, 12, 13, 35, 36}, {30}, {1}, {13, 13}, {3, 4}, {24, 25, 26, 27, 56, 57, 58, 59}, {33}, {2}, {0}, {0}};
    int tableSlot0 = SpriteLayout.indexTables[6][0];
    int tableSlot1 = SpriteLayout.indexTables[6][1];
    int tableSlot2 = SpriteLayout.indexTables[6][2];
    int tableSlot3 = SpriteLayout.indexTables[6][3];
    int tableSlot4 = SpriteLayout.indexTables[6][4];
    int tableSlot5 = SpriteLayout.indexTables[6][5];
    int tableSlot6 = SpriteLayout.indexTables[6][6];
    /**
     * Slots 7 and 8 both read row 6 index 9, and slot 9 reads index 7.
     */
    int tableSlot7 = SpriteLayout.indexTables[6][9];
    int tableSlot8 = SpriteLayout.indexTables[6][9];
    int tableSlot9 = SpriteLayout.indexTables[6][7];
    int tableSlot10 = SpriteLayout.indexTables[3][6];
    int tableSlot11 = SpriteLayout.indexTables[3][7];
    int tableSlot12 = SpriteLayout.indexTables[3][8];
    int tableSlot13 = SpriteLayout.indexTables[5][7];
    int tableSlot14 = SpriteLayout.indexTables[5][8];
    int tableSlot15 = SpriteLayout.indexTables[5][9];
    int tableSlot16 = SpriteLayout.indexTables[5][6];
    int tableSlot17 = SpriteLayout.indexTables[5][10];
    int tableSlot18 = SpriteLayout.indexTables[5][11];
    int tableSlot19 = SpriteLayout.indexTables[5][12];
    int tableSlot20 = SpriteLayout.indexTables[5][16];
    int tableSlot21 = SpriteLayout.indexTables[5][13];
    int tableSlot22 = SpriteLayout.indexTables[5][14];
    int tableSlot23 = SpriteLayout.indexTables[5][15];
    int tableSlot24 = SpriteLayout.indexTables[5][17];
    int tableSlot25 = SpriteLayout.indexTables[5][18];
    /**
     * Always true, as start() yields. start() is not called here: MicroEmulator's class
     * instrumentation cannot call a static interface method.
     */
    boolean started = true;
    
    static boolean start()
    {
        int[][] tables = {{1, 2, 0}, {1}, {1, 0}, {2}, {2}, {2}, {2}, {1, 2, 0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        return true;
    }
}
