/*
 * Checks the main menu (screen 2) and the screens it opens, using keys and hideNotify, in one
 * running game. Each method but the first enters through toMainMenu, which starts the game only
 * once; exit runs last because confirming it clears running.
 */
package game;

import static game.GameHost.get;
import static game.GameHost.key;
import static game.GameHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's jobs, one game started for all, played in name order (exit last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    private static boolean flag(String name) throws Exception {
        return GameHost.flag("unnamed.GameCanvas", name);
    }

    @Test
    public void a_startScreenLeadsToTheMenuWhoseCursorSkipsEmptyItems() throws Exception {
        GameHost.start();
        assertEquals(40, GameHost.waitScreen(40));
        GameHost.frames(5);
        // Five frames without input leave the start screen (40) in place; toMainMenu then sends
        // the fire that leaves it.
        assertEquals("the start screen waits for a key", 40, screen());
        GameHost.toMainMenu();
        assertFalse(flag("introTouchPending"));
        GameHost.menuTo(1);
        key(4);
        // items 2 (null) is skipped: the next one is the link item 3 filled from l1.bin, then 6
        assertEquals(3, ((Integer) get("unnamed.GameCanvas", "menuIndex")).intValue());
        key(4);
        assertEquals(6, ((Integer) get("unnamed.GameCanvas", "menuIndex")).intValue());
        // Three lefts bring the cursor from 6 back to item 0.
        key(3);
        key(3);
        key(3);
        assertEquals(0, ((Integer) get("unnamed.GameCanvas", "menuIndex")).intValue());
    }

    @Test
    public void b_helpAndAboutShowTheirTextsAndGoBack() throws Exception {
        GameHost.toMainMenu();
        GameHost.menuTo(6);
        key(5);
        assertEquals(9, screen());
        // Help (item 6, screen 9) holds more than ten lines, paged by right; right soft returns
        // from it, as it does from item 7 (screen 10).
        String[] lines = (String[]) get("unnamed.GameCanvas", "dialogLines");
        assertTrue(lines.length > 10);
        key(4 /* right: next page */);
        assertEquals(1, ((Integer) get("unnamed.GameCanvas", "dialogPage")).intValue());
        key(22);
        assertEquals(2, screen());
        GameHost.menuTo(7);
        key(5);
        assertEquals(10, screen());
        key(22);
        assertEquals(2, screen());
    }

    @Test
    public void c_continueWithNoSaveSaysSoAndStays() throws Exception {
        GameHost.toMainMenu();
        GameHost.menuTo(1);
        key(5);
        // With no save, Continue (item 1) only raises a message on the menu; fire clears it.
        assertTrue(flag("showNoSaveMessage"));
        assertEquals(2, screen());
        key(5);
        assertFalse(flag("showNoSaveMessage"));
    }

    @Test
    public void d_pauseShowsThePauseScreenAndLeftSoftResumes() throws Exception {
        GameHost.toMainMenu();
        Object canvas = GameHost.canvas();
        // hideNotify is the MIDP call made when the canvas is hidden; here it sets paused, and
        // left soft resumes on the menu.
        GameHost.invoke(canvas.getClass(), canvas, "hideNotify");
        assertTrue(flag("paused"));
        GameHost.frames(3);
        key(21);
        assertFalse(flag("paused"));
        assertEquals(2, screen());
    }

    @Test
    public void e_exitAsksThenNoStaysAndYesEndsTheGame() throws Exception {
        GameHost.toMainMenu();
        GameHost.menuTo(8);
        // Exit (item 8) asks on screen 43: right soft says no and returns to the menu, while left
        // soft says yes and stops the game loop.
        key(5);
        assertEquals(43, screen());
        key(22);
        assertEquals(2, screen());
        GameHost.toMainMenu();
        GameHost.menuTo(8);
        key(5);
        assertEquals(43, screen());
        key(21);
        assertFalse(flag("running"));
    }
}
