/*
 * Holds the level's tile grid, the sprite sheets and the per-level tables used to draw it and to
 * spawn actors. loadLevel joins one or more map files side by side into the tiles grid and finds
 * the player start; setupLevel and loadBackground load the tile sheet and backdrop image when
 * GameController.needsInit is set. On each call, drawLevel paints the backdrop and the visible
 * cells, spawns actors from marker tiles and clears those cells, and records up to five cells for
 * drawSpawns to paint. Helper methods turn pixels into clamped cells and sort slope tiles, and
 * step tables give the offset for each slope. Much of this state is static and shared with
 * GameController and other classes.
 */
package brirolio;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level {

    private PMIDlet midlet;

    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int pixelWidth = 0;
    public static int pixelHeight = 0;
    public static boolean altBackground = false;

    /**
     * Indexed by tile id, with 55 entries for ids 0..54; isSolid treats any id at or past the end
     * as passable.
     */
    private boolean[] solidTiles = {false, true, true, true, true, true, true, true, true, //00-08 colisiona
            false, true, false, false, false, false, false, false, //09-16
            false, false, false, false, false, false, true, true, //17-24
            false, false, true, true, false, false, false, true, //25-32
            true, true, true, true, true, true, false, true, //33-40
            false, true, true, true, true, true, true, true, //41-48
            true, false, false, false, false, false};
    //49-54
    public static int[] stepX = {0, 0, 0, 1, -1, 0, -1, 0, 1};
    /**
     * Per-slope steps indexed by ids 3..8; ids 32..37 are moved onto 3..8 by the offset methods,
     * and entries 0..2 are zero.
     */
    public static int[] stepY = {0, 0, 0, 1, 1, 1, 1, 1, 1};
    /**
     * Alternate steps for the same ids, where every slope steps up (-1) instead of down.
     */
    private final int[] stepXAlt = {0, 0, 0, -1, 1, 1, 0, -1, 0};
    private final int[] stepYAlt = {0, 0, 0, -1, -1, -1, -1, -1, -1};


    /**
     * Cells of tiles 40 and 41 found by the last drawLevel; the list ends at the first -1 unless
     * all five slots are filled.
     */
    private int[] spawnCols = new int[5];
    private int[] spawnRows = new int[5];

    /**
     * While positive, tile 27 draws its lit frame, and the count drops by one for each tile 27
     * drawn while the game is not frozen.
     */
    public int flashTicks = 0;

    /**
     * Indexed [row][col]; 0 is an empty cell and draws nothing.
     */
    public byte[][] tiles = null; // mapa del nivel
    public FrameSheet tileSheet; // imagenes bloques
    private Image background; // imagen de fondo

    public static int startPixelX = 0;
    public static int startPixelY = 0;
    public static int cameraOffsetX = 0;
    public static int frameCounter = 0;
    /**
     * Set to mapWidth before the scan, so if the map has no tile 26 it stays one past the last
     * column.
     */
    public static int startCol = 0; // columna donde comienza el player
    public static int startRow = 0; // fila donde comienza el player

    /**
     * Added to the y of every tile drawn by drawLevel and drawSpawns; reset by setupLevel.
     */
    public static int shakeY = 0;

    public static int shakeTicks = 0;

    private final FrameSheet specialSheet = new FrameSheet("sp", 7, 5, 32, 32, null, null, false, null);


    private static final byte[] obFrameWidths = new byte[]{24, 22, 22, 17, 18, 20, 16};
    private static final byte[] obFrameHeights = new byte[]{21, 20, 20, 17, 20, 19, 8};
    private static final byte[] idleFramesA = new byte[]{24, 17, 17, 17, 18, 20, 12};
    private static final byte[] idleFramesB = new byte[]{21, 16, 16, 17, 20, 19, 7};
    private static final byte[] walkFramesA = new byte[]{20, 13, 13, 17, 18, 20, 10};
    private static final byte[] extraFrames = new byte[]{18, 13, 13, 17, 20, 19, 6};


    /**
     * Drawn for tile 45, alternating frames 1 and 2.
     */
    public final FrameSheet obstacleSprite = new FrameSheet("ob", 0, 3, 0, 0, obFrameWidths, obFrameHeights, false, null);

    /**
     * Cycles 0,1,2,3 and back to 0, advancing only on frames where frameToggle is set and the game
     * is not frozen.
     */
    public int animFrame = 0;

    private static final byte[] yodFrameWidths = new byte[]{30, 27, 30, 30, 22, 22};
    private static final byte[] yodFrameHeights = new byte[]{37, 40, 42, 42, 23, 23};
    private static final byte[] fallSetA = new byte[]{23, 21, 23, 23, 18, 18};
    private static final byte[] fallSetB = new byte[]{29, 31, 33, 33, 18, 18};
    private static final byte[] climbSetA = new byte[]{18, 16, 18, 18, 14, 14};
    private static final byte[] climbSetB = new byte[]{22, 24, 24, 24, 14, 14};



    /**
     * Drawn at frame 0 for tiles 42..44 and for numbered tiles 61..90.
     */
    public final FrameSheet yodSprite = new FrameSheet("yod", 0, 2, 0, 0, yodFrameWidths, yodFrameHeights, true, null);

    /**
     * Set as the current color before the backdrop image is tiled.
     */
    public static int backdropColor = 0x0D01B3;

    /**
     * One entry per level index; selects tile sheet "bk"+n and background "bg"+n+".png", and entry
     * 2 instead uses "ss2.png" with a time-driven scroll.
     */
    private static final int[] backdropIndex = new int[]{0, 1, 2, 2, 0, 2, 1, 1, 1, 2, 2};

    /**
     * Three actor types per level index; markers 46..49 pick column (tile-46)>>1, and tile 17
     * picks column 2.
     */
    private static final int[][] enemyTypes = new int[][]{
            {2, 3, 7},
            {2, 3, 3},
            {2, 3, 3},
            {4, 4, 4},
            {2, 3, 7},
            {2, 3, 4},
            {2, 3, 4},
            {6, 6, 6},
            {2, 3, 4},
            {2, 4, 6},
            {5, 5, 5}
    };

    public static boolean[] partnerLevels = new boolean[]{false, false, false, false, false, true, false, false, true, false, false};
    public static final boolean[] killAllLevels = new boolean[]{false, false, false, true, false, false, false, true, false, false, true};

    public static final int[] pointValues = {0, 200, 100, 50, 1000, 5000, 2500};

    public static final byte[] startWeapons = {0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 1};

    public static boolean screenShake = false;

    public Level(PMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Example: the renumbered tiles 61 and up are past the table, so they are never solid.
     */
    public final boolean isSolid(int tile) {
        if (tile < solidTiles.length) {
            return solidTiles[tile];
        } else {
            return false;
        }
    }

    /**
     * Each piece file "/brirolio/dat/n_<name>.bin" starts with unsigned width and height bytes
     * followed by its cells, row by row. Pieces are placed left to right: widths add up and the
     * height is the tallest piece. Example: pieces 20x10 and 30x12 give a 50x12 map, with the
     * first piece in columns 0..19 and rows 2..11.
     */
    public final void loadLevel(String[] levelNames) {
        int count = levelNames.length;
        int[] widths = new int[count];
        int[] heights = new int[count];
        byte[][] mapData = new byte[count][];
        mapWidth = 0;
        mapHeight = 0;

        // Resetting the counter makes the numbering of tiles 28 and 31 start again at 1 on each
        // load.
        GameController.messageCount = 0;
        GameController.spawnDelay = 0;

        for (int i = 0; i < count; i++) {
            EntryTable levelEntry = new EntryTable("/brirolio/dat/n_" + levelNames[i] + ".bin", true);
            mapData[i] = levelEntry.getText((byte) 0);
            widths[i] = mapData[i][0] & 255;
            heights[i] = mapData[i][1] & 255;
            mapWidth += widths[i];
            mapHeight = Math.max(mapHeight, heights[i]);
        }
        // The grid is only reallocated and the start only reset when needsInit is set; otherwise
        // the existing grid is written over in place.
        if (GameController.needsInit) {
            this.tiles = new byte[mapHeight][mapWidth];

            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    tiles[row][col] = 0;
                }
            }

            startCol = mapWidth;
            startRow = 0;
        }

        int offsetX = 0;
        int offsetY = 0;
        for (int i = 0; i < count; i++) {
            // Shorter pieces are aligned to the bottom of the map.
            offsetY = mapHeight - heights[i];
            for (int idx = 2; idx < mapData[i].length; idx++) {
                int localX = idx - 2;
                // Example: cell index 45 in a piece 20 wide lands at column 5 and row 2, each plus
                // the piece's offset.
                int destX = (localX % widths[i]) + offsetX;
                int destY = (localX / widths[i]) + offsetY;
                try {
                    byte tileVal = (byte) (mapData[i][idx] & 255);

                    // A cell byte of 0xFF reads as -1 and leaves whatever the grid already holds
                    // there.
                    if (tileVal != -1) {
                        // las piezas 28 y 31 se numeran segun su orden de aparicion
                        if (tileVal == 28) {
                            GameController.messageCount++;
                            // Both kinds share one counter in order of appearance: a 28 followed
                            // by a 31 becomes 61 and then 92.
                            this.tiles[destY][destX] = (byte) (60 + GameController.messageCount);
                        } else if (tileVal == 31) {
                            GameController.messageCount++;
                            this.tiles[destY][destX] = (byte) (90 + GameController.messageCount);
                        } else {
                            this.tiles[destY][destX] = tileVal;
                        }
                    }

                    // Tile 26 marks the start; the strict comparison keeps the leftmost column,
                    // and within that column the first row scanned, which is the topmost.
                    if (GameController.needsInit && this.tiles[destY][destX] == 26) {
                        if (destX < startCol) {
                            startCol = destX;
                            startRow = destY;
                        }

                    }

                } catch (RuntimeException ex) {
                    // The break only leaves this piece's cell loop, so offsetX still advances and
                    // later pieces are still placed.
                    System.out.println("error uniendo mapas");
                    ex.printStackTrace();
                    break;
                }
            }
            offsetX += widths[i];
        }


        // Centre of the start column, and the top of the row above the start row. Example: col 3,
        // row 8 gives x 112 and y 224, or 256 when needsInit is not set.
        startPixelX = (startCol * 32) + 16;

        startPixelY = (startRow * 32) - 32;

        if (!GameController.needsInit) {
            startPixelY += 32;
        }


        pixelWidth = mapWidth * 32;
        // Counts one row fewer than the map holds.
        pixelHeight = (mapHeight - 1) * 32;
    }

    public final void setupLevel(int levelIdx) {
        if (GameController.needsInit) {
            // The sheet is chosen by the level's backdrop entry, so levels that share an entry
            // share a sheet.
            this.tileSheet = new FrameSheet("bk" + backdropIndex[levelIdx], 24, 6, 32, 32, null, null, false, null);
        }

        shakeY = 0;
        shakeTicks = 0;

        screenShake = false;
    }

    public final void loadBackground(int levelIdx) {
        altBackground = false;
        if (backdropIndex[levelIdx] != 0) {
            altBackground = true;
        }
        if (GameController.needsInit) {
            // The old image is dropped and gc is requested before the new one is created, so both
            // are not held at once.
            this.background = null;
            System.gc();

            try {
                String bgFile = "bg" + backdropIndex[levelIdx] + ".png";
                if (backdropIndex[levelIdx] == 2) {
                    bgFile = "ss2.png";
                }

                this.background = Image.createImage("/brirolio/png/" + bgFile);
            } catch (IOException ex) {
                System.out.println("error cargando fondo");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Coordinates are clamped first, so pixels off the map read the nearest edge cell; any
     * exception, such as tiles not yet allocated, yields 0.
     */
    public final byte tileAt(int pixelX, int pixelY) {
        int row = toRow(pixelY);
        int col = toCol(pixelX);

        try {
            return this.tiles[row][col];
        } catch (RuntimeException ex) {
            return 0;
        }
    }


    public final int toRow(int pixelY) {
        // Rounds up: pixelY 32 gives row 1 and 33 gives row 2. Values from -31 to 0 give 0, and
        // the result is then clamped to 0..mapHeight-1.
        int row = (pixelY + 32 - 1) / 32;
        if (row < 0) {
            row = 0;
        } else if (row > mapHeight - 1) {
            row = mapHeight - 1;
        }
        return row;
    }

    public final int toCol(int pixelX) {
        // Rounds toward zero and is clamped to 0..mapWidth-1, so -5 gives column 0.
        int col = pixelX / 32;
        if (col < 0) {
            col = 0;
        } else if (col > mapWidth - 1) {
            col = mapWidth - 1;
        }
        return col;
    }

    public final void drawLevel(Graphics g) {

        if (!GameController.frozen && GameCanvas.frameToggle) {
            if (this.animFrame < 3) {
                this.animFrame++;
            } else {
                this.animFrame = 0;
            }
        }

        int i = 0;
        // Marks the previous list as empty up to its old terminator before this frame fills it
        // again.
        while (i < 5 && spawnCols[i] != -1) {
            spawnCols[i] = -1;
            spawnRows[i] = -1;
            i++;
        }

        int spawnIdx = 0;
        // 13 rows of 32 px (416) and 9 columns (288) cover a 320x240 screen plus the part-visible
        // edge cells.
        int visibleRows = 13;
        int visibleCols = 9;

        // Equals scrollY/32 for non-negative scroll; small negative scroll gives -1, which is
        // clamped to 0.
        int startRow = (GameController.scrollY + 32) / 32 - 1;
        if (startRow < 0) {
            startRow = 0;
        }
        int endRow = startRow + visibleRows;
        if (endRow > mapHeight) {
            endRow = mapHeight;
        }

        int startCol = (GameController.scrollX + 32) / 32 - 1;
        if (startCol < 0) {
            startCol = 0;
        }
        int endCol = startCol + visibleCols;
        if (endCol > mapWidth) {
            endCol = mapWidth;
        }


        // In that mode, alternate frames fill the screen with dark red instead of drawing the
        // backdrop.
        if (GameCanvas.frameToggle && GameController.altBackground) {
            g.setColor(0x300000);
            g.fillRect(0, 0, 240, 320);
        } else {
            // A shift of 3 scrolls the backdrop at one eighth of the map's scroll speed.
            drawBackground(g, this.background, 3);
        }

        int row, col;
        byte tile;
        int posX;
        int anim;
        int overlay;
        int overlayFrame;

        for (row = startRow; row < endRow; row++) {
            for (col = startCol; col < endCol; col++) {


                try {
                    tile = this.tiles[row][col];

                    int springFrame;

                    if (tile != 0) {
                        if (tile < 16) {
                            // Tiles 1..15 use sheet frame tile-1.
                            this.tileSheet.drawFrame(g, tile - 1, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                        } else if (tile == 16) {
                            this.specialSheet.drawFrame(g, 9, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                        } else if (tile > 17 && tile < 22) {
                            this.tileSheet.drawFrame(g, tile - 1, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                        } else if (tile == 22) {
                            this.tileSheet.drawFrame(g, 23, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                        } else if (tile == 23) {
                            this.tileSheet.drawFrame(g, 0, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                        } else if (tile == 24) {
                            this.tileSheet.drawFrame(g, 8, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                        } else if (tile > 24 && tile < 27) {
                            // Tiles 25 and 26 use special frames 0 and 1, so the start marker is
                            // drawn here.
                            this.specialSheet.drawFrame(g, tile - 25, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                        } else if (tile == 27) {
                            // Frame 2, or 7 while flashTicks is positive.
                            springFrame = tile - 25;
                            if (this.flashTicks > 0) {
                                springFrame += 5;
                                if (!GameController.frozen) {
                                    this.flashTicks--;
                                }
                            }

                            this.specialSheet.drawFrame(g, springFrame, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                        } else if (tile == 29) {

                            // Cycles special frames 2, 3 and 4, changing every two ticks.
                            anim = (int) ((GameClock.frameCounter >> 1) % 3);

                            this.specialSheet.drawFrame(g, anim + 2, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                        } else if (tile == 30) {
                            anim = tile - 25;
                            // Frame 5, or frame 6 on slowToggle frames when the tile sits just
                            // above the player's start cell.
                            if (Level.startCol == col && Level.startRow == row + 1 && GameCanvas.slowToggle) {
                                anim++;
                            }
                            this.specialSheet.drawFrame(g, anim, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                        } else if (tile > 31 && tile < 40) {
                            this.tileSheet.drawFrame(g, 8, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);

                            overlay = tile - 32;

                            // Example: tile 35 gives index 3, so overlay frame 5 is drawn on top
                            // of base frame 8.
                            overlayFrame = new int[]{2, 3, 4, 5, 6, 7, 9, 14}[overlay];

                            this.tileSheet.drawFrame(g, overlayFrame, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                        } else if (tile == 40) {
                            this.tileSheet.drawFrame(g, 1, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                            // Tile 40 draws base frame 1 and then queues its cell for drawSpawns;
                            // tile 41 only queues its cell.
                            spawnCols[spawnIdx] = col;
                            spawnRows[spawnIdx] = row;
                            spawnIdx++;
                        } else if (tile == 41) {
                            spawnCols[spawnIdx] = col;
                            spawnRows[spawnIdx] = row;
                            spawnIdx++;
                        } else if (tile > 90) {
                            posX = (col * 32) + 16 - GameController.scrollX;
                            if (tile > 104 && (posX < 0 || posX > 240) && GameController.levelIndex != GameController.levelCount - 1) {
                                this.tiles[row][col] = (byte) (this.tiles[row][col] - 14);
                            }
                        } else if ((tile > 41 && tile < 45) || tile > 60) {
                            posX = (col * 32) + 16 - GameController.scrollX;
                            this.yodSprite.drawFrame(g, 0, posX, (row * 32) - GameController.scrollY,
                                    0, (byte) 18);
                            // Off-screen values above 74 also drop by 14: 80 becomes 66.
                            if (tile > 74 && (posX < 0 || posX > 240)) {
                                this.tiles[row][col] = (byte) (this.tiles[row][col] - 14);
                            }
                        } else if (tile > 45 && tile < 50) {

                            // Tiles 46..49 give anim 0..3. Even values spawn at the cell centre,
                            // and odd values spawn nine columns (288 px) away.
                            anim = tile - 45 - 1;


                            int enemyType = enemyTypes[GameController.levelIndex][anim >> 1];

                            int farCols = 9;

                            // -1 puts the far spawn to the left when the cell lies right of
                            // scrollX. Example: tile 47 at col 20 with scrollX 400 spawns at x
                            // 656-288 = 368 px.
                            int side = (col * 32) > GameController.scrollX ? -1 : 1;

                            // coordenadas en punto fijo (7 bits de fraccion)
                            int spawnX = anim % 2 == 0 ?
                                    (col * 32 + 16) << 7 :
                                    ((col * 32 + 16) << 7) +
                                            (side * farCols * 32 << 7);
                            // Eight pixels above the top of the row, shifted into the same
                            // fixed-point form as spawnX.
                            int spawnY = ((row * 32) - 8) << 7;

                            midlet.screen.world.spawnActor(enemyType, spawnX, spawnY, 0, 0);
                            // Clearing the cell makes the spawn happen once, rather than on every
                            // frame the cell stays visible.
                            this.tiles[row][col] = 0;
                            GameCanvas.log("_________> generado enem tipo " + enemyType + " en " + ((spawnX >> 7) - GameController.scrollX) + "," + ((spawnY >> 7) - GameController.scrollY));
                        } else if (tile == 17) {
                            int enemyType = enemyTypes[GameController.levelIndex][2];

                            anim = midlet.screen.world.spawnActor(enemyType, (col * 32 + 16) << 7, ((row * 32) - 8) << 7, 0, 0);
                            // For type 7 the value returned by spawnActor is kept as partnerIndex.
                            if (enemyType == 7) {
                                ActorWorld.partnerIndex = (byte) anim;
                            }

                            this.tiles[row][col] = 0;
                        } else if (tile == 45) {
                            anim = 1;
                            if (GameCanvas.frameToggle) {
                                anim++;
                            }
                            this.obstacleSprite.drawFrame(g, anim, col * 32 - GameController.scrollX, shakeY +
                                            (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                        } else if (tile == 51 || tile == 52) {
                            // Tiles 51 and 52 use frames 15 and 16; tiles 53 and 54 use frames 21
                            // and 22.
                            this.tileSheet.drawFrame(g, tile - 36, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                        } else if (tile == 53 || tile == 54) {
                            this.tileSheet.drawFrame(g, tile - 32, col * 32 - GameController.scrollX, shakeY + (row * 32) - GameController.scrollY,
                                    0, (byte) 2);
                        }
                    }
                } catch (RuntimeException ex) {
                    // An exception skips only the current cell; the loops go on to the next one.
                    System.out.println("exc fondo.pnt");
                }
            }
        }
    }

    /**
     * Paints each queued cell until a -1 or the fifth slot, alternating frames 21 and 22 with
     * frameToggle.
     */
    public final void drawSpawns(Graphics g) {
        int idx = 0;
        while (idx < 5 && spawnCols[idx] != -1) {
            int col = spawnCols[idx];
            int row = spawnRows[idx];
            int spawnFrameId = GameCanvas.frameToggle ? 21 : 22;

            this.tileSheet.drawFrame(g, spawnFrameId, col * 32 - GameController.scrollX,
                    shakeY + (row * 32) - GameController.scrollY,
                    0, (byte) 2);
            idx++;
        }
    }

    private final void drawBackground(Graphics g, Image bgImg, int shift) {
        int imgWidth = bgImg.getWidth();

        // Only the part of the offset within one image width matters. Example: width 100, scrollX
        // 880 and shift 3 give offset 110 and posX -10, so copies are drawn at -10, 90 and 190.
        int offsetX = GameController.scrollX >> shift;
        int posX = 0;
        int posY = 320;

        if (backdropIndex[GameController.levelIndex] == 2) {
            // This backdrop scrolls with the frame counter instead of the camera, moving 3 px per
            // tick.
            offsetX = (int) ((GameClock.frameCounter % imgWidth)) * 3;
        }

        posX = -(offsetX % imgWidth);
        g.setColor(backdropColor);
        while (posX < 240) {
            // Copies are bottom-anchored at y 320 and repeat until they pass the 240-pixel width.
            g.drawImage(bgImg, posX, posY, Graphics.BOTTOM | Graphics.LEFT);
            posX += imgWidth;
        }
    }

    public final boolean isSlope(int tileId) {

        // True for 3..8 and 32..37.
        return (tileId > 2 && tileId < 9) || (tileId > 31 && tileId < 38 && (tileId <= 41 || tileId >= 46));
    }

    public final boolean isSlopeUpRight(int tileId) {
        // True for 4..6 and 33..35, so isSlopeUpLeft holds for 3, 7, 8, 32, 36 and 37.
        return (tileId > 3 && tileId < 7) || (tileId > 32 && tileId < 36);
    }


    public final boolean isSlopeUpLeft(int tileId) {
        return isSlope(tileId) && !isSlopeUpRight(tileId);
    }

    public final int offsetX(int x, int tileId) {
        // Slopes 32..37 become 3..8 so both slope groups share the step tables; any other id
        // indexes the table as it is. Example: 35 becomes 6, giving stepX -1 and stepY +1.
        if (isSlope(tileId) && tileId > 9) {
            tileId -= 29;
        }
        return x + stepX[tileId];
    }

    public final int offsetXAlt(int x, int tileId) {
        if (isSlope(tileId) && tileId > 9) {
            tileId -= 29;
        }
        return x + stepXAlt[tileId];
    }

    public final int offsetY(int y, int tileId) {
        if (isSlope(tileId) && tileId > 9) {
            tileId -= 29;
        }
        return y + stepY[tileId];
    }

    public final int offsetYAlt(int y, int tileId) {
        if (isSlope(tileId) && tileId > 9) {
            tileId -= 29;
        }
        return y + stepYAlt[tileId];
    }
}
