/*
 * Boots the game, waits for three startup states in turn, opens the main menu with key 5 and
 * checks its six item ids, then verifies that moving the cursor down shifts the yellow marker
 * pixels lower while their total stays the same.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
    private static final int MARKER = 0xf0c828;

    /**
     * Rows of the frame that show the yellow cursor markers (common.png).
     */
    private static int[] markerRows() {
        // Scans every pixel and yields the first row holding the marker colour, or -1 if there is
        // none, and the count of matching pixels, not rows.
        int first = -1;
        int count = 0;
        for (int y = 0; y < Phone.screen.getHeight(); y++) {
            for (int x = 0; x < Phone.screen.getWidth(); x++) {
                if (Phone.pixel(x, y) == MARKER) {
                    if (first < 0) {
                        first = y;
                    }
                    count++;
                }
            }
        }
        return new int[]{first, count};
    }

    @Test
    public void logoLoadingTitleAndMainMenu() throws Exception {
        GameBase screen = Phone.start();
        Phone.waitFor(1, 5000);
        Phone.waitFor(2, 3000);
        Phone.waitFor(6, 5000);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor(8, 1000);
        // Only the first itemCount entries are compared.
        assertArrayEquals(new int[]{38, 39, 40, 41, 42, 43}, java.util.Arrays.copyOf(screen.menuItems, screen.itemCount));
        int[] before = markerRows();
        assertTrue(before[1] > 0);
        Phone.pressAction(Canvas.DOWN);
        assertEquals(1, screen.cursorIndex);
        int[] after = markerRows();
        // the markers moved one row down and the old ones were painted over
        assertTrue(after[0] > before[0]);
        assertEquals(before[1], after[1]);
    }
}
