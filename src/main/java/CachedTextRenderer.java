import javax.microedition.lcdui.Image;

public final class CachedTextRenderer extends TextRenderer {
	public boolean lowerCase;
	/**
	 * The cache holds at most 50 entries; when it is full, a new string replaces the last one.
	 */
	private Image[] cachedImages=new Image[50];
	private String[] cachedKeys=new String[50];
	private int[][] cachedSizes=new int[50][2];
	private int cacheCount;
	public final void drawCasedString(ClipPainter gfx,String s,int x,int y,int align)
	{
		if (lowerCase) drawString(gfx,s.toLowerCase(),x,y,align);
		else drawString(gfx,s,x,y,align);
	}
	public final int getCasedWidth(String s) {if (lowerCase) return getStringWidth(s.toLowerCase());return getStringWidth(s);}
	public final int getRenderedHeight() {return getHeight();}
	public final void setColor(int argb) {color=argb;}
	public final void setShadowColor(int argb) {shadowColor=argb;}
	public final void moveShadow(int x,int y) {setShadowOffset(x,y);}
	public final void drawCachedString(ClipPainter gfx,String s,int x,int y,int col,int col2,int outlineColor,int outlineThickness,int align)
	{

		// The string alone is the key, so colours, outline and anchor of later calls do not change
		// a cached image.
		if (isCached(s))
		{
			gfx.drawImage(getCachedImage(s),x,y,align);
			return;
		}
		int tx=0;
		int ty=0;
		int outlineSize=0;
		int w=getCasedWidth(s);
		int h=getRenderedHeight();
		if (outlineThickness>0)
		{
			outlineSize=outlineThickness;
			tx+=outlineSize;
			ty+=outlineSize;
		}
		// Each edge is padded by the outline. For example, width 40 with thickness 2 gives 44.
		int width=w+outlineSize*2;
		int height=h+outlineSize*2;
		// Once 50 entries exist, each uncached string takes the last entry's place.
		if (cacheCount==50) cacheCount=49;
		ClipPainter graphics=new ClipPainter();
		cachedImages[cacheCount]=Image.createImage(width,height);
		if (null==cachedImages[cacheCount]) return;
		graphics.begin(cachedImages[cacheCount].getGraphics(),0,0,width,height);
		// background colour, turned transparent below
		graphics.setColor(16711935);
		graphics.fillRect(0,0,width,height);
		if (outlineSize>0)
		{
			setColor(outlineColor);
			// Each ring draws six copies: up, down and the four diagonals.
			for (int d=1;d<=outlineSize;d++)
			{
				drawCasedString(graphics,s,tx,ty+d,20);
				drawCasedString(graphics,s,tx,ty-d,20);
				drawCasedString(graphics,s,tx+d,ty+d,20);
				drawCasedString(graphics,s,tx-d,ty+d,20);
				drawCasedString(graphics,s,tx+d,ty-d,20);
				drawCasedString(graphics,s,tx-d,ty-d,20);
			}
		}
		int i=0;
		int r1=(col>>16)&255;
		int g1=(col>>8)&255;
		int b1=col&255;
		int dr=((col2>>16)&255)-r1;
		int dg=((col2>>8)&255)-g1;
		int db=(col2&255)-b1;
		// The middle rows fade from col at row 2+fadeRows to col2 at both ends. For example, h=14
		// gives fadeRows=5 and bottomEdgeRow=12, so row 7 is col, row 2 is col2, and row 11 is four
		// fifths of the way to col2.
		int fadeRows=(h-4)/2;
		int bottomEdgeRow=h-2;
		if (col==col2)
		{
			setColor(col);
			drawCasedString(graphics,s,tx,ty,20);
		} else
		{
			// draw one row at a time with a vertical gradient
			for (int j=0;j<h;j+=1)
			{
				if ((j<2)||(j>=bottomEdgeRow))
				{
					setColor(col2);
				} else
				{
					i=Math.abs(j-2-fadeRows);
					// + binds tighter than << and |, so each channel is summed before shifting.
					setColor(r1+(dr*i)/fadeRows<<16|(g1+(dg*i)/fadeRows)<<8|b1+(db*i)/fadeRows);
				}
				graphics.intersectClip(tx,ty+j,width,1);
				drawCasedString(graphics,s,tx,ty,20);
				graphics.popClip();
			}
		}
		int[] argb=new int[width*height];
		cachedImages[cacheCount].getRGB(argb,0,width,0,0,width,height);
		// The bottom-right pixel shows the fill colour as actually stored. Every pixel matching it
		// exactly becomes transparent.
		int bgColor=argb[argb.length-1];
		for (int n=0;n<argb.length;n++) if (argb[n]==bgColor) argb[n]=0;
		// The mutable image is dropped before the RGB copy is allocated to lower peak memory.
		cachedImages[cacheCount]=null;
		System.gc();
		cachedImages[cacheCount]=Image.createRGBImage(argb,width,height,true);
		gfx.drawImage(cachedImages[cacheCount],x,y,align);
		// This advances cacheCount, pairing the key with the slot just filled.
		rememberImage(s,width,height);
	}
	private void rememberImage(String key,int width,int height) {if (!isCached(key)) {cachedKeys[cacheCount]=key;cachedSizes[cacheCount][0]=width;cachedSizes[cacheCount++][1]=height;}}
	public final boolean isCached(String s) {for (int j=0;j<50;j++) if (cachedKeys[j]!=null&&cachedKeys[j].equals(s)) return true;return false;}
	private Image getCachedImage(String s) {for (int n=0;n<50;n++) {if (cachedKeys[n]!=null&&cachedKeys[n].equals(s)) return cachedImages[n];}return null;}
	/**
	 * data is left unchanged when the key is absent. It needs at least two entries.
	 */
	public final void getCachedSize(String key,int[] data) {for (int i=0;i<50;i++) {if (cachedKeys[i]!=null&&cachedKeys[i].equals(key)) {data[0]=cachedSizes[i][0];data[1]=cachedSizes[i][1];}}}
}
