/*
 * Runs the game's menu screens as a state machine keyed by integer ids: 0 title options, 1 slot
 * pick and opponent draw, 2 sound/help/quit menu over the map, 3 chapter select, 7 purchase list
 * and 8 skill shop. setState moves along a history stack and runs per-screen setup; each frame
 * update dispatches key handling on curState, and paint draws the screen at the top of the stack.
 * Paint routines create Animations lazily, advance them and flip shared static flags once an
 * animation reports flag 4; the key handlers read those flags to decide when input counts.
 * onPointerPressed turns touches into the key codes the handlers read. setState must run before
 * the first paint, because paint indexes the stack at stackTop, which starts at -1.
 */
package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMenu {

    /**
     * Pool holder whose clearPool is called by pauseGame when the menu is dismissed.
     */
    public static ArrayPoolHolder gameCore = ArrayPoolHolder.instance;
    /**
     * State below curState on the history stack, or -1 at the bottom; back handlers return to it
     * with setState(prevState).
     */
    public static int prevState;
    public static int curState;

    // history of visited menu states
    private static int[] stateStack = new int[15];
    /**
     * Index of the top entry in stateStack; -1 means empty.
     */
    private static int stackTop = -1;
    /**
     * Main animation of the current screen; nulling it makes the next paint build a fresh one with
     * that screen's starting action.
     */
    public static Animation panel;
    /**
     * Refreshed on every setState and used by onPointerPressed to inject key presses.
     */
    public static GameCanvas canvas;

    private static Image openImage;
    private static Image closeImage;
    /**
     * Its length sets how many rows nextMenuIndex cycles through in the skill list.
     */
    private static String[] skillNames = {"踏天之境", "上善若水", "怒火中烧"};
    /**
     * One flag per skill row, indexed by skillIndex; an already bought skill is not charged again.
     */
    public static boolean[] skillBought = {false, false, false};
    private static int skillIndex;
    /**
     * Third level of the skill shop, the purchase confirmation; confirm at this level completes
     * the purchase and back returns to the detail view.
     */
    public static boolean confirmBuy;
    /**
     * Selected row in state 7; enterOpening also sets it.
     */
    public static int menuIndex;
    /**
     * Four purchase rows, in the order updateHelpMenu's switch handles them.
     */
    private static String[] shopItems = {"购买乐币", "隐藏必杀", "真元破仙", "乐币商城"};
    /**
     * Only its length is read, so chapterIndex wraps over 0..4.
     */
    private static final String[] chapterNames = {"第一", "豆儿", "第三", "第四", "第五"};
    public static boolean transitioning;
    /**
     * Four entries; only the array size is needed by nextMenuIndex to cycle mainIndex over rows
     * 0..3.
     */
    public static String[] helpItems = { null, null, "帮助", "主菜单"};
    private static byte mainIndex;
    private static boolean showSoundOnPrompt;
    private static boolean showSoundOffPrompt;
    /**
     * Tutorial animation (action 66) shown on entering the skill shop; resetSkillMenu nulls it so
     * it replays.
     */
    public static Animation overlay;
    public static boolean showTutorial;
    /**
     * Second level of the skill shop: detail view of the selected skill.
     */
    public static boolean inSkillShop;
    public static int chapterIndex;
    /**
     * True while the chapter screen's intro animation plays; updateChapterSelect ignores input
     * until paintChapterSelect clears it.
     */
    private static boolean introPending;
    /**
     * moveDown and moveUp are set by key handlers so the paint code switches a sprite to the new
     * selection once its current animation reports flag 4, then clears them.
     */
    private static boolean moveDown;
    private static boolean moveUp;
    /**
     * Tells paintLoad to restart the panel's action for the current slot once the panel reaches
     * frame 0.
     */
    private static boolean sliderPending;
    /**
     * In states 2 and 7 a splash animation plays before the list is shown; cleared when the splash
     * reports flag 4.
     */
    public static boolean showSplash;
    public static Animation splashSprite;
    public static Animation sprite2;
    public static Animation sprite3;
    public static Animation sprite4;
    public static Animation sprite5;
    public static Animation sprite6;
    public static Animation sprite7;
    /**
     * Set by paintLoad while the panel reports flag 4 and cleared otherwise; updateStage ignores
     * all input while it is false.
     */
    private static boolean animating;
    /**
     * During slot picking it mirrors stageValue; after confirming it becomes the opponent
     * highlight position, stepping from 3 until it equals pickedValue.
     */
    private static byte stageIndex;
    /**
     * Player's selected slot, 1..6 after any move; starts at 0 and is treated as 6 on confirm.
     */
    public static byte stageValue;
    /**
     * Opponent slot drawn at random on confirm, kept different from the player's slot.
     */
    public static byte pickedValue;
    /**
     * False while the player picks a slot; paintLoad sets it once the pick animation finishes,
     * switching state 1 to the opponent-highlight phase.
     */
    private static boolean hasExtraStage;
    /**
     * Slot held before the last move; sprite2 is rebuilt with action 20 + prevStage.
     */
    private static byte prevStage;
    /**
     * One-shot request to paintLoad to start a highlight animation (action slot + 7); paintLoad
     * clears it once started.
     */
    private static boolean pendingAnim;
    /**
     * Set when the opponent highlight starts, which stops updateStage from stepping stageIndex
     * further.
     */
    private static boolean highlightStarted;
    public static boolean showMessage;
    public static String messageText;
    /**
     * Back was pressed in state 1; paintLoad returns to state 0 when the panel reaches frame 0.
     */
    private static boolean exitPending;
    /**
     * Set when the opponent highlight animation ends; paintLoad then prints the panel frame and
     * leaves state 1 when it reaches 0.
     */
    private static boolean debugPrint;
    public static byte enemyType;
    public static byte playerType;
    /**
     * Indexed by slot 0..6; slots 0 and 6 start unlocked, and the others are unlocked in
     * updateStage for 10 coins.
     */
    public static boolean[] unlockFlags;
    /**
     * Unlock prompt in state 1; subStep indexes Strings.unlockTexts: 0 offer, 1 not enough coins,
     * 2 unlocked.
     */
    public static boolean subMenuOpen;
    public static int subStep;
    public static Image bgImage;
    // fight-start sprite (anim 8), drawn by GameCanvas
    public static Animation effect;
    // only ever nulled
    public static Image frontImage, sideImage;
    private static boolean introDone;
    private static byte optionIndex;
    private static boolean optionDone;
    public static boolean tutorial;
    public static boolean isSubGame;
    /**
     * Must be true for title options 2 and 3 to proceed; otherwise a locked message is shown.
     */
    public static boolean connected;
    /**
     * Set by title option 3 and cleared by options 0 to 2.
     */
    public static boolean extraMode;
    /**
     * While any of lockA to lockE is set, every touch becomes key 5 and nothing else is
     * hit-tested.
     */
    private static boolean lockA;
    private static boolean lockB;
    private static boolean subPanelOpen;
    private static boolean lockC;
    /**
     * Switches touch handling to the two rectangles of buttonRects[2], whatever the current menu.
     */
    private static boolean altLayout;
    private static boolean lockD;
    private static boolean lockE;
    public static int currentMenu;   // 0=title, 1=stage select, 2=main, 3=chapter, 7=shop, 8=skill shop
    /**
     * Groups of {x, y, width, height} rectangles in screen coordinates; onPointerPressed reads
     * group 0 (four title options), group 2 (the altLayout pair) and group 3 (two bottom-corner
     * buttons) with absolute hit tests.
     */
    private static final short[][][] buttonRects;
    /**
     * Logo tile size and tile count; -1 until paintBackground measures the loaded image.
     */
    private static byte logoHeight;
    private static byte logoWidth;
    private static byte logoTiles;
    private static Image logoLeft;
    private static Image logoRight;
    /**
     * Gradient end colours as 0xRRGGBB, interpolated per line by paintBackground.
     */
    private static int gradientTop;
    private static int gradientBottom;

    static {
        enemyType = 1;
        playerType = 6;
        // Slots 0 and 6 are free from the start.
        unlockFlags = (new boolean[] {
            true, false, false, false, false, false, true
        });
        String names[] = {
            "\u6768\u622C", "\u96F7\u6B63\u5B50", "\u9093\u5A75\u7389", "\u5B54\u5BA3", "\u59B2\u5DF1", "\u95FB\u4EF2"
        };
        String menuNames[] = {
            "\u5730\u56FE", "\u6E38\u620F\u5E2E\u52A9", "\u56DE\u4E3B\u83DC\u5355"
        };
        subPanelOpen = false;
        lockC = false;
        altLayout = false;
        lockD = false;
        lockE = false;
        buttonRects = (new short[][][] {
            {
                {
                    58, 74, 125, 33
                }, {
                    58, 124, 125, 33
                }, {
                    58, 174, 125, 33
                }, {
                    58, 224, 125, 33
                }
            }, {
                {
                    62, 185, 33, 22
                }, {
                    145, 185, 33, 22
                }
            }, {
                {
                    0, 190, 45, 24
                }, {
                    195, 190, 45, 24
                }
            }, {
                {
                    195, 290, 45, 30
                }, {
                    0, 290, 45, 30
                }
            }, {
                {
                    70, 290, 100, 30
                }
            }, {
                {
                    18, 17, 87, 26
                }, {
                    27, 58, 87, 26
                }, {
                    17, 102, 87, 26
                }, {
                    147, 171, 87, 26
                }, {
                    126, 211, 87, 26
                }, {
                    147, 252, 87, 26
                }
            }, {
                {
                    7, 71, 38, 36
                }, {
                    200, 75, 38, 36
                }
            }
        });
        // -1 marks the logo sizes as not yet measured.
        logoHeight = -1;
        logoWidth = -1;
        logoTiles = -1;
        gradientTop = 0x6685;
        gradientBottom = 0x22846;
    }

    /**
     * Called once per frame; only key handling happens here, drawing is left to paint.
     */
    public static final void update() {
        updateState(curState);
    }

    /**
     * Clears with colour 0 and clips to the 240x320 screen before drawing; after any setState the
     * top of the stack equals curState.
     */
    public static final void paint(Graphics graphics) {
        GameCanvas.drawFill(graphics, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(UiStyle.fontDefault);
        paintState(graphics, stateStack[stackTop]);
    }

    /**
     * Returning to a state already on the stack pops everything above it; a new state is pushed.
     * Example: stack [0, 1, 3] and setState(1) gives stack [0, 1], curState 1, prevState 0; then
     * setState(8) pushes to [0, 1, 8] with prevState 1. A state is never pushed twice, so depth
     * stays within the number of distinct ids used.
     */
    public static final void setState(int state) {
        canvas = CMIDlet.canvas;
        // Touch handling dispatches on currentMenu, so it is updated before the stack search.
        currentMenu = state;
        boolean found = false;
        int i = 0;
        // Searches from the bottom, so the lowest matching entry becomes the new top.
        do {
            if (i > stackTop) {
                break;
            }
            if (stateStack[i] == state) {
                found = true;
                stackTop = i;
                curState = stateStack[stackTop];
                if (stackTop > 0) {
                    prevState = stateStack[stackTop - 1];
                } else {
                    prevState = -1;
                }
                break;
            }
            i++;
        } while (true);
        // Only reached for a state not already on the stack.
        if (!found) {
            prevState = curState;
            curState = state;
            stackTop++;
            stateStack[stackTop] = curState;
        }
        // Setup runs on both paths, so revisiting a screen resets its selection and animations.
        enterState(curState);
    }

    private static void enterState(int state) {
        // Only states 0, 1, 2, 3, 7 and 8 have setup.
        switch (state) {
            default:
                break;

            case 8:
                resetSkillMenu();
                break;

            case 7:
                resetMenuIndex();
                break;

            case 3:
                enterIntro();
                break;

            case 2:
                enterOpening();
                break;

            case 1:
                enterLoad();
                break;

            case 0:
                enterTitle();
                break;
        }
    }

    /**
     * Nulling overlay makes paintSkillShop build the tutorial animation again.
     */
    private static void resetSkillMenu() {
        skillIndex = 0;
        overlay = null;
    }

    private static void resetMenuIndex() {
        menuIndex = 0;
    }

    /**
     * In the sub-game the chapter index is kept; elsewhere the list starts at chapter 0.
     * introPending blocks input until the intro animation finishes.
     */
    private static void enterIntro() {
        if (!isSubGame) {
            chapterIndex = 0;
        }
        panel = null;
        introPending = true;
        if (bgImage == null) {
            bgImage = ImageUtil.load("fengmian");
        }
    }

    /**
     * Row 1 is preselected; the sound icons are loaded only the first time.
     */
    private static void enterOpening() {
        showSplash = true;
        menuIndex = 1;
        if (openImage == null) {
            openImage = ImageUtil.load("open");
        }
        if (closeImage == null) {
            closeImage = ImageUtil.load("close");
        }
    }

    /**
     * Dispatches key handling to the screen named by state, which update passes as curState.
     */
    private static void updateState(int state) {
        switch (state) {
            default:
                break;

            case 8:
                updateSkillShop();
                break;

            case 7:
                updateHelpMenu();
                break;

            case 3:
                updateChapterSelect();
                break;

            case 2:
                updateMainMenu();
                break;

            case 1:
                updateStage();
                break;

            case 0:
                updateOptions();
                break;
        }
        // Any key press restarts scrolling text from its beginning.
        if (KeyInput.anyKeyPressed()) {
            UiLayout.scrollPos = 0;
        }
    }

    /**
     * Three levels: skill list, detail view (inSkillShop) and purchase confirmation (confirmBuy).
     * Back peels one level off; confirm goes one level deeper and at the last level attempts the
     * purchase.
     */
    private static void updateSkillShop() {
        if (!inSkillShop) {
            // Up/down only moves the list selection while the detail view is closed.
            skillIndex = GameCanvas.nextMenuIndex(skillNames, skillIndex);
        }
        if (KeyInput.isPressed(8192)) {
            // Back from the bare list returns to the previous screen; the checks after it then do
            // nothing because both flags are false.
            if (!inSkillShop && !confirmBuy) {
                setState(prevState);
            }
            if (confirmBuy) {
                confirmBuy = confirmBuy ^ true;
            } else
            if (inSkillShop) {
                inSkillShop = inSkillShop ^ true;
            }
        }
        if (KeyInput.isPressed(GameCanvas.leftkey)) {
            // Purchase costs 2 coins: with 5 coins, buying skill 1 leaves 3, saves, marks it
            // bought and sets BattleScene2.finished. The owned check sits inside the coin check,
            // so with fewer than 2 coins even an owned skill shows the insufficient-coins text.
            if (inSkillShop && confirmBuy) {
                showMessage = true;
                confirmBuy = false;
                if (BattleScene2.coins >= 2L) {
                    if (skillBought[skillIndex]) {
                        messageText = "\u60A8\u5DF2\u7ECF\u8D2D\u4E70\u8FC7\u8BE5\u6280\u80FD";
                    } else {
                        BattleScene2.coins -= 2L;
                        messageText = "\u606D\u559C\u8D2D\u4E70\u6210\u529F";
                        GameController.writeSave();
                        skillBought[skillIndex] = true;
                        switch (skillIndex) {
                            case 0:
                                GameCanvas.hero.comboLevel = Actor.maxComboLevelB;
                                break;

                            case 1:
                                BattleScene2.finished = true;
                                break;

                            case 2:
                                BattleScene2.readyFlag = true;
                                break;
                        }
                    }
                } else {
                    messageText = "\u4E50\u5E01\u4E0D\u8DB3";
                }
            } else
            if (inSkillShop) {
                confirmBuy = confirmBuy ^ true;
            } else {
                inSkillShop = inSkillShop ^ true;
            }
        }
    }

    /**
     * Back drops the splash sprite, so it is rebuilt when the menu is shown again, and switches
     * the canvas to screen 4.
     */
    private static void updateHelpMenu() {
        if (KeyInput.isPressed(8192)) {
            clearOverlay();
            GameCanvas.setScreen(4);
        }
        // Up/down runs even on the frame back was pressed.
        menuIndex = GameCanvas.nextMenuIndex(shopItems, menuIndex);
        if (KeyInput.isPressed(GameCanvas.leftkey)) {
            switch (menuIndex) {
                case 0:
                    // Row 0 always starts purchase stage 1; rows 1 and 2 start their stage only
                    // while the feature is still locked, otherwise they show a message.
                    GameController.startStage((byte) 1, GameController.requiresPurchase[1]);
                    break;

                case 1:
                    if (!GameController.unlocked[2]) {
                        GameController.startStage((byte) 2, GameController.requiresPurchase[2]);
                    } else {
                        messageText = "\u4F60\u5DF2\u7ECF\u5F00\u542F\u8FC7\u8BE5\u529F\u80FD\u4E86";
                        showMessage = true;
                    }
                    break;

                case 2:
                    if (!GameController.unlocked[3]) {
                        GameController.startStage((byte) 3, GameController.requiresPurchase[3]);
                    } else {
                        messageText = "\u4F60\u5DF2\u7ECF\u5F00\u542F\u8FC7\u8BE5\u529F\u80FD\u4E86";
                        showMessage = true;
                    }
                    break;

                case 3:
                    // Opens the skill shop in list view with its tutorial animation; enterState
                    // then resets skillIndex and overlay.
                    inSkillShop = false;
                    showTutorial = true;
                    setState(8);
                    break;
            }
        }
    }

    private static void clearOverlay() {
        splashSprite = null;
    }

    /**
     * Releases animation set 28, the set enterLoad loaded for state 1, and stops the splash flag
     * before a level starts.
     */
    private static void loadAnimation() {
        GameMenu.showSplash = false;
        AnimationLoader.unload(new int[] {
            28
        }, GameData.animations, GameData.sprites);
    }

    /**
     * Down keys (2 or 4) move forward and up keys (1 or 8) back, with wrap: from 4 down gives 0,
     * from 0 up gives 4. In the sub-game any move only shows the locked text and ends handling for
     * that frame.
     */
    private static void updateChapterSelect() {
        if (introPending) {
            return;
        }
        if (KeyInput.isPressed(2) || KeyInput.isPressed(4)) {
            if (isSubGame) {
                showMessage = true;
                messageText = Strings.chapterLockedText;
                return;
            }
            moveDown = true;
            moveUp = false;
            chapterIndex++;
            if (chapterIndex >= chapterNames.length) {
                chapterIndex = 0;
            }
        }
        if (KeyInput.isPressed(1) || KeyInput.isPressed(8)) {
            if (isSubGame) {
                showMessage = true;
                messageText = Strings.chapterLockedText;
                return;
            }
            moveUp = true;
            moveDown = false;
            chapterIndex--;
            if (chapterIndex < 0) {
                chapterIndex = chapterNames.length - 1;
            }
        }
        // Back leaves to canvas screen 2 in the sub-game, otherwise to the slot screen, state 1.
        if (KeyInput.isPressed(8192)) {
            if (isSubGame) {
                GameCanvas.setScreen(2);
            } else
            {
                setState(1);
            }
        }
        // Confirm starts the selected chapter's level and releases the state-1 animations.
        if (KeyInput.isPressed(GameCanvas.leftkey)) {
            transitioning = true;
            GameCanvas.scrollOffset = 0;
            panel = null;
            GameCanvas.changeLevel(chapterIndex);
            loadAnimation();
        }
    }

    /**
     * Handles input with a priority: sound-on prompt, sound-off prompt, quit panel, then the list
     * itself. Only the first open layer reacts, and it returns so the list does not see the same
     * press.
     */
    private static void updateMainMenu() {
        // The selection moves even while a prompt is open, because this runs before the prompt
        // checks.
        mainIndex = (byte) GameCanvas.nextMenuIndex(helpItems, mainIndex);
        if (showSoundOnPrompt) {
            // Confirm turns sound on if it was off; either way the prompt closes and keys are
            // cleared so the press is not read again.
            if (KeyInput.isPressed(GameCanvas.leftkey)) {
                if (!Settings.soundOn) {
                    Settings.soundOn = true;
                    showSoundOnPrompt = false;
                    KeyInput.clear();
                } else {
                    showSoundOnPrompt = false;
                    KeyInput.clear();
                }
            }
            if (KeyInput.isPressed(8192)) {
                showSoundOnPrompt = false;
                KeyInput.clear();
            }
            return;
        }
        if (showSoundOffPrompt) {
            if (KeyInput.isPressed(GameCanvas.leftkey)) {
                // Turning sound off also stops player 0.
                Settings.soundOn = false;
                SoundPlayer.stopPlayer(0);
                showSoundOffPrompt = false;
                KeyInput.clear();
            }
            if (KeyInput.isPressed(8192)) {
                showSoundOffPrompt = false;
                KeyInput.clear();
            }
            return;
        }
        // Quit panel: confirm resets the game, enters menu mode and shows canvas screen 2; back
        // just closes the panel.
        if (subPanelOpen) {
            if (KeyInput.isPressed(GameCanvas.leftkey)) {
                subPanelOpen = false;
                GameCanvas.resetGame();
                GameCanvas.setMenuMode(true);
                GameCanvas.setScreen(2);
            }
            if (KeyInput.isPressed(8192)) {
                subPanelOpen = false;
            }
            return;
        }
        // Back on the bare list leaves the menu via pauseGame and canvas screen 4.
        if (KeyInput.isPressed(8192)) {
            if (subPanelOpen) {
                subPanelOpen = false;
                return;
            }
            pauseGame();
            GameCanvas.setScreen(4);
            return;
        }
        if (KeyInput.isPressed(GameCanvas.leftkey)) {
            // Rows 0 and 1 open the sound prompts, row 2 shows canvas screen 9 and row 3 opens the
            // quit panel.
            switch (mainIndex) {
                case 0:
                    showSoundOnPrompt = true;
                    return;

                case 1:
                    showSoundOffPrompt = true;
                    return;

                case 2:
                    GameCanvas.setScreen(9);
                    return;

                case 3:
                    subPanelOpen = true;
                    break;
            }
        }
    }

    /**
     * First phase (hasExtraStage false): the player cycles slots and confirms, unlocking locked
     * slots for coins. Second phase: each time the panel, sprite3 and sprite5 all report flag 4,
     * the opponent highlight steps one slot until it reaches pickedValue.
     */
    private static void updateStage() {
        if (!animating) {
            return;
        }
        if (!hasExtraStage) {
            // Down wraps 6 to 7 and then to 1; the flag-2 calls and nulled sprites make paintLoad
            // rebuild them for the new slot.
            if ((KeyInput.isPressed(2) || KeyInput.isPressed(4)) && !subMenuOpen) {
                if (isSubGame) {
                    showMessage = true;
                    messageText = Strings.stageLockedText;
                    return;
                }
                sliderPending = true;
                prevStage = stageValue;
                moveDown = true;
                moveUp = false;
                stageValue++;
                panel.setFlag(2);
                sprite2.setFlag(2);
                sprite4 = null;
                sprite6 = null;
                sprite7 = null;
                if (stageValue == 7) {
                    stageValue = 1;
                }
            }
            // Up wraps 1 through 0 to 6; from the initial 0, up gives -1, which becomes 5.
            if ((KeyInput.isPressed(1) || KeyInput.isPressed(8)) && !subMenuOpen) {
                if (isSubGame) {
                    showMessage = true;
                    messageText = Strings.stageLockedText;
                    return;
                }
                sliderPending = true;
                prevStage = stageValue;
                moveDown = false;
                moveUp = true;
                stageValue--;
                panel.setFlag(2);
                sprite4 = null;
                sprite6 = null;
                sprite7 = null;
                sprite2.setFlag(2);
                if (stageValue == -1) {
                    stageValue = 5;
                }
                if (stageValue == 0) {
                    stageValue = 6;
                }
            }
            stageIndex = stageValue;
            // Back first closes an open unlock prompt; otherwise it marks an exit that paintLoad
            // completes when the panel returns to frame 0.
            if (KeyInput.isPressed(8192)) {
                if (subMenuOpen) {
                    subMenuOpen = subMenuOpen ^ true;
                    subStep = 0;
                    return;
                } else
                {
                    exitPending = true;
                    panel.setFlag(2);
                }
            }
            if (KeyInput.isPressed(GameCanvas.leftkey)) {
                // In the sub-game the player's frame is fixed to key 6 and pickedValue is taken
                // from enemyType.
                if (isSubGame) {
                    GameCanvas.selectedA = mapKeyToFrame((byte) 6);
                    pickedValue = enemyType;
                } else
                {
                    // Slot 0 is treated as slot 6 when confirming.
                    if (stageValue == 0 || stageValue == 6) {
                        stageValue = 6;
                    }
                    // After a successful unlock (subStep 2) the next confirm only closes the
                    // prompt.
                    if (subMenuOpen && subStep == 2) {
                        subMenuOpen = false;
                        subStep = 0;
                        return;
                    }
                    // Locked slot flow: first confirm opens the offer (subStep 0); next confirm
                    // either pays 10 coins, so 25 becomes 15 and the slot is saved as unlocked, or
                    // with under 10 coins moves to subStep 1, where a further confirm starts
                    // purchase stage 1.
                    if (!unlockFlags[stageValue]) {
                        if (subMenuOpen && subStep == 1) {
                            subMenuOpen = false;
                            GameController.startStage((byte) 1, GameController.requiresPurchase[1]);
                            return;
                        }
                        if (subMenuOpen) {
                            if (BattleScene2.coins < 10L) {
                                subStep = 1;
                                return;
                            }
                            BattleScene2.coins -= 10L;
                            unlockFlags[stageValue] = true;
                            GameController.writeSave();
                            subStep = 2;
                            return;
                        }
                        subMenuOpen = true;
                        subStep = 0;
                        return;
                    }
                    // pickedValue is drawn from 1..6 and rerolled so it differs from the player's
                    // slot; stageIndex is first remapped so 0 and 6 become 1, then back to 6 when
                    // the player's slot (stageValue) is 6, so it holds that slot.
                    pendingAnim = true;
                    GameCanvas.selectedA = mapKeyToFrame(stageValue);
                    pickedValue = (byte) ImageUtil.randomInt(1, 6);
                    if (stageIndex == 0 || stageIndex == 6) {
                        stageIndex = 1;
                    }
                    if (stageValue == 6) {
                        stageIndex = 6;
                    }
                    // On a clash the opponent is redrawn: player in slot 6 gets randomInt(2, 5),
                    // slot 1 gets randomInt(2, 6), and a middle slot such as 4 draws above 4 or
                    // below 4 depending on EnemyAi.withinRange of a 0..100 roll against 50.
                    if (pickedValue == stageIndex) {
                        if (stageIndex == 6) {
                            pickedValue = (byte) ImageUtil.randomInt(2, 5);
                        } else
                        if (stageIndex == 1) {
                            pickedValue = (byte) ImageUtil.randomInt(2, 6);
                        } else
                        {
                            if (EnemyAi.withinRange(ImageUtil.randomInt(0, 100), 50)) {
                                pickedValue = (byte) ImageUtil.randomInt(pickedValue + 1, 6);
                            } else
                            {
                                pickedValue = (byte) ImageUtil.randomInt(1, pickedValue - 1);
                            }
                        }
                    }
                    GameCanvas.selectedB = mapKeyToFrame(pickedValue);
                    // The opponent highlight phase starts stepping from slot 3.
                    stageIndex = 3;
                }
            }
        }
        // Stepping moves up by one and wraps 6 to 1, the same for any pickedValue other than the
        // current position. Example: pickedValue 5 goes 3, 4, 5 and then requests the highlight;
        // pickedValue 1 goes 3, 4, 5, 6, 1; pickedValue 3 matches at once.
        if (hasExtraStage && sprite3 != null && sprite3.hasFlag(4) && panel.hasFlag(4) && sprite5.hasFlag(4)) {
            panel.setFlag(2);
            sprite7 = null;
            sliderPending = true;
            sprite3.setFlag(2);
            // Once the highlight has started the position stays put.
            if (highlightStarted) {
                return;
            }
            sprite5 = null;
            if (stageIndex == pickedValue) {
                pendingAnim = true;
                panel.setFlag(2);
            } else
            {
                if (pickedValue > 3) {
                    stageIndex++;
                    if (stageIndex > 6) {
                        stageIndex = 1;
                    }
                }
                if (pickedValue < 3) {
                    stageIndex++;
                    if (stageIndex > 6) {
                        stageIndex = 1;
                    }
                }
            }
        }
    }

    /**
     * Returns state 1 to the start of slot picking with its animations rebuilt on the next paint;
     * sliderPending replays the panel opening. stageValue and pickedValue are left as they are.
     */
    public static final void reset() {
        sprite2 = null;
        sprite3 = null;
        sprite5 = null;
        sprite4 = null;
        sprite6 = null;
        sprite7 = null;
        panel = null;
        sprite3 = null;
        sprite2 = null;
        sprite4 = null;
        sprite5 = null;
        animating = true;
        exitPending = false;
        debugPrint = false;
        stageIndex = 0;
        hasExtraStage = false;
        moveUp = false;
        moveDown = false;
        sliderPending = true;
        prevStage = 0;
    }

    /**
     * Maps a slot to a frame number: slots 1..5 give 11..15, slot 6 gives 10, anything else 0.
     */
    public static final byte mapKeyToFrame(byte key) {
        int frame = 0;
        switch (key) {
            case 1:
                frame = 11;
                break;

            case 2:
                frame = 12;
                break;

            case 3:
                frame = 13;
                break;

            case 4:
                frame = 14;
                break;

            case 5:
                frame = 15;
                break;

            case 6:
                frame = 10;
                break;
        }
        return (byte) frame;
    }

    /**
     * Reads the save before building the screen, clears every selection and animation field of
     * state 1, and loads animation set 28, which sprite4 to sprite7 draw from.
     */
    private static void enterLoad() {
        GameController.readSave();
        if (bgImage == null) {
            bgImage = ImageUtil.load("fengmian");
        }
        highlightStarted = false;
        pendingAnim = false;
        panel = null;
        sprite3 = null;
        sprite2 = null;
        sprite4 = null;
        sprite5 = null;
        animating = true;
        exitPending = false;
        debugPrint = false;
        stageIndex = 0;
        stageValue = 0;
        pickedValue = 0;
        hasExtraStage = false;
        moveUp = false;
        moveDown = false;
        sliderPending = true;
        prevStage = 0;
        AnimationLoader.load("/bin/animation.bin", new int[] {
            28
        }, GameData.animations, GameData.sprites);
    }

    /**
     * introDone stays true until paintOpening's panel reports flag 4, so updateOptions ignores
     * keys during the opening animation.
     */
    private static void enterTitle() {
        GameCanvas.hasSave = SaveManager.hasSavedGame();
        if (bgImage == null) {
            bgImage = ImageUtil.load("fengmian");
        }
        if (panel != null) {
            panel = null;
        }
        introDone = true;
        optionDone = false;
        optionIndex = 0;
    }

    /**
     * Builds the panel with action 0 on first paint. Once it reports flag 4, input is enabled, the
     * option list and cursor are drawn until an option is chosen, and when the panel is at frame 0
     * the chosen option is run.
     */
    private static void paintOpening(Graphics graphics) {
        graphics.drawImage(bgImage, 0, 0, 0);
        if (panel == null) {
            panel = new Animation(UiLayout.forms[0], 120, 160, 0);
            AnimationLoader.prepare(UiLayout.sprites);
        }
        panel.draw(graphics);
        panel.update();
        panel.setFlag(8);
        if (panel.hasFlag(4)) {
            introDone = false;
            if (panel.frame == 0) {
                runMainMenuAction();
            }
            if (!optionDone) {
                paintLayer(graphics, 0);
                UiLayout.drawAnimAt(graphics, 0, 2 + optionIndex, new short[] {
                    0, 0
                });
            }
            // Delete-save confirmation raised by updateOptions for option 1 when a save exists.
            if (GameCanvas.showTwoButtons) {
                ImageUtil.drawConfirm(graphics, GameCanvas.deleteNotice, "\u786E\u5B9A", "\u53D6\u6D88", 0xd0d59b, 0);
            }
        }
    }

    /**
     * Option 0 starts level 6 with enemy type 5 and fresh round counters; option 1 starts the
     * sub-game at level 5 with enemy type 1; options 2 and 3 go to the slot screen, option 3 with
     * extraMode set. Every option replaces the win and lose arrays with fresh three-element zero
     * arrays.
     */
    private static void runMainMenuAction() {
        switch (optionIndex) {
            case 0:
                extraMode = false;
                GameCanvas.countdownDone = true;
                GameCanvas.battleRound = 0;
                isSubGame = false;
                tutorial = true;
                transitioning = true;
                enemyType = 5;
                GameCanvas.winFlags = new int[] {
                    0, 0, 0
                };
                GameCanvas.loseFlags = new int[] {
                    0, 0, 0
                };
                BattleScene2.roundCount = 0;
                BattleScene2.firstTurn = true;
                GameCanvas.changeLevel(6);
                break;

            case 1:
                extraMode = false;
                SceneManager.vars[54] = 0;
                enemyType = 1;
                GameCanvas.winFlags = new int[] {
                    0, 0, 0
                };
                GameCanvas.loseFlags = new int[] {
                    0, 0, 0
                };
                chapterIndex = 0;
                isSubGame = true;
                tutorial = false;
                transitioning = false;
                GameCanvas.scrollOffset = 0;
                GameCanvas.changeLevel(5);
                break;

            case 2:
                extraMode = false;
                GameCanvas.loseFlags = new int[] {
                    0, 0, 0
                };
                GameCanvas.winFlags = new int[] {
                    0, 0, 0
                };
                isSubGame = false;
                transitioning = true;
                setState(1);
                tutorial = false;
                clearPanel();
                break;

            case 3:
                GameCanvas.loseFlags = new int[] {
                    0, 0, 0
                };
                GameCanvas.winFlags = new int[] {
                    0, 0, 0
                };
                isSubGame = false;
                transitioning = true;
                setState(1);
                tutorial = false;
                extraMode = true;
                clearPanel();
                break;
        }
    }

    /**
     * Four options with wrap: key 2 moves from 3 to 0 and key 1 moves from 0 to 3. Back clears the
     * panel and shows canvas screen 2.
     */
    private static void updateOptions() {
        if (introDone) {
            return;
        }
        if (KeyInput.isPressed(2)) {
            if (optionIndex < 3) {
                optionIndex++;
            } else
            {
                optionIndex = 0;
            }
        }
        if (KeyInput.isPressed(1)) {
            if (optionIndex > 0) {
                optionIndex--;
            } else
            {
                optionIndex = 3;
            }
        }
        if (KeyInput.isPressed(8192)) {
            clearPanel();
            GameCanvas.setScreen(2);
        }
        // While the delete dialog is up it takes every key. Confirm deletes both record stores and
        // goes on as a confirmed choice; exceptions are ignored, so a store that does not exist
        // does not stop the rest.
        if (GameCanvas.showTwoButtons) {
            if (KeyInput.isPressed(GameCanvas.leftkey)) {
                try {
                    RecordStore.deleteRecordStore("CL_GAME_TL");
                    RecordStore.deleteRecordStore("CL_GAME_RL");
                }
                catch (Exception exception) { }
                GameCanvas.showTwoButtons = false;
                GameCanvas.scrollOffset = 0;
                introDone = optionDone = true;
                panel.setFlag(2);
            } else
            if (KeyInput.isPressed(8192)) {
                GameCanvas.showTwoButtons = false;
            }
            return;
        }
        // Option 1 with an existing save asks before deleting; options 2 and 3 need connected.
        // Otherwise the choice is locked in and the panel is flagged so paintOpening stops drawing
        // the list.
        if (KeyInput.isPressed(GameCanvas.leftkey)) {
            SaveManager.loadRecord("CONN", 1);
            if (GameCanvas.hasSave && optionIndex == 1) {
                GameCanvas.showTwoButtons = true;
                return;
            }
            if (!connected && optionIndex == 2) {
                showMessage = true;
                messageText = Strings.option2LockedText;
                return;
            }
            if (!connected && optionIndex == 3) {
                showMessage = true;
                messageText = Strings.option3LockedText;
                return;
            }
            introDone = optionDone = true;
            panel.setFlag(2);
        }
    }

    public static final void clearPanel() {
        panel = null;
    }

    /**
     * Draws every form of layout i, in index order.
     */
    public static final void paintLayer(Graphics graphics, int i) {
        for (int j = 0; j < UiLayout.layoutData[i].length; j++) {
            UiLayout.drawForm(graphics, i, j);
        }

    }

    /**
     * splashSprite must be non-null here, since release is called on it; showSplash makes the
     * splash play again the next time the menu opens.
     */
    public static final void pauseGame() {
        gameCore.clearPool();
        splashSprite.release();
        splashSprite = null;
        showSplash = true;
    }

    /**
     * Turns a touch at (i, j) into the key codes the update handlers read, or sets a selection
     * directly. Rectangles from UiLayout.getBounds are hit-tested with the layout offset added,
     * and buttonRects with raw screen coordinates.
     */
    public static final void onPointerPressed(int i, int j) {
        if (lockC || lockB || lockA || lockD || lockE) {
            canvas.keyPressed(5);
            return;
        }
        if (altLayout) {
            if (hitTest(i, j, buttonRects[2][0], true)) {
                canvas.keyPressed(21);
            } else
            if (hitTest(i, j, buttonRects[2][1], true)) {
                canvas.keyPressed(22);
            }
        } else
        {
            switch (currentMenu) {
                case 3:
                    // Chapter screen: two arrow areas send keys 1 and 2, and two button areas send
                    // 21 and 22.
                    if (hitTest(i, j, UiLayout.getBounds(3, 2), false)) {
                        canvas.keyPressed(1);
                    } else
                    if (hitTest(i, j, UiLayout.getBounds(3, 3), false)) {
                        canvas.keyPressed(2);
                    } else
                    if (hitTest(i, j, UiLayout.getBounds(3, 6), false)) {
                        canvas.keyPressed(21);
                    } else
                    if (hitTest(i, j, UiLayout.getBounds(3, 7), false)) {
                        canvas.keyPressed(22);
                    }
                    break;

                case 8:
                    // Tapping a skill row selects it only while the detail view is closed.
                    if (!inSkillShop) {
                        for (int k = 0; k < 3; k++) {
                            if (hitTest(i, j, UiLayout.getBounds(8, 2 + k), false)) {
                                skillIndex = k;
                            }
                        }

                    }
                    if (hitTest(i, j, UiLayout.getBounds(8, 5), false)) {
                        canvas.keyPressed(21);
                    }
                    if (hitTest(i, j, UiLayout.getBounds(8, 6), false)) {
                        canvas.keyPressed(22);
                    }
                    break;

                case 7:
                    // Rows 0..3 of the purchase list map onto menuIndex.
                    for (int l = 0; l < 4; l++)
                    if (hitTest(i, j, UiLayout.getBounds(7, 2 + l), false)) {
                        menuIndex = l;
                    }

                    if (hitTest(i, j, UiLayout.getBounds(7, 6), false)) {
                        canvas.keyPressed(21);
                    }
                    if (hitTest(i, j, UiLayout.getBounds(7, 7), false)) {
                        canvas.keyPressed(22);
                    }
                    break;

                case 0:
                    // With the delete dialog up only its two button regions react.
                    if (GameCanvas.showTwoButtons) {
                        if (GameCanvas.inRegion(i, j, new short[] {
                                    15, 172, 65, 212, 0
                                })) {
                            canvas.keyPressed(21);
                        } else
                        if (GameCanvas.inRegion(i, j, new short[] {
                                    175, 172, 225, 212, 0
                                })) {
                            canvas.keyPressed(22);
                        }
                    } else
                    {
                        if (hitTest(i, j, buttonRects[3][0], true)) {
                            canvas.keyPressed(22);
                            return;
                        }
                        if (hitTest(i, j, buttonRects[3][1], true)) {
                            canvas.keyPressed(21);
                            return;
                        }
                        // Tapping the selected option sends 21; tapping another one only selects
                        // it.
                        for (int option = 0; option < 4; option++) {
                            if (hitTest(i, j, buttonRects[0][option], true)) {
                                if (optionIndex == option) {
                                    canvas.keyPressed(21);
                                }
                                optionIndex = (byte) option;
                            }
                        }

                    }
                    break;

                case 2:
                    // With the quit panel open its two buttons are checked first; other touches
                    // still reach the menu rows below.
                    if (subPanelOpen) {
                        if (hitTest(i, j, UiLayout.getBounds(6, 2), false)) {
                            canvas.keyPressed(21);
                            return;
                        }
                        if (hitTest(i, j, UiLayout.getBounds(6, 3), false)) {
                            canvas.keyPressed(22);
                            return;
                        }
                    }
                    if (hitTest(i, j, UiLayout.getBounds(2, 6), false)) {
                        canvas.keyPressed(5);
                        return;
                    }
                    if (hitTest(i, j, UiLayout.getBounds(2, 7), false)) {
                        canvas.keyPressed(22);
                        return;
                    }
                    // Tapping the selected row sends 5; tapping another row only selects it.
                    for (int item = 0; item < 4; item++)
                    if (hitTest(i, j, UiLayout.getBounds(2, 2 + item), false)) {
                        if (mainIndex == item) {
                            canvas.keyPressed(5);
                            return;
                        }
                        mainIndex = (byte) item;
                    }

                    break;

                case 1:
                    if (hitTest(i, j, UiLayout.getBounds(1, 15), false)) {
                        canvas.keyPressed(1);
                        return;
                    }
                    if (hitTest(i, j, UiLayout.getBounds(1, 16), false)) {
                        canvas.keyPressed(2);
                        return;
                    }
                    if (hitTest(i, j, buttonRects[3][0], true)) {
                        canvas.keyPressed(22);
                        return;
                    }
                    if (hitTest(i, j, buttonRects[3][1], true)) {
                        canvas.keyPressed(21);
                        return;
                    }
                    break;
            }
        }
    }

    // rect is {x, y, width, height}; layout-relative points are shifted by the layout offset
    public static final boolean hitTest(int i, int j, short rect[], boolean absolute) {
        // Comparisons are strict, so edge pixels miss: rect {58, 74, 125, 33} hits x 59..182 and y
        // 75..106.
        if (!absolute) {
            i += UiLayout.offsetX;
            j += UiLayout.offsetY;
        }
        if (i > rect[0] && i < rect[0] + rect[2] && j > rect[1] && j < rect[1] + rect[3]) {
            return true;
        } else
        {
            return false;
        }
    }

    public static final void paintBackground(Graphics graphics) {
        for (int i = 20; i < 300; i++) {
            graphics.setColor(
                    (gradientTop >> 16 & 0xff) + ((gradientBottom >> 16 & 0xff) - (gradientTop >> 16 & 0xff)) * i / 320 << 16 | (
                    (gradientTop >> 8 & 0xff) + ((gradientBottom >> 8 & 0xff) - (gradientTop >> 8 & 0xff)) * i / 320) << 8 | (
                    (gradientTop & 0xff) + ((gradientBottom & 0xff) - (gradientTop & 0xff)) * i / 320));
            graphics.drawLine(0, i, 240, i);
        }

        // Logos are loaded lazily; if either load gives null the logo part is skipped.
        if (logoLeft == null) {
            logoLeft = ImageUtil.load("xlogo1");
        }
        if (logoRight == null) {
            logoRight = ImageUtil.load("xlogo2");
        }
        if (logoRight != null && logoLeft != null) {
            if (logoWidth < 0) {
                logoWidth = (byte) logoRight.getWidth();
                logoHeight = (byte) logoRight.getHeight();
                // One extra tile makes sure the row reaches past 240; a 50-pixel tile gives 240 /
                // 50 + 1 = 5 tiles.
                logoTiles = (byte) (240 / logoWidth + 1);
            }
            graphics.setColor(0);
            graphics.drawLine(0, logoHeight, 240, logoHeight);
            graphics.drawLine(0, 320 - logoHeight - 1, 240, 320 - logoHeight - 1);
            for (int j = 0; j < logoTiles; j++) {
                // Anchor 20 is TOP|LEFT and 36 is BOTTOM|LEFT, so the second copy sits on the
                // bottom edge.
                graphics.drawImage(logoRight, j * logoWidth, 0, 20);
                graphics.drawImage(logoRight, j * logoWidth, 320, 36);
            }

            graphics.drawImage(logoLeft, 0, 0, 20);
        }
    }

    /**
     * Draws the map and HUD underneath, then one of three layers: tutorial animation, skill detail
     * with its confirm message, or the skill list with its cursor.
     */
    private static void paintSkillShop(Graphics graphics) {
        GameCanvas.mapManager.paint(graphics, CameraController.x, CameraController.y);
        graphics.setClip(0, 0, 240, 320);
        GameCanvas.drawHudBars(graphics);
        graphics.setClip(0, 0, 240, 320);
        if (showTutorial) {
            if (overlay == null) {
                overlay = new Animation(UiLayout.forms[0], 120, 160, 66);
            }
            overlay.setFlag(8);
            overlay.draw(graphics);
            overlay.update();
            // The tutorial plays once per visit; resetSkillMenu nulls overlay so it repeats the
            // next time.
            if (overlay.hasFlag(4)) {
                showTutorial = false;
            }
        } else
        if (inSkillShop) {
            paintLayer(graphics, 9);
            UiLayout.drawScrollText(graphics, Strings.skillTexts[skillIndex], 9, 2, 17, 0xfff600, -1, 2);
            if (confirmBuy) {
                ImageUtil.drawMessage(graphics, "\u786E\u5B9A\u8D2D\u4E70\uFF1F", TextRenderer.outlineEnabled);
            }
        } else
        {
            paintLayer(graphics, 8);
            UiLayout.drawAnimAt(graphics, 8, 2 + skillIndex, new short[] {
                0, 0
            });
        }
    }

    /**
     * Plays the splash (action 60) before showing layout 7 with a cursor on the selected purchase
     * row.
     */
    private static void paintHelp(Graphics graphics) {
        GameCanvas.mapManager.paint(graphics, CameraController.x, CameraController.y);
        graphics.setClip(0, 0, 240, 320);
        GameCanvas.drawHudBars(graphics);
        graphics.setClip(0, 0, 240, 320);
        if (showSplash) {
            if (splashSprite == null) {
                splashSprite = new Animation(UiLayout.forms[0], 120, 160, 60);
            }
            AnimationLoader.prepare(UiLayout.sprites);
            splashSprite.draw(graphics);
            splashSprite.update();
            splashSprite.setFlag(8);
            if (splashSprite.hasFlag(4)) {
                showSplash = false;
            }
        } else
        {
            paintLayer(graphics, 7);
            UiLayout.drawAnimAt(graphics, 7, 2 + menuIndex, new short[] {
                0, 0
            });
        }
    }

    /**
     * Plays intro action 42 first; when it reports flag 4 the panel switches to 43 + chapter
     * (chapter 2 gives 45), and again after each move.
     */
    private static void paintChapterSelect(Graphics graphics) {
        // The chapter is read once, so one frame's drawing uses a single value even if a handler
        // changes it.
        int i = chapterIndex;
        graphics.drawImage(bgImage, 0, 0, 0);
        if (!introPending) {
            paintLayer(graphics, 3);
        }
        if (panel == null && introPending) {
            panel = new Animation(UiLayout.forms[0], 120, 160, 42);
            AnimationLoader.prepare(UiLayout.sprites);
        }
        if (introPending) {
            panel.draw(graphics);
            panel.update();
        } else
        {
            UiLayout.drawSprite(graphics, panel, 3, 4, true);
            UiLayout.drawScrollText(graphics, Strings.chapterTexts[i], 3, 5, 17, 0xfff600, -1, 5);
        }
        if (panel.hasFlag(4)) {
            if (introPending) {
                panel.setAction(43 + i);
                introPending = false;
            }
            if (moveUp || moveDown) {
                panel.setAction(43 + i);
                moveUp = false;
                moveDown = false;
            }
        }
    }

    /**
     * Plays splash action 39, then layout 2 with an overlay layer for an open prompt or the quit
     * panel; with none open, draws the sound-state icon and the row cursor.
     */
    private static void paintMainMenu(Graphics graphics) {
        GameCanvas.mapManager.paint(graphics, CameraController.x, CameraController.y);
        graphics.setClip(0, 0, 240, 320);
        GameCanvas.drawHudBars(graphics);
        graphics.setClip(0, 0, 240, 320);
        if (showSplash) {
            if (splashSprite == null) {
                splashSprite = new Animation(UiLayout.forms[0], 120, 160, 39);
            }
            AnimationLoader.prepare(UiLayout.sprites);
            splashSprite.draw(graphics);
            splashSprite.update();
            splashSprite.setFlag(8);
            if (splashSprite.hasFlag(4)) {
                showSplash = false;
            }
        } else
        {
            paintLayer(graphics, 2);
            if (showSoundOnPrompt) {
                paintLayer(graphics, 4);
            } else
            if (showSoundOffPrompt) {
                paintLayer(graphics, 5);
            } else
            if (subPanelOpen) {
                paintLayer(graphics, 6);
            } else
            {
                if (Settings.soundOn) {
                    UiLayout.drawImageAt(graphics, openImage, 2, 2);
                } else
                {
                    UiLayout.drawImageAt(graphics, closeImage, 2, 3);
                }
                UiLayout.drawAnimAt(graphics, 2, 2 + mainIndex, new short[] {
                    0, 0
                });
            }
        }
    }

    private static void paintState(Graphics graphics, int state) {
        switch (state) {
            default:
                break;

            case 8:
                paintSkillShop(graphics);
                break;

            case 7:
                paintHelp(graphics);
                break;

            case 3:
                paintChapterSelect(graphics);
                break;

            case 2:
                paintMainMenu(graphics);
                break;

            case 1:
                paintLoad(graphics);
                break;

            case 0:
                paintOpening(graphics);
                break;
        }
    }

    /**
     * Builds missing sprites from the current slot values, plays the panel, and runs both phases
     * of state 1: slot picking with the pick animation, then the opponent highlight, ending in a
     * return to state 0, a sub-game level or the chapter screen.
     */
    private static void paintLoad(Graphics graphics) {
        int i = stageValue;
        graphics.drawImage(bgImage, 0, 0, 0);
        if (panel == null) {
            // panel action 13 + stageIndex, sprite2 20 + prevStage, and sprite4..7 come from set
            // 28 with the slot, 14 + slot or slot as their action.
            panel = new Animation(UiLayout.forms[0], 120, 160, 13 + stageIndex);
        }
        if (panel.action != 13) {
            paintLayer(graphics, 1);
        }
        if (sprite2 == null) {
            sprite2 = new Animation(UiLayout.forms[0], 120, 160, 20 + prevStage);
        }
        if (sprite4 == null) {
            sprite4 = new Animation(GameData.animations[28], 120, 160, i);
        }
        if (sprite6 == null) {
            sprite6 = new Animation(GameData.animations[28], 120, 160, 14 + stageIndex);
        }
        if (sprite3 == null && hasExtraStage) {
            sprite3 = new Animation(UiLayout.forms[0], 120, 160, 20 + stageIndex);
        }
        if (sprite5 == null) {
            sprite5 = new Animation(GameData.animations[28], 120, 160, stageIndex);
        }
        if (sprite7 == null) {
            sprite7 = new Animation(GameData.animations[28], 120, 160, 14 + stageIndex);
        }
        AnimationLoader.prepare(UiLayout.sprites);
        panel.draw(graphics);
        panel.update();
        panel.setFlag(8);
        if (panel.hasFlag(4)) {
            animating = true;
            // At slot 0 the panel jumps to action 19 at frame 4 instead of replaying from the
            // start.
            if (stageIndex == 0 && sliderPending) {
                sliderPending = false;
                panel.setAction(13 + stageIndex + 6);
                panel.frame = 4;
            }
            // After the opponent highlight ends, the screen waits for panel frame 0 and then
            // leaves: the sub-game goes to level 5, otherwise the chapter screen.
            if (debugPrint) {
                System.out.println(panel.frame);
                if (panel.frame == 0) {
                    reset();
                    if (isSubGame) {
                        transitioning = false;
                        GameCanvas.changeLevel(5);
                    } else
                    {
                        setState(3);
                    }
                    return;
                }
            }
            // After a move the panel restarts the action for the new slot once it is back at frame
            // 0.
            if (sliderPending && panel.frame == 0) {
                panel.clearFlag(2);
                panel.setAction(13 + stageIndex);
                sliderPending = false;
            }
        }
        // Avatar image and coin count sit at the bottom edge; the text is raised 3 more pixels
        // when outlining is off.
        graphics.drawImage(GameCanvas.avatarImage, 110, 320 - GameCanvas.avatarImage.getHeight() - 1, 0);
        if (TextRenderer.outlineEnabled) {
            TextRenderer.drawString(graphics, "" + BattleScene2.coins, 135, 320 - GameCanvas.avatarImage.getHeight() - 1, 0, 0xff0000);
        } else
        {
            TextRenderer.drawString(graphics, "" + BattleScene2.coins, 135, 320 - GameCanvas.avatarImage.getHeight() - 4, 0, 0xff0000);
        }
        // Opponent phase: stageValue was incremented on entry, so action 20 + i - 1 shows the
        // player's own slot, frozen at frame 4.
        if (hasExtraStage) {
            sprite2.setAction(20 + i - 1);
            sprite2.frame = 4;
            sprite2.draw(graphics);
            AnimationLoader.prepare(GameData.sprites);
            UiLayout.drawSprite(graphics, sprite4, 1, 11, false);
            UiLayout.drawSprite(graphics, sprite6, 1, 13, false);
            // Starts the highlight (action slot + 7) once; highlightStarted stops updateStage from
            // stepping further.
            if (pendingAnim) {
                sprite5 = new Animation(GameData.animations[28], 120, 160, stageIndex + 7);
                sprite5.setFlag(8);
                pendingAnim = false;
                highlightStarted = true;
            }
            // When a highlight action (above 6) ends, the idle action returns and the leave
            // sequence is armed.
            if (sprite5.action > 6 && sprite5.hasFlag(4)) {
                debugPrint = true;
                sprite5 = new Animation(GameData.animations[28], 120, 160, stageIndex);
                sprite5.clearFlag(8);
            }
            sprite3.facing = -1;
            UiLayout.drawSprite(graphics, sprite3, 1, 10, true);
            AnimationLoader.prepare(GameData.sprites);
            sprite5.facing = -1;
            if (panel.hasFlag(4) && panel.frame == 4) {
                UiLayout.drawSprite(graphics, sprite5, 1, 12, false);
                UiLayout.drawSprite(graphics, sprite7, 1, 14, false);
            }
            // sprite3 moves to the new highlight position when it comes back to frame 0.
            if (sprite3.hasFlag(4) && sprite3.frame == 0) {
                sprite3.clearFlag(2);
                sprite3.setAction(20 + stageIndex);
            }
        } else
        {
            UiLayout.drawSprite(graphics, sprite2, 1, 9, true);
            if (sprite2.hasFlag(4) && (moveUp || moveDown) && sprite2.frame == 0) {
                sprite2.clearFlag(2);
                sprite2.setAction(20 + stageValue);
                moveDown = false;
                moveUp = false;
            }
        }
        if (panel.hasFlag(4)) {
            animating = true;
            if (exitPending && panel.frame == 0) {
                reset();
                setState(0);
                return;
            }
            if (!exitPending) {
                // Confirming a slot plays its pick animation (action i + 7) with canvas input
                // locked.
                if (pendingAnim) {
                    sprite4 = new Animation(GameData.animations[28], 120, 160, i + 7);
                    GameCanvas.inputLocked = true;
                    pendingAnim = false;
                    sprite4.setFlag(8);
                }
                // When the pick animation ends: input unlocked, idle action restored, and panel,
                // sprite3 and sprite5 nulled so the next paint builds the opponent phase from slot
                // 3.
                if (sprite4.action > 6 && sprite4.hasFlag(4)) {
                    GameCanvas.inputLocked = false;
                    // a key released while locked was never let go
                    KeyInput.clear();
                    sprite4.setAction(i);
                    sprite4.clearFlag(8);
                    panel = null;
                    sprite3 = null;
                    sprite5 = null;
                    stageIndex = 3;
                    stageValue++;
                    hasExtraStage = true;
                }
                if (panel != null && panel.hasFlag(4) && panel.frame == 4) {
                    UiLayout.drawAnimAt(graphics, 1, 2 + stageIndex, new short[] {
                                0, 0
                            });
                    AnimationLoader.prepare(GameData.sprites);
                    UiLayout.drawSprite(graphics, sprite4, 1, 11, false);
                    UiLayout.drawSprite(graphics, sprite6, 1, 13, false);
                }
                // At slot 0 the cursor and sprite4 are drawn without waiting for panel frame 4.
                if (stageIndex == 0) {
                    UiLayout.drawAnimAt(graphics, 1, 2 + stageIndex, new short[] {
                                0, 0
                            });
                    AnimationLoader.prepare(GameData.sprites);
                    UiLayout.drawSprite(graphics, sprite4, 1, 11, false);
                }
                if (subMenuOpen) {
                    ImageUtil.drawMessage(graphics, Strings.unlockTexts[subStep], TextRenderer.outlineEnabled);
                }
            }
        } else
        {
            // Keys are ignored until the panel reports flag 4 again.
            animating = false;
        }
    }
}
