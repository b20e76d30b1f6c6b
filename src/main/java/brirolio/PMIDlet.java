/*
 * Starts the game behind a loading screen and builds its parts one stage per call to nextStep: the
 * record store, sound, canvas, menu and controller, in that order, before the display switches to
 * the canvas. Six calls, stage 0 to 5, are needed before the canvas is shown. The static tables
 * give record layouts and the defaults that initRecords writes when the store reports missing
 * records. openPortal builds a portal URL from the current menu selection and quits if the
 * platform asks for it.
 */
package brirolio;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMIDlet extends MIDlet {
    /**
     * Looked up by targetIndex % thumbs.length - 1, so a remainder of 1 gives "15" and 2 gives
     * "93".
     */
    public static final String[] menuCodes = new String[]{"15", "93"};
    public static String portalUrl = "http://portal.example/portal_wap/index.asp?i=3&j=94&c=nok_N73&b=1.1";
    public static int promoId = 0;
    public boolean tablesUnscaled = true;
    public Runtime runtime = Runtime.getRuntime();
    private static final String[] musicNames = new String[]{"main", "juego", "premio"};
    private static final String[] clipNames = new String[]{"obj"};
    private static final boolean[] loopFlags = new boolean[]{true, true, true, true, true, true, true, true};
    public int stage;
    public GameCanvas gameCanvas;
    public GameMenu menu;
    public GameController screen;
    public RecordStoreHelper recordStore;
    public static final EntryTable textData = new EntryTable("/brirolio/dat/tx", false);
    public SoundPlayer sound;
    private LoadingScreen splash = new LoadingScreen(this);
    public static Random random = new Random();
    public static final boolean soundReady = SoundPlayer.playing;
    /**
     * Default flags written to record 1 on first run; the first flag follows SoundPlayer.playing.
     */
    private static final boolean[] flags = new boolean[]{soundReady, false, false};
    /**
     * Parallel to slotTypes; the lengths 3, 1, 5 and 3 match the flag, byte, high score and name
     * arrays that initRecords writes under ids 1 to 8.
     */
    public static final byte[] slotLengths = new byte[]{3, 1, 5, 3, 3, 3, 3, 3};
    public static final byte[] slotTypes = new byte[]{0, 1, 2, 1, 1, 1, 1, 1};
    public static boolean[] savedFlags = new boolean[]{false, false, false};
    public static int[] scores = new int[]{0, 0, 0, 0, 0};
    public static byte[][] scoreNames = new byte[][]{new byte[]{0, 0, 0},
                new byte[]{0, 0, 0}, new byte[]{0, 0, 0}, new byte[]{0, 0, 0}, new byte[]{0, 0, 0}};

    // Scales a dimension by a fixed factor given in 1/128 units
    public static final int scale(int dim) {
        // The selector is the constant 0, so the result is dim*166>>7; for example 100 gives
        // 16600>>7 = 129.
        switch (0) {
            case 0:
                dim = dim * 166 >> 7;
                break;
            case 2:
            case 3:
                dim = dim * 97 >> 7;
                break;
            default:
                break;
        }
        return dim;
    }

    // Runs one loading step per call and advances the stage
    public final void nextStep() {
        // Stages past 5 fall to default, so later calls only bump the counter and repaint nothing.
        switch (this.stage) {
            default:
                break;
            case 5:
                Display.getDisplay(this).setCurrent(this.gameCanvas);
                this.gameCanvas.screenState = 0;
                // Dropping the splash makes the repaint below skip from now on.
                this.splash = null;
                break;
            case 4:
                this.screen = new GameController(this);
                System.out.println("Pantalla instanciado");
                break;
            case 3:
                try {
                    this.menu = new GameMenu(this, false);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                    throw ex;
                }
                this.menu.reloadSettings();
                System.out.println("Menu instanciado");
                break;
            case 2:
                this.gameCanvas = new GameCanvas(this);
                System.out.println("screen instanciado");
                break;
            case 1:
                this.sound = new SoundPlayer(musicNames, clipNames, loopFlags, "/brirolio/snd/");
                System.out.println("efectos instanciado");
                break;
            case 0:
                this.recordStore = new RecordStoreHelper(8);
                // The defaults are written and the flags read back only when records were missing.
                if (RecordStoreHelper.recordsMissing) {
                    this.initRecords();
                    PMIDlet.savedFlags = RecordStoreHelper.readBooleans(1, PMIDlet.savedFlags.length);
                }
                System.out.println("registro iniciado");
                break;
        }
        // The counter advances after every stage, including the default branch.
        ++this.stage;
        try {
            if (this.splash != null) {
                // Repaints the full 240x320 area so the splash can show progress.
                this.splash.repaint(0, 0, 240, 320);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    public void openPortal() {
        try {
            // Sound errors are ignored so the portal request still goes ahead.
            this.sound.playTrack((byte) 100);
        } catch (RuntimeException ex) {
        }
        String menuCode = "";
        // Skips the code for -1000 and for a remainder of 0; with 3 thumbs and targetIndex 5,
        // 5%3=2 picks menuCodes[1] and adds "&o=93".
        if (this.menu.targetIndex != -1000 && this.menu.targetIndex % this.menu.thumbs.length != 0) {
            menuCode = new StringBuffer().append("&o=").append(PMIDlet.menuCodes[this.menu.targetIndex % this.menu.thumbs.length - 1]).toString();
        }
        try {
            // platformRequest returning true means the MIDlet must exit before the request is
            // served.
            if (this.platformRequest(new StringBuffer().append(PMIDlet.portalUrl).append("&p=").append(PMIDlet.promoId).append(menuCode).toString())) {
                try {
                    this.quit();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
        }
    }

    private final void initRecords() {
        for (byte slot = 0; slot < PMIDlet.slotTypes.length; slot++) {
            RecordStoreHelper.createRecord(PMIDlet.slotTypes[slot],
                    PMIDlet.slotLengths[slot]);
        }
        RecordStoreHelper.writeBooleans((byte) 1, PMIDlet.flags);
        RecordStoreHelper.writeBytes((byte) 2, new byte[]{0});
        // Default high scores go in record 3, and the same three-byte name goes in records 4 to 8.
        int[] hiscores = new int[]{25000, 10000, 5000, 2500, 1500};
        RecordStoreHelper.writeInts((byte) 3, hiscores);
        byte[] name = {13, 10, 27};
        for (int i = 0; i < hiscores.length; ++i) {
            RecordStoreHelper.writeBytes((byte) (4 + i), name);
        }
    }

    public final void startApp() {
        // Sets the splash only when nothing is shown yet, so resuming keeps the current screen.
        if (Display.getDisplay(this).getCurrent() == null) {
            Display.getDisplay(this).setCurrent(this.splash);
        }
        System.out.println("inciando midlet");
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean bool) {
    }

    public final int randomInRange(int min, int max) {
        // The unsigned shift clears the sign bit, so the result lies in [min, max) and max must
        // exceed min; with min 2 and max 5 it is n%3+2, giving 2 to 4.
        return (PMIDlet.random.nextInt() >>> 1) % (max - min) + min;
    }

    public final void quit() {
        // destroyApp runs first, then the application manager is told the MIDlet has ended.
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
