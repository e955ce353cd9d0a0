import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The engine under the game screen: the frame loop, the state machine, keys, soft keys, lists,
 * the text box, sound and saving.
 */
public abstract class GameBase extends Canvas implements Runnable, CommandListener, PlayerListener {
    /**
     * Milliseconds per frame. The screen counts frames, so this stays fixed.
     */
    private static final int FRAME_PERIOD = 60;
    private static final String RECORD_STORE = "save";
    /**
     * Set by the MIDlet's pauseApp; the loop answers it once with onBackPressed.
     */
    public static boolean paused;

    public DDRMIDlet midlet;
    /**
     * The game's texts by id, one line of texts.txt each.
     */
    public String[] strings = new String[140];
    /**
     * On when the descriptor has the attribute Auto-Play: true.
     */
    public boolean autoPlay;
    public int state;
    /**
     * Remembered states of pushState. The stack wraps after 16 entries, so a game that never
     * pops back through its menus does not run out of room.
     */
    private int[] stateStack = new int[16];
    private int stackDepth;
    public long frameTime;

    // painting
    public int screenWidth;
    public int screenHeight;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    /**
     * A soft key bar drawn by the game; none here, the emulator shows the soft keys.
     */
    public Image softKeyBar;
    public boolean redrawRequested;
    public boolean stateDirty;
    public boolean fullRedraw;
    public boolean partialRedraw;
    /**
     * Frames are drawn into this image, so a partial redraw keeps what was drawn before.
     */
    private Image frameImage;
    private ClipPainter canvasPainter = new ClipPainter();
    private ClipPainter viewPainter = new ClipPainter();

    // keys
    /**
     * Keys down now, and keys pressed since the last frame, as flagTable masks.
     */
    private int keysDown;
    private int keysPressed;
    private int framePresses;

    // soft keys
    public String[][] menuLabels = {{"select", "back", "exit", null, null, "pause"}};
    public int menuIndex;
    private Command[] menuCommands = new Command[2];
    public Command pendingCommand;
    public Item pendingItem;

    // lists
    public int[] menuItems = new int[8];
    public int itemCount;
    public int cursorIndex;
    public int focusIndex;

    // text box
    public StringBuffer textBuffer = new StringBuffer();
    private Vector textLines = new Vector();
    private TextRenderer textFont;
    private int textBoxWidth;
    private int textBoxHeight;
    public int wrappedTextHeight;
    /**
     * How many pixels the text is moved up in its box.
     */
    public int textScroll;
    public boolean textChanged;

    // sound
    private String[] audioNames;
    private Player player;
    private int volume = 100;
    /**
     * When the playing song's player reported that it started, 0 before that.
     */
    public long musicStartTime;

    public GameBase(DDRMIDlet m) {
        midlet = m;
        autoPlay = "true".equals(m.getAppProperty("Auto-Play"));
        try {
            String text = new String(readAll(getClass().getResourceAsStream("/texts.txt")), "UTF-8");
            int start = 0;
            for (int i = 0; i < strings.length && start <= text.length(); i++) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                strings[i] = text.substring(start, end);
                start = end + 1;
            }
        } catch (IOException ignored) {
        }
        setCommandListener(this);
    }

    public abstract void updateLayout();

    public abstract void onBackPressed();

    /**
     * Lays out the screen, enters state 0 and starts the loop.
     */
    public final void start() {
        updateLayout();
        changeState(0, true);
        new Thread(this).start();
    }

    protected void sizeChanged(int w, int h) {
        updateLayout();
    }

    public final void run() {
        while (state != -9) {
            frameTime = System.currentTimeMillis();
            if (paused) {
                onBackPressed();
                paused = false;
            }
            synchronized (this) {
                framePresses = keysPressed;
                keysPressed = 0;
            }
            if (pendingCommand != null) {
                onCommand();
            }
            onStateUpdate();
            renderFrame();
            repaint();
            serviceRepaints();
            long rest = FRAME_PERIOD - (System.currentTimeMillis() - frameTime);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Draws the frame into frameImage: the canvas painter covers the whole canvas, the view
     * painter is clipped to the view, both with their origin at the view.
     */
    private void renderFrame() {
        if (frameImage == null || frameImage.getWidth() != getWidth() || frameImage.getHeight() != getHeight()) {
            frameImage = Image.createImage(getWidth(), getHeight());
            redrawRequested = true;
        }
        Graphics g = frameImage.getGraphics();
        canvasPainter.begin(g, -viewX, -viewY, getWidth(), getHeight());
        canvasPainter.translate(viewX, viewY);
        viewPainter.begin(g, 0, 0, viewWidth, viewHeight);
        viewPainter.translate(viewX, viewY);
        fullRedraw = redrawRequested;
        partialRedraw = stateDirty;
        renderScreen(canvasPainter, viewPainter);
        redrawRequested = false;
        stateDirty = false;
        textChanged = false;
    }

    protected void paint(Graphics g) {
        if (frameImage != null) {
            g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // states

    /**
     * Leaves the current state for id and asks for a full redraw when redraw is set.
     */
    public final void changeState(int id, boolean redraw) {
        onStateExit();
        state = id;
        onStateEnter();
        if (redraw) {
            redrawRequested = true;
        }
    }

    public final void pushState(int id) {
        stateStack[stackDepth++ & 15] = state;
        changeState(id, true);
    }

    public final void popState() {
        changeState(stateStack[--stackDepth & 15], true);
    }

    /**
     * The state handlers return true for the states that GameBase handles itself: -9 quits.
     */
    public boolean onStateEnter() {
        if (state == -9) {
            stopAll();
            midlet.notifyDestroyed();
            return true;
        }
        return false;
    }

    public boolean onStateUpdate() {
        return state == -9;
    }

    public boolean onStateExit() {
        return state == -9;
    }

    public boolean renderScreen(ClipPainter c, ClipPainter p) {
        return state == -9;
    }

    public boolean onCommand() {
        return state == -9;
    }

    // keys

    private int keyMask(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 4096;
            case LEFT:
                return 8192;
            case RIGHT:
                return 16384;
            case DOWN:
                return 32768;
            case FIRE:
                return 65536;
            default:
                return 0;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int mask = keyMask(keyCode);
        keysDown |= mask;
        keysPressed |= mask;
    }

    protected synchronized void keyReleased(int keyCode) {
        keysDown &= ~keyMask(keyCode);
    }

    /**
     * Whether a key of the mask was pressed since the last frame, true once per press.
     */
    public final boolean wasPressed(int mask) {
        return (framePresses & mask) != 0;
    }

    /**
     * Whether a key of the mask is down now. A key pressed and released between two frames
     * counts as down for that frame.
     */
    public final boolean isDown(int mask) {
        return ((keysDown | framePresses) & mask) != 0;
    }

    // soft keys

    /**
     * Shows the labels left and right on the soft keys; 13 shows none.
     */
    public final void setMenu(int left, int right) {
        int[] ids = {left, right};
        for (int i = 0; i < 2; i++) {
            if (menuCommands[i] != null) {
                removeCommand(menuCommands[i]);
                menuCommands[i] = null;
            }
            if (ids[i] != 13) {
                // The emulator puts BACK commands on the left soft key and SCREEN ones on the
                // right.
                menuCommands[i] = new Command(menuLabels[menuIndex][ids[i]], i == 0 ? Command.BACK : Command.SCREEN, 1);
                addCommand(menuCommands[i]);
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        pendingCommand = c;
    }

    // lists

    /**
     * Moves the cursor one row on a press of up or down, stopping at the first and last row.
     */
    public final void pollScroll(int upMask, int downMask) {
        int row = cursorIndex;
        if (wasPressed(upMask) && row > 0) {
            row--;
        } else if (wasPressed(downMask) && row < itemCount - 1) {
            row++;
        }
        if (row != cursorIndex) {
            focusIndex = cursorIndex;
            cursorIndex = row;
            stateDirty = true;
        }
    }

    // text box

    /**
     * Breaks the text into lines no wider than width, at spaces and line feeds, for a box of the
     * given height.
     */
    public final void showText(String text, TextRenderer font, int width, int height) {
        textLines.removeAllElements();
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i <= text.length(); i++) {
            boolean lineEnd = i == text.length() || text.charAt(i) == '\n';
            if (lineEnd || text.charAt(i) == ' ') {
                if (lastSpace > lineStart && font.getSubstringWidth(text, lineStart, i - lineStart) > width) {
                    textLines.addElement(text.substring(lineStart, lastSpace));
                    lineStart = lastSpace + 1;
                }
                if (lineEnd) {
                    textLines.addElement(text.substring(lineStart, i));
                    lineStart = i + 1;
                }
                lastSpace = i;
            }
        }
        textFont = font;
        textBoxWidth = width;
        textBoxHeight = height;
        wrappedTextHeight = textLines.size() * font.getHeight();
        textScroll = 0;
    }

    /**
     * Draws the lines of the text box from the scroll position, clipped to the box.
     */
    public final void drawText(ClipPainter p, int x, int y) {
        p.intersectClip(x, y, textBoxWidth, textBoxHeight);
        for (int i = 0; i < textLines.size(); i++) {
            textFont.drawString(p, (String) textLines.elementAt(i), x, y - textScroll + i * textFont.getHeight(), 20);
        }
        p.popClip();
    }

    public final void scrollTextUp() {
        if (textScroll > 0) {
            textScroll = Math.max(textScroll - textFont.getHeight(), 0);
            textChanged = true;
        }
    }

    public final void scrollTextDown() {
        int end = wrappedTextHeight - textBoxHeight;
        if (textScroll < end) {
            textScroll = Math.min(textScroll + textFont.getHeight(), end);
            textChanged = true;
        }
    }

    /**
     * Drops the text of the text box.
     */
    public final void clearText() {
        textLines.removeAllElements();
        wrappedTextHeight = 0;
    }

    /**
     * Draws a filled triangle pointing down (0), left (1), up (2) or right (3). Up and down
     * arrows hang below y, centred on x; left and right arrows stand beside x, away from it,
     * below y.
     */
    public final void drawArrow(ClipPainter p, int x, int y, int dir, int size, int color) {
        p.setColor(color);
        int depth = size / 2;
        for (int i = 0; i <= depth; i++) {
            // i pixels from the tip the triangle is 2 * i + 1 pixels wide
            if (dir == 0) {
                p.drawLine(x - i, y + depth - i, x + i, y + depth - i);
            } else if (dir == 2) {
                p.drawLine(x - i, y + i, x + i, y + i);
            } else if (dir == 1) {
                p.drawLine(x - 1 - depth + i, y + depth - i, x - 1 - depth + i, y + depth + i);
            } else {
                p.drawLine(x + 1 + depth - i, y + depth - i, x + 1 + depth - i, y + depth + i);
            }
        }
    }

    // sound

    /**
     * Takes the MIDI resource names of the songs and effects; players are made when played.
     */
    public final void loadAudio(String[] names, byte[] flags) {
        audioNames = names;
    }

    /**
     * Stops what plays and plays the MIDI resource of the index, once or looping. Without a
     * sound device nothing plays and the game goes on.
     */
    public final void playSong(int index, boolean loop) {
        stopAll();
        musicStartTime = 0;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + audioNames[index]), "audio/midi");
            player.addPlayerListener(this);
            player.realize();
            player.setLoopCount(loop ? -1 : 1);
            setVolume(volume);
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    public void playerUpdate(Player p, String event, Object data) {
        if (p == player && PlayerListener.STARTED.equals(event)) {
            musicStartTime = System.currentTimeMillis();
        }
    }

    public final void stopSound() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Stops the sound and frees its player.
     */
    public final void stopAll() {
        stopSound();
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Sets the level in percent, now and for later players.
     */
    public final void setVolume(int percent) {
        volume = percent;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(percent);
            }
        }
    }

    // saving

    /**
     * Fills data from the saved record; data stays as it is when nothing is saved yet.
     */
    public final void loadData(byte[] data, int len) {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                System.arraycopy(record, 0, data, 0, Math.min(len, record.length));
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Saves the first len bytes of data as the one record.
     */
    public final void saveData(byte[] data, int len) {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, len);
            } else {
                store.addRecord(data, 0, len);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    // helpers

    public static void readBytes(DataInputStream in, byte[] b, int n) throws IOException {
        in.readFully(b, 0, n);
    }

    public final byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int count;
        while ((count = in.read(chunk)) > 0) {
            out.write(chunk, 0, count);
        }
        return out.toByteArray();
    }
}
