/*
 * Tests the static key state in KeyInput and the frame stepping in Animation. The key tests feed
 * KeyInput the way a canvas would: they OR or clear a key's mask into state, apply it, then poll
 * once per frame. The animation tests use a definition whose action 0 has three frames of one tick
 * each. They check end flag 4, hold flag 8 and backward flag 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the menus rest on: key masks once per press, and the animation end flag and play modes. */
public class InputAndAnimationRulesTest {

    /**
     * KeyInput state is static, so without a reset one test's keys would carry into the next.
     */
    @Before
    public void clearKeys() {
        KeyInput.reset();
    }

    // as GameCanvas.keyPressed / keyReleased feed it
    private static void press(int code) {
        KeyInput.state |= KeyInput.toMask(code);
        KeyInput.apply(KeyInput.state);
    }

    private static void release(int code) {
        KeyInput.state &= ~KeyInput.toMask(code);
        KeyInput.apply(KeyInput.state);
    }

    @Test
    public void aPressCountsOnceButAHeldKeyStaysHeld() {
        // The test expects codes -5, 5 and 53 all to map to mask 0x4000, which is why release(5)
        // ends the hold started by -5.
        press(-5);
        KeyInput.poll();
        assertTrue(KeyInput.isPressed(0x4000));
        KeyInput.poll();
        assertFalse("a press counts in one frame only", KeyInput.isPressed(0x4000));
        assertTrue(KeyInput.isHeld(0x4000));
        release(5);
        KeyInput.poll();
        assertTrue(KeyInput.justReleased(0x4000));
        assertFalse(KeyInput.isHeld(0x4000));
    }

    @Test
    public void aSoftKeyIsHeldOnlyOnItsPressFrame() {
        press(-22);
        KeyInput.poll();
        // The soft key maps to 0x2000. It counts as held on the first poll only, even though it is
        // never released.
        assertTrue(KeyInput.isHeld(0x2000));
        KeyInput.poll();
        assertFalse(KeyInput.isHeld(0x2000));
    }

    @Test
    public void aPressAndReleaseWithinOneFrameStillCounts() {
        // Both press and release happen before the poll, and the press must still register.
        press(53);
        release(53);
        KeyInput.poll();
        assertTrue(KeyInput.isPressed(0x4000));
    }

    @Test
    public void pressesAreDroppedWhileBlocked() {
        KeyInput.blocked = true;
        press(21);
        KeyInput.poll();
        assertFalse(KeyInput.anyKeyPressed());
    }

    private static AnimationLoader threeFrames() {
        AnimationLoader def = new AnimationLoader();
        // Action 1 has a single frame, and every box value is zero.
        def.duration = new byte[][] { { 1, 1, 1 }, { 1 } };
        def.boxes = new short[2][3][10];
        return def;
    }

    @Test
    public void anActionLoopsAndMarksItsEnd() {
        // Three updates step the frame 0 to 1, 1 to 2, then wrap from 2 back to 0, and only the
        // wrap sets flag 4.
        Animation a = new Animation(threeFrames(), 0, 0, 0);
        a.update();
        a.update();
        assertFalse(a.hasFlag(4));
        a.update();
        assertTrue(a.hasFlag(4));
        assertEquals(0, a.frame);
        // Setting the current action again clears flag 4 but keeps frame 0, so the next update
        // goes to 1.
        a.setAction(0);
        assertFalse("re-setting the action clears the end flag", a.hasFlag(4));
        a.update();
        assertEquals("re-setting the action does not restart it", 1, a.frame);
    }

    @Test
    public void holdStopsOnTheLastFrame() {
        Animation a = new Animation(threeFrames(), 0, 0, 0);
        // With hold set, five updates over three frames stop at frame 2 with flag 4 set.
        a.setFlag(8);
        for (int i = 0; i < 5; i++) {
            a.update();
        }
        assertTrue(a.hasFlag(4));
        assertEquals(2, a.frame);
    }

    @Test
    public void backwardPlayEndsOnTheFirstFrame() {
        Animation a = new Animation(threeFrames(), 0, 0, 1);
        a.setFlag(2 | 8);
        // With flag 2, setAction starts at the last frame. Three updates then go 2 to 1, 1 to 0,
        // then stay on 0 and set flag 4.
        a.setAction(0);
        assertEquals(2, a.frame);
        a.update();
        a.update();
        a.update();
        assertTrue(a.hasFlag(4));
        assertEquals(0, a.frame);
    }
}
