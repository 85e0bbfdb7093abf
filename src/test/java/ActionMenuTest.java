/*
 * Tests the board's action menu by pressing the keys a player would, then reading the text the
 * recorded screen shows. The tests cover the map view's ownership counts, selling a property, and
 * saving a game and then continuing it after a fresh start. Each test first sets board and token
 * fields directly after newGame, so the menu sees that state. The place passed to choose counts
 * over the items actually present, and which items appear depends on the cards and properties 1P
 * holds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ActionMenuTest extends GameTestSupport {

    /** Opens the action menu and chooses its item at the given place, counted from DICE. */
    private String choose(int steps) {
        press(FIRE);
        for (int i = 0; i < steps; i++) {
            press(RIGHT);
        }
        press(FIRE);
        return screenText();
    }

    @Test
    public void mapShowsTheOwnersAndEachPlayersPropertyCount() {
        newGame();
        board.owner[3] = me.type;
        board.owner[4] = me.type;
        // propertyCount is set by hand to match the owners written above; the four numbers
        // expected below are the counts of players 0 to 3 in turn.
        me.propertyCount = 2;
        board.owner[21] = candy.players[2].type;
        candy.players[2].propertyCount = 1;
        assertEquals("BACK LAND NO : CANDY FACTORY : 2 0 1 0", choose(1));
        // actionState 3 while the map is shown; the right soft key takes it back to 6, the value
        // the menu has when it first opens.
        assertEquals(3, candy.actionState);
        press(RIGHT_SOFT);
        assertEquals(6, candy.actionState);
    }

    @Test
    public void sellSellsTheChosenPropertyForItsValueAndFreesIt() {
        newGame();
        board.owner[3] = me.type;
        board.owner[21] = me.type;
        board.upgradeLevels[21] = 3;
        me.propertyCount = 2;
        // The expected sale price is 180% of calcValue for cell 21 at level 3, and it is computed
        // before the sale changes that level.
        int value = board.calcValue(21) * 180 / 100;
        assertEquals("BACK LAND LV Press 5 3 1 57 17 3 " + value, choose(2));
        // DOWN moves the sell list from cell 3 to cell 21, the second owned cell, and '5' confirms
        // the sale.
        press(DOWN);
        press('5');
        assertEquals(-1, board.owner[21]);
        // A sold cell becomes unowned again (-1) and its level drops back to 1.
        assertEquals(1, board.upgradeLevels[21]);
        assertEquals(1, me.propertyCount);
        assertEquals(5000 + value, me.score);
    }

    @Test
    public void saveWritesTheGameAndContinueBringsItBackAfterARestart() {
        newGame();
        Token com1 = candy.players[1];
        place(me, board, 5);
        me.score = 1234;
        me.cards.addElement("3");
        me.cards.addElement("7");
        // Only the luck is set here, yet the loaded token is expected to report 3 luck rounds.
        me.setLuck((byte) 2);
        board.owner[3] = com1.type;
        board.upgradeLevels[3] = 3;
        com1.propertyCount = 1;
        com1.setAnimState((byte) 2);
        com1.detainedRounds = 2;
        // The fairy and devil cells are copied before saving so they can be compared with those of
        // the loaded board.
        int[] fairy = board.fairy.clone(), devil = board.devil.clone();
        assertEquals("SAVED", choose(3));
        press(FIRE);
        assertEquals(0, candy.subScreenNum);

        // A fresh ControlledGame is built, but the record stores are wiped only before each test,
        // so the save survives the restart.
        startGame();
        toMainMenu();
        assertEquals("New Game SELECT EXIT", screenText());
        press(RIGHT);
        // The first menu item reads Continue only because a saved game is in the store.
        assertTrue(screenText().startsWith("Continue"));
        press(FIRE);
        CandyLandGame loaded = (CandyLandGame) scene();
        // A different scene object proves the values checked below were read back from the store
        // rather than kept in memory.
        assertNotSame(candy, loaded);
        assertEquals(2, loaded.screenNumber);
        assertEquals(0, loaded.board.level);
        assertEquals(com1.type, loaded.board.owner[3]);
        assertEquals(3, loaded.board.upgradeLevels[3]);
        assertArrayEquals(fairy, loaded.board.fairy);
        assertArrayEquals(devil, loaded.board.devil);
        Token me2 = loaded.players[0], com1b = loaded.players[1];
        assertEquals(me.type, me2.type);
        assertEquals(5, me2.pathIndex);
        assertEquals(me.posX, me2.posX);
        assertEquals(1234, me2.score);
        assertEquals(2, me2.getLuck());
        assertEquals(3, me2.luckRounds);
        assertEquals(me.cards, me2.cards);
        assertEquals(2, com1b.getAnimState());
        assertEquals(2, com1b.detainedRounds);
        assertEquals(1, com1b.propertyCount);
    }

    @Test
    public void continueCountsThePlayersLeftWhenARivalIsBankrupt() {
        newGame();
        // animState 1 marks COM1 bankrupt, and the static playerCount is lowered by hand to match.
        candy.players[1].setAnimState((byte) 1);
        CandyLandGame.playerCount = 3;
        assertEquals("SAVED", choose(2));
        press(FIRE);

        startGame();
        // The static count is put back to 4 so that the 3 read after Continue can only have come
        // from the save.
        CandyLandGame.playerCount = 4;
        toMainMenu();
        press(RIGHT);
        press(FIRE);
        assertEquals(3, CandyLandGame.playerCount);
    }
}
