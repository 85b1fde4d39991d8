/*
 * Loads PNG images, wraps and draws outlined text, shows dimmed confirm and message boxes, tests
 * boxes and tile line of sight, does integer trigonometry and square roots, and reads and writes
 * length-prefixed short arrays. wrap feeds drawLines, which drawConfirm and drawMessage use on the
 * same 240x320 screen with a 200-pixel text width. All text goes through TextRenderer. sin,
 * cosScale, sinScale and angle share the quarter-wave SIN table, and angle inverts it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image loading, text helpers, boxes {x1, y1, x2, y2}, integer math (256 angle units per turn)
 * and short arrays for the save data.
 */
public final class ImageUtil {
	/**
	 * Shared by every randomInt call.
	 */
	private static final Random random = new Random();

	// sin of 0..64 units (a quarter turn), scaled by 1024
	private static final short[] SIN = { 0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321,
			345, 369, 392, 415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706, 724, 742,
			759, 775, 792, 807, 822, 837, 851, 865, 878, 891, 903, 915, 926, 936, 946, 955, 964, 972, 980, 987,
			993, 999, 1004, 1009, 1013, 1016, 1019, 1021, 1023, 1024, 1024 };

	// "/name.png", or null when it can't be read
	public static final Image load(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	// '&' is a hard line break, as in TextLayout
	public static final String[] wrap(String text, Font font, int maxWidth) {
		Vector lines = new Vector();
		int start = 0;
		int width = 0;
		// Greedy fill: a character that would push the running width past maxWidth starts the next
		// line with itself.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				width = 0;
				continue;
			}
			int w = font.charWidth(c);
			// The i > start test keeps a character wider than maxWidth on a line of its own rather
			// than emitting an empty line. With 8-pixel characters and maxWidth 20, "abc" gives
			// "ab" and "c".
			if (width + w > maxWidth && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				width = 0;
			}
			width += w;
		}
		// A trailing '&' or empty text adds no empty last line, while "a&&b" yields "a", "", "b".
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static final void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
		drawLines(GameCanvas.graphics, lines, x, y, color, outline, anchor);
	}

	private static final void drawLines(Graphics g, String[] lines, int x, int y, int color, int outline, int anchor) {
		for (int i = 0; i < lines.length; i++) {
			TextRenderer.drawStringWithOutline(g, lines[i], x, y + i * (UiStyle.lineHeight + 1), anchor, color, outline);
		}
	}

	public static final void drawOutlined(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
		TextRenderer.drawStringWithOutline(g, text, x, y, anchor, color, outline);
	}

	// centred in the box and clipped to it
	public static final void drawFitted(Graphics g, String text, int x, int y, int w, int h, int color, int outline) {
		TextLayout.saveClip(g);
		g.clipRect(x, y, w, h);
		TextRenderer.drawStringWithOutline(g, text, x + w / 2, y, 17, color, outline);
		TextLayout.restoreClip(g);
	}

	// ok under the left soft key side, cancel on the right (the touch boxes of the callers)
	public static final void drawConfirm(Graphics g, String message, String ok, String cancel, int color, int outline) {
		g.setClip(0, 0, 240, 320);
		// 0xC0 alpha: the box dims the scene behind it instead of hiding it.
		fillAlphaRect(g, 10, 115, 220, 100, 0xC0000000);
		g.setColor(color);
		g.drawRect(10, 115, 219, 99);
		drawLines(g, wrap(message, g.getFont(), 200), 120, 128, color, outline, 17);
		TextRenderer.drawStringWithOutline(g, ok, 40, 185, 17, color, outline);
		TextRenderer.drawStringWithOutline(g, cancel, 200, 185, 17, color, outline);
	}

	// a box in the middle of the screen; the font choice is TextRenderer's
	public static final void drawMessage(Graphics g, String text, boolean bitmapFont) {
		if (text == null) {
			return;
		}
		g.setClip(0, 0, 240, 320);
		String[] lines = wrap(text, g.getFont(), 200);
		// The lines plus 8 pixels of padding above and below, centred on y 160. Three lines with
		// lineHeight 14 give h = 61 and top = 130.
		int h = lines.length * (UiStyle.lineHeight + 1) + 16;
		int top = 160 - h / 2;
		fillAlphaRect(g, 10, top, 220, h, 0xC0000000);
		g.setColor(0xFFCC00);
		g.drawRect(10, top, 219, h - 1);
		drawLines(g, lines, 120, top + 8, 0xFFFFFF, -1, 17);
	}

	public static final void drawBoxedText(Graphics g, String text, int x, int y, int w, int h, int color, int background) {
		g.setColor(background);
		g.fillRect(x, y, w, h);
		TextRenderer.drawString(g, text, x + w / 2, y + (h - UiStyle.lineHeight) / 2, 17, color);
	}

	public static final void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		// With no area there is nothing to blend.
		if (w <= 0 || h <= 0) {
			return;
		}
		// One row of pixels is built once and blended line by line, so only w ints are allocated
		// rather than w*h.
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	// true when the two boxes share some area
	public static final boolean boundsOverlap(short[] a, short[] b) {
		// Strict comparisons: boxes that only touch along an edge do not overlap, while contains
		// counts the edges as inside.
		return Math.max(a[0], b[0]) < Math.min(a[2], b[2]) && Math.max(a[1], b[1]) < Math.min(a[3], b[3]);
	}

	public static final void offsetBounds(short[] b, int dx, int dy) {
		b[0] += dx;
		b[1] += dy;
		b[2] += dx;
		b[3] += dy;
	}

	public static final boolean contains(int x, int y, short[] b) {
		return x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3];
	}

	/**
	 * Line of sight in world pixels: false when a wall tile of the loaded map lies on the line
	 * (the codes the movement code stops at: 10 and above, except 17).
	 */
	public static final boolean isReachable(int x1, int y1, int x2, int y2) {
		TileMap map = TileMap.getInstance();
		if (map.tileIds == null || TileMap.unitWidth <= 0 || TileMap.unitHeight <= 0) {
			return true;
		}
		// The line is sampled about every 4 pixels, with both end points included. From (0,0) to
		// (40,10), steps is 11, giving 12 samples.
		int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 4 + 1;
		for (int i = 0; i <= steps; i++) {
			int x = x1 + (x2 - x1) * i / steps;
			int y = y1 + (y2 - y1) * i / steps;
			int t = map.getTile(x / TileMap.unitWidth, y / TileMap.unitHeight);
			if (t >= 10 && t != 17) {
				return false;
			}
		}
		return true;
	}

	private static int sin(int a) {
		// Masking wraps any angle, negative ones included, into one turn; a >> 6 picks the
		// quarter.
		a &= 255;
		int i = a & 63;
		switch (a >> 6) {
		case 0:
			return SIN[i];
		case 1:
			// The second and fourth quarters read the table backwards. sin(70) is SIN[58] = 1013,
			// and sin(192) is -SIN[64] = -1024.
			return SIN[64 - i];
		case 2:
			return -SIN[i];
		default:
			return -SIN[64 - i];
		}
	}

	public static final int cosScale(int length, int angle) {
		// Cosine is sine a quarter turn (64 units) ahead. The long product cannot overflow, and >>
		// 10 removes the 1024 scale: cosScale(100, 0) is 100.
		return (int) ((long) length * sin(angle + 64) >> 10);
	}

	public static final int sinScale(int length, int angle) {
		return (int) ((long) length * sin(angle) >> 10);
	}

	// direction of (dx, dy) in 0..255, matching cosScale/sinScale
	public static final int angle(int dx, int dy) {
		long ax = Math.abs((long) dx);
		long ay = Math.abs((long) dy);
		int a = 0;
		// Stops at the first a whose tangent reaches ay/ax, comparing cross products to avoid
		// division. (1,1) stops at 32, (0,5) runs to 64, and (0,0) stays 0.
		while (a < 64 && SIN[a] * ax < SIN[64 - a] * ay) {
			a++;
		}
		if (dx >= 0 && dy >= 0) {
			return a;
		}
		if (dx < 0 && dy >= 0) {
			return 128 - a;
		}
		if (dx < 0) {
			return 128 + a;
		}
		// The & 255 sends a = 0 (straight right) to 0 instead of 256.
		return (256 - a) & 255;
	}

	public static final int distance(int dx, int dy) {
		// Squares are summed in long, so large offsets do not overflow.
		long n = (long) dx * dx + (long) dy * dy;
		long r = 0;
		long bit = 1L << 62;
		// Starts from the highest power of four not above n. For n = 0 it reaches 0, and the
		// result is 0.
		while (bit > n) {
			bit >>= 2;
		}
		// Digit-by-digit integer square root, rounded down: distance(3, 4) is 5, distance(1, 1) is
		// 1.
		while (bit != 0) {
			if (n >= r + bit) {
				n -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return (int) r;
	}

	// min..max, both included
	public static final int randomInt(int min, int max) {
		// nextInt() % range may be negative, so abs folds it into 0..max-min. For min 2 and max 4
		// the result is 2, 3 or 4.
		return min + Math.abs(random.nextInt() % (max - min + 1));
	}

	public static final short toShort(byte hi, byte lo) {
		// Masking lo keeps its sign bits from spilling over the high byte.
		return (short) ((hi << 8) | (lo & 0xFF));
	}

	// short n (-1 = null), then n shorts
	public static final void writeShortArray(short[] values, DataOutputStream out) throws IOException {
		if (values == null) {
			out.writeShort(-1);
			return;
		}
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeShort(values[i]);
		}
	}

	public static final short[] readShortArray(DataInputStream in) throws IOException {
		short n = in.readShort();
		// Any negative length, not only the -1 that writeShortArray writes, reads back as null.
		if (n < 0) {
			return null;
		}
		short[] values = new short[n];
		for (int i = 0; i < n; i++) {
			values[i] = in.readShort();
		}
		return values;
	}
}
