import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Camera — Tile-based map renderer drawing into a wrap-around buffer image.
//
// Map format:
//   - mapData[] stores one tile value per byte read from a resource.
//   - Stored tile values are 1-based; 0 is clamped to the first tile.
//   - Each tile image holds 8 tiles side by side
//     (tile index >> 3 = image, tile index & 7 = tile within the image).
//
// Scroll offsets:
//   - scrollX/Y — primary map (scales 1:1)
//   - midScrollX/Y — half speed
//   - farScrollX/Y — quarter speed
//
// Buffer image is the view size rounded up to whole tiles plus extra tiles.
// Redraw uses shiftRows/shiftColumns when the camera moved at most half a
// buffer width/height.
//
// Camera is centered on target via setCamera().
public class Camera {

    /**
     * tileSize must equal 1 << tileShift: pixel and tile conversions use either one, and scanEdges
     * assumes 16 outright.
     */
    public static int rowShift = 5;
    public static int tileShift = 4;
    public static int tileSize = 16;
    public static Image[] tileImages;
    public static int[] mapData;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraTileY;
    public static int cameraTileX;
    public static int scrollX;
    public static int scrollY;
    public static int lastTileRow;
    public static int lastTileCol;
    public static int farScrollX;
    public static int farScrollY;
    public static int midScrollX;
    public static int midScrollY;
    public static int bufTilesX;
    public static int bufTilesY;
    public static int drawX;
    public static int drawY;
    public static int shakeAmount;
    public static int shakeY;
    public static int shakeX;
    public static int lastDrawX;
    private static int cameraX;
    private static int cameraY;
    private static int viewWidth;
    private static int viewHeight;
    private static Random random;
    private static int resetCounter;
    private static Image mapImage;
    private static int bufWidth;
    private static int bufHeight;
    private static int lastDrawY;
    private static int bufTileCols;
    private static int bufTileRows;
    private static Graphics bufferGraphics;
    // Camera's top-left in screen pixels, which the sprites subtract.
    public static int viewX;
    public static int viewY;
    // Track data the race needs beside the tiles: the AI direction of each tile
    // (0-7 clockwise from up, -1 none), the checkpoints in order (the last one is
    // the start/finish line) and the four grid slots, all in world pixels.
    public static int[] directions;
    public static Vec2[] checkpoints;
    public static int[] startX = new int[4];
    public static int[] startY = new int[4];
    // Solid edges of each tile value: bit 0 top, 1 right, 2 bottom, 3 left.
    public static byte[] tileFlags = new byte[25];
    public static int minCol;
    public static int minRow;
    public static int maxX;
    public static int maxY;
    public static int minX;
    public static int minY;
    public static int lookAhead;

    public Camera(int width, int height, int viewW, int viewH) {
        mapWidth = width;
        mapHeight = height;
        viewWidth = viewW;
        viewHeight = viewH;

        mapData = new int[(mapWidth * mapHeight)];
        // Seven images of 8 tiles each, so drawTile can reach stored values up to 56.
        tileImages = new Image[7];

        random = new Random(System.currentTimeMillis());

        createBuffer();
        initScroll();
    }

    // Create double-buffer image rounded to tile boundaries.
    // One extra tile is added, two if the viewport isn't an exact multiple of tileSize.
    public static final void createBuffer() {
        int bufW = viewWidth / tileSize;
        int bufH = viewHeight / tileSize;
        bufW *= tileSize;
        bufH *= tileSize;
        // The buffer gets at least one spare tile beyond the view, two when the view ends
        // mid-tile. For example, a view 176 wide gives 11 tiles, an exact fit, so the buffer is
        // 192. A view 180 wide also gives 176, not an exact fit, so the buffer is 208.
        bufW += (bufW != viewWidth) ? (tileSize + tileSize) : tileSize;
        bufH += (bufH != viewHeight) ? (tileSize + tileSize) : tileSize;
        bufWidth = bufW;
        bufHeight = bufH;
        bufTileCols = bufWidth / tileSize;
        bufTileRows = bufHeight / tileSize;
        // -1 makes the next draw() do a full redrawBuffer().
        lastDrawX = -1;
        lastDrawY = -1;
        mapImage = null;
        mapImage = Image.createImage(bufW, bufH);
        bufferGraphics = mapImage.getGraphics();
    }

    // Reset buffer tile counts, shake and scroll offsets.
    public static final void initScroll() {
        // Equal to bufTileCols and bufTileRows while tileSize is 1 << tileShift.
        bufTilesX = (bufWidth >> tileShift);
        bufTilesY = (bufHeight >> tileShift);
        shakeAmount = 0;
        shakeY = 0;
        shakeX = 0;
        scrollX = -(cameraX & ((tileSize << 0) - 1));
        farScrollX = -(cameraX & ((tileSize << 1) - 1));
        midScrollX = -(cameraX & ((tileSize << 2) - 1));
        scrollY = -(cameraY & ((tileSize << 0) - 1));
        farScrollY = -(cameraY & ((tileSize << 1) - 1));
        midScrollY = -(cameraY & ((tileSize << 2) - 1));
        resetCounter = 0;
    }

    public static final void loadTileImage(int index, String path) throws IOException {
        tileImages[index] = GameScreen.loader.loadImage(path);
    }

    public static final void loadMap(MIDlet midlet, String path) {
        // Read map data from resource path into mapData array, then reset scrolling.
        readMapResource(midlet, path, 0, 0, 0, 0, mapWidth, mapHeight, mapWidth, mapHeight);
        initScroll();
    }

    private static final void readMapResource(MIDlet midlet, String path, int col, int index, int row, int offset, int srcW, int srcH, int destW, int destH) {
        int currentRow = 0;
        int dstX = index;
        int dstY = offset;
        int currentCol = 0;
        int targetRow = row;
        int targetCol = col;

        try {
            InputStream in = midlet.getClass().getResourceAsStream(path);

            for (;;) {
                int b = in.read();

                if (b < 0) {
                    break;
                }

                // Bytes outside the destination window are read and dropped. Each source row is
                // srcW bytes, and reading stops at end of stream or after srcH rows.
                if ((currentCol >= targetCol) && (currentCol < (targetCol + destW)) && (currentRow >= targetRow) && (currentRow < (targetRow + destH))) {
                    // Each byte, 0-255, is stored as-is as a tile value.
                    mapData[dstX + (dstY * mapWidth)] = b;
                    dstX++;

                    if (dstX == (index + destW)) {
                        dstX = index;
                    }
                }

                currentCol++;

                if (currentCol == srcW) {
                    dstX = index;
                    dstY++;
                    currentCol = 0;
                    currentRow++;
                }

                if (currentRow >= srcH) {
                    break;
                }
            }

            in.close();
        } catch (IOException e) {
            System.out.println((":ERR: OP_World_loadMapScreen(): " + e));
        }
    }

    // Set camera position centered on pixel (x, y).
    // Calculates tile offsets, scroll offsets for 3 parallax layers,
    // and boundary-checks against map edges.
    public static final void setCamera(int x, int y) {
        cameraX = (x - (viewWidth >> 1));
        cameraY = (y - (viewHeight >> 1));

        // The upper clamp runs before the lower one. A map smaller than the view therefore ends at
        // 0 and sits at the top-left.
        if (cameraX > (((mapWidth << tileShift) - viewWidth))) {
            cameraX = (((mapWidth << tileShift) - viewWidth));
        }

        if (cameraY > (((mapHeight << tileShift) - viewHeight))) {
            cameraY = (((mapHeight << tileShift) - viewHeight));
        }

        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        viewX = cameraX;
        viewY = cameraY;
        cameraTileX = (cameraX >> tileShift);
        cameraTileY = (cameraY >> tileShift);
        scrollX = -(cameraX & ((tileSize - 1)));
        // The layer offsets range from 0 to -63. With cameraX 300, 300 >> 2 = 75, and 75 % 64 =
        // 11, giving -11. The other layer gets 150 % 64 = 22, giving -22.
        farScrollX = -(((((cameraX >> 2) & 127)) % 64));
        midScrollX = -(((((cameraX >> 1) & 255)) % 64));
        scrollY = -(cameraY & ((tileSize - 1)));
        farScrollY = -(((((cameraY >> 2) & 127)) % 64));
        midScrollY = -(((((cameraY >> 1) & 255)) % 64));
        shakeY = 0;
        shakeX = 0;

        if (shakeAmount > 0) {
            // The shift pair clears the sign bit, so % 8 yields 0-7 and never a negative shake.
            shakeX = (((random.nextInt() << 1) >>> 1) % 8);
            shakeY = (((random.nextInt() << 1) >>> 1) % 8);
        }

        // This equals cameraX - shakeX, because subtracting scrollX adds back the pixels within
        // the tile. For cameraX 300: tile 18, so 288 + 12 = 300.
        drawX = (((cameraTileX << tileShift) - scrollX) - shakeX);
        drawY = (((cameraTileY << tileShift) - scrollY) - shakeY);
        // lastTileCol is an exclusive bound capped at mapWidth, while lastTileRow is inclusive,
        // capped at mapHeight - 1.
        lastTileCol = ((cameraTileX + bufTilesX) + 1);
        lastTileRow = (cameraTileY + bufTilesY);

        if (lastTileRow >= mapHeight) {
            lastTileRow = (mapHeight - 1);
        }

        if (lastTileCol > mapWidth) {
            lastTileCol = mapWidth;
        }
    }

    // Draw the map buffer to the screen.
    //
    // Uses delta-based shifting: when the camera moved at most half a buffer
    // in each direction, redraws incrementally via shiftRows/shiftColumns.
    // Otherwise redraws the entire buffer with redrawBuffer().
    //
    // After updating the buffer, uses wrap-around drawImage() calls to fill
    // the viewport (up to 4 drawImage calls for seamless tiling).
    public static final void draw(Graphics g) {
        int nScreenPosLeft = (lastDrawX - cameraX);
        int nScreenPosBtm = (lastDrawY - cameraY);

        // Past half a buffer, shifting would overwrite tiles still on screen, so the whole buffer
        // is redrawn.
        if ((lastDrawX == -1) || (nScreenPosLeft < -(bufWidth / 2)) || (nScreenPosLeft > (bufWidth / 2)) || (nScreenPosBtm < -(bufHeight / 2)) || (nScreenPosBtm > (bufHeight / 2))) {
            redrawBuffer();
        } else {
            int screenDeltaX = (cameraX - lastDrawX);
            int screenDeltaY = (cameraY - lastDrawY);

            if (screenDeltaX != 0) {
                // lastDrawX is tile-aligned, so this compares tile columns; moving within a tile
                // redraws nothing.
                if ((cameraX >> tileShift) != (lastDrawX >> tileShift)) {
                    boolean shiftRight = screenDeltaX > 0;
                    int shiftSectors = (cameraX >> tileShift) - (lastDrawX >> tileShift);

                    if (shiftSectors < 0) {
                        shiftSectors = -shiftSectors;
                    }

                    // Columns are shifted before rows. shiftColumns starts its row at the current
                    // cameraX, so the row it redraws covers the new columns.
                    shiftRows(shiftRight, shiftSectors);
                }
            }

            if (screenDeltaY != 0) {
                if ((cameraY >> tileShift) != (lastDrawY >> tileShift)) {
                    boolean shiftDown = screenDeltaY > 0;
                    int shiftSectors = (cameraY >> tileShift) - (lastDrawY >> tileShift);

                    if (shiftSectors < 0) {
                        shiftSectors = -shiftSectors;
                    }

                    shiftColumns(shiftDown, shiftSectors);
                }
            }
        }

        // These are stored tile-aligned, which the shift code relies on when counting crossed
        // tiles.
        lastDrawX = (cameraTileX << tileShift);
        lastDrawY = (cameraTileY << tileShift);

        int nScrollX = cameraX;
        int nScrollY = cameraY;

        // cameraX is never negative after setCamera, so this gives cameraX mod bufWidth. It
        // matches drawTile's wrap, which places map tile c at buffer column c mod bufTileCols.
        while (nScrollX >= bufWidth) {
            nScrollX -= bufWidth;
        }

        while (nScrollY >= bufHeight) {
            nScrollY -= bufHeight;
        }

        // The clip is left set on g when draw() returns.
        g.setClip(shakeX, shakeY, viewWidth, viewHeight);

        g.drawImage(mapImage, shakeX - nScrollX, shakeY - nScrollY, Graphics.TOP | Graphics.LEFT);

        // The wrapped-around part of the buffer is drawn to the right. With bufWidth 192 and
        // cameraX 300, nScrollX is 108; 192 - 108 = 84 < 176, so a second copy goes at x 84.
        if ((bufWidth - nScrollX) < viewWidth) {
            g.drawImage(mapImage, shakeX + (bufWidth - nScrollX), shakeY - nScrollY, Graphics.TOP | Graphics.LEFT);
        }

        if ((bufHeight - nScrollY) < viewHeight) {
            g.drawImage(mapImage, shakeX - nScrollX, shakeY + (bufHeight - nScrollY), Graphics.TOP | Graphics.LEFT);

            if ((bufWidth - nScrollX) < viewWidth) {
                g.drawImage(mapImage, shakeX + (bufWidth - nScrollX), shakeY + (bufHeight - nScrollY), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Full redraw: iterates all visible tiles and draws each.
    public static final void redrawBuffer() {
        for (int y = cameraTileY; y < (cameraTileY + bufTilesY); y++) {
            for (int x = cameraTileX; x < (cameraTileX + bufTilesX); x++) {
                // Tiles off the map are skipped, so their buffer cells keep their previous pixels.
                if ((y >= 0) && (y < mapHeight) && (x >= 0) && (x < mapWidth)) {
                    drawTile(x, y, mapData[(y * mapWidth) + x]);
                }
            }
        }
    }

    // Draw a single tile at tile position (tilePosX, tilePosY)
    // using tile index tileIndex.
    // Stored tile values are 1-based; 0 is clamped to the first tile. The image
    // is chosen by (tileIndex - 1) >> 3.
    private static final void drawTile(int tilePosX, int tilePosY, int tileIndex) {

        // Stored values are 1-based, and 0 is drawn as the first tile. For value 10, index 9 gives
        // image 1, tile 1, so the image is drawn 16 pixels left and clipped to one tile.
        if (--tileIndex < 0) {
            tileIndex = 0;
        }

        int nX = (tilePosX << tileShift);
        int nY = (tilePosY << tileShift);

        while (nX >= bufWidth) {
            nX -= bufWidth;
        }
        while (nY >= bufHeight) {
            nY -= bufHeight;
        }

        // The clip limits the drawImage to one tile of the 8-tile strip.
        bufferGraphics.setClip(nX, nY, tileSize, tileSize);
        bufferGraphics.drawImage(tileImages[(tileIndex >> 3)], nX - ((((tileIndex & 7)) << tileShift)), nY, Graphics.TOP | Graphics.LEFT);
    }

    private static final void shiftRows(boolean positive, int tilesShifted) {

        // This starts at the newest tile column and steps back one column per pass. Each pass
        // redraws one whole buffer column of bufTileRows tiles.
        int lastPosLeft = positive ? (lastDrawX + (tilesShifted << tileShift)) : (lastDrawX - (tilesShifted << tileShift));

        for (int nCurShift = 0; nCurShift < tilesShifted; nCurShift++) {
            // Moving right, the new column enters one tile short of a buffer width ahead; moving
            // left, it enters at the new left edge.
            int nXPos = positive ? (((lastPosLeft & (-(tileSize - 1))) + bufWidth) - tileSize) : (lastPosLeft & (-(tileSize - 1)));
            int nYPos = (cameraY & (-(tileSize - 1)));
            int tileIndex = positive ? ((lastPosLeft >> tileShift) + (bufTileCols - 1)) : (lastPosLeft >> tileShift);

            tileIndex += (cameraY >> tileShift) * mapWidth;

            while (nXPos >= bufWidth) {
                nXPos -= bufWidth;
            }

            while (nYPos >= bufHeight) {
                nYPos -= bufHeight;
            }

            int bufX = (nXPos >> tileShift);
            int bufY = (nYPos >> tileShift);

            for (int nTiles = 0; nTiles < bufTileRows; nTiles++) {
                // Indices outside mapData are skipped and leave the cell as it was.
                if ((tileIndex >= 0) && (tileIndex < mapData.length)) {
                    drawTile(bufX, bufY, mapData[tileIndex]);
                }
                bufY++;

                // The buffer row wraps, matching the wrap-around layout draw() blits.
                if (bufY >= bufTileRows) {
                    bufY -= bufTileRows;
                }

                tileIndex += mapWidth;
            }

            lastPosLeft += positive ? -tileSize : tileSize;
        }
    }

    private static final void shiftColumns(boolean positive, int tilesShifted) {

        // This mirrors shiftRows along the other axis: each pass redraws one buffer row of
        // bufTileCols tiles.
        int lastPosBtm = positive ? (lastDrawY + (tilesShifted << tileShift)) : (lastDrawY - (tilesShifted << tileShift));

        for (int nCurShift = 0; nCurShift < tilesShifted; nCurShift++) {
            int nXPos = (cameraX & (-(tileSize - 1)));
            int nYPos = (positive ? (((lastPosBtm & (-(tileSize - 1))) + bufHeight) - tileSize) : (lastPosBtm & (-(tileSize - 1))));
            int tileIndex = (positive ? ((((lastPosBtm >> tileShift) + (bufTileRows - 1))) * mapWidth) : ((lastPosBtm >> tileShift) * mapWidth));

            tileIndex += (cameraX >> tileShift);

            while (nXPos >= bufWidth) {
                nXPos -= bufWidth;
            }
            while (nYPos >= bufHeight) {
                nYPos -= bufHeight;
            }

            int bufX = (nXPos >> tileShift);
            int bufY = (nYPos >> tileShift);

            for (int nTiles = 0; nTiles < bufTileCols; nTiles++) {
                if ((tileIndex >= 0) && (tileIndex < mapData.length)) {
                    drawTile(bufX, bufY, mapData[tileIndex]);
                }
                bufX++;

                if (bufX >= bufTileCols) {
                    bufX -= bufTileCols;
                }

                tileIndex++;
            }

            lastPosBtm += positive ? -tileSize : tileSize;
        }
    }

    // Load a track: its tiles through loadMap, then from the same file the AI
    // directions (one signed byte a tile), the checkpoint count and the
    // checkpoints, and the four grid slots (shorts, world pixels).
    // Returns the preview, a pixel or two a tile, itemSize square.
    public static final Image loadTrack(MIDlet midlet, String path, int track) {
        loadMap(midlet, path);
        try {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(path));
            // The tile bytes were already read by loadMap; this skips past them to the track data.
            in.readFully(new byte[mapWidth * mapHeight]);
            // directions must already hold mapWidth * mapHeight entries, stored row-major like
            // mapData.
            for (int i = 0; i < directions.length; i++) {
                directions[i] = in.readByte();
            }
            // The count is a signed byte, so at most 127 checkpoints.
            checkpoints = new Vec2[in.readByte()];
            for (int i = 0; i < checkpoints.length; i++) {
                checkpoints[i] = new Vec2(in.readShort(), in.readShort());
            }
            for (int i = 0; i < 4; i++) {
                startX[i] = in.readShort();
                startY[i] = in.readShort();
            }
            in.close();
        } catch (IOException e) {
            System.out.println((":ERR: loadTrack(): " + e));
        }
        // Integer division: itemSize 64 gives 2 pixels a tile for a map 32 wide and 1 for 40 wide.
        // The preview uses mapWidth for both axes.
        int cell = GameScreen.itemSize / mapWidth;
        Image preview = Image.createImage(GameScreen.itemSize, GameScreen.itemSize);
        Graphics g = preview.getGraphics();
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                g.setColor(directionAt(x, y) < 0 ? 0x305020 : 0xC0A070);
                g.fillRect(x * cell, y * cell, cell, cell);
            }
        }
        return preview;
    }

    // The AI direction of a tile, or -1 off the road and off the map.
    public static final int directionAt(int col, int row) {
        if ((col < 0) || (row < 0) || (col >= mapWidth) || (row >= mapHeight)) {
            return -1;
        }
        // Indexed row-major, the same as mapData.
        return directions[(row * mapWidth) + col];
    }

    // The solid edges facing mask's side over the n x n tiles from the tile
    // holding world pixel (x, y): {count, x1, y1, x2, y2, ...} in world pixels.
    // Edges between two solid tiles are left out; edges in line are joined.
    public static final int[] scanEdges(int x, int y, int n, int mask) {
        // Room for one edge a tile, which is the most the scan can add.
        int[] edges = new int[1 + ((n * n) << 2)];
        // mask holds one side bit, and opposite gives the facing side: 1→4, 2→8, 4→1, 8→2.
        int opposite = ((mask << 2) | (mask >> 2)) & 15;
        // The step points to the neighbour across the masked side.
        int stepX = (mask == 2) ? 1 : ((mask == 8) ? -1 : 0);
        int stepY = (mask == 4) ? 1 : ((mask == 1) ? -1 : 0);

        for (int row = (y >> 4); row < ((y >> 4) + n); row++) {
            for (int col = (x >> 4); col < ((x >> 4) + n); col++) {
                if ((flagsAt(col, row) & mask) == 0 || (flagsAt(col + stepX, row + stepY) & opposite) != 0) {
                    continue;
                }
                // The edge starts at the top-left corner, except right edges start at x + 16 and
                // bottom edges at y + 16. It ends 16 pixels further along.
                int x1 = (col << 4) + ((mask == 2) ? 16 : 0);
                int y1 = (row << 4) + ((mask == 4) ? 16 : 0);
                int i = 1;
                // An edge that goes on from an earlier one lengthens it
                while ((i < (edges[0] << 2)) && ((edges[i + 2] != x1) || (edges[i + 3] != y1))) {
                    i += 4;
                }
                if (i >= (edges[0] << 2)) {
                    i = 1 + (edges[0]++ << 2);
                    edges[i] = x1;
                    edges[i + 1] = y1;
                }
                edges[i + 2] = (col << 4) + ((mask == 8) ? 0 : 16);
                edges[i + 3] = (row << 4) + ((mask == 1) ? 0 : 16);
            }
        }
        return edges;
    }

    /**
     * Off the map reads as no solid edge, so a solid side facing out of the map is reported.
     */
    private static final int flagsAt(int col, int row) {
        if ((col < 0) || (row < 0) || (col >= mapWidth) || (row >= mapHeight)) {
            return 0;
        }
        return tileFlags[mapData[(row * mapWidth) + col]];
    }
}
