package brirolio;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game running in MicroEmulator's Headless, in this JVM: keys go through the phone's event queue. */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static PMIDlet midlet;

    interface Check {
        boolean ok();
    }

    static PMIDlet start() {
        if (midlet == null) {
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
        final boolean[] done = {false};
        final Runnable job = r;
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    job.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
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

    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            display().keyPressed(keys[i]);
            display().keyReleased(keys[i]);
            onEventThread(new Runnable() {
                public void run() {
                }
            });
        }
    }

    /** From the title or any menu screen to the main menu, the way a player gets there. */
    static GameMenu mainMenu() {
        start();
        for (int i = 0; i < 4 && midlet.menu.state != 2; i++) {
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

    static void hold(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Whether the pixel is light: the placeholder fonts and sprites are light, backgrounds dark. */
    static boolean lit(int[] screen, int x, int y) {
        int p = screen[y * 240 + x];
        return ((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255) > 450;
    }

    /** One frame painted the way the phone paints it, as 240x320 RGB pixels. */
    static int[] screen() {
        final int[] rgb = new int[240 * 320];
        onEventThread(new Runnable() {
            public void run() {
                Image frame = Image.createImage(240, 320);
                midlet.gameCanvas.paint(frame.getGraphics());
                frame.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            }
        });
        return rgb;
    }
}
