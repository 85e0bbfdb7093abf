/*
 * Plays the game through its three stages with input and frame helpers from GameTestSupport,
 * checking after each win the saved high-score name, the stage record read back from Storage and
 * the level reached. The last win shows the ending text and returns to scene 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WinTest extends GameTestSupport {

    /** The rivals are left without candies; 1P ends its turn on the start cell and they go bankrupt one by one. */
    private void winStage() {
        for (int i = 1; i < 4; i++) {
            candy.players[i].score = -5000;
        }
        place(candy.players[0], candy.board, 49);
        roll(1, 2);
        framesUntil(() -> candy.subScreenNum == 5, 5000);
        press(FIRE);
    }

    @Test
    public void winningEntersTheNameInHighScoreUnlocksAndBeginsTheNextStageAndTheThirdEndsTheGame() {
        newGame();
        winStage();
        assertEquals(3, candy.screenNumber);
        // These four key presses edit the name entry until it reads B Y A.
        press(DOWN);
        press(RIGHT);
        press(UP);
        press(UP);
        assertEquals("B Y A CONFIRM", screenText());
        press(LEFT_SOFT);
        assertEquals("BYA", ((SaveData) field(candy, "data")).getHighScoreNames()[0]);
        assertEquals(2, candy.screenNumber);
        assertEquals(1, candy.board.level);
        assertEquals(4, CandyLandGame.playerCount);
        // The stored stage record becomes 2 after the first win and 3 after the second.
        assertEquals(2, Storage.readRecord("Stage", 2)[0]);

        startGame();
        toMainMenu();
        press(FIRE);
        // The new game scene is kept here so that candy can be pointed at it once its stage has
        // begun.
        CandyLandGame again = (CandyLandGame) scene();
        press(FIRE);
        frames(40);
        press(DOWN);
        assertFalse(screenText().contains("Locked"));
        press(DOWN);
        // The second stage is now open and the third still locked.
        assertTrue(screenText().contains("Locked"));
        press(UP);
        press(FIRE);
        frames(80);
        candy = again;
        assertEquals(1, candy.board.level);

        winStage();
        press(LEFT_SOFT);
        assertEquals(2, candy.board.level);
        assertEquals(3, Storage.readRecord("Stage", 2)[0]);

        winStage();
        assertEquals(5, candy.screenNumber);
        frames(30);
        assertTrue(screenText().startsWith("Congrats! You have become the tycoon"));
        press(FIRE);
        press(LEFT_SOFT);
        assertEquals(3, game.getCurrentScene());
    }
}
