package game;

import static game.GameHost.get;
import static game.GameHost.key;
import static game.GameHost.screen;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {

    private static int state() throws Exception {
        return ((Integer) get("unnamed.GameMenu", "curState")).intValue();
    }

    private static void dump(String what) throws Exception {
        System.out.println("### " + what + " screen=" + screen() + " st=" + state()
                + " opt=" + get("unnamed.GameMenu", "optionIndex") + " introDone=" + get("unnamed.GameMenu", "introDone")
                + " msg=" + get("unnamed.GameMenu", "messageText") + " show=" + get("unnamed.GameMenu", "showMessage"));
    }

    private static Object rms(String name, Object... args) throws Exception {
        return GameHost.invoke(GameHost.type("javax.microedition.rms.RecordStore"), null, name, args);
    }

    private static void dump1(String what) throws Exception {
        System.out.println("### " + what + " screen=" + screen() + " st=" + state()
                + " stageValue=" + get("unnamed.GameMenu", "stageValue") + " stageIndex=" + get("unnamed.GameMenu", "stageIndex")
                + " anim=" + get("unnamed.GameMenu", "animating") + " sub=" + get("unnamed.GameMenu", "subMenuOpen")
                + " step=" + get("unnamed.GameMenu", "subStep") + " coins=" + get("unnamed.BattleScene2", "coins")
                + " picked=" + get("unnamed.GameMenu", "pickedValue") + " extra=" + get("unnamed.GameMenu", "hasExtraStage")
                + " chapter=" + get("unnamed.GameMenu", "chapterIndex") + " intro=" + get("unnamed.GameMenu", "introPending"));
    }

    @Test
    public void b_explore() throws Exception {
        GameHost.toMainMenu();
        Object rs = rms("openRecordStore", "CONN", Boolean.TRUE);
        byte[] b = { 0, 1 };
        GameHost.invoke(rs.getClass(), rs, "addRecord", b, Integer.valueOf(0), Integer.valueOf(2));
        GameHost.invoke(rs.getClass(), rs, "closeRecordStore");
        GameHost.menuTo(0);
        key(5);
        GameHost.waitScreen(20);
        GameHost.frames(20);
        key(2);
        key(2);
        key(5);
        dump("fire on versus");
        for (int i = 0; i < 30; i++) { GameHost.frames(2); dump1("f" + i); }
        key(2);
        for (int i = 0; i < 10; i++) { GameHost.frames(2); dump1("f" + i); }
        key(5);
        for (int i = 0; i < 5; i++) { GameHost.frames(2); dump1("f" + i); }
        key(5);
        for (int i = 0; i < 5; i++) { GameHost.frames(2); dump1("f" + i); }
        key(22);
        for (int i = 0; i < 5; i++) { GameHost.frames(2); dump1("f" + i); }
        key(1);
        for (int i = 0; i < 10; i++) { GameHost.frames(2); dump1("f" + i); }
        key(5);
        for (int i = 0; i < 60; i++) { GameHost.frames(2); dump1("f" + i); }
        for (int i = 0; i < 100; i++) { GameHost.frames(2); dump1("g" + i); }
    }

    @Test
    public void z_explore() throws Exception {
        GameHost.toMainMenu();
        GameHost.menuTo(0);
        key(5);
        GameHost.waitScreen(20);
        dump("after item 0");
        GameHost.frames(20);
        dump("after 20 frames");
        key(2);
        dump("down");
        key(2);
        dump("down");
        key(5);
        dump("fire on versus");
        GameHost.frames(20);
        dump("20 frames");
        key(5);
        dump("fire");
        GameHost.touch(100, 90);
        dump("touch opt 0");
        GameHost.touch(100, 90);
        dump("touch opt 0 again");
        GameHost.frames(30);
        dump("30 frames");
        GameHost.waitScreen(4);
        dump("wait 4");
        GameHost.frames(60);
        dump("60 frames");
        key(22);
        dump("right soft");
        GameHost.frames(20);
        dump("20 frames");
        System.out.println("### mainIndex=" + get("unnamed.GameMenu", "mainIndex") + " splash=" + get("unnamed.GameMenu", "showSplash"));
        key(2);
        System.out.println("### mainIndex=" + get("unnamed.GameMenu", "mainIndex"));
        key(5);
        System.out.println("### prompt2=" + get("unnamed.GameMenu", "showSubPrompt2"));
        key(5);
        System.out.println("### prompt2=" + get("unnamed.GameMenu", "showSubPrompt2") + " sound=" + get("unnamed.Settings", "soundOn"));
        key(2);
        key(5);
        dump("help");
        key(22);
        dump("back from help");
        GameHost.frames(20);
        key(2);
        key(5);
        System.out.println("### sub=" + get("unnamed.GameMenu", "subPanelOpen"));
        key(5);
        dump("main menu");
        GameHost.frames(10);
        dump("main menu");
        assertEquals(1, 1);
    }
}
