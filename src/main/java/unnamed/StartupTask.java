package unnamed;

/**
 * Builds the menu layout and the billing controller at start-up. Either may fail on a missing or
 * short data file; the other is still built.
 */
public final class StartupTask {
	public StartupTask() {
		// Throwable is caught rather than Exception, so even an Error in one part still lets the
		// other be built.
		try {
			new UiLayout();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			new GameController();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
