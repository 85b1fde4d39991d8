/*
 * Plays story mode through in one running game, each method starting from the screen the previous
 * one left. Helpers wrap GameHost's reflection: reach waits for a screen and passes loading
 * screens on the way, talkThrough pages through talks, and confirmChapter starts a chapter fight.
 * Test g copies the hero's stats and SceneManager.vars into savedStats and savedVars and checks
 * them against the CL_GAME_TL and CL_GAME_RL records. Test i clears the live values and checks
 * that Continue brings them back from those records.
 */
package game;

import static game.GameHost.call;
import static game.GameHost.get;
import static game.GameHost.key;
import static game.GameHost.screen;
import static game.GameHost.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Story mode, one game played through in name order: story start, the level-5 script
 * (talk, choice, pan, cutscene, moves, task board, fight request), a chapter won and saved, a chapter
 * lost, Continue, the last chapter and the delete offers. A round is won or lost by the game's own
 * round end: the loser's HP set to 0, the round over (battleEnded) and the key that ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    private static final String GC = "unnamed.GameCanvas";
    private static final String SM = "unnamed.SceneManager";

    /** Values read at the chapter won, to compare with the save and with what Continue gives back. */
    private static short[] savedStats;
    /**
     * Both are clones, so the game's later changes to the live arrays leave them as they were at
     * the save.
     */
    private static short[] savedVars;

    /**
     * Reads the array anew on each call, since test i replaces it. vars[54] is 0 at the start, 1
     * before the first chapter fight, 3 after the chapter win and 11 after the last chapter.
     */
    private static short v(int n) throws Exception {
        return ((short[]) get(SM, "vars"))[n];
    }

    /**
     * getField sees only public fields, inherited ones included, read on an instance; GameHost's
     * lookup is for declared static fields.
     */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getField(name);
        return f.get(o);
    }

    private static Object hero() throws Exception {
        return get(GC, "hero");
    }

    private static short[] stats(Object actor) throws Exception {
        return (short[]) field(actor, "stats");
    }

    private static Object actor(int row) throws Exception {
        return call(SM, "findActor", Integer.valueOf(row));
    }

    /**
     * Status of the first task record: 0 offered, 1 accepted, 99 once the letter is delivered, 100
     * handed in.
     */
    private static int taskStatus() throws Exception {
        Object[] all = (Object[]) get("unnamed.TaskRecords", "all");
        return ((Short) field(all[0], "status")).intValue();
    }

    private static boolean hasSave() throws Exception {
        return ((Boolean) call("unnamed.SaveManager", "hasSavedGame")).booleanValue();
    }

    /** The story loading screen's text, once it is set up. */
    private static String introShown() throws Exception {
        // Waits up to 2 s for the text; the lines are joined with nothing between them, to match
        // the intro string with its '&' removed.
        for (int n = 0; n < 100 && get(GC, "dialogLines") == null; n++) {
            Thread.sleep(20);
        }
        return String.join("", (String[]) get(GC, "dialogLines"));
    }

    /** On the loading screen: waits until it is loaded, then the key leaves it. */
    private static void passLoading() throws Exception {
        assertEquals(3, GameHost.waitScreen(3));
        // Stops as soon as the screen leaves 3, or once both loadStep and loadProgress reach 100,
        // after at most 20 s.
        for (int n = 0; n < 400 && screen() == 3 && (GameHost.num(GC, "loadStep") < 100 || GameHost.num(GC, "loadProgress") < 100); n++) {
            Thread.sleep(50);
        }
        GameHost.frames(2);
        // Fire is pressed only while still loading, since on the next screen it would act there.
        if (screen() == 3) {
            key(5);
        }
    }

    /**
     * Waits up to 20 s for the screen, passing loading screens on the way; on a talk, choice or task
     * board also for its panel, which takes keys once open.
     */
    private static int reach(int wanted) throws Exception {
        for (int n = 0; n < 400 && screen() != wanted; n++) {
            // A loading screen met on the way is passed with passLoading, unless screen 3 itself
            // is wanted.
            if (screen() == 3 && wanted != 3) {
                passLoading();
            }
            Thread.sleep(50);
        }
        GameHost.frames(3);
        // Screens 14, 15 and 18 (task board, talk, choice) also wait up to 2 s for
        // UiPanel.panelOpen; reach returns the screen either way, so callers assert it.
        for (int n = 0; n < 100 && (wanted == 14 || wanted == 15 || wanted == 18)
                && !((Boolean) get("unnamed.UiPanel", "panelOpen")).booleanValue(); n++) {
            Thread.sleep(20);
        }
        return screen();
    }

    /** Pages through talks until the script opens another screen. */
    private static int talkThrough() throws Exception {
        // At most 20 pages, and each reach(15) may wait its full 20 s when no talk comes; screens
        // 15 and 16 keep the loop going, and any other ends it.
        for (int n = 0; n < 20 && reach(15) == 15; n++) {
            key(5);
            GameHost.frames(2);
            if (screen() != 15 && screen() != 16) {
                break;
            }
        }
        return screen();
    }

    /** One round of the chapter fight ended with the hero (or the enemy) at 0 HP. */
    private static void endRound(boolean heroWins) throws Exception {
        assertEquals(4, reach(4));
        // Up to 10 s for the countdown, then 10 frames before the loser's HP drops.
        for (int n = 0; n < 200 && !((Boolean) get(GC, "countdownDone")).booleanValue(); n++) {
            Thread.sleep(50);
        }
        GameHost.frames(10);
        stats(heroWins ? get(GC, "enemy") : hero())[0] = 0;
        set(GC, "battleEnded", Boolean.TRUE);
        // Fire ends the round once battleEnded is set; the next reach(4) finds the next round or
        // returns whatever screen came instead.
        key(5);
        GameHost.frames(3);
    }

    /** Confirms the chapter select (a first key may only close its message). */
    private static void confirmChapter() throws Exception {
        // Up to three fires while on screen 20: the first may only close the locked-chapter
        // message that test f raised.
        for (int n = 0; n < 3 && screen() == 20; n++) {
            key(5);
            GameHost.frames(3);
        }
        assertEquals(3, GameHost.waitScreen(3));
    }

    /** From the hub's game screen to the main menu: right soft, 主菜单, confirm. */
    private static void hubToMainMenu() throws Exception {
        assertEquals(4, reach(4));
        GameHost.frames(5);
        key(22);
        assertEquals(20, GameHost.waitScreen(20));
        assertEquals(2, GameHost.num("unnamed.GameMenu", "curState"));
        GameHost.frames(20);
        // Down at most four times to item 3, the in-battle menu's 主菜单; then two fires, the second
        // answering its confirmation.
        for (int n = 0; n < 4 && GameHost.num("unnamed.GameMenu", "mainIndex") != 3; n++) {
            key(2);
        }
        key(5);
        key(5);
        assertEquals(2, GameHost.waitScreen(2));
    }

    @Test
    public void a_storyStartShowsTheChapterIntroAndWaitsForAKey() throws Exception {
        // A new game has no save, so story start goes straight to the loading screen of level 5
        // without asking.
        GameHost.start();
        assertFalse(hasSave());
        storyFromTheMenu();
        assertEquals(3, GameHost.waitScreen(3));
        assertEquals(5, GameHost.num(GC, "currentLevel"));
        String intro = ((String[]) get("unnamed.Strings", "levelIntros"))[0].replace("&", "");
        assertEquals(intro, introShown());
        assertNotNull("the chapter picture CG0", get(GC, "cgImage"));
        // Once loading reaches 100 the screen still stays 3 until a key; fire then opens the first
        // talk.
        for (int n = 0; n < 400 && GameHost.num(GC, "loadProgress") < 100; n++) {
            Thread.sleep(50);
        }
        GameHost.frames(10);
        assertEquals("press to continue", 3, screen());
        key(5);
        assertEquals(15, reach(15));
        assertEquals(0, v(54));
    }

    @Test
    public void b_talkShowsThePortraitPagesByKeyAndAppliesTheSigns() throws Exception {
        assertEquals(15, reach(15));
        GameHost.frames(5);
        // Talk 0 shows a portrait and runs longer than one page: textEnd stops short of the text,
        // and fire advances textStart while staying on the talk.
        assertEquals(0, GameHost.num(GC, "talkId"));
        assertNotNull("portrait", get(GC, "talkSprite"));
        String text = (String) get(GC, "talkText");
        assertTrue("first page", GameHost.num(GC, "textEnd") < text.length());
        key(5);
        assertEquals(15, screen());
        assertTrue("second page", GameHost.num(GC, "textStart") > 0);
        key(5);
        // the hero's line: its emotion sign (kind 1, arg 1) puts icon 0 over the speaker
        assertEquals(15, reach(15));
        GameHost.frames(5);
        assertEquals(1, GameHost.num(GC, "talkId"));
        // Talk 1 is the hero's: facing is 1, and the icon set on the hero actor is polled for up
        // to 400 ms.
        assertEquals(1, GameHost.num(GC, "facing"));
        boolean icon = false;
        for (int n = 0; n < 20 && !icon; n++) {
            icon = ((Integer) field(hero(), "iconId")).intValue() == 0;
            Thread.sleep(20);
        }
        assertTrue(icon);
        key(5);
        assertEquals(18, reach(18));
    }

    @Test
    public void c_choiceIsStoredAndTheScriptBranchesOnIt() throws Exception {
        assertEquals(18, reach(18));
        // five options: down to the last one, then back up to the first one, which shows again
        String[] texts = (String[]) get(GC, "choiceTexts");
        set(GC, "choiceTexts", new String[] { "1", "2", "3", "4", "5" });
        // setChoiceRange gets 3 and 5 here; the finally block restores the real texts with 3 (2
        // when there are fewer than three texts) and their count, so the script's choice is intact
        // even if an assertion fails.
        call(GC, "setChoiceRange", (byte) 3, (byte) 5);
        try {
            for (int n = 0; n < 8; n++) {
                key(n < 4 ? 2 : 1);
            }
            // Four downs reach option 4 and four ups come back: index and scroll both return to 0.
            assertEquals(0, GameHost.num(GC, "choiceIndex"));
            assertEquals(0, GameHost.num(GC, "choiceScroll"));
        } finally {
            call(GC, "setChoiceRange", (byte) (texts.length >= 3 ? 3 : 2), (byte) texts.length);
            set(GC, "choiceTexts", texts);
        }
        // Down then fire picks option 1; choiceResults[0] records it, and the script branches to
        // talk 3.
        key(2);
        key(5);
        assertEquals(1, ((int[]) get("unnamed.GameData", "choiceResults"))[0]);
        assertEquals(15, reach(15));
        assertEquals("the answer-no line", 3, GameHost.num(GC, "talkId"));
        key(5);
    }

    @Test
    public void d_panCutsceneMoveAndTurnRunTheirActors() throws Exception {
        int maxX = 0;
        int firstX19 = -1;
        int lastX19 = -1;
        boolean moving = false;
        boolean frozen = false;
        Object focus = null;
        // Samples every 10 ms, at most 1000 times, until the next talk. actor(2) is the messenger,
        // whose posX is fixed point with 8 fraction bits, so x 420 is posX 107520.
        for (int n = 0; n < 1000 && screen() != 15; n++) {
            maxX = Math.max(maxX, GameHost.num("unnamed.CameraController", "x"));
            Object m = actor(2);
            if (m != null) {
                int x = ((Integer) field(m, "posX")).intValue() >> 8;
                if (screen() == 19) {
                    firstX19 = firstX19 < 0 ? x : firstX19;
                    lastX19 = x;
                }
                moving |= ((Boolean) field(m, "autoMoving")).booleanValue();
                frozen |= ((Boolean) field(m, "frozen")).booleanValue();
                // focus is taken once, at the first sample where the messenger exists.
                if (focus == null) {
                    focus = get("unnamed.CameraController", "focus");
                }
            }
            Thread.sleep(10);
        }
        assertTrue("PAN to the messenger: " + maxX, maxX >= 200);
        assertTrue("the cutscene starts him at 420: " + firstX19, firstX19 >= 410);
        assertTrue("his scene track takes him to 320: " + lastX19, lastX19 >= 320 && lastX19 <= 325);
        Object messenger = actor(2);
        assertTrue("FOCUS on him", focus == messenger);
        assertTrue("MOVE", moving);
        // After the cutscene, MOVE walks him 100 px left of lastX19: a lastX19 of 320 means an end
        // near 220, within 5 px.
        assertEquals("MOVE walked him 100 px left", lastX19 - 100, ((Integer) field(messenger, "posX")).intValue() >> 8, 5);
        assertTrue("ANIMATE froze him for his loops", frozen);
        assertFalse(((Boolean) field(messenger, "frozen")).booleanValue());
        // Once the script has moved on, its pause and auto-move counters are back to 0, and the
        // camera follows the hero again, panned back under x 40.
        assertEquals(0, GameHost.num(SM, "pauseCounter") + GameHost.num(SM, "autoMoveCounter"));
        assertEquals("FOCUS back on the hero", null, get("unnamed.CameraController", "focus"));
        assertTrue("PAN back", GameHost.num("unnamed.CameraController", "x") < 40);
        assertEquals(4, GameHost.num(GC, "talkId"));
    }

    @Test
    public void e_taskBoardAcceptsAndHandsInWithTheReward() throws Exception {
        assertEquals(15, reach(15));
        // Fire on talk 4 opens the task board; two fires accept the task, then fire and right soft
        // leave it.
        key(5);
        assertEquals(14, reach(14));
        assertEquals(0, taskStatus());
        key(5);
        key(5);
        assertEquals("accepted", 1, taskStatus());
        key(5);
        key(22);
        // the script delivers the letter (99) and opens the board again
        assertEquals(15, reach(15));
        assertEquals(99, taskStatus());
        key(5);
        assertEquals(14, reach(14));
        // Attack (stats[4]) and max HP (stats[1]) are read before hand-in to measure the reward.
        short attack = stats(hero())[4];
        short maxHp = stats(hero())[1];
        key(5);
        assertEquals("handed in", 100, taskStatus());
        key(5);
        key(5);
        assertEquals("reward: attack +5", attack + 5, stats(hero())[4]);
        assertEquals("reward: max HP +20", maxHp + 20, stats(hero())[1]);
        Hashtable<?, ?> bag = (Hashtable<?, ?>) field(hero(), "bagItems");
        assertEquals("reward: potion x2", 1, bag.size());
        // props[2] of the single bag entry is its count: 2 potions.
        assertEquals(2, ((short[]) field(bag.elements().nextElement(), "props"))[2]);
        assertEquals("reward: one piece of equipment", 1, ((Hashtable<?, ?>) field(hero(), "equipItems")).size());
        key(22);
    }

    @Test
    public void f_theChapterFightIsRequestedWithItsChapterFixed() throws Exception {
        talkThrough();
        assertEquals(20, GameHost.waitScreen(20));
        assertEquals(3, GameHost.num("unnamed.GameMenu", "curState"));
        assertEquals(1, v(54));
        assertEquals(0, v(55));
        GameHost.frames(20);
        // Right cannot change the chapter in story mode: chapterIndex stays 0 and the locked text
        // is shown, and chapter 0 then loads level 0.
        key(4);
        assertEquals("the chapter stays", 0, GameHost.num("unnamed.GameMenu", "chapterIndex"));
        assertEquals(get("unnamed.Strings", "chapterLockedText"), get("unnamed.GameMenu", "messageText"));
        confirmChapter();
        assertEquals(0, GameHost.num(GC, "currentLevel"));
    }

    @Test
    public void g_chapterWonSavesAndGoesBackToTheHub() throws Exception {
        endRound(true);
        // round 2 (a new level, the hero set up anew): a bag item and a piece of equipment, so the
        // save holds items
        assertEquals(4, reach(4));
        GameHost.frames(10);
        Object hero = hero();
        Class<?> item = GameHost.type("unnamed.Item");
        // Item.create takes two shorts; bag item (1, 1) and equipment (0, 0) reappear in
        // CL_GAME_RL below.
        GameHost.invoke(hero.getClass(), hero, "addBagItem", call("unnamed.Item", "create", (short) 1, (short) 1));
        GameHost.invoke(hero.getClass(), hero, "addItem", call("unnamed.Item", "create", (short) 0, (short) 0));
        assertNotNull(item);
        endRound(true);
        // Winning round 2 saves and loads the hub at level 5, with chapterIndex advanced to 1.
        assertEquals(3, GameHost.waitScreen(3));
        assertEquals(5, GameHost.num(GC, "currentLevel"));
        assertEquals(1, GameHost.num("unnamed.GameMenu", "chapterIndex"));
        assertTrue(hasSave());
        // Copies of the round-2 hero's stats and of vars, compared with the records now and with
        // Continue in test i.
        savedStats = stats(hero).clone();
        savedVars = ((short[]) get(SM, "vars")).clone();

        // CL_GAME_TL holds level 5, then a counted list of UTF name and short array pairs (skipped
        // here), vars, one task slot holding status 100, stats[37], and two positive ints for the
        // saved position.
        DataInputStream tl = new DataInputStream(new ByteArrayInputStream(GameHost.record("CL_GAME_TL")));
        assertEquals(5, tl.readInt());
        for (int n = tl.readShort(); n > 0; n--) {
            tl.readUTF();
            unnamed.ImageUtil.readShortArray(tl);
        }
        assertArrayEquals(savedVars, unnamed.ImageUtil.readShortArray(tl));
        assertEquals("one slot per task", 1, tl.readInt());
        assertEquals("task status", 100, tl.readShort());
        assertEquals(savedStats[37], tl.readShort());
        assertTrue("the position saved is in the map", tl.readInt() > 0 && tl.readInt() > 0);

        // CL_GAME_RL holds an int (skipped), one equipment entry of five shorts starting 0, 0, one
        // bag array starting 1, 1, the full stats, two weapons each as props then extra, a byte,
        // an int 1 and the isSubGame flag.
        DataInputStream rl = new DataInputStream(new ByteArrayInputStream(GameHost.record("CL_GAME_RL")));
        rl.readInt();
        assertEquals(1, rl.readInt());
        short[] equip = { rl.readShort(), rl.readShort(), rl.readShort(), rl.readShort(), rl.readShort() };
        assertEquals(0, equip[0]);
        assertEquals(0, equip[1]);
        assertEquals(1, rl.readInt());
        short[] bag = unnamed.ImageUtil.readShortArray(rl);
        assertEquals(1, bag[0]);
        assertEquals(1, bag[1]);
        assertArrayEquals(savedStats, unnamed.ImageUtil.readShortArray(rl));
        assertEquals(2, rl.readInt());
        for (int n = 0; n < 2; n++) {
            Object w = ((Object[]) field(hero, "weapons"))[n];
            assertArrayEquals((short[]) field(w, "props"), unnamed.ImageUtil.readShortArray(rl));
            assertArrayEquals((short[]) field(w, "extra"), unnamed.ImageUtil.readShortArray(rl));
        }
        rl.readByte();
        assertEquals(1, rl.readInt());
        assertTrue("isSubGame", rl.readBoolean());
        // The 2-byte CONN record is present after the chapter win.
        assertEquals(2, GameHost.record("CONN").length);

        // the hub again: the next chapter's fight is asked for
        passLoading();
        talkThrough();
        assertEquals(20, GameHost.waitScreen(20));
        assertEquals(3, v(54));
    }

    @Test
    public void h_chapterLostGoesToTheMainMenu() throws Exception {
        // Test g left the game at arena select; two lost rounds end the chapter and return to the
        // main menu.
        GameHost.frames(20);
        confirmChapter();
        endRound(false);
        endRound(false);
        assertEquals(2, GameHost.waitScreen(2));
    }

    @Test
    public void i_continueRestoresTheSavedStory() throws Exception {
        set("unnamed.GameMenu", "chapterIndex", Integer.valueOf(0));
        set(SM, "vars", new short[64]);
        Object[] all = (Object[]) get("unnamed.TaskRecords", "all");
        all[0].getClass().getField("status").setShort(all[0], (short) 0);
        GameHost.toMainMenu();
        // Continue (item 1) reloads level 5 with chapterIndex 1, the saved vars and task status
        // 100; after loading, the hero's stats, one bag item and one piece of equipment are back,
        // and the talk is 8.
        GameHost.menuTo(1);
        key(5);
        assertEquals(3, GameHost.waitScreen(3));
        assertEquals(5, GameHost.num(GC, "currentLevel"));
        assertEquals(1, GameHost.num("unnamed.GameMenu", "chapterIndex"));
        assertArrayEquals(savedVars, (short[]) get(SM, "vars"));
        assertEquals(100, taskStatus());
        passLoading();
        assertEquals(15, reach(15));
        Object hero = hero();
        assertArrayEquals(savedStats, stats(hero));
        assertTrue(((Hashtable<?, ?>) field(hero, "bagItems")).size() == 1);
        assertTrue(((Hashtable<?, ?>) field(hero, "equipItems")).size() == 1);
        assertEquals("the next chapter's line", 8, GameHost.num(GC, "talkId"));
    }

    @Test
    public void j_afterTheLastChapterVar54Is11AndContinueOffersToDelete() throws Exception {
        talkThrough();
        assertEquals(20, GameHost.waitScreen(20));
        GameHost.frames(20);
        confirmChapter();
        // chapters 2-4 as if won: this fight is the last one
        set("unnamed.GameMenu", "chapterIndex", Integer.valueOf(4));
        endRound(true);
        endRound(true);
        assertEquals(3, GameHost.waitScreen(3));
        // Winning the last chapter moves chapterIndex to 5 and shows levelIntros[5]; the hub then
        // sets vars[54] to 11.
        assertEquals(5, GameHost.num("unnamed.GameMenu", "chapterIndex"));
        String end = ((String[]) get("unnamed.Strings", "levelIntros"))[5].replace("&", "");
        assertEquals(end, introShown());
        passLoading();
        talkThrough();
        assertEquals(4, reach(4));
        assertEquals(11, v(54));
        hubToMainMenu();

        // With vars[54] at 11, Continue only sets confirmDeleteRecords on the main menu: right
        // soft clears it and keeps the save, while left soft deletes the save and opens mode
        // select.
        GameHost.toMainMenu();
        GameHost.menuTo(1);
        key(5);
        assertTrue((Boolean) get(GC, "confirmDeleteRecords"));
        assertEquals(2, screen());
        key(22);
        assertFalse((Boolean) get(GC, "confirmDeleteRecords"));
        assertTrue(hasSave());
        key(5);
        assertTrue((Boolean) get(GC, "confirmDeleteRecords"));
        key(21);
        assertFalse(hasSave());
        assertEquals("a new game: mode select", 20, GameHost.waitScreen(20));
    }

    @Test
    public void k_storyStartWithASaveAsksBeforeDeletingIt() throws Exception {
        // saveRecord writes both records again so that a save exists; right soft leaves the mode
        // select that test j ended on.
        call("unnamed.SaveManager", "saveRecord", "CL_GAME_TL", Integer.valueOf(1));
        call("unnamed.SaveManager", "saveRecord", "CL_GAME_RL", Integer.valueOf(1));
        GameHost.frames(20);
        key(22);
        storyFromTheMenu();
        // With a save, story start asks first: right soft cancels to the main menu and keeps it,
        // while fire deletes it and starts chapter 0 with vars[54] at 0.
        assertTrue("asks first", (Boolean) get(GC, "showTwoButtons"));
        key(22);
        assertFalse((Boolean) get(GC, "showTwoButtons"));
        assertEquals("cancel: back to the main menu, the save kept", 2, GameHost.waitScreen(2));
        assertTrue(hasSave());
        storyFromTheMenu();
        assertTrue((Boolean) get(GC, "showTwoButtons"));
        key(5);
        assertEquals(3, GameHost.waitScreen(3));
        assertFalse(hasSave());
        assertEquals(0, GameHost.num("unnamed.GameMenu", "chapterIndex"));
        assertEquals(0, v(54));
    }

    /**
     * Mode select option 1 is the story; fire picks it.
     */
    private static void storyFromTheMenu() throws Exception {
        GameHost.toModeSelect();
        key(2);
        key(5);
    }
}
