/*
 * Tests the tricky cards, which a token holds as digit strings in its cards vector. The list
 * screen shows the held cards grouped with their counts, and applying a card either changes the
 * game or shows that it is invalid where it was used. The cards used are "0" (Wealthy), "3", "4"
 * and "5", which capture a cell, raise its level or lower its level, "1" and "2", which set luck
 * on oneself or on a chosen rival, and "6", which ends the turn in place. A used card leaves the
 * hand, and only one card may be used each turn.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrickyCardTest extends GameTestSupport {

    /**
     * Starts a new game and gives 1P the listed cards, in that order.
     */
    private void start(String... cards) {
        newGame();
        for (String card : cards) {
            me.cards.addElement(card);
        }
    }

    /** From 1P's turn on the board to the list of held cards. */
    private String openCards() {
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertEquals(1, candy.actionState);
        return screenText();
    }

    /** 1P throws 1 and 3, declines the property it lands on, and the rivals play. */
    private void endTurnOnAFreeProperty() {
        roll(1, 3);
        press(RIGHT);
        press(FIRE);
        rivalsPlayUntilMyTurn();
    }

    @Test
    public void theListShowsHeldCardsWithCountsAndWealthyPoolsTheRivalsCandies() {
        start("0", "3", "0");
        // The two "0" cards are shown as one line with the count 2.
        assertTrue(openCards().startsWith("CARD NAME NO. SELECT BACK WEALTHY 2 CAPTURE 1 You get an even share"));
        press(DOWN);
        assertTrue(screenText().contains("Capture the property where you step on."));
        press(UP);
        // Wealthy pools the three rivals' 5000 candies each, 15000 in all, and splits it four
        // ways: each rival ends with 3750, and 1P gets 3750 on top of its own 5000, which makes
        // 8750.
        press(FIRE);
        assertEquals(3, candy.subScreenNum);
        assertTrue(screenText().endsWith("You`ve got 3750. Press 5"));
        assertEquals(5000 + 15000 / 4, me.score);
        assertEquals(15000 / 4, candy.players[1].score);
        press(FIRE);
        assertEquals(0, candy.subScreenNum);
        assertEquals(2, me.cards.size());
        // Reopening the menu and stepping right lands on MAP, so TRICKY CARDS is gone for the rest
        // of this turn.
        press(FIRE);
        press(RIGHT);
        assertTrue("one card a turn", screenText().startsWith("MAP"));
    }

    @Test
    public void aCardAppliedWhereItsRuleForbidsGivesInvalidApplicationAndStaysInHand() {
        start("3", "4", "5");
        openCards();
        // At the start point, no card in the hand can be applied. For each card, FIRE tries it, a
        // second FIRE closes the message, and DOWN moves on to the next card; all three stay in
        // hand and the menu stays open.
        for (int i = 0; i < 3; i++) {
            press(FIRE);
            assertTrue(screenText().contains("Invalid application of card."));
            press(FIRE);
            press(DOWN);
        }
        assertEquals(3, me.cards.size());
        assertEquals(1, candy.subScreenNum);
    }

    @Test
    public void captureAscendanceAndDevaluationWorkOnThePropertyOneStandsOn() {
        start("3", "4", "5");
        Token com1 = candy.players[1];
        board.owner[3] = com1.type;
        board.owner[4] = com1.type;
        board.upgradeLevels[4] = 3;
        com1.propertyCount = 2;
        place(me, board, 3);
        openCards();
        // The first card in the list is "3"; it moves cell 3 from COM1 to 1P and shifts one from
        // COM1's property count to 1P's.
        press(FIRE);
        press(FIRE);
        assertEquals(me.type, board.owner[3]);
        assertEquals(1, me.propertyCount);
        assertEquals(1, com1.propertyCount);
        endTurnOnAFreeProperty();

        place(me, board, 3);
        openCards();
        // With "3" used, "4" is now first in the list; it raises 1P's own cell 3 from level 1 to
        // 2.
        press(FIRE);
        press(FIRE);
        assertEquals(2, board.upgradeLevels[3]);
        endTurnOnAFreeProperty();

        place(me, board, 4);
        openCards();
        // "5" lowers COM1's cell 4 from level 3 to 2, and with that the hand is empty.
        press(FIRE);
        press(FIRE);
        assertEquals(2, board.upgradeLevels[4]);
        assertEquals(0, me.cards.size());
    }

    @Test
    public void fairyIsAppliedOnOneselfDevilOnAChosenRivalAndFreezeEndsTheTurnInPlace() {
        start("1", "2", "6");
        openCards();
        // "1" is applied to 1P itself, setting its luck to 2.
        press(FIRE);
        press(FIRE);
        assertEquals(2, me.getLuck());
        roll(1, 2);
        press(RIGHT);
        press(FIRE);
        rivalsPlayUntilMyTurn();
        openCards();
        press(FIRE);
        // "2" first asks which rival to curse (actionState 2); RIGHT moves from COM1 to COM2,
        // which gets luck 1 while COM1 keeps 0.
        assertEquals(2, candy.actionState);
        press(RIGHT);
        press(FIRE);
        assertEquals(1, candy.players[2].getLuck());
        assertEquals(0, candy.players[1].getLuck());
        press(FIRE);
        endTurnOnAFreeProperty();
        place(me, board, 0);
        openCards();
        // "6" passes the turn without walking, so 1P stays on place 0.
        press(FIRE);
        press(FIRE);
        framesUntil(() -> candy.currentPlayer != 0, 50);
        assertEquals(0, me.pathIndex);
        assertEquals(0, me.cards.size());
    }

    @Test
    public void devilCursesTheRivalDrawnInTheChosenSlotWhenARivalIsBankrupt() {
        start("2");
        // With COM1 bankrupt, the list shows only COM2 and COM3, so the second slot is COM3
        // (players[3]). COM2's luck of 2, from the Fairy, stays unchanged.
        candy.players[1].setAnimState((byte) 1);
        CandyLandGame.playerCount = 3;
        candy.players[2].setLuck((byte) 2);
        openCards();
        press(FIRE);
        assertTrue(screenText().contains("COM2 COM3"));
        press(RIGHT);
        press(FIRE);
        assertEquals(1, candy.players[3].getLuck());
        assertEquals(2, candy.players[2].getLuck());
    }
}
