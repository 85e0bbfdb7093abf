/*
 * Tests the board screen: the map cursor moving and scrolling, the HUD text for each cell under
 * the cursor, the key that shows the next player's candies, the action menu items that appear for
 * the cards and properties held, and the bitmap font's measuring and wrapping. Each test starts
 * from 1P's first turn, as built by newGame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BoardViewTest extends GameTestSupport {

    /**
     * Presses RIGHT the given number of times and returns only the text of the last frame.
     */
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
        // One step right puts the cursor on an unowned property, which offers it for 80.
        assertEquals("BUY 80", pressRight(1));
        assertEquals(0, field(candy, "scrollCol"));
        pressRight(2);
        assertEquals(1, field(candy, "scrollCol"));
        assertEquals(88, field(candy, "viewX"));
        // Three more steps reach a Community Chest cell; two more land on the rival's cell, for
        // which the HUD shows rent, and one more lands on 1P's own cell, which offers a level-up.
        assertEquals("Community Chest", pressRight(3));
        assertEquals("RENT 32", pressRight(2));
        assertEquals("LV-UP 120", pressRight(1));
        pressRight(3);
        press(DOWN);
        // '8' moves the cursor down the same way DOWN does.
        press('8');
        assertEquals("Candy Factory", screenText());
        // Eleven more steps down bring the view's scrollRow to 7.
        for (int i = 0; i < 11; i++) {
            press(DOWN);
        }
        assertEquals(7, field(candy, "scrollRow"));
    }

    @Test
    public void keyOneShowsTheNextPlayersCandiesAndFireOpensTheActionMenu() {
        candy = newGame();
        candy.players[1].score = 1234;
        // '1' shows the candies of players[1], the player after 1P.
        press('1');
        assertTrue(screenText().startsWith("1234"));
        press(FIRE);
        assertEquals(1, candy.subScreenNum);
        assertEquals(6, candy.actionState);
        assertTrue(screenText().startsWith("DICE"));
        // With no card and no property held, the menu has only DICE, MAP and SAVE, so two steps
        // reach SAVE.
        assertTrue(pressRight(1).startsWith("MAP "));
        assertTrue(pressRight(1).startsWith("SAVE "));

        // Giving 1P a card and a property adds TRICKY CARDS and SELL. The first step right from
        // SAVE then shows DICE, so the cursor goes round from the last item to the first.
        candy.players[0].cards.addElement("6");
        candy.players[0].propertyCount = 1;
        String[] items = {"DICE", "TRICKY CARDS", "MAP", "SELL", "SAVE"};
        for (int i = 0; i < 5; i++) {
            assertTrue(pressRight(1).startsWith(items[i] + " "));
        }
        // After five steps the cursor is back on SAVE, and LEFT moves it back one item to SELL.
        press(LEFT);
        assertTrue(screenText().startsWith("SELL"));
        // '0' closes the menu and returns to the board's turn screen.
        press('0');
        assertEquals(0, candy.subScreenNum);
    }

    @Test
    public void theBoardFontMeasuresAnyRangeAndWrapsAGlyphWiderThanTheLine() {
        newGame();
        BitmapFont font = CandyLandGame.font;
        char[] text = "ABCDEFGH".toCharArray();
        assertEquals("two glyphs of 7 less one spacing of 1", 13, font.measureChars(text, 2, 4));
        // Measuring the first two glyphs gives the same 13 as the third and fourth.
        assertEquals(13, font.measureChars(text, 0, 2));
        assertArrayEquals(new String[] {"A", "B"}, font.wrapText("AB".toCharArray(), 3));
        // A string of one character is measured as exactly that character's own width.
        assertEquals(font.getCharWidth('\u00ff'), font.measureString("\u00ff"));
    }
}
