/*
 * Runs the whole game on one full-screen canvas. A background thread calls repaint about every 70
 * ms, and paint runs one update method and one draw method for the current screenState. setScreen
 * is where every screen change happens: it runs the exit hook of the old state, then the entry
 * hook of the new one, and records lastScreenState so help, about and settings can return to where
 * they were opened. During play, actors sit in a fixed pool of 60 shells linked into an active
 * list and a free list; they are activated by camera-view grid masks, run by updateActorsAll and
 * drawn in layer order. Levels load on a second thread that steps advanceLoad up to 100 while the
 * loading screen animates. Most state is static and shared with GameMenu, SceneManager, UiPanel
 * and KeyInput.
 */
package unnamed;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Holds 0x5000, the union of the 0x4000 and 0x1000 key masks that other checks also test on
   * their own; it serves as the confirm or left soft key in menus.
   */
  public static final int leftkey = 20480;

  public static BattleScene2 hero;
  public static EnemyAi enemy;
  public static int screenState;
  public static int lastScreenState;
  public static Graphics graphics;
  public static boolean isLoaded = false;
  public static int frameCounter;
  public static ImageRegionDrawer configLoader = ImageRegionDrawer.getInstance();
  public static GameData gameData = GameData.getInstance();
  public static MapRenderer mapManager;
  public static GameCanvas instance;
  public static MenuScreen menuScreen;
  /**
   * Shared by unrelated screens. The menu resets it, the loading screen uses it as a pixel scroll
   * for intro text, drawWorld uses it as the remaining milliseconds while showTimer is set, and a
   * paused touch increments it.
   */
  public static int scrollOffset = 0;
  public static boolean showTimer = false;
  public static boolean timerPaused = false;
  public static boolean soundEnabled = false;
  public static boolean playing;
  public static Image currentLogo;
  public static Image logoImage1;
  public static Image logoImage2;
  public static Image logoImage3;
  public static Animation introSprite;
  public static Image characterImage = null;
  public static Image cloudImage = null;
  /**
   * Set to 1 when the menu cursor moves. updateMenu then ignores input until drawMenuCursor resets
   * it, so the cursor moves at most once per drawn frame and the strip row is skipped for that
   * frame.
   */
  private static int cursorMoved = 0;
  public static boolean hasSave = false;
  private static boolean showBottomButtons = false;
  public static int selectedA;
  public static int selectedB;
  private static boolean introTouchPending;
  private static int frameTick = 0;
  private static boolean introDone;
  /**
   * Indexes match the cases in handleMenuInput. Null slots are skipped by nextMenuIndex, so cursor
   * movement only lands on 0, 1, 6, 7 and 8.
   */
  public static String[] menuItems = { "开始游戏", "继续游戏", null, null, null, null, "帮助", "关于", "退出", null,
      null };
  public static int menuIndex;
  public static boolean showNoSaveMessage;
  public static boolean showTwoButtons;
  public static String deleteNotice = "新游戏将删除存档!";
  public static boolean confirmDelete;
  public static boolean confirmDeleteRecords;
  private static boolean exitRequested;
  private static int wonderPage;
  private static Image[] wonderImages = new Image[2];
  public static int wonderY;
  public static int wonderScroll;
  private static int loadStep;
  private static int loadProgress;
  /**
   * Camera glide speed in 8.8 fixed point: 1280 is 5 pixels per frame.
   */
  public static int cameraZoom = 1280;
  public static int cameraDx;
  public static int cameraDy;
  public static int targetX;
  public static int targetY;
  public static int cameraX;
  public static int cameraY;
  public static int cameraSteps;
  /**
   * Tells exitScene how to finish a load: 0 enters a fresh scene, 1 also restores the saved hero,
   * 2 is a return from startBattle.
   */
  public static byte sceneRequest;
  private static int introState = 0;
  public static boolean transitioning = false;
  private static Image[] loadingImages;
  private static Image[] teachImages;
  private static int cgY = 20;
  private static int textTop = 140;
  private static int textHeight = 130;
  public static String[] dialogLines;
  private static int dialogPages;
  public static int dialogPage = 0;
  private static Image dieImage = null;
  public static int selectionRow = 5;
  public static Image needSoundImage;
  public static Image yesImage;
  public static Image noImage;
  public static Image yingziImage = null;
  public static int battleRound = 0;
  public static boolean battleEnded;
  public static int[] itemPrices = new int[] { 5, 6, 4, 3, 5, 8, 2, 8, 0, 6, 7, 4, 9 };
  public static boolean showMap = false;
  public static short dialogMode;
  public static short talkIndex;
  public static short facing;
  public static short talkSpeaker;
  public static short talkId;
  public static Actor talkActor;
  private static String talkText;
  private static short[] talkSigns;
  private static int talkColor;
  private static int lastColor;
  private static int textStart;
  private static int textEnd;
  private static int[] textBox;
  public static int[] choiceBox;
  private static int idleTimer;
  public static int choiceCount;
  public static int choiceIndex;
  private static String[] choiceTexts;
  private static String choiceTitle;
  public static byte choiceSet;
  private static short[] choiceSigns;
  private static byte visibleRows;
  private static byte optionCount;
  public static byte choiceScroll;
  public static Animation talkSprite;
  public static int screenWidth;
  public static int screenHeight;
  public static boolean inputLocked;
  public static int paintFrames = 0;
  public static short leftPressCount = 0;
  public static boolean running = true;
  private static int[] animIds;
  private static int[] animIdsNext;
  public static int previousLevel = -1;
  public static int currentLevel = 0;
  /**
   * actorNext and actorPrev form two doubly linked lists over the 60 shells, one headed by
   * activeHead and one by freeHead; -1 ends a list or marks no predecessor.
   */
  public static int[] actorNext = new int[60];
  public static int[] actorPrev = new int[60];
  public static int activeHead;
  public static int freeHead;
  /**
   * Separate forward links used only by drawActors to chain visible shells in layer order, so
   * sorting for drawing never disturbs the active list.
   */
  public static int[] drawNext = new int[60];
  /**
   * Holds the next shell while a loop calls into an actor, so the current shell can be unlinked
   * during the call without breaking the walk. updateActors, updateActorsAll and drawActors all
   * reuse it.
   */
  public static int drawCursor;
  /**
   * Maps a level actor id to its shell number, or -1 while the actor has no shell; activateActor
   * and deactivateActor keep it in step with the lists.
   */
  public static short[] actorIndex;
  /**
   * Per-actor bitmask of the 512-pixel map cells its stored rectangle covers. It is built once in
   * enterGameScene and tested against the view mask as a quick filter before the exact overlap
   * test.
   */
  public static long[] actorMask;
  public static Actor[] actors = new Actor[60];
  /**
   * Class id for the next shell created without a level actor id; createActorShell consumes it and
   * resets it to -1.
   */
  public static int pendingClassId = -1;
  public static boolean needsInit = true;
  public static boolean mapDirty = true;
  public static int sceneId;
  public static int sceneStep;
  public static int sceneTimer;
  public static int activeSceneId;
  public static Actor sceneActor;
  /**
   * Keyed by the decimal string of packKey; saveActors stores copied actor fields here before a
   * battle level replaces the current one.
   */
  public static Hashtable cachedPacks = new Hashtable();
  public static Image hpFront;
  public static Image hpFrontEdge;
  public static Image hpFrame;
  public static Image hpBack;
  public static Image hpBackEdge;
  public static Image hpBackFrame;
  public static Image[] hudImages;
  private static Image[] numberImages;
  private static Image winImage;
  private static Image loseImage;
  public static Image avatarImage;
  private static int hudFrame;
  /**
   * Position of the trailing damage marker on each HP bar; -1 or 0 makes drawHudBars re-seed it at
   * half the maximum HP.
   */
  public static int hpMarkerLeft = -1;
  public static int hpMarkerRight = -1;
  /**
   * One entry per round. A value of 1 draws the win icon and -1 the lose icon; winFlags fill the
   * left side of the HUD and loseFlags the right.
   */
  public static int[] winFlags = new int[3];
  public static int[] loseFlags = new int[3];
  public static boolean paused = false;
  public static Image pauseImage = null;
  public static boolean exitPending;
  private static final short[][] touchRegions;
  public static String[] helpTexts;
  public static String[] aboutTexts;
  public static String helpAboutPath = "/bin/help_about.bin";
  public static int selectedTask;
  public static TaskGroup currentTask;
  public static int taskOffsetMain;
  public static int taskOffsetSub;
  public static boolean confirmingAccept;
  public static int acceptChoice;
  public static boolean taskAlreadyAccepted;
  public static boolean taskAlreadyDone;
  public static boolean acceptTextShown;
  public static boolean finishTextShown;
  public static boolean rewardShown;
  /**
   * Layout boxes use index 0 as padding and then x, y, width and height, matching the panel
   * arguments built from them.
   */
  public static int[] taskRewardBox = new int[] { 0, 45, 125, 150, 70 };
  public static int[] taskBox = new int[] { 0, 4, 236, 232, 80 };
  public static int[] taskListBox;
  public static int taskScrollX;
  public static String acceptQuestion = "接受此任务吗？";
  private static Font smallFont;
  public static boolean isEmulator = false;
  public static Image cgImage = null;
  public static String[] shopItems = new String[] { "购买金钱", "神佑套装", "购买等级" };
  public static int shopCursor = 0;
  private static long startMillis;
  public static boolean countdownStarted;
  public static boolean countdownDone;
  private static boolean countdownFinished;
  public static int startAction = 41;
  public static int effectAction = 42;
  public static int finishAction = 43;

  static {
    String[] menuLabels = { "继续游戏", "游戏帮助", "游戏设置" };
    // Runs once when the class is first used, before the constructor creates any MapRenderer.
    MapRenderer.initBuffer();
    String[] levelNames = { "", "风炎城城郊", "风炎城", "亡灵界边境", "亡灵界通路", "亡灵界里道", "亡灵界 深渊",
        "异界边境", "异界通路", "异界里道", "异界深渊", "恶魔城堡大门", "恶魔城 堡一层", "恶魔城堡二层", "恶魔之主王座" };
    int[] logoBox = { 29, 213, 176, 76 };
    // x1, y1, x2, y2 and the menu index a touch selects
    touchRegions = new short[][] { { 0, 285, 50, 320, 0 }, { 190, 285, 240, 320, 0 }, { 16, 271, 62, 295, 0 },
        { 80, 265, 160, 295, 0 }, { 180, 271, 219, 295, 0 },
        { 60, 106, 180, (short) (106 + UiStyle.lineHeight + 5), 0 },
        { 60, (short) (106 + UiStyle.lineHeight + 5), 180, (short) (106 + UiStyle.lineHeight * 2 + 10), 1 },
        { 70, 280, 120, 320, 0 }, { 120, 280, 170, 320, 1 }, { 11, 94, 42, 210, 0 }, { 196, 94, 230, 210, 0 } };
    // Centres a box 12 characters wide horizontally, and a box max(3 lines + 8, 64) pixels tall
    // around y 160. With a char width of 12, x is 48 and width 144; with a line height of 16, the
    // height is 64 and y is 128.
    taskListBox = new int[] { 0, (240 - 12 * UiStyle.charWidth) / 2,
        160 - Math.max(UiStyle.lineHeight * 3 + 8, 64) / 2, 240 - (240 - 12 * UiStyle.charWidth),
        Math.max(UiStyle.lineHeight * 3 + 8, 64) };
  }

  /**
   * Fixes the logical screen at 240 by 320 and builds the start menu. It loads tables, strings and
   * settings, then starts the frame thread. instance is assigned before the thread starts so touch
   * handlers can reach it. The help file is read after the thread is running, so helpTexts fills
   * in while the first frames paint.
   */
  public GameCanvas() {
    screenWidth = 240;
    screenHeight = 320;
    this.setFullScreenMode(true);
    menuScreen = new MenuScreen(240, 320);
    MenuScreen.setKeys(1, 2, 21, 22);

    menuScreen.init(true, false, true, CMIDlet.display);

    MenuScreen.prepare();

    MenuScreen.setItems(menuItems, 9);

    // screenState is still 0 here, so setScreen also runs the logo exit hook, which reads the
    // switch file before state 40 begins.
    setScreen(40);

    gameData.loadTables();

    SceneManager.init();

    gameData.loadStrings();

    gameData.loadSettings();

    new StartupTask();
    new SoundPlayer();

    StartupConfig.load();

    // Forces sound off after StartupConfig.load, whatever that load set.
    Settings.soundOn = false;

    instance = this;
    new Thread(this).start();

    readHelpAboutFile();

    introTouchPending = true;
    introDone = false;
  }

  /**
   * Order matters. The exit hook for the old state runs before screenState changes, and the entry
   * hook runs after. Calling it with the current state runs both hooks for that state.
   * frameCounter restarts at 0 on every change.
   */
  public static final void setScreen(int state) {
    lastScreenState = screenState;
    frameCounter = 0;

    switch (lastScreenState) {
    case 0:
      unloadLogo();
      break;

    case 2:
      unloadMenu();
      break;

    case 3:
      unloadLoading();
      break;

    case 10:
      clearText();
      break;

    case 14:
      unloadTaskScreen();
      break;

    case 15:
      unloadTalk();
      break;

    case 16:
      leaveScript();
      break;

    case 18:
      unloadChoice();
      break;

    case 20:
      runGc();
      break;

    // The exit hook for settings sets menuIndex to 3; the entry hook below for the same state sets
    // it from the sound flag instead.
    case 21:
      setDieScreen();
      break;

    case 33:
      unloadRevive();
      break;

    case 56:
      unloadWonder();
      break;

    default:
      break;
    }

    screenState = state;

    switch (state) {
    case 0:
      loadLogo();
      break;

    case 2:
      loadMenu();
      break;

    case 3:
      loadLoadingScreen();
      break;

    case 4:
      prepareLevelEntry();
      break;

    case 9:
      loadHelpText();
      break;

    case 10:
      loadAboutText();
      break;

    case 14:
      loadTaskScreen();
      break;

    case 15:
      loadTalk();
      break;

    case 17:
      computeCamera();
      break;

    case 18:
      loadChoice();
      break;

    case 21:
      updateStart();
      break;

    case 33:
      loadReviveScreen();
      break;

    case 56:
      loadWonder();
      break;

    default:
      break;
    }

    // Requests a full redraw of the map layers after every screen change.
    MapRenderer.drawLayers = true;
  }

  private static void loadLogo() {
    logoImage1 = ImageUtil.load("logo_1");
    logoImage2 = ImageUtil.load("logo_2");
    logoImage3 = ImageUtil.load("logo_3");
    currentLogo = logoImage1;
  }

  private static void unloadLogo() {
    loadSwitchFile();
    logoImage1 = null;
    logoImage2 = null;
    logoImage3 = null;
    currentLogo = null;
  }

  /**
   * Shows each logo for 20 frames, about 1.4 s at the 70 ms frame pace. A missing image moves the
   * checks on to the next range, and after frame 60 control passes to the main menu.
   */
  private static void updateLogo() {
    frameCounter++;

    if (frameCounter < 20 && logoImage1 != null) {
      currentLogo = logoImage1;
    } else if (frameCounter < 40 && logoImage2 != null) {
      currentLogo = logoImage2;
    } else if (frameCounter < 60 && logoImage3 != null) {
      currentLogo = logoImage3;
    } else {
      Settings.soundOn = false;
      setScreen(2);

      if (!SaveManager.hasSavedGame())
        menuIndex = 0;
    }
  }

  /**
   * Anchor 3 is HCENTER|VCENTER, so the logo sits centred at the middle of the 240 by 320 screen.
   */
  private static void drawLogo(Graphics gfx) {
    drawFill(gfx, 0x00FFFFFF);

    if (currentLogo != null) {
      gfx.drawImage(currentLogo, 120, 160, 3);
    }
  }

  /**
   * Loads animation 29 for the intro sprite, the avatar used later by the HUD, and the menu art.
   * The cursor starts on index 1 when a save exists and on index 0 otherwise.
   */
  private static void loadMenu() {
    AnimationLoader.load("/bin/animation.bin", new int[] { 29 }, GameData.animations, GameData.sprites);
    AnimationLoader.prepare(GameData.sprites);
    if (avatarImage == null) {
      avatarImage = ImageUtil.load("lb");
    }
    frameTick = 0;
    scrollOffset = 0;
    timerPaused = false;
    showTimer = false;
    dialogLines = null;
    // unloadLogo clears currentLogo, so after the logo screen this loads the menu backdrop; a logo
    // still held is kept instead.
    if (currentLogo == null) {
      currentLogo = ImageUtil.load("fengmian");
    }
    cloudImage = ImageUtil.load("yun");
    characterImage = ImageUtil.load("MMchar");
    hasSave = SaveManager.hasSavedGame();
    menuIndex = hasSave ? 1 : 0;
    frameTick = 0;
  }

  private static void unloadMenu() {
    scrollOffset = 0;
    cgImage = null;
    currentLogo = null;
    characterImage = null;
    introSprite = null;
    AnimationLoader.unload(new int[] { 29 }, GameData.animations, GameData.sprites);
  }

  /**
   * Input passes three gates in turn: the intro animation must finish, a touch-to-continue prompt
   * must be cleared by any key, and only then does handleMenuInput run.
   */
  private static void updateMenu() {
    if (!introDone) {
      return;
    }

    if (introTouchPending) {
      if (KeyInput.anyKeyPressed()) {
        introTouchPending = false;
      }

      return;
    }

    if (handleMenuInput(menuIndex) || cursorMoved == 1) {
      return;
    }

    // nextMenuIndex is called twice with the same key state, so the second call gives the same
    // index as the first.
    if (menuIndex != nextMenuIndex(menuItems, menuIndex)) {
      menuIndex = nextMenuIndex(menuItems, menuIndex);
      cursorMoved = 1;
      return;
    }
  }

  /**
   * frameTick cycles through 0 to 479 and the screen is cleared to black before the intro sprite
   * draws.
   */
  private static void drawMenu(Graphics gfx) {
    frameTick++;
    if (frameTick >= 480) {
      frameTick = 0;
    }

    drawFill(gfx, 0);

    drawIntroAnim(gfx);

    if (!introDone) {
      return;
    }

    if (introTouchPending) {
      gfx.setColor(240895);
      TextRenderer.drawString(gfx, "--触摸继续--", 120, 270, 17, 240895);
      return;
    }

    if (cloudImage != null) {
      // Anchor 40 is BOTTOM|RIGHT and the mirrored copy below uses BOTTOM|LEFT, so the cloud and
      // its mirror image meet at x 120.
      gfx.drawImage(cloudImage, 120, 299, 40);
      gfx.drawRegion(cloudImage, 0, 0, cloudImage.getWidth(), cloudImage.getHeight(), 2, 120, 299, 36);
    }

    drawMenuCursor(gfx);

    UiPanel.drawMenuOverlay(gfx);

    if (confirmDeleteRecords) {
      ImageUtil.drawConfirm(gfx, Strings.confirmText, "确定", "返回", 13686171, 0);
    }

    if (showNoSaveMessage) {
      gfx.setClip(0, 0, 240, 320);
      ImageUtil.drawMessage(gfx, "没  有  存  档。", TextRenderer.outlineEnabled);
    }
  }

  /**
   * Plays the intro as a chain of actions 0, 1 and 2. Each time the sprite reports flag 4 after an
   * update, the next action is set; once the last action reports it, introDone becomes true, and
   * from then on action 2 is kept with play mode 3.
   */
  private static void drawIntroAnim(Graphics gfx) {
    gfx.drawImage(currentLogo, 120, 160, 3);

    if (introSprite == null) {
      introSprite = new Animation(GameData.animations[29], 120, 160, 0);
    }

    if (introDone) {
      introSprite.setAction(2);
      introSprite.playMode = 3;
    }

    introSprite.draw(gfx);
    introSprite.update();
    introSprite.setFlag(8);

    if (introSprite.hasFlag(4)) {
      if (introSprite.action == 0) {
        introSprite.setAction(1);
        return;
      }

      if (introSprite.action == 1) {
        introSprite.setAction(2);
        return;
      }

      introSprite.setAction(2);
      introDone = true;
    }
  }

  /**
   * Mask 10 is the union of masks 2 and 8, and mask 5 is the union of 1 and 4. Stepping wraps and
   * skips null slots, so at least one entry must be non-null or the loop never ends. From 1 going
   * forward, 2 to 5 are null and the result is 6. From 0 going back, 10 and 9 are null and the
   * result is 8.
   */
  public static final int nextMenuIndex(String[] items, int current) {
    if (KeyInput.isPressed(10)) {
      current++;
      current %= items.length;

      while (items[current] == null) {
        current++;
        current %= items.length;
      }
    } else if (KeyInput.isPressed(5)) {
      current--;
      current += items.length;
      current %= items.length;

      while (items[current] == null) {
        current--;
        if (current <= -1) {
          current = items.length - 1;
        }
      }
    }

    return current;
  }

  /**
   * Checks run in a fixed order: a pending new game first, then the no-save message, then the
   * delete-records prompt, then the confirm key. A true result tells updateMenu to stop for this
   * frame.
   */
  public static final boolean handleMenuInput(int index) {
    if (confirmDelete) {
      // A confirmed new game hands control to the battle/menu screen 20 in its first state and
      // clears the flag so this runs once.
      setScreen(20);
      GameMenu.setState(0);
      confirmDelete = false;
      KeyInput.clear();
      return true;
    }

    if (showNoSaveMessage) {
      if (KeyInput.anyKeyPressed()) {
        showNoSaveMessage = false;
      }
      return true;
    }

    if (confirmDeleteRecords) {
      if (KeyInput.isPressed(leftkey)) {
        try {
          // Both save stores are removed; a store that does not exist only prints its stack trace,
          // so the prompt still closes.
          RecordStore.deleteRecordStore("CL_GAME_TL");
          RecordStore.deleteRecordStore("CL_GAME_RL");
        } catch (RecordStoreNotFoundException rnfe) {
          rnfe.printStackTrace();
        } catch (RecordStoreException rse) {
          rse.printStackTrace();
        }

        scrollOffset = 0;
        // Setting confirmDelete makes the next update start a new game through the first branch of
        // this method.
        confirmDelete = true;
        confirmDeleteRecords = false;
        KeyInput.clear();
      }

      if (KeyInput.isPressed(8192)) {
        confirmDeleteRecords = false;
        // Re-entering state 2 runs the menu exit and entry hooks, which reloads the menu art and
        // recomputes hasSave.
        setScreen(2);
      }
    }

    if (KeyInput.isPressed(leftkey)) {
      SoundPlayer.playSelect();
      switch (index) {
      case 0:
        // checkEmulatorBlock returns false only when both emulator checks agree; otherwise the
        // new-game flag is raised.
        if (checkEmulatorBlock()) {
          scrollOffset = 0;
          confirmDelete = true;
        }
        break;

      case 1:
        // Continue loads the first save store; if it fails, a message replaces the action, and any
        // key dismisses it in the branch above.
        if (!SaveManager.loadRecord("CL_GAME_TL", 1)) {
          showNoSaveMessage = true;
          break;
        }

        SaveManager.loadRecord("CL_GAME_RL", 1);
        // When scene variable 54 holds 11 after loading, continuing is refused and the delete
        // prompt is shown instead.
        if (SceneManager.vars[54] == 11) {
          confirmDeleteRecords = true;

          break;
        }

        GameMenu.transitioning = false;
        GameMenu.tutorial = false;
        // Request 1 makes exitScene restore the saved hero after the level at currentLevel
        // finishes loading through state 3.
        sceneRequest = 1;
        changeLevel(currentLevel);
        break;

      case 9:
        setScreen(56);
        break;

      case 3:
        try {
          GameController.openUrl(1);
          Thread.sleep(100L);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;

      case 2:
        setScreen(21);
        break;

      case 5:
        setScreen(57);
        break;

      case 6:
        setScreen(9);
        break;

      case 7:
        setScreen(10);
        break;

      case 8:
        setScreen(43);
        break;

      default:
        break;
      }

      return true;
    }

    return false;
  }

  /**
   * Starts on page 0 and loads only that page's image; the second is loaded on first flip. wonderY
   * starts so that the text's bottom edge sits 30 pixels above y 266 for an image of that height:
   * a 100-pixel image gives 136.
   */
  private static void loadWonder() {
    wonderImages = new Image[2];
    wonderPage = 0;

    wonderImages[wonderPage] = ImageUtil.load("wonder" + (wonderPage + 1));

    wonderY = 266 - wonderImages[wonderPage].getHeight() - 30;
  }

  private static void unloadWonder() {
    for (int i = 0; i < 2; i++) {
      wonderImages[i] = null;
    }

    wonderImages = null;
    frameTick = 0;
  }

  /**
   * Key 4096 opens link 10 for page 0 or 12 for page 1. Back returns to the menu. Keys 4 and 8
   * both flip to the other page, since page plus one mod 2 alternates between 0 and 1.
   */
  private static void updateWonder() {
    if (KeyInput.isPressed(4096)) {
      try {
        GameController.openUrl(10 + wonderPage * 2);
        Thread.sleep(100L);
      } catch (Exception e) {
        e.printStackTrace();
      }

      return;
    }

    if (KeyInput.isPressed(8192)) {
      setScreen(2);
      return;
    }

    if (KeyInput.isPressed(4)) {
      wonderScroll = 0;
      wonderPage++;
      wonderPage %= 2;
      wonderImages[wonderPage] = ImageUtil.load(
          "wonder" + (wonderPage + 1));

      return;
    }

    if (KeyInput.isPressed(8)) {
      wonderScroll = 0;
      wonderPage++;
      wonderPage %= 2;
      wonderImages[wonderPage] = ImageUtil.load(
          "wonder" + (wonderPage + 1));
      return;
    }
  }

  /**
   * The text for the page is link 11 or 13. wonderY drops a pixel per frame and resets once it has
   * scrolled past the height returned by the wrapped-text call, so the text loops.
   */
  private static void drawWonder(Graphics gfx) {
    drawFill(gfx, 0);

    if (wonderImages == null) {
      return;
    }
    gfx.drawImage(wonderImages[wonderPage], 120, 1, 17);

    drawSoftKeys(gfx, "下载", "返回", 240895, -1);

    wonderY--;

    if (-wonderY > wonderScroll) {
      wonderY = 266 - wonderImages[wonderPage].getHeight() - 30;
    }

    wonderScroll = TextLayout.drawWrappedText(gfx, GameController.urls[11 + wonderPage * 2], wonderY, 20, (
        wonderImages[wonderPage].getHeight() + 1 + 15), 200, (
        266 - wonderImages[wonderPage].getHeight() - 30), 17, 16777215, -1);

    ImageUtil.drawOutlined(gfx, "<<", 120 - UiStyle.charWidth, 266, 40, 8421504, 16777215);
    ImageUtil.drawOutlined(gfx, String.valueOf(wonderPage + 1), 120, 266, 33, 8421504, 16777215);
    ImageUtil.drawOutlined(gfx, ">>", 120 + UiStyle.charWidth, 266, 36, 8421504, 16777215);
  }

  /**
   * Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT, placing the labels in the bottom corners one
   * line above the screen edge; a null label is skipped.
   */
  public static final void drawSoftKeys(Graphics gfx, String left, String right, int color, int style) {
    gfx.setClip(0, 0, 240, 320);
    if (left != null) {
      ImageUtil.drawOutlined(gfx, left, 0, 320 - UiStyle.lineHeight, 20, color, style);
    }

    if (right != null) {
      ImageUtil.drawOutlined(gfx, right, 240, 320 - UiStyle.lineHeight, 24, color, style);
    }
  }

  // Runs the level loading steps in the background until step 100.
  private static void startLoaderThread() {
    (new Thread() {
      // Each advanceLoadStep call moves loadStep up by one, so from 0 the loop makes 100 calls. An
      // exception ends the thread with loadStep below 100, and updateLoading then never leaves the
      // loading screen.
      public final void run() {
        try {
          while (GameCanvas.getLoadStep() < 100) {
            GameCanvas.advanceLoadStep();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * Positions are 8.8 fixed point, and the camera centre is its top-left corner plus (120, 160).
   * The velocity is cameraZoom along the angle to the target. The step count is the pixel distance
   * divided by the whole pixels per step: with zoom 1280, a target 100 pixels away takes 20 steps.
   */
  private static void computeCamera() {
    cameraX = (CameraController.x + 120 << 8);
    cameraY = (CameraController.y + 160 << 8);
    int direction = ImageUtil.angle(targetX - cameraX, targetY - cameraY);
    cameraDx = ImageUtil.cosScale(cameraZoom, direction);
    cameraDy = ImageUtil.sinScale(cameraZoom, direction);
    if (cameraZoom <= 0) {
      cameraZoom = 1280;
    }
    cameraSteps = ImageUtil.distance(
        Math.abs(cameraX - targetX) >> 8,
        Math.abs(cameraY - targetY) >> 8)
        / (cameraZoom >> 8);
  }

  /**
   * Moves one step per frame and snaps the camera to whole pixels; when the steps run out the
   * screen returns to the script runner, state 16.
   */
  private void moveCamera() {
    if (cameraSteps == 0) {
      setScreen(16);
      return;
    }

    cameraSteps--;
    cameraX += cameraDx;
    cameraY += cameraDy;

    CameraController.moveTo((cameraX >> 8), (cameraY >> 8));
    updateCamera();
  }

  private void drawCameraMove(Graphics gfx) {
    drawWorld(gfx);
  }

  /**
   * Rebuilds the actor pool for a freshly loaded level. It must run after the map is loaded,
   * because buildMask reads the map pixel size. Each level actor starts with no shell and a cached
   * grid mask; then actor introState is forced active, and the hero is reset and given the camera
   * before the first pass of updateActorsAll.
   */
  public static final void enterGameScene() {
    initActors();

    resetActorPool();

    for (int i = 0; i < GameData.actorCount; i++) {
      actorIndex[i] = -1;

      getActorPos(i, Actor.tmpBoundsA);

      actorMask[i] = buildMask(Actor.tmpBoundsA);
    }

    Actor.hitCount = 0;
    CameraController.locked = false;

    UiPanel.reset();

    activateActor(introState, true);

    hero.reset();

    SceneManager.running = false;

    hero.updateCamera();

    CameraController.follow(false);

    SceneManager.pauseCounter = 0;
    SceneManager.autoMoveCounter = 0;
    mapDirty = true;

    UiPanel.scrollX = 0;
    UiPanel.scrollY = 0;

    KeyInput.clear();
    mapManager.updateViewport(CameraController.x, CameraController.y, mapDirty);

    System.gc();

    updateActorsAll();
  }

  /**
   * Runs once loadStep and loadProgress both reach 100. After the request is handled, every scene
   * variable whose kind is 2 is zeroed, so those variables never carry over between levels.
   */
  public static final void exitScene() {
    switch (sceneRequest) {
    case 0:
      setScreen(4);
      enterGameScene();
      hero.prepareBattle();
      break;

    case 1:
      setScreen(4);
      enterGameScene();
      hero.prepareBattle();
      // Continue: the saved items, equipment and stats come back; later levels enter as new.
      SaveManager.restoreHero(hero);
      sceneRequest = 0;
      break;

    case 2:
      sceneRequest = 0;
      changeLevel(GameMenu.chapterIndex);

      battleEnded = false;
      enemy.invincible = false;
      Effects.visible = false;
      break;

    default:
      break;
    }

    for (int i = 0; i < (SceneManager.vars.length); i++) {
      if (SceneManager.varKinds[i] == 2) {
        SceneManager.vars[i] = 0;
      }
    }

    KeyInput.clear();
    CameraController.follow(false);

    transitioning = false;

    mapManager.updateViewSize();
  }

  /**
   * Two layouts. A battle transition, with GameMenu.transitioning set, loads round and versus art;
   * otherwise the chapter CG is loaded and its intro text is wrapped to 180 pixels. HUD assets
   * load here too, before the loader thread starts, so prepareLevelEntry and the HUD find them
   * ready.
   */
  private static void loadLoadingScreen() {
    AnimationLoader.prepare(GameData.sprites);

    if (GameMenu.isSubGame || GameMenu.tutorial) {
      selectedA = GameMenu.mapKeyToFrame(GameMenu.playerType);
      selectedB = GameMenu.mapKeyToFrame(GameMenu.enemyType);
    }

    if (GameMenu.transitioning) {
      if (GameMenu.sideImage != null) {
        GameMenu.sideImage = null;
      }

      if (GameMenu.frontImage != null) {
        GameMenu.frontImage = null;
      }

      GameMenu.bgImage = null;

      if (GameMenu.tutorial) {
        if (teachImages == null) {
          teachImages = new Image[2];
          teachImages[0] = ImageUtil.load("teach");
        }
      } else if (teachImages == null) {
        teachImages = new Image[2];
        teachImages[0] = ImageUtil.load("huihe");
        teachImages[1] = ImageUtil.load("huihe" + (BattleScene2.battleIndex + 1));
      }

      if (loadingImages == null) {
        loadingImages = new Image[4];
        loadingImages[0] = ImageUtil.load("loading3");

        if (loadingImages[0] != null) {
          // Transform 2 mirrors the frame piece; drawn right-anchored and left-anchored at x 120,
          // the two halves form a symmetric bar frame.
          loadingImages[1] = Image.createImage(loadingImages[0], 0, 0,
              loadingImages[0].getWidth(), loadingImages[0].getHeight(), 2);
        }

        loadingImages[2] = ImageUtil.load("loading4");
        loadingImages[3] = ImageUtil.load("vs");
      }
    } else {
      cgImage = ImageUtil.load("CG" + GameMenu.chapterIndex);
      ImageUtil.load("s_s");

      // Only allocated when null. unloadLoading clears it each time, so the 3- or 4-slot array
      // always fits the current layout.
      if (loadingImages == null) {
        loadingImages = new Image[3];
        loadingImages[0] = ImageUtil.load("loading3");

        if (loadingImages[0] != null) {
          loadingImages[1] = Image.createImage(loadingImages[0], 0, 0,
              loadingImages[0].getWidth(), loadingImages[0].getHeight(), 2);
        }

        loadingImages[2] = ImageUtil.load("loading4");
      }

      dialogLines = null;
      dialogLines = ImageUtil.wrap(Strings.levelIntros[GameMenu.chapterIndex], UiStyle.fontDefault, 180);
    }

    loadHudImages();

    loadStep = 0;
    loadProgress = 0;

    startLoaderThread();
  }

  private static void unloadLoading() {
    scrollOffset = 0;

    if (loadingImages != null) {
      loadingImages = null;
    }

    if (cgImage != null) {
      cgImage = null;
    }

    if (!GameMenu.tutorial) {
      countdownDone = false;
    }
    teachImages = null;

    GameMenu.bgImage = null;
    dialogLines = null;
    loadingImages = null;

    GameMenu.frontImage = null;
    GameMenu.sideImage = null;

    AnimationLoader.unload(new int[] { 18 }, GameData.animations, GameData.sprites);
    UiPanel.closeAll();
  }

  /**
   * loadProgress climbs one per frame up to 100, so the screen shows for at least 100 frames
   * (about 7 s) even when the loader thread is done sooner. It leaves only when both counters
   * reach 100; a sub-game that is not in transition also waits for the confirm key.
   */
  private static void updateLoading() {
    loadProgress++;
    loadProgress = Math.min(100, loadProgress);

    if (GameMenu.isSubGame && !GameMenu.transitioning) {
      if (loadProgress >= 100 && loadStep >= 100) {
        if (KeyInput.isPressed(leftkey)) {
          loadProgress = 0;
          exitScene();
        }
      }
    } else if (loadProgress >= 100 && loadStep >= 100) {
      loadProgress = 0;
      exitScene();
    }
  }

  /**
   * Needs dialogLines from the entry hook. When the lines fit the text box, the offset is fixed at
   * 65 with a CG or 10 without; longer text scrolls a pixel per frame and jumps back after
   * maxOffset. The progress bar shows loadingImages[2] clipped to loadProgress percent of its
   * width, so 50 shows the left half.
   */
  private static void drawLoading(Graphics gfx) {
    drawFill(gfx, 0);

    scrollOffset++;

    textHeight = cgImage == null ? 200 : 130;

    // Each line takes lineHeight + 1 pixels. With a line height of 16 and the 130-pixel CG box,
    // six lines (102 pixels) fit under 114, and no scrolling happens.
    int maxOffset = (dialogLines.length - 1) * (1 + UiStyle.lineHeight) + (textHeight - UiStyle.lineHeight);

    if (dialogLines.length * (1 + UiStyle.lineHeight) < textHeight - UiStyle.lineHeight) {
      if (cgImage != null) {
        scrollOffset = 65;
      } else {
        scrollOffset = 10;
      }
    } else if (scrollOffset > maxOffset) {
      scrollOffset = 140 - (textHeight - UiStyle.lineHeight) - 60;
    }

    if (cgImage != null) {
      gfx.drawImage(cgImage, 120, cgY, 17);

      gfx.setClip(0, textTop, 240, textHeight - UiStyle.lineHeight);

      ImageUtil.drawLines(dialogLines, 120, 320 - scrollOffset - 60, 15838549, -1, 33);

      gfx.setColor(16777215);
      gfx.setClip(0, 220, 240, 320);
    } else {
      gfx.setClip(0, 0, 240, 270);

      ImageUtil.drawLines(dialogLines, 120, 60 - scrollOffset, 15838549, -1, 33);
      gfx.setClip(0, 0, 240, 320);
    }

    if (loadProgress == 100) {
      gfx.setColor(0x00FF0000);

      TextRenderer.drawStringWithOutline(gfx, Strings.pressToContinue, 120, 275, 17, 16711680, 0);
    } else {
      TextRenderer.drawStringWithOutline(gfx, "" + loadProgress + "%", 120, 275, 17, 16764023, 0);
    }

    if (loadingImages[0] == null) {
      return;
    }

    gfx.drawImage(loadingImages[0], 120, 275, 24);
    gfx.drawImage(loadingImages[1], 120, 275, 20);

    gfx.drawRegion(loadingImages[2], 0, 0, loadingImages[2].getWidth() * loadProgress / 100, loadingImages[2].getHeight(), 0, 120 - loadingImages[2].getWidth() / 2, 294, 20);
  }

  private static void drawLoadingScreen(Graphics gfx) {
    if (!GameMenu.transitioning) {
      drawLoading(gfx);
    } else {
      drawLoadingWithMap(gfx);
    }
  }

  /**
   * Transition layout: background, round art, then the same progress bar. When the frame image is
   * missing, only the percentage is drawn.
   */
  private static void drawLoadingWithMap(Graphics gfx) {
    drawFill(gfx, 0);

    try {
      if (GameMenu.bgImage != null) {
        gfx.drawImage(GameMenu.bgImage, 0, 0, 0);
      } else {
        drawFill(gfx, 0);
      }

      if (GameMenu.tutorial) {
        gfx.drawImage(teachImages[0], 120, 40, 17);
      } else {
        gfx.drawImage(teachImages[0], 120, 40, 17);
        gfx.drawImage(teachImages[1], 109, 39, 17);
      }

      if (loadingImages[0] == null) {
        TextRenderer.drawStringWithOutline(gfx, "" + loadProgress + "%", 120, 275, 17, 16764023, 0);
        return;
      }

      gfx.drawImage(loadingImages[0], 120, 275, 24);
      gfx.drawImage(loadingImages[1], 120, 275, 20);

      gfx.drawRegion(loadingImages[2], 0, 0, loadingImages[2].getWidth() * loadProgress / 100, loadingImages[2].getHeight(), 0, 120 - loadingImages[2].getWidth() / 2, 294, 20);
    } catch (Exception e) {
      System.out.println("loading问题");
    }
  }

  /**
   * Only the first help string is shown, wrapped to 220 pixels; paging is worked out later by
   * drawHelpLines.
   */
  public static final void loadHelpText() {
    dialogPage = 0;

    dialogLines = null;
    dialogLines = ImageUtil.wrap(helpTexts[0], UiStyle.fontDefault, 220);
  }

  /**
   * Back returns to lastScreenState. Key 8 pages forward and key 4 back, within the page count
   * left by the last draw.
   */
  public static final void updateHelp() {
    if (KeyInput.isPressed(8192)) {
      setScreen(lastScreenState);
    }

    if (KeyInput.isPressed(8)) {
      if (dialogPage < dialogPages - 1)
        dialogPage++;
    } else if (KeyInput.isPressed(4) &&
        dialogPage > 0) {
      dialogPage--;
    }
  }

  public static final void drawHelp(Graphics gfx) {
    drawFill(gfx, 0);
    drawHelpLines(gfx);
    drawSoftKeys(gfx, "", UiStyle.softKeyLabels[1], 16764672, 0);
  }

  /**
   * Pages hold 10 lines, so 23 lines give (22 / 10) + 1 = 3 pages. An out-of-range page wraps into
   * range. Lines step lineHeight + 3 pixels from y 60, and the arrows appear only where another
   * page exists in that direction.
   */
  private static void drawHelpLines(Graphics gfx) {
    dialogPages = (dialogLines.length - 1) / 10 + 1;

    if (dialogPage >= dialogPages || dialogPage < 0) {
      dialogPage = (dialogPage + dialogPages) % dialogPages;
    }

    int start = dialogPage * 10;

    for (int i = 0; i < 10; i++) {
      if (start + i >= dialogLines.length) {
        break;
      }

      ImageUtil.drawOutlined(gfx, dialogLines[start + i], 120, 60 + (3 + UiStyle.lineHeight) * i, 33, 16764672, -1);
    }

    if (dialogPage != 0) {
      ImageUtil.drawOutlined(gfx, "<<", 105, 295, 17, 16764672, -1);
    }

    if (dialogPage != dialogPages - 1) {
      ImageUtil.drawOutlined(gfx, ">>", 135, 295, 17, 16764672, -1);
    }
  }

  public static final void loadAboutText() {
    dialogPage = 0;

    dialogLines = null;
    dialogLines = ImageUtil.wrap(aboutTexts[0], UiStyle.fontDefault, 220);
  }

  /**
   * Runs only when leaving the about screen; leaving help keeps its lines until the next screen
   * replaces them.
   */
  public static final void clearText() {
    dialogLines = null;
  }

  public static final void updateAbout() {
    if (KeyInput.isPressed(8192)) {
      setScreen(lastScreenState);
    }

    if (KeyInput.isPressed(8)) {
      if (dialogPage < dialogPages - 1)
        dialogPage++;
    } else if (KeyInput.isPressed(4) &&
        dialogPage > 0) {
      dialogPage--;
    }
  }

  public static final void drawAbout(Graphics gfx) {
    drawFill(gfx, 0);
    drawHelpLines(gfx);
    drawSoftKeys(gfx, "", UiStyle.softKeyLabels[1], 16764672, 0);
  }

  /**
   * Any key on the death screen drops all level resources, including images, and returns to the
   * menu.
   */
  private static void updateNotice() {
    if (KeyInput.anyKeyPressed()) {
      KeyInput.clear();
      releaseResources(true);
      setScreen(2);
    }
  }

  private static void drawDie(Graphics gfx) {
    drawFill(gfx, 0);

    if (dieImage == null) {
      dieImage = ImageUtil.load("die");
    }

    gfx.drawImage(dieImage, 120, 160, 3);
    ImageUtil.drawOutlined(gfx, "- 按任意键返回 -", 120, 300, 33, 16764672, 9262607);
  }

  /**
   * Runs when settings open: it puts the highlight on row 0 when sound is on and row 1 when it is
   * off.
   */
  private static void updateStart() {
    if (Settings.soundOn) {
      menuIndex = 0;
      return;
    }

    menuIndex = 1;
  }

  private static void setDieScreen() {
    menuIndex = 3;
  }

  private static void updateSetting() {
    if (KeyInput.isPressed(2)) {
      menuIndex++;
      menuIndex = menuIndex >= Strings.soundOptions.length ? 0 : 1;
    }

    if (KeyInput.isPressed(1)) {
      menuIndex--;
      menuIndex = menuIndex < 0 ? 1 : 0;
    }

    // selectionRow is kept between 0 and 5 by keys 4 and 8.
    if (KeyInput.isPressed(4)) {
      selectionRow--;

      if (selectionRow <= 0) {
        selectionRow = 0;
      }
    }

    if (KeyInput.isPressed(8)) {
      selectionRow++;

      if (selectionRow >= 5) {
        selectionRow = 5;
      }
    }

    // Confirm applies the highlighted row without leaving the screen; turning sound off also stops
    // player 0.
    if (KeyInput.isPressed(leftkey)) {
      if (menuIndex == 0) {
        Settings.soundOn = true;
        return;
      }

      Settings.soundOn = false;
      SoundPlayer.stopPlayer(0);
      return;
    }

    if (KeyInput.isPressed(8192)) {
      setScreen(lastScreenState);
    }
  }

  /**
   * Every option is drawn first in one colour; then the highlighted one is drawn again over it
   * with a white fill and outline.
   */
  private static void drawSettings(Graphics gfx) {
    drawFill(gfx, 0);

    for (int i = 0; i < Strings.soundOptions.length; i++) {
      ImageUtil.drawOutlined(gfx, Strings.soundOptions[i], 120, 106 + (UiStyle.lineHeight + 5) * i, 17, 16764672, -1);
    }

    ImageUtil.drawOutlined(gfx, Strings.soundOptions[menuIndex], 120, 106 + (UiStyle.lineHeight + 5) * menuIndex, 17, 16777215, 10441728);

    drawSoftKeys(gfx, "确定", "取消", 16764672, -1);
  }

  /**
   * Both answers free the three prompt images and go to the menu; confirm turns sound on and back
   * turns it off.
   */
  private static void updateSoundOption() {
    if (KeyInput.isPressed(leftkey)) {
      needSoundImage = null;
      yesImage = null;
      noImage = null;

      Settings.soundOn = true;

      setScreen(2);
      return;
    }

    if (KeyInput.isPressed(8192)) {
      needSoundImage = null;
      yesImage = null;
      noImage = null;

      Settings.soundOn = false;

      setScreen(2);
    }
  }

  private static void drawSoundOption(Graphics gfx) {
    drawFill(gfx, 0);

    if (needSoundImage == null) {
      needSoundImage = ImageUtil.load("needSound");

      yesImage = ImageUtil.load("yes");
      noImage = ImageUtil.load("no");
    }

    gfx.drawImage(needSoundImage, 120, 130, 3);

    gfx.drawImage(yesImage, 0, 320, 36);
    gfx.drawImage(noImage, 240, 320, 40);
  }

  /**
   * Entry hook for play, state 4. Actor.victoryAnim is created by loadHudImages during the loading
   * screen, so this hook expects that screen to have run first. Level 5 gets the menu backdrop as
   * a full-screen overlay.
   */
  private static void prepareLevelEntry() {
    if (GameMenu.effect != null) {
      GameMenu.effect = null;
    }

    AnimationLoader.prepare(GameData.sprites);
    Actor.victoryAnim.release();

    if (currentLevel == 5 && GameMenu.bgImage == null)
      GameMenu.bgImage = ImageUtil.load("fengmian");
  }

  private static void updateGameScene() {
    // Taken before updateCamera, which can end the running scene and set sceneId to -1 within this
    // frame.
    boolean inScene = sceneId >= 0;

    updateCamera();

    if (BattleScene2.dead) {
      releaseResources(true);
      setScreen(23);
      KeyInput.clear();
      return;
    }

    checkSceneTrigger(inScene);
  }

  /**
   * When scene variable 54 is odd from 1 to 9 and variable 55 is 2, variable 55 is cleared and
   * play hands off to the battle screen in state 3, so the hand-off fires once. The music restarts
   * whenever it has stopped and sound is on. A shown message hides once its counter has passed 30,
   * on the 32nd frame.
   */
  private static void updateGameTick() {
    if ((SceneManager.vars[54] == 1 || SceneManager.vars[54] == 3
        || SceneManager.vars[54] == 5 || SceneManager.vars[54] == 7
        || SceneManager.vars[54] == 9) && SceneManager.vars[55] == 2) {
      SceneManager.vars[55] = 0;
      GameMenu.transitioning = true;
      setScreen(20);
      GameMenu.setState(3);
      return;
    }

    if (!SoundPlayer.playing[0] && Settings.soundOn)
      SoundPlayer.play((byte) 0, SoundPlayer.tracks[0]);

    if (UiPanel.messageShown) {
      if (UiPanel.messageTimer++ > 30)
        UiPanel.hideMessage();
    } else {
      UiPanel.messageTimer = 0;
    }

    updateGameScene();
  }

  /**
   * The tutorial skips the countdown. Level 5 covers the world with its backdrop. Other levels
   * show the three-second countdown and then the start effect, and countdownDone opens the fight.
   */
  public static final void drawGameScene(Graphics gfx) {
    drawWorld(gfx);

    if (GameMenu.tutorial) {
      countdownDone = true;
    } else if (currentLevel == 5) {
      drawFill(gfx, 0);

      gfx.drawImage(GameMenu.bgImage, 0, 0, 0);

      countdownDone = true;
    } else {
      drawCountdown(gfx);

      drawFightIntro(gfx);
    }

    if (showMap) {
      mapManager.drawMinimap(gfx);
    }
  }

  /**
   * Hours and minutes appear only when non-zero, and seconds always do. 3725000 ms is 3725 s: one
   * hour leaves 125, two minutes leave 5, giving 1 hour 2 minutes 5 seconds with the Chinese unit
   * words.
   */
  private static String formatTime(long millis) {
    String result = "";
    long totalSeconds = millis / 1000L;

    if (totalSeconds / 3600L > 0L) {
      result = result + totalSeconds / 3600L + "小时";
      totalSeconds %= 3600L;
    }

    if (totalSeconds / 60L > 0L) {
      result = result + totalSeconds / 60L + "分";
      totalSeconds %= 60L;
    }

    result = result + totalSeconds + "秒";
    return result;
  }

  /**
   * Layer order is map and background, sorted actors, level 5 overlay, effects, countdown digits,
   * foreground UI, then the optional timer. The timer reads scrollOffset as milliseconds and
   * lowers it by 50 per frame unless paused.
   */
  public static final void drawWorld(Graphics gfx) {
    drawFill(gfx, 0);
    UiPanel.tick();

    drawWorldActors(gfx);

    if (currentLevel == 5) {
      gfx.drawImage(GameMenu.bgImage, 0, 0, 0);
    }

    UiPanel.drawEffects(gfx);

    CountdownRenderer.draw(gfx);

    UiPanel.drawForeground(gfx);

    if (showTimer) {
      gfx.setClip(0, 0, 240, 320);
      gfx.setColor(16777215);
      gfx.drawString(
          formatTime((long) scrollOffset), 235, 10, 24);

      if (!timerPaused) {
        scrollOffset -= 50;
      }
    }
  }

  /**
   * Cutscene tick for state 19: like updateCamera, but it always advances the scene and never
   * moves the camera by itself.
   */
  private void updateCutscene() {
    updateActorsAll();
    advanceScene();
    mapManager.updateViewport(CameraController.x, CameraController.y, mapDirty);
    mapDirty = false;
  }

  private void drawCutscene(Graphics gfx) {
    drawWorld(gfx);
  }

  /**
   * Shows the whole title at first. Three choice rows are visible when there are three or more
   * options and two otherwise. The choice box is centred on y 160 with a height of at least 64: a
   * 16-pixel font gives max(56, 64) = 64 and a top of 128.
   */
  private static void loadChoice() {
    choiceTitle = GameData.choiceTitles[choiceSet];
    choiceSigns = GameData.choiceSigns[choiceSet];
    choiceTexts = GameData.choiceOptions[choiceSet];

    textStart = 0;
    textEnd = choiceTitle.length();

    if (choiceTexts.length >= 3) {
      setChoiceRange((byte) 3, (byte) choiceTexts.length);
    } else {
      setChoiceRange((byte) 2, (byte) choiceTexts.length);
    }

    UiPanel.dialogPanel = UiPanel.createPanel(4, 236, 232, 80, 6, UiPanel.panelStyle, 3);
    textBox = new int[] { 0, 4, 236, 232, 80 };
    int height = Math.max(graphics.getFont().getHeight() * 3 + 8, 64);
    int top = 160 - height / 2;
    UiPanel.choicePanel = UiPanel.createPanel(20, top, 200, height, 6, UiPanel.panelStyle, 3);
    choiceBox = new int[] { 0, 20, top, 200, height };

    KeyInput.clear();
  }

  private static void unloadChoice() {
    KeyInput.clear();
    UiPanel.closePanel(UiPanel.dialogPanel);
    UiPanel.closePanel(UiPanel.choicePanel);
  }

  private static void setChoiceRange(byte rows, byte count) {
    visibleRows = rows;
    optionCount = count;
    choiceIndex = 0;
    choiceScroll = 0;
  }

  /**
   * Up and down move through the options with a scrolling window and wrap at both ends. With 5
   * options and 3 rows, moving down to 3 scrolls to 1, to 4 scrolls to 2, and to 5 wraps to 0 with
   * scroll 0. Moving up from 0 wraps to 4 with scroll 5 - 3 = 2. Confirm stores the index in
   * choiceResults for the script and returns to state 16.
   */
  private static void updateChoice() {
    updateActors();

    if (!UiPanel.panelOpen) {
      return;
    }

    if (KeyInput.isPressed(1)) {
      choiceIndex--;

      // Moving up scrolls the window back when the choice leaves its top row.
      if (choiceIndex < choiceScroll) {
        choiceScroll--;
      }

      if (choiceIndex == -1) {
        choiceIndex = choiceTexts.length - 1;
        choiceScroll = (byte) (optionCount - visibleRows);
      }

      KeyInput.clear();
    } else if (KeyInput.isPressed(2)) {
      choiceIndex++;

      if (choiceIndex >= visibleRows && choiceIndex <= optionCount && choiceScroll + visibleRows < optionCount) {
        choiceScroll++;
      }

      if (choiceIndex == choiceTexts.length) {
        choiceIndex = 0;
        choiceScroll = 0;
      }

      KeyInput.clear();
    }

    // Key 8 pages the title. drawDialog shortens textEnd when the text overflows its lines, so
    // this either restarts at 0 once all text was shown or continues from where the last page
    // stopped.
    if (KeyInput.isPressed(8)) {
      if (textEnd == choiceTitle.length()) {
        textStart = 0;
        textEnd = choiceTitle.length();
      } else {
        textStart = textEnd;
        textEnd = choiceTitle.length();
      }

      KeyInput.clear();
    }

    if (KeyInput.isPressed(16384) && choiceIndex != -1) {
      GameData.choiceResults[choiceSet] = choiceIndex;
      setScreen(16);
      KeyInput.clear();
    }
  }

  private static void drawChoice(Graphics gfx) {
    drawWorld(gfx);

    if (UiPanel.panelOpen) {
      drawDialog(gfx, choiceTitle, choiceSigns, 4, textBox, 0x0000FFFF);

      drawChoiceItems(gfx, choiceBox, 16777215, 0);
    }
  }

  /**
   * Draws visibleRows rows from choiceScroll, one line height apart; the selected row is cyan and
   * the others use the given colour.
   */
  private static void drawChoiceItems(Graphics gfx, int[] box,
      int color, int outline) {
    int x = box[1];
    int y = box[2] + 3;
    int width = box[3];
    int spacing = UiStyle.lineHeight;

    for (int i = choiceScroll; i < visibleRows + choiceScroll; i++) {
      if (choiceIndex == i) {
        ImageUtil.drawFitted(gfx, choiceTexts[i], x, y + spacing * (i - choiceScroll), width, UiStyle.lineHeight, 65535, outline);
      } else {
        ImageUtil.drawFitted(gfx, choiceTexts[i], x, y + spacing * (i - choiceScroll), width, UiStyle.lineHeight, color, outline);
      }
    }
  }

  // Signs are triples of (character index, sign type, argument).
  private static void drawDialog(Graphics gfx, String text, short[] signs,
      int maxLines, int[] box, int outline) {
    // textEnd is also an output. When the lines run past maxLines it is set to the character where
    // drawing stopped, and the next pass of the loop ends because i then exceeds it. Reaching the
    // last character sets it to the full length, which callers read as all text shown.
    int x = box[1];
    int y = box[2] + 3;
    int lineCount = 0;
    gfx.setColor(talkColor);
    gfx.setFont(UiStyle.fontDefault);

    for (int i = textStart; i < textEnd; i++) {
      int lineBreak = 0;
      int offset = 0;
      int signIndex = 0;

      // Linear search for the first sign triple placed on this character; only that triple acts,
      // because of the break after the switch.
      while (signIndex < signs.length / 3) {
        if (i != signs[offset + 0]) {
          offset += 3;
          signIndex++;
          continue;
        }

        switch (signs[offset + 1]) {
        case 0:
          lineBreak = 1;
          break;

        case 1:
          break;

        case 2: {
          short style = signs[offset + 2];
          gfx.setColor(getColorForSign(style));
          gfx.setFont(getFontForSign(style));
          break;
        }

        case 3:
          gfx.setColor(getColorForSign(0));
          gfx.setFont(getFontForSign(0));
          break;

        default:
          System.out.println("matchDialogSign():no match the dialog text sign = " + signs[offset + 1]);
          break;
        }

        break;
      }

      char ch = text.charAt(i);

      // A character wraps either on a type 0 sign or when its width would pass the right edge of
      // the box.
      if (lineBreak != 0
          || x + gfx.getFont().charWidth(ch) > box[1] + box[3]) {
        lineCount++;

        x = box[1];
        y += UiStyle.lineHeight;

        if (lineCount >= maxLines) {
          textEnd = i;
          continue;
        }
      }

      lastColor = gfx.getColor();

      if (outline >= 0) {
        gfx.setColor(outline);
        gfx.drawChar(ch, x + 1, y, 20);
        gfx.drawChar(ch, x - 1, y, 20);
        gfx.drawChar(ch, x, y + 1, 20);
        gfx.drawChar(ch, x, y - 1, 20);
      }

      gfx.setColor(lastColor);
      gfx.drawChar(ch, x, y, 20);

      x += gfx.getFont().charWidth(ch);

      if (i == text.length() - 1) {
        textEnd = text.length();
      }
    }
  }

  /**
   * Creates the talk sprite only when none exists and a talk animation is set; it sits at x 37, or
   * x 203 when facing is 1, at y 202. Action -1 creates nothing.
   */
  public static final void loadTalkSprite(int action) {
    if (action != -1 && GameData.talkAnimation >= 0) {
      short animId = GameData.talkAnimation;
      int x = 37;

      if (facing == 1) {
        x = 203;
      }

      if (talkSprite == null) {
        talkSprite = new Animation(GameData.animations[animId], x, 202, action);
      }
      return;
    }
  }

  /**
   * Reads the speaker, text and signs for talkId and starts with the whole text in white. Modes 0,
   * 2 and 3 use a low box at y 248 that is 64 pixels tall; mode 1 uses a mid-screen box at y 120
   * that is 80 pixels tall.
   */
  private static void loadTalk() {
    talkActor = SceneManager.findActor(talkIndex);
    talkText = SceneManager.dialogTexts[talkId];
    talkSigns = SceneManager.dialogSigns[talkId];

    loadTalkSprite(talkSpeaker);

    textStart = 0;
    textEnd = talkText.length();
    talkColor = 16777215;

    switch (dialogMode) {
    case 0:
    case 2:
    case 3:
      UiPanel.dialogPanel = UiPanel.createPanel(4, 248, 232, 64, 6, UiPanel.panelStyle, 3);

      textBox = new int[] { 0, 4, 248, 232, 64 };
      return;

    case 1:
      UiPanel.dialogPanel = UiPanel.createPanel(8, 120, 224, 80, 6, UiPanel.panelStyle, 3);

      textBox = new int[] { 0, 8, 120, 224, 80 };
      break;

    default:
      break;
    }
  }

  private static void unloadTalk() {
    if (talkActor != null) {
      talkActor = null;
    }

    talkText = null;
    talkSigns = null;
    textBox = null;

    if (talkSprite != null) {
      talkSprite.release();
      talkSprite = null;
    }
  }

  /**
   * Advances only animations, with no motion or AI, so the world keeps animating behind dialog and
   * choice panels. Hero, ally and enemy types are skipped while they are frozen or, for allies,
   * while their hit timer runs.
   */
  public static final void updateActors() {
    Actor actor;

    for (int index = activeHead; index >= 0; index = drawCursor) {
      drawCursor = actorNext[index];

      actor = actors[index];

      if (actor instanceof BattleScene2) {
        if (!UiPanel.heroFrozen) {
          actor.updateAnim();
        }
        continue;
      }

      if (actor instanceof BattleScene) {
        if (actor.hitTimer == 0) {
          actor.updateAnim();
        }
        continue;
      }

      if (actor instanceof EnemyAi) {
        if (!UiPanel.enemyFrozen) {
          actor.updateAnim();
        }
        continue;
      }

      if (actor instanceof Actor) {
        actor.updateAnim();
        continue;
      }
    }
  }

  /**
   * In mode 2 a confirm is injected into KeyInput.state after 19 frames without one, about 1.3 s,
   * so that dialog pages itself. Confirm then either ends the talk when the whole text has been
   * shown, counting a round and returning to the script, or starts the next page from textEnd.
   * lastColor is kept so a colour run carries over the page break.
   */
  private static void updateTalk() {
    updateActors();

    if (!UiPanel.panelOpen) {
      return;
    }

    switch (dialogMode) {
    case 2:
      if (KeyInput.isPressed(16384)) {
        idleTimer = 0;
      } else {
        idleTimer++;

        // auto-advance the dialog after a short wait
        if (idleTimer > 18) {
          idleTimer = 0;
          KeyInput.state |= 0x4000;
        }
      }
      break;

    default:
      break;
    }

    if (KeyInput.isPressed(16384)) {
      UiPanel.heroFrozen = false;
      UiPanel.enemyFrozen = false;
      System.out.println(battleRound);

      if (textEnd == talkText.length()) {
        battleRound++;
        UiPanel.hidePanel(UiPanel.dialogPanel);
        setScreen(16);
      } else {
        textStart = textEnd;
        textEnd = talkText.length();
        talkColor = lastColor;
      }
      KeyInput.clear();
    }
  }

  /**
   * Modes 0 and 3 draw the speaker sprite, mirrored when facing is not 0, with the text; mode 1
   * draws text only with another outline colour; mode 2 draws no panel text. Drawing happens only
   * once the panel is open.
   */
  private static void drawTalk(Graphics gfx) {
    drawWorld(gfx);

    switch (dialogMode) {
    case 0:
    case 3:
      if (facing == 0) {
        if (UiPanel.panelOpen) {
          if (talkSprite != null) {
            drawSpriteBlock(gfx, talkSprite);
          }

          drawTalkText(gfx, 2, -1, textBox, 10441728);
          return;
        }
        break;
      }

      if (UiPanel.panelOpen) {
        if (talkSprite != null) {
          talkSprite.facing = -1;
          drawSpriteBlock(gfx, talkSprite);
        }

        drawTalkText(gfx, 2, -1, textBox, 10441728);
        return;
      }
      break;

    case 1:
      if (UiPanel.panelOpen)
        drawTalkText(gfx, 2, -1, textBox, 14299509);
      break;

    case 2:
      return;

    default:
      break;
    }
  }

  /**
   * Works like drawDialog, with a 4-pixel inset. With outlined text, characters start 15 pixels
   * down and advance a fixed 12 pixels. A positive highlightLine first fills a red bar behind that
   * line. Type 1 signs also switch the speaking actor's icon to the sign argument minus one.
   */
  public static final void drawTalkText(Graphics gfx, int maxLines,
      int highlightLine, int[] box, int outline) {
    int x;
    int y;
    int lineCount;
    if (TextRenderer.outlineEnabled) {
      x = box[1] + 4;
      y = box[2] + 15;
      lineCount = 0;
    } else {
      x = box[1] + 4;
      y = box[2] + 4;
      lineCount = 0;
    }

    if (highlightLine > 0) {
      gfx.setColor(0x00FF0000);

      gfx.fillRect(x, y + highlightLine * UiStyle.lineHeight, box[3], UiStyle.lineHeight);
    }

    gfx.setColor(talkColor);
    gfx.setFont(UiStyle.fontDefault);

    for (int i = textStart; i < textEnd; i++) {
      int lineBreak = 0;
      int offset = 0;
      int signIndex = 0;

      while (signIndex < talkSigns.length / 3) {
        if (i != talkSigns[offset + 0]) {
          offset += 3;
          signIndex++;
          continue;
        }

        switch (talkSigns[offset + 1]) {
        case 0:
          lineBreak = 1;
          break;

        case 1:
          gfx.setColor(getColorForSign(3));

          if (talkActor != null) {
            talkActor.setIcon(talkSigns[offset + 2] - 1);
          }
          break;

        case 2: {
          short style = talkSigns[offset + 2];
          gfx.setColor(getColorForSign(style));
          gfx.setFont(getFontForSign(style));
          break;
        }

        case 3:
          gfx.setColor(getColorForSign(0));
          gfx.setFont(getFontForSign(0));
          break;

        default:
          System.out.println("matchDialogSign():no match the dialog text sign = " + talkSigns[offset + 1]);
          break;
        }

        break;
      }

      char ch = talkText.charAt(i);

      if (lineBreak != 0
          || x + gfx.getFont().charWidth(ch) > box[1] + box[3]) {
        lineCount++;

        x = box[1] + 4;
        y += UiStyle.lineHeight;

        if (lineCount >= maxLines) {
          textEnd = i;
          continue;
        }
      }

      lastColor = gfx.getColor();

      if (TextRenderer.outlineEnabled) {
        TextRenderer.drawStringWithOutline(gfx, "" + ch, x, y, 20, lastColor, outline);
        x += 12;
      } else {
        if (outline >= 0) {
          gfx.setColor(outline);
          gfx.drawChar(ch, x + 1, y, 20);
          gfx.drawChar(ch, x - 1, y, 20);
          gfx.drawChar(ch, x, y + 1, 20);
          gfx.drawChar(ch, x, y - 1, 20);
        }

        gfx.setColor(lastColor);
        gfx.drawChar(ch, x, y, 20);
        x += gfx.getFont().charWidth(ch);
      }

      if (i == talkText.length() - 1) {
        textEnd = talkText.length();
      }
    }

    // Kept so updateTalk can continue the next page in the colour the text ended with.
    lastColor = gfx.getColor();
  }

  /**
   * Column 1 of the style table selects default, large or small font; any other value falls back
   * to the default font.
   */
  public static final Font getFontForSign(int type) {
    short font;
    switch (font = GameData.signStyles[type][1]) {
    case 0:
      return UiStyle.fontDefault;

    case 1:
      return UiStyle.fontLarge;

    case 2:
      return UiStyle.fontSmall;

    default:
      return UiStyle.fontDefault;
    }
  }

  /**
   * A style colour of 0 means white; any other value n reads palette entry n - 5, so table values
   * must be 0 or at least 5.
   */
  public static final int getColorForSign(int type) {
    short color;
    switch (color = GameData.signStyles[type][0]) {
    case 0:
      return 16777215;

    default:
      return UiStyle.palette[color - 5];
    }
  }

  /**
   * Updates before drawing and returns true once the sprite reports flag 4 after that update,
   * which callers use to detect the end of an action; a null sprite returns false.
   */
  public static final boolean drawSprite(Graphics gfx, Animation sprite) {
    if (sprite == null) {
      return false;
    }
    sprite.update();

    sprite.draw(gfx, null);

    if (sprite.hasFlag(4)) {
      return true;
    }

    return false;
  }

  /**
   * Prepares the shared sprite images, then draws before updating, the opposite order to
   * drawSprite.
   */
  public static final void drawSpriteBlock(Graphics gfx, Animation sprite) {
    AnimationLoader.prepare(GameData.sprites);

    if (sprite == null) {
      return;
    }
    sprite.draw(gfx);
    sprite.update();
  }

  private static void leaveScript() {
    SceneManager.running = false;
    KeyInput.clear();
  }

  private static void updateScript() {
    SceneManager.update();
  }

  private static void drawScript(Graphics gfx) {
    drawWorld(gfx);
  }

  /**
   * Every frame starts here. A pending exit request ends the game. The paused branch draws its own
   * screen; loading keeps running under it, and key 4096 resumes. Otherwise paint runs the update
   * for screenState and then draws only when the update left screenState unchanged, so a screen
   * never draws after its exit hook freed its assets. graphics is kept in a static field for other
   * code that needs the current context.
   */
  public final void paint(Graphics gfx) {
    if (exitRequested) {
      exitGame();
      return;
    }

    if (!running) {
      return;
    }

    paintFrames++;

    if (paintFrames > 6)
      paintFrames = 6;

    graphics = gfx;

    UiPanel.currentTime = UiPanel.now();

    if (paused) {
      SoundPlayer.stopPlayer(0);

      if (screenState == 55) {
        paused = false;
      }

      drawFill(graphics, 0);

      if (3 == screenState) {
        updateLoading();
      }

      // The pause image loads on the first paused frame and is drawn from the next one on.
      if (pauseImage == null) {
        pauseImage = ImageUtil.load("pause");
      } else {
        graphics.drawImage(pauseImage, 120, 160, 3);

        graphics.setColor(39679);
        gfx.drawString("返回", 2, 320, 36);
      }

      if (KeyInput.isPressed(4096)) {
        KeyInput.clear();

        if (hero != null && 16 == screenState) {
          hero.handleInput(0, -1, true);
        }

        paused = false;
      }

      return;
    }
    gfx.setFont(UiStyle.fontDefault);

    switch (screenState) {
    case 0:
      updateLogo();

      if (screenState == 0)
        drawLogo(graphics);
      break;

    case 2:
      updateMenu();

      if (screenState == 2)
        drawMenu(graphics);
      break;

    case 3:
      updateLoading();

      if (screenState == 3)
        drawLoadingScreen(graphics);
      break;

    case 4:
      // Play is not run at all until at least one fighter exists; this return also skips the
      // message overlay at the end of paint.
      if (hero == null && enemy == null) {
        return;
      }

      updateGameTick();

      if (screenState == 4)
        drawGameScene(graphics);
      break;

    case 9:
      updateHelp();

      if (screenState == 9)
        drawHelp(graphics);
      break;

    case 10:
      updateAbout();

      if (screenState == 10)
        drawAbout(graphics);
      break;

    case 14:
      updateTaskScreen();

      if (14 == screenState)
        drawTaskScreen(graphics);
      break;

    case 15:
      updateTalk();

      if (screenState == 15)
        drawTalk(graphics);
      break;

    case 16:
      updateScript();

      if (screenState == 16)
        drawScript(graphics);
      break;

    case 17:
      moveCamera();

      if (screenState == 17)
        drawCameraMove(graphics);
      break;

    case 18:
      updateChoice();

      if (screenState == 18)
        drawChoice(graphics);
      break;

    case 19:
      updateCutscene();

      if (screenState == 19)
        drawCutscene(graphics);
      break;

    case 20:
      updateBattle();

      if (screenState == 20)
        drawBattle(graphics);
      break;

    case 21:
      updateSetting();

      if (screenState == 21)
        drawSettings(graphics);
      break;

    case 22:
      updateSoundOption();

      if (screenState == 22)
        drawSoundOption(graphics);
      break;

    case 23:
      updateNotice();

      if (screenState == 23) {
        drawDie(graphics);

        if (UiPanel.overlayShown)
          UiPanel.drawOverlay(gfx);
      }
      break;

    case 30:
      updateShop();
      break;

    case 31:
      updateTitle();

      if (screenState == 31)
        drawTrialEnd(graphics);
      break;

    case 33:
      updateRevive();

      if (33 == screenState)
        drawRevive(graphics);
      break;

    case 40:
      updateStartMenu();

      if (screenState == 40)
        MenuScreen.drawStart(graphics);
      break;

    case 42:
      updateSaveMenu();

      if (42 == screenState)
        MenuScreen.drawSave(graphics);
      break;

    case 43:
      updateExitMenu();

      if (screenState == 43)
        MenuScreen.drawExit(graphics);
      break;

    case 55:
      GameController.handleKey();

      if (55 == screenState) {
        GameController.paint(graphics, 240, 320);
      }
      break;

    case 56:
      if (screenState == 56)
        updateWonder();
      drawWonder(graphics);
      break;

    case 57:
      // Opens link 1 and then flags an exit that the next paint carries out.
      if (screenState == 57) {
        try {
          GameController.openUrl(1);
          Thread.sleep(100L);
        } catch (Exception e) {
          e.printStackTrace();
        }
        exitRequested = true;
      }
      break;

    default:
      break;
    }
    if (GameMenu.showMessage)
      ImageUtil.drawMessage(graphics, GameMenu.messageText, TextRenderer.outlineEnabled);
  }

  /**
   * A finished start menu always leads to the main menu; selection 0 also forces sound off, and
   * when there is no save the cursor starts at index 0.
   */
  public static final void updateStartMenu() {
    if (MenuScreen.done) {
      MenuScreen.done = false;

      if (MenuScreen.selection != 0) {
        setScreen(2);
        return;
      }

      Settings.soundOn = false;
      setScreen(2);

      if (!SaveManager.hasSavedGame()) {
        menuIndex = 0;
        return;
      }
    } else {
      MenuScreen.updateStart();
    }
  }

  public static final void updateSaveMenu() {
    if (MenuScreen.done) {
      MenuScreen.done = false;

      if (MenuScreen.confirmed) {
        setScreen(4);
        return;
      }

      setScreen(2);
      return;
    }

    MenuScreen.updateSave();
  }

  /**
   * MenuScreen.updateExit returning false stops the frame loop, and run then exits the game.
   */
  private static void updateExitMenu() {
    if (MenuScreen.done) {
      MenuScreen.done = false;
      setScreen(2);
      return;
    }

    running = MenuScreen.updateExit();
  }

  // Nothing to switch: GameMenu is drawn on this canvas.
  public static final void setMenuMode(boolean menu) {
  }

  /**
   * Puts both fighters, the round flags, the countdown and the tutorial back to their start
   * values, with player type 6 against enemy type 0, then frees level resources. hero and enemy
   * must both exist.
   */
  public static final void resetGame() {
    GameMenu.skillBought = new boolean[3];
    BattleScene2.readyFlag = false;
    BattleScene2.finished = false;
    countdownStarted = false;
    countdownDone = false;
    hero.comboGauge = (enemy.comboGauge = 0);
    hero.comboLevel = (enemy.comboLevel = 0);
    hero.energy = (enemy.energy = 100);
    hero.invincible = false;
    enemy.invincible = false;
    Effects.visible = false;
    battleEnded = false;
    countdownDone = false;
    battleRound = 0;
    GameMenu.tutorial = false;
    winFlags = new int[] { 0, 0, 0 };
    loseFlags = new int[] { 0, 0, 0 };
    BattleScene2.battleIndex = 0;
    enemy.roundsWon = 0;
    hero.roundsWon = 0;

    GameMenu.enemyType = 0;
    GameMenu.playerType = 6;

    releaseResources(true);
  }

  /**
   * Input order: locked input is dropped; a shown message eats the key and, in the tutorial,
   * resets to the menu; screen 55 receives raw key codes. States 40 and above also feed
   * MenuScreen, and then the key is folded into the KeyInput bitmask using the absolute key code.
   */
  public final void keyPressed(int keyCode) {
    if (inputLocked) {
      return;
    }

    if (GameMenu.showMessage) {
      GameMenu.messageText = null;
      GameMenu.showMessage = false;

      if (GameMenu.tutorial) {
        resetGame();
        setScreen(2);
        return;
      }
      return;
    }

    if (screenState == 55) {
      if (keyCode == 21) {
        leftPressCount++;
      }

      GameController.setKey(keyCode);
      return;
    }

    if (screenState >= 40 && !paused) {
      MenuScreen.keyPressed(keyCode);
    }

    pressKeys(KeyInput.toMask(Math.abs(keyCode)));
  }

  /**
   * Adds the bits to the held-key state and republishes it; releaseKeys clears them the same way.
   */
  public static final void pressKeys(int mask) {
    KeyInput.state |= mask;

    if (DebugConfig.logKeys) {
      System.out.print("press -----> ");
    }

    KeyInput.apply(KeyInput.state);
  }

  public final void keyReleased(int keyCode) {
    if (inputLocked) {
      return;
    }

    releaseKeys(KeyInput.toMask(keyCode));
  }

  public static final void releaseKeys(int mask) {
    KeyInput.state &= ~mask;

    if (DebugConfig.logKeys) {
      System.out.print("release <----- ");
    }

    KeyInput.apply(KeyInput.state);
  }

  /**
   * Paces frames at 70 ms, about 14 per second. serviceRepaints makes paint finish inside each
   * frame, and the thread yields until the frame time is used up. When running turns false, the
   * loop ends and the game exits.
   */
  public final void run() {
    while (running) {
      long frameEnd = System.currentTimeMillis() + 70L;
      KeyInput.poll();

      repaint();
      serviceRepaints();

      while (frameEnd > System.currentTimeMillis())
        Thread.yield();
    }
    if (!running) {
      exitGame();
    }
  }

  /**
   * CMIDlet.display must be the MIDlet instance for this cast to succeed.
   */
  public static final void exitGame() {
    running = false;

    ((MIDlet) CMIDlet.display).notifyDestroyed();
  }

  /**
   * Resets the clip to the full screen before filling, and leaves it there.
   */
  public static final void drawFill(Graphics gfx, int color) {
    gfx.setColor(color);
    gfx.setClip(0, 0, 240, 320);
    gfx.fillRect(0, 0, 240, 320);
  }

  /**
   * Runs on the loader thread, alongside paint. Most steps only count up; real work happens at
   * step 1 (free the old level and its shared animations), 15 (map and scene data), 25 (animation
   * id list), 59 (load animations) and 80 (level data and scale). Memory logs divide bytes by 1023
   * to show rough kilobytes.
   */
  private static int advanceLoad() {
    if (loadStep == 1) {
      if (loadStep == 1) {
        // Passing false keeps images and animations loaded; only the ids shared by previousLevel
        // and the fixed ids 10 to 15 are unloaded below.
        releaseResources(false);

        if (previousLevel != -1) {
          animIdsNext = AnimationLoader.sharedIdsForLevel(previousLevel);
          AnimationLoader.unload(animIdsNext, GameData.animations, GameData.sprites);
          AnimationLoader.unload(new int[] { 10, 11, 12, 13, 14, 15 }, GameData.animations, GameData.sprites);
        }

        System.gc();
      }

    } else if (loadStep == 15) {
      long freeBefore = Runtime.getRuntime().freeMemory();

      TileMap loader;
      (loader = TileMap.getInstance()).load(currentLevel, "/bin/map.bin");
      mapManager = new MapRenderer(loader);

      System.out.println("Map Mem  :" + (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");

      SceneManager.loadLevel(currentLevel);

    } else if (loadStep == 25) {
      animIds = AnimationLoader.idsForLevel(currentLevel);

      // slots 0 and 2 stand for the two selected characters
      for (int i = 0; i < animIds.length; i++) {
        if (animIds[i] == 0) {
          animIds[i] = selectedA;
        }

        if (selectedA != selectedB && animIds[i] == 2) {
          animIds[i] = selectedB;
        }
      }

    } else if (loadStep == 59) {
      long freeBefore = Runtime.getRuntime().freeMemory();

      AnimationLoader.load("/bin/animation.bin", animIds, GameData.animations, GameData.sprites);
      AnimationLoader.prepare(GameData.sprites);

      loadStep = 59;

      System.out.println("Animation Mem  :" + (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");

    } else if (loadStep == 80) {
      long freeBefore = Runtime.getRuntime().freeMemory();

      gameData.loadLevel(currentLevel);
      MapRenderer.applyScale(currentLevel);

      System.out.println("Scenes+Script Mem  :" + (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");
    }

    loadStep++;

    return loadStep;
  }

  /**
   * True when any bit of mask is set in GameData.flags.
   */
  public static final boolean hasFlag(byte mask) {
    if ((GameData.flags & mask) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Drops level tables, scene scripts, actor records and the current scene, setting the scene ids
   * to -1. With releaseImages false, map images and animations stay loaded for the next level.
   */
  public static final void releaseResources(boolean releaseImages) {
    GameData.actorData = null;
    GameData.actorOffsets = null;

    actorIndex = null;
    actorMask = null;

    if (mapManager != null) {
      MapRenderer.mapData.clear(releaseImages);
    }

    releaseAnimations(releaseImages);

    CountdownRenderer.clear();

    GameData.sceneLengths = null;
    GameData.sceneActorCounts = null;
    GameData.sceneActors = null;
    GameData.sceneData = null;

    sceneId = -1;
    sceneStep = -1;
    activeSceneId = -1;

    SceneManager.eventData = null;
    SceneManager.triggerData = null;
    SceneManager.dialogTexts = null;

    if (GameMenu.effect != null) {
      GameMenu.effect.release();
      GameMenu.effect = null;
    }

    System.gc();
  }

  /**
   * Does nothing unless releaseImages is true; then every animation and sprite is released and
   * cleared, along with the map's dirty flags.
   */
  public static final void releaseAnimations(boolean releaseImages) {
    if (releaseImages) {
      for (int i = 0; i < GameData.animationCount; i++) {
        if (GameData.animations[i] != null) {
          GameData.animations[i].release();
          GameData.animations[i] = null;

          System.out.println("DEBUG >>\u3000realse animation[" + i + "].");
        }
      }

      for (int i = 0; i < GameData.sprites.length; i++) {
        if (GameData.sprites[i] != null) {
          GameData.sprites[i].release();
          GameData.sprites[i] = null;
        }
      }

      TileMap.dirtyFlags = null;
    }
  }

  /**
   * Field 0 of an actor's record is its type; a negative id gives -1.
   */
  public static final short getActorType(int actorId) {
    if (actorId < 0) {
      return -1;
    }
    return GameData.actorData[0
        + GameData.actorOffsets[actorId]];
  }

  /**
   * Lets a script create an actor with no level record: createActorShell picks up this class id
   * when the actor id is negative.
   */
  public static final void setActorClassId(int actorId) {
    pendingClassId = GameData.classIds[getActorType(actorId)];
  }

  /**
   * Takes the shell at the head of the free list and builds the right object in it. If the object
   * agrees to activate, the shell is unlinked from the free list, pushed to the front of the
   * active list, and recorded in actorIndex. If it refuses, the shell stays free and null is
   * returned.
   */
  public static final Actor activateActor(int actorId, boolean force) {
    DebugConfig.check(freeHead >= 0, "No available actor shells!");

    DebugConfig.check((actorId < 0) || (actorIndex[actorId] < 0), "actor #" + actorId + " has been already activated.");

    short shellId = (short) freeHead;

    createActorShell(actorId, shellId, force);

    if (shellId < 0) {
      return null;
    }

    if (actors[shellId].activate(shellId, actorId, force)) {
      if (actorId >= 0) {
        actorIndex[actorId] = shellId;
      }

      freeHead = actorNext[shellId];
      if (freeHead >= 0) {
        actorPrev[freeHead] = -1;
      }

      actorNext[shellId] = activeHead;
      if (activeHead >= 0) {
        actorPrev[activeHead] = shellId;
      }
      activeHead = shellId;

      DebugConfig.countActivation();

      return actors[shellId];
    }

    return null;
  }

  /**
   * Picks the object type from the class id of the actor's record, or from pendingClassId for a
   * negative actor id. Bit 0x0002 of the record flags blocks non-forced activation. Class 100 also
   * becomes the global enemy. The default keeps the hero object when this shell already holds it,
   * so shell 0 keeps the hero.
   */
  public static final void createActorShell(int actorId, int shellId, boolean force) {
    int classId;

    if ((actorId < 0) && !force) {
      return;
    }

    if (actorId >= 0) {
      short flags;

      if (((flags = GameData.actorData[2
          + GameData.actorOffsets[actorId]]) & 0x0002) != 0 && !force) {
        return;
      }

      short type = GameData.actorData[0
          + GameData.actorOffsets[actorId]];

      classId = GameData.classIds[type];
    } else {
      classId = pendingClassId;
    }

    if (classId < 0) {
      DebugConfig.error("ClassID 不存在 ");
      return;
    }

    switch (classId) {
    case 3:
    case 7:
    case 8:
    case 1000:
      actors[shellId] = new BattleScene();
      break;

    case 4:
      actors[shellId] = new BattleScene();
      actors[shellId].color = 16729344;
      break;

    case 100:
      actors[shellId] = new EnemyAi();

      enemy = (EnemyAi) actors[shellId];
      actors[shellId].color = 16725815;
      break;

    default:
      if (actors[shellId] != hero) {
        actors[shellId] = new Actor();
      }

      break;
    }

    actors[shellId].state = -1;

    if (pendingClassId >= 0) {
      pendingClassId = -1;
    }
  }

  /**
   * Asks the actor to deactivate. On success, the shell is unlinked from the active list, moving
   * activeHead when it was the head, and pushed onto the front of the free list, and actorIndex
   * marks the actor shell-less.
   */
  public static final Actor deactivateActor(int shellId) {
    int actorId;

    DebugConfig.check(((actorId = actors[shellId].slot) < 0) ||
        (actorIndex[actorId] >= 0), "actor " + actorId + " has not been activated yet.");

    if (actors[shellId].deactivate()) {
      if (actorId >= 0) {
        actorIndex[actorId] = -1;
      }

      if (actorPrev[shellId] >= 0) {
        actorNext[actorPrev[shellId]] = actorNext[shellId];
      } else {
        activeHead = actorNext[shellId];
      }

      if (actorNext[shellId] >= 0) {
        actorPrev[actorNext[shellId]] = actorPrev[shellId];
      }

      actorPrev[shellId] = -1;

      actorNext[shellId] = freeHead;
      if (freeHead >= 0) {
        actorPrev[freeHead] = (short) shellId;
      }
      freeHead = (short) shellId;

      DebugConfig.actorCount--;

      return actors[shellId];
    }

    return null;
  }

  /**
   * Forces activation and resets the actor when it has no shell yet, then returns its shell
   * object.
   */
  public static final Actor getOrActivateActor(int actorId) {
    if (actorIndex[actorId] < 0) {
      Actor created;

      (created = activateActor(actorId, true)).reset();
    }

    return actors[actorIndex[actorId]];
  }

  /**
   * The HUD is drawn only outside transitions and outside the script, cutscene and camera states
   * 16, 19 and 17.
   */
  public static final void drawWorldActors(Graphics gfx) {
    mapManager.paint(gfx, CameraController.x, CameraController.y);

    UiPanel.drawBackground(gfx);

    drawActors(gfx);

    if (!transitioning && screenState != 16
        && screenState != 19 && screenState != 17) {
      drawHudBars(gfx);
      return;
    }
  }

  // Sorts the visible actors by layer into a linked list and draws them.
  public static final void drawActors(Graphics gfx) {
    // Insertion sort into drawNext, with lower layers first. A new shell goes before existing
    // shells of the same layer, so ties draw in reverse active-list order. Shells with a negative
    // layer, or without the bits in 0x80000008, are skipped.
    int head = -1;

    for (int i = activeHead; i >= 0; i = actorNext[i]) {
      int layer;

      if ((layer = actors[i].layer) < 0) {
        continue;
      }

      if (!actors[i].hasFlag(-2147483640)) {
        continue;
      }

      int idx = head;
      int prev = -1;

      while ((idx >= 0) && (actors[idx].layer < layer)) {
        prev = idx;
        idx = drawNext[idx];
      }

      if (prev < 0) {
        head = i;
      } else {
        drawNext[prev] = i;
      }

      drawNext[i] = idx;
    }

    drawCursor = head;

    while (drawCursor >= 0) {
      actors[drawCursor].draw(gfx);

      // While darkened, the screen is filled black after each actor below layer 40. Since layers
      // ascend, only actors at layer 40 or above stay visible on top.
      if (UiPanel.darkened && actors[drawCursor].layer < 40) {
        drawFill(gfx, 0);
      }

      mapManager.addMarker(actors[drawCursor]);

      drawCursor = drawNext[drawCursor];
    }
  }

  /**
   * Runs actors first. Then a running scene drives the camera; state 17 leaves the camera alone;
   * otherwise the camera follows while no auto-move is counting down. The viewport redraws fully
   * once after mapDirty was set.
   */
  public static final void updateCamera() {
    updateActorsAll();

    if (sceneId >= 0) {
      advanceScene();
    } else if (screenState == 17) {
      CameraController.follow(false);
    } else {
      CameraController.follow(SceneManager.autoMoveCounter <= 0);
    }

    mapManager.updateViewport(CameraController.x, CameraController.y, mapDirty);
    mapDirty = false;
  }

  /**
   * Replaces all 60 shells with plain actors but keeps one hero object across levels, with its
   * animation cleared, placed in shell 0.
   */
  private static void initActors() {
    for (int i = 0; i < actors.length; i++) {
      actors[i] = new Actor();

      if (actors[i].animation != null) {
        actors[i].animation.release();
        actors[i].animation = null;
      }
    }

    if (hero == null)
      hero = new BattleScene2();
    hero.animation = null;

    actors[0] = hero;
  }

  /**
   * Links shells 0 to 59 into the free list in order and leaves the active list empty.
   */
  private static void resetActorPool() {
    if (DebugConfig.enabled)
      DebugConfig.actorCount = 0;

    for (int i = 0; i < 60; i++) {
      actorNext[i] = (short) (i + 1);
      actorPrev[i] = (short) (i - 1);
      actors[i].state = -1;
    }

    actorPrev[0] = -1;
    actorNext[59] = -1;

    activeHead = -1;
    freeHead = 0;
  }

  /**
   * First pass, from the highest actor id down: an actor is active if flag 0x0004 is set or if
   * both its grid mask and its exact rectangle overlap the view. Shells are created or freed to
   * match. Second pass: each active actor takes one branch — scripted scene step, auto-move, pause
   * turn, or normal animation, motion, AI and camera. Some branches return early and skip the
   * actors after it.
   */
  private static void updateActorsAll() {
    long viewMask = buildMask(CameraController.viewRect);

    for (int i = GameData.actorCount - 1; i >= 0; i--) {
      short flags = GameData.actorData[2 + GameData.actorOffsets[i]];

      boolean alwaysActive = (flags & 0x0004) == 4;
      boolean inGridView = (actorMask[i] & viewMask) != 0L;
      boolean isOnScreen = ImageUtil.boundsOverlap(CameraController.viewRect, getActorPos(i, Actor.tmpBoundsA));
      boolean shouldActivate = alwaysActive || (inGridView && isOnScreen);
      boolean shouldDeactivate = !shouldActivate;

      short shellId = actorIndex[i];

      if (shouldActivate) {
        Actor item;

        if ((shellId < 0) && ((item = activateActor(i, false)) != null)) {
          item.reset();
        }

      } else if (shouldDeactivate) {
        Actor item;

        if ((shellId >= 0) && ((item = deactivateActor(shellId)) != null)) {
          item.detach();
        }

        // When bits 0x0040 and 0x0002 are both set, bit 0x0002 is cleared as the actor leaves the
        // view, which lets it activate again without force later.
        if ((flags & 0x0042) == 66) {
          Actor.setSlotValueAt(i, (short) 2, flags & ~2);
        }
      }
    }

    // True only while a scene is built and stepping; actors in it are those with a target index
    // from buildSceneActors.
    boolean sceneRunning = (sceneStep >= 0) && (sceneId >= 0);

    for (int i = activeHead; i >= 0; i = drawCursor) {
      drawCursor = actorNext[i];

      Actor actor = actors[i];

      if (sceneRunning && actor.targetIndex >= 0) {
        try {
          actor.updateAnim();
        } catch (Exception e) {
          System.out.println("出错actorID：" + actor.slot);
        }

        actor.advanceAnimFrame();

      } else if (SceneManager.autoMoveCounter > 0 && actor.autoMoving && screenState != 19) {
        actor.updateAnim();
        actor.resetTimers();

        if (!SceneManager.stepMoves() && SceneManager.mover != null && SceneManager.mover.arrived) {
          setScreen(16);
          return;
        }

      } else if (SceneManager.pauseCounter > 0 && actor.frozen && screenState != 19) {
        actor.tickTimers();

        if (!SceneManager.stepTurns() && SceneManager.mover != null && SceneManager.mover.arrived) {
          setScreen(16);
          return;
        }

      } else {
        if (!EnemyAi.aiPaused || !(actor instanceof EnemyAi)) {
          if (actor == hero) {
            // The hero's reserved counter drops by one on every normal frame.
            hero.reserved--;
          }

          if (actor instanceof BattleScene2) {
            if (!UiPanel.heroFrozen) {
              actor.updateAnim();
              actor.applyMotion();
            }
          } else if (actor instanceof BattleScene) {
            if (actor.hitTimer == 0) {
              actor.updateAnim();
              actor.applyMotion();
            }
          } else if (actor instanceof EnemyAi) {
            if (!UiPanel.enemyFrozen) {
              actor.updateAnim();
              actor.applyMotion();
            }
          } else if (actor instanceof Actor) {
            actor.updateAnim();
            actor.applyMotion();
          }
        }

        if (screenState == 17) {
          if (actor != hero) {
            actor.updateAi();
            actor.applyMotion();
          }
        } else {
          if ((SceneManager.pauseCounter > 0 || SceneManager.autoMoveCounter > 0) && actor == hero) {
            return;
          }

          actor.updateAi();

          if (screenState == 16) {
            return;
          }

          if (CameraController.focus != null) {
            CameraController.focus.updateCamera();
          } else if (hero == actor) {
            hero.updateCamera();
          }
        }
      }
    }
  }

  // Marks each 512-pixel map cell covered by the rectangle as one bit.
  public static final long buildMask(short[] rect) {
    // Bits are laid out row by row, with as many bits per row as the map has columns. A 1600 by
    // 1100 map gives 4 columns and 3 rows. A rectangle from x 600 to 1100 at y 0 to 400 covers
    // columns 1 and 2 of row 0, giving mask 6. The map can therefore have at most 64 cells.
    long mask = 0L;

    int maxGridX = MapRenderer.mapData.pixelWidth - 1 >> 9;
    int maxGridY = MapRenderer.mapData.pixelHeight - 1 >> 9;

    int endGridX;
    if ((endGridX = rect[2] >> 9) > maxGridX) {
      endGridX = maxGridX;
    }

    int endGridY;
    if ((endGridY = rect[3] >> 9) > maxGridY) {
      endGridY = maxGridY;
    }

    int startGridY;
    if ((startGridY = rect[1] >> 9) < 0) {
      startGridY = 0;
    }

    int startGridX;
    if ((startGridX = rect[0] >> 9) < 0) {
      startGridX = 0;
    }

    int rowBits = maxGridX + 1;

    long block = 1L << startGridY * rowBits;

    for (int y = startGridY; y <= endGridY; y++) {
      for (int x = startGridX; x <= endGridX; x++) {
        mask |= block << x;
      }

      block <<= rowBits;
    }

    return mask;
  }

  /**
   * Copies the four shorts at field 10 of the actor record, the rectangle that buildMask and the
   * overlap test read, into outPos.
   */
  public static final short[] getActorPos(int actorId,
      short[] outPos) {
    System.arraycopy(GameData.actorData, GameData.actorOffsets[actorId] + 10,
        outPos, 0, 4);

    return outPos;
  }

  /**
   * Returns the first scene that lists the actor, or -1 when none does.
   */
  public static final int findSceneOfActor(int actorId) {
    for (int i = 0; i < GameData.sceneCount; i++) {
      for (int j = 0; j < GameData.sceneActorCounts[i]; j++) {
        if (GameData.sceneActors[i][j] == actorId) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Clears scene roles on all active actors, then activates each actor the scene lists and gives
   * it its index in that list, starting at frame 0.
   */
  public static final void buildSceneActors() {
    for (int i = activeHead; i >= 0; i = actorNext[i]) {
      actors[i].targetIndex = -1;
    }

    sceneStep = 0;
    sceneTimer = 0;

    for (int i = 0; i < GameData.sceneActorCounts[sceneId]; i++) {
      Actor actor = getOrActivateActor(GameData.sceneActors[sceneId][i]);

      actor.targetIndex = i;
      actor.frameNo = 0;

      actor.advanceAnimFrame();
    }
  }

  /**
   * Marks no scene running and despawns the shell of activeSceneId if it is active. activeSceneId
   * must be a valid actor id here. If the hero took part, its input is reset, its flags are cut to
   * the bits in 0x300000ff, and 0x40400000 is added.
   */
  public static final void endScene() {
    sceneId = -1;
    sceneStep = -1;
    sceneTimer = -1;

    short shellId;
    if ((shellId = actorIndex[activeSceneId]) >= 0) {
      actors[shellId].despawn(false);
    }

    activeSceneId = -1;
    sceneActor = null;

    if (hero.targetIndex >= 0) {
      hero.reset();

      hero.handleInput(0, -1, true);
      hero.flags &= 0x300000ff;
      hero.addFlags(1077936128);
    }
  }

  /**
   * Calls updateCamera over and over within one call until the scene ends, so the scene completes
   * in a single frame.
   */
  public static final void runScene() {
    while ((sceneId >= 0) && (sceneStep >= 0))
      updateCamera();
  }

  /**
   * Key 4096 runs the scene to its end at once, but only when property 16399 of the scene actor is
   * 0.
   */
  public static final void checkSceneTrigger(boolean inScene) {
    if ((sceneActor != null) &&
        (sceneActor.readProp(16399) == 0) && inScene &&
        (KeyInput.isPressed(4096))) {
      runScene();
    }
  }

  /**
   * The first call builds the scene. After that, the step moves on each frame, or every third
   * frame when the scene is slow. The timer grows by 3 per step either way, so timer / 3 keeps
   * pace with the step count. When the last step is reached, the scene ends and a cutscene screen
   * returns to the screen before it. Otherwise property 16399 decides whether the camera tracks
   * the scene actor or the hero.
   */
  public static final void advanceScene() {
    if (sceneStep < 0) {
      buildSceneActors();
      return;
    }

    if (UiPanel.slowScene) {
      sceneTimer++;
      if (sceneTimer % 3 == 0)
        sceneStep++;
    } else {
      sceneTimer += 3;
      sceneStep++;
    }

    if (sceneStep >= GameData.sceneLengths[sceneId]) {
      endScene();

      if (screenState == 19) {
        setScreen(lastScreenState);
        return;
      }
    } else if ((sceneActor.readProp(16399) != 2) &&
        (sceneActor.readProp(16399) != 1)) {
      CameraController.targetX = sceneActor.posX >> 8;
      CameraController.targetY = sceneActor.posY >> 8;

      if (sceneActor.frameNo == 0) {
        CameraController.follow(true);
        return;
      }

      CameraController.follow(false);
    } else {
      CameraController.follow(true);

      if (sceneActor.readProp(16399) == 1) {
        hero.updateCamera();
        return;
      }
    }
  }

  /**
   * Stores where the active actors are and caches their records for this level, then loads the
   * battle level with request 2.
   */
  public static final void startBattle(int level, int enemyX, int enemyY, int enemyLevel, boolean savePlayers) {
    saveActorState();
    saveActors(currentLevel);

    sceneRequest = 2;
    changeLevel(level);
  }

  /**
   * previousLevel lets load step 1 unload the animations that level shared.
   */
  public static final void changeLevel(int level) {
    previousLevel = currentLevel;

    currentLevel = level;
    setScreen(3);
  }

  /**
   * For active actors that have the bits in 0x80000014, writes flags, pixel position, action and
   * direction back into record fields 2, 8, 9, 7 and 3, so a later activation starts from there.
   */
  private static final void saveActorState() {
    for (int i = activeHead; i >= 0; i = actorNext[i]) {
      Actor actor;

      if (((actor = actors[i]) != null) && actor.hasFlag(-2147483628)) {
        Actor.setSlotValueAt(actor.slot, (short) 2, actor.flags);

        Actor.setSlotValueAt(actor.slot, (short) 8, actor.posX >> 8);

        Actor.setSlotValueAt(actor.slot, (short) 9, actor.posY >> 8);

        Actor.setSlotValueAt(actor.slot, (short) 7, actor.actionId);

        Actor.setSlotValueAt(actor.slot, (short) 3, actor.direction);
      }
    }
  }

  /**
   * Only actors with flags 0x0004 and 0x0010 are cached. The fields named by the first layout row
   * are copied into the storage, which is sized for both rows, and cached under this level and
   * actor id.
   */
  public static final void saveActors(int level) {
    for (int i = GameData.actorCount - 1; i >= 0; i--) {
      short flags = GameData.actorData[2 + GameData.actorOffsets[i]];
      byte[][] layout;

      if ((flags & 0x0004) == 4 && (flags & 0x0010) == 16 && (layout = Actor.defaultPayloadTable()) != null) {
        if (layout.length != 2) {
          System.out.println("ERROR: , 获得保存信息出错！约定返回为2维数组");
        } else {
          int firstSize = (layout[0] == null ? 0 : layout[0].length);
          short[] storage = new short[firstSize + (layout[1] == null ? 0 : layout[1].length)];
          int storageIndex = 0;

          if (layout[0] != null) {
            for (int j = 0; j < firstSize; j++) {
              storage[storageIndex++] = GameData.actorData[(layout[0][j] & 0xff) + GameData.actorOffsets[i]];
            }
          }

          cachePut(0, level, i, storage);
        }
      }
    }
  }

  // Packs 2 bits, 6 bits and 24 bits into one cache key.
  public static final int packKey(int zip, int searchId, int queryId) {
    // Level 3 and actor 17 with zip 0 give 3 << 24 | 17 = 50331665. Values wider than their field
    // are masked, so a search id of 64 packs the same as 0.
    return (zip & 0x3) << 30 | (searchId & 0x3F) << 24 | queryId & 0xFFFFFF;
  }

  public static final void cachePut(int zip, int searchId, int queryId, short[] records) {
    // Hashtable.put replaces any earlier entry under the same key.
    cachedPacks.put(String.valueOf(packKey(zip, searchId, queryId)), records);
  }

  /**
   * Loads the HUD art only where a slot is still empty, but reloads animations 18 and 8 and
   * recreates the victory animation on every call. Slots 0, 10, 11 and 12 are the HP bar pieces.
   * Slot 1 is the energy bar turned 180 degrees by transform 3.
   */
  public static final void loadHudImages() {
    if (numberImages == null) {
      numberImages = new Image[4];
      numberImages[0] = ImageUtil.load("num7");
      numberImages[1] = ImageUtil.load("num0");
      numberImages[2] = ImageUtil.load("num8");
      numberImages[3] = ImageUtil.load("num9");
    }

    AnimationLoader.load("/bin/animation.bin", new int[] { 18 },
        GameData.animations, GameData.sprites);

    AnimationLoader.load("/bin/animation.bin", new int[] { 8 },
        GameData.animations, GameData.sprites);

    Actor.victoryAnim = new Animation(GameData.animations[8],
        120, 160, effectAction);

    if (yingziImage == null)
      yingziImage = ImageUtil.load("yingzi");
    if (winImage == null)
      winImage = ImageUtil.load("win");
    if (loseImage == null) {
      loseImage = ImageUtil.load("lose");
    }
    if (hudImages == null) {
      hudImages = new Image[15];
    }

    if (hudImages[0] == null) {
      hudImages[0] = ImageUtil.load("hp1");
      hudImages[10] = ImageUtil.load("hp2");
      hudImages[11] = ImageUtil.load("hp3");
      hudImages[12] = ImageUtil.load("hp4");

      hpFront = hudImages[0];
      hpFrontEdge = hudImages[10];
      hpFrame = hudImages[11];
      hpBack = hudImages[0];
      hpBackEdge = hudImages[10];
      hpBackFrame = hudImages[11];
    }

    if (hudImages[1] == null) {
      hudImages[1] = ImageUtil.load("mp");

      if (hudImages[1] != null) {
        hudImages[1] = Image.createImage(hudImages[1], 0, 0, hudImages[1].getWidth(), hudImages[1].getHeight(), 3);
      }
    }

    if (hudImages[2] == null) {
      hudImages[2] = ImageUtil.load("jq");
    }
    if (hudImages[13] == null) {
      hudImages[13] = ImageUtil.load("jq2");
    }
    if (hudImages[3] == null) {
      hudImages[3] = ImageUtil.load("win");
    }
    if (hudImages[4] == null) {
      hudImages[4] = ImageUtil.load("lose");
    }
    if (hudImages[5] == null) {
      hudImages[5] = ImageUtil.load("dou");
    }
    if (hudImages[6] == null) {
      hudImages[6] = ImageUtil.load("ui");
    }
    if (hudImages[7] == null) {
      hudImages[7] = ImageUtil.load("sys");
    }
    if (hudImages[8] == null) {
      hudImages[8] = ImageUtil.load("menu");
    }
    if (hudImages[9] == null)
      hudImages[9] = ImageUtil.load("shop");
  }

  /**
   * Each HP bar shows half of the maximum HP, switching to the low-HP images below half. With max
   * 200 and HP 150, barSize is 100 and barHp is 50, so the left bar's clip starts half its width
   * in. The right bar is mirrored and clips from its left edge instead. Energy and combo bars are
   * clipped by percent in the same way.
   */
  public static final void drawHudBars(Graphics gfx) {
    Actor a = hero;
    Actor b = enemy;
    gfx.drawImage(hudImages[6], 0, 0, 20);

    gfx.drawRegion(hudImages[6], 0, 0, hudImages[6].getWidth(), hudImages[6].getHeight(), 2, 240, 0, 24);

    for (int i = 0; i < winFlags.length; i++) {
      if (winFlags[i] == 1)
        gfx.drawImage(winImage, (18 + i * winImage.getWidth() + 2), 40, 0);
      if (winFlags[i] == -1)
        gfx.drawImage(loseImage, (18 + i * winImage.getWidth() + 2), 40, 0);
      if (loseFlags[i] == 1)
        gfx.drawImage(winImage, (190 + i * winImage.getWidth() + 2), 40, 0);
      if (loseFlags[i] == -1) {
        gfx.drawImage(loseImage, (190 + i * winImage.getWidth() + 2), 40, 0);
      }
    }
    if (a.stats[0] < (a.stats[1]) / 2) {
      hpFront = hudImages[11];
      hpFrontEdge = hudImages[12];
    } else {
      hpFront = hudImages[0];
      hpFrontEdge = hudImages[10];

      gfx.drawImage(hpFrame, 11, 16, 0);
    }

    if (b.stats[0] < (b.stats[1]) / 2) {
      hpBack = hudImages[11];
      hpBackEdge = hudImages[12];
    } else {
      hpBack = hudImages[0];
      hpBackEdge = hudImages[10];
      gfx.drawRegion(hpBackFrame, 0, 0, hpBackFrame.getWidth(), hpBackFrame.getHeight(), 2, 230, 16, 24);
    }

    hudFrame++;

    if (hpMarkerRight <= 0) {
      hpMarkerRight = (b.stats[1]) / 2;
    }
    // A zero maximum would make barSize 0 and divide by zero below, so the bars are skipped for
    // that frame.
    if ((a.stats[1]) == 0) {
      return;
    }

    // each bar shows half of the maximum hp; the marker trails the current value
    int barHp = a.stats[0] - (a.stats[1]) / 2;
    int barSize = (a.stats[1]) / 2;
    if (a.stats[0] < (a.stats[1]) / 2) {
      barHp = a.stats[0];
    }

    if ((hpMarkerLeft <= 0) || (a.stats[0] > 9900) || (barHp > hpMarkerLeft)) {
      hpMarkerLeft = (a.stats[1]) / 2;
    }
    // Every second frame, the trailing marker closes a third of the gap to the HP, snapping to it
    // when the gap is under 20. A marker at 100 with HP 40 goes to 80, then 67, then 58, then 40.
    if ((hudFrame % 2 == 0) && (barHp < hpMarkerLeft)) {
      if ((hpMarkerLeft - barHp < 20) && (barHp != 0)) {
        hpMarkerLeft = barHp;
        hudFrame = 0;
      } else {
        hpMarkerLeft -= (hpMarkerLeft - barHp) / 3;
        hudFrame = 0;
      }
    }

    gfx.setClip(12 + hpFrontEdge.getWidth() * (barSize - hpMarkerLeft) / barSize, 16, hpFrontEdge.getWidth(), hpFrontEdge.getHeight());

    gfx.drawImage(hpFrontEdge, 11, 16, 0);

    gfx.setClip(12 + hpFront.getWidth() * (barSize - barHp) / barSize, 16, hpFront.getWidth(), hpFront.getHeight());

    gfx.drawImage(hpFront, 11, 16, 0);

    barHp = b.stats[0] - (b.stats[1]) / 2;
    barSize = (b.stats[1]) / 2;
    if (b.stats[0] < (b.stats[1]) / 2) {
      barHp = b.stats[0];
    }
    if ((b.stats[0] > 9900) || (barHp > hpMarkerRight)) {
      hpMarkerRight = (b.stats[1]) / 2;
    }
    // The right marker closes a fifth of the gap each time and snaps when the gap is under 50.
    if ((hudFrame % 2 == 0) && (barHp < hpMarkerRight)) {
      if ((hpMarkerRight - barHp < 50) && (barHp != 0)) {
        hpMarkerRight = barHp;

        hudFrame = 0;
      } else {
        hpMarkerRight -= (hpMarkerRight - barHp) / 5;

        hudFrame = 0;
      }
    }

    gfx.setClip(230 - hpBackEdge.getWidth(), 16, hpBackEdge.getWidth() * hpMarkerRight / barSize, hpBackEdge.getHeight());

    gfx.drawRegion(hpBackEdge, 0, 0, hpBackEdge.getWidth(), hpBackEdge.getHeight(), 2, 230, 16, 24);

    gfx.setClip(230 - hpBack.getWidth(), 16, hpBack.getWidth() * barHp / barSize, hpBack.getHeight());

    gfx.drawRegion(hpBack, 0, 0, hpBack.getWidth(), hpBack.getHeight(), 2, 230, 16, 24);

    gfx.setClip(19 + hudImages[1].getWidth() * (100 - a.energy) / 100, 28, hudImages[1].getWidth(), hudImages[1].getHeight());

    gfx.drawImage(hudImages[1], 19, 28, 0);

    gfx.setClip(221 - hudImages[1].getWidth(), 28, hudImages[1].getWidth() * b.energy / 100, hudImages[1].getHeight());

    gfx.drawRegion(hudImages[1], 0, 0, hudImages[1].getWidth(), hudImages[1].getHeight(), 2, 221, 28, 24);

    gfx.setClip(0, 0, 240, 320);
    gfx.drawImage(hudImages[7], 0, 320, 36);

    gfx.drawRegion(hudImages[7], 0, 0, hudImages[7].getWidth(), hudImages[7].getHeight(), 2, 240, 320, 40);

    if (a.comboGauge != 0) {
      gfx.setClip(33, 320 - hudImages[2].getHeight() - 2, hudImages[2].getWidth() * a.comboGauge / 100, hudImages[2].getHeight());

      if (a.comboGauge > 40)
        gfx.drawImage(hudImages[13], 33, 320 - hudImages[13].getHeight() - 2, 0);
      else {
        gfx.drawImage(hudImages[2], 33, 320 - hudImages[2].getHeight() - 2, 0);
      }
    }

    if (b.comboGauge != 0) {
      gfx.setClip(155 + hudImages[2].getWidth() * (100 - b.comboGauge) / 100, 320 - hudImages[2].getHeight() - 2, hudImages[2].getWidth() * b.comboGauge / 100, hudImages[2].getHeight());

      if (b.comboGauge > 40) {
        gfx.drawRegion(hudImages[13], 0, 0, hudImages[13].getWidth(), hudImages[13].getHeight(), 2, 155, 320 - hudImages[13].getHeight() - 2, 20);
      } else {
        gfx.drawRegion(hudImages[2], 0, 0, hudImages[2].getWidth(), hudImages[2].getHeight(), 2, 155, 320 - hudImages[2].getHeight() - 2, 20);
      }
    }

    gfx.setClip(0, 0, 240, 320);

    gfx.drawImage(hudImages[9], 10, 320 - hudImages[8].getHeight() + 6, 6);

    gfx.drawImage(hudImages[8], 230, 320 - hudImages[8].getHeight() + 6, 10);

    gfx.setClip(0, 0, 240, 320);

    gfx.setClip(0, 0, 240, 320);
    for (int i = 0; i < a.comboLevel; i++) {
      gfx.drawImage(hudImages[5], (-4 + i * 6), 320 - hudImages[5].getHeight() + 9, 6);
    }

    for (int i = 0; i < b.comboLevel; i++) {
      gfx.drawImage(hudImages[5], (240 + i * 6 - 7), 320 - hudImages[5].getHeight() + 9, 10);
    }

    gfx.drawImage(numberImages[0], 50, 285, 0);
    gfx.drawImage(numberImages[1], 75, 285, 0);

    gfx.drawImage(numberImages[2], 145, 285, 0);
    gfx.drawImage(numberImages[3], 170, 285, 0);

    gfx.drawImage(avatarImage, 0, 62, 6);
    gfx.setClip(0, 0, 240, 320);
    TextRenderer.drawString(gfx, "" + BattleScene2.coins, avatarImage.getWidth() + 5, 54, 0, 16711680);
  }

  private static void runGc() {
    System.gc();
  }

  /**
   * The battle and menu screen, state 20, is run and drawn wholly by GameMenu.
   */
  private static void updateBattle() {
    GameMenu.update();
  }

  private static void drawBattle(Graphics gfx) {
    GameMenu.paint(gfx);
  }

  public final void showNotify() {
  }

  /**
   * When the canvas is hidden: screen 55 in controller state 0 only suspends sound; a pending exit
   * consumes one hide without pausing; otherwise the game pauses and held keys are cleared.
   */
  public final void hideNotify() {
    if ((screenState == 55) && (0 == GameController.state)) {
      SoundPlayer.suspended = true;
      return;
    }

    if (exitPending) {
      KeyInput.clear();
      exitPending = false;

      return;
    }

    if (screenState == 9) {
      KeyInput.clear();
    }
    if (!paused)
      paused = true;
    KeyInput.clear();
  }

  /**
   * While a message or the touch-to-continue prompt is up, any touch inside the screen sends key 5
   * to clear it. Paused touches map the bottom corners to the soft keys. Play screens 4, 15, 16
   * and 18 pass touches to the hero, and the remaining screens go to handleTouch.
   */
  public final void pointerPressed(int x, int y) {
    if (!GameMenu.showMessage && !introTouchPending) {
      if (paused) {
        if ((x < 50) && (y > 280))
          keyPressed(21);
        else if ((x > 190) && (y > 280)) {
          keyPressed(22);
        }

        scrollOffset++;
        return;
      }

      if (screenState == 31) {
        if ((x >= 17) && (x <= 57) && (y >= 165) && (y <= 190)) {
          keyPressed(21);
        }
        return;
      }

      if (screenState == 30) {
        return;
      }

      if (screenState == 20) {
        GameMenu.onPointerPressed(x, y);
        return;
      }

      if (screenState != 4 && screenState != 16 && screenState != 15 && screenState != 18) {
        handleTouch(x, y);
        return;
      }

      hero.handleTouch(x, y);
      return;
    }

    if ((x > 0) && (x < 240) && (y > 0) && (y < 320))
      keyPressed(5);
  }

  /**
   * Touch presses never get matching key releases, so lifting the finger clears every held key.
   */
  public final void pointerReleased(int x, int y) {
    KeyInput.clear();
  }

  /**
   * Only the four corner values are passed on, so a fifth menu-index entry in a region is ignored.
   */
  public static final boolean inRegion(int x, int y, short[] region) {
    return ImageUtil.contains(x, y, new short[] { region[0], region[1], region[2], region[3] });
  }

  /**
   * Turns taps into the key codes the screens already handle. Screens that break out of the
   * labelled block — help, about and settings — then test the page-arrow regions 7 and 8, and
   * after that the soft-key corners. Every other screen returns from inside the switch.
   */
  public static final void handleTouch(int x, int y) {
    if (screenState == 33) {
      if (inRegion(x, y, new short[] { 5, 160, 45, 200 })) {
        CMIDlet.canvas.keyPressed(21);
        return;
      }
      if (inRegion(x, y, new short[] { 200, 160, 230, 200 })) {
        instance.keyPressed(22);
      }
      return;
    }

    // screens that break out of this block only check the soft key regions
    softKeys: {
      switch (screenState) {
      case 0:
        break softKeys;

      case 2:
        if (showTwoButtons) {
          if (inRegion(x, y, new short[] { 15, 172, 65, 212, 0 })) {
            instance.keyPressed(21);
            return;
          }
          if (inRegion(x, y, new short[] { 175, 172, 225, 212, 0 })) {
            instance.keyPressed(22);
          }
          return;
        }

        if (showBottomButtons) {
          if (inRegion(x, y, new short[] { 0, 290, 40, 320, 0 })) {
            instance.keyPressed(21);
            return;
          }
          if (inRegion(x, y, new short[] { 200, 290, 240, 320, 0 })) {
            instance.keyPressed(22);
          }
          return;
        }

        if (showNoSaveMessage) {
          instance.keyPressed(5);
          return;
        }

        if (showTwoButtons) {
          if (inRegion(x, y, touchRegions[9])) {
            instance.keyPressed(21);
            return;
          }
          if (inRegion(x, y, touchRegions[10])) {
            instance.keyPressed(22);
          }
          return;
        }

        if (confirmDeleteRecords) {
          if (inRegion(x, y, new short[] { 3, 135, 58, 219 })) {
            instance.keyPressed(21);
            return;
          }
          if (inRegion(x, y, new short[] { 189, 134, 232, 210 })) {
            instance.keyPressed(22);
            return;
          }
        } else {
          if (inRegion(x, y, touchRegions[2])) {
            instance.keyPressed(1);
            return;
          }
          if (inRegion(x, y, touchRegions[3])) {
            instance.keyPressed(5);
            return;
          }
          if (inRegion(x, y, touchRegions[4])) {
            instance.keyPressed(2);
          }
        }
        return;

      case 3:
      case 23:
        instance.keyPressed(5);
        return;

      case 9:
      case 10:
        break;

      case 21:
      case 22:
        // In settings, the first tap on a row only highlights it and a second tap on the same row
        // confirms with key 5.
        if (inRegion(x, y, touchRegions[5])) {
          if (menuIndex == touchRegions[5][4]) {
            instance.keyPressed(5);
            break;
          }
          menuIndex = touchRegions[5][4];
          break;
        }
        if (inRegion(x, y, touchRegions[6])) {
          if (menuIndex == touchRegions[6][4]) {
            instance.keyPressed(5);
            break;
          }
          menuIndex = touchRegions[6][4];
        }
        break;

      case 40:
      case 43:
        MenuScreen.pointerStart(x, y);
        return;

      case 42:
        MenuScreen.pointerSave(x, y);
        return;

      case 55:
        if (inRegion(x, y, touchRegions[0])) {
          instance.keyPressed(21);
          return;
        }
        if (inRegion(x, y, touchRegions[1])) {
          instance.keyPressed(22);
          return;
        }
        return;

      case 56:
        if (inRegion(x, y, new short[] { 0, 290, 30, 320 })) {
          instance.keyPressed(21);
        } else if (inRegion(x, y, new short[] { 210, 290, 240, 320 })) {
          instance.keyPressed(22);
        }
        if (inRegion(x, y, new short[] { 89, 249, 110, 262 })) {
          instance.keyPressed(4);
          return;
        }
        if (inRegion(x, y, new short[] { 129, 249, 151, 263 })) {
          instance.keyPressed(4);
          return;
        }
        return;

      case 57:
        if (inRegion(x, y, new short[] { 0, 290, 30, 320 })) {
          instance.keyPressed(21);
          return;
        }
        if (inRegion(x, y, new short[] { 210, 290, 240, 320 })) {
          instance.keyPressed(22);
          return;
        }
        return;

      default:
        return;
      }

      if (inRegion(x, y, touchRegions[7])) {
        instance.keyPressed(3);
      } else if (inRegion(x, y, touchRegions[8])) {
        instance.keyPressed(4);
      }
    }

    if (inRegion(x, y, touchRegions[0])) {
      instance.keyPressed(21);
      return;
    }
    if (inRegion(x, y, touchRegions[1])) {
      instance.keyPressed(22);
      return;
    }
  }

  /**
   * The file holds an int count followed by that many UTF strings, twice: help first, then about.
   * A missing resource or short file throws inside the try and is only logged, which leaves the
   * arrays unset or partly filled.
   */
  public final void readHelpAboutFile() {
    DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(helpAboutPath));
    try {
      int count = stream.readInt();
      helpTexts = new String[count];
      for (int i = 0; i < count; i++) {
        helpTexts[i] = stream.readUTF();
        System.out.println(helpTexts[i]);
      }

      int aboutCount = stream.readInt();
      aboutTexts = new String[aboutCount];
      for (int i = 0; i < aboutCount; i++) {
        aboutTexts[i] = stream.readUTF();
        System.out.println(aboutTexts[i]);
      }

      stream.close();
    } catch (Exception e) {
      System.out.println("readHelpAboutInfo() " + e.getMessage());
    }
  }

  /**
   * selectedTask counts from 1. The detail text starts at taskBox height, so it scrolls up into
   * view from below.
   */
  private static void loadTaskScreen() {
    KeyInput.clear();
    currentTask = TaskGroup.groups[selectedTask - 1];
    taskOffsetMain = 0;
    taskOffsetSub = 0;
    UiPanel.dialogPanel = UiPanel.createPanel(taskBox[1], taskBox[2], taskBox[3], taskBox[4], 6, UiPanel.panelStyle, 3);
    taskScrollX = taskBox[4];
    UiPanel.choicePanel = UiPanel.createPanel(taskListBox[1], taskListBox[2], taskListBox[3], taskListBox[4], 6, UiPanel.panelStyle, 3);
  }

  private static void unloadTaskScreen() {
    KeyInput.clear();
    UiPanel.closePanel(UiPanel.dialogPanel);
    UiPanel.closePanel(UiPanel.choicePanel);
  }

  /**
   * Modal flags are checked in a fixed order, and only the first one set handles input. Status 0
   * goes through the yes/no prompt to 1; status 99 becomes 100 and shows the finish text and then
   * the reward, which is granted when that screen is dismissed; status 100 shows the already-done
   * note; any other status shows the already-accepted note.
   */
  private static void updateTaskScreen() {
    if (acceptTextShown) {
      if (KeyInput.isPressed(16384)) {
        acceptTextShown = false;
        UiPanel.closePanel(UiPanel.messagePanel);
        UiPanel.dialogPanel = UiPanel.createPanel(taskBox[1], taskBox[2], taskBox[3], taskBox[4], 6, UiPanel.panelStyle, 3);
        UiPanel.choicePanel = UiPanel.createPanel(taskListBox[1], taskListBox[2], taskListBox[3], taskListBox[4], 6, UiPanel.panelStyle, 3);
        return;
      }
    } else if (finishTextShown) {
      if (KeyInput.isPressed(16384)) {
        finishTextShown = false;
        rewardShown = true;
        return;
      }
    } else if (rewardShown) {
      if (KeyInput.isPressed(16384)) {
        rewardShown = false;
        UiPanel.closePanel(UiPanel.messagePanel);
        UiPanel.dialogPanel = UiPanel.createPanel(taskBox[1], taskBox[2], taskBox[3], taskBox[4], 6, UiPanel.panelStyle, 3);
        UiPanel.choicePanel = UiPanel.createPanel(taskListBox[1], taskListBox[2], taskListBox[3], taskListBox[4], 6, UiPanel.panelStyle, 3);
        SceneManager.grantReward(currentTask.taskIds[taskOffsetMain + taskOffsetSub]);
        return;
      }
    } else if (taskAlreadyAccepted) {
      if (KeyInput.isPressed(16384)) {
        taskAlreadyAccepted = false;
        return;
      }
    } else if (taskAlreadyDone) {
      if (KeyInput.isPressed(16384)) {
        taskAlreadyDone = false;
        return;
      }
    } else if (confirmingAccept) {
      if (KeyInput.isPressed(1)) {
        acceptChoice = 0;
      }
      if (KeyInput.isPressed(2)) {
        acceptChoice = 1;
      }
      if (KeyInput.isPressed(16384)) {
        switch (acceptChoice) {
        case 0:
          TaskRecords.all[currentTask.taskIds[taskOffsetMain + taskOffsetSub]].status = 1;
          confirmingAccept = false;
          acceptChoice = 0;
          acceptTextShown = true;
          UiPanel.closePanel(UiPanel.dialogPanel);
          UiPanel.closePanel(UiPanel.choicePanel);
          UiPanel.messagePanel = UiPanel.createPanel(taskRewardBox[1], taskRewardBox[2], taskRewardBox[3], taskRewardBox[4], 6, UiPanel.panelStyle, 3);
          break;

        case 1:
          confirmingAccept = false;
          acceptChoice = 0;
          break;

        default:
          break;
        }
        return;
      }
    } else {
      // The list shows three rows from taskOffsetMain, and taskOffsetSub is the highlighted row.
      // With 5 tasks, moving down past row 2 scrolls the top instead, and it stops when the
      // selected task main + sub reaches count - 1.
      if (KeyInput.isPressed(1)) {
        taskAlreadyDone = false;
        taskAlreadyAccepted = false;
        if (taskOffsetSub == 0) {
          if (taskOffsetMain != 0) {
            taskOffsetMain--;
          }
        } else {
          taskOffsetSub--;
        }
      } else if (KeyInput.isPressed(2)) {
        taskAlreadyDone = false;
        taskAlreadyAccepted = false;
        if (taskOffsetMain + taskOffsetSub + 1 < currentTask.count) {
          if (taskOffsetSub < 2) {
            taskOffsetSub++;
          } else {
            taskOffsetMain++;
          }
        }
      }

      if (KeyInput.isPressed(16384)) {
        TaskRecords task = TaskRecords.all[currentTask.taskIds[taskOffsetMain + taskOffsetSub]];

        if (task.status == 0) {
          confirmingAccept = true;
        } else if (task.status == 99) {
          task.status = 100;
          finishTextShown = true;
          UiPanel.closePanel(UiPanel.dialogPanel);
          UiPanel.closePanel(UiPanel.choicePanel);
          UiPanel.messagePanel = UiPanel.createPanel(taskRewardBox[1], taskRewardBox[2], taskRewardBox[3], taskRewardBox[4], 6, UiPanel.panelStyle, 3);
        } else if (task.status == 100) {
          taskAlreadyDone = true;
        } else {
          taskAlreadyAccepted = true;
        }
      }

      if (KeyInput.isPressed(8192)) {
        setScreen(16);
      }
    }
  }

  /**
   * A modal text in the reward box replaces the list and detail panels until it is dismissed.
   */
  private static void drawTaskScreen(Graphics gfx) {
    drawWorld(gfx);

    if (!UiPanel.panelOpen) {
      return;
    }

    if (acceptTextShown) {
      gfx.setColor(0x00FF0000);
      drawTextBox(gfx, TaskRecords.all[currentTask.taskIds[taskOffsetMain + taskOffsetSub]].acceptText, taskRewardBox, 16776960, 16776960, false);
      return;
    }

    if (finishTextShown) {
      gfx.setColor(0x00FF0000);
      drawTextBox(gfx, TaskRecords.all[currentTask.taskIds[taskOffsetMain + taskOffsetSub]].finishText, taskRewardBox, 16776960, 16776960, false);
      return;
    }

    if (rewardShown) {
      gfx.setColor(0x00FF0000);
      drawTextBox(gfx, "获得奖励：" + describeReward(currentTask.taskIds[taskOffsetMain + taskOffsetSub]), taskRewardBox, 16776960, 16776960, false);
      return;
    }

    drawTaskLines(gfx, taskListBox, 16777215, 65535);
    drawTaskDetail(gfx, taskBox, 16777215, 65535);
  }

  /**
   * The value -32768 marks an absent reward. Stat rewards use type codes 1, 3, 4, 5, 14, 19 and
   * 35, and any other code adds nothing. Items are created as kind 1 and equipment as kind 0 to
   * get their names, and parts after the first are separated by commas.
   */
  public static final String describeReward(int taskId) {
    TaskRecords task = TaskRecords.all[taskId];
    String rewardText = "";

    if (task.rewardType1 != -32768) {
      switch (task.rewardType1) {
      case 1:
        rewardText = rewardText + "最大生命+" + task.rewardValue1;
        break;

      case 3:
        rewardText = rewardText + "最大魔法+" + task.rewardValue1;
        break;

      case 4:
        rewardText = rewardText + "攻击力+" + task.rewardValue1;
        break;

      case 5:
        rewardText = rewardText + "防御力+" + task.rewardValue1;
        break;

      case 14:
        rewardText = rewardText + "金钱+" + task.rewardValue1;
        break;

      case 19:
        rewardText = rewardText + "等级+" + task.rewardValue1;
        break;

      case 35:
        rewardText = rewardText + "经验值+" + task.rewardValue1;
        break;

      default:
        break;
      }
    }

    if (task.rewardType2 != -32768) {
      if (rewardText != "") {
        rewardText = rewardText + ",";
      }

      switch (task.rewardType2) {
      case 1:
        rewardText = rewardText + "最大生命+" + task.rewardValue2;
        break;

      case 3:
        rewardText = rewardText + "最大魔法+" + task.rewardValue2;
        break;

      case 4:
        rewardText = rewardText + "攻击力+" + task.rewardValue2;
        break;

      case 5:
        rewardText = rewardText + "防御力+" + task.rewardValue2;
        break;

      case 14:
        rewardText = rewardText + "金钱+" + task.rewardValue2;
        break;

      case 19:
        rewardText = rewardText + "等级+" + task.rewardValue2;
        break;

      case 35:
        rewardText = rewardText + "经验值+" + task.rewardValue2;
        break;

      default:
        break;
      }
    }

    if (task.itemId != -32768) {
      if (rewardText != "")
        rewardText = rewardText + ",";
      Item item = Item.create((short) 1, task.itemId);

      rewardText = rewardText + item.getName() + "x" + task.itemCount;
    }

    if (task.equipId != -32768) {
      if (rewardText != "") {
        rewardText = rewardText + ",";
      }
      Item item = Item.create((short) 0, task.equipId);

      rewardText = rewardText + item.getName() + "x" + task.equipCount;
    }

    return rewardText;
  }

  /**
   * Rows are 20 pixels apart; the highlighted row uses selectedColor, finished tasks are grey and
   * the rest use color.
   */
  public static final void drawTaskLines(Graphics gfx, int[] box, int selectedColor, int color) {
    for (int i = 0; i < 3; i++) {
      TaskRecords task = TaskRecords.all[currentTask.taskIds[(taskOffsetMain + i)]];

      if (taskOffsetMain + i >= currentTask.count)
        return;

      String label;
      if (task.type == 0)
        label = "" + (taskOffsetMain + i + 1) + "." + "主线:" + task.title;
      else {
        label = "" + (taskOffsetMain + i + 1) + "." + "支线:" + task.title;
      }
      if (taskOffsetSub == i) {
        gfx.setColor(selectedColor);
        gfx.drawString(label, box[1], box[2] + i * 20, 0);
      } else if (task.status == 100) {
        gfx.setColor(125, 125, 125);
        gfx.drawString(label, box[1], box[2] + i * 20, 0);
      } else {
        gfx.setColor(color);
        gfx.drawString(label, box[1], box[2] + i * 20, 0);
      }
    }
  }

  /**
   * Builds the detail text with '|' as line breaks for drawScrollText. It moves the text up 2
   * pixels a frame and restarts it at the box height once its bottom has scrolled past the box
   * top.
   */
  public static final void drawTaskDetail(Graphics gfx, int[] box, int selectedColor, int color) {
    if (taskAlreadyAccepted) {
      gfx.setColor(color);
      gfx.drawString("你已经接受了这个任务！", box[1], box[2], 0);
      return;
    }
    if (taskAlreadyDone) {
      gfx.setColor(color);
      gfx.drawString("你已经完成了这个任务！", box[1], box[2], 0);
      return;
    }
    if (confirmingAccept) {
      gfx.setColor(color);
      gfx.drawString(acceptQuestion, box[1], box[2], 0);

      switch (acceptChoice) {
      case 0:
        gfx.setColor(selectedColor);
        gfx.drawString("是", box[1], box[2] + 20, 0);
        gfx.setColor(color);
        gfx.drawString("否", box[1], box[2] + 40, 0);
        break;
      case 1:
        gfx.setColor(color);
        gfx.drawString("是", box[1], box[2] + 20, 0);
        gfx.setColor(selectedColor);
        gfx.drawString("否", box[1], box[2] + 40, 0);
        break;
      default:
        break;
      }
      return;
    }

    TaskRecords task = TaskRecords.all[currentTask.taskIds[(taskOffsetMain + taskOffsetSub)]];
    String status = "";

    switch (task.status) {
    case 0:
      status = "未接受";
      break;
    case 1:
      status = "未完成";
      break;
    case 99:
      status = "已完成,未提交";
      break;
    case 100:
      status = "已完成";
      break;
    default:
      break;
    }

    String taskDetail = task.description + "|" + "任务状态：" + status;

    String fullText = taskDetail + "|任务奖励：|" + describeReward(currentTask.taskIds[(taskOffsetMain + taskOffsetSub)]);

    gfx.setColor(color);
    int textBottom = drawScrollText(gfx, fullText, taskScrollX -= 2, box, 20);

    if (-taskScrollX > textBottom - box[2])
      taskScrollX = box[4];
  }

  // Lines end at '|' or when the box width is reached; returns the bottom of the last line.
  public static final int drawScrollText(Graphics gfx, String text, int yOffset, int[] box, int align) {
    // Each character's width is added before the checks. On overflow i is stepped back, so the
    // character that did not fit starts the next line. A '|' ends the line without being drawn.
    // Anchor 17 centres each line in the box and 20 aligns it left.
    String lineText = null;
    int lineWidth = 0;
    int x = box[1];
    int y = box[2];
    int maxWidth = box[3];
    int lineEnd = 0;
    int lineStart = 0;

    for (int i = 0; i < text.length(); i++) {
      lineWidth += gfx.getFont().charWidth(text.charAt(i));
      if (text.charAt(i) == '|') {
        lineText = text.substring(lineStart, i - 1 + 1);
        lineStart = i + 1;
        lineWidth = 0;
      } else if (lineWidth > maxWidth) {
        i--;
        lineText = text.substring(lineStart, i + 1);
        lineWidth = 0;
        lineStart = i + 1;
      } else if (i == text.length() - 1) {
        lineText = text.substring(lineStart, i + 1);
        lineWidth = 0;
      }

      if (lineText != null) {
        gfx.setClip(box[1], box[2], box[3], box[4]);

        switch (align) {
        case 17:
          x = box[1] + box[3] / 2;
          gfx.drawString(lineText, x, y + yOffset, align);
          break;
        case 20:
          gfx.drawString(lineText, x, y + yOffset, align);
          break;
        default:
          break;
        }

        lineEnd = y += gfx.getFont().getHeight() + 2;
        lineText = null;

        gfx.setClip(0, 0, 240, 320);
      }
    }

    return lineEnd;
  }

  // Wraps text to the box width; '#' forces a line break.
  public static final void drawTextBox(Graphics gfx, String text, int[] box, int color, int outlineColor, boolean outlined) {
    // Grows the line one character at a time until it is no longer narrower than the box width
    // minus 4, then backs off one character. A '#' ends the line early and is skipped. Lines are
    // one small-font height apart, and the clip hides any that fall below the box.
    smallFont = Font.getFont(0, 0, 8);

    int start = 0;
    int end = 0;
    int charHeight = smallFont.getHeight();
    int width = box[3];
    int top = box[2];
    int x = box[1] + 2;

    gfx.setClip(box[1], box[2], box[3], box[4]);

    gfx.setFont(smallFont);
    gfx.setColor(color);
    int done = 0;
    int hashBreak = 0;
    int lineCnt = 0;

    while (done == 0) {
      while (smallFont.stringWidth(text.substring(start, end)) < width - 4) {
        end++;
        if (end > text.length()) {
          done = 1;
          break;
        }
        if ((end < text.length()) && (text.charAt(end) == '#')) {
          hashBreak = 1;
          break;
        }
      }
      if (hashBreak == 0)
        end--;

      if (outlined) {
        drawOutlinedText(gfx, text.substring(start, end), x, top + lineCnt * charHeight + 2, color, outlineColor, 0);
      } else {
        gfx.drawString(text.substring(start, end), x, top + lineCnt * charHeight + 2, 20);
      }
      if (hashBreak != 0) {
        end++;
      }
      start = end;
      lineCnt++;
      hashBreak = 0;
    }
  }

  /**
   * Draws the text at the four one-pixel offsets in the edge colour, then once in the centre
   * colour.
   */
  private static void drawOutlinedText(Graphics gfx, String text, int x, int y, int edgeColor, int centerColor, int anchor) {
    gfx.setColor(edgeColor);
    gfx.drawString(text, x - 1, y, anchor);

    gfx.drawString(text, x + 1, y, anchor);

    gfx.drawString(text, x, y - 1, anchor);

    gfx.drawString(text, x, y + 1, anchor);

    gfx.setColor(centerColor);
    gfx.drawString(text, x, y, anchor);
  }

  /**
   * Blocks a new game only when the runtime check finds an emulator and the switch file has
   * enabled the check; otherwise it returns true.
   */
  private static boolean checkEmulatorBlock() {
    if (detectEmulator() && isEmulator) {
      System.out.println("不能在模拟器上运行");
      return false;
    }
    return true;
  }

  /**
   * The result is true when either of two named classes can be loaded or when the runtime's total
   * memory equals one fixed figure.
   */
  public static final boolean detectEmulator() {
    boolean indicator = false;
    try {
      if (Class.forName(new String(new byte[] { 106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112,
          108, 101, 116 })) != null)
        indicator = true;
    } catch (ClassNotFoundException classNotFoundException) {
    }
    try {
      if (!indicator && Class.forName(new String(new byte[] { 101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108,
          97, 116, 111, 114 })) != null) {
        indicator = true;
      }
    } catch (ClassNotFoundException classNotFoundException) {
    }
    if (!indicator && Runtime.getRuntime().totalMemory() == 8000000L) {
      indicator = true;
    }

    return indicator;
  }

  /**
   * Reads one byte from the switch file; any value other than 57 enables the check. A missing or
   * empty file leaves isEmulator unchanged, false by default.
   */
  public static final void loadSwitchFile() {
    try {
      DataInputStream data = new DataInputStream("".getClass().getResourceAsStream("/bin/switch.bin"));

      isEmulator = data.readByte() != 57;
    } catch (Exception e) {
      System.out.println(">>ERROR! ！！！！导入检测文件异常！！！！检查此文件");
    }
  }

  /**
   * The cursor image is a vertical strip of 20-pixel rows, one per menu entry, so index 6 draws
   * the row starting at y 120, centred above y 295.
   */
  private static void drawMenuCursor(Graphics gfx) {
    if (cursorMoved == 0) {
      gfx.drawRegion(characterImage, 0, menuIndex * 20, characterImage.getWidth(), 20, 0, 120, 295, 33);
    }
    cursorMoved = 0;
  }

  private static void loadReviveScreen() {
    UiPanel.dialogPanel = UiPanel.createPanel(10, 130, 220, 60, 6, UiPanel.panelStyle, 3);
  }

  private void updateRevive() {
    if (KeyInput.isPressed(leftkey)) {
      return;
    }

    // Back from the revive prompt goes to the death screen.
    if (KeyInput.isPressed(8192)) {
      setScreen(23);
      KeyInput.clear();
    }
  }

  private void drawRevive(Graphics gfx) {
    drawWorld(gfx);

    if (UiPanel.panelOpen) {
      gfx.setColor(10485504);
      ImageUtil.drawOutlined(gfx, "你已经死亡，", 120, 135, 17, 16773120, 9380183);

      ImageUtil.drawOutlined(gfx, "是否购买死亡复活?", 120, 151, 17, 16773120, 9380183);

      ImageUtil.drawOutlined(gfx, "否", 12, 185, 36, 16773120, 9380183);
      ImageUtil.drawOutlined(gfx, "是", 228, 185, 40, 16773120, 9380183);
    }
  }

  private static void unloadRevive() {
    textBox = null;
    UiPanel.closeAll();
  }

  /**
   * Back on the trial-end screen goes to the shop unless the message is a trial-level notice. A
   * notice enters play through state 4 the first time and returns to the script runner on later
   * visits, with trialShown recording the first visit.
   */
  private static void updateTitle() {
    if (KeyInput.isPressed(8192)) {
      if (Strings.trialMessage.startsWith("试玩关卡")) {
        if (BattleScene2.trialShown) {
          BattleScene2.trialShown = true;
          setScreen(16);
          return;
        }

        BattleScene2.trialShown = true;
        setScreen(4);
        return;
      }

      setScreen(30);
    }
  }

  private static void drawTrialEnd(Graphics gfx) {
    mapManager.paint(gfx, CameraController.x, CameraController.y);
    gfx.setClip(0, 0, 240, 320);

    drawFill(gfx, 0);

    UiPanel.fillBox(gfx, 20, 130, 200, 60, Integer.MIN_VALUE, 0);
    ImageUtil.drawOutlined(gfx, Strings.trialMessage, 120, 160 - UiStyle.lineHeight, 17, 16777215, 10441728);

    gfx.setColor(65280);
    gfx.drawString("返回", 20, 190, 36);
  }

  /**
   * Up and down wrap the shop cursor. Back leaves the same way as the trial-end screen, depending
   * on trialShown.
   */
  private static void updateShop() {
    if (KeyInput.isPressed(1)) {
      shopCursor--;

      if (shopCursor < 0) {
        shopCursor = shopItems.length - 1;
        return;
      }
    } else if (KeyInput.isPressed(2)) {
      shopCursor++;

      if (shopCursor > shopItems.length - 1) {
        shopCursor = 0;
        return;
      }
    } else {
      if (KeyInput.isPressed(leftkey)) {
        return;
      }

      if (KeyInput.isPressed(8192)) {
        if (BattleScene2.trialShown) {
          BattleScene2.trialShown = true;
          setScreen(16);
          return;
        }

        BattleScene2.trialShown = true;
        setScreen(4);
      }
    }
  }

  // Shows a three second countdown before a fight starts.
  public static final void drawCountdown(Graphics gfx) {
    if (!countdownStarted) {
      startMillis = System.currentTimeMillis();
      countdownStarted = true;
    }
    gfx.setClip(0, 0, 240, 320);

    // Shows the digits 3, 2, 1 and 0 for one second each. For example, 2500 ms after start gives 3
    // - 2 = 1. After four seconds the value drops below 0 and the start effect is flagged.
    long remaining = 3L - (System.currentTimeMillis() - startMillis) / 1000L;

    if (!countdownDone && remaining >= 0L) {
      CountdownRenderer.drawNumber((int) remaining, 112, 114, 3, false);
    }

    if (remaining < 0L && !countdownDone)
      countdownFinished = true;
  }

  /**
   * Plays the start effect once; when it reports flag 4, the effect is dropped and countdownDone
   * opens the fight.
   */
  private static void drawFightIntro(Graphics gfx) {
    if (countdownFinished) {
      if (GameMenu.effect == null) {
        GameMenu.effect = new Animation(GameData.animations[8], 120, 160, startAction);
      }

      drawSpriteBlock(gfx, GameMenu.effect);

      if (GameMenu.effect.hasFlag(4)) {
        GameMenu.effect = null;

        countdownFinished = false;
        countdownDone = true;
      }
    }
  }

  /**
   * Codes 10 to 15 map to 8 to 13, which is the code minus 2; any other code gives 0.
   */
  public static final int describeRewardCode(byte rewardCode) {
    int result = 0;

    switch (rewardCode) {
    case 10:
      result = 8;
      break;

    case 11:
      result = 9;
      break;

    case 12:
      result = 10;
      break;

    case 13:
      result = 11;
      break;

    case 14:
      result = 12;
      break;

    case 15:
      result = 13;
      break;

    default:
      break;
    }

    return result;
  }

  public static final int getLoadStep() {
    return loadStep;
  }

  /**
   * Entry point for the loader thread; each call performs one load step and returns the new step
   * count.
   */
  public static final int advanceLoadStep() {
    return advanceLoad();
  }
}
