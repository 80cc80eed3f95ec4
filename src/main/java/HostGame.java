/*
 * Hosts the game as a MIDlet: the constructor builds and shows the single LevelCanvas, the first
 * startApp picks screen 15 and starts a thread that runs LevelCanvas.gameLoop, and later startApp
 * calls resume the canvas instead. The static canvas, instance and started, running and paused
 * flags are shared with the rest of the game.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HostGame extends MIDlet implements Runnable 
{
    private static Thread gameThread;
    
    public static boolean started = false;
    public static LevelCanvas canvas = null;
    public static HostGame instance;
    public static boolean running = false;

    public HostGame () throws IOException
    {
        
        collectGarbage();
        canvas = new LevelCanvas ();

        LevelCanvas.display = Display.getDisplay(this);
        LevelCanvas.display.setCurrent(canvas);
        instance = this;
        canvas.resetStage ();
        collectGarbage();
    }

    /**
     * Requests a collection and returns the free heap in bytes afterwards; the callers here ignore
     * the value.
     */
    public static long collectGarbage() 
    {
        Runtime.getRuntime().gc();
        return Runtime.getRuntime().freeMemory();
    }

    protected void startApp ()
    {
        paused = false;
        
        collectGarbage();
        try
        {
            // started stays true for the app's life, so a startApp after pauseApp resumes the
            // canvas rather than starting a second game thread.
            if (!started)
            {
                started = true;
                LevelCanvas.display = Display.getDisplay(this);
                canvas.setScreen (15);
                
                gameThread = new Thread (this);
                gameThread.start ();                
            }
            else
                canvas.resumeFromPause ();
            
            LevelCanvas.display.setCurrent (canvas);
            
            running = true;
            paused = false;
        }
        catch (Exception ex)
        {
        }
    }

    protected void pauseApp ()
    {
        if (canvas != null)
            if (LevelCanvas.display != null)
                LevelCanvas.display.setCurrent(null);

        canvas.pause ();
        paused = true;
    }

    protected void destroyApp (boolean unconditional)
    {
        notifyDestroyed ();
        
        canvas.release ();
    }

    public void run ()
    {
        LevelCanvas.gameLoop ();
    }
    
    public static boolean paused = true;
}
