/*
 * The first startApp builds, shows and starts a DanceGameScreen, and later calls only show it
 * again; pauseApp sets the shared GameBase pause flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DDRMIDlet extends MIDlet {
    public static GameBase screen;
    public static Display display;
    public DDRMIDlet() {display=Display.getDisplay(this);}
    public final void startApp() {if (screen==null) {screen=new DanceGameScreen(this);display.setCurrent(screen);screen.start();} else {display.setCurrent(screen);}}
    public final void pauseApp() {if (screen!=null) GameBase.paused=true;}
    public final void destroyApp(boolean unconditional) {}
}
