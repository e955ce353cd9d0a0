import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * Test driver: starts the game's MIDlet in MicroEmulator's headless mode and works its keys and
 * soft keys as a player would. Each test class runs in a JVM of its own (see pom.xml).
 */
final class Phone {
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
}
