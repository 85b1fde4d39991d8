package unnamed;

// sound on/off, chosen in the menus; not saved
public class Settings {
	/**
	 * Sound starts off on every launch; only the menus change it at run time.
	 */
	public static boolean soundOn = false;
	public static boolean enabled;
}
