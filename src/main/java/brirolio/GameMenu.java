/*
 * Runs the game's front-end menus as a state machine keyed on the byte field state. handleKey
 * turns each key into advance, retreat, increaseValue, decreaseValue, confirm or activate, each of
 * which switches on state, and then asks the canvas to repaint; paint then draws the screen for
 * the state that results. The constructor fills the shared static label and enable tables for the
 * ten main-menu items. reloadSettings pulls the saved flags and the highest unlocked level from
 * the record store, and confirm calls it when leaving level select. Screens share static flags in
 * GameCanvas such as titlePending: an action that opens a screen sets it, and the next paint
 * clears it after launching the title effect. States 17, 18 and 19 last a single paint, which
 * records the one entered in PMIDlet.promoId and moves to the carousel state 20; confirm there
 * uses that id to leave by the matching path.
 */
package brirolio;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one menu session: the current screen, the choices made on each screen and the carousel
 * scroll, plus static tables that other classes share.
 */
class GameMenu {

    private final PMIDlet midlet;
    /**
     * Single glyph codes 60 and 61, the same values the name-entry screen writes into its cursor
     * marks.
     */
    public static final byte[] lessGlyph = {0x3c};
    public static final byte[] equalsGlyph = {0x3d};
    /**
     * Lines of the scrolling credits; built only when menu item 7 is activated, and set back to
     * null when retreat leaves that screen.
     */
    private byte[][] creditLines = null;
    /**
     * Five digit glyphs per high-score row; activate fills one row per saved score, so the score
     * table must not have more than five entries.
     */
    private byte[][] scoreDigits = new byte[5][5];
    /**
     * Selected main-menu item, 0 to 9; advance and retreat move it only onto items whose
     * itemEnabled flag is set.
     */
    public int menuIndex = 1;
    /**
     * Static and indexed by menu item, so every instance shares these tables and each constructor
     * call rewrites them.
     */
    private static byte[][] itemLabels = new byte[10][];
    public static boolean[] itemEnabled = new boolean[10];
    /**
     * Current screen: 0 intro, 1 help splash, 2 main menu, 3 paged text, 4 key list, 5 scrolling
     * credits, 6 high scores, 10 name entry, 11 a prompt with two soft keys, 12 a single panel, 14
     * level select, 16 difficulty, 17 to 19 carousel entry, 20 thumbnail carousel.
     */
    public byte state;
    /**
     * Difficulty step from 0 to 3, clamped by increaseValue and decreaseValue.
     */
    public byte difficulty = 1;
    /**
     * Level chosen on the level-select screen, from 0 up to maxProgress; copied into
     * GameController.levelIndex when play starts.
     */
    public byte progress = 0;
    /**
     * Name-entry column, from 0 to 2.
     */
    private byte cursorCol = 0;
    /**
     * Three glyph indices for the name being entered, each cycled through 0 to 35.
     */
    private byte[] nameLetters = {10, 10, 10};
    public int tick = 0;
    public int offsetY = -32;
    public boolean active = true;
    public boolean resumed = false;
    public static int sound = 0;
    public static int lastKey = 0;
    public static int lastTouch = 0;
    private int pressed = 0;
    public int selected = 0;
    /**
     * Credits scroll offset in pixels; set to 53 on entry and raised by 2 at each paint.
     */
    private int drawOffset = 0;
    /**
     * Highest level that may be chosen, read from record 2 only when saved flag 2 is set; stays 0
     * otherwise.
     */
    private byte maxProgress = 0;
    /**
     * Carousel scroll in pixels; paint wraps it into the range from 0 up to half the strip width.
     */
    private int scrollPos = 0;
    /**
     * Strip slot whose centre lies on the screen's middle column, found at each carousel paint; -1
     * until the first one.
     */
    public int centerIndex = -1;
    /**
     * Strip slot the carousel eases toward; the value -1000 means no target, and the strip then
     * drifts freely.
     */
    public int targetIndex = -1000;
    /**
     * Text id for the carousel's left soft key: 15 when entered from the menu, 0x51 when entered
     * from state 11.
     */
    public static byte pendingText = 15;
    private static Image logoImage = null;
    public Image[] thumbs;

    /**
     * Loads image set 1 when reopened from a pause and set 0 otherwise, then the logo and the
     * three carousel thumbnails, and fills the menu tables. A failed image load is only printed.
     * Items 0 and 6 start disabled, item 2 needs a portal URL and item 5 needs sound to be ready.
     */
    GameMenu(PMIDlet parent, boolean fromPause) {
        resumed = fromPause;
        if (resumed) {
            GameCanvas.loadImage((byte)1);
        } else {
            GameCanvas.loadImage((byte)0);
        }
        try {
            logoImage = Image.createImage("/brirolio/png/log_" + "lor" + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            thumbs = new Image[3];
            // Carousel paint sizes every slot from thumbs[1].
            thumbs[0] = Image.createImage("/brirolio/png/th0.png");
            thumbs[1] = Image.createImage("/brirolio/png/th1.png");
            thumbs[2] = Image.createImage("/brirolio/png/th2.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        midlet = parent;
        itemLabels[0] = PMIDlet.textData.getText((byte)0x00);
        itemEnabled[0] = false;
        itemLabels[1] = PMIDlet.textData.getText((byte)0x01);
        itemEnabled[1] = true;
        itemLabels[2] = PMIDlet.textData.getText((byte)0x50);
        itemEnabled[2] = PMIDlet.portalUrl != null;
        itemLabels[3] = PMIDlet.textData.getText((byte)0x02);
        itemEnabled[3] = true;
        itemLabels[4] = PMIDlet.textData.getText((byte)0x03);
        itemEnabled[4] = true;
        itemLabels[5] = PMIDlet.textData.getText((byte)0x05);
        itemEnabled[5] = PMIDlet.soundReady;
        itemLabels[6] = PMIDlet.textData.getText((byte)0x07);
        itemEnabled[6] = false;
        itemLabels[7] = PMIDlet.textData.getText((byte)0x08);
        itemEnabled[7] = true;
        itemLabels[9] = PMIDlet.textData.getText((byte)0x09);
        itemEnabled[9] = true;
        itemLabels[8] = PMIDlet.textData.getText((byte)0x0a);
        itemEnabled[8] = true;
    }

    /**
     * Reloads the saved flags from record 1 and, when flag 2 is set, reads the highest unlocked
     * level from record 2 and selects it as progress. Item 0 is disabled just before the test, so
     * menuIndex ends at 1.
     */
    public final void reloadSettings() {
        PMIDlet.savedFlags = RecordStoreHelper.readBooleans(1, PMIDlet.savedFlags.length);
        itemEnabled[0] = false;
        if (PMIDlet.savedFlags[2]) {
            maxProgress = RecordStoreHelper.readBytes(2, 1)[0];
            progress = maxProgress;
        }
        if (itemEnabled[0]) {
            menuIndex = 0;
        } else {
            menuIndex = 1;
        }
        midlet.gameCanvas.ticker.paused = false;
    }

    /**
     * Routes a key by state and repaints afterwards. States 0 and 1 react only to key 5, codes 8
     * and -5 or the fire action. Every other state maps -7 and 5/fire to activate, -6 to confirm,
     * right/6 to advance, left/4 to retreat, up/2 to increaseValue and down/8 to decreaseValue;
     * the first test that matches wins.
     */
    public final void handleKey(int keyCode) {
        switch (state) {
            case 0:
                if (Canvas.KEY_NUM5 != keyCode && 8 != keyCode && -5 != keyCode && Canvas.FIRE != midlet.gameCanvas.mapKeyCode(keyCode)) {
                    break;
                }
                // Leaving the intro loads image set 1 and restarts the ticker with period 100.
                GameCanvas.loadImage((byte)1);
                state = 1;
                midlet.gameCanvas.ticker.paused = false;
                midlet.gameCanvas.ticker.period = 100;
                break;
            case 1:
                if (Canvas.KEY_NUM5 != keyCode && 8 != keyCode && -5 != keyCode && Canvas.FIRE != midlet.gameCanvas.mapKeyCode(keyCode)) {
                    break;
                }
                midlet.gameCanvas.ticker.paused = false;
                midlet.gameCanvas.ticker.period = 100;
                state = 2;
                // Sound 0 plays as the main menu opens from the help splash.
                midlet.sound.play((byte)0, 0);
                break;
            default:
                if (keyCode == -7) {
                    activate();
                    break;
                }
                if (Canvas.RIGHT != midlet.gameCanvas.mapKeyCode(keyCode) && Canvas.KEY_NUM6 != keyCode) {
                    if (keyCode == -6) {
                        confirm();
                        break;
                    }
                    if (Canvas.LEFT != midlet.gameCanvas.mapKeyCode(keyCode) && Canvas.KEY_NUM4 != keyCode) {
                        if (Canvas.KEY_NUM5 != keyCode && Canvas.FIRE != midlet.gameCanvas.mapKeyCode(keyCode)) {
                            if (Canvas.KEY_NUM2 != keyCode && Canvas.UP != midlet.gameCanvas.mapKeyCode(keyCode)) {
                                if (Canvas.DOWN != midlet.gameCanvas.mapKeyCode(keyCode) && Canvas.KEY_NUM8 != keyCode) {
                                    break;
                                }
                                decreaseValue();
                                break;
                            }
                            increaseValue();
                            break;
                        }
                        activate();
                        break;
                    }
                    retreat();
                    break;
                }
                advance();
                break;
        }
        midlet.gameCanvas.repaint();
    }

    /**
     * Picks the label that shows a toggle's current value: ctx true gives text 4 or 5 for the
     * item-5 flag, false gives 6 or 7 for the item-6 flag, taking the first of each pair when the
     * flag is set.
     */
    private final byte[] textFor(boolean flag, boolean ctx) {
        if (ctx) {
            return PMIDlet.textData.getText(flag ? (byte)0x04 : (byte)0x05);
        }
        return PMIDlet.textData.getText(flag ? (byte)0x06 : (byte)0x07);
    }

    /**
     * Moves forward on the current screen; what forward means depends on state.
     */
    private final void advance() {
        switch (state) {
            case 2:
                // Steps to the next enabled item, wrapping from 9 to 0. Example: from item 4, with
                // items 5 and 6 disabled, it lands on 7. The constructor enables items 1, 3, 4, 7,
                // 8 and 9, so the search stops within one lap.
                do {
                    ++menuIndex;
                    if (menuIndex == itemEnabled.length) {
                        menuIndex = 0;
                    }
                } while (!itemEnabled[menuIndex]);
                break;
            case 3:
                // paint sets lastPageShown from drawPanel, so the last page is only known once it
                // has been drawn; forward from it returns to the menu.
                if (false == GameCanvas.lastPageShown) {
                    ++GameCanvas.pageIndex;
                } else {
                    state = 2;
                    GameCanvas.loadImage((byte)1);
                }
                break;
            case 10:
                if (cursorCol < 2) {
                    ++cursorCol;
                }
                break;
            case 11:
                // Moving on from state 11 opens the carousel through state 18 with soft-key text
                // 0x51; confirm there then ends in midlet.quit.
                pendingText = 0x51;
                state = 18;
                break;
            case 14:
                if (progress < maxProgress) {
                    ++progress;
                }
                break;
            case 16:
                increaseValue();
                break;
            case 18:
            case 19:
            case 17:
                try {
                    // The same track call that item 5 makes when the sound flag is switched off;
                    // an exception from it is printed, and the portal still opens.
                    midlet.sound.playTrack((byte)100);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
                midlet.openPortal();
                break;
            case 20:
                // Sets a target one slot right of the centred thumbnail, which switches paint from
                // drifting to easing.
                targetIndex = centerIndex + 1;
                break;
        }
    }

    /**
     * Moves back on the current screen; from most secondary screens it returns to the main menu
     * with image set 1.
     */
    private final void retreat() {
        switch (state) {
            case 2:
                // Same search as advance in reverse, wrapping from 0 to 9.
                do {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = itemEnabled.length - 1;
                    }
                } while (!itemEnabled[menuIndex]);
                break;
            case 3:
                GameCanvas.lastPageShown = false;
                // Going back from the first page leaves the text screen.
                if (GameCanvas.pageIndex > 0) {
                    --GameCanvas.pageIndex;
                } else {
                    GameCanvas.pageIndex = 0;
                    state = 2;
                    GameCanvas.loadImage((byte)1);
                }
                break;
            case 4:
            case 11:
            case 17:
                state = 2;
                GameCanvas.loadImage((byte)1);
                break;
            case 6:
                // State 6 falls through into the exit of state 5: the high-score screen also drops
                // its effects and the highlighted row, and resets the selection to item 1, before
                // the shared return to the menu.
                GameCanvas.clearEffects(null);
                GameController.highlightIndex = -1;
                menuIndex = 1;
            case 5:
                creditLines = null;
                state = 2;
                midlet.gameCanvas.ticker.period = 100;
                // Leaving credits or high scores restarts track 0 and ticker period 100.
                midlet.sound.playTrack((byte)0);
                GameCanvas.loadImage((byte)1);
                break;
            case 10:
                if (cursorCol > 0) {
                    --cursorCol;
                }
                break;
            case 14:
                if (progress > 0) {
                    --progress;
                }
                break;
            case 16:
                decreaseValue();
                break;
            case 18:
                // From state 18, going back quits the application.
                midlet.quit();
                break;
            case 20:
                targetIndex = centerIndex - 1;
                break;
        }
    }

    /**
     * Up action: cycles the letter under the cursor during name entry, wrapping from 35 to 0, or
     * raises the difficulty up to 3.
     */
    private final void increaseValue() {
        switch (state) {
            case 10:
                nameLetters[cursorCol] = (byte)(nameLetters[cursorCol] + 1);
                if (nameLetters[cursorCol] > 35) {
                    nameLetters[cursorCol] = 0;
                }
                break;
            case 16:
                if (difficulty < 3) {
                    ++difficulty;
                }
                break;
        }
    }

    /**
     * Down action, the inverse of increaseValue: letters wrap from 0 to 35, and difficulty stops
     * at 0.
     */
    private final void decreaseValue() {
        switch (state) {
            case 10:
                nameLetters[cursorCol] = (byte)(nameLetters[cursorCol] - 1);
                if (nameLetters[cursorCol] < 0) {
                    nameLetters[cursorCol] = 35;
                }
                break;
            case 16:
                if (difficulty > 0) {
                    --difficulty;
                }
                break;
        }
    }

    /**
     * Handles key -6. Text screens reuse retreat, level select returns to the menu, name entry
     * saves the name, and the carousel leaves by the path that matches how it was entered.
     */
    private final void confirm() {
        switch (state) {
            case 14:
                // reloadSettings also resets progress to the stored maximum and the selection to
                // item 1.
                GameCanvas.clearEffects(null);
                state = 2;
                reloadSettings();
                GameCanvas.loadImage((byte)1);
                GameCanvas.titlePending = true;
                break;
            case 18:
                midlet.quit();
                break;
            case 19:
                GameCanvas.loadImage((byte)1);
                state = 1;
                // From state 19, the help splash of state 1 is shown again with the ticker
                // running.
                midlet.gameCanvas.ticker.paused = false;
                midlet.gameCanvas.ticker.period = 100;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 11:
            case 17:
                retreat();
                break;
            case 10:
                // Puts the name array into the score slot given by GameController.highlightIndex,
                // which must be a valid slot here, and persists it in record 4 plus that slot. It
                // then opens the high-score table through item 8.
                PMIDlet.scoreNames[GameController.highlightIndex] = nameLetters;
                RecordStoreHelper.writeBytes((byte)(4 + GameController.highlightIndex), PMIDlet.scoreNames[GameController.highlightIndex]);
                state = 2;
                menuIndex = 8;
                activate();
                break;
            case 20:
                // paint set promoId when it moved from 17, 18 or 19 into 20; restoring that state
                // and calling confirm again picks its exit: 19 shows the help splash, 17 retreats
                // to the menu, 18 quits.
                if (PMIDlet.promoId == 2) {
                    state = 19;
                } else if (PMIDlet.promoId == 0) {
                    state = 17;
                } else if (PMIDlet.promoId == 1) {
                    state = 18;
                }
                confirm();
                break;
        }
    }

    /**
     * Handles key -7 and 5/fire. On the main menu it opens the selected item; elsewhere it starts
     * play from level select, opens the portal from the carousel or forwards to advance.
     */
    private final void activate() {
        if (state == 2) {
            switch (menuIndex) {
                case 1:
                    GameCanvas.loadImage((byte)2);
                    state = 14;
                    GameCanvas.titlePending = true;
                    break;
                case 2:
                    GameCanvas.loadImage((byte)2);
                    state = 17;
                    // Item 2 opens the carousel through state 17 with soft-key text 15; confirm
                    // there then retreats to the menu.
                    pendingText = 15;
                    break;
                case 3:
                    GameCanvas.loadImage((byte)2);
                    state = 3;
                    GameCanvas.pageIndex = 0;
                    GameCanvas.lastPageShown = false;
                    break;
                case 4:
                    GameCanvas.loadImage((byte)2);
                    state = 4;
                    break;
                case 5:
                    // Item 5 flips saved flag 0, playing track 0 when it becomes true and track
                    // 100 when false, and saves every flag in record 1.
                    if (PMIDlet.savedFlags[0]) {
                        PMIDlet.savedFlags[0] = false;
                        midlet.sound.playTrack((byte)100);
                    } else {
                        PMIDlet.savedFlags[0] = true;
                        midlet.sound.playTrack((byte)0);
                    }
                    RecordStoreHelper.writeBooleans((byte)1, PMIDlet.savedFlags);
                    break;
                case 6:
                    // Item 6 flips saved flag 1 and saves it; the constructor disables this item,
                    // so menu navigation skips it.
                    PMIDlet.savedFlags[1] = !PMIDlet.savedFlags[1];
                    RecordStoreHelper.writeBooleans((byte)1, PMIDlet.savedFlags);
                    break;
                case 7:
                    GameCanvas.loadImage((byte)2);
                    // Fifteen lines, matching the loop bound in paint; blankLine holds the spacer
                    // value 100.
                    creditLines = new byte[15][];
                    byte[] blankLine = {100};
                    creditLines[0] = PMIDlet.textData.texts[41];
                    creditLines[1] = blankLine;
                    creditLines[2] = PMIDlet.textData.texts[24];
                    creditLines[3] = PMIDlet.textData.texts[25];
                    creditLines[4] = PMIDlet.textData.texts[26];
                    creditLines[5] = PMIDlet.textData.texts[27];
                    creditLines[6] = blankLine;
                    creditLines[7] = PMIDlet.textData.texts[30];
                    creditLines[8] = PMIDlet.textData.texts[31];
                    creditLines[9] = PMIDlet.textData.texts[32];
                    creditLines[10] = PMIDlet.textData.texts[33];
                    creditLines[11] = PMIDlet.textData.texts[24];
                    creditLines[12] = PMIDlet.textData.texts[34];
                    creditLines[13] = blankLine;
                    creditLines[14] = PMIDlet.textData.texts[35];
                    state = 5;
                    drawOffset = 53;
                    midlet.gameCanvas.ticker.period = 100;
                    midlet.sound.playTrack((byte)0);
                    break;
                case 8:
                    GameCanvas.titlePending = true;
                    GameCanvas.loadImage((byte)2);
                    state = 6;
                    // Reloads the scores from record 3 and each three-byte name from record 4 plus
                    // its index, then turns each score into five digit glyphs for drawTwoColumns.
                    int n = PMIDlet.scores.length;
                    PMIDlet.scores = RecordStoreHelper.readInts(3, n);
                    for (int i = 0; i < n; ++i) {
                        PMIDlet.scoreNames[i] = RecordStoreHelper.readBytes(4 + i, 3);
                        scoreDigits[i] = GameCanvas.toDigits(PMIDlet.scores[i], 5);
                    }
                    break;
                case 9:
                    GameCanvas.loadImage((byte)2);
                    state = 11;
                    break;
            }
        } else {
            switch (state) {
                case 14:
                    GameCanvas.clearEffects(null);
                    // Starting play: the ticker takes GameClock.sleep as its period, state returns
                    // to 2, and the chosen level goes to GameController before resetGame and the
                    // switch to screenState 1.
                    midlet.gameCanvas.ticker.period = GameClock.sleep;
                    state = 2;
                    GameController.levelIndex = progress;
                    midlet.screen.resetGame();
                    midlet.gameCanvas.screenState = 1;
                    break;
                case 20:
                    midlet.openPortal();
                    break;
                case 3:
                case 11:
                case 18:
                case 19:
                case 17:
                    advance();
                    break;
            }
        }
    }

    /**
     * Clears the 240 by 320 area to black, sets white and draws the screen for state. Some cases
     * also change state: 17, 18 and 19 only record promoId and switch to 20, and 20 steps the
     * carousel scroll.
     */
    public final void paint(Graphics g) {
        int gameW = 240;
        int gameH = 320;
        byte[] backText = GameController.backText;
        byte[] okText = GameController.okText;
        byte[] emptyText = new byte[0];
        g.setClip(0, 0, gameW, gameH);
        g.setColor(0);
        g.fillRect(0, 0, gameW, gameH);
        g.setColor(0xffffff);
        switch (state) {
            case 0:
                paintIntro(g);
                break;
            case 1:
                GameCanvas.drawBackground(g);
                if (GameCanvas.frameToggle) {
                    GameCanvas.drawHelp(g);
                }
                break;
            case 2:
                GameCanvas.drawBackground(g);
                byte[] mainLabel;
                // Items 5 and 6 show their current toggle text instead of the fixed label.
                if (menuIndex == 5) {
                    mainLabel = textFor(PMIDlet.savedFlags[0], true);
                } else if (menuIndex == 6) {
                    mainLabel = textFor(PMIDlet.savedFlags[1], false);
                } else {
                    mainLabel = itemLabels[menuIndex];
                }
                GameCanvas.drawText(g, GameCanvas.concatBytes(mainLabel, emptyText, true), gameW / 2, gameH - 80, (byte)16, GameCanvas.largeFont);
                break;
            case 3:
                GameCanvas.drawBackground(g);
                // drawPanel's result tells advance whether this is the last page.
                GameCanvas.lastPageShown = GameCanvas.drawPanel(g, PMIDlet.textData.getText((byte)0x2e));
                GameCanvas.drawSoftKeys(g, backText, okText);
                break;
            case 4:
                GameCanvas.drawBackground(g);
                // Key digits shown beside the five control texts.
                byte[] controlKeys = {6, 4, 8, 2, 5};
                GameCanvas.drawMenu(g, new byte[][]{PMIDlet.textData.texts[21], PMIDlet.textData.texts[20], PMIDlet.textData.texts[19], PMIDlet.textData.texts[23], PMIDlet.textData.texts[22]}, controlKeys, 40, gameH / 12);
                GameCanvas.drawSoftKeys(g, backText, null);
                break;
            case 5:
                GameCanvas.drawBackground(g);
                int stepY = 5 + GameCanvas.smallFont.frameHeight;
                for (int i = 0; i < 15; ++i) {
                    if (gameH + stepY * i - drawOffset - 53 > 0 && gameH + stepY * i - drawOffset < 267) {
                        GameCanvas.drawText(g, creditLines[i], gameW / 2, gameH + stepY * i - drawOffset, (byte)17, GameCanvas.smallFont);
                    }
                }
                // Each paint scrolls the credits up 2 pixels, with no wrap.
                drawOffset += 2;
                GameCanvas.drawSoftKeys(g, backText, null);
                break;
            case 6:
                GameCanvas.drawBackground(g);
                // The title effect runs once per entry: it is cleared here and set again by the
                // actions that open the screen.
                if (GameCanvas.titlePending) {
                    GameCanvas.titlePending = false;
                    GameCanvas.clearEffects(null);
                    GameCanvas.addEffect(gameW / 2, -50, gameW / 2, 31, -1, PMIDlet.textData.getText((byte)0x0a), 0xdddddd, (byte)16, 18);
                }
                GameCanvas.drawTwoColumns(g, PMIDlet.scoreNames, scoreDigits, 70, gameW / 2);
                GameCanvas.drawSoftKeys(g, backText, null);
                break;
            case 10:
                GameCanvas.drawBackground(g);
                if (GameCanvas.titlePending) {
                    GameCanvas.titlePending = false;
                    GameCanvas.clearEffects(null);
                    GameCanvas.addEffect(gameW / 2, -50, gameW / 2, 31, -1, PMIDlet.textData.getText((byte)0x28), 0xdddddd, (byte)16, 18);
                }
                // Marks start as the spacer value 100, and only the cursor column gets glyph 61
                // above the name and 60 below; they blink with blinkOn.
                byte[] markBelow = {100, 100, 100};
                byte[] markAbove = {100, 100, 100};
                markBelow[cursorCol] = 60;
                markAbove[cursorCol] = 61;
                GameCanvas.drawText(g, nameLetters, gameW / 2, gameH / 2, (byte)17, GameCanvas.smallFont);
                if (GameCanvas.blinkOn) {
                    GameCanvas.drawText(g, markAbove, gameW / 2, gameH / 2 - 10, (byte)18, GameCanvas.smallFont);
                    GameCanvas.drawText(g, markBelow, gameW / 2, 10 + gameH / 2, (byte)16, GameCanvas.smallFont);
                }
                GameCanvas.drawSoftKeys(g, PMIDlet.textData.getText((byte)0x3b), null);
                break;
            case 11:
                GameCanvas.drawBackground(g);
                GameCanvas.drawText(g, PMIDlet.textData.texts[13], gameW / 2, gameH / 2, (byte)17, GameCanvas.smallFont);
                GameCanvas.drawSoftKeys(g, PMIDlet.textData.texts[15], PMIDlet.textData.texts[14]);
                break;
            case 12:
                GameCanvas.drawBackground(g);
                GameCanvas.drawPanel(g, PMIDlet.textData.getText((byte)0x44));
                GameCanvas.drawSoftKeys(g, null, PMIDlet.textData.getText((byte)0x11));
                break;
            case 14:
                GameCanvas.drawBackground(g);
                if (GameCanvas.titlePending) {
                    GameCanvas.titlePending = false;
                    GameCanvas.clearEffects(null);
                    GameCanvas.addEffect(gameW / 2, -50, gameW / 2, 31, -1, PMIDlet.textData.getText((byte)0x2b), 0xdddddd, (byte)16, 18);
                }
                // Text 78, a spacer and the level number counted from 1, so progress 2 shows 3.
                byte[] lvlLabel = GameCanvas.concatBytes(PMIDlet.textData.texts[78], new byte[]{100}, false);
                byte[] levelNum = GameCanvas.toDigits(progress + 1, 1);
                byte[] lvlPrompt = GameCanvas.concatBytes(lvlLabel, levelNum, true);
                GameCanvas.drawText(g, lvlPrompt, gameW / 2, 213, (byte)17, GameCanvas.smallFont);
                int descIdx = 88 + progress;
                int descWidth = 225;
                // The shift binds after the subtraction: x = (240 - 225) >> 1 = 7, which centres
                // the 225-pixel block. Text 88 plus progress holds that level's description.
                GameCanvas.drawWrapped(g, PMIDlet.textData.texts[descIdx], gameW - descWidth >> 1, gameW / 2, descWidth, gameH, GameCanvas.smallFont.frameHeight >> 1, (byte)16, GameCanvas.largeFont);
                GameCanvas.drawSoftKeys(g, backText, okText);
                break;
            case 16:
                GameCanvas.drawBackground(g);
                if (GameCanvas.titlePending) {
                    GameCanvas.titlePending = false;
                    GameCanvas.clearEffects(null);
                    GameCanvas.addEffect(gameW / 2, -50, gameW / 2, 31, -1, PMIDlet.textData.getText((byte)0x34), 0xdddddd, (byte)16, 18);
                }
                // Difficulty 0 to 3 selects texts 53 to 56.
                byte[] difficultyLabel = GameCanvas.concatBytes(PMIDlet.textData.texts[53 + difficulty], emptyText, true);
                GameCanvas.drawText(g, difficultyLabel, gameW / 2, 213, (byte)17, GameCanvas.smallFont);
                GameCanvas.drawSoftKeys(g, backText, okText);
                break;
            case 17:
            case 19:
            case 18:
                // Maps 17 to promoId 0, 19 to 2 and 18 to 1, then enters the carousel; this frame
                // shows only the black clear.
                PMIDlet.promoId = ((state == 17) ? 0 : ((state == 19) ? 2 : ((state == 18) ? 1 : 0)));
                state = 20;
                break;
            case 20:
                // Thumbnail carousel: free scrolling while targetIndex is -1000, else eases toward the target
                GameCanvas.drawBackground(g);
                int snap = 0;
                int thumbW = thumbs[1].getWidth();
                int thumbH = thumbs[1].getHeight();
                // Strip length in slots: enough copies of the thumbnail set to span the screen
                // plus one, doubled so the strip has two identical halves. Example: thumbW 80
                // gives (240 / 240 + 1) * 3 << 1 = 12 slots, so totalW is 960.
                int gridW = (240 / (thumbs.length * thumbW) + 1) * thumbs.length << 1;
                int totalW = gridW * thumbW;
                int thumbY = 160 - (thumbH >> 1);
                // Screen x of slot 0, taken before this frame's scroll step, so drawing uses the
                // earlier position unless a wrap below recomputes it. With totalW 960 it is
                // scrollPos - 720.
                int baseX = 240 - totalW + scrollPos;
                if (targetIndex == -1000) {
                    // Free drift moves the strip 2 pixels right per paint.
                    scrollPos += 2;
                } else {
                    // snap is the target slot centre's distance from the middle column 120, and
                    // each paint removes half of it. Example: a centre at 200 gives snap 80 and a
                    // 40-pixel step, then 20, then 10.
                    int thumbCentreX = baseX + targetIndex * thumbW + (thumbW >> 1);
                    snap = thumbCentreX - 120;
                    scrollPos -= snap >> 1;
                }
                // Keeps scrollPos in [0, totalW / 2). Moving by half the strip lands on the
                // identical half, and targetIndex moves by gridW / 2 slots so it still names the
                // same picture. gridW / 2 is a multiple of thumbs.length, so i % thumbs.length is
                // unchanged.
                if (scrollPos >= totalW >> 1) {
                    scrollPos -= totalW >> 1;
                    baseX = 240 - totalW + scrollPos;
                    if (targetIndex != -1000) {
                        targetIndex += gridW >> 1;
                    }
                } else if (scrollPos < 0) {
                    scrollPos = (totalW >> 1) + scrollPos;
                    baseX = 240 - totalW + scrollPos;
                    if (targetIndex != -1000) {
                        targetIndex -= gridW >> 1;
                    }
                }
                try {
                    for (int i = 0; i < gridW; ++i) {
                        int pos = thumbW * i + baseX;
                        // Skips slots lying wholly left of x 0 or starting at x 241 or beyond.
                        if (!(pos + thumbW <= -1) && !(pos >= 241)) {
                            g.drawImage(thumbs[i % thumbs.length], pos, thumbY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } catch (RuntimeException ex) {
                    System.out.println("petando al pintar thumbs");
                    ex.printStackTrace();
                }
                if (targetIndex != -1000) {
                    // With a target set, three nested outlines frame the centre slot, switching
                    // between two greens with blinkOn.
                    if (GameCanvas.blinkOn) {
                        g.setColor(0xcc00);
                    } else {
                        g.setColor(0xff00);
                    }
                    g.drawRect(120 - (thumbW >> 1), thumbY, thumbW, thumbH);
                    g.drawRect(120 - (thumbW >> 1) - 1, thumbY - 1, thumbW + 2, thumbH + 2);
                    g.drawRect(120 - (thumbW >> 1) - 2, thumbY - 2, thumbW + 4, thumbH + 4);
                }
                // centerIndex becomes the first slot whose centre falls in (120 - thumbW / 2, 120
                // + thumbW / 2]; when none does, it keeps its earlier value.
                int minHit = 120 - (thumbW >> 1);
                int maxHit = 120 + (thumbW >> 1);
                for (int i = 0; i < gridW; ++i) {
                    int pos = baseX + i * thumbW + (thumbW >> 1);
                    if (pos > minHit && pos <= maxHit) {
                        centerIndex = i;
                        break;
                    }
                }
                GameCanvas.drawText(g, PMIDlet.textData.texts[82], 120, gameH / 6, (byte)17, GameCanvas.smallFont);
                int descY = thumbY + thumbH + 26;
                int descX = 120;
                int descH = 214;
                int descW = 200;
                int descLineGap = 10;
                FrameSheet descFont = GameCanvas.smallFont;
                // Caption text 84, 85 or 86 follows the centred thumbnail's image index.
                byte captionIdx = (byte)(84 + centerIndex % thumbs.length);
                GameCanvas.drawPagedText(g, PMIDlet.textData.getText(captionIdx), descX, descY, descW, descH, descLineGap, (byte)17, descFont, false);
                byte[] chevronLeft = {43};
                byte[] chevronRight = {42};
                // Chevrons blink while the strip drifts and stay lit once a target is set.
                if (targetIndex == -1000 && GameCanvas.blinkOn || targetIndex != -1000) {
                    GameCanvas.drawText(g, chevronLeft, 10, descY, (byte)16, GameCanvas.smallFont);
                    GameCanvas.drawText(g, chevronRight, 240 - 10, descY, (byte)16, GameCanvas.smallFont);
                }
                // The left soft key text comes from pendingText, the right one from text 0x0e.
                GameCanvas.drawSoftKeys(g, PMIDlet.textData.getText(pendingText), PMIDlet.textData.getText((byte)0x0e));
                break;
            default:
                break;
        }
    }

    /**
     * Draws the background of image set 0, then loads set 1, which stays loaded after the intro
     * frame.
     */
    private final void paintIntro(Graphics g) {
        GameCanvas.loadImage((byte)0);
        GameCanvas.drawBackground(g);
        GameCanvas.loadImage((byte)1);
    }
}
