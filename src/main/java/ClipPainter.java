/*
 * Wraps an LCDUI Graphics so that drawing goes through a translation offset and a stack of clip
 * rectangles. begin must be called first: it binds the Graphics and stores the base clip as stack
 * entry zero. intersectClip and setClipRect push a rectangle and apply it, and popClip restores
 * the one below. Stack entries are kept in untranslated coordinates, and offsetX and offsetY are
 * added only when a call reaches Graphics. Rectangle, image and RGB draws check the top clip entry
 * first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipPainter {
	/**
	 * Null until begin is called, so every drawing method needs begin first.
	 */
	private Graphics graphics;
	private int clipDepth;
	/**
	 * Sixteen x, y, width, height rows; row zero is the base clip from begin.
	 */
	private int[][] clipStack=new int[16][4];
	/**
	 * Added to every coordinate passed to Graphics, but never stored in clipStack.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Resets the depth and offsets but does not call setClip on the Graphics.
	 */
	public final void begin(Graphics g,int x,int y,int w,int h) {graphics=g;clipDepth=0;clipStack[0][0]=x;clipStack[0][1]=y;clipStack[0][2]=w;clipStack[0][3]=h;offsetY=0;offsetX=0;}
	/**
	 * The restored rectangle gets the offsets current at pop time, so a translate between push and
	 * pop shifts the restored clip.
	 */
	public final void popClip() {clipDepth--;if (clipDepth<0) return;graphics.setClip(clipStack[clipDepth][0]+offsetX,clipStack[clipDepth][1]+offsetY,clipStack[clipDepth][2],clipStack[clipDepth][3]);}
	/**
	 * Depth stops at 15; a push beyond that is not recorded.
	 */
	private void pushClip(int x,int y,int w,int h) {if (clipDepth<15) {clipStack[++clipDepth][0]=x;clipStack[clipDepth][1]=y;clipStack[clipDepth][2]=w;clipStack[clipDepth][3]=h;}}
	/**
	 * Skipped when the current clip has zero width or height, which intersectClip produces when
	 * nothing overlaps; the position is not checked.
	 */
	public final void drawImage(Image image,int x,int y,int anchor) {if ((clipStack[clipDepth][3]>0)&&(clipStack[clipDepth][2]>0)) graphics.drawImage(image,x+offsetX,y+offsetY,anchor);}
	/**
	 * Only the part inside the current clip is drawn, since some devices' drawRGB ignores the clip.
	 */
	public final void drawRgb(int[] rgbData,int offset,int scanlength,int x,int y,int width,int height,boolean processAlpha) {int left=Math.max(x,clipStack[clipDepth][0]);int top=Math.max(y,clipStack[clipDepth][1]);int right=Math.min(x+width,clipStack[clipDepth][0]+clipStack[clipDepth][2]);int bottom=Math.min(y+height,clipStack[clipDepth][1]+clipStack[clipDepth][3]);if ((right>left)&&(bottom>top)) graphics.drawRGB(rgbData,offset+(top-y)*scanlength+(left-x),scanlength,left+offsetX,top+offsetY,right-left,bottom-top,processAlpha);}
	public final void drawLine(int x1,int y1,int x2,int y2) {graphics.drawLine(x1+offsetX,y1+offsetY,x2+offsetX,y2+offsetY);}
	/**
	 * Skipped only when the rectangle lies wholly outside the current clip; with clip
	 * (0,0,100,50), a rectangle at y=60 is skipped, while one at y=50 touching the edge is still
	 * drawn.
	 */
	public final void drawRect(int x,int y,int w,int h) {if ((y>clipStack[clipDepth][1]+clipStack[clipDepth][3])||(clipStack[clipDepth][1]>y+h)||(x>clipStack[clipDepth][0]+clipStack[clipDepth][2])||(clipStack[clipDepth][0]>x+w)) return;graphics.drawRect(x+offsetX,y+offsetY,w,h);}
	public final void drawSubstring(String str,int off,int len,int x,int y,int anchor) {graphics.drawSubstring(str,off,len,x+offsetX,y+offsetY,anchor);}
	/**
	 * Uses the same outside-the-clip test as drawRect.
	 */
	public final void fillRect(int x,int y,int w,int h) {if ((y>clipStack[clipDepth][1]+clipStack[clipDepth][3])||(clipStack[clipDepth][1]>y+h)||(x>clipStack[clipDepth][0]+clipStack[clipDepth][2])||(clipStack[clipDepth][0]>x+w)) return;graphics.fillRect(x+offsetX,y+offsetY,w,h);}
    // set color
	public final void setColor(int argb) {graphics.setColor(argb);}
	public final void setFont(Font f) {graphics.setFont(f);}
    // pushes clip
	public final void setClipRect(int x,int y,int w,int h) {graphics.setClip(x+offsetX,y+offsetY,w,h);pushClip(x,y,w,h);}
    // pushes clip
	public final void intersectClip(int x,int y,int width,int height) {int newX=Math.max(clipStack[clipDepth][0],x);int newRight=Math.min(clipStack[clipDepth][0]+clipStack[clipDepth][2],x+width);int newY=Math.max(clipStack[clipDepth][1],y);int newBottom=Math.min(clipStack[clipDepth][1]+clipStack[clipDepth][3],y+height);int left=newX<0?0:newX;int top=newY<0?0:newY;int right=newRight<0?0:newRight;int bottom=newBottom<0?0:newBottom;if ((right-left)<0) right=left;if ((bottom-top)<0) bottom=top;graphics.setClip(left+offsetX,top+offsetY,right-left,bottom-top);pushClip(left,top,right-left,bottom-top);}
	public final void setColorRgb(int r,int g,int b) {graphics.setColor(r,g,b);}
	/**
	 * TextRenderer reads this to tint bitmap glyphs in the colour just set.
	 */
	public final int getColor() {return graphics.getColor();}
    // add to offset
	public final void translate(int ox,int oy) {offsetX+=ox;offsetY+=oy;}
}
