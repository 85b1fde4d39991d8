/*
 * Draws a tile map into a 240x320 view. A wrap-around back buffer of 256x352 pixels caches
 * rendered tiles: updateViewport works out which 16-pixel tile columns and rows have scrolled into
 * view and redraws only those, and paint copies the buffer to the screen in up to four clipped
 * pieces where the view crosses the buffer's wrap edges. In scaled mode scroll positions are
 * remapped onto a different virtual size and the second layer is drawn straight to the screen each
 * frame. The renderer also builds and slides in a one-pixel-per-tile minimap with actor markers,
 * and has debug overlays for tile types. initBuffer must run before drawing, and every constructor
 * call replaces the static map reference.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {
    public static TileMap mapData;

    /**
     * Back-buffer size in pixels, set by initBuffer. Tile positions wrap modulo these values, so
     * the buffer holds 256/16 = 16 columns and 352/16 = 22 rows, exactly the window updateViewport
     * keeps.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    public static Image bufferImage;
    public static Graphics bufferGraphics;

    /**
     * Tile range last written into the back buffer; updateViewport compares the new range against
     * it so only newly exposed strips are redrawn.
     */
    public static int lastTileX1;
    public static int lastTileX2;
    public static int lastTileY1;
    public static int lastTileY2;

    public static boolean drawLayers;
    /**
     * When set, scroll is remapped onto scaledWidth by scaledHeight, the second layer is left out
     * of the back buffer and paint draws it directly over the copied image.
     */
    public static boolean scaled;
    public static int scaledWidth;
    public static int scaledHeight;
    /**
     * Width and height pairs, read at 2*scaleIndex and 2*scaleIndex+1 by applyScale; the table
     * holds 22 pairs.
     */
    public static short[] scaleTable = {
            464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464,
            320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320,
            464, 320, 464, 320, 464, 320
    };
    public static short[] sizeTable = {
            208, 208, 320, 288, 288, 288, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 208, 208,
            208, 208, 320
    };

    public static int viewRows;
    public static int viewCols;
    /**
     * Layer numbers drawTiles uses to choose the source: typeLayer, paramLayer, or getTile.
     */
    public static byte firstLayerId = 0;
    public static byte secondLayerId = 1;
    public static byte dynamicLayerId = 2;

    /**
     * When false, paint skips the back buffer and draws both layers tile by tile every frame.
     */
    public static boolean smoothScroll = true;

    /**
     * Visible extent in tiles, set by updateViewSize and capped at 60 columns by 40 rows.
     */
    public short visibleWidthTiles;
    public short visibleHeightTiles;

    private Image arrowImage;
    public static int minimapX = 240;
    public static int minimapY = 0;
    /**
     * Pixels the minimap moves left per frame while sliding toward its target.
     */
    private int minimapStep;

    /**
     * Stack of actor slot ids pushed by addMarker and popped, newest first, by drawMinimap;
     * pendingMarkerCount is the top index and -1 means empty, so at most 30 entries fit.
     */
    private int[] pendingMarkerIds;
    public int pendingMarkerCount;

    /**
     * Built by buildMinimapImage from the current map and shared by all instances.
     */
    private static Image minimapImage = null;

    public MapRenderer(TileMap tileMap) {
        visibleWidthTiles = 0;
        visibleHeightTiles = 0;
        minimapStep = 20;
        pendingMarkerIds = new int[30];
        pendingMarkerCount = -1;
        mapData = tileMap;
    }

    /**
     * Scaling applies only if canvas flag 2 or 4 is set; otherwise the index is ignored and scaled
     * is cleared. Index n reads entries 2n and 2n+1, so valid indices are 0 to 21.
     */
    public static final void applyScale(int scaleIndex) {
        if (GameCanvas.hasFlag((byte) 2) || GameCanvas.hasFlag((byte) 4)) {
            scaled = true;
            scaledWidth = scaleTable[2 * scaleIndex];
            scaledHeight = scaleTable[2 * scaleIndex + 1];
        } else {
            scaled = false;
        }
    }

    /**
     * Must run before updateViewport or paint, which both use the buffer and its graphics.
     * drawLayerTiles covers viewRows+1 rows and viewCols+1 columns: 21 rows of 16 is 336 pixels
     * and 16 columns is 256, enough to fill 320 by 240 when the scroll is not a multiple of 16.
     */
    public static final void initBuffer() {
        bufferWidth = 256;
        bufferHeight = 352;
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
        viewRows = 20;
        viewCols = 15;
    }

    public final void updateViewport(int scrollX, int scrollY, boolean redraw) {
        if (DebugConfig.disableMap) return;

        int originScrollX = scrollX;
        int originScrollY = scrollY;
        if (scaled) {
            // The scroll is mapped linearly from the map's scroll range onto the scaled one; e.g.
            // scaledWidth 464 and a 720-pixel map turn scrollX 240 into 240*224/480 = 112.
            originScrollX = (scrollX * (scaledWidth - 240)) / (mapData.pixelWidth - 240);
            originScrollY = (scrollY * (scaledHeight - 320)) / ((mapData.pixelHeight + 1) - 320);
        }

        // The window spans 16 tile columns and 22 rows (tileY2 is tileY1 + 21), matching the back
        // buffer, so no two tiles in the window share a buffer slot.
        int tileX1 = originScrollX / 16;
        int tileX2 = tileX1 + 15;
        int tileY1 = originScrollY / 16;
        int tileY2 = tileY1 + 20 + 1;

        // A full redraw paints the whole window and records it, so both strip checks below then
        // find nothing to draw.
        if (redraw) {
            drawTiles(tileX1, tileY1, tileX2, tileY2);

            lastTileX1 = tileX1;
            lastTileY1 = tileY1;
            lastTileX2 = tileX2;
            lastTileY2 = tileY2;
        }

        if (lastTileX1 != tileX1 || lastTileX2 != tileX2) {
            int left = 0;
            int right = 0;

            // Scrolling right draws only the columns past the old right edge, scrolling left draws
            // from the new left edge up to the old one. E.g. moving from columns 3..18 to 5..20
            // draws 19..20 over all new rows.
            if (lastTileX1 < tileX1) {
                left = lastTileX2 + 1;
                right = tileX2;
            } else {
                left = tileX1;
                right = lastTileX1 - 1;
            }

            drawTiles(left, tileY1, right, tileY2);

            lastTileX1 = tileX1;
            lastTileX2 = tileX2;
        }

        // Rows follow the same rule. The column strip above already covered the new rows, so this
        // pass draws whole new rows across the new column range.
        if (lastTileY1 != tileY1 || lastTileY2 != tileY2) {
            int top = 0;
            int bottom = 0;

            if (lastTileY1 < tileY1) {
                top = lastTileY2 + 1;
                bottom = tileY2;
            } else {
                top = tileY1;
                bottom = lastTileY1 - 1;
            }

            drawTiles(tileX1, top, tileX2, bottom);

            lastTileY1 = tileY1;
            lastTileY2 = tileY2;
        }
    }

    /**
     * Clamps the tile rectangle to the map, then draws each tile at its position modulo the buffer
     * size, so the buffer wraps in both directions. Layers 0 up to mapData.defaultLayer are drawn
     * in order, each over the one before, at top-left anchor 20.
     */
    public final void drawTiles(int startTileX, int startTileY, int endTileX, int endTileY) {
        int frameEntry = 0;
        int index = 0;

        if (startTileX < 0) {
            startTileX = 0;
        }

        if (startTileY < 0) {
            startTileY = 0;
        }

        if (endTileX >= mapData.cols) {
            endTileX = mapData.cols - 1;
        }

        if (endTileY >= mapData.rows) {
            endTileY = mapData.rows - 1;
        }

        int drawY = startTileY * 16;
        // The first row wraps into the buffer; e.g. tile row 25 starts at 400 % 352 = 48.
        drawY %= bufferHeight;

        for (int tileY = startTileY; tileY <= endTileY; tileY++) {
            int drawX = startTileX * 16;
            drawX %= bufferWidth;

            for (int tileX = startTileX; tileX <= endTileX; tileX++) {
                for (int layer = 0; layer < mapData.defaultLayer; layer++) {
                    int tileIndex = mapData.cols * tileY + tileX;

                    // 判断当前绘制层是否为第一层
                    if (layer == firstLayerId) {
                        index = mapData.typeLayer[tileIndex];

                        // Layer bytes are signed, so values below -1 are read back as 0..255 and
                        // only -1 means empty; e.g. byte -56 becomes block 200.
                        if (index < -1) {
                            index &= 0xff;
                        }
                    } else if (layer == secondLayerId) {
                        index = mapData.paramLayer[tileIndex];

                        if (index < -1) {
                            index &= 0xff;
                        }
                    } else if (layer == dynamicLayerId) {
                        index = mapData.getTile(tileX, tileY);
                    }

                    if (index >= 0) {
                        if (layer == 0) {
                            // Two-step lookup: blockDataB holds a frame entry and a transform per
                            // block, and the frame entry then indexes an image id and frame number
                            // in blockDataA. E.g. block 3 reads blockDataB[6] and [7].
                            frameEntry = mapData.blockDataB[index << 1] & 0xff;
                            byte transform = mapData.blockDataB[(index << 1) + 1];

                            index = frameEntry << 1;
                            byte imageId = mapData.blockDataA[index++];
                            int targetIdx = mapData.blockDataA[index] & 0xff;

                            TileMap.tiles[imageId].drawFrame(bufferGraphics, targetIdx, drawX, drawY, 20, transform);
                        } else if (layer == 1) {
                            // In scaled mode this layer stays out of the buffer; paint draws it
                            // directly through drawLayerTiles.
                            if (!scaled) {
                                frameEntry = mapData.blockDataD[index << 1] & 0xff;
                                byte transform = mapData.blockDataD[(index << 1) + 1];

                                index = frameEntry << 1;
                                byte imageId = mapData.blockDataC[index++];
                                int targetIdx = mapData.blockDataC[index] & 0xff;

                                TileMap.tiles[imageId].drawFrame(bufferGraphics, targetIdx, drawX, drawY, 20, transform);
                            }
                        } else {
                            // The getTile layer is drawn only as debug squares when showMarkers is
                            // on.
                            if (layer == 2) {
                                if (DebugConfig.showMarkers) {
                                    drawTileMarker(index, drawX, drawY, tileY);
                                }
                            }
                        }
                    } else {
                        // An empty base-layer tile is filled black so pixels left in this buffer
                        // slot from an earlier wrap don't show through.
                        if (layer == 0) {
                            bufferGraphics.setColor(0);
                            bufferGraphics.setClip(drawX, drawY, 16, 16);
                            bufferGraphics.fillRect(drawX, drawY, 16, 16);
                        }
                    }
                }

                // Wraps back to the buffer's left edge; e.g. after the tile at 240 the next one
                // goes to 256 - 256 = 0.
                drawX += 16;
                if (drawX >= bufferWidth) {
                    drawX -= bufferWidth;
                }
            }

            drawY += 16;
            if (drawY >= bufferHeight) {
                drawY -= bufferHeight;
            }
        }
    }

    /**
     * Debug fill of a 15x15 square whose colour depends on the tile type, with the row number
     * written on types 3 and 10; unknown types draw nothing. The clip is widened to the whole
     * buffer first because drawTiles may have narrowed it for an empty tile.
     */
    public final void drawTileMarker(int type, int px, int py, int tileY) {
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        switch (type) {
            case 0x01: {
                bufferGraphics.setColor(0x123456);
                bufferGraphics.fillRect(px, py, 15, 15);
                break;
            }
            case 0x03: {
                bufferGraphics.setColor(0x0000FF);
                bufferGraphics.fillRect(px, py, 15, 15);

                bufferGraphics.setColor(0);
                bufferGraphics.drawString(String.valueOf(tileY), px, py, 20);
                break;
            }
            case 0x04:
            case 0x05:
            case 0x06: {
                bufferGraphics.setColor(0x000123);
                bufferGraphics.fillRect(px, py, 15, 15);
                break;
            }
            case 0x08:
            case 0x09: {
                bufferGraphics.setColor(0xFF0E06);
                bufferGraphics.fillRect(px, py, 15, 15);
                break;
            }
            case 0x0A: {
                bufferGraphics.setColor(0x00FF00);
                bufferGraphics.fillRect(px, py, 15, 15);

                bufferGraphics.setColor(0);
                bufferGraphics.drawString(String.valueOf(tileY), px, py, 20);
                break;
            }
            case 0x0C: {
                bufferGraphics.setColor(0xFFFF06);
                bufferGraphics.fillRect(px, py, 15, 15);
                break;
            }
            case 17: {
                bufferGraphics.setColor(0x0000FF);
                bufferGraphics.fillRect(px, py, 15, 15);
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void paint(Graphics graphics, int scrollX, int scrollY) {
        // With the map disabled, a grey screen plus the tile-type labels replace the map.
        if (DebugConfig.disableMap) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0x9F9F9F);
            graphics.fillRect(0, 0, 240, 320);
            drawObjectLabels(scrollX, scrollY, graphics);
            return;
        }

        int right = 0;
        int bottom = 0;
        int clipX = 0;
        int clipY = 0;
        int bx = scrollX;
        int by = scrollY;

        // bx and by are the scroll in buffer space; clipX and clipY mark where the view's left and
        // top edges fall after wrapping, and right and bottom mark its right and bottom edges.
        // E.g. scrollX 300 gives clipX 44 and right 540 % 256 = 28.
        if (scaled) {
            bx = (scrollX * (scaledWidth - 240)) / (mapData.pixelWidth - 240);
            by = (scrollY * (scaledHeight - 320)) / (mapData.pixelHeight - 320);

            clipX = bx % bufferWidth;
            right = (bx + 240) % bufferWidth;
        } else {
            clipX = scrollX % bufferWidth;
            right = (scrollX + 240) % bufferWidth;
        }

        if (scaled) {
            // Once by reaches the end of the scaled range, clipY is pinned there and bottom stays
            // 0.
            if (by >= (scaledHeight - 320)) {
                clipY = scaledHeight - 320;
            } else {
                clipY = by;
                bottom = (by + 320) % bufferHeight;
            }
        } else {
            clipY = by % bufferHeight;

            bottom = (by + 320) % bufferHeight;
        }

        if (drawLayers) {
            // Non-smooth mode draws every visible tile directly, offset by the scroll's remainder
            // within a tile.
            if (!smoothScroll) {
                int niScrollY = scrollY;

                short startScrollY = (short) (niScrollY / 16);
                short startScrollX = (short) (scrollX / 16);
                byte offsetY = (byte) (niScrollY % 16);
                byte offsetX = (byte) (scrollX % 16);

                drawLayerTiles(graphics, startScrollX, startScrollY, offsetX, offsetY);
            } else {
                // the back buffer wraps around, so the view may need up to four pieces
                if (right > clipX) {
                    // right > clipX means the view does not cross the buffer's right edge, and
                    // bottom > clipY the same for the bottom edge. Each crossing splits that axis
                    // in two, with the second piece taken from the buffer's start.
                    if (bottom > clipY) {
                        drawImageRegion(graphics, clipX, clipY, 240, 320, 0, 0);
                    } else {
                        // Top piece from clipY to the buffer's end, then the rest from buffer row
                        // 0; e.g. clipY 200 gives bottom 520 % 352 = 168, so 152 rows then 168.
                        drawImageRegion(graphics, clipX, clipY, 240, 320 - bottom, 0, 0);

                        drawImageRegion(graphics, clipX, 0, 240, bottom, 0, 320 - bottom);
                    }
                } else {
                    if (bottom > clipY) {
                        drawImageRegion(graphics, clipX, clipY, 240 - right, 320, 0, 0);
                        drawImageRegion(graphics, 0, clipY, right, 320, 240 - right, 0);
                    } else {
                        drawImageRegion(graphics, clipX, clipY, 240 - right, 320 - bottom, 0, 0);

                        drawImageRegion(graphics, clipX, 0, 240 - right, bottom, 0, 320 - bottom);

                        drawImageRegion(graphics, 0, clipY, right, 320 - bottom, 240 - right, 0);

                        drawImageRegion(graphics, 0, 0, right, bottom, 240 - right, 320 - bottom);
                    }
                }
            }

            // In scaled mode the second layer, left out of the buffer, is drawn over the copied
            // image using the unscaled scroll.
            if (scaled) {
                if (drawLayers) {
                    short startScrollY = (short) (scrollY / 16);
                    short startScrollX = (short) (scrollX / 16);
                    byte offsetY = (byte) (scrollY % 16);
                    byte offsetX = (byte) (scrollX % 16);

                    drawLayerTiles(graphics, startScrollX, startScrollY, offsetX, offsetY);
                }
            }
        }
    }

    /**
     * Draws the type and param layers straight to graphics, skipping tiles left of or above the
     * map and stopping at its right or bottom edge. The type layer is skipped in scaled mode,
     * where the copied back buffer already shows it. Tiles use the same two-step block lookup as
     * drawTiles.
     */
    private void drawLayerTiles(Graphics graphics, int startX, int startY, int offsetX, int offsetY) {
        int index;

        int startRow = startY;
        int endRow = startY + viewRows;
        int startCol = startX;
        int endCol = startX + viewCols;

        for (int y = startRow; y <= endRow; y++) {
            if (y < 0) {
                continue;
            }

            if (y >= mapData.rows) {
                break;
            }

            for (int x = startCol; x <= endCol; x++) {
                if (x < 0) {
                    continue;
                }

                if (x >= mapData.cols) {
                    break;
                }

                // 计算绘制坐标
                int px = (x - startX) * TileMap.unitWidth - offsetX;
                int py = (y - startY) * TileMap.unitHeight - offsetY;

                index = mapData.typeLayer[y * mapData.cols + x];

                // Any value other than -1 is masked to 0..255, so e.g. -2 becomes block 254
                // instead of counting as empty.
                if (index != -1) {
                    index &= 0xff;
                }

                if (!scaled) {
                    byte imageId;

                    if (index > -1) {
                        int frameEntry = mapData.blockDataB[index << 1] & 0xff;
                        byte transform = mapData.blockDataB[(index << 1) + 1];

                        int num = frameEntry << 1;
                        imageId = mapData.blockDataA[num++];
                        int idx = mapData.blockDataA[num] & 0xff;

                        TileMap.tiles[imageId].drawFrame(graphics, idx, px, py, 20, transform);
                    }
                }

                index = mapData.paramLayer[y * mapData.cols + x];
                if (index != -1) {
                    index &= 0xff;
                }

                if (index > -1) {
                    int frameEntry = mapData.blockDataD[index << 1] & 0xff;
                    byte transform = mapData.blockDataD[(index << 1) + 1];

                    int num = frameEntry << 1;
                    byte imageId = mapData.blockDataC[num++];
                    int targetIdx = mapData.blockDataC[num] & 0xff;

                    TileMap.tiles[imageId].drawFrame(graphics, targetIdx, px, py, 20, transform);
                }
            }
        }
    }

    /**
     * Copies the region at sx,sy of the back buffer to dstX,dstY by clipping to the destination
     * and offsetting the whole buffer image, so only the clipped part appears. The clip is left
     * set to that rectangle.
     */
    public static final void drawImageRegion(Graphics graphics, int sx, int sy, int width, int height, int dstX, int dstY) {
        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(bufferImage, dstX - sx, dstY - sy, 20);
    }

    /**
     * Rebuilds the minimap image for the current map, then caps the visible extent at 40 rows and
     * 60 columns or the map's size if smaller.
     */
    public final void updateViewSize() {
        buildMinimapImage();
        short numRows = (short) 40;
        if (numRows > mapData.rows) {
            numRows = (short) mapData.rows;
        }

        visibleHeightTiles = numRows;
        short numCols = (short) 60;

        if (numCols > mapData.cols) {
            numCols = (short) mapData.cols;
        }

        visibleWidthTiles = numCols;
    }

    public final void drawMinimap(Graphics graphics) {
        // The targets centre the minimap, one pixel per tile, on a 240x320 screen; e.g. a
        // 100-column map targets X 120 - 50 = 70.
        int minimapTargetX = 120 - (mapData.cols >> 1);
        int minimapTargetY = 160 - (mapData.rows >> 1);
        int currentX = minimapX;
        int currentY = minimapY;

        graphics.drawImage(minimapImage, currentX, currentY, 20);

        if (GameCanvas.hero.color != -1) {
            // posX >> 8 gives pixels and >> 4 turns them into tiles, matching one minimap pixel
            // per tile; the 2x4 marker is raised 3 pixels. A colour of -1 hides the hero.
            int heroX = ((GameCanvas.hero.posX >> 8) >> 4) + currentX;
            int heroY = ((GameCanvas.hero.posY >> 8) >> 4) + currentY;
            heroY -= 3;

            graphics.setColor(GameCanvas.hero.color);
            graphics.fillRect(heroX, heroY, 2, 4);
        }

        // 开始绘制场景对象的map图标
        while (pendingMarkerCount >= 0
                && GameCanvas.actorIndex[pendingMarkerIds[pendingMarkerCount]] >= 0) {
            // Markers are popped from the top of the stack; the loop stops at the first slot whose
            // actorIndex entry is negative, leaving that entry and those below it queued.
            Actor actor = GameCanvas.actors[GameCanvas.actorIndex[pendingMarkerIds[pendingMarkerCount]]];

            int calcX = currentX + ((actor.posX >> 8) >> 4);

            int calcY = currentY + ((actor.posY >> 8) >> 4);
            calcY -= 3;

            graphics.setColor(actor.color);
            graphics.fillRect(calcX, calcY, 2, 4);
            pendingMarkerCount--;
        }

        graphics.setColor(0x3CCBCA);
        graphics.drawRect(currentX, currentY, mapData.cols, mapData.rows);

        // The arrow image loads once and is kept; if loading gives null, it is tried again next
        // call and the corner arrows are skipped.
        if (arrowImage == null) {
            arrowImage = ImageUtil.load("7");
        }

        if (arrowImage != null) {
            graphics.drawImage(arrowImage, currentX - 6, currentY, 6);

            // The same image marks the other three corners, drawn with MIDP transforms 2, 3 and 1
            // (mirror, rotate 180, mirror-rotate 180).
            graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(),
                    2, currentX + mapData.cols + 7, currentY, 10);

            graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(),
                    3, currentX + mapData.cols + 7, currentY + mapData.rows + 1, 10);

            graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(),
                    1, currentX - 6, currentY + mapData.rows + 1, 6);

        }

        // slide the minimap towards the screen centre
        if (minimapX > minimapTargetX) {
            minimapX -= minimapStep;
        }

        // Y moves in proportion to the X distance from 240, so both axes arrive about together.
        // E.g. targets X 70 and Y 110 with step 20 give 110*20/170 = 12 per frame.
        if (minimapY < minimapTargetY) {
            minimapY += (minimapTargetY * minimapStep) / (240 - minimapTargetX);
        }

        // Both axes clamp to the target so the final step doesn't overshoot.
        if (minimapY > minimapTargetY) {
            minimapY = minimapTargetY;
        }

        if (minimapX < minimapTargetX) {
            minimapX = minimapTargetX;
        }
    }

    /**
     * Queues the actor's slot for one minimap marker when its colour is non-negative and its slot
     * is valid. Once 30 entries are pending, later actors are dropped until drawMinimap drains the
     * stack.
     */
    public final void addMarker(Actor actor) {
        if (actor.color >= 0) {
            if (pendingMarkerCount < pendingMarkerIds.length - 1) {
                if (actor.slot >= 0) {
                    pendingMarkerCount++;
                    pendingMarkerIds[pendingMarkerCount] = actor.slot;
                }
            }
        }
    }

    /**
     * Builds one ARGB pixel per tile from tileIds, with cols by rows pixels. The listed types turn
     * opaque white, type 17 opaque yellow, and any other type uses the default colour, whose alpha
     * byte is 0xC0, so it is drawn partly transparent.
     */
    private static void buildMinimapImage() {
        int[] pixels;
        int tileIndex;
        int color = 0xC0133A97;
        pixels = new int[mapData.cols * mapData.rows];
        System.out.println("mapRes.m_mapWidthByTile" + mapData.cols);
        System.out.println("mapRes.m_mapHeightByTile" + mapData.rows);
        for (tileIndex = pixels.length - 1; tileIndex >= 0; tileIndex--) {
            switch (mapData.tileIds[tileIndex]) {
                case -122: // 0x86
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x08:
                case 0x09:
                case 0x0c:
                    // Types in this first group print debug values to the console, then fall
                    // through to the same white as the second group.
                    System.out.println(6);
                    System.out.println(134);
                    // fall through
                case -124:
                case -123:
                case -120:
                case -119:
                case -116:
                case 0x0a:
                    pixels[tileIndex] = 0xFFFFFFFF;
                    break;
                case 17: // 0x11
                    pixels[tileIndex] = 0xFFFFFF00;
                    break;
                default:
                    pixels[tileIndex] = color;
                    break;
            }

        }
        minimapImage = Image.createRGBImage(pixels, mapData.cols, mapData.rows, true);
    }

    /**
     * Debug view used when the map is disabled. For every tile under the 240x320 view, it reads
     * getTile and draws a screen-relative 15x15 square. Types 4 to 9 are labelled with the type,
     * type 10 with the column number, and type 17 gets a plain square.
     */
    public final void drawObjectLabels(int scrollX, int scrollY, Graphics graphics) {
        int startTileX = scrollX / 16;
        int endTileX = (scrollX + 240) / 16;
        int startTileY = scrollY / 16;
        int endTileY = (scrollY + 320) / 16;

        for (int tileY = startTileY; tileY <= endTileY; tileY++) {
            for (int tileX = startTileX; tileX <= endTileX; tileX++) {
                int drawX = tileX * 16;
                int drawY = tileY * 16;
                // The clip is the back buffer's size, 256x352, which covers the whole 240x320
                // screen.
                graphics.setClip(0, 0, bufferWidth, bufferHeight);
                int tileType = mapData.getTile(tileX, tileY);

                switch (tileType) {
                    case 4: {
                        graphics.setColor(0xFFFFE0);
                        graphics.fillRect(drawX - scrollX, drawY - scrollY, 15, 15);

                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(0x04), drawX - scrollX, drawY - scrollY, 20);
                        break;
                    }
                    case 5: {
                        graphics.setColor(0xFFF000);
                        graphics.fillRect(drawX - scrollX, drawY - scrollY, 15, 15);

                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(0x05), drawX - scrollX, drawY - scrollY, 20);
                        break;
                    }
                    case 6: {
                        graphics.setColor(0x0FF0E0);
                        graphics.fillRect(drawX - scrollX, drawY - scrollY, 15, 15);

                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(0x06), drawX - scrollX, drawY - scrollY, 20);
                        break;
                    }
                    case 7: {
                        graphics.setColor(0x00F0C0);
                        graphics.fillRect(drawX - scrollX, drawY - scrollY, 15, 15);

                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(0x07), drawX - scrollX, drawY - scrollY, 20);
                        break;
                    }
                    case 8: {
                        graphics.setColor(0x00FFE0);
                        graphics.fillRect(drawX - scrollX, drawY - scrollY, 15, 15);

                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(0x08), drawX - scrollX, drawY - scrollY, 20);
                        break;
                    }
                    case 9: {
                        graphics.setColor(0x00FFC0);
                        graphics.fillRect(drawX - scrollX, drawY - scrollY, 15, 15);

                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(0x09), drawX - scrollX, drawY - scrollY, 20);
                        break;
                    }
                    case 10: {
                        tileType = mapData.getTile(tileX, tileY);
                        if ((tileType & 0x40) == 0x40) {
                            graphics.setColor(0xAA00AA);
                            graphics.fillRect(drawX - scrollX, drawY - scrollY, 15, 15);
                        } else {
                            graphics.setColor(0xAA0000);
                            graphics.fillRect(drawX - scrollX, drawY - scrollY, 15, 15);
                        }

                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(tileX), drawX - scrollX, drawY - scrollY, 20);
                        break;
                    }
                    case 17: {
                        graphics.setColor(0x00FEEE);
                        graphics.fillRect(drawX - scrollX, drawY - scrollY, 15, 15);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
