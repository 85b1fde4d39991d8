/*
 * Draws text with either the device font or, when outlineEnabled is set, BitmapFont.
 * drawStringWithOutline fakes an outline on the device font by drawing the text in outlineColor
 * shifted one pixel left, right, up and down before the main text. A negative outlineColor means
 * no outline in both paths.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    public static boolean outlineEnabled = false;

    public static final void drawString(Graphics graphics, String text, int x, int y, int anchor, int color) {
        if (outlineEnabled) {
            drawStringPlain(graphics, text, x, y, anchor, color);
        } else {
            graphics.setColor(color);
            graphics.drawString(text, x, y, anchor);
        }
    }

    public static final void drawStringPlain(Graphics graphics, String text, int x, int y, int anchor, int color) {
        BitmapFont.drawAligned(graphics, text, x, y, anchor, color, -1, (byte) 0);
    }

    public static final void drawStringWithOutline(Graphics graphics, String text, int x, int y, int anchor, int textColor, int outlineColor) {
        if (outlineEnabled) {
            // The last argument is 1 only when a non-negative outline colour is given.
            BitmapFont.drawAligned(graphics, text, x, y, anchor, textColor, outlineColor, outlineColor < 0 ? (byte) 0 : (byte) 1);
        } else {
            if (outlineColor >= 0) {
                graphics.setColor(outlineColor);
                graphics.drawString(text, x + 1, y, anchor);
                graphics.drawString(text, x - 1, y, anchor);
                graphics.drawString(text, x, y + 1, anchor);
                graphics.drawString(text, x, y - 1, anchor);
            }
            graphics.setColor(textColor);
            graphics.drawString(text, x, y, anchor);
        }
    }
}
