package brirolio;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game running in MicroEmulator's Headless, in this JVM: keys go through the phone's event queue. */
final class Phone {
    /**
     * The soft keys as MicroEmulator sends them; keys 48 to 57 are the digits 0 to 9, as in MIDP's
     * KEY_NUM codes.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static PMIDlet midlet;

    interface Check {
        boolean ok();
    }

    static PMIDlet start() {
        // One emulator per JVM, shared by every test, so tests leave play and go back to the main
        // menu themselves.
        if (midlet == null) {
            // "--rms memory" keeps the record store in memory, so every JVM starts with an empty
            // store.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "brirolio.PMIDlet"});
            midlet = (PMIDlet) MIDletBridge.getCurrentMIDlet();
            waitFor("the loading stages", new Check() {
                public boolean ok() {
                    return midlet.stage > 5;
                }
            });
        }
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Runs r on the phone's event thread, after every event queued before it. */
    static void onEventThread(Runnable r) {
        // An array, so the callback can set it; it is also the lock the two threads share.
        final boolean[] done = {false};
        final Runnable job = r;
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    job.run();
                } finally {
                    // In finally, so a job that throws still wakes the waiting thread.
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            // Gives up after 5 seconds without failing, unlike waitFor; wait(100) re-checks the
            // deadline even if no notify comes.
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Presses and lets go of each key in turn, each handled before the next. */
    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            DisplayAccess display = display();
            display.keyPressed(keys[i]);
            display.keyReleased(keys[i]);
            // Waiting after each key keeps key order and lets the game's state settle before the
            // caller asserts.
            handled();
        }
    }

    /** Presses the key that should quit the game, and waits until the MIDlet is gone (notifyDestroyed). */
    static void quit(int key) {
        display().keyPressed(key);
        waitFor("the game to quit", new Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }

    /** Waits until the phone has handled every event queued so far. */
    static void handled() {
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    /** From the title or any menu screen to the main menu, the way a player gets there. */
    static GameMenu mainMenu() {
        start();
        // Screen state 1 is play, 0 the menus.
        if (midlet.gameCanvas.screenState == 1) {
            // from play: pause, main menu, yes
            if (GameController.state == 13) {
                // State 13 waits for 5 before play goes on.
                press(53);
            }
            closeMessage();
            if (GameController.state == 6) {
                press(SOFT_LEFT);
            }
            // Moves the pause menu to item 3, main menu; 5 picks it and soft right answers yes.
            for (int i = 0; i < 5 && GameController.menuIndex != 3; i++) {
                press(54);
            }
            press(53);
            press(SOFT_RIGHT);
        }
        for (int i = 0; i < 4 && midlet.menu.state != 2; i++) {
            // Below menu state 2, 5 moves on; above it, soft left backs out; at most four steps.
            press(midlet.menu.state < 2 ? 53 : SOFT_LEFT);
        }
        return midlet.menu;
    }

    /** Walks the main menu with 6 to the item and selects it with 5. */
    static GameMenu choose(int item) {
        GameMenu menu = mainMenu();
        for (int i = 0; i < 10 && menu.menuIndex != item; i++) {
            press(54);
        }
        press(53);
        return menu;
    }

    /** Starts a level from the level select, as a player who has reached it. */
    static GameController playLevel(int level) {
        start();
        // Flag 2 and record 2 make the select open on the level; choose, back and choose again
        // makes it re-read both.
        PMIDlet.savedFlags[2] = true;
        RecordStoreHelper.writeBooleans((byte) 1, PMIDlet.savedFlags);
        RecordStoreHelper.writeBytes((byte) 2, new byte[] {(byte) level});
        choose(1);
        press(SOFT_LEFT);
        choose(1);
        press(53);
        waitForState(13);
        // 5 in state 13 starts play.
        press(53);
        return midlet.screen;
    }

    /** Waits for the game controller's state, closing message boxes on the way. */
    static void waitForState(final int state) {
        waitFor("game state " + state, new Check() {
            public boolean ok() {
                // Closes message boxes on every poll, since play stays frozen while one is open.
                closeMessage();
                return GameController.state == state;
            }
        });
    }

    /** Waits for the menu's state: some screens move on only when painted. */
    static void waitForMenu(final GameMenu menu, final int state) {
        waitFor("menu state " + state, new Check() {
            public boolean ok() {
                return menu.state == state;
            }
        });
    }

    /** A private field, such as the message box's text or where it is drawn, or the carousel's scroll. */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The text of the message box the game controller shows. */
    static byte[] message() throws Exception {
        return (byte[]) field(midlet.screen, "message");
    }

    static ActorWorld world() {
        return midlet.screen.world;
    }

    static int playerX() {
        // Positions carry 7 fraction bits: 6272 >> 7 = 49 pixels.
        return world().posX[world().playerIndex] >> 7;
    }

    /** A key held for some ticks of the game clock, long enough for the game to act on it. */
    static void tap(int key) {
        hold(key);
        // 250 ms spans some ticks of the game clock, so a single frame cannot miss the key.
        sleep(250);
        release(key);
    }

    /** Closes a message box in play with 8. */
    static void closeMessage() {
        // At most five taps of 8, only while play is frozen in state 6.
        for (int i = 0; i < 5 && GameController.frozen && GameController.state == 6; i++) {
            tap(56);
        }
    }

    /** Holds 6 until the player is at x or play stops; closes message boxes with 8, and jumps the pits when asked. */
    static void runRight(final int x, final boolean jumpPits) {
        waitFor("the player at x " + x, new Check() {
            public boolean ok() {
                // Returns as soon as play leaves state 6, so callers must check why it stopped.
                if (GameController.state != 6 || playerX() >= x) {
                    return true;
                }
                ActorWorld w = world();
                // The next column, clamped to the last column of the map.
                int ahead = Math.min(playerX() / 32 + 1, Level.mapWidth - 1);
                if (GameController.frozen) {
                    // 6 is let go first, so it is not read together with the other key, as 4 held
                    // with 2 gives 1 in PlayTest.
                    release(54);
                    tap(56);
                } else if (jumpPits && !w.falling[0] && !w.level.isSolid(w.level.tiles[9][ahead])) {
                    release(54);
                    tap(50);
                } else if (GameClock.heldKey == 0) {
                    hold(54);
                }
                return false;
            }
        });
        // Always lets go of 6, so the next step starts with no key held.
        release(54);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void hold(int key) {
        display().keyPressed(key);
        handled();
    }

    static void release(int key) {
        display().keyReleased(key);
        handled();
    }

    static void waitFor(String what, Check check) {
        // 30 seconds for each wait, polled every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Whether the pixel is light: the placeholder fonts and sprites are light, backgrounds dark. */
    static boolean lit(int[] screen, int x, int y) {
        // The pixels are stored row by row, 240 to a row.
        int p = screen[y * 240 + x];
        // Worked: 0xC0C0C0 sums to 576 and is light; 0x808080 sums to 384 and is not.
        return ((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255) > 450;
    }

    /** One frame painted the way the phone paints it, as 240x320 RGB pixels. */
    static int[] screen() {
        final int[] rgb = new int[240 * 320];
        onEventThread(new Runnable() {
            public void run() {
                Image frame = Image.createImage(240, 320);
                // Painted on the event thread, between events, into an image of the test's own.
                midlet.gameCanvas.paint(frame.getGraphics());
                frame.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            }
        });
        return rgb;
    }
}
