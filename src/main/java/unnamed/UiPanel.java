package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scene overlays: the boxes behind dialogs, screen shake, the super-move backdrop, the hit flash
 * and the freeze flags the frame commands set.
 */
public final class UiPanel {
    // Panel handles; each open panel is {handle, x, y, w, h, steps, progress, closing}.
    public static int dialogPanel = -1;
    /**
     * Each panel is an int[] of handle, x, y, w, h, steps, progress, closing (indices 0 to 7).
     * tick and drawForeground read these indices directly.
     */
    public static int choicePanel = -1;
    public static int messagePanel = -1;
    public static int panelStyle;
    // True once every panel has finished opening; false while one opens or none is shown.
    public static boolean panelOpen;
    private static Vector panels = new Vector();
    private static int nextHandle;

    public static boolean overlayShown;
    public static long currentTime;

    public static boolean messageShown;
    public static int messageTimer;

    // Shake offsets, applied to the actors and the HUD while a shake lasts.
    public static int scrollX;
    public static int scrollY;
    private static int shakeSize;
    private static long shakeEnd;
    private static int shiftX;
    private static int shiftY;
    private static int tickCount;

    public static boolean heroFrozen;
    public static boolean enemyFrozen;
    // Black below layer 40.
    public static boolean darkened;
    // Scene tracks step every third frame.
    public static boolean slowScene;

    // Frame commands 10-15.
    public static boolean effectOn;
    public static boolean heroEffect;
    public static boolean enemyEffect;
    public static boolean flashEffect;
    public static boolean comboEffect;
    public static int playerMode;
    public static boolean modeFlag;

    public static boolean hideHud;
    public static boolean lockControls;
    public static boolean freezeHud;

    public static final long now() {
        return System.currentTimeMillis();
    }

    /**
     * kind is unused. The box grows open over steps frames.
     */
    public static final int createPanel(int x, int y, int w, int h, int kind, int style, int steps) {
        // Handles start at 1 and are never reused, so -1 in the panel fields can never match a
        // real panel.
        nextHandle++;
        panels.addElement(new int[] { nextHandle, x, y, w, h, steps, 0, 0 });
        // A new panel starts at progress 0, so the panels as a whole are no longer fully open.
        panelOpen = false;
        return nextHandle;
    }

    public static final void closePanel(int handle) {
        // The loop runs backward so that removing an element does not skip the one after it.
        // Removal is immediate, with no closing animation.
        for (int i = panels.size() - 1; i >= 0; i--) {
            if (((int[]) panels.elementAt(i))[0] == handle) {
                panels.removeElementAt(i);
            }
        }
        // If other panels remain, panelOpen keeps its value until the next tick recomputes it.
        if (panels.isEmpty()) {
            panelOpen = false;
        }
    }

    // Closes with the opening animation run backward.
    public static final void hidePanel(int handle) {
        // Only marks the panel as closing. tick counts its progress down and removes it at 0. An
        // unknown handle changes nothing.
        for (int i = 0; i < panels.size(); i++) {
            int[] p = (int[]) panels.elementAt(i);
            if (p[0] == handle) {
                p[7] = 1;
            }
        }
    }

    public static final void closeAll() {
        panels.removeAllElements();
        panelOpen = false;
    }

    public static final void hideMessage() {
        messageShown = false;
        messageTimer = 0;
    }

    public static final void shake(int size, int millis) {
        shakeSize = size;
        // A new call replaces any shake still running.
        shakeEnd = now() + millis;
    }

    public static final void setMode(boolean on) {
        modeFlag = on;
    }

    // Command 15 and the KO moments.
    public static final void endEffect() {
        effectOn = false;
        heroEffect = false;
        enemyEffect = false;
        flashEffect = false;
        Effects.slowMode = false;
    }

    // Entering a scene.
    public static final void reset() {
        endEffect();
        comboEffect = false;
        modeFlag = false;
        playerMode = 0;
        heroFrozen = false;
        enemyFrozen = false;
        darkened = false;
        slowScene = false;
        hideHud = false;
        lockControls = false;
        freezeHud = false;
        // With shakeEnd at 0, the next tick keeps the offsets at 0. The two lines after this clear
        // them right away.
        shakeEnd = 0;
        scrollX = 0;
        scrollY = 0;
        hideMessage();
    }

    /**
     * Once per drawn frame: steps the panels open or closed and the shake.
     */
    public static final void tick() {
        tickCount++;
        boolean open = false;
        boolean moving = false;
        for (int i = panels.size() - 1; i >= 0; i--) {
            int[] p = (int[]) panels.elementAt(i);
            if (p[7] != 0) {
                // A closing panel loses one step per tick and is removed at 0. One hidden at
                // progress 0 is removed on its first tick. Closing panels count as neither open
                // nor moving.
                if (--p[6] <= 0) {
                    panels.removeElementAt(i);
                }
                continue;
            }
            // Progress rises to steps. With steps 4, panelOpen turns true on the fourth tick. With
            // steps 0, it is true on the first tick.
            if (p[6] < p[5]) {
                p[6]++;
            }
            if (p[6] < p[5]) {
                moving = true;
            }
            open = true;
        }
        panelOpen = open && !moving;
        if (now() < shakeEnd) {
            // The sign alternates every tick, and Y always moves opposite to X. Size 3 gives
            // (3,-3), then (-3,3).
            scrollX = (tickCount & 1) == 0 ? shakeSize : -shakeSize;
            scrollY = -scrollX;
        } else {
            scrollX = 0;
            scrollY = 0;
        }
    }

    /**
     * Drawn over the map, under the actors: the dark backdrop of a super move. The shake offset
     * starts here and ends in drawEffects.
     */
    public static final void drawBackground(Graphics g) {
        if (effectOn && (heroEffect || enemyEffect)) {
            // The backdrop is drawn before the translate, so it covers the full 240x320 screen and
            // does not shake.
            ImageUtil.fillAlphaRect(g, 0, 0, 240, 320, 0xA0000000);
        }
        // The offset is saved here so drawEffects undoes exactly this translation, even if tick
        // changes scrollX in between. Calls must pair, or the offsets accumulate.
        shiftX = scrollX;
        shiftY = scrollY;
        g.translate(shiftX, shiftY);
    }

    // Drawn over the actors: a one-frame white flash.
    public static final void drawEffects(Graphics g) {
        g.translate(-shiftX, -shiftY);
        shiftX = 0;
        shiftY = 0;
        if (flashEffect) {
            // Cleared as soon as it is drawn, so one set lasts one frame.
            flashEffect = false;
            g.setClip(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 240, 320);
        }
    }

    // The panels, in the order they were opened.
    public static final void drawForeground(Graphics g) {
        for (int i = 0; i < panels.size(); i++) {
            int[] p = (int[]) panels.elementAt(i);
            // The height grows from the middle. Example: h 100, steps 4, progress 1 gives 25 px
            // drawn at y + 37. The guard stops a division by zero when steps is 0; such a box has
            // height 0.
            int h = p[4] * p[6] / (p[5] > 0 ? p[5] : 1);
            fillBox(g, p[1], p[2] + (p[4] - h) / 2, p[3], h, 0xC0000020, 0xD0D59B);
        }
    }

    // Death screen dimming.
    public static final void drawOverlay(Graphics g) {
        ImageUtil.fillAlphaRect(g, 0, 0, 240, 320, 0x80000000);
    }

    // The main menu has no panels of its own.
    public static final void drawMenuOverlay(Graphics g) {
    }

    /**
     * argb fill; border is an outline colour, 0 for none.
     */
    public static final void fillBox(Graphics g, int x, int y, int w, int h, int argb, int border) {
        // The clip is reset first because earlier drawing may have narrowed it.
        g.setClip(0, 0, 240, 320);
        ImageUtil.fillAlphaRect(g, x, y, w, h, argb);
        // A collapsed box (h 0) gets no outline. The w-1/h-1 keeps the outline inside the w x h
        // area.
        if (border != 0 && h > 0) {
            g.setColor(border);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }
}
