package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Stand-in for the outside SMS-billing SDK's pay screen. No payment is made:
// it always answers unpaid, unless a test calls answerNext(true) for the next answer.
public class PaymentScreen extends Canvas {
	private static boolean nextAnswer = false;
	public GameController controller;
	private final MIDlet midlet;
	private final GameCanvas canvas;

	public PaymentScreen(final MIDlet midlet, final GameCanvas canvas, final String cpId, final String gameId,
			final String a, final String b, final int price, final String packageName, final String text,
			final String code) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	// for tests only: the next answer is paid (true) or unpaid (false)
	public static void answerNext(final boolean paid) {
		nextAnswer = paid;
	}

	protected void paint(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	protected void showNotify() {
		final boolean answer = nextAnswer;
		nextAnswer = false;
		controller.onPaymentResult(answer);
		Display.getDisplay(midlet).setCurrent(canvas);
	}
}
