package unnamed;

/**
 * Key state as bit masks. Key events record edges in apply(); poll() turns them into the
 * pressed/released sets of one frame.
 */
public final class KeyInput {
	public static int state;
	public static int lastKey;
	public static boolean blocked;

	// edges collected since the last poll, and the value apply() saw last
	private static int down;
	private static int up;
	private static int applied;
	// this frame's edges, and the state at the previous poll
	private static int framePressed;
	private static int frameReleased;
	private static int statePrev;

	private static final Object lock = new Object();

	/**
	 * The sign is dropped, and both codes in a case share a mask (2 and 56 both give 0x2).
	 * Unlisted codes give 0, so they never set a bit.
	 */
	public static final int toMask(int keyCode) {
		switch (Math.abs(keyCode)) {
		case 1:
		case 50:
			return 0x1;
		case 2:
		case 56:
			return 0x2;
		case 3:
		case 52:
			return 0x4;
		case 4:
		case 54:
			return 0x8;
		case 5:
		case 53:
			return 0x4000;
		case 21:
			return 0x1000;
		case 22:
			return 0x2000;
		case 49:
			return 0x20;
		case 51:
			return 0x40;
		case 55:
			return 0x100;
		case 48:
			return 0x200;
		case 57:
			return 0x10;
		case 42:
			return 0x400;
		case 35:
			return 0x800;
		default:
			return 0;
		}
	}

	public static final void apply(int s) {
		synchronized (lock) {
			// A press is a bit set now that was clear in the last value seen.
			int pressed = s & ~applied;
			if (blocked && pressed != 0) {
				// presses are dropped while blocked
				state &= ~pressed;
				s &= ~pressed;
				pressed = 0;
			}
			down |= pressed;
			// Releases are recorded even while blocked.
			up |= applied & ~s;
			if (pressed != 0) {
				lastKey = pressed;
			} else if ((lastKey & s) == 0) {
				lastKey = 0;
			}
			applied = s;
		}
	}

	// once per frame, on the game thread
	public static final void poll() {
		synchronized (lock) {
			// Edges from apply are ORed with state changes, so a press and release between two
			// polls still counts once.
			framePressed = down | (state & ~statePrev);
			frameReleased = up | (statePrev & ~state);
			down = 0;
			up = 0;
			statePrev = state;
		}
	}

	public static final boolean isPressed(int mask) {
		return (framePressed & mask) != 0;
	}

	public static final boolean justPressed(int mask) {
		return (framePressed & mask) != 0;
	}

	// soft keys count only on the frame they were pressed
	public static final boolean isHeld(int mask) {
		// 0x3000 is 0x1000 | 0x2000, the masks of codes 21 and 22.
		return ((state & ~0x3000 | framePressed) & mask) != 0;
	}

	public static final boolean justReleased(int mask) {
		return (frameReleased & mask) != 0;
	}

	public static final boolean anyKeyPressed() {
		return framePressed != 0;
	}

	public static final void clear() {
		synchronized (lock) {
			state = 0;
			lastKey = 0;
			down = 0;
			up = 0;
			applied = 0;
			framePressed = 0;
			frameReleased = 0;
			statePrev = 0;
		}
	}

	public static final void reset() {
		clear();
		blocked = false;
	}
}
