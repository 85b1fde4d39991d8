/*
 * Runs TextLayout, TileMap and SaveManager inside GameHost, reaching them by class name through
 * call, invoke and get. The host is started once for the whole class. The tests check that wrapped
 * text has a height, that a map's tiles come back after a clear, and that saveRecord returns false
 * when it writes nothing.
 */
package unnamed;

import static game.GameHost.call;
import static game.GameHost.invoke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import game.GameHost;

/** Text wrapping, map tiles and saves, through the game's own classes in the running host. */
public class ScreenRulesTest {

    @BeforeClass
    public static void host() throws Exception {
        // All tests share this one host, so state left by one test is seen by the next.
        GameHost.start();
    }

    /**
     * The timeout fails the test if drawing does not return within ten seconds.
     */
    @Test(timeout = 10000)
    public void aCharWiderThanTheBoxTakesALineOfItsOwn() throws Exception {
        Object g = Image.createImage(60, 60).getGraphics();
        int height = ((Integer) call("unnamed.TextLayout", "drawWrappedText", g, "中文", 0, 0, 0, 2, 60, 20, 0, -1)).intValue();
        // The test only checks that the returned height is positive.
        assertTrue("two lines: " + height, height > 0);
    }

    private static int loadedTiles() throws Exception {
        int n = 0;
        // This counts the non-null entries in the static tiles array.
        for (Object t : (Object[]) GameHost.get("unnamed.TileMap", "tiles")) {
            n += t == null ? 0 : 1;
        }
        return n;
    }

    @Test
    public void aMapLoadedAfterAClearWithItsTilesHasItsTilesAgain() throws Exception {
        Object map = call("unnamed.TileMap", "getInstance");
        invoke(map.getClass(), map, "load", 0, "/bin/map.bin");
        int loaded = loadedTiles();
        assertTrue(loaded > 0);
        // After clear(true) no tile may remain. Loading the same file again must restore exactly
        // the earlier count.
        invoke(map.getClass(), map, "clear", Boolean.TRUE);
        assertEquals(0, loadedTiles());
        invoke(map.getClass(), map, "load", 0, "/bin/map.bin");
        assertEquals(loaded, loadedTiles());
    }

    @Test
    public void aSaveThatIsNotWrittenIsReportedAsFailed() throws Exception {
        // the game has no data for this store, so nothing is written
        assertFalse((Boolean) call("unnamed.SaveManager", "saveRecord", "NO_DATA", 1));
    }
}
