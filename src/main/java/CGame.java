/*
 * MIDlet entry point: the constructor stores the instance and builds the canvas, startApp shows
 * that canvas, pauseApp forwards to GameCanvas.pause, and quit ends the app through the stored
 * instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet
{
	public static CGame        instance;
	private static Display     display;
	public static GameCanvas   canvas;
	public static boolean      isRunning = true;
	public static boolean      isActive = true;

	public CGame()
	{
		instance = this;
		canvas = new GameCanvas();
	}

	public static void quit()
	{
		instance.notifyDestroyed();
	}	

	public void startApp()
	{
		display = Display.getDisplay( this );
		display.setCurrent( canvas );
	}
	
	public void pauseApp() {
		GameCanvas.pause();
	}
	
	protected void destroyApp( boolean arg )
	{
	}
}
