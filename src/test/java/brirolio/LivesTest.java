/*
 * Lives are spent by falling into the first pit with runRight told not to jump, or by walking into
 * a bug until the pips run out. playOn resumes through the intro, state 13, after each lost life,
 * and the fourth fall on level 7 ends the game. Then SOFT_LEFT opens the name entry, and the table
 * in records 3 to 8 is checked.
 */
package brirolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: falls and lost health cost lives, play restarts at the last checkpoint, and game over asks for a name. */
public class LivesTest {

    /**
     * runRight returns as soon as play leaves state 6, so the wait accepts 14, a life lost, and 2,
     * game over, so the last fall also returns.
     */
    static void fallInThePit() {
        Phone.runRight(Level.mapWidth * 32, false);
        Phone.waitFor("a life lost", new Phone.Check() {
            public boolean ok() {
                return GameController.state == 14 || GameController.state == 2;
            }
        });
    }

    /**
     * 5 dismisses the lost-life screen, 13 is the intro, and a second 5 starts play.
     */
    static void playOn() {
        Phone.press(53);
        Phone.waitForState(13);
        Phone.press(53);
    }

    @Test
    public void aFallCostsALifeAndPlayRestartsAtTheLastCheckpoint() {
        Phone.playLevel(0);
        // 15 * 32 pixels is past column 14, where the touched checkpoint becomes the restart
        // column.
        Phone.runRight(15 * 32, true);
        assertEquals("the checkpoint touched is the restart point", 14, Level.startCol);
        fallInThePit();
        assertEquals(14, GameController.state);
        assertEquals(2, GameController.lives);
        assertEquals(3, GameController.hitPoints);
        playOn();
        // Play restarts at the middle of column 14: 14 * 32 + 16 = 464.
        assertEquals(14 * 32 + 16, Phone.playerX());
        Phone.mainMenu();
    }

    @Test
    public void lostHealthCostsALife() {
        Phone.playLevel(1);
        final ActorWorld w = Phone.world();
        Phone.runRight(17 * 32, false);
        int pips = GameController.hitPoints;
        assertTrue(pips > 0);
        // walk into the bug until the pips run out and the player drops
        Phone.waitFor("the player hit", new Phone.Check() {
            public boolean ok() {
                Phone.runRight(Level.mapWidth * 32, false);
                return GameController.state == 14;
            }
        });
        // The new life starts with the pips refilled to 3.
        assertEquals(2, GameController.lives);
        assertEquals(3, GameController.hitPoints);
        assertTrue(w.state[0] == 3 || !w.alive[0]);
        playOn();
        Phone.mainMenu();
    }

    @Test
    public void gameOverAsksForANameForAHighScore() {
        // the nest's bug walks into the mines: its points make a high score
        Phone.playLevel(7);
        Phone.waitForState(10);
        final int score = GameController.score;
        // Between 5000 and 2500, so the score goes into the table at index 3.
        assertTrue(score > 2500 && score < 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(13);
        Phone.press(53);
        // Three falls leave 2, 1, then 0 lives, each followed by playOn; the fourth fall ends the
        // game.
        for (int lives = 3; lives > 0; lives--) {
            fallInThePit();
            assertEquals(lives - 1, GameController.lives);
            playOn();
        }
        fallInThePit();
        assertEquals("game over", 2, GameController.state);
        // The name in record 7, the fourth entry, is kept to check that it moves down a place.
        byte[] fourthName = RecordStoreHelper.readBytes(7, 3);
        Phone.press(Phone.SOFT_LEFT);
        GameMenu menu = Phone.midlet.menu;
        assertEquals("a name for the table", 10, menu.state);
        // Index 3 is the fourth row, counted from 0.
        assertEquals(3, GameController.highlightIndex);
        Phone.press(50, 54, 56, 54, 50, 50);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("the table", 6, menu.state);
        // The new score takes index 3, the old 2500 moves to index 4, and 1500 drops off.
        assertArrayEquals(new int[] {25000, 10000, 5000, score, 2500}, RecordStoreHelper.readInts(3, 5));
        assertArrayEquals(new byte[] {11, 9, 12}, RecordStoreHelper.readBytes(7, 3));
        assertArrayEquals("the beaten score keeps its name", fourthName, RecordStoreHelper.readBytes(8, 3));
    }
}
