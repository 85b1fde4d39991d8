package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 文本排版引擎
 * 提供多行文本的自动换行、滚动字幕和剪切区域管理功能
 */
public final class TextLayout
{
	private static int clipX;        // 保存的剪切区域X
	private static int clipY;        // 保存的剪切区域Y
	private static int clipWidth;    // 保存的剪切区域宽度
	private static int clipHeight;   // 保存的剪切区域高度
	private static short scrollOffset = 0;
	private static String scrollText = ""; // 当前滚动的文本内容

	/**
	 * 保存当前图形剪切区域
	 *
	 * @param g 图形上下文
	 */
	public static final void saveClip(Graphics g)
	{
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	/**
	 * 恢复之前保存的剪切区域
	 *
	 * @param g 图形上下文
	 */
	public static final void restoreClip(Graphics g)
	{
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * 根据锚点计算实际绘制坐标
	 * 支持水平居中、右对齐和底部对齐
	 *
	 * @param anchorPos 区域数组 {x, y, width, height}
	 * @param anchor 对齐标志 (Graphics.HCENTER/RIGHT, BOTTOM)
	 * @param clipped true则再减去UiLayout的偏移量
	 * @return 坐标数组 {x, y}
	 */
	public static final short[] offsetPoint(short[] anchorPos, int anchor, boolean clipped)
	{
		short[] resultBuf = new short[2];
		resultBuf[0] = anchorPos[0];
		resultBuf[1] = anchorPos[1];
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			resultBuf[1] = (short)(resultBuf[1] + anchorPos[3]);
		}

		if ((anchor & Graphics.HCENTER) != 0)
		{
			resultBuf[0] = (short)(resultBuf[0] + (anchorPos[2] >> 1));
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			resultBuf[0] = (short)(resultBuf[0] + anchorPos[2]);
		}

		if (clipped)
		{
			resultBuf[0] = (short)(resultBuf[0] - UiLayout.offsetX);
			resultBuf[1] = (short)(resultBuf[1] - UiLayout.offsetY);
		}

		return resultBuf;
	}

	/**
	 * 绘制自动换行的多行文本
	 *
	 * @param g 图形上下文
	 * @param text 原始文本（使用&作为换行符）
	 * @param lineOffset 起始Y偏移量
	 * @param textX 文本框左上角X坐标
	 * @param textY  文本框左上角Y坐标
	 * @param boxWidth 文本框宽度
	 * @param boxHeight 文本框高度
	 * @param anchor 文本锚点对齐
	 * @param color 文字主色
	 * @param outlineColor 描边色
	 * @return 总渲染高度（像素）
	 */
	public static final int drawWrappedText(Graphics g, String text, int lineOffset, int textX, int textY, int boxWidth,
					 int boxHeight, int anchor, int color, int outlineColor)
	{
		String line = null;
		int lineWidth = 0;
		int drawX = textX;
		int lineY = textY;
		int maxLineWidth = boxWidth;
		int endY = textY;
		int lineHeight = 0;
		int lineStart = 0;

		for (int i = 0; i < text.length(); ++i)
		{
			lineWidth += g.getFont().charWidth(text.charAt(i));
			// '&' ends a line and is not drawn. Its width is still added, but then reset.
			if (text.charAt(i) == '&')
			{
				line = text.substring(lineStart, i - 1 + 1);
				lineStart = i + 1;
				lineWidth = 0;
			}
			else if (lineWidth > maxLineWidth && i > lineStart)
			{
				// The char that overflowed is stepped back so it starts the next line. A char
				// wider than the box at a line start stays on that line alone.
				--i;
				line = text.substring(lineStart, i + 1);
				lineWidth = 0;
				lineStart = i + 1;
			}
			else if (i == text.length() - 1)
			{
				line = text.substring(lineStart, i + 1);
				lineWidth = 0;
			}

			if (line != null)
			{
				saveClip(g);
				g.setClip(textX, textY, boxWidth, boxHeight);
				lineHeight = g.getFont().getHeight();
				// Only anchors 17 (HCENTER|TOP), 20 (LEFT|TOP) and 33 (HCENTER|BOTTOM) draw. Any
				// other anchor still advances the line.
				switch (anchor)
				{
					case 17:
						drawX = textX + (boxWidth >> 1);
						TextRenderer.drawStringWithOutline(g, line, drawX, lineY + lineOffset, anchor, color,
										outlineColor);
						break;
					case 20:
						TextRenderer.drawStringWithOutline(g, line, drawX, lineY + lineOffset, anchor, color,
										outlineColor);
						break;
					case 33:
						drawX = textX + (boxWidth >> 1);
						TextRenderer.drawStringWithOutline(g, line, drawX, lineY + lineOffset + g.getFont().getHeight(), anchor,
										color, outlineColor);
				}

				// The line pitch is the font height plus 1 pixel, and the returned height is the
				// sum of those pitches.
				endY = lineY += (lineHeight + 1);
				line = null;
				restoreClip(g);
			}
		}

		return endY - textY;
	}

	/**
	 * 绘制横向滚动字幕
	 *
	 * @param g 图形上下文
	 * @param text 待滚动文本
	 * @param rect 滚动区域矩形 {x, y, width, height}
	 * @param color 文字主色
	 * @param outlineColor 描边色
	 */
	public static final void drawScrollingText(Graphics g, String text, Rect rect, int color, int outlineColor)
	{
		// The check is by reference, so an empty string built elsewhere passes it.
		if (text != null && text != "")
		{
			if (!scrollText.equals(text))
			{
				// It starts a box width to the right and moves 2px per call. Once the whole string
				// has passed, it restarts.
				scrollOffset = (short) - rect.width;
				scrollText = text;
			}

			saveClip(g);
			g.setClip(rect.x, rect.y, rect.width - 3, rect.height);
			TextRenderer.drawStringWithOutline(g, text, rect.x - scrollOffset, rect.y + (rect.height >> 1), 20, color,
							outlineColor);
			scrollOffset += 2;
			if (scrollOffset > g.getFont().stringWidth(text))
			{
				scrollOffset = (short) - rect.width;
			}

			restoreClip(g);
		}
	}
}
