import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the phone once, and drives the game as GameMidlet creates it: keys, frames and paints. */
public abstract class GameTestSupport {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private ScreenRecorder screen;

    protected ControlledGame game;

    static {
        Headless.main(new String[0]);
    }

    @Before
    public void wipeRecordStores() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    /** A fresh start of the game, as the phone starts GameMidlet. */
    protected ControlledGame startGame() {
        game = new ControlledGame(MIDletBridge.getCurrentMIDlet(), (byte) 0, (short) 51, (short) 8);
        screen = new ScreenRecorder((ImageSet) field(GameScreen.class, game, "painter"));
        return game;
    }

    protected void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
        frames(1);
    }

    /** Runs the game loop's work for n frames: update, then paint. */
    protected void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.updateScene();
            screen.takeText();
            game.paint(screen);
        }
    }

    /** The text on the screen after the last frame, one line a string. */
    protected String screenText() {
        return screen.takeText();
    }

    /** The value of a private field, such as a menu's items. */
    static Object field(Object owner, String name) {
        return field(owner.getClass(), owner, name);
    }

    static Object field(Class<?> type, Object owner, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected Object scene() {
        return game.scenes[game.getCurrentScene()];
    }

    /** New Game with the first character on the first stage, up to 1P's first turn on the board. */
    protected CandyLandGame newGame() {
        startGame();
        toMainMenu();
        press(FIRE);
        CandyLandGame candy = (CandyLandGame) scene();
        press(FIRE);
        frames(40);
        press(FIRE);
        frames(80);
        screenText();
        return candy;
    }

    /** From the sound prompt (sound on) through the logo and the title to the main menu. */
    protected void toMainMenu() {
        press(LEFT_SOFT);
        frames(25);
        press(FIRE);
    }
}
