/*
 * Starts the program and drives it with pointer events on the displayed canvas instead of key
 * presses, checking that each touch gives the effect of the key the assertions name. touch redraws
 * frames until a zone reports itself drawn, then touches its centre through touchAt, which
 * presses, releases and waits for Phone.handled. The zones covered are the menu screen, both menu
 * arrows, the left label, the middle of the pad in play and the space right of it, and finally an
 * open message box read through reflection.
 */
package brirolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: on a touch screen, the soft-key labels, the menu arrows, the screen and the pad around the player act as keys. */
public class TouchTest {

    /** Touches the middle of a zone as the last frame drew it; some zones blink with their text. */
    static void touch(int zone) {
        Phone.screen();
        // At most four extra redraws, five frames in all, before the zone has to be active.
        for (int i = 0; i < 4 && !GameCanvas.touchActive[zone]; i++) {
            Phone.screen();
        }
        int[] z = GameCanvas.touchZones[zone];
        assertTrue("zone " + zone + " is drawn", GameCanvas.touchActive[zone]);
        // Entries are read as two corners, since + binds tighter than >>; corners at x 10 and 50
        // give a centre of 30.
        touchAt(z[0] + z[2] >> 1, z[1] + z[3] >> 1);
    }

    static void touchAt(int x, int y) {
        Phone.display().pointerPressed(x, y);
        Phone.display().pointerReleased(x, y);
        Phone.handled();
    }

    @Test
    public void touchesActAsKeys() throws Exception {
        PMIDlet midlet = Phone.start();
        assertTrue(GameCanvas.pointerSupported);
        Phone.press(53);
        GameMenu menu = midlet.menu;
        touch(3);
        assertEquals("the screen is 5", 2, menu.state);
        int item = menu.menuIndex;
        touch(4);
        assertEquals("the right arrow is 6", item + 1, menu.menuIndex);
        touch(5);
        assertEquals("the left arrow is 4", item, menu.menuIndex);
        // After choosing item 3, touching zone 1 must bring the menu back to state 2.
        Phone.choose(3);
        touch(1);
        assertEquals("the left label is -6", 2, menu.state);

        Phone.playLevel(0);
        Phone.sleep(500);
        Phone.screen();
        int[] pad = GameCanvas.touchZones[2];
        assertTrue(GameCanvas.touchActive[2]);
        // The press stays down without a release so the game keeps seeing the key until a shot
        // appears.
        Phone.display().pointerPressed(pad[0] + pad[2] >> 1, pad[1] + pad[3] >> 1);
        Phone.waitFor("a shot: the pad's middle is 5", new Phone.Check() {
            public boolean ok() {
                return PlayTest.shots() > 0;
            }
        });
        Phone.display().pointerReleased(pad[0] + pad[2] >> 1, pad[1] + pad[3] >> 1);
        int x = Phone.playerX();
        Phone.screen();
        // A point 30 pixels right of the pad's right edge, level with its middle, must act as
        // holding key 54.
        Phone.display().pointerPressed(pad[2] + 30, pad[1] + pad[3] >> 1);
        Phone.sleep(500);
        assertEquals(54, GameClock.heldKey);
        Phone.display().pointerReleased(pad[2] + 30, pad[1] + pad[3] >> 1);
        Phone.handled();
        // After the release is handled no key is held any more.
        assertEquals(0, GameClock.heldKey);
        assertTrue("right of the pad is 6", Phone.playerX() > x + 20);

        TileTest.walkToMessage();
        Phone.sleep(1500); // the box opens column by column
        Phone.screen();
        // textX, textY, filledWidth and boxHeight are read from the midlet's screen object to find
        // the centre of the box.
        touchAt(field("textX") + field("filledWidth") / 2, field("textY") + field("boxHeight") / 2);
        // Either the page turned or the box closed; both pass, since a one-page text closes on the
        // touch.
        assertTrue("the middle of the message box is 8", GameCanvas.pageIndex > 0 || !GameController.frozen);
    }

    static int field(String name) throws Exception {
        // Phone.field gives back an Object, which is cast to Integer, so a field of any other type
        // throws ClassCastException.
        return ((Integer) Phone.field(Phone.midlet.screen, name)).intValue();
    }
}
