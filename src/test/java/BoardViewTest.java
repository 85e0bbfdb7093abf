import static org.junit.Assert.*;

import org.junit.Test;

public class BoardViewTest extends GameTestSupport {

    private CandyLandGame candy;

    private String pressRight(int times) {
        for (int i = 0; i < times; i++) {
            press(RIGHT);
        }
        return screenText();
    }

    @Test
    public void mapCursorMovesAndScrollsAndTheHudDescribesTheCellUnderIt() {
        candy = newGame();
        Board board = candy.board;
        board.owner[8] = candy.players[1].type;  // cell (10,1): a rival's
        board.owner[9] = candy.players[0].type;  // cell (11,1): 1P's own
        assertEquals("BUY\n80\n", pressRight(1));
        assertEquals(0, field(candy, "scrollCol"));
        pressRight(2);
        assertEquals(1, field(candy, "scrollCol"));
        assertEquals(88, field(candy, "viewX"));
        assertEquals("Community\nChest\n", pressRight(3));
        assertEquals("RENT\n32\n", pressRight(2));
        assertEquals("LV-UP\n120\n", pressRight(1));
        pressRight(3);
        press(DOWN);
        press('8');
        assertEquals("Candy\nFactory\n", screenText().replace(' ', '\n'));
        for (int i = 0; i < 11; i++) {
            press(DOWN);
        }
        assertEquals(7, field(candy, "scrollRow"));
    }

    @Test
    public void keyOneShowsTheNextPlayersCandiesAndFireOpensTheActionMenu() {
        candy = newGame();
        candy.players[1].score = 1234;
        press('1');
        assertTrue(screenText().startsWith("1234\n"));
        press(FIRE);
        assertEquals(1, candy.subScreenNum);
        assertEquals(6, candy.actionState);
        assertTrue(screenText().startsWith("DICE\n"));
        assertEquals("MAP\n", pressRight(1).substring(0, 4));
        assertEquals("SAVE\n", pressRight(1).substring(0, 5));

        candy.players[0].path.addElement("6");
        candy.players[0].rank = 1;
        String[] items = {"DICE", "TRICKY CARDS", "MAP", "SELL", "SAVE"};
        for (int i = 0; i < 5; i++) {
            assertTrue(pressRight(1).startsWith(items[i] + "\n"));
        }
        press(LEFT);
        assertTrue(screenText().startsWith("SELL\n"));
        press('0');
        assertEquals(0, candy.subScreenNum);
    }
}
