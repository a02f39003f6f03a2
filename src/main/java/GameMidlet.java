/*
 * Starts one MainGame canvas the first time startApp runs. The static flag stops later startApp
 * calls, such as those after a pause, from starting a second canvas.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    private static boolean started;

    @Override
    public void startApp()
    {
        if (!started)
        {
            new MainGame(this, (byte) 0, (short) 166, (short) 4).start();
            started = true;
        }
    }

    @Override
    public void pauseApp()
    {
    }

    @Override
    public void destroyApp(boolean unconditional)
    {
    }
}
