/*
 * The pause menu is opened with either soft key during play of level 0. Its items are walked with
 * 6 and 4, the sound item is checked against record 1, and continue is tried. The main-menu and
 * exit items are each declined and then confirmed, the confirmed exit leading to the carousel and
 * the quit, as from the main menu.
 */
package brirolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: the pause menu in play. */
public class PauseTest {

    @Test
    public void pauseContinuesTogglesSoundBacksOutAndLeaves() {
        PMIDlet midlet = Phone.start();
        Phone.playLevel(0);
        // SOFT_LEFT pauses, state 1, and stops the game clock.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, GameController.state);
        assertTrue("the game stands still", midlet.gameCanvas.ticker.paused);
        assertEquals(0, GameController.menuIndex);
        int[] items = new int[5];
        // From item 0, five presses of 6 give 1, 3, 4, then wrap to 0 and 1.
        for (int i = 0; i < items.length; i++) {
            Phone.press(54);
            items[i] = GameController.menuIndex;
        }
        // vibration (2) is disabled and skipped
        assertEquals("[1, 3, 4, 0, 1]", java.util.Arrays.toString(items));

        // The sound item is toggled twice, so the flag ends as it began for the other tests.
        boolean sound = PMIDlet.savedFlags[0];
        Phone.press(53);
        assertEquals(!sound, PMIDlet.savedFlags[0]);
        assertEquals(sound ? 0 : 1, RecordStoreHelper.readBytes(1, 3)[0]);
        Phone.press(53);
        assertEquals(sound, PMIDlet.savedFlags[0]);

        Phone.press(52);
        assertEquals(0, GameController.menuIndex);
        Phone.press(53);
        assertEquals("continue", 6, GameController.state);
        assertFalse(midlet.gameCanvas.ticker.paused);

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("-7 pauses too", 1, GameController.state);
        // From 0, 6 twice reaches item 3, main menu, and 5 asks for confirmation in state 7.
        Phone.press(54, 54, 53);
        assertEquals("main menu asks first", 7, GameController.state);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, GameController.state);
        Phone.press(54, 53);
        assertEquals("exit asks first", 4, GameController.state);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, GameController.state);
        // 4 goes back to item 3, 5 asks again, and SOFT_RIGHT confirms, leaving play for the menu
        // canvas, screenState 0.
        Phone.press(52, 53, Phone.SOFT_RIGHT);
        assertEquals(0, midlet.gameCanvas.screenState);
        assertEquals("back in the main menu", 2, midlet.menu.state);

        Phone.playLevel(0);
        // From item 0, 4 wraps to item 4, exit; 5 asks and SOFT_RIGHT confirms.
        Phone.press(Phone.SOFT_LEFT, 52, 53, Phone.SOFT_RIGHT);
        Phone.waitForMenu(midlet.menu, 20);
        assertEquals(81, GameMenu.pendingText);
        Phone.quit(Phone.SOFT_LEFT);
    }
}
