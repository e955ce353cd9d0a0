import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PauseTest {
    @Test
    public void continueReplaysTheStepsThenHandsBackTheKeys() throws Exception {
        Phone.title();
        Phone.startSong(0);
        int[] counts = (int[]) Phone.field("judgeCounts");
        // three arrows, then a hold arrow let go at once
        Phone.play(new int[]{Phone.PERFECT, Phone.PERFECT, Phone.PERFECT, Phone.HOLD_NG}, 4);
        Phone.frames(8);
        assertEquals(4, counts[0]);
        assertEquals(1, counts[6]);
        Phone.softKey(5);
        Phone.waitFor(14, 1000);
        // options and help open from the pause menu and return to it
        Phone.choose(40, 11);
        Phone.choose(46, 14);
        Phone.choose(41, 12);
        Phone.softKey(1);
        Phone.waitFor(14, 1000);
        Phone.choose(44, 21);
        assertEquals(0, counts[0]);
        assertTrue((Boolean) Phone.field("patternReplay"));
        waitForReplayEnd();
        // the failed hold is replayed as failed, and the keys come back before the next arrow
        assertEquals(4, counts[0]);
        assertEquals(0, counts[5]);
        assertEquals(1, counts[6]);
        Phone.play(new int[]{Phone.PERFECT}, 1);
        Phone.frames(3);
        assertEquals(5, counts[0]);
        assertEquals(5, Phone.intField("combo"));
        Phone.softKey(5);
        Phone.waitFor(14, 1000);
        Phone.cursorTo(45);
        Phone.select();
        Phone.waitFor(6, 5000);
        // on hard an arrow lies between the hold's head and its tail: the replay gives both back
        Phone.startSong(2);
        Phone.play(new int[]{Phone.PERFECT}, 9);
        Phone.softKey(5);
        Phone.waitFor(14, 1000);
        Phone.choose(44, 21);
        while (Phone.songTime() < 6200) {
            Thread.sleep(5);
        }
        // the six arrows, the hold's head and the arrow inside the hold
        assertEquals(8, counts[0]);
        waitForReplayEnd();
        assertFalse((Boolean) Phone.field("patternReplay"));
    }

    private static void waitForReplayEnd() throws Exception {
        long end = System.currentTimeMillis() + 12000;
        while ((Boolean) Phone.field("patternReplay") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }
}
