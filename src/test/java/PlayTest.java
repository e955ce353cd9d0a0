import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class PlayTest {
    @Test
    public void keysJudgeTheArrowsAsTheyReachTheTop() throws Exception {
        Phone.title();
        Phone.startSong(0);
        // the first easy arrows of the first chart; the fourth is a hold arrow
        Phone.play(new int[]{Phone.PERFECT, Phone.PERFECT, Phone.BOO, Phone.PERFECT, Phone.MISS, Phone.PERFECT}, 6);
        int[] counts = (int[]) Phone.field("judgeCounts");
        long end = System.currentTimeMillis() + 3000;
        while (counts[0] < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Phone.frames(2);
        assertArrayEquals(new int[]{4, 0, 0, 1, 1, 1, 0}, counts);
        assertEquals(2, Phone.intField("maxCombo"));
        assertEquals(1, Phone.intField("combo"));
        // 20000 times the combo weight 5 for each perfect, doubled for the one that starts a hold
        assertEquals(500000, Phone.intField("score"));
        // from 13 on easy: up one level for two perfects, down one for a boo and for a miss
        assertEquals(12, ((int[]) Phone.field("gaugeState"))[1]);
    }
}
