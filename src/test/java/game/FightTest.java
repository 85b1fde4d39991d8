/*
 * Plays one game through the tutorial and arena fights, reading and changing Actor, GameCanvas,
 * BattleScene2 and EnemyAi fields through GameHost reflection. Tests run in name order on that
 * shared game: c_ and d_ start at the fighter select that the previous test ends on, and e_ to h_
 * use pauseInTheArena, which loads an arena only when no fight (screen 4) is on and then pauses
 * frames so fields set by reflection are not changed by the game between calls. Screens seen: 2
 * after the tutorial or the death screen, 3 loading, 4 fighting, 20 after a match with menu state
 * 1, 23 death. Each pausing test restores what it changed in a finally block.
 */
package game;

import static game.GameHost.get;
import static game.GameHost.key;
import static game.GameHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Loading a level and fighting it: tutorial, arena (win, lose, projectiles), death; one game for all. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    /**
     * GameCanvas holds the current fighters; they are read fresh, since a reload may replace them.
     */
    private static Object hero() throws Exception {
        return get("unnamed.GameCanvas", "hero");
    }

    private static Object enemy() throws Exception {
        return get("unnamed.GameCanvas", "enemy");
    }

    /**
     * Number covers both the short and the int fields of Actor.
     */
    private static int field(Object actor, String name) throws Exception {
        return ((Number) GameHost.type("unnamed.Actor").getField(name).get(actor)).intValue();
    }

    private static short[] stats(Object actor) throws Exception {
        // The live stats array; c_ and e_ write HP (element 0) into it directly.
        return (short[]) GameHost.type("unnamed.Actor").getField("stats").get(actor);
    }

    private static int menuState() throws Exception {
        return ((Integer) get("unnamed.GameMenu", "curState")).intValue();
    }

    /** Waits through loading (screen 3) into the fight and its 3-2-1 countdown. */
    private static void toFight() throws Exception {
        // Up to 100 passes of 5 frames for loading, then up to 200 passes of 2 frames for the
        // countdown, before the actors are waited for.
        for (int i = 0; i < 100 && screen() != 4; i++) {
            GameHost.frames(5);
        }
        assertEquals(4, screen());
        for (int i = 0; i < 200 && !GameHost.flag("unnamed.GameCanvas", "countdownDone"); i++) {
            GameHost.frames(2);
        }
        assertTrue(GameHost.flag("unnamed.GameCanvas", "countdownDone"));
        GameHost.waitActors();
    }

    /** Fighter select: fire until the arena loads (screen 3). */
    private static void pickFighter() throws Exception {
        // Fire is pressed only every fifth pass, so each selection screen gets frames between
        // presses; 60 passes of 5 frames bound the wait.
        for (int i = 0; i < 60 && screen() != 3; i++) {
            GameHost.frames(5);
            if (i % 5 == 4) {
                key(5);
            }
        }
        assertEquals(3, screen());
    }

    /** Main menu → mode select → versus → fighter select (fire until the arena loads). */
    private static void toArena() throws Exception {
        GameHost.toModeSelect();
        // Two key-2 presses move to the versus item before fire.
        key(2);
        key(2);
        key(5);
        pickFighter();
        // Only levels 0 to 4 count as arenas here; the tutorial loads level 6.
        int level = ((Integer) get("unnamed.GameCanvas", "currentLevel")).intValue();
        assertTrue("arena levels 0-4", level >= 0 && level <= 4);
        toFight();
    }

    @Test
    public void a_tutorialFightEndsWithItsVictoryMessageAndAKeyReturnsToTheMainMenu() throws Exception {
        GameHost.toModeSelect();
        // Fire on the first mode-select item starts the tutorial.
        key(5);
        assertEquals(3, GameHost.waitScreen(3));
        assertEquals(6, ((Integer) get("unnamed.GameCanvas", "currentLevel")).intValue());
        toFight();
        assertEquals(4002, stats(hero())[0]);
        assertEquals(4002, stats(enemy())[0]);
        // Fire until the first hit lands, so the damage of exactly one plain hit can be compared.
        for (int i = 0; i < 200 && stats(enemy())[0] == 4002; i++) {
            key(5);
        }
        assertEquals("a plain hit takes the attacker's attack (stats[4])", 4002 - stats(hero())[4], stats(enemy())[0]);
        assertTrue("hits fill the gauge", field(hero(), "comboGauge") > 0);
        // Up to 600 presses until the victory message; the assert then allows enemy HP up to 2,
        // not only 0.
        for (int i = 0; i < 600 && !GameHost.flag("unnamed.GameMenu", "showMessage"); i++) {
            key(5);
        }
        assertTrue(GameHost.flag("unnamed.GameMenu", "showMessage"));
        assertTrue(stats(enemy())[0] <= 2);
        key(5);
        assertEquals(2, screen());
    }

    @Test
    public void b_arenaFightTwoWonRoundsWinTheMatchAndGoBackToFighterSelect() throws Exception {
        GameHost.addRecord("CONN", new byte[] { 0, 1 });
        toArena();
        Object hero = hero();
        Object enemy = enemy();
        // posY equal on both means both stand on the floor; posX shows the hero starts on the
        // left.
        assertEquals("both on the floor", field(hero, "posY"), field(enemy, "posY"));
        assertTrue(field(hero, "posX") < field(enemy, "posX"));

        // '*' sends a shot across: it hits the opponent or leaves the view
        for (int i = 0; i < 5 && shots() == 1; i++) {
            // Key code 42 is '*'. One actor already has anim 6 before firing, so a fired shot
            // shows as a count above 1.
            key(42);
        }
        assertTrue("a projectile (anim 6) flies", shots() > 1);
        // Up to 100 frames for the shot to hit or leave, bringing the count back to 1.
        for (int i = 0; i < 100 && shots() > 1; i++) {
            GameHost.frames(1);
        }
        assertEquals("it hit or left the view", 1, shots());

        for (int k : new int[] { 4, 11 }) {
            // stats[37] picks the row of the stat table and k the curve; each term is divided by
            // 100 separately, so for a curve {2, 3, 4, 500} the terms give 0, 0, 0 and 5, a total
            // of 5.
            short[] curve = ((short[][][]) get("unnamed.StartupHelper", "statTable"))[stats(hero)[37]][k];
            assertEquals("attack (4), experience to the next level (11) from the stat curve at level 10", curve[0] * curve[0] * curve[0] * 9 / 100
                    + curve[1] * curve[1] * 9 / 100 + curve[2] * 9 / 100 + curve[3] / 100, stats(hero)[k]);
        }
        for (int k = 20; k <= 24; k++) {
            assertEquals("equipment slot " + k + " starts empty", -1, stats(hero)[k]);
        }

        // a jump leaves the floor and lands on it again
        int floor = field(hero, "posY");
        int top = floor;
        // Smaller posY is higher; the loop tracks the highest point and stops once the hero has
        // risen and come back to the floor.
        key(1);
        for (int i = 0; i < 60 && (top == floor || field(hero, "posY") != floor); i++) {
            top = Math.min(top, field(hero, "posY"));
            GameHost.frames(1);
        }
        assertTrue(top < floor);
        assertEquals(floor, field(hero, "posY"));

        // a full gauge gives a token; a hit while either fighter holds a skill pose or pose 18/19 fills none
        for (int i = 0; i < 200 && field(hero, "comboLevel") == 0; i++) {
            // The gauge is set to 99 before each press so one counted hit fills it; the loop
            // repeats because hits in the poses named above fill nothing.
            GameHost.type("unnamed.Actor").getField("comboGauge").set(hero, Short.valueOf((short) 99));
            key(5);
        }
        assertEquals(1, field(hero, "comboLevel"));

        // fire combos until two rounds are won
        boolean firstRoundWon = false;
        for (int i = 0; i < 1500 && screen() != 20; i++) {
            key(5);
            // Recorded with |= on the way, since winFlags[0] is checked each press and the
            // match-end screen is what stops the loop.
            firstRoundWon |= ((int[]) get("unnamed.GameCanvas", "winFlags"))[0] == 1;
        }
        assertTrue(firstRoundWon);
        assertEquals(20, screen());
        assertEquals(1, menuState());
    }

    @Test
    public void c_arenaHeroAtZeroHpLosesTheRoundAndTwoLostRoundsEndTheMatch() throws Exception {
        // b_ ended on screen 20, so fighter select leads straight to loading the next arena.
        pickFighter();
        for (int round = 0; round < 2; round++) {
            toFight();
            // HP is zeroed through the live array; the round then has to end by itself within 400
            // frames.
            stats(hero())[0] = 0;
            for (int i = 0; i < 200 && !GameHost.flag("unnamed.GameCanvas", "battleEnded"); i++) {
                GameHost.frames(2);
            }
            assertTrue(GameHost.flag("unnamed.GameCanvas", "battleEnded"));
            if (round == 0) {
                key(5);
                // -1 in winFlags[0] marks the first round lost, and a key reloads for the second
                // round (screen 3).
                assertEquals(-1, ((int[]) get("unnamed.GameCanvas", "winFlags"))[0]);
                assertEquals(3, screen());
            }
        }
        key(5);
        assertEquals(20, screen());
        assertEquals(1, menuState());
    }

    @Test
    public void d_deathScreenShowsAndAnyKeyReturnsToTheMainMenu() throws Exception {
        pickFighter();
        toFight();
        // Setting dead on BattleScene2 is enough to bring up screen 23.
        GameHost.set("unnamed.BattleScene2", "dead", Boolean.TRUE);
        assertEquals(23, GameHost.waitScreen(23));
        // Cleared before the key press so the flag does not outlast this test.
        GameHost.set("unnamed.BattleScene2", "dead", Boolean.FALSE);
        key(4);
        assertEquals(2, screen());
    }

    @Test
    public void e_aGuardingHeroTakesAGuardedHitThatCostsEnergyInsteadOfHp() throws Exception {
        pauseInTheArena();
        Class<?> actor = GameHost.type("unnamed.Actor");
        Object hero = hero();
        // Kept to be put back in finally, since this test changes it on the shared enemy.
        Object oldDodge = actor.getField("dodgeChance").get(enemy());
        try {
            int level = ((Integer) get("unnamed.BattleScene2", "level")).intValue();
            // Guarding costs level energy, so level must stay below 99 for the hero's 100 energy
            // to cover it.
            assertTrue(level + 1 < 100);
            // the enemy's attack frame sets rageActive; the hero holds the key away from the enemy
            actor.getField("rageActive").set(hero, Boolean.TRUE);
            actor.getField("energy").set(hero, Short.valueOf((short) 100));
            actor.getField("cooldown").set(hero, Integer.valueOf(0));
            actor.getField("shielded").set(hero, Boolean.FALSE);
            actor.getField("shielded").set(enemy(), Boolean.FALSE);
            // directionBit(false) gives the key bit for the direction away from the enemy; it is
            // written to KeyInput's state and applied so tryDefend sees it held.
            int back = ((Integer) GameHost.invoke(actor, hero, "directionBit", Boolean.FALSE)).intValue();
            GameHost.set("unnamed.KeyInput", "state", Integer.valueOf(back));
            GameHost.call("unnamed.KeyInput", "apply", Integer.valueOf(back));
            assertEquals(Boolean.TRUE, GameHost.invoke(GameHost.type("unnamed.BattleScene2"), hero, "tryDefend"));
            assertTrue(GameHost.flag("unnamed.BattleScene2", "defending"));

            int hp = stats(hero)[0];
            // A 100-point hit while guarding leaves HP unchanged and takes level energy, e.g. 100
            // - 7 = 93 at level 7.
            assertEquals(Boolean.TRUE, GameHost.invoke(actor, hero, "tryTakeHit", Integer.valueOf(100)));
            assertEquals("a guarded hit takes no HP", hp, stats(hero)[0]);
            assertEquals("it costs level energy", 100 - level, field(hero, "energy"));

            Object enemy = enemy();
            actor.getField("rageActive").set(hero, Boolean.TRUE);
            actor.getField("energy").set(hero, Short.valueOf((short) 100));
            actor.getField("cooldown").set(enemy, Integer.valueOf(0));
            // The asserts after the hit expect it to land on the enemy with -1 set here.
            actor.getField("dodgeChance").set(enemy, Short.valueOf((short) -1));
            int enemyHp = stats(enemy)[0];
            GameHost.invoke(actor, enemy, "tryTakeHit", Integer.valueOf(100));
            assertTrue("a guarding hero does not guard the enemy", stats(enemy)[0] < enemyHp);
            assertEquals("nor pays energy for it", 100, field(hero, "energy"));
            // HP is put back so later tests meet the enemy as before.
            stats(enemy)[0] = (short) enemyHp;
            GameHost.invoke(actor, enemy, "removeFlags", Integer.valueOf(1074790400));

            GameHost.set("unnamed.BattleScene2", "defending", Boolean.FALSE);
            GameHost.invoke(actor, hero, "tryTakeHit", Integer.valueOf(100));
            // With defending cleared, the same 100-point hit takes exactly 100 HP.
            assertEquals("an unguarded hit takes the full damage", hp - 100, stats(hero)[0]);
            stats(hero)[0] = (short) hp;
            GameHost.invoke(actor, hero, "removeFlags", Integer.valueOf(1074790400));
        } finally {
            actor.getField("dodgeChance").set(enemy(), oldDodge);
            actor.getField("rageActive").set(hero, Boolean.FALSE);
            // Keys and pause are cleared even on failure, so later tests get a running fight with
            // no key held.
            GameHost.call("unnamed.KeyInput", "clear");
            GameHost.set("unnamed.GameCanvas", "paused", Boolean.FALSE);
        }
    }

    @Test
    public void f_theEnemyDashesAtAFarHeroAndPicksItsActionFromItsWeightsNearby() throws Exception {
        pauseInTheArena();
        Class<?> ai = GameHost.type("unnamed.EnemyAi");
        Object hero = hero();
        Object enemy = enemy();
        Field attack = ai.getDeclaredField("attackWeight");
        Field special = ai.getDeclaredField("specialWeight");
        // The weights are private to EnemyAi, hence setAccessible.
        attack.setAccessible(true);
        special.setAccessible(true);
        Field posX = GameHost.type("unnamed.Actor").getField("posX");
        Object oldAttack = attack.get(enemy);
        Object oldSpecial = special.get(enemy);
        int oldX = field(enemy, "posX");
        int oldPose = field(hero, "poseId");
        try {
            // the enemy faces the hero: beyond 160 pixels it always dashes at him (action 10)
            int facing = ((Integer) GameHost.invoke(GameHost.type("unnamed.Actor"), enemy, "facingSign")).intValue();
            // Positions carry 8 fraction bits, so 200 << 8 is 200 pixels; subtracting facing times
            // that puts the hero 200 pixels ahead of where the enemy faces.
            posX.set(enemy, Integer.valueOf(field(hero, "posX") - facing * (200 << 8)));
            // chooseAction is called 20 times, and every call must give 10.
            for (int i = 0; i < 20; i++) {
                assertEquals(10, ((Integer) GameHost.invoke(ai, enemy, "chooseAction")).intValue());
            }
            // nearby one roll 0..100 is tested against the weights in turn: an attack weight of 100 always attacks
            posX.set(enemy, Integer.valueOf(field(hero, "posX") - facing * (60 << 8)));
            GameHost.type("unnamed.Actor").getField("comboLevel").set(enemy, Integer.valueOf(0));
            GameHost.type("unnamed.Actor").getField("comboGauge").set(enemy, Short.valueOf((short) 0));
            // Zero gauge and combo level and a special weight of -1 leave the attack weight of 100
            // as the only match for any roll from 0 to 100, so action 3 is expected each time.
            special.set(enemy, Short.valueOf((short) -1));
            attack.set(enemy, Short.valueOf((short) 100));
            for (int i = 0; i < 20; i++) {
                assertEquals(3, ((Integer) GameHost.invoke(ai, enemy, "chooseAction")).intValue());
            }
            // the hero in pose 51 beyond nearDistance (400) behind the enemy: no endless choosing again
            posX.set(enemy, Integer.valueOf(field(hero, "posX") + facing * (600 << 8)));
            GameHost.type("unnamed.Actor").getField("poseId").set(hero, Integer.valueOf(51));
            // Enemy placed 600 pixels behind, hero in pose 51: the call only has to return.
            GameHost.invoke(ai, enemy, "decideNextAction");
        } finally {
            GameHost.type("unnamed.Actor").getField("poseId").set(hero, Integer.valueOf(oldPose));
            attack.set(enemy, oldAttack);
            special.set(enemy, oldSpecial);
            posX.set(enemy, Integer.valueOf(oldX));
            GameHost.set("unnamed.GameCanvas", "paused", Boolean.FALSE);
        }
    }

    @Test
    public void g_theHerosShieldProtectsHimButNotTheEnemy() throws Exception {
        pauseInTheArena();
        Class<?> actor = GameHost.type("unnamed.Actor");
        Object hero = hero();
        Object enemy = enemy();
        try {
            actor.getField("shielded").set(hero, Boolean.TRUE);
            actor.getField("shielded").set(enemy, Boolean.FALSE);
            // Called on the enemy with the hero as argument; index 3 of the enemy's actionParams
            // is the damage checked.
            GameHost.invoke(actor, enemy, "computeHitParams", hero);
            assertTrue("the hero's hit keeps its damage", ((int[]) actor.getField("actionParams").get(enemy))[3] > 0);
        } finally {
            actor.getField("shielded").set(hero, Boolean.FALSE);
            GameHost.set("unnamed.GameCanvas", "paused", Boolean.FALSE);
        }
    }

    @Test
    public void h_theCameraLeadsTheHeroByTheSecondByteOfHisCameraFlags() throws Exception {
        pauseInTheArena();
        Class<?> actor = GameHost.type("unnamed.Actor");
        Object hero = hero();
        try {
            // backupFlags 0x60c: lead 6, two 15 px steps from the neutral 8, toward the way he faces
            assertEquals(0x60c, field(hero, "backupFlags"));
            // pendingFlags is cleared before updateCamera runs on the hero.
            GameHost.set("unnamed.Actor", "pendingFlags", Integer.valueOf(0));
            GameHost.invoke(actor, hero, "updateCamera");
            int facing = ((Integer) GameHost.invoke(actor, hero, "facingSign")).intValue();
            // targetX minus the hero's pixel position (posX >> 8) must be 30 in the direction he
            // faces.
            assertEquals(30 * facing, GameHost.num("unnamed.CameraController", "targetX") - (field(hero, "posX") >> 8));
        } finally {
            GameHost.set("unnamed.GameCanvas", "paused", Boolean.FALSE);
        }
    }

    /** In an arena fight (loaded if none is on), the game's frames paused. */
    private static void pauseInTheArena() throws Exception {
        if (screen() != 4) {
            toArena();
        }
        // Three frames are run after pausing, before the test starts changing fields.
        GameHost.set("unnamed.GameCanvas", "paused", Boolean.TRUE);
        GameHost.frames(3);
    }

    private static int shots() throws Exception {
        Object[] actors = (Object[]) get("unnamed.GameCanvas", "actors");
        int[] next = (int[]) get("unnamed.GameCanvas", "actorNext");
        int n = 0;
        // Actors form a linked list from activeHead through actorNext, ending at -1; each with
        // animId 6 counts once.
        for (int i = ((Number) get("unnamed.GameCanvas", "activeHead")).intValue(); i != -1; i = next[i]) {
            n += field(actors[i], "animId") == 6 ? 1 : 0;
        }
        return n;
    }
}
