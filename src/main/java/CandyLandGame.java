/**
 * Runs a four-player property-trading board game in which player 0 (labelled 1P) acts through keys
 * and players 1-3 (COM1-COM3) are played on timers. A two-level state machine picks the behaviour.
 * screenNumber chooses the screen: character select, stage select, intro race, board, name entry
 * or ending. On the board screen, subScreenNum and actionState choose the turn phase, such as
 * rolling, walking, buying, paying rent or showing a card. release() advances timers, animations
 * and rival turns by one step, keyPressed() lets player 0 act in the same phases, and paint()
 * draws whatever phase is current, so a new phase value has to be handled in all three. Turn
 * order, bankruptcy and detention are settled in advanceTurn(), and the board, players and card
 * fields carry the shared game state that saveGame()/loadGame() move through SaveData.
 */
public final class CandyLandGame implements Listener {

    /**
     * Values of screenNumber. release(), paint() and keyPressed() all switch on screenNumber
     * first, so each screen's update, drawing and input live in matching cases of those three
     * methods.
     */
    private static final byte SCR_STAGE_SELECT = 0;
    private static final byte SCR_CHARACTER_SELECT = 1;
    private static final byte SCR_GAME = 2;
    private static final byte SCR_NAME_ENTRY = 3;
    private static final byte SCR_INTRO = 4;
    private static final byte SCR_ENDING = 5;

    /**
     * Length of the players array. Loops over players use it even after some players are out, so
     * players who are out are skipped by getAnimState() == 1 checks rather than removed from the
     * array.
     */
    private static final int MAX_PLAYERS = 4;

    private ControlledGame game;
    private SaveData data;

    /**
     * Four tokens. Index 0 is the only player driven by keyPressed(); indices 1-3 are played by
     * the timed branches of release(). The array is built on the character screen, rebuilt by
     * startLevel() and loaded by loadGame().
     */
    public Token[] players;
    /**
     * Whose turn it is. It is changed only by advanceTurn(), by the win path (which sets it back
     * to 0) and by the code that starts or loads a board, which sets it to 0.
     */
    public int currentPlayer;

    /**
     * Highlighted entry of the five-entry action popup. paint() labels the entries 0 DICE, 1
     * TRICKY CARDS, 2 MAP, 3 SELL and 4 SAVE.
     */
    private int actionIndex = 0;
    /**
     * Screen-pixel position of the map cursor, which is image 15. The position rests on multiples
     * of 22 between moves and steps 11 pixels per tick while a direction key is held, so it is
     * only ever at a cell or half a cell.
     */
    private int viewX = 0;
    private int viewY = 0;
    /**
     * Map scroll counted in whole 22-pixel cells. Every place that changes these keeps columns
     * within 0-8 and rows within 0-7.
     */
    private int scrollCol = 0;
    private int scrollRow = 0;

    /**
     * Tick counters of the dice animation shown in phase 1, actionState 0. Both go back to 0 when
     * the roll resolves and the walk begins.
     */
    private int dieTicks;
    private int moveTicks;
    /**
     * The rolled values that actually move the token. dieFaceA and dieFaceB only hold what the
     * animation shows at the moment; they start at 2 and 4 before any roll.
     */
    private int diceA;
    private int diceB;
    private int dieFaceA = 2;
    private int dieFaceB = 4;

    /**
     * Card handler. It applies tricky-card and chance-card effects and holds their message lines.
     * A new handler is created with each new or loaded board.
     */
    private Card card;
    /**
     * Current board. It holds the path cells, the owner and upgrade-level tables, and the Fairy
     * and Devil figures. It is null until a stage is chosen or a save is loaded.
     */
    public Board board;

    /**
     * Pixel offset added to the map and to the walking token so that the view glides with it.
     * stepAlongPath() turns a full ±22 into a one-cell scroll and then sets the offset back to 0.
     */
    private int dragX = 0;
    private int dragY = 0;

    /**
     * Character picked on the character screen, 0-4. It becomes player 0's type when the players
     * are created.
     */
    private int characterIndex = 0;
    /**
     * Offset added to currentPlayer to choose whose face and score the HUD shows. Key 49 cycles it
     * among the players still in the game, and any cursor move sets it back to 0.
     */
    private int viewedPlayer;
    /**
     * Highlighted answer of the buy and level-up prompts: 0 means Yes and 1 means No. It is forced
     * to 1 whenever the price would take the player's score below zero.
     */
    private int payChoice = 0;
    /**
     * Rises by one during the first five ticks of a rent payment. paint() subtracts it from the y
     * of the rent text, so the text floats upward.
     */
    private int rentTicks = 0;

    /**
     * Set while the four tokens are being built, so that no other selection key acts in the
     * meantime.
     */
    private boolean creatingPlayers = false;
    /**
     * Marks that a tricky card was already played this turn. It strikes out the popup's card
     * entry, makes the entry skipped, and stops rivals from playing a second card. advanceTurn()
     * clears it when play moves to another player.
     */
    private boolean actionPending = false;
    /**
     * Set when a LIBERATION card was spent on reaching the factory cell. That card has already
     * been removed, so the follow-up step must not remove another card; it ends the turn instead.
     */
    private boolean cardPending;
    /**
     * drawBackground() skips its tiled backdrop while this is true.
     */
    private boolean hideBackground = false;
    /**
     * Set after a double on the dice, so that advanceTurn() keeps the same player for one more
     * turn. The field is static, so every instance of this class shares it.
     */
    private static boolean extraTurn = false;
    /**
     * gameWon and bankrupt are read by phase 14. gameWon leads to the win screen, and bankrupt
     * leads to removing the current player from the game.
     */
    private boolean gameWon = false;
    private boolean bankrupt = false;
    /**
     * False from a direction-key press until keyReleased(). While it is false, the cursor keeps
     * stepping and replays keyPressed(lastKey) at each cell edge.
     */
    private boolean keyIsUp = true;
    /**
     * Set when the walking token wraps past the last path cell and earns 200. paint() shows +200
     * beside the token until the walk ends.
     */
    private boolean bonusShown = false;

    /**
     * Direction key that started the current cursor move. It is replayed for as long as the key
     * stays held.
     */
    private int lastKey;
    /**
     * Row of the card list chosen for play, with the scroll offset included. It is kept so that
     * the same card can be identified and removed after its message has been shown.
     */
    private int pendingIndex;
    /**
     * Tick counters of the timed phases. stateTimer serves phases 7, 9 and 14, payTimer the
     * rival's buy and level-up answers, factoryTimer the chance-card display, and rentTimer rent
     * payment. Each is reset to 0 when its phase moves on.
     */
    private int stateTimer;
    private int payTimer;
    private int factoryTimer;
    private int rentTimer;
    /**
     * General tick counter shared by several phases: the rivals' card delays, the saved notice,
     * the bankrupt, detention and notice screens, and phase 0's detention check. Each phase resets
     * it on leaving, so the next phase starts counting from 0.
     */
    private int counter;
    /**
     * Highlighted row or slot in the card list, rival picker or sell list, counted from the top of
     * the visible window. The entry it stands for is selectedIndex + scrollOffset.
     */
    private int selectedIndex = 0;
    private int scrollOffset = 0;
    /**
     * Number of entries in the list being browsed: the number of card kinds held for the card
     * list, or the number of owned properties for the rival's sell list.
     */
    private int listSize = 0;
    /**
     * What a rival intends to select: a card kind returned by chooseCard(), or a cell returned by
     * cheapestOwnedCell(). A value of -1 from chooseCard() means no card is to be played.
     */
    private int aiChoice = -1;

    /**
     * Count of players still in the game. It is static and public, drops by one on each
     * bankruptcy, is set to 4 for a new board and is recounted by loadGame(). The rival picker's
     * spacing is derived from it.
     */
    public static int playerCount = 4;

    /**
     * Player index a rival's DEVIL card is aimed at, picked at random. When a FAIRY card is
     * finished in phase 3, it is set to the card's user.
     */
    private int activeIndex;

    /**
     * Which of the three initials (0-2) the up and down keys change on the name-entry screen.
     */
    private int nameCursor = 0;
    /**
     * Initials stored as character codes 65-90, that is 'A' to 'Z'. Stepping past either end wraps
     * around to the other.
     */
    private int nameChar1 = 65;
    private int nameChar2 = 65;
    private int nameChar3 = 65;

    /**
     * Smaller font, used for the multi-word names of non-property cells in the HUD.
     */
    private BitmapFont smallFont;
    /**
     * Wrapped lines of the current notice. They are set by release(), keyPressed() or paint()
     * itself, and drawn by paint(), so the text must be set before the phase that shows it is
     * painted.
     */
    private String[] messageLines;
    /**
     * Main font. It is static and public, so it is shared by every instance of this class.
     */
    public static BitmapFont font;

    /**
     * Starts at 1, the character-select screen. subScreenNum is the turn phase inside the game
     * screen. actionState is the sub-phase of phase 1: 0 dice, 1 card list, 2 rival picker, 3 map
     * overview, 4 sell list, 5 saved notice, 6 action popup.
     */
    public byte screenNumber = 1;
    public byte subScreenNum = 0;
    public byte actionState = 0;
    /**
     * Stage highlighted on the stage screen, 0-2. It also indexes stageLocked and selects the
     * preview band that is drawn.
     */
    private byte stageSelection = 0;

    /**
     * Colours of the group badge last chosen by a label switch. The level-up prompt draws with
     * whatever values the last switch left in these fields.
     */
    private int badgeBorderColor;
    private int badgeFillColor;

    /**
     * Screen point where the sliding banner stops. Its y is also used to place the banner's
     * pieces.
     */
    private int textTargetX;
    private int textTargetY;
    /**
     * Banner x. It starts off screen at -68 and goes back there once the banner has slid out past
     * 176.
     */
    private int moveX = -68;
    /**
     * Phase 0-3 of the small trail images drawn behind the sliding banner. It cycles only while
     * the banner is moving.
     */
    private int blinkFrame = 0;
    /**
     * True while the banner is stopped and its message is shown.
     */
    private boolean moving = false;
    /**
     * Ticks the stopped banner has waited. A rival's banner moves on once this passes 10; player
     * 0's key 5 sets it straight to 11.
     */
    private int moveTimer = 0;
    /**
     * Grows to 12 on the win and bankrupt screens. drawSpeechBubble() adds a bubble piece as it
     * reaches 2, 4, 6 and 8, and the text once it is above 10.
     */
    private int animFrame;

    /**
     * Intro race. Each runner's x is set to its starting slot while the stage screen is painted,
     * then advanced by runnerSpeed every tick of the intro.
     */
    private int[] runnerX = {0, 0, 0, 0};
    private int[] runnerSpeed = new int[4];
    /**
     * Cycles 0-4 on the intro. It picks the running sprite row and the trail images.
     */
    private int runFrame;

    /**
     * Curtain state: 0 idle, 1 opening, 2 closing. Most key handling on the selection and map
     * screens waits until it is 0.
     */
    private byte transitionDir;
    /**
     * Size of the uncovered middle of the screen. curtainLeft and curtainTop are the widths of the
     * covered borders, recomputed from it by updateTransition().
     */
    private int openWidth = 176;
    private int openHeight = 208;
    private int curtainLeft = 0;
    private int curtainTop = 0;

    /**
     * Only stage 0 starts unlocked. Stages 1 and 2 are unlocked when browsing lands on them, if
     * the saved stageLevel allows it.
     */
    private boolean[] stageLocked = {false, true, true};
    /**
     * Stops a held key from restarting a move in the middle of a cell. It is cleared once the
     * cursor rests on a cell with the key up.
     */
    private boolean moveLatch = false;
    /**
     * Marks a cursor move in progress in phase 0. In the banner phases the same flag instead
     * records that player 0 has already pressed 5.
     */
    private boolean moveRequested = false;
    /**
     * Direction of the last horizontal step (1 left, 2 right) and vertical step (3 up, 4 down).
     * These are used to finish a half-cell move once the key is released.
     */
    private int pendingDirH;
    private int pendingDirV;

    /**
     * Static frame state of the large character animation. animIndex is the position in the frame
     * sequence and animTick counts the ticks spent on that frame. Being static, they are shared by
     * every instance of this class.
     */
    private static int animTick = 0;
    private static int animIndex = 0;

    /**
     * For each character type, the sprite column shown at each step of the idle animation.
     * idleDurations gives the speed of each step.
     */
    private static final byte[][] idleFrames = {
        {0, 1, 2, 1, 2, 1, 2}, {0, 1, 2, 1, 2},
        {0, 1, 2}, {0, 1, 0, 1, 0, 2}, {0, 1, 2}
    };
    /**
     * A higher number means a shorter frame. A step lasts 10 / d + 1 ticks, so d = 5 gives 3
     * ticks, d = 2 gives 6 ticks and d = 1 gives 11 ticks.
     */
    private static final byte[][] idleDurations = {
        {1, 5, 5, 5, 5, 5, 1}, {1, 5, 5, 5, 5},
        {1, 5, 2}, {1, 5, 5, 5, 5, 2}, {1, 5, 2}
    };
    /**
     * Same layout for the second pose, which is used on player 0's bankrupt screen.
     */
    private static final byte[][] walkFrames = {
        {0, 1, 2}, {0, 1, 2, 0, 2}, {0, 1, 0, 1, 0, 2, 0, 2},
        {0, 1, 0, 2}, {0, 1, 0, 2}
    };
    private static final byte[][] walkDurations = {
        {1, 5, 1}, {1, 1, 5, 5, 5}, {1, 5, 5, 5, 5, 5, 5, 5},
        {1, 1, 2, 2}, {1, 1, 2, 1}
    };

    /**
     * Pixel width of the ending ribbon text, measured once in the constructor. The ribbon uses it
     * to know when the text has scrolled fully off the left edge.
     */
    private int textWidth;
    /**
     * Two copies of the ending text. State 1 scrolls left; state 0 waits at x 176.
     */
    private int[] ribbonX = {176, 176};
    private int[] ribbonState = {1, 0};
    /**
     * Five falling sprites on the ending screen. State 0 respawns a sprite; state 1 waits out its
     * delay and then falls.
     */
    private int[] spriteState = new int[5];
    private int[] spriteX = new int[5];
    private int[] spriteY = new int[5];
    private int[] spriteDelay = new int[5];
    private int[] spriteSpeed = new int[5];
    private int[] spriteType = new int[5];
    /**
     * Width and height of each of the five falling sprite kinds. They match the source rectangles
     * that paint() cuts from image 49.
     */
    private int[][] spriteSizes = {{34, 34}, {36, 37}, {33, 34}, {22, 33}, {35, 31}};
    /**
     * Number of falling sprites spawned and not yet landed. A sprite's spawn delay depends on this
     * count.
     */
    private int spriteCount;

    /**
     * Set when a card or a Fairy/Devil cell is refused or blocked by opposing luck. The following
     * message phase shows the reason, clears this flag and, where a luck was cancelled, resets
     * that luck and puts its figure back on the board.
     */
    private boolean invalidCard = false;
    /**
     * Set on arrival at a rival's property under Devil luck when the owner is not detained. After
     * the Devil notice, phase 15 reads it to continue on to rent payment.
     */
    private boolean rentDoubled = false;

    /**
     * Pixel widths of the digit glyphs 0-9, which lie side by side in image 18. drawNumber() adds
     * these widths both to centre a number and to find each glyph's source x.
     */
    public static final byte[] digitWidths = {15, 10, 13, 12, 15, 13, 11, 13, 11, 12};

    /**
     * Builds both fonts and measures the ending text. players and board stay null here; the
     * character screen and the stage screen create them later.
     */
    public CandyLandGame(ControlledGame game, SaveData data) {
        this.game = game;
        this.data = data;

        smallFont = new BitmapFont((short) 5, SaveData.smallGlyphWidths, (byte) 11, SaveData.smallCharset);
        smallFont.setSpacing(1);

        font = new BitmapFont((short) 6, SaveData.largeGlyphWidths, (byte) 11, SaveData.largeCharset);
        font.setSpacing(1);

        // Measured once because the ending ribbon compares its position against this width on
        // every tick.
        textWidth = GameMenu.menuFont.measureString("Congrats! You have become the tycoon of Candy Land! "
                + "You have millions and millions of candies! It is time to have fun and eat all the candies! See You!");

        if (data.stageLevel == 3) {
            screenNumber = 1;
        }
    }

    /**
     * Acts on the state reported by the controlling game. State 0 does nothing; state 2 resets it
     * to 0 and restarts the level music; state 3 rebuilds the game from saved data.
     */
    public final void init() {
        switch (game.getState()) {
            case 0:
                return;
            case 2:
                game.setState((byte) 0);
                // Track board.level + 1 is the music used during play throughout this class, so
                // resuming asks for the same track.
                SoundManager.playSound(board.level + 1, true);
                return;
            case 3:
                loadGame();
                break;
            default:
                break;
        }
    }

    /**
     * Stops all sound. On any screen past character select and stage select, it also sets game
     * state 1 and scene 6, as the soft key -7 does during play.
     */
    public final void pause() {
        SoundManager.stopAllSounds();
        if (screenNumber != 1 && screenNumber != 0) {
            game.setState((byte) 1);
            game.setScene((byte) 6);
        }
    }

    /**
     * Restarts the level track only past the two selection screens, where board has been created
     * and board.level is available.
     */
    public final void resume() {
        if (screenNumber != 1 && screenNumber != 0) {
            SoundManager.playSound(board.level + 1, true);
        }
    }

    /**
     * Advances the current screen by one step: curtains, runners, the ending animation and, on the
     * game screen, the current turn phase. Rivals (currentPlayer != 0) move on when a phase
     * counter passes its limit, while player 0 mostly waits for keyPressed(). Phases end by
     * setting subScreenNum or by calling advanceTurn(), and paint() then draws whatever phase is
     * left.
     */
    public final void release() {
        switch (screenNumber) {
            case SCR_STAGE_SELECT:
            case SCR_CHARACTER_SELECT:
                updateTransition();
                return;
            case SCR_GAME:
                updateTransition();
                // Every token ticks on every step, including tokens that are out; paint() decides
                // which tokens are drawn.
                for (int i = 0; i < MAX_PLAYERS; i++) {
                    players[i].tick();
                }
                switch (subScreenNum) {
                    // Phase 0: player 0 browses the map with the cursor or, if detained, is sent
                    // to the detention notice.
                    case 0:
                        // Anim state 2 marks a detained token. After three ticks here, the
                        // detention notice (phase 16) opens.
                        if (players[currentPlayer].getAnimState() == 2) {
                            counter++;
                            if (counter > 2) {
                                subScreenNum = 16;
                                counter = 0;
                            }
                        } else if (moveRequested) {
                            // scroll the map cursor in half-cell steps, snapping to a cell once the key is up
                            switch (lastKey) {
                                // Moving right, one half-cell step per tick up to x 154; if the
                                // key is already up mid-cell, a second 11 pixels finishes the cell
                                // in the same tick. At x 110 or more the map scrolls instead. For
                                // example, 99 + 11 = 110 gives scrollCol + 1 and the cursor back
                                // at 88, so the cursor stays near the middle while the map moves.
                                case -4:
                                case 54:
                                    pendingDirH = 2;
                                    if (viewX < 154) {
                                        viewX += 11;
                                    }
                                    if (keyIsUp && viewX % 22 != 0) {
                                        viewX += 11;
                                    }
                                    if (viewX % 22 == 0) {
                                        if (viewX >= 110 && scrollCol < 8) {
                                            scrollCol++;
                                            viewX -= 22;
                                        }
                                        // Key still held at a cell edge: the press is replayed so
                                        // keyPressed() arms the next step in the same direction.
                                        if (!keyIsUp) {
                                            keyPressed(lastKey);
                                            break;
                                        }
                                        // Key released with the cursor on a cell, so the move is
                                        // finished.
                                        moveRequested = false;
                                    }
                                    break;
                                // Moving left mirrors moving right: the map scrolls back once the
                                // cursor is at x 44 or less and scrollCol is above 0.
                                case -3:
                                case 52:
                                    pendingDirH = 1;
                                    if (viewX > 0) {
                                        viewX -= 11;
                                    }
                                    if (keyIsUp && viewX % 22 != 0) {
                                        viewX -= 11;
                                    }
                                    if (viewX % 22 == 0) {
                                        if (viewX <= 44 && scrollCol > 0) {
                                            scrollCol--;
                                            viewX += 22;
                                        }
                                        if (!keyIsUp) {
                                            keyPressed(lastKey);
                                            break;
                                        }
                                        moveRequested = false;
                                    }
                                    break;
                                // Moving down: the cursor stops at y 176, and the map scrolls when
                                // y reaches 164 while scrollRow is below 7.
                                case -2:
                                case 56:
                                    pendingDirV = 4;
                                    if (viewY < 176) {
                                        viewY += 11;
                                    }
                                    if (keyIsUp && viewY % 22 != 0) {
                                        viewY += 11;
                                    }
                                    if (viewY % 22 == 0) {
                                        if (scrollRow < 7 && viewY >= 164) {
                                            scrollRow++;
                                            viewY -= 22;
                                        }
                                        if (!keyIsUp) {
                                            keyPressed(lastKey);
                                            break;
                                        }
                                        moveRequested = false;
                                    }
                                    break;
                                // Moving up: the map scrolls back when y is 44 or less and
                                // scrollRow is above 0.
                                case -1:
                                case 50:
                                    pendingDirV = 3;
                                    if (viewY > 0) {
                                        viewY -= 11;
                                    }
                                    if (keyIsUp && viewY % 22 != 0) {
                                        viewY -= 11;
                                    }
                                    if (viewY % 22 == 0) {
                                        if (scrollRow > 0 && viewY <= 44) {
                                            scrollRow--;
                                            viewY += 22;
                                        }
                                        if (!keyIsUp) {
                                            keyPressed(lastKey);
                                            break;
                                        }
                                        moveRequested = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // After the key is released, a cursor left halfway between cells is pushed
                        // on to the next cell in the last direction, using the same scroll rule.
                        // This keeps the cursor from resting on a half cell, which the HUD's cell
                        // lookup relies on.
                        if (keyIsUp) {
                            if (pendingDirH != 0) {
                                switch (pendingDirH) {
                                    case 1:
                                        if (viewX % 22 != 0) {
                                            viewX -= 11;
                                            if (viewX <= 44 && scrollCol > 0) {
                                                scrollCol--;
                                                viewX += 22;
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (viewX % 22 != 0) {
                                            viewX += 11;
                                            if (viewX >= 110 && scrollCol < 8) {
                                                scrollCol++;
                                                viewX -= 22;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Cleared so that the snap happens once per release.
                                pendingDirH = 0;
                            }
                            if (pendingDirV != 0) {
                                switch (pendingDirV) {
                                    case 3:
                                        if (viewY % 22 != 0) {
                                            viewY -= 11;
                                            if (scrollRow > 0 && viewY <= 44) {
                                                scrollRow--;
                                                viewY += 22;
                                            }
                                        }
                                        break;
                                    case 4:
                                        if (viewY % 22 != 0) {
                                            viewY += 11;
                                            if (scrollRow < 7 && viewY >= 164) {
                                                scrollRow++;
                                                viewY -= 22;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                pendingDirV = 0;
                                return;
                            }
                        }
                        break;
                    // Phase 1: the action sub-states, chosen by actionState.
                    case 1:
                        switch (actionState) {
                            // Dice roll. The faces change on every tick for five ticks, show the
                            // real roll on ticks 6-10, and on tick 11 the walk begins.
                            case 0:
                                dieTicks++;
                                moveTicks++;
                                if (dieTicks > 10) {
                                    dieTicks = 0;
                                    moveTicks = 0;
                                    // A double grants one extra turn. The roll made in that extra
                                    // turn clears the flag whatever it shows, so doubles never
                                    // grant two extra turns in a row.
                                    if (!extraTurn && diceA == diceB) {
                                        extraTurn = true;
                                    } else if (extraTurn) {
                                        extraTurn = false;
                                    }
                                    // The target wraps around the path. With 40 path cells, index
                                    // 35 and a roll of 4 + 3 give 42 % 40 = 2.
                                    if (players[currentPlayer].pathIndex + diceA + diceB >= board.cellIds.length) {
                                        players[currentPlayer].targetIndex = (players[currentPlayer].pathIndex + diceA + diceB) % board.cellIds.length;
                                    } else {
                                        players[currentPlayer].targetIndex = players[currentPlayer].pathIndex + diceA + diceB;
                                    }
                                    // Walking phase 7 moves the token cell by cell until pathIndex
                                    // reaches targetIndex.
                                    subScreenNum = 7;
                                    hideBackground = false;
                                    break;
                                }
                                if (dieTicks > 5 && dieTicks <= 10) {
                                    dieFaceA = diceA;
                                    dieFaceB = diceB;
                                    break;
                                }
                                // moveTicks was incremented just above, so this branch cycles each
                                // face through 1-6 on every one of the first five ticks.
                                if (moveTicks > 0) {
                                    dieFaceA++;
                                    dieFaceB++;
                                    if (dieFaceA > 6) {
                                        dieFaceA = 1;
                                    }
                                    if (dieFaceB > 6) {
                                        dieFaceB = 1;
                                    }
                                    moveTicks = 0;
                                }
                                break;
                            // Rival card play. The highlight moves down one row per tick until the
                            // row holds the chosen kind, so the choice is visible on screen before
                            // the card is used.
                            case 1:
                                if (currentPlayer != 0) {
                                    if (aiChoice != players[currentPlayer].cardKindAt(selectedIndex + scrollOffset)) {
                                        selectedIndex++;
                                        // The rival's list window holds rows 0-4. Beyond that the
                                        // list scrolls while rows remain, and the highlight never
                                        // moves past the last entry.
                                        if (selectedIndex > 4) {
                                            selectedIndex = 4;
                                            if (scrollOffset + 5 < listSize) {
                                                scrollOffset++;
                                            }
                                        }
                                        if (selectedIndex > listSize - scrollOffset - 1) {
                                            selectedIndex--;
                                        }
                                        break;
                                    }
                                    // Once the highlight is on the right row, the rival waits four
                                    // ticks before playing the card.
                                    counter++;
                                    if (counter > 3) {
                                        actionPending = true;
                                        pendingIndex = selectedIndex + scrollOffset;
                                        // Kind 2 (DEVIL) needs a target. A random player who is
                                        // neither out nor the user is picked, and phase 2 then
                                        // moves the highlight to that player.
                                        if (players[currentPlayer].cardKindAt(selectedIndex + scrollOffset) == 2) {
                                            do {
                                                activeIndex = ControlledGame.randomInt(MAX_PLAYERS);
                                            } while (players[activeIndex].getAnimState() == 1 || activeIndex == currentPlayer);
                                            actionState = 2;
                                            selectedIndex = 0;
                                        } else if (players[currentPlayer].cardKindAt(selectedIndex + scrollOffset) == 1) {
                                            if (players[currentPlayer].getLuck() != 1 && players[currentPlayer].getLuck() != 4) {
                                                card.applyEffect((byte) 1, this);
                                                subScreenNum = 3;
                                            } else {
                                                invalidCard = true;
                                                selectedIndex = currentPlayer;
                                                messageLines = font.wrapText("Your bad luck brought by Devil is offset by Fairy`s power."
                                                        .toCharArray(), 86);
                                                subScreenNum = 3;
                                            }
                                        } else {
                                            // Other kinds take effect at once. applyEffect may
                                            // switch the phase to walking (7) itself, and that
                                            // switch must not be overwritten by the message phase.
                                            card.applyEffect((byte) players[currentPlayer].cardKindAt(selectedIndex + scrollOffset), this);
                                            if (subScreenNum != 7) {
                                                subScreenNum = 3;
                                            }
                                            selectedIndex = 0;
                                        }
                                        // Reset for the next list. pendingIndex already holds the
                                        // chosen row, so the highlight and scroll are no longer
                                        // needed.
                                        counter = 0;
                                        scrollOffset = 0;
                                        hideBackground = false;
                                    }
                                }
                                break;
                            // Rival picker for a rival's DEVIL card. Every four ticks the
                            // highlight steps right until it reaches the target's slot.
                            case 2:
                                if (currentPlayer != 0) {
                                    counter++;
                                    if (counter > 3) {
                                        // position of the target among the rivals shown in the list
                                        int targetSlot;
                                        // The picker leaves out the user, so players after the
                                        // user shift down by one. With user 1, target 3 sits in
                                        // slot 2 and target 0 in slot 0.
                                        if (activeIndex > currentPlayer) {
                                            targetSlot = activeIndex - 1;
                                        } else {
                                            targetSlot = activeIndex;
                                        }
                                        if (selectedIndex == targetSlot) {
                                            // The loop acts only when it reaches activeIndex, and
                                            // only if that player is neither the user nor out.
                                            int i = 0;
                                            while (i < MAX_PLAYERS) {
                                                if (i == currentPlayer || players[i].getAnimState() == 1 || i != activeIndex) {
                                                    i++;
                                                    continue;
                                                }
                                                // A target with Fairy luck (2 or 3) cancels the
                                                // DEVIL card; phase 3 later clears that luck.
                                                switch (players[activeIndex].getLuck()) {
                                                    case 2:
                                                    case 3:
                                                        invalidCard = true;
                                                        messageLines = font.wrapText("Your luck brought by Fairy is offset by Devil`s power."
                                                                .toCharArray(), 86);
                                                        break;
                                                    default:
                                                        card.applyEffectOn((byte) 2, this, activeIndex);
                                                        break;
                                                }
                                                break;
                                            }
                                            // Whether the card was applied or blocked, phase 3
                                            // shows the outcome.
                                            subScreenNum = 3;
                                        } else {
                                            selectedIndex++;
                                        }
                                        counter = 0;
                                    }
                                }
                                break;
                            // Rival selling. The highlight walks the 14-row list until its row
                            // holds the cell picked by cheapestOwnedCell(), and the cell is sold
                            // four ticks later.
                            case 4:
                                if (currentPlayer != 0) {
                                    if (aiChoice != players[currentPlayer].ownedCellAt(selectedIndex + scrollOffset, board)) {
                                        selectedIndex++;
                                        if (selectedIndex > 13) {
                                            selectedIndex = 13;
                                            if (scrollOffset + 14 < listSize) {
                                                scrollOffset++;
                                            }
                                        }
                                        if (selectedIndex > listSize - scrollOffset - 1) {
                                            selectedIndex--;
                                        }
                                        break;
                                    }
                                    counter++;
                                    if (counter > 3) {
                                        // sellProperty returns the amount added to the seller's
                                        // score. Phase 9 then lets the rival decide again.
                                        players[currentPlayer].score += board.sellProperty(players[currentPlayer], scrollOffset + selectedIndex);
                                        subScreenNum = 9;
                                        counter = 0;
                                        selectedIndex = 0;
                                        scrollOffset = 0;
                                        hideBackground = false;
                                    }
                                }
                                break;
                            // Saved notice: returns to the map after 11 ticks, or at once on any
                            // key.
                            case 5:
                                counter++;
                                if (counter > 10) {
                                    subScreenNum = 0;
                                    counter = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    // Phase 2, the buy prompt. A rival answers after four ticks with the payChoice
                    // set when it arrived, so a rival that cannot afford the cell declines.
                    case 2:
                        if (currentPlayer != 0) {
                            payTimer++;
                            if (payTimer > 3) {
                                if (payChoice == 0) {
                                    // The owner table holds the buyer's character type, not the
                                    // player index. Because the four types are distinct, the type
                                    // identifies the owner.
                                    board.owner[players[currentPlayer].pathIndex] = players[currentPlayer].type;
                                    players[currentPlayer].propertyCount++;
                                    players[currentPlayer].score -= board.baseCost(players[currentPlayer].pathIndex);
                                }
                                // Phase 14 next checks for bankruptcy or a win before the turn
                                // passes.
                                subScreenNum = 14;
                                payTimer = 0;
                                hideBackground = false;
                                return;
                            }
                        }
                        break;
                    // Phase 3, card message. A rival moves on after 11 ticks, following the same
                    // finishing steps player 0 gets from key 5.
                    case 3:
                        if (currentPlayer != 0) {
                            counter++;
                            if (counter > 10) {
                                counter = 0;
                                // The card is resolved by its kind at pendingIndex, which is read
                                // before removeCardAt() drops the card.
                                switch (players[currentPlayer].cardKindAt(pendingIndex)) {
                                    case 1:
                                    case 2:
                                        // Kind 1 acts on the user; kind 2 keeps the target chosen
                                        // in phase 1.
                                        if (players[currentPlayer].cardKindAt(pendingIndex) == 1) {
                                            activeIndex = currentPlayer;
                                        }
                                        // A blocked card cancels the opposing luck. Devil luck 4
                                        // or Fairy luck 3 puts that figure back on the board by
                                        // setting devil[1] or fairy[1] to 1 and refreshing it;
                                        // then the luck and its rounds are cleared.
                                        if (invalidCard) {
                                            invalidCard = false;
                                            if (players[activeIndex].getLuck() == 4) {
                                                board.devil[1] = 1;
                                                board.refreshDevil();
                                            } else if (players[activeIndex].getLuck() == 3) {
                                                board.fairy[1] = 1;
                                                board.refreshFairy();
                                            }
                                            players[activeIndex].luckRounds = 0;
                                            players[activeIndex].setLuck((byte) 0);
                                        }
                                        selectedIndex = 0;
                                        players[currentPlayer].removeCardAt(pendingIndex);
                                        subScreenNum = 9;
                                        break;
                                    // FREEZE: the walk starts with the target equal to the current
                                    // position, so no steps are taken and the cell under the token
                                    // is resolved again. extraTurn is dropped so that the turn
                                    // passes.
                                    case 6:
                                        card.applyEffect((byte) 6, this);
                                        subScreenNum = 7;
                                        players[currentPlayer].targetIndex = players[currentPlayer].pathIndex;
                                        actionPending = true;
                                        extraTurn = false;
                                        players[currentPlayer].removeCardAt(pendingIndex);
                                        break;
                                    default:
                                        // A LIBERATION card was already removed when it was used,
                                        // so nothing more is removed here.
                                        if (!cardPending) {
                                            players[currentPlayer].removeCardAt(pendingIndex);
                                        }
                                        subScreenNum = 9;
                                        break;
                                }
                                // The LIBERATION card replaced the trip to the factory, so the
                                // turn ends at once.
                                if (cardPending) {
                                    cardPending = false;
                                    advanceTurn();
                                    return;
                                }
                                // Marks a card as played this turn, so that phase 9 rolls or sells
                                // next instead of playing another card.
                                if (!actionPending) {
                                    actionPending = true;
                                    return;
                                }
                            }
                        }
                        break;
                    // Phase 4, chance card. Effects 8 and 10 send the token to the factory through
                    // the sliding banner; any other effect goes to the end-of-action check in
                    // phase 14.
                    case 4:
                        if (currentPlayer != 0) {
                            factoryTimer++;
                            if (factoryTimer > 10) {
                                if (card.effect != 8 && card.effect != 10) {
                                    subScreenNum = 14;
                                } else {
                                    // The banner stops 24 pixels left of the token's screen x, at
                                    // the token's screen y.
                                    textTargetX = players[currentPlayer].posX - scrollCol * 22 - 24;
                                    textTargetY = players[currentPlayer].posY - scrollRow * 22;
                                    subScreenNum = 10;
                                }
                                clampScroll(currentPlayer);
                                hideBackground = false;
                                factoryTimer = 0;
                                return;
                            }
                        }
                        break;
                    // Phase 5, win screen. The speech bubble grows and the idle frames loop;
                    // keyPressed() leaves this phase.
                    case 5:
                        if (animFrame < 12) {
                            animFrame++;
                        }
                        if (animIndex < idleFrames[players[currentPlayer].type].length) {
                            // A frame lasts 10 / duration + 1 ticks. When animIndex runs past the
                            // last frame, the sequence starts again from the first.
                            if (animTick < 10 / idleDurations[players[currentPlayer].type][animIndex]) {
                                animTick++;
                            } else {
                                animIndex++;
                                animTick = 0;
                            }
                        }
                        if (animIndex == idleFrames[players[currentPlayer].type].length) {
                            animIndex = 0;
                            animTick = 0;
                            return;
                        }
                        break;
                    // Phase 6, bankrupt screen. For a rival, after 11 ticks the game is won if one
                    // player is left, or if player 0 is in and all three rivals are out; otherwise
                    // play passes on. For player 0, the walk-pose frames loop until a key leaves
                    // for the menu.
                    case 6:
                        if (currentPlayer != 0) {
                            counter++;
                            if (counter > 10) {
                                if (playerCount == 1 || players[0].getAnimState() != 1 && players[1].getAnimState() == 1
                                        && players[2].getAnimState() == 1 && players[3].getAnimState() == 1) {
                                    gameWon = true;
                                }
                                // On a win, the view returns to player 0 and phase 14 opens the
                                // win screen.
                                if (gameWon) {
                                    currentPlayer = 0;
                                    clampScroll(currentPlayer);
                                    focusPlayer(currentPlayer);
                                    subScreenNum = 14;
                                } else {
                                    advanceTurn();
                                }
                                counter = 0;
                                hideBackground = false;
                                return;
                            }
                            break;
                        }
                        if (animFrame < 12) {
                            animFrame++;
                        }
                        if (animIndex < walkFrames[players[currentPlayer].type].length) {
                            if (animTick < 10 / walkDurations[players[currentPlayer].type][animIndex]) {
                                animTick++;
                            } else {
                                animIndex++;
                                animTick = 0;
                            }
                        }
                        if (animIndex == walkFrames[players[currentPlayer].type].length) {
                            animIndex = 0;
                            animTick = 0;
                            return;
                        }
                        break;
                    // Phase 7, walking. Each tick moves the token 11 pixels toward the next path
                    // cell, across first and then up or down, so each axis takes two ticks per
                    // cell.
                    case 7:
                        if (players[currentPlayer].pathIndex != players[currentPlayer].targetIndex) {
                            int nextStep;
                            if ((nextStep = players[currentPlayer].pathIndex + 1) >= board.cellIds.length) {
                                nextStep = 0;
                            }
                            // The next cell's pixel x is its id modulo board.width times 22, and
                            // its pixel y is its id divided by board.height times 22.
                            if (players[currentPlayer].posX != board.cellIds[nextStep] % board.width * 22) {
                                if (players[currentPlayer].posX > board.cellIds[nextStep] % board.width * 22) {
                                    players[currentPlayer].setAnimState((byte) 6);
                                    players[currentPlayer].posX -= 11;
                                    // While the map can still scroll in that direction, dragX
                                    // builds up an opposite offset so the map glides along with
                                    // the token.
                                    if (scrollCol > 0) {
                                        dragX += 11;
                                    }
                                } else {
                                    players[currentPlayer].setAnimState((byte) 5);
                                    players[currentPlayer].posX += 11;
                                    if (scrollCol < 8) {
                                        dragX -= 11;
                                    }
                                }
                                // Called after every half step; it acts only when the position
                                // lands on a multiple of 22.
                                stepAlongPath(players[currentPlayer].posX);
                                return;
                            }
                            if (players[currentPlayer].posY != board.cellIds[nextStep] / board.height * 22) {
                                if (players[currentPlayer].posY > board.cellIds[nextStep] / board.height * 22) {
                                    players[currentPlayer].setAnimState((byte) 3);
                                    players[currentPlayer].posY -= 11;
                                    if (scrollRow > 0) {
                                        dragY += 11;
                                    }
                                } else {
                                    players[currentPlayer].setAnimState((byte) 4);
                                    players[currentPlayer].posY += 11;
                                    if (scrollRow < 7) {
                                        dragY -= 11;
                                    }
                                }
                                stepAlongPath(players[currentPlayer].posY);
                                return;
                            }
                            break;
                        }
                        // Arrival: the view is re-centred and the token's pose reset, then the
                        // code acts on the kind of cell reached.
                        clampScroll(currentPlayer);
                        focusPlayer(currentPlayer);
                        if (bonusShown) {
                            bonusShown = false;
                        }
                        players[currentPlayer].setAnimState((byte) 0);
                        // cellState describes the cell for this player's type. As the branches
                        // treat it: 2 is free to buy, 4 is chance, 8 is a rival's property, 10
                        // sends the token to the factory, 11 is the player's own property, 12 is
                        // the Fairy and 13 is the Devil.
                        switch (board.cellState(players[currentPlayer].type, players[currentPlayer].pathIndex)) {
                            case 2:
                                // With luck 0 the player is offered the cell, luck 1 or 4 forbids
                                // buying, and luck 2 or 3 grants the cell for nothing.
                                switch (players[currentPlayer].getLuck()) {
                                    case 0:
                                        subScreenNum = 2;
                                        // If the price would drive the score below zero, No is
                                        // preselected, and keyPressed() keeps it there.
                                        if (players[currentPlayer].score - board.baseCost(players[currentPlayer].pathIndex) < 0) {
                                            payChoice = 1;
                                            break;
                                        }
                                        payChoice = 0;
                                        break;
                                    case 1:
                                    case 4:
                                        // Only player 0 is shown the notice. A rival's turn stays
                                        // in phase 7 and ends through stateTimer below.
                                        if (currentPlayer == 0) {
                                            messageLines = font.wrapText("Devil:\nYou are forbidden to buy property.".toCharArray(), 90);
                                            subScreenNum = 15;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        board.owner[players[currentPlayer].pathIndex] = players[currentPlayer].type;
                                        players[currentPlayer].propertyCount++;
                                        if (currentPlayer == 0) {
                                            messageLines = font.wrapText("Fairy:\nBuy property free-of-charge.".toCharArray(), 90);
                                            subScreenNum = 15;
                                            break;
                                        }
                                        subScreenNum = 14;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                // Draws a chance card according to the player's luck and applies
                                // it here; phase 4 only shows its text. Effect 7 grants an extra
                                // turn.
                                card.applyCard(card.drawChanceCard(players[currentPlayer].getLuck()),
                                        players[currentPlayer], currentPlayer, board);
                                if (card.effect == 7) {
                                    extraTurn = true;
                                }
                                subScreenNum = 4;
                                break;
                            case 8:
                                switch (players[currentPlayer].getLuck()) {
                                    case 1:
                                    case 4:
                                        // Looks among players 1-3 for the owner who is not
                                        // detained; only then is double rent announced. With no
                                        // such owner, rent goes straight to phase 8.
                                        for (int i = 1; i < MAX_PLAYERS; i++) {
                                            if (players[i].type == board.owner[players[currentPlayer].pathIndex] && players[i].getAnimState() != 2) {
                                                rentDoubled = true;
                                                break;
                                            }
                                            rentDoubled = false;
                                        }
                                        if (rentDoubled) {
                                            messageLines = font.wrapText("Devil:\nPay a double rent.".toCharArray(), 90);
                                            subScreenNum = 15;
                                            break;
                                        }
                                        subScreenNum = 8;
                                        break;
                                    case 2:
                                    case 3:
                                        // The Fairy waives the rent, so only a notice is shown
                                        // before the turn ends.
                                        messageLines = font.wrapText("Fairy:\nRent is waived with Fairy.".toCharArray(), 90);
                                        subScreenNum = 15;
                                        break;
                                    default:
                                        subScreenNum = 8;
                                        break;
                                }
                                break;
                            case 10:
                                // Unless Fairy luck protects the player, a held LIBERATION card
                                // (kind 7) is spent instead of the trip to the factory. Without
                                // one, banner phase 10 carries the token there.
                                if (players[currentPlayer].getLuck() != 2 && players[currentPlayer].getLuck() != 3) {
                                    cardPending = false;
                                    int i = 0;
                                    // a liberation card (id 7) is used up automatically
                                    while (i < players[currentPlayer].cards.size()) {
                                        // Each held card is read by parsing its toString() as the
                                        // kind number.
                                        if (Integer.parseInt(players[currentPlayer].cards.elementAt(i).toString()) != 7) {
                                            i++;
                                            continue;
                                        }
                                        cardPending = true;
                                        card.applyEffect((byte) 7, this);
                                        pendingIndex = players[currentPlayer].cardKindCount() - 1; // the liberation card is the last kind held
                                        players[currentPlayer].cards.removeElementAt(i);
                                        break;
                                    }
                                    if (cardPending) {
                                        subScreenNum = 3;
                                        break;
                                    }
                                    textTargetX = players[currentPlayer].posX - scrollCol * 22 - 24;
                                    textTargetY = players[currentPlayer].posY - scrollRow * 22;
                                    subScreenNum = 10;
                                    clampScroll(currentPlayer);
                                    break;
                                }
                                // Fairy luck waives the trip. A rival simply stays in phase 7, and
                                // its turn ends through the timer below.
                                if (currentPlayer == 0) {
                                    messageLines = font.wrapText("Fairy:\nSlavery at the Candy Factory is waived with Fairy."
                                            .toCharArray(), 90);
                                    subScreenNum = 15;
                                }
                                break;
                            // On the player's own property: luck 0 offers the next level unless
                            // the cell is already at level 4, Devil luck forbids the upgrade, and
                            // Fairy luck raises the level for free.
                            case 11:
                                switch (players[currentPlayer].getLuck()) {
                                    case 0:
                                        if (board.upgradeLevels[players[currentPlayer].pathIndex] != 4) {
                                            subScreenNum = 11;
                                            if (players[currentPlayer].score - board.levelCost(players[currentPlayer].pathIndex) < 0) {
                                                payChoice = 1;
                                                break;
                                            }
                                            payChoice = 0;
                                            break;
                                        }
                                        subScreenNum = 14;
                                        break;
                                    case 1:
                                    case 4:
                                        if (board.upgradeLevels[players[currentPlayer].pathIndex] != 4 && currentPlayer == 0) {
                                            messageLines = font.wrapText("Devil:\nForbidden to refurbish property.".toCharArray(), 90);
                                            subScreenNum = 15;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        if (board.upgradeLevels[players[currentPlayer].pathIndex] != 4) {
                                            board.upgradeLevels[players[currentPlayer].pathIndex]++;
                                        }
                                        if (currentPlayer == 0) {
                                            messageLines = font.wrapText("Fairy:\nRefurbish property free-of-charge.".toCharArray(), 90);
                                            subScreenNum = 15;
                                            break;
                                        }
                                        subScreenNum = 14;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 12:
                                // Fairy cell. Unless the player has Devil luck, the player gets
                                // luck 3, and if fairy[0] holds this cell's id, fairy[1] is set to
                                // 1.
                                if (players[currentPlayer].getLuck() != 1 && players[currentPlayer].getLuck() != 4) {
                                    players[currentPlayer].setLuck((byte) 3);
                                    if (board.fairy[0] == board.cellIds[players[currentPlayer].pathIndex]) {
                                        board.fairy[1] = 1;
                                    }
                                    subScreenNum = 12;
                                    break;
                                }
                                // Under Devil luck, the Fairy cancels that luck instead.
                                // invalidCard makes the notice phase clear the luck and put the
                                // figure back.
                                invalidCard = true;
                                messageLines = font.wrapText("Your bad luck brought by Devil is offset by Fairy`s power.".toCharArray(), 90);
                                subScreenNum = 15;
                                break;
                            case 13:
                                // Devil cell, mirroring the Fairy cell: luck 4 unless the player
                                // has Fairy luck, in which case that luck is cancelled instead.
                                if (players[currentPlayer].getLuck() != 2 && players[currentPlayer].getLuck() != 3) {
                                    players[currentPlayer].setLuck((byte) 4);
                                    if (board.devil[0] == board.cellIds[players[currentPlayer].pathIndex]) {
                                        board.devil[1] = 1;
                                    }
                                    subScreenNum = 13;
                                    break;
                                }
                                invalidCard = true;
                                messageLines = font.wrapText("Your luck brought by Fairy is offset by Devil`s power.".toCharArray(), 90);
                                subScreenNum = 15;
                                break;
                            default:
                                break;
                        }
                        // This condition holds only when invalidCard is set and player 0 is in
                        // turn, so the notice waits for key 5.
                        if (invalidCard && (currentPlayer == 0 || !invalidCard)) {
                            break;
                        }
                        // subScreenNum is still 7 only when the cell needed nothing, or when a
                        // rival met a luck case that shows no notice. After six such ticks the
                        // turn passes.
                        if (subScreenNum == 7) {
                            stateTimer++;
                        }
                        if (stateTimer > 5) {
                            // invalidCard here still holds a blocked Fairy or Devil cell. The luck
                            // is cleared and the figure for this cell is refreshed.
                            if (invalidCard) {
                                invalidCard = false;
                                players[currentPlayer].luckRounds = 0;
                                players[currentPlayer].setLuck((byte) 0);
                                if (board.cellState(players[currentPlayer].type, players[currentPlayer].pathIndex) == 13) {
                                    board.devil[1] = 1;
                                    board.refreshDevil();
                                } else {
                                    board.fairy[1] = 1;
                                    board.refreshFairy();
                                }
                            }
                            advanceTurn();
                            stateTimer = 0;
                            return;
                        }
                        break;
                    // Phase 8, rent. The amount text rises for five ticks; after 11 ticks the rent
                    // moves from the payer to the owner.
                    case 8:
                        rentTimer++;
                        if (rentTimer < 6) {
                            rentTicks++;
                        }
                        if (rentTimer > 10) {
                            rentTimer = 0;
                            int rent;
                            // Devil luck doubles the rent, matching the amount paint() shows.
                            if (players[currentPlayer].getLuck() != 1 && players[currentPlayer].getLuck() != 4) {
                                rent = board.calcValue(players[currentPlayer].pathIndex);
                            } else {
                                rent = board.calcValue(players[currentPlayer].pathIndex) * 2;
                            }
                            // A detained owner collects nothing.
                            for (int i = 0; i < MAX_PLAYERS; i++) {
                                if (players[i].type == board.owner[players[currentPlayer].pathIndex] && players[i].getAnimState() == 2) {
                                    rent = 0;
                                    break;
                                }
                            }
                            players[currentPlayer].score -= rent;
                            // Only the first other player whose type matches the owner is paid,
                            // because owner[] holds types rather than indices.
                            for (int i = 0; i < MAX_PLAYERS; i++) {
                                if (i != currentPlayer && board.owner[players[currentPlayer].pathIndex] == players[i].type) {
                                    players[i].score += rent;
                                    break;
                                }
                            }
                            hideBackground = false;
                            rentTicks = 0;
                            advanceTurn();
                            return;
                        }
                        break;
                    // Phase 9, a rival's decision, taken three ticks after the view centres. The
                    // rival plays a card if chooseCard() offers one and no card was played this
                    // turn; otherwise it sells its cheapest cell when its score is under 300;
                    // otherwise it rolls.
                    case 9:
                        clampScroll(currentPlayer);
                        focusPlayer(currentPlayer);
                        stateTimer++;
                        if (stateTimer > 2) {
                            if (players[currentPlayer].getAnimState() != 2) {
                                selectedIndex = 0;
                                scrollOffset = 0;
                                aiChoice = players[currentPlayer].chooseCard(board);
                                if (aiChoice != -1 && !actionPending) {
                                    boolean rivalAvailable = false;
                                    // A DEVIL card needs another active player (state 0) who is
                                    // not already under Devil luck. Without one, the card is
                                    // skipped for this turn by marking a card as played.
                                    if (aiChoice == 2) {
                                        for (int i = 0; i < MAX_PLAYERS; i++) {
                                            if (currentPlayer != i && players[i].getLuck() != 1 && players[i].getLuck() != 4
                                                    && players[i].getAnimState() == 0) {
                                                rivalAvailable = true;
                                            }
                                        }
                                    }
                                    if (!rivalAvailable && aiChoice == 2) {
                                        actionPending = true;
                                    } else {
                                        // The list size is the number of card kinds held, matching
                                        // the rows paint() builds.
                                        listSize = players[currentPlayer].cardKindCount();
                                        subScreenNum = 1;
                                        actionState = 1;
                                    }
                                } else if (players[currentPlayer].score < 300 && players[currentPlayer].cheapestOwnedCell(board) != -1) {
                                    aiChoice = players[currentPlayer].cheapestOwnedCell(board);
                                    listSize = players[currentPlayer].propertyCount;
                                    subScreenNum = 1;
                                    actionState = 4;
                                } else {
                                    // The roll is made now; phase 1, actionState 0 only animates
                                    // it.
                                    diceA = ControlledGame.randomInt(6) + 1;
                                    diceB = ControlledGame.randomInt(6) + 1;
                                    subScreenNum = 1;
                                    actionState = 0;
                                }
                            } else {
                                // A detained rival shows the detention notice instead.
                                subScreenNum = 16;
                            }
                            stateTimer = 0;
                            return;
                        }
                        break;
                    // Phases 10 and 18, the sliding banner: 10 takes the token to the factory and
                    // 18 releases it. The banner slides in at 6 pixels per tick, stops at
                    // textTargetX, waits, then slides out past 176.
                    case 10:
                    case 18:
                        if (!moving) {
                            // The trail images cycle 0-3 while the banner slides.
                            if (blinkFrame > 0 && blinkFrame >= 3) {
                                blinkFrame = 0;
                            } else {
                                blinkFrame++;
                            }
                        }
                        // An overshoot is pulled back by 4, so the banner closes in over the next
                        // ticks. A target of 50 starting from -68 goes 46, then 52 pulled back to
                        // 48, then 54 pulled back to 50.
                        if (moveX < textTargetX) {
                            moveX += 6;
                            if (moveX > textTargetX) {
                                moveX -= 4;
                                return;
                            }
                            break;
                        }
                        if (moveX == textTargetX) {
                            // On the first stopped tick the message is shown. For phase 10 the
                            // token moves to the factory cell and is marked detained (state 2)
                            // with three rounds; for phase 18 its state returns to 0.
                            if (moveTimer == 0) {
                                moving = true;
                                blinkFrame = 0;
                                if (subScreenNum == 10) {
                                    players[currentPlayer].posX = board.goalX;
                                    players[currentPlayer].posY = board.goalY;
                                    players[currentPlayer].pathIndex = board.goalIndex;
                                    players[currentPlayer].setAnimState((byte) 2);
                                    players[currentPlayer].detainedRounds = 3;
                                } else {
                                    players[currentPlayer].setAnimState((byte) 0);
                                }
                            }
                            // A rival waits 11 ticks; player 0 waits until key 5 sets moveTimer to
                            // 11. moveX++ moves the banner off its target, so the slide-out branch
                            // runs next.
                            if (currentPlayer != 0) {
                                if (moveTimer > 10) {
                                    moveTimer = 0;
                                    moving = false;
                                    moveX++;
                                    moveRequested = false;
                                    return;
                                }
                                moveTimer++;
                                return;
                            }
                            if (moveTimer > 10) {
                                moveTimer = 0;
                                moving = false;
                                moveX++;
                                moveRequested = false;
                                return;
                            }
                            break;
                        }
                        if (moveX < 176) {
                            moveX += 6;
                            return;
                        }
                        // The banner has left, so it is reset for its next use. After a release
                        // (18), player 0 gets the map and a rival decides in phase 9; after a
                        // capture (10), the turn passes.
                        moveX = -68;
                        if (subScreenNum == 18) {
                            if (currentPlayer == 0) {
                                subScreenNum = 0;
                                return;
                            }
                            subScreenNum = 9;
                            return;
                        }
                        advanceTurn();
                        return;
                    // Phase 11, the level-up prompt. A rival answers after 11 ticks.
                    case 11:
                        if (currentPlayer != 0) {
                            payTimer++;
                            if (payTimer > 10) {
                                if (payChoice == 0) {
                                    players[currentPlayer].score -= board.levelCost(players[currentPlayer].pathIndex);
                                    board.upgradeLevels[players[currentPlayer].pathIndex]++;
                                }
                                subScreenNum = 14;
                                payTimer = 0;
                                hideBackground = false;
                                return;
                            }
                        }
                        break;
                    // Phases 12, 13 and 16 are the Fairy, Devil and detention notices. A rival
                    // moves on after 51 ticks.
                    case 12:
                    case 13:
                    case 16:
                        if (currentPlayer != 0) {
                            counter++;
                            if (counter > 50) {
                                counter = 0;
                                advanceTurn();
                                return;
                            }
                        }
                        break;
                    // Phase 14, the end-of-action check, run after three ticks.
                    case 14:
                        stateTimer++;
                        if (stateTimer > 2) {
                            if (gameWon) {
                                gameWon = false;
                                hideBackground = false;
                                SoundManager.releaseAllSounds();
                                // Track 4 plays once, not looped, for the win.
                                SoundManager.playSound(4, false);
                                subScreenNum = 5;
                            } else if (bankrupt) {
                                hideBackground = false;
                                // With luck 4, the Devil figure is refreshed on the board before
                                // the player leaves.
                                if (players[currentPlayer].getLuck() == 4) {
                                    board.refreshDevil();
                                }
                                players[currentPlayer].setAnimState((byte) 1);
                                players[currentPlayer].propertyCount = 0;
                                playerCount--;
                                for (int i = 0; i < board.owner.length; i++) {
                                    if (board.owner[i] == players[currentPlayer].type) {
                                        board.owner[i] = -1;
                                        board.upgradeLevels[i] = 1;
                                    }
                                }
                                bankrupt = false;
                                // Track 5 plays once, only when player 0 goes bankrupt.
                                if (currentPlayer == 0) {
                                    SoundManager.releaseAllSounds();
                                    SoundManager.playSound(5, false);
                                }
                                subScreenNum = 6;
                            } else {
                                advanceTurn();
                            }
                            stateTimer = 0;
                            return;
                        }
                        break;
                    // Phase 15, the notice box. A rival moves on after 11 ticks along the same
                    // path key 5 takes.
                    case 15:
                        if (currentPlayer != 0) {
                            counter++;
                            if (counter > 10) {
                                counter = 0;
                                stateTimer = 0;
                                // A blocked Fairy or Devil cell clears the player's luck and puts
                                // back the figure of the cell being stood on.
                                if (invalidCard) {
                                    players[currentPlayer].luckRounds = 0;
                                    players[currentPlayer].setLuck((byte) 0);
                                    if (board.cellState(players[currentPlayer].type, players[currentPlayer].pathIndex) == 13) {
                                        board.devil[1] = 1;
                                        board.refreshDevil();
                                    } else if (board.cellState(players[currentPlayer].type, players[currentPlayer].pathIndex) == 12) {
                                        board.fairy[1] = 1;
                                        board.refreshFairy();
                                    }
                                    invalidCard = false;
                                    advanceTurn();
                                    return;
                                }
                                // On a rent cell, the double-rent notice continues to payment; any
                                // other notice ends the turn.
                                if (board.cellState(players[currentPlayer].type, players[currentPlayer].pathIndex) == 8) {
                                    if (rentDoubled) {
                                        subScreenNum = 8;
                                        rentDoubled = false;
                                        return;
                                    }
                                    advanceTurn();
                                    return;
                                }
                                advanceTurn();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Intro race. The runners move at their random speeds; once player 0's runner reaches
            // x 66 the curtain closes, and updateTransition() then opens the game screen.
            case SCR_INTRO:
                if (runFrame < 4) {
                    runFrame++;
                } else {
                    runFrame = 0;
                }
                for (int i = 0; i < runnerX.length; i++) {
                    runnerX[i] += runnerSpeed[i];
                }
                if (runnerX[0] >= 66) {
                    // The curtain is started only once; on later ticks updateTransition() keeps
                    // closing it.
                    if (transitionDir == 0) {
                        setTransitionMode((byte) 2);
                    }
                    updateTransition();
                    return;
                }
                break;
            // Ending: loops the idle frames, scrolls the ribbon text and animates five falling
            // sprites.
            case SCR_ENDING:
                if (animIndex < idleFrames[players[currentPlayer].type].length) {
                    if (animTick < 10 / idleDurations[players[currentPlayer].type][animIndex]) {
                        animTick++;
                    } else {
                        animIndex++;
                        animTick = 0;
                    }
                }
                if (animIndex == idleFrames[players[currentPlayer].type].length) {
                    animIndex = 0;
                    animTick = 0;
                }
                for (int i = 0; i < ribbonX.length; i++) {
                    // Ribbon copy 0 scrolls 4 pixels per tick. Once it has fully left the screen,
                    // the waiting copy's state and position move into slot 0, and slot 1 waits at
                    // 176.
                    switch (ribbonState[i]) {
                        case 0:
                            if (ribbonX[i - 1] + textWidth < 58) {
                                ribbonState[i] = 1;
                            }
                            break;
                        case 1:
                            if (ribbonX[i] + textWidth < 0) {
                                ribbonState[i] = ribbonState[i + 1];
                                ribbonX[i] = ribbonX[i + 1];
                                ribbonState[i + 1] = 0;
                                ribbonX[i + 1] = 176;
                                break;
                            }
                            ribbonX[i] -= 4;
                            break;
                        default:
                            break;
                    }
                }
                // Each falling sprite respawns just above the top with a random kind, x and speed,
                // then falls until its bottom would pass y 178.
                for (int i = 0; i < spriteState.length; i++) {
                    switch (spriteState[i]) {
                        case 0:
                            spriteState[i] = 1;
                            spriteType[i] = ControlledGame.randomInt(5);
                            // The random range subtracts the sprite's width, so a wider sprite
                            // starts further left and stays inside the strip that begins at x 20.
                            spriteX[i] = 20 + ControlledGame.randomInt(140 - spriteSizes[spriteType[i]][0]);
                            spriteY[i] = -spriteSizes[spriteType[i]][1];
                            // Only a sprite spawned while the count is exactly 1 gets a random
                            // delay of at least 5 ticks, which spreads the drops apart.
                            if (spriteCount == 1) {
                                spriteDelay[i] = 5 + ControlledGame.randomInt(40);
                            } else {
                                spriteDelay[i] = 0;
                            }
                            spriteCount++;
                            spriteSpeed[i] = 15 + ControlledGame.randomInt(4);
                            break;
                        case 1:
                            if (spriteDelay[i] == 0) {
                                if (spriteY[i] >= 178 - spriteSizes[spriteType[i]][1]) {
                                    spriteState[i] = 0;
                                    spriteCount--;
                                    break;
                                }
                                spriteY[i] += spriteSpeed[i];
                                break;
                            }
                            spriteDelay[i]--;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called after each half step with the coordinate that changed. On a cell edge (a multiple of
     * 22) it advances pathIndex, pays 200 when the path wraps, and turns a full ±22 drag into a
     * one-cell scroll held to the limits. For example, moving right with scrollCol 3, two steps
     * give dragX -22, so scrollCol becomes 4; the drag then resets and the cursor moves to the
     * token.
     */
    private void stepAlongPath(int pos) {
        if (pos % 22 == 0) {
            players[currentPlayer].pathIndex++;
            if (players[currentPlayer].pathIndex >= board.cellIds.length) {
                players[currentPlayer].pathIndex = 0;
                players[currentPlayer].score += 200;
                bonusShown = true;
            }
            if (dragX == 22) {
                scrollCol--;
            } else if (dragX == -22) {
                scrollCol++;
            }
            if (dragY == 22) {
                scrollRow--;
            } else if (dragY == -22) {
                scrollRow++;
            }
            if (scrollCol < 0) {
                scrollCol = 0;
            } else if (scrollCol > 8) {
                scrollCol = 8;
            }
            if (scrollRow < 0) {
                scrollRow = 0;
            } else if (scrollRow > 7) {
                scrollRow = 7;
            }
            dragX = 0;
            dragY = 0;
            viewX = players[currentPlayer].posX - scrollCol * 22;
            viewY = players[currentPlayer].posY - scrollRow * 22;
        }
    }

    /**
     * Mode 1 starts the curtain fully closed, opening from the centre point 88,104. Mode 2 starts
     * it fully open. Mode 0 stops updateTransition() from moving it further.
     */
    private void setTransitionMode(byte transType) {
        switch (transType) {
            case 1:
                curtainLeft = 88;
                curtainTop = 104;
                openWidth = 0;
                openHeight = 0;
                break;
            case 2:
                curtainLeft = 0;
                curtainTop = 0;
                openWidth = 176;
                openHeight = 176;
                break;
            default:
                break;
        }
        transitionDir = transType;
    }

    /**
     * Ends the current player's turn. A detained or out player loses any pending extra turn. A
     * negative score first goes to phase 14 for bankruptcy. Otherwise, unless an extra turn is
     * due, play moves to the next player still in, that player's luck rounds are counted down and
     * actionPending is cleared. The new player's phase is then picked: the release banner, the map
     * for player 0, or the decision phase for a rival.
     */
    public final void advanceTurn() {
        if ((players[currentPlayer].getAnimState() == 2 || players[currentPlayer].getAnimState() == 1) && extraTurn) {
            extraTurn = false;
        }
        // Returns without changing player, because phase 14 must remove the bankrupt player first.
        // Its later call here skips this branch, since the player's state is then 1.
        if (players[currentPlayer].score < 0 && players[currentPlayer].getAnimState() != 1) {
            bankrupt = true;
            subScreenNum = 14;
            return;
        }
        if (!extraTurn) {
            // Steps forward, wrapping from 3 to 0 and skipping players who are out.
            do {
                currentPlayer++;
                if (currentPlayer < 0) {
                    currentPlayer = MAX_PLAYERS - 1;
                } else if (currentPlayer > MAX_PLAYERS - 1) {
                    currentPlayer = 0;
                }
            } while (players[currentPlayer].getAnimState() == 1);
            // Luck with rounds left loses one round; luck at zero rounds is cleared. With
            // luckRounds 2, the player's next turns start with 1, then 0, and on the turn after
            // that the luck is removed.
            if (players[currentPlayer].getLuck() != 0 && players[currentPlayer].luckRounds != 0) {
                players[currentPlayer].luckRounds--;
            } else if (players[currentPlayer].luckRounds == 0 && players[currentPlayer].getLuck() != 0) {
                players[currentPlayer].setLuck((byte) 0);
            }
            if (actionPending) {
                actionPending = false;
            }
        }
        // Detention countdown. detainedRounds, set to 3 on capture, becomes 2, 1 and 0 on the next
        // three turns, while the notice shows 3, 2 and 1 as detainedRounds + 1. The turn after
        // that starts the release banner (18), aimed at x 108.
        if (currentPlayer == 0) {
            if (players[currentPlayer].detainedRounds == 0 && players[currentPlayer].getAnimState() == 2) {
                textTargetX = 108;
                textTargetY = board.goalY;
                subScreenNum = 18;
            } else {
                if (players[currentPlayer].detainedRounds != 0 && players[currentPlayer].getAnimState() == 2) {
                    players[currentPlayer].detainedRounds--;
                }
                subScreenNum = 0;
            }
            clampScroll(currentPlayer);
            focusPlayer(currentPlayer);
            return;
        }
        if (players[currentPlayer].detainedRounds == 0 && players[currentPlayer].getAnimState() == 2) {
            textTargetX = 108;
            textTargetY = board.goalY;
            subScreenNum = 18;
        } else {
            if (players[currentPlayer].detainedRounds != 0 && players[currentPlayer].getAnimState() == 2) {
                players[currentPlayer].detainedRounds--;
            }
            subScreenNum = 9;
        }
        clampScroll(currentPlayer);
        focusPlayer(currentPlayer);
    }

    /**
     * Puts the map cursor on the token's screen position for the current scroll. For a player who
     * is out, the cursor stays where it is.
     */
    public final void focusPlayer(int index) {
        if (players[index].getAnimState() != 1) {
            viewX = players[index].posX - scrollCol * 22;
            viewY = players[index].posY - scrollRow * 22;
        }
    }

    /**
     * Chooses the scroll that centres the token on the 176 x 208 screen, in whole cells. For
     * example, posX 330 gives (330 - 88) / 22 = 11, capped at 8, and a token left of x 88 gives 0.
     */
    public final void clampScroll(int index) {
        int offset;

        if ((offset = players[index].posX - 88) > 0) {
            scrollCol = offset / 22;
            if (scrollCol > 8) {
                scrollCol = 8;
            }
        } else {
            scrollCol = 0;
        }

        if ((offset = players[index].posY - 104) > 0) {
            scrollRow = offset / 22;
            if (scrollRow > 7) {
                scrollRow = 7;
            }
        } else {
            scrollRow = 0;
        }
    }

    /**
     * Writes the stage, ownership table, upgrade levels, players and the Fairy/Devil figure arrays
     * to SaveData.
     */
    public final void saveGame() {
        data.setStage((byte) board.level);
        data.saveStage();
        data.saveLandOwners(board.owner);
        data.saveLandLevels(board.upgradeLevels);
        data.saveCharacters(players);
        data.saveElfs(board.fairy, board.devil);
    }

    /**
     * Rebuilds a game from SaveData: a board for the saved stage with the saved owner and level
     * tables replacing its own, the figures, a new card handler and the players. playerCount is
     * recounted from the players who are not out, and play resumes with player 0 on the map.
     */
    public final void loadGame() {
        board = new Board(data.getStage());
        // Each table is loaded before its field is read.
        data.loadLandOwners();
        data.loadLandLevels();
        board.upgradeLevels = data.landLevels;
        board.owner = data.landOwners;
        data.loadElfs(board.fairy, board.devil);
        card = new Card();
        players = data.loadCharacters(board);
        playerCount = 0;
        for (int i = 0; i < MAX_PLAYERS; i++) {
            if (players[i].getAnimState() != 1) {
                playerCount++;
            }
        }
        currentPlayer = 0;
        clampScroll(currentPlayer);
        focusPlayer(currentPlayer);
        SoundManager.releaseAllSounds();
        SoundManager.playSound(board.level + 1, true);
        screenNumber = SCR_GAME;
        subScreenNum = 0;
    }

    /**
     * Starts the board one level above st, with fresh tokens of the same types as tokens. All four
     * players are back in play, and player 0 opens on the map.
     */
    public final void startLevel(int st, Token[] tokens) {
        board = new Board(st + 1);
        for (int i = 0; i < MAX_PLAYERS; i++) {
            // Only each old token's type is carried over to the new Token.
            players[i] = new Token(tokens[i].type);
            players[i].reset(board);
        }
        playerCount = 4;
        currentPlayer = 0;
        clampScroll(currentPlayer);
        focusPlayer(currentPlayer);
        SoundManager.releaseAllSounds();
        SoundManager.playSound(board.level + 1, true);
        screenNumber = SCR_GAME;
        subScreenNum = 0;
    }

    /**
     * Switches to track 0 and scene 3, the same scene the character screen's back key opens.
     */
    private void exitToMenu() {
        SoundManager.releaseAllSounds();
        SoundManager.playSound(0, true);
        game.setScene((byte) 3);
    }

    /**
     * Draws the current screen from the state that release() and keyPressed() maintain. Besides
     * drawing, it sets messageLines, the badge colours and, on the stage screen, the runners'
     * starting x.
     */
    public final void paint(ImageSet g2d) {
        switch (screenNumber) {
            case SCR_STAGE_SELECT:
            case SCR_INTRO:
            {
                // The stage and intro screens share one layout; the intro only adds the running
                // frames and trail images.
                g2d.drawImage(8, 0, 0);
                g2d.setClip(0, 0, 176, 208);
                g2d.setColor(16772563);
                g2d.fillRect(0, 55, 176, 153);
                // Stage preview strip. Each stage is a 56-pixel band, shifted up by stageSelection
                // bands.
                g2d.drawImageClipped(11, 24, 66, 128, 56, 0, 0 - stageSelection * 56);
                switch (stageSelection) {
                    case 0:
                        g2d.drawImageClipped(48, 48, 108, 80, 17, 0, 0);
                        break;
                    case 1:
                        g2d.drawImageClipped(48, 35, 108, 105, 17, 0, -17);
                        break;
                    case 2:
                        g2d.drawImageClipped(48, 19, 106, 137, 19, 0, -34);
                        break;
                    default:
                        break;
                }
                g2d.drawImageClipped(13, 81, 51, 14, 11, 0, 0);
                g2d.drawImageAligned(13, 81, 126, 14, 11, 0, 0, 2);
                String label = null;
                // One runner per player. On the stage screen each runner sits in its own 34-pixel
                // slot, which also sets runnerX as the race's starting line.
                for (int i = 0; i < playerCount; i++) {
                    switch (i) {
                        case 0:
                            label = " 1P";
                            break;
                        case 1:
                            label = "COM1";
                            break;
                        case 2:
                            label = "COM2";
                            break;
                        case 3:
                            label = "COM3";
                            break;
                        default:
                            break;
                    }
                    if (screenNumber == SCR_INTRO) {
                        switch (runFrame) {
                            case 1:
                                g2d.drawImageClipped(34, runnerX[i] - 4 - 6, 179, 6, 8, -8, 0);
                                break;
                            case 2:
                                g2d.drawImageClipped(34, runnerX[i] - 4 - 6, 179, 6, 8, -8, 0);
                                g2d.drawImageClipped(34, runnerX[i] - 14 - 8, 178, 8, 8, 0, 0);
                                break;
                            case 3:
                                g2d.drawImageClipped(34, runnerX[i] - 14 - 8, 178, 8, 8, 0, 0);
                                break;
                            default:
                                break;
                        }
                    }
                    switch (players[i].type) {
                        case 0:
                            if (screenNumber == SCR_STAGE_SELECT) {
                                g2d.drawImageClipped(43, 26 + i * 34, 153, 22, 33, 0, 0);
                                runnerX[i] = 26 + i * 34;
                            } else {
                                // The running frames alternate between two 33-pixel rows (22
                                // pixels for the small types) on odd and even runFrame values.
                                g2d.drawImageAligned(43, runnerX[i], 153, 22, 33, 0, -165 - (runFrame % 2 == 0 ? 0 : 33), 1);
                            }
                            // The label is centred over the 22-pixel sprite and placed above it.
                            font.drawString(g2d, runnerX[i] + (22 - font.measureString(label)) / 2, 153 - (3 + font.getHeight()), label);
                            break;
                        case 1:
                            if (screenNumber == SCR_STAGE_SELECT) {
                                g2d.drawImageClipped(44, 26 + i * 34, 153, 22, 33, 0, 0);
                                runnerX[i] = 26 + i * 34;
                            } else {
                                g2d.drawImageAligned(44, runnerX[i], 153, 22, 33, 0, -165 - (runFrame % 2 == 0 ? 0 : 33), 1);
                            }
                            font.drawString(g2d, runnerX[i] + (22 - font.measureString(label)) / 2, 153 - (3 + font.getHeight()), label);
                            break;
                        case 2:
                            if (screenNumber == SCR_STAGE_SELECT) {
                                g2d.drawImageClipped(45, 26 + i * 34, 164, 22, 22, 0, 0);
                                runnerX[i] = 26 + i * 34;
                            } else {
                                g2d.drawImageAligned(45, runnerX[i], 164, 22, 22, 0, -110 - (runFrame % 2 == 0 ? 0 : 22), 1);
                            }
                            font.drawString(g2d, runnerX[i] + (22 - font.measureString(label)) / 2, 164 - (3 + font.getHeight()), label);
                            break;
                        case 3:
                            if (screenNumber == SCR_STAGE_SELECT) {
                                g2d.drawImageClipped(46, 26 + i * 34, 164, 22, 22, 0, 0);
                                runnerX[i] = 26 + i * 34;
                            } else {
                                g2d.drawImageAligned(46, runnerX[i], 164, 22, 22, 0, -110 - (runFrame % 2 == 0 ? 0 : 22), 1);
                            }
                            font.drawString(g2d, runnerX[i] + (22 - font.measureString(label)) / 2, 164 - (3 + font.getHeight()), label);
                            break;
                        case 4:
                            if (screenNumber == SCR_STAGE_SELECT) {
                                g2d.drawImageClipped(47, 26 + i * 34, 164, 22, 22, 0, 0);
                                runnerX[i] = 26 + i * 34;
                            } else {
                                g2d.drawImageAligned(47, runnerX[i], 164, 22, 22, 0, -110 - (runFrame % 2 == 0 ? 0 : 22), 1);
                            }
                            font.drawString(g2d, runnerX[i] + (22 - font.measureString(label)) / 2, 164 - (3 + font.getHeight()), label);
                            break;
                        default:
                            break;
                    }
                }
                // The Locked notice follows the saved stageLevel: level 1 shows stages 1 and 2 as
                // locked, level 2 only stage 2.
                if (data.stageLevel == 1) {
                    if (stageSelection != 0) {
                        font.drawString(g2d, 24 + (128 - font.measureString("Locked")) / 2, 66 + (56 - font.getHeight()) / 2, "Locked");
                    }
                } else if (data.stageLevel == 2 && stageSelection == 2) {
                    font.drawString(g2d, 24 + (128 - font.measureString("Locked")) / 2, 66 + (56 - font.getHeight()) / 2, "Locked");
                }
                if (screenNumber == SCR_STAGE_SELECT) {
                    drawSoftKeys(g2d, "SELECT", "BACK");
                }
                drawCurtain(g2d);
                return;
            }
            // Character screen: a highlight and name image for the selected one of the five
            // characters, plus the soft keys and curtain.
            case SCR_CHARACTER_SELECT:
                g2d.drawImage(9, 0, 0);
                switch (characterIndex) {
                    case 0:
                        g2d.drawImageClipped(10, 10, 30, 48, 17, 0, -16);
                        g2d.drawImageAligned(13, 30, 47, 18, 19, -14, 0, 1);
                        break;
                    case 1:
                        g2d.drawImageClipped(10, 120, 30, 46, 17, -48, -16);
                        g2d.drawImageClipped(13, 132, 47, 18, 19, -14, 0);
                        break;
                    case 2:
                        g2d.drawImageClipped(10, 3, 97, 35, 16, 0, 0);
                        g2d.drawImageAligned(13, 16, 114, 18, 19, -14, 0, 1);
                        break;
                    case 3:
                        g2d.drawImageClipped(10, 78, 91, 23, 16, -71, 0);
                        g2d.drawImageClipped(13, 80, 109, 18, 19, -14, 0);
                        break;
                    case 4:
                        g2d.drawImageClipped(10, 137, 92, 36, 16, -35, 0);
                        g2d.drawImageClipped(13, 142, 110, 18, 19, -14, 0);
                        break;
                    default:
                        break;
                }
                drawSoftKeys(g2d, "SELECT", "BACK");
                drawCurtain(g2d);
                return;
            case SCR_GAME:
                switch (subScreenNum) {
                    // Map phases. The map and cursor are drawn first, then the other tokens in
                    // view (detained ones hidden), then the current token on top.
                    case 0:
                    case 5:
                    case 6:
                    case 9:
                    case 10:
                    case 14:
                    case 18:
                        drawMap(g2d);
                        g2d.drawImage(15, viewX, viewY);
                        for (int i = 0; i < MAX_PLAYERS; i++) {
                            // Tokens are placed at their world position minus scroll × 22, and
                            // skipped when their 22-pixel box is outside the 176 x 208 view.
                            if (Board.rectsOverlap(players[i].posX, players[i].posY, 22, 22, scrollCol * 22, scrollRow * 22, 176, 208)
                                    && i != currentPlayer && players[i].getAnimState() != 2) {
                                players[i].draw(g2d, players[i].posX - scrollCol * 22, players[i].posY - scrollRow * 22);
                            }
                        }
                        if (players[currentPlayer].getAnimState() != 2 && Board.rectsOverlap(players[currentPlayer].posX,
                                players[currentPlayer].posY, 22, 22, scrollCol * 22, scrollRow * 22, 176, 208)) {
                            players[currentPlayer].draw(g2d, players[currentPlayer].posX - scrollCol * 22, players[currentPlayer].posY - scrollRow * 22);
                        }
                        // Banner phases. The banner and its trail are drawn at moveX, and once the
                        // banner stops, the message box; player 0 also sees the Press 5 button.
                        if (subScreenNum == 10 || subScreenNum == 18) {
                            g2d.drawImageClipped(33, moveX, textTargetY + 11, 69, 9, 0, -36);
                            g2d.drawImageClipped(33, moveX, textTargetY - 20 + (blinkFrame == 3 ? 1 : blinkFrame), 68, 36, 0, 0);
                            switch (blinkFrame) {
                                case 1:
                                    g2d.drawImageClipped(34, moveX - 4 - 6, textTargetY + 9, 6, 8, -8, 0);
                                    break;
                                case 2:
                                    g2d.drawImageClipped(34, moveX - 4 - 6, textTargetY + 9, 6, 8, -8, 0);
                                    g2d.drawImageClipped(34, moveX - 14 - 8, textTargetY + 9, 8, 8, 0, 0);
                                    break;
                                case 3:
                                    g2d.drawImageClipped(34, moveX - 14 - 8, textTargetY + 9, 8, 8, 0, 0);
                                    break;
                                default:
                                    break;
                            }
                            if (moving) {
                                drawFrame(g2d, 38, 72);
                                if (subScreenNum == 10) {
                                    // The message text is chosen here, in paint, from the phase on
                                    // every frame.
                                    messageLines = font.wrapText("Stay in Candy Factory and work for 3 rounds.".toCharArray(), 90);
                                } else {
                                    messageLines = font.wrapText("Good Job! Continue the quest for candies!".toCharArray(), 90);
                                }
                                for (int i = 0; i < messageLines.length; i++) {
                                    font.drawString(g2d, 48, 74 + (60 - messageLines.length * 9) / 2 + i * 9, messageLines[i]);
                                }
                                if (currentPlayer == 0) {
                                    g2d.drawImageClipped(4, 57, 145, 7, 17, 0, 0);
                                    g2d.drawImageAligned(4, 111, 145, 7, 17, 0, 0, 1);
                                    g2d.setClip(0, 0, 176, 208);
                                    g2d.setColor(14951184);
                                    g2d.fillRect(64, 145, 49, 2);
                                    g2d.fillRect(64, 160, 49, 2);
                                    g2d.setColor(16777215);
                                    g2d.fillRect(64, 147, 49, 13);
                                    font.drawString(g2d, (176 - font.measureString("Press 5")) / 2, 148, "Press 5");
                                }
                            }
                        }
                        drawHud(g2d);
                        // Win screen: the player's character in the idle pose with its speech
                        // bubble.
                        if (subScreenNum == 5) {
                            drawBackground(g2d);
                            drawCharacter(g2d, players[currentPlayer].type, 0, 49, 31);
                        }
                        // Bankrupt: player 0 gets the large character; a rival gets a small notice
                        // with its face.
                        if (subScreenNum == 6) {
                            if (currentPlayer == 0) {
                                drawBackground(g2d);
                                drawCharacter(g2d, players[currentPlayer].type, 1, 49, 31);
                            } else {
                                drawFrame(g2d, 38, 72);
                                switch (players[currentPlayer].type) {
                                    case 0:
                                        // Face strip: type 0 is 18 pixels wide at x 0, and the
                                        // other types are 19 pixels wide starting at x 18.
                                        g2d.drawImageClipped(42, 79, 104 - font.getHeight() / 2 + 4 - 14, 18, 17, 0, 0);
                                        break;
                                    default:
                                        g2d.drawImageClipped(42, 78, 104 - font.getHeight() / 2 + 4 - 14, 19, 17,
                                                -18 - (players[currentPlayer].type - 1) * 19, 0);
                                        break;
                                }
                                font.drawStringAligned(g2d, 88, 104 - font.getHeight() / 2 + 8, "Bankrupt!", (byte) 1);
                            }
                        }
                        drawCurtain(g2d);
                        break;
                    case 1:
                        switch (actionState) {
                            // Dice: two faces at x 60 and 96, cut from a 3 x 2 sheet of 20-pixel
                            // faces, with 1-3 on the top row and 4-6 below.
                            case 0:
                            {
                                drawBackground(g2d);
                                drawFrame(g2d, 38, 72);
                                g2d.drawImageClipped(7, 70, 53, 35, 15, 0, -52);
                                for (int i = 0; i < 2; i++) {
                                    int face;
                                    int faceX;
                                    if (i == 1) {
                                        face = dieFaceA;
                                        faceX = 60;
                                    } else {
                                        face = dieFaceB;
                                        faceX = 96;
                                    }
                                    g2d.setRgbColor(0, 0, 0);
                                    switch (face) {
                                        case 1:
                                            g2d.drawImageClipped(29, faceX, 95, 20, 20, 0, 0);
                                            break;
                                        case 2:
                                            g2d.drawImageClipped(29, faceX, 95, 20, 20, -20, 0);
                                            break;
                                        case 3:
                                            g2d.drawImageClipped(29, faceX, 95, 20, 20, -40, 0);
                                            break;
                                        case 4:
                                            g2d.drawImageClipped(29, faceX, 95, 20, 20, 0, -20);
                                            break;
                                        case 5:
                                            g2d.drawImageClipped(29, faceX, 95, 20, 20, -20, -20);
                                            break;
                                        case 6:
                                            g2d.drawImageClipped(29, faceX, 95, 20, 20, -40, -20);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            // Card list. One row per kind held, 0-7, with the count of cards of
                            // that kind. Kinds before scrollOffset are skipped and at most eight
                            // rows are drawn, so the rows line up with cardKindAt(selectedIndex +
                            // scrollOffset).
                            case 1:
                            {
                                drawPanel(g2d);
                                g2d.drawImageClipped(7, 39, 12, 104, 18, 0, -34);
                                g2d.setClip(0, 0, 176, 208);
                                font.drawString(g2d, 42, 39, "CARD NAME");
                                font.drawString(g2d, 120, 39, "NO.");
                                if (currentPlayer == 0) {
                                    drawSoftKeys(g2d, "SELECT", "BACK");
                                }
                                g2d.setClip(0, 0, 176, 208);
                                g2d.setColor(16747146);
                                g2d.fillRect(41, 54 + selectedIndex * 8, 93, 7);
                                g2d.drawImageClipped(4, 34, 54 + 8 * selectedIndex, 5, 7, -36, -27);
                                int row = 0;
                                int count = 0;
                                int kinds = 0;
                                for (int card = 0; card < 8; card++) {
                                    for (int k = 0; k < players[currentPlayer].cards.size(); k++) {
                                        if (card == Integer.parseInt(players[currentPlayer].cards.elementAt(k).toString())) {
                                            count++;
                                        }
                                    }
                                    if (count != 0) {
                                        if (row < 8 && kinds >= scrollOffset) {
                                            switch (card) {
                                                case 0:
                                                    font.drawString(g2d, 42, 52 + 8 * row, "WEALTHY");
                                                    break;
                                                case 1:
                                                    font.drawString(g2d, 42, 52 + 8 * row, "FAIRY");
                                                    break;
                                                case 2:
                                                    font.drawString(g2d, 42, 52 + 8 * row, "DEVIL");
                                                    break;
                                                case 3:
                                                    font.drawString(g2d, 42, 52 + 8 * row, "CAPTURE");
                                                    break;
                                                case 4:
                                                    font.drawString(g2d, 42, 52 + 8 * row, "ASCENDANCE");
                                                    break;
                                                case 5:
                                                    font.drawString(g2d, 42, 52 + 8 * row, "DEVALUATION");
                                                    break;
                                                case 6:
                                                    font.drawString(g2d, 42, 52 + 8 * row, "FREEZE");
                                                    break;
                                                case 7:
                                                    font.drawString(g2d, 42, 52 + 8 * row, "LIBERATION");
                                                    break;
                                                default:
                                                    break;
                                            }
                                            font.drawString(g2d, 122, 52 + 8 * row, "" + count);
                                            row++;
                                        }
                                        kinds++;
                                    }
                                    count = 0;
                                }
                                // Arrows show that more rows lie below or above the window.
                                if (listSize > 8 && scrollOffset + 8 < listSize) {
                                    g2d.drawImageAligned(4, 137, 53, 5, 3, 0, -29, 2);
                                }
                                if (scrollOffset != 0) {
                                    g2d.drawImageClipped(4, 137, 115, 5, 3, 0, -29);
                                }
                                g2d.setClip(0, 0, 176, 208);
                                g2d.setColor(14951184);
                                g2d.drawRect(33, 120, 108, 47);
                                g2d.setColor(16711422);
                                g2d.fillRect(34, 121, 107, 46);
                                // Description of the highlighted kind, shown in the box below the
                                // list.
                                switch (players[currentPlayer].cardKindAt(selectedIndex + scrollOffset)) {
                                    case 0:
                                        messageLines = font.wrapText("You get an even share from the rivals` pool of cash. Apply at anywhere you stand."
                                                .toCharArray(), 102);
                                        break;
                                    case 1:
                                        messageLines = font.wrapText("3 rounds of blessings by the Fairy. Apply on yourself at anywhere you stand."
                                                .toCharArray(), 102);
                                        break;
                                    case 2:
                                        messageLines = font.wrapText("3 rounds filled with negative aura from the Devil. Apply on a rival at anywhere you stand."
                                                .toCharArray(), 102);
                                        break;
                                    case 3:
                                        messageLines = font.wrapText("Capture the property where you step on. Apply only if you step on a rival`s property."
                                                .toCharArray(), 102);
                                        break;
                                    case 4:
                                        messageLines = font.wrapText("The property value ascended by one level. Apply only if you step on your own property."
                                                .toCharArray(), 102);
                                        break;
                                    case 5:
                                        messageLines = font.wrapText("The property value devalued by one level. Apply only if you step on a rival`s property."
                                                .toCharArray(), 102);
                                        break;
                                    case 6:
                                        messageLines = font.wrapText("Your action is frozen for one round. Apply on yourself at anywhere you stand."
                                                .toCharArray(), 102);
                                        break;
                                    case 7:
                                        messageLines = font.wrapText("Free from detainment at Candy Factory. Apply automatically on yourself when you reach at Bus Stop."
                                                .toCharArray(), 102);
                                        break;
                                    default:
                                        break;
                                }
                                for (int i = 0; i < messageLines.length; i++) {
                                    font.drawString(g2d, 37, 124 + i * 8 - 2, messageLines[i]);
                                }
                                // A refused card lays the invalid-card notice over the list until
                                // the next select key clears it.
                                if (invalidCard) {
                                    drawBackground(g2d);
                                    messageLines = font.wrapText("Invalid application of card. Check the card details again."
                                            .toCharArray(), 100);
                                    drawMessageBox(g2d, 5, messageLines);
                                }
                                break;
                            }
                            // Rival picker: the players still in other than the user, spread
                            // evenly across the 99-pixel frame.
                            case 2:
                            {
                                drawFrame(g2d, 38, 72);
                                if (currentPlayer == 0) {
                                    drawSoftKeys(g2d, "SELECT", "BACK");
                                }
                                // Gap between faces. With four players it is (99 - 60) / 4 = 9,
                                // putting the three slots at x 48, 77 and 106.
                                int space = (99 - (playerCount - 1) * 20) / playerCount;
                                g2d.setRgbColor(0, 0, 255);
                                g2d.fillRoundRect(38 + (space + 1) + selectedIndex * (20 + space) - 3, 86, 26, 26, 4, 4);
                                g2d.setRgbColor(0, 203, 255);
                                g2d.fillRoundRect(38 + (space + 1) + selectedIndex * (20 + space) - 2, 87, 24, 24, 4, 4);
                                int slot = 0;
                                for (int i = 0; i < MAX_PLAYERS; i++) {
                                    if (i != currentPlayer && players[i].getAnimState() != 1) {
                                        switch (players[i].type) {
                                            case 0:
                                                g2d.drawImageClipped(42, 38 + (space + 1) + slot * (20 + space), 91, 18, 17, 0, 0);
                                                break;
                                            default:
                                                // Face offset: type 1 is at -18, and any type t
                                                // above 1 is at -18 - (t - 1) × 19.
                                                g2d.drawImageClipped(42, 38 + (space + 1) + slot * (20 + space), 91, 19, 17,
                                                        -18 - (players[i].type == 1 ? 0 : (players[i].type - 1) * 19), 0);
                                                break;
                                        }
                                        String label = "";
                                        switch (i) {
                                            case 0:
                                                label = " 1P";
                                                break;
                                            case 1:
                                                label = "COM1";
                                                break;
                                            case 2:
                                                label = "COM2";
                                                break;
                                            case 3:
                                                label = "COM3";
                                                break;
                                            default:
                                                break;
                                        }
                                        font.drawStringAligned(g2d, 38 + (space + 1) + slot * (20 + space) + 10, 114, label, (byte) 1);
                                        slot++;
                                    }
                                }
                                break;
                            }
                            // Map overview. board.drawBoard draws the whole board, and the counts
                            // beside it are each active player's number of properties.
                            case 3:
                                board.drawBoard(g2d, players);
                                drawSoftKeys(g2d, "", "BACK");
                                font.drawString(g2d, 5, 54, "LAND NO :");
                                font.drawString(g2d, 5, 132, "CANDY");
                                font.drawString(g2d, 5, 132 + font.getHeight() - 2, "FACTORY :");
                                for (int i = 0; i < MAX_PLAYERS; i++) {
                                    if (players[i].getAnimState() != 1) {
                                        switch (i) {
                                            case 0:
                                                font.drawString(g2d, 25, 54 + font.getHeight() + 5 - 2, "" + players[i].propertyCount);
                                                break;
                                            case 1:
                                                font.drawString(g2d, 25, 54 + font.getHeight() * 2 + 10 - 2, "" + players[i].propertyCount);
                                                break;
                                            case 2:
                                                font.drawString(g2d, 25, 54 + font.getHeight() * 3 + 15 - 2, "" + players[i].propertyCount);
                                                break;
                                            case 3:
                                                font.drawString(g2d, 25, 54 + font.getHeight() * 4 + 20 - 2, "" + players[i].propertyCount);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            // Sell list: each owned cell's badge, number, level and price, where
                            // the price is calcValue × 180 / 100, so 50 shows as 90.
                            case 4:
                            {
                                drawPanel(g2d);
                                if (currentPlayer == 0) {
                                    drawSoftKeys(g2d, "", "BACK");
                                }
                                g2d.drawImageClipped(7, 72, 14, 30, 16, 0, 0);
                                font.drawString(g2d, 43, 39, "LAND");
                                font.drawString(g2d, 85, 39, "LV");
                                g2d.drawImageClipped(4, 116, 37, 12, 12, -58, -17);
                                g2d.setClip(0, 0, 176, 208);
                                g2d.setColor(16747146);
                                g2d.fillRect(42, 54 + selectedIndex * 8, 92, 7);
                                g2d.drawImageClipped(4, 34, 54 + 8 * selectedIndex, 5, 7, -36, -27);
                                g2d.drawImageClipped(4, 57, 180, 7, 17, 0, 0);
                                g2d.drawImageAligned(4, 111, 180, 7, 17, 0, 0, 1);
                                g2d.setClip(0, 0, 176, 208);
                                g2d.setColor(14951184);
                                g2d.fillRect(64, 180, 49, 2);
                                g2d.fillRect(64, 195, 49, 2);
                                g2d.setColor(16777215);
                                g2d.fillRect(64, 182, 49, 13);
                                font.drawString(g2d, (176 - font.measureString("Press 5")) / 2, 183, "Press 5");
                                int row = 0;
                                int owned = 0;
                                for (int i = 0; i < board.owner.length; i++) {
                                    if (board.owner[i] == players[currentPlayer].type) {
                                        if (row < 14 && owned >= scrollOffset) {
                                            // Labels hold letters starting at 'A'; subtracting 65
                                            // gives the group 0-12 and its badge colours.
                                            switch (board.labels[i] - 65) {
                                                case 0:
                                                    badgeBorderColor = 16735489;
                                                    badgeFillColor = 16760474;
                                                    break;
                                                case 1:
                                                    badgeBorderColor = 2661376;
                                                    badgeFillColor = 13107070;
                                                    break;
                                                case 2:
                                                    badgeBorderColor = 44484;
                                                    badgeFillColor = 6946785;
                                                    break;
                                                case 3:
                                                    badgeBorderColor = 52111;
                                                    badgeFillColor = 10616797;
                                                    break;
                                                case 4:
                                                    badgeBorderColor = 16122007;
                                                    badgeFillColor = 16750013;
                                                    break;
                                                case 5:
                                                    badgeBorderColor = 8499200;
                                                    badgeFillColor = 15597452;
                                                    break;
                                                case 6:
                                                    badgeBorderColor = 14028215;
                                                    badgeFillColor = 16760565;
                                                    break;
                                                case 7:
                                                    badgeBorderColor = 16759296;
                                                    badgeFillColor = 16774556;
                                                    break;
                                                case 8:
                                                    badgeBorderColor = 45870;
                                                    badgeFillColor = 10616755;
                                                    break;
                                                case 9:
                                                    badgeBorderColor = 13334272;
                                                    badgeFillColor = 16769953;
                                                    break;
                                                case 10:
                                                    badgeBorderColor = 22698;
                                                    badgeFillColor = 10613759;
                                                    break;
                                                case 11:
                                                    badgeBorderColor = 13303832;
                                                    badgeFillColor = 16758719;
                                                    break;
                                                case 12:
                                                    badgeBorderColor = 8158332;
                                                    badgeFillColor = 15132390;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            g2d.setClip(0, 0, 176, 208);
                                            g2d.setColor(badgeBorderColor);
                                            g2d.drawRect(44, 54 + 8 * row, 6, 6);
                                            g2d.setColor(badgeFillColor);
                                            g2d.fillRect(45, 55 + 8 * row, 5, 5);
                                            font.drawString(g2d, 53, 52 + 8 * row, "" + board.numbers[i]);
                                            font.drawString(g2d, 90, 52 + 8 * row, "" + board.upgradeLevels[i]);
                                            String costTxt = "" + board.calcValue(i) * 180 / 100;
                                            // The price is right-aligned at x 131, with its width
                                            // corrected for the one-pixel overlap between glyphs.
                                            font.drawString(g2d, 131 - (font.measureString(costTxt) - (costTxt.length() - 1)), 52 + 8 * row,
                                                    "" + board.calcValue(i) * 180 / 100);
                                            row++;
                                        }
                                        owned++;
                                    }
                                }
                                // The up arrow shows whenever the highlighted entry is past the
                                // first; the down arrow shows while entries remain below it.
                                if (scrollOffset + selectedIndex > 0) {
                                    g2d.drawImageAligned(4, 137, 53, 5, 3, 0, -29, 2);
                                }
                                if (selectedIndex + scrollOffset < players[currentPlayer].propertyCount - 1) {
                                    g2d.drawImageClipped(4, 137, 163, 5, 3, 0, -29);
                                }
                                break;
                            }
                            // Saved notice over the backdrop.
                            case 5:
                                drawBackground(g2d);
                                drawFrame(g2d, 38, 72);
                                font.drawString(g2d, (176 - font.measureString("SAVED")) / 2, 104 - font.getHeight() / 2, "SAVED");
                                break;
                            // Action popup beside the token: five choices, with the marks placed
                            // at iconX[actionIndex]. Entries that cannot be used are struck out.
                            case 6:
                            {
                                drawMap(g2d);
                                players[currentPlayer].draw(g2d, players[currentPlayer].posX - scrollCol * 22, players[currentPlayer].posY - scrollRow * 22);
                                int boxX = players[currentPlayer].posX - (scrollCol * 22 - dragX) - 17;
                                int boxY;
                                // The box sits above the token, moved 11 pixels higher for types 0
                                // and 1, and is moved below the token when it would come too near
                                // the top.
                                if ((boxY = players[currentPlayer].posY - (scrollRow * 22 - dragY) - 36 - (players[currentPlayer].type > 1 ? 0 : 11)) < 0) {
                                    boxY = 0;
                                }
                                // The box is pulled inside the screen edges: a negative x becomes
                                // 3, and a box running past 176 starts at 91.
                                if (boxX < 0) {
                                    boxX = 3;
                                } else if (boxX + 82 > 176) {
                                    boxX = 91;
                                }
                                if (boxY - 22 < 30) {
                                    boxY = players[currentPlayer].posY + 22 - 2;
                                }
                                g2d.drawImageClipped(4, boxX, boxY + 12, 78, 17, -9, 0);
                                int[] iconX = {9, 22, 36, 50, 63};
                                g2d.drawImageClipped(4, boxX + iconX[actionIndex], boxY - 3 + 12, 7, 5, 0, -24);
                                g2d.drawImageAligned(4, boxX + iconX[actionIndex], boxY + 15 + 12, 7, 5, 0, -24, 2);
                                g2d.setClip(0, 0, 176, 208);
                                switch (actionIndex) {
                                    case 0:
                                        font.drawString(g2d, boxX + 4, boxY + 1 - 2, "DICE");
                                        break;
                                    case 1:
                                        font.drawString(g2d, boxX + 4, boxY + 1 - 2, "TRICKY CARDS");
                                        break;
                                    case 2:
                                        font.drawString(g2d, boxX + 4, boxY + 1 - 2, "MAP");
                                        break;
                                    case 3:
                                        font.drawString(g2d, boxX + 4, boxY + 1 - 2, "SELL");
                                        break;
                                    case 4:
                                        font.drawString(g2d, boxX + 4, boxY + 1 - 2, "SAVE");
                                        break;
                                    default:
                                        break;
                                }
                                g2d.setRgbColor(255, 255, 255);
                                // strike out options that are unavailable
                                if (players[currentPlayer].cards.size() == 0 || actionPending) {
                                    for (int i = 1; i < 7; i++) {
                                        g2d.drawLine(boxX + 5 + 14, boxY + 13 + i * 2, boxX + 5 + 14 + 12, boxY + 13 + i * 2);
                                    }
                                }
                                // Strike lines over the sell icon when nothing is owned.
                                if (players[currentPlayer].propertyCount == 0) {
                                    for (int i = 1; i < 7; i++) {
                                        g2d.drawLine(boxX + 5 + 42, boxY + 13 + i * 2, boxX + 5 + 12 + 42, boxY + 13 + i * 2);
                                    }
                                }
                                drawHud(g2d);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    // Buy prompt: the cell image, its price, and the badge and number centred
                    // beneath it, with the Yes/No arrow placed by payChoice.
                    case 2:
                    {
                        drawBackground(g2d);
                        drawFrame(g2d, 38, 72);
                        g2d.drawImageClipped(7, 70, 50, 34, 18, 0, -16);
                        font.drawString(g2d, 86, 84, "BUY ?");
                        g2d.drawImageClipped(4, 82, 95, 12, 12, -58, -17);
                        font.drawString(g2d, 100, 98, "" + board.baseCost(players[currentPlayer].pathIndex));
                        g2d.setClip(52, 86, 22, 22);
                        g2d.drawImage(board.spriteId, 52, 86);
                        String numberTxt = "" + board.numbers[players[currentPlayer].pathIndex];
                        // Centres the 9-pixel badge plus the number in the 22-pixel cell image.
                        // For a two-digit number of width w, the offset is (22 - (9 + w - 1)) / 2.
                        int offset = (22 - (9 + font.measureString(numberTxt) - (numberTxt.length() - 1))) / 2;
                        switch (board.labels[players[currentPlayer].pathIndex] - 65) {
                            case 0:
                                badgeBorderColor = 16735489;
                                badgeFillColor = 16760474;
                                break;
                            case 1:
                                badgeBorderColor = 2661376;
                                badgeFillColor = 13107070;
                                break;
                            case 2:
                                badgeBorderColor = 44484;
                                badgeFillColor = 6946785;
                                break;
                            case 3:
                                badgeBorderColor = 52111;
                                badgeFillColor = 10616797;
                                break;
                            case 4:
                                badgeBorderColor = 16122007;
                                badgeFillColor = 16750013;
                                break;
                            case 5:
                                badgeBorderColor = 8499200;
                                badgeFillColor = 15597452;
                                break;
                            case 6:
                                badgeBorderColor = 14028215;
                                badgeFillColor = 16760565;
                                break;
                            case 7:
                                badgeBorderColor = 16759296;
                                badgeFillColor = 16774556;
                                break;
                            case 8:
                                badgeBorderColor = 45870;
                                badgeFillColor = 10616755;
                                break;
                            case 9:
                                badgeBorderColor = 13334272;
                                badgeFillColor = 16769953;
                                break;
                            case 10:
                                badgeBorderColor = 22698;
                                badgeFillColor = 10613759;
                                break;
                            case 11:
                                badgeBorderColor = 13303832;
                                badgeFillColor = 16758719;
                                break;
                            case 12:
                                badgeBorderColor = 8158332;
                                badgeFillColor = 15132390;
                                break;
                            default:
                                break;
                        }
                        g2d.setClip(0, 0, 176, 208);
                        g2d.setColor(badgeBorderColor);
                        g2d.drawRect(52 + offset, 115, 6, 6);
                        g2d.setColor(badgeFillColor);
                        g2d.fillRect(53 + offset, 116, 5, 5);
                        font.drawString(g2d, 52 + offset + 9, 113, numberTxt);
                        // The arrow sits at x 75 for Yes and x 104 for No.
                        g2d.drawImageClipped(4, payChoice == 0 ? 75 : 104, 115, 5, 7, -36, -27);
                        font.drawString(g2d, 82, 113, "Yes");
                        font.drawString(g2d, 111, 113, "No");
                        break;
                    }
                    // Card message: the card's own text, unless invalidCard is set, in which case
                    // the stored refusal message is shown.
                    case 3:
                        drawMap(g2d);
                        if (!invalidCard) {
                            card.setDescription(g2d, font);
                            drawMessageBox(g2d, 5, card.messageLines);
                            break;
                        }
                        drawMessageBox(g2d, 5, messageLines);
                        break;
                    // Chance-card text over the backdrop; drawMessageBox() adds the heading image
                    // in this phase.
                    case 4:
                        drawBackground(g2d);
                        card.setMessage(g2d, font);
                        drawMessageBox(g2d, 0, card.messageLines);
                        break;
                    // Walking: the token is drawn with the drag offset so it moves with the
                    // gliding map, plus +200 while bonusShown is set.
                    case 7:
                        drawMap(g2d);
                        if (players[currentPlayer].getAnimState() != 2 && Board.rectsOverlap(players[currentPlayer].posX,
                                players[currentPlayer].posY, 22, 22, scrollCol * 22, scrollRow * 22, 176, 208)) {
                            players[currentPlayer].draw(g2d, players[currentPlayer].posX - scrollCol * 22 + dragX,
                                    players[currentPlayer].posY - scrollRow * 22 + dragY);
                        }
                        if (bonusShown) {
                            font.drawString(g2d, players[currentPlayer].posX - scrollCol * 22 + dragX,
                                    players[currentPlayer].posY - scrollRow * 22 + dragY - font.getHeight(), "+200");
                        }
                        drawHud(g2d);
                        break;
                    // Rent: the floating amount, doubled under Devil luck, or 0 when the owner is
                    // detained. It rises with rentTicks.
                    case 8:
                        drawMap(g2d);
                        if (players[currentPlayer].getAnimState() != 2 && Board.rectsOverlap(players[currentPlayer].posX,
                                players[currentPlayer].posY, 22, 22, scrollCol * 22, scrollRow * 22, 176, 208)) {
                            players[currentPlayer].draw(g2d, players[currentPlayer].posX - scrollCol * 22 + dragX,
                                    players[currentPlayer].posY - scrollRow * 22 + dragY);
                        }
                        g2d.setClip(0, 0, 176, 208);
                        for (int i = 0; i < MAX_PLAYERS; i++) {
                            if (currentPlayer != i) {
                                if (players[i].type == board.owner[players[currentPlayer].pathIndex] && players[i].getAnimState() != 2) {
                                    if (players[currentPlayer].getLuck() != 4 && players[currentPlayer].getLuck() != 1) {
                                        font.drawString(g2d, players[currentPlayer].posX - scrollCol * 22,
                                                players[currentPlayer].posY - scrollRow * 22 + 3 - rentTicks,
                                                "- " + board.calcValue(players[currentPlayer].pathIndex));
                                    } else {
                                        font.drawString(g2d, players[currentPlayer].posX - scrollCol * 22,
                                                players[currentPlayer].posY - scrollRow * 22 + 3 - rentTicks,
                                                "- " + board.calcValue(players[currentPlayer].pathIndex) * 2);
                                    }
                                } else if (players[i].type == board.owner[players[currentPlayer].pathIndex] && players[i].getAnimState() == 2) {
                                    font.drawString(g2d, players[currentPlayer].posX - scrollCol * 22,
                                            players[currentPlayer].posY - scrollRow * 22 + 3 - rentTicks, "- 0");
                                }
                            }
                        }
                        break;
                    // Level-up prompt: the building image, picked by owner type (23-pixel columns)
                    // and current level (28-pixel rows).
                    case 11:
                    {
                        drawBackground(g2d);
                        drawFrame(g2d, 38, 72);
                        font.drawString(g2d, 77, 84, "Up Level");
                        g2d.drawImageClipped(4, 82, 95, 12, 12, -58, -17);
                        font.drawString(g2d, 100, 98, "" + board.levelCost(players[currentPlayer].pathIndex));
                        g2d.setClip(0, 0, 176, 208);
                        g2d.setColor(14951184);
                        g2d.fillRect(45, 84, 26, 26);
                        g2d.setColor(16777215);
                        g2d.fillRect(47, 86, 22, 22);
                        g2d.drawImageClipped(30, 46, 80, 23, 28, 0 - board.owner[players[currentPlayer].pathIndex] * 23,
                                -84 + (board.upgradeLevels[players[currentPlayer].pathIndex] == 1 ? 0
                                        : (board.upgradeLevels[players[currentPlayer].pathIndex] - 1) * 28));
                        String numberTxt = "" + board.numbers[players[currentPlayer].pathIndex];
                        int offset = (22 - (9 + font.measureString(numberTxt) - (numberTxt.length() - 1))) / 2;
                        g2d.setClip(0, 0, 176, 208);
                        g2d.setColor(badgeBorderColor);
                        g2d.drawRect(52 + offset, 115, 6, 6);
                        g2d.setColor(badgeFillColor);
                        g2d.fillRect(53 + offset, 116, 5, 5);
                        font.drawString(g2d, 52 + offset + 9, 113, numberTxt);
                        g2d.drawImageClipped(4, payChoice == 0 ? 75 : 104, 115, 5, 7, -36, -27);
                        font.drawString(g2d, 82, 113, "Yes");
                        font.drawString(g2d, 111, 113, "No");
                        break;
                    }
                    // Fairy and Devil cell notices.
                    case 12:
                    case 13:
                        if (subScreenNum == 12) {
                            messageLines = font.wrapText("Fabulous! The Fairy will bring you luck for 5 rounds.".toCharArray(), 90);
                        } else {
                            messageLines = font.wrapText("Terrible! The Devil will bring you bad luck for 5 rounds.".toCharArray(), 90);
                        }
                        drawMessageBox(g2d, 0, messageLines);
                        break;
                    // Notice box: the lines are centred vertically in the frame.
                    case 15:
                        drawFrame(g2d, 38, 72);
                        for (int i = 0; i < messageLines.length; i++) {
                            font.drawString(g2d, 45, 78 + (52 - messageLines.length * 11) / 2 + i * font.getHeight(), messageLines[i]);
                        }
                        if (currentPlayer == 0) {
                            g2d.drawImageClipped(4, 57, 145, 7, 17, 0, 0);
                            g2d.drawImageAligned(4, 111, 145, 7, 17, 0, 0, 1);
                            g2d.setClip(0, 0, 176, 208);
                            g2d.setColor(14951184);
                            g2d.fillRect(64, 145, 49, 2);
                            g2d.fillRect(64, 160, 49, 2);
                            g2d.setColor(16777215);
                            g2d.fillRect(64, 147, 49, 13);
                            font.drawString(g2d, (176 - font.measureString("Press 5")) / 2, 148, "Press 5");
                        }
                        break;
                    // Detention notice. It shows detainedRounds + 1 because advanceTurn() has
                    // already counted this turn off.
                    case 16:
                        drawFrame(g2d, 38, 72);
                        switch (players[currentPlayer].type) {
                            case 0:
                                g2d.drawImageClipped(42, 79, 81, 18, 17, 0, 0);
                                break;
                            default:
                                g2d.drawImageClipped(42, 78, 81, 19, 17,
                                        -18 - (players[currentPlayer].type == 1 ? 0 : (players[currentPlayer].type - 1) * 19), 0);
                                break;
                        }
                        font.drawStringAligned(g2d, 88, 98, "Detainment at", (byte) 1);
                        font.drawStringAligned(g2d, 88, 98 + font.getHeight() - 2, "the Candy Factory", (byte) 1);
                        font.drawStringAligned(g2d, 88, 98 + (font.getHeight() - 2) * 2,
                                "Rounds to be left: " + (players[currentPlayer].detainedRounds + 1), (byte) 1);
                        if (currentPlayer == 0) {
                            g2d.drawImageClipped(4, 57, 145, 7, 17, 0, 0);
                            g2d.drawImageAligned(4, 111, 145, 7, 17, 0, 0, 1);
                            g2d.setClip(0, 0, 176, 208);
                            g2d.setColor(14951184);
                            g2d.fillRect(64, 145, 49, 2);
                            g2d.fillRect(64, 160, 49, 2);
                            g2d.setColor(16777215);
                            g2d.fillRect(64, 147, 49, 13);
                            font.drawString(g2d, (176 - font.measureString("Press 5")) / 2, 148, "Press 5");
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Name entry: three letters 15 pixels apart, with up and down arrows over the one
            // under nameCursor.
            case SCR_NAME_ENTRY:
                g2d.drawImageClipped(2, 0, 0, 176, 55, 0, 0);
                g2d.setClip(0, 0, 176, 208);
                g2d.setColor(12910573);
                g2d.fillRect(0, 55, 176, 153);
                g2d.drawImageClipped(4, 57, 91, 10, 10, -37, -17);
                g2d.drawImageAligned(4, 105, 91, 10, 10, -37, -17, 1);
                g2d.drawImageAligned(4, 57, 112, 10, 10, -47, -17, 1);
                g2d.drawImageClipped(4, 105, 112, 10, 10, -47, -17);
                g2d.setClip(0, 0, 176, 208);
                g2d.setColor(52111);
                g2d.fillRect(67, 91, 38, 2);
                g2d.fillRect(67, 120, 38, 2);
                g2d.fillRect(57, 101, 2, 11);
                g2d.fillRect(113, 101, 2, 11);
                g2d.setColor(16777215);
                g2d.fillRect(67, 93, 38, 8);
                g2d.fillRect(59, 101, 54, 11);
                g2d.fillRect(67, 112, 38, 8);
                g2d.drawImageClipped(3, 56, 4, 63, 18, 0, -52);
                // Casting the code to char turns 65-90 into the letters A-Z.
                font.drawString(g2d, 67, 101, "" + (char) nameChar1);
                font.drawString(g2d, 82, 101, "" + (char) nameChar2);
                font.drawString(g2d, 97, 101, "" + (char) nameChar3);
                g2d.drawImageAligned(4, 68 + 15 * nameCursor, 96, 5, 3, 0, -29, 2);
                g2d.drawImageClipped(4, 68 + 15 * nameCursor, 114, 5, 3, 0, -29);
                drawSoftKeys(g2d, "CONFIRM", "");
                return;
            // Ending: the character, the falling sprites, the foreground and both ribbon copies.
            case SCR_ENDING:
                g2d.drawImageClipped(49, 0, 0, 176, 55, 0, 0);
                g2d.resetClip();
                g2d.setColor(16772563);
                g2d.fillRect(0, 55, 176, 153);
                switch (players[currentPlayer].type) {
                    case 0:
                        drawCharacter(g2d, players[currentPlayer].type, 0, 58, 63);
                        break;
                    case 1:
                        drawCharacter(g2d, players[currentPlayer].type, 0, 52, 63);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        g2d.resetClip();
                        g2d.setColor(14589020);
                        g2d.fillRect(64, 126, 63, 30);
                        drawCharacter(g2d, players[currentPlayer].type, 0, 65, 72);
                        break;
                    default:
                        break;
                }
                for (int i = 0; i < spriteType.length; i++) {
                    switch (spriteType[i]) {
                        case 0:
                            g2d.drawImageClipped(49, spriteX[i], spriteY[i], 34, 34, 0, -55);
                            break;
                        case 1:
                            g2d.drawImageClipped(49, spriteX[i], spriteY[i], 36, 37, -35, -55);
                            break;
                        case 2:
                            g2d.drawImageClipped(49, spriteX[i], spriteY[i], 33, 34, -72, -55);
                            break;
                        case 3:
                            g2d.drawImageClipped(49, spriteX[i], spriteY[i], 22, 33, -106, -55);
                            break;
                        case 4:
                            g2d.drawImageClipped(49, spriteX[i], spriteY[i], 35, 31, -129, -55);
                            break;
                        default:
                            break;
                    }
                }
                g2d.drawImageClipped(49, 0, 107, 176, 90, 0, -89);
                for (int i = 0; i < ribbonX.length; i++) {
                    GameMenu.menuFont.drawString(g2d, ribbonX[i], 190,
                            "Congrats! You have become the tycoon of Candy Land! You have millions and millions of candies! It is time to have fun and eat all the candies! See You!");
                }
                break;
            default:
                break;
        }
    }

    /**
     * The left label is drawn at the bottom left and the right label right-aligned; an empty
     * string draws nothing.
     */
    public final void drawSoftKeys(ImageSet g2d, String left, String right) {
        if (left.length() != 0) {
            font.drawString(g2d, 5, 208 - font.getHeight() - 2, left);
        }
        if (right.length() != 0) {
            font.drawString(g2d, 176 - font.measureString(right) - 5, 208 - font.getHeight() - 2, right);
        }
    }

    /**
     * Draws a framed box, centred vertically, for msg. The height is lines × (font height − 1) +
     * 16, and the width is 100 − 2·offx, widened to fit the longest line. The text is centred in
     * the box, and player 0 also gets a Press 5 button below it.
     */
    public final void drawMessageBox(ImageSet g2d, int offx, String[] msg) {
        int boxHeight = font.getHeight() * msg.length - msg.length + 16;
        int boxWidth = 100 - offx * 2;
        int widest = 0;
        for (int i = 0; i < msg.length; i++) {
            int lineWidth;
            if ((lineWidth = font.measureString(msg[i])) > widest) {
                widest = lineWidth;
            }
        }
        // widen the box symmetrically when the longest line does not fit
        if (widest > boxWidth) {
            int widening;
            // The widening is always odd, and offx moves left by half of it. For example, a
            // widening of 4 becomes 5 and moves the left edge by 2.
            if ((widening = widest - boxWidth) % 2 == 0) {
                widening++;
            }
            boxWidth += widening;
            offx -= widening / 2;
        }

        // In the chance-card phase a heading image sits above the box.
        if (subScreenNum == 4) {
            g2d.drawImageClipped(7, 43, (208 - boxHeight) / 2 - 29 - 5, 89, 29, 0, -67);
        }

        g2d.drawImageClipped(4, 30 + offx, (208 - boxHeight) / 2, 10, 10, -17, -17);
        g2d.drawImageAligned(4, 136 - offx, (208 - boxHeight) / 2, 10, 10, -17, -17, 1);
        g2d.drawImageAligned(4, 30 + offx, (208 - boxHeight) / 2 + boxHeight - 10, 10, 10, -27, -17, 1);
        g2d.drawImageClipped(4, 136 - offx, (208 - boxHeight) / 2 + boxHeight - 10, 10, 10, -27, -17);

        g2d.resetClip();
        g2d.setColor(14951184);

        // Rectangles fill the border and body between the four corner images. Every coordinate
        // shifts with offx, so the box grows in both directions.
        g2d.fillRect(40 + offx, (208 - boxHeight) / 2, 96 - offx * 2, 2);
        g2d.fillRect(40 + offx, (208 - boxHeight) / 2 + boxHeight - 2, 96 - offx * 2, 2);

        g2d.fillRect(30 + offx, (208 - boxHeight) / 2 + 10, 2, boxHeight - 20);
        g2d.fillRect(144 - offx, (208 - boxHeight) / 2 + 10, 2, boxHeight - 20);
        g2d.setColor(16762052);

        g2d.fillRect(40 + offx, (208 - boxHeight) / 2 + 2, 96 - offx * 2, 8);

        g2d.fillRect(32 + offx, (208 - boxHeight) / 2 + 10, 112 - offx * 2, boxHeight - 20);

        g2d.fillRect(40 + offx, (208 - boxHeight) / 2 + boxHeight - 10, 96 - offx * 2, 8);

        for (int i = 0; i < msg.length; i++) {
            font.drawString(g2d, 30 + offx + 8 + (boxWidth - widest) / 2, (208 - boxHeight) / 2 + 8 + i * 10, msg[i]);
        }

        if (currentPlayer == 0) {
            g2d.drawImageClipped(4, 58, (208 - boxHeight) / 2 + boxHeight + 5, 7, 17, 0, 0);
            g2d.drawImageAligned(4, 112, (208 - boxHeight) / 2 + boxHeight + 5, 7, 17, 0, 0, 1);

            g2d.setClip(0, 0, 176, 208);
            g2d.setColor(14951184);
            g2d.fillRect(65, (208 - boxHeight) / 2 + boxHeight + 5, 49, 2);
            g2d.fillRect(65, (208 - boxHeight) / 2 + boxHeight + 5 + 15, 49, 2);
            g2d.setColor(16777215);
            g2d.fillRect(65, (208 - boxHeight) / 2 + boxHeight + 5 + 2, 49, 13);

            font.drawString(g2d, (176 - font.measureString("Press 5")) / 2 + 1, (208 - boxHeight) / 2 + boxHeight + 5 + 3, "Press 5");
        }
    }

    /**
     * Tiles image 14 across the screen in 32-pixel steps, unless hideBackground is set.
     */
    public final void drawBackground(ImageSet g2d) {
        if (!hideBackground) {
            for (int i = 0; i < 176; i += 32) {
                for (int j = 0; j < 208; j += 32) {
                    g2d.drawImage(14, i, j);
                }
            }
        }
    }

    /**
     * Draws a fixed 99 x 64 framed box at x, y: four corner images, 2-pixel border strips and the
     * fill.
     */
    public final void drawFrame(ImageSet g2d, int x, int y) {
        g2d.drawImageClipped(4, x, y, 10, 10, -17, -17);
        g2d.drawImageAligned(4, x + 99 - 10, y, 10, 10, -17, -17, 1);
        g2d.drawImageAligned(4, x, y + 64 - 10, 10, 10, -27, -17, 1);
        g2d.drawImageClipped(4, x + 99 - 10, y + 64 - 10, 10, 10, -27, -17);
        g2d.setClip(0, 0, 176, 208);
        g2d.setColor(14951184);
        g2d.fillRect(x + 10, y, 79, 2);
        g2d.fillRect(x + 10, y + 62, 79, 2);
        g2d.fillRect(x, y + 10, 2, 44);
        g2d.fillRect(x + 97, y + 10, 2, 44);
        g2d.setColor(16762052);
        g2d.fillRect(x + 10, y + 2, 79, 8);
        g2d.fillRect(x + 10, y + 54, 79, 8);
        g2d.fillRect(x + 2, y + 10, 95, 44);
    }

    /**
     * Draws the tall list panel used by the card and sell lists over the backdrop: a header bar at
     * y 35-51 and a body down to y 175.
     */
    public final void drawPanel(ImageSet g2d) {
        drawBackground(g2d);
        g2d.drawImageClipped(4, 29, 35, 10, 16, -7, -18);
        g2d.drawImageAligned(4, 136, 35, 10, 16, -7, -18, 1);
        g2d.setClip(0, 0, 176, 208);
        g2d.setColor(14951184);
        g2d.fillRect(39, 35, 97, 2);
        g2d.fillRect(39, 49, 97, 2);
        g2d.setColor(16747146);
        g2d.fillRect(39, 37, 97, 12);
        g2d.setColor(14951184);
        g2d.fillRect(29, 51, 2, 114);
        g2d.fillRect(144, 51, 2, 114);
        g2d.fillRect(39, 173, 97, 2);
        g2d.setColor(16762052);
        g2d.fillRect(31, 51, 113, 114);
        g2d.fillRect(39, 165, 97, 8);
        g2d.drawImageAligned(4, 29, 165, 10, 10, -27, -17, 1);
        g2d.drawImageClipped(4, 136, 165, 10, 10, -27, -17);
    }

    /**
     * Draws the board from the world point of the scroll minus the drag, so during a walk the map
     * shifts with dragX and dragY. The clip is reset afterwards for later drawing.
     */
    public final void drawMap(ImageSet g2d) {
        board.draw(g2d, scrollCol * 22 - dragX, scrollRow * 22 - dragY);
        g2d.setClip(0, 0, 176, 208);
    }

    /**
     * Top bar with the viewed player's face, name and score, then a bottom bar describing the cell
     * under the cursor. The top bar shows in every phase but 0, and in phase 0 only while the
     * cursor sits on the viewed token.
     */
    public final void drawHud(ImageSet g2d) {
        int tokenX = players[viewedPlayer + currentPlayer].posX - scrollCol * 22;
        int tokenY = players[viewedPlayer + currentPlayer].posY - scrollRow * 22;
        if (viewX == tokenX && viewY == tokenY || subScreenNum != 0) {
            g2d.drawImageClipped(16, 2, 8, 118, 22, 0, 0 - players[viewedPlayer + currentPlayer].type * 22);
            switch (players[viewedPlayer + currentPlayer].type) {
                case 0:
                    g2d.drawImageClipped(42, 4, 11, 19, 17, 0, 0);
                    g2d.drawImageClipped(10, 27, 2, 48, 17, 0, -16);
                    break;
                default:
                    g2d.drawImageClipped(42, 4, 11, 19, 17, -18 - (players[viewedPlayer + currentPlayer].type == 1 ? 0
                            : (players[viewedPlayer + currentPlayer].type - 1) * 19), 0);
                    switch (players[viewedPlayer + currentPlayer].type) {
                        case 1:
                            g2d.drawImageClipped(10, 27, 2, 46, 17, -48, -16);
                            break;
                        case 2:
                            g2d.drawImageClipped(10, 27, 3, 35, 16, 0, 0);
                            break;
                        case 3:
                            g2d.drawImageClipped(10, 27, 3, 23, 16, -71, 0);
                            break;
                        case 4:
                            g2d.drawImageClipped(10, 27, 3, 36, 16, -35, 0);
                            break;
                        default:
                            break;
                    }
                    break;
            }
            g2d.drawImageClipped(4, 50, 16, 12, 12, -58, -17);
            font.drawString(g2d, 66, 18, "" + players[viewedPlayer + currentPlayer].score);
        }
        // describe the cell under the map cursor
        for (int i = 0; i < board.cellIds.length; i++) {
            // Cell id under the cursor: column viewX / 22 + scrollCol plus row (viewY / 22 +
            // scrollRow) × board.height. The first path cell with that id is described, and the
            // loop ends there.
            if (viewX / 22 + scrollCol + (viewY / 22 + scrollRow) * board.height == board.cellIds[i]) {
                // Movable cells are properties: badge, number, and a price that depends on
                // cellState for the current player, namely the buy price, the rent with the
                // building and one mark per countGroup, or the level-up price.
                if (board.movable[i]) {
                    drawPropertyBadge(g2d, board.labels[i] - 65, 0);
                    drawNumber(g2d, 74, 187, board.labels[i] - 65, board.numbers[i] + "");
                    g2d.drawImageClipped(4, 104, 195, 12, 12, -58, -17);
                    switch (board.cellState(players[currentPlayer].type, i)) {
                        case 2:
                            font.drawString(g2d, 118 + (31 - font.measureString("BUY")) / 2, 187, "BUY");
                            g2d.drawImageClipped(board.spriteId, 154, 186, 22, 22, 0, 0);
                            font.drawString(g2d, 118 + (31 - font.measureString("" + board.baseCost(i))) / 2, 196,
                                    "" + board.baseCost(i));
                            break;
                        case 8:
                            font.drawString(g2d, 118 + (31 - font.measureString("RENT")) / 2, 187, "RENT");
                            font.drawString(g2d, 118 + (31 - font.measureString("" + board.calcValue(i))) / 2, 196,
                                    "" + board.calcValue(i));
                            g2d.drawImageClipped(30, 153, 180, 23, 28, 0 - board.owner[i] * 23,
                                    -84 + (board.upgradeLevels[i] == 1 ? 0 : (board.upgradeLevels[i] - 1) * 28));
                            for (int k = 0; k < board.countGroup(i); k++) {
                                g2d.drawImageClipped(4, 167 - k * 8, 175, 7, 7, -17, -27);
                            }
                            break;
                        case 11:
                            font.drawString(g2d, 118 + (31 - font.measureString("LV-UP")) / 2, 187, "LV-UP");
                            font.drawString(g2d, 118 + (31 - font.measureString("" + board.levelCost(i))) / 2, 196,
                                    "" + board.levelCost(i));
                            g2d.drawImageClipped(30, 153, 180, 23, 28, 0 - board.owner[i] * 23,
                                    -84 + (board.upgradeLevels[i] == 1 ? 0 : (board.upgradeLevels[i] - 1) * 28));
                            for (int k = 0; k < board.countGroup(i); k++) {
                                g2d.drawImageClipped(4, 167 - k * 8, 175, 7, 7, -17, -27);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Other cells are looked up in board.blocks by screen position. Kinds 3, 4 and
                    // 5 get the names Community Chest, Candy Factory and Start Point.
                    for (int k = 0; k < board.blocks.length; k++) {
                        if (board.blocks[k][1] - scrollCol * 22 == viewX && board.blocks[k][2] + 5 - scrollRow * 22 == viewY) {
                            drawPropertyBadge(g2d, board.labels[i] - 65, 1);
                            switch (board.blocks[k][0]) {
                                case 3:
                                    smallFont.drawString(g2d, (83 - smallFont.measureString("Community")) / 2 + 69, 188, "Community");
                                    smallFont.drawString(g2d, (83 - smallFont.measureString("Chest")) / 2 + 69, 198, "Chest");
                                    g2d.drawImageClipped(41, 154, 186, 22, 22, -44, 0);
                                    break;
                                case 4:
                                    smallFont.drawString(g2d, (83 - smallFont.measureString("Candy Factory")) / 2 + 69, 193, "Candy Factory");
                                    g2d.drawImageClipped(32, 154, 173, 22, 35, 0, 0);
                                    break;
                                case 5:
                                    smallFont.drawString(g2d, (83 - smallFont.measureString("Start Point")) / 2 + 69, 193, "Start Point");
                                    g2d.drawImageClipped(41, 154, 186, 22, 22, 0, 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                g2d.setClip(0, 0, 176, 208);
                return;
            }
        }
    }

    /**
     * Sets the badge colours for group 0-12 (any other group keeps the previous colours) and draws
     * the bottom bar. Style 0 is for properties and shows the full 27-pixel group image; style 1
     * is for other cells, showing only the image's first 8 pixels and a wider fill.
     */
    private void drawPropertyBadge(ImageSet g2d, int group, int style) {
        switch (group) {
            case 0:
                badgeBorderColor = 16735489;
                badgeFillColor = 16760474;
                break;
            case 1:
                badgeBorderColor = 2661376;
                badgeFillColor = 13107070;
                break;
            case 2:
                badgeBorderColor = 44484;
                badgeFillColor = 6946785;
                break;
            case 3:
                badgeBorderColor = 52111;
                badgeFillColor = 10616797;
                break;
            case 4:
                badgeBorderColor = 16122007;
                badgeFillColor = 16750013;
                break;
            case 5:
                badgeBorderColor = 8499200;
                badgeFillColor = 15597452;
                break;
            case 6:
                badgeBorderColor = 14028215;
                badgeFillColor = 16760565;
                break;
            case 7:
                badgeBorderColor = 16759296;
                badgeFillColor = 16774556;
                break;
            case 8:
                badgeBorderColor = 45870;
                badgeFillColor = 10616755;
                break;
            case 9:
                badgeBorderColor = 13334272;
                badgeFillColor = 16769953;
                break;
            case 10:
                badgeBorderColor = 22698;
                badgeFillColor = 10613759;
                break;
            case 11:
                badgeBorderColor = 13303832;
                badgeFillColor = 16758719;
                break;
            case 12:
                badgeBorderColor = 8158332;
                badgeFillColor = 15132390;
                break;
            default:
                break;
        }
        if (style == 0) {
            g2d.drawImageClipped(17, 67, 184, 27, 24, 0 - group * 27, 0);
            g2d.setClip(0, 0, 176, 208);
            g2d.setColor(badgeBorderColor);
            g2d.fillRect(94, 184, 83, 2);
            g2d.setColor(badgeFillColor);
            g2d.fillRect(94, 186, 58, 22);
        } else {
            g2d.drawImageClipped(17, 67, 184, 8, 24, 0 - group * 27, 0);
            g2d.setClip(0, 0, 176, 208);
            g2d.setColor(badgeBorderColor);
            g2d.fillRect(75, 184, 102, 2);
            g2d.setColor(badgeFillColor);
            g2d.fillRect(75, 186, 77, 1);
            g2d.fillRect(74, 187, 78, 21);
        }
        g2d.setColor(badgeBorderColor);
        g2d.fillRect(152, 186, 2, 22);
        g2d.setColor(16777215);
        g2d.fillRect(154, 186, 22, 22);
    }

    /**
     * Handles one key press for the current screen and phase. On the game screen, player 0's
     * choices mirror the timed choices release() makes for rivals, and many cases act only when
     * currentPlayer is 0. In the map phases, soft key -7 leads to the pause scene (6) and -6 to
     * the menu, while 53 together with -5 selects.
     */
    public final void keyPressed(int key) {
        switch (screenNumber) {
            case SCR_STAGE_SELECT:
                // Keys are ignored while the curtain moves.
                if (transitionDir == 0) {
                    switch (key) {
                        case -7:
                            // Back: the closing curtain returns to character select.
                            setTransitionMode((byte) 2);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // A locked stage is not started, but sound is released either way.
                            if (!stageLocked[stageSelection]) {
                                board = new Board(stageSelection);
                                card = new Card();
                                screenNumber = SCR_INTRO;
                                for (int i = 0; i < runnerSpeed.length; i++) {
                                    // Runner speeds are randomInt(2) + 2 pixels per tick for the
                                    // intro race.
                                    runnerSpeed[i] = ControlledGame.randomInt(2) + 2;
                                }
                                players[0].reset(board);
                                players[1].reset(board);
                                players[2].reset(board);
                                players[3].reset(board);
                                currentPlayer = 0;
                                clampScroll(currentPlayer);
                                focusPlayer(currentPlayer);
                            }
                            SoundManager.releaseAllSounds();
                            break;
                        case -2:
                        case 56:
                            SoundManager.playSound(6, false);
                            stageSelection++;
                            if (stageSelection > 2) {
                                stageSelection = 0;
                            }
                            // Unlocking happens when browsing lands on a locked stage: stageLevel
                            // 2 unlocks stage 1, and stageLevel 3 unlocks stage 2 as well.
                            if (stageLocked[stageSelection] && data.stageLevel >= 2) {
                                stageLocked[1] = false;
                                if (data.stageLevel == 3) {
                                    stageLocked[2] = false;
                                }
                            }
                            break;
                        case -1:
                        case 50:
                            SoundManager.playSound(6, false);
                            stageSelection--;
                            if (stageSelection < 0) {
                                stageSelection = 2;
                            }
                            if (stageLocked[stageSelection] && data.stageLevel >= 2) {
                                stageLocked[1] = false;
                                if (data.stageLevel == 3) {
                                    stageLocked[2] = false;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case SCR_CHARACTER_SELECT:
                if (!creatingPlayers && transitionDir == 0) {
                    switch (key) {
                        case -7:
                            game.setScene((byte) 3);
                            break;
                        case -6:
                        case -5:
                        case 53:
                        {
                            // Player 0 takes the chosen character. Each rival draws randomly until
                            // its type differs from every type already taken, so all four types
                            // are distinct.
                            creatingPlayers = true;
                            players = new Token[4];
                            players[0] = new Token((byte) characterIndex);
                            // rivals get distinct random characters
                            int rival1;
                            while ((rival1 = ControlledGame.randomInt(5)) == characterIndex) {
                            }
                            players[1] = new Token((byte) rival1);
                            int rival2;
                            while ((rival2 = ControlledGame.randomInt(5)) == characterIndex || rival2 == players[1].type) {
                            }
                            players[2] = new Token((byte) rival2);
                            int rival3;
                            while ((rival3 = ControlledGame.randomInt(5)) == characterIndex || rival3 == players[1].type
                                    || rival3 == players[2].type) {
                            }
                            players[3] = new Token((byte) rival3);
                            playerCount = 4;
                            creatingPlayers = false;
                            // The curtain closes, and updateTransition() then opens the stage
                            // screen.
                            setTransitionMode((byte) 2);
                            break;
                        }
                        case -4:
                        case 54:
                            SoundManager.playSound(6, false);
                            if (!creatingPlayers) {
                                if (characterIndex == 4) {
                                    characterIndex = 0;
                                    break;
                                }
                                characterIndex++;
                            }
                            break;
                        case -3:
                        case 52:
                            SoundManager.playSound(6, false);
                            if (!creatingPlayers) {
                                if (characterIndex == 0) {
                                    characterIndex = 4;
                                    break;
                                }
                                characterIndex--;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case SCR_GAME:
                switch (subScreenNum) {
                    case 0:
                        if (transitionDir == 0) {
                            // A detained player 0 can use only the soft keys here.
                            if (players[0].getAnimState() != 2) {
                                switch (key) {
                                    case -5:
                                    case 53:
                                        // Key 5 opens the action popup (phase 1, actionState 6)
                                        // with the view centred on the current token.
                                        viewedPlayer = 0;
                                        clampScroll(currentPlayer);
                                        focusPlayer(currentPlayer);
                                        subScreenNum = 1;
                                        actionState = 6;
                                        break;
                                    case -4:
                                    case 54:
                                        // A press starts a new move only when the cursor is on a
                                        // cell with the key up; otherwise the latch keeps the
                                        // running move. At the right limit, x 154, the request
                                        // ends.
                                        if (viewX % 22 == 0 && keyIsUp) {
                                            moveLatch = false;
                                        }
                                        if (!moveLatch) {
                                            viewedPlayer = 0;
                                            moveRequested = true;
                                            moveLatch = true;
                                            keyIsUp = false;
                                            lastKey = key;
                                        }
                                        if (viewX < 154) {
                                            moveRequested = true;
                                            break;
                                        }
                                        moveRequested = false;
                                        break;
                                    case -3:
                                    case 52:
                                        if (viewX % 22 == 0 && keyIsUp) {
                                            moveLatch = false;
                                        }
                                        if (!moveLatch) {
                                            viewedPlayer = 0;
                                            moveRequested = true;
                                            moveLatch = true;
                                            keyIsUp = false;
                                            lastKey = key;
                                        }
                                        if (viewX > 0) {
                                            moveRequested = true;
                                            break;
                                        }
                                        moveRequested = false;
                                        break;
                                    case -2:
                                    case 56:
                                        if (viewY % 22 == 0 && keyIsUp) {
                                            moveLatch = false;
                                        }
                                        if (!moveLatch) {
                                            viewedPlayer = 0;
                                            moveRequested = true;
                                            moveLatch = true;
                                            keyIsUp = false;
                                            lastKey = key;
                                        }
                                        if (viewY < 176) {
                                            moveRequested = true;
                                            break;
                                        }
                                        moveRequested = false;
                                        break;
                                    case -1:
                                    case 50:
                                        if (viewY % 22 == 0 && keyIsUp) {
                                            moveLatch = false;
                                        }
                                        if (!moveLatch) {
                                            viewedPlayer = 0;
                                            moveRequested = true;
                                            moveLatch = true;
                                            keyIsUp = false;
                                            lastKey = key;
                                        }
                                        if (viewY > 0) {
                                            moveRequested = true;
                                            break;
                                        }
                                        moveRequested = false;
                                        break;
                                    case 49:
                                        // Key 49 cycles the HUD and the view among players still
                                        // in, starting from the one after viewedPlayer.
                                        do {
                                            viewedPlayer++;
                                            if (viewedPlayer > 3) {
                                                viewedPlayer = 0;
                                            }
                                        } while (players[viewedPlayer].getAnimState() == 1);
                                        clampScroll(viewedPlayer);
                                        focusPlayer(viewedPlayer);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The soft keys work even while player 0 is detained.
                            switch (key) {
                                case -7:
                                    SoundManager.stopAllSounds();
                                    game.setState((byte) 1);
                                    game.setScene((byte) 6);
                                    break;
                                case -6:
                                    SoundManager.stopAllSounds();
                                    game.setState((byte) 1);
                                    exitToMenu();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 1:
                        switch (actionState) {
                            // Card-list keys for player 0.
                            case 1:
                                if (currentPlayer == 0) {
                                    switch (key) {
                                        case -7:
                                            actionState = 6;
                                            selectedIndex = 0;
                                            scrollOffset = 0;
                                            hideBackground = false;
                                            break;
                                        case -6:
                                        case -5:
                                        case 53:
                                            // The first select applies the highlighted card if its
                                            // conditions hold. A refused card sets invalidCard,
                                            // and the next select only clears it.
                                            if (!invalidCard) {
                                                pendingIndex = selectedIndex + scrollOffset;
                                                switch (players[currentPlayer].cardKindAt(pendingIndex)) {
                                                    case 0:
                                                        card.applyEffect((byte) 0, this);
                                                        subScreenNum = 3;
                                                        break;
                                                    case 1:
                                                        if (players[currentPlayer].getLuck() != 1 && players[currentPlayer].getLuck() != 4) {
                                                            card.applyEffect((byte) 1, this);
                                                            subScreenNum = 3;
                                                            break;
                                                        }
                                                        invalidCard = true;
                                                        selectedIndex = currentPlayer;
                                                        messageLines = font.wrapText("Your bad luck brought by Devil is offset by Fairy`s power."
                                                                .toCharArray(), 86);
                                                        subScreenNum = 3;
                                                        break;
                                                    case 2:
                                                        actionState = 2;
                                                        break;
                                                    // CAPTURE and DEVALUATION need a cell owned by
                                                    // someone else; ASCENDANCE needs a cell owned by the
                                                    // player; LIBERATION is never played by hand.
                                                    case 3:
                                                        if (board.owner[players[currentPlayer].pathIndex] != -1
                                                                && board.owner[players[currentPlayer].pathIndex] != players[currentPlayer].type) {
                                                            card.applyEffect((byte) 3, this);
                                                            subScreenNum = 3;
                                                            break;
                                                        }
                                                        invalidCard = true;
                                                        break;
                                                    case 4:
                                                        if (board.owner[players[currentPlayer].pathIndex] != -1
                                                                && board.owner[players[currentPlayer].pathIndex] == players[currentPlayer].type) {
                                                            card.applyEffect((byte) 4, this);
                                                            subScreenNum = 3;
                                                            break;
                                                        }
                                                        invalidCard = true;
                                                        break;
                                                    case 5:
                                                        if (board.owner[players[currentPlayer].pathIndex] != players[currentPlayer].type
                                                                && board.owner[players[currentPlayer].pathIndex] != -1) {
                                                            card.applyEffect((byte) 5, this);
                                                            subScreenNum = 3;
                                                            break;
                                                        }
                                                        invalidCard = true;
                                                        break;
                                                    case 6:
                                                        card.applyEffect((byte) 6, this);
                                                        subScreenNum = 3;
                                                        break;
                                                    case 7:
                                                        invalidCard = true;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // A successful pick resets the list for next time.
                                                if (!invalidCard) {
                                                    selectedIndex = 0;
                                                    scrollOffset = 0;
                                                    hideBackground = false;
                                                }
                                                break;
                                            }
                                            invalidCard = false;
                                            break;
                                        case -2:
                                        case 56:
                                            // Player 0's window shows rows 0-7. Beyond that the
                                            // list scrolls while rows remain, and the highlight
                                            // stops at the last entry.
                                            selectedIndex++;
                                            if (selectedIndex > 7) {
                                                selectedIndex = 7;
                                                if (scrollOffset + 8 < listSize) {
                                                    scrollOffset++;
                                                }
                                            }
                                            if (selectedIndex > listSize - scrollOffset - 1) {
                                                selectedIndex--;
                                            }
                                            break;
                                        case -1:
                                        case 50:
                                            selectedIndex--;
                                            if (selectedIndex < 0) {
                                                selectedIndex = 0;
                                                if (scrollOffset > 0) {
                                                    scrollOffset--;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // Rival-picker keys. selectedIndex counts the rivals still in, from 0
                            // to playerCount - 2, and wraps at both ends.
                            case 2:
                                if (currentPlayer == 0) {
                                    switch (key) {
                                        case -7:
                                            selectedIndex = 0;
                                            actionState = 1;
                                            break;
                                        case -6:
                                        case -5:
                                        case 53:
                                            // Converts the slot into a player index by stepping
                                            // past players who are out. With all players in, slot
                                            // 1 steps to 1 and then 2, giving player 2. Starting
                                            // from 0 skips player 0 itself, which is the current
                                            // player in this branch.
                                            int slot = selectedIndex;
                                            selectedIndex = 0;
                                            for (int i = 0; i <= slot; i++) {
                                                do {
                                                    selectedIndex++;
                                                } while (players[selectedIndex].getAnimState() == 1);
                                            }
                                            switch (players[selectedIndex].getLuck()) {
                                                case 2:
                                                case 3:
                                                    invalidCard = true;
                                                    messageLines = font.wrapText("Your luck brought by Fairy is offset by Devil`s power."
                                                            .toCharArray(), 86);
                                                    break;
                                                default:
                                                    card.applyEffectOn((byte) 2, this, selectedIndex);
                                                    break;
                                            }
                                            // The card counts as played even when the target's
                                            // Fairy blocks it; phase 3 then clears that luck.
                                            actionPending = true;
                                            hideBackground = false;
                                            subScreenNum = 3;
                                            break;
                                        case -4:
                                        case 54:
                                            selectedIndex++;
                                            if (selectedIndex > playerCount - 2) {
                                                selectedIndex = 0;
                                            }
                                            break;
                                        case -3:
                                        case 52:
                                            selectedIndex--;
                                            if (selectedIndex < 0) {
                                                selectedIndex = playerCount - 2;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // Map overview: back returns to the popup.
                            case 3:
                                switch (key) {
                                    case -7:
                                        actionState = 6;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Sell-list keys: a 14-row window over the owned properties. 53 sells
                            // the highlighted property and returns to the popup.
                            case 4:
                                if (currentPlayer == 0) {
                                    switch (key) {
                                        case -7:
                                            selectedIndex = 0;
                                            scrollOffset = 0;
                                            actionState = 6;
                                            hideBackground = false;
                                            break;
                                        case -2:
                                        case 56:
                                            selectedIndex++;
                                            if (selectedIndex > 13) {
                                                selectedIndex = 13;
                                                if (scrollOffset + 14 < players[currentPlayer].propertyCount) {
                                                    scrollOffset++;
                                                }
                                            }
                                            if (selectedIndex > players[currentPlayer].propertyCount - scrollOffset - 1) {
                                                selectedIndex--;
                                            }
                                            break;
                                        case -1:
                                        case 50:
                                            selectedIndex--;
                                            if (selectedIndex < 0) {
                                                selectedIndex = 0;
                                                if (scrollOffset != 0) {
                                                    scrollOffset--;
                                                }
                                            }
                                            break;
                                        case 53:
                                            players[currentPlayer].score += board.sellProperty(players[currentPlayer], scrollOffset + selectedIndex);
                                            actionState = 6;
                                            hideBackground = false;
                                            selectedIndex = 0;
                                            scrollOffset = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // Any key closes the saved notice.
                            case 5:
                                counter = 0;
                                subScreenNum = 0;
                                break;
                            // Popup keys. Select dispatches on actionIndex and resets it to 0 for
                            // the next opening.
                            case 6:
                                switch (key) {
                                    case -7:
                                        SoundManager.stopAllSounds();
                                        game.setState((byte) 1);
                                        game.setScene((byte) 6);
                                        break;
                                    case -6:
                                        SoundManager.stopAllSounds();
                                        game.setState((byte) 1);
                                        exitToMenu();
                                        break;
                                    case -5:
                                    case 53:
                                        switch (actionIndex) {
                                            case 0:
                                                // The roll is made at once; phase 1, actionState 0
                                                // only animates it.
                                                diceA = ControlledGame.randomInt(6) + 1;
                                                diceB = ControlledGame.randomInt(6) + 1;
                                                actionState = 0;
                                                break;
                                            case 1:
                                                actionState = 1;
                                                listSize = players[currentPlayer].cardKindCount();
                                                break;
                                            case 2:
                                                actionState = 3;
                                                break;
                                            case 3:
                                                actionState = 4;
                                                break;
                                            case 4:
                                                saveGame();
                                                actionState = 5;
                                                break;
                                            default:
                                                break;
                                        }
                                        actionIndex = 0;
                                        break;
                                    case -4:
                                    case 54:
                                        // Moving right skips the card entry when no cards are held
                                        // or one was already played, and skips the sell entry when
                                        // nothing is owned; moving left does the same. Entries 0,
                                        // 2 and 4 are never skipped, so one skip per step is
                                        // enough.
                                        actionIndex++;
                                        if (actionIndex > 4) {
                                            actionIndex = 0;
                                        }
                                        if (actionIndex == 1 && (players[currentPlayer].cards.size() == 0 || actionPending)) {
                                            actionIndex++;
                                        }
                                        if (actionIndex == 3 && players[currentPlayer].propertyCount == 0) {
                                            actionIndex++;
                                        }
                                        break;
                                    case -3:
                                    case 52:
                                        actionIndex--;
                                        if (actionIndex < 0) {
                                            actionIndex = 4;
                                        }
                                        if (actionIndex == 1 && (players[currentPlayer].cards.size() == 0 || actionPending)) {
                                            actionIndex--;
                                        }
                                        if (actionIndex == 3 && players[currentPlayer].propertyCount == 0) {
                                            actionIndex--;
                                        }
                                        break;
                                    // Key 48 closes the popup and returns to the map.
                                    case 48:
                                        subScreenNum = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Buy-prompt keys for player 0. Select buys if Yes is highlighted; left and
                    // right toggle the answer, with No forced while the cell is unaffordable.
                    case 2:
                        if (currentPlayer == 0) {
                            switch (key) {
                                case -5:
                                case 53:
                                    if (payChoice == 0) {
                                        board.owner[players[currentPlayer].pathIndex] = players[currentPlayer].type;
                                        players[currentPlayer].propertyCount++;
                                        players[currentPlayer].score -= board.baseCost(players[currentPlayer].pathIndex);
                                    }
                                    subScreenNum = 14;
                                    payChoice = 0;
                                    hideBackground = false;
                                    break;
                                case -4:
                                case -3:
                                case 52:
                                case 54:
                                    if (payChoice == 0) {
                                        payChoice = 1;
                                    } else {
                                        payChoice = 0;
                                    }
                                    if (players[currentPlayer].score - board.baseCost(players[currentPlayer].pathIndex) < 0) {
                                        payChoice = 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Card-message keys. They take the same finishing steps release() takes for
                    // rivals, then player 0 returns to the map (phase 0) and a rival to phase 9.
                    case 3:
                        switch (key) {
                            case -5:
                            case 53:
                                counter = 0;
                                switch (players[currentPlayer].cardKindAt(pendingIndex)) {
                                    case 1:
                                    case 2:
                                        // For a rival's DEVIL card the target is in activeIndex;
                                        // for player 0, selectedIndex already holds it.
                                        if (currentPlayer != 0 && players[currentPlayer].cardKindAt(pendingIndex) == 2) {
                                            selectedIndex = activeIndex;
                                        }
                                        if (invalidCard) {
                                            invalidCard = false;
                                            if (players[selectedIndex].getLuck() == 4) {
                                                board.devil[1] = 1;
                                                board.refreshDevil();
                                            } else if (players[selectedIndex].getLuck() == 3) {
                                                board.fairy[1] = 1;
                                                board.refreshFairy();
                                            }
                                            players[selectedIndex].luckRounds = 0;
                                            players[selectedIndex].setLuck((byte) 0);
                                        }
                                        selectedIndex = 0;
                                        players[currentPlayer].removeCardAt(pendingIndex);
                                        if (currentPlayer == 0) {
                                            subScreenNum = 0;
                                            break;
                                        }
                                        subScreenNum = 9;
                                        break;
                                    case 6:
                                        subScreenNum = 7;
                                        players[currentPlayer].targetIndex = players[currentPlayer].pathIndex;
                                        actionPending = true;
                                        extraTurn = false;
                                        players[currentPlayer].removeCardAt(pendingIndex);
                                        break;
                                    default:
                                        if (!cardPending) {
                                            players[currentPlayer].removeCardAt(pendingIndex);
                                        }
                                        if (currentPlayer == 0) {
                                            subScreenNum = 0;
                                            break;
                                        }
                                        subScreenNum = 9;
                                        break;
                                }
                                if (cardPending) {
                                    cardPending = false;
                                    advanceTurn();
                                    break;
                                }
                                if (!actionPending) {
                                    actionPending = true;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Chance card: key 5 continues as release() does for rivals.
                    case 4:
                        if (key != 53 && key != -5) {
                            break;
                        }
                        if (card.effect != 8 && card.effect != 10) {
                            subScreenNum = 14;
                        } else {
                            textTargetX = players[currentPlayer].posX - scrollCol * 22 - 24;
                            textTargetY = players[currentPlayer].posY - scrollRow * 22;
                            subScreenNum = 10;
                        }
                        clampScroll(currentPlayer);
                        counter = 0;
                        factoryTimer = 0;
                        hideBackground = false;
                        break;
                    // Win screen, any key. Unless data.stageLevel is 3, the score is offered to
                    // the high-score table, and if it does not qualify the stage level is raised
                    // as needed and the next board starts. At stageLevel 3 the ending plays
                    // instead.
                    case 5:
                        animFrame = 0;
                        animTick = 0;
                        animIndex = 0;
                        SoundManager.releaseAllSounds();
                        if (data.stageLevel != 3) {
                            data.setScore(players[0].score);
                            if (data.qualifiesForHighScore()) {
                                screenNumber = SCR_NAME_ENTRY;
                                break;
                            }
                            if (data.stageLevel != 3) {
                                // stageLevel rises by one, and is saved, while it is below
                                // board.level + 2.
                                if (board.level + 2 > data.stageLevel) {
                                    data.stageLevel++;
                                    data.saveStageLevel();
                                }
                                startLevel(board.level, players);
                                break;
                            }
                            exitToMenu();
                            break;
                        }
                        SoundManager.playSound(7, true);
                        screenNumber = SCR_ENDING;
                        break;
                    // Bankrupt player 0: any key goes to scene 3.
                    case 6:
                        if (currentPlayer == 0) {
                            animFrame = 0;
                            animIndex = 0;
                            animTick = 0;
                            game.setScene((byte) 3);
                        }
                        break;
                    // During the walk and the rivals' decisions, only the soft keys act.
                    case 7:
                        switch (key) {
                            case -7:
                                SoundManager.stopAllSounds();
                                game.setState((byte) 1);
                                game.setScene((byte) 6);
                                break;
                            case -6:
                                SoundManager.stopAllSounds();
                                game.setState((byte) 1);
                                exitToMenu();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 9:
                        switch (key) {
                            case -7:
                                SoundManager.stopAllSounds();
                                game.setState((byte) 1);
                                game.setScene((byte) 6);
                                break;
                            case -6:
                                SoundManager.stopAllSounds();
                                game.setState((byte) 1);
                                exitToMenu();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Select skips the wait of the stopped banner once; moveRequested blocks a
                    // second press until the banner moves on.
                    case 10:
                    case 18:
                        if (currentPlayer == 0 && (key == 53 || key == -5) && moving && !moveRequested) {
                            moveTimer = 11;
                            moveRequested = true;
                        }
                        break;
                    // Level-up keys, mirroring the buy prompt with levelCost in place of baseCost.
                    case 11:
                        if (currentPlayer == 0) {
                            switch (key) {
                                case -5:
                                case 53:
                                    if (payChoice == 0) {
                                        players[currentPlayer].score -= board.levelCost(players[currentPlayer].pathIndex);
                                        board.upgradeLevels[players[currentPlayer].pathIndex]++;
                                    }
                                    subScreenNum = 14;
                                    payChoice = 0;
                                    hideBackground = false;
                                    break;
                                case -4:
                                case -3:
                                case 52:
                                case 54:
                                    if (payChoice == 0) {
                                        payChoice = 1;
                                    } else {
                                        payChoice = 0;
                                    }
                                    if (players[currentPlayer].score - board.levelCost(players[currentPlayer].pathIndex) < 0) {
                                        payChoice = 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Notices 12, 13 and 16: select ends the turn.
                    case 12:
                    case 13:
                    case 16:
                        switch (key) {
                            case -5:
                            case 53:
                                counter = 0;
                                stateTimer = 0;
                                advanceTurn();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Notice 15: select settles a blocked Fairy or Devil cell, continues to double
                    // rent, or ends the turn.
                    case 15:
                        switch (key) {
                            case -5:
                            case 53:
                                counter = 0;
                                stateTimer = 0;
                                if (invalidCard) {
                                    players[currentPlayer].luckRounds = 0;
                                    players[currentPlayer].setLuck((byte) 0);
                                    if (board.cellState(players[currentPlayer].type, players[currentPlayer].pathIndex) == 13) {
                                        board.devil[1] = 1;
                                        board.refreshDevil();
                                    } else if (board.cellState(players[currentPlayer].type, players[currentPlayer].pathIndex) == 12) {
                                        board.fairy[1] = 1;
                                        board.refreshFairy();
                                    }
                                    invalidCard = false;
                                    advanceTurn();
                                    break;
                                }
                                if (board.cellState(players[currentPlayer].type, players[currentPlayer].pathIndex) == 8) {
                                    if (rentDoubled) {
                                        subScreenNum = 8;
                                        rentDoubled = false;
                                        break;
                                    }
                                    advanceTurn();
                                    break;
                                }
                                advanceTurn();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Name entry. -6 saves the initials as a high score and continues as the win screen
            // would; left and right pick a letter, and up and down step it through A-Z with wrap.
            case SCR_NAME_ENTRY:
                switch (key) {
                    case -6:
                    {
                        data.addHighScore("" + (char) nameChar1 + (char) nameChar2 + (char) nameChar3);
                        if (data.stageLevel != 3) {
                            if (board.level + 2 > data.stageLevel) {
                                data.stageLevel++;
                                data.saveStageLevel();
                            }
                            startLevel(board.level, players);
                            break;
                        }
                        exitToMenu();
                        break;
                    }
                    case -4:
                    case 54:
                        nameCursor++;
                        if (nameCursor > 2) {
                            nameCursor = 0;
                        }
                        break;
                    case -3:
                    case 52:
                        nameCursor--;
                        if (nameCursor < 0) {
                            nameCursor = 2;
                        }
                        break;
                    case -2:
                    case 56:
                        switch (nameCursor) {
                            case 0:
                                nameChar1++;
                                if (nameChar1 > 90) {
                                    nameChar1 = 65;
                                }
                                break;
                            case 1:
                                nameChar2++;
                                if (nameChar2 > 90) {
                                    nameChar2 = 65;
                                }
                                break;
                            case 2:
                                nameChar3++;
                                if (nameChar3 > 90) {
                                    nameChar3 = 65;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case -1:
                    case 50:
                        switch (nameCursor) {
                            case 0:
                                nameChar1--;
                                if (nameChar1 < 65) {
                                    nameChar1 = 90;
                                }
                                break;
                            case 1:
                                nameChar2--;
                                if (nameChar2 < 65) {
                                    nameChar2 = 90;
                                }
                                break;
                            case 2:
                                nameChar3--;
                                if (nameChar3 < 65) {
                                    nameChar3 = 90;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Ending: any key records player 0's score and goes to name entry if it qualifies,
            // otherwise to the menu.
            case SCR_ENDING:
                animTick = 0;
                animIndex = 0;
                SoundManager.releaseAllSounds();
                data.setScore(players[0].score);
                if (data.qualifiesForHighScore()) {
                    screenNumber = SCR_NAME_ENTRY;
                    return;
                }
                exitToMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Any key release ends a held-key cursor move; release() then snaps the cursor to a cell.
     */
    public final void keyReleased(int key) {
        keyIsUp = true;
    }

    /**
     * Draws a decimal number in the group's colour row of image 18 (16-pixel rows), centred in 20
     * pixels. Because glyphs overlap by one pixel, "12" is 10 + 13 - 1 = 22 pixels wide and starts
     * at (20 - 22) / 2 = -1.
     */
    public final void drawNumber(ImageSet g2d, int x, int y, int group, String text) {
        char[] digits = text.toCharArray();
        int width = 0;
        for (int i = 0; i < digits.length; i++) {
            // digits[i] - 48 turns the characters '0'-'9' into 0-9, so text must hold only digits.
            width += digitWidths[digits[i] - 48];
        }
        // adjacent glyphs overlap by one pixel
        if (digits.length != 1) {
            width -= digits.length - 1;
        }
        int offset = (20 - width) / 2;
        g2d.setClip(0, 0, 176, 208);
        for (int i = 0; i < digits.length; i++) {
            // The source x of digit d is the sum of the widths of digits 0 to d - 1, so '3' starts
            // at 15 + 10 + 13 = 38.
            g2d.drawImageClipped(18, x + offset, y + 2, digitWidths[digits[i] - 48], 16,
                    0 - (digits[i] == '0' ? 0 : glyphOffset(digits[i] - 48 - 1)), 0 - group * 16);
            offset += digitWidths[digits[i] - 48] - 1;
        }
    }

    /**
     * Returns the summed widths of digits 0 through digit, by recursion. For example,
     * glyphOffset(2) = 13 + 10 + 15 = 38.
     */
    private int glyphOffset(int digit) {
        if (digit != 0) {
            return digitWidths[digit] + glyphOffset(digit - 1);
        }
        return digitWidths[0];
    }

    /**
     * Draws the large character of the given type, anchored by its right and bottom margins at x =
     * 176 - right - width and y = 208 - bottom - height. Pose 0 uses the idle sequence on the top
     * sheet row and pose 1 the walk sequence below it, with the frame column equal to the sequence
     * entry times the frame width. Outside the ending screen, a speech bubble is added.
     */
    private void drawCharacter(ImageSet g2d, int type, int pose, int right, int bottom) {
        switch (type) {
            case 0:
                if (pose == 0) {
                    g2d.drawImageClipped(21, 176 - right - 58, 208 - bottom - 81, 58, 81,
                            0 - idleFrames[players[currentPlayer].type][animIndex] * 58, 0);
                } else {
                    g2d.drawImageClipped(21, 176 - right - 58, 208 - bottom - 81, 58, 81,
                            0 - walkFrames[players[currentPlayer].type][animIndex] * 58, -81);
                }
                if (screenNumber != SCR_ENDING) {
                    drawSpeechBubble(g2d, 176 - right - 58, 208 - bottom - 81, pose);
                    return;
                }
                break;
            case 1:
                if (pose == 0) {
                    g2d.drawImageClipped(22, 176 - right - 65, 208 - bottom - 81, 65, 81,
                            0 - idleFrames[players[currentPlayer].type][animIndex] * 65, 0);
                } else {
                    g2d.drawImageClipped(22, 176 - right - 60, 208 - bottom - 81, 60, 81,
                            0 - walkFrames[players[currentPlayer].type][animIndex] * 60, -81);
                }
                if (screenNumber != SCR_ENDING) {
                    drawSpeechBubble(g2d, 176 - right - 60, 208 - bottom - 81, pose);
                    return;
                }
                break;
            case 2:
                if (pose == 0) {
                    g2d.drawImageClipped(23, 176 - right - 51, 208 - bottom - 60, 51, 60,
                            0 - idleFrames[players[currentPlayer].type][animIndex] * 51, 0);
                } else {
                    g2d.drawImageClipped(23, 176 - right - 53, 208 - bottom - 64, 53, 64,
                            0 - walkFrames[players[currentPlayer].type][animIndex] * 53, -60);
                }
                if (screenNumber != SCR_ENDING) {
                    drawSpeechBubble(g2d, 176 - right - 51, 208 - bottom - 63, pose);
                    return;
                }
                break;
            case 3:
                if (pose == 0) {
                    g2d.drawImageClipped(24, 176 - right - 50, 208 - bottom - 58, 50, 58,
                            0 - idleFrames[players[currentPlayer].type][animIndex] * 50, 0);
                } else {
                    g2d.drawImageClipped(24, 176 - right - 54, 208 - bottom - 54, 54, 54,
                            0 - walkFrames[players[currentPlayer].type][animIndex] * 54, -58);
                }
                if (screenNumber != SCR_ENDING) {
                    drawSpeechBubble(g2d, 176 - right - 50, 208 - bottom - 57, pose);
                    return;
                }
                break;
            case 4:
                if (pose == 0) {
                    g2d.drawImageClipped(25, 176 - right - 53, 208 - bottom - 59, 53, 59,
                            0 - idleFrames[players[currentPlayer].type][animIndex] * 53, 0);
                } else {
                    g2d.drawImageClipped(25, 176 - right - 54, 208 - bottom - 56, 54, 56,
                            0 - walkFrames[players[currentPlayer].type][animIndex] * 54, -59);
                }
                if (screenNumber != SCR_ENDING) {
                    drawSpeechBubble(g2d, 176 - right - 53, 208 - bottom - 59, pose);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Grows a thought bubble from the character. Pieces appear at animFrame 2, 4, 6 and 8, each
     * placed relative to the previous one, and above 10 the text image for the pose appears. At
     * animFrame 0 nothing is drawn.
     */
    private void drawSpeechBubble(ImageSet g2d, int x, int y, int pose) {
        if (animFrame > 0) {
            if (animFrame >= 2) {
                x -= 12;
                y += 13;
                g2d.drawImageClipped(26, x, y, 9, 10, 0, -32);
            }
            if (animFrame >= 4) {
                x -= 16;
                y -= 6;
                g2d.drawImageClipped(26, x, y, 15, 14, 0, -18);
            }
            if (animFrame >= 6) {
                x -= 15;
                y -= 18;
                g2d.drawImageClipped(26, x, y, 24, 18, 0, 0);
            }
            if (animFrame >= 8) {
                x += 2;
                y -= 60;
                g2d.drawImageClipped(26, x, y, 94, 67, -24, 0);
            }
            if (animFrame > 10) {
                if (pose == 0) {
                    g2d.drawImageClipped(27, x + 6, y + 23, 81, 21, 0, 0);
                    return;
                }
                g2d.drawImageClipped(28, x + 2, y + 23, 89, 21, 0, 0);
            }
        }
    }

    /**
     * Moves the curtain 12 pixels per step on each axis. Opening stops at 176 x 208 and, on
     * screens past the selection ones, starts the level music. Closing stops at 0 and swaps
     * screens: character select to stage select, stage select to character select, and anything
     * else (the intro) to the game map; each of these then opens again.
     */
    private void updateTransition() {
        switch (transitionDir) {
            case 1:
                openWidth += 12;
                openHeight += 12;
                if (openWidth < 176 && openHeight < 208) {
                    break;
                }
                openWidth = 176;
                openHeight = 208;
                if (screenNumber != SCR_STAGE_SELECT && screenNumber != SCR_CHARACTER_SELECT) {
                    SoundManager.releaseAllSounds();
                    SoundManager.playSound(board.level + 1, true);
                    setTransitionMode((byte) 0);
                    break;
                }
                setTransitionMode((byte) 0);
                break;
            case 2:
                openWidth -= 12;
                openHeight -= 12;
                if (openWidth > 0 && openHeight > 0) {
                    break;
                }
                openWidth = 0;
                openHeight = 0;
                if (screenNumber == SCR_CHARACTER_SELECT) {
                    screenNumber = SCR_STAGE_SELECT;
                    setTransitionMode((byte) 1);
                    break;
                }
                if (screenNumber == SCR_STAGE_SELECT) {
                    screenNumber = SCR_CHARACTER_SELECT;
                    setTransitionMode((byte) 1);
                    break;
                }
                runFrame = 0;
                screenNumber = SCR_GAME;
                subScreenNum = 0;
                setTransitionMode((byte) 1);
                break;
            default:
                break;
        }
        // The border sizes are recomputed on every call from the open size. An open width of 164
        // gives (176 - 164) / 2 = 6 pixels on each side.
        curtainLeft = (176 - openWidth) / 2;
        curtainTop = (176 - openHeight) / 2;
    }

    /**
     * Covers the four borders outside the open rectangle with 39-pixel tiles of image 12, each
     * strip clipped to its border. The tile loops start on the 39-pixel grid, so the pattern lines
     * up across the strips.
     */
    private void drawCurtain(ImageSet g2d) {
        g2d.setClip(0, 0, curtainLeft, 208);
        for (int x = 0; x < Math.max(curtainLeft, 39); x += 39) {
            for (int y = 0; y < 208; y += 39) {
                g2d.drawImage(12, x, y);
            }
        }
        g2d.setClip(176 - curtainLeft, 0, curtainLeft, 208);
        for (int x = 176 - curtainLeft - (176 - curtainLeft) % 39; x < 176; x += 39) {
            for (int y = 0; y < 208; y += 39) {
                g2d.drawImage(12, x, y);
            }
        }
        g2d.setClip(curtainLeft, 0, openWidth, curtainTop);
        for (int x = curtainLeft - curtainLeft % 39; x < 176 - curtainLeft; x += 39) {
            for (int y = 0; y < Math.max(curtainTop, 39); y += 39) {
                g2d.drawImage(12, x, y);
            }
        }
        g2d.setClip(curtainLeft, 208 - curtainTop, openWidth, curtainTop);
        for (int x = curtainLeft - curtainLeft % 39; x < 176 - curtainLeft; x += 39) {
            for (int y = 208 - curtainTop - (208 - curtainTop) % 39; y < 208; y += 39) {
                g2d.drawImage(12, x, y);
            }
        }
    }
}
