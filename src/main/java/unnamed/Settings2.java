package unnamed;

public final class Settings2 {
	public static boolean enabled;
}
