/*
 * Runs engine checks on one game that is started once and brought to state 8. JUnit does not fix
 * the order of tests, so each test that leaves state 8 returns to it before it ends, and the next
 * one starts from the same list. Three further tests draw into images of their own and read the
 * pixels back. They check ClipPainter's clipping, how bitmap text is aligned, and drawing through
 * a full string cache.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The engine rules the menus rest on, on one running game.
 */
public class EngineTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.title();
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor(8, 1000);
    }

    @Test
    public void backReturnsToTheStateThatOpenedTheScreen() throws Exception {
        Phone.choose(41, 12);
        Phone.softKey(1);
        Phone.waitFor(8, 1000);
    }

    @Test
    public void aHeldKeyActsOnce() throws Exception {
        GameBase screen = Phone.screen;
        Phone.cursorTo(40);
        // This key code maps through getGameAction to FIRE, which keyMask turns into the 65536
        // bit.
        int fire = screen.getKeyCode(Canvas.FIRE);
        // The key is pressed but not released, so it stays in keysDown. wasPressed still sees it
        // for only one frame, because the loop clears keysPressed at the start of every frame.
        screen.keyPressed(fire);
        Phone.frames(6);
        // options opened once; the key still down does not cycle its first value
        assertEquals(11, screen.state);
        byte[] saved = new byte[54];
        // Byte 4 of the record still reads 0, so the held FIRE key changed nothing after the press
        // that opened options.
        screen.loadData(saved, 54);
        assertEquals(0, saved[4]);
        // Releasing clears FIRE from keysDown, so it no longer reads as down in later tests.
        screen.keyReleased(fire);
        Phone.choose(46, 8);
    }

    @Test
    public void aChangedSettingIsSavedAndReadBack() throws Exception {
        GameBase screen = Phone.screen;
        Phone.choose(40, 11);
        Phone.cursorTo(50);
        // The changed value is already in the record store after the two frames that press waits,
        // before options is left.
        Phone.pressAction(Canvas.LEFT);
        byte[] saved = new byte[54];
        screen.loadData(saved, 54);
        assertEquals(6, saved[2]);
        Phone.choose(46, 8);
    }

    @Test
    public void rgbDrawingStaysInsideTheClip() throws Exception {
        Image image = Image.createImage(20, 20);
        ClipPainter p = new ClipPainter();
        p.begin(image.getGraphics(), 0, 0, 20, 20);
        p.setClipRect(5, 5, 10, 10);
        int[] block = new int[30 * 30];
        java.util.Arrays.fill(block, 0xffff0000);
        // the block reaches past every edge of the clip and of the image
        p.drawRgb(block, 0, 30, -5, -5, 30, 30, false);
        int[] rgb = new int[20 * 20];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 20);
        assertEquals(0xffffff, rgb[2 * 20 + 2] & 0xffffff);
        assertEquals(0xff0000, rgb[6 * 20 + 6] & 0xffffff);
        assertEquals(0xffffff, rgb[16 * 20 + 16] & 0xffffff);
    }

    @Test
    public void bitmapTextAlignsByTheDrawnPart() throws Exception {
        Image image = Image.createImage(60, 20);
        ClipPainter p = new ClipPainter();
        p.begin(image.getGraphics(), 0, 0, 60, 20);
        TextRenderer text = new TextRenderer();
        text.loadImage("font_extended.png");
        text.loadFromPath("font_extended.dat");
        text.color = 0xff0000;
        // "a" of "ab", right-aligned at x 30: its glyph (5 wide, advance 6) covers x 24 to 28
        text.drawStyledString(p, "ab", 0, 1, 30, 0, Graphics.RIGHT | Graphics.TOP);
        int[] rgb = new int[60 * 20];
        image.getRGB(rgb, 0, 60, 0, 0, 60, 20);
        // x 26 lies inside the glyph and turns red; x 20 lies left of it and stays white.
        assertEquals(0xff0000, rgb[6 * 60 + 26] & 0xffffff);
        assertEquals(0xffffff, rgb[6 * 60 + 20] & 0xffffff);
    }

    @Test
    public void aNewStringIsDrawnOnceTheCacheIsFull() throws Exception {
        Image image = Image.createImage(20, 20);
        ClipPainter p = new ClipPainter();
        p.begin(image.getGraphics(), 0, 0, 20, 20);
        CachedTextRenderer text = new CachedTextRenderer();
        text.loadImage("font_extended.png");
        text.loadFromPath("font_extended.dat");
        for (int i = 0; i < 50; i++) {
            // Fifty distinct strings drawn at y -100, above the image, fill the cache without
            // marking a visible pixel.
            text.drawCachedString(p, "t" + i, 0, -100, 0xff, 0xff, 0, 0, 20);
        }
        text.drawCachedString(p, "w", 0, 0, 0xff, 0xff, 0, 0, 20);
        int[] rgb = new int[20 * 20];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 20);
        // The new string "w" must still reach the image after that, so pixel (2, 6) is blue.
        assertEquals(0x0000ff, rgb[6 * 20 + 2] & 0xffffff);
    }
}
