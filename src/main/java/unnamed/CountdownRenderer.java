package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Numbers and labels drawn with the world: queued during the frame, drawn by draw(). Countdown,
 * combo and labels are sent every frame and last one draw; damage numbers rise and fade out by
 * themselves.
 */
public final class CountdownRenderer {
	private static final int MAX = 32;
	private static final int DAMAGE_LIFE = 12;
	// text colour by style 0-3
	private static final int[] COLORS = { 0xFFFFFF, 0xFF3030, 0x30FF30, 0xFFCC00 };

	private static String[] texts = new String[MAX];
	private static int[] xs = new int[MAX];
	private static int[] ys = new int[MAX];
	private static int[] styles = new int[MAX];
	private static int[] lives = new int[MAX];
	private static int count;

	private static void add(String text, int x, int y, int style, int life) {
		// A full queue drops new entries without notice.
		if (count >= MAX) {
			return;
		}
		texts[count] = text;
		xs[count] = x;
		ys[count] = y;
		// Masking keeps the COLORS index in 0..3.
		styles[count] = style & 3;
		lives[count] = life;
		count++;
	}

	// shown for one frame
	public static final void drawNumber(int value, int x, int y, int style, boolean flag) {
		add(String.valueOf(value), x, y, style, 1);
	}

	// a damage number, handed over once
	public static final void drawNumber(int kind, int value, int x, int y, int style, int n, boolean flag) {
		add(String.valueOf(value), x, y, style, DAMAGE_LIFE);
	}

	public static final void drawLabel(int id, int x, int y) {
		// Only id 40 has a text. Other ids queue an empty string that still takes a slot.
		add(id == 40 ? "连击" : "", x, y, 3, 1);
	}

	public static final void draw(Graphics g) {
		g.setClip(0, 0, 240, 320);
		Font old = g.getFont();
		int kept = 0;
		for (int i = 0; i < count; i++) {
			g.setFont(styles[i] == 3 ? UiStyle.fontLarge : UiStyle.fontDefault);
			// Anchor 17 is Graphics.HCENTER | Graphics.TOP.
			TextRenderer.drawStringWithOutline(g, texts[i], xs[i], ys[i], 17, COLORS[styles[i]], 0);
			// Entries with life left move to the front in order. Each draw lifts them 2 pixels, so
			// a damage number drawn 12 times ends 22 pixels up.
			if (--lives[i] > 0) {
				texts[kept] = texts[i];
				xs[kept] = xs[i];
				ys[kept] = ys[i] - 2;
				styles[kept] = styles[i];
				lives[kept] = lives[i];
				kept++;
			}
		}
		count = kept;
		g.setFont(old);
	}

	public static final void clear() {
		count = 0;
	}
}
