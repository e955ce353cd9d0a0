import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ClearTest {
    @Test
    public void aClearedSongShowsResultsAndKeepsTheHighScore() throws Exception {
        GameBase screen = Phone.title();
        Phone.startSong(0);
        Phone.play(new int[]{Phone.PERFECT, Phone.PERFECT, Phone.MISS}, Integer.MAX_VALUE);
        Phone.waitFor(22, 10000);
        Phone.waitFor(27, 10000);
        // 8 of the 11 easy arrows perfect (one a hold kept to its end), 3 missed: grade c
        assertArrayEquals(new int[]{8, 0, 0, 0, 3, 1, 0}, (int[]) Phone.field("judgeCounts"));
        assertEquals(1, Phone.intField("gameResult"));
        assertEquals(4, Phone.intField("rankIndex"));
        int score = Phone.intField("score");
        assertEquals(score, Phone.savedScore(0));
        // the prompt takes keys once both pages have been shown; right picks "menu"
        Phone.frames(90);
        Phone.pressAction(Canvas.RIGHT);
        Phone.select();
        Phone.waitFor(6, 5000);
        Phone.press(Canvas.KEY_NUM5);
        Phone.choose(39, 10);
        assertEquals(score, Phone.intField("highScore"));
    }
}
