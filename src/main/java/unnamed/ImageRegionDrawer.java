/*
 * A lazily created singleton that clamps a source rectangle to the image, then draws it with one
 * of eight Sprite transforms, chosen by index into rotationTable.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageRegionDrawer
{
	public static ImageRegionDrawer instance;
	public static final int[] rotationTable = new int[]
	{
		Sprite.TRANS_NONE,
		Sprite.TRANS_ROT270,
		Sprite.TRANS_ROT180,
		Sprite.TRANS_ROT90,
		Sprite.TRANS_MIRROR,
		Sprite.TRANS_MIRROR_ROT180,
		Sprite.TRANS_MIRROR_ROT90,
		Sprite.TRANS_MIRROR_ROT270
	};

	static
	{
		int[] transforms = new int[]
		{
			0,
			90,
			180,
			270,
			8192,
			16384,
			8282,
			8462
		};
	}

	/**
	 * 获取单例实例
	 * 采用懒加载模式
	 *
	 * @return ImageRegionDrawer实例（保证非null）
	 */
	public static final ImageRegionDrawer getInstance()
	{
		if (instance == null)
		{
			instance = new ImageRegionDrawer();
		}

		return instance;
	}

	private ImageRegionDrawer()
	{
	}

	public final void drawRegionTransformed(Graphics g, Image img, int x_src,
					 int y_src, int width, int height, int x_dest, int y_dest,
					 int anchor, int trans)
	{
		// trans must be 0 to 7; index 1 gives TRANS_ROT270.
		int transform = rotationTable[trans];
		if (x_src < 0)
		{
			x_src = 0;
		}

		if (y_src < 0)
		{
			y_src = 0;
		}

		if (x_src + width > img.getWidth())
		{
			// Width is cut to what fits: an image width of 100, x_src 90 and width 20 leave a
			// width of 10.
			width -= x_src + width - img.getWidth();
		}

		if (y_src + height > img.getHeight())
		{
			height -= y_src + height - img.getHeight();
		}

		// This replaces any caller clip with the full MapRenderer buffer area.
		g.setClip(0, 0, MapRenderer.bufferWidth, MapRenderer.bufferHeight);
		g.drawRegion(img, x_src, y_src, width, height, transform, x_dest, y_dest,
						anchor);
	}
}
