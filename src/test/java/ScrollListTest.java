/*
 * Opens the main menu on a short screen loaded from a device file and checks that the list scrolls
 * with the cursor, clamps the cursor at both ends, and shows a white arrow only toward hidden
 * rows.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * On a 176 x 150 screen the six rows of the main menu are longer than their box.
 */
public class ScrollListTest {
    /**
     * Reads the list box's middle column at its top edge, or seven pixels above its bottom edge.
     */
    private static int arrowPixel(boolean bottom) throws Exception {
        int x = Phone.intField("listX") + Phone.intField("listWidth") / 2;
        int y = Phone.intField("listY") + (bottom ? Phone.intField("listHeight") - 7 : 0);
        return Phone.pixel(x, y);
    }

    @Test
    public void theListScrollsWithTheCursorAndStopsAtItsEnds() throws Exception {
        GameBase screen = Phone.title("-d", "small/device.xml");
        assertEquals(150, screen.getHeight());
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor(8, 1000);
        assertTrue((Boolean) Phone.field("listScrollable"));
        assertEquals(0xffffff, arrowPixel(true));
        assertEquals(0, arrowPixel(false));
        // Seven presses, one past the last row, leave the cursor at index 5 rather than wrapping.
        for (int i = 0; i < 7; i++) {
            Phone.pressAction(Canvas.DOWN);
        }
        assertEquals(5, screen.cursorIndex);
        assertEquals(2, Phone.intField("listTopIndex"));
        assertEquals(0xffffff, arrowPixel(false));
        assertEquals(0, arrowPixel(true));
        for (int i = 0; i < 7; i++) {
            Phone.pressAction(Canvas.UP);
        }
        assertEquals(0, screen.cursorIndex);
        assertEquals(0, Phone.intField("listTopIndex"));
    }
}
