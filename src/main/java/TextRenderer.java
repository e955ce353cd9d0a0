/*
 * Draws text with either a system Font or a bitmap font made of a glyph table and a glyph sheet
 * image. When loadFont has set a font, width, height and drawing use it and ignore the bitmap
 * data. A bitmap font needs parseFontData, through loadFromPath, for the table and loadImage for
 * the sheet. Glyphs are either tinted by copying sheet pixels into an ARGB buffer in the current
 * colour, when flags bit 0 is clear, or copied straight from the sheet through a clip. Any shadow
 * is drawn first at shadowX and shadowY.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
	/**
	 * When non-null, this takes precedence over every bitmap field.
	 */
	private Font font;
	public int color=0xffffff;
	public int shadowColor=0x808080;
	private int shadowX;
	private int shadowY;
	public int lineHeight;
	public int flags;
	public int glyphCount;
	/**
	 * Indexed by the low byte of a char; -1, read as 255, means the char has no glyph, so it is
	 * neither drawn nor counted in widths.
	 */
	public byte[] charIndex;
	public byte[] glyphData;
	public Image image;
	public int spacing=0;
	private int[] pixels;
	private int[] glyphBuffer;
	private int imageWidth;
	private int imageHeight;
	public final void loadFont(int face,int style,int size)
	{
		font=Font.getFont(face,style,size);
	}
	public final void loadFromPath(String path)
	{
		parseFontData(getClass().getResourceAsStream("/"+path));
	}
	/**
	 * Header bytes are line height, one skipped byte, flags and glyph count, so there are at most
	 * 255 glyphs; next come one char code per glyph, then seven bytes per glyph. Any exception is
	 * swallowed, leaving the fields partly set.
	 */
	public final void parseFontData(InputStream in) {try {DataInputStream data=new DataInputStream(in);lineHeight=data.read();data.read();flags=data.read();glyphCount=data.read();charIndex=new byte[256];for (int i=0;i<256;i++) charIndex[i]=-1;for (int i=0;i<glyphCount;i++) {int code=data.read();charIndex[code]=(byte) i;}glyphData=new byte[glyphCount*7];GameBase.readBytes(data,glyphData,glyphCount*7);data.close();System.gc();} catch (Exception e) {}}
	/**
	 * extractPixels copies the sheet pixels that drawGlyph reads.
	 */
	public final void loadImage(String path) {image=null;System.gc();try {image=Image.createImage("/"+path);} catch (Exception e) {};extractPixels();}
	/**
	 * Returns 0 when neither a font nor glyph data is loaded.
	 */
	public final int getHeight() {if (font!=null) return font.getHeight();    if (glyphData!=null) return lineHeight;return 0;}
	public final void setShadowOffset(int x,int y) {shadowX=x;shadowY=y;}
	/**
	 * In bitmap mode, each char with a glyph adds its advance byte plus spacing; advances of 5 and
	 * 6 with spacing 1 give 13.
	 */
	public final int getSubstringWidth(String string,int offset,int length)
	{
		int width=0;
		if (font!=null) {width=font.substringWidth(string,offset,length);}
		else {for (int index=offset;index<offset+length;index++) {int charCode=string.charAt(index)&255;int glyphId=charIndex[charCode]&255;if (glyphId!=255) {width+=(glyphData[glyphId*7+6]&255);width+=spacing;}}}
		return width;
	}
	public final int getStringWidth(String string) {return getSubstringWidth(string,0,string.length());}
	public final void drawString(ClipPainter graphics,String string,int x,int y,int anchor) {drawStyledString(graphics,string,0,string.length(),x,y,anchor);}
	public final void drawStyledString(ClipPainter graphics,String string,int offset,int length,int x,int y,int anchor) {
		if (font==null) {
            // RIGHT moves x back by the full width and HCENTER by half; a width of 13 centred at
            // 50 starts at 44.
            if ((anchor&Graphics.RIGHT)!=0) {x-=getSubstringWidth(string,offset,length);} else if ((anchor&Graphics.HCENTER)!=0) {x-=getSubstringWidth(string,offset,length)/2;}
			// BOTTOM moves y up by lineHeight, and VCENTER by half of it.
			if ((anchor&Graphics.BOTTOM)!=0) {y-=lineHeight;} if ((anchor&Graphics.VCENTER)!=0) {y-=lineHeight/2;}
			for (int index=offset;index<offset+length;index++) {
				char character=string.charAt(index);
                int charCode=character&255; int glyphId=charIndex[charCode]&255;if (glyphId!=255) {
                    // 7 bytes per glyph: source x, source y, offset x, offset y, width, height, advance
                    int glyphOffset=glyphId*7;
                    int glyphX=glyphData[glyphOffset+2]&255;
                    int glyphY=glyphData[glyphOffset+3]&255;
                    int glyphWidth=glyphData[glyphOffset+4]&255;
                    int glyphHeight=glyphData[glyphOffset+5]&255;
                    int sourceX=glyphData[glyphOffset+0]&255;
                    int sourceY=glyphData[glyphOffset+1]&255;
                    int glyphAdvance=glyphData[glyphOffset+6]&255;
                    // Spaces only advance x.
                    if (character!=' ') {
                        if ((flags&1)==0) {
                            if (shadowX!=0||shadowY!=0) {
                                // The shadow pushes and pops its own clip, so the main glyph's
                                // clip starts from the same base.
                                graphics.intersectClip(x+glyphX+shadowX,y+glyphY+shadowY,glyphWidth,glyphHeight);graphics.setColor(shadowColor);drawGlyph(graphics,sourceX,sourceY,x+glyphX+shadowX,y+glyphY+shadowY,glyphWidth,glyphHeight);graphics.popClip();
                            }
                            graphics.setColor(color);graphics.intersectClip(x+glyphX,y+glyphY,glyphWidth,glyphHeight);drawGlyph(graphics,sourceX,sourceY,x+glyphX,y+glyphY,glyphWidth,glyphHeight);
                        } else {
                            // The whole sheet is placed so that the glyph's source corner lands at
                            // its target, and the clip shows only that glyph's cell.
                            graphics.intersectClip(x+glyphX,y+glyphY,glyphWidth,glyphHeight);graphics.drawImage(image,(x-sourceX)+glyphX,(y-sourceY)+glyphY,Graphics.TOP|Graphics.LEFT);
                        }
                        // Pops the clip pushed in whichever branch ran.
                        graphics.popClip();
                    }
                    x+=glyphAdvance;
                    x+=spacing;
                }
			}
        } else {
			// Text anchors cannot use VCENTER, so y is moved up by half the font height and the
			// anchor becomes TOP. The shadow is drawn first so the main text covers it.
			graphics.setFont(font);if ((anchor&Graphics.VCENTER)!=0) {y-=font.getHeight()/2;anchor=(anchor&~Graphics.VCENTER)|Graphics.TOP;}if ((shadowX!=0)||(shadowY!=0)) {graphics.setColor(shadowColor);graphics.drawSubstring(string,offset,length,x+shadowX,y+shadowY,anchor);}graphics.setColor(color);graphics.drawSubstring(string,offset,length,x,y,anchor);
		}
	}
    private void drawGlyph(ClipPainter g,int sX,int sY,int dX,int dY,int width,int height) {
        // The buffer has 400 ints, so width times height must stay within 400, such as 20 by 20.
        for (int q=0;q<400;q++) {glyphBuffer[q]=0;} // glyph buffer holds up to 400 pixels
        int argb=toOpaqueArgb(g.getColor());
        // Each sheet pixel other than opaque black becomes the colour; black ones stay 0, which is
        // transparent.
        for (int q=0;q<height;q++) {for (int w=0;w<width;w++) {if (pixels[(sX+w)+sY*imageWidth+q*imageWidth]!=0xff000000) {glyphBuffer[w+q*width]=argb;}}}
        g.drawRgb(glyphBuffer,0,width,dX,dY,width,height,true);
    }

    private int toOpaqueArgb(int x) {return (255<<24)|x;}
    /**
     * Needs image to be non-null; the glyph buffer is allocated here.
     */
    private void extractPixels() {imageWidth=image.getWidth();imageHeight=image.getHeight();glyphBuffer =new int[400];pixels =new int[imageWidth*imageHeight];image.getRGB(pixels,0,imageWidth,0,0,imageWidth,imageHeight);}
}
