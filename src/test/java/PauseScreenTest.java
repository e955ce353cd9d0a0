/*
 * Calls pauseApp in options, which shows state 7, and soft key 1 returns to options. Called again
 * during play, pauseApp shows state 14.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseScreenTest {
    @Test
    public void anInterruptionShowsThePauseScreenOrThePauseMenu() throws Exception {
        GameBase screen = Phone.title();
        Phone.press(Canvas.KEY_NUM5);
        Phone.choose(40, 11);
        // the phone pauses the MIDlet, as for an incoming call
        screen.midlet.pauseApp();
        // The frame loop answers the paused flag once, with onBackPressed, on its next frame.
        Phone.waitFor(7, 1000);
        Phone.softKey(1);
        Phone.waitFor(11, 1000);
        Phone.choose(46, 8);
        Phone.choose(38, 9);
        Phone.select();
        Phone.waitFor(21, 20000);
        screen.midlet.pauseApp();
        Phone.waitFor(14, 1000);
    }
}
