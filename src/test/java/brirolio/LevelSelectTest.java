package brirolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the level select offers the levels reached, and starts one with its intro and timer. */
public class LevelSelectTest {

    @Test
    public void levelSelectOffersTheLevelsReachedAndStartsOne() {
        PMIDlet midlet = Phone.start();
        GameMenu menu = Phone.choose(1);
        assertEquals(14, menu.state);
        // 6 cannot go past the only level reached, so the select stays at 0.
        Phone.press(54);
        assertEquals("a new player has only the first level", 0, menu.progress);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, menu.state);

        // the progress record counts only once a level has been won (flag 2)
        RecordStoreHelper.writeBytes((byte) 2, new byte[] {2});
        // Record 2 alone is ignored while flag 2 is false; choose, back and choose again makes the
        // select re-read it.
        Phone.choose(1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(1);
        assertEquals(0, menu.progress);
        Phone.press(Phone.SOFT_LEFT);
        PMIDlet.savedFlags[2] = true;
        RecordStoreHelper.writeBooleans((byte) 1, PMIDlet.savedFlags);
        Phone.choose(1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(1);
        assertEquals("it opens on the last level reached", 2, menu.progress);
        // 6 stops at the last level reached, and 4 pressed three times stops at 0.
        Phone.press(54);
        assertEquals(2, menu.progress);
        Phone.press(52, 52, 52);
        assertEquals(0, menu.progress);
        // From 0, 6 moves to level 1, which soft right starts.
        Phone.press(54);

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, midlet.gameCanvas.screenState);
        Phone.waitForState(13);
        assertEquals(1, GameController.levelIndex);
        assertEquals(8, GameController.loadStep);
        // L1.niv names the pieces s w 1 2 3 p f: joined left to right, the player at the leftmost checkpoint
        assertEquals(6 + 12 + 6 + 6 + 6 + 6 + 8, Level.mapWidth);
        assertEquals(12, Level.mapHeight);
        // Row 8, column 8 is the third column of the second piece, which starts at column 6.
        assertEquals(43, Phone.world().level.tiles[8][6 + 2]);
        assertEquals(1, Level.startCol);
        assertEquals(8, Level.startRow);
        // The x is in pixels: column 1 * 32 + 16 = 48, the middle of the start column.
        assertEquals(1 * 32 + 16, Phone.playerX());
        Phone.press(53);
        assertEquals(6, GameController.state);
        // For level index 1 the limit is (1 + 1) * 12 + 55 = 79 seconds; the check allows up to 5
        // seconds already gone.
        int limit = (1 + 1) * 12 + 55;
        assertTrue(GameClock.secondsLeft <= limit && GameClock.secondsLeft > limit - 5);
        assertEquals(3, GameController.lives);
        assertEquals(3, GameController.hitPoints);
    }
}
