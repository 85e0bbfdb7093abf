/*
 * Tests the start-up scenes and the main menu: the sound prompt, the logo and the title, moving
 * between items and choosing them with arrows, number keys and soft keys, leaving the game, and
 * the sound setting kept in a record store. It also covers the high scores read from their store,
 * scrolling the instructions, and the about screen. The scene numbers checked are 0 for the
 * prompt, 1 for the logo, 2 for the title, 3 for the main menu, 4 for settings, 7 for high scores,
 * 8 for instructions, 9 for about and 11 for the board game.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class MenuTest extends GameTestSupport {

    @Test
    public void startGoesFromSoundPromptThroughLogoAndTitleToMainMenu() {
        startGame();
        assertEquals(0, game.getCurrentScene());
        // The right soft key answers the prompt with sound off.
        press(RIGHT_SOFT);
        assertFalse(SoundManager.isSoundEnabled());
        assertEquals(1, game.getCurrentScene());
        frames(25);
        assertEquals(2, game.getCurrentScene());
        // '7' leaves the title for the main menu.
        press('7');
        assertEquals(3, game.getCurrentScene());
        assertEquals("New Game SELECT EXIT", screenText());
    }

    @Test
    public void mainMenuMovesThroughItemsAndChoosesWithFireFiveOrLeftSoftKey() {
        startGame();
        toMainMenu();
        press(RIGHT);
        press(RIGHT);
        // '4' moves left and '6' moves right, so the cursor ends where the two RIGHT presses left
        // it.
        press('4');
        press('6');
        assertEquals("Settings", ((String[]) field(scene(), "items"))[(Integer) field(scene(), "selectedIndex")]);
        // '5' chooses the item, just as FIRE does.
        press('5');
        assertEquals(4, game.getCurrentScene());
        press(RIGHT_SOFT);
        // Back on the menu the cursor is on the first item again: one step right and the left soft
        // key open the high scores, not the item after Settings.
        press(RIGHT);
        press(LEFT_SOFT);
        assertEquals(7, game.getCurrentScene());
        press(RIGHT_SOFT);
        // FIRE on the first item, New Game, starts the board game scene.
        press(FIRE);
        assertEquals(11, game.getCurrentScene());
    }

    @Test(timeout = 5000)
    public void rightSoftKeyOnMainMenuEndsTheGameLoop() {
        startGame();
        toMainMenu();
        press(RIGHT_SOFT);
        game.run(); // returns once the loop has ended, after notifying the phone that the MIDlet is destroyed
        assertTrue(game.finished);
    }

    @Test
    public void soundSettingIsConfirmedWithRightSoftKeyAndKeptAcrossRestart() {
        startGame();
        toMainMenu();
        press(RIGHT);
        press(RIGHT);
        // Two steps right reach Settings; the next FIRE toggles sound, but the toggle does not
        // take effect until it is confirmed.
        press(FIRE);
        assertEquals(4, game.getCurrentScene());
        press(FIRE);
        assertTrue("not applied before it is confirmed", SoundManager.isSoundEnabled());
        press(RIGHT_SOFT);
        assertEquals(3, game.getCurrentScene());
        assertFalse(SoundManager.isSoundEnabled());

        set(SoundManager.class, "soundEnabled", true); // as a new start of the phone's VM has it
        // A new start reads the stored setting back, so sound is off again despite the static
        // field being reset to on.
        startGame();
        assertFalse(SoundManager.isSoundEnabled());

        // Record 2 of the GameEffect store holds the lights setting; a byte of 1 makes the next
        // start turn the lights on.
        Storage.writeRecord("GameEffect", 2, new byte[] {1});
        startGame();
        assertTrue("the lights stored as on", (Boolean) field(SoundManager.class, null, "lightsEnabled"));
    }

    @Test
    public void highScoreShowsTheFiveNamesAndScoresOfTheStore() throws Exception {
        Storage.ensureStore("HighScore");
        String[] names = {"ACE", "BOB", "CAT", "DAN", "EVE"};
        // The records are written with writeUTF and writeShort, the layout the high score screen
        // reads back.
        for (int i = 0; i < 5; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(names[i]);
            out.writeShort(900 - i * 100);
            Storage.appendRecord("HighScore", bytes.toByteArray());
        }
        startGame();
        toMainMenu();
        press(RIGHT);
        press(FIRE);
        assertEquals(7, game.getCurrentScene());
        // The names and scores appear in the order the records were appended.
        assertEquals("NAME SCORE ACE 900 BOB 800 CAT 700 DAN 600 EVE 500 BACK", screenText());
        press(RIGHT_SOFT);
        assertEquals(3, game.getCurrentScene());
    }

    @Test
    public void instructionsScrollWithUpAndDownAndAboutReturnsToMenu() {
        startGame();
        toMainMenu();
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals(8, game.getCurrentScene());
        String[] lines = (String[]) field(scene(), "items");
        int page = (Integer) field(scene(), "pageSize");
        assertTrue(lines.length > page);
        // Pressing DOWN once for each line is more than enough; selectedIndex stops at
        // lines.length - page, the top of the last full page.
        for (int i = 0; i < lines.length; i++) {
            press(DOWN);
        }
        assertEquals(lines.length - page, field(scene(), "selectedIndex"));
        // '2' moves up one line, as UP does.
        press('2');
        assertEquals(lines.length - page - 1, field(scene(), "selectedIndex"));
        press(RIGHT_SOFT);
        assertEquals(3, game.getCurrentScene());

        // Four steps right from the first item reach About.
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(9, game.getCurrentScene());
        assertEquals("Acme Games. ", ((String[]) field(scene(), "items"))[0]);
        press(RIGHT_SOFT);
        assertEquals(3, game.getCurrentScene());
    }
}
