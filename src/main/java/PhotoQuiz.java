/*
 * MIDlet that builds the quiz canvas, shows its splash at once, and then sets up quiz state and
 * runs the canvas on its own thread. Pausing flags the canvas for a redraw, and quitting clears
 * the display before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PhotoQuiz extends MIDlet
{
	private QuizScreen canvas = new QuizScreen(this);
	private Thread thread;
	
	public PhotoQuiz()
	{
		Display.getDisplay(this).setCurrent(this.canvas);
		this.canvas.showSplash = true;
		this.canvas.repaint();
		// Blocks until the splash is painted, so it is visible before the slower initialization
		// runs.
		this.canvas.serviceRepaints();
		try
		{
			// The NoAnims application property only needs to exist; if reading it throws,
			// noAnims stays false.
			if(this.getAppProperty("NoAnims")!=null) this.canvas.noAnims = true;
		}
		catch(Exception e)
		{
			this.canvas.noAnims = false;
		}
		
		this.canvas.initialize();
		this.canvas.resetAnswers();
		// The canvas runs as a Runnable, and initialize and resetAnswers finish before its thread
		// starts.
		this.thread = new Thread(this.canvas);
		this.thread.start();
		this.canvas.showSplash = false;
	}

	public void startApp() throws MIDletStateChangeException { }
	
	void initialize()
	{
		
	}
	
	public void pauseApp()
	{
		this.canvas.paused=true;
		this.canvas.needsRepaint = true;
	}

	public void destroyApp(boolean unconditional)
		throws MIDletStateChangeException
	{
		Display.getDisplay(this).setCurrent(null);
		this.notifyDestroyed();
	}

	void quit()
	{
		try
		{
			this.destroyApp(true);
		}
		catch(MIDletStateChangeException e)
		{
		
		}
	}
}
