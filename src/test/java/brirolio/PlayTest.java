/*
 * Play is checked in the running level by holding and tapping keys through Phone and then reading
 * ActorWorld's slot arrays. Positions there are in 128ths of a pixel, so >> 7 or << 7 converts.
 * shots counts live actors of type 12. Two tests change a bug's fields on the event thread, where
 * no frame can run at the same time, to bring about a rare case and see that the game goes on.
 */
package brirolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: running, jumping, crouching, attacking and aiming, and the bugs that come from the map. */
public class PlayTest {

    /**
     * Scans all 30 slots for live actors of type 12.
     */
    static int shots() {
        int n = 0;
        for (int i = 0; i < 30; i++) {
            if (Phone.world().alive[i] && ActorWorld.type[i] == 12) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void keysMoveThePlayerAndTheCameraFollows() {
        Phone.playLevel(0);
        final ActorWorld w = Phone.world();
        // The level starts with the player falling, so the test first waits until the player is on
        // the ground.
        Phone.waitFor("the player on the ground", new Phone.Check() {
            public boolean ok() {
                return !w.falling[0];
            }
        });
        int x = Phone.playerX();
        Phone.runRight(6 * 32, false);
        assertTrue("6 runs right", Phone.playerX() > x + 100);
        assertTrue("the camera follows", GameController.scrollX > 0);
        // runRight lets go of 6, and the player slows to a stop before the run left is measured.
        Phone.waitFor("the player stopped", new Phone.Check() {
            public boolean ok() {
                return w.velX[0] == 0;
            }
        });
        x = Phone.playerX();
        Phone.hold(52);
        Phone.sleep(600);
        Phone.release(52);
        assertTrue("4 runs left", Phone.playerX() < x);
        Phone.closeMessage();

        final int ground = w.posY[0];
        Phone.tap(50);
        // the level's sign can open its message in the jump
        Phone.waitFor("a jump", new Phone.Check() {
            public boolean ok() {
                Phone.closeMessage();
                // 20 * 128 is 20 pixels above the ground in ActorWorld's units.
                return w.posY[0] < ground - 20 * 128;
            }
        });
        Phone.waitFor("the landing", new Phone.Check() {
            public boolean ok() {
                Phone.closeMessage();
                return !w.falling[0] && w.posY[0] == ground;
            }
        });

        Phone.hold(56);
        Phone.sleep(200);
        // State 12 is what holding 8 gives the player.
        assertEquals("8 crouches", 12, w.state[0]);
        Phone.release(56);

        assertEquals("the level starts with the blaster", 0, GameController.weapon);
        Phone.hold(53);
        Phone.waitFor("a shot", new Phone.Check() {
            public boolean ok() {
                return shots() > 0;
            }
        });
        Phone.release(53);

        // 4 held and 2 pressed make the diagonal 1: a shot aimed up
        Phone.waitFor("the first shot gone", new Phone.Check() {
            public boolean ok() {
                return shots() == 0;
            }
        });
        Phone.hold(52);
        Phone.sleep(100);
        // 4 is held first and then 2, which the clock turns into the diagonal key 49.
        Phone.hold(50);
        Phone.waitFor("a shot aimed up", new Phone.Check() {
            public boolean ok() {
                for (int i = 0; i < 30; i++) {
                    if (w.alive[i] && ActorWorld.type[i] == 12 && w.velY[i] < 0) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertTrue(Phone.midlet.gameCanvas.ticker.diagonalHeld);
        assertEquals(49, GameClock.heldKey);
        Phone.release(50);
        // Letting go of 2 gives back the key still held, 52, instead of clearing heldKey.
        assertEquals("letting go of 2 leaves 4 held", 52, GameClock.heldKey);
        Phone.release(52);
        assertFalse(Phone.midlet.gameCanvas.ticker.diagonalHeld);
    }

    @Test
    public void bugsComeFromTheirTilesAndTheirTouchCostsAPip() {
        Phone.playLevel(1);
        final ActorWorld w = Phone.world();
        final int col = 21;
        // Tile 46 in row 8 marks where a bug comes from.
        assertEquals(46, w.level.tiles[8][col]);
        // Column 19 is near enough for the tile at column 21 to give up its bug.
        Phone.runRight(19 * 32, false);
        assertEquals("the tile gave its bug", 0, w.level.tiles[8][col]);
        int bug = -1;
        // Keeps the last live slot of type 2 found.
        for (int i = 1; i < 30; i++) {
            if (w.alive[i] && ActorWorld.type[i] == 2) {
                bug = i;
            }
        }
        assertTrue("a bug of the level's first kind", bug > 0);
        // the bug off the ground while its charge's timer is still long: the frame goes on
        final int leaper = bug;
        final RuntimeException[] thrown = {null};
        // Run on the event thread so that no frame moves the bug between the changes: 64 << 7
        // lifts it 64 pixels, and one updateAll runs, with any exception kept for the assert.
        Phone.onEventThread(new Runnable() {
            public void run() {
                w.posY[leaper] -= 64 << 7;
                w.falling[leaper] = false;
                w.thinkTimer[leaper] = 32;
                try {
                    w.updateAll();
                } catch (RuntimeException e) {
                    thrown[0] = e;
                }
            }
        });
        assertNull("a charging bug in the air: " + thrown[0], thrown[0]);
        final int pips = GameController.hitPoints;
        // 6 is held again after each message box, until the touch costs a pip.
        Phone.waitFor("a hit", new Phone.Check() {
            public boolean ok() {
                Phone.closeMessage();
                if (GameClock.heldKey == 0) {
                    Phone.hold(54);
                }
                return GameController.hitPoints < pips;
            }
        });
        Phone.release(54);
        assertEquals(pips - 1, GameController.hitPoints);
        Phone.mainMenu();
    }

    @Test
    public void aFlyingBugRestsWhenItsFlightEnds() {
        Phone.playLevel(3);
        final ActorWorld w = Phone.world();
        // The player is run to x 110 pixels, within sight of the bug.
        Phone.runRight(110, false);
        final int[] bug = {-1};
        Phone.waitFor("the bug of type 4 to see the player and take off", new Phone.Check() {
            public boolean ok() {
                for (int i = 1; i < 30; i++) {
                    if (w.alive[i] && ActorWorld.type[i] == 4 && w.alerted[i] && w.flightTimer[i] > 0) {
                        bug[0] = i;
                    }
                }
                return bug[0] > 0;
            }
        });
        // its flight ends on the next frame, over the map
        Phone.onEventThread(new Runnable() {
            public void run() {
                // Setting the timer to 1 ends the flight on the next frame.
                w.flightTimer[bug[0]] = 1;
            }
        });
        Phone.waitFor("the flight to end", new Phone.Check() {
            public boolean ok() {
                // Both 1 and 0 mean that the frame has not yet been handled, so the wait goes on
                // until the timer holds another value.
                return w.flightTimer[bug[0]] != 1 && w.flightTimer[bug[0]] != 0;
            }
        });
        assertTrue("it rests before it flies again: " + w.flightTimer[bug[0]], w.flightTimer[bug[0]] < 0);
        Phone.mainMenu();
    }
}
