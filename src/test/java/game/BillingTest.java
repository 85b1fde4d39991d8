/*
 * Drives one running game through GameHost's reflective get, set and call helpers and its key
 * presses, checking the pay screen (screen 55), what a paid or unpaid answer leaves in
 * GameController and BattleScene2, the 28-byte SJL_FEE_SG record, the menu link and the music.
 * Tests run in name order and share that game, so later ones build on earlier ones: c_ expects
 * unlocked[2] from b_'s paid answer, and g_ gets an unpaid answer again because b_ queued only one
 * paid answer. In the asserts, state 0 is asking, 2 follows a paid answer and 3 an unpaid one.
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

import java.io.File;
import java.util.List;
import java.util.Vector;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Billing screen 55, the SJL_FEE_SG save, the menu link and the music, one game started for all, in name
 * order. The pay screen stand-in answers unpaid unless a test calls PaymentScreen.answerNext(true) itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest {

    /**
     * Class name used for every reflective access to the controller's static fields and methods.
     */
    private static final String GC = "unnamed.GameController";

    /**
     * The field comes back boxed through reflection, so it is unboxed here.
     */
    private static int state() throws Exception {
        return ((Integer) get(GC, "state")).intValue();
    }

    /**
     * c_ and f_ write elements of the returned array and expect the game to see the change.
     */
    private static boolean[] bools(String cls, String name) throws Exception {
        return (boolean[]) get(cls, name);
    }

    /** Waits up to 5 s for the pay screen's answer to bring screen 55 to the state. */
    private static int waitState(int wanted) throws Exception {
        // 100 polls of 50 ms give the 5 s limit; it returns the last state instead of failing, so
        // the caller's assertEquals reports the state actually reached.
        for (int i = 0; i < 100 && state() != wanted; i++) {
            Thread.sleep(50);
        }
        return state();
    }

    /** From the main menu, as GameMenu does: startStage(p, requiresPurchase[p]). */
    private static void buy(int p) throws Exception {
        GameHost.toMainMenu();
        // requiresPurchase[p] is passed as the second argument, so the call matches the menu's
        // own; the screen must be 55 and asking (state 0) before a test presses a key.
        call(GC, "startStage", Byte.valueOf((byte) p), Boolean.valueOf(bools(GC, "requiresPurchase")[p]));
        assertEquals(55, GameHost.waitScreen(55));
        assertEquals(0, state());
    }

    private static byte[] saved() throws Exception {
        return GameHost.record("SJL_FEE_SG");
    }

    /**
     * A restart: the saved fields back to nothing, then what the program does at start (StartupTask constructs
     * GameController, which reads the save). Headless keeps the RecordStores of this JVM.
     */
    private static void restart() throws Exception {
        set(GC, "unlocked", new boolean[4]);
        set(GC, "packageLevels", new byte[4]);
        set("unnamed.GameMenu", "unlockFlags", new boolean[7]);
        set("unnamed.BattleScene2", "coins", Long.valueOf(0));
        set("unnamed.BattleScene2", "skillUnlocked", Boolean.FALSE);
        set("unnamed.Actor", "maxComboLevelB", Integer.valueOf(1));
        // The fields were emptied first, so the later asserts can only pass if this constructor
        // reads them back from the record.
        GameHost.type(GC).getDeclaredConstructor().newInstance();
    }

    @Test
    public void a_unpaidAnswerSaysSoAndBackReturnsToTheScreenItCameFrom() throws Exception {
        GameHost.start();
        // Coins are read before buying so the last assert proves an unpaid answer leaves them
        // unchanged.
        long coins = ((Long) get("unnamed.BattleScene2", "coins")).longValue();
        buy(1);
        assertTrue(((String) get(GC, "message")).startsWith("购买10个乐币"));
        // Key 21 confirms the prompt; the answer arrives asynchronously, hence the wait for state
        // 3.
        key(21);
        assertEquals(3, waitState(3));
        assertEquals("很遗憾，付费失败", get(GC, "message"));
        assertEquals(55, GameHost.waitScreen(55));
        // Key 22 leaves screen 55 for screen 2, which buy left from, and package 1 stays locked.
        key(22);
        assertEquals(2, screen());
        assertFalse(bools(GC, "unlocked")[1]);
        assertEquals(coins, ((Long) get("unnamed.BattleScene2", "coins")).longValue());
    }

    @Test
    public void b_paidAnswerByTheTestsOwnCallGrantsThePackageAndSavesIt() throws Exception {
        GameHost.start();
        // Queued before buy so that the answer to this purchase is paid; g_ relies on later
        // answers being unpaid again.
        call("unnamed.PaymentScreen", "answerNext", Boolean.TRUE);
        buy(2);
        key(21);
        assertEquals(2, waitState(2));
        assertTrue(bools(GC, "unlocked")[2]);
        key(22);
        assertEquals(2, screen());
        // Buying package 2 also sets skillUnlocked, and both reach the record.
        assertTrue(((Boolean) get("unnamed.BattleScene2", "skillUnlocked")).booleanValue());
        byte[] b = saved();
        // Offsets 2 and 23 follow the layout traced in i_.
        assertEquals("unlocked[2]", 1, b[2]);
        assertEquals("skillUnlocked", 1, b[23]);
    }

    @Test
    public void c_purchasesAndUnlocksSurviveARestart() throws Exception {
        GameHost.start();
        set("unnamed.BattleScene2", "coins", Long.valueOf(23));
        // Set through the live array, then saved and reloaded by restart, which empties it first.
        bools("unnamed.GameMenu", "unlockFlags")[3] = true;
        call(GC, "writeSave");
        restart();
        // Package 2 was bought in b_; this checks it survived the restart together with this
        // test's own changes.
        assertTrue(bools(GC, "unlocked")[2]);
        assertTrue(((Boolean) get("unnamed.BattleScene2", "skillUnlocked")).booleanValue());
        assertEquals(23L, ((Long) get("unnamed.BattleScene2", "coins")).longValue());
        assertTrue(bools("unnamed.GameMenu", "unlockFlags")[3]);
    }

    @Test
    public void d_linkItemOpensTheSecondUrl() throws Exception {
        final List<String> said = new Vector<String>();
        // Collects every message text the emulator shows; the link's platform request arrives as
        // one of them.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                said.add(text);
            }
        });
        GameHost.toMainMenu();
        GameHost.menuTo(3);
        // Key 5 fires the link item chosen by menuTo(3); three frames let the game act on it
        // before the list is checked for exactly one message naming urls[1].
        key(5);
        GameHost.frames(3);
        String[] urls = (String[]) get(GC, "urls");
        assertEquals("[MIDlet requests that the device handle the following URL: " + urls[1] + "]", said.toString());
    }

    @Test
    public void f_feeDisabledOpensNoScreen() throws Exception {
        GameHost.toMainMenu();
        bools(GC, "feeEnabled")[1] = false;
        call(GC, "startStage", Byte.valueOf((byte) 1), Boolean.FALSE);
        GameHost.frames(3);
        // The flag is put back before asserting, so a failing assert does not leave package 1
        // without its fee.
        bools(GC, "feeEnabled")[1] = true;
        assertEquals(2, screen());
    }

    @Test
    public void g_retryAsksAgainAndTheNextAnswerIsUnpaidAgain() throws Exception {
        // No start call: this runs in the game left by f_, on the main menu.
        buy(3);
        key(21);
        assertEquals(3, waitState(3));
        assertTrue(((Boolean) get(GC, "showLeft")).booleanValue());
        // With the left soft key shown, key 21 retries: the state goes back to asking and the
        // message to that package's prompt text.
        key(21);
        assertEquals(0, state());
        assertEquals(((String[]) get(GC, "texts"))[3], get(GC, "message"));
        key(21);
        assertEquals(3, waitState(3));
        key(22);
        assertEquals(2, screen());
        assertFalse(bools(GC, "unlocked")[3]);
    }

    @Test
    public void h_priceTextsGetThePriceFilledIn() throws Exception {
        GameHost.start();
        String[] texts = (String[]) get(GC, "texts");
        // The fill-in must put each package's price into the same sentence, once as a total and
        // once per message.
        assertTrue(texts[0], texts[0].endsWith("信息费4元，发送1条短信，每条4元，不含通信费。确认购买吗？"));
        assertTrue(texts[2], texts[2].endsWith("信息费2元，发送1条短信，每条2元，不含通信费。确认购买吗？"));
    }

    @Test
    public void i_saveIs28BytesAndReadsBackAsWritten() throws Exception {
        GameHost.start();
        set(GC, "unlocked", new boolean[] { true, false, true, false });
        set(GC, "packageLevels", new byte[] { 1, 2, 3, 4 });
        set("unnamed.GameMenu", "unlockFlags", new boolean[] { true, false, false, true, false, false, true });
        set("unnamed.BattleScene2", "coins", Long.valueOf(258));
        set("unnamed.BattleScene2", "skillUnlocked", Boolean.TRUE);
        set("unnamed.Actor", "maxComboLevelB", Integer.valueOf(3));
        call(GC, "writeSave");
        // Traced: bytes 0-3 are unlocked, 4-7 packageLevels, 8-14 unlockFlags, 15-22 coins as a
        // big-endian long (258 is 0x0102, hence 1, 2 at bytes 21 and 22), 23 skillUnlocked and
        // 24-27 maxComboLevelB as a big-endian int (3).
        assertArrayEquals(new byte[] { 1, 0, 1, 0, 1, 2, 3, 4, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 2, 1, 0, 0, 0, 3 },
                saved());
        restart();
        assertArrayEquals(new boolean[] { true, false, true, false }, bools(GC, "unlocked"));
        assertEquals(258L, ((Long) get("unnamed.BattleScene2", "coins")).longValue());
        assertEquals(3, ((Integer) get("unnamed.Actor", "maxComboLevelB")).intValue());
    }

    @Test
    public void j_aUrlStartingWithHashHidesItsMenuItem() throws Exception {
        GameHost.toMainMenu();
        // l1.bin as shipped but with urls[0] = "#更多游戏" (/work/gen/l1.py --hidden-link), a test resource
        ((MIDletClassLoader) GameHost.loader).addURL(new File("target/test-classes").toURI().toURL());
        set(GC, "dataPath", "/bin/l1_hidden_link.bin");
        // Rebuilding the controller makes it read the data file that dataPath now names.
        GameHost.type(GC).getDeclaredConstructor().newInstance();
        GameHost.menuTo(1);
        // From item 1, key 4 is expected to land on index 6 while urls[0] starts with '#'.
        key(4);
        assertEquals(6, ((Integer) get("unnamed.GameCanvas", "menuIndex")).intValue());
        set(GC, "dataPath", "/bin/l1.bin");
        GameHost.type(GC).getDeclaredConstructor().newInstance();
        assertNotNull(((String[]) get("unnamed.GameCanvas", "menuItems"))[3]);
    }

    private static boolean music() throws Exception {
        // Element 0 of SoundPlayer's playing flags is the music checked here.
        return bools("unnamed.SoundPlayer", "playing")[0];
    }

    /** Waits up to 10 s (the host's first MIDI start may hold the game thread for seconds). */
    private static boolean waitMusic(boolean wanted) throws Exception {
        // 200 polls of 50 ms give the 10 s limit.
        for (int i = 0; i < 200 && music() != wanted; i++) {
            Thread.sleep(50);
        }
        return music();
    }

    @Test
    public void z_musicFollowsTheInBattleSoundSettingAndStopsOnPause() throws Exception {
        GameHost.toModeSelect();
        key(5);
        assertEquals(4, GameHost.waitScreen(4));
        GameHost.waitActors();
        GameHost.frames(2);
        // Music stays off in the fight while the sound setting is off.
        assertFalse(music());
        key(22);
        assertEquals(20, screen());
        // Two fire presses in the in-battle menu (screen 20) turn soundOn on.
        key(5);
        key(5);
        assertTrue(((Boolean) get("unnamed.Settings", "soundOn")).booleanValue());
        key(22);
        assertEquals(4, screen());
        assertTrue(waitMusic(true));
        Object canvas = GameHost.canvas();
        // hideNotify is the MIDP pause call; the music must stop, but its player object must stay
        // in players[0] so key 21 can resume it.
        GameHost.invoke(canvas.getClass(), canvas, "hideNotify");
        assertFalse(waitMusic(false));
        assertNotNull(((Object[]) get("unnamed.SoundPlayer", "players"))[0]);
        key(21);
        assertTrue(waitMusic(true));
        // sound off: the second item of the in-battle menu is reached by touch
        key(22);
        short[] r = (short[]) call("unnamed.UiLayout", "getBounds", Integer.valueOf(2), Integer.valueOf(3));
        // getBounds returns x, y, width, height; the item's centre minus the layout offsets gives
        // the touch point.
        int x = r[0] + r[2] / 2 - ((Number) get("unnamed.UiLayout", "offsetX")).intValue();
        int y = r[1] + r[3] / 2 - ((Number) get("unnamed.UiLayout", "offsetY")).intValue();
        GameHost.touch(x, y);
        GameHost.touch(x, y);
        key(5);
        assertFalse(((Boolean) get("unnamed.Settings", "soundOn")).booleanValue());
        assertFalse(music());
        key(22);
        // Five frames back in the fight must not restart the music while sound is off.
        GameHost.frames(5);
        assertEquals(4, screen());
        assertFalse(music());
    }
}
