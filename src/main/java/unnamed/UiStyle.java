package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts, line height and colours shared by the screens. Set up statically: GameCanvas's own
 * static block reads it.
 */
public final class UiStyle {
	public static Font fontDefault = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Static fields initialise in textual order, so these two must stay below fontDefault.
	 */
	public static int lineHeight = fontDefault.getHeight();
	// width of one CJK character
	public static int charWidth = fontDefault.charWidth('\u4E2D');
	// sign colour n is palette[n - 5]
	public static int[] palette = { 0xFF0000, 0x00FF00, 0x0080FF, 0xFFFF00, 0xFF8000, 0xFF00FF, 0x00FFFF, 0x808080 };
	public static String[] softKeyLabels = { "确定", "返回" };
}
