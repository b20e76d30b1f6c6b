/*
 * Runs the game's top-level flow through a byte `state`: 5 loads a level, 13 shows the level
 * intro, 6 is play, 1 is the pause menu, 4 and 7 are yes/no prompts, 10 follows a completed level,
 * 11 pages through closing text and 2 records the score. Canvas key events enter through
 * onKeyPressed, which routes them to goBack, confirm, selectNext and selectPrevious, and through
 * onKeyAction and releaseKey, which steer the player actor in ActorWorld. On every paint
 * renderState advances loading by one step, updates the world and eases the camera during play,
 * then draws the level, HUD, menus and message box. Much of the state is static, so other classes
 * read score, scroll position, level index and the frozen flag directly, and the constructor
 * publishes itself as `instance`.
 */
package brirolio;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameController
{
    private final PMIDlet midlet;
    public static boolean sessionStarted = false;
    public static boolean sliding = false;
    private int errorCount = 0;
    public static final byte[] okText;
    public static final byte[] backText;
    public static boolean frozen = false;
    public ActorWorld world;
    public static int highlightIndex;
    public static boolean needsInit;
    public static GameController instance;
    /**
     * Parallel five-entry arrays indexed by menuIndex; the pause menu draws only the label at
     * menuIndex, and the skip loops pass over entries whose flag is false.
     */
    private byte[][] menuLabels;
    private final boolean[] menuEnabled;
    public static int menuIndex;
    public static int score;
    /**
     * Trails score and is stepped towards it by the HUD each frame, so the shown number counts up.
     */
    public static int displayedScore;
    public static int loadStep;
    public static int levelIndex;
    public static int lives;
    public static int hitPoints;
    public static int invulnTimer;
    public static int hurtTicks;
    public static boolean godMode;
    public static boolean altBackground;
    public boolean paused;
    /**
     * Every input and draw method switches on this value. The class initialiser sets 1, but the
     * constructor replaces it with 9, which none of the switches here handle.
     */
    public static byte state;
    public static int bonus;
    public static int levelCount;
    public static int tick;
    public static int maxPlayers;
    public static int scrollX;
    public static int scrollY;
    public static int cameraX;
    public static int cameraY;
    public static int kills;
    public static int pauseTicks;
    public static int hits;
    public static int activeIndex;
    public boolean visible;
    public Image icon;
    public static int goalCount;
    /**
     * At exactly 90 the play view is filled with a solid colour instead of drawing the level
     * background and spawns.
     */
    public static int fadeLevel;
    public static int elapsed;
    public static boolean needsFlush;
    public int pendingAction;
    public boolean hintsShown;
    private boolean centered;
    public static byte weapon;
    public static int messageCount;
    public static int wrapCount;
    public static int spawnDelay;
    public static int retries;
    private boolean messageShown;
    /**
     * Message box geometry in pixels. textX and textY are the top-left corner, and boxWidth and
     * boxHeight end up as the offsets of the last tile column and row. visibleCols grows towards
     * maxCols one tile per frame, visibleRows is the tile row count minus one, and filledWidth is
     * the currently unrolled width.
     */
    private byte[] message;
    private int textX;
    private int textY;
    private int boxWidth;
    private int boxHeight;
    private int visibleCols;
    private int filledWidth;
    private int visibleRows;
    private int maxCols;
    /**
     * Frames 0, 2, 5 and 7 are the box corners, 1 and 6 the top and bottom edges, and 3 and 4 the
     * left and right edges, as drawMessageBox uses them.
     */
    private FrameSheet tileSet;
    public static int backdropId;
    public boolean drawEnabled;
    /**
     * Frame count at the first KEY_NUM8 press of a hold; pressLatched stops repeat events from
     * moving it until releaseKey clears the latch, so updateCamera can measure how long the key
     * has been held.
     */
    private long lastTime;
    private boolean pressLatched;

    /**
     * Reads the OK and back labels when the class is first initialised, so PMIDlet.textData must
     * already be loaded by then. A levelCount of 11 gives level indices 0 to 10.
     */
    static
    {
        okText = PMIDlet.textData.getText((byte) 17);
        backText = PMIDlet.textData.getText((byte) 16);
        highlightIndex = -1;
        needsInit = true;
        menuIndex = 0;
        score = 0;
        displayedScore = 0;
        loadStep = 0;
        levelIndex = 0;
        lives = 0;
        hitPoints = 0;
        state = 1;
        bonus = 0;
        levelCount = 11;
        tick = 0;
        maxPlayers = 6;
        scrollX = 0;
        scrollY = 0;
        cameraX = 0;
        cameraY = 0;
        kills = 0;
        pauseTicks = 0;
        hits = 0;
        activeIndex = 0;
        goalCount = 50;
        fadeLevel = 0;
        elapsed = 0;
        needsFlush = false;
        weapon = 1;
        messageCount = 0;
        wrapCount = 0;
        spawnDelay = 0;
        retries = 0;
        backdropId = 0;
    }

    /**
     * Registers itself in the static `instance`, zeroes score, lives and loading progress, and
     * builds the pause menu; the labels of entries 1 and 2 depend on savedFlags[0] and
     * savedFlags[1].
     */
    public GameController(PMIDlet midlet)
    {
        paused = false;
        visible = true;
        pendingAction = 0;
        hintsShown = true;
        centered = false;
        messageShown = false;
        message = null;
        textX = 0;
        textY = 0;
        boxWidth = 0;
        boxHeight = 0;
        visibleCols = 0;
        filledWidth = 0;
        visibleRows = 0;
        maxCols = 0;
        tileSet = new FrameSheet("mc", 8, 4, 8, 8, null, null, false, null);
        drawEnabled = true;
        lastTime = 0L;
        pressLatched = false;
        instance = this;
        this.midlet = midlet;
        score = 0;
        displayedScore = 0;
        loadStep = 0;
        bonus = 0;
        tick = 0;
        lives = 0;
        state = 9;
        menuLabels = new byte[5][];
        menuLabels[0] = PMIDlet.textData.getText((byte) 0);
        menuLabels[1] = PMIDlet.textData.getText(PMIDlet.savedFlags[0] ? (byte) 4 : (byte) 5);
        menuLabels[2] = PMIDlet.textData.getText(PMIDlet.savedFlags[1] ? (byte) 6 : (byte) 7);
        menuLabels[3] = PMIDlet.textData.getText((byte) 37);
        menuLabels[4] = PMIDlet.textData.getText((byte) 9);
        menuEnabled = new boolean[5];
        for (byte v = 0; v < menuEnabled.length; v++)
        {
            menuEnabled[v] = true;
        }
        // Entry 1 is selectable only when sound is ready, and entry 2 never is. Entry 0 always
        // stays enabled, so the do/while skip loops in selectNext and selectPrevious always find
        // an entry and end.
        menuEnabled[1] = PMIDlet.soundReady;
        menuEnabled[2] = false;
        // A missing or unreadable icon leaves icon null rather than failing construction.
        try
        {
            this.icon = Image.createImage("/brirolio/png/ic.png");
        }
        catch (IOException ioex)
        {
            this.icon = null;
        }
    }

    /**
     * Prepares a new game with 3 lives and 3 hit points, then enters state 5 so loading restarts
     * at step 0. needsInit makes drawLoading take the level's start weapon. levelIndex is not
     * touched here, so loading uses whatever level is current.
     */
    public final void resetGame()
    {
        frozen = true;
        GameCanvas.titlePending = true;
        this.midlet.gameCanvas.ticker.timed = true;
        score = 0;
        displayedScore = 0;
        lives = 3;
        hitPoints = 3;
        loadStep = 0;
        state = 5;
        needsInit = true;
        this.midlet.menu = null;
    }

    private final void selectNext()
    {
        switch (state)
        {
        default:
            break;
        // Steps forward, wrapping from 4 to 0, past disabled entries; from 0 with entry 1 disabled
        // the next stop is 3, since entry 2 is never enabled.
        case 1:
            do
            {
                menuIndex++;

                if (menuIndex == 5)
                {
                    menuIndex = 0;
                }
            }
            while (!menuEnabled[menuIndex]);
            break;
        // Answering yes to either prompt leaves play: the world is dropped, the menu is rebuilt
        // and the canvas returns to screen state 0.
        case 4:
        case 7:
            try
            {
                // Clearing the level and world before System.gc lets their memory be reclaimed
                // before the menu is built; a RuntimeException here, for example when world is
                // already null, is only printed.
                world.level = null;
                world = null;
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }

            System.gc();
            GameCanvas.clearEffects(null);
            this.midlet.menu = new GameMenu(this.midlet, true);
            this.midlet.gameCanvas.screenState = 0;
            this.midlet.menu.state = 2;
            this.midlet.menu.reloadSettings();

            // Prompt 4 opens the menu in its state 18 with pending text 81.
            if (state == 4)
            {
                GameCanvas.loadImage((byte) 2);
                this.midlet.menu.state = 18;
                GameMenu.pendingText = 81;
            }

            // This check runs after the state 4 branch, so when a score was just placed in the
            // table the menu opens in state 10 with the ticker running.
            if (highlightIndex != -1)
            {
                GameCanvas.loadImage((byte) 2);
                this.midlet.menu.state = 10;
                this.midlet.gameCanvas.ticker.paused = false;
            }

            this.midlet.gameCanvas.repaint();
            this.midlet.sound.playTrack((byte) 0);
            break;
        case 11:
            // Each press turns one closing page. Once the last page has been shown, the flow moves
            // to state 2 and goBack records the score.
            if (GameCanvas.lastPageShown)
            {
                state = 2;
                goBack();
            }
            else
            {
                GameCanvas.pageIndex++;
            }
            break;
        }
    }

    /**
     * Only the pause menu reacts. It steps backwards, wrapping from 0 to the last entry and
     * skipping disabled ones the same way selectNext does.
     */
    private final void selectPrevious()
    {
        switch (state)
        {
        default:
            return;
        case 1:
            do
            {
                menuIndex--;

                if (menuIndex < 0)
                {
                    menuIndex = menuEnabled.length - 1;
                }
            }
            while (!menuEnabled[menuIndex]);

            return;
        }
    }

    /**
     * Handles the back key and also finishes the score and level-complete screens, moving each to
     * its next state.
     */
    private final void goBack()
    {
        switch (state)
        {
        default:
            return;
        case 2:
            highlightIndex = -1;
            // Reloads the stored table each time, so the comparison is against saved values rather
            // than any copy left in memory.
            PMIDlet.scores = RecordStoreHelper.readInts(3, 5);

            // find the first high score beaten by the current score
            for (int i = 0; i < PMIDlet.scores.length; i++)
            {
                // The comparison is strict, so equalling a stored score does not place. For
                // example, with scores 500, 400, 300, 200, 100 a score of 350 gives highlightIndex
                // 2.
                if (score > PMIDlet.scores[i])
                {
                    highlightIndex = i;
                    break;
                }
            }

            if (highlightIndex != -1)
            {
                // Shifts lower entries down one slot, working from the bottom up so each is copied
                // before it is overwritten; the last entry drops off, and the example becomes 500,
                // 400, 350, 300, 200. The byte record of each slot moves with it, from record 3+i
                // to 4+i.
                for (int i = PMIDlet.scores.length - 1; i > highlightIndex; i--)
                {
                    PMIDlet.scores[i] = PMIDlet.scores[i - 1];
                    RecordStoreHelper.writeBytes((byte) (4 + i), RecordStoreHelper.readBytes(3 + i, 3));
                }

                PMIDlet.scores[highlightIndex] = score;
                RecordStoreHelper.writeInts((byte) 3, PMIDlet.scores);
            }

            // Goes through the state 7 branch of selectNext to leave play and open the menu, which
            // checks highlightIndex to choose its state.
            state = 7;
            selectNext();

            break;
        case 4:
        // Declining a prompt returns to the pause menu.
        case 7:
            state = 1;

            break;
        case 10:
            // Marks savedFlags[2] and persists the flags before deciding between the next level
            // and the ending.
            GameCanvas.clearEffects(null);
            PMIDlet.savedFlags[2] = true;
            RecordStoreHelper.writeBooleans((byte) 1, PMIDlet.savedFlags);

            // With levelCount 11, finishing levels 0 to 9 advances to the next level, and
            // finishing level 10 leads to the closing pages in state 11.
            if (levelIndex < levelCount - 1)
            {
                levelIndex++;
                byte[] levelBytes = { (byte) levelIndex };
                // The stored furthest level only ever rises, so replaying an earlier level does
                // not lower it.
                byte savedLevel = RecordStoreHelper.readBytes(2, 1)[0];

                if (levelBytes[0] > savedLevel)
                {
                    RecordStoreHelper.writeBytes((byte) 2, levelBytes);
                }

                loadStep = 0;
                needsInit = true;

                // Hit points are topped up to 3 if lower and kept if higher; lives carry over
                // unchanged.
                if (hitPoints < 3)
                {
                    hitPoints = 3;
                }

                state = 5;
            }
            else
            {
                GameCanvas.loadImage((byte) 2);
                GameCanvas.pageIndex = 0;
                state = 11;
                this.midlet.sound.playTrack((byte) 0);
            }
            break;
        }
    }

    private final void confirm()
    {
        switch (state)
        {
        default:
            return;
        case 1:
            switch (menuIndex)
            {
            // Resume: returns to play with the world unfrozen and the ticker timed and running.
            case 0:
                state = 6;
                frozen = false;
                this.midlet.gameCanvas.ticker.timed = true;
                this.midlet.gameCanvas.ticker.paused = false;

                break;
            // Flips savedFlags[0], persists all flags, then calls sound.play or stopIfActive to
            // match the new value.
            case 1:
                PMIDlet.savedFlags[0] = !PMIDlet.savedFlags[0];
                RecordStoreHelper.writeBooleans((byte) 1, PMIDlet.savedFlags);

                if (PMIDlet.savedFlags[0])
                {
                    this.midlet.sound.play((byte) 1, 0);
                }
                else
                {
                    this.midlet.sound.stopIfActive();
                }
                break;
            // Entries 3 and 4 open the yes/no prompts, states 7 and 4; selectNext carries out the
            // yes answer for both.
            case 3:
                state = 7;

                break;
            case 4:
                state = 4;

                break;
            case 2:
            }
            break;
        case 4:
        case 7:
        case 11:
            selectNext();
            break;
        // Leaves the level intro and starts play. setTime gets 0 and (levelIndex + 1) * 12 + 55,
        // which is 67 on the first level and 187 on level 10.
        case 13:
            state = 6;
            GameCanvas.clearEffects(null);
            this.midlet.gameCanvas.ticker.timed = true;
            this.midlet.gameCanvas.ticker.setTime(0, (levelIndex + 1) * 12 + 55);
            this.midlet.sound.play((byte) 1, 0);
            break;
        case 14:
            state = 5;
        }
    }

    public final void onKeyPressed(int key)
    {
        if (state == 6)
        {
            // While a message is open only KEY_NUM8 acts: it turns to the next page, or on the
            // last page closes the box and unfreezes play. Clearing heldKey stops the page-turn
            // press from also counting as a held key.
            if (messageShown)
            {
                if (key == Canvas.KEY_NUM8)
                {
                    if (!GameCanvas.lastPageShown)
                    {
                        GameCanvas.pageIndex++;
                        GameClock.heldKey = 0;
                    }
                    else
                    {
                        messageShown = false;
                        frozen = false;
                        message = null;
                    }
                }
            }
            else if ((key == -6) || (key == -7))
            {
                menuIndex = 0;
                state = 1;
                frozen = true;
                this.midlet.gameCanvas.ticker.paused = true;
                this.midlet.gameCanvas.ticker.timed = false;
                this.midlet.gameCanvas.repaint();
            }
            else if (key != Canvas.KEY_NUM0)
            {
                this.midlet.gameCanvas.ticker.paused = false;
                frozen = false;
                GameClock.heldKey = key;
            }

            return;
        }

        // Outside play, -6 goes back and -7 or 8 confirms, and the keypad switch is still checked
        // afterwards, so -7 and KEY_NUM5 both reach confirm.
        if (key == -6)
        {
            goBack();
        }
        else if ((key == -7) || (key == 8))
        {
            confirm();
        }

        switch (key)
        {
        case Canvas.KEY_NUM4:
            selectPrevious();
            break;
        case Canvas.KEY_NUM5:
            confirm();
            break;
        case Canvas.KEY_NUM6:
            selectNext();
            break;
        case Canvas.KEY_NUM8:
            ignoreInput();
            break;
        case Canvas.KEY_NUM2:
            ignoreAction();
            break;
        }

        this.midlet.gameCanvas.repaint();
    }

    public final void releaseKey(int key)
    {
        GameClock.heldKey = 0;

        // Player states 3 and 11 keep their current movement. In any other state movement stops,
        // and an attack in progress has its timer set to ActorWorld.attackEnds for the current
        // weapon.
        if ((world != null) && (world.state[world.playerIndex] != 3) && (world.state[world.playerIndex] != 11))
        {
            world.moveDir[world.playerIndex] = 0;

            if (world.inAttack[world.playerIndex])
            {
                world.actionTimer[world.playerIndex] = ActorWorld.attackEnds[weapon];
            }
        }

        pressLatched = false;
    }

    public final void onKeyAction(int key)
    {
        if (world != null)
        {
            byte pi = world.playerIndex;

            // In player state 3 every key is handled as a release.
            if (world.state[pi] == 3)
            {
                releaseKey(key);
            }
            else
            {
                switch (key)
                {
                // Keys 1/7 and 3/9 turn the player left or right; only with weapon 0 do they also
                // set move direction 5, the value KEY_NUM5 sets.
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM7:
                    world.facingLeft[pi] = true;

                    if (weapon == 0)
                    {
                        world.moveDir[pi] = 5;
                    }
                    break;
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM9:
                    world.facingLeft[pi] = false;

                    if (weapon == 0)
                    {
                        world.moveDir[pi] = 5;
                    }
                    break;
                // Clears the held key so this press is not reported as still held.
                case Canvas.KEY_NUM2:
                    world.moveDir[pi] = 1;
                    GameClock.heldKey = 0;
                    break;
                case Canvas.KEY_NUM5:
                    // Pressing KEY_NUM5 while another key is held first runs releaseKey for that
                    // key, ending its movement and attack.
                    if (GameClock.heldKey != Canvas.KEY_NUM5)
                    {
                        releaseKey(GameClock.heldKey);
                    }

                    world.moveDir[pi] = 5;
                    break;
                case Canvas.KEY_NUM4:
                    world.moveDir[pi] = 4;
                    break;
                case Canvas.KEY_NUM6:
                    world.moveDir[pi] = 3;
                    break;
                case Canvas.KEY_NUM8:
                    // KEY_NUM8 is ignored while the player is falling.
                    if (!world.falling[pi])
                    {
                        if (!pressLatched)
                        {
                            pressLatched = true;
                            lastTime = GameClock.frameCounter;
                        }

                        // Shifting by 2 then 7 is velX >> 9, which is zero only for 0 <= velX <
                        // 512, that is below 4.0 in the 7-bit fixed point. Any negative velX gives
                        // -1 or less, so state 12 is never entered while moving left.
                        if (world.velX[pi] >> 2 >> 7 == 0)
                        {
                            world.setState(pi, (byte) 12);
                        }
                    }
                    break;
                }
            }
        }
    }

    // Positions are fixed point with 7 fractional bits.
    private final void updateCamera(boolean instant)
    {
        // Aims the camera at player 0, offset by facing, speed, vertical look and partner
        // position, clamps it to the level, then moves it there at once or part of the way. The
        // result is left in cameraX/cameraY in fixed point and scrollX/scrollY in pixels.
        centered = true;

        int windowWidth = 240;
        int windowHeight = 320;
        // 240 * 64 equals 120 << 7, half the screen width in fixed point, and 320 * 64 equals 160
        // << 7, so subtracting these below puts the player at the screen centre.
        int anchorOffsetX = windowWidth * 64;
        int anchorOffsetY = windowHeight * 64;
        int targetX = world.posX[0];
        int targetY = world.posY[0];
        // Velocity is multiplied by 6, or by 3 when world.flagH is set, so the view leads further
        // ahead when moving faster.
        int lookAhead = 6;

        if (world.flagH)
        {
            lookAhead = 3;
        }

        // 8192 is 64 pixels ahead in the facing direction.
        int runDistance = 8192;

        if (world.facingLeft[0])
        {
            runDistance = -runDistance;
        }

        targetX += runDistance + world.velX[0] * lookAhead;
        // Subtracting peekY, 10240 (80 pixels), shows more above the player. Holding KEY_NUM8 for
        // more than 15 frames flips it to show more below. While falling the target moves with
        // four times the vertical speed, and while sliding it moves down by eight times the
        // horizontal speed.
        int peekY = 10240;

        if ((GameClock.heldKey == Canvas.KEY_NUM8) && (GameClock.frameCounter - lastTime > 15L))
        {
            peekY = -peekY;
        }
        else if (world.falling[0])
        {
            peekY = -(world.velY[0] << 2);
        }
        else if (sliding)
        {
            peekY = -Math.abs(world.velX[0] << 3);
        }

        targetX -= anchorOffsetX;
        targetY = targetY - anchorOffsetY - peekY;

        // On partner levels the target is pulled towards the partner by a sixth of the horizontal
        // gap and a quarter of the vertical gap; e.g. a 600-unit horizontal gap shifts it 100.
        if (Level.partnerLevels[levelIndex])
        {
            if (world.alive[ActorWorld.partnerIndex])
            {
                int pdx = world.posX[world.playerIndex] - world.posX[ActorWorld.partnerIndex];
                int pdy = world.posY[world.playerIndex] - world.posY[ActorWorld.partnerIndex];

                targetX -= pdx / 6;
                targetY -= pdy >> 2;
            }
        }

        // Subtraction binds before the shift, so this is (pixelWidth - 240) << 7, the rightmost
        // camera x. minY lets the view rise 33 pixels above the level top, but only on
        // altBackground levels.
        int maxX = Level.pixelWidth - windowWidth << 7;
        int minY = -33 << 7;
        int maxY = Level.pixelHeight - windowHeight << 7;

        if (targetX < 0)
        {
            targetX = 0;
        }
        else if (targetX > maxX)
        {
            targetX = maxX;
        }

        if (Level.altBackground && (targetY < minY))
        {
            targetY = minY;
        }

        if (targetY > maxY)
        {
            targetY = maxY;
        }

        // Instant mode snaps the camera and is used when loading ends. Otherwise each call covers
        // a twelfth of the horizontal gap and a seventh of the vertical gap, or a fourteenth while
        // sliding; e.g. a 1200-unit horizontal gap closes by 100.
        if (instant)
        {
            cameraX = targetX;
            cameraY = targetY;
        }
        else
        {
            int divisor = 7;

            if (sliding)
            {
                divisor <<= 1;
            }

            cameraX += (targetX - cameraX) / 12;
            cameraY += (targetY - cameraY) / divisor;
        }

        scrollX = cameraX >> 7;
        scrollY = cameraY >> 7;
    }

    /**
     * Opens a paged message box, freezing play until onKeyPressed closes it. The box is sized in
     * whole tiles, placed away from the player and set to unroll from one tile wide.
     */
    public final void showMessage(byte[] text)
    {
        messageShown = true;
        frozen = true;
        GameCanvas.pageIndex = 0;

        int maxWidth = 200;
        int maxHeight = 3 * GameCanvas.smallFont.frameHeight + 40 + 5;
        int cursor = 0;

        boxWidth = 0;

        // round the box size up to whole tiles
        do
        {
            cursor++;
            boxWidth += tileSet.frameWidth;
        }
        while (boxWidth < maxWidth);

        // cursor counts whole tiles; with 8-pixel tiles, 200 needs exactly 25, giving maxCols 24.
        // The loop below rounds the height the same way, using three small-font lines plus 45
        // pixels.
        boxWidth = cursor * tileSet.frameWidth;
        maxCols = cursor - 1;
        cursor = 0;
        boxHeight = 0;

        do
        {
            cursor++;
            boxHeight += tileSet.frameHeight;
        }
        while (boxHeight < maxHeight);

        boxHeight = cursor * tileSet.frameHeight;
        visibleRows = cursor - 1;
        // Subtraction binds before the shift, giving (240 - boxWidth) >> 1, which centres the box
        // horizontally.
        textX = 240 - boxWidth >> 1;
        textY = 26;

        // 20480 is 160 pixels. When the player sits in the top half of the view, the box moves to
        // the bottom, 26 pixels from the lower edge.
        if (world.posY[world.playerIndex] - cameraY < 20480)
        {
            textY = 320 - boxHeight - textY;
        }

        visibleCols = 0;
        // From here on boxWidth and boxHeight are the offsets of the last column and row, where
        // the right and bottom edge tiles go.
        boxWidth -= tileSet.frameWidth;
        boxHeight -= tileSet.frameHeight;
        filledWidth = tileSet.frameWidth;
        this.message = text;
    }

    /**
     * Widens the box by one tile per call until it reaches maxCols, fills and frames it, and draws
     * the current page of text.
     */
    public final void drawMessageBox(Graphics graphics)
    {
        if (visibleCols < maxCols)
        {
            visibleCols++;
        }

        filledWidth = visibleCols * tileSet.frameWidth;

        if (drawEnabled)
        {
            // The interior colour depends on backdropId, and values not listed keep the colour
            // already set. For 101, each frame picks one of two colours at random; the unsigned
            // shift keeps the value non-negative before % 2. With drawEnabled off the fill uses
            // colour 0.
            switch (backdropId)
            {
            case 0:
                graphics.setColor(0);

                break;
            case 7:
                graphics.setColor(85);

                break;
            case 5:
                graphics.setColor(6684672);

                break;
            case 100:
                graphics.setColor(13056);

                break;
            case 101:
                if ((PMIDlet.random.nextInt() >>> 1) % 2 == 0)
                {
                    graphics.setColor(6684672);
                }
                else
                {
                    graphics.setColor(1114112);
                }
                break;
            }
        }
        else
        {
            graphics.setColor(0);
        }

        graphics.fillRect(textX + tileSet.frameWidth, textY + tileSet.frameHeight, filledWidth - tileSet.frameWidth, boxHeight - tileSet.frameHeight);
        // Registers the box interior as touch zone 6, sized to the current unrolled width.
        GameCanvas.touchActive[6] = true;
        GameCanvas.touchZones[6][0] = (textX + tileSet.frameWidth);
        GameCanvas.touchZones[6][1] = (textY + tileSet.frameHeight);
        GameCanvas.touchZones[6][2] = (textX + filledWidth);
        GameCanvas.touchZones[6][3] = (textY + boxHeight);
        tileSet.drawFrame(graphics, 0, textX, textY, 0, (byte) 0);
        tileSet.drawFrame(graphics, 2, textX + filledWidth, textY, 0, (byte) 0);
        tileSet.drawFrame(graphics, 5, textX, textY + boxHeight, 0, (byte) 0);
        tileSet.drawFrame(graphics, 7, textX + filledWidth, textY + boxHeight, 0, (byte) 0);

        for (int u = 1; u < visibleCols; u++)
        {
            tileSet.drawFrame(graphics, 1, textX + u * tileSet.frameWidth, textY, 0, (byte) 0);
            tileSet.drawFrame(graphics, 6, textX + u * tileSet.frameWidth, textY + boxHeight, 0, (byte) 0);
        }

        for (int v = 1; v < visibleRows; v++)
        {
            tileSet.drawFrame(graphics, 3, textX, textY + v * tileSet.frameHeight, 0, (byte) 0);
            tileSet.drawFrame(graphics, 4, textX + filledWidth, textY + v * tileSet.frameHeight, 0, (byte) 0);
        }

        // The text area starts one pixel inside the border and shrinks with the box. The returned
        // flag becomes lastPageShown, which onKeyPressed uses to choose between turning the page
        // and closing the box.
        GameCanvas.lastPageShown = GameCanvas.drawPagedText(graphics, message, textX + tileSet.frameWidth + 1, textY + tileSet.frameHeight + (GameCanvas.smallFont.frameHeight >> 1) - 1, filledWidth - tileSet.frameWidth - 2, boxHeight - tileSet.frameHeight, 9, (byte) 0, GameCanvas.smallFont, false);

        if (!GameCanvas.lastPageShown)
        {
            // bouncing "more text" marker in the bottom-right corner
            int markerX = textX + filledWidth - tileSet.frameWidth;
            // The marker shifts down 0, 1 or 2 pixels, changing every 4 frames.
            int markerY = textY + boxHeight - tileSet.frameHeight + (int) ((GameClock.frameCounter >> 2) % 3L);

            GameCanvas.smallFont.drawFrame(graphics, 61, markerX, markerY, 0, (byte) 0);
        }
    }

    public final void renderState(Graphics graphics)
    {
        switch (state)
        {
        default:
            return;
        case 5:
            drawLoading(graphics);
            break;
        case 11:
            GameCanvas.drawBackground(graphics);
            GameCanvas.lastPageShown = GameCanvas.drawPanel(graphics, PMIDlet.textData.getText((byte) 68));
            GameCanvas.drawSoftKeys(graphics, null, okText);

            break;
        case 6:
            // Play advances the world and eases the camera only while not frozen, then falls
            // through to the drawing shared with the menu and prompt states.
            if (!frozen)
            {
                world.updateAll();
                updateCamera(false);
            }
        case 1:
        case 2:
        case 4:
        case 7:
        case 10:
        case 14:
            graphics.translate(0, 0);
            graphics.setClip(0, 0, 240, 320);

            try
            {
                if (fadeLevel != 90)
                {
                    world.level.drawLevel(graphics);
                }
                else
                {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                }

                // A RuntimeException while drawing the world is printed, and the HUD and menus
                // below still draw.
                world.render(graphics);

                if (fadeLevel != 90)
                {
                    world.level.drawSpawns(graphics);
                }
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }

            graphics.translate(0, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(2966390);
            graphics.fillRect(0, 0, 240, 0);
            graphics.fillRect(0, 320, 240, 320);
            drawMenu(graphics);
            break;
        case 13:
            byte[] labelText = { 100 };

            GameCanvas.drawBackground(graphics);

            // titlePending makes the title effect be added once per intro rather than on every
            // frame. Its text is text 78, the byte 100 and the level number counted from 1.
            if (GameCanvas.titlePending)
            {
                GameCanvas.titlePending = false;
                GameCanvas.clearEffects(null);
                GameCanvas.addEffect(120, -50, 120, 31, -1, GameCanvas.concatBytes(GameCanvas.concatBytes(PMIDlet.textData.texts[78], labelText, false), GameCanvas.toDigits(levelIndex + 1, 1), false), 14540253, (byte) 16, 18);
            }

            int titleWidth = 225;
            int titleX = 240 - titleWidth >> 1;
            int titleY = 120;

            // Draws description text 88 + levelIndex wrapped in a 225-pixel column starting at x
            // 7, since (240 - 225) >> 1 = 7.
            GameCanvas.drawWrapped(graphics, PMIDlet.textData.texts[(88 + levelIndex)], titleX, titleY, titleWidth, 320, GameCanvas.smallFont.frameHeight >> 1, (byte) 16, GameCanvas.largeFont);
            GameCanvas.drawHelp(graphics);
        }
    }

    /**
     * Does one load stage per call, keyed on loadStep, so the progress bar can be redrawn between
     * heavy steps. The stages are: clear effects and pick the weapon, create the world, create the
     * level, parse the level file, set up the level, reset the actors and load the background. The
     * call at loadStep 7 finishes loading and switches to the intro.
     */
    private final void drawLoading(Graphics graphics)
    {
        boolean hasError = false;
        int offsetY = 6;

        if (loadStep < 1)
        {
            GameCanvas.clearEffects(null);

            if (needsInit)
            {
                // needsInit is set by resetGame and on level advance, so on those paths the weapon
                // comes from Level.startWeapons for this level.
                weapon = Level.startWeapons[levelIndex];
            }

            fadeLevel = 0;
            this.midlet.gameCanvas.ticker.timed = false;
            System.out.println("empieza precarga");
            GameCanvas.loadImage((byte) -1);
        }
        else if (loadStep < 2)
        {
            try
            {
                // The world and level are created only when absent, so a reload reuses existing
                // objects.
                if (world == null)
                {
                    world = new ActorWorld(this.midlet);
                }
            }
            catch (RuntimeException e)
            {
                hasError = true;
                System.out.println("error instanciando actores");
                e.printStackTrace();
            }
        }
        else if (loadStep < 3)
        {
            try
            {
                if (world.level == null)
                {
                    world.level = new Level(this.midlet);
                }
            }
            catch (RuntimeException e)
            {
                hasError = true;
                System.out.println("*************");
                System.out.println("error instanciando fondo");
                e.printStackTrace();
            }
        }
        else if (loadStep < 4)
        {
            try
            {
                // Level text 0 comes from the file /brirolio/dat/L<levelIndex>.niv.
                EntryTable pieceNames = new EntryTable("/brirolio/dat/L" + levelIndex + ".niv", true);
                String text = new String(pieceNames.getText((byte) 0));
                // Each character becomes its own String, so loadLevel receives one entry per
                // character of the text.
                String[] textLines = new String[text.length()];

                for (int i = 0; i < textLines.length; i++)
                {
                    textLines[i] = text.substring(i, i + 1);
                }

                world.level.loadLevel(textLines);
            }
            catch (RuntimeException e)
            {
                // A failed stage only sets hasError and logs the error; loading still moves on to
                // the next stage.
                hasError = true;
                System.out.println("error creaescenario mapa " + levelIndex);
                e.printStackTrace();
            }

            System.gc();
        }
        else if (loadStep < 5)
        {
            try
            {
                world.level.setupLevel(levelIndex);
            }
            catch (RuntimeException e)
            {
                hasError = true;
                System.out.println("error inicia fondo");
                e.printStackTrace();
            }
        }
        else if (loadStep < 6)
        {
            try
            {
                world.resetWorld(levelIndex);
            }
            catch (RuntimeException e)
            {
                hasError = true;
                System.out.println("error iniciactores");
                e.printStackTrace();
            }
        }
        else if (loadStep < 7)
        {
            try
            {
                world.level.loadBackground(levelIndex);
            }
            catch (RuntimeException e)
            {
                hasError = true;
                System.out.println("error cargabackground");
                e.printStackTrace();
            }
        }
        else
        {
            // Starts the ticker, sets titlePending for the intro effect and enters state 13 so the
            // next paint shows the intro. The camera snaps to the player so play does not begin
            // with a pan.
            System.out.println("se acabo precarga");
            this.midlet.gameCanvas.ticker.paused = false;
            GameCanvas.titlePending = true;
            GameCanvas.loadImage((byte) 2);
            needsInit = false;
            state = 13;
            updateCamera(true);
        }

        // Every call while loadStep is below 10 counts the step, redraws the panel and unfreezes
        // the world. hasError switches the panel to a second colour.
        if (loadStep < 10)
        {
            loadStep++;
            System.gc();
            GameCanvas.drawBackground(graphics);
            graphics.setColor(6052521);

            if (hasError)
            {
                graphics.setColor(16711680);
            }

            graphics.fillRect(20, 134, 200, 53);
            graphics.setColor(0);
            graphics.drawRect(20, 134, 200, 53);
            int barPad = 8;
            int barStep = 595;
            // The fill width is (loadStep * 595) >> 5, measured after the increment. The first
            // step shows 18 pixels, and the last drawn before the intro, step 8, shows 148 of the
            // 186-pixel track.
            int barFill = barStep * loadStep;
            // Centres the label plus the 8-pixel bar vertically within the 53-pixel panel.
            int labelY = 134 + (53 - (GameCanvas.smallFont.frameHeight + barPad + offsetY) >> 1) + offsetY + GameCanvas.smallFont.frameHeight;
            GameCanvas.drawText(graphics, PMIDlet.textData.texts[39], 120, labelY - offsetY, (byte) 18, GameCanvas.smallFont);
            graphics.setColor(10066329);
            graphics.fillRect(27, labelY, 186, barPad);
            graphics.setColor(16777215);
            graphics.fillRect(27, labelY, barFill >> 5, barPad);
            this.midlet.gameCanvas.ticker.paused = false;
            frozen = false;
        }

        if (this.midlet.gameCanvas.ticker.paused)
        {
            this.midlet.gameCanvas.repaint();
        }
    }

    /**
     * Draws the overlay for the current state over the level: the pause menu, the prompts, the
     * score and level-complete titles, and the play HUD, which state 10 shares through
     * fall-through.
     */
    private final void drawMenu(Graphics graphics)
    {
        byte[] yesText = PMIDlet.textData.texts[14];
        byte[] noText = PMIDlet.textData.texts[15];

        graphics.setClip(0, 0, 240, 320);
        needsFlush = false;

        switch (state)
        {
        default:
            return;
        case 1:
            // Labels are refreshed from savedFlags on every draw, so a toggle made in confirm
            // appears on the next frame.
            menuLabels[1] = PMIDlet.textData.getText(PMIDlet.savedFlags[0] ? (byte) 4 : (byte) 5);
            menuLabels[2] = PMIDlet.textData.getText(PMIDlet.savedFlags[1] ? (byte) 6 : (byte) 7);
            byte[] emptyRow = new byte[0];
            GameCanvas.drawText(graphics, GameCanvas.concatBytes(menuLabels[menuIndex], emptyRow, true), 120, 213, (byte) 17, GameCanvas.smallFont);
            GameCanvas.drawText(graphics, PMIDlet.textData.getText((byte) 11), 120, 160, (byte) 17, GameCanvas.largeFont);
            GameCanvas.drawSoftKeys(graphics, null, yesText);
            break;
        case 7:
            GameCanvas.drawText(graphics, PMIDlet.textData.texts[38], 120, 160, (byte) 17, GameCanvas.smallFont);
            GameCanvas.drawSoftKeys(graphics, noText, yesText);
            break;
        case 4:
            GameCanvas.drawText(graphics, PMIDlet.textData.texts[13], 120, 160, (byte) 17, GameCanvas.smallFont);
            GameCanvas.drawSoftKeys(graphics, noText, yesText);
            break;
        case 2:
            // titlePending lets the title effect be added only once for this screen.
            if (GameCanvas.titlePending)
            {
                GameCanvas.titlePending = false;
                GameCanvas.clearEffects(null);
                GameCanvas.addEffect(120, -50, 120, 160, -1, PMIDlet.textData.getText((byte) 12), 0, (byte) 17, 0);
            }

            GameCanvas.drawSoftKeys(graphics, yesText, null);
            break;
        case 14:
            GameCanvas.drawHelp(graphics);
            break;
        case 10:
            if (GameCanvas.titlePending)
            {
                GameCanvas.titlePending = false;
                GameCanvas.clearEffects(null);
                GameCanvas.addEffect(120, -50, 120, 120, -1, PMIDlet.textData.getText((byte) 42), 0, (byte) 18, 0);
                GameCanvas.addEffect(120, -50, 120, 126, -1, PMIDlet.textData.getText((byte) 44), 0, (byte) 16, 0);
            }

            GameCanvas.drawSoftKeys(graphics, yesText, null);
            // the level-complete screen also shows the in-game HUD
        case 6:
            int iconY = 20;
            int iconX = 7;

            // Frame 0 is the lives icon; the count is drawn just right of its width.
            world.level.obstacleSprite.drawFrame(graphics, 0, iconX, iconY, 0, (byte) 1);

            GameCanvas.drawText(graphics, GameCanvas.toDigits(lives, 1), iconX + world.level.obstacleSprite.frameWidths[0] + 2, iconY, (byte) 1, GameCanvas.smallFont);
            iconY += 20;

            // Draws frame 6 once per hit point, each one one pixel closer than its full width, so
            // they overlap slightly.
            for (int i = 0; i < hitPoints; i++)
            {
                world.level.obstacleSprite.drawFrame(graphics, 6, iconX, iconY, 0, (byte) 0);

                iconX += -1 + world.level.obstacleSprite.frameWidths[6];
            }

            // let the shown score count up towards the real one
            int scoreDelta = score - displayedScore;

            // A gap of 1 to 5 closes by one per frame and a larger gap by five, so the shown score
            // never passes the real one; a gap of 12 leaves 7, 2, 1 and 0 over four frames. A
            // score below displayedScore is never followed down.
            if (scoreDelta > 0)
            {
                if (scoreDelta < 6)
                {
                    displayedScore += 1;
                }
                else
                {
                    displayedScore += 5;
                }
            }

            GameCanvas.drawText(graphics, GameCanvas.toDigits(displayedScore, 5), 120, 16, (byte) 17, GameCanvas.smallFont);

            // In play, an open message box replaces the pointer soft-key label.
            if (messageShown)
            {
                drawMessageBox(graphics);
            }
            else if ((GameCanvas.pointerSupported) && (state == 6))
            {
                GameCanvas.drawSoftKeys(graphics, PMIDlet.textData.getText((byte) 11), null);
            }
            break;
        }
    }

    private final void ignoreInput()
    {
        switch (state)
        {
        }
    }

    private final void ignoreAction()
    {
        switch (state)
        {
        }
    }
}
