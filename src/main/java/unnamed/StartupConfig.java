package unnamed;

/**
 * load does nothing, so where it is called during start-up does not matter.
 */
public final class StartupConfig {
	// nothing to load: the sounds are opened when they are played
	public static final void load() {
	}
}
