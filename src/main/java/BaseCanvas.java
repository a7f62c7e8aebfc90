/*
 * Abstract MIDP canvas that centres a fixed-size drawing area on the screen and keeps the current
 * Graphics in a field. Each paint either draws a one-time splash image or hands off to the
 * subclass's gPaint. Subclasses share the resource reader and item list, and draw in coordinates
 * relative to that area.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class BaseCanvas extends Canvas
{
	final static int keyCodeA=21, keyCodeB=22;
	final static int fire=FIRE, up=UP, down=DOWN, left=LEFT, right=RIGHT, keyClear=-8;
	
	ResourceReader reader=new ResourceReader();
	Graphics currentGraphics;
	Vector items=new Vector();
	int canvasWidth, canvasHeight;
	boolean showSplash=false;

    BaseCanvas()
    {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

	abstract void gPaint(Graphics g);
	
	public final void paint(Graphics g)
    {
        try
        {
            currentGraphics=g;
            // Subtracting the existing translation makes the offset absolute, so the area stays
            // centred. For example, a screen width of 240 and a canvasWidth of 176 give an x
            // offset of 32.
            g.translate((getWidth() - canvasWidth >> 1) - g.getTranslateX(), (getHeight() - canvasHeight >> 1) - g.getTranslateY());
        	g.setClip(0, 0, canvasWidth, canvasHeight);
        	if(showSplash)
        	{
        		g.setColor(0xffffff);
        		g.fillRect(0,0,canvasWidth,canvasHeight);
        		Image image = Image.createImage("/start.png");
        		g.drawImage(image, ((canvasWidth-image.getWidth())>>1), ((canvasHeight-image.getHeight())>>1), 0);
        		// Clearing the flag limits the splash to one paint, so the next repaint goes to
        		// gPaint.
        		showSplash=false;
        		return;
        	}
            gPaint(g);
        }
        catch(Exception e) { }
    }
	
	final void playSound(int soundId) { }
	final void setLevel(int level) { }
	final void setScreen(int screen) { }
	final int getStatus(int which) { return 0; }

	final void drawImageSafe(Image image, int x, int y, Graphics g)
	{
		if(image==null) { System.out.println("error! image not loaded!"); return; }
		g.drawImage(image, x, y, 0);
	}

}
