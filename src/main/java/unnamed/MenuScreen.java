package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The start (40), save (42) and exit (43) screens. Start waits for a key or touch, save finishes
 * on its first update; exit asks "退出游戏?" and waits for yes (left soft or fire) or no (right soft).
 */
public final class MenuScreen {
	public static boolean done;
	public static boolean confirmed;
	public static int selection;
	private static boolean quit;
	private static int yesKey = 21;
	private static int noKey = 22;

	public MenuScreen(int width, int height) {
	}

	public final void init(boolean a, boolean b, boolean c, MIDlet midlet) {
	}

	/**
	 * Only left and right are kept; up and down are ignored.
	 */
	public static final void setKeys(int up, int down, int left, int right) {
		yesKey = left;
		noKey = right;
	}

	public static final void prepare() {
	}

	public static final void setItems(String[] items, int count) {
	}

	public static final void drawStart(Graphics g) {
		GameCanvas.drawFill(g, 0);
		ImageUtil.drawOutlined(g, Strings.pressToContinue, 120, 160, Graphics.HCENTER | Graphics.BASELINE, 0xFFFFFF, -1);
	}

	public static final void drawSave(Graphics g) {
		GameCanvas.drawFill(g, 0);
	}

	public static final void drawExit(Graphics g) {
		GameCanvas.drawFill(g, 0);
		ImageUtil.drawConfirm(g, "退出游戏?", "是", "否", 0xFFCC00, -1);
	}

	public static final void updateStart() {
	}

	public static final void updateSave() {
		done = true;
		confirmed = false;
	}

	// true while the exit question is shown, false once it is answered yes
	public static final boolean updateExit() {
		return !quit;
	}

	public static final void keyPressed(int keyCode) {
		int k = Math.abs(keyCode);
		switch (GameCanvas.screenState) {
		case 40:
			done = true;
			selection = 0;
			break;
		case 42:
			updateSave();
			break;
		case 43:
			// Code 5 answers yes as well as yesKey.
			if (k == yesKey || k == 5) {
				quit = true;
			} else if (k == noKey) {
				done = true;
			}
			break;
		default:
			break;
		}
	}

	// lower left half answers yes, lower right half no
	public static final void pointerStart(int x, int y) {
		// Any touch finishes the start screen; the checks below still run on whatever screen is
		// current.
		if (GameCanvas.screenState == 40) {
			keyPressed(5);
		}
		if (y < 170) {
			return;
		}
		// A touch in the middle strip, x 80 to 159, answers nothing.
		if (x < 80) {
			keyPressed(yesKey);
		} else if (x >= 160) {
			keyPressed(noKey);
		}
	}

	public static final void pointerSave(int x, int y) {
		// Any touch on the save screen acts as the no key.
		keyPressed(noKey);
	}
}
