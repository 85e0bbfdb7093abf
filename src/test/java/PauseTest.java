/*
 * Tests pausing a game on the board. The right soft key opens the pause menu (scene 6); Settings
 * opened from it (scene 5) returns to it, and Back to title reaches the main menu, whose first
 * item becomes Resume Game and returns to the very same CandyLandGame with its scores kept. The
 * left soft key also goes to the main menu, and hideNotify opens the pause menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest extends GameTestSupport {

    @Test
    public void pauseMenuSettingsReturnToItAndBackToTitleOffersResumeOfTheSameGame() {
        newGame();
        candy.players[0].score = 4321;
        press(RIGHT_SOFT);
        assertEquals(6, game.getCurrentScene());
        assertEquals("Resume Game Settings Back to title SELECT", screenText());
        // DOWN moves from Resume Game to Settings, which opens as scene 5, not the main menu's
        // scene 4.
        press(DOWN);
        press(FIRE);
        assertEquals(5, game.getCurrentScene());
        press(RIGHT_SOFT);
        assertEquals(6, game.getCurrentScene());
        // Two steps down reach Back to title.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(3, game.getCurrentScene());
        assertEquals("Resume Game SELECT EXIT", screenText());
        press(FIRE);
        assertEquals(11, game.getCurrentScene());
        assertSame(candy, scene());
        assertEquals(4321, candy.players[0].score);
        // The resumed game's state is back to 0, and the next frame draws the board with the kept
        // score.
        assertEquals(0, game.getState());
        frames(1);
        assertEquals("4321 Start Point", screenText());
    }

    @Test
    public void leftSoftKeyGoesToTheMainMenuAndHidingTheGameOpensThePauseMenu() {
        newGame();
        press(LEFT_SOFT);
        assertEquals(3, game.getCurrentScene());
        assertEquals("Resume Game SELECT EXIT", screenText());
        press(FIRE);
        assertSame(candy, scene());

        // Hiding the game, as the phone does when it covers the screen, switches to the pause
        // menu; after showNotify, FIRE on Resume Game returns to the board.
        game.hideNotify();
        assertEquals(6, game.getCurrentScene());
        game.showNotify();
        frames(1);
        press(FIRE);
        assertSame(candy, scene());
        assertEquals(0, candy.subScreenNum);
    }
}
