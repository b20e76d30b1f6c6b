package brirolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 12: the map tiles act when the player reaches them. */
public class TileTest {

    static byte[] message() throws Exception {
        Field message = GameController.class.getDeclaredField("message");
        message.setAccessible(true);
        return (byte[]) message.get(Phone.midlet.screen);
    }

    /** Holds 6 until the check holds, with message boxes left open. */
    static void walkUntil(final Phone.Check check) {
        Phone.waitFor("the walk", new Phone.Check() {
            public boolean ok() {
                if (check.ok()) {
                    return true;
                }
                if (!GameController.loading && GameClock.pendingEvent == 0) {
                    Phone.hold(54);
                }
                return false;
            }
        });
        Phone.release(54);
    }

    static void walkToMessage() {
        walkUntil(new Phone.Check() {
            public boolean ok() {
                return GameController.loading;
            }
        });
    }

    @Test
    public void pickupsChangeTheWeaponAndHealAndSignsShowTheLevelsText() throws Exception {
        Phone.playLevel(1);
        final ActorWorld w = Phone.world();
        walkToMessage();
        assertArrayEquals("the first sign shows cs2's first entry", new EntryTable("/brirolio/dat/cs2", false).texts[0], message());
        Phone.tap(56);
        assertFalse("8 closes it", GameController.loading);

        int[] weapons = {1, 2, 0};
        for (int i = 0; i < weapons.length; i++) {
            walkToMessage();
            assertEquals(weapons[i], GameController.difficulty);
            assertArrayEquals(PMIDlet.textData.texts[60 + weapons[i]], message());
            Phone.tap(56);
        }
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
    public void aMineHurtsAndGoesOff() {
        Phone.playLevel(2);
        final ActorWorld w = Phone.world();
        final int pips = GameController.hitPoints;
        assertEquals(25, w.level.tiles[8][8]);
        walkUntil(new Phone.Check() {
            public boolean ok() {
                Phone.closeMessage();
                return GameController.hitPoints < pips;
            }
        });
        assertEquals("the mine is gone", 0, w.level.tiles[8][8]);
        assertEquals(pips - 1, GameController.hitPoints);
    }
}
