/*
 * Each main-menu item and the screen behind it is driven with the phone's keys. Results are
 * checked through GameMenu's fields, the record store and pixels of painted frames: 6 moves right,
 * 4 moves left, 5 selects and SOFT_LEFT returns to state 2. The carousel test pauses the game
 * clock so that only the frames it paints move the thumbs.
 */
package brirolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Jobs 2 to 8: the main menu and the screens behind it, played with the phone's keys. */
public class MenuTest {

    @Test
    public void titleThenMainMenuWalksTheEnabledItems() {
        PMIDlet midlet = Phone.start();
        GameMenu menu = Phone.mainMenu();
        assertEquals(2, menu.state);
        assertTrue("the menu music plays", SoundPlayer.playing);
        assertNotNull(SoundPlayer.player);
        // 6 steps the cursor to item 1, with at most 10 presses.
        for (int i = 0; i < 10 && menu.menuIndex != 1; i++) {
            Phone.press(54);
        }
        int[] right = new int[9];
        for (int i = 0; i < right.length; i++) {
            right[i] = menu.menuIndex;
            Phone.press(54);
        }
        int[] left = new int[9];
        for (int i = 0; i < left.length; i++) {
            left[i] = menu.menuIndex;
            Phone.press(52);
        }
        // 0 (continue) and 6 (vibration) are disabled and skipped
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 7, 8, 9, 1}, right);
        // Nine presses of 6 from item 1 wrap from 9 back to 1 and leave the cursor on 2, where the
        // walk with 4 starts.
        assertArrayEquals(new int[] {2, 1, 9, 8, 7, 5, 4, 3, 2}, left);
        // The pixel counts as lit when its three colour channels add up to more than 450.
        assertTrue("the item's label is drawn", Phone.lit(Phone.screen(), 120, 245));
        assertEquals(midlet.gameCanvas, javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void soundItemTogglesMusicAndKeepsTheFlagInTheRecordStore() {
        PMIDlet midlet = Phone.start();
        // Choosing item 5 turns the sound off, so the test expects the sound to be on beforehand.
        GameMenu menu = Phone.choose(5);
        assertFalse(PMIDlet.savedFlags[0]);
        assertFalse("the music stops", SoundPlayer.playing);
        // Byte 0 of record 1 is flag 0.
        assertEquals(0, RecordStoreHelper.readBytes(1, 3)[0]);

        // the next start reads the flags back from the record store
        PMIDlet.savedFlags[0] = true;
        midlet.menu = new GameMenu(midlet, false);
        midlet.menu.reloadSettings();
        assertFalse(PMIDlet.savedFlags[0]);
        // The original menu is put back, since the phone's later presses go to midlet.menu.
        midlet.menu = menu;

        Phone.press(53);
        assertTrue(PMIDlet.savedFlags[0]);
        assertTrue(SoundPlayer.playing);
        assertEquals(1, RecordStoreHelper.readBytes(1, 3)[0]);
    }

    @Test
    public void helpPagesForwardAndBackThenReturns() {
        GameMenu menu = Phone.choose(3);
        assertEquals(3, menu.state);
        Phone.screen();
        int pages = 1;
        // lastPageShown is set only when a page is painted, so each press is followed by a frame;
        // the assert stops the loop after 9 pages.
        while (!GameCanvas.lastPageShown) {
            Phone.press(54);
            Phone.screen();
            pages++;
            assertTrue(pages < 10);
        }
        assertTrue("the help text fills more than one page", pages > 1);
        // pageIndex counts from 0, so the last of 3 pages is 2.
        assertEquals(pages - 1, GameCanvas.pageIndex);
        Phone.press(52);
        assertEquals(pages - 2, GameCanvas.pageIndex);
        // 6 returns to the last page, and the frame marks it shown before 6 there leaves help.
        Phone.press(54);
        Phone.screen();
        Phone.press(54);
        assertEquals("6 on the last page returns", 2, menu.state);

        Phone.choose(3);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("-6 returns", 2, menu.state);
    }

    @Test
    public void controlsListEachKeyWithItsAction() {
        GameMenu menu = Phone.choose(4);
        assertEquals(4, menu.state);
        int[] screen = Phone.screen();
        for (int row = 0; row < 5; row++) {
            // Rows lie 53 pixels apart, at y 28, 81, 134, 187 and 240, with the action at x 42 and
            // the key at x 197.
            int y = 28 + 53 * row;
            assertTrue("action " + row, Phone.lit(screen, 42, y));
            assertTrue("key " + row, Phone.lit(screen, 197, y));
        }
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, menu.state);
    }

    @Test
    public void creditsScrollUp() {
        GameMenu menu = Phone.choose(7);
        assertEquals(5, menu.state);
        // topLine returns 320 until a line appears, so this waits for a line inside the screen.
        Phone.waitFor("the first credits line", new Phone.Check() {
            public boolean ok() {
                return topLine(Phone.screen()) < 240;
            }
        });
        int first = topLine(Phone.screen());
        // Five more frames are painted, giving the list time to move.
        for (int i = 0; i < 5; i++) {
            Phone.screen();
        }
        assertTrue("the list moves up", topLine(Phone.screen()) < first);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, menu.state);
    }

    /**
     * Scans column 120 from y 53 to 266 for the first lit pixel, with 320 meaning that none was
     * found.
     */
    static int topLine(int[] screen) {
        for (int y = 53; y < 267; y++) {
            if (Phone.lit(screen, 120, y)) {
                return y;
            }
        }
        return 320;
    }

    @Test
    public void highScoresShowNamesAndScoresFromTheRecordStore() {
        GameMenu menu = Phone.choose(8);
        assertEquals(6, menu.state);
        assertArrayEquals(new int[] {25000, 10000, 5000, 2500, 1500}, PMIDlet.scores);
        int[] screen = Phone.screen();
        for (int i = 0; i < 5; i++) {
            // Names live in records 4 to 8, three bytes each.
            assertArrayEquals(RecordStoreHelper.readBytes(4 + i, 3), PMIDlet.scoreNames[i]);
            assertTrue("name " + i, Phone.lit(screen, 72, 122 + 34 * i));
            assertTrue("score " + i, Phone.lit(screen, 167, 122 + 34 * i));
        }
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, menu.state);
    }

    /** How far the chosen game's thumb stands from the middle of the screen, in the strip GameMenu lays out. */
    static int fromMiddle(GameMenu menu) throws Exception {
        // Example with 3 thumbs 60 pixels wide: 240 / 180 + 1 = 2, times 3 is 6, doubled by the
        // shift is 12, because * binds before <<.
        int thumbW = menu.thumbs[0].getWidth();
        int gridW = (240 / (menu.thumbs.length * thumbW) + 1) * menu.thumbs.length << 1;
        int scrollPos = ((Integer) Phone.field(menu, "scrollPos")).intValue();
        // The strip starts gridW * thumbW pixels left of 240 plus the scroll, the target's centre
        // lies targetIndex * thumbW + thumbW / 2 further, and 120 is the middle of the screen.
        return 240 - gridW * thumbW + scrollPos + menu.targetIndex * thumbW + (thumbW >> 1) - 120;
    }

    @Test
    public void moreGamesOpensThePortalForTheChosenGame() throws Exception {
        final String[] url = {null};
        // The platform request's URL arrives as the text of MicroEmulator's message, which the
        // listener keeps.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                url[0] = text;
            }
        });
        final GameMenu menu = Phone.choose(2);
        Phone.waitForMenu(menu, 20);
        assertEquals(0, PMIDlet.promoId);

        // each frame takes the chosen game half way to the middle, also where the strip wraps round
        GameClock ticker = Phone.midlet.gameCanvas.ticker;
        // With the clock paused, only the frames that Phone.screen paints move the carousel.
        ticker.paused = true;
        Phone.sleep(300);
        Phone.press(54);
        Phone.sleep(300); // the repaint that the key asks for comes at the next frame, not with the key
        for (int i = 0; i < 8; i++) {
            int off = fromMiddle(menu);
            Phone.screen();
            // Each painted frame halves the offset: 75 becomes 75 - 37 = 38, and -75 becomes -75 -
            // (-38) = -37, since >> rounds down.
            assertEquals("frame " + i, off - (off >> 1), fromMiddle(menu));
        }
        ticker.paused = false;
        // Steps right until the target index modulo 3 is 1, with -1000 treated as no target yet,
        // waiting each time for the carousel to settle.
        for (int i = 0; i < 3 && (menu.targetIndex == -1000 || menu.targetIndex % 3 != 1); i++) {
            Phone.press(54);
            Phone.waitFor("the carousel to stop on the next game", new Phone.Check() {
                public boolean ok() {
                    return menu.centerIndex == menu.targetIndex;
                }
            });
        }
        assertEquals(1, menu.targetIndex % 3);
        Phone.press(53);
        Phone.waitFor("the platform request", new Phone.Check() {
            public boolean ok() {
                return url[0] != null;
            }
        });
        assertTrue(url[0], url[0].endsWith(PMIDlet.portalUrl + "&p=0&o=15"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, menu.state);
    }
}
