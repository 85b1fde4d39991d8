package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One playing instance of an AnimationLoader definition.
 * Flags: 4 end reached (sticky until cleared or setAction), 8 hold at the end (else wrap),
 * 2 play backward. playMode 3 always wraps. frameHeight is a hit-stop counter: update holds while
 * it is above 0.
 */
public class Animation {
    // Transform index (ImageRegionDrawer.rotationTable) after a horizontal flip
    private static final byte[] mirrored = {4, 6, 5, 7, 0, 2, 1, 3};

    public int x, y;
    public int facing = 1;
    public int action = -1;
    public int frame, frameTimer;
    public int playSpeed = 1;
    public int playMode;
    public int frameHeight;
    // body 0-3, attack 4-7, extra x 8-9 of the current frame, mirrored for facing -1
    public short[] boxes = new short[10];
    public AnimationLoader data;
    private int flags;

    public Animation(AnimationLoader def, int x, int y) {
        this(def, x, y, 0);
    }

    public Animation(AnimationLoader def, int x, int y, int action) {
        data = def;
        this.x = x;
        this.y = y;
        setAction(action);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setBox(int i, int v) {
        boxes[i] = (short) v;
    }

    public final void setFlag(int f) {
        flags |= f;
    }

    public final void clearFlag(int f) {
        flags &= ~f;
    }

    public final boolean hasFlag(int f) {
        return (flags & f) != 0;
    }

    /**
     * Starts action a, from its last frame when playing backward. The current action goes on.
     */
    public final void setAction(int a) {
        // Cleared even when a is the current action, so sending the same action again rearms the
        // end check without rewinding the frame.
        flags &= ~4;
        if (a != action) {
            action = a;
            // Backward play starts on the last index: an action of 6 frames starts at frame 5.
            frame = (data != null && hasFlag(2)) ? data.duration[a].length - 1 : 0;
            frameTimer = 0;
        }
        loadBoxes();
    }

    /**
     * Jumps to frame f of action a; n != 0 holds it there.
     */
    public final void setFrame(int a, int f, int n) {
        action = a;
        frame = f;
        frameTimer = 0;
        flags &= ~4;
        // A 0 only skips setting flag 8, so a hold set earlier stays in force.
        if (n != 0) {
            flags |= 8;
        }
        loadBoxes();
    }

    /**
     * Resets the playback: first frame, no flags, no hit-stop.
     */
    public final void release() {
        frame = 0;
        frameTimer = 0;
        frameHeight = 0;
        flags = 0;
        loadBoxes();
    }

    public final void update() {
        if (data == null) {
            return;
        }
        if (frameHeight > 0) {
            // the held frame has had its first tick: a key frame fires once, not every hit-stop tick
            frameHeight--;
            if (frameTimer == 0) {
                frameTimer = playSpeed;
            }
        }
        else if ((frameTimer += playSpeed) >= data.duration[action][frame]) {
            int last = data.duration[action].length - 1;
            // True while a frame remains in the play direction.
            if (hasFlag(2) ? frame > 0 : frame < last) {
                frame += hasFlag(2) ? -1 : 1;
                frameTimer = 0;
            }
            else {
                flags |= 4;
                // When holding, frame and frameTimer stay put, so each later tick passes the
                // duration test again and flag 4 is set again.
                if (playMode == 3 || !hasFlag(8)) {
                    frame = hasFlag(2) ? last : 0;
                    frameTimer = 0;
                }
            }
        }
        loadBoxes();
    }

    private final void loadBoxes() {
        if (data == null) {
            return;
        }
        short[] b = data.boxes[action][frame];
        System.arraycopy(b, 0, boxes, 0, 10);
        // Mirroring swaps each box's left and right edges and negates them: body x -10..20 becomes
        // -20..10. The y values stay as copied.
        if (facing == -1) {
            boxes[0] = (short) -b[2];
            boxes[2] = (short) -b[0];
            boxes[4] = (short) -b[6];
            boxes[6] = (short) -b[4];
            boxes[8] = (short) -b[8];
            boxes[9] = (short) -b[9];
        }
    }

    /**
     * Draws at screen position x, y.
     */
    public final void draw(Graphics g) {
        drawAt(g, x, y);
    }

    /**
     * Draws at world position x, y; box, if given, receives the body box in world pixels.
     */
    public final void draw(Graphics g, short[] box) {
        if (box != null && data != null) {
            box[0] = (short) (x + boxes[0]);
            box[1] = (short) (y + boxes[1]);
            box[2] = (short) (x + boxes[2]);
            box[3] = (short) (y + boxes[3]);
        }
        // Subtracting the camera corner turns world coordinates into screen coordinates.
        drawAt(g, x - CameraController.x, y - CameraController.y);
    }

    private final void drawAt(Graphics g, int sx, int sy) {
        if (data == null || data.images == null) {
            return;
        }
        short[] p = data.parts[action][frame];
        for (int i = 0; i < p.length; i += 5) {
            SpriteFrame img = data.images[p[i]];
            if (img == null) {
                continue;
            }
            int t = p[i + 4];
            // rects holds 4 values per sub-rectangle, and +2 is its width.
            int w = img.rects[(p[i + 1] << 2) + 2];
            if (t == 1 || t == 3 || t == 6 || t == 7) {
                // turned a quarter: the drawn width is the rectangle's height
                w = img.rects[(p[i + 1] << 2) + 3];
            }
            int dx = p[i + 2];
            if (facing == -1) {
                t = mirrored[t];
                // Mirrors around x, so the part's right edge lands at -dx. dx 5 with width 30 is
                // drawn at -35 and spans -35..-5.
                dx = -dx - w;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            img.drawFrame(g, p[i + 1], sx + dx, sy + p[i + 3], 20, (byte) t);
        }
    }

    /**
     * {vx, vy, ax, ay} of the current frame, in pixels.
     */
    public final byte[] getFrameOffsets() {
        return data.offsets[action][frame];
    }

    // Hit-reaction class 0-4 of an attacking frame
    public final int getFrameWidth(int a, int f) {
        return data == null ? 0 : data.width[a][f];
    }

    // Hit-stop ticks
    public final int getFrameHeight(int a, int f) {
        return data == null ? 0 : data.height[a][f];
    }

    // Above 0 on attacking frames: the forward push in pixels
    public final int getFramePower(int a, int f) {
        return data == null ? 0 : data.power[a][f];
    }

    public final int getFrameType(int a, int f) {
        return data == null ? 0 : data.type[a][f];
    }

    public final boolean isKeyFrame(int a, int f) {
        return data != null && data.keyFrame[a][f];
    }

    public final int getFrameCount(int a) {
        return data.duration[a].length;
    }
}
