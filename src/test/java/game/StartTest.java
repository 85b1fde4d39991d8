/*
 * Checks that starting the MIDlet reaches the start screen (40) with the game's own thread running
 * and its help texts loaded.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void gameStartsOnTheStartScreenWithItsThreadRunning() throws Exception {
        GameHost.start();
        assertNotNull(GameHost.canvas());
        assertEquals(40, GameHost.waitScreen(40));
        boolean loop = false;
        // A thread counts as the game loop when GameCanvas.run is on its stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                loop |= e.getClassName().equals("unnamed.GameCanvas") && e.getMethodName().equals("run");
            }
        }
        assertTrue("game thread runs", loop);
        String[] help = (String[]) GameHost.get("unnamed.GameCanvas", "helpTexts");
        assertTrue(help[0].length() > 0);
    }
}
