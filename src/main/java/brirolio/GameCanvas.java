/*
 * Draws a fixed 240x320 layout, centred on the real screen, and turns key and pointer input into
 * numeric key codes for either the menu or the active screen. Text is stored as byte arrays of
 * glyph indexes and drawn through FrameSheet fonts, with helpers that measure it, wrap it, page it
 * and anchor it. The class shares static state across calls: blink toggles that paint advances,
 * touch zones that draw calls register during paint and that pointerPressed tests later, and five
 * floating text effect slots that paint animates. Key input goes from keyPressed through
 * normalizeKey and resolveKey to the screen, and keyReleased uses diagonalKey to restore the
 * direction that is still held.
 */
package brirolio;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
    private static boolean compactMode;
    public static int screenWidth;
    public static int screenHeight;
    public int offsetX;
    public int offsetY;
    public boolean hasOffset;
    /**
     * Page shown by drawPagedText; it is static, so all paged text on screen shares one page
     * number.
     */
    public static int pageIndex;
    public static boolean lastPageShown;
    /**
     * Bounces between -2 and 2 by wobbleStep; drawText advances it, so the arrow glyphs sway in
     * opposite directions.
     */
    private static int wobbleCounter;
    private static int wobbleStep;
    public static boolean wobbleEnabled;
    /**
     * frameToggle flips on every paint, blinkOn on every second paint and slowToggle on every
     * fourth, which gives three blink rates.
     */
    public static boolean frameToggle;
    public static boolean blinkOn;
    public static boolean slowToggle;
    private static boolean drawHud;
    /**
     * The slot arrays run in parallel and are indexed by effect slot 0 to 4; slotUsed marks which
     * slots addEffect may not reuse.
     */
    private static boolean[] slotUsed;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotFrame;
    private static int[] slotTargetX;
    private static int[] slotTargetY;
    private static int[] slotLife;
    private static byte[] slotAlign;
    private static byte[][] slotText;
    private static int[] slotColor;
    private static int[] slotMode;
    /**
     * loadImage takes its id as an index into this table, so id 2 is the only image drawn as a
     * scrolling tile.
     */
    private static final String[] imageNames;
    /**
     * -1 means no image; drawBackground draws nothing at all while currentImage is null.
     */
    private static byte currentImageId;
    private static Image currentImage;
    private static final byte[] fontWidthsSmall;
    private static final byte[] fontWidthsAlt;
    private static final byte[] fontWidthsLarge;
    private static final byte[] fontHeights;
    public static final FrameSheet smallFont;
    public static final FrameSheet largeFont;
    private final byte maxSlots;
    private int[] scratchA;
    private int[] scratchB;
    private int[] scratchC;
    public GameClock ticker;
    public byte screenState;
    private PMIDlet midlet;
    public static boolean titlePending;
    public static boolean pointerSupported;
    /**
     * Each zone row holds left, top, right and bottom in layout pixels; handleTouch treats all
     * four bounds as exclusive.
     */
    public static int[][] touchZones;
    /**
     * paint clears every flag before drawing, and the draw helpers set them again, so a zone
     * answers taps only if it was drawn in the latest paint.
     */
    public static boolean[] touchActive;
    /**
     * Key code delivered by handleTouch for each zone index; zone 2 is the direction pad and is
     * handled apart from this table.
     */
    private static int[] touchKeyCodes;

    public GameCanvas(PMIDlet midlet) {
        // Centre the 240x320 layout on larger screens
        this.offsetX = screenWidth - 240 >> 1;
        this.offsetY = screenHeight - 320 >> 1;
        // The example in the comment above: a 360x640 screen gives offsets 60 and 160, and paint
        // then translates by them.
        this.hasOffset = this.offsetX != 0 || this.offsetY != 0;
        this.maxSlots = 4;
        this.scratchA = new int[this.maxSlots];
        this.scratchB = new int[this.maxSlots];
        this.scratchC = new int[this.maxSlots];
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.screenState = 0;
        // The clock is built with a back reference to this canvas; resolveKey and diagonalKey read
        // and write its diagonalHeld flag.
        this.ticker = new GameClock(this, 100);

        // Frees all five effect slots, so nothing carries over from an earlier canvas because the
        // arrays are static.
        for(byte slot = 0; slot < 5; ++slot) {
            slotUsed[slot] = false;
        }

        // Zones are set up only on devices that report pointer events; otherwise pointerSupported
        // stays false and every touch zone update is skipped.
        if (this.hasPointerEvents()) {
            pointerSupported = true;
            for(byte zone = 0; zone < 7; ++zone) {
                touchZones[zone][0] = 0;
                touchZones[zone][1] = 0;
                touchZones[zone][2] = 0;
                touchZones[zone][3] = 0;
                touchActive[zone] = false;
            }

            // Zone 0 and zone 1 are the right and left soft key areas that drawSoftKeys registers;
            // they send the raw codes -7 and -6. Zones 4 and 5 are the arrow glyphs from drawText,
            // and zone 3 is the full-screen area from drawHelp.
            touchKeyCodes[0] = -7;
            touchKeyCodes[1] = -6;
            touchKeyCodes[3] = KEY_NUM5;
            touchKeyCodes[2] = 0;
            touchKeyCodes[5] = KEY_NUM4;
            touchKeyCodes[4] = KEY_NUM6;
            touchKeyCodes[6] = KEY_NUM8;
        }

    }

    /**
     * Caches one image at a time: asking again for the current id does nothing, and a failed load
     * still records the id, so the same missing image is not retried on every call.
     */
    public static final void loadImage(byte id) {
        // An id of -1 drops the cached image, so drawBackground stops drawing.
        if (id != -1) {
            if (id != currentImageId) {
                try {
                    currentImage = Image.createImage("/brirolio/png/" + imageNames[id] + ".png");
                    currentImageId = id;
                } catch (IOException e) {
                    currentImage = null;
                    currentImageId = id;
                }
            }
        } else {
            currentImage = null;
            currentImageId = id;
        }

    }

    public static final void drawBackground(Graphics g) {
        if (currentImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (currentImageId == 2) {
                // The tiles start at minus (frameCounter*2 mod height); for example, height 100
                // and frameCounter 130 give y = -60, 40, 140, 240, and the picture moves up 2
                // pixels per counter step.
                int height = currentImage.getHeight();

                // Scrolling tiled background
                for(int y = -((int)GameClock.frameCounter * 2) % height; y < 320; y += height) {
                    g.drawImage(currentImage, 120, y, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                // Any other image is drawn once, centred in the layout.
                g.drawImage(currentImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

    }

    /**
     * A pointer release counts as releasing whatever key the clock holds, so a touch acts like a
     * key press and release.
     */
    protected final void pointerReleased(int x, int y) {
        if (pointerSupported && GameClock.heldKey != 0) {
            this.keyReleased(GameClock.heldKey);
        }

    }

    protected final void pointerPressed(int x, int y) {
        if (pointerSupported) {
            this.handleTouch(x, y);
        }

    }

    /**
     * Zones are checked from 0 to 6 and the first hit sends its key. Zone 2 is a pad: a tap inside
     * it sends KEY_NUM5, and a tap outside it sends a direction measured from its centre and stops
     * the loop, so zones after the pad are not checked.
     */
    private final void handleTouch(int touchX, int touchY) {
        byte padZone = 2;

        for(byte zone = 0; zone < 7; ++zone) {
            if (zone != padZone && touchActive[zone]) {
                if (touchX > touchZones[zone][0] && touchX < touchZones[zone][2] && touchY > touchZones[zone][1] && touchY < touchZones[zone][3]) {
                    this.keyPressed(touchKeyCodes[zone]);
                    break;
                }
            } else if (zone == padZone && touchActive[zone]) {
                // Inside the pad there is no break, so a later zone that also contains the point
                // can send a second key.
                if (touchX > touchZones[zone][0] && touchX < touchZones[zone][2] && touchY > touchZones[zone][1] && touchY < touchZones[zone][3]) {
                    this.keyPressed(KEY_NUM5);
                } else {
                    int centerX = touchZones[zone][0] + touchZones[zone][2] >> 1;
                    int centerY = touchZones[zone][1] + touchZones[zone][3] >> 1;
                    byte direction = this.touchDirection(centerX, centerY, touchX, touchY);
                    // The table is indexed by the value from touchDirection and runs clockwise: 0
                    // gives KEY_NUM2, which normalizeKey uses for UP, 2 gives KEY_NUM6 (right), 4
                    // gives KEY_NUM8 (down) and 6 gives KEY_NUM4 (left), with the diagonals in
                    // between.
                    byte[] directionKeys = new byte[]{KEY_NUM2, KEY_NUM3, KEY_NUM6, KEY_NUM9, KEY_NUM8, KEY_NUM7, KEY_NUM4, KEY_NUM1};
                    this.keyPressed(directionKeys[direction]);
                    break;
                }
            }
        }

    }

    // Returns one of eight directions (0 = down, clockwise) from the centre to the touch point
    private final byte touchDirection(int centerX, int centerY, int touchX, int touchY) {
        // dx and dy run from the touch to the centre, so a negative dy means the touch is below
        // the centre. A direction counts as straight when one axis is more than three times the
        // other; for example, a touch 30 below and 5 right gives -dy 30 > 15, so the result is 4
        // (down).
        int dx = centerX - touchX;
        int dy = centerY - touchY;
        byte direction;
        if (dy < 0) {
            if (dx < 0) {
                if (-dy > -dx * 3) {
                    direction = 4;
                } else if (-dx > -dy * 3) {
                    direction = 2;
                } else {
                    direction = 3;
                }
            } else if (-dy > dx * 3) {
                direction = 4;
            } else if (dx > -dy * 3) {
                direction = 6;
            } else {
                direction = 5;
            }
        } else if (dx < 0) {
            if (dy > -dx * 3) {
                direction = 0;
            } else if (-dx > dy * 3) {
                direction = 2;
            } else {
                direction = 1;
            }
        } else if (dy > dx * 3) {
            direction = 0;
        } else if (dx > dy * 3) {
            direction = 6;
        } else {
            direction = 7;
        }

        return direction;
    }

    /**
     * The stages run in order: clear, translate, update the blink toggles, draw the menu or
     * screen, draw the effects, then undo the translation. Each drawing stage catches its own
     * RuntimeException, so one failure does not stop the rest of the frame.
     */
    protected final void paint(Graphics g) {
        g.setColor(0);
        // The first clip covers the whole device screen plus 30 pixels before any translation, so
        // the border outside the centred layout can be cleared.
        g.setClip(0, 0, screenWidth + 30, screenHeight + 30);
        // Taken together the condition holds only when a screen exists and GameController.state is
        // not 5, 6 or 10; in those states the border keeps what was drawn before.
        if ((this.midlet.screen == null || GameController.state != 5) && this.midlet.screen != null && GameController.state != 6 && GameController.state != 10) {
            g.fillRect(0, 0, screenWidth + 30, screenHeight + 30);
        }

        if (this.hasOffset) {
            g.translate(this.offsetX, this.offsetY);
        }

        g.setClip(0, 0, 240, 320);

        // Touch zones are rebuilt on every frame by the draw helpers called below.
        for(byte zone = 0; zone < 7; ++zone) {
            touchActive[zone] = false;
        }

        frameToggle = !frameToggle;
        if (frameToggle) {
            blinkOn = !blinkOn;
        }

        if (blinkOn && frameToggle) {
            slowToggle = !slowToggle;
        }

        // screenState 0 draws the menu over a fresh black fill and 1 hands drawing to the active
        // screen; any other value draws only the effects.
        switch(this.screenState) {
        case 0:
            try {
                g.fillRect(0, 0, screenWidth + 30, screenHeight + 30);
                this.midlet.menu.paint(g);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            break;
        case 1:
            try {
                this.midlet.screen.renderState(g);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            break;
        default:
            break;
        }

        if (drawHud) {
            try {
                drawEffects(g);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // Device name fixed at build time
        if ("N73".equals("s40")) {
            System.gc();
        }

        // The translation is undone so the next paint starts from device coordinates again.
        if (this.hasOffset) {
            g.translate(-this.offsetX, -this.offsetY);
        }
    }

    /**
     * Menu keys go through unchanged; screen keys are first mapped to numeric codes and then
     * combined with any held direction.
     */
    protected final void keyPressed(int keyCode) {
        switch(this.screenState) {
        case 0:
            this.midlet.menu.handleKey(keyCode);
            break;
        case 1:
            try {
                keyCode = this.normalizeKey(keyCode);
                keyCode = this.resolveKey(keyCode);
                this.midlet.screen.onKeyPressed(keyCode);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        default:
        }
    }

    // Combines a held direction key with a new one into a diagonal key code
    private final int resolveKey(int keyCode) {
        // A held KEY_NUM5 overrides every new key. A new direction that crosses a held one becomes
        // a diagonal; for example, held KEY_NUM4 plus a new KEY_NUM2 gives KEY_NUM1.
        int resolved = keyCode;
        int held = GameClock.heldKey;
        if (held == KEY_NUM5) {
            keyCode = KEY_NUM5;
            resolved = keyCode;
        } else if (held != 0) {
            switch(keyCode) {
            case KEY_NUM2:
                if (held == KEY_NUM4) {
                    resolved = KEY_NUM1;
                } else if (held == KEY_NUM6) {
                    resolved = KEY_NUM3;
                }
                break;
            case KEY_NUM4:
                if (held == KEY_NUM2) {
                    resolved = KEY_NUM1;
                } else if (held == KEY_NUM8) {
                    resolved = KEY_NUM7;
                }
                break;
            case KEY_NUM5:
                // Pressing KEY_NUM5 while a direction is held clears the diagonal flag and
                // releases all eight direction codes before KEY_NUM5 is passed on.
                this.ticker.diagonalHeld = false;
                this.keyReleased(KEY_NUM1);
                this.keyReleased(KEY_NUM2);
                this.keyReleased(KEY_NUM3);
                this.keyReleased(KEY_NUM4);
                this.keyReleased(KEY_NUM6);
                this.keyReleased(KEY_NUM7);
                this.keyReleased(KEY_NUM8);
                this.keyReleased(KEY_NUM9);
                break;
            case KEY_NUM6:
                if (held == KEY_NUM2) {
                    resolved = KEY_NUM3;
                } else if (held == KEY_NUM8) {
                    resolved = KEY_NUM9;
                }
                break;
            case KEY_NUM8:
                if (held == KEY_NUM4) {
                    resolved = KEY_NUM7;
                } else if (held == KEY_NUM6) {
                    resolved = KEY_NUM9;
                }
                break;
            // Any other key, such as a soft key, releases the held key first.
            default:
                if (held != KEY_NUM5) {
                    this.keyReleased(held);
                }
            }
        }

        // The flag is set only when a diagonal was made, so keyReleased knows it must restore the
        // remaining half later.
        if (resolved != keyCode) {
            this.ticker.diagonalHeld = true;
        }

        return resolved;
    }

    /**
     * The raw codes -7, -6 and 8 are mapped straight to numeric key constants; every other code
     * goes through the platform game action.
     */
    public final int mapKeyCode(int keyCode) {
        int action;
        switch(keyCode) {
        case -7:
            action = KEY_NUM6;
            break;
        case -6:
            action = KEY_NUM4;
            break;
        case 8:
            action = KEY_NUM5;
            break;
        default:
            // Codes without a game action return 0, so normalizeKey leaves them as they are.
            action = this.getGameAction(keyCode);
        }

        return action;
    }

    /**
     * Only the active screen gets releases. diagonalKey runs before releaseKey so it sees the held
     * key as it was at release time; for example, releasing KEY_NUM2 while KEY_NUM1 is held
     * re-presses KEY_NUM4 after the release.
     */
    protected final void keyReleased(int keyCode) {
        if (this.screenState == 1) {
            int normalized = this.normalizeKey(keyCode);
            int remaining = this.diagonalKey(normalized);
            this.midlet.screen.releaseKey(normalized);
            if (remaining != 0) {
                this.midlet.screen.onKeyPressed(remaining);
            }
        }

    }

    // Maps game actions to the numeric key codes
    private int normalizeKey(int keyCode) {
        // The raw codes -6 and -7 are kept so the soft keys reach the screen unchanged; keys that
        // match no action also keep their code.
        if (keyCode != -6 && keyCode != -7) {
            if (LEFT == this.mapKeyCode(keyCode)) {
                keyCode = KEY_NUM4;
            } else if (RIGHT == this.mapKeyCode(keyCode)) {
                keyCode = KEY_NUM6;
            } else if (DOWN == this.mapKeyCode(keyCode)) {
                keyCode = KEY_NUM8;
            } else if (UP == this.mapKeyCode(keyCode)) {
                keyCode = KEY_NUM2;
            } else if (FIRE == this.mapKeyCode(keyCode)) {
                keyCode = KEY_NUM5;
            }
        }

        return keyCode;
    }

    // When one half of a diagonal is released, returns the direction still held
    private final int diagonalKey(int keyCode) {
        // Returns 0 unless resolveKey made a diagonal. The flag is cleared at once, so only the
        // first release of the pair brings back the other direction.
        int remaining = 0;
        if (this.ticker.diagonalHeld) {
            this.ticker.diagonalHeld = false;
            int held = GameClock.heldKey;
            switch(keyCode) {
            case KEY_NUM2:
                if (held == KEY_NUM1) {
                    remaining = KEY_NUM4;
                } else if (held == KEY_NUM3) {
                    remaining = KEY_NUM6;
                }
                break;
            case KEY_NUM4:
                if (held == KEY_NUM1) {
                    remaining = KEY_NUM2;
                } else if (held == KEY_NUM7) {
                    remaining = KEY_NUM8;
                }
                break;
            case KEY_NUM6:
                if (held == KEY_NUM3) {
                    remaining = KEY_NUM2;
                } else if (held == KEY_NUM9) {
                    remaining = KEY_NUM8;
                }
                break;
            case KEY_NUM8:
                if (held == KEY_NUM7) {
                    remaining = KEY_NUM4;
                } else if (held == KEY_NUM9) {
                    remaining = KEY_NUM6;
                }
            }
        }

        return remaining;
    }

    /**
     * Called from outside this class; it is forwarded only while the canvas shows a screen and
     * GameController.state is 6.
     */
    public final void actOnHeldKey(int key) {
        if (this.screenState == 1 && GameController.state == 6) {
            this.midlet.screen.onKeyAction(key);
        }

    }

    // Breaks glyph text into lines no wider than maxWidth, wrapping at spaces (100)
    public static final byte[][] splitLines(byte[] text, int maxWidth, FrameSheet font) {
        // The text must not be empty, because text[0] is read before any check, and maxWidth must
        // be positive, because it divides.
        byte spaceWidth = 4;
        // The line table is sized from the total width plus 10 spare rows, and at the end it is
        // trimmed to the real line count.
        byte[][] lines = new byte[measureText(text, font) / maxWidth + 10][];
        // buffer collects the current line; length is its glyph count and source is the read
        // position in text.
        byte[] buffer = new byte[text.length];
        int lineCount = 0;
        int source = 0;
        int length = 0;
        int width = 0;
        boolean done = false;

        do {
            byte glyph = text[source];
            buffer[length] = glyph;
            // Glyph 100 is a space of fixed width; -1 adds no width.
            if (glyph == 100) {
                width += spaceWidth;
            } else if (glyph != -1) {
                width += font.frameWidths[glyph];
            }

            // A line fits while its width is at most maxWidth; for example, with 7-pixel glyphs
            // and maxWidth 20, two glyphs make 14 and the third makes 21, which overflows.
            if (width < maxWidth + 1) {
                ++length;
                ++source;
            } else {
                // On overflow the loop walks back through the buffer, taking off each glyph's
                // width and stepping source back one, until the width fits at a space.
                for(int back = length; back > -1; --back) {
                    if (buffer[back] == 100) {
                        width -= spaceWidth;
                        if (width < maxWidth + 1) {
                            // The line ends just before the space; after the walk source points at
                            // that space, and the increment below moves past it.
                            lines[lineCount] = copyRange(buffer, 0, back);
                            ++lineCount;
                            width = 0;
                            length = 0;
                            ++source;
                            break;
                        }
                    } else {
                        if (glyph != -1) {
                            width -= font.frameWidths[buffer[back]];
                        }

                        --source;
                        // The walk reached the line start without a fitting space. The line holds
                        // every glyph before the overflowing one, and source is moved forward so
                        // reading resumes at that glyph.
                        if (back == 0) {
                            // no space on the line: break the word where it overflows
                            lines[lineCount] = copyRange(buffer, 0, length);
                            ++lineCount;
                            source += length + 1;
                            width = 0;
                            length = 0;
                        }
                    }
                }
            }

            // The loop ends once every source glyph has been read; whatever is left in the buffer
            // becomes the last line.
            if (source > text.length - 1) {
                done = true;
            }
        } while(!done);

        lines[lineCount] = copyRange(buffer, 0, length);
        ++lineCount;
        byte[][] result = new byte[lineCount][];

        for(int line = 0; line < lineCount; ++line) {
            result[line] = lines[line];
        }

        return result;
    }

    /**
     * Wraps the text to width, then places the block inside a box whose height is at least
     * minHeight, and returns that box height so callers can stack boxes.
     */
    public static final int drawWrapped(Graphics g, byte[] text, int x, int y, int width, int minHeight, int lineGap, byte anchor, FrameSheet font) {
        byte[][] lines = splitLines(text, width, font);
        // No gap follows the last line: 3 lines of height 8 with gap 2 make 3*10-2 = 28.
        int textHeight = (font.frameHeight + lineGap) * lines.length - lineGap;
        int boxHeight = Math.max(minHeight, textHeight);
        // The high nibble of anchor is horizontal (0 left, 1 centre, 2 right) and the low nibble
        // is vertical (0 top, 1 middle, 2 bottom).
        byte horizontal = (byte)(anchor >> 4 & 15);
        byte vertical = (byte)(anchor & 15);
        if (horizontal == 1) {
            x += width >> 1;
        } else if (horizontal == 2) {
            x += width;
        }

        if (vertical == 1) {
            // With a box height of 50 and text height 30, middle alignment moves y down by 25-15 =
            // 10.
            y += (boxHeight >> 1) - (textHeight >> 1);
        } else if (vertical == 2) {
            y += boxHeight - textHeight;
        }

        // The lines keep the horizontal alignment but use top alignment, because y already holds
        // the block's vertical position.
        byte lineAnchor = (byte)(horizontal << 4 | 0);

        for(int line = 0; line < lines.length; ++line) {
            drawText(g, lines[line], x, y, lineAnchor, font);
            y += font.frameHeight + lineGap;
        }

        return boxHeight;
    }

    // Converts a number to digit glyphs, zero-padded to minDigits; 51 marks a minus sign
    public static final byte[] toDigits(int value, int minDigits) {
        // Digit glyph indexes equal the digit values 0 to 9. For example, toDigits(-42, 3) pads to
        // "042" and returns 51, 0, 4, 2.
        boolean negative = false;
        byte signOffset = 0;
        if (value < 0) {
            negative = true;
            signOffset = 1;
        }

        String digits = String.valueOf(Math.abs(value));
        int count = Math.max(digits.length(), minDigits);
        char[] chars = new char[count];
        byte[] glyphs = new byte[count + signOffset];
        StringBuffer buffer = new StringBuffer();
        // The nine zeros make up the padding, so minDigits may be at most nine more than the digit
        // count, or getChars gets a negative start.
        buffer.append("000000000").append(digits);
        buffer.getChars(buffer.length() - count, buffer.length(), chars, 0);
        if (negative) {
            glyphs[0] = 51;
        }

        for(int index = 0; index < count; ++index) {
            glyphs[index + signOffset] = (byte)Character.digit(chars[index], 10);
        }

        return glyphs;
    }

    /**
     * Stops at the first -1 glyph. Glyph 50 adds no width. A glyph outside the width table ends
     * the measure with one extra space width added.
     */
    public static final int measureText(byte[] text, FrameSheet font) {
        byte spaceWidth = 4;
        int width = 0;
        int kerning = 0;

        try {
            for(int index = 0; index < text.length; ++index) {
                byte glyph = text[index];
                if (glyph == 100) {
                    width += spaceWidth;
                } else if (glyph != -1 && glyph != 50) {
                    width += font.frameWidths[glyph] - kerning;
                } else if (glyph == -1) {
                    return width;
                }
            }
        } catch (RuntimeException e) {
            width += spaceWidth;
        }

        return width;
    }

    /**
     * The anchor nibbles work as in drawWrapped. Horizontal alignment shifts the start by the
     * measured width, and vertical alignment is passed to the font for each glyph.
     */
    public static final void drawText(Graphics g, byte[] text, int x, int y, byte anchor, FrameSheet font) {
        // The wobble moves on every call made while frameToggle is set, so a frame with several
        // drawText calls moves it several steps.
        if (wobbleEnabled && frameToggle) {
            if (Math.abs(wobbleCounter) > 1) {
                wobbleStep = -wobbleStep;
            }

            wobbleCounter += wobbleStep;
        }

        int length = text.length;
        byte spaceWidth = 4;
        byte frame = 0;
        int offset = 0;
        byte kerning = 0;
        int textWidth = measureText(text, font);
        byte horizontal = (byte)(anchor >> 4 & 15);
        byte vertical = (byte)(anchor & 15);
        switch(horizontal) {
        case 1:
            offset = -(textWidth >> 1);
            break;
        case 2:
            offset = -textWidth;
        }

        for(int index = 0; index < length; ++index) {
            byte glyph = 0;

            try {
                glyph = text[index];
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            if (glyph != 100) {
                // Glyph 45 is drawn 3 pixels lower than the others.
                byte lower = (byte)(glyph == 45 ? 3 : 0);
                int wobble = 0;
                // The two arrow glyphs take opposite wobble offsets, so they swing towards and
                // away from each other.
                if (wobbleEnabled && (glyph == 42 || glyph == 43)) {
                    if (glyph == 43) {
                        wobble = -wobbleCounter;
                    } else {
                        wobble = wobbleCounter;
                    }
                }

                // Arrow glyphs 42 and 43 double as touch zones 4 and 5
                byte margin = 4;
                if (pointerSupported && glyph == 42) {
                    touchActive[4] = true;
                    // The touch zone follows the wobbling glyph and grows by the margin on every
                    // side, which gives a larger tap target than the glyph.
                    touchZones[4][0] = x + offset + wobble - margin;
                    touchZones[4][1] = y + lower - margin;
                    touchZones[4][2] = touchZones[4][0] + font.frameWidths[glyph] + (margin << 1);
                    touchZones[4][3] = touchZones[4][1] + font.frameHeight + (margin << 1);
                } else if (pointerSupported && glyph == 43) {
                    touchActive[5] = true;
                    touchZones[5][0] = x + offset + wobble - margin;
                    touchZones[5][1] = y + lower - margin;
                    touchZones[5][2] = touchZones[5][0] + font.frameWidths[glyph] + (margin << 1);
                    touchZones[5][3] = touchZones[5][1] + font.frameHeight + (margin << 1);
                }

                font.drawFrame(g, glyph, x + offset + wobble, y + lower, frame, vertical);
                // Each glyph moves the pen by its own width; spaces move it by the fixed space
                // width.
                offset += font.frameWidths[glyph] - kerning;
            } else {
                offset += spaceWidth;
            }
        }

    }

    // Draws one page of wrapped text; returns true when the last page is shown
    public static final boolean drawPagedText(Graphics g, byte[] text, int x, int y, int width, int height, int lineGap, byte anchor, FrameSheet font, boolean showPageNumber) {
        // Assumes height holds at least one line, since linesPerPage divides the page count below.
        int lineHeight = lineGap + font.frameHeight;
        int linesPerPage = height / lineHeight;
        boolean lastPage = false;
        // If wrapping fails, a single space line is shown, so the page still draws and counts as
        // one page.
        byte[][] lines = new byte[][]{{100}};

        try {
            lines = splitLines(text, width, font);
        } catch (RuntimeException e) {
        }

        for(int line = 0; line < linesPerPage; ++line) {
            // Page p shows lines p*linesPerPage onward; rows past the end mark the last page.
            if (pageIndex * linesPerPage + line < lines.length) {
                byte[] lineText = lines[line + pageIndex * linesPerPage];

                try {
                    drawText(g, lineText, x, y + lineHeight * line, anchor, font);
                } catch (RuntimeException e) {
                }
            } else {
                lastPage = true;
            }
        }

        if (showPageNumber) {
            byte[] current = toDigits(pageIndex + 1, 1);
            byte[] separator = new byte[]{58};
            byte[] label = concatBytes(current, separator, false);
            // The page count rounds up: 23 lines at 10 per page give 2, then 3 because of the
            // remainder.
            int pageCount = lines.length / linesPerPage;
            if (lines.length % linesPerPage != 0) {
                ++pageCount;
            }

            label = concatBytes(label, toDigits(pageCount, 1), false);
            // The label is the current page, a separator glyph and the total, centred at the
            // bottom of the layout (anchor 18 is centre, bottom).
            drawText(g, label, 120, 310, (byte)18, smallFont);
        }

        // With 23 lines, 10 per page and pageIndex 2, this gives 30 >= 23, so the third page is
        // reported as the last one.
        if ((pageIndex + 1) * linesPerPage >= lines.length) {
            lastPage = true;
        }

        return lastPage;
    }

    public static final boolean drawPanel(Graphics g, byte[] text) {
        int height = 214;
        int y = 53;
        int lineGap = 10;
        FrameSheet font = smallFont;
        int centerX = 120;
        int width = 200;
        // Anchor 17 centres each line horizontally, so x is the panel centre rather than its left
        // edge.
        return drawPagedText(g, text, centerX, y, width, height, lineGap, (byte)17, font, true);
    }

    public static final void drawMenu(Graphics g, byte[][] items, byte[] values, int x, int y) {
        FrameSheet font = smallFont;
        int count = items.length;
        // Uses the same spacing formula as drawList, so each value lines up with its item row.
        int spacing = (320 - (y + font.frameHeight + 20)) / count;
        if (items != null) {
            drawList(g, items, x, y, (byte)0);
        }

        if (values != null) {
            for(int item = 0; item < count; ++item) {
                // Values are right-aligned (anchor 32) at the mirrored x, so they form a column at
                // the same distance from the right edge.
                drawText(g, toDigits(values[item], 1), 240 - x, y + spacing * item, (byte)32, font);
            }
        }

    }

    public static final void drawTwoColumns(Graphics g, byte[][] left, byte[][] right, int x, int y) {
        if (left != null) {
            drawList(g, left, x, y, (byte)0);
        }

        if (right != null) {
            // The right column is mirrored to the same distance from the right edge and
            // right-aligned.
            drawList(g, right, 240 - x, y, (byte)32);
        }

    }

    public static final void drawList(Graphics g, byte[][] items, int x, int y, byte anchor) {
        FrameSheet font = smallFont;
        int count = items.length;
        // The items spread over the space from y down to 20 pixels plus one font height above the
        // bottom; for example, y 60, font height 8 and 4 items give (320-88)/4 = 58 pixels apart.
        int spacing = (320 - (y + font.frameHeight + 20)) / count;

        for(int item = 0; item < count; ++item) {
            // The highlighted entry blinks
            if (GameController.highlightIndex != item || !frameToggle) {
                // The highlighted item is skipped whenever frameToggle is set, so it shows on
                // every other paint.
                drawText(g, items[item], x, y + spacing * item, anchor, font);
            }
        }

    }

    public static final void drawSoftKeys(Graphics g, byte[] left, byte[] right) {
        // In compact mode these hint glyphs are joined onto the outer side of each label.
        byte[] leftHint = new byte[]{55, 100};
        byte[] rightHint = new byte[]{100, 56};
        FrameSheet font = smallFont;
        byte margin = 3;
        if (left != null) {
            if (compactMode) {
                left = concatBytes(leftHint, left, false);
            }

            // The left label registers zone 1 and the right label zone 0; the constructor maps
            // these to the raw codes -6 and -7.
            if (pointerSupported) {
                touchActive[1] = true;
                touchZones[1][0] = 4;
                touchZones[1][1] = 310 - font.frameHeight - margin;
                touchZones[1][2] = touchZones[1][0] + measureText(left, font) + (margin << 1);
                touchZones[1][3] = touchZones[1][1] + font.frameHeight + (margin << 1);
            }

            drawText(g, left, 7, 310, (byte)2, font);
        }

        if (right != null) {
            if (compactMode) {
                right = concatBytes(right, rightHint, false);
            }

            if (pointerSupported) {
                touchActive[0] = true;
                int width = measureText(right, font);
                touchZones[0][0] = 233 - width - margin;
                touchZones[0][1] = 310 - font.frameHeight - margin;
                touchZones[0][2] = touchZones[0][0] + width + (margin << 1);
                touchZones[0][3] = touchZones[0][1] + font.frameHeight + (margin << 1);
            }

            // Anchor 34 is right, bottom, so the right label ends at x 233 and mirrors the left
            // one starting at 7.
            drawText(g, right, 233, 310, (byte)34, font);
        }

    }

    public static final void drawHelp(Graphics g) {
        byte[] text = PMIDlet.textData.getText((byte)36);
        FrameSheet font = smallFont;
        // The help text shows only on blinkOn paints, so it flashes, but the tap zone below is set
        // on every call.
        if (blinkOn) {
            drawText(g, text, 120, 213, (byte)18, font);
            if (compactMode) {
                text = PMIDlet.textData.getText((byte)57);
                drawText(g, text, 120, 267, (byte)18, font);
            }
        }

        // The whole screen acts as one touch zone
        touchActive[3] = true;
        // Zone 3 sends KEY_NUM5, so a tap anywhere outside zones 0 to 2 acts as KEY_NUM5.
        touchZones[3][0] = 0;
        touchZones[3][1] = 0;
        touchZones[3][2] = 240;
        touchZones[3][3] = 320;
    }

    /**
     * end is exclusive; end less than start gives a negative array size and throws.
     */
    public static final byte[] copyRange(byte[] source, int start, int end) {
        byte[] result = new byte[end - start];
        System.arraycopy(source, start, result, 0, result.length);
        return result;
    }

    // Joins two glyph strings; optionally wraps the result in arrow glyphs
    public static final byte[] concatBytes(byte[] first, byte[] second, boolean withArrows) {
        // With arrows, the result is glyph 43 and a space, then the text, then a space and glyph
        // 42, which drawText turns into touch zones 5 and 4.
        byte[] rightArrow = new byte[]{100, 42};
        byte[] leftArrow = new byte[]{43, 100};
        int firstLength = first.length;
        int secondLength = second.length;
        byte[] result = new byte[firstLength + secondLength];
        System.arraycopy(first, 0, result, 0, firstLength);
        System.arraycopy(second, 0, result, firstLength, secondLength);
        if (withArrows) {
            result = concatBytes(leftArrow, result, false);
            result = concatBytes(result, rightArrow, false);
        }

        return result;
    }

    // Positions are stored in fixed point (<< 5); returns the slot used or -1
    public static final int addEffect(int startX, int startY, int targetX, int targetY, int life, byte[] text, int color, byte anchor, int mode) {
        // All five slots are searched in order, and the first free one is used.
        int result = -1;
        byte slotCount = 5;
        int defaultColor = 16755200;

        for(byte slot = 0; slot < slotCount; ++slot) {
            if (!slotUsed[slot]) {
                slotUsed[slot] = true;
                // Shifting left by 5 stores 32 sub-steps per pixel, so the easing in drawEffects
                // can move by less than one pixel.
                slotX[slot] = startX << 5;
                slotY[slot] = startY << 5;
                slotTargetX[slot] = targetX << 5;
                // The subtraction comes before the shift, so the target is 10 pixels above
                // targetY; for example, 100 is stored as 90<<5 = 2880.
                slotTargetY[slot] = targetY - 10 << 5;
                slotFrame[slot] = 0;
                slotLife[slot] = life;
                slotText[slot] = text;
                // A color of -1 picks the default value.
                if (color == -1) {
                    color = defaultColor;
                }

                slotColor[slot] = color;
                slotAlign[slot] = anchor;
                slotMode[slot] = mode;
                result = slot;
                break;
            }
        }

        // Returns -1 when all five slots are in use, and the effect is dropped.
        return result;
    }

    /**
     * Frees every slot whatever text is passed in.
     */
    public static final void clearEffects(byte[] text) {
        for(byte slot = 0; slot < 5; ++slot) {
            if (slotUsed[slot]) {
                slotUsed[slot] = false;
                slotText[slot] = null;
            }
        }

    }

    /**
     * Runs once per paint; each used slot moves, ages and is drawn in the large font inside a box
     * with 7 pixels of padding on the sides and 5 on top.
     */
    private static final void drawEffects(Graphics g) {
        g.setClip(0, 0, 240, 320);
        FrameSheet font = largeFont;
        // Each paint covers one fifth of the remaining distance; for example, from x 0 to a target
        // of 100 pixels the slot moves to 20, then 36, then 48.
        int easeX = 5;
        int easeY = 5;
        int frozen = 0;

        for(byte slot = 0; slot < 5; ++slot) {
            if (!slotUsed[slot]) {
                continue;
            }

            if (frozen == 0) {
                // Ease towards the target, then fall off the screen once the life runs out
                slotX[slot] += (slotTargetX[slot] - slotX[slot]) / easeX;
                slotY[slot] += (slotTargetY[slot] - slotY[slot]) / easeY;
                // A life of -1 or less never expires; the slot stays until clearEffects frees it.
                if (slotLife[slot] > -1) {
                    if (slotFrame[slot] < slotLife[slot]) {
                        ++slotFrame[slot];
                    } else {
                        // When the life runs out, the target drops 25 pixels per paint, so the
                        // text falls faster and faster until it goes below the layout and the slot
                        // is freed.
                        slotTargetY[slot] += 800;
                        if (slotY[slot] >> 5 > 320) {
                            slotText[slot] = null;
                            slotUsed[slot] = false;
                            continue;
                        }
                    }
                }
            }

            byte align = slotAlign[slot];
            // Alignment is applied to the padded box, not to the text alone, so a centred effect
            // is centred including its padding.
            int boxWidth = measureText(slotText[slot], font) + 14;
            int boxHeight = font.frameHeight + 10;
            int indent = 0;
            int x = slotX[slot] >> 5;
            int y = slotY[slot] >> 5;
            byte horizontal = (byte)(align >> 4 & 15);
            byte vertical = (byte)(align & 15);
            // Mode 50 always centres horizontally, whatever the anchor says.
            if (slotMode[slot] != 50) {
                if (horizontal == 1) {
                    x -= boxWidth - indent >> 1;
                } else if (horizontal == 2) {
                    x -= boxWidth - indent;
                } else if (horizontal == 0) {
                    x -= indent;
                }
            } else {
                x -= boxWidth >> 1;
            }

            if (vertical == 1) {
                y -= boxHeight >> 1;
            } else if (vertical == 2) {
                y -= boxHeight;
            }

            try {
                // While GameController.state is 6, effects show only on frameToggle paints, so
                // they blink.
                if (GameController.state != 6 || frameToggle) {
                    drawText(g, slotText[slot], x + 7, y + 5, (byte)0, font);
                }
            } catch (NullPointerException e) {
                System.out.println("el error de siempre");
            }
        }

    }

    /**
     * Prints the message to standard output.
     */
    public static void log(String message) {
        System.out.println(message);
    }

    static {
        // The default screen size is the layout size, so offsets stay zero until screenWidth and
        // screenHeight are set before the canvas is built.
        compactMode = false;
        screenWidth = 240;
        screenHeight = 320;
        pageIndex = 0;
        lastPageShown = false;
        wobbleCounter = 0;
        wobbleStep = 1;
        wobbleEnabled = true;
        frameToggle = true;
        blinkOn = true;
        slowToggle = true;
        drawHud = true;
        slotUsed = new boolean[5];
        slotX = new int[5];
        slotY = new int[5];
        slotFrame = new int[5];
        slotTargetX = new int[5];
        slotTargetY = new int[5];
        slotLife = new int[5];
        slotAlign = new byte[5];
        slotText = new byte[][]{null, null, null, null, null};
        slotColor = new int[5];
        slotMode = new int[5];
        imageNames = new String[]{"ps", "ss", "ss2"};
        // Starts as -1 so the first loadImage with a real id always loads.
        currentImageId = -1;
        currentImage = null;
        fontWidthsSmall = new byte[]{7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 6, 7, 7, 5, 7, 7, 7, 8, 7, 7, 7, 7, 7, 7, 6, 7, 7, 8, 7, 7, 7, 7, 6, 5, 7, 7, 7, 8, 8, 4, 4, 4, 7, 9, 5, 6, 6, 6, 6, 4, 9, 8, 7, 6, 2, 8, 8};
        fontWidthsAlt = new byte[]{6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 6, 6, 5, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 6, 5, 5, 6, 6, 6, 8, 8, 4, 4, 4, 7, 7, 5, 6, 6, 5, 5, 4, 9, 7, 7, 6, 1, 8, 8};
        fontWidthsLarge = new byte[]{11, 5, 11, 10, 10, 10, 10, 10, 9, 10, 14, 13, 10, 12, 11, 11, 11, 14, 8, 13, 14, 11, 14, 14, 13, 14, 14, 14, 14, 14, 13, 13, 19, 14, 15, 11, 12, 9, 8, 11, 11, 11, 12, 12, 4};
        fontHeights = new byte[]{9, 7, 9, 9, 10, 9, 9, 9, 9, 9, 9, 9, 9, 9, 8, 8, 9, 9, 7, 9, 9, 9, 10, 9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 9, 9, 9, 9, 8, 7, 9, 9, 9, 9, 9, 5};
        // Both fonts take their per-glyph widths from the tables above; FrameSheet's frameWidths
        // is what measureText and drawText index by glyph.
        smallFont = new FrameSheet("a", 0, 5, 7, 8, fontWidthsSmall, null, false, null);
        largeFont = new FrameSheet("ag", 0, 5, 14, 12, fontWidthsLarge, null, false, null);
        titlePending = false;
        pointerSupported = false;
        // Seven zones: 0 and 1 are the soft keys, 2 is the pad, 3 is the full screen and 4 and 5
        // are the arrows.
        touchZones = new int[7][4];
        touchActive = new boolean[7];
        touchKeyCodes = new int[7];
    }
}
