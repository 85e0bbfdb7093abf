/*
 * Tests how a turn plays out: walking the dice sum and passing the start, doubles, buying,
 * levelling up, rent with its luck and detention cases, community chest cards, the Candy Factory,
 * the fairy and devil cells, rivals playing by themselves, and bankruptcy. Random draws are queued
 * through roll and nextRandom, and each queued draw is one less than the die face it gives.
 * Subscreen numbers checked include 2 for a buy offer, 11 for a level-up box, 4 for a chance
 * message, 12 for a fairy cell, 16 and 18 for detention, and 6 when 1P goes bankrupt.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TurnTest extends GameTestSupport {

    /** The rivals' dice after 1P's: COM1 throws 1 and 4, COM2 2 and 5, COM3 3 and 5; none stops on place 3 or 4 of the path. */
    private static final int[] RIVALS_PASS_BY = {0, 3, 1, 4, 2, 4};

    /**
     * A linear search over the path; it fails the test when the cell is not on it.
     */
    private int indexOfCell(int cell) {
        for (int i = 0; i < board.cellIds.length; i++) {
            if (board.cellIds[i] == cell) {
                return i;
            }
        }
        throw new AssertionError("cell " + cell + " is not on the path");
    }

    @Test
    public void diceWalkTheirSumPayingTwoHundredAtTheStartAndADoubleRollsAgain() {
        newGame();
        // From place 49, a throw of 2 and 4 goes 6 places: 55 wraps to 3 on the 52-place path, and
        // passing the start adds 200, giving 5200. The two queued 5s make COM1 throw 6 and 6.
        place(me, board, 49);
        roll(2, 4, 5, 5);
        assertEquals(3, me.pathIndex);
        assertEquals(5200, me.score);
        assertEquals(2, candy.subScreenNum);
        // RIGHT and FIRE decline the offer, and the turn passes to COM1 after a few frames.
        press(RIGHT);
        press(FIRE);
        frames(5);
        assertEquals(1, candy.currentPlayer);
        framesUntil(() -> candy.players[1].pathIndex != 0, 100);
        assertEquals("a rival's dice show six too", 6, field(candy, "diceA"));
        assertEquals(6, field(candy, "diceB"));

        rivalsPlayUntilMyTurn();
        place(me, board, 3);
        // A double of 3 and 3 takes 1P from 3 to 9; after the offer is declined, the turn stays
        // with 1P.
        roll(3, 3);
        assertEquals(9, me.pathIndex);
        press(RIGHT);
        press(FIRE);
        frames(5);
        assertEquals("a double gives one more roll", 0, candy.currentPlayer);
        assertEquals(0, candy.subScreenNum);
    }

    @Test
    public void anUnownedPropertyIsOfferedAndBoughtWithYesOnlyWhenAffordable() {
        newGame();
        // With 50 candies the 80 price is still offered, but choosing Yes buys nothing and leaves
        // the score unchanged.
        me.score = 50;
        roll(1, 2, RIVALS_PASS_BY);
        assertEquals("BUY ? 80 3 Yes No", screenText());
        press(LEFT);
        press(FIRE);
        assertEquals(-1, board.owner[3]);
        assertEquals(50, me.score);

        rivalsPlayUntilMyTurn();
        me.score = 5000;
        place(me, board, 0);
        // This time RIGHT then LEFT returns the cursor to Yes, and the purchase costs 80: 5000 -
        // 80 = 4920.
        roll(1, 2);
        press(RIGHT);
        press(LEFT);
        press(FIRE);
        assertEquals(me.type, board.owner[3]);
        assertEquals(4920, me.score);
        assertEquals(1, me.propertyCount);
    }

    @Test
    public void onesOwnPropertyIsLevelledUpWithYesUpToLevelFour() {
        newGame();
        board.owner[3] = me.type;
        board.owner[4] = me.type;
        board.upgradeLevels[4] = 4;
        // Landing on its own cell 3 shows the level-up box; FIRE raises the cell to level 2 for
        // 120, so 5000 - 120 = 4880.
        roll(1, 2, RIVALS_PASS_BY);
        assertEquals(11, candy.subScreenNum);
        press(FIRE);
        assertEquals(2, board.upgradeLevels[3]);
        assertEquals(4880, me.score);

        rivalsPlayUntilMyTurn();
        place(me, board, 1);
        // From place 1, a throw of 3 ends on cell 4, which is already at level 4, so a different
        // box is shown and nothing is charged.
        roll(1, 2);
        assertEquals("no level-up box at level 4", 14, candy.subScreenNum);
        assertEquals(4880, me.score);
    }

    @Test
    public void rentGoesToTheOwnerDoubledByTheDevilWaivedByTheFairyAndNoneWhileTheOwnerIsDetained() {
        newGame();
        Token owner = candy.players[1];
        board.owner[3] = owner.type;
        board.owner[4] = owner.type;
        roll(1, 2);
        frames(12);
        assertEquals("two of the group: (80 + 80) * 40%", 5000 - 64, me.score);
        int ownersCandies = owner.score;
        assertEquals(5064, ownersCandies);

        rivalsPlayUntilMyTurn();
        ownersCandies = owner.score;
        place(me, board, 0);
        me.setLuck((byte) 1);
        // Devil luck (1) doubles the rent, which is charged only after FIRE closes the message;
        // the owner gains exactly what 1P pays.
        roll(1, 2);
        assertEquals("Devil: Pay a double rent. Press 5", screenText());
        int rent = board.calcValue(3);
        press(FIRE);
        frames(12);
        assertEquals(4936 - 2 * rent, me.score);
        assertEquals(ownersCandies + 2 * rent, owner.score);

        rivalsPlayUntilMyTurn();
        place(me, board, 0);
        // Fairy luck (2) waives the rent, so the score stays where the double rent left it.
        me.setLuck((byte) 2);
        roll(1, 2);
        assertTrue(screenText().startsWith("Fairy: Rent is waived with Fairy."));
        press(FIRE);
        assertEquals(4936 - 2 * rent, me.score);

        rivalsPlayUntilMyTurn();
        me.setLuck((byte) 0);
        place(me, board, 0);
        // animState 2 is the detained state the Candy Factory test sees, and a detained owner
        // collects no rent.
        owner.setAnimState((byte) 2);
        roll(1, 2);
        frames(12);
        assertEquals(4936 - 2 * rent, me.score);
    }

    @Test
    public void aCommunityChestAppliesAChanceCardAndShowsItsMessage() {
        newGame();
        place(me, board, 3);
        // From 3, a throw of 3 lands on 6, a Community Chest cell; the draw after the dice picks
        // the chance card, and here it adds 200.
        roll(1, 2, 2);
        assertEquals(4, candy.subScreenNum);
        assertEquals("You won the Doggie Championship! You`ve got 200 candies! Press 5", screenText());
        assertEquals(5200, me.score);
        press(FIRE);
        frames(5);
        assertEquals(1, candy.currentPlayer);

        rivalsPlayUntilMyTurn();
        place(me, board, 3);
        // Draw 26 sends 1P back to place 0, and reaching the start pays 200 more: 5200 + 200 =
        // 5400.
        roll(1, 2, 26);
        assertTrue(screenText().startsWith("Back to the starting point via a secret alley."));
        assertEquals(0, me.pathIndex);
        assertEquals(5400, me.score);
    }

    @Test
    public void theCandyFactoryDetainsForThreeRoundsUnlessALiberationCardIsHeld() {
        newGame();
        assertEquals(14, board.goalIndex);
        // From 11, a throw of 3 reaches goalIndex 14, the Candy Factory. FIRE while the token
        // walks lets the turn pass, leaving 1P detained (animState 2) on the goal.
        place(me, board, 11);
        roll(1, 2);
        framesUntil(() -> (Boolean) field(candy, "moving"), 100);
        press(FIRE);
        framesUntil(() -> candy.currentPlayer != 0, 100);
        assertEquals(2, me.getAnimState());
        assertEquals(board.goalX, me.posX);
        // Each of 1P's next three turns shows subscreen 16, counting down the rounds left from 3
        // to 1.
        for (int left = 3; left >= 1; left--) {
            framesUntil(() -> candy.currentPlayer == 0 && candy.subScreenNum == 16, 3000);
            assertTrue(screenText().contains("Rounds to be left: " + left));
            press(FIRE);
        }
        // After the rounds run out, 1P walks out again on subscreen 18 and its turn resumes with
        // animState 0.
        framesUntil(() -> candy.currentPlayer == 0 && candy.subScreenNum == 18 && (Boolean) field(candy, "moving"), 3000);
        press(FIRE);
        framesUntil(() -> candy.subScreenNum == 0, 100);
        assertEquals(0, me.getAnimState());
        assertEquals(0, candy.currentPlayer);

        // Holding "7" when 1P lands on the factory again uses up that card instead of being
        // detained, and the turn passes straight to COM1.
        me.cards.addElement("7");
        me.cards.addElement("1");
        me.cards.addElement("6");
        place(me, board, 11);
        roll(1, 2);
        assertEquals(3, candy.subScreenNum);
        press(FIRE);
        assertEquals("only the liberation card is used up", "[1, 6]", me.cards.toString());
        assertNotEquals(2, me.getAnimState());
        assertEquals(1, candy.currentPlayer);
    }

    @Test
    public void theFairyAndTheDevilBringLuckForTheNextRoundsAndCancelEachOther() {
        newGame();
        // (i + 49) % 52 is three places before place i, going round the 52 places; for example, i
        // = 1 gives 50. A throw of 1 and 2 then ends on the fairy cell.
        place(me, board, (indexOfCell(board.fairy[0]) + 49) % 52);
        roll(1, 2, RIVALS_PASS_BY);
        assertEquals(12, candy.subScreenNum);
        press(FIRE);
        assertEquals(3, me.getLuck());

        rivalsPlayUntilMyTurn();
        place(me, board, 0);
        // With Fairy luck, landing on the unowned cell 3 buys it at no cost.
        roll(1, 2);
        assertTrue(screenText().startsWith("Fairy: Buy property free-of-charge."));
        assertEquals(me.type, board.owner[3]);
        assertEquals(5000, me.score);
        press(FIRE);

        rivalsPlayUntilMyTurn();
        int fairyCell = board.fairy[0];
        // Landing on the devil cell while holding Fairy luck cancels both: luck and its rounds
        // drop to 0, and the fairy moves to another cell.
        place(me, board, (indexOfCell(board.devil[0]) + 49) % 52);
        roll(1, 2);
        assertTrue(screenText().startsWith("Your luck brought by Fairy is offset by Devil`s power."));
        press(FIRE);
        assertEquals(0, me.getLuck());
        assertEquals(0, me.luckRounds);
        assertNotEquals("the Fairy appears elsewhere", fairyCell, board.fairy[0]);
    }

    @Test
    public void theRivalsUseACardSellAPropertyOrThrowTheDiceAndBuyByThemselves() {
        newGame();
        Token com1 = candy.players[1], com2 = candy.players[2], com3 = candy.players[3];
        com1.cards.addElement("0");
        com1.score = 500;
        place(com2, board, 3);
        board.owner[3] = com2.type;
        board.owner[21] = com2.type;
        com2.propertyCount = 2;
        place(me, board, 5);
        // The draws 0 and 3 queued after 1P's dice give COM1 a throw of 1 and 4.
        roll(1, 2, 0, 3); // COM1 throws 1 and 4
        press(RIGHT);
        press(FIRE);
        framesUntil(() -> candy.currentPlayer == 2, 3000);
        assertEquals("COM1 used its Wealthy card", 0, com1.cards.size());
        // COM1's Wealthy card pools the 5000 held by each of the other three and splits it four
        // ways, so COM3 ends with 3750.
        assertEquals((5000 + 5000 + 5000) / 4, com3.score);
        assertNotEquals("then threw the dice", 0, com1.pathIndex);
        assertEquals("and bought where it landed", com1.type, board.owner[com1.pathIndex]);
        // Once COM2 has only 100 candies, it sells cell 3 and keeps cell 21, its cheapest and its
        // dearest property respectively.
        com2.score = 100;
        framesUntil(() -> candy.currentPlayer == 3, 3000);
        assertEquals("COM2 sold its cheapest property", -1, board.owner[3]);
        assertEquals(com2.type, board.owner[21]);
    }

    @Test
    public void aPlayerBelowZeroAtTheEndOfATurnGoesBankruptAndLeavesTheBoard() {
        newGame();
        Token com1 = candy.players[1];
        board.owner[21] = com1.type;
        com1.propertyCount = 1;
        // A score below zero when COM1's turn ends makes it bankrupt: animState 1, its cell freed,
        // and one player fewer in the game.
        com1.score = -1000;
        roll(1, 2);
        press(RIGHT);
        press(FIRE);
        framesUntil(() -> candy.currentPlayer == 2, 3000);
        assertEquals(1, com1.getAnimState());
        assertEquals(-1, board.owner[21]);
        assertEquals(3, CandyLandGame.playerCount);

        rivalsPlayUntilMyTurn();
        // When 1P ends a turn below zero, subscreen 6 is shown, and FIRE then leaves for the main
        // menu.
        me.score = -1;
        roll(1, 2);
        press(RIGHT);
        press(FIRE);
        framesUntil(() -> candy.subScreenNum == 6, 100);
        press(FIRE);
        assertEquals(3, game.getCurrentScene());
    }
}
