/*
 * Plays easy with every arrow perfect, expects result 3 and a saved score, then waits for state 28
 * and leaves it with soft key 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CreditsTest {
    @Test
    public void aGradeAClearRunsTheCreditsUntilBack() throws Exception {
        Phone.title();
        Phone.startSong(0);
        // A one-entry plan with no count limit plays every arrow perfect until play ends.
        Phone.play(new int[]{Phone.PERFECT}, Integer.MAX_VALUE);
        Phone.waitFor(27, 15000);
        assertEquals(3, Phone.intField("gameResult"));
        assertEquals(Phone.intField("score"), Phone.savedScore(0));
        Phone.waitFor(28, 15000);
        Phone.frames(20);
        Phone.softKey(1);
        Phone.waitFor(6, 5000);
    }
}
