package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image and its sub-rectangles. Record: UTF name; short n; n x {short x, y, w, h}. The image
 * is "/"+name+".png", decoded on first use; a missing image draws nothing.
 */
public final class SpriteFrame {
    public String name;
    // x, y, w, h per sub-rectangle
    public short[] rects;
    public Image image;
    private boolean loaded;

    public static final SpriteFrame load(DataInputStream in) throws IOException {
        SpriteFrame f = new SpriteFrame();
        f.name = in.readUTF();
        // n rectangles take 4n shorts, so n = 3 reads 12. A negative n throws.
        f.rects = new short[in.readShort() * 4];
        for (int i = 0; i < f.rects.length; i++) {
            f.rects[i] = in.readShort();
        }
        return f;
    }

    /**
     * Decodes the image; force decodes it again even if it was tried before.
     */
    public final void prepare(boolean force) {
        if (force || !loaded) {
            image = ImageUtil.load(name);
            // loaded is set even when no image came back, so a missing image is not retried on
            // every draw until prepare(true) or release.
            loaded = true;
        }
    }

    public final void release() {
        image = null;
        // After release, the next draw decodes the image again.
        loaded = false;
    }

    /**
     * Draws sub-rectangle frame; transform is an index 0..7 of ImageRegionDrawer.rotationTable.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, byte transform) {
        prepare(false);
        if (image == null) {
            return;
        }
        // Each rectangle takes four shorts: frame 2 reads rects[8] to rects[11].
        int i = frame << 2;
        ImageRegionDrawer.getInstance().drawRegionTransformed(g, image, rects[i], rects[i + 1], rects[i + 2], rects[i + 3], x, y, anchor, transform);
    }
}
