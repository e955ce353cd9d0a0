/*
 * Starts hard and presses no keys. It expects result 0 and gauge entry 1 at 0, then states 24, 23
 * and the title, with no score saved.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FailTest {
    @Test
    public void missedArrowsEmptyTheGaugeAndEndTheGame() throws Exception {
        Phone.title();
        Phone.startSong(2);
        Phone.waitFor(22, 20000);
        assertEquals(0, Phone.intField("gameResult"));
        assertEquals(0, ((int[]) Phone.field("gaugeState"))[1]);
        Phone.waitFor(24, 3000);
        Phone.waitFor(23, 3000);
        Phone.waitFor(6, 5000);
        assertEquals(0, Phone.savedScore(0));
    }
}
