/*
 * Pose constants are picked from rows of indexTables when the interface is initialised. As
 * interface fields, they are all public, static and final.
 */
package unnamed;

/**
 * 精灵布局索引常量表
 */
public interface SpriteLayout 
{
    /**
     * The rows differ in length, and each pose below reads a fixed row and column, so shortening a
     * row can make initialisation throw.
     */
    int[][] indexTables = new int[][] {{1, 1}, {0}, {0, 1, 2, 3, 4, 14, 14}, {15, 16, 17, 18, 19, 20, 21, 22, 23, 55}, {28, 29, 60, 61}, {35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 47, 49, 46, 48, 50, 52, 53, 51, 1, 29}, {5, 6, 7, 8, 9, 10, 11, 12, 13, 35, 36}, {30}, {1}, {13, 13}, {3, 4}, {24, 25, 26, 27, 56, 57, 58, 59}, {33}, {2}, {0}, {0}};
    /**
     * Row 6 entries 0 to 6 hold 5 through 11, so the charge pose is 5 and the high landing pose is
     * 11.
     */
    int chargeStartPose = SpriteLayout.indexTables[6][0];
    int riseLowPose = SpriteLayout.indexTables[6][1];
    int landLowPose = SpriteLayout.indexTables[6][2];
    int riseMidPose = SpriteLayout.indexTables[6][3];
    int landMidPose = SpriteLayout.indexTables[6][4];
    int riseHighPose = SpriteLayout.indexTables[6][5];
    int landHighPose = SpriteLayout.indexTables[6][6];
    /**
     * Both flee poses read row 6 index 9, and the rebound pose reads index 7.
     */
    int fleePoseA = SpriteLayout.indexTables[6][9];
    int fleePoseB = SpriteLayout.indexTables[6][9];
    int reboundPose = SpriteLayout.indexTables[6][7];
    /**
     * The hurt poses are row 3 entries 6 to 8, with values 21, 22 and 23.
     */
    int hurtPoseA = SpriteLayout.indexTables[3][6];
    int hurtPoseB = SpriteLayout.indexTables[3][7];
    int hurtPoseC = SpriteLayout.indexTables[3][8];
    /**
     * Grab poses 1 to 3 are 42, 43 and 44, and pose 4 is 41, one slot earlier in row 5.
     */
    int grabPose1 = SpriteLayout.indexTables[5][7];
    int grabPose2 = SpriteLayout.indexTables[5][8];
    int grabPose3 = SpriteLayout.indexTables[5][9];
    int grabPose4 = SpriteLayout.indexTables[5][6];
    /**
     * Lift and drop interleave in row 5: lift reads 45, 47, 49 and 52, and drop reads 46, 48, 50
     * and 53.
     */
    int liftPose1 = SpriteLayout.indexTables[5][10];
    int liftPose2 = SpriteLayout.indexTables[5][11];
    int liftPose3 = SpriteLayout.indexTables[5][12];
    int liftPose4 = SpriteLayout.indexTables[5][16];
    int dropPose1 = SpriteLayout.indexTables[5][13];
    int dropPose2 = SpriteLayout.indexTables[5][14];
    int dropPose3 = SpriteLayout.indexTables[5][15];
    int dropPose4 = SpriteLayout.indexTables[5][17];
    int downPose = SpriteLayout.indexTables[5][18];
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
