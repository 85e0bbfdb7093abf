import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the phone once, and drives the game as GameMidlet creates it: keys, frames and paints. */
public abstract class GameTestSupport {

    /**
     * Key codes the game reads. Number keys are sent as their characters, such as '5'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private ScreenRecorder screen;

    protected ControlledGame game;
    protected CandyLandGame candy;
    protected Board board;
    protected Token me;

    static {
        // The emulator starts once per JVM, so every test shares the same current MIDlet.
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
        // The recorder must use the painter's own font images, because it recognises glyphs by
        // image identity.
        screen = new ScreenRecorder((ImageSet) field(GameScreen.class, game, "painter"));
        return game;
    }

    protected void press(int key) {
        // Press and release, then one frame, so the key acts once and the screen is repainted.
        game.keyPressed(key);
        game.keyReleased(key);
        frames(1);
    }

    /** Runs the game loop's work for n frames: update, then paint. */
    protected void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.updateScene();
            // Drop the text of the previous frame, so screenText holds only the last paint.
            screen.takeText();
            game.paint(screen);
        }
    }

    /** The words on the screen after the last frame, single-spaced. */
    protected String screenText() {
        return screen.takeText().replaceAll("\\s+", " ").trim();
    }

    /** The value of a private field, such as a menu's items. */
    static Object field(Object owner, String name) {
        return field(owner.getClass(), owner, name);
    }

    static Object field(Class<?> type, Object owner, String name) {
        try {
            return accessible(type, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a private field; a static one when owner is a Class. */
    static void set(Object owner, String name, Object value) {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        try {
            // A null instance makes reflection set the static field.
            accessible(type, name).set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field accessible(Class<?> type, String name) throws NoSuchFieldException {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The game's next random draws: ControlledGame.randomInt(n) gives each value v (0 to n - 1) in turn, then a seeded sequence. */
    static void nextRandom(final int... values) {
        set(GameScreen.class, "random", new java.util.Random(1) {
            private int next;

            public int nextInt() {
                return next < values.length ? values[next++] + 1 : super.nextInt();
            }
        });
    }

    /** Puts a token on the cell at the given place on the path. */
    static void place(Token token, Board board, int index) {
        token.pathIndex = index;
        // Cell ids run row by row, 16 to a row, and a cell is 22 pixels square. For example, cell
        // 35 is at (66, 44).
        token.posX = board.cellIds[index] % 16 * 22;
        token.posY = board.cellIds[index] / 16 * 22;
    }

    /** Runs frames until the condition holds, at most max of them. */
    protected void framesUntil(java.util.function.BooleanSupplier condition, int max) {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            frames(1);
        }
        // Checked again after the loop, so a game that never reaches the condition fails here with
        // a message.
        assertTrue("the game got stuck", condition.getAsBoolean());
    }

    /** 1P throws the dice from the action menu (the next random draws after them given too), and the token walks until it lands. */
    protected void roll(int a, int b, int... after) {
        int[] draws = new int[2 + after.length];
        // Dice faces 1 to 6 are draws 0 to 5.
        draws[0] = a - 1;
        draws[1] = b - 1;
        System.arraycopy(after, 0, draws, 2, after.length);
        nextRandom(draws);
        // The first FIRE opens the action menu. The second picks DICE, which is always its first
        // item.
        press(FIRE);
        press(FIRE);
        framesUntil(() -> candy.subScreenNum != 1 && candy.subScreenNum != 7, 200);
    }

    protected void rivalsPlayUntilMyTurn() {
        framesUntil(() -> candy.currentPlayer == 0 && candy.subScreenNum == 0, 3000);
    }

    protected Object scene() {
        return game.scenes[game.getCurrentScene()];
    }

    /** New Game with the first character on the first stage, up to 1P's first turn on the board. */
    protected CandyLandGame newGame() {
        // With no values, the character picks and the stage layout follow the seeded sequence, so
        // every new game is alike.
        nextRandom();
        startGame();
        toMainMenu();
        press(FIRE);
        candy = (CandyLandGame) scene();
        // FIRE picks the character, 40 frames pass the transition, FIRE picks the first stage, and
        // 80 frames reach the board.
        press(FIRE);
        frames(40);
        press(FIRE);
        frames(80);
        // Drains the text painted so far, so a later screenText holds only what comes after.
        screenText();
        set(candy, "extraTurn", false);
        board = candy.board;
        me = candy.players[0];
        return candy;
    }

    /** From the sound prompt (sound on) through the logo and the title to the main menu. */
    protected void toMainMenu() {
        // The left soft key answers the sound prompt with sound on, 25 frames pass the logo, and
        // FIRE leaves the title.
        press(LEFT_SOFT);
        frames(25);
        press(FIRE);
    }
}
