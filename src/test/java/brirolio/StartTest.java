/*
 * Starts the program once through Phone.start and checks what a first start leaves behind: the
 * midlet's stage, the canvas on the display with its screen state, the menu state, and the
 * starting contents of record stores 1 to 8 as read back through RecordStoreHelper.
 */
package brirolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 1: the first start loads in stages, creates the scoreNames and shows the title. */
public class StartTest {

    @Test
    public void firstStartCreatesTheRecordsAndShowsTheTitle() {
        PMIDlet midlet = Phone.start();
        assertEquals(6, midlet.stage);
        assertEquals(midlet.gameCanvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(0, midlet.gameCanvas.screenState);
        assertEquals(0, midlet.menu.state);
        assertArrayEquals(new byte[] {1, 0, 0}, RecordStoreHelper.readBytes(1, 3));
        assertArrayEquals(new byte[] {0}, RecordStoreHelper.readBytes(2, 1));
        assertArrayEquals(new int[] {25000, 10000, 5000, 2500, 1500}, RecordStoreHelper.readInts(3, 5));
        // Records 4 to 8 inclusive, five in all, must each start with the same three bytes.
        for (int i = 4; i <= 8; i++) {
            assertArrayEquals(new byte[] {13, 10, 27}, RecordStoreHelper.readBytes(i, 3));
        }
        assertEquals(8, PMIDlet.slotTypes.length);
    }
}
