/*
 * Checks two fighter rules on Actor without a running game, by filling the static level tables in
 * GameData and building an AnimationLoader by hand. One test sets tile flags and actor data so a
 * spawn property can be read at a fixed index. The other changes the tile flags between two calls
 * to see where a forward push lands.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Fighter rules read from the level's data and the frames, without a running game. */
public class FightRulesTest {

    @Test
    public void aSlotActorReadsTheSameSpawnPropertyOnEveryLoad() {
        GameData.tileFlags = new short[] { 2 | 128 };
        GameData.actorOffsets = new int[] { 0 };
        GameData.actorData = new short[256];
        // The index is masked to 0..255 so it stays inside the 256-entry table, and the test
        // expects this value to appear in stats[27].
        GameData.actorData[(Actor.propIdSpawn + 9) & 0xFF] = 5;
        Actor a = new Actor();
        // Loading twice catches a read that depends on what an earlier load left behind.
        for (int i = 0; i < 2; i++) {
            a.loadFrameProps();
            assertEquals("load " + i, 5, a.stats[27]);
        }
    }

    @Test
    public void aFrameOfType2PushesForwardWithOrWithoutCollision() {
        AnimationLoader def = new AnimationLoader();
        def.duration = new byte[][] { { 1 } };
        def.boxes = new short[1][1][10];
        def.power = new byte[][] { { 4 } };
        def.type = new byte[][] { { 2 } };
        Actor a = new Actor();
        a.animation = new Animation(def, 0, 0);
        GameData.tileFlags = new short[] { 8 };
        a.applyForward();
        // Power 4 shifted left by 8 gives 1024.
        assertEquals("through extraDx (tile flag 8)", 4 << 8, a.extraDx);
        GameData.tileFlags = new short[] { 0 };
        // With flag 0 the same 1024 is expected in posX after this call.
        a.applyForward();
        assertEquals("directly", 4 << 8, a.posX);
    }
}
