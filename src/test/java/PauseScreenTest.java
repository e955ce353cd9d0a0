import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseScreenTest {
    @Test
    public void anInterruptionShowsThePauseScreenOrThePauseMenu() throws Exception {
        GameBase screen = Phone.title();
        Phone.press(Canvas.KEY_NUM5);
        Phone.cursorTo(40);
        Phone.select();
        Phone.waitFor(11, 1000);
        // the phone pauses the MIDlet, as for an incoming call
        screen.midlet.pauseApp();
        Phone.waitFor(7, 1000);
        Phone.softKey(1);
        Phone.waitFor(11, 1000);
        Phone.cursorTo(46);
        Phone.select();
        Phone.waitFor(8, 1000);
        Phone.cursorTo(38);
        Phone.select();
        Phone.waitFor(9, 1000);
        Phone.select();
        Phone.waitFor(21, 20000);
        screen.midlet.pauseApp();
        Phone.waitFor(14, 1000);
    }
}
