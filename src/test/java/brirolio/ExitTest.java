/*
 * Exit from the main menu asks first, in state 11, where SOFT_LEFT answers no and SOFT_RIGHT leads
 * to the carousel, state 20. The MIDlet is still current there until SOFT_LEFT quits.
 */
package brirolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: exit asks first, shows the carousel, and -6 there quits. */
public class ExitTest {

    @Test
    public void exitConfirmsThenQuitsFromTheCarousel() {
        PMIDlet midlet = Phone.start();
        GameMenu menu = Phone.choose(9);
        assertEquals(11, menu.state);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("NO goes back", 2, menu.state);

        Phone.choose(9);
        Phone.press(Phone.SOFT_RIGHT);
        // The menu moves on to state 20 only when painted, so this waits rather than checking at
        // once.
        Phone.waitForMenu(menu, 20);
        assertEquals(81, GameMenu.pendingText);
        assertEquals(1, PMIDlet.promoId);
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        Phone.quit(Phone.SOFT_LEFT);
    }
}
