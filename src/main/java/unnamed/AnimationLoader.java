package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * One animation definition (actions of frames) and the static loader of animation.bin/uires.bin.
 *
 * File (big-endian): u16 imageCount; u16 animCount; int[animCount+1] offsets into the animation
 * section that follows the table (equal neighbours = no animation with that id); the animation
 * records; then imageCount SpriteFrame records.
 * Animation record: u8 actions; per action u8 frames; per frame: u8 duration, byte width, height,
 * power, type, u8 keyFrame, byte[4] offsets {vx, vy, ax, ay}, short[10] boxes, u8 parts,
 * parts x {u8 image, u8 subRect, short dx, short dy, u8 transform}.
 */
public class AnimationLoader {
    // Ids loaded for each level (0 and 2 stand for the two chosen fighters), levels 0..6
    private static final int[][] levelIds = {
        {0, 2, 6, 7, 9}, {0, 2, 6, 7, 9}, {0, 2, 6, 7, 9}, {0, 2, 6, 7, 9}, {0, 2, 6, 7, 9},
        {0, 2, 6, 7, 9}, {0, 2, 6, 7, 9}
    };
    // Of those, the ids dropped on leaving the level (the fighters 10..15 are dropped by the caller)
    private static final int[][] sharedIds = {
        {6, 7, 9}, {6, 7, 9}, {6, 7, 9}, {6, 7, 9}, {6, 7, 9}, {6, 7, 9}, {6, 7, 9}
    };

    // The image table the parts' image indices point into, and the indices this uses
    public SpriteFrame[] images;
    public int[] imageIds;
    // Per [action][frame]
    public byte[][] duration, width, height, power, type;
    public boolean[][] keyFrame;
    public byte[][][] offsets;
    public short[][][] boxes;
    // 5 shorts per part: image, sub-rectangle, dx, dy, transform
    public short[][][] parts;

    public AnimationLoader() {
    }

    /**
     * Reads the animations of ids whose slot is still null, and the images they use whose slot is
     * still null.
     */
    public static final void load(String path, int[] ids, AnimationLoader[] defs, SpriteFrame[] imgs) {
        try {
            // A missing or short file ends in the catch below. Slots filled before the failure
            // stay filled.
            DataInputStream in = new DataInputStream(AnimationLoader.class.getResourceAsStream(path));
            int imageCount = in.readUnsignedShort();
            int animCount = in.readUnsignedShort();
            int[] offs = new int[animCount + 1];
            for (int i = 0; i <= animCount; i++) {
                offs[i] = in.readInt();
            }
            // The section is as long as the last table entry, so the offsets count from the
            // section start, not the file start.
            byte[] section = new byte[offs[animCount]];
            in.readFully(section);
            boolean[] used = new boolean[imageCount];
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                // Skipped: ids beyond the table, slots already loaded, and empty entries.
                if (id >= animCount || defs[id] != null || offs[id] == offs[id + 1]) {
                    continue;
                }
                AnimationLoader def = new AnimationLoader();
                // Each record is read from its own slice, so a record that runs long throws rather
                // than reading into the next one.
                def.read(new DataInputStream(new ByteArrayInputStream(section, offs[id], offs[id + 1] - offs[id])), imgs);
                defs[id] = def;
                for (int j = 0; j < def.imageIds.length; j++) {
                    used[def.imageIds[j]] = true;
                }
            }
            // Every image record is read, used or not. They lie back to back, and the next one is
            // reached only by reading past this one.
            for (int i = 0; i < imageCount; i++) {
                SpriteFrame f = SpriteFrame.load(in);
                // A slot already filled keeps its image, and the freshly read copy is dropped.
                if (used[i] && imgs[i] == null) {
                    imgs[i] = f;
                }
            }
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void read(DataInputStream in, SpriteFrame[] imgs) throws Exception {
        // Keeps the caller's table itself, so images stored into it later are seen by this
        // definition.
        images = imgs;
        int actions = in.readUnsignedByte();
        duration = new byte[actions][];
        width = new byte[actions][];
        height = new byte[actions][];
        power = new byte[actions][];
        type = new byte[actions][];
        keyFrame = new boolean[actions][];
        offsets = new byte[actions][][];
        boxes = new short[actions][][];
        parts = new short[actions][][];
        // Image indices are read as one unsigned byte, so 256 flags cover every value.
        boolean[] used = new boolean[256];
        int usedCount = 0;
        for (int a = 0; a < actions; a++) {
            int n = in.readUnsignedByte();
            duration[a] = new byte[n];
            width[a] = new byte[n];
            height[a] = new byte[n];
            power[a] = new byte[n];
            type[a] = new byte[n];
            keyFrame[a] = new boolean[n];
            offsets[a] = new byte[n][4];
            boxes[a] = new short[n][10];
            parts[a] = new short[n][];
            for (int f = 0; f < n; f++) {
                duration[a][f] = (byte) in.readUnsignedByte();
                width[a][f] = in.readByte();
                height[a][f] = in.readByte();
                power[a][f] = in.readByte();
                type[a][f] = in.readByte();
                keyFrame[a][f] = in.readUnsignedByte() != 0;
                in.readFully(offsets[a][f]);
                for (int i = 0; i < 10; i++) {
                    boxes[a][f][i] = in.readShort();
                }
                short[] p = parts[a][f] = new short[in.readUnsignedByte() * 5];
                for (int i = 0; i < p.length; i += 5) {
                    p[i] = (short) in.readUnsignedByte();
                    p[i + 1] = (short) in.readUnsignedByte();
                    p[i + 2] = in.readShort();
                    p[i + 3] = in.readShort();
                    p[i + 4] = (short) in.readUnsignedByte();
                    if (!used[p[i]]) {
                        used[p[i]] = true;
                        usedCount++;
                    }
                }
            }
        }
        // imageIds ends up ascending, each image once.
        imageIds = new int[usedCount];
        for (int i = 0, j = 0; i < 256; i++) {
            if (used[i]) {
                imageIds[j++] = i;
            }
        }
    }

    /**
     * Decodes the images of the table that are not decoded yet.
     */
    public static final void prepare(SpriteFrame[] imgs) {
        for (int i = 0; i < imgs.length; i++) {
            if (imgs[i] != null) {
                imgs[i].prepare(false);
            }
        }
    }

    /**
     * Drops the definitions of ids, then frees the images no remaining definition uses.
     */
    public static final void unload(int[] ids, AnimationLoader[] defs, SpriteFrame[] imgs) {
        for (int i = 0; i < ids.length; i++) {
            if (defs[ids[i]] != null) {
                defs[ids[i]].release();
                defs[ids[i]] = null;
            }
        }
        // Assumes every imageIds entry is below imgs.length.
        boolean[] keep = new boolean[imgs.length];
        for (int i = 0; i < defs.length; i++) {
            if (defs[i] != null) {
                for (int j = 0; j < defs[i].imageIds.length; j++) {
                    keep[defs[i].imageIds[j]] = true;
                }
            }
        }
        for (int i = 0; i < imgs.length; i++) {
            if (imgs[i] != null && !keep[i]) {
                imgs[i].release();
                imgs[i] = null;
            }
        }
    }

    public static final int[] idsForLevel(int level) {
        // Returns a copy, so callers may change it without touching levelIds.
        int[] ids = new int[levelIds[level].length];
        System.arraycopy(levelIds[level], 0, ids, 0, ids.length);
        return ids;
    }

    public static final int[] sharedIdsForLevel(int level) {
        // Returns the table row itself, not a copy. Writes to it change later levels.
        return sharedIds[level];
    }

    /**
     * Drops the image table; the frame data stays readable for sprites still holding this.
     */
    public final void release() {
        images = null;
    }

    /**
     * A fresh box an owner passes to Animation.draw(g, box) to receive its drawn body box.
     */
    public final short[] currentBounds() {
        return new short[4];
    }
}
