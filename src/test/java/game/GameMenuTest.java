/*
 * Drives GameMenu on screen 20 with key and touch events through GameHost and checks its static
 * fields while the game thread runs. The methods share one running game, and each starts where the
 * one before left it: (c) ends at the main menu, (d) leaves fighter select with fighter 2 under
 * the cursor for (e), and (e) ends in arena select for (f). Keys and touches only sleep a fixed
 * number of frames, so helpers poll fields until a state settles before the next input. Coin
 * changes are checked both in BattleScene2.coins and in the SJL_FEE_SG record, so a purchase must
 * also be written out.
 */
package game;

import static game.GameHost.get;
import static game.GameHost.key;
import static game.GameHost.screen;
import static game.GameHost.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * GameMenu (screen 20): mode, fighter and arena select, the in-battle menu and shops. One game for
 * all, in name order: the tutorial fight of (a) hosts (b); the versus fight of (f) hosts (g); the
 * story (h) comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {

    private static final String MENU = "unnamed.GameMenu";

    /**
     * curState values used here: 0 mode select, 1 fighter select, 2 in-battle menu, 3 arena
     * select, 7 shop list, 8 skill shop.
     */
    private static int state() throws Exception {
        return GameHost.num(MENU, "curState");
    }

    /** Waits up to 20 s for a static field to hold the value. */
    private static void waitFor(String cls, String name, Object value) throws Exception {
        // Compares with equals, so the value must be the field's own wrapper type:
        // Integer.valueOf(3) matches an int field, but a Long never would, and the loop would run
        // its full 400 × 50 ms.
        for (int i = 0; i < 400 && !value.equals(get(cls, name)); i++) {
            Thread.sleep(50);
        }
        assertEquals(cls + "." + name, value, get(cls, name));
    }

    /** The coins saved in SJL_FEE_SG (after 4 + 4 + 7 bytes). */
    private static long savedCoins() throws Exception {
        byte[] b = GameHost.record("SJL_FEE_SG");
        // Bytes 15 to 22 hold the coins as a big-endian long; 12 coins less a 10-coin unlock leave
        // 2 there.
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(b, 15, 8)).readLong();
    }

    /** Fighter select takes keys once its slide has settled (animating, no slide pending). */
    private static void settle() throws Exception {
        // ok counts consecutive settled frames and drops back to 0 on any unsettled one, so two in
        // a row are needed; after 300 frames it returns without failing.
        for (int ok = 0, i = 0; ok < 2 && i < 300; i++) {
            GameHost.frames(1);
            ok = GameHost.flag(MENU, "animating") && !GameHost.flag(MENU, "sliderPending") ? ok + 1 : 0;
        }
    }

    /** Confirms the fighter under the cursor; the opponent roulette ends in arena select. */
    private static void pickFighter() throws Exception {
        settle();
        key(5);
        waitFor(MENU, "curState", Integer.valueOf(3));
        waitFor(MENU, "introPending", Boolean.FALSE);
    }

    /** The fight has loaded and its countdown ended: the soft keys open GameMenu. */
    private static void toFight() throws Exception {
        assertEquals(4, GameHost.waitScreen(4));
        // The soft keys only open GameMenu after the countdown, and waitActors also waits for both
        // actors' first stat, so an earlier key could be lost.
        waitFor("unnamed.GameCanvas", "countdownDone", Boolean.TRUE);
        GameHost.waitActors();
        GameHost.frames(1);
    }

    @Test
    public void a_modeSelectFollowsKeysAndTouchAndTutorialLoadsLevelSix() throws Exception {
        GameHost.toModeSelect();
        // Down moves from option 0 to 1; the two ups then go from 1 to 0 and wrap to 3, the last
        // of four options.
        key(2);
        assertEquals(1, GameHost.num(MENU, "optionIndex"));
        key(1);
        key(1);
        assertEquals("up wraps", 3, GameHost.num(MENU, "optionIndex"));
        // (120, 90) lies on option 0: the first touch only moves there, and the second, on the
        // selected option, confirms it so the tutorial loads level 6.
        GameHost.touch(120, 90);
        assertEquals("a touch on another option only moves", 0, GameHost.num(MENU, "optionIndex"));
        assertEquals(20, screen());
        GameHost.touch(120, 90);
        assertEquals(3, GameHost.waitScreen(3));
        assertEquals(6, GameHost.num("unnamed.GameCanvas", "currentLevel"));
        assertTrue(GameHost.flag(MENU, "tutorial"));
    }

    @Test
    public void b_inBattleMenuSetsSoundShowsHelpAndLeavesToTheMainMenu() throws Exception {
        toFight();
        key(22);
        assertEquals(20, screen());
        assertEquals(2, state());
        key(2);
        assertEquals("keys skip the sound items", 2, GameHost.num(MENU, "mainIndex"));
        // the sound items are touched: once to move there, once to open the prompt, fire says yes
        GameHost.touch(120, 115);
        GameHost.touch(120, 115);
        key(5);
        assertTrue("sound on", GameHost.flag("unnamed.Settings", "soundOn"));
        GameHost.touch(120, 155);
        GameHost.touch(120, 155);
        key(5);
        assertFalse("sound off", GameHost.flag("unnamed.Settings", "soundOn"));
        assertFalse("channel 0 stopped", ((boolean[]) get("unnamed.SoundPlayer", "playing"))[0]);
        key(2);
        key(5);
        assertEquals("help", 9, screen());
        key(22);
        assertEquals(20, screen());
        assertEquals(2, state());
        key(2);
        key(5);
        assertTrue("asks first", GameHost.flag(MENU, "subPanelOpen"));
        key(5);
        assertEquals(2, screen());
        assertNull("level released", get("unnamed.GameData", "actorData"));
    }

    @Test
    public void c_versusOptionsStayLockedWithoutTheConnRecord() throws Exception {
        // No CONN record exists yet: options 2 and 3 only show their locked messages, each closed
        // by fire, and the state stays 0.
        GameHost.toModeSelect();
        key(2);
        key(2);
        key(5);
        assertEquals("对战模式尚未开启", get(MENU, "messageText"));
        key(5);
        key(2);
        key(5);
        assertEquals("高手对战尚未开启", get(MENU, "messageText"));
        key(5);
        assertEquals(0, state());
        key(22);
        assertEquals(2, screen());
    }

    @Test
    public void d_lockedFighterWithTooFewCoinsOffersToBuyCoins() throws Exception {
        // With the CONN record added, option 2 opens fighter select (state 1) instead of a
        // message.
        GameHost.addRecord("CONN", new byte[] { 0, 1 });
        GameHost.toModeSelect();
        key(2);
        key(2);
        key(5);
        waitFor(MENU, "curState", Integer.valueOf(1));
        settle();
        GameHost.touch(224, 170 /* next arrow */);
        settle();
        assertEquals(1, GameHost.num(MENU, "stageValue"));
        key(2);
        settle();
        assertEquals(2, GameHost.num(MENU, "stageValue"));
        assertFalse(((boolean[]) get(MENU, "unlockFlags"))[2]);
        key(5);
        // Fire on a locked fighter opens the unlock sub menu; fire again with no coins goes to
        // subStep 1, the offer to buy coins, and a third fire opens screen 55 with package 1.
        assertTrue(GameHost.flag(MENU, "subMenuOpen"));
        key(5);
        assertEquals("0 coins: offer to buy", 1, GameHost.num(MENU, "subStep"));
        key(5);
        assertEquals(55, screen());
        assertEquals(1, GameHost.num("unnamed.GameController", "selectedPackage"));
        key(22);
        assertEquals(20, screen());
        assertEquals(1, state());
    }

    @Test
    public void e_fighterUnlocksForTenCoinsAndPicksAnotherOpponent() throws Exception {
        // coins come only from billing: the test hands them over
        set("unnamed.BattleScene2", "coins", Long.valueOf(12));
        // The first fire reopens the unlock sub menu and the second pays: 12 − 10 leaves 2 coins,
        // unlocks fighter 2 and writes the coins to SJL_FEE_SG.
        settle();
        key(5);
        key(5);
        assertEquals(2, GameHost.num(MENU, "subStep"));
        assertEquals(2L, ((Long) get("unnamed.BattleScene2", "coins")).longValue());
        assertTrue(((boolean[]) get(MENU, "unlockFlags"))[2]);
        assertEquals("saved", 2L, savedCoins());
        key(5);
        pickFighter();
        assertEquals(12, GameHost.num("unnamed.GameCanvas", "selectedA"));
        // The opponent may be any of 1 to 6 except the player's fighter 2, and selectedB holds it
        // after mapKeyToFrame; the Byte argument finds that method by name and argument count.
        int opponent = GameHost.num(MENU, "pickedValue");
        assertTrue(opponent != 2 && opponent >= 1 && opponent <= 6);
        assertEquals(((Byte) GameHost.call(MENU, "mapKeyToFrame", Byte.valueOf((byte) opponent))).intValue(), GameHost.num("unnamed.GameCanvas", "selectedB"));
    }

    @Test
    public void f_arenaSelectGoesBackToFightersAndLoadsTheChosenArena() throws Exception {
        // Down moves arena select to arena 1; right soft goes back to fighter select, and picking
        // again starts arena select at 0, from which the previous arrow wraps to 4, and arena 4
        // loads level 4.
        key(2);
        assertEquals(1, GameHost.num(MENU, "chapterIndex"));
        key(22);
        assertEquals(1, state());
        pickFighter();
        GameHost.touch(16, 160 /* previous arrow */);
        assertEquals("previous wraps", 4, GameHost.num(MENU, "chapterIndex"));
        key(5);
        assertEquals(3, GameHost.waitScreen(3));
        assertEquals(4, GameHost.num("unnamed.GameCanvas", "currentLevel"));
    }

    @Test
    public void g_inBattleShopStaysShutUntilBoughtAndSellsSkillsForTwoCoins() throws Exception {
        toFight();
        // Left soft in a fight asks for the shop; while package 0 is not unlocked it only shows a
        // message and the fight screen stays.
        key(21);
        assertEquals("尚未开启", get(MENU, "messageText"));
        assertEquals(4, screen());
        key(5);
        // as if package 0 had been bought (billing answers unpaid)
        ((boolean[]) get("unnamed.GameController", "unlocked"))[0] = true;
        key(21);
        assertEquals(7, state());
        key(1 /* up wraps to the skill shop item */);
        key(5);
        assertEquals(8, state());
        key(5 /* details */);
        key(5 /* buy? */);
        key(5 /* yes */);
        // The skill costs 2 coins: the 2 left from (e) drop to 0 in memory and in the save.
        assertEquals("恭喜购买成功", get(MENU, "messageText"));
        assertEquals(0L, ((Long) get("unnamed.BattleScene2", "coins")).longValue());
        assertEquals(0L, savedCoins());
        key(5 /* message read */);
        key(22 /* back to the list */);
        // The next skill, with 0 coins, ends at the not-enough-coins message, and only the first
        // skill stays bought.
        key(2);
        key(5);
        key(5);
        key(5);
        assertEquals("乐币不足", get(MENU, "messageText"));
        assertArrayEquals(new boolean[] { true, false, false }, (boolean[]) get(MENU, "skillBought"));
        key(5);
        key(22);
        key(22);
        assertEquals(7, state());
        key(22);
        assertEquals(4, screen());
    }

    @Test
    public void h_storyAsksBeforeDeletingTheSave() throws Exception {
        toFight();
        key(22);
        // the in-battle menu's 主菜单, confirmed
        while (GameHost.num(MENU, "mainIndex") != 3) {
            key(2);
        }
        key(5);
        key(5);
        assertEquals(2, screen());
        // A 16-byte CL_GAME_TL record is enough for hasSavedGame to report a save, so starting the
        // story asks first.
        GameHost.addRecord("CL_GAME_TL", new byte[16]);
        GameHost.toModeSelect();
        key(2);
        key(5);
        assertTrue("asks", GameHost.flag("unnamed.GameCanvas", "showTwoButtons"));
        // (200, 190) and (40, 190) are the two buttons: cancel keeps the save, while confirm
        // deletes it and starts the story at level 5.
        GameHost.touch(200, 190 /* 取消 */);
        assertEquals("no: back to the main menu, save kept", 2, screen());
        assertTrue((Boolean) GameHost.call("unnamed.SaveManager", "hasSavedGame"));
        GameHost.toModeSelect();
        key(2);
        key(5);
        GameHost.touch(40, 190 /* 确定 */);
        assertEquals(3, GameHost.waitScreen(3));
        assertEquals(5, GameHost.num("unnamed.GameCanvas", "currentLevel"));
        assertFalse("deleted", (Boolean) GameHost.call("unnamed.SaveManager", "hasSavedGame"));
    }
}
