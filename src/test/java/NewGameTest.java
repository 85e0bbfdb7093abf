/*
 * Walks New Game from the main menu to the board. Character select is screenNumber 1 and stage
 * select is 0; a chosen stage passes through screen 4 before the board, which is screen 2. The
 * test checks that the rivals get types different from 1P's and from each other, that a locked
 * stage can't be chosen, and that back returns to character select. It ends on 1P's first turn,
 * with the token drawn on the first cell of the path.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameTestSupport {

    @Test
    public void newGameGoesThroughCharacterAndStageSelectToTheBoard() {
        startGame();
        toMainMenu();
        press(FIRE);
        CandyLandGame candy = (CandyLandGame) scene();
        assertEquals(1, candy.screenNumber);
        press(RIGHT);
        press(RIGHT);
        press(LEFT);
        press('6');
        // RIGHT, RIGHT, LEFT and then '6' leave the cursor on the third character, and the left
        // soft key confirms it, so 1P gets type 2.
        press(LEFT_SOFT);
        assertEquals(2, candy.players[0].type);
        for (int i = 1; i < 4; i++) {
            for (int j = 0; j < i; j++) {
                assertNotEquals(candy.players[j].type, candy.players[i].type);
            }
        }
        // The 40 frames let the move to stage select play out.
        frames(40);
        assertEquals(0, candy.screenNumber);
        assertEquals("1P COM1 COM2 COM3 SELECT BACK", screenText());
        press(DOWN);
        assertTrue(screenText().contains("Locked"));
        press(FIRE);
        assertEquals("a locked stage can't be chosen", 0, candy.screenNumber);
        press(DOWN);
        assertTrue(screenText().contains("Locked"));
        press(RIGHT_SOFT);
        frames(40);
        assertEquals(1, candy.screenNumber);
        press(FIRE);
        frames(40);
        // UP and then '2' (also up) go back from the second row to the first stage, which is open.
        press(UP);
        press('2');
        press(FIRE);
        assertEquals(4, candy.screenNumber);
        frames(80);
        assertEquals(2, candy.screenNumber);
        assertEquals(0, candy.board.level);
        assertEquals(0, candy.currentPlayer);
        assertEquals(0, candy.subScreenNum);
        assertEquals(0, candy.players[0].pathIndex);
        // A cell id encodes its column as id % 16 and its row as id / 16, with cells 22 pixels
        // apart; for example, cell 17 is drawn at (22, 22).
        assertEquals(candy.board.cellIds[0] % 16 * 22, candy.players[0].posX);
        assertEquals(candy.board.cellIds[0] / 16 * 22, candy.players[0].posY);
        // The HUD shows 1P's starting 5000 candies and the name of the cell it stands on.
        assertEquals("5000 Start Point", screenText());
    }
}
