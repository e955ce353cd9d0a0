import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class AutoPlayTest {
    @Test
    public void autoPlayHitsEveryArrowAndSavesNothing() throws Exception {
        Phone.title("--propertiesjad", "src/test/resources/autoplay.jad");
        Phone.startSong(0);
        Phone.waitFor(27, 40000);
        assertArrayEquals(new int[]{11, 0, 0, 0, 0, 1, 0}, (int[]) Phone.field("judgeCounts"));
        // a perfect run, but no credits and no high score
        assertEquals(1, Phone.intField("gameResult"));
        assertEquals(0, Phone.savedScore(0));
        Phone.frames(140);
        assertEquals(27, Phone.screen.state);
        // select takes the first choice, retry
        Phone.select();
        Phone.waitFor(18, 10000);
    }
}
