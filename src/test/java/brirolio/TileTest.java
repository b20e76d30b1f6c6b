/*
 * Plays levels 1, 2 and 5 through Phone, moving the player right by holding key 54 and checking
 * each tile's effect on the statics of GameController, ActorWorld and Level. walkUntil is the
 * shared driver: it polls a check and holds the key again whenever the game is not frozen and no
 * key is held, so an open message box halts the walk until someone closes it. walkToMessage uses
 * that halt to stop at the next sign or pickup. Each test ends with Phone.mainMenu so the next one
 * starts from the menu.
 */
package brirolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the map tiles act when the player reaches them. */
public class TileTest {

    /** Holds 6 until the check holds, with message boxes left open. */
    static void walkUntil(final Phone.Check check) {
        // The caller's check is tested before any hold, so the walk ends on the poll where it
        // first holds without holding the key once more.
        Phone.waitFor("the walk", new Phone.Check() {
            public boolean ok() {
                if (check.ok()) {
                    return true;
                }
                // While a message box freezes the game nothing is held, so the player stands still
                // until the box is closed.
                if (!GameController.frozen && GameClock.heldKey == 0) {
                    Phone.hold(54);
                }
                return false;
            }
        });
        // Letting go of the key here keeps the player from walking on past the point the next
        // assertion checks.
        Phone.release(54);
    }

    static void walkToMessage() {
        walkUntil(new Phone.Check() {
            public boolean ok() {
                return GameController.frozen;
            }
        });
    }

    @Test
    public void pickupsChangeTheWeaponAndHealAndSignsShowTheLevelsText() throws Exception {
        Phone.playLevel(1);
        final ActorWorld w = Phone.world();
        walkToMessage();
        // The expected text is entry 0 of cs2, loaded fresh through EntryTable rather than taken
        // from PMIDlet.textData.
        assertArrayEquals("the first sign shows cs2's first entry", new EntryTable("/brirolio/dat/cs2", false).texts[0], Phone.message());
        Phone.sleep(1500); // the box opens column by column
        Phone.screen();
        assertFalse(GameCanvas.lastPageShown);
        Phone.tap(56);
        assertTrue("8 turns the page", GameController.frozen);
        assertEquals(1, GameCanvas.pageIndex);
        Phone.screen();
        assertTrue(GameCanvas.lastPageShown);
        Phone.tap(56);
        assertFalse("8 on the last page closes it", GameController.frozen);

        // Pickups in walking order; each must set GameController.weapon and show text 60 plus that
        // weapon, so weapon 2 shows text 62.
        int[] weapons = {1, 2, 0};
        for (int i = 0; i < weapons.length; i++) {
            walkToMessage();
            assertEquals(weapons[i], GameController.weapon);
            assertArrayEquals(PMIDlet.textData.texts[60 + weapons[i]], Phone.message());
            // Closing the pickup's box unfreezes the game so the next walkToMessage can move on to
            // the next pickup.
            Phone.tap(56);
        }
        // The walk ends as soon as hit points rise above this saved count, and the heart must add
        // exactly one.
        final int pips = GameController.hitPoints;
        walkUntil(new Phone.Check() {
            public boolean ok() {
                return GameController.hitPoints > pips;
            }
        });
        assertEquals(pips + 1, GameController.hitPoints);
        assertEquals("the heart is taken", 0, w.level.tiles[8][16]);
        Phone.mainMenu();
    }

    @Test
    public void minesHurtSpringsThrowCheckpointsHoldAndLiftsCarry() {
        Phone.playLevel(2);
        final ActorWorld w = Phone.world();
        final int pips = GameController.hitPoints;
        // The mine sits at row 8, column 8 as tile 25 before the walk and must read 0 once it has
        // hurt the player.
        assertEquals(25, w.level.tiles[8][8]);
        walkUntil(new Phone.Check() {
            public boolean ok() {
                // Closing boxes inside the check keeps walkUntil from halting at a message before
                // the mine is reached.
                Phone.closeMessage();
                return GameController.hitPoints < pips;
            }
        });
        assertEquals("the mine is gone", 0, w.level.tiles[8][8]);
        assertEquals(pips - 1, GameController.hitPoints);

        // up to the wall, and a jump onto the springs before it throws the player over
        walkUntil(new Phone.Check() {
            public boolean ok() {
                Phone.closeMessage();
                // Positions are in pixels with 32 per tile, so this waits until the player is past
                // 416 and its x velocity is zero.
                return Phone.playerX() > 13 * 32 && w.velX[0] == 0;
            }
        });
        // Key 50 is tapped at the wall, then the wait holds until the player's state is 10.
        Phone.tap(50);
        Phone.waitFor("the spring", new Phone.Check() {
            public boolean ok() {
                return w.state[0] == 10;
            }
        });
        walkUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.playerX() > 16 * 32;
            }
        });
        // posY keeps seven extra low bits, so shifting right by 7 gives pixels; the player must be
        // at y 160 or less.
        assertTrue("over the wall", w.posY[0] >> 7 <= 5 * 32);

        // Running to 672 pixels passes a flag, and Level.startCol must then read 19.
        Phone.runRight(21 * 32, false);
        assertEquals("the flag touched is the restart point", 19, Level.startCol);
        // the lifts hold the player up over the pit
        Phone.runRight(30 * 32, false);
        // At 960 pixels the controller must be in state 6 with the player at y 256 exactly.
        assertEquals(6, GameController.state);
        assertEquals(256, w.posY[0] >> 7);
        Phone.mainMenu();
    }

    @Test
    public void aFriendFollowsAndTheExitWaitsForIt() throws Exception {
        Phone.playLevel(5);
        final ActorWorld w = Phone.world();
        assertEquals(7, ActorWorld.type[ActorWorld.partnerIndex]);
        // Runs to two columns before the map's right edge; the true flag is passed on to
        // Phone.runRight as it stands.
        Phone.runRight((Level.mapWidth - 2) * 32, true);
        assertTrue("the friend came along", w.posX[ActorWorld.partnerIndex] >> 7 > 15 * 32);
        walkUntil(new Phone.Check() {
            public boolean ok() {
                return GameController.frozen || GameController.state == 10;
            }
        });
        // If a box stopped the walk before state 10, it must be text 49 or 50, compared with == so
        // it must be the same array object.
        if (GameController.state != 10) {
            byte[] wait = Phone.message();
            assertTrue("the exit waits for the friend", wait == PMIDlet.textData.texts[49] || wait == PMIDlet.textData.texts[50]);
        }
        walkUntil(new Phone.Check() {
            public boolean ok() {
                Phone.closeMessage();
                return GameController.state == 10;
            }
        });
        // At the exit the player and the friend must be no more than 64 pixels apart.
        assertTrue(Math.abs(w.posX[0] - w.posX[ActorWorld.partnerIndex]) >> 7 <= 64);
        // The left soft key is pressed and the wait holds until state 13.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(13);
        Phone.mainMenu();
    }
}
