package unnamed;

public final class DebugConfig {
	public static boolean logKeys = false;
	public static boolean enabled = false;
	public static boolean showMarkers = false;
	// true skips drawing the map
	public static boolean disableMap = false;
	/**
	 * Raised by countActivation and never reset here.
	 */
	public static int actorCount;

	// prints the message when the condition fails; does not throw
	public static final void check(boolean condition, String message) {
		if (!condition) {
			System.out.println(message);
		}
	}

	/**
	 * Prints only. Execution goes on.
	 */
	public static final void error(String message) {
		System.out.println(message);
	}

	public static final void countActivation() {
		actorCount++;
	}
}
