/*
 * Draws strings with a 1-bit-per-pixel bitmap font through Graphics.drawRGB. Each draw method
 * measures the text, allocates a zeroed ARGB buffer of measured width by glyphSize rows, finds
 * each character's glyph by binary search in charCodes, writes a color for each set bit, then
 * blits the buffer with alpha on, so untouched zero pixels stay transparent. Characters below 127
 * take half of glyphSize in width, and all others take the full square. drawAligned turns the
 * anchor into a top-left corner and picks one of four fill styles. charCodes, glyphData and
 * glyphSize must hold font data before any draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 自定义位图字体渲染器
 * 支持四种渲染模式：普通、描边、调色板、双色
 */
public final class BitmapFont
{
	private static short[] charCodes;         // 字符编码查找表（已排序）
	private static byte[] glyphData;          // 字形位图数据（1位/像素）
	private static int[] pixelBuffer;         // ARGB8888像素缓冲区
	public static byte glyphSize;               // 字符尺寸（正方形边长）
	public static byte glyphStride;             // 字形位图每行字节数

	/// 12色渐变调色板（用于调色板渲染模式，按字形行取色）
	public static final int[] palette = new int[]
			{
					12320512,
					11206417,
					10092322,
					8978227,
					7864132,
					6750037,
					5635942,
					4521847,
					3407752,
					2293657,
					1179562,
					65467
			};

	/**
	 * 计算字符串的渲染宽度（像素）
	 * 西文字符：基础宽度的一半（取整）
	 * 其他字符：完整基础宽度
	 *
	 * @param value 待测量字符串
	 * @return 总像素宽度
	 */
	public static final short measure(String value)
	{
		short width = 0;

		// Each char below 127 adds glyphSize >> 1 and any other adds glyphSize; with glyphSize 12,
		// "Ab" plus one CJK char gives 6 + 6 + 12 = 24, and an empty string gives 0.
		for (int i = value.length() - 1; i >= 0; --i)
		{
			if (value.charAt(i) < 127)
			{
				width = (short)(width + (glyphSize >> 1));  // 半角字符
			}
			else
			{
				width = (short)(width + glyphSize);         // 全角字符
			}
		}

		return width;
	}

	/**
	 * 根据模式自动选择渲染方式
	 *
	 * @param g 图形上下文
	 * @param text 待渲染文本
	 * @param x 锚点X坐标
	 * @param y 锚点Y坐标
	 * @param align 锚点标志（Graphics.HCENTER/RIGHT/VCENTER/BOTTOM/BASELINE）
	 * @param color1 第一颜色
	 * @param color2 第二颜色（描边和双色模式有效）
	 * @param mode 渲染模式（0=普通, 1=描边, 2=调色板, 3=双色）
	 */
	public static final void drawAligned(Graphics g, String text, int x, int y, int align, int color1, int color2, byte mode)
	{
		// With HCENTER|TOP (17), a text width of 24 and glyphSize 12, x moves left by 12 and y is
		// unchanged.
		x -= alignOffsetX(align, measure(text));
		y -= alignOffsetY(align, glyphSize);
		// A mode outside 0 to 3 draws nothing.
		switch (mode)
		{
			case 0:
				drawText(g, text, x, y, color1);
				break;
			case 1:
				drawTextOutlined(g, text, x, y, color1, color2);
				break;
			case 2:
				drawTextPalette(g, text, x, y);
				break;
			case 3:
				drawTextTwoColor(g, text, x, y, color1, color2);
		}
	}

	public static final void drawText(Graphics g, String text, int x, int y, int color)
	{
		int glyphIndex = 0;
		int row = 0;
		int col = 0;
		int offset = 0;
		int length = text.length();
		short width = measure(text);
		pixelBuffer = null;
		// A new array is zero-filled, and zero has alpha 0, so drawRGB skips every pixel that no
		// glyph bit sets.
		pixelBuffer = new int[width * glyphSize];
		// Forcing alpha keeps a color such as 0x00FF00 visible, and it turns black into
		// 0xFF000000, which differs from an empty zero pixel.
		int argb = toOpaqueColor(color);

		for (int i = 0; i < length; ++i)
		{
			char ch;
			short code = (short)(ch = text.charAt(i));
			glyphIndex = findCharIndex(code);
			int charWidth;
			// This width test must match measure(), or the characters would not fit the buffer
			// width computed above.
			if (ch < 127)
			{
				charWidth = glyphSize >> 1;
			}
			else
			{
				charWidth = glyphSize;
			}

			row = glyphSize - 1;

			while (row >= 0)
			{
				for (col = charWidth - 1; col >= 0; --col)
				{
					// Each glyph record is taken as glyphSize * 2 bytes, and rows are glyphStride
					// bytes apart. Within a byte, bits run most significant first, so column 10
					// reads byte 1 of the row with mask 128 >> 2 = 32.
					int byteIndex = glyphIndex * (glyphSize << 1)
							+ row * glyphStride + (col >> 3);
					if ((glyphData[byteIndex] & 128 >> (col & 7)) != 0)
					{
						// offset is the x where this character starts, so all characters share
						// each buffer row of width pixels side by side.
						pixelBuffer[col + row * width + offset] = argb;
					}
				}

				--row;
			}

			offset += charWidth;
		}

		// scanlength equals width because the buffer holds exactly one unpadded text line.
		drawPixels(g, pixelBuffer, 0, width, x, y, width, glyphSize, true);
	}

	public static final void drawTextTwoColor(Graphics g, String text, int x, int y, int color1, int color2)
	{
		int glyphIndex = 0;
		int row = 0;
		int col = 0;
		int offset = 0;
		int length = text.length();
		short width = measure(text);
		pixelBuffer = null;
		pixelBuffer = new int[width * glyphSize];
		int foreground = toOpaqueColor(color1);
		int background = toOpaqueColor(color2);

		for (int i = 0; i < length; ++i)
		{
			char ch;
			short code = (short)(ch = text.charAt(i));
			glyphIndex = findCharIndex(code);
			int charWidth;
			if (ch < 127)
			{
				charWidth = glyphSize >> 1;
			}
			else
			{
				charWidth = glyphSize;
			}

			row = glyphSize - 1;

			while (row >= 0)
			{
				for (col = charWidth - 1; col >= 0; --col)
				{
					int byteIndex = glyphIndex * (glyphSize << 1)
							+ row * glyphStride + (col >> 3);
					if ((glyphData[byteIndex] & 128 >> (col & 7)) != 0)
					{
						pixelBuffer[col + row * width + offset] = foreground;
					}
					else
					{
						// Clear bits get the second color, so every pixel of the text's cells is
						// opaque and the whole block covers what lies beneath.
						pixelBuffer[col + row * width + offset] = background;
					}
				}

				--row;
			}

			offset += charWidth;
		}

		drawPixels(g, pixelBuffer, 0, width, x, y, width, glyphSize, true);
	}

	public static final void drawTextOutlined(Graphics g, String text, int x, int y, int color1, int color2)
	{
		int glyphIndex = 0;
		int row = 0;
		int col = 0;
		int offset = 0;
		int length = text.length();
		short width = measure(text);
		pixelBuffer = null;
		pixelBuffer = new int[width * glyphSize];
		int foreground = toOpaqueColor(color1);
		int outline = toOpaqueColor(color2);

		for (int i = 0; i < length; ++i)
		{
			char ch;
			short code = (short)(ch = text.charAt(i));
			glyphIndex = findCharIndex(code);
			int charWidth;
			if (ch < 127)
			{
				charWidth = glyphSize >> 1;
			}
			else
			{
				charWidth = glyphSize;
			}

			row = glyphSize - 1;

			while (row >= 0)
			{
				for (col = charWidth - 1; col >= 0; --col)
				{
					int byteIndex = glyphIndex * (glyphSize << 1)
							+ row * glyphStride + (col >> 3);
					if ((glyphData[byteIndex] & 128 >> (col & 7)) != 0)
					{
						int pixel = col + row * width + offset;
						pixelBuffer[pixel] = foreground;
						// An outline goes only into a zero cell, so it never covers foreground
						// that is already written, and a later glyph pixel there overwrites it.
						// Horizontal neighbours are limited to this character's cell and vertical
						// ones to the buffer rows.
						if (col > 0 && pixelBuffer[pixel - 1] == 0)
						{
							pixelBuffer[pixel - 1] = outline;
						}

						if (col < charWidth - 1 && pixelBuffer[pixel + 1] == 0)
						{
							pixelBuffer[pixel + 1] = outline;
						}

						if (row > 0 && pixelBuffer[pixel - width] == 0)
						{
							pixelBuffer[pixel - width] = outline;
						}

						if (row < glyphSize - 1
								&& pixelBuffer[pixel + width] == 0)
						{
							pixelBuffer[pixel + width] = outline;
						}
					}
				}

				--row;
			}

			offset += charWidth;
		}

		drawPixels(g, pixelBuffer, 0, width, x, y, width, glyphSize, true);
	}

	// 将字符串按字形行取调色板颜色渲染到临时缓冲区，再绘制到图形上下文
	public static final void drawTextPalette(Graphics g, String text, int x, int y)
	{
		int glyphIndex = 0;
		int row = 0;
		int col = 0;
		int offset = 0;
		int length = text.length();
		short width = measure(text);
		pixelBuffer = null;
		pixelBuffer = new int[width * glyphSize];

		for (int i = 0; i < length; ++i)
		{
			char ch;
			short code = (short)(ch = text.charAt(i));
			glyphIndex = findCharIndex(code);
			int charWidth;
			if (ch < 127)
			{
				charWidth = glyphSize >> 1;
			}
			else
			{
				charWidth = glyphSize;
			}

			row = glyphSize - 1;

			while (row >= 0)
			{
				for (col = charWidth - 1; col >= 0; --col)
				{
					int byteIndex = glyphIndex * (glyphSize << 1)
							+ row * glyphStride + (col >> 3);
					if ((glyphData[byteIndex] & 128 >> (col & 7)) != 0)
					{
						// The color depends only on the glyph row, so text shades in bands.
						// palette has 12 entries, so this mode needs glyphSize of at most 12.
						// Palette values carry no alpha byte and get 0xFF here.
						pixelBuffer[col + row * width + offset] = toOpaqueColor(palette[row]);
					}
				}

				--row;
			}

			offset += charWidth;
		}

		drawPixels(g, pixelBuffer, 0, width, x, y, width, glyphSize, true);
	}

	/**
	 * This is a binary search over charCodes, which must be sorted ascending as signed shorts;
	 * chars from 0x8000 up turn negative after the cast. On a miss it returns the last probed
	 * index, and it returns -1 when charCodes is empty.
	 */
	private static int findCharIndex(short ch)
	{
		int low = 0;
		int high = charCodes.length - 1;
		int mid = -1;

		while (low <= high)
		{
			// Addition binds before the shift, so this computes (low + high) / 2.
			mid = low + high >> 1;
			if (charCodes[mid] == ch)
			{
				return mid;
			}

			if (charCodes[mid] > ch)
			{
				high = mid - 1;
			}
			else if (charCodes[mid] < ch)
			{
				low = mid + 1;
			}
		}

		return mid;
	}

	/**
	 * 计算水平对齐偏移量
	 *
	 * @param alignment 对齐标志（HCENTER/RIGHT）
	 * @param totalWidth 文本总宽度
	 * @return 从锚点到起始X的偏移量
	 */
	private static final int alignOffsetX(int alignment, int totalWidth)
	{
		// HCENTER is tested first, so if both HCENTER and RIGHT are set, the text is centred.
		if ((alignment & Graphics.HCENTER) != 0)
		{
			return totalWidth >> 1;
		}
		else
		{
			return (alignment & Graphics.RIGHT) != 0 ? totalWidth : 0;
		}
	}

	/**
	 * 计算垂直对齐偏移量
	 *
	 * @param alignment 对齐标志（VCENTER/BOTTOM/BASELINE）
	 * @param glyphHeight 字符高度
	 * @return 从锚点到起始Y的偏移量
	 */
	private static final int alignOffsetY(int alignment, int glyphHeight)
	{
		if ((alignment & Graphics.VCENTER) != 0)
		{
			return glyphHeight >> 1;
		}
		else if ((alignment & Graphics.BOTTOM) != 0)
		{
			return glyphHeight;
		}
		else
		{
			// BASELINE shifts by half the glyph height, the same as VCENTER. TOP or no vertical
			// flag gives 0.
			return (alignment & Graphics.BASELINE) != 0 ? (glyphHeight >> 1) : 0;
		}
	}

	// 调用底层drawRGB渲染
	public static final void drawPixels(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
	{
		g.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
	}

	/**
	 * 将RGB值转换为不透明颜色
	 * 若alpha通道为0，则显式设置alpha为FF
	 *
	 * @param color 输入颜色
	 * @return 带完整alpha的颜色值
	 */
	public static final int toOpaqueColor(int color)
	{
		// Only a zero alpha byte is replaced, so a color with partial alpha, such as 0x80FFFFFF,
		// passes through unchanged and is drawn blended.
		return (color & 0xFF000000) == 0 ? 0xFF000000 | color : color;
	}
}
