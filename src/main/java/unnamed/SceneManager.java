package unnamed;

/**
 * The script engine. A level's script is a list of events; event g is a list of commands
 * {op, args...} and starts when an actor of group g is handed over by Actor.tryCollect (track).
 * The script runs on screen 16. A command that needs a screen of its own sets the GameCanvas
 * statics and switches to it; that screen returns to 16, where the next command runs.
 */
public class SceneManager {
    // {END}: the event is over, back to the game (screen 4).
    public static final int END = 0;
    // {TALK, actor row, text, portrait action (-1 none), facing 0/1, mode (0/3 bottom, 1 middle, 2 auto)}
    public static final int TALK = 1;
    // {CHOICE, set}: the answer goes to GameData.choiceResults[set].
    public static final int CHOICE = 2;
    // {PAN, x, y, step}: moves the view centre to world x, y; step is 8.8 px per frame (1280 = 5).
    public static final int PAN = 3;
    // {TASKS, board}: the task board, 1-based index into TaskGroup.groups.
    public static final int TASKS = 4;
    // {CUTSCENE, actor row}: plays the scene of that actor (GameData scene tables).
    public static final int CUTSCENE = 5;
    // {SET, var, value}
    public static final int SET = 6;
    // {IF, kind, a, b, target}: goes to command target when the value equals b. Kind 0 vars[a],
    // 1 GameData.choiceResults[a], 2 GameMenu.chapterIndex, 3 TaskRecords.all[a].status.
    public static final int IF = 7;
    // {GOTO, target}
    public static final int GOTO = 8;
    // {FOCUS, actor row}: the camera follows that actor; -1 the hero.
    public static final int FOCUS = 9;
    // {ANIMATE, actor row, pose, loops}: plays the pose loops times, then the old pose again.
    public static final int ANIMATE = 10;
    // {MOVE, actor row, pose, dx, speed}: walks dx px sideways at speed px per frame.
    public static final int MOVE = 11;
    // {TASK, task, status}
    public static final int TASK = 12;
    // {FIGHT}: asks for the chapter fight: vars[54] = 2 * chapterIndex + 1, vars[55] = 2.
    public static final int FIGHT = 13;
    // {SAVE}: writes the save (CL_GAME_TL, CL_GAME_RL), as a chapter won does.
    public static final int SAVE = 14;

    public static boolean active;
    public static boolean running;
    public static int pauseCounter;
    public static int autoMoveCounter;
    public static Actor mover;
    public static short[] vars;
    public static short[] varKinds;
    public static String[] dialogTexts;
    // Per text: triples {char index, kind (0 new line, 1 emotion, 2 style, 3 reset), arg}.
    public static short[][] dialogSigns;
    // Per event: its commands.
    public static short[][][] eventData;
    // Per event: {var, value}; the event does not start while vars[var] == value (var -1: never so).
    public static short[][] triggerData;

    private static int event;
    private static int pc;

    // Level 5, the story hub. Row 0 is the hero, row 1 the old man (group 0), row 2 the messenger,
    // row 3 the hidden owner of scene 0 (its end despawns him, not the messenger). Portrait
    // actions (GameData.talkAnimation): 0 the old man, 1 the hero.
    private static final String[] HUB_TEXTS = {
        "勇士，你终于来了！城外的擂台赛马上就要开始了。各路高手都已经到齐，就等你一个人了。",
        "擂台赛？我一定要拿下冠军！",
        "好！那先帮我一个忙吧。",
        "别急着拒绝，先帮我一个忙吧。",
        "看，信使来了！他有一封信要送到擂台，任务栏里有他的委托。",
        "先接下送信的任务吧。",
        "信送到了，任务完成！去任务栏交任务，领取奖励吧。",
        "拿好奖励。擂台赛开始了，去吧！",
        "干得好！下一场比赛马上就要开始了。",
        "你赢下了所有比赛，你就是真正的冠军！" };
    /**
     * Text 0 has a new line at char 9, style 1 at char 12 and a reset at char 15. Text 1 has
     * emotion 1 at char 4. Keep one entry per text.
     */
    private static final short[][] HUB_SIGNS = {
        { 9, 0, 0, 12, 2, 1, 15, 3, 0 },
        { 4, 1, 1 },
        {}, {}, {}, {}, {}, {}, {}, {} };
    /**
     * Jump targets are indexes into this list, so inserting a command shifts every later target.
     */
    private static final short[][][] HUB_EVENTS = { {
        { IF, 2, 0, 5, 33 },            // 0  after the last chapter
        { IF, 0, 54, 0, 4 },            // 1  first visit
        { TALK, 1, 8, 0, 0, 0 },        // 2
        { GOTO, 31 },                   // 3
        { TALK, 1, 0, 0, 0, 0 },        // 4
        { TALK, 0, 1, 1, 1, 0 },        // 5
        { CHOICE, 0 },                  // 6
        { IF, 1, 0, 1, 10 },            // 7  answered no
        { TALK, 1, 2, 0, 0, 0 },        // 8
        { GOTO, 11 },                   // 9
        { TALK, 1, 3, 0, 0, 0 },        // 10
        { PAN, 360, 160, 1280 },        // 11  the camera to the messenger
        { CUTSCENE, 3 },                // 12  the messenger comes in
        { FOCUS, 2 },                   // 13
        { MOVE, 2, 0, -100, 4 },        // 14  walks up to the old man
        { ANIMATE, 2, 0, 2 },           // 15  and waves
        { FOCUS, -1 },                  // 16
        { PAN, 120, 160, 1280 },        // 17  the camera back to the hero
        { TALK, 1, 4, 0, 0, 0 },        // 18
        { TASK, 0, 0 },                 // 19
        { TASKS, 1 },                   // 20
        { IF, 3, 0, 1, 24 },            // 21  accepted
        { TALK, 1, 5, 0, 0, 0 },        // 22
        { GOTO, 20 },                   // 23
        { TASK, 0, 99 },                // 24  the letter is delivered
        { TALK, 1, 6, 0, 0, 0 },        // 25
        { TASKS, 1 },                   // 26
        { IF, 3, 0, 100, 30 },          // 27  handed in
        { TALK, 1, 6, 0, 0, 0 },        // 28
        { GOTO, 26 },                   // 29
        { TALK, 1, 7, 0, 0, 0 },        // 30
        { FIGHT },                      // 31
        { END },                        // 32
        { TALK, 1, 9, 0, 0, 0 },        // 33
        { SET, 54, 11 },                // 34  the story is over
        { SAVE },                       // 35  so Continue offers to delete it
        { END } } };                    // 36
    /**
     * Command 34 sets vars[54] to 11, so after the ending this event no longer starts.
     */
    private static final short[][] HUB_TRIGGERS = { { 54, 11 } };

    public static void init() {
        // Indexes from SET, IF kind 0 and FIGHT must stay below 64; the hub uses 54 and 55.
        vars = new short[64];
        varKinds = new short[64];
    }

    // Load step 15. Only the story hub has a script.
    public static void loadLevel(int level) {
        // Cleared on every load, so a running event, mover or camera focus does not carry over to
        // the new level.
        active = false;
        mover = null;
        CameraController.focus = null;
        if (level == 5) {
            dialogTexts = HUB_TEXTS;
            dialogSigns = HUB_SIGNS;
            eventData = HUB_EVENTS;
            triggerData = HUB_TRIGGERS;
        }
    }

    // Nothing is kept per actor: findActor reads the actor pool.
    public static void register(Actor a) {
    }

    // Starts the actor's event, unless one runs already or its trigger says no.
    public static void track(Actor a) {
        // With no script loaded the actor is not paused and the screen does not change.
        if (eventData == null) {
            return;
        }
        // The table is indexed by group, so every group that can be handed over needs a row.
        short[] t = triggerData[a.group];
        if (t[0] >= 0 && vars[t[0]] == t[1]) {
            return;
        }
        // The actor stays paused while its event runs.
        a.paused = true;
        active = true;
        event = a.group;
        pc = 0;
        GameCanvas.setScreen(16);
    }

    public static Actor findActor(int row) {
        // A negative actorIndex means the row is not in the pool. A row of -1 gives null, which
        // FOCUS uses for the hero.
        if (row < 0 || GameCanvas.actorIndex[row] < 0) {
            return null;
        }
        return GameCanvas.actors[GameCanvas.actorIndex[row]];
    }

    // True while a scripted move runs; mover.arrived tells that the last mover is done.
    public static boolean stepMoves() {
        if (mover != null) {
            mover.arrived = !mover.autoMoving;
        }
        return autoMoveCounter > 0;
    }

    public static boolean stepTurns() {
        if (mover != null) {
            mover.arrived = !mover.frozen;
        }
        return pauseCounter > 0;
    }

    public static void grantReward(int task) {
        TaskRecords t = TaskRecords.all[task];
        short[] stats = GameCanvas.hero.stats;
        // -32768 marks no reward. Values go straight into the hero's stats with no cap.
        if (t.rewardType1 != -32768) {
            stats[t.rewardType1] += t.rewardValue1;
        }
        if (t.rewardType2 != -32768) {
            stats[t.rewardType2] += t.rewardValue2;
        }
        if (t.itemId != -32768) {
            for (int i = 0; i < t.itemCount; i++) {
                // One create call per unit, so a count of 2 adds two separate items.
                GameCanvas.hero.addBagItem(Item.create((short) 1, t.itemId));
            }
        }
        if (t.equipId != -32768) {
            for (int i = 0; i < t.equipCount; i++) {
                GameCanvas.hero.addItem(Item.create((short) 0, t.equipId));
            }
        }
    }

    // Screen 16: runs commands until one leaves the screen.
    public static void update() {
        running = true;
        // A scripted move or pose has ended: the mover stops where it is.
        if (mover != null) {
            mover.velX = 0;
            mover.velY = 0;
            mover = null;
        }
        // SET, IF, GOTO and similar commands run in the same frame. Every path must reach END or a
        // command that changes screen, or this loop never ends.
        while (GameCanvas.screenState == 16) {
            if (!active) {
                GameCanvas.setScreen(4);
                return;
            }
            // pc moves on before the command runs, so a command that leaves the screen resumes at
            // the next one. IF and GOTO overwrite pc.
            short[] c = eventData[event][pc++];
            switch (c[0]) {
            case END:
                // The next pass through the loop sees active false and returns to screen 4.
                active = false;
                break;

            case TALK:
                GameCanvas.talkIndex = c[1];
                GameCanvas.talkId = c[2];
                GameCanvas.talkSpeaker = c[3];
                GameCanvas.facing = c[4];
                GameCanvas.dialogMode = c[5];
                GameCanvas.setScreen(15);
                break;

            case CHOICE:
                GameCanvas.choiceSet = (byte) c[1];
                GameCanvas.setScreen(18);
                break;

            case PAN:
                // World pixels become 8.8 fixed point: 360 becomes 92160.
                GameCanvas.targetX = c[1] << 8;
                GameCanvas.targetY = c[2] << 8;
                // The PAN step travels in cameraZoom; 1280 is 5 px per frame.
                GameCanvas.cameraZoom = c[3];
                GameCanvas.setScreen(17);
                break;

            case TASKS:
                GameCanvas.selectedTask = c[1];
                GameCanvas.setScreen(14);
                break;

            case CUTSCENE:
                GameCanvas.getOrActivateActor(c[1]).startInteract();
                // startInteract refuses while the hero is down; then there is no scene to play.
                if (GameCanvas.sceneId >= 0) {
                    GameCanvas.setScreen(19);
                }
                break;

            case SET:
                vars[c[1]] = c[2];
                break;

            case IF: {
                int v;
                switch (c[1]) {
                case 0:
                    v = vars[c[2]];
                    break;
                case 1:
                    v = GameData.choiceResults[c[2]];
                    break;
                case 2:
                    v = GameMenu.chapterIndex;
                    break;
                default:
                    v = TaskRecords.all[c[2]].status;
                    break;
                }
                // When the value differs, the event goes on with the next command.
                if (v == c[3]) {
                    pc = c[4];
                }
                break;
            }

            case GOTO:
                pc = c[1];
                break;

            case FOCUS:
                CameraController.focus = findActor(c[1]);
                break;

            case ANIMATE: {
                // The game screen runs Actor.tickTimers and comes back to 16 when the loops are done.
                Actor a = GameCanvas.getOrActivateActor(c[1]);
                // The old pose is saved so the actor goes back to it after the loops.
                int back = a.poseId;
                a.setPose(c[2]);
                a.pendingAction = back;
                a.resumeOnEnd = true;
                a.delayedAction = 0;
                a.delayTimer = 0;
                a.recoverTimer = c[3];
                a.frozen = true;
                a.arrived = false;
                mover = a;
                // stepTurns reports true while pauseCounter is above 0.
                pauseCounter++;
                GameCanvas.setScreen(4);
                break;
            }

            case MOVE: {
                // The game screen runs Actor.resetTimers and comes back to 16 when the walk is done.
                Actor a = GameCanvas.getOrActivateActor(c[1]);
                // The actor faces the direction of travel before the walking pose starts.
                a.turn(c[3]);
                a.setPose(c[2]);
                // Speed 4 becomes 1024 in 8.8, and its sign follows dx. For dx -100 the distance
                // left is 25600.
                a.velX = c[3] < 0 ? -c[4] << 8 : c[4] << 8;
                a.velY = 0;
                a.accelX = 0;
                a.accelY = 0;
                a.moveCounterX = Math.abs(c[3]) << 8;
                a.moveCounterY = 0;
                a.autoMoving = true;
                a.arrived = false;
                mover = a;
                autoMoveCounter++;
                GameCanvas.setScreen(4);
                break;
            }

            case TASK:
                TaskRecords.all[c[1]].status = c[2];
                break;

            case FIGHT:
                // Chapter 0 gives vars[54] = 1 and chapter 4 gives 9. Any non-zero value skips the
                // hub's first-visit branch, and 11 is kept for the ending.
                vars[54] = (short) (2 * GameMenu.chapterIndex + 1);
                vars[55] = 2;
                break;

            case SAVE:
                // Both records are written, as a chapter won writes them.
                SaveManager.saveRecord("CL_GAME_TL", 1);
                SaveManager.saveRecord("CL_GAME_RL", 1);
                break;

            default:
                break;
            }
        }
    }
}
