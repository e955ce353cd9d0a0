/*
 * Opens text 41 and checks how the help text ends and that it is taller than 96 pixels. It then
 * holds DOWN until textScroll stops, checks that holding longer leaves it there and that UP moves
 * it back, and finally opens text 42 and checks its version.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpAboutTest {
    @Test
    public void helpNamesTheKeysAndScrollsWhileHeld() throws Exception {
        GameBase screen = Phone.title();
        Phone.press(Canvas.KEY_NUM5);
        Phone.choose(41, 12);
        assertTrue(screen.textBuffer.toString().endsWith(" up 2, left 4, right 6, down 8"));
        assertTrue(screen.wrappedTextHeight > 8 * 12);
        int down = screen.getKeyCode(Canvas.DOWN);
        screen.keyPressed(down);
        Phone.frames(20);
        screen.keyReleased(down);
        int end = screen.textScroll;
        assertTrue(end > 0);
        // held further, it stays at the end of the text
        screen.keyPressed(down);
        Phone.frames(5);
        screen.keyReleased(down);
        // scrollTextDown clamps at wrappedTextHeight minus the box height, so the value reached
        // first is the limit.
        assertEquals(end, screen.textScroll);
        Phone.pressAction(Canvas.UP);
        assertTrue(screen.textScroll < end);
        Phone.softKey(1);
        Phone.waitFor(8, 1000);
        Phone.choose(42, 13);
        assertTrue(screen.textBuffer.toString().indexOf(" version 1.5.3") > 0);
        Phone.softKey(1);
        Phone.waitFor(8, 1000);
    }
}
