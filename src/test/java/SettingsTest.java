import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Song select and options save at once, into a file record store that outlives the MIDlet.
 */
public class SettingsTest {
    private static final String[] TITLES = {"morning run", "paper planes", "neon tide", "quiet engine", "city lights",
            "rain dance", "orbit", "first step", "sunset drive", "tin robot", "last train"};

    private static byte[] saved() {
        byte[] data = new byte[54];
        Phone.screen.loadData(data, 54);
        return data;
    }

    private static String title() throws Exception {
        return Phone.field("songTitleBuffer").toString();
    }

    @Test
    public void songSelectAndOptionsComeBackAfterARestart() throws Exception {
        File home = new File("target/home-" + System.currentTimeMillis());
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.title("--rms", "file");
        Phone.press(Canvas.KEY_NUM5);
        Phone.choose(39, 10);
        // right cycles through every chart and back to the first, saving each step
        for (int i = 1; i <= 11; i++) {
            Phone.pressAction(Canvas.RIGHT);
            assertEquals(TITLES[i % 11], title());
            assertEquals(i % 11, saved()[7]);
        }
        Phone.pressAction(Canvas.LEFT);
        assertEquals(TITLES[10], title());
        Phone.select();
        Phone.select();
        assertEquals(TITLES[1], title());
        Phone.cursorTo(66);
        Phone.pressAction(Canvas.LEFT);
        assertEquals(2, saved()[9]);
        Phone.choose(46, 8);
        Phone.choose(40, 11);
        // arrow appearance: normal, hidden, sudden, stealth, normal
        for (int i = 1; i <= 4; i++) {
            Phone.pressAction(Canvas.RIGHT);
            assertEquals(i % 4, saved()[4]);
        }
        Phone.pressAction(Canvas.LEFT);
        assertEquals(3, saved()[4]);
        // volume: eight steps from 100 %, then round to 0 %
        Phone.cursorTo(50);
        Phone.pressAction(Canvas.RIGHT);
        assertEquals(0, saved()[2]);
        Phone.pressAction(Canvas.LEFT);
        Phone.pressAction(Canvas.LEFT);
        assertEquals(6, saved()[2]);
        // the menu's exit row, then "no": the MIDlet ends
        Phone.choose(46, 8);
        Phone.choose(43, 33);
        Phone.choose(138, -9);
        DDRMIDlet.screen = null;
        Phone.title("--rms", "file");
        Phone.press(Canvas.KEY_NUM5);
        Phone.choose(39, 10);
        assertEquals(TITLES[1], title());
        byte[] data = (byte[]) Phone.field("saveData");
        assertEquals(1, data[7]);
        assertEquals(2, data[9]);
        assertEquals(3, data[4]);
        assertEquals(6, data[2]);
    }
}
