import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class pacmanparty extends MIDlet {
	
    private static GameCanvas game;
    private static Display display;

	public pacmanparty()
	{
	    
	}
	
	public final void startApp()
	{
        // MIDP may call startApp again after a pause; the existing game is reused so no second
        // thread starts.
        if (game == null)
        {
	        display = Display.getDisplay(this);
	        game = new GameCanvas(this, display);
	        display.setCurrent(game);
	        (new Thread(game)).start();
        } 
        else
        {
	        display = Display.getDisplay(this);
	        display.setCurrent(game);
        }
	}

	public final void pauseApp()
	{
	    
		// While a save is running (GameCanvas.pendingSaves), this pause is skipped.
		if (GameCanvas.pendingSaves > 0)
		{
			return;
		}
		if (game != null)
		{
		    GameCanvas.pause();
		}
	}

	public final void destroyApp(boolean unconditional)
	{
	    if (game != null)
		{
	        GameCanvas.destroy();
	    }
	}
	
}
