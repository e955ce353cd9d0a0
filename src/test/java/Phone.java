import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * Test driver: starts the game's MIDlet in MicroEmulator's headless mode and works its keys and
 * soft keys as a player would. Each test class runs in a JVM of its own (see pom.xml).
 */
final class Phone {
    static final int PERFECT = 0;
    static final int BOO = 3;
    static final int MISS = 4;
    static final int HOLD_NG = 6;
    /**
     * The keys of lanes 0 to 3: left, down, up, right.
     */
    static final int[] LANE_KEYS = {Canvas.KEY_NUM4, Canvas.KEY_NUM8, Canvas.KEY_NUM2, Canvas.KEY_NUM6};
    static GameBase screen;

    /**
     * Starts the MIDlet; extra arguments follow its class name (e.g. --propertiesjad FILE).
     */
    static GameBase start(String... extra) throws Exception {
        String[] args = new String[3 + extra.length];
        args[0] = "--appclassloader";
        args[1] = "system";
        args[2] = "DDRMIDlet";
        System.arraycopy(extra, 0, args, 3, extra.length);
        Headless.main(args);
        long end = System.currentTimeMillis() + 10000;
        while (DDRMIDlet.screen == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        screen = DDRMIDlet.screen;
        return screen;
    }

    /**
     * Starts the game and waits for the title screen.
     */
    static GameBase title(String... extra) throws Exception {
        start(extra);
        waitFor(6, 10000);
        return screen;
    }

    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        frames(2);
    }

    static void pressAction(int gameAction) throws Exception {
        press(screen.getKeyCode(gameAction));
    }

    static void select() throws Exception {
        pressAction(Canvas.FIRE);
    }

    /**
     * Presses the soft key that carries the label of the given id, as the emulator does.
     */
    static void softKey(int label) throws Exception {
        screen.commandAction(new Command(screen.menuLabels[screen.menuIndex][label], Command.BACK, 1), screen);
        frames(2);
    }

    /**
     * Moves the cursor of the current list to the row that shows the given text id.
     */
    static void cursorTo(int textId) throws Exception {
        for (int i = 0; i < 8 && screen.menuItems[screen.cursorIndex] != textId; i++) {
            pressAction(Canvas.DOWN);
        }
        assertEquals("row", textId, screen.menuItems[screen.cursorIndex]);
    }

    /**
     * Selects the row that shows the given text id and waits for the state it opens.
     */
    static void choose(int textId, int state) throws Exception {
        cursorTo(textId);
        select();
        waitFor(state, 1000);
    }

    static void waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (screen.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals("state", state, screen.state);
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            long frame = screen.frameTime;
            long end = System.currentTimeMillis() + 2000;
            while (screen.frameTime == frame && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
        }
    }

    /**
     * The colour of a pixel of the last frame shown.
     */
    static int pixel(int x, int y) {
        Image shot = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * A field of the game screen, read as a player reads the screen.
     */
    static Object field(String name) throws Exception {
        Field f = DanceGameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    static int intField(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    /**
     * The chart time now: the screen's songTime of this frame plus the time since the frame began.
     */
    static int songTime() throws Exception {
        long frame;
        int time;
        do {
            frame = screen.frameTime;
            time = intField("songTime");
        } while (frame != screen.frameTime);
        return time + (int) (System.currentTimeMillis() - frame);
    }

    /**
     * Plays count arrows as they reach the top, the n-th as plan[n % plan.length] says: PERFECT
     * presses on time and keeps a hold arrow's key down to its end, BOO presses 270 ms early, MISS
     * lets the arrow pass, HOLD_NG presses on time and lets go at once. Returns when play ends.
     */
    static void play(int[] plan, int count) throws Exception {
        int[][] notes = (int[][]) field("noteBuffer");
        boolean[] done = new boolean[200];
        int held = -1;
        int handled = 0;
        while (screen.state == 21 && (handled < count || held >= 0)) {
            int now = songTime();
            if (held >= 0 && now > notes[held][7] + 60) {
                screen.keyReleased(LANE_KEYS[notes[held][2] & 3]);
                held = -1;
            }
            int next = -1;
            for (int i = 0; i < 200; i++) {
                if (notes[i][0] != -1 && (notes[i][2] & 0x10) == 0 && !done[i]
                        && (next < 0 || notes[i][1] < notes[next][1])) {
                    next = i;
                }
            }
            int action = plan[handled % plan.length];
            if (next >= 0 && handled < count && notes[next][1] - now <= (action == BOO ? 270 : 30)) {
                done[next] = true;
                handled++;
                if (action != MISS) {
                    int key = LANE_KEYS[notes[next][2] & 3];
                    screen.keyPressed(key);
                    if (action == PERFECT && notes[next][5] == 1) {
                        held = next;
                    } else {
                        screen.keyReleased(key);
                    }
                }
            }
            Thread.sleep(2);
        }
    }

    /**
     * From the title screen through play and difficulty (0 easy, 1 normal, 2 hard) to the song.
     */
    static void startSong(int difficulty) throws Exception {
        press(Canvas.KEY_NUM5);
        waitFor(8, 1000);
        choose(38, 9);
        cursorTo(68 + difficulty);
        select();
        waitFor(21, 20000);
    }

    /**
     * The high score of the song as the record store holds it.
     */
    static int savedScore(int song) {
        byte[] data = new byte[54];
        screen.loadData(data, 54);
        int at = 10 + song * 4;
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
    }
}
