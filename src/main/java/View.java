import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

class View
{
    /**
     * Side length of one map cell in ray units, and also the projection scale: a point at lateral
     * offset a and depth d appears a*128/d columns from the screen centre, as getDoorCast
     * computes.
     */
    static final int PERSPECTIVE = 128;
    /**
     * 1344 is 10*128 + 64, so once masked with 127 it acts as +64: it moves a lateral position
     * measured from a cell centre onto one measured from the cell edge, and it keeps the sum
     * positive.
     */
    static final int PERSP_OFFSET = (PERSPECTIVE * 10) + (PERSPECTIVE >> 1);
    static final int PERSP_SHIFT = 7;

    /**
     * Textures are 64x64. Shifting a 0..127 in-cell position left by BLOCK_SHIFT and right by
     * PERSP_SHIFT scales it to a 0..63 texture column, e.g. 102 gives 51.
     */
    static final int BLOCK_SIZE = (1 << 6);
    static final int BLOCK_SHIFT = 6;
    /**
     * Fraction bits of the fixed-point slopes and reciprocals, so 1.0 is 16384.
     */
    static final long ACCURACY = 14;

    /**
     * The view window is 7 cells across with the player's cell in column 3. It is rows 0..4 deep
     * with the player's cell in row 4; the show arrays have a sixth row that getMap never fills.
     */
    static final int TILES_WIDE = 7;
    static final int HALF_WIDE = 3;
    static final int MAX_DEPTH = 4;

    /**
     * Cell (x, y) of mapOne sits at index x + (y << 5).
     */
    static final int MAP_WIDTH = 32;
    static final int MAP_WIDTH_SHIFT = 5;

    /**
     * Directions run clockwise, so +1 turns right and -1 turns left once masked with & 3, as
     * monWander and the rotate pad do.
     */
    static final int NORTH = 0;
    static final int EAST  = 1;
    static final int SOUTH = 2;
    static final int WEST  = 3;

    /**
     * doorStatus encoding: the low nibble is the slide step (8 shut, 0 fully open), 0x10 marks
     * opening or open, and 0x20 makes a closing door lock when it shuts. doorUpdate leaves exactly
     * 8, 16 and 9 alone, and doorOpenClose refuses to toggle 9.
     */
    static final byte DOOR_LOCKED = 9;
    static final byte DOOR_CLOSED = 8;
    static final byte DOOR_OPEN = 16;
    /**
     * 40 is 0x20 plus step 8: a locking door that has just finished closing, which doorUpdate
     * turns into DOOR_LOCKED on its next call.
     */
    static final byte CLOSE_LOCK = 40;

    static final byte MAX_DOORS = 32;
    static final byte MAX_MONSTERS = 16;
    /**
     * Mask for the 1-based monster id kept in the low nibble of mapMonster.
     */
    static final byte MON_AND = 15;
    static final byte MAX_PADS = 16;
    /**
     * As a byte, -16 is 0xF0, the high nibble of mapMonster that holds the 1-based pad index.
     */
    static final byte PAD_AND = -16;
    static final byte PAD_SHIFT = 4;
    static final byte MAX_SPECIAL = 16;
    /**
     * 48 item slots: the level file fills the first 32 and loadMap zeroes the last 16.
     */
    static final byte MAX_ITEMS = 32 + 16;

    static final byte MAX_SECRET = 5;

    //PAD GRAPHICS
    public short[] padgfx = new short[57 * 25];

    //MAP INFORMATION
    public int[][] showBlocks = new int[TILES_WIDE][6];
    /**
     * Edge words built by createMap: bits 0-3 hold the wall tile on the cell's west edge and bits
     * 4-7 the tile on its north edge. Bits 8-11 hold the 1-based index of a special on the west
     * edge and bits 12-15 one on the north edge.
     */
    public int[][] mapBlocks = new int [MAP_WIDTH][MAP_WIDTH];
    /**
     * Window copies filled by getMap and indexed [column][row]. showBlocks keeps the mapBlocks
     * nibble order but rotates it to the view, so bits 0-3 are always the cell's left edge and
     * bits 4-7 its far edge, whichever way the player faces.
     */
    public byte[][] showDoors = new byte [TILES_WIDE][6];
    /**
     * 1-based door id per cell, 0 for none; the id minus one indexes doorDirection, doorStatus and
     * doorCode.
     */
    public byte[][] mapDoors = new byte [MAP_WIDTH][MAP_WIDTH];
    public byte[][] showMonster = new byte [TILES_WIDE][6];
    /**
     * Low nibble: 1-based monster id. High nibble: 1-based pad index, read back as (value >>
     * PAD_SHIFT) & 15.
     */
    public byte[][] mapMonster = new byte [MAP_WIDTH][MAP_WIDTH];
    public byte[][] showItem = new byte [TILES_WIDE][6];
    /**
     * Bit 1 means an item lies here. Bit 2 is set where a monster was killed and is drawn by
     * getObjectMap as the rune with xOffset 30. Bit 4 means seen and is set by lineOfSite.
     */
    public byte[][] mapItem = new byte [MAP_WIDTH][MAP_WIDTH];

    public byte doorCount;
    /**
     * NORTH or WEST for each door, chosen in createMap from the open cells around it.
     */
    public byte[] doorDirection = new byte [MAX_DOORS];

    //Low Nibble: Door Step, 0x10: Opening / Open, 0x20: Pad Lock
    public byte[] doorStatus = new byte [MAX_DOORS];
    /**
     * A nonzero code locks the door in createMap. checkSpecial opens a locked door whose code
     * equals the summed specCode of the filled gem slots that share one specWallX.
     */
    public byte[] doorCode = new byte [MAX_DOORS];

    /**
     * Indexed by the step nibble: step 8 and above give 0, and each lower step adds 8, up to 56 at
     * step 0. getDoorCast turns the value into a shift of height*offset/64 rows, so a fully open
     * door keeps 1/8 of its sliding part on screen.
     */
    public int[] doorOffset = {7*8, 6*8, 5*8, 4*8, 3*8, 2*8, 1*8, 0*8,
                                  0*8,   0*8,   0*8,   0*8, 0*8, 0*8, 0*8, 0*8};

    public byte[] monsterDirec = new byte [MAX_MONSTERS];
    /**
     * 0 means dead or absent: not drawn, not moved and not blocking. 1 means wander and 2 means
     * attack.
     */
    public byte[] monsterAction = new byte [MAX_MONSTERS];
    public byte[] monsterX = new byte [MAX_MONSTERS];
    public byte[] monsterY = new byte [MAX_MONSTERS];
    public byte[] monsterHP = new byte [MAX_MONSTERS];
    /**
     * Recovery countdown: while it is above 0, ai only decrements it. monAttack sets it to
     * monStartRec after a strike.
     */
    public byte[] monsterRec = new byte [MAX_MONSTERS];
    /**
     * Index of the item dropped where the monster dies, or -1 for none.
     */
    public byte[] monsterItem = new byte [MAX_MONSTERS];

    /**
     * Number of consecutive monster slots that ai processes per call.
     */
    public byte monsterSpeed;
    public byte monStartHP;
    public byte monStartRec;
    public byte monAttack;

    public byte[] specType = new byte [MAX_SPECIAL]; //Which special "Gem / Door"
    public byte[] specText = new byte [MAX_SPECIAL]; //Stored Items in Gem
    public byte[] specX = new byte [MAX_SPECIAL];
    public byte[] specY = new byte [MAX_SPECIAL];
    public byte[] specDirec = new byte [MAX_SPECIAL];
    /**
     * 1-based index of a door that createMap locks and a type-6 special unlocks; 0 for none.
     */
    public byte[] specUnlock = new byte [MAX_SPECIAL];

    /**
     * Wall cell toggled by a type-6 special. specWallX also groups the gem slots whose codes are
     * summed in checkSpecial.
     */
    public byte[] specWallX = new byte [MAX_SPECIAL];
    public byte[] specWallY = new byte [MAX_SPECIAL];
    /**
     * Gem slot code: 1 and 2 select the filled types 2 and 3 and any other value selects type 4.
     * The codes of filled slots are added together to pick a door.
     */
    public byte[] specCode = new byte [MAX_SPECIAL];

    //4 Values Per Special Type: Half Width, X Offset, Y Offset, Door Type
    public int[] specOffset = {16, -48, 16, 0, 16, -16, 16, 0,
                               16,  16, 16, 0, 16,  48, 16, 0,
                               22, -11, 46, 16, 10, -6,  8, 16,
                               30,  26,  8, 16, 22, -11, 46, 16};

    /**
     * Pad behaviour by type: 0 and 1 open a door, and 1 also relocks it when stepped off. 2 and 3
     * toggle a wall, and 3 toggles it back on stepping off. 4 turns the player left, 5 clears a
     * wall bit and 6 sets one. For types 0 and 1, padX is the 0-based door index.
     */
    public byte[] padType = new byte [MAX_PADS];
    public byte[] padX = new byte [MAX_PADS];
    public byte[] padY = new byte [MAX_PADS];

    /**
     * An item exists while its itemType is nonzero. Pack slots store index + 1, and a picked-up
     * item gets itemX 65 so it lies outside the map.
     */
    public byte[] itemType = new byte [MAX_ITEMS];
    public byte[] itemX = new byte [MAX_ITEMS];
    public byte[] itemY = new byte [MAX_ITEMS];

    /**
     * Number of secretX/secretY entries that checkMap scans.
     */
    public byte totSecret = 0;
    public byte[] secretFound = new byte [MAX_SECRET];
    public byte[] secretX = new byte [MAX_SECRET];
    public byte[] secretY = new byte [MAX_SECRET];

    public byte[] helmet = {3, -1, 3, 1,
                            4,  0, 0, 0};

    public byte[] sword = {4, -2, 6, 1,
                           8,  0, 12, 0};

    public byte[] ring = {5,  5, 0, 6,
                          0,  0, 0, 6,
                          0,  0, 0, 4};

    /**
     * First monster slot of the next ai batch.
     */
    public byte aiCount;
    /**
     * Scroll effects, set to 127 when a scroll is read: 0 stops monster moves, 1 halves monster
     * attack, 3 heals the player by the damage dealt, 4 zeroes monster attack, and 5 gates monster
     * moves by its low two bits.
     */
    public byte[] scrolls = new byte [6];

    //MAP
    public byte[] mapOne = new byte [MAP_WIDTH * MAP_WIDTH];

    /**
     * Texture column remaps for getDoorCast: for inputs 16..47, rightCol gives 32..63, leftCol
     * 63..32 and frontCol 0..31, with -1 elsewhere, which the face-on path skips. halfWall folds
     * 0..63 into 0..31..0 and halfDoor into 32..63..32.
     */
    public byte[] rightCol = new byte [BLOCK_SIZE];
    public byte[] leftCol = new byte [BLOCK_SIZE];
    public byte[] frontCol = new byte [BLOCK_SIZE];
    public byte[] halfWall = new byte [BLOCK_SIZE];
    public byte[] halfDoor = new byte [BLOCK_SIZE];

    //RayCasting
    public short[][] startEndZ;
    /**
     * Half the projected column height for each depth 0..640, filled by init; depths below the
     * starting depth stay 0.
     */
    public short[] halfColRowSize;

    /**
     * Full height of the nearest column, which is also the row length of pixelYData.
     */
    public int iMaxHeight = 0;

    /**
     * The entry at row y, column x is x*64/y: the texture row for pixel x of a column that is y
     * pixels tall.
     */
    public byte[] pixelYData;
    //Temp Color Floor
    public int xLoc;
    public int yLoc;
    /**
     * xSize is the number of screen columns, one ray each, and ySize is the number of pixels in
     * each column. xLoc and yLoc place the view on screen.
     */
    public int xSize;
    public int ySize;

    public int size;

    public GameManager gameManager;
    /**
     * Column-major screen buffer: pixel (column, row) is at column * ySize + row, and showView
     * rotates it into place.
     */
    public short[] view;
    public short[] floor;

    /**
     * The palette has 256 entries and 16 shade banks; bank b starts at b << 8 in color.
     */
    static final int MAX_COLORS = 256;
    static final int MAX_COLOR_SHIFT = 8;
    static final int COLOR_DEPTH = 16;
    public short[] color;
    /**
     * Number of entries used in bank 0. Index 0 is set to white by the first setColor call.
     */
    public short colorCount = 0;
    //16K 256 X 64
    public short[] gfx;

    /**
     * When true, monster front views use the full-width halfWall and halfDoor maps instead of the
     * 32-column frontCol and rightCol.
     */
    public boolean bigMon;

    /**
     * Builds the texture column remap tables and loads the floor and pad pictures, so
     * gameManager.gameEffects must already be able to load graphics. init still has to run before
     * any drawing.
     */
    View (GameManager gameManager, int xSize, int ySize, int xLoc, int yLoc)
    {
        this.gameManager = gameManager;
        this.xLoc = xLoc;
        this.yLoc = yLoc;
        this.xSize = xSize;
        this.ySize = ySize;

        size = xSize * ySize;

        for (byte i = 0; i < BLOCK_SIZE; i++)
        {
            // E.g. i = 16 gives rightCol 32, leftCol 63 and frontCol 0; i = 47 gives 63, 32 and
            // 31. Outside 16..47 all three are -1.
            rightCol[i] = (byte)(i >= 16 && i <= 47 ? 16 + i : -1);
            leftCol[i] = (byte)(i >= 16 && i <= 47 ? (BLOCK_SIZE - 1) + 16 - i : -1);
            frontCol[i] = (byte)(i >= 16 && i <= 47 ? -16 + i : -1);
            // halfWall[31] = halfWall[32] = 31 and halfWall[63] = 0. halfDoor[0] = 32,
            // halfDoor[31] = halfDoor[32] = 63 and halfDoor[63] = 32.
            halfWall[i] = (byte)(i < BLOCK_SIZE >> 1 ? i : (BLOCK_SIZE - 1) - i);
            halfDoor[i] = (byte)(i < BLOCK_SIZE >> 1 ? (BLOCK_SIZE >> 1) + i : ((BLOCK_SIZE + (BLOCK_SIZE >> 1)) - 1) - i);
        }

        // tempFloorSetup reads xSize and ySize, so those fields must be set first.
        tempFloorSetup();

        bigMon = false;
    }

    void init()
    {
        view = new short [size];

        // Per column: [0] top row, [1] bottom row, [2] texture column 0..63, [3] tile number (0
        // means nothing was hit), and [4] depth >> 5, used both as the shade level and as the
        // depth test.
        startEndZ = new short [xSize][5];
        halfColRowSize = new short [641];

        // The loop starts at 8192 / (xSize/2), which is 102 for xSize 160. Smaller depths stay 0,
        // so columns at those depths have no height.
        for (int z = (int)((PERSPECTIVE << BLOCK_SHIFT) / (xSize >> 1)); //1 in = 1 xSize Col View at X = xSize
                 z < 640;                                                //640 = 384 + 256
                 z++)
        {
             // (16384 / z) / 2: depth 128 gives 64, depth 192 gives 42 and depth 512 gives 16.
             halfColRowSize[z] = (short)(((PERSPECTIVE << PERSP_SHIFT) / z) >> 1);
             if (halfColRowSize[z] > iMaxHeight) iMaxHeight = halfColRowSize[z];
        }
        // The largest value is at the starting depth, so for xSize 160 the half height of 80
        // doubles to 160.
        iMaxHeight <<= 1;

        // Only entries with x < y are set; the rest stay 0.
        pixelYData = new byte[iMaxHeight * iMaxHeight];
        for (int y = 0; y < iMaxHeight; y++)
        {
            for (int x = 0; x < y; x++)
            {
                // E.g. in a column 128 pixels tall, pixel 64 maps to texture row 32.
                pixelYData[x + (y * iMaxHeight)] = (byte)((x << BLOCK_SHIFT) / y);
            }
        }
    }

    /**
     * Clears the screen buffer, reads the level file, and resets the AI batch pointer and the
     * scroll effects. init must have run because clear writes view. The map layers are not rebuilt
     * here; createMap builds them from the loaded bytes.
     */
    void initLevel(byte levelNum)
    {
        clear();

        try
        {
            // Any exception while reading is printed and dropped, so a missing or short file
            // leaves the arrays partly holding the previous level's data.
            loadMap(levelNum);
        }
        catch(Exception error)
        {
            System.out.println(error);
        }

        // 127 is the value a scroll sets, so zeroing all six ends every effect.
        aiCount = 0;
        for (int i = 0; i < scrolls.length; i++)
        {
            scrolls[i] = 0;
        }
    }

    void initTile()
    {
        color = new short [MAX_COLORS * COLOR_DEPTH];
        // 256 * 64 = 16384 palette indexes: four 64x64 textures, with texture t starting at t <<
        // 12 and each texture column stored contiguously.
        gfx = new short [MAX_COLORS * BLOCK_SIZE];
    }

    /**
     * Reads /<levelNum>.a byte by byte in this fixed order: 1024 map bytes, nine 16-byte special
     * tables, 32 door codes, 32 item types, 32 item X, 32 item Y, 16 monster items, 16 pad types,
     * 16 pad X, 16 pad Y, four monster stats, player X, Y and direction, exit X and Y, five secret
     * X, five secret Y, the secret count, and 20 alternate-start bytes.
     */
    private void loadMap(byte levelNum) throws IOException
    {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + levelNum + ".a"));
        for (int i = 0; i < mapOne.length; i++)
        {
            // Map byte bits: nonzero low bits mark an open cell and give the wall tile used on its
            // edges; bits 4-5 mark a door, bit 6 a starting monster and bit 7 a pad.
            mapOne[i] = stream.readByte();
        }
        for (int i = 0; i < specType.length; i++)
        {
            specType[i] = stream.readByte();
        }
        for (int i = 0; i < specType.length; i++)
        {
            specText[i] = stream.readByte();
        }
        for (int i = 0; i < specType.length; i++)
        {
            specX[i] = stream.readByte();
        }
        for (int i = 0; i < specType.length; i++)
        {
            specY[i] = stream.readByte();
        }
        for (int i = 0; i < specType.length; i++)
        {
            specDirec[i] = stream.readByte();
        }
        for (int i = 0; i < specType.length; i++)
        {
            specUnlock[i] = stream.readByte();
        }
        for (int i = 0; i < specType.length; i++)
        {
            specWallX[i] = stream.readByte();
        }
        for (int i = 0; i < specType.length; i++)
        {
            specWallY[i] = stream.readByte();
        }
        for (int i = 0; i < specType.length; i++)
        {
            specCode[i] = stream.readByte();
        }
        for (int i = 0; i < MAX_DOORS; i++)
        {
            doorCode[i] = stream.readByte();
        }
        for (int i = 0; i < 32; i++)
        {
            itemType[i] = stream.readByte();
        }
        for (int i = 0; i < 32; i++)
        {
            itemX[i] = stream.readByte();
        }
        for (int i = 0; i < 32; i++)
        {
            itemY[i] = stream.readByte();
        }
        // Slots 32..47 are not in the file and start empty.
        for (int i = 32; i < MAX_ITEMS; i++)
        {
            itemType[i] = 0;
            itemX[i] = 0;
            itemY[i] = 0;
        }
        for (int i = 0; i < monsterItem.length; i++)
        {
            monsterItem[i] = stream.readByte();
        }

        for (int i = 0; i < padType.length; i++)
        {
            padType[i] = stream.readByte();
        }
        for (int i = 0; i < padX.length; i++)
        {
            padX[i] = stream.readByte();
        }
        for (int i = 0; i < padY.length; i++)
        {
            padY[i] = stream.readByte();
        }

        // monsterSpeed is both the ai batch size and a divisor in monAttack (16 / monsterSpeed).
        monsterSpeed = stream.readByte();
        monStartHP = stream.readByte();
        monStartRec = stream.readByte();
        monAttack = stream.readByte();

        // The player's start cell, facing and exit cell go straight into GameManager.
        gameManager.xMap = stream.readByte();
        gameManager.yMap = stream.readByte();
        gameManager.direction = stream.readByte();
        gameManager.xEnd = stream.readByte();
        gameManager.yEnd = stream.readByte();

        for (int i = 0; i < secretX.length; i++)
        {
            secretX[i] = stream.readByte();
        }
        for (int i = 0; i < secretY.length; i++)
        {
            secretY[i] = stream.readByte();
        }
        totSecret = stream.readByte();

        // Alternate block layout: bytes 0-3 are monster stats, 4-6 player start and facing, 7-8
        // the exit, 9-13 secret X, 14-18 secret Y and 19 the secret count. It is always read but
        // only used below.
        byte[] alternateStart = new byte[20];
        for (int i = 0; i < alternateStart.length; i++)
        {
            alternateStart[i] = stream.readByte();
        }

        //Alternate Start Data For Early Even Levels
        if (gameManager.gameLevel < 5 && (gameManager.gameLevel & 1) == 0)
        {
            monsterSpeed = alternateStart[0];
            monStartHP = alternateStart[1];
            monStartRec = alternateStart[2];
            monAttack = alternateStart[3];

            gameManager.xMap = alternateStart[4];
            gameManager.yMap = alternateStart[5];
            gameManager.direction = alternateStart[6];

            gameManager.xEnd = alternateStart[7];
            gameManager.yEnd = alternateStart[8];

            for (int i = 0; i < MAX_SECRET; i++)
            {
              secretX[i] = alternateStart[i + 9];
            }
            for (int i = 0; i < MAX_SECRET; i++)
            {
              secretY[i] = alternateStart[i+ 14];
            }

            totSecret = alternateStart[19];
        }

        // Reached only when every read succeeds.
        stream.close();
    }

    /**
     * Builds mapBlocks, mapDoors, mapMonster and the item flags from mapOne and the loaded tables.
     * With keepState true, door states, found secrets and monster positions are kept, and only
     * walls, door ids, pad nibbles, specials and item flags are written again.
     */
    void createMap(boolean keepState)
    {
        doorCount = 0;

        byte monsterCount = 0;
        // Pad nibbles are 1-based and padType is read at padCount-1, so the n-th pad bit met in
        // row-major order uses table entry n-1.
        byte padCount = 1;

        if (!keepState)
        {
            for (int i = 0; i < MAX_DOORS; i++)
            {
              doorStatus[i] = DOOR_CLOSED; //Always Closed
            }
        }
        if (!keepState)
        {
            for (int i = 0; i < MAX_SECRET; i++)
            {
                secretFound[i] = 0;
            }
        }

        for (int y = 0; y < MAP_WIDTH; y++)
        {
            for (int x = 0; x < MAP_WIDTH; x++)
            {
                //Must First Clear Walls
                mapBlocks[x][y] = 0;

                // An edge gets a wall when exactly one side is open, using the open cell's tile.
                // With (5,3) open as tile 2 and (5,2) rock, (5,3) gets 0x20. With (5,3) rock and
                // (5,2) open as tile 3, it gets 0x30. Open cells in row 0 always get a north wall.
                if (y == 0 && (mapOne[x + (y << MAP_WIDTH_SHIFT)] & 0x07) != 0)
                {
                    //North
                    mapBlocks[x][y] = ((mapOne[x + (y << MAP_WIDTH_SHIFT)] & 7) << 4);
                }
                else if (y > 0 && (mapOne[x + (y << MAP_WIDTH_SHIFT)] & 0x07) != 0 && ((mapOne[x + ((y-1) << MAP_WIDTH_SHIFT)] & 0x07) == 0))
                {
                    mapBlocks[x][y] = ((mapOne[x + (y << MAP_WIDTH_SHIFT)] & 7) << 4);
                }
                else if (y > 0 && (mapOne[x + (y << MAP_WIDTH_SHIFT)] & 0x07) == 0 && ((mapOne[x + ((y-1) << MAP_WIDTH_SHIFT)] & 0x07) != 0))
                {
                   mapBlocks[x][y] = ((mapOne[x + ((y-1) << MAP_WIDTH_SHIFT)] & 0x07) << 4);
                }

                // Same rule for the west edge into bits 0-3, added with += onto the north nibble.
                // Open cells in column 0 always get a west wall.
                if (x == 0 && (mapOne[x + (y << MAP_WIDTH_SHIFT)] & 0x07) != 0)
                {
                    //West
                    mapBlocks[x][y] += (mapOne[x + (y << MAP_WIDTH_SHIFT)] & 7);
                }
                else if (x > 0 && (mapOne[x + (y << MAP_WIDTH_SHIFT)] & 0x07) != 0 && ((mapOne[x-1 + (y << MAP_WIDTH_SHIFT)]) & 0x07) == 0)
                {
                    mapBlocks[x][y] += (mapOne[x + (y << MAP_WIDTH_SHIFT)] & 7);
                }
                else if (x > 0 && (mapOne[x + (y << MAP_WIDTH_SHIFT)] & 0x07) == 0 && ((mapOne[x-1 + (y << MAP_WIDTH_SHIFT)]) & 0x07) != 0)
                {
                  mapBlocks[x][y] += (mapOne[x-1 + (y << MAP_WIDTH_SHIFT)] & 0x07);
                }

                //2 bits for Doors
                mapDoors[x][y] = (byte)((mapOne[x + (y << MAP_WIDTH_SHIFT)] >> 4) & 3);
                // Nonzero bits 4-5 mark a door.
                if (mapDoors[x][y] != 0)
                {
                    // NORTH when the cells above and below are both open, otherwise WEST.
                    // getObjectMap compares this with the view direction to draw the door face-on
                    // or edge-on.
                    doorDirection[doorCount] = (byte)(((y > 0 && (mapOne[(x + ((y-1) << MAP_WIDTH_SHIFT))] & 7) != 0) &&
                                                         ((mapOne[x + ((y+1) << MAP_WIDTH_SHIFT)] & 7) != 0) ? NORTH : WEST));

                    doorCount++;
                    // The count after incrementing is the door's 1-based id.
                    mapDoors[x][y] = doorCount;
                }

                if (!keepState) //Fresh Monsters Unless Keeping State
                {
                    // Bit 6 places a monster. Slots fill in row-major order with monStartHP and
                    // the wander action.
                    mapMonster[x][y] = (byte)((mapOne[x + (y << MAP_WIDTH_SHIFT)] >> 6) & 1);
                    if (mapMonster[x][y] != 0)
                    {
                        monsterX[monsterCount] = (byte)x;
                        monsterY[monsterCount] = (byte)y;

                        monsterHP[monsterCount] = monStartHP;
                        monsterAction[monsterCount] = 1; //Wander
                        mapMonster[x][y] = ++monsterCount;
                    }
                }
                // Bit 7 marks a pad; its 1-based index goes into the high nibble of mapMonster.
                if ((mapOne[x + (y << MAP_WIDTH_SHIFT)] & 0x80) != 0)
                {
                    mapMonster[x][y] += (byte)(padCount << PAD_SHIFT);
                    // On a fresh build, pads of types 0 and 1 start their door (padX, 0-based)
                    // locked.
                    if ((padType[padCount-1] == 0 || padType[padCount-1] == 1) && !keepState)
                    {
                        doorStatus[padX[padCount-1]] = DOOR_LOCKED;
                    }
                    padCount++;
                }
            }
        }
        // Specials store i+1: specDirec 0 puts it in the north-edge nibble (bits 12-15) and any
        // other value in the west-edge nibble (bits 8-11).
        for (int i = 0; i < MAX_SPECIAL; i++)
        {
            if (specType[i] != 0)
            {
                if (specDirec[i] == 0)
                {
                    //4th Nibble
                    mapBlocks[specX[i]][specY[i]] += ((i+1) << 12);
                }
                else
                {
                    //3rd Nibble
                    mapBlocks[specX[i]][specY[i]] += ((i+1) << 8);
                }
            }
            // specUnlock is 1-based, hence the -1.
            if (specUnlock[i] != 0 && !keepState)
            {
                doorStatus[specUnlock[i]-1] = DOOR_LOCKED;
            }
            //Wall = Tele - 7
            if (specType[i] == 7)
            {
                if (specDirec[i] == 0)
                {
                    mapBlocks[specX[i]][specY[i]] |= 16; //North
                }
                else
                {
                    mapBlocks[specX[i]][specY[i]] |= 1;
                }
            }
        }
        for (int i = 0; i < MAX_DOORS; i++)
        {
              // On a fresh build, any door with a code starts locked.
              if (doorCode[i] != 0 && !keepState)
              {
                  doorStatus[i] = DOOR_LOCKED;
              }
        }
        for (int i = 0; i < MAX_ITEMS; i++)
        {
            // The bounds test skips taken items, whose itemX is 65.
            if (itemType[i] != 0 && itemX[i] < MAP_WIDTH && itemY[i] < MAP_WIDTH)
            {
                mapItem[itemX[i]][itemY[i]] |= 1; //Has Item
            }
        }
    }

    void clear()
    {
        // Zeroes the screen buffer; view must exist, so init must have run.
        for (int i = 0; i < size; i++)
        {
            view[i] = 0;
        }
    }

    void showView(javax.microedition.lcdui.Graphics graphics)
    {
        // Passes the buffer as an image ySize wide and xSize tall with scan length ySize. It
        // rotates 270 and flips so that each buffer row, one ray column, becomes a screen column;
        // 444 is the 12-bit RGB short format, and transparency is on.
        com.nokia.mid.ui.DirectUtils.getDirectGraphics(graphics).drawPixels(view, true, 0, ySize, xLoc, yLoc, ySize, xSize, (com.nokia.mid.ui.DirectGraphics.ROTATE_270 | com.nokia.mid.ui.DirectGraphics.FLIP_HORIZONTAL), 444);
    }

    //TEMP CODE - MAKE REAL 3D
    void tempFloorSetup()
    {
        // Floor backdrop, stored in the same column-major layout as view so floorToView can copy
        // it directly.
        floor = new short [xSize * ySize];

        Image tempBack = gameManager.gameEffects.getGfx("/f.png");

        // The scratch image is ySize wide and xSize tall, matching the rotated layout of view.
        javax.microedition.lcdui.Graphics videoGraphicsGen = Image.createImage(ySize, xSize).getGraphics();

        videoGraphicsGen.setClip(0, 0, ySize, xSize);
        videoGraphicsGen.setColor(0, 0, 0);
        videoGraphicsGen.fillRect(0, 0, ySize, xSize);

        //Draw Map Center
        com.nokia.mid.ui.DirectGraphics videoGraphics = com.nokia.mid.ui.DirectUtils.getDirectGraphics(videoGraphicsGen);
        // f.png is drawn twice, mirrored: once 54 rows before the end of each column (x = ySize -
        // 54) and once at its start. Both copies are shifted by (160 - xSize) / 2 across columns,
        // and anchor 20 is TOP|LEFT.
        videoGraphics.drawImage(tempBack, ySize-54, -((160-xSize)>>1), 20, com.nokia.mid.ui.DirectGraphics.ROTATE_270 | com.nokia.mid.ui.DirectGraphics.FLIP_HORIZONTAL);
        videoGraphics.drawImage(tempBack, 0, -((160-xSize)>>1), 20, com.nokia.mid.ui.DirectGraphics.ROTATE_90 | com.nokia.mid.ui.DirectGraphics.FLIP_HORIZONTAL);

        // Only the 444 RGB and 4444 ARGB short formats are accepted; any other native format
        // throws.
        int iFormat = videoGraphics.getNativePixelFormat();
        if(iFormat == com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_444_RGB || iFormat == com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_4444_ARGB)
        {
            videoGraphics.getPixels(floor, 0, ySize, 0, 0, ySize, xSize, iFormat);
        }
        else throw new IllegalArgumentException("Error Code 0x01");

        //PAD GRAPHICS
        Image pad = gameManager.gameEffects.getGfx("/h.png");
        // Pad picture in a 25x57 scratch image: padgfx holds 57 runs of 25 entries, one run per
        // screen column. floorToView uses the first 14 entries of a run for the near pad and the
        // last 11 for the far pad.
        videoGraphicsGen = Image.createImage(25, 57).getGraphics();
        videoGraphicsGen.setClip(0, 0, 25, 57);
        videoGraphics = com.nokia.mid.ui.DirectUtils.getDirectGraphics(videoGraphicsGen);
        videoGraphics.drawImage(pad, 0, 0, 20, com.nokia.mid.ui.DirectGraphics.ROTATE_90 | com.nokia.mid.ui.DirectGraphics.FLIP_VERTICAL);

        iFormat = videoGraphics.getNativePixelFormat();
        if(iFormat == com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_444_RGB || iFormat == com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_4444_ARGB)
        {
            videoGraphics.getPixels(padgfx, 0, 25, 0, 0, 25, 57, iFormat);
        }
        else throw new IllegalArgumentException("Error Code 0x01");
    }

    void floorToView()
    {
        // Overwrites every pixel of view, so in a frame it must come before walls and objects are
        // drawn.
        for (int i = 0; i < floor.length; i++)
        {
            view[i] = floor[i];
        }

        long height, width;
        long dx;
        long dy;

        // dy is the depth of the centre of a row: 192 for the row just ahead (128 + 64), then 320
        // for the next.
        dy = (PERSPECTIVE * 3) >> 1;
        for (int y = 1; y <= 2; y++)
        {
            // dx runs over the seven cell centres, from -384 to 384.
            dx = -(PERSPECTIVE * 3);
            for (int x = 0; x < TILES_WIDE; x++, dx += PERSPECTIVE)
            {
                //Pad On This Tile
                if ((byte)((showMonster[x][4-y] & ~MON_AND) >> 4) != 0)
                {
                    // Projection a*128/d in fixed point: at dy 192, height is 8192/192 = 42 rows
                    // below the centre. The centre cell's width is 0, and a side cell with dx 128
                    // gives 85.
                    height = ((BLOCK_SIZE << ACCURACY) / dy) << PERSP_SHIFT >> ACCURACY;
                    width = ((dx << ACCURACY) / dy) << PERSP_SHIFT >> ACCURACY;

                    if (y == 1)
                    {
                        // Places the 57-wide near pad: its start column is xSize/2 + width - 28
                        // and its start row is ySize/2 + height - 6.
                        width += ((xSize >> 1) - 28);
                        height += ((ySize >> 1) - 6);

                        int padIndex = 0;
                        int pixel = 0;

                        // start is the buffer index of column ix; each column step adds ySize.
                        int start = (int)(width * ySize);
                        for (int ix = (int)width; ix < width + 57L; ix++)
                        {
                            if (ix >= 0 && ix < xSize)
                            {
                                for (int iy = (int)height; iy < height + 14L; iy++, padIndex++)
                                {
                                   // Entries equal to -1 are skipped so the floor shows through.
                                   if ((pixel = padgfx[padIndex]) != -1) view[start + iy] = (short)pixel;
                                }
                                // After reading 14 rows, the 11 far-pad entries of the run are
                                // skipped. Off-screen columns skip the whole run of 25 so the
                                // index stays aligned.
                                padIndex += 11;
                            }
                            else padIndex += 25;
                            start += ySize;
                        }
                    }
                    else
                    {
                        // Far pad: 32 columns by 11 rows, taken from entries 14..24 of each run.
                        width += ((xSize >> 1) - 16);
                        height += ((ySize >> 1) - 5);
                        int padIndex = 14;
                        int pixel = 0;

                        int start = (int)(width * ySize);
                        for (int ix = (int)width; ix < width + 32L; ix++)
                        {
                            if (ix >= 0 && ix < xSize)
                            {
                                for (int iy = (int)height; iy < height + 11L; iy++, padIndex++)
                                {
                                   if ((pixel = padgfx[padIndex]) != -1) view[start + iy] = (short)pixel;
                                }
                                padIndex += 14;
                            }
                            else padIndex += 25;
                            start += ySize;
                        }
                    }
                }
            }
            dy += PERSPECTIVE;
        }
    }

    /**
     * Copies the 7x5 window ahead of the player from the map layers into the show arrays. Wall
     * nibbles are rotated so every direction gives the same left-edge/far-edge layout, and cells
     * outside the map stay 0 from the clearing loop.
     */
    public void getMap(int iDirection, int iX, int iY)
    {
        //Clear Viewed Map Area (Use Data Value 0 to Know)
        for (int y = 0; y <= MAX_DEPTH; y++)
        {
            for (int x = 0; x < TILES_WIDE; x++)
            {
                showBlocks[x][y] = 0;
                showDoors[x][y] = 0;
                showMonster[x][y] = 0;
                showItem[x][y] = 0;
            }
        }
        switch (iDirection)
        {
            case NORTH:
            {
                // Facing north with the player at (10,10), the columns are x 7..13 and the rows
                // run from y 6 (row 0) to y 10 (row 4). West and north edges already are left and
                // far edges, so the words copy unchanged.
                int mapX = iX - 3; int mapY = iY - 4;
                for (int iVert = 0; iVert <= MAX_DEPTH; iVert++)
                {
                    for (int iHori = 0; iHori < TILES_WIDE; iHori++)
                    {
                        //If Leaves map do not cast
                        if (mapX+iHori >= 0 && mapX+iHori < MAP_WIDTH && mapY >= 0 && mapY < MAP_WIDTH)
                        {
                            showBlocks[iHori][iVert] = mapBlocks[mapX + iHori][mapY];
                            showDoors[iHori][iVert] = mapDoors[mapX + iHori][mapY];
                            showMonster[iHori][iVert] = mapMonster[mapX + iHori][mapY];
                            showItem[iHori][iVert] = mapItem[mapX + iHori][mapY];
                        }
                    }
                    mapY++;
                }
            break;
            }
            case EAST:
            {
                // Facing east, row 0 is x = iX + 4 and the rows count down to iX; the columns are
                // y from iY - 3. A cell's left edge is its north edge, and its far edge is the
                // west edge of the cell to the east.
                int mapX = iX + 4; int mapY = iY - 3;
                for (int iVert = 0; iVert <= MAX_DEPTH; iVert++)
                {
                    for (int iHori = 0; iHori < TILES_WIDE; iHori++)
                    {
                        // The first block moves this cell's north tile and north special down by
                        // 4, into bits 0-3 and 8-11. The second adds the west tile and west
                        // special of the cell at mapX + 1, shifted up by 4 into bits 4-7 and
                        // 12-15.
                        if (mapY+iHori >= 0 && mapY+iHori < MAP_WIDTH && mapX >= 0 && mapX < MAP_WIDTH)
                        {
                            //NORTH SOUTH WALL IF DIRECTION EAST
                            showBlocks[iHori][iVert] = (mapBlocks[mapX][mapY + iHori] & 0xF0F0) >> 4;
                            showDoors[iHori][iVert] = mapDoors[mapX][mapY + iHori];
                            showMonster[iHori][iVert] = mapMonster[mapX][mapY + iHori];
                            showItem[iHori][iVert] = mapItem[mapX][mapY + iHori];
                        }
                        if (mapX+1 >= 0 && mapX+1 < MAP_WIDTH && mapY+iHori >= 0 && mapY+iHori < MAP_WIDTH)
                        {
                            showBlocks[iHori][iVert] += ((mapBlocks[mapX + 1][mapY + iHori] & 0xF0F) << 4);
                        }
                    }
                    mapX--;
                }
            break;
            }
            case SOUTH:
            {
                // Facing south, the rows run from y = iY + 4 down to iY and the columns from x =
                // iX + 3 down. The left edge is the west edge of the cell at x + 1 and the far
                // edge is the north edge of the cell at y + 1, so both are added with their bit
                // positions kept.
                int mapX = iX + 3; int mapY = iY + 4;
                for (int iVert = 0; iVert <= MAX_DEPTH; iVert++)
                {
                    for (int iHori = 0; iHori < TILES_WIDE; iHori++)
                    {
                        if (mapX-iHori >= 0 && mapX-iHori < MAP_WIDTH && mapY >= 0 && mapY < MAP_WIDTH)
                        {
                            // Starts from 0 because both edge words are added below.
                            showBlocks[iHori][iVert] = 0;
                            showDoors[iHori][iVert] = mapDoors[mapX - iHori][mapY];
                            showMonster[iHori][iVert] = mapMonster[mapX - iHori][mapY];
                            showItem[iHori][iVert] = mapItem[mapX - iHori][mapY];
                        }
                        if (mapX-(iHori-1) >= 0 && mapX-(iHori-1) < MAP_WIDTH && mapY >= 0 && mapY < MAP_WIDTH)
                        {
                            showBlocks[iHori][iVert] += (mapBlocks[mapX - (iHori-1)][mapY] & 0xF0F);
                        }
                        if (mapX-iHori >= 0 && mapX-iHori < MAP_WIDTH && mapY+1 >= 0 && mapY+1 < MAP_WIDTH)
                        {
                            showBlocks[iHori][iVert] += (mapBlocks[mapX - iHori][mapY + 1] & 0xF0F0);
                        }
                    }
                    mapY--;
                }
            break;
            }
            case WEST:
            {
                // Facing west, the rows run from x = iX - 4 up to iX and the columns from y = iY +
                // 3 down. The far edge is the cell's own west edge, moved up to bits 4-7 and
                // 12-15. The left edge is the north edge of the cell at y + 1, moved down to bits
                // 0-3 and 8-11.
                int mapX = iX - 4; int mapY = iY + 3;
                for (int iVert = 0; iVert <= MAX_DEPTH; iVert++)
                {
                    for (int iHori = 0; iHori < TILES_WIDE; iHori++)
                    {
                        if (mapY-iHori >= 0 && mapY-iHori < MAP_WIDTH && mapX >= 0 && mapX < MAP_WIDTH)
                        {
                            showBlocks[iHori][iVert] = (mapBlocks[mapX][mapY - iHori] & 0xF0F) << 4;
                            showDoors[iHori][iVert] = mapDoors[mapX][mapY - iHori];
                            showMonster[iHori][iVert] = mapMonster[mapX][mapY - iHori];
                            showItem[iHori][iVert] = mapItem[mapX][mapY - iHori];
                        }
                        if (mapY-(iHori-1) >= 0 && mapY-(iHori-1) < MAP_WIDTH && mapX >= 0 && mapX < MAP_WIDTH)
                        {
                            showBlocks[iHori][iVert] += ((mapBlocks[mapX][mapY - (iHori-1)] & 0xF0F0) >> 4);
                        }
                    }
                    mapX++;
                }
            break;
            }
        }
    }

    //Casts One Ray Per Screen Column Against The Shown Blocks
    public void getRayCast()
    {
        int iHalfHeight = ySize >> 1;

        // March limits: the side edges lie at 64, 192 and 320, all within 384, and the far edges
        // at 128 through 512, which is the far edge of row 1.
        long dStartBlock = (BLOCK_SIZE * 6);
        long dEndBlock = (BLOCK_SIZE * 8);

        long dTileSect;

        long dNoBeta;

        // Clearing [3] first marks the column empty if its ray leaves these limits without a hit;
        // the other fields keep their old values.
        for (long z = 0; z < xSize; z++) //Ray Per Column
        {
            //Recalculate
            startEndZ[(int)z][3] = 0;

            if (z == (xSize >> 1))
            {
                dNoBeta = 0; //Center Column Looks Straight Ahead
            }
            else
            {
                // Depth gained per unit of sideways distance for this column, in 14-bit fixed
                // point. With xSize 160, z = 0 gives 2097152/80 = 26214 (1.6) and z = 79 gives
                // 2097152 (128). The sign differs by side, and only the magnitude is used.
                dNoBeta = (PERSPECTIVE << ACCURACY) / ((xSize >> 1) - z);
            }

            // The player stands at a cell centre, so the first side edge is 64 to the side and the
            // first far edge is 128 ahead; both step by 128 per cell.
            long dStartAlpha = BLOCK_SIZE;
            long dEndAlpha = BLOCK_SIZE << 1;

            // The march starts in the player's cell, window column 3, row 4.
            int iCurrX = HALF_WIDE;
            int iCurrY = HALF_WIDE + 1;

            long dSlope = (dNoBeta < 0 ? -dNoBeta : dNoBeta);
            // The left half and the centre march toward lower columns and test the left-edge
            // nibble of the current cell. The right half uses the left edge of the cell to its
            // right (iCurrX + 1) as the current cell's right edge.
            if (z <= (xSize >> 1))
            {
                while (dStartAlpha <= dStartBlock && dEndAlpha <= dEndBlock)
                {
                    if (dSlope == 0)
                    {
                         // Straight ahead, only far edges can be hit, and the texture column is
                         // fixed at 31, the middle.
                         if ((dTileSect = (showBlocks[iCurrX][iCurrY] & 0xF0) >> 4) != 0) //FIND *PILLAR*
                         {
                              startEndZ[(int)z][0] = (short)(iHalfHeight - halfColRowSize[(int)dEndAlpha]);
                              startEndZ[(int)z][1] = (short)(iHalfHeight + halfColRowSize[(int)dEndAlpha]);

                              startEndZ[(int)z][2] = 31; //Middle of Pillar
                              startEndZ[(int)z][3] = (short)dTileSect; //Tile Depth
                              // depth >> 5: depth 128 gives 4 and depth 512 gives 16.
                              startEndZ[(int)z][4] = (short)(dEndAlpha >> 5); //Depth For Shadows
                              break;
                         }
                         else
                         {
                             dEndAlpha += BLOCK_SIZE << 1; iCurrY--;
                         }
                    }
                    else
                    {
                        // Depth at which the ray reaches the next side edge. With xSize 160 and z
                        // = 0 it is 64 * 26214 >> 14 = 102, less than 128, so the ray meets the
                        // left wall of the player's cell before its far edge.
                        long dHitTan = (dStartAlpha * dSlope) >> ACCURACY; //X-Axis

                        // Exact corner: the cell's own side wall is tried first, then its far
                        // wall, then the side wall of the cell in front, before the march steps
                        // diagonally.
                        if (dHitTan == dEndAlpha) //Z-Axis
                        {
                           if ((dTileSect = showBlocks[iCurrX][iCurrY] & 0xF) != 0) //FIND *PILLAR*
                           {
                               startEndZ[(int)z][0] = (short)(iHalfHeight - halfColRowSize[(int)dHitTan]);
                               startEndZ[(int)z][1] = (short)(iHalfHeight + halfColRowSize[(int)dHitTan]);

                               // In-cell depth scaled to 0..63 and then folded by halfWall: depth
                               // 102 gives (102 << 6) >> 7 = 51, which becomes column 12.
                               startEndZ[(int)z][2] = halfWall[(int)(((dHitTan & (PERSPECTIVE - 1)) << BLOCK_SHIFT)) >> PERSP_SHIFT];
                               startEndZ[(int)z][3] = (short)dTileSect; //Tile Depth
                               startEndZ[(int)z][4] = (short)(dEndAlpha >> 5); //Depth Shadow
                               break;
                           }
                           else if ((dTileSect = (showBlocks[iCurrX][iCurrY] & 0xF0) >> 4) != 0)
                           {
                               dHitTan = (dEndAlpha * dSlope) >> ACCURACY;
                               startEndZ[(int)z][0] = (short)(iHalfHeight - halfColRowSize[(int)dEndAlpha]);
                               startEndZ[(int)z][1] = (short)(iHalfHeight + halfColRowSize[(int)dEndAlpha]);
                               startEndZ[(int)z][2] = halfWall[(int)((((BLOCK_SIZE << 3) - dHitTan) & (PERSPECTIVE - 1)) << BLOCK_SHIFT) >> PERSP_SHIFT];
                               startEndZ[(int)z][3] = (short)dTileSect; //Tile Depth
                               startEndZ[(int)z][4] = (short)(dEndAlpha >> 5); //Depth Shadow
                               break;
                           }
                           else if (iCurrY > 0 && (dTileSect = showBlocks[iCurrX][iCurrY-1] & 0xF) != 0)
                           {
                               dHitTan = (dEndAlpha * dSlope) >> ACCURACY;
                               startEndZ[(int)z][0] = (short)(iHalfHeight - halfColRowSize[(int)dEndAlpha]);
                               startEndZ[(int)z][1] = (short)(iHalfHeight + halfColRowSize[(int)dEndAlpha]);
                               startEndZ[(int)z][2] = halfWall[(int)((((BLOCK_SIZE << 3) - dHitTan) & (PERSPECTIVE - 1)) << BLOCK_SHIFT) >> PERSP_SHIFT];
                               startEndZ[(int)z][3] = (short)dTileSect; //Tile Depth
                               startEndZ[(int)z][4] = (short)(dEndAlpha >> 5); //Depth Shadow
                               break;
                            }
                            else
                            {
                               // Neither wall is at the corner, so the march moves one cell left
                               // and one row farther.
                               dStartAlpha += BLOCK_SIZE << 1; dEndAlpha += BLOCK_SIZE << 1;
                               iCurrX--; iCurrY--;
                            }
                        }
                        else if (dHitTan < dEndAlpha) //X-Axis
                        {
                          if ((dTileSect = showBlocks[iCurrX][iCurrY] & 0xF) != 0)
                          {
                              startEndZ[(int)z][0] = (short)(iHalfHeight - halfColRowSize[(int)dHitTan]);
                              startEndZ[(int)z][1] = (short)(iHalfHeight + halfColRowSize[(int)dHitTan]);
                              startEndZ[(int)z][2] = halfWall[(int)(((dHitTan & (PERSPECTIVE - 1)) << BLOCK_SHIFT)) >> PERSP_SHIFT];
                              startEndZ[(int)z][3] = (short)dTileSect; //Tile Depth
                              startEndZ[(int)z][4] = (short)(dHitTan >> 5); //Depth Shadow
                              break;
                          }
                          else
                          {
                             // No side wall, so the march moves one cell sideways and keeps the
                             // same far edge.
                             dStartAlpha += BLOCK_SIZE << 1; iCurrX--;
                          }
                        }
                        else //Z-Axis
                        {
                         if ((dTileSect = (showBlocks[iCurrX][iCurrY] & 0xF0) >> 4) != 0)
                         {
                            // Sideways position where the ray crosses the far edge; (64 -
                            // position), masked to 0..127, gives the position within the cell
                            // width.
                            long dHitSine = (dEndAlpha << ACCURACY) / dSlope;
                            startEndZ[(int)z][0] = (short)(iHalfHeight - halfColRowSize[(int)dEndAlpha]);
                            startEndZ[(int)z][1] = (short)(iHalfHeight + halfColRowSize[(int)dEndAlpha]);
                            startEndZ[(int)z][2] = halfWall[(int)(((PERSP_OFFSET - dHitSine) & (PERSPECTIVE - 1)) << BLOCK_SHIFT) >> PERSP_SHIFT];
                            startEndZ[(int)z][3] = (short)dTileSect; //Tile Depth
                            startEndZ[(int)z][4] = (short)(dEndAlpha >> 5); //Depth Shadow
                            break;
                         }
                         else
                         {
                               // No far wall, so the march moves one row farther in the same
                               // column.
                               dEndAlpha += BLOCK_SIZE << 1; iCurrY--;
                         }
                        }
                    }
                }
            }
            else
            {
                // Mirrors the left half with the same tests, but side walls come from column
                // iCurrX + 1 and the march moves to higher columns. dSlope is nonzero here because
                // the centre column takes the other branch.
                while (dStartAlpha <= dStartBlock && dEndAlpha <= dEndBlock)
                {
                    long dHitTan = (dStartAlpha * dSlope) >> ACCURACY; //X-Axis
                    if (dHitTan == dEndAlpha) //Z-Axis
                    {
                           if ((dTileSect = showBlocks[iCurrX + 1][iCurrY] & 0xF) != 0) //FIND *PILLAR*
                           {
                               startEndZ[(int)z][0] = (short)(iHalfHeight - halfColRowSize[(int)dHitTan]);
                               startEndZ[(int)z][1] = (short)(iHalfHeight + halfColRowSize[(int)dHitTan]);

                               startEndZ[(int)z][2] = halfWall[(int)(((dHitTan & (PERSPECTIVE - 1)) << BLOCK_SHIFT)) >> PERSP_SHIFT];
                               startEndZ[(int)z][3] = (short)dTileSect; //Tile Depth
                               startEndZ[(int)z][4] = (short)(dHitTan >> 5); //Depth Shadow
                               break;
                           }
                           else if ((dTileSect = (showBlocks[iCurrX][iCurrY] & 0xF0) >> 4) != 0)
                           {
                               long dHitSine = (dEndAlpha << ACCURACY) / dSlope;
                               startEndZ[(int)z][0] = (short)(iHalfHeight - halfColRowSize[(int)dEndAlpha]);
                               startEndZ[(int)z][1] = (short)(iHalfHeight + halfColRowSize[(int)dEndAlpha]);
                               // 64 + position, masked to the cell, is the texture position for
                               // far walls in the right half.
                               startEndZ[(int)z][2] = halfWall[(int)(((BLOCK_SIZE + dHitSine) & (PERSPECTIVE - 1)) << BLOCK_SHIFT) >> PERSP_SHIFT];
                               startEndZ[(int)z][3] = (short)dTileSect; //Tile Depth
                               startEndZ[(int)z][4] = (short)(dHitTan >> 5); //Depth Shadow
                               break;
                           }
                           else if (iCurrY > 0 && (dTileSect = showBlocks[iCurrX + 1][iCurrY-1] & 0xf) != 0)
                           {
                               dHitTan = (dEndAlpha * dSlope) >> ACCURACY;
                               startEndZ[(int)z][0] = (short)(iHalfHeight - halfColRowSize[(int)dEndAlpha]);
                               startEndZ[(int)z][1] = (short)(iHalfHeight + halfColRowSize[(int)dEndAlpha]);
                               startEndZ[(int)z][2] = halfWall[(int)((((BLOCK_SIZE << 3) - dHitTan) & (PERSPECTIVE - 1)) << BLOCK_SHIFT) >> PERSP_SHIFT];
                               startEndZ[(int)z][3] = (short)dTileSect; //Tile Depth
                               startEndZ[(int)z][4] = (short)(dEndAlpha >> 5); //Depth Shadow
                               break;
                            }
                            else
                            {
                               dStartAlpha += BLOCK_SIZE << 1; dEndAlpha += BLOCK_SIZE << 1;
                               iCurrX++; iCurrY--;
                            }
                    }
                    else if (dHitTan < dEndAlpha) //X-Axis
                    {
                            if ((dTileSect = showBlocks[iCurrX + 1][iCurrY] & 0xF) != 0)
                            {
                                startEndZ[(int)z][0] = (short)(iHalfHeight - halfColRowSize[(int)dHitTan]);
                                startEndZ[(int)z][1] = (short)(iHalfHeight + halfColRowSize[(int)dHitTan]);
                                startEndZ[(int)z][2] = halfWall[(int)(((dHitTan & (PERSPECTIVE - 1)) << BLOCK_SHIFT)) >> PERSP_SHIFT];
                                startEndZ[(int)z][3] = (short)dTileSect; //Tile Depth
                                startEndZ[(int)z][4] = (short)(dHitTan >> 5); //Depth Shadow
                                break;
                            }
                            else
                            {
                                dStartAlpha += BLOCK_SIZE << 1; iCurrX++;
                            }
                    }
                    else //Z-Axis
                    {
                        if ((dTileSect = (showBlocks[iCurrX][iCurrY] & 0xF0) >> 4) != 0)
                        {
                            long dHitSine = (dEndAlpha << ACCURACY) / dSlope;
                            startEndZ[(int)z][0] = (short)(iHalfHeight - halfColRowSize[(int)dEndAlpha]);
                            startEndZ[(int)z][1] = (short)(iHalfHeight + halfColRowSize[(int)dEndAlpha]);
                            startEndZ[(int)z][2] = halfWall[(int)(((BLOCK_SIZE + dHitSine) & (PERSPECTIVE - 1)) << BLOCK_SHIFT) >> PERSP_SHIFT];
                            startEndZ[(int)z][3] = (short)dTileSect; //Tile Depth
                            startEndZ[(int)z][4] = (short)(dEndAlpha >> 5); //Depth Shadow
                            break;
                        }
                        else
                        {
                            dEndAlpha += BLOCK_SIZE << 1; iCurrY--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills each column that hit a wall with its texture and shade bank; no texture index is
     * treated as transparent here.
     */
    public void doRayCast()
    {
        int pixelPoint;
        int iColor = 0;

        //Temporary Shadows...
        int iShadowGFX = 0;

        for (int z = 0; z < xSize; z++)
        {
            if (startEndZ[z][3] != 0)
            {
                // ((h << 3) + (h << 5)) << 2 is 160 * h, the start of row h in pixelYData. This
                // matches the table's stride while iMaxHeight is 160, as it is for xSize 160.
                pixelPoint = startEndZ[z][1] - startEndZ[z][0] - 1;
                // gfx index = tile * 4096 + texture column * 64; the texture row from pixelYData
                // is added to this.
                iColor = (startEndZ[z][2] << BLOCK_SHIFT) + (startEndZ[z][3] << (BLOCK_SHIFT << 1));
                // The shade bank is depth level - 1 when the level is above 1: level 4 (depth 128)
                // uses bank 3, and level 16 uses bank 15, the darkest one made by setColorDepth.
                iShadowGFX = 0; if (startEndZ[z][4] > 1) iShadowGFX = (startEndZ[z][4]-1)<<MAX_COLOR_SHIFT;

                int startPoint = 0;
                // A column taller than the screen starts at row 0 and skips the -top texels that
                // fall above it.
                if (startEndZ[z][0] < 0)
                {
                    pixelPoint = 0-startEndZ[z][0] + ((pixelPoint<<3)+(pixelPoint<<5)<<2);
                    startPoint = z * ySize;
                    startEndZ[z][0] = 0;
                }
                else
                {
                    startPoint = z * ySize + startEndZ[z][0];
                    pixelPoint = ((pixelPoint<<3)+(pixelPoint<<5)<<2);
                }
                // The bottom is clamped to the column length of the buffer.
                if (startEndZ[z][1] > ySize){
                    startEndZ[z][1] = (short)ySize;
                }

                // Runs bottom - top times, writing palette colours through the shade bank.
                for (int y = startEndZ[z][0]; y++ < (startEndZ[z][1]); pixelPoint++, startPoint++){
                   view[startPoint] = color[gfx[iColor + pixelYData[pixelPoint]] + iShadowGFX];
                }

            }
        }
    }

    //Casts Items, Doors, Monsters and Specials Over The Walls
    public void getObjectMap(int iDirection)
    {
        // dHeight is the near-edge depth of row y: 384 for y = 1 down to 0 for the player's row.
        // Objects in a cell are placed at dHeight + 64, its centre, and window row 0 is not drawn
        // here.
        int dHeight = (PERSPECTIVE * 3);

        for (int y = 1; y <= MAX_DEPTH; y++, dHeight -= PERSPECTIVE)
        {
          // dWidth is the lateral offset of the column's cell centre, from -384 to 384. Rows go
          // from far to near, so nearer objects are drawn over farther ones.
          int dWidth = -(PERSPECTIVE * 3);
          for (int x = 0; x < TILES_WIDE; x++, dWidth += PERSPECTIVE)
          {
           //Player Tile Draws Only Specials
           if (y != MAX_DEPTH || x != HALF_WIDE)
           {
           // Within a cell, the order is marker rune, item rune, door, monster, then specials.
           byte iItem = (byte)(showItem[x][y] & (1));
           byte iSecret = (byte)(showItem[x][y] & (2));
           byte iMonster = (byte)(showMonster[x][y] & (15));
           byte iDoors = showDoors[x][y];
           // Both runes are 60 units wide at the cell centre in texture bank 0, with doorType 32
           // and yOffset 24, the floor band. xOffset 30 or -32 picks which part of the texture
           // shows.
           if (iSecret != 0)
           {
             getDoorCast(dWidth-30, dWidth+30, dHeight+BLOCK_SIZE, dHeight+BLOCK_SIZE, 1 * 32, 0, 30, 24, null);
           }
           if (iItem != 0) //Items FOR NOW DRAW RUNE
           {
             getDoorCast(dWidth-30, dWidth+30, dHeight+BLOCK_SIZE, dHeight+BLOCK_SIZE, 1 * 32, 0, -32, 24, null);
           }

           // A door is drawn face-on when a NORTH door is seen from north or south, or a WEST door
           // from east or west. Face-on doors span 128 across the cell centre, and edge-on doors
           // span the cell's full depth at zero width. The step nibble picks the slide offset.
           if (iDoors != 0)
           {
            //Door Facing The View Or Side On
            if ((doorDirection[iDoors-1] == NORTH && (iDirection == NORTH || iDirection == SOUTH)) ||
                    (doorDirection[iDoors-1] == WEST && (iDirection == EAST || iDirection == WEST)))
               {
                  getDoorCast(dWidth-BLOCK_SIZE, dWidth+BLOCK_SIZE, dHeight+BLOCK_SIZE, dHeight+BLOCK_SIZE,
                         doorOffset[doorStatus[iDoors-1] & 15], 1, 0, 0, halfDoor);
               }
               else
               {
                   if (dWidth < 0) //Left
                   {
                       getDoorCast(dWidth, dWidth, dHeight, dHeight+(PERSPECTIVE), doorOffset[doorStatus[iDoors-1] & 15], 1, 0, 0, halfDoor);
                   }
                   else
                   {
                       getDoorCast(dWidth, dWidth, dHeight, dHeight+(PERSPECTIVE), doorOffset[doorStatus[iDoors-1] & 15], 1, 0, 0, halfDoor);
                   }
               }
           }

           if (iMonster != 0)
           {
                   byte monID = (byte)(iMonster - 1);

                   //Check Monster Action (Draw or No Draw)
                   if (monsterAction[monID] != 0)
                   {
                        byte[] InverseGFX = null;
                        int iInverse = 1;

                        //Direction of Monster Relative To View
                        int iFacing = (monsterDirec[monID] - iDirection);

                        // iFacing is the monster's direction minus the view direction. 0 uses
                        // frontCol, or halfWall with bigMon, on tile 2. ±2 uses rightCol or
                        // halfDoor on tile 2 while recovering, otherwise frontCol or halfWall on
                        // tile 3. 1 or -3 uses rightCol on tile 3, and the rest use leftCol on
                        // tile 3.
                        if (iFacing == 0)
                        {
                                InverseGFX = (bigMon ? halfWall : frontCol);
                                iInverse = 2;
                        }
                        else if (iFacing == 2 || iFacing == -2)
                        {
                                if (monsterRec[monID] != 0)
                                {
                                    InverseGFX = (bigMon ? halfDoor : rightCol);
                                    iInverse = 2;
                                }
                                else
                                {
                                    InverseGFX = (bigMon ? halfWall : frontCol);
                                    iInverse = 3;
                                }
                        }
                        else if (iFacing == 1 || iFacing == -3)
                        {
                            InverseGFX = rightCol;
                            iInverse = 3;
                        }
                        else
                        {
                            InverseGFX = leftCol;
                            iInverse = 3;
                        }

                        // Monsters are drawn face-on, 128 wide at the cell centre, with the chosen
                        // bank and column map.
                        getDoorCast(dWidth-BLOCK_SIZE, dWidth+BLOCK_SIZE, dHeight+BLOCK_SIZE, dHeight+BLOCK_SIZE,
                                   0, iInverse, 0, 0, InverseGFX);
                   }
           }
           }

           //SPEC GEM
           byte iSpec;
           // Far-edge special: its type picks four specOffset values (half width, xOffset,
           // yOffset, doorType) starting at (type - 1) * 4. It is drawn face-on at the cell's far
           // edge, dHeight + 128.
           if ((iSpec = (byte)((showBlocks[x][y] & 0xF000) >> 12)) != 0)
           {
                // E.g. type 1 reads entries 0..3: half width 16, xOffset -48, yOffset 16 and
                // doorType 0. In the centre column of row 3 it spans lateral -16 to 15 at depth
                // 256.
                iSpec = (byte)(specType[iSpec-1]-1);
                iSpec <<= 2;
                getDoorCast(dWidth-specOffset[iSpec], dWidth+specOffset[iSpec]-1, dHeight+(PERSPECTIVE),
                        dHeight+(PERSPECTIVE), specOffset[iSpec+3], 0, specOffset[iSpec+1], specOffset[iSpec+2], null);
           }
           if ((iSpec = (byte)((showBlocks[x][y] & 0xF00) >> 8)) != 0)
           {
                iSpec = (byte)(specType[iSpec-1]-1);
                iSpec <<= 2;
                // Left-edge special: zero width at lateral dWidth - 64, spanning depth dHeight +
                // 64 ± half width.
                getDoorCast(dWidth-BLOCK_SIZE, dWidth-BLOCK_SIZE, dHeight+(BLOCK_SIZE-specOffset[iSpec]),
                        dHeight+BLOCK_SIZE+specOffset[iSpec]-1, specOffset[iSpec+3], 0, specOffset[iSpec+1], specOffset[iSpec+2], null);
           }
          }
       }
    }

    /**
     * Projects one object segment and draws it over the walls. (a, b) is its lateral range and (c,
     * d) its depth range, and every caller here passes either a = b (edge-on) or c = d (face-on).
     * doorType scales the vertical shift, flip is the texture bank, xOffset shifts the texture,
     * yOffset picks the vertical band, and newX remaps texture columns.
     */
    public void getDoorCast(int a, int b, int c, int d, int doorType, int flip, int xOffset, int yOffset, byte[] newX)
    {
        // A zero lateral offset at both ends would divide by zero in the projection below.
        if (a == 0 && b == 0) return;

        int iHalfHeight = ySize >> 1;
        long dDistStart, dDistEnd;
        int i;
        long dHitTan, dHitSine;

        // Sorting makes a the left end and c the near end.
        if (a > b)
        {
            i = a;
            a = b;
            b = i;
        }
        if (c > d)
        {
            i = c;
            c = d;
            d = i;
        }
        // c ends up as a divisor through (c << 14) / a, and an edge-on segment in the player's row
        // starts at depth 0.
        if (c == 0) c = 1;//Always Front Do Not Divide

        // Screen offset of each end, 128 * lateral / depth: a face-on door in the centre column of
        // row 3 has a = -64, b = 64 and c = d = 192, giving -42 and 42.
        dDistStart = (PERSPECTIVE << ACCURACY) / ((c << ACCURACY) / a);
        dDistEnd = (PERSPECTIVE << ACCURACY) / ((d << ACCURACY) / b);

        // For an edge-on segment the far end can project nearer the centre than the near end, so
        // the two ends are ordered.
        if (dDistStart > dDistEnd)
        {
            i = (int)dDistStart;
            dDistStart = dDistEnd;
            dDistEnd = i;
        }

        //Collect Start/End Range
        i = (int)dDistStart + (xSize >> 1);
        // i is the screen column for offset pointTan; columns outside 0..xSize-1 are skipped.
        for (int pointTan = (int)dDistStart; pointTan <= dDistEnd; i++, pointTan++)
        {
            //Do Not Render Off Screen
            if (i >= 0 && i < xSize)
            {
                if (c == d)
                {
                        // Back-projects the column to a lateral position at depth c: for offset
                        // -42 at depth 192 this is 3145728 / (2097152 / -42) = -63.
                        dDistStart = ((pointTan == 0) ? 0 : ((PERSPECTIVE << ACCURACY)/pointTan));
                        dHitSine = (dDistStart == 0) ? 0 : (c << ACCURACY) / dDistStart;

                        //Only Draw If Closer Than The Wall
                        if (startEndZ[i][4] >= (c >> 5) || startEndZ[i][3] == 0)
                        {
                           // The object is drawn only if the column's wall is at the same or a
                           // farther depth level, or there is no wall. The column's startEndZ is
                           // then replaced, so later objects test against this one.
                           startEndZ[i][0] = (short)(iHalfHeight - halfColRowSize[c]);
                           startEndZ[i][1] = (short)(iHalfHeight + halfColRowSize[c]);

                           // Texture position: (lateral + 64 + xOffset) masked to 0..127, then
                           // halved to 0..63. A lateral of -63 gives 1281 & 127 = 1, which becomes
                           // column 0, and halfDoor maps that to 32.
                           startEndZ[i][2] = (short)((int)(((dHitSine + PERSP_OFFSET + xOffset & 127L) << BLOCK_SHIFT)) >> PERSP_SHIFT);

                           startEndZ[i][3] = (short)flip; //Tile Depth
                           startEndZ[i][4] = (short)(c >> 5); //Depth Shadow

                           if (newX != null) startEndZ[i][2] = newX[startEndZ[i][2]];

                           // A remapped -1 leaves the column untouched.
                           if (startEndZ[i][2] == -1) continue;

                           // Vertical shift in rows = column height * doorType / 64. For bank 1 it
                           // applies only to texture columns 41 and above, so texture columns
                           // 32..40 keep their full height.
                           int iBorderChange = ((startEndZ[i][2] >= 41 && flip == 1) || flip != 1 ? ((startEndZ[i][1]-startEndZ[i][0])*doorType) >> BLOCK_SHIFT : 0);
                           // yOffset 0 draws the full span. 8 and 16 fill the quarter of the span
                           // just above the centre row, and 24 fills the quarter just above the
                           // bottom. The ends are computed so that doRayCast's subtraction of
                           // shift + 1 cancels out.
                           switch (yOffset)
                           {
                            case 0:
                            {
                                doRayCast(startEndZ[i][3], i, iBorderChange, startEndZ[i][0], startEndZ[i][1]);
                                break;
                            }
                            case 8:
                            {
                                doRayCast(startEndZ[i][3], i, iBorderChange, iHalfHeight-((halfColRowSize[c] >> 1)), iHalfHeight+iBorderChange+1);
                                break;
                            }
                            case 16:
                            {
                                doRayCast(startEndZ[i][3], i, iBorderChange, iHalfHeight-(halfColRowSize[c] >> 1), iHalfHeight+iBorderChange+1);
                                break;
                            }
                            case 24:
                            {
                                doRayCast(startEndZ[i][3], i, iBorderChange, iHalfHeight+(halfColRowSize[c] >> 1), iHalfHeight+(halfColRowSize[c])+iBorderChange+1);
                                break;
                            }
                           }
                        }
                }
                else
                {
                    // Edge-on: the depth where this column meets the line at lateral a, which is
                    // 128 * a / offset.
                    dDistStart = ((pointTan == 0) ? 0 : ((PERSPECTIVE << ACCURACY)/pointTan));
                    dHitTan = ((dDistStart == 0)? 0 : (a * dDistStart) >> ACCURACY);

                    //Only Draw If Closer Than The Wall
                    if (startEndZ[i][4] >= (dHitTan >> 5) || startEndZ[i][3] == 0)
                    {
                        startEndZ[i][0] = (short)(iHalfHeight - halfColRowSize[(int)dHitTan]);
                        startEndZ[i][1] = (short)(iHalfHeight + halfColRowSize[(int)dHitTan]);
                        // Here the texture position comes from the depth, with no +64 added.
                        startEndZ[i][2] = (short)((int)((((dHitTan + (xOffset)) & 127L)<<BLOCK_SHIFT)) >> PERSP_SHIFT);

                        startEndZ[i][3] = (short)flip; //Tile Depth
                        startEndZ[i][4] = (short)(dHitTan >> 5); //Depth Shadow

                        if (newX != null) startEndZ[i][2] = newX[startEndZ[i][2]];

                        int iBorderChange = ((startEndZ[i][2] >= 41 && flip == 1) || flip != 1 ? ((startEndZ[i][1]-startEndZ[i][0])*doorType) >> BLOCK_SHIFT : 0);
                        switch (yOffset)
                        {
                          case 0:
                            {
                                doRayCast(startEndZ[i][3], i, iBorderChange, startEndZ[i][0], startEndZ[i][1]);
                                break;
                            }
                          case 8:
                            {
                                doRayCast(startEndZ[i][3], i, iBorderChange, iHalfHeight-((halfColRowSize[(int)dHitTan] >> 1)), iHalfHeight+iBorderChange+1);
                                break;
                            }
                          case 16:
                            {
                                doRayCast(startEndZ[i][3], i, iBorderChange, iHalfHeight-(halfColRowSize[(int)dHitTan] >> 1), iHalfHeight+iBorderChange+1);
                                break;
                            }
                          case 24:
                            {
                                doRayCast(startEndZ[i][3], i, iBorderChange, iHalfHeight+(halfColRowSize[(int)dHitTan] >> 2), iHalfHeight+halfColRowSize[(int)dHitTan]+iBorderChange+1);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }


    //Steps Moving Doors One Frame
    public void doorUpdate()
    {
        // Advances the animation of every door by one frame.
        for (int i = 0; i < MAX_DOORS; i++)
        {
            // & 47 keeps 0x20 and the step nibble; 40 means a locking door has reached step 8.
            if ((doorStatus[i] & 47) == CLOSE_LOCK) //LOCK
            {
                doorStatus[i] = DOOR_LOCKED; //Closed on Lock
            }
            else if (doorStatus[i] == DOOR_CLOSED || doorStatus[i] == DOOR_OPEN || doorStatus[i] == DOOR_LOCKED) continue;
            else if ((doorStatus[i] & DOOR_OPEN) == DOOR_OPEN) //Opening
            {
                // Opening counts the step down from 8 to 0 and plays the sound at steps 8 and 4:
                // the status goes 24, 23, ..., 16, which equals DOOR_OPEN and then stays.
                if ((doorStatus[i] & 15) == DOOR_CLOSED || (doorStatus[i] & 15) == 4) gameManager.gameEffects.playDoor();
                doorStatus[i] = (byte)((doorStatus[i] & 240) + (doorStatus[i] & 15) - 1);
            }
            else if ((doorStatus[i] & DOOR_OPEN) == 0) //Closing
            {
                // Closing counts the step up from 0 to 8, with sounds at 0 and 4. It ends at 8
                // (DOOR_CLOSED), or with 0x20 set at 40, which the next call locks.
                if ((doorStatus[i] & 15) == 0 || (doorStatus[i] & 15) == 4) gameManager.gameEffects.playDoor();
                doorStatus[i] = (byte)((doorStatus[i] & 240) + (doorStatus[i] & 15) + 1);
            }
        }
    }

    //Return 0 No Door //Return 1 Door (Closed On Rough Check) //Return 2 Open Door On Rough Check
    public int doorOpenClose(int playerX, int playerY, boolean roughCheck)
    {
        // Targets the cell in front of the player, from gameManager.direction.
        if (gameManager.direction == NORTH)
        {
            playerY -= 1;
        }
        else if (gameManager.direction == EAST)
        {
            playerX += 1;
        }
        else if (gameManager.direction == SOUTH)
        {
            playerY += 1;
        }
        else if (gameManager.direction == WEST)
        {
            playerX -= 1;
        }

        int doorID = mapDoors[playerX][playerY];
        if (doorID == 0)
        {
            //No Door
            return 0;
        }
        // A monster standing in the doorway prevents any toggle, and the method reports no door.
        if ((mapMonster[playerX][playerY] & MON_AND) != 0)
        {
            //Monster In Doorway
            return 0;
        }

        doorID--;
        if (roughCheck)
        {
            // Rough check: 2 when the 0x10 bit is set (open or opening), else 1.
            return ((doorStatus[doorID] & DOOR_OPEN) == DOOR_OPEN ? 2 : 1);
        }
        // A locked door only shows message 1 for 30 ticks, and the result is still 1.
        if (doorStatus[doorID] == DOOR_LOCKED)
        {
            gameManager.showText = 1;
            gameManager.textTimer = 30;
        }
        else if (doorStatus[doorID] != DOOR_LOCKED && (doorStatus[doorID] & 32) != 32)
        {
              // Flips 0x10: a closed door (8) becomes 24 and starts opening, an open door (16)
              // becomes 0 and starts closing, and a moving door reverses. Doors with the 0x20 bit
              // set cannot be toggled.
              doorStatus[doorID] ^= DOOR_OPEN;
              gameManager.gameEffects.playDoor();
        }
        return 1; //No Matter What
    }

    //Return -1 Nothing //Return 1 Monster Ahead On Rough Check //Else Return Damage Dealt
    public int attackMon(int playerX, int playerY, int playerHP, int invDefence, boolean roughCheck)
    {
        if (gameManager.direction == NORTH)
        {
            playerY -= 1;
        }
        else if (gameManager.direction == EAST)
        {
            playerX += 1;
        }
        else if (gameManager.direction == SOUTH)
        {
            playerY += 1;
        }
        else if (gameManager.direction == WEST)
        {
            playerX -= 1;
        }

        // playerX and playerY now name the cell ahead; its low nibble is the 1-based monster id.
        byte monsterID = (byte)(mapMonster[playerX][playerY] & MON_AND);
        if (monsterID == 0)
        {
            //No Monster
            return -1;
        }

        if (roughCheck)
        {
            return 1;
        }

        monsterID--;
        // Slots whose monster has died are ignored.
        if (monsterAction[monsterID] == 0)
        {
            return -1;
        }

        //Scroll In Hand Means No Attack
        if (gameManager.invItem[12] != 0)
        {
            // A scroll (item types 65..72) in hand slot 12 prevents attacking.
            byte handType = itemType[gameManager.invItem[12]-1];
            if (handType > (8*8) && handType <= ((8*8) + 8))
            {
               return -1;
            }
        }

        // Damage comes from GameManager.calcHit and is subtracted from the monster's HP.
        int sword_Att =
                gameManager.calcHit(playerHP, invDefence, 0, 10, true, false);

        monsterHP[monsterID] -= sword_Att;

        // With the heal scroll active, the player gains the damage dealt, capped at maxHP.
        if (scrolls[3] != 0)
        {
            gameManager.HP += sword_Att;
            if (gameManager.HP > gameManager.maxHP)
            {
                gameManager.HP = gameManager.maxHP;
            }
            gameManager.showHP = true;
        }

        // On death the slot is cleared and only the id nibble of the cell is removed, so a pad
        // nibble stays. Bit 2 marks the cell, and any carried item is dropped there, since the
        // shifted coordinates are the monster's cell.
        if (monsterHP[monsterID] <= 0)
        {
            monsterAction[monsterID] = 0;
            monsterHP[monsterID] = 0;

            mapMonster[playerX][playerY] &= ~MON_AND; //No More Monster on X Y

            mapItem[playerX][playerY] |= 2;

            byte monItem = monsterItem[monsterID];
            if (monItem != -1) //Carries Item
            {
                dropItem(playerX, playerY, monItem, false);
            }
        }
        return sword_Att;
    }

    //Return 2 Pack Full //Return 3 Door / Wall Opened //Return 5 Tele
    //Rough Check: Return 1 Item //Return 6 Empty Gem Slot //Return 7 Gem Set
    public int checkSpecial(int playerX, int playerY, boolean roughCheck)
    {
        // The special on the far edge of the player's cell, i.e. directly ahead, as shown by the
        // last getMap; getMap must be current for this position and direction.
        int cSpec = ((showBlocks[3][4] & 0xF000) >> 12);

        // Every rough path returns earlier, so for a normal check the result starts at 0.
        int xTan = ((roughCheck)? 7 : 0);

        //No Special... Check Item Also
        if (cSpec == 0)
        {
             // With no special ahead, an item in the player's cell is picked up.
             if ((showItem[3][4] & 1) != 0)
             {
             if (roughCheck) return 1;

             int freeSlots = 0;
             // Counts the empty slots among pack slots 0..7.
             for (int i = 0; i < 8; i++)
             {
                    if (gameManager.invItem[i] == 0)
                    {
                        freeSlots++; //Free Space in Pack
                    }
             }
             for (int i = 0; i < MAX_ITEMS; i++)
             {
                  if (itemX[i] == playerX && itemY[i] == playerY && itemType[i] != 0)
                  {
                        if (freeSlots > 0)
                        {
                            // Each item here takes the first empty slot while free slots remain,
                            // and every item, taken or not, lowers freeSlots.
                            itemX[i] = 65; //Put Off Map
                            for (int x = 0; x < 8; x++)
                            {
                              if (gameManager.invItem[x] == 0)
                              {
                                    gameManager.invItem[x] = (byte)(i+1);
                                    break;
                              }
                            }
                        }
                        freeSlots--;
                  }
             }
                // E.g. with one free slot and two items, the first item is taken and freeSlots
                // ends at -1. The result is then 2, and the cell keeps its item flag for the
                // second item.
                if (freeSlots >= 0)
                {
                showItem[3][4] &= 254;
                mapItem[playerX][playerY] &= 254; //Not Has Item

                return 0;
                }
                else
                {
                    return 2; //Pack Full
                }
             }
             if (roughCheck) return 0;

             //CHECK HAND / IF Scroll
             if (gameManager.invItem[12] != 0)
             {
             byte handType = itemType[gameManager.invItem[12]-1];
             // Reading a scroll empties hand slot 12 and the item's type, then sets the scroll's
             // effect.
             if (handType > (8*8) && handType <= ((8*8) + 8))
             {
                //Used Up Item
                itemType[gameManager.invItem[12]-1] = 0;
                gameManager.invItem[12] = 0;
                gameManager.showHand = true;

                gameManager.gameEffects.playScroll();

                switch (handType)
                {
                    case(8*8 + 1): //Healing Scroll
                    {
                    gameManager.HP += 30;
                    if (gameManager.HP > gameManager.maxHP)
                    {
                        gameManager.HP = gameManager.maxHP;
                    }
                    gameManager.showHP = true;
                    break;
                    }
                    case(8*8 + 2):
                    {
                    scrolls[2] = 127;
                    break;
                    }
                    case(8*8 + 3): //Monster Attack Halved
                    {
                    scrolls[1] = 127;
                    break;
                    }
                    case(8*8 + 4): //Monsters Stand Still
                    {
                    scrolls[0] = 127;
                    break;
                    }
                    case(8*8 + 5): //Damage Dealt Heals
                    {
                    scrolls[3] = 127;
                    break;
                    }
                    case(8*8 + 6): //No Monster Damage
                    {
                    scrolls[4] = 127;
                    break;
                    }
                    case(8*8 + 7): //Monsters Slowed
                    {
                    scrolls[5] = 127;
                    break;
                    }
                }
             }
            }
            return xTan;
        }

        // Specials are stored as index + 1.
        cSpec--; //Stored As i+1
        switch (specType[cSpec])
        {
             case (1): //Empty Gem Slot
             {
              if (roughCheck) return 6;
              byte hasGem = 0;
              for (int i = 0; i < 8; i++)
              {
                    // A gem is any pack item whose type >> 3 is 6, i.e. types 48..55. The first
                    // one found goes into the slot, and its pack id is kept in specText.
                    if (gameManager.invItem[i] != 0 && (itemType[gameManager.invItem[i]-1] >> 3) == 6)
                    {
                        //Gem Is Just An Item Stored In The Slot
                        specText[cSpec] = gameManager.invItem[i];
                        gameManager.invItem[i] = 0;
                        hasGem = 1;
                        break;
                    }
              }
              if (hasGem != 0)
              {
                gameManager.gameEffects.playCrys();
                // The slot code picks the filled type: 1 gives 2, 2 gives 3, and anything else
                // gives 4.
                if (specCode[cSpec] == 1)
                {
                    specType[cSpec] = 2;
                }
                else if (specCode[cSpec] == 2)
                {
                    specType[cSpec] = 3;
                }
                else
                {
                    specType[cSpec] = 4;
                }
                int openTarget = 0;
                // Sums the codes of every special that shares this specWallX and is not an empty
                // slot. E.g. two filled slots with codes 1 and 2 give 3, which opens the first
                // locked door whose doorCode is 3.
                for (int i = 0; i < MAX_SPECIAL; i++)
                {
                    if (specWallX[i] == specWallX[cSpec] && specType[i] != 1)
                    {
                    openTarget += specCode[i];
                    }
                }
                if (openTarget != 0)
                {
                    for (int i = 0; i < MAX_DOORS; i++)
                    {
                    if (doorCode[i] == openTarget && doorStatus[i] == DOOR_LOCKED)
                    {
                        doorStatus[i] = DOOR_CLOSED;
                        // 8 ^ 16 = 24, so the door starts opening.
                        doorStatus[i] ^= DOOR_OPEN;
                        break;
                    }
                    }
                }
              }
             break;
             }
             case (2):
             case (3):
             case (4): //Gem Set
             {
              // Taking the gem back needs an empty pack slot. The slot then becomes type 1 and the
              // sum is recomputed, which can open another door; without space the result is 2.
              if (roughCheck) return 7;
              byte hasGem = 0;
              for (int i = 0; i < 8; i++)
              {
                    if (gameManager.invItem[i] == 0)
                    {
                    //Gem Back To Pack
                    gameManager.invItem[i] = specText[cSpec];
                    specText[cSpec] = 0;
                    hasGem = 1;
                    break;
                    }
              }
              if (hasGem != 0)
              {
                gameManager.gameEffects.playCrys();
                specType[cSpec] = 1;
                int openTarget = 0;
                for (int i = 0; i < MAX_SPECIAL; i++)
                {
                    if (specWallX[i] == specWallX[cSpec] && specType[i] != 1)
                    {
                    openTarget += specCode[i];
                    }
                }
                if (openTarget != 0)
                {
                    for (int i = 0; i < MAX_DOORS; i++)
                    {
                    if (doorCode[i] == openTarget && doorStatus[i] == DOOR_LOCKED)
                    {
                        doorStatus[i] = DOOR_CLOSED;
                        doorStatus[i] ^= DOOR_OPEN;
                        break;
                    }
                    }
                }
              }
              else xTan = 2; //Pack Full
             break;
             }
             case (6): //Lock Door / Open Wall
             {
              if (roughCheck) return 0;
              gameManager.gameEffects.playCrys();
              // Opens the special's door if that door is locked; otherwise it toggles the wall at
              // specWallX/specWallY, which must both be nonzero.
              if (specUnlock[cSpec] != 0 && doorStatus[specUnlock[cSpec]-1] == DOOR_LOCKED)
              {
                    //Open Door
                    doorStatus[specUnlock[cSpec]-1] = DOOR_CLOSED;
                    doorStatus[specUnlock[cSpec]-1] ^= DOOR_OPEN;
                    xTan = 3;
              }
              else if (specWallX[cSpec] != 0 && specWallY[cSpec] != 0)
              {
                    changeWall(specWallX[cSpec], specWallY[cSpec], 0);
                    xTan = 3;
              }
              break;
             }
             case (7): //Trigger / Tele
             {
             if (roughCheck) return 0;
             xTan = 5;
              break;
             }
        }
        if (roughCheck) return 0;
        return xTan;
    }

    //link 1 Clears Wall Bit, 2 Sets It, Else Toggles. Returns True If Changed
    boolean changeWall(int posX, int posY, int link)
    {
        // Reads all four neighbours of (posX, posY), so the cell needs a neighbour on every side
        // within the map.
        int yAxis = posY << MAP_WIDTH_SHIFT;

        byte startWall = mapOne[posX + yAxis];

        // Only bit 0 changes; the cell counts as open when any of bits 0-3 is set.
        if (link == 1) mapOne[posX + yAxis] &= 254;
        else if (link == 2) mapOne[posX + yAxis] |= 1;
        else mapOne[posX + yAxis] ^= 1;

        // If the cell is now rock, every open neighbour gets tile 1 ORed into the shared edge. If
        // it is open, edges shared with open neighbours are cleared and edges shared with rock get
        // tile 1. The edges are this cell's north and west edges, the north edge of the cell below
        // and the west edge of the cell to the right.
        if ((mapOne[posX + yAxis] & 15) == 0) //No Wall
        {
            if ((mapOne[posX + yAxis - MAP_WIDTH] & 15) != 0)
            {
                mapBlocks[posX][posY] |= ((int)1 << 4);
            }
            if ((mapOne[posX + yAxis + MAP_WIDTH] & 15) != 0)
            {
                mapBlocks[posX][posY+1] |= ((int)1 << 4);
            }

            if ((mapOne[(posX - 1) + (yAxis)] & 15) != 0)
            {
                mapBlocks[posX][posY] |= (1);
            }
            if ((mapOne[(posX + 1) + (yAxis)] & 15) != 0)
            {
                mapBlocks[posX+1][posY] |= (1);
            }
        }
        else
        {
            //Proper Wall So Check if a Ledge
            if ((mapOne[posX + yAxis - MAP_WIDTH] & 15) != 0)
            {
                // 0xFF0F clears the north tile nibble; 0xFFF0 further down clears the west tile
                // nibble.
                mapBlocks[posX][posY] &= 0xFF0F;
            }
            else
            {
                mapBlocks[posX][posY] |= ((int)1 << 4); //Ledge
            }

            if ((mapOne[posX + yAxis + MAP_WIDTH] & 15) != 0)
            {
                mapBlocks[posX][posY+1] &= 0xFF0F;
            }
            else
            {
                mapBlocks[posX][posY+1] |= ((int)1 << 4);
            }

            if ((mapOne[(posX - 1) + (yAxis)] & 15) != 0)
            {
                mapBlocks[posX][posY] &= 0xFFF0;
            }
            else
            {
                mapBlocks[posX][posY] |= (1);
            }
            if ((mapOne[(posX + 1) + (yAxis)] & 15) != 0)
            {
                mapBlocks[posX+1][posY] &= 0xFFF0;
            }
            else
            {
                mapBlocks[posX+1][posY] |= (1);
            }
        }

        // Returns true and plays the door sound only when the byte changed; e.g. clearing a bit
        // that is already clear returns false.
        if (startWall != mapOne[posX + yAxis])
        {
        gameManager.gameEffects.playDoor();
        return true;
        }
        return false;
    }

   public void dropItem(int playerX, int playerY, int dropID, boolean wantItem)
   {
      // wantItem also marks the player's shown cell, so the item is visible before the next
      // getMap. attackMon passes false because it drops the item onto the monster's cell.
      if (wantItem)
      {
            showItem[3][4] |= 1;
      }
        mapItem[playerX][playerY] |= 1;

    itemX[dropID] = (byte)playerX;
    itemY[dropID] = (byte)playerY;
   }

   //Simple Map Collision
   public boolean moveCollision(int playerX, int playerY)
   {
   // True means blocked. A cell can be entered when its low four bits are nonzero, no live monster
   // stands there, and any door there is exactly DOOR_OPEN. Negative coordinates are blocked;
   // callers keep coordinates below 32.
   if (playerX >= 0 && playerY >= 0 && (mapOne[(playerY << MAP_WIDTH_SHIFT) + playerX] & 15) != 0)
   {
            byte iMonster = (byte)(mapMonster[playerX][playerY] & MON_AND);

            //Check Monster Action
            if (iMonster != 0)
            {
                // Dead monsters (action 0) do not block.
                if (monsterAction[iMonster-1] != 0) return true;
            }

            //Door Not Fully Open
            iMonster = (byte)(mapDoors[playerX][playerY]);
            if (iMonster != 0)
            {
                if (doorStatus[iMonster-1] != DOOR_OPEN) return true;
            }

            return false;
   }
   return true;
   }

    //Rough Check: Stepping On (Returns True If Item Here), Else Stepping Off
    public boolean checkMap(int playerX, int playerY, boolean roughCheck)
    {
        // Pad index from the high nibble of mapMonster. The rough path runs when stepping onto the
        // cell and the other path when stepping off.
        byte iOverlay = (byte)((mapMonster[playerX][playerY] >> PAD_SHIFT) & 15);
        if (roughCheck)
        {
           // Only the first unfound secret at this cell is marked.
           for (int s = 0; s < totSecret; s++)
           {
               if (secretFound[s] == 0)
               {
                   if (secretX[s] == playerX && secretY[s] == playerY)
                   {
                    secretFound[s] = 1;

                    gameManager.showText = 6;
                    gameManager.textTimer = 10;
                    break;
                   }
               }
           }

           // An item on the cell suppresses the pad, and the result is true.
           if ((mapItem[playerX][playerY] & 1) == 0)
           {
                    if (iOverlay != 0)
                    {
                        //Pad Command
                        gameManager.gameEffects.playCrys();

                        iOverlay--;
                        switch (padType[iOverlay])
                        {
                            case (0): //Lock Door...
                            case (1): //Alt Door Room Lock
                            {
                                // Door pads use padX as the 0-based door index.
                                iOverlay = padX[iOverlay];

                                if (doorStatus[iOverlay] == DOOR_LOCKED)
                                {
                                    // 24 means a locked door unlocks and starts opening.
                                    doorStatus[iOverlay] = DOOR_CLOSED + DOOR_OPEN;
                                    gameManager.showText = 3;
                                    gameManager.textTimer = 10;
                                    break;
                                }
                                // Unless the door is fully open, & 31 drops the 0x20 lock bit,
                                // keeps the step and sets 0x10, so a closing door reverses.
                                if (doorStatus[iOverlay] != DOOR_OPEN)
                                {
                                    //Toggle Door
                                    doorStatus[iOverlay] = (byte)((doorStatus[iOverlay] & 31) | DOOR_OPEN);

                                    gameManager.showText = 3;
                                    gameManager.textTimer = 10;
                                }
                                break;
                            }
                            case (2):
                            case (3):
                            {
                                if (changeWall(padX[iOverlay], padY[iOverlay], 0))
                                {
                                    gameManager.showText = 3;
                                    gameManager.textTimer = 10;
                                }
                                break;
                            }
                            case (4):
                            {
                                //Rotate
                                gameManager.direction--;
                                // The decrement followed by & 3 turns the player left: NORTH (0)
                                // wraps to WEST (3).
                                gameManager.direction &= 3;

                                gameManager.showText = 4;
                                gameManager.textTimer = 10;
                                break;
                            }
                            case (5):
                            {
                                // link 1 clears the wall bit; link 2, in the next case, sets it.
                                if (changeWall(padX[iOverlay], padY[iOverlay], 1))
                                {
                                    gameManager.showText = 3;
                                    gameManager.textTimer = 10;
                                }
                                break;
                            }
                            case (6):
                            {
                                if (changeWall(padX[iOverlay], padY[iOverlay], 2))
                                {
                                    gameManager.showText = 3;
                                    gameManager.textTimer = 10;
                                }
                                break;
                            }
                        }
                    }
                    return false;
           }
           return true; //Has Item
        }
        else if ((mapItem[playerX][playerY] & 1) == 0 && iOverlay != 0)
        {
                    // Stepping off: type 1 relocks its door and type 3 toggles its wall again.
                    iOverlay--;

                    gameManager.gameEffects.playCrys();
                    switch (padType[iOverlay])
                    {
                            case (1): //Alt Door Room Lock
                            {
                                byte iDoors = padX[iOverlay];
                                if (doorStatus[iDoors] != DOOR_LOCKED)
                                {
                                    // Keeps the step, clears 0x10 and sets 0x20: an open door (16)
                                    // becomes 32, closes to 40, and doorUpdate then locks it.
                                    doorStatus[iDoors] = (byte)((doorStatus[iDoors] & 15) + (DOOR_OPEN << 1));

                                    gameManager.showText = 3;
                                    gameManager.textTimer = 10;
                                }
                                break;
                            }
                            case (3):
                            {
                                if (changeWall(padX[iOverlay], padY[iOverlay], 0))
                                {
                                    gameManager.showText = 3;
                                    gameManager.textTimer = 10;
                                }
                                break;
                            }
                    }
        }
        return false;
    }

    //Marks Tiles Seen Ahead Of The Player
    void lineOfSite(int playerX, int playerY, int playerDirec)
    {
        int stepX = 0, stepY = 0;
        switch (playerDirec)
        {
            case(NORTH):{stepX = 0; stepY = -1; break;}
            case(EAST):{stepX = 1; stepY = 0; break;}
            case(SOUTH):{stepX = 0; stepY = 1; break;}
            case(WEST):{stepX = -1; stepY = 0; break;}
        }

        boolean s = false;

        for (int i = 0; i < 3; i++)
        {
          // Marks the current cell as seen, for up to three cells along the facing direction.
          mapItem[playerX][playerY] |= 4;

          // A rock cell (whole byte 0) or a door that is not fully open stops the walk after this
          // cell.
          if (mapOne[(playerX + (playerY << MAP_WIDTH_SHIFT))] == 0) s = true;
          else
          {
              if ((mapDoors[playerX][playerY]) != 0)
              {
              if (doorStatus[mapDoors[playerX][playerY]-1] != DOOR_OPEN) s = true;
              }
          }

          if (playerX > 0)
          {
          // Until the walk is stopped, every neighbour is marked. Once stopped, a neighbour is
          // marked only if it is not straight ahead and the cell one step back from it is nonzero.
          // E.g. facing north with the stop at (10,5), (9,5) is marked when (9,6) is nonzero.
          if (s == false || (s == true && playerDirec != WEST && mapOne[(playerX-1 + ((playerY-stepY)<<MAP_WIDTH_SHIFT))-stepX] != 0))
          {
              mapItem[playerX-1][playerY] |= 4;
          }
          }

          if (playerX < (MAP_WIDTH-1))
          {
          if (s == false || (s == true && playerDirec != EAST && mapOne[(playerX+1 + ((playerY-stepY)<<MAP_WIDTH_SHIFT))-stepX] != 0))
          {
              mapItem[playerX+1][playerY] |= 4;
          }
          }

          if (playerY > 0)
          {
          if (s == false || (s == true && playerDirec != NORTH && mapOne[(playerX + (((playerY-1)-stepY)<<MAP_WIDTH_SHIFT))-stepX] != 0))
          {
              mapItem[playerX][playerY-1] |= 4;
          }
          }

          if (playerY < (MAP_WIDTH-1))
          {
          if (s == false || (s == true && playerDirec != SOUTH && mapOne[(playerX + (((playerY+1)-stepY)<<MAP_WIDTH_SHIFT))-stepX] != 0))
          {
              mapItem[playerX][playerY+1] |= 4;
          }
          }

          if (s) break;

          playerX += stepX;
          playerY += stepY;
          // The walk ends at the map border.
          if (playerX < 0 || playerX >= MAP_WIDTH || playerY < 0 || playerY >= MAP_WIDTH) break;
        }
    }

    public void ai()
    {
        // Distance of the nearest monster that moved during this call; 64 means none did.
        byte lowDist = 64;

        byte moveX, moveY;

        byte playerX = (byte)gameManager.xMap;
        byte playerY = (byte)gameManager.yMap;

      //Monsters Only Move Without Scroll Effects
      if (scrolls[0] == 0 && (scrolls[5] & 3) == 0)
      {
        // The block runs only while scrolls[0] is 0 and scrolls[5] & 3 is 0; 127 & 3 is 3, so
        // while either holds 127 nothing moves and the batch does not advance. It processes slots
        // aiCount .. aiCount + monsterSpeed - 1, so with speed 4, four calls cover all 16.
        // monsterSpeed must divide 16 so that the batches end at slot 15.
        for (int i = aiCount; i < aiCount+monsterSpeed; i++)
        {
            // A recovering monster only counts down.
            if (monsterRec[i] > 0) --monsterRec[i];
            else
            {
                  moveX = monsterX[i];
                  moveY = monsterY[i];

                  if (monsterAction[i] == 1)
                  {
                     monWander(i, true); //Random Walk
                  }
                  else if (monsterAction[i] == 2) //Attack / Move 1 Block
                  {
                     // Attacking monsters keep attacking while the player is in sight; otherwise
                     // they go back to wandering without another sight test.
                     if (checkInSite(monsterX[i], monsterY[i], monsterDirec[i]))
                     {
                        monAttack(i);
                     }
                     else
                     {
                        monsterAction[i] = 1;
                        monWander(i, false);
                     }
                  }

                  // Only monsters that changed cell count for footsteps.
                  if (moveX != monsterX[i] || moveY != monsterY[i])
                  {
              //Distance To Player For Footsteps
              moveX = (byte)(monsterX[i] - playerX);
              moveY = (byte)(monsterY[i] - playerY);

              if (moveX < 0) moveX = (byte)-moveX;
              if (moveY < 0) moveY = (byte)-moveY;

              // The larger of |dx| and |dy|: a monster 2 across and 3 ahead is 3 away.
              moveX = (byte)((moveX > moveY)? moveX : moveY);
              lowDist = (byte)((moveX < lowDist)? moveX : lowDist);
                  }
            }
        }
        aiCount += monsterSpeed;
        // aiCount wraps to 0 once it reaches 16.
        if (aiCount >= MAX_MONSTERS) aiCount = 0;
      }
      // Footsteps play with the nearest distance when it is under 4.
      if (lowDist < 4)
      {
            gameManager.gameEffects.playFoot(lowDist);
      }
    }

    public void monWander(int monID, boolean checkInSite)
    {
     byte homeX = monsterX[monID];
     byte homeY = monsterY[monID];
     byte newX = homeX, newY = homeY;
     // Random value from Util.getRandomInt(0, 100), used below to choose a turn.
     int homeMoves = Util.getRandomInt(0, 100);

     // lastDirection is the heading to try: a random value below 5 turns left, below 10 turns
     // right, and otherwise the heading is kept. E.g. NORTH with a value of 3 tries WEST.
     int lastDirection = monsterDirec[monID];

     boolean err = false;
     // Sight check first: if the player is seen, the monster switches to attack and strikes or
     // closes in at once.
     if (checkInSite) err = checkInSite(homeX, homeY, monsterDirec[monID]);
     if (err)
     {
        //Attack
        monsterAction[monID] = 2;
        monAttack(monID);
     }
     else
     {
     //Random Walk
     switch (monsterDirec[monID])
     {
      case (NORTH): homeY -= 1; break;
      case (EAST): homeX += 1; break;
      case (SOUTH): homeY += 1; break;
      case (WEST): homeX -= 1; break;
     }

     boolean s = false;
     err = false;
     // The forward cell is outside the map or blocked.
     if (homeX >= 0 && homeX < MAP_WIDTH && homeY >= 0 && homeY < MAP_WIDTH) s = moveCollision(homeX, homeY);
     else err = true;

     if (err || s) //Rotate
     {
      // Turns right and tries that cell.
      monsterDirec[monID]++;
      monsterDirec[monID] &= 3;
      //IF Still Cannot Walk Then Opposite Direction
      s = false;
      err = false;

      homeX = monsterX[monID];
      homeY = monsterY[monID];

      switch (monsterDirec[monID])
      {
       case (NORTH): homeY -= 1; break;
       case (EAST): homeX += 1; break;
       case (SOUTH): homeY += 1; break;
       case (WEST): homeX -= 1; break;
      }

      if (homeX >= 0 && homeX < MAP_WIDTH && homeY >= 0 && homeY < MAP_WIDTH) s = moveCollision(homeX, homeY);
      else err = true;

      if (err || s)
      {
         // Still blocked: +2 from the right turn leaves the monster facing left of its first
         // heading, and it stays put this turn.
         monsterDirec[monID] += 2;
         monsterDirec[monID] &= 3;
      }
      else
      {
         mapMonster[monsterX[monID]][monsterY[monID]] &= ~MON_AND;

         mapMonster[homeX][homeY] |= (byte)(monID+1); //NEW SPOT
         monsterX[monID] = homeX;
         monsterY[monID] = homeY;
      }
     }
     else
     {
      //Small Chance To Turn
      if (homeMoves < 5)
      {
       lastDirection--;
      }
      else if (homeMoves < 10)
      {
       lastDirection++;
      }
      lastDirection &= 3; //Remove Overflow

      err = false;
      switch (lastDirection)
      {
       case (NORTH): newY -= 1; break;
       case (EAST): newX += 1; break;
       case (SOUTH): newY += 1; break;
       case (WEST): newX -= 1; break;
      }

      if (newX >= 0 && newX < MAP_WIDTH && newY >= 0 && newY < MAP_WIDTH) err = moveCollision(newX, newY);
      else err = true;

      // If the turned cell is blocked, the monster falls back to the forward cell, which is
      // already known to be free.
      if (err) //Turn Blocked So Walk Forward
      {
          mapMonster[monsterX[monID]][monsterY[monID]] &= ~MON_AND;

          mapMonster[homeX][homeY] |= (byte)(monID+1); //NEW SPOT
          monsterX[monID] = homeX;
          monsterY[monID] = homeY;
      }
      else
      {
          mapMonster[monsterX[monID]][monsterY[monID]] &= ~MON_AND;

          mapMonster[newX][newY] |= (byte)(monID+1); //NEW SPOT
          monsterX[monID] = newX;
          monsterY[monID] = newY;

          //Direction Change After WALKING
          monsterDirec[monID] = (byte)lastDirection;
      }
     }
     }
    }

    public void monAttack(int monID)
    {
       //Towards Player
       byte homeX = monsterX[monID];
       byte homeY = monsterY[monID];

       byte xPos = (byte)gameManager.xMap;
       byte yPos = (byte)gameManager.yMap;

    // Orthogonally adjacent means one coordinate is equal and the other differs by 1; diagonal
    // neighbours do not count. A monster that is not facing the player spends this call turning
    // and strikes only once it faces the player.
    if ((xPos - homeX == 0 || yPos - homeY == 0) && (xPos - homeX == -1 || xPos - homeX == 1 || yPos - homeY == -1 || yPos - homeY == 1)) //Next To Player
    {
     //Face Player Direction
     if (xPos - homeX > 0 && monsterDirec[monID] != EAST) monsterDirec[monID] = EAST;
     else if (xPos - homeX < 0 && monsterDirec[monID] != WEST) monsterDirec[monID] = WEST;
     else if (yPos - homeY > 0 && monsterDirec[monID] != SOUTH) monsterDirec[monID] = SOUTH;
     else if (yPos - homeY < 0 && monsterDirec[monID] != NORTH) monsterDirec[monID] = NORTH;
     else
     {
       //Attack
       int mAtt = (scrolls[1] != 0)? monAttack >> 1 : monAttack;
       // The attack value is halved by scrolls[1] and set to 0 by scrolls[4].
       if (scrolls[4] != 0) mAtt = 0;

       // The recovery value passed to manHit is scaled by 16 / monsterSpeed, e.g. monStartRec 3 at
       // speed 4 gives 12.
       gameManager.manHit(monsterDirec[monID], mAtt, 7, monStartRec * (16 / monsterSpeed));

       // The monster then skips its next monStartRec turns.
       monsterRec[monID] = monStartRec; //Time to Get Hit
     }
    }
    else
    {
       // Not adjacent: in the same column or row the monster turns toward the player, otherwise it
       // keeps its heading, and then it steps forward.
       if (xPos - homeX == 0)
       {
           if (yPos - homeY < 0) monsterDirec[monID] = NORTH;
           else monsterDirec[monID] = SOUTH;
       }
       else if (yPos - homeY == 0)
       {
           if (xPos - homeX < 0) monsterDirec[monID] = WEST;
           else monsterDirec[monID] = EAST;
       }

      boolean s = false;
      switch (monsterDirec[monID])
      {
       case (NORTH): homeY -= 1; break;
       case (EAST): homeX += 1; break;
       case (SOUTH): homeY += 1; break;
       case (WEST): homeX -= 1; break;
      }
      if (homeX >= 0 && homeX < MAP_WIDTH && homeY >= 0 && homeY < MAP_WIDTH) s = moveCollision(homeX, homeY);
      else s = true; //WALL

      // Blocked: the monster goes back to wandering, which here does no sight test.
      if (s) //Blocked
      {
        monsterAction[monID] = 1; //Back To Wander
        monWander(monID, false);
      }
      else
      {
       mapMonster[monsterX[monID]][monsterY[monID]] &= ~MON_AND;

       mapMonster[homeX][homeY] |= (byte)(monID+1); //NEW SPOT
       monsterX[monID] = homeX;
       monsterY[monID] = homeY;
      }
    }
    }

    /**
     * True when the player is orthogonally adjacent, or within 3 cells on both axes and strictly
     * ahead of the monster's facing. No map cells are read, so walls do not hide the player.
     */
    public boolean checkInSite(byte xPos, byte yPos, byte monDirec)
    {
        byte xHome = (byte) gameManager.xMap;
        byte yHome = (byte) gameManager.yMap;

        if ((xHome - xPos == 0 || yHome - yPos == 0) && (xHome - xPos == -1 || xHome - xPos == 1 || yHome - yPos == -1 || yHome - yPos == 1)) return true; //Next To Player
        else if (xHome - xPos >= -3 && xHome - xPos <= 3 && yHome - yPos >= -3 && yHome - yPos <= 3)
        {
           // E.g. a monster at (5,5) facing NORTH misses a player at (5,7), because dy is 2, which
           // is not below 0, but sees a player at (6,3).
           if ((monDirec == NORTH && yHome - yPos >= 0) || (monDirec == EAST && xHome - xPos <= 0) ||
                   (monDirec == SOUTH && yHome - yPos <= 0) || (monDirec == WEST && xHome - (xPos) >= 0)) return false;

           return true;
        }
        return false;
    }

    //Up To 256 Colors, Color 0 Is White
    public void setColor(int offset, short[] gfx)
    {
        // Index 0 is set to white (4095) once, so white pixels always map to index 0, which the
        // object drawer treats as transparent.
        if (colorCount == 0)
        {
            this.color[0] = 4095;

            colorCount++;
        }

        short i = 0;
        short k;
        // Walks the 4096 pixels of the passed 64x64 image, masking each to 12 bits in place, which
        // drops the alpha nibble of the 4444 format.
        for (; i < (BLOCK_SIZE * BLOCK_SIZE); i++)
        {
            //CLIP Bit if Needed
            gfx[i] &= 4095;

            //Check if Color Already In System
            boolean g = false;
            // Linear search of the palette, up to 256 compares per pixel.
            for (k = 0; k < this.colorCount; k++)
            {
                if (this.color[k] == gfx[i])
                {
                  // Texture t occupies gfx from index t << 12.
                  this.gfx[i + (offset << 12)] = k;
                  g = true;
                  break;
                }
            }

            if (g == false)
            {
                if (this.colorCount < MAX_COLORS)
                {
                  this.color[this.colorCount] = gfx[i];
                  this.gfx[(offset << 12) + i] = this.colorCount;

                  this.colorCount++;
                }
                else
                {
                  // Once the palette is full, new colours map to index 1.
                  this.gfx[(offset << 12) + i] = 1; //Palette Full
                }
            }
        }
    }

    /**
     * Renders one 64x64 texture into slot offset. newX receives the pixels and needs 4096 entries,
     * and xOffset shifts the source left before capture.
     */
    public void convertImage(int offset, Image gfx, short[] newX, int xOffset)
    {
        javax.microedition.lcdui.Graphics videoGraphicsGen = Image.createImage(BLOCK_SIZE, BLOCK_SIZE).getGraphics();

        videoGraphicsGen.setClip(0, 0, BLOCK_SIZE, BLOCK_SIZE);
        com.nokia.mid.ui.DirectGraphics videoGraphics = com.nokia.mid.ui.DirectUtils.getDirectGraphics(videoGraphicsGen);
        // Rotating 270 and flipping makes each texture column a contiguous run of 64, matching the
        // gfx layout that the drawers read.
        videoGraphics.drawImage(gfx, -xOffset, 0, 20, com.nokia.mid.ui.DirectGraphics.ROTATE_270 | com.nokia.mid.ui.DirectGraphics.FLIP_HORIZONTAL);

        int iFormat = videoGraphics.getNativePixelFormat();
        if (iFormat == com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_444_RGB || iFormat == com.nokia.mid.ui.DirectGraphics.TYPE_USHORT_4444_ARGB)
        {
            videoGraphics.getPixels(newX, 0, BLOCK_SIZE, 0, 0, BLOCK_SIZE, BLOCK_SIZE, iFormat);
        }
        else
        {
            System.out.println(iFormat);
            throw new IllegalArgumentException("Error Code 0x03 " + iFormat + "");
        }
        // Adds the pixels to the palette and stores their indexes in texture slot offset.
        setColor(offset, newX);

    }

    //Builds Darker Copies Of The Palette For Each Depth
    public void setColorDepth()
    {
       // Must run after every texture has been added. Bank 16 - z gets each colour scaled by (z +
       // 1) / 16 per channel, so bank 1 is full brightness and bank 15 is 2/16.
       for (short z = 1; z < COLOR_DEPTH; z++)
       {
             for (short i = 0; i < MAX_COLORS; i++)
             {
                 // E.g. white 0xFFF at z = 13 (bank 3): 0xF00 * 14 >> 4 = 0xD20, masked to 0xD00.
                 // The other channels likewise give 0xD0 and 0xD, so the result is 0xDDD.
                 color[i + ((COLOR_DEPTH-z) << MAX_COLOR_SHIFT)] =
                         (short)(((color[i] & 3840) * (z+1) >> 4) & 3840);

                 color[i + ((COLOR_DEPTH-z) << MAX_COLOR_SHIFT)] += (short)(((color[i] & 240) * (z+1) >> 4) & 240);
                 color[i + ((COLOR_DEPTH-z) << MAX_COLOR_SHIFT)] += (short)(((color[i] & 15) * (z+1) >> 4) & 15);
             }
       }
    }

    /**
     * Draws one object column: iScreen is the texture bank, iCol the column, iWallSize a vertical
     * shift in rows, and pS..pE the rows. The texture height and column come from startEndZ, which
     * getDoorCast has just set.
     */
    public void doRayCast(int iScreen, int iCol, int iWallSize, int pS, int pE)
    {
        int iHeight, pixelPoint;

        iHeight = startEndZ[iCol][1] - startEndZ[iCol][0] - 1;

        int iColor = (startEndZ[iCol][2] << BLOCK_SHIFT) + ((iScreen) << (BLOCK_SHIFT << 1));
        int startPoint = 0, iShadowGFX = 0, iSkip = 0;

        // Same shade bank rule as the wall drawer: depth level - 1 when the level is above 1.
        if (startEndZ[iCol][4] > 1) iShadowGFX = (startEndZ[iCol][4]-1)<<MAX_COLOR_SHIFT;

        // A span starting above the screen begins at row 0 and skips the clipped texels.
        if (pS < 0)
        {
            iSkip = 0-pS;
            startPoint = iCol * ySize;
            startEndZ[iCol][0] = 0;
            pS = 0;
        }
        else
        {
            startPoint = iCol * ySize + pS;
        }

        // The end is pulled in by iWallSize + 1 rows and clamped to the column length.
        int pEnd = pE-(iWallSize+1);
        if (pEnd > ySize)
        {
            pEnd = ySize; //Hard Buffer Limit
        }

        // Starts iWallSize texels into row 160 * height of pixelYData, plus any rows clipped off
        // the top, so the image shifts up by the same amount the span is shortened.
        pixelPoint = iSkip + (iWallSize + (((iHeight<<3)+(iHeight<<5))<<2));
        for (int y = pS; y < pEnd; y++)
        {
          // Palette index 0 (white) is skipped, leaving the pixel that is already there.
          iHeight = gfx[iColor + pixelYData[pixelPoint++]]&0xFF; //Index 0 Is Transparent
          if (iHeight > 0) view[startPoint++] = color[iHeight + iShadowGFX];
          else startPoint++;
        }
    }
}
