package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's tables, read from /bin/data.bin (big-endian). The file starts with
 * byte K; int[K] section offsets from the file start: section 0 the tables (loadTables),
 * 1 the choice texts (loadStrings), 2 + n level n (loadLevel).
 */
public final class GameData {
    private static GameData instance;

    public static AnimationLoader[] animations;
    public static int animationCount;
    public static SpriteFrame[] sprites;
    public static int spriteCount;

    // Indexed by actor type (data row column 0).
    public static short[] classIds;
    public static short[] animIdByClass;
    public static short[] speedTable;
    public static short[] tileFlags;
    public static short[] aiType;

    public static short publicAnimA;
    public static short publicAnimB;
    public static short publicAnimC;
    public static short publicAnimD;
    public static short talkAnimation;
    // {colour, font}
    public static short[][] signStyles;

    public static String[] choiceTitles;
    public static short[][] choiceSigns;
    public static String[][] choiceOptions;
    public static int[] choiceResults;

    // Item templates [category][type id].
    public static String[][] itemNames;
    // {kind, slot, required level}
    public static short[][][] itemInfo;
    public static short[][][] itemBonuses;

    // The loaded level.
    public static int flags;
    public static int actorCount;
    public static int[] actorOffsets;
    public static short[] actorData;
    public static int sceneCount;
    public static int[] sceneLengths;
    public static int[] sceneActorCounts;
    public static short[][] sceneActors;
    public static byte[][][] sceneData;

    public static final GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    /**
     * Each call opens the file anew and reads its header again. The caller closes the returned
     * stream.
     */
    private static DataInputStream open(int section) throws IOException {
        DataInputStream in = new DataInputStream(GameData.class.getResourceAsStream("/bin/data.bin"));
        int count = in.readByte();
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = in.readInt();
        }
        // The stream is already past the 1 + 4K header bytes. With K = 9 the header is 37 bytes,
        // so a section at 100 skips 63.
        in.skipBytes(offsets[section] - (1 + 4 * count));
        return in;
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    /**
     * short animationCount, spriteCount; short T, then T shorts each of classIds, animIdByClass,
     * speedTable, tileFlags, aiType; short publicAnimA..D, talkAnimation;
     * short S, S x {colour, font}; short R, R x {short n, n shorts} (DataTable.itemTable);
     * short R, R x 12 x 4 shorts (StartupHelper.statTable); short N, N x {short M, M x 14 shorts}
     * (spawnTable); short G, G x {short M, M shorts} (groupTable);
     * short C, C x {short n, n x {UTF name, short kind, slot, level, short B, B shorts}} (items).
     */
    public static final void loadTables() {
        try {
            DataInputStream in = open(0);
            animationCount = in.readShort();
            animations = new AnimationLoader[animationCount];
            spriteCount = in.readShort();
            sprites = new SpriteFrame[spriteCount];
            // The tile image table gets the same size as the sprite table.
            TileMap.tiles = new SpriteFrame[spriteCount];
            // One count T serves all five per-type columns, so they always have equal length.
            int n = in.readShort();
            classIds = readShorts(in, n);
            animIdByClass = readShorts(in, n);
            speedTable = readShorts(in, n);
            tileFlags = readShorts(in, n);
            aiType = readShorts(in, n);
            publicAnimA = in.readShort();
            publicAnimB = in.readShort();
            publicAnimC = in.readShort();
            publicAnimD = in.readShort();
            talkAnimation = in.readShort();
            signStyles = new short[in.readShort()][];
            for (int i = 0; i < signStyles.length; i++) {
                signStyles[i] = readShorts(in, 2);
            }
            DataTable.itemTable = new short[in.readShort()][];
            for (int i = 0; i < DataTable.itemTable.length; i++) {
                DataTable.itemTable[i] = readShorts(in, in.readShort());
            }
            // Every entry gets exactly 12 rows of 4 shorts.
            StartupHelper.statTable = new short[in.readShort()][12][];
            for (int i = 0; i < StartupHelper.statTable.length; i++) {
                for (int k = 0; k < 12; k++) {
                    StartupHelper.statTable[i][k] = readShorts(in, 4);
                }
            }
            FrameTable.spawnTable = new short[in.readShort()][][];
            for (int i = 0; i < FrameTable.spawnTable.length; i++) {
                FrameTable.spawnTable[i] = new short[in.readShort()][];
                for (int j = 0; j < FrameTable.spawnTable[i].length; j++) {
                    FrameTable.spawnTable[i][j] = readShorts(in, 14);
                }
            }
            FrameTable.groupTable = new short[in.readShort()][][];
            for (int i = 0; i < FrameTable.groupTable.length; i++) {
                // Each entry holds one short: the spawn table id.
                FrameTable.groupTable[i] = new short[in.readShort()][1];
                for (int j = 0; j < FrameTable.groupTable[i].length; j++) {
                    FrameTable.groupTable[i][j][0] = in.readShort();
                }
            }
            n = in.readShort();
            itemNames = new String[n][];
            itemInfo = new short[n][][];
            itemBonuses = new short[n][][];
            for (int c = 0; c < n; c++) {
                int m = in.readShort();
                itemNames[c] = new String[m];
                itemInfo[c] = new short[m][];
                itemBonuses[c] = new short[m][];
                for (int i = 0; i < m; i++) {
                    itemNames[c][i] = in.readUTF();
                    itemInfo[c][i] = readShorts(in, 3);
                    itemBonuses[c][i] = readShorts(in, in.readShort());
                }
            }
            // A failure is only printed. Tables read before it stay set, the one being read may be
            // left partly filled, and later ones keep their earlier values.
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * short Q, Q x {UTF title, short n, n shorts (sign triples), short k, k x UTF option}.
     */
    public static final void loadStrings() {
        try {
            DataInputStream in = open(1);
            int n = in.readShort();
            choiceTitles = new String[n];
            choiceSigns = new short[n][];
            choiceOptions = new String[n][];
            // Results are reset to 0 on every load.
            choiceResults = new int[n];
            for (int i = 0; i < n; i++) {
                choiceTitles[i] = in.readUTF();
                choiceSigns[i] = readShorts(in, in.readShort());
                choiceOptions[i] = new String[in.readShort()];
                for (int j = 0; j < choiceOptions[i].length; j++) {
                    choiceOptions[i][j] = in.readUTF();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Nothing to load.
    public static final void loadSettings() {
    }

    /**
     * short flags; short A, A shorts row lengths, then the rows back to back; short P,
     * P x {short n, n x {x, y, action}} (FrameTable.frames); short S, S x {short length, short n,
     * n shorts actor ids, n x {short b, b bytes track}}. A track is 9-byte records
     * {u16 step, u8 pose, 0, s16 x, s16 y, u8 flags}.
     */
    public static final void loadLevel(int level) {
        try {
            DataInputStream in = open(2 + level);
            // Kept local and stored in flags only at the end, so flags changes only when the file
            // read and the save restore both succeed.
            int levelFlags = in.readShort();
            actorCount = in.readShort();
            actorOffsets = new int[actorCount];
            int total = 0;
            for (int i = 0; i < actorCount; i++) {
                // Rows lie back to back: lengths 3, 5, 2 give offsets 0, 3, 8 and a total of 10.
                actorOffsets[i] = total;
                total += in.readShort();
            }
            actorData = readShorts(in, total);
            FrameTable.frames = new short[in.readShort()][][];
            for (int i = 0; i < FrameTable.frames.length; i++) {
                FrameTable.frames[i] = new short[in.readShort()][];
                for (int j = 0; j < FrameTable.frames[i].length; j++) {
                    FrameTable.frames[i][j] = readShorts(in, 3);
                }
            }
            sceneCount = in.readShort();
            sceneLengths = new int[sceneCount];
            sceneActorCounts = new int[sceneCount];
            sceneActors = new short[sceneCount][];
            sceneData = new byte[sceneCount][][];
            for (int i = 0; i < sceneCount; i++) {
                sceneLengths[i] = in.readShort();
                sceneActorCounts[i] = in.readShort();
                sceneActors[i] = readShorts(in, sceneActorCounts[i]);
                // One track per actor of the scene, in the order of sceneActors.
                sceneData[i] = new byte[sceneActorCounts[i]][];
                for (int j = 0; j < sceneActorCounts[i]; j++) {
                    sceneData[i][j] = new byte[in.readShort()];
                    in.readFully(sceneData[i][j]);
                }
            }
            in.close();

            // Recreated for each level with one entry per actor, dropping the previous level's
            // entries.
            GameCanvas.actorIndex = new short[actorCount];
            GameCanvas.actorMask = new long[actorCount];

            // Rows saved by GameCanvas.saveActors come back over the file's values.
            byte[] layout = Actor.defaultPayloadTable()[0];
            for (int i = 0; i < actorCount; i++) {
                short[] storage = (short[]) GameCanvas.cachedPacks.get(String.valueOf(GameCanvas.packKey(0, level, i)));
                // Actors with no saved pack keep the values from the file.
                if (storage != null) {
                    for (int j = 0; j < layout.length; j++) {
                        actorData[(layout[j] & 0xff) + actorOffsets[i]] = storage[j];
                    }
                }
            }

            flags = levelFlags;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
