/*
 * Holds one map's grid layers and its two tile sets, plus a static bitmask of which sprite frames
 * in tiles are resident across map loads. load walks a resource of nested offset tables (header,
 * maps, tile sets, alternate sets, then one frame block per sprite), skipping to the chosen entry
 * of each. Frames that neither set names any more are released, newly named ones are read, and
 * shared ones stay loaded. getTile and setTile then work on the layers that load filled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class TileMap
{
	public int pixelWidth;
	public int pixelHeight;
	public int cols;
	public int rows;
	public int defaultLayer = 3;
	public byte[] typeLayer;
	public byte[] paramLayer;
	public byte[] tileIds;

	private static TileMap instance;
	public static SpriteFrame[] tiles;
	public static long[] dirtyFlags; // 已加载瓦片资源的位掩码
	public byte tileCount;
	public short[] tileIndices;
	public short[][] tileRuns;
	public byte[] blockDataA;
	public byte[] blockDataB;
	public byte altCount;
	public short[] altIndices;
	public short[][] altRuns;
	public byte[] blockDataC;
	public byte[] blockDataD;
	public static byte unitWidth;
	public static byte unitHeight;

	/**
	 * Holds the attribute bits (cell & 240) of the last in-range cell that getTile read.
	 */
	public static int lastAttribute;

	private TileMap()
	{
	}

	/**
	 * 获取TileMap单例实例
	 *
	 * @return 唯一实例
	 */
	public static final TileMap getInstance()
	{
		if (instance == null)
		{
			instance = new TileMap();
		}

		return instance;
	}

	/**
	 * 从资源流加载地图数据
	 * 通过偏移表定位各数据段；比较位掩码，只加载新需要的瓦片资源并释放不再需要的资源
	 *
	 * @param mapIndex 地图在索引表中的序号
	 * @param mapPath 地图资源所在的JAR包路径
	 */
	public final void load(int mapIndex, String mapPath)
	{
		try
		{
			if (dirtyFlags == null)
			{
				// There is one bit per sprite, so a spriteCount of 130 needs 130 / 64 + 1 = 3
				// words.
				dirtyFlags = new long[GameData.spriteCount / 64 + 1];
			}

			long[] requiredFlags = new long[dirtyFlags.length];
			long[] removedFlags = new long[dirtyFlags.length];
			long[] addedFlags = new long[dirtyFlags.length];
			InputStream input = "".getClass().getResourceAsStream(mapPath);
			DataInputStream stream = new DataInputStream(input);
			int count = stream.readByte();
			int[] headerOffsets = new int[count + 1];

			for (int i = 0; i < headerOffsets.length; ++i)
			{
				headerOffsets[i] = stream.readInt();
			}

			byte mapCount = stream.readByte();
			int[] mapOffsets = new int[mapCount + 1];

			for (int i = 0; i < mapOffsets.length; ++i)
			{
				mapOffsets[i] = stream.readInt();
			}

			// Offsets count from the end of their table, and the last entry marks the section end.
			// The skip after the record jumps from the next offset to that mark, so each record
			// must be exactly as long as the gap between its offsets.
			stream.skip((long)mapOffsets[mapIndex]);
			// Only the low byte is kept, so a map has at most 255 cells per side.
			cols = stream.readShort() & 255;
			rows = stream.readShort() & 255;
			unitWidth = stream.readByte();
			unitHeight = stream.readByte();
			pixelWidth = (short)(cols * unitWidth);
			pixelHeight = (short)(rows * unitHeight);
			byte tileSetIndex = stream.readByte();
			byte altSetIndex = stream.readByte();
			// The three layers follow one another, each cols * rows bytes in row-major order,
			// matching the index cols * row + col.
			typeLayer = new byte[cols * rows];
			stream.read(typeLayer);
			paramLayer = new byte[cols * rows];
			stream.read(paramLayer);
			tileIds = new byte[cols * rows];
			stream.read(tileIds);
			this.convertTileIds();
			stream.skip((long)(mapOffsets[mapCount] - mapOffsets[mapIndex + 1]));
			count = stream.readByte() & 255;
			int[] tileSetOffsets = new int[count + 1];

			for (int i = 0; i < tileSetOffsets.length; ++i)
			{
				tileSetOffsets[i] = stream.readInt();
			}

			stream.skip((long)tileSetOffsets[tileSetIndex]);
			tileCount = stream.readByte();
			tileIndices = new short[tileCount];
			tileRuns = new short[tileCount][];

			for (int i = 0; i < tileCount; ++i)
			{
				tileIndices[i] = stream.readShort();
				// Sprite index 70 sets bit 6 of word 1.
				requiredFlags[tileIndices[i] / 64] |= 1L << tileIndices[i] % 64;
			}

			for (int i = 0; i < tileCount; ++i)
			{
				short runLength = stream.readShort();
				tileRuns[i] = new short[runLength];

				for (int j = 0; j < runLength; ++j)
				{
					tileRuns[i][j] = stream.readShort();
				}
			}

			// The stored count is in pairs, so a count byte of 5 reads 10 bytes.
			blockDataA = new byte[(stream.readByte() & 255) << 1];
			stream.read(blockDataA);
			blockDataB = new byte[(stream.readByte() & 255) << 1];
			stream.read(blockDataB);
			stream.skip((long)(tileSetOffsets[count] - tileSetOffsets[tileSetIndex + 1]));
			count = stream.readByte() & 255;
			int[] altSetOffsets = new int[count + 1];

			for (int i = 0; i < altSetOffsets.length; ++i)
			{
				altSetOffsets[i] = stream.readInt();
			}

			stream.skip((long)altSetOffsets[altSetIndex]);
			altCount = stream.readByte();
			altIndices = new short[altCount];
			altRuns = new short[altCount][];

			for (int i = 0; i < altCount; ++i)
			{
				altIndices[i] = stream.readShort();
				requiredFlags[altIndices[i] / 64] |= 1L << altIndices[i] % 64;
			}

			for (int i = 0; i < altCount; ++i)
			{
				short runLength = stream.readShort();
				altRuns[i] = new short[runLength];

				for (int j = 0; j < runLength; ++j)
				{
					altRuns[i][j] = stream.readShort();
				}
			}

			blockDataC = new byte[(stream.readByte() & 255) << 1];
			stream.read(blockDataC);
			blockDataD = new byte[(stream.readByte() & 255) << 1];
			stream.read(blockDataD);
			stream.skip((long)(altSetOffsets[count] - altSetOffsets[altSetIndex + 1]));
			int[] tileOffsets = new int[GameData.spriteCount + 1];

			for (int i = 0; i < tileOffsets.length; ++i)
			{
				tileOffsets[i] = stream.readInt();
			}

			for (int i = 0; i < dirtyFlags.length; ++i)
			{
				// removed holds loaded but unneeded bits, and added holds needed but unloaded
				// bits. After both updates, dirtyFlags equals requiredFlags.
				removedFlags[i] = (dirtyFlags[i] ^ requiredFlags[i]) & dirtyFlags[i];
				addedFlags[i] = (dirtyFlags[i] ^ requiredFlags[i]) & requiredFlags[i];
				dirtyFlags[i] |= addedFlags[i];
				dirtyFlags[i] &= ~removedFlags[i];
			}

			for (int i = 0; i < GameData.spriteCount; ++i)
			{
				if ((removedFlags[i / 64] & 1L << i % 64) != 0L)
				{
					tiles[i].release();
				}
			}

			// Loads go in index order because the frame blocks follow one another in the stream,
			// and each unneeded block is skipped by its length from tileOffsets.
			for (int i = 0; i < GameData.spriteCount; ++i)
			{
				if ((addedFlags[i / 64] & 1L << i % 64) != 0L)
				{
					// tiles is not created here, so it must already have spriteCount entries. A
					// frame is prepared now only when GameCanvas.isLoaded is set.
					tiles[i] = SpriteFrame.load(stream);
					if (GameCanvas.isLoaded)
					{
						tiles[i].prepare(true);
					}
				}
				else
				{
					stream.skip((long)(tileOffsets[i + 1] - tileOffsets[i]));
				}
			}

			stream.close();
		}
		catch (Exception e)
        {
            // A failure is printed and dropped, and any fields assigned before it keep their new
            // values.
            e.printStackTrace();
        }
	}

	/**
	 * 转换地图瓦片ID
	 */
	public final void convertTileIds()
	{
		// Ids 17 to 22 become negative bytes with the high bit set, which getTile splits into
		// attribute 0x80 and a low id: 20 becomes -122 (0x86), read as id 6. Ids 10 and 12 swap,
		// 15 becomes 1, and 14 becomes 17. No result of the first chain is a key of the second, so
		// no cell is remapped twice.
		for (int i = 0; i < tileIds.length; ++i)
		{
			if (tileIds[i] == 6)
			{
				tileIds[i] = 6;
			}
			else if (tileIds[i] == 5)
			{
				tileIds[i] = 5;
			}
			else if (tileIds[i] == 4)
			{
				tileIds[i] = 4;
			}
			else if (tileIds[i] == 20)
			{
				tileIds[i] = -122;
			}
			else if (tileIds[i] == 21)
			{
				tileIds[i] = -123;
			}
			else if (tileIds[i] == 22)
			{
				tileIds[i] = -124;
			}

			if (tileIds[i] == 9)
			{
				tileIds[i] = 9;
			}
			else if (tileIds[i] == 8)
			{
				tileIds[i] = 8;
			}
			else if (tileIds[i] == 17)
			{
				tileIds[i] = -119;
			}
			else if (tileIds[i] == 18)
			{
				tileIds[i] = -120;
			}
			else if (tileIds[i] == 10)
			{
				tileIds[i] = 12;
			}
			else if (tileIds[i] == 19)
			{
				tileIds[i] = -116;
			}
			else if (tileIds[i] == 0)
			{
				tileIds[i] = 0;
			}
			else if (tileIds[i] == 12)
			{
				tileIds[i] = 10;
			}
			else if (tileIds[i] == 15)
			{
				tileIds[i] = 1;
			}
			else if (tileIds[i] == 7)
			{
				tileIds[i] = 7;
			}
			else if (tileIds[i] == 14)
			{
				tileIds[i] = 17;
			}
			else if (tileIds[i] == 13)
			{
				tileIds[i] = 13;
			}
		}
	}

	public final void clear(boolean clearTiles)
	{
		cols = 0;
		rows = 0;
		typeLayer = null;
		paramLayer = null;
		tileIds = null;
		tileIndices = null;
		blockDataA = null;
		blockDataB = null;
		tileCount = 0;
		altIndices = null;
		blockDataC = null;
		blockDataD = null;
		altCount = 0;
		// Dropping dirtyFlags makes the next load rebuild the mask and read every frame that its
		// sets need.
		if (clearTiles)
		{
			for (int i = 0; i < tiles.length; ++i)
			{
				if (tiles[i] != null)
				{
					tiles[i].release();
					tiles[i] = null;
				}
			}

			dirtyFlags = null;
		}

		System.gc();
	}

	public final int getTile(int col, int row)
	{
		if (col >= 0 && col < cols && row >= 0 && row < rows)
		{
			// The byte is sign-extended. For example, -122 gives attribute 0x80 and id 6, while 17
			// gives attribute 0x10 and id 17, since bit 4 is in both masks.
			int cell = tileIds[cols * row + col];
			lastAttribute = cell & 240;
			return cell & 127;
		}
		else
		{
			// Outside the grid, a loaded map reports 15 and an unloaded one reports 0.
			return tileIds == null ? 0 : 15;
		}
	}

	public final boolean setTile(int layer, int col, int row, int tileId)
	{
		// Layer 2 is tileIds, 0 is typeLayer and 1 is paramLayer; any other layer compares against
		// 0 and writes nothing. col and row must lie inside the grid.
		int index = row * cols + col;
		byte current = 0;
		if (layer == 2)
		{
			current = tileIds[index];
		}
		else if (layer == 0)
		{
			current = typeLayer[index];
		}
		else if (layer == 1)
		{
			current = paramLayer[index];
		}

		// The stored byte is sign-extended, so stored -122 matches tileId -122 but not 134.
		if (current == tileId)
		{
			return false;
		}
		else
		{
			if (layer == 2)
			{
				tileIds[index] = (byte)tileId;
			}
			else if (layer == 0)
			{
				typeLayer[index] = (byte)tileId;
			}
			else if (layer == 1)
			{
				paramLayer[index] = (byte)tileId;
			}

			if (!Settings.enabled)
			{
				return true;
			}
			else
			{
				return true;
			}
		}
	}
}
