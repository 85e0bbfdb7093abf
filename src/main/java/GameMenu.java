/**
 * Drives the game's front-end screens as a small state machine keyed on game.getCurrentScene():
 * init builds the item list for the current scene, paint dispatches to a per-scene drawer,
 * keyPressed dispatches to a per-scene key handler, and release advances per-frame timers. The
 * screens here are the sound prompt, logo, title, main menu, settings (scenes 4 and 5), pause
 * menu, high scores, instructions and about pages. The painters and handlers share items, values
 * and selectedIndex, so init has to fill items for a scene before scenes 3 to 9 are painted or
 * receive keys. Leaving a screen means calling game.setScene. Choosing a game action also sets the
 * game state before switching to scene 11.
 */
public final class GameMenu
implements Listener {

    private ControlledGame game;
    private SaveData data;
    private BitmapFont smallFont;
    private BitmapFont largeFont;
    /**
     * Static, so the font built in init can be reached without a GameMenu reference; it stays null
     * until init first runs, and each later init replaces it.
     */
    public static BitmapFont menuFont;
    /**
     * Counts release ticks: up to 21 on the logo scene before moving on, then it cycles 0 to 9 on
     * the title to blink the prompt.
     */
    private int frameCounter = 0;
    /**
     * Labels of the current scene's list, rebuilt by init; in scenes 8 and 9 each entry is one
     * wrapped line of text.
     */
    private String[] items;
    /**
     * Right-hand values kept in step with items, filled only for the settings scenes 4 and 5.
     */
    private String[] values;
    /**
     * Highlighted entry in menus; on the scrolling pages it is instead the first visible line.
     */
    private int selectedIndex;
    /**
     * Key to auto-repeat, or -9999 while no key is held.
     */
    private int pendingKey;
    /**
     * Release ticks left before the held key repeats, reloaded to 5 by every press.
     */
    private int repeatTimer;
    /**
     * Text area of the scrolling pages in pixels; the wrap width is pageWidth less 15, which
     * leaves room for the scroll markers drawn near its right edge.
     */
    private int pageWidth = 122;
    private int pageHeight = 104;
    private int pageX = 26;
    private int pageY = 65;
    /**
     * Number of text lines that fit in pageHeight, computed in init.
     */
    private int pageSize;
    /**
     * Static, so it survives rebuilding the menu: set when the title starts the looping sound so
     * the main menu does not start it again, and cleared when a main-menu item is chosen.
     */
    private static boolean soundStarted = false;

    /**
     * Only stores the references; fonts and items are built later by init.
     */
    public GameMenu(ControlledGame game, SaveData data) {
        this.game = game;
        this.data = data;
    }

    /**
     * Builds the three fonts, then fills items (and, for settings, values) for the scene the game
     * is in now; scenes without a case keep whatever items they had.
     */
    public final void init() {
        smallFont = new BitmapFont((short) 5, SaveData.smallGlyphWidths, (byte) 11, SaveData.smallCharset);
        smallFont.setSpacing(1);
        largeFont = new BitmapFont((short) 6, SaveData.largeGlyphWidths, (byte) 11, SaveData.largeCharset);
        largeFont.setSpacing(1);
        menuFont = new BitmapFont((short) 50, SaveData.menuGlyphWidths, (byte) 9, SaveData.menuCharset);
        // Each page line takes the font height plus one pixel, the same spacing paintItemPage
        // uses; a 12-pixel font, for instance, gives 104 / 13 = 8 lines.
        pageSize = pageHeight / (menuFont.getHeight() + 1);
        switch (game.getCurrentScene()) {
            case 2: {
                SoundManager.playSound(0, true);
                soundStarted = true;
                break;
            }
            case 3: {
                // Starts the loop only if the title has not already started it, so coming back
                // from another screen restarts the music while arriving from the title does not.
                if (!soundStarted) {
                    SoundManager.playSound(0, true);
                }
                // State 1 is set by the pause menu's Back to title and adds Resume Game at the
                // top; Continue is added when a store named Characters exists, giving four
                // possible lists.
                if (game.getState() == 1) {
                    if (Storage.storeExists("Characters")) {
                        this.items = new String[]{"Resume Game", "New Game", "Continue", "High Score", "Settings", "Instructions", "About"};
                        break;
                    }
                    this.items = new String[]{"Resume Game", "New Game", "High Score", "Settings", "Instructions", "About"};
                    break;
                }
                if (Storage.storeExists("Characters")) {
                    this.items = new String[]{"New Game", "Continue", "High Score", "Settings", "Instructions", "About"};
                    break;
                }
                this.items = new String[]{"New Game", "High Score", "Settings", "Instructions", "About"};
                break;
            }
            case 4: 
            case 5: {
                // Settings opened from the main menu (4) and from the pause menu (5) share one
                // two-row list; values keeps a local copy of the sound setting that is applied
                // only when the screen is left.
                this.items = new String[2];
                this.values = new String[2];
                this.items[0] = "Sound";
                if (SoundManager.isSoundEnabled()) {
                    this.values[0] = " On";
                } else {
                    this.values[0] = " Off";
                }
                this.items[1] = "Vibration";
                // Vibration has no toggle, because only row 0 reacts to the select keys.
                this.values[1] = "N / A";
                break;
            }
            case 6: {
                this.items = new String[]{"Resume Game", "Settings", "Back to title"};
                break;
            }
            case 7: {
                // One entry per saved name; paintHighScores reads the scores array at the same
                // index.
                this.items = data.getHighScoreNames();
                break;
            }
            case 8: {
                this.items = this.largeFont.wrapText("Select your role and then toss the dice. Set off in the sequence as indicated by each players` toss of the dice. An extra toss is rewarded when the two dices appear in the same number.\n\nTo be the wealthiest candy tycoon, invest your candies on properties. The Tricky Cards will boost your luck and enhance our aura of good fortune.\n\nYou have the right to buy the land when you have landed on unoccupied land. The construction of candy castle is done in the honour of the Fairy, which will raise value of the property. Prices of all the properties are set according to their current value. Properties of high value have better price offers.\n\nWhen a player sets foot on your properties, he is obliged to pay rent according to the current value of your property and vice versa if you set foot on the properties of the other players. If you own more than two properties, your rivals will need to pay you more rent.\n\nWhen you land on Community Chest, follow the instructions of it. Both lucky and unlucky events may happen!\n\nYou will be crowned the Tycoon of Candy Land once all your rivals are bankrupted. The game will be over if your pocket runs dry of money!\n\nKeypads:\n0: Exit the game menu (Exit)\n1: View rivals` details\n2/ Up: Move cursor up\n8/ Down: Move cursor down\n4/ Left: Move cursor to the left\n6/ Right: Move cursor to the right\n5/Fire: Game menu / Confirm\n\nLeft Softkey: Back to Title\nRight Softkey: Pause Menu\n\nCOM: Computer Rivals\nLV: Level\nNo.: Number\n".toCharArray(), this.pageWidth - 15);
                break;
            }
            case 9: {
                this.items = this.largeFont.wrapText("Acme Games.\nSweet Millionaire\nV.1.0.0\n\nProgram by Acme Games.\n(c) Acme Games. 2005\nAll Rights Reserved.\nwww.acmegames.example".toCharArray(), this.pageWidth - 15);
            }
        }
    }

    /**
     * Silences everything while paused; resume restarts the loop only for the title and main menu.
     */
    public final void pause() {
        SoundManager.stopAllSounds();
    }

    public final void resume() {
        if (game.getCurrentScene() == 2 || game.getCurrentScene() == 3) {
            SoundManager.playSound(0, true);
        }
    }

    /**
     * Advances the timers of the current scene; each call counts as one tick.
     */
    public final void release() {
        switch (game.getCurrentScene()) {
            case 1: {
                ++frameCounter;
                // The counter passes 20 on the 21st tick, and the title scene then takes over.
                if (frameCounter <= 20) break;
                game.setScene((byte) 2);
                break;
            }
            case 2: {
                ++frameCounter;
                // Wraps to 0..9; paintTitle shows the prompt while the value is 6 or less, so the
                // prompt is visible for 7 of every 10 ticks.
                frameCounter %= 10;
                break;
            }
            case 7: 
            case 8: 
            case 9: {
                // repeats a held key once the delay has run out
                if (pendingKey == -9999 || repeatTimer <= 0) break;
                --repeatTimer;
                // keyPressed reloads repeatTimer to 5, so a held key fires again every fifth tick
                // until keyReleased clears pendingKey.
                if (repeatTimer != 0) break;
                this.keyPressed(pendingKey);
            }
        }
    }

    /**
     * Draws the current scene; scenes with no case draw nothing here.
     */
    public final void paint(ImageSet imageSet) {
        switch (game.getCurrentScene()) {
            case 0: {
                this.paintSoundPrompt(imageSet);
                break;
            }
            case 1: {
                this.paintLogo(imageSet);
                break;
            }
            case 2: {
                this.paintTitle(imageSet);
                break;
            }
            case 3: {
                this.paintMainMenu(imageSet);
                break;
            }
            case 4: 
            case 5: {
                this.paintSettings(imageSet);
                break;
            }
            case 6: {
                this.paintPauseMenu(imageSet);
                break;
            }
            case 7: {
                this.paintHighScores(imageSet);
                break;
            }
            case 8: {
                this.paintTextPage(imageSet);
                break;
            }
            case 9: {
                this.paintAbout(imageSet);
            }
        }
    }

    private void paintSoundPrompt(ImageSet imageSet) {
        imageSet.setColor(10409443);
        imageSet.fillRect(0, 0, 176, 208);
        // The shift binds after the subtraction, so y is (208 - height) / 2, which centres the
        // text vertically; an 11-pixel-high font gives 197 >> 1 = 98.
        this.largeFont.drawStringAligned(imageSet, 88, 208 - this.largeFont.getHeight() >> 1, "Enable Sound?", (byte) 1);
        this.paintSoftkeys(imageSet, "Yes", "No");
    }

    private void paintLogo(ImageSet imageSet) {
        imageSet.setRgbColor(255, 255, 255);
        imageSet.fillRect(0, 0, 176, 208);
        // Centres image 0 on the 176 by 208 screen the same way, halving the leftover width and
        // height.
        imageSet.drawImage(0, 176 - imageSet.getImageWidth(0) >> 1, 208 - imageSet.getImageHeight(0) >> 1);
    }

    private void paintTitle(ImageSet imageSet) {
        imageSet.drawImage(1, 0, 0);
        if (frameCounter <= 6) {
            this.largeFont.drawStringAligned(imageSet, 88, 156, "Press Any Key", (byte) 1);
        }
    }

    private void paintMainMenu(ImageSet imageSet) {
        imageSet.drawImage(1, 0, 0);
        imageSet.drawImageClipped(4, 47, 120, 7, 17, 0, 0);
        imageSet.drawImageAligned(4, 121, 120, 7, 17, 0, 0, 1);
        // Restores a full-screen clip before the plain fills that follow.
        imageSet.setClip(0, 0, 176, 208);
        imageSet.setColor(14951184);
        // Two 2-pixel rules at y 120 and 135 frame a 13-pixel white bar, and only the selected
        // item is shown in it.
        imageSet.fillRect(54, 120, 67, 2);
        imageSet.fillRect(54, 135, 67, 2);
        imageSet.setColor(0xFFFFFF);
        imageSet.fillRect(54, 122, 67, 13);
        // Centres the label in the 67-pixel bar: a 47-pixel label starts at 54 + 10 = 64.
        this.largeFont.drawString(imageSet, 54 + (67 - this.largeFont.measureString(this.items[this.selectedIndex])) / 2, 123, this.items[this.selectedIndex]);
        // The previous and next markers are hidden at the first and last entries, matching the
        // clamping in handleMainMenuKey.
        if (this.selectedIndex != 0) {
            imageSet.drawImageClipped(4, 24, 120, 17, 17, -70, -17);
        }
        if (this.selectedIndex != this.items.length - 1) {
            imageSet.drawImageAligned(4, 134, 120, 17, 17, -70, -17, 1);
        }
        this.paintSoftkeys(imageSet, "SELECT", "EXIT");
    }

    private void paintSettings(ImageSet imageSet) {
        imageSet.drawImageClipped(2, 0, 0, 176, 55, 0, 0);
        imageSet.setClip(0, 0, 176, 208);
        imageSet.setColor(12910573);
        imageSet.fillRect(0, 55, 176, 153);
        imageSet.drawImageClipped(3, 54, 4, 68, 19, 0, -33);
        this.paintFrame(imageSet);
        // Labels start at x 35 and values are right-aligned to end at 176 - 35 = 141, one font
        // height per row from y 108.
        for (int index = 0; index < this.items.length; ++index) {
            menuFont.drawString(imageSet, 35, 108 + index * menuFont.getHeight(), this.items[index]);
            menuFont.drawString(imageSet, 176 - (35 + menuFont.measureString(this.values[index])), 108 + index * menuFont.getHeight(), this.values[index]);
        }
        // The cursor sits one pixel below its row, at 109 plus selectedIndex rows.
        imageSet.drawImageClipped(4, 25, 109 + this.selectedIndex * menuFont.getHeight(), 6, 7, -41, -27);
        this.paintSoftkeys(imageSet, "SELECT", "CONFIRM");
    }

    private void paintPauseMenu(ImageSet imageSet) {
        imageSet.drawImageClipped(2, 0, 0, 176, 55, 0, 0);
        imageSet.setClip(0, 0, 176, 208);
        imageSet.setColor(12910573);
        imageSet.fillRect(0, 55, 176, 153);
        imageSet.drawImageClipped(3, 59, 4, 57, 15, 0, -89);
        this.paintFrame(imageSet);
        for (int index = 0; index < this.items.length; ++index) {
            // Rows step by the font height plus 5, and the block is centred vertically in the 119
            // pixels below y 61 with each row counted as 11 pixels: with 3 items the block is 3*11
            // + 2*5 = 43, so the first row lands at 61 + (119 - 43) / 2 = 99.
            menuFont.drawString(imageSet, 21 + (134 - menuFont.measureString(this.items[0])) / 2, 61 + (119 - (this.items.length * 11 + (this.items.length - 1) * 5)) / 2 + index * menuFont.getHeight() + index * 5, this.items[index]);
        }
        // The cursor uses the same offset from a base one pixel lower, at 62.
        imageSet.drawImageClipped(4, 38, 62 + (119 - (this.items.length * 11 + (this.items.length - 1) * 5)) / 2 + this.selectedIndex * menuFont.getHeight() + this.selectedIndex * 5, 6, 7, -41, -27);
        // There is no right softkey, and handlePauseMenuKey has no back key, so the pause menu is
        // left only through its items.
        this.paintSoftkeys(imageSet, "SELECT", null);
    }

    private void paintHighScores(ImageSet imageSet) {
        imageSet.drawImageClipped(2, 0, 0, 176, 55, 0, 0);
        imageSet.setClip(0, 0, 176, 208);
        imageSet.setColor(12910573);
        imageSet.fillRect(0, 55, 176, 153);
        imageSet.drawImageClipped(3, 45, 4, 85, 19, 0, -70);
        // Scores are indexed like items, so the array must hold at least as many entries as
        // getHighScoreNames returned.
        short[] scores = this.data.getHighScores();
        this.paintFrame(imageSet);
        menuFont.drawString(imageSet, 36, 76, "NAME");
        menuFont.drawString(imageSet, 101, 76, "SCORE");
        for (int index = 0; index < this.items.length; ++index) {
            // Rows start 8 pixels below the header line and step by the large font's height plus
            // 4.
            menuFont.drawString(imageSet, 39, 76 + menuFont.getHeight() + 8 + (index * 4 + index * this.largeFont.getHeight()), this.items[index]);
            menuFont.drawString(imageSet, 101, 76 + menuFont.getHeight() + 8 + (index * 4 + index * this.largeFont.getHeight()), "" + scores[index]);
        }
        this.paintSoftkeys(imageSet, null, "BACK");
    }

    private void paintTextPage(ImageSet imageSet) {
        imageSet.drawImageClipped(2, 0, 0, 176, 55, 0, 0);
        imageSet.setClip(0, 0, 176, 208);
        imageSet.setColor(12910573);
        imageSet.fillRect(0, 55, 176, 153);
        // Scene 8 gets the instructions heading image; the about page shares this painter and gets
        // the other heading.
        if (this.game.currentScene == 8) {
            imageSet.drawImageClipped(3, 34, 4, 108, 16, 0, 0);
        } else {
            imageSet.drawImageClipped(3, 62, 4, 51, 17, 0, -16);
        }
        this.paintFrame(imageSet);
        this.paintItemPage(imageSet, this.pageX, this.pageY, this.pageWidth, this.pageHeight);
        this.paintSoftkeys(imageSet, null, "BACK");
    }

    private void paintAbout(ImageSet imageSet) {
        this.paintTextPage(imageSet);
    }

    private void paintItemPage(ImageSet imageSet, int x, int y, int width, int height) {
        // Draws up to pageSize lines starting at selectedIndex and stops early at the end of
        // items; each line sits the font height plus 1 below the previous, starting 3 pixels below
        // y.
        for (int index = this.selectedIndex; index < this.selectedIndex + this.pageSize && index < this.items.length; ++index) {
            menuFont.drawString(imageSet, x, y + (index - this.selectedIndex) * (menuFont.getHeight() + 1) + 3, this.items[index]);
        }
        // The down marker shows while lines remain below the page; it uses the same bound at which
        // handleListKey stops scrolling.
        if (this.selectedIndex < this.items.length - this.pageSize) {
            imageSet.drawImageClipped(4, x + width - 10, y + height - 7, 5, 3, 0, -29);
        }
        // The up marker shows once the page has scrolled.
        if (this.selectedIndex != 0) {
            imageSet.drawImageAligned(4, x + width - 10, y + 5, 5, 3, 0, -29, 2);
        }
    }

    /**
     * Draws the white panel shared by the settings, pause, score and text screens: four corner
     * pieces, 2-pixel border strips, then white fills covering x 21 to 155 and y 58 to 177.
     */
    private void paintFrame(ImageSet imageSet) {
        imageSet.drawImageClipped(4, 19, 56, 10, 10, -37, -17);
        imageSet.drawImageAligned(4, 147, 56, 10, 10, -37, -17, 1);
        imageSet.drawImageAligned(4, 19, 169, 10, 10, -47, -17, 1);
        imageSet.drawImageClipped(4, 147, 169, 10, 10, -47, -17);
        imageSet.setClip(0, 0, 176, 208);
        imageSet.setColor(52111);
        imageSet.fillRect(29, 56, 118, 2);
        imageSet.fillRect(29, 177, 118, 2);
        imageSet.fillRect(19, 66, 2, 103);
        imageSet.fillRect(155, 66, 2, 103);
        imageSet.setColor(0xFFFFFF);
        imageSet.fillRect(29, 58, 118, 8);
        imageSet.fillRect(21, 66, 134, 103);
        imageSet.fillRect(29, 169, 118, 8);
    }

    /**
     * The left label sits 5 pixels from the left edge and the right label is right-aligned 5
     * pixels from the right edge, both 2 pixels above the bottom; a null label is skipped.
     */
    private void paintSoftkeys(ImageSet imageSet, String left, String right) {
        if (left != null) {
            this.largeFont.drawString(imageSet, 5, 208 - this.largeFont.getHeight() - 2, left);
        }
        if (right != null) {
            this.largeFont.drawString(imageSet, 176 - this.largeFont.measureString(right) - 5, 208 - this.largeFont.getHeight() - 2, right);
        }
    }

    /**
     * Any release stops the repeat, whichever key it was.
     */
    public final void keyReleased(int key) {
        pendingKey = -9999;
    }

    public final void keyPressed(int key) {
        // Every press arms the repeat in any scene, but only scenes 7 to 9 act on it in release;
        // scene 1 has no case, so the logo cannot be skipped.
        this.pendingKey = key;
        this.repeatTimer = 5;
        switch (game.getCurrentScene()) {
            case 0: {
                this.handleSoundPromptKey(key);
                break;
            }
            case 2: {
                game.setScene((byte) 3);
                break;
            }
            case 3: {
                this.handleMainMenuKey(key);
                break;
            }
            case 4: 
            case 5: {
                this.handleSettingsKey(key);
                break;
            }
            case 6: {
                this.handlePauseMenuKey(key);
                break;
            }
            case 7: 
            case 8: 
            case 9: {
                this.handleListKey(key);
                break;
            }
        }
    }

    /**
     * -7 answers No and -6 answers Yes, matching the No and Yes labels drawn by paintSoundPrompt;
     * both go on to the logo, and other keys are ignored.
     */
    private void handleSoundPromptKey(int key) {
        switch (key) {
            case -7: {
                SoundManager.setSoundEnabled(false);
                game.setScene((byte) 1);
                break;
            }
            case -6: {
                SoundManager.setSoundEnabled(true);
                game.setScene((byte) 1);
            }
        }
    }

    private void handleMainMenuKey(int key) {
        switch (key) {
            case -7: {
                // -7, the key paired with the EXIT label, stops the game.
                game.stop();
                break;
            }
            case -6: 
            case -5: 
            case 53: {
                // Dispatches by label rather than index, because the list changes with the game
                // state and saved data.
                String item = this.items[this.selectedIndex];
                // Sound is released and soundStarted cleared before leaving, so the next visit to
                // the main menu starts the loop again.
                SoundManager.releaseAllSounds();
                soundStarted = false;
                if (item.equals("Resume Game")) {
                    // Resume, New Game and Continue differ only in the state (2, 0 or 3) handed to
                    // scene 11.
                    game.setState((byte) 2);
                    game.setScene((byte) 11);
                    break;
                }
                if (item.equals("New Game")) {
                    game.setState((byte) 0);
                    game.setScene((byte) 11);
                    break;
                }
                if (item.equals("Continue")) {
                    game.setState((byte) 3);
                    game.setScene((byte) 11);
                    break;
                }
                if (item.equals("High Score")) {
                    game.setScene((byte) 7);
                    break;
                }
                if (item.equals("Settings")) {
                    game.setScene((byte) 4);
                    break;
                }
                if (item.equals("Instructions")) {
                    game.setScene((byte) 8);
                    break;
                }
                if (!item.equals("About")) break;
                game.setScene((byte) 9);
                break;
            }
            case -3: 
            case 52: {
                // -3 and 52 move back and -4 and 54 move forward, clamped at both ends without
                // wrapping.
                if (this.selectedIndex <= 0) break;
                --this.selectedIndex;
                break;
            }
            case -4: 
            case 54: {
                if (this.selectedIndex >= this.items.length - 1) break;
                ++this.selectedIndex;
            }
        }
    }

    /**
     * Edits values[0] locally; -7 applies it to SoundManager and returns to whichever screen
     * opened settings.
     */
    private void handleSettingsKey(int key) {
        switch (key) {
            case -7: {
                boolean soundWasEnabled;
                // values[0] only ever holds one of the two literals assigned in this class, so
                // comparing with == tells them apart.
                if (!(soundWasEnabled = SoundManager.isSoundEnabled()) && this.values[0] == " On") {
                    SoundManager.setSoundEnabled(true);
                } else if (soundWasEnabled && this.values[0] == " Off") {
                    SoundManager.setSoundEnabled(false);
                }
                // Scene 4 was opened from the main menu and returns to 3; scene 5 was opened from
                // the pause menu and returns to 6.
                switch (game.getCurrentScene()) {
                    case 4: {
                        if (!soundWasEnabled && this.items[0].endsWith(" On")) {
                            SoundManager.playSound(0, true);
                        }
                        game.setScene((byte) 3);
                        break;
                    }
                    case 5: {
                        game.setScene((byte) 6);
                    }
                }
                break;
            }
            case 56: 
            case -2: {
                // 56 and -2 move down and 50 and -1 move up, clamped to the two rows.
                if (this.selectedIndex >= this.items.length - 1) break;
                ++this.selectedIndex;
                break;
            }
            case -5: 
            case -6: 
            case 53: {
                // Only the Sound row toggles; on Vibration the select keys do nothing.
                if (this.selectedIndex != 0) break;
                if (this.values[0] == " Off") {
                    this.values[0] = " On";
                    break;
                }
                this.values[0] = " Off";
                break;
            }
            case 50: 
            case -1: {
                if (this.selectedIndex <= 0) break;
                --this.selectedIndex;
            }
        }
    }

    private void handlePauseMenuKey(int key) {
        switch (key) {
            case 56: 
            case -2: {
                if (this.selectedIndex >= this.items.length - 1) break;
                ++this.selectedIndex;
                break;
            }
            case -5: 
            case -6: 
            case 53: {
                String item;
                // Any label other than Resume Game, Settings or Back to title is ignored.
                if (!(item = this.items[this.selectedIndex]).equals("Resume Game")) {
                    if (item.equals("Settings")) {
                        game.setScene((byte) 5);
                        break;
                    }
                    if (!item.equals("Back to title")) break;
                    // State 1 makes init offer Resume Game on the main menu, and the menu loop
                    // restarts because the menu is about to show again.
                    game.setState((byte) 1);
                    SoundManager.playSound(0, true);
                    game.setScene((byte) 3);
                    break;
                }
                // Resuming sets state 2, silences the menu music and hands over to scene 11.
                game.setState((byte) 2);
                SoundManager.stopAllSounds();
                game.setScene((byte) 11);
                break;
            }
            case 50: 
            case -1: {
                if (this.selectedIndex <= 0) break;
                --this.selectedIndex;
            }
        }
    }

    private void handleListKey(int key) {
        switch (key) {
            case -7: {
                // -7 returns to the main menu from the scores, instructions or about page.
                game.setScene((byte) 3);
                break;
            }
            case 56: 
            case -2: {
                // Scrolling stops when the last line reaches the bottom of the page: with 20 lines
                // and pageSize 8 the top line goes no further than 12, and a list no longer than a
                // page cannot scroll at all.
                if (this.selectedIndex >= this.items.length - this.pageSize) break;
                ++this.selectedIndex;
                break;
            }
            case 50: 
            case -1: {
                if (this.selectedIndex <= 0) break;
                --this.selectedIndex;
            }
        }
    }
}
