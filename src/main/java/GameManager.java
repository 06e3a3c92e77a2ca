/*
 * Runs the whole game as one state machine that a 10 fps animation thread drives. run() calls
 * tick() to advance the screen held in status, then repaints the canvas, whose paint call lands in
 * paint() to draw whatever that status needs. keyPressed() either moves through the pause-options
 * list or pushes an action code into a 32-slot ring buffer, and tick() drains that buffer one
 * entry per tick. Inventory, stats, map position and the HUD redraw flags are shared fields that
 * View and Settings read and write. setupView() must build the View before any playing screen
 * touches it, and pausing shows the options list until a choice resumes the loop.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 Game Manager
 * Acts like a shell to a thread or animation, it defines methods that
 are used by all animation loops.
 */
class GameManager implements Runnable {

    /** Game timer tick (10fps) */
    static final int MILLIS_PER_TICK = 100;

    // player settings below ----------------------------------------

    /** Total player inventory */
    static final int MAX_INV = 16;
    /** First stand slot of the inventory */
    static final int STAND_INV = 8;
    /** Direction facing */
    static final int
            NORTH = 0,
            EAST = 1,
            SOUTH = 2,
            WEST = 3;
    /** Player actions */
    static final int
            GM_UP = 1,
            GM_DOWN = 2,
            GM_LEFT = 3,
            GM_RIGHT = 4,
            GM_FIRE = 5;
    /** Sidestep */
    static final int
            GM_LSIDE = 6,
            GM_RSIDE = 7;

    // ---------------------------------------------------------------

    /** Calling Midlet  */
    private final DarkHorde_Midlet midlet;
    /** Text retrieval function */
    private final Dictionary dict;
    /** Sound and graphics loading */
    public final GameEffects gameEffects;
    /** Graphics handler */
    private final Canvas canvas;

    /** Splash gfx */
    private Image splgfx;
    /** Inventory gfx */
    private Image invgfx;
    /** Inventory overlay gfx*/
    private Image inv2gfx;
    /** Background gfx */
    private Image bggfx;
    /** Menu gfx */
    private Image menugfx;

    /**
     * Created lazily by setupView and set back to null on the menu, on a new game and at the end
     * of a level, so every use in tick and paint sits in a state that is only reached after
     * setupView has run. The help screen checks for null to tell whether it was opened from the
     * menu.
     */
    public View view;

    //------------------------------------------------------------------------
    // GameState Global Vars.
    //------------------------------------------------------------------------
    private int ticks = 0;

    /** Current status */
    public int status;
    /**
     * Screen to return to when the help screen (GM_CONT) closes; keyPressed saves status here just
     * before switching into GM_CONT.
     */
    public int tempStatus;

    /** Current Option */
    private int option;

    /** Options available/disabled */
    public boolean[] options = new boolean[8];

    /** Game Display Width */
    private int gameWidth;

    /** Game Display Height */
    private int gameHeight;

    /** Redraw BG of HUD */
    private boolean redrawBG;
    /** Redraw All */
    private boolean redrawAll = false;

    /** HUD background available (large screen) */
    private boolean availBG;

    /** Inventory 0-7, stand 8-15 */
    public byte[] invItem = new byte[MAX_INV];
    /** X,Y of the inventory squares */
    private int[][] invSquareXY = new int[MAX_INV][2];
    /** Inventory square size */
    private int invSquareSize;
    /** Item Slot current */
    private int itemCurrent;
    /** Item Slot selected */
    private int itemSelect;

    /** Prevents updating when Game Over */
    private boolean isGameOver = false;
    /** Prevents animation updates */
    private volatile boolean isPaused = false;
    /** The game's animation loop Execution thread. */
    private volatile Thread animationThread = null;

    /** Font to be used in-game */
    private static final Font GAME_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Height of default font */
    private static final int fontHeight = GAME_FONT.getHeight();

    /** Player Input */
    public byte[] gameAction = new byte[32];

    /**
     * Write index of the gameAction ring: keyPressed first increments it modulo 32 and then stores
     * the action, so the slot it points to always holds the newest entry.
     */
    public int gameActionCount;
    /**
     * Read index: tick increments it modulo 32 before reading, and the queue is empty when both
     * indices are equal. Copying one index onto the other discards all pending input. Thirty-two
     * unread presses bring the write index back onto the read index, so the queue then looks
     * empty.
     */
    public int gameActionCurrent;

    // ---------------------------------------------------------------------

    /** Screen Enum */
    public final int
            GM_SPLASH = 10,
            GM_MENU = 0,
            GM_NEW_GAME = 1,
            GM_PLAY = 2,
            GM_INV = 3,
            GM_DEAD = 4,
            GM_NEW_LEVEL = 5,
            GM_EOL = 6,
            GM_MAP = 7,
            GM_CONT = 8;

    // ---------------------------------------------------------------------

    /** HUD start position */
    public int colBorder;
    /**
     * On the large layout this is the top edge of the view (12). The constructor lays out the
     * inventory with 0 on the 96x65 layout and only then sets it to -5 for the view and HUD.
     */
    public int rowBorder;
    /** Item icon position */
    private int itemX, itemY;
    /** Canvas has been shown once */
    private boolean hasBeenShown = false;

    // ---------------------------------------------------------------------

    /** Location of stairs */
    public int xEnd, yEnd;
    /** Player map position */
    public int xMap, yMap;
    /** Player facing */
    public int direction;
    /** Player stats */
    public int HP, maxHP;
    /** Player Att/Def/Dex */
    public int iDex, iAtt, iDef;
    /** Current level */
    public byte gameLevel;
    /** Floating messages */
    public int showText, textTimer;
    /**
     * showItem draws the item-on-floor icon; clearItem erases it again on the next frame after
     * showItem drops; clrInvTxt clears the text strip under the view on the large layout.
     */
    public boolean clearText, showItem, clearItem, clrInvTxt;
    /** Redraw flags */
    public boolean showHP, showHand;
    /** Hit timer */
    public int iHit, iRecovery;
    /** Damage shown per side: value and duration */
    public int[][] showBlood = new int[4][2];
    /** Compass position (direction from true north) */
    public int compassDirec;

    // ---------------------------------------------------------------------

    /** Description text per item */
    public byte[] itemDsc = {
            1, 2, 3, 0, 0, 0, 0, 0,
            4, 5, 6, 7, 0, 0, 0, 0,
            8, 9, 10, 0, 0, 0, 0, 0,
            11, 12, 13, 0, 0, 0, 0, 0,
            14, 15, 16, 17, 0, 0, 0, 0,
            18, 19, 0, 0, 0, 0, 0, 0,
            20, 0, 0, 0, 0, 0, 0, 0,
            21, 22, 0, 0, 0, 0, 0, 0,
            23, 24, 25, 26, 27, 28, 29, 0
    };

    // ---------------------------------------------------------------------

    /** Story text */
    public byte[] bStory;
    /**
     * True while the level's story text is on screen; GM_NEW_LEVEL keeps waiting until fire clears
     * it.
     */
    public boolean bShowStory;

    /** Loading Options */
    public boolean bLoadQuik, bLoadGame;
    /** End of help text reached */
    public boolean bEnd;

    // ---------------------------------------------------------------------

    /** MIDP 2.0 Life Cycles */
    public int c_startApp = 0,
            c_pauseApp = 0,
            c_hideNotify = 0,
            c_showNotify = 0;

    /** Last key pressed */
    public int iLastKey = 0;

    /** Initial background color */
    public int[] bgColor = {0, 0, 0};
    /** Soft key labels left, right */
    public int iLeft = 0, iRight = 0;
    /** Soft key labels need redrawing */
    public boolean newHelp = false;

    /** Color cycling for the highlighted option */
    public int colorCycle = 0, colorInc = 1;

    /** Stand slot for each item type */
    public int[] itemHold = {8, 12, 11, 10, 13, 9, 64, 15, 12};

    // ---------------------------------------------------------------------

    /**
     Cons
     * @param midlet The parent Midlet
     * @param dict The Dictionary reference
     * @param gameEffects The effects reference
     * @param canvas The canvas object
     */
    GameManager(DarkHorde_Midlet midlet, Dictionary dict, GameEffects gameEffects, Canvas canvas) {

        this.midlet = midlet;
        this.dict = dict;

        this.canvas = canvas;
        this.gameEffects = gameEffects;

        // Each sound is read with readFully into the byte array GameEffects already holds, so that
        // array's length decides how many bytes are read. All eight reads share one try, so the
        // first failure ends the loading. A resource shorter than its array throws EOFException,
        // which is silently swallowed; any other exception prints one line.
        try {

            DataInputStream wave;

            wave = new DataInputStream(this.getClass().getResourceAsStream("/sw.wav"));
            wave.readFully(this.gameEffects.SWOOSH_SOUND_BYTES);
            wave.close();

            wave = new DataInputStream(this.getClass().getResourceAsStream("/h.wav"));
            wave.readFully(this.gameEffects.HIT_SOUND_BYTES);
            wave.close();

            wave = new DataInputStream(this.getClass().getResourceAsStream("/c.wav"));
            wave.readFully(this.gameEffects.CRYS_SOUND_BYTES);
            wave.close();

            wave = new DataInputStream(this.getClass().getResourceAsStream("/f.wav"));
            wave.readFully(this.gameEffects.FOOT1_SOUND_BYTES);
            wave.close();

            wave = new DataInputStream(this.getClass().getResourceAsStream("/f2.wav"));
            wave.readFully(this.gameEffects.FOOT2_SOUND_BYTES);
            wave.close();

            wave = new DataInputStream(this.getClass().getResourceAsStream("/f3.wav"));
            wave.readFully(this.gameEffects.FOOT3_SOUND_BYTES);
            wave.close();

            wave = new DataInputStream(this.getClass().getResourceAsStream("/sc.wav"));
            wave.readFully(this.gameEffects.SCRO_SOUND_BYTES);
            wave.close();

            wave = new DataInputStream(this.getClass().getResourceAsStream("/w.wav"));
            wave.readFully(this.gameEffects.WALL_SOUND_BYTES);
            wave.close();

        } catch (EOFException f) {
        } catch (Exception f) {
            System.out.println("SFX Error");
        }

        // Canvas size
        this.gameWidth = this.canvas.getWidth();
        this.gameHeight = this.canvas.getHeight();

        // A canvas exactly 65 pixels high selects the small layout with no HUD background: no
        // borders, and the item icon in the bottom-left corner 12 pixels up. Every other height
        // uses the large layout with a 12 pixel top and 8 pixel side border, and the item icon at
        // x 139, y 12 + 5 + 144 = 161.
        if (gameHeight == 65) {

            // Not used on 96x65 screen

            this.itemX = 0;
            this.itemY = gameHeight - 12;

            this.availBG = false;

            this.rowBorder = 0;
            this.colBorder = 0;
        } else {

            // HUD

            this.rowBorder = 12;
            this.colBorder = 8;

            this.itemX = 139;
            this.itemY = rowBorder + 5 + 144;

            this.availBG = true;
        }

        // Both layouts use 24 pixel squares, which also serves as the cell size when cutting icons
        // out of the inventory sheet.
        this.invSquareSize = 24;

        int adjust, adjustx, adjusty;
        // adjust is the gap between squares on the large layout. Twice the gap is also added as a
        // top margin, so the row pitch is 28 pixels there and 24 on the small layout.
        adjust = availBG ? 4 : 0;
        adjustx = availBG ? 0 : 18;
        adjusty = availBG ? 0 : 12;

        // Fills four rows of four squares. Slots 0-7 are the bag, with even numbers in the left
        // column and odd numbers in the right, and slots 8-15 are the stand, laid out the same way
        // further right. On the large layout (colBorder 8, rowBorder 12, pitch 28), row y = 1
        // gives slot 2 at (12, 48), slot 3 at (40, 48), slot 10 at (74, 48) and slot 11 at (98 + 8
        // + 28 = 134, 48).
        for (int y = 0; y < 4; ++y) {
            invSquareXY[y << 1][0] = colBorder + 4 + 0;
            invSquareXY[y << 1][1] = rowBorder + 0 + adjust + adjust + (invSquareSize + adjust) * y;

            invSquareXY[(y << 1) + 1][0] = colBorder + 4 + (invSquareSize + adjust);
            invSquareXY[(y << 1) + 1][1] = rowBorder + 0 + adjust + adjust + (invSquareSize + adjust) * y;

            invSquareXY[(y << 1) + 8][0] = colBorder + 10 + (invSquareSize + adjust) + (invSquareSize + adjust);
            invSquareXY[(y << 1) + 8][1] = rowBorder + 0 + adjust + adjust + (invSquareSize + adjust) * y;

            invSquareXY[(y << 1) + 9][0] = availBG ? 98 : 62;
            invSquareXY[(y << 1) + 9][0] += colBorder + (invSquareSize + adjust);
            invSquareXY[(y << 1) + 9][1] = rowBorder + 0 + adjust + adjust + (invSquareSize + adjust) * y;
        }

        // This runs after the loop, so on the small layout the inventory squares keep a zero top
        // offset while the view and HUD drawn later move up 5 pixels.
        if (!availBG) {
            rowBorder = -5;
        }

        // init depends on gameEffects, which is assigned above; it also runs again whenever the
        // engine restarts the game.
        init();

    }

    // -----------------------------------------------------------------------

    /**
     * Initializes animation and other vars.
     * Called by this method's constructor,
     * and may be called from within the
     * main engine at any time. Arrays and game
     * vars need not be recreated.
     */
    void init() {

        //Reset animation thread handling
        animationThread = null;
        isGameOver = false;
        isPaused = false;
        hasBeenShown = false;

        //Game boots in the splash screen.
        status = GM_SPLASH;
        // The splash screen reads ticks to time itself out, so it must start from zero.
        ticks = 0;

        this.gameEffects.lightsOn();

        // Reset Options ----------------------------------

        for (int i = 0; i < options.length; ++i) {
            // Clears every entry first, so that nothing left over from an earlier run stays
            // visible in the options list.
            options[i] = false;
        }

        // Show Menu screen options
        options[1] = true;
        // Index i of options is the entry Dictionary.MENU_0 + i in the pause list that paint
        // draws. keyPressed treats 1 as New Game, 4 as help and 7 as exit, so these three are
        // always offered from the menu.
        options[4] = true;
        options[7] = true;

        try {
            StringBuffer storeName = new StringBuffer("DUNS");

            // The continue (0) and load (2) entries appear only if the "DUNS" record store says
            // they exist. Any record store failure aborts start-up with an
            // IllegalArgumentException that carries a short code string.
            options[0] = Settings.getValue(Settings.GM_CONT, storeName);
            options[2] = Settings.getValue(Settings.GM_LOAD, storeName);

            this.gameEffects.soundOn = Settings.getValue(Settings.GM_SOUND, storeName);

        } catch (RecordStoreException re) {
            throw new IllegalArgumentException("EC:0x04");
        }

        // Entries 5 and 6 form one toggle, and only one of them is ever enabled. Entry 5 is shown
        // while sound is on and switches it off; entry 6 is the reverse.
        options[5] = this.gameEffects.soundOn;
        options[6] = !this.gameEffects.soundOn;

        // Show continue if saved, else New Game
        option = options[0] ? 0 : 1;

        // Reset load option
        bLoadQuik = false;
        bLoadGame = false;

        // Keys events
        gameActionCount = 0;
        // Both indices at zero mean an empty input queue, so no key pressed before this point is
        // replayed.
        gameActionCurrent = 0;

    }// ---------------------------------------------------------------------


    /**
     * Builds the View only if none exists. It converts four 64x64 tile slots through one shared
     * short buffer, then prepares colours, and always finishes with initLevel at elevation
     * (gameLevel + 1) >> 1. Levels 1-2 give elevation 1, levels 3-4 give 2 and level 5 gives 3.
     */
    void setupView() {

        byte elevation = (byte) (gameLevel + 1 >> 1);

        // Create the view
        if (view == null) {

            // Default view size
            int width = 160;
            int height = 140;

            // The small layout uses a 96x70 view instead of 160x140.
            if (gameHeight == 65) {
                width = 96;
                height = 70;
            }

            view = new View(this, width, height, colBorder, rowBorder);
            view.initTile();

            // Inventory gfx
            invgfx = gameEffects.getGfx("/i.png");

            // Inventory overlay gfx
            inv2gfx = gameEffects.getGfx("/i2.png");

            // Background gfx
            bggfx = gameEffects.getGfx("/b.png");

            int tileOffset = 0;

            // First tile set
            Image tiles = gameEffects.getGfx("/1.png");
            // The same 4096-entry pixel buffer is reused for every convertImage call. Slot 0
            // always comes from the first tile image at offset 0.
            short[] pixels = new short[64 * 64];
            view.convertImage(0, tiles, pixels, 0 * 64);

            // Level tile set
            if (gameLevel <= 3) {

                tiles = gameEffects.getGfx("/1.png");

            } else {

                tiles = gameEffects.getGfx("/2.png");
                tileOffset = 1;

                // Monster scale
                view.bigMon = true;
            }

            // Slots 1-3 come from the level tile image. Up to level 3 that is the first image
            // again, at offsets 64, 128 and 192. From level 4 it is the second image with
            // tileOffset 1, so the slots read offsets 0, 64 and 128.
            for (int i = 1; i < 4; i++) {
                view.convertImage(i, tiles, pixels, (i - tileOffset) * 64);
            }

            // Colors and indexes for use
            view.setColorDepth();
            // Runs only after all four tile slots are converted and setColorDepth has been called,
            // which is the order these two calls keep.
            view.init();

        }

        view.initLevel(elevation);
    }


    /**
     * Change Continue options
     * @param cont  Cursor select
     * @param value True/False
     */
    public void changeCont(int cont, boolean value) {

        // Moves the menu cursor to cont and records the continue flag both in memory and in the
        // store. A RecordStoreException is ignored, so the entry still changes on screen even if
        // saving it failed.
        StringBuffer storeName = new StringBuffer("DUNS");
        option = cont;
        options[0] = value;

        try {
            Settings.setValue(Settings.GM_CONT, value, storeName);
        } catch (RecordStoreException e) {

        }

    }


    /**
     * Change Sound option
     */
    public void changeSound() {

        // Stores options[5] as the sound flag, then applies it to GameEffects even when storing
        // fails. keyPressed swaps entries 5 and 6 before it calls this, so options[5] already
        // holds the new state.
        StringBuffer storeName = new StringBuffer("DUNS");

        try {
            Settings.setValue(Settings.GM_SOUND, options[5], storeName);
        } catch (RecordStoreException e) {

        }

        this.gameEffects.soundOn = options[5];
    }


    // -----------------------------------------------------------------------

    /** Begin the animation loop. */
    public void run() {

        // The loop runs only while animationThread still refers to this very thread. stop() clears
        // the field and start() replaces it, so an old thread leaves at its next check without
        // being interrupted.
        Thread thisThread = Thread.currentThread();

        try {

            while (thisThread == animationThread) {

                // Ensures the game plays at a constant fps.
                long time = System.currentTimeMillis();

                // Limits game logic updates to avoid high fps rates.
                if (!isPaused) {

                    // Logic advances only while the canvas is visible. hasBeenShown stops the game
                    // from pausing itself before the canvas first appears; after that, a hidden
                    // canvas pauses the game, so the options list is waiting when it comes back.
                    if (canvas.isShown()) {

                        if (!this.hasBeenShown)
                            this.hasBeenShown = true;

                        tick();

                    } else if (this.hasBeenShown)
                        pause();

                }

                // Repaints run even while paused so the options list keeps being redrawn.
                // serviceRepaints blocks until paint has finished, so tick and paint never overlap
                // on this thread.
                if (canvas.isShown()) {
                    canvas.repaint(0, 0, this.gameWidth, this.gameHeight);
                    canvas.serviceRepaints();
                }

                time = System.currentTimeMillis() - time;

                // Frame pacing: a frame that took 30 ms waits 70 ms on this object's monitor,
                // while one taking 100 ms or more only yields, so slow frames are not slowed down
                // further.
                if (time < MILLIS_PER_TICK) {
                    synchronized (this) {
                        wait(MILLIS_PER_TICK - time);
                    }
                } else {
                    Thread.yield();
                }

            }
        } catch (java.lang.InterruptedException ie) {
        }

    }// ---------------------------------------------------------------------

    /** Called to start the animation loop. */
    public synchronized void start() {
        // Each call starts a fresh thread; any older thread sees the field change and leaves its
        // loop.
        animationThread = new Thread(this);
        animationThread.start();
    }// ---------------------------------------------------------------------

    /** Called to stop the animation loop. */
    public synchronized void stop() {
        // Clearing the field is the only stop signal; the running loop notices it at most one
        // frame later.
        animationThread = null;
    }// ---------------------------------------------------------------------

    /** Called to pause the animation loop. */
    public void pause() {

        // Pausing from the splash jumps to the menu. Pausing from any game screen enables Continue
        // and puts the cursor on it, so the same key resumes play.
        synchronized (this) {
            isPaused = true;
        }

        // GameEffects is told to pause along with the loop, which stops a playing sound.
        this.gameEffects.pause();

        if (status == GM_SPLASH) {
            status = GM_MENU;
            ticks = 0;
        }

        if (status != GM_MENU) {
            options[0] = true;
            option = 0;
        }

    }

    /** Are we paused */
    public synchronized boolean isPaused() {
        return isPaused;
    }


    /** Close was pressed */
    void closePressed() {

        // Ignored during level transitions, death, the splash and the help screen opened from the
        // menu, so those screens cannot be cut short by the close action.
        if (status == GM_EOL || status == GM_NEW_LEVEL || status == GM_DEAD ||
                status == GM_SPLASH || (status == GM_CONT && tempStatus == GM_MENU))
            return;

        // The first press opens the options list; a second press applies the highlighted entry,
        // much like fire in keyPressed.
        if (!isPaused) {
            pause();
        } else {

        // Select Option
            if (option == 0 && status == GM_MENU) {// Load Quick
                bLoadQuik = true;

            }
            else if (option == 0 && status == GM_MAP) {// Back
                // Resetting ticks to 0 makes the map screen redraw its full background on the next
                // frame.
                ticks = 0;

            }
            else if (option == 1) { // New Game
                status = GM_NEW_GAME;
                // options[3] is the Save entry; it stays off until GM_NEW_LEVEL has built a
                // playable level.
                options[3] = false;

            }
            else if (option == 2) { // Load Game
                bLoadGame = true;
                // Discards any queued input so that keys pressed in the options list are not
                // replayed in the loaded game.
                gameActionCurrent = gameActionCount;
                status = GM_MENU;

            }
            else if (option == 3) {
                Settings.storeGame(false, this, view); // Save Game
            }

            // Runs for every entry, including the ones no branch above handles, so a second close
            // press always leaves the options list.
            resume();

        }

    }// ---------------------------------------------------------------------

    /** Called to resume the animation loop. */
    public void resume() {

        synchronized (this) {
            isPaused = false;
        }

        // GameEffects is told to resume along with the loop.
        this.gameEffects.resume();

        // Start screen
        if (status == GM_SPLASH) {
            // Leaving a pause while still on the splash goes straight to the menu.
            status = GM_MENU;
            ticks = 0;
        }

    }// ---------------------------------------------------------------------

    /** Handles player input. */
    public void keyPressed(int keyCode) {

        // The diagonal digits, star and pound keep their raw key codes, because the switches below
        // match those codes directly. Every other key is mapped to a Canvas game action, so the
        // digit 1 is handled as a sidestep instead of whatever game action the device assigns to
        // it.
        int action = (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3
                || keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9
                || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
                ? keyCode : canvas.getGameAction(keyCode);

        this.iLastKey = keyCode;

        // Options Screen
        if (isPaused && canvas.isShown()) {

            // The left soft key code -6 also selects the highlighted entry inside the options
            // list.
            if (keyCode == -6) action = Canvas.FIRE;

            switch (action) {

                // UP walks the cursor backwards, skipping disabled entries and wrapping from 0 to
                // 7; the loop is bounded by the array length. For example, from option 1 with
                // entry 0 disabled and entry 7 enabled: option becomes 0, which is disabled, so it
                // becomes -1, wraps to 7 and stops there.
                case Canvas.UP:
                    option--;
                    for (int i = 0; i < options.length; ++i) {
                        if (option < 0) option = options.length - 1;
                        if (option >= options.length) option = 0;
                        if (options[option])
                            break;
                        option--;
                    }
                    break;

                // DOWN mirrors UP: it walks forward, skips disabled entries and wraps from 7 back
                // to 0.
                case Canvas.DOWN:
                    option++;
                    for (int i = 0; i < options.length; ++i) {
                        if (option < 0) option = options.length - 1;
                        if (option >= options.length) option = 0;
                        if (options[option])
                            break;
                        option++;
                    }
                    break;

                // Fire applies the highlighted entry. Entry 0 means Back on the map and quick load
                // on the menu; 1 is new game, 2 load, 3 save, 4 the help toggle, 5 and 6 the sound
                // toggle, and 7 exit.
                case -5:
                case Canvas.FIRE:

                    if (option == 0) {
                        if (status == GM_MAP) {
                            ticks = 0; // Back
                            setLeft(Dictionary.OPTIONS);
                            setRight(Dictionary.MENU_0);
                            // Returning to the map throws away queued input so that presses made
                            // in the options list are not replayed.
                            gameActionCurrent = gameActionCount;
                        } else if (status == GM_MENU) {
                            bLoadQuik = true; // Load Quick
                        }
                    } else if (option == 1) { // New Game

                        status = GM_NEW_GAME;
                        options[3] = false;
                    } else if (option == 2) { // Load Game

                        bLoadGame = true;
                        // A full load clears the quick-load flag, so GM_NEW_LEVEL asks Settings
                        // for the normal save.
                        bLoadQuik = false;
                        gameActionCurrent = gameActionCount;
                        status = GM_MENU;
                    } else if (option == 3) {
                        // Saving from the map also closes the list and returns to the map, the
                        // same way Back does.
                        Settings.storeGame(false, this, view); // Save Game

                        if (status == GM_MAP) {
                            ticks = 0; // Back
                            setLeft(Dictionary.OPTIONS);
                            setRight(Dictionary.MENU_0);
                            gameActionCurrent = gameActionCount;
                        }
                    } else if (option == 4) { // Help Screen

                        if (status == GM_CONT) {
                            status = tempStatus;
                            redrawBG = true;
                            showHP = true;
                            ticks = 0;
                            // After discarding queued input, compassDirec is set one step away
                            // from direction, so paint's compass test sees a difference and
                            // redraws the compass over the freshly cleared background.
                            gameActionCurrent = gameActionCount;

                            // Compass position
                            compassDirec = direction + 1 & 3;

                            // Back on the map the game stays paused
                            if (status == GM_MAP) {
                                setLeft(Dictionary.OPTIONS);
                                setRight(Dictionary.MENU_0);
                                break;
                            }

                        } else {
                            tempStatus = status;
                            status = GM_CONT;
                            ticks = 0;
                            gameActionCurrent = gameActionCount;
                        }

                    } else if (option == 5) {
                        // Entries 5 and 6 swap visibility and the cursor moves to the newly
                        // visible one. The list stays open because resume is skipped below for
                        // these two entries.
                        options[5] = false;
                        options[6] = true;
                        option = 6;
                        changeSound();
                    } else if (option == 6) {
                        options[5] = true;
                        options[6] = false;
                        option = 5;
                        changeSound();
                    } else if (option == 7) {
                        midlet.exitRequested();
                    }

                    // Every other entry closes the options list; the map branch above breaks out
                    // earlier and stays paused.
                    if (option != 5 && option != 6) {
                        resume();
                    }
                    break;
            }

        } else {

            // Outside the list, the left soft key on the map opens the options; on every other
            // screen it acts as fire.
            if (keyCode == -6) {

                // Left soft key opens the options on the map

                if (status == GM_MAP) {
                    pause();
                    return;
                }

                action = Canvas.FIRE;
            }

            // The right soft key drops the item when, in the inventory, the cursor sits on the
            // selected slot and that slot is occupied. In every other case it is handled as the
            // star key, which toggles the inventory or leaves the map.
            if (keyCode == -7) {

                // Drop item

                if (status == GM_INV && view != null &&
                        itemSelect >= 0 && itemSelect == itemCurrent && invItem[itemSelect] != 0) {

                    // itemCurrent is set to 9 before setStats, so a stand item being dropped
                    // counts as taken off (itemSelect 8 or more with itemCurrent 9) and its
                    // bonuses are removed. The cursor is put back on the slot afterwards.
                    itemCurrent = 9;
                    setStats();

                    // Drop item
                    view.dropItem(xMap, yMap, invItem[itemSelect] - 1, true);

                    showItem = true;
                    invItem[itemSelect] = 0;
                    itemCurrent = itemSelect;
                    itemSelect = -1;
                    return;

                } else {
                    action = Canvas.KEY_STAR;
                }

            }

            // Controls
            switch (action) {
                case Canvas.UP:
                    // Every movement key pushes one action: increment the write index modulo 32,
                    // then store the code in that slot.
                    gameActionCount++;
                    gameActionCount &= 31;
                    gameAction[gameActionCount] = GM_UP;
                    break;

                case Canvas.DOWN:
                    gameActionCount++;
                    gameActionCount &= 31;
                    gameAction[gameActionCount] = GM_DOWN;
                    break;

                case Canvas.LEFT:
                    gameActionCount++;
                    gameActionCount &= 31;
                    gameAction[gameActionCount] = GM_LEFT;
                    break;

                case Canvas.RIGHT:
                    gameActionCount++;
                    gameActionCount &= 31;
                    gameAction[gameActionCount] = GM_RIGHT;
                    break;

                case -5:
                case Canvas.FIRE:
                    gameActionCount++;
                    gameActionCount &= 31;
                    gameAction[gameActionCount] = GM_FIRE;
                    break;

                // SIDE STEPS ------------------------------------------------

                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM7:
                    gameActionCount++;
                    gameActionCount &= 31;
                    gameAction[gameActionCount] = GM_LSIDE;
                    break;

                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM9:
                    gameActionCount++;
                    gameActionCount &= 31;
                    gameAction[gameActionCount] = GM_RSIDE;
                    break;

                case Canvas.KEY_STAR:

                    // Opening the inventory places the cursor on bag slot 0 with nothing selected.
                    if (status == GM_PLAY) {// Open inventory

                        itemSelect = -1;
                        itemCurrent = 0;
                        status = GM_INV;
                        setRight(Dictionary.BACK);
                    } else if (status == GM_INV) {

                        status = GM_PLAY;
                        setRight(Dictionary.INV);
                        ticks = 0;
                        // Copying the read index onto the write index drops any queued moves, so
                        // input made in the inventory does not turn into steps.
                        gameActionCount = gameActionCurrent;
                    } else if (status == GM_MAP) {

                        status = GM_PLAY;
                        setRight(Dictionary.INV);
                        ticks = 0;
                        gameActionCount = gameActionCurrent;
                    }

                    break;

                case Canvas.KEY_POUND:

                    // Pound toggles between the map and play from any screen. Opening the map sets
                    // ticks to 0, so its first tick draws the whole map.
                    if (status == GM_MAP) {

                        status = GM_PLAY;
                        setRight(Dictionary.INV);
                        ticks = 0;
                        gameActionCount = gameActionCurrent; // Continue
                    } else {

                        status = GM_MAP;
                        setLeft(Dictionary.OPTIONS);
                        setRight(Dictionary.MENU_0);
                        ticks = 0;
                        gameActionCount = gameActionCurrent; // Open map
                    }

                    break;
            }

        }

    }// ---------------------------------------------------------------------

    /** Player takes a hit from the given side. */
    public void manHit(int side, int iHit, int iRecovery, int iAtt) {

        // Defend
        if (iHit != 0) iHit = calcHit(iHit, iAtt, iDef, 10, false, true);

        // The incoming hit is first reduced by calcHit using the player's defence, with scroll 1
        // allowed to raise it. A hit that leaves exactly 0 HP does not kill; only a negative total
        // does, and it is then clamped to 0.
        HP -= iHit;
        showHP = true;

        if (HP < 0) {

            HP = 0;
            // Death removes the continue save, puts the menu cursor on New Game and disables Save.
            changeCont(1, false);
            options[3] = false;
            status = GM_DEAD;
            ticks = 0;

        }

        // side - direction & 3 turns the world side of the attack into a side relative to the
        // facing, and each relative side maps to one damage marker (0 to slot 2, 1 to slot 3, 2 to
        // slot 0, 3 to slot 1). For example, facing EAST (1) and hit from NORTH (0): -1 & 3 = 3,
        // so slot 1 is used.
        switch (side - direction & 3) {
            case NORTH:
                showBlood[2][0] = iHit;
                showBlood[2][1] = iRecovery;
                break;
            case EAST:
                showBlood[3][0] = iHit;
                showBlood[3][1] = iRecovery;
                break;
            case SOUTH:
                showBlood[0][0] = iHit;
                showBlood[0][1] = iRecovery;
                break;
            case WEST:
                showBlood[1][0] = iHit;
                showBlood[1][1] = iRecovery;
                break;
        } // sides


        // The hit sound plays only when damage gets through the defence.
        if (iHit > 0) this.gameEffects.playHit();

    }

// ---------------------------------------------------------------------

    /**
     Get random attack/def damage for both View and GM.
     @param iHit     Attack value
     @param iAtt     Attacker value (unused)
     @param iDef     Defence value
     @param iDex     Dexterity value (unused)
     @param bScroll2 Apply scroll 2 bonus damage
     @param bScroll1 Apply scroll 1 extra defence
     @return The damage to be made
     */
    public int calcHit(int iHit, int iAtt, int iDef, int iDex, boolean bScroll2, boolean bScroll1) {

        // random is the lowest roll: zero, or half of (iHit - iDef) while scroll 2 is active. The
        // span above it is iHit minus the defence, and an active scroll 1 raises that defence by
        // half. For example, iHit 12 and iDef 4 with scroll 2 give random 4 and pickme 8, so the
        // roll lies between 4 and 12. Negative rolls become 0. The method reads view.scrolls, so a
        // View must exist before it is called.
        int random = 0;
        if (bScroll2 && view.scrolls[2] > 0) random = iHit - iDef >> 1;

        int pickme = iHit - (bScroll1 && view.scrolls[1] > 0 ? iDef + (iDef >> 1) : iDef);
        iHit = Util.getRandomInt(random, pickme + random);

        if (iHit < 0) iHit = 0;

        return iHit;
    }

    // -----------------------------------------------------------------------

    /** Animation loop. */
    private void tick() {

        switch (status) {

            // --------------------------------------------------------------

            case GM_SPLASH:

                // The splash image is loaded only on the first tick; paint shows it only while
                // ticks is at most 1.
                if (splgfx == null && ticks == 0) {
                    splgfx = gameEffects.getGfx("/p.png");
                }

                ticks++;

                // The splash ends after 20 ticks (2 seconds at 100 ms per tick) or as soon as any
                // key has been queued.
                if (ticks >= 20 || gameActionCount != gameActionCurrent) {
                    status = GM_MENU;
                }

                break;

            // ---------------------------------------------------------------------

            case GM_MENU:

                // Clear View
                splgfx = null;

                // Going back to the menu drops the View's large arrays and the level graphics, so
                // they can be reclaimed before the menu image loads.
                if (view != null) {

                    view.floor = null;
                    view.view = null;
                    view.color = null;
                    view.gfx = null;

                    view = null;
                }

                // Clear gfx
                invgfx = null;
                inv2gfx = null;
                bggfx = null;

                // Reset new game
                options[4] = true;

                // The first pass with no load pending loads the menu image and pauses, so the
                // options list shows and tick stops until resume. A later pass, once the image is
                // loaded or a load has been requested, starts a new game; a pending load is then
                // applied in GM_NEW_LEVEL.
                if (menugfx == null && !bLoadQuik && !bLoadGame) {

                    menugfx = gameEffects.getGfx("/s.png");

                    ticks++;
                    setRight(Dictionary.OPTIONS);
                    pause(); // Pause, display menu

                }
                else {
                    status = GM_NEW_GAME;
                    options[3] = false;
                }

                break;

            // -----------------------------------------------------------------------

            case GM_NEW_GAME:

                // Clear old view
                if (view != null) {

                    view.floor = null;
                    view.view = null;
                    view.color = null;
                    view.gfx = null;

                    view = null;
                }

                menugfx = null;

                // A new game always starts on level 1 with an empty inventory and fixed starting
                // stats: HP 32 of 63, dexterity 10, defence 5, attack 6.
                gameLevel = 1;

                for (int i = 0; i < MAX_INV; ++i) {
                    invItem[i] = 0;
                }

                HP = 32;
                maxHP = 63;
                iDex = 10;
                iDef = 5;
                iAtt = 6;

                status = GM_NEW_LEVEL;
                gameActionCount = 0;
                gameActionCurrent = 0;
                ticks = 0;

                break;

            // --------------------------------------------------------------

            case GM_PLAY:

                // lastMX and lastMY hold the tile the player tries to reach; oldX and oldY keep
                // the position from the start of this tick to detect a move later.
                int lastMX = xMap, lastMY = yMap;
                int oldX = xMap, oldY = yMap;

                // Attack recovery timer
                if (iRecovery > 0) --iRecovery;

                // Process queued input
                if (gameActionCurrent != gameActionCount) {

                    // At most one queued action is handled per tick, so a burst of key presses
                    // plays back at 10 steps per second.
                    gameActionCurrent++;
                    gameActionCurrent &= 31;

                    // Controls
                    if (gameAction[gameActionCurrent] == GM_UP) {
                        // Moves are relative to the facing, with NORTH decreasing y. Facing EAST,
                        // for example, UP gives x + 1, DOWN x - 1, a left sidestep y - 1 and a
                        // right sidestep y + 1.
                        if (direction == NORTH) {
                            lastMY--;
                        } else if (direction == EAST) {
                            lastMX++;
                        } else if (direction == SOUTH) {
                            lastMY++;
                        } else if (direction == WEST) {
                            lastMX--;
                        }
                    }

                    if (gameAction[gameActionCurrent] == GM_DOWN) {
                        if (direction == NORTH) {
                            lastMY++;
                        } else if (direction == EAST) {
                            lastMX--;
                        } else if (direction == SOUTH) {
                            lastMY--;
                        } else if (direction == WEST) {
                            lastMX++;
                        }
                    }

                    if (gameAction[gameActionCurrent] == GM_LSIDE) {
                        if (direction == NORTH) {
                            lastMX--;
                        } else if (direction == EAST) {
                            lastMY--;
                        } else if (direction == SOUTH) {
                            lastMX++;
                        } else if (direction == WEST) {
                            lastMY++;
                        }
                    }

                    if (gameAction[gameActionCurrent] == GM_RSIDE) {
                        if (direction == NORTH) {
                            lastMX++;
                        } else if (direction == EAST) {
                            lastMY++;
                        } else if (direction == SOUTH) {
                            lastMX--;
                        } else if (direction == WEST) {
                            lastMY--;
                        }
                    }

                    // Walking
                    if ((xMap != lastMX || yMap != lastMY) &&
                            !view.moveCollision(lastMX, lastMY)) {

                        // The position changes only when the target tile differs and View reports
                        // no collision there; floating text is cleared once the player moves.
                        xMap = lastMX;
                        yMap = lastMY;
                        showText = 0; // Clear text
                    }

                    if (gameAction[gameActionCurrent] == GM_LEFT) {
                        // Turning wraps between WEST (3) and NORTH (0).
                        direction--;

                        if (direction < NORTH) direction = WEST;
                        showText = 0; // Clear text
                    }

                    if (gameAction[gameActionCurrent] == GM_RIGHT) {

                        direction++;

                        if (direction > WEST) direction = NORTH;
                        showText = 0; // Clear text
                    }

                    // Attack or use
                    if (gameAction[gameActionCurrent] == GM_FIRE) {

                        // While iRecovery is counting down, iFire is 0 and neither branch below
                        // runs. attackMon returns -1 when nothing can be hit; then a door is
                        // tried, and if there is none, a special tile or a floor item.
                        int iFire = iRecovery != 0 ? 0 :
                                view.attackMon(xMap, yMap, iAtt, iDex, false);

                        // Nothing to attack
                        if (iFire == -1) {

                            // Only when no door responds is the tile checked for special text;
                            // that text stays for 30 ticks, which is 3 seconds.
                            if (view.doorOpenClose(xMap, yMap, false) == 0) {

                                showText = view.checkSpecial(xMap, yMap, false);
                                if (showText != 0) textTimer = 30;
                                showItem = (view.mapItem[xMap][yMap] & 1) != 0;
                            }

                        } else if (iRecovery <= 0) {

                            // We hit something

                            iHit = iFire; // Damage to display
                            // Recovery lasts iDex ticks, so the starting dexterity of 10 allows
                            // one swing per second.
                            iRecovery = iDex; // Recovery time
                            this.gameEffects.playSwoosh(); // Attack Effect
                        }

                    }

                }

                // Stairs
                if (xMap == xEnd && yMap == yEnd) {

                    // Reaching the stairs disables Save and starts the level-end screen.
                    options[3] = false;
                    status = GM_EOL;

                    // Store item types for the next level
                    for (int i = 0; i < MAX_INV; ++i) {

                        // Each carried index is swapped for the item's type value while the View
                        // still exists, because indices only mean something inside this level's
                        // View; GM_NEW_LEVEL turns the types back into indices.
                        if (invItem[i] != 0) {
                            invItem[i] = view.itemType[invItem[i] - 1];
                        }
                        // Items of type 49 are not carried over
                        if (invItem[i] == 49)
                            invItem[i] = 0;
                    }

                    // Save the game if completed current level
                    Settings.storeGame(true, this, view);

                    ticks = 0;

                }
                else {

                    // Update map data
                    if (xMap != oldX | yMap != oldY) {

                        // The player marker is cleared from the old tile and set on the new one.
                        // The second call also reports whether an item lies there, which drives
                        // the floor-item icon.
                        view.checkMap(oldX, oldY, false); // Clear player map
                        showItem = view.checkMap(xMap, yMap, true); // Update map
                    }

                    // Doors, line of sight and monster AI advance on every tick, even without
                    // input.
                    view.doorUpdate(); // Process open/close
                    view.lineOfSite(xMap, yMap, direction); // Show map data
                    view.ai(); // Monster A.I.

                } // New level ?

                // Soft key label
                if (view.attackMon(xMap, yMap, iAtt, iDex, true) == 1) {

                    // With the last argument true, these calls only pick the left soft-key label.
                    // The label is ATTACK when a monster is in reach, OPTIONS plus the door
                    // direction at a door, otherwise the special item type offset from ATTACK, or
                    // 0, which hides the label.
                    setLeft(Dictionary.ATTACK);
                }
                else {
                    int doorDirec = view.doorOpenClose(xMap, yMap, true);

                    if (doorDirec != 0) {
                        setLeft(Dictionary.OPTIONS + doorDirec);
                    }
                    else {
                        int itemType = view.checkSpecial(xMap, yMap, true);

                        if (itemType != 0) itemType += Dictionary.ATTACK;

                        setLeft(itemType);
                    }
                }

                break;

            // ----------------------------------------------------

            case GM_INV:

                // Inventory navigation also takes one queued action per tick; the cursor moves
                // over the 4x4 grid of bag and stand slots.
                if (gameActionCurrent != gameActionCount) {

                    gameActionCurrent++;
                    gameActionCurrent &= 31;

                    // Move up
                    if (gameAction[gameActionCurrent] == GM_UP) {
                        // The top row (0, 1, 8, 9) wraps to the bottom row by adding 6, so 9
                        // becomes 15; any other slot moves up by one row of two.
                        if (itemCurrent == 0 || itemCurrent == 1 || itemCurrent == 8 || itemCurrent == 9) {
                            itemCurrent += STAND_INV - 2;
                        } else {
                            itemCurrent -= 2;
                        }
                    }

                    // Move down
                    if (gameAction[gameActionCurrent] == GM_DOWN) {
                        // The bottom row (6, 7, 14, 15) wraps to the top row by subtracting 6, so
                        // 14 becomes 8.
                        if (itemCurrent == 6 || itemCurrent == 7 || itemCurrent == 14 || itemCurrent == 15) {
                            itemCurrent -= STAND_INV - 2;
                        } else {
                            itemCurrent += 2;
                        }
                    }

                    // Move left
                    if (gameAction[gameActionCurrent] == GM_LEFT) {
                        // itemCurrent & 9 tells the column: 0 is the left bag column, 1 the right
                        // bag column, 8 the left stand column and 9 the right stand column. Left
                        // from column 0 wraps to column 9 of the same row (2 becomes 11), and from
                        // column 8 it steps to column 1 (10 becomes 3).
                        if ((itemCurrent & 9) == 0) {
                            itemCurrent += 9;
                        } else if ((itemCurrent & 9) == 8) {
                            itemCurrent -= 7;
                        } else {
                            --itemCurrent;
                        }
                    }

                    // Move right
                    if (gameAction[gameActionCurrent] == GM_RIGHT) {
                        // Right from column 1 steps to column 8 (3 becomes 10), and from column 9
                        // it wraps to column 0 (11 becomes 2).
                        if ((itemCurrent & 9) == 1) {
                            itemCurrent += 7;
                        } else if ((itemCurrent & 9) == 9) {
                            itemCurrent -= 9;
                        } else {
                            ++itemCurrent;
                        }
                    }

                    // Fire
                    if (gameAction[gameActionCurrent] == GM_FIRE) {

                        // Fire on slot 9 leaves the inventory for the map, and the soft key reads
                        // MAP there. Slot 9 also serves below as the marker for dropping an item.
                        if (itemCurrent == 9) { // Back to map

                            status = GM_MAP;
                            setLeft(Dictionary.OPTIONS);
                            setRight(Dictionary.MENU_0);
                            ticks = 0;
                            // Discards queued input so that moves made in the inventory are not
                            // replayed on the map.
                            gameActionCount = gameActionCurrent; // Back
                            break;
                        }
                        else {

                            // carried remembers the cursor slot so the cursor can return there
                            // once a move is done.
                            int targetType = -1, texthold = -1,
                            currentType = -1, carried = itemCurrent;

                            boolean cont = false;

                            if (itemSelect == -1) { // Select

                                if (itemCurrent != 9) {
                                    itemSelect = itemCurrent;
                                }

                            }
                            else {

                                // A second fire on the same slot means use. Slot 12 is the hand,
                                // so using it requests a redraw of the hand overlay.
                                if (itemSelect == itemCurrent) { // Use item

                                    if (itemCurrent == 12) showHand = true;


                                    if (invItem[itemCurrent] == 0) {

                                        itemSelect = -1;

                                    }
                                    else {

                                        // A bag item moves to its stand slot. Its type is
                                        // (itemType - 1) >> 3, so item types 1-8 are type 0, types
                                        // 9-16 are type 1, and so on. Type 5 stays on its own slot
                                        // and is consumed below; every other type goes to the slot
                                        // given by itemHold.
                                        if (itemSelect < STAND_INV) {

                                            targetType = invItem[itemSelect] == 0 ? -1 :
                                                    view.itemType[invItem[itemSelect] - 1] - 1 >> 3;

                                            // Type 4 fits slot 13 or 14
                                            if (targetType == 4) {
                                                itemCurrent = invItem[13] == 0 ? 13 : 14;
                                            }
                                            else {
                                                itemCurrent = targetType == 5 ? itemSelect : itemHold[targetType];
                                            }

                                            // No stand slot for this type
                                            if (itemCurrent > 15) {
                                                // itemHold gives 64 for type 6, which is beyond slot
                                                // 15, so using such an item has no effect.
                                                itemCurrent = itemSelect;
                                            }
                                            else {
                                                currentType = invItem[itemCurrent] == 0 ? -1 :
                                                view.itemType[invItem[itemCurrent] - 1] - 1 >> 3;

                                                cont = true;
                                            }

                                        }
                                        else {
                                            // Using an item that is already on the stand goes to
                                            // the drop branch through the slot-9 marker.
                                            itemCurrent = 9;
                                            cont = true;
                                        }

                                    }

                                }
                                else {

                                    // Moving between two different slots: targetType is the type
                                    // of the carried item and currentType the type of whatever sits at the
                                    // destination, or -1 for an empty slot.
                                    targetType = invItem[itemSelect] == 0 ? -1 :
                                        view.itemType[invItem[itemSelect] - 1] - 1 >> 3;

                                    currentType = invItem[itemCurrent] == 0 ? -1 :
                                        view.itemType[invItem[itemCurrent] - 1] - 1 >> 3;

                                    // Any move that touches the stand must leave each item in its
                                    // own stand slot. For example, a type-1 item from bag slot 2
                                    // is refused on slot 10, because itemHold[1] is 12, but
                                    // accepted on slot 12. A type-4 item may use slot 13 or slot
                                    // 14.
                                    cont = true;

                                    // Stand slot involved?
                                    if ((itemCurrent >= STAND_INV || itemSelect >= STAND_INV) &&
                                            itemCurrent != 9) {

                                        // Check slot restrictions
                                        if (targetType == 4 && itemCurrent >= STAND_INV &&
                                                !(itemCurrent == 13 || itemCurrent == 14)) {
                                            cont = false;
                                        }
                                        else if (targetType != -1 && targetType != 4 && itemCurrent >= STAND_INV &&
                                                itemCurrent != itemHold[targetType]) {
                                            cont = false;
                                        }

                                        if (currentType == 4 && itemSelect >= STAND_INV && !(itemSelect == 13 || itemSelect == 14)) {
                                            cont = false;
                                        }
                                        else if (currentType != -1 && currentType != 4 && itemSelect >= STAND_INV &&
                                                itemSelect != itemHold[currentType]) {
                                            cont = false;
                                        }

                                    }

                                }

                            }

                            if (cont) {

                                // Moves that touch slot 12, the hand, request a redraw of the hand
                                // overlay.
                                if (itemCurrent == 12 || itemSelect == 12) showHand = true;

                                if (targetType == 5 && itemCurrent == itemSelect) { // Consume potion

                                    // A potion heals 10 HP but never beyond maxHP, so 58 of 63
                                    // becomes 63. At full health the potion is not used up.
                                    if (HP < maxHP) {
                                        invItem[itemSelect] = 0;
                                        HP += 10;
                                        if (HP > maxHP) HP = maxHP;
                                        showHP = true;
                                    }

                                }
                                else if (itemCurrent == 9) { // Drop

                                    // setStats reads the items at both slots, so it has to run
                                    // before invItem changes.
                                    setStats();

                                    // Drop item
                                    view.dropItem(xMap, yMap, invItem[itemSelect] - 1, true);

                                    showItem = true;
                                    invItem[itemSelect] = 0;
                                    itemSelect = -1;

                                }
                                else { // Swap

                                    // Stats
                                    setStats();

                                    // setStats runs before the swap for the same reason, so
                                    // bonuses are added and removed for the items as they sat
                                    // before the move.
                                    byte tmp = invItem[itemCurrent];

                                    invItem[itemCurrent] = invItem[itemSelect];
                                    invItem[itemSelect] = tmp;

                                }

                                // Next selection
                                itemSelect = -1;
                                // The selection is always cleared, and the cursor goes back to the
                                // slot where the move started.
                                itemCurrent = carried;
                            }

                        }// Test for Back

                    } // Fire

                }// Command Key Pressed

                // The soft-key labels follow the cursor state: MAP on slot 9, SELECT with nothing
                // chosen, USE or DROP on the chosen slot itself, and MOVE anywhere else.
                if (itemCurrent == 9) {
                    setLeft(Dictionary.MAP);
                    setRight(Dictionary.BACK);
                }
                else if (itemSelect == -1) {
                    setLeft(Dictionary.SELECT);
                    setRight(Dictionary.BACK);
                }
                else if (itemSelect == itemCurrent) {

                    if (itemSelect < STAND_INV) {
                        setLeft(Dictionary.USE);
                    } else {
                        setLeft(Dictionary.DROP);
                    }

                    if (invItem[itemSelect] != 0) setRight(Dictionary.DROP);
                    else setRight(Dictionary.BACK);
                }
                else {
                    setLeft(Dictionary.MOVE);

                    if (invItem[itemSelect] != 0) setRight(Dictionary.DROP);
                    else setRight(Dictionary.BACK);
                }

                break;

            // --------------------------------------------------------------

            case GM_DEAD:

                // The death animation uses view.itemType as the heights of columns 5 pixels wide.
                // For the first 8 ticks every height is reset to 0; after that each grows by a
                // random step from Util.getRandomInt(0, 2) per tick. The View is discarded on the
                // menu, so this overwritten data is never read as item types again.
                int use = 0;

                for (int i = 0; i < view.xSize / 5; i++) {

                    if (ticks < 8) {
                        view.itemType[i] = 0;
                    }
                    else {
                        use = Util.getRandomInt(0, 2);
                        view.itemType[i] += use;
                    }

                }

                ticks++;

                // After 60 ticks (6 seconds) the game returns to the menu with the input queue
                // emptied.
                if (ticks >= 60) {

                    gameActionCurrent = gameActionCount;
                    status = GM_MENU;
                    ticks = 0;
                }

                break;

            // --------------------------------------------------------------

            case GM_NEW_LEVEL:

                if (gameActionCount != gameActionCurrent) {

                    gameActionCurrent++;
                    gameActionCurrent &= 31;

                    // Fire skips the story: ticks jumps to 10 and the story flag is cleared, which
                    // meets the test below.
                    if (gameAction[gameActionCurrent] == GM_FIRE) {

                        ticks = 10;
                        bShowStory = false;

                    } //Fire

                }

                // Read as (ticks >= 10 && !bShowStory) || bLoadQuik || bLoadGame, so a pending
                // load builds the level at once without waiting for the story.
                if (ticks >= 10 && !bShowStory || bLoadQuik || bLoadGame) {

                    // Level 6 means the last level is done, so the game returns to the menu.
                    if (gameLevel == 6) { // End

                        gameActionCurrent = gameActionCount;
                        status = GM_MENU;
                        ticks = 0;
                        break;
                    }

                    // This first getGame call passes no View, so it runs before the View is built.
                    // A loaded save can change gameLevel, which is checked again right after.
                    if (bLoadQuik || bLoadGame) {
                        Settings.getGame(bLoadQuik, this, null, false);
                    }

                    // If the save is at level 6, the load flags are cleared and the story screen
                    // runs, and it then reaches the end check above.
                    if (gameLevel == 6) { // End

                        bLoadQuik = false;
                        bLoadGame = false;
                        status = GM_NEW_LEVEL;
                        ticks = 0;
                        break;
                    }


                    // The story bytes are no longer needed once the level is built.
                    bStory = null;

                    setupView();

                    // Reset damage display
                    for (int i = 0; i < 4; i++) {
                        showBlood[i][0] = 0;
                        showBlood[i][1] = 0;
                    }

                    // A fresh level, or a status that Settings left at GM_EOL, carries the
                    // inventory in; otherwise Settings restores the saved game into the new View.
                    if (!bLoadQuik && !bLoadGame || status == GM_EOL) {

                        // Add Items
                        if (gameLevel != 1 || status == GM_EOL) {
                            // Carried items fill the last 16 entries of the View's item tables, 32
                            // to 47. Slot i's type goes to itemType[32 + i] and its x to 65, and
                            // invItem becomes the 1-based index 33 + i. For example, invItem[12]
                            // holding type 17 gives itemType[44] = 17 and invItem[12] = 45. Level
                            // 1 of a fresh game starts with an empty inventory and skips this.
                            for (int i = 0; i < MAX_INV; ++i) {

                                if (invItem[i] != 0) {
                                    view.itemType[View.MAX_ITEMS - MAX_INV + i] = invItem[i];
                                    view.itemX[View.MAX_ITEMS - MAX_INV + i] = 65;
                                    invItem[i] = (byte) (View.MAX_ITEMS - MAX_INV + i + 1);
                                }

                            }
                        }

                        // iHit of -1 and no recovery reset the damage shown on the player.
                        iHit = -1;
                        iRecovery = 0;

                    } else {

                        // Recover Game
                        Settings.getGame(bLoadQuik, this, view, true);

                    }


                    // Build the map
                    view.createMap((bLoadQuik || bLoadGame) && status != GM_EOL);

                    // The load flags are cleared only after createMap, which still reads them.
                    bLoadQuik = false;
                    bLoadGame = false;

                    itemCurrent = 0; // Start at nothing
                    itemSelect = -1;
                    gameActionCount = 0;
                    gameActionCurrent = 0;
                    // Only the large layout has a HUD background to draw.
                    redrawBG = availBG;

                    showHP = true;

                    showText = 0;
                    textTimer = 0;
                    showItem = false;

                    // Compass position
                    compassDirec = direction + 1 & 3;

                    // Saving becomes possible once a level is in play.
                    options[3] = true;
                    status = GM_PLAY;
                    setRight(Dictionary.INV);
                    break;
                }

                // The story is loaded once, on ticks 0, from the resource "/" + gameLevel +
                // ".txt", for example "/3.txt".
                if (ticks == 0) {

                    int len = 0;

                    try {

                        DataInputStream data = new DataInputStream(this.getClass().
                                getResourceAsStream(String.valueOf(String.valueOf(new StringBuffer("/").append(gameLevel).append(".txt")))));

                        // Exactly 370 bytes are read. A shorter file throws EOFException after
                        // bStory has been allocated, and bShowStory is then left as it was.
                        len = 370; // Message size

                        bStory = new byte[len];

                        // Get Message
                        data.readFully(bStory);
                        data.close();
                        bShowStory = true;

                    } catch (EOFException f) {
                    } catch (Exception f) {

                        // No story for this level
                        bStory = new byte[len];
                        // With no story resource, ticks jumps to gameHeight * 4 (260 on a 65-pixel
                        // screen), so the build test passes on the next tick.
                        ticks = gameHeight << 2;
                        bShowStory = false;
                    }

                    // ticks becomes non-zero so this load runs only once and paint starts drawing
                    // the story. It does not advance again, so the story waits until fire sets it
                    // to 10.
                    ticks++;

                }

                break;

            // --------------------------------------------------------------

            case GM_EOL:

                ticks++;

                // The level-end screen stays for at least 20 ticks (2 seconds) and at most 30.
                // From tick 21 a queued key ends it early, and every tick spent waiting throws
                // input away, so only presses made in the last tick count.
                if (ticks <= 30 && (gameActionCurrent == gameActionCount || ticks <= 20)) {
                    gameActionCurrent = gameActionCount;
                    break;
                }

                // The View is released before the next level, so setupView builds a new one for
                // the new tile set and monster scale.
                ++gameLevel;

                // Clear view data
                if (view != null) {

                    view.floor = null;
                    view.view = null;
                    view.color = null;
                    view.gfx = null;

                    view = null;
                }

                status = GM_NEW_LEVEL;
                gameActionCount = 0;
                gameActionCurrent = 0;

                // Restart timer
                ticks = 0;
                break;

            // --------------------------------------------------------------

            case GM_MAP:

                // ticks starts at 0 on entry and paint draws the full map only when it equals 1;
                // later frames redraw just the blinking player marker. Wrapping 258 back to 2
                // keeps it from ever reaching 1 again.
                ++ticks;
                if (ticks == 258) {
                    ticks = 2;
                }

                break;

            // --------------------------------------------------------------

            case GM_CONT:

                // On the help screen ticks is the scroll offset in text lines. DOWN is accepted
                // only while bEnd is false, and paint sets bEnd once the end of the text is
                // visible.
                if (gameActionCurrent != gameActionCount) {

                    gameActionCurrent++;
                    gameActionCurrent &= 31;

                    if (gameAction[gameActionCurrent] == GM_UP) {
                        ticks--; // Up
                    }

                    if (gameAction[gameActionCurrent] == GM_DOWN
                            & !bEnd) {
                        ticks++; // Down
                    }

                    // Fire returns to the saved screen. Returning to the menu pauses again so the
                    // options list reappears.
                    if (gameAction[gameActionCurrent] == GM_FIRE) {

                        // Back
                        status = tempStatus;

                        if (status == GM_MENU) pause();
                        if (status == GM_MAP) {
                            setLeft(Dictionary.OPTIONS);
                            setRight(Dictionary.MENU_0);
                        }

                        gameActionCount = gameActionCurrent;
                        ticks = 0;

                    }

                    redrawBG = true;
                    showHP = true;

                }

                // Stops UP from scrolling above the first line.
                if (ticks < 0) ticks = 0;

                break;

            // --------------------------------------------------------------


        } // status

    } // tick

    //======================================================================

    /** Stats */
    public void setStats() {

        // setStats is called before invItem changes. It compares the selected and current slots to
        // find out whether the move puts an item on the stand, which adds its bonuses, or takes
        // one off, which removes them; a swap can do both.
        int targetType = invItem[itemSelect] == 0 ? -1 :
            view.itemType[invItem[itemSelect] - 1] - 1 >> 3;

        int currentType = invItem[itemCurrent] == 0 ? -1 :
            view.itemType[invItem[itemCurrent] - 1] - 1 >> 3;

        // The bonus tables are indexed by item level, (itemType - 1) & 7: helmet and sword use 2 *
        // level for the value and the dexterity cost, and ring uses 3 * level for attack, defence
        // and dexterity cost. Shields read the sword table. For example, wearing a level-2 type-1
        // item adds sword[4] to iAtt and subtracts sword[5] from iDex.
        if ((targetType >= 0 && itemCurrent >= STAND_INV && itemCurrent != 9 && itemSelect < STAND_INV) ||
                (currentType >= 0 && itemSelect >= STAND_INV && itemCurrent < STAND_INV)) { // Wear item

            // The level comes from the selected item when the destination is a stand slot, and
            // otherwise from the item at the destination that is moving onto the stand.
            int levels = itemCurrent >= STAND_INV ? view.itemType[invItem[itemSelect] - 1] - 1 & 7 :
                view.itemType[invItem[itemCurrent] - 1] - 1 & 7;

            int type = itemCurrent >= STAND_INV ? targetType : currentType;

            switch (type) {

                case 0:
                case 7:

                    iDef += view.helmet[levels + levels];
                    iDex -= view.helmet[levels + levels + 1];
                    break;

                case 1:

                    iAtt += view.sword[levels + levels];
                    iDex -= view.sword[levels + levels + 1];
                    break;

                case 2: // Shield stats
                case 3:

                    iDef += view.sword[levels + levels];
                    iDex -= view.sword[levels + levels + 1];
                    break;

                case 4: // Ring stats

                    iAtt += view.ring[levels + levels + levels];
                    iDef += view.ring[levels + levels + levels + 1];
                    iDex -= view.ring[levels + levels + levels + 2];
                    break;

            }// Switch

        }

        // The reverse case: the selected item leaves the stand (slot 9 meaning drop), or the
        // destination's stand item is pushed into the bag. The same table entries are subtracted.
        if ((targetType >= 0 && itemSelect >= STAND_INV && (itemCurrent < STAND_INV || itemCurrent == 9)) ||
                (currentType >= 0 && itemCurrent >= STAND_INV && itemSelect < STAND_INV)) { // Take off item

            int idx = itemSelect >= STAND_INV ? view.itemType[invItem[itemSelect] - 1] - 1 & 7 :
                view.itemType[invItem[itemCurrent] - 1] - 1 & 7;

            int type = itemSelect >= STAND_INV ? targetType : currentType;

            switch (type) {
                case 0:
                case 7:
                    iDef -= view.helmet[idx + idx];
                    iDex += view.helmet[idx + idx + 1];
                    break;

                case 1:
                    iAtt -= view.sword[idx + idx];
                    iDex += view.sword[idx + idx + 1];
                    break;

                case 2:
                case 3:
                    iDef -= view.sword[idx + idx];
                    iDex += view.sword[idx + idx + 1];
                    break;

                case 4:
                    iAtt -= view.ring[idx + idx + idx];
                    iDef -= view.ring[idx + idx + idx + 1];
                    iDex += view.ring[idx + idx + idx + 2];
                    break;
            }

        }

    }


    /** Paint Soft keys description */
    public void setLeft(int left) {

        // newHelp is set only when the label really changes, so paint redraws the soft-key strip
        // only as needed; 0 means no label.
        if (iLeft != left) {
            iLeft = left;
            newHelp = true;
        }
    }

    /**
     * Same as setLeft for the right label, which paint hides while paused, on the story screen and
     * on help.
     */
    public void setRight(int right) {

        if (iRight != right) {
            iRight = right;
            newHelp = true;
        }
    }

    // ---------------------------------------------------------------------

    /** Paint screen */
    public void paint(Graphics g) {

        // On the splash, with the image loaded and ticks at most 1, the screen is cleared to white
        // and the image is centered.
        g.setFont(GAME_FONT);

        // Loading screen
        if (status == GM_SPLASH && splgfx != null && ticks <= 1) {

            // Clear Game
            g.setClip(0, 0, gameWidth, gameHeight);
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, gameWidth, gameHeight);

            // Draw Loading screen
            g.drawImage(splgfx, gameWidth >> 1, gameHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

        }


        // Menu Screen
        if (status == GM_MENU) {

            // Clear Game
            g.setClip(0, 0, gameWidth, gameHeight);
            // The menu always clears to black, and bgColor is updated too, because the soft-key
            // strip is filled with that colour.
            bgColor[0] = 0;
            bgColor[1] = 0;
            bgColor[2] = 0;
            g.setColor(bgColor[0], bgColor[1], bgColor[2]);
            g.fillRect(0, 0, gameWidth, gameHeight);

            // Draw menu screen
            if (menugfx != null) g.drawImage(menugfx, gameWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);

        }

        // Game screens are drawn only while running, or when redrawAll is set. While paused, the
        // options box below is painted over the last frame.
        if (!isPaused || redrawAll) { // Clear Screen

            //----------------------------------------------------------------------
            // Level end
            //----------------------------------------------------------------------

            if (status == GM_EOL) {

            g.setClip(0, 0, gameWidth, gameHeight);
            g.setColor(0, 0, 0);

            // Wipe the view
            if (ticks <= 8) {

                // For ticks 0 to 8 this draws one black vertical line every 8 pixels, offset by
                // ticks. The screen is not cleared between frames, so after 8 ticks the lines have
                // merged into a black view; a 160 pixel view gets 20 lines per frame.
                for (int i = 0; i < view.xSize >> 3; i++) {

                    if (ticks + (i << 3) < view.xSize) {
                        g.drawLine(colBorder + ticks + (i << 3), rowBorder,
                                colBorder + ticks + (i << 3), rowBorder + (view.ySize) - 1);
                    }
                }

            }
            else {

                // A secret counts as found only when its flag is exactly 1.
                int secFound = 0;

                for (int i = 0; i < view.totSecret; i++) {
                    if (view.secretFound[i] == 1) {
                        secFound++;
                    }
                }

                // Level Stats
                drawSmallText(g, gameWidth >> 1, rowBorder + (view.ySize >> 1) - (fontHeight << 1),
                    new StringBuffer("").append(secFound).append(dict.getString(Dictionary.OF)).append
                            (view.totSecret), 0);

                drawSmallText(g, gameWidth >> 1, rowBorder + (view.ySize >> 1) - fontHeight,
                    new StringBuffer(dict.getString(Dictionary.SECRETS_FOUND)), 0);

                drawSmallText(g, gameWidth >> 1, rowBorder + (view.ySize >> 1) + fontHeight,
                    new StringBuffer(dict.getString(Dictionary.LEVEL_COMPLETE)), 0);
            }

        }
        else if (status == GM_NEW_LEVEL && ticks != 0) {

            // Background color
            g.setClip(0, 0, gameWidth, gameHeight);
            bgColor[0] = 0;
            bgColor[1] = 0;
            bgColor[2] = 0;

            g.setColor(bgColor[0], bgColor[1], bgColor[2]);
            g.fillRect(0, 0, gameWidth, gameHeight);

            // Story text
            g.setColor(255, 255, 255);

            // Don't view if paused
            if (!isPaused) {

                // With no story loaded this returns early, which also skips the soft-key update
                // below.
                if (bStory == null) return;


                // Story layout starts at byte 3 and splits words at a space, CR, comma or LF. A
                // space moves the pen by the word's width plus 4, CR starts a paragraph two lines
                // lower, a comma breaks the line, and LF only ends the word.
                int sz = 2, sz2 = 2, loc = sz, loc2 = sz2, i = 3;

                StringBuffer dirT = new StringBuffer(""), dirT1;

                int iMax = bStory.length;

                while (i < iMax) {

                    int tmp = bStory[i++];

                    if (tmp == ' ' || tmp == '\r' ||
                            tmp == ',' || tmp == '\n') {

                        g.drawString(dirT.toString(), loc, loc2, Graphics.TOP | Graphics.LEFT);

                        if (tmp == ' ') loc += GAME_FONT.stringWidth(dirT.toString()) + 4;
                        if (tmp == '\r') {
                            loc = sz;
                            loc2 += fontHeight << 1; // New paragraph
                        }

                        if (tmp == ',') { // New line
                            loc = sz;
                            loc2 += fontHeight;
                        }

                        dirT1 = null;

                        dirT1 = new StringBuffer("");
                        dirT = dirT1;
                    }
                    else {

                        // Words are drawn at their delimiter, so the wrap test moves the pen to a
                        // new line before a word that no longer fits is drawn.
                        dirT.append((char) tmp);

                        // Wrap
                        if (loc + GAME_FONT.stringWidth(dirT.toString()) > gameWidth - 4) {

                            loc = sz;
                            loc2 += fontHeight;
                        }

                    }

                }

            }

            // The left label is forced each frame while the story shows.
            setLeft(Dictionary.MENU_0);
            newHelp = true;

            }
            else if (status == GM_PLAY ||
                    (status == GM_DEAD && ticks == 0) ||
                    (status == GM_MAP && ticks == 1)) {

                // The background and HUD are redrawn only after a flag requests it, which keeps
                // the per-frame cost to the view itself.
                if (redrawBG) drawBackground(g);

                if (clrInvTxt) {

                    if (availBG) {

                        g.setColor(0, 0, 0);
                        g.fillRect(colBorder, 90, gameWidth - (colBorder << 1), 14);
                    }

                    clrInvTxt = false;
                }

                // The 3D view is rebuilt every frame in this fixed order: map lookup, floor, ray
                // setup, ray casting, objects, then drawing.
                view.getMap(direction, xMap, yMap);

                // Clear screen
                g.setClip(0, 0, gameWidth, gameHeight);

                view.floorToView();

                view.getRayCast();

                view.doRayCast();

                view.getObjectMap(direction);

                view.showView(g);

                // Item display
                if (showItem) {

                    // The floor-item icon is cut from the inventory sheet by clipping. When it
                    // disappears, clearItem lets the next frame paint the background over it once.
                    g.setClip(itemX, itemY, 24, 20);
                    g.drawImage(invgfx, itemX - 24, itemY - 124, 20);
                    clearItem = true;

                }
                else if (clearItem) {

                    if (availBG) {

                        g.setClip(itemX, itemY, 24, 20);
                        g.drawImage(bggfx, colBorder, view.ySize + rowBorder + 2, 20);
                    }

                    clearItem = false;
                }

                int iPlayerHit;
                // iPlayerHit and iPlayerRecovery are reused as x and y: the center of a 16-pixel
                // marker in the middle of the view. It shows the damage dealt while the attack is
                // recovering; a 176-pixel-wide screen gives x = 80.
                iPlayerHit = gameWidth - 16 >> 1;

                int iPlayerRecovery;
                iPlayerRecovery = (view.ySize - 16 >> 1) + view.yLoc;

                if (iRecovery > 0) {

                    g.setClip(iPlayerHit, iPlayerRecovery, 16, 16);
                    g.drawImage(invgfx, iPlayerHit - (16 * 3), iPlayerRecovery - 120, 20);

                    StringBuffer tmpHit = new StringBuffer("");

                    tmpHit.append(iHit);

                    g.setClip(iPlayerHit - 8, iPlayerRecovery - 9, 32, 32);

                    g.setColor(255, 255, 255);
                    g.drawString(tmpHit.toString(), iPlayerHit + 8, iPlayerRecovery + 9 - (fontHeight >> 1), Graphics.HCENTER | Graphics.TOP);
                }

                // Compass
                if (compassDirec != direction || gameHeight == 65) {

                    // The compass is redrawn only when the facing has changed, or on every frame
                    // on the 65-pixel screen. It is a 13-pixel window on a strip in the background
                    // image, shifted left by 13 pixels per direction.
                    compassDirec = direction;

                    iPlayerHit = view.xLoc + 83;
                    iPlayerRecovery = view.yLoc + view.ySize + 15;

                    g.setClip(iPlayerHit, iPlayerRecovery, 13, 13);
                    iPlayerHit = iPlayerHit - (compassDirec * 13);

                    g.drawImage(bggfx, iPlayerHit, iPlayerRecovery - (13 * 2 + 6), 20);

                }

                // Floating Text
                if (showText != 0) {

                    // Floating text sits just above the bottom of the view on the large layout and
                    // 5 pixels from the screen bottom otherwise.
                    int posY = availBG ? view.yLoc + view.ySize - (fontHeight + 2) : gameHeight - 5;
                    StringBuffer desc = new StringBuffer("");

                    desc.append(dict.getString(showText));

                    drawSmallText(g, gameWidth >> 1, posY, desc, 0);

                    clrInvTxt = true;

                    // textTimer counts frames. Text set with a timer of 0 is drawn for one frame,
                    // while a timer of 30 keeps it for 31 frames.
                    if (textTimer == 0) showText = 0;
                    else --textTimer;

                }

                // Scroll icons
                iPlayerHit = view.xLoc + view.xSize - 12;
                // Scroll icons stack downward from the top-right corner of the view, with one
                // 12-pixel row for each running scroll.
                iPlayerRecovery = colBorder + 2;

                for (int i = 0; i < view.scrolls.length; i++) {

                    g.setClip(iPlayerHit, iPlayerRecovery, 12, 12);

                    // Active scrolls, blinking when running out
                    if (view.scrolls[i] > 16 || (view.scrolls[i] & 2) != 0)
                        g.drawImage(invgfx, iPlayerHit - (i & 1) * 12,
                            iPlayerRecovery - (12 * 6 + (i >> 1) * 12), 20);

                    // Each frame takes one from every running scroll counter, so scroll durations
                    // count frames. The icon shows above 16 or when bit 2 is set, so in the last
                    // 16 frames it blinks two frames on, two off: 15 and 14 visible, 13 and 12
                    // hidden.
                    if (view.scrolls[i] != 0) {
                        --view.scrolls[i]; // Duration counter for scrolls
                        iPlayerRecovery += 12;
                    }

                }

            }
            else if (status == GM_INV) {

                // The inventory draws over the last 3D frame without rebuilding it.
                if (redrawBG) drawBackground(g);

                view.showView(g);

                drawInv(g);

            }
            else if (status == GM_DEAD && ticks != 0) {

                // Each column's current height from tick gives a 5x5 block at its lower edge,
                // clipped so it never rises above the view's top. The screen is not cleared during
                // death, so the blocks pile up into columns creeping down at random speeds.
                for (int i = 0; i < view.xSize / 5; i++) {

                    int iLoc = i * 5 + colBorder; // Left

                    int startDraw = availBG ? view.itemType[i] + rowBorder : view.itemType[i],
                    keepOnMap = startDraw - 5;

                    if (keepOnMap < rowBorder) {
                        g.setClip(iLoc, rowBorder, 5, startDraw - rowBorder + 0);
                    }
                    else {
                        g.setClip(iLoc, keepOnMap, 5, 5);
                    }

                    g.drawImage(invgfx, iLoc - 54, keepOnMap - (5 * 22), 20);

                }

            }

            // HUD overlays are shared by play, the inventory, the first death frame and the first
            // map frame.
            if (status == GM_INV || status == GM_PLAY ||
                    (status == GM_DEAD && ticks == 0) ||
                    (status == GM_MAP && ticks == 1)) {

                // Overlay
                if (showHand && availBG) {
                    drawHand(g);
                    showHand = false;
                }

                int posX, posY;

                // Hit Points
                if (showHP || !availBG) {

                    // On the large layout the bar is HP / 4 pixels wide: green above 32, yellow
                    // above 16, red otherwise, with the rest of the 16 pixels painted black. 40 HP
                    // gives 10 green pixels and 6 black; the maximum 63 gives 15.
                    if (availBG) {

                        posX = view.yLoc + 4;
                        posY = view.yLoc + view.ySize + 26;
                        g.setClip(posX, posY, 32, 4);

                        if (HP > 0) {

                            if (HP > 32) g.setColor(0x00ff00);
                            else if (HP > 16) g.setColor(0xffff00);
                            else g.setColor(0xff0000);
                            g.fillRect(posX, posY, HP >> 2, 4);
                        }

                        if (HP < 64) {
                            g.setColor(0x000000);
                            g.fillRect(posX + (HP >> 2), posY, 16 - (HP >> 2), 4);
                        }

                    }
                    else if (status != GM_INV) { // Small screen

                        // The small layout always redraws a 2-pixel bar at the left edge, except
                        // in the inventory.
                        g.setClip(0, 16, 16, 2);
                        g.setColor(0x000000);
                        g.fillRect(0, 16, 16, 2);
                        
                        if (HP > 32) g.setColor(0x00ff00);
                        else if (HP > 16) g.setColor(0xffff00);
                        else g.setColor(0xff0000);
                        g.fillRect(0, 16, HP >> 2, 4);

                    }

                    showHP = false;
                }

                // Damage indicators
                if (status != GM_INV) {

                    // The four damage markers sit 4 pixels up, right, down and left of one base
                    // point. Each shows its damage for showBlood[i][1] frames, and on the final
                    // frame, when the counter is 1, it paints the background over itself instead.
                    int iCurrentSize = 4;

                    for (int i = 0; i < 4; i++) {

                        if (showBlood[i][1] > 0) {

                            posX = availBG ? view.xLoc + 4 : 0;
                            posY = availBG ? view.yLoc + view.ySize + 6 : 0;

                            switch (i) {

                                case 0:
                                    posY -= iCurrentSize;
                                    break;

                                case 1:
                                    posX += iCurrentSize;
                                    break;

                                case 2:
                                    posY += iCurrentSize;
                                    break;

                                case 3:
                                    posX -= iCurrentSize;
                                    break;

                            }

                            g.setClip(posX, posY, 16, 16);

                            if (showBlood[i][1] == 1) {

                                if (availBG) g.drawImage(bggfx, colBorder, view.ySize + rowBorder + 2, 20);

                            }
                            else {

                                g.drawImage(invgfx, posX - (16 * 3), posY - 120, 20);

                                StringBuffer tmpHit = new StringBuffer("");

                                tmpHit.append(showBlood[i][0]);

                                g.setClip(posX - 8, posY - 9, 32, 32);

                                g.setColor(255, 255, 255);
                                g.drawString(tmpHit.toString(), posX + 8, posY + 9 - (fontHeight >> 1), Graphics.HCENTER | Graphics.TOP);

                            }

                            --showBlood[i][1];

                            // Redraw the health bar
                            if (i == 2 && showBlood[i][1] == 0) showHP = true;

                        }
                    }

                }

            }

            // Automap
            if (status == GM_MAP) {

                // Tile size in pixels
                int iTileSize = 3,

                   // --Center
                   iMapX = view.xLoc + (view.xSize - (View.MAP_WIDTH * iTileSize) >> 2) * 3,
                   iMapY = view.yLoc + (view.ySize - (View.MAP_WIDTH * iTileSize) >> 1);

                // -of course we want to see the top of the map
                if (iMapY < 0) iMapY = 0;

                // Background
                g.setClip(0, 0, gameWidth, gameHeight);

                // The full map is drawn only on the first frame after opening (ticks 1): 3-pixel
                // tiles over a 32x32 grid. With a 160x140 view it is placed 48 pixels right of
                // xLoc and 22 pixels below yLoc.
                if (ticks == 1) {

                    g.setColor(0, 128, 54);
                    g.fillRect(iMapX, iMapY, View.MAP_WIDTH * iTileSize, View.MAP_WIDTH * iTileSize);

                    // Grid
                    for (int i = 0; i <= View.MAP_WIDTH - 20; i++) {// row
                        // Grid lines run every 8 pixels for i from 0 to 12, across and down the
                        // 96-pixel map.
                        g.setColor(0, 160, 54);
                        g.drawLine(iMapX, iMapY + (i << 3), iMapX + View.MAP_WIDTH * iTileSize, iMapY + (i << 3));
                        g.drawLine(iMapX + (i << 3), iMapY, iMapX + (i << 3), iMapY + View.MAP_WIDTH * iTileSize);
                    }

                    // Explored tiles
                    for (int y = 0; y < View.MAP_WIDTH; y++) {  // rows
                        for (int x = 0; x < View.MAP_WIDTH; x++) { // cols

                            // Only tiles marked explored (bit 4 of mapItem) are drawn. mapOne is
                            // row-major with 32 tiles per row. A tile with bit 1 or bit 16 set is
                            // open; with both set it is white, otherwise it has the floor colour.
                            if ((view.mapItem[x][y] & 4) != 0) {

                                byte iMap = view.mapOne[x + (y << View.MAP_WIDTH_SHIFT)];

                                if ((iMap & 17) != 0) { // Open tile

                                    if ((iMap & 17) == 17) {
                                        g.setColor(255, 255, 255);
                                    } else {
                                        g.setColor(0xacd373); // Floor
                                    }

                                    g.fillRect(iMapX + (x * iTileSize), iMapY + (y * iTileSize), iTileSize, iTileSize);
                                }
                                else { // wall next to an open tile

                                    // A closed tile is drawn black only if one of its four
                                    // neighbours is non-zero, so solid rock away from the rooms
                                    // stays green. The bounds tests keep the lookups inside the
                                    // 32x32 array.
                                    if (x != 0 && view.mapOne[x + (y << View.MAP_WIDTH_SHIFT) - 1] != 0) {

                                        g.setColor(0x000000);
                                        g.fillRect(iMapX + (x * iTileSize), iMapY + (y * iTileSize), iTileSize, iTileSize);

                                    }
                                    else if (x != View.MAP_WIDTH - 1 && view.mapOne[x + (y << View.MAP_WIDTH_SHIFT) + 1] != 0) {

                                        g.setColor(0x000000);
                                        g.fillRect(iMapX + (x * iTileSize), iMapY + (y * iTileSize), iTileSize, iTileSize);

                                    }
                                    else if (y != 0 && view.mapOne[x + (y << View.MAP_WIDTH_SHIFT) - View.MAP_WIDTH] != 0) {

                                        g.setColor(0x000000);
                                        g.fillRect(iMapX + (x * iTileSize), iMapY + (y * iTileSize), iTileSize, iTileSize);

                                    }
                                    else if (y != View.MAP_WIDTH - 1 && view.mapOne[x + (y << View.MAP_WIDTH_SHIFT) + View.MAP_WIDTH] != 0) {
                                        g.setColor(0x000000);
                                        g.fillRect(iMapX + (x * iTileSize), iMapY + (y * iTileSize), iTileSize, iTileSize);
                                    }

                                }

                            }
                        }
                    }

                }

                // Player position, blinking
                if ((ticks & 8) == 0) {
                    // The player marker switches colour every 8 ticks, alternating with the floor
                    // colour.
                    g.setColor(0x0000ff);
                } else {
                    g.setColor(0xacd373);
                }

                g.fillRect(iMapX + (xMap * iTileSize), iMapY + (yMap * iTileSize), iTileSize, iTileSize);

            }


            // Help screen
            if (status == GM_CONT) {

                bgColor[0] = 32;
                bgColor[1] = 128;
                bgColor[2] = 160;

                g.setColor(bgColor[0], bgColor[1], bgColor[2]);
                g.fillRect(0, 0, gameWidth, gameHeight);

                g.setColor(255, 255, 255);

                int sz = 2;
                // loc2 starts ticks lines above the top, which is how the help text scrolls.
                // final2 keeps the last two lines free for the soft keys on the large layout.
                int loc = sz, loc2 = -(fontHeight * ticks);

                int final2 = availBG ? gameHeight - (fontHeight << 1) : gameHeight;

                g.setClip(0, 0, gameWidth, final2);

                bEnd = false;

                // Help text pages
                for (int i = 0; i <= 11; i++) {

                    // Page 0 is shown only when there is no View, that is, when help was opened
                    // from the menu.
                    if (view == null || i > 0) { // First page only from the menu

                        StringBuffer dirT = null;
                        int dec1 = 0;
                        int loc3 = sz;
                        dirT = new StringBuffer(dict.getString(Dictionary.I0 + i));

                        // Word wrap: at every space, LF or final character, the text since dec1 is
                        // measured, and if it does not fit, the pen moves down a line. Drawing
                        // stops as soon as the pen passes final2.
                        for (int j = 0; j < dirT.length(); j++) {

                            if (dirT.charAt(j) == ' ' ||
                                    dirT.charAt(j) == '\n' ||
                                    j + 1 >= dirT.length()) {

                                if (loc3 + GAME_FONT.stringWidth(dirT.toString().substring(dec1, j)) > gameWidth - 4) {

                                    loc3 = sz;
                                    loc2 += fontHeight;

                                    if (loc2 > final2) break;

                                    // Skip leading space
                                    if (dirT.charAt(j) == ' ' && dec1 < j) dec1++;
                                }

                                if (dirT.charAt(j) == '\n') {

                                    // Display line
                                    if (dec1 < j) g.drawString(dirT.toString().substring(dec1, j - 1), loc3, loc2, Graphics.TOP | Graphics.LEFT);

                                    loc3 = sz;
                                    loc2 += fontHeight;

                                    if (loc2 > final2) break;

                                    j++;
                                }

                                // Space
                                if (dirT.charAt(j) == ' ' || j + 1 >= dirT.length()) {

                                    // The piece is drawn with its delimiter, but the pen advances
                                    // only by the width of the text before it.
                                    g.drawString(dirT.toString().substring(dec1, j + 1), loc3, loc2, Graphics.TOP | Graphics.LEFT);

                                    loc3 += GAME_FONT.stringWidth(dirT.toString().substring(dec1, j));
                                    if (loc3 == sz) {++j;}
                                }

                                dec1 = j;
                            }
                        }

                        loc2 += fontHeight;
                    }

                    if (loc2 > final2) break;

                }

                // bEnd is set when the last line ends at least one line above the bottom, which
                // stops further scrolling down.
                if (loc2 <= final2 - fontHeight) bEnd = true;


                setLeft(Dictionary.BACK);
                newHelp = true;

                g.setClip(0, 0, gameWidth, gameHeight);

            }

            redrawAll = false;

        }

        // Pause Screen, show Options
        if (isPaused) {

            // The options box is 70 pixels wide and centered, with one line per enabled entry plus
            // a 4-pixel margin. Four entries with a 13-pixel font give a box 60 pixels tall.
            int check = 0, dec, len;

            // View how many Options are displayed
            for (dec = 0; dec < options.length; dec++) {
                if (options[dec]) ++check;
            }

            len = gameWidth >> 1;

            // Get centered location of options
            dec = view != null ? (view.ySize >> 1) - (check * (fontHeight + 1) >> 1) :
                (gameHeight >> 1) - ((check - 2) * (fontHeight + 1) >> 1);

            // Place at column start if line on top for view
            if (view != null && view.yLoc > 0)
                dec += view.yLoc;

            g.setClip(0, 0, gameWidth, gameHeight);
            g.setColor(0, 0, 0);

            g.fillRect(len - 35, dec - 3, 70, check * (fontHeight + 1) + 4);

            g.setColor(255, 255, 0);

            g.drawRect(len - 35, dec - 3, 70, check * (fontHeight + 1) + 4);

            for (int i = 0; i < options.length; i++) {

                // Entry i is labelled Dictionary.MENU_0 + i, matching the indices keyPressed acts
                // on.
                StringBuffer optDesc = new StringBuffer(dict.getString(Dictionary.MENU_0 + i));

                if (options[i]) {

                    // The highlighted entry uses the colour cycle, so it pulses as frames repaint.
                    if (option == i) { // Highlighted option
                        drawSmallText(g, len, dec, optDesc, 1);
                        dec += fontHeight + 1;
                    }
                    else {
                        drawSmallText(g, len, dec, optDesc, 0);
                        dec += fontHeight + 1;
                    }

                }

            }

            // While paused the left label always reads SELECT.
            iLeft = Dictionary.SELECT;
            newHelp = true;

        }


        // Dynamic Soft Keys
        if (availBG && newHelp) {

            // The soft-key strip is one font line tall at the bottom. It is filled with bgColor so
            // it matches the current background, which is blue on help and black elsewhere.
            int helpTextY = gameHeight - fontHeight;

            g.setClip(0, helpTextY, gameWidth, gameHeight);
            g.setColor(bgColor[0], bgColor[1], bgColor[2]);
            g.fillRect(0, helpTextY, gameWidth, gameHeight);

            g.setColor(255, 255, 255);

            // Labels are looked up in the Dictionary each time they are drawn; a label of 0 is
            // skipped.
            if (iLeft != 0) {
                g.drawString(dict.getString(iLeft), 0, helpTextY, Graphics.TOP | Graphics.LEFT);
            }

            // Do not show on pause
            if (!isPaused && status != GM_NEW_LEVEL && iRight != 0 && status != GM_CONT) {
                g.drawString(dict.getString(iRight), gameWidth - 1, helpTextY, Graphics.TOP | Graphics.RIGHT);
            }

            newHelp = false;
        }

    }

    // -----------------------------------------------------------------------------

    /**
     Draws an option text in yellow with a shadow.
     * @param g Graphics to paint to.
     * @param iMenuX Center x
     * @param iDec2Pos Top y
     * @param optDesc Text to be displayed.
     */
    void showOption(Graphics g, int iMenuX, int iDec2Pos, StringBuffer optDesc) {

        // Draws a black shadow one pixel down and right, then the yellow text, both raised 2
        // pixels.
        g.setClip(0, 0, gameWidth, gameHeight);
        iDec2Pos -= 2;

        g.setColor(0, 0, 0);
        g.drawString(optDesc.toString(), iMenuX + 1, iDec2Pos + 1, Graphics.HCENTER | Graphics.TOP);

        g.setColor(255, 255, 0);
        g.drawString(optDesc.toString(), iMenuX, iDec2Pos, Graphics.HCENTER | Graphics.TOP);

    }


    /** Draws centered text with a shadow: 0 white, 1 color cycling, 2 cyan. */
    void drawSmallText(Graphics g, int iMenuX, int iDec2Pos, StringBuffer optDesc, int i) {

        // Style 0 is white, 1 uses the colour cycle and 2 is cyan; the black shadow is always
        // drawn first.
        g.setClip(0, 0, gameWidth, gameHeight);
        g.setColor(0, 0, 0);

        g.drawString(optDesc.toString(), iMenuX + 1, iDec2Pos + 1, Graphics.HCENTER | Graphics.TOP);

        switch (i) {

            case 0:
                g.setColor(255, 255, 255);
                break;

            case 1:

                // Each call moves colorCycle one step, bouncing between 0 and 15. The green
                // channel is colorCycle * 16, so the colour swings from red (255, 0, 0) to
                // yellow-orange (255, 240, 0) and back.
                colorCycle += colorInc;

                if (colorCycle == 15) colorInc = -1;
                if (colorCycle == 0) colorInc = 1;

                // Cycle
                g.setColor(255, colorCycle << 4, 0);

                break;

            case 2:
                g.setColor(0, 255, 255);
                break;

        }

        g.drawString(optDesc.toString(), iMenuX, iDec2Pos, Graphics.HCENTER | Graphics.TOP);

    }

    /**
     Clears the screen and draws the HUD background.
     * @param g Graphics to paint to.
     */
    void drawBackground(Graphics g) {

        // Clears the whole screen to black, then limits drawing to the 32-pixel HUD strip under
        // the view. Only the large layout has a background image and hand to draw there.
        g.setClip(0, 0, gameWidth, gameHeight);
        bgColor[0] = 0;
        bgColor[1] = 0;
        bgColor[2] = 0;

        g.setColor(bgColor[0], bgColor[1], bgColor[2]);
        g.fillRect(0, 0, gameWidth, gameHeight);

        g.setClip(0, view.ySize + rowBorder + 2, gameWidth, 32);

        if (availBG) {

        // Background under HUD
        g.drawImage(bggfx, colBorder, view.ySize + rowBorder + 2, 20);

        // Hand and raised item
        drawHand(g);

        }

        redrawBG = false;
    }

    /**
     * Repaints the hand square under the view: first the background image, then the item in slot
     * 12 or an empty-hand icon. The icon is cut from the inventory sheet at column (type & 1) + 1
     * and row type >> 1; the empty hand uses column 0, row 2.
     */
    void drawHand(Graphics g) {

        // No view yet
        if (view == null) return;

        // A local itemX and itemY here hide the fields of the same names: the hand sits 25 pixels
        // right of colBorder and 6 pixels below the view.
        int itemX = colBorder + 1 + 16 + 8;
        int itemY = view.ySize + rowBorder + 4 + 2;

        g.setClip(itemX, itemY, invSquareSize, invSquareSize);
        g.drawImage(bggfx, colBorder, view.ySize + rowBorder + 2, 20);

        // Item held in hand
        if (invItem[12] != 0) {

            int hand = view.itemType[invItem[12] - 1] - 1 >> 3;
            g.drawImage(invgfx, itemX - invSquareSize - (hand & 1) * invSquareSize,
                itemY - (hand >> 1) * invSquareSize, 20);

        }
        else {
            g.drawImage(invgfx, itemX, itemY - (2 * invSquareSize), 20);
        }

    }

    /**
     * Draws the 16 slot frames, the overlay, the item icons, the red cursor, and a description of
     * the item under the cursor with its bonuses.
     */
    void drawInv(Graphics g) {

        int x, y;
        int i;

        for (i = 0; i < MAX_INV; ++i) {

            x = invSquareXY[i][0];
            y = invSquareXY[i][1];

            g.setClip(x, y, invSquareSize, invSquareSize);

            // The selected slot uses the frame one row up in the sheet, 24 pixels above the normal
            // frame.
            if (itemSelect == i) {
                g.drawImage(invgfx, x, y - invSquareSize, 20);
            } else {
                g.drawImage(invgfx, x, y, 20);
            }

        }

        //Inventory overlay
        int xLoc = availBG ? 66 + view.xLoc : 60 + view.xLoc;
        int yLoc = availBG ? view.yLoc + 8 : 8;

        // The overlay image is clipped to 84x108 beside the slots, 66 pixels from the view's left
        // edge on the large layout and 60 on the small.
        g.setClip(xLoc, yLoc, 84, 108);
        g.drawImage(inv2gfx, xLoc, yLoc, 20);

        // Display items
        for (i = 0; i < MAX_INV; ++i) {
            if (invItem[i] != 0) {

                // Icons are cut from the sheet at column (type & 1) + 1 and row type >> 1; type 3,
                // for example, is drawn from 48 pixels left and 24 pixels up.
                int type = view.itemType[invItem[i] - 1] - 1 >> 3;

                x = invSquareXY[i][0];
                y = invSquareXY[i][1];

                g.setClip(x, y, invSquareSize, invSquareSize);
                g.drawImage(invgfx, x - invSquareSize - (type & 1) * invSquareSize,
                        y - (type >> 1) * invSquareSize, 20);
            }
        }

        // Cursor box
        g.setClip(0, 0, gameWidth, gameHeight);

        x = invSquareXY[itemCurrent][0];
        y = invSquareXY[itemCurrent][1];

        g.setColor(255, 0, 0);
        g.drawRect(x, y, invSquareSize - 1, invSquareSize - 1); // Cursor

        x = gameWidth >> 1;
        // The description occupies two text lines near the bottom of the view, or 14 pixels above
        // the screen bottom on the small layout.
        y = availBG ? view.yLoc + view.ySize - (fontHeight << 1) : gameHeight - 14;

        // Item description
        if (invItem[itemCurrent] != 0) {

            StringBuffer desc = new StringBuffer("");
            StringBuffer stat = new StringBuffer("");

            // Get data
            i = view.itemType[invItem[itemCurrent] - 1] - 1;
            int type = i >> 3,
                    iAtt = 0, iDef = 0, iDex = 0;

            // itemDsc is indexed by itemType - 1, with eight entries per type, and the stored
            // value is added to Dictionary.TEXT_DEX to pick the description string.
            desc.append(dict.getString(itemDsc[i] + Dictionary.TEXT_DEX));
            drawSmallText(g, x, y, desc, 0);

            // Get Item lvl
            i = i & 7;

            // This uses the same table lookups as setStats, but on zeroed locals, so the player's
            // own stats are never touched here.
            switch (type) {
                case 0:
                case 7:
                    iDef += view.helmet[i + i];
                    iDex -= view.helmet[i + i + 1];
                    break;

                case 1:
                    iAtt += view.sword[i + i];
                    iDex -= view.sword[i + i + 1];
                    break;

                case 2: // Shield stats
                case 3:
                    iDef += view.sword[i + i];
                    iDex -= view.sword[i + i + 1];
                    break;

                case 4: // Ring stats
                    iAtt += view.ring[i + i + i];
                    iDef += view.ring[i + i + i + 1];
                    iDex -= view.ring[i + i + i + 2];
                    break;
            }

            // Negating turns the subtracted dexterity entry back into the table's value, so a
            // table value of 2 is printed as +2.
            iDex = -iDex;

            // Only non-zero bonuses are listed, positive ones with a plus sign.
            if (iAtt != 0) {
                stat.append(dict.getString(Dictionary.TEXT_ATT));
                if (iAtt > 0) stat.append("+");
                stat.append(iAtt).append(" ");
            }

            if (iDef != 0) {
                stat.append(dict.getString(Dictionary.TEXT_DEF));
                if (iDef > 0) stat.append("+");
                stat.append(iDef).append(" ");
            }

            if (iDex != 0) {
                stat.append(dict.getString(Dictionary.TEXT_DEX));
                if (iDex > 0) stat.append("+");
                stat.append(iDex);
            }

            // The stat line sits one font line below the description; clrInvTxt makes the play
            // screen clear this strip later.
            drawSmallText(g, x, y + fontHeight, stat, 0);
            clrInvTxt = true;
        }

    }

}// Game Manager
