/*
 * Starts one ControlledGame on the first startApp; the static flag stops a later startApp, such as
 * on resume, from starting another.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    private static boolean started;


    public final void startApp() {


		if(!started) {

 		    new ControlledGame(this, (byte) 0, (short) 51, (short) 8).start();
	     	 started = true;

        }
    }


    public final void pauseApp() {

    }

    public final void destroyApp(boolean destroying) {

    }
}
