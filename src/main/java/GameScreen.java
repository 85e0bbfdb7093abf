import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the game loop on its own thread and passes painting and key events to the current scene.
 * Scene callbacks share this object's lock, so they never overlap.
 */
public abstract class GameScreen extends FullCanvas implements Runnable {

    protected byte currentScene;                                // keeps track of the current scene

    protected Listener[] scenes;                                // collection of all the game scenes

    private ImageSet painter;                                   // global rendering object
    private static Random random;                               // global random number generator
    private int frameMillis = 100;                              // miliseconds to display each frame
    private MIDlet midlet;                                      // the enclosing midlet

    protected boolean finished;                                 // used to determine if the program has quit
    protected boolean paused;                                   // determines if screen is currently in pause mode
    protected boolean resumePending;                            // determines if the screen is pending resumption

    // display area
    private boolean layoutCentered = true;                      // should the game be displayed in the 176x208 area
    private int frameSkip;
    private int offsetX, offsetY;                               // x,y offset for board
    private int marginColor;                                    // colour of the area around the board
    protected static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public GameScreen(MIDlet midlet, short imageCount, short soundCount){
        super();

        this.midlet = midlet;

        painter = new ImageSet(imageCount);

        new SoundManager(soundCount);

    }

    public final void start(){

        new Thread(this).start();
        Display.getDisplay(midlet).setCurrent(this);
    }


    protected final synchronized void pauseScene() {
        scenes[currentScene].pause();
    }

    protected final synchronized void resumeScene() {

        scenes[currentScene].resume();
    }

    protected final synchronized void paint(Graphics g) {
        g.setFont(font);

        painter.setGraphics(g);
        painter.translate(offsetX, offsetY);

        scenes[currentScene].paint(painter);

        // Margins are drawn after the scene, in untranslated coordinates, over the area outside
        // the 176x208 board.
        if(offsetY > 0 || offsetX > 0){
            painter.translate(-offsetX, -offsetY);
            painter.setClip(0, 0, getWidth(), getHeight());
            painter.setColor(marginColor);
        }

        if (offsetY > 0){
           painter.fillRect(0, 0, getWidth(), offsetY);
           // One extra row covers the pixel lost to integer halving. Height 221 gives offsetY 6,
           // and this strip spans rows 214 to 220.
           painter.fillRect(0, 208 + offsetY, getWidth(),offsetY + 1);
        }

        if (offsetX > 0){
           painter.fillRect(0, offsetY, offsetX, 208);
           painter.fillRect(offsetX + 176, offsetY, offsetX + 1, 208);
        }
    }

    protected final synchronized void keyReleased(int key) {
        scenes[currentScene].keyReleased(key);
    }

    protected final synchronized void keyPressed(int key) {
        scenes[currentScene].keyPressed(key);
    }

    protected final synchronized void updateScene() {
        scenes[currentScene].release();
    }

    public final void run(){

        while(!finished){
           int gameTick, i;
 
			  // One tick covers frameSkip + 1 updates but only one repaint. 100 ms with frameSkip
			  // 1 gives a 200 ms tick.
			  gameTick = frameMillis * (frameSkip + 1);
			
           long startTime = System.currentTimeMillis();

            if(!paused ) {
                // draw screen
                if(resumePending) {
                    // Resume runs here on the game thread rather than inside showNotify.
                    resumeScene();
                    resumePending = false;
                }

                for(i=0; i<=frameSkip; i++)
                  updateScene();

                repaint();
                // Blocks until painting finishes, so the measured tick time includes it.
                serviceRepaints();
                SoundManager.pulseLights();
            }

            long waitTime;
			   // Sleeps only for the rest of the tick. A tick that overran starts the next one at
			   // once.
			   if((waitTime = (System.currentTimeMillis() - startTime)) < gameTick){
				  try{
                       Thread.sleep(gameTick - waitTime);
				  }
				  catch(Exception ex) { }
			   }
        }

        // Leaving the loop after stop() ends the midlet.
        midlet.notifyDestroyed();
    }

    public final int getCurrentScene(){
        return currentScene;
    }

    public static final int randomInt(int upperBound) {

        int number = 0;
        if(random == null)
            random = new Random(System.currentTimeMillis());

        while(number == 0)
	        number = Math.abs(random.nextInt()) % (upperBound + 1);

        return number - 1;
    }

    public final void stop() {
        finished = true;
    }

    protected final void hideNotify(){
        // Set before pausing the scene so the loop stops updating it.
        paused = true;
        pauseScene();
    }

    protected final void showNotify(){

        // Returning from pause defers resume to the loop. Any other showing recomputes the layout
        // for the current canvas size.
        if(paused){
            paused = false;
            resumePending = true;
        }
        else
            setLayout(layoutCentered, marginColor);
    }

    public final void setLayout(boolean layoutCentered, int marginColor){
        this.layoutCentered = layoutCentered;

        // Centres the 176x208 board. On a smaller screen the offsets go negative and no margin is
        // drawn. marginColor is kept only when centring.
        if(layoutCentered){
            offsetX = (getWidth() - 176) / 2;
            offsetY = (getHeight() - 208) / 2;
            this.marginColor = marginColor;
        }
        else
            offsetX = offsetY = 0;
    }
}
