/*
 * Collects the emulator's log messages, opens state 33 from the title with soft key 2, and picks
 * text 137, which enters state -9. It then checks that the MIDlet was replaced and that the
 * expected URL was logged.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class ExitTest {
    @Test
    public void yesHandsTheLinkToThePhoneAndQuits() throws Exception {
        final StringBuffer log = new StringBuffer();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.append(event.getMessage()).append('\n');
            }
        });
        GameBase screen = Phone.title();
        Phone.softKey(2);
        Phone.waitFor(33, 1000);
        Phone.choose(137, -9);
        // State -9 calls notifyDestroyed and ends the frame loop; the sleep gives the emulator
        // time to drop the MIDlet.
        Thread.sleep(500);
        assertNotSame(screen.midlet, MIDletBridge.getCurrentMIDlet());
        assertTrue(log.toString(), log.indexOf("following URL: http://wap.operator.example/") >= 0);
    }
}
