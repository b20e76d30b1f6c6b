/*
 * Two level endings are played through Phone's keys: level 0 is won by running off its right edge,
 * and level 10 is won once its bug of type 5 is beaten. After the level-complete state 10,
 * SOFT_LEFT saves the flags into record 1 and the level reached into record 2. Record 2 is left
 * alone when a lower level is won again. The last level leads through the ending, state 11, to the
 * menu's name entry.
 */
package brirolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: a level is won at the right edge, or by beating every bug where the level asks it; the last one ends the game. */
public class CompleteTest {

    @Test
    public void theRightEdgeWinsTheLevelAndSavesTheProgress() {
        // Cleared first, so the save after the win has to set flag 2 again for the later check to
        // pass.
        PMIDlet.savedFlags[2] = false;
        Phone.playLevel(0);
        assertTrue(!Level.killAllLevels[0]);
        // mapWidth * 32 is the map's width in pixels, so the player runs past the last column;
        // true jumps the pits on the way.
        Phone.runRight(Level.mapWidth * 32, true);
        assertEquals("level complete", 10, GameController.state);
        // With all 3 pips left, this is 3 * 80 = 240.
        assertEquals("the health left scores", GameController.hitPoints * 80, GameController.score);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(PMIDlet.savedFlags[2]);
        assertArrayEquals(new byte[] {1, 0, 1}, RecordStoreHelper.readBytes(1, 3));
        // Record 2 holds the index of the level reached: 1 after level 0 is won.
        assertArrayEquals("the next level is reached", new byte[] {1}, RecordStoreHelper.readBytes(2, 1));
        Phone.waitForState(13);
        assertEquals(1, GameController.levelIndex);
        Phone.mainMenu();

        // a lower level won again leaves the progress where it is
        RecordStoreHelper.writeBytes((byte) 2, new byte[] {5});
        // Leaving and reentering the level select makes it read record 2 again, now 5.
        Phone.choose(1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(1);
        // Five presses of 4 take the selection from 5 down to level 0, then 5 starts it.
        Phone.press(52, 52, 52, 52, 52, 53);
        Phone.waitForState(13);
        Phone.press(53);
        assertEquals(0, GameController.levelIndex);
        Phone.runRight(Level.mapWidth * 32, true);
        assertEquals(10, GameController.state);
        Phone.press(Phone.SOFT_LEFT);
        // Winning level 0 leaves record 2 at 5 instead of lowering it to 1.
        assertArrayEquals(new byte[] {5}, RecordStoreHelper.readBytes(2, 1));
        Phone.waitForState(13);
        Phone.mainMenu();
    }

    @Test
    public void theQueenBeatenEndsTheGameAndTheMenuReturns() throws Exception {
        Phone.playLevel(10);
        assertTrue(Level.killAllLevels[10]);
        final ActorWorld w = Phone.world();
        Phone.waitFor("the queen", new Phone.Check() {
            public boolean ok() {
                for (int i = 1; i < 30; i++) {
                    if (w.alive[i] && ActorWorld.type[i] == 5) {
                        return true;
                    }
                }
                return false;
            }
        });
        // she walks into the mines; her last words come from cs11, entry 13
        Phone.waitFor("the queen's message", new Phone.Check() {
            public boolean ok() {
                // A frozen game in state 6 is how Phone.closeMessage recognises an open message
                // box.
                return GameController.frozen && GameController.state == 6;
            }
        });
        assertArrayEquals(new EntryTable("/brirolio/dat/cs11", false).texts[13], Phone.message());
        Phone.waitForState(10);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("the ending", 11, GameController.state);
        Phone.waitFor("the menu", new Phone.Check() {
            public boolean ok() {
                // Each check paints a frame and presses 5, stepping through the ending until the
                // canvas shows the menu, screenState 0.
                Phone.screen();
                Phone.press(53);
                return Phone.midlet.gameCanvas.screenState == 0;
            }
        });
        assertEquals("the queen's points make a high score", 10, Phone.midlet.menu.state);
    }
}
