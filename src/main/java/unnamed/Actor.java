/*
 * Holds one game object's state and per-frame behaviour: fixed-point position and motion, tile and
 * actor collision, animation poses, scripted scene playback, combat damage and combo gauges, stat
 * growth, and floating text. Positions and velocities are stored shifted left by 8, while boxes
 * come from the animation in pixels relative to the origin. A pooled actor is bound with activate,
 * set up with reset, advanced by updateAi, applyMotion and updateAnim, drawn with draw, and
 * released with despawn or deactivate. Per-slot properties live in GameData.actorData at the
 * slot's offset, and static scratch boxes and camera values are shared by every instance. The hero
 * and the enemy are reached through GameCanvas, and many branches depend on whether this object is
 * a BattleScene2 or an EnemyAi.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor implements SpriteLayout
{
    /**
     * Owns the sprite animation; its boxes array supplies the body box (entries 0–3), the attack
     * box (4–7) and extra entries 8–9 used by mirror, all in pixels relative to the actor's
     * origin.
     */
    public Animation animation;
    /**
     * Pool index while active; any negative value means inactive, which activate requires and
     * deactivate restores as -1.
     */
    public int state;
    /**
     * Index into GameData.actorOffsets for this actor's stored properties; negative for runtime
     * copies, which read their properties through linkSlot instead.
     */
    public int slot;
    /**
     * Index into the per-class GameData tables read here: speedTable, animIdByClass, tileFlags and
     * aiType.
     */
    public int classId;
    /**
     * tryCollect only hands an actor to SceneManager when its group is above -1; spawned copies
     * get -1.
     */
    public int group;
    /**
     * Slot whose properties readProp falls back on when slot is negative; reset sets it to -1 and
     * spawn then points it at the source actor's id.
     */
    public int linkSlot;
    /**
     * Position in fixed point with 8 fractional bits: setPosition(10, 20) stores 2560 and 5120,
     * and drawing code shifts right by 8 to get pixels again.
     */
    public int posX;
    public int posY;
    /**
     * Per-frame velocity and acceleration in the same fixed point as posX; commitMotion adds
     * acceleration to velocity after moving, and slow mode divides each by 3.
     */
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int baseSpeed;
    public int actionId;
    public int animId;
    public int poseId;
    /**
     * Frames during which tryTakeHit refuses damage; decayCooldown counts it down to zero, and an
     * opponent's frame of type 8 zeroes it.
     */
    public int cooldown;
    /**
     * Coefficients of stat-table row 2, written by statsForLevel; performAttack chains into poses
     * 56–59 when one of them equals 100.
     */
    public int bonusAttack;
    public int bonusDefense;
    public int bonusSpeed;
    public int bonusLuck;
    public int roundsWon;
    public boolean invincible;
    public boolean stunned;
    public boolean attackLock;
    /**
     * Scratch boxes shared by every actor: collidesWith, overlapsWith, applyMotion, pushAgainst,
     * performAttack and others overwrite them, so a result must be used before the next such call.
     */
    public static short[] tmpBoundsA = new short[4];
    public static short[] tmpBoundsB = new short[4];
    /**
     * Bit set tested and changed through hasFlag, addFlags and removeFlags, which drop the top two
     * bits of each mask; -2147483647 therefore acts on bit 0x1, the facing-left bit that turn
     * sets.
     */
    public int flags;
    public int idleTimer;
    public int color;
    public boolean autoMoving;
    public int moveCounterX;
    public int moveCounterY;
    public boolean jumping;
    public boolean falling;
    public boolean dashing;
    public boolean guarding;
    public boolean blinking;
    public byte direction;
    public int hitTimer;
    public int hitStun;
    /**
     * While true, tickTimers plays the delayed pose and counts recoverTimer down; turning it off
     * also decrements SceneManager.pauseCounter.
     */
    public boolean frozen;
    /**
     * Pose restored by tickTimers when resumeOnEnd is set; setPose keeps it equal to the latest
     * pose for BattleScene2 instances.
     */
    public int pendingAction;
    /**
     * Pose started once delayTimer has counted down to zero; delayTimer then becomes -1 so the
     * pose starts a single time.
     */
    public int delayedAction;
    public int delayTimer;
    public int recoverTimer;
    public boolean resumeOnEnd;
    public boolean wallFlag;
    /**
     * 38 shorts indexed by number; in this class 0 is HP and 1 its maximum, 2 is kept within 0..3,
     * 4 is attack, 11 the experience needed, 19 the level, 25–26 the hit range, 27 the frame-table
     * row, 31 set to 1 when no row loaded, 35 experience and 37 the stat-table row.
     */
    public short[] stats;
    public int[] timers;
    public boolean initialized;
    public int frameIndex;
    public short[] hitBox;
    public int prevActionId;
    /**
     * Current row of the scene track walked by advanceAnimFrame.
     */
    public int frameNo;
    /**
     * Track index into GameData.sceneData[sceneId], or -1 for none; a track also stops deactivate
     * while a scene runs.
     */
    public int targetIndex;
    public byte[][] frameData;
    public byte[][] frameDataAlt;
    public short spawnCount;
    public short spawnDelay;
    public byte[] commandBuffer;
    public boolean paused;
    /**
     * Camera request read by updateCamera: the low byte sets a vertical offset, the next byte a
     * horizontal one, and high bits choose saved, centred or held positions; it is zeroed once a
     * request carries no hold bits.
     */
    public static int pendingFlags;
    /**
     * Stands in for the low 24 bits of pendingFlags whenever pendingFlags has a zero low byte.
     */
    public int backupFlags;
    /**
     * Camera target in pixels used when the camera request carries bit 0x2000000, 0x4000000 or
     * 0x8000000.
     */
    public static int savedX;
    public static int savedY;
    public int targetY;
    public int moveDx;
    public int moveDy;
    /**
     * Body box in world pixels, taken by computeMove at the start of each planned move.
     */
    public short[] worldBounds;
    /**
     * One-shot movement limits for resolveMove; setMoveBounds(null) widens them to ±32767 and
     * resolveMove lifts them after one use.
     */
    public short[] bounds;
    public boolean hasBounds;
    /**
     * Movement options: 0x1000000 selects tile collision in applyMotion, 0x20 freezes integration
     * in commitMotion, 0x1 adds a probe while resting, 0x8 cancels a move when that probe meets
     * nothing, 0x10 scales a blocked diagonal.
     */
    public int moveFlags;
    /**
     * Impulse added to velocity for one planned move by computeMove, then zeroed at the end of
     * applyMotion.
     */
    public int extraDx;
    public int extraDy;
    public boolean facingLeft;
    /**
     * Bits from the last computeMove: 0x1 probe, 0x2 probe cancelled, 0x4 horizontal block, 0x8
     * vertical block or ground snap, and from findGroundY 0x40 or 0x80 for direction and 0x100 for
     * tile attributes 8 and 9.
     */
    public int collisionResult;
    public boolean hitWall;
    public boolean hitLeft;
    public boolean hitRight;
    public boolean hitTop;
    public boolean hitBottom;
    public boolean hitCorner;
    public boolean hitCornerA;
    public boolean hitCornerB;
    public boolean hitSlope;
    public int slopeDir;
    public static int wallMask;
    public static int spikeMask;
    public static int groundMask;
    /**
     * Snap terms for resolveMove, indexed like a box (0 left, 1 top, 2 right, 3 bottom): a block
     * puts a left or top edge on the first pixel after the tile and a right or bottom edge on the
     * last pixel before it.
     */
    private static final short[] probeDirX;
    private static final short[] probeDirY;
    /**
     * Hit record filled by computeHitParams on the victim: 0 attacker frame width, 1 frame height,
     * 2 knockback, 3 damage, 4 attacker facing; applyHit reads it.
     */
    public int[] actionParams;
    /**
     * Push direction taken from a hit's attacker facing; zero makes applyForward use the actor's
     * own facing, and setPose resets it to zero.
     */
    public int faceSign;
    public boolean actionPending;
    /**
     * Contact markers set by pushAgainst: 10 marks a touching side and -1 none.
     */
    public byte bumpFront;
    public byte bumpTop;
    public byte bumpBack;
    public byte bumpBottom;
    /**
     * Sides pushAgainst resolves: 0x1 a ceiling while rising, 0x2 a landing while falling, 0x4 and
     * 0x8 horizontal pushes for the two facings.
     */
    public int collisionMask;
    public Actor target;
    /**
     * Property indices pass through readProp's & 0xFF, so 16399 reads property 15 (property 24
     * once 9 is added) and 16400 reads property 16.
     */
    public static int propIdSpawn;
    public static int propIdLink;
    /**
     * Shared end-of-battle animation built once by draw; nothing in this class clears it.
     */
    public static Animation victoryAnim;
    public Animation effectAnim;
    public boolean statsChanged;
    public static final byte[] defaultPayload;
    /**
     * Floating texts stored as String[3] of text, age and kind; addMessage appends and
     * drawMessages ages and removes them.
     */
    public Vector messages;
    /**
     * -1 means no icon; drawIcon restores -1 when the icon animation ends.
     */
    public int iconId;
    public Animation iconAnim;
    public int scoreBonus;
    /**
     * Set by takeDamage whenever an EnemyAi loses HP.
     */
    public static boolean playerHitFlag;
    public boolean dodged;
    public boolean rageActive;
    /**
     * Percentage compared with randomInt(0, 100) in takeDamage for EnemyAi instances; 100 or more
     * also advances EnemyAi.phase on each dodge.
     */
    public short dodgeChance;
    public boolean showDamageText;
    /**
     * Filled in takeDamage; reaching 100 raises comboLevel up to its cap and empties the gauge, or
     * holds it at 100 once the cap is reached.
     */
    public short comboGauge;
    public int comboLevel;
    public static int maxComboLevelA;
    public static int maxComboLevelB;
    /**
     * Starts at 100 and pays for EnemyAi dodges and BattleScene2 rage blocks in takeDamage.
     */
    public short energy;
    public int pendingRecovery;
    public static int expMultiplier;
    /**
     * Two timed effect slots; drawEffects shows slot 1 in preference to slot 0, and endEffect
     * resets a slot's timing.
     */
    public boolean[] effectActive;
    public int[] effectDuration;
    public int[] effectElapsed;
    public Animation shadowAnim;
    public static byte chainSize;
    /**
     * Actor ids released by releaseSpawn once HP is low; sized from chainSize when the actor is
     * built.
     */
    public int[] spawnIds;
    public static short lowHpThreshold;
    /**
     * Two items whose extra[4] adds to attack in computeHitParams for the matching weapon poses.
     */
    public Item[] weapons;
    /**
     * Set by performAttack on frame type 7 and cleared by computeHitParams after it cancels one
     * hit.
     */
    public boolean shielded;
    public boolean holding;
    public Animation heldAnim;
    // Draw order for GameCanvas: below 0 not drawn, 40 and up drawn above the darkening.
    public int layer;
    public boolean arrived;
    public static int hitCount;
    /**
     * Bookkeeping for computeMove: prevBounds holds the box before the move, oldBounds the box
     * after collision and scratchBounds the trial box.
     */
    private int[] prevBounds;
    private int[] oldBounds;
    private short[] scratchBounds;
    /**
     * Rows copied by loadAnimTable from FrameTable.frames: two values, then 0, 1 and the action to
     * start.
     */
    private short[][] cachedFrames;
    /**
     * Prepares an actor for play after activate, which supplies classId, poseId, animId and
     * position. Flag 0x400000 is raised before setPose so that the pose's frame offsets are loaded
     * into velocity.
     */
    public void reset() {
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        cooldown = 0;
        // Speed comes from the class table, so classId must be a valid index here.
        baseSpeed = GameData.speedTable[classId];
        frameIndex = baseSpeed;
        idleTimer = 0;
        addFlags(1077936128);
        stunned = false;
        attackLock = false;
        linkSlot = -1;
        autoMoving = false;
        frozen = false;
        wallFlag = false;
        actionPending = false;
        // An existing animation is kept; only a missing one is built, at the actor's pixel
        // position.
        if (animation == null && animId != -1) {
            // The two battle subclasses replace the class-derived animId with the characters
            // chosen in GameCanvas.
            if (this instanceof BattleScene2) {
                animId = GameCanvas.selectedA;
                System.out.println("载入主角");
            }
            if (this instanceof EnemyAi) {
                animId = GameCanvas.selectedB;
                System.out.println("载入敌人");
            }
            animation = new Animation(GameData.animations[animId], posX >> 8, posY >> 8);
        }
        for (int k = 0; k < timers.length; ++k) {
            timers[k] = 0;
        }
        targetIndex = -1;
        target = null;
        messages.removeAllElements();
        // setPose needs the animation; when it is still null the call only prints a notice and
        // nothing is posed.
        setPose(poseId);
        SceneManager.register(this);
        loadAnimTable();
        addFlags(1074266112);
        initialized = true;
        clearEffects();
        // Runs one AI step at once, so pending hits and forward pushes apply on the frame of the
        // reset.
        updateAi();
    }
    /**
     * Marks the actor inactive without releasing its animation or touching its flags. It refuses
     * when already inactive, when a scene is running (sceneId ≥ 0) and this actor follows a track,
     * or when flag 0x100 is set.
     */
    public final boolean deactivate() {
        if (state < 0) {
            return false;
        }
        if (GameCanvas.sceneId >= 0 && targetIndex >= 0) {
            return false;
        }
        if (hasFlag(-2147483392)) {
            return false;
        }
        state = -1;
        return true;
    }
    /**
     * Binds the actor to a pool index (poolIndex) and data slot. A negative slot makes a slot-less
     * actor with fixed flags. Returns false if the actor is already active, or if the slot is
     * flagged as removed and force is false.
     */
    public final boolean activate(final int poolIndex, final int slotId, final boolean force) {
        // A non-negative state means the actor already holds a pool index.
        if (state >= 0) {
            return false;
        }
        slot = slotId;
        if (slot >= 0) {
            // Stored flags are read first so that a slot flagged 0x2 by despawn or startInteract
            // is skipped unless force is set.
            flags = this.readProp(2);
            if (!force && hasFlag(-2147483648 | 0x2)) {
                return false;
            }
            classId = this.readProp(0);
            // Stored coordinates are pixels; shifting by 8 converts them to fixed point.
            posX = this.readProp(8) << 8;
            posY = this.readProp(9) << 8;
            group = this.readProp(5);
            animId = GameData.animIdByClass[classId];
            if (DebugConfig.enabled && hasFlag(-2147483648 | 0x8) && animId > 0 && GameData.animations[animId] == null) {
                System.out.println("I'm are a foolish pig~~~ToT");
                System.out.println("m_classID>>=" + classId + "   Animationsi's flag is not seleceted");
            }
            poseId = this.readProp(7);
            actionId = this.readProp(3);
        }
        else {
            // A slot-less actor gets fixed flags by direct assignment; this raw value keeps its
            // top bit, which addFlags could never set.
            flags = -2147483636;
        }
        state = poolIndex;
        return true;
    }
    /**
     * Breaks every reference to this actor before its animation is released: its own target, the
     * hero's target and the target of each actor on the active list that starts at
     * GameCanvas.activeHead.
     */
    public final void detach() {
        if (target != null) {
            target = null;
        }
        if (GameCanvas.hero.target == this) {
            GameCanvas.hero.target = null;
        }
        Actor actor = null;
        for (int idx = GameCanvas.activeHead; idx != -1; idx = GameCanvas.actorNext[idx]) {
            actor = GameCanvas.actors[idx];
            if (actor.target == this) {
                actor.target = null;
            }
        }
        if (animation != null) {
            animation.release();
            animation = null;
        }
    }
    /**
     * Retires the actor: it is marked removed (flag 0x2, plus 0x40 when keepFlag), its flags are
     * written back to its slot so a later activate skips it, and it is unlinked from the pool with
     * all references to it dropped.
     */
    public final void despawn(final boolean keepFlag) {
        if (state < 0) {
            return;
        }
        // Bit 0x80 is raised and 0x100 cleared before the removed bit goes up.
        addFlags(-2147483520);
        removeFlags(-2147483392);
        addFlags(-2147483648 | 0x2);
        if (keepFlag) {
            addFlags(-2147483648 | 0x40);
        }
        velX = 0;
        // Only the low byte and bits 28–29 of the flags are stored.
        if (slot >= 0) {
            setSlotValue((short)2, flags & 0x300000FF);
        }
        // The successor is read before unlinking so a draw walk that currently points at this
        // actor can continue from the next one.
        final int idx = state;
        final int next = GameCanvas.actorNext[idx];
        // detach runs only when the pool actually released this index.
        if (GameCanvas.deactivateActor(state) != null) {
            detach();
            if (GameCanvas.drawCursor == idx) {
                GameCanvas.drawCursor = next;
            }
        }
        setSlotValue((short)2, flags & 0x300000FF);
    }
    /**
     * Writes one property into GameData.actorData at this slot's offset plus index & 0xFF,
     * truncated to a short; slot-less actors ignore the call.
     */
    public final void setSlotValue(final short index, final int value) {
        if (slot < 0) {
            return;
        }
        if (slot >= 0) {
            GameData.actorData[(index & 0xFF) + GameData.actorOffsets[slot]] = (short)value;
        }
    }
    /**
     * Same write for another slot id; negative ids are ignored.
     */
    public static final void setSlotValueAt(final int id, final short index, final int value) {
        if (id < 0) {
            return;
        }
        GameData.actorData[(index & 0xFF) + GameData.actorOffsets[id]] = (short)value;
    }
    /**
     * True only when every bit of the mask, after its top two bits are dropped, is set; a mask
     * made only of top bits tests nothing and yields true.
     */
    public final boolean hasFlag(final int mask) {
        final int bits = mask & 0x3FFFFFFF;
        if ((flags & bits) == bits) {
            return true;
        }
        return false;
    }
    /**
     * Zero leaves facing as it is; a negative value sets the facing-left bit and animation facing
     * -1, a positive one clears it and sets 1.
     */
    public final void turn(final int d) {
        if (d < 0) {
            addFlags(-2147483647);
            if (animation != null) {
                animation.facing = -1;
            }
        }
        else if (d > 0) {
            removeFlags(-2147483647);
            if (animation != null) {
                animation.facing = 1;
            }
        }
    }
    /**
     * An other actor at the same x causes no turn.
     */
    public final void turnToward(final Actor other) {
        turn(other.posX - posX);
    }
    /**
     * Read only from bit 0x1, so it works even when the animation is absent.
     */
    public final int facingSign() {
        if (hasFlag(-2147483647)) {
            return -1;
        }
        return 1;
    }
    /**
     * Only exactly 1 gives 1; zero and every other value give -1.
     */
    public final int signOf(final int value) {
        if (value == 1) {
            return 1;
        }
        return -1;
    }
    public final void setPosition(final int x, final int y) {
        posX = x << 8;
        posY = y << 8;
    }
    /**
     * XOR of the x difference with the facing sign is negative when the signs differ, meaning the
     * other actor is on the side this actor faces: every caller reads true as "in front".
     */
    public final boolean isBehind(final Actor other) {
        // Example: facing right (1) at x 100 with the other at 150 gives -12800 ^ 1, negative, so
        // true; facing left (-1) the XOR flips every bit to 12799, positive, so false.
        if ((posX - other.posX ^ facingSign()) < 0) {
            return true;
        }
        return false;
    }
    /**
     * Both add and remove drop the top two bits of the mask, so those bits of flags change only
     * through direct assignment as in activate.
     */
    public final void addFlags(final int mask) {
        flags |= (mask & 0x3FFFFFFF);
    }
    public final void removeFlags(final int mask) {
        flags &= ~(mask & 0x3FFFFFFF);
    }
    /**
     * Unlike hasFlag, any single matching bit of the class's tile flags is enough.
     */
    public final boolean hasTileFlag(final int mask) {
        if ((GameData.tileFlags[classId] & mask) != 0x0) {
            return true;
        }
        return false;
    }
    /**
     * Body box against body box in world pixels, through the shared scratch boxes.
     */
    public final boolean collidesWith(final Actor other) {
        this.getBounds(1, Actor.tmpBoundsA);
        other.getBounds(1, Actor.tmpBoundsB);
        return ImageUtil.boundsOverlap(Actor.tmpBoundsA, Actor.tmpBoundsB);
    }
    /**
     * Copies properties 10–13 of slot id, a stored rectangle, into out and returns out.
     */
    public static final short[] readBounds(final int id, final short[] out) {
        System.arraycopy(GameData.actorData, GameData.actorOffsets[id] + 10, out, 0, 4);
        return out;
    }
    /**
     * Slot-less actors read through linkSlot and get 0 when that is negative too.
     */
    public final short readProp(final int index) {
        if (slot < 0) {
            return readPropOf(index, linkSlot);
        }
        return GameData.actorData[(index & 0xFF) + GameData.actorOffsets[slot]];
    }
    public final short readPropOf(final int index, final int otherSlot) {
        if (otherSlot < 0) {
            return 0;
        }
        return GameData.actorData[(index & 0xFF) + GameData.actorOffsets[otherSlot]];
    }
    /**
     * Side 1 takes boxes 0–3, the body; any other value takes boxes 4–7, the area overlapsWith and
     * performAttack use for attacks. The result is offset to world pixels, and animation must be
     * non-null.
     */
    public final void getBounds(final int side, final short[] out) {
        final int offset = (side == 1) ? 0 : 4;
        System.arraycopy(animation.boxes, offset, out, 0, 4);
        ImageUtil.offsetBounds(out, posX >> 8, posY >> 8);
    }
    /**
     * Same copy without the world offset, so the box stays relative to the origin.
     */
    public final void getBoundsRaw(final int side, final short[] out) {
        final int offset = (side == 1) ? 0 : 4;
        System.arraycopy(animation.boxes, offset, out, 0, 4);
    }
    /**
     * The frame's four signed bytes become whole-pixel velocity and acceleration, so an offset of
     * 3 becomes 768; the x terms are negated when facing left.
     */
    public final void loadFrameOffsets() {
        final byte[] offsets = animation.getFrameOffsets();
        velX = offsets[0] << 8;
        velY = offsets[1] << 8;
        accelX = offsets[2] << 8;
        accelY = offsets[3] << 8;
        if (hasFlag(-2147483647)) {
            velX = -velX;
            accelX = -accelX;
        }
    }
    /**
     * -1 is rejected; otherwise the action is stored in slot property 3, the previous one kept,
     * animation flag 15 cleared, and stats 25 and 26 set to the new and previous action ids.
     */
    public boolean setAction(final int value) {
        if (value == -1) {
            return false;
        }
        setSlotValue((short)3, value);
        prevActionId = actionId;
        actionId = value;
        animation.clearFlag(15);
        setHitRange((short)prevActionId, (short)actionId);
        idleTimer = 0;
        return true;
    }
    /**
     * Ignores force and reports success whatever setAction returned.
     */
    public boolean tryAction(final int value, final boolean force) {
        setAction(value);
        return true;
    }
    /**
     * Switches the animation to a pose at the current pixel position and facing. poseId changes
     * even when the animation is missing, but the switch is skipped while flag 0x1000000 is set.
     * Frame offsets load into velocity only when flag 0x400000 was already up, which reset
     * ensures.
     */
    public final void setPose(final int pose) {
        if (this instanceof BattleScene2) {
            this.pendingAction = pose;
        }
        this.poseId = pose;
        if (animation == null || animation.data == null) {
            System.out.println("actorID>>>" + slot + " , aiID>>>" + GameData.aiType[classId] + ">>>>的动画数据为null");
            return;
        }
        if (hasFlag(1090519040)) {
            return;
        }
        animation.facing = facingSign();
        animation.setPosition(posX >> 8, posY >> 8);
        // Errors from the animation are printed and the method carries on with the remaining
        // steps.
        try {
            animation.setAction(pose);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (hasFlag(1077936128)) {
            loadFrameOffsets();
        }
        addFlags(1077936128);
        faceSign = 0;
        if (this == GameCanvas.hero) {
            GameCanvas.hero.reserved = 5;
        }
    }
    /**
     * The shadow animation advances on every call, the main animation only while flag 0x1000000 is
     * clear.
     */
    public final void updateAnim() {
        if (animation == null) {
            return;
        }
        if (shadowAnim != null) {
            shadowAnim.update();
        }
        if (hasFlag(1090519040)) {
            return;
        }
        animation.update();
    }
    /**
     * Starts the scene owned by this actor's slot, only while the hero has HP left. An actor
     * already running a scene is cut off and despawned first, and this actor's slot is flagged 0x2
     * so activate will not bring it back unforced. sceneStep restarts at -1.
     */
    public final void startInteract() {
        if (GameCanvas.hero.stats[0] > 0) {
            if (GameCanvas.sceneActor != null && GameCanvas.sceneActor != this) {
                GameCanvas.sceneActor.targetIndex = -1;
                GameCanvas.sceneActor.despawn(false);
            }
            addFlags(-2147483648 | 0x2);
            if (slot >= 0) {
                setSlotValue((short)2, flags & 0x300000FF);
            }
            GameCanvas.sceneId = GameCanvas.findSceneOfActor(slot);
            GameCanvas.activeSceneId = slot;
            GameCanvas.sceneActor = this;
            GameCanvas.sceneStep = -1;
        }
    }
    /**
     * Plays this actor's track in GameData.sceneData: rows of 9 bytes with a step number (bytes
     * 0–1), a pose code (2), x (4–5), y (6–7) and option bits (8). frameNo moves back or forward
     * until its row matches sceneStep or sceneStep lies between two rows. A matching row is
     * applied on every third sceneTimer tick; between rows the actor follows its own velocity or
     * is placed by interpolation.
     */
    public final void advanceAnimFrame() {
        final byte[] table = GameData.sceneData[GameCanvas.sceneId][targetIndex];
        final int count = table.length / 9;
        int off;
        while (true) {
            off = frameNo * 9;
            final byte flagsByte = table[off + 8];
            if (GameCanvas.sceneStep == ImageUtil.toShort(table[off + 0], table[off + 0 + 1])) {
                if (GameCanvas.sceneTimer % 3 == 0) {
                    // Option bit 0x2 clears flag 0x8 and its absence sets it; option bit 0x1 sets
                    // facing left and its absence clears it.
                    if ((flagsByte & 0x2) == 0x2) {
                        removeFlags(-2147483640);
                    }
                    else {
                        addFlags(-2147483640);
                    }
                    if ((flagsByte & 0x1) == 0x1) {
                        addFlags(-2147483647);
                    }
                    else {
                        removeFlags(-2147483647);
                    }
                    // Option 0x8 ends the track; option 0x4 also despawns the actor unless it is
                    // the one that started the scene.
                    if ((flagsByte & 0x8) == 0x8) {
                        targetIndex = -1;
                        return;
                    }
                    if ((flagsByte & 0x4) == 0x4 && slot != GameCanvas.activeSceneId) {
                        targetIndex = -1;
                        despawn(false);
                        return;
                    }
                    final int code = table[off + 2] & 0xFF;
                    this.posX = ImageUtil.toShort(table[off + 4], table[off + 4 + 1]) << 8;
                    this.posY = ImageUtil.toShort(table[off + 6], table[off + 6 + 1]) << 8;
                    // For AI type 2, codes 1 and 2 switch the UI mode, and with animId 3 any code
                    // other than 3, 6, 7, 12 and 13 ends the scene before the pose is set.
                    if (GameData.aiType[classId] == 2) {
                        if (code == 1) {
                            UiPanel.setMode(true);
                        }
                        else if (code == 2) {
                            UiPanel.setMode(false);
                        }
                        else if (code != 3 && code != 6 && code != 7 && code != 12 && code != 13 && animId == 3) {
                            GameCanvas.endScene();
                        }
                    }
                    setPose(code);
                    System.out.println("new_action=" + code + ",offset=" + off);
                }
                break;
            }
            // Stop searching when sceneStep is past the last row's step (read unsigned) or
            // strictly between this row and the next.
            if (GameCanvas.sceneStep > (ImageUtil.toShort(table[table.length - 9 + 0], table[table.length - 9 + 0 + 1]) & 0xFFFF)
                    || GameCanvas.sceneStep > ImageUtil.toShort(table[off + 0], table[off + 0 + 1]) && GameCanvas.sceneStep < ImageUtil.toShort(table[off + 0 + 9], table[off + 0 + 1 + 9])) {
                break;
            }
            // Before this row: step back, and before the first row clear flag 0x8 and stop.
            if (GameCanvas.sceneStep < ImageUtil.toShort(table[off + 0], table[off + 0 + 1])) {
                --frameNo;
                if (frameNo < 0) {
                    removeFlags(-2147483640);
                    frameNo = 0;
                    return;
                }
                continue;
            }
            // At or past the next row's step: step forward and test again.
            if (GameCanvas.sceneStep >= ImageUtil.toShort(table[off + 0 + 9], table[off + 0 + 1 + 9])) {
                ++frameNo;
            }
        }
        if (velX == 0 && velY == 0 && accelX == 0 && accelY == 0) {
            // No own motion: interpolate between this key frame and the next one
            if (frameNo < count - 1) {
                final short x2 = ImageUtil.toShort(table[off + 4], table[off + 4 + 1]);
                final short y2 = ImageUtil.toShort(table[off + 6], table[off + 6 + 1]);
                final short x3 = ImageUtil.toShort(table[off + 4 + 9], table[off + 4 + 9 + 1]);
                final short y3 = ImageUtil.toShort(table[off + 6 + 9], table[off + 6 + 9 + 1]);
                // sceneTimer counts three ticks per step, so the span is the step gap times 3.
                // Example: rows at step 2 with x 40 and step 4 with x 100, sceneTimer 9: span 6,
                // progress 9 − 6 = 3, x = 40 + 60·3/6 = 70 pixels.
                final int span = (ImageUtil.toShort(table[off + 0 + 9], table[off + 0 + 1 + 9]) - ImageUtil.toShort(table[off + 0], table[off + 0 + 1])) * 3;
                final int progress = GameCanvas.sceneTimer - ImageUtil.toShort(table[off + 0], table[off + 0 + 1]) * 3;
                // The whole pixel sum is shifted into fixed point, because << binds after + and /.
                posX = (x2 + (x3 - x2) * progress / span << 8);
                posY = (y2 + (y3 - y2) * progress / span << 8);
            }
            return;
        }
        // With own motion, velocity is integrated as in commitMotion and scaled in slow mode.
        velX += this.scaleByMode(accelX);
        velY += this.scaleByMode(accelY);
        posX += this.scaleByMode(velX);
        posY += this.scaleByMode(velY);
    }
    /**
     * Slow mode divides by 3 with Java's truncation toward zero: 256 becomes 85 and -256 becomes
     * -85.
     */
    public final int scaleByMode(final int value) {
        if (Effects.slowMode) {
            return value / 3;
        }
        return value;
    }
    /**
     * Hands the actor to SceneManager.track when it has a group, is not paused and no SceneManager
     * run is active. paused is read again after tracking, so true means tracking paused the actor.
     */
    public final boolean tryCollect() {
        if (group > -1 && !paused && !SceneManager.active) {
            SceneManager.track(this);
            clearHitRange();
            if (paused) {
                return true;
            }
        }
        return false;
    }
    /**
     * Argument order matters: stats[25] gets hitMax and stats[26] hitMin, and setAction passes the
     * previous action as hitMin.
     */
    public final void setHitRange(final short hitMin, final short hitMax) {
        stats[25] = hitMax;
        stats[26] = hitMin;
    }
    /**
     * -1 in both entries marks no hit range.
     */
    public final void clearHitRange() {
        stats[25] = -1;
        stats[26] = -1;
    }
    /**
     * Moves the camera toward this actor using pendingFlags, with backupFlags supplying the low 24
     * bits when pendingFlags' low byte is zero. The low byte offsets the view vertically by 20
     * pixels per unit from 8, the second byte horizontally by 15 pixels per unit from 8, and high
     * bits pin x or y to saved or centre values.
     */
    public final void updateCamera() {
        final int highBits = Actor.pendingFlags & ~0xFFFFFF;
        final int cameraFlags = highBits | ((Actor.pendingFlags & 0xFF) != 0 ? Actor.pendingFlags : this.backupFlags) & 0xFFFFFF;
        if ((cameraFlags & 0x10000000) == 0x0 && (cameraFlags & 0x40000000) == 0x0) {
            // Example: low byte 10 puts targetY 40 pixels above the actor; low byte 8 puts it
            // level with the actor.
            this.targetY = (this.posY >> 8) - ((cameraFlags & 0xFF) - 8) * 20;
        }
        else if ((cameraFlags & 0x20000000) != 0x0) {
            this.targetY = CameraController.centerY;
        }
        // Example: second byte 0x0A gives (0xA00 − 0x800) >> 8 = 2, so camera x is 30 pixels less
        // than the actor's, or 30 more when facing left and pendingFlags itself has no second
        // byte.
        int x = ((cameraFlags & 0xFF00) - 2048 >> 8) * 15;
        if (this.facingSign() == -1 && (Actor.pendingFlags & 0xFF00) == 0) {
            x = -x;
        }
        int fixedX = (this.posX >> 8) - x;
        // With input locked, targetY has already been updated but the camera is not moved.
        if (GameCanvas.inputLocked) {
            return;
        }
        // Saved-x requests also keep the actor inside the camera window.
        if ((cameraFlags & 0x2000000) != 0x0) {
            fixedX = Actor.savedX;
            clampToCameraX();
        }
        else if ((cameraFlags & 0x4000000) != 0x0) {
            this.targetY = Actor.savedY;
        }
        else if ((cameraFlags & 0x8000000) != 0x0) {
            fixedX = Actor.savedX;
            this.targetY = Actor.savedY;
            clampToCameraX();
        }
        if ((cameraFlags & 0x40000000) != 0x0) {
            fixedX = CameraController.centerX;
            this.targetY = CameraController.centerY;
        }
        CameraController.moveTo(fixedX, this.targetY);
        // Requests without any hold bit are one-shot: pendingFlags is cleared after being applied
        // once.
        if ((cameraFlags & 0x2000000) == 0x0 && (cameraFlags & 0x4000000) == 0x0 && (cameraFlags & 0x8000000) == 0x0 && (cameraFlags & 0x10000000) == 0x0 && (cameraFlags & 0x40000000) == 0x0 && (cameraFlags & 0x20000000) == 0x0) {
            Actor.pendingFlags = 0;
        }
    }
    /**
     * Keeps the actor inside a 240-pixel window centred on the camera, using the body edge on its
     * facing side as half-width. It clamps only at or past an edge while not moving back inward,
     * then zeroes horizontal motion. Example: camera centre 200 and half-width 10 allow origins
     * from 90 to 310.
     */
    public final void clampToCameraX() {
        final short half = (this.facingSign() == 1) ? this.animation.boxes[0] : this.animation.boxes[2];
        if (this.posX <= CameraController.centerX - 120 + Math.abs(half) << 8 && this.velX <= 0) {
            this.posX = (CameraController.centerX - 120 + Math.abs(half) << 8);
            this.accelX = 0;
            this.velX = 0;
            return;
        }
        if (this.posX >= CameraController.centerX + 120 - Math.abs(half) << 8 && this.velX >= 0) {
            this.posX = (CameraController.centerX + 120 - Math.abs(half) << 8);
            this.accelX = 0;
            this.velX = 0;
        }
    }
    /**
     * Same rule against bounds[0] and bounds[2] in pixels instead of the camera window.
     */
    public final void clampToBounds(final short[] bounds) {
        final short half = (this.facingSign() != 1) ? this.animation.boxes[2] : this.animation.boxes[0];
        if (this.posX <= bounds[0] + Math.abs(half) << 8 && this.velX <= 0) {
            this.posX = (bounds[0] + Math.abs(half) << 8);
            this.accelX = 0;
            this.velX = 0;
            return;
        }
        if (this.posX >= bounds[2] - Math.abs(half) << 8 && this.velX >= 0) {
            this.posX = (bounds[2] - Math.abs(half) << 8);
            this.accelX = 0;
            this.velX = 0;
        }
    }
    /**
     * Counts down once per call and never leaves a negative value.
     */
    public final void decayCooldown() {
        --cooldown;
        if (cooldown <= 0) {
            cooldown = 0;
        }
    }
    /**
     * Clears movement options, impulses and collision bits and lifts the move bounds.
     */
    public final void resetMotion() {
        moveFlags = 0;
        extraDx = 0;
        extraDy = 0;
        collisionResult = 0;
        setMoveBounds(null);
    }
    /**
     * null lifts the limits; a four-entry box is copied and arms the one-shot clamp in
     * resolveMove.
     */
    public final void setMoveBounds(final short[] newBounds) {
        if (newBounds == null) {
            bounds[1] = (bounds[0] = -32767);
            bounds[3] = (bounds[2] = 32767);
            hasBounds = false;
        }
        else {
            System.arraycopy(newBounds, 0, bounds, 0, 4);
            hasBounds = true;
        }
    }
    /**
     * Runs one movement step. With moveFlags bit 0x1000000 the step is collision-checked:
     * computeMove plans moveDx/moveDy and the body box shifted by that plan is scanned against
     * tiles to set the hit flags. Otherwise velocity is used directly. commitMotion then moves the
     * actor, onFrame is the per-frame hook, and impulses are cleared.
     */
    public final void applyMotion() {
        if ((moveFlags & 0x1000000) != 0x0) {
            this.computeMove();
            this.getBounds(1, Actor.tmpBoundsA);
            // The scan uses the slow-mode-scaled move, the same amount commitMotion will apply.
            if (moveDx != 0) {
                Actor.tmpBoundsA[0] += (short)(this.scaleByMode(moveDx) >> 8);
                Actor.tmpBoundsA[2] += (short)(this.scaleByMode(moveDx) >> 8);
            }
            if (moveDy != 0) {
                Actor.tmpBoundsA[1] += (short)(this.scaleByMode(moveDy) >> 8);
                Actor.tmpBoundsA[3] += (short)(this.scaleByMode(moveDy) >> 8);
            }
            this.scanTileCollisions(Actor.tmpBoundsA, this.facingSign(), 0);
        }
        else {
            collisionResult = 0;
            moveDx = this.scaleByMode(velX);
            moveDy = this.scaleByMode(velY);
        }
        commitMotion();
        onFrame();
        extraDx = 0;
        extraDy = 0;
    }
    /**
     * When vertical velocity turns from rising to falling this frame, the current y is saved as
     * the hero's or the enemy's peakY.
     */
    public final void commitMotion() {
        if (this == GameCanvas.hero && velY <= 0 && velY + this.scaleByMode(accelY) > 0) {
            GameCanvas.hero.peakY = posY;
        }
        if (this == GameCanvas.enemy && velY <= 0 && velY + this.scaleByMode(accelY) > 0) {
            GameCanvas.enemy.peakY = posY;
        }
        // EnemyAi actors skip vertical integration while EnemyAi.inBattle, and moveFlags bit 0x20
        // skips integration for every actor. Position moves by the planned amount before
        // acceleration is added to velocity.
        final int oldY = posY;
        if (this instanceof EnemyAi) {
            if ((moveFlags & 0x20) == 0x0) {
                posX += this.scaleByMode(moveDx);
                velX += this.scaleByMode(accelX);
                if (!EnemyAi.inBattle) {
                    posY += this.scaleByMode(moveDy);
                    velY += this.scaleByMode(accelY);
                }
            }
        }
        else if ((moveFlags & 0x20) == 0x0) {
            posX += this.scaleByMode(moveDx);
            posY += this.scaleByMode(moveDy);
            velX += this.scaleByMode(accelX);
            velY += this.scaleByMode(accelY);
        }
        // The planned move is consumed here, so each applyMotion must plan again.
        moveDy = 0;
        moveDx = 0;
        if (this == GameCanvas.hero && posY != oldY) {
            GameCanvas.hero.reserved = 5;
        }
    }
    /**
     * Makes one move at velY 25600, 100 pixels per frame downward in fixed point, then sets velY
     * to 0 rather than to its earlier value.
     */
    public final void jumpStep() {
        velY = 25600;
        this.applyMotion();
        velY = 0;
    }
    /**
     * Flips facing while the body stays put in the world: the body's x edges are negated and
     * swapped and the origin shifts by their sum. Example: origin 100 with body −10..20 covers
     * 90..120; afterwards the origin is 110 with body −20..10, still 90..120. Attack edges and
     * extras 8–9 are negated, and horizontal motion reverses.
     */
    public final void mirror() {
        final short bodyLeft = animation.boxes[0];
        final short bodyRight = animation.boxes[2];
        posX += bodyLeft + bodyRight << 8;
        animation.setBox(0, -bodyRight);
        animation.setBox(2, -bodyLeft);
        final short extraX1 = animation.boxes[8];
        final short extraX2 = animation.boxes[9];
        animation.setBox(8, -extraX1);
        animation.setBox(9, -extraX2);
        final short attackLeft = animation.boxes[4];
        final short attackRight = animation.boxes[6];
        animation.setBox(4, -attackLeft);
        animation.setBox(6, -attackRight);
        this.turn(-this.facingSign());
        animation.facing = this.facingSign();
        velX = -velX;
        accelX = -accelX;
    }
    public final void clearStatusFlags() {
        hitWall = false;
        hitLeft = false;
        hitTop = false;
        hitBottom = false;
        hitCorner = false;
        hitCornerA = false;
        hitCornerB = false;
        hitSlope = false;
        hitRight = false;
    }
    /**
     * Tests a world-pixel box against the 16-pixel tile grid and sets the hit flags by reading
     * tile ids directly. dir must be 1 or -1 so the column walks end; it orders those walks and
     * picks which side is the leading one. The columns just outside the leading and trailing
     * edges, the row under the box and the row above it each have their own rules.
     */
    public final void scanTileCollisions(final short[] box, final int dir, final int unused) {
        this.clearStatusFlags();
        // A bottom edge outside the map sets hitWall and skips every other test.
        if (box[3] >= MapRenderer.mapData.pixelHeight - 1 || box[3] < 1) {
            hitWall = true;
            return;
        }
        if (box[1] < 1) {
            box[1] = 1;
        }
        // Touching the left or right map border sets flags that depend on the direction of travel.
        if (box[0] <= 1) {
            if (dir > 0) {
                hitTop = true;
            }
            else {
                hitLeft = true;
                hitRight = true;
            }
        }
        if (box[2] >= MapRenderer.mapData.pixelWidth - 1) {
            if (dir < 0) {
                hitTop = true;
            }
            else {
                hitLeft = true;
                hitRight = true;
            }
        }
        final int tileL = box[0] / 16;
        final int tileR = box[2] / 16;
        final int tileT = box[1] / 16;
        final int tileB = box[3] / 16;
        // midX and midY are tile indices of the box centre: the sum of two edges divided by 32.
        final int midX = (box[0] + box[2]) / 32;
        final int midY = (box[1] + box[3]) / 32;
        final int probeL = (box[0] - 1) / 16;
        final int probeR = (box[2] + 1) / 16;
        final int probeT = (box[1] - 1) / 16;
        final int probeB = (box[3] + 1) / 16;
        int startX;
        int endX;
        int firstCol;
        int lastCol;
        if (dir > 0) {
            startX = tileR;
            endX = tileL;
            firstCol = probeR;
            lastCol = probeL;
        }
        else {
            startX = tileL;
            endX = tileR;
            firstCol = probeL;
            lastCol = probeR;
        }
        final int rowBase = tileT * MapRenderer.mapData.cols;
        final int bottomRow = tileB * MapRenderer.mapData.cols;
        final int bottomIdx = bottomRow + midX;
        // Only this lookup is guarded; a bottom-centre tile whose low 6 bits are 13 sets hitWall.
        byte centerTile = 0;
        try {
            centerTile = MapRenderer.mapData.tileIds[bottomIdx];
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if ((centerTile & 0x3F) == 0xD) {
            hitWall = true;
        }
        int idxL = rowBase + firstCol;
        // Walks the leading probe column from the top row to the bottom row (the counter starts
        // one row above, the index at the top row). Ids of 10 or more in the low 7 bits set
        // hitLeft, and exactly 10 also sets hitRight.
        for (int rowT = tileT - 1; rowT != tileB; ++rowT) {
            final byte cell = MapRenderer.mapData.tileIds[idxL];
            if ((cell & 0x7F) >= 10) {
                hitLeft = true;
                if ((cell & 0x7F) == 10) {
                    hitRight = true;
                }
            }
            idxL += MapRenderer.mapData.cols;
        }
        int idxM = rowBase + firstCol;
        // From the top row to the centre row of the leading column, type 11 with a cell below 10
        // directly above it sets hitSlope.
        for (int rowM = tileT - 1; rowM != midY; ++rowM) {
            final byte cell = MapRenderer.mapData.tileIds[idxM];
            if ((cell & 0x3F) == 11 && (MapRenderer.mapData.tileIds[idxM - MapRenderer.mapData.cols] & 0x7F) < 10) {
                hitSlope = true;
            }
            idxM += MapRenderer.mapData.cols;
        }
        // The bottom scan uses the row below the box when the bottom edge is the last pixel of a
        // tile, otherwise the box's own bottom row, and covers every column from startX to endX.
        int idxB = bottomRow + startX;
        if (probeB > tileB) {
            idxB += MapRenderer.mapData.cols;
        }
        int colX = startX + dir;
        while (colX != endX) {
            colX -= dir;
            final byte cell = MapRenderer.mapData.tileIds[idxB];
            if ((cell & 0x3F) == 11) {
                // On type 11, slopeDir points against the travel direction when the next cell that
                // way is below 10, and along it otherwise.
                slopeDir = (((MapRenderer.mapData.tileIds[idxB + dir] & 0x3F) < 10) ? (-dir) : dir);
            }
            // A cell blocks when its id is 10 or more but not 17, is type 4–9, or is 17 while
            // wallFlag (set by resolveMove for downward moves) is on.
            if ((cell & 0x7F) >= 10 && (cell & 0x7F) != 17 || isSolidTile(cell) || (wallFlag && (cell & 0x7F) == 17)) {
                hitCorner = true;
                if (colX == startX) {
                    hitCornerA = true;
                }
                if (colX == endX) {
                    hitCornerB = true;
                }
                if ((cell & 0x3F) == 13) {
                    hitWall = true;
                }
            }
            idxB -= dir;
        }
        // The trailing probe column sets hitTop for any id of 10 or more.
        int idxR = rowBase + lastCol;
        for (int rowR = tileT - 1; rowR != tileB; ++rowR) {
            final byte cell = MapRenderer.mapData.tileIds[idxR];
            if ((cell & 0x7F) >= 10) {
                hitTop = true;
            }
            idxR += MapRenderer.mapData.cols;
        }
        // The row above the box is used when the top edge is the first pixel of a tile.
        int idxTop = rowBase + startX;
        if (probeT < tileT) {
            idxTop -= MapRenderer.mapData.cols;
        }
        int colTop = startX + dir;
        while (colTop != endX) {
            colTop -= dir;
            final byte cell = MapRenderer.mapData.tileIds[idxTop];
            // Type 11 next to a blocking cell sets hitSlope, except in the last column.
            if ((cell & 0x3F) == 11 && (MapRenderer.mapData.tileIds[idxTop + dir] & 0x3F) >= 10 && colTop != endX) {
                hitSlope = true;
            }
            if ((cell & 0x7F) >= 10 && (cell & 0x7F) != 17) {
                hitBottom = true;
            }
            idxTop -= dir;
        }
        // After the loop, idxTop + dir is the last column's cell above the box; if it blocks,
        // hitSlope is withdrawn.
        if (hitBottom && hitSlope) {
            final byte topNextCell = MapRenderer.mapData.tileIds[idxTop + dir];
            if ((topNextCell & 0x7F) >= 10) {
                hitSlope = false;
            }
        }
    }
    /**
     * Types 4 to 9 in the low 6 bits count as solid.
     */
    public static final boolean isSolidTile(final int tile) {
        if ((tile & 0x3F) >= 4 && (tile & 0x3F) <= 9) {
            return true;
        }
        return false;
    }
    /**
     * Plans the next move in fixed point from velocity plus impulse, clamps it against move bounds
     * and tiles, optionally scales a blocked diagonal, and snaps onto ground. The plan goes to
     * moveDx/moveDy for commitMotion, and collisionResult records what happened. A body box of
     * zero width or height leaves the plan unchanged.
     */
    public final void computeMove() {
        this.collisionResult = 0;
        this.getBounds(1, this.worldBounds);
        if (this.worldBounds[0] == this.worldBounds[2] || this.worldBounds[1] == this.worldBounds[3]) {
            return;
        }
        int wantX = this.velX + this.extraDx;
        int wantY = this.velY + this.extraDy;
        // A resting actor with option 0x1 probes 20 pixels (5120) down, or up when facingLeft.
        if (this.velY == 0 && (this.moveFlags & 0x1) != 0x0) {
            this.collisionResult |= 0x1;
            wantY = (this.facingLeft ? -5120 : 5120);
        }
        // Only the leading edges move: the right edge when wantX ≥ 0, else the left; the bottom
        // when wantY ≥ 0, else the top.
        final int ix = (wantX >= 0) ? 2 : 0;
        final int iy = (wantY >= 0) ? 3 : 1;
        System.arraycopy(this.worldBounds, 0, this.scratchBounds, 0, 4);
        this.scratchBounds[ix] += (short)(wantX >> 8);
        this.scratchBounds[iy] += (short)(wantY >> 8);
        final int hit = this.resolveMove(this.worldBounds, this.scratchBounds, ix, iy);
        this.collisionResult |= hit;
        this.oldBounds[0] = this.scratchBounds[0];
        this.oldBounds[1] = this.scratchBounds[1];
        this.oldBounds[2] = this.scratchBounds[2];
        this.oldBounds[3] = this.scratchBounds[3];
        if ((this.moveFlags & 0x4) != 0x0) {
            this.collisionResult |= hit;
        }
        this.prevBounds[0] = this.worldBounds[0];
        this.prevBounds[1] = this.worldBounds[1];
        this.prevBounds[2] = this.worldBounds[2];
        this.prevBounds[3] = this.worldBounds[3];
        this.oldBounds[0] = this.scratchBounds[0];
        this.oldBounds[1] = this.scratchBounds[1];
        this.oldBounds[2] = this.scratchBounds[2];
        this.oldBounds[3] = this.scratchBounds[3];
        // actualDx and actualDy are the whole-pixel shifts of the leading edges that survived
        // collision.
        int actualDx = this.oldBounds[ix] - this.prevBounds[ix];
        int actualDy = this.oldBounds[iy] - this.prevBounds[iy];
        // With option 0x10 and a block, both axes are cut to the same fraction; a ratio of 256
        // means the full move. Example: wantX 2560 (10 px) with 5 px allowed is 512, wantY 2560
        // with 8 px is 320, so y is cut to 2560/512 = 5 px. An axis reduced to zero stops the
        // other, and a ratio of 256 or less on either axis stops both.
        if ((this.moveFlags & 0x10) != 0x0 && (this.collisionResult & 0xC) != 0x0) {
            if (actualDx == 0) {
                actualDy = 0;
            }
            else if (actualDy == 0) {
                actualDx = 0;
            }
            else {
                final int ratioX = wantX / actualDx;
                final int ratioY = wantY / actualDy;
                if (ratioX <= 256 || ratioY <= 256) {
                    actualDx = (actualDy = 0);
                }
                else if (ratioX < ratioY) {
                    actualDx = wantX / ratioY;
                }
                else if (ratioX > ratioY) {
                    actualDy = wantY / ratioX;
                }
            }
        }
        int ratioFlag = 0;
        if ((this.collisionResult & 0x1) != 0x0) {
            ratioFlag = 1;
        }
        if (ratioFlag != 0) {
            // When the probe ran its full length unblocked, option 0x8 cancels the move and swaps
            // bit 0x1 for 0x2; a shortened probe only drops bit 0x1.
            if (actualDy == wantY >> 8) {
                if ((this.moveFlags & 0x8) != 0x0) {
                    actualDx = 0;
                    actualDy = 0;
                    this.collisionResult &= 0xFFFFFFFE;
                    this.collisionResult |= 0x2;
                }
            }
            else {
                this.collisionResult &= 0xFFFFFFFE;
            }
        }
        // Unless rising, the origin's landing point is checked for ground and moved to one pixel
        // above it, adding 0x8. Example: ground at 160 under a landing y of 150 adds 9, ending at
        // 159.
        if (this.velY >= 0) {
            final int probeX = (this.posX >> 8) + actualDx;
            final int probeY = (this.posY >> 8) + actualDy;
            final int groundY = this.findGroundY(probeX, probeY);
            if (groundY >= 0) {
                actualDy += groundY - probeY - 1;
                this.collisionResult |= 0x8;
            }
        }
        // Keeps the full fixed-point request when collision left its pixel part unchanged, so
        // sub-pixel motion is not lost.
        if (wantX >> 8 == actualDx) {
            this.moveDx = wantX;
        }
        else {
            this.moveDx = (actualDx << 8);
        }
        if (wantY >> 8 == actualDy) {
            this.moveDy = wantY;
        }
        else {
            this.moveDy = (actualDy << 8);
        }
    }
    /**
     * Clips the trial box's leading edges, scratch[ix] and scratch[iy], and returns 0x4 for a
     * horizontal block and 0x8 for a vertical one. Move bounds are applied first, then tiles are
     * swept column by column toward the new leading column and row by row toward the new leading
     * row, using tileFlagsAt: 0x4 stops x, 0x8 stops y, and 0x200 stops y only when moving down.
     */
    public final int resolveMove(final short[] worldBox, final short[] scratch, final int ix, final int iy) {
        int result = 0;
        // An unchanged leading corner needs no check and reports 0.
        if (scratch[ix] == worldBox[ix] && scratch[iy] == worldBox[iy]) {
            return 0;
        }
        // The bounds clamp is one-shot: a leading edge outside them snaps to the bound on the same
        // side, and the bounds are then lifted.
        if (hasBounds) {
            if (scratch[ix] < bounds[0] || scratch[ix] > bounds[2]) {
                scratch[ix] = bounds[ix];
                result = 4;
            }
            if (scratch[iy] < bounds[1] || scratch[iy] > bounds[3]) {
                scratch[iy] = bounds[iy];
                result |= 0x8;
            }
            setMoveBounds(null);
        }
        final int stepY = iy >> 1;
        final short origX = worldBox[ix];
        final int endY = worldBox[iy] + stepY;
        final short origOtherX = worldBox[2 - ix];
        final short origOtherY = worldBox[4 - iy];
        final short curX = scratch[ix];
        final short curY = scratch[iy];
        final int tileOrigX = origX >> 4;
        final int tileOtherX = origOtherX >> 4;
        final int tileCurX = curX >> 4;
        final int tileEndY = endY >> 4;
        final int tileOtherY = origOtherY >> 4;
        final int tileCurY = curY >> 4;
        final int stepX = ix - 1;
        final int stepYDir = iy - 2;
        // When the y move stays in the same tile row, the sweep starts at the original leading
        // column; otherwise columns behind it are also checked, for vertical blocking only, from
        // the row just beyond the original leading edge.
        boolean flagRow = tileEndY == tileCurY;
        int startRow = flagRow ? tileOrigX : tileOtherX;
        final int limitX = tileCurX + stepX;
        int limitY = tileCurY + stepYDir;
        // Records a downward move for the tile-17 rule in scanTileCollisions.
        wallFlag = (stepYDir == 1);
        while (startRow != limitX) {
            if (!flagRow) {
                flagRow = (startRow == tileOrigX);
            }
            boolean inner = !flagRow;
            for (int col = flagRow ? tileOtherY : tileEndY; col != limitY; col += stepYDir) {
                if (!inner) {
                    inner = (col == tileEndY);
                }
                final int flagsHere = tileFlagsAt(startRow, col, this.moveFlags);
                // Example of the snap: moving down and blocked in tile row 10 puts the bottom edge
                // at 10·16 − 1 = 159, and limitY then stops later columns at that row.
                if (inner && ((flagsHere & 0x8) != 0x0 || ((flagsHere & 0x200) != 0x0 && stepYDir == 1))) {
                    result |= 0x8;
                    scratch[iy] = (short)((col + Actor.probeDirX[iy] << 4) + Actor.probeDirY[iy]);
                    limitY = col + stepYDir;
                    break;
                }
                // A horizontal block ends the sweep at once; a right edge blocked by column 7
                // becomes 7·16 − 1 = 111.
                if (flagRow && (flagsHere & 0x4) != 0x0) {
                    scratch[ix] = (short)((startRow + Actor.probeDirX[ix] << 4) + Actor.probeDirY[ix]);
                    return result | 0x4;
                }
            }
            startRow += stepX;
        }
        return result;
    }
    /**
     * Turns a tile id into a single bit and reports 0x4, 0x8 and 0x200 from the three static
     * masks.
     */
    public final int tileFlagsAt(final int tileX, final int tileY, final int unusedMask) {
        final int bit = 1 << MapRenderer.mapData.getTile(tileX, tileY);
        int result = 0;
        if ((bit & Actor.groundMask) != 0x0) {
            result = 0x4;
        }
        if ((bit & Actor.spikeMask) != 0x0) {
            result |= 0x8;
        }
        if ((bit & Actor.wallMask) != 0x0) {
            result |= 0x200;
        }
        return result;
    }
    /**
     * Returns the ground line in world pixels under (x, y), or -1 when neither the tile at y nor
     * the one at y + 1 is ground-like (attributes 4–9 or 12). For attribute 7 the tile above is
     * used instead when it is ground-like too. Attribute 7 gives the top of its tile; the others
     * give a height that changes with x inside the tile and add direction bits to collisionResult.
     */
    public final int findGroundY(final int x, final int y) {
        final int tileX = x >> 4;
        int tileY = y >> 4;
        int tileAttr = MapRenderer.mapData.getTile(tileX, tileY);
        int attrBit = 1 << tileAttr;
        if ((attrBit & 0x13F0) == 0x0) {
            tileY = y + 1 >> 4;
            tileAttr = MapRenderer.mapData.getTile(tileX, tileY);
            attrBit = 1 << tileAttr;
            if ((attrBit & 0x13F0) == 0x0) {
                return -1;
            }
        }
        else if ((attrBit & 0x80) != 0x0) {
            --tileY;
            tileAttr = MapRenderer.mapData.getTile(tileX, tileY);
            attrBit = 1 << tileAttr;
            if ((attrBit & 0x13F0) == 0x0) {
                ++tileY;
                tileAttr = MapRenderer.mapData.getTile(tileX, tileY);
                attrBit = 1 << tileAttr;
            }
        }
        int groundY;
        if ((attrBit & 0x1370) != 0x0) {
            // Direction comes from TileMap.lastAttribute bit 0x80: without it the x offset is
            // counted from the tile's right edge and 0x40 is recorded, with it 0x80.
            int offset = x & 0xF;
            if ((TileMap.lastAttribute & 0x80) == 0x0) {
                offset = 16 - offset;
                collisionResult |= 0x40;
            }
            else {
                collisionResult |= 0x80;
            }
            if ((attrBit & 0x70) != 0x0) {
                // Attributes 4–6 rise one tile over three: attribute 5 at offset 6 gives (16 +
                // 6)/3 = 7, so the ground is 7 pixels above the tile's bottom.
                groundY = (tileY + 1 << 4) - (((6 - tileAttr << 4) + offset) / 3);
            }
            else if ((attrBit & 0x300) != 0x0) {
                // Attributes 8 and 9 rise one tile over two and also set 0x100; attribute 12 rises
                // one pixel per pixel.
                groundY = (tileY + 1 << 4) - (((9 - tileAttr << 4) + offset) / 2);
                collisionResult |= 0x100;
            }
            else {
                groundY = (tileY + 1 << 4) - offset;
            }
        }
        else {
            groundY = tileY << 4;
        }
        return groundY;
    }
    /**
     * Attack box of this actor against the body box of other; null gives false.
     */
    public final boolean overlapsWith(final Actor other) {
        if (other != null) {
            this.getBounds(2, Actor.tmpBoundsA);
            other.getBounds(1, Actor.tmpBoundsB);
            return ImageUtil.boundsOverlap(Actor.tmpBoundsA, Actor.tmpBoundsB);
        }
        return false;
    }
    /**
     * Called on the victim with the attacker as other. All five entries are first set to 255, so a
     * victim that is neither a BattleScene2 nor an EnemyAi keeps 255 as damage. Damage is the
     * attacker's stats[4], plus the matching weapon's extra[4] in the weapon poses of
     * indexTables[11], plus a bonus for poses 55 or 20, 23, or 19. The result is always false.
     */
    public final boolean computeHitParams(final Actor other) {
        for (int m = 0; m < actionParams.length; ++m) {
            actionParams[m] = 255;
        }
        actionParams[0] = other.getFrameWidth();
        actionParams[1] = other.getFrameHeight();
        actionParams[2] = other.getAttackPower() * other.facingSign();
        int totalAtk = 0;
        if (other == GameCanvas.hero) {
            if (other.poseId != SpriteLayout.indexTables[11][0] && other.poseId != SpriteLayout.indexTables[11][4]) {
                if (other.poseId != SpriteLayout.indexTables[11][1] && other.poseId != SpriteLayout.indexTables[11][5]) {
                    showDamageText = false;
                    totalAtk = other.stats[4];
                    showDamageText = false;
                }
                else {
                    totalAtk = GameCanvas.hero.weapons[1].extra[4] + GameCanvas.hero.stats[4];
                }
            }
            else {
                totalAtk = GameCanvas.hero.weapons[0].extra[4] + GameCanvas.hero.stats[4];
            }
            if (other.poseId != 55 && other.poseId != 20) {
                if (other.poseId == 23) {
                    totalAtk += BattleScene2.critRate;
                }
                else if (other.poseId == 19) {
                    totalAtk += BattleScene2.dodgeRate;
                }
            }
            else {
                totalAtk += BattleScene2.hitRate;
            }
        }
        else if (other == GameCanvas.enemy) {
            if (GameCanvas.enemy.poseId != SpriteLayout.indexTables[11][0] && GameCanvas.enemy.poseId != SpriteLayout.indexTables[11][1] && other.poseId != SpriteLayout.indexTables[11][4] && other.poseId != SpriteLayout.indexTables[11][5]) {
                totalAtk = other.stats[4];
            }
            else if (other.poseId != SpriteLayout.indexTables[11][0] && other.poseId != SpriteLayout.indexTables[11][4]) {
                if (other.poseId != SpriteLayout.indexTables[11][1] && other.poseId != SpriteLayout.indexTables[11][5]) {
                    totalAtk = other.stats[4];
                }
                else {
                    totalAtk = GameCanvas.enemy.weapons[1].extra[4] + GameCanvas.enemy.stats[4];
                }
            }
            else {
                totalAtk = GameCanvas.enemy.weapons[0].extra[4] + GameCanvas.enemy.stats[4];
            }
            if (other.poseId != 55 && other.poseId != 20) {
                if (other.poseId == 23) {
                    totalAtk += EnemyAi.agility;
                }
                else if (other.poseId == 19) {
                    totalAtk += EnemyAi.luck;
                }
            }
            else {
                totalAtk += EnemyAi.magic;
            }
        }
        // A shielded actor cancels this hit's damage, which uses up its shield.
        if (this instanceof EnemyAi) {
            if (this.shielded) {
                actionParams[3] = 0;
                this.shielded = false;
            }
            else {
                actionParams[3] = totalAtk;
            }
        }
        if (this instanceof BattleScene2) {
            if (GameCanvas.hero.shielded) {
                actionParams[3] = 0;
                this.shielded = false;
            }
            else {
                actionParams[3] = totalAtk;
            }
        }
        actionParams[4] = other.facingSign();
        return false;
    }
    public final int getFrameWidth() {
        return animation.getFrameWidth(poseId, animation.frame);
    }
    public final int getFrameHeight() {
        return animation.getFrameHeight(poseId, animation.frame);
    }
    /**
     * Gives the frame's power, or 0 when the fighters are under 40 pixels apart, the opposing
     * fighter has hitTop, and this side's fighter is in action 3 or 11 on a frame type other than
     * 2.
     */
    public final int getAttackPower() {
        final int distance = this.getDistance(0);
        if (this instanceof BattleScene2 && GameCanvas.enemy.hitTop && distance < 40 && GameCanvas.hero.getFrameType() != 2 && (GameCanvas.hero.actionId == 3 || GameCanvas.hero.actionId == 11)) {
            return 0;
        }
        if (this instanceof EnemyAi && GameCanvas.hero.hitTop && distance < 40 && GameCanvas.enemy.getFrameType() != 2 && (GameCanvas.enemy.actionId == 3 || GameCanvas.enemy.actionId == 11)) {
            return 0;
        }
        return animation.getFramePower(poseId, animation.frame);
    }
    public final int getFrameType() {
        return animation.getFrameType(poseId, animation.frame);
    }
    public final boolean isAttacking() {
        if (this.getAttackPower() != 0) {
            return true;
        }
        return false;
    }
    public final void setFrameHeight() {
        animation.frameHeight = this.getFrameHeight();
    }
    /**
     * Pushes the actor along faceSign, or along its facing when that is zero, by the frame's power
     * in pixels. Frame type 5 pushes only when the fighters are under 120 pixels apart and either
     * has hitTop. Tile-flag-8 actors are pushed through extraDx so the move is collision-checked,
     * type 2 adding to it and other types overwriting it; other actors move posX directly.
     */
    public final void applyForward() {
        if (this.getFrameType() == 2) {
            final int dir = (faceSign != 0) ? faceSign : this.facingSign();
            if (this.hasTileFlag(8)) {
                extraDx += (this.getAttackPower() << 8) * dir;
            }
            else {
                posX += (this.getAttackPower() << 8) * dir;
            }
            return;
        }
        if (this.getFrameType() == 5) {
            if ((GameCanvas.hero.hitTop || GameCanvas.enemy.hitTop) && this.getDistance(0) < 120) {
                final int dir = (faceSign != 0) ? faceSign : this.facingSign();
                if (this.hasTileFlag(8)) {
                    extraDx += (this.getAttackPower() << 8) * dir;
                }
                else {
                    posX += (this.getAttackPower() << 8) * dir;
                }
                return;
            }
        }
        else {
            final int dir = (faceSign != 0) ? faceSign : this.facingSign();
            if (this.hasTileFlag(8)) {
                extraDx = (this.getAttackPower() << 8) * dir;
                return;
            }
            posX += (this.getAttackPower() << 8) * dir;
        }
    }
    /**
     * Copies the attacker's frame height, actionParams[1], into the animation.
     */
    public final void applyHitVelocity() {
        animation.frameHeight = actionParams[1];
    }
    /**
     * Knockback of actionParams[2] pixels, through extraDx for tile-flag-8 actors or straight into
     * posX otherwise.
     */
    public final void applyHitKnockback() {
        if (this.hasTileFlag(8)) {
            extraDx = actionParams[2] << 8;
            return;
        }
        posX += actionParams[2] << 8;
    }
    /**
     * Consumes a hit marked by flag 0x800000, which the attacker's performAttack raises, exactly
     * once. Damage goes through tryTakeHit; when that refuses, or flag 0x1000000 is set, nothing
     * more happens. Otherwise a reaction pose is picked from indexTables[5] by the attacker's
     * frame width, then knockback is applied.
     */
    public final void applyHit() {
        if (!this.hasFlag(1082130432)) {
            return;
        }
        this.removeFlags(1082130432);
        if (!this.tryTakeHit(actionParams[3]) || this.hasFlag(1090519040)) {
            return;
        }
        if (this instanceof BattleScene2) {
            if (GameCanvas.hero.rageActive && !GameCanvas.hero.stunned && BattleScene2.defending) {
                this.setPose(SpriteLayout.indexTables[5][5]);
                this.setAction(7);
            }
            else if (actionParams[0] != 0 && actionParams[0] != 1 && actionParams[0] != 2 && actionParams[0] != 3 && actionParams[0] != 4 || !stunned) {
                this.setAction(5);
                this.setPose(SpriteLayout.indexTables[5][actionParams[0]]);
            }
            else {
                this.setPose(41);
            }
        }
        if (this instanceof EnemyAi) {
            // EnemyAi uses attackLock the same way and takes action 5 in both cases.
            if (actionParams[0] != 0 && actionParams[0] != 1 && actionParams[0] != 2 && actionParams[0] != 3 && actionParams[0] != 4 || !attackLock) {
                this.setAction(5);
                this.setPose(SpriteLayout.indexTables[5][actionParams[0]]);
            }
            else {
                this.setAction(5);
                this.setPose(41);
            }
        }
        faceSign = actionParams[4];
        this.applyHitVelocity();
        this.applyHitKnockback();
        actionPending = true;
    }
    /**
     * True for one tick per key frame: while the key frame's timer is still 0.
     */
    public final boolean isAnimReady() {
        if (animation == null) {
            return false;
        }
        if (animation.isKeyFrame(poseId, animation.frame) && animation.frameTimer == 0) {
            return true;
        }
        return false;
    }
    public void onFrame() {
    }
    /**
     * Compares other's body with the rectangle stored in this actor's slot, so slot must be
     * non-negative.
     */
    public final boolean overlapsActorBox(final Actor other) {
        other.getBounds(1, Actor.tmpBoundsA);
        readBounds(slot, Actor.tmpBoundsB);
        return ImageUtil.boundsOverlap(Actor.tmpBoundsA, Actor.tmpBoundsB);
    }
    /**
     * Separates this actor from other by collisionMask and vertical motion. Falling with mask 0x2
     * rests it on other's top with all motion stopped; rising with 0x1 places it under other's
     * bottom and reverses velY. A still actor only reports exact contact. Otherwise mask 0x4 or
     * 0x8 places it one pixel past other's right or left edge by facing. Any non-null other gives
     * true.
     */
    public final boolean pushAgainst(final Actor other) {
        if (other == null) {
            return false;
        }
        bumpFront = -1;
        bumpBack = -1;
        bumpTop = -1;
        bumpBottom = -1;
        final int distY = posY - other.posY >> 8;
        other.getBoundsRaw(1, Actor.tmpBoundsA);
        final short[] otherBounds = Actor.tmpBoundsA;
        if (velY > 0) {
            if ((collisionMask & 0x2) != 0x0) {
                posY = other.posY + (otherBounds[1] << 8);
                bumpBottom = 10;
                moveDx = 0;
                velX = 0;
                moveDy = 0;
                velY = 0;
                accelY = 0;
                return true;
            }
        }
        else if (velY < 0) {
            if ((collisionMask & 0x1) != 0x0) {
                posY = other.posY + (otherBounds[3] << 8);
                velY = (moveDy = -velY);
                bumpTop = 10;
                return true;
            }
        }
        else {
            if (distY + animation.boxes[3] == otherBounds[1]) {
                bumpBottom = 10;
                return true;
            }
            if (distY + animation.boxes[1] == otherBounds[3]) {
                bumpTop = 10;
                return true;
            }
        }
        if ((collisionMask & 0x4) != 0x0) {
            if (this.hasFlag(-2147483647)) {
                bumpFront = 10;
            }
            else {
                bumpBack = 10;
            }
            if (bumpFront == 10) {
                // Example: other at 100 with right edge +15 and this left edge −10 gives origin
                // 126, so its left edge is 116, one pixel past 115.
                posX = other.posX + (other.animation.boxes[2] - animation.boxes[0] << 8);
                posX += 256;
            }
            else if (bumpBack == 10) {
                posX = other.posX + (other.animation.boxes[0] - animation.boxes[2] << 8);
                posX -= 256;
            }
        }
        else if ((collisionMask & 0x8) != 0x0) {
            if (!this.hasFlag(-2147483647)) {
                bumpFront = 10;
            }
            else {
                bumpBack = 10;
            }
            if (bumpFront == 10) {
                posX = other.posX + (other.animation.boxes[2] - animation.boxes[0] << 8);
                posX += 256;
            }
            else if (bumpBack == 10) {
                posX = other.posX + (other.animation.boxes[0] - animation.boxes[2] << 8);
                posX -= 256;
            }
        }
        return true;
    }
    /**
     * Turns pushAgainst's vertical contacts into hitBottom and hitCorner.
     */
    public final void resolveBlock() {
        if (target != null && this.pushAgainst(target)) {
            if (bumpTop == 10) {
                hitBottom = true;
            }
            if (bumpBottom == 10) {
                hitCorner = true;
            }
        }
    }
    /**
     * Returns the pooled actor for id, activating and resetting it first when actorIndex shows
     * none; null for a negative id or when activation fails.
     */
    public final Actor getActorAt(final int id, final boolean force) {
        if (id < 0) {
            return null;
        }
        if (GameCanvas.actorIndex[id] < 0) {
            final Actor created;
            if ((created = GameCanvas.activateActor(id, force)) == null) {
                return null;
            }
            created.reset();
        }
        return GameCanvas.actors[GameCanvas.actorIndex[id]];
    }
    /**
     * One behaviour tick. Screen state 2 stops it; outside screen states 15–19 with no scene pause
     * or auto-move, a collected actor returns early, an AI-type-2 actor also sending the hero a
     * neutral input. Flag 0x20 stops it too. Otherwise pending hits apply, and unless flag
     * 0x1000000 or 0x2000000 is set the forward push runs on attacking key frames, for non-enemies
     * only with input unlocked; only this last case returns true.
     */
    public boolean updateAi() {
        if (GameCanvas.screenState == 2) {
            return false;
        }
        if (GameCanvas.screenState != 16 && GameCanvas.screenState != 19 && GameCanvas.screenState != 15 && GameCanvas.screenState != 17 && GameCanvas.screenState != 18 && SceneManager.pauseCounter == 0 && SceneManager.autoMoveCounter == 0 && this.tryCollect()) {
            if (GameData.aiType[classId] == 2) {
                GameCanvas.hero.handleInput(0, -1, true);
            }
            return false;
        }
        if (hasFlag(-2147483616)) {
            return false;
        }
        applyHit();
        if (this.canMove() && !initialized) {
            return false;
        }
        if (!hasFlag(1090519040) && !hasFlag(1107296256)) {
            if (this instanceof EnemyAi) {
                if (isAnimReady() && isAttacking()) {
                    applyForward();
                }
            }
            else if (isAnimReady() && isAttacking() && !GameCanvas.inputLocked) {
                applyForward();
            }
            return true;
        }
        return false;
    }
    /**
     * When loadFrameProps found a row (stats[27] not -1) and FrameTable has data, copies that row
     * into cachedFrames, starts its first action and sets stats[31] to 0; otherwise stats[31]
     * becomes 1.
     */
    public final void loadAnimTable() {
        loadFrameProps();
        if (stats[27] != -1 && FrameTable.frames != null && FrameTable.frames.length > 0) {
            final short[][][] table = FrameTable.frames;
            this.cachedFrames = new short[table[stats[27]].length][5];
            for (int k = 0; k < this.cachedFrames.length; ++k) {
                for (int j = 0; j < this.cachedFrames[0].length; ++j) {
                    this.cachedFrames[k][0] = table[stats[27]][k][0];
                    this.cachedFrames[k][1] = table[stats[27]][k][1];
                    this.cachedFrames[k][2] = 0;
                    this.cachedFrames[k][3] = 1;
                    this.cachedFrames[k][4] = table[stats[27]][k][2];
                }
            }
            this.tryAction(this.cachedFrames[0][4], true);
            this.stats[31] = 0;
            return;
        }
        this.stats[31] = 1;
    }
    /**
     * Without tile flag 2, stats[27] is -1. Otherwise the row comes from property 15, or 24 with
     * tile flag 128, and stats[28] from property 16.
     */
    public final void loadFrameProps() {
        if (!hasTileFlag(2)) {
            this.stats[27] = -1;
            return;
        }
        int propId = Actor.propIdSpawn;
        if (hasTileFlag(128)) {
            propId += 9;
        }
        this.stats[27] = this.readProp(propId);
        this.stats[28] = this.readProp(Actor.propIdLink);
    }
    public final boolean canMove() {
        return false;
    }
    /**
     * Draws the animation at the pixel position, then floating messages 48 pixels above the origin
     * in screen space, the icon and the effect. A missing animation, or animId 6 outside screen
     * state 4, sets color to -1 and draws nothing. After the battle each non-invincible actor also
     * draws the shared victory animation, built once with the effect action when the hero's HP is
     * at least the enemy's, else the finish action.
     */
    public void draw(final Graphics graphics) {
        if (animation == null) {
            color = -1;
            return;
        }
        if (animId == 6 && GameCanvas.screenState != 4) {
            color = -1;
            return;
        }
        animation.setPosition(posX >> 8, posY >> 8);
        if (this instanceof EnemyAi) {
            animation.draw(graphics, hitBox);
        }
        else {
            animation.draw(graphics, null);
        }
        drawMessages(graphics, (posX >> 8) - CameraController.x, (posY >> 8) - CameraController.y - 48, false);
        this.drawIcon(graphics);
        this.drawEffects(graphics);
        if (GameCanvas.battleEnded && !invincible) {
            try {
                if (Actor.victoryAnim == null) {
                    if (GameCanvas.hero.stats[0] >= GameCanvas.enemy.stats[0]) {
                        Actor.victoryAnim = new Animation(GameData.animations[8], 120, 160, GameCanvas.effectAction);
                    }
                    else {
                        Actor.victoryAnim = new Animation(GameData.animations[8], 120, 160, GameCanvas.finishAction);
                    }
                }
                if (Actor.victoryAnim == null) {
                    return;
                }
                GameCanvas.drawSpriteBlock(graphics, Actor.victoryAnim);
                Actor.victoryAnim.setFlag(8);
                // Animation flag 4 during the tutorial opens the victory message.
                if (Actor.victoryAnim.hasFlag(4) && GameMenu.tutorial) {
                    GameMenu.showMessage = true;
                    GameMenu.messageText = Strings.victoryText;
                }
                return;
            }
            catch (Exception e) {
                graphics.setColor(255);
                graphics.drawString("胜利动画未播放", 50, 50, 0);
                return;
            }
        }
    }
    /**
     * Builds a new two-entry table on each call; its first entry is the shared defaultPayload
     * array itself.
     */
    public static final byte[][] defaultPayloadTable() {
        return new byte[][] { Actor.defaultPayload, new byte[0] };
    }
    /**
     * Each entry starts at age 0; a null text shows the value as a number.
     */
    public final void addMessage(final int value, final String text, final byte kind) {
        final String message = (text == null) ? String.valueOf(value) : text;
        messages.addElement(new String[] { message, String.valueOf(0), String.valueOf(kind) });
    }
    /**
     * Resets the clip to the full 240×320 screen, even with no messages. Entries starting with '-'
     * (damage from takeDamage) are drawn once as numbers in a style chosen by kind (0, 2 and 3 as
     * given, any other as 1) and removed. Other texts age by one per call, rise 3 pixels per age,
     * stack 25 pixels apart and are dropped at age 20; the rest go back at the same index to keep
     * their order.
     */
    public final void drawMessages(final Graphics graphics, final int x, final int y, final boolean flag) {
        graphics.setClip(0, 0, 240, 320);
        if (messages.size() == 0) {
            return;
        }
        String[] entry = null;
        int stackIndex = 0;
        for (int k = 0; k < messages.size(); ++k) {
            entry = (String[])messages.elementAt(k);
            int count = Integer.parseInt(entry[1]);
            final int kind = Integer.parseInt(entry[2]);
            if (entry[0].startsWith("-")) {
                if (kind == 0) {
                    CountdownRenderer.drawNumber(0, -Integer.parseInt(entry[0]), x, y, 0, 0, flag);
                }
                else if (kind == 2) {
                    CountdownRenderer.drawNumber(0, -Integer.parseInt(entry[0]), x, y, 2, 0, flag);
                }
                else if (kind == 3) {
                    CountdownRenderer.drawNumber(0, -Integer.parseInt(entry[0]), x, y, 3, 0, flag);
                }
                else {
                    CountdownRenderer.drawNumber(0, -Integer.parseInt(entry[0]), x, y, 1, 0, flag);
                }
                messages.removeElementAt(k);
            }
            else {
                ++count;
                if (count > 0) {
                    // Example: the first text at age 1 is drawn 28 pixels above y, and at age 19
                    // it is 82 above.
                    ImageUtil.drawOutlined(graphics, entry[0], x, y - 25 - count * 3 - stackIndex++ * 25, 33, 16764672, 9262607);
                }
                messages.removeElementAt(k);
                if (count >= 20) {
                    continue;
                }
                entry[1] = String.valueOf(count);
                entry[2] = String.valueOf(kind);
                messages.insertElementAt(entry, k);
            }
        }
    }
    /**
     * HP stays within 0..stats[1] and stats[2] within 0..stats[3].
     */
    public final void clampStats() {
        if (stats[2] < 0) {
            stats[2] = 0;
        }
        else if (stats[2] > stats[3]) {
            stats[2] = stats[3];
        }
        if (stats[0] < 0) {
            stats[0] = 0;
        }
        else if (stats[0] > stats[1]) {
            stats[0] = stats[1];
        }
    }
    /**
     * A new id asks for the kind-0 icon animation; an animation still on screen is kept.
     */
    public final void setIcon(final int iconId) {
        if (this.iconId != iconId) {
            this.iconId = iconId;
            this.showIconAnim(0);
        }
    }
    /**
     * Kinds 0–3 pick a shared public animation; any other kind leaves -1, which is reported. A new
     * animation is made only when none is showing, centred over the body box and 20 pixels above
     * its top.
     */
    public final void showIconAnim(final int kind) {
        if (iconId != -1) {
            short publicAnim = -1;
            switch (kind) {
                case 0: {
                    publicAnim = GameData.publicAnimA;
                    break;
                }
                case 1: {
                    publicAnim = GameData.publicAnimB;
                    break;
                }
                case 2: {
                    publicAnim = GameData.publicAnimC;
                    break;
                }
                case 3: {
                    publicAnim = GameData.publicAnimD;
                    break;
                }
                case 4: {
                    publicAnim = -1;
                    break;
                }
                case 5: {
                    publicAnim = -1;
                    break;
                }
                default: {
                    break;
                }
            }
            if (publicAnim < 0 || publicAnim > GameData.animations.length) {
                System.out.println(">>公共动画绘制(): Public AnimationID=" + publicAnim + ", 请检测公共动画的设置是否正确！！！！！");
            }
            if (iconAnim == null) {
                final int x = (posX >> 8) + (animation.boxes[0] + animation.boxes[2]) / 2;
                final int y = (posY >> 8) + animation.boxes[1] - 20;
                iconAnim = new Animation(GameData.animations[publicAnim], x, y, iconId);
            }
        }
    }
    /**
     * Drops the icon once drawSprite reports it finished.
     */
    public final void drawIcon(final Graphics graphics) {
        if (iconAnim == null) {
            return;
        }
        if (GameCanvas.drawSprite(graphics, iconAnim)) {
            iconAnim = null;
            iconId = -1;
        }
    }
    /**
     * Steps a scripted auto-move: moveCounterX and moveCounterY hold the remaining distance and
     * shrink by the absolute velocity on each call, never below 0. When both reach 0 the move ends
     * and SceneManager.autoMoveCounter is decremented; while it goes on, the camera follows its
     * focus or the hero and the actor moves one step.
     */
    public final void resetTimers() {
        if (velX == 0) {
            moveCounterX = 0;
        }
        else {
            // Example: 1024 left at velX 256 takes four calls.
            moveCounterX -= Math.abs(velX);
        }
        if (moveCounterX <= 0) {
            moveCounterX = 0;
        }
        if (velY == 0) {
            moveCounterY = 0;
        }
        else {
            moveCounterY -= Math.abs(velY);
        }
        if (moveCounterY <= 0) {
            moveCounterY = 0;
        }
        System.out.println("Script.autoMoveActorCounter -----" + SceneManager.autoMoveCounter);
        if (moveCounterX <= 0 && moveCounterY <= 0) {
            autoMoving = false;
            SceneManager.autoMoveCounter--;
        }
        if (!autoMoving) {
            return;
        }
        if (CameraController.focus != null) {
            CameraController.focus.updateCamera();
        }
        else {
            GameCanvas.hero.updateCamera();
        }
        this.applyMotion();
    }
    /**
     * Drives a frozen actor's scripted animation: wait out delayTimer, start delayedAction once,
     * then play. recoverTimer counts plays finished through animation flag 4, which is cleared to
     * let the animation run again while plays remain. At zero the actor unfreezes, decrements
     * SceneManager.pauseCounter, and resumes pendingAction or holds the last frame of the pose.
     */
    public final void tickTimers() {
        if (!frozen) {
            return;
        }
        if (delayTimer > 0) {
            --delayTimer;
            return;
        }
        if (delayedAction > 0 && delayTimer == 0) {
            delayTimer = -1;
            animation.clearFlag(15);
            this.setPose(delayedAction);
        }
        this.updateAnim();
        if (recoverTimer > 0 && animation.hasFlag(4)) {
            --recoverTimer;
            if (recoverTimer > 0) {
                animation.clearFlag(4);
            }
        }
        // A recoverTimer that was already 0 ends the freeze on the first playing tick.
        if (recoverTimer == 0) {
            frozen = false;
            SceneManager.pauseCounter--;
            if (resumeOnEnd) {
                this.setPose(pendingAction);
            }
            else {
                final int last = animation.getFrameCount(poseId) - 1;
                animation.setFrame(poseId, last, 1);
            }
        }
        if (CameraController.focus != null) {
            CameraController.focus.updateCamera();
        }
    }
    /**
     * Returns 1 when playerMode is 1, when mode 2 meets a non-zero classId, when mode 0 meets
     * classId 0, or when modeFlag is set; otherwise 3.
     */
    public final int getLaunchMode() {
        if (UiPanel.playerMode == 1) {
            return 1;
        }
        if (UiPanel.playerMode == 2) {
            if (classId != 0) {
                return 1;
            }
        }
        else if (UiPanel.playerMode == 0 && classId == 0) {
            return 1;
        }
        if (UiPanel.modeFlag) {
            return 1;
        }
        return 3;
    }
    /**
     * Makes a slot-less copy of active actor id at fixed-point (x, y): class and pose come from
     * the source, linkSlot points property reads back at it, and flags 0x8 and 0x4 are raised.
     * facingRight true turns the copy with -1, the facing-left direction. An inactive source
     * despawns the new actor and gives null, as does a full pool.
     */
    public static final Actor spawn(final int id, final int x, final int y, final boolean facingRight) {
        GameCanvas.setActorClassId(id);
        Actor created;
        if ((created = GameCanvas.activateActor(-1, true)) == null) {
            System.out.println("****创建对象为null******");
            return null;
        }
        if (GameCanvas.actorIndex[id] != -1) {
            final Actor source = GameCanvas.actors[GameCanvas.actorIndex[id]];
            // x and y are not shifted, so callers pass fixed point; performAttack passes (left +
            // right) << 7, the box centre times 256, e.g. a box 90..120 gives 26880, which is 105
            // pixels.
            created.posX = x;
            created.posY = y;
            created.classId = source.classId;
            created.poseId = source.poseId;
            created.group = -1;
            created.animId = ((created.classId < 0) ? -1 : GameData.animIdByClass[created.classId]);
            created.turn(facingRight ? -1 : 1);
            created.reset();
            // Set after reset, which puts linkSlot back to -1.
            created.linkSlot = id;
            if (created.poseId != -1) {
                created.setPose(created.poseId);
            }
            created.addFlags(-2147483640);
            created.addFlags(-2147483644);
            return created;
        }
        System.out.println("******关联对象的LinkID为null 或者 未被激活*******");
        created.despawn(false);
        return null;
    }
    /**
     * Gate for damage: an opposing frame of type 8 first clears the enemy's or hero's cooldown so
     * the hit can land. Cooldown, zero HP, either fighter's invincibility and a finished battle
     * each refuse. Otherwise takeDamage gets the damage as a negative amount and flag 0x100000 is
     * raised; true comes back even when takeDamage dodged.
     */
    public boolean tryTakeHit(final int damage) {
        if (this instanceof EnemyAi && GameCanvas.hero.getFrameType() == 8) {
            GameCanvas.enemy.cooldown = 0;
        }
        if (this instanceof BattleScene2 && GameCanvas.enemy.getFrameType() == 8) {
            GameCanvas.hero.cooldown = 0;
        }
        if (cooldown > 0) {
            return false;
        }
        if (stats[0] <= 0) {
            return false;
        }
        if (GameCanvas.enemy.invincible || GameCanvas.hero.invincible) {
            return false;
        }
        if (GameCanvas.battleEnded) {
            return false;
        }
        this.takeDamage(-damage);
        this.addFlags(1074790400);
        return true;
    }
    /**
     * Negative amounts hurt, positive ones heal, and 0 only sets action 5. Damage is doubled for
     * BattleScene2 in extra mode and for EnemyAi while BattleScene2.readyFlag is set, so −30
     * becomes −60.
     */
    public final boolean takeDamage(final int amount) {
        int dmg = amount;
        if (this instanceof BattleScene2 && GameMenu.extraMode) {
            dmg <<= 1;
        }
        if (BattleScene2.readyFlag && this instanceof EnemyAi) {
            dmg <<= 1;
        }
        if (dmg < 0) {
            if (stats[0] <= 0) {
                return false;
            }
            if (cooldown > 0) {
                return false;
            }
            if (GameCanvas.hero.invincible || GameCanvas.enemy.invincible) {
                return false;
            }
            // An EnemyAi can dodge: a roll of 0–100 at or under dodgeChance, with enough energy
            // and not in action 5 or locked, costs EnemyAi.strength energy and no HP. Against the
            // hero's indexTables[3][9] pose it also forces the hero into action 3, pose 54.
            if (this instanceof EnemyAi && ImageUtil.randomInt(0, 100) <= dodgeChance && !EnemyAi.showHud && actionId != 5 && !attackLock && GameCanvas.enemy.energy > EnemyAi.strength + 1) {
                if (dodgeChance >= 100) {
                    ++EnemyAi.phase;
                }
                dodged = true;
                GameCanvas.enemy.energy -= (short)EnemyAi.strength;
                if (GameCanvas.hero.poseId == SpriteLayout.indexTables[3][9] && GameCanvas.enemy.dodged) {
                    EnemyAi.introPending = true;
                    GameCanvas.hero.setAction(3);
                    GameCanvas.hero.setPose(54);
                }
                return true;
            }
            // A defending hero with rage and enough energy blocks the hit, paying
            // BattleScene2.level energy unless shielded or finished.
            if (this instanceof BattleScene2 && GameCanvas.hero.rageActive && GameCanvas.hero.energy > BattleScene2.level + 1 && BattleScene2.defending && !GameCanvas.enemy.shielded) {
                if (!GameCanvas.hero.shielded && !BattleScene2.finished) {
                    GameCanvas.hero.energy -= (short)BattleScene2.level;
                }
                if (GameCanvas.enemy.poseId == SpriteLayout.indexTables[3][9]) {
                    GameCanvas.enemy.setPose(54);
                    GameCanvas.enemy.setAction(3);
                }
                return true;
            }
            // Too little energy ends rage and defence before any damage is applied.
            if (GameCanvas.hero.energy < BattleScene2.level + 1) {
                GameCanvas.hero.rageActive = false;
                BattleScene2.defending = false;
            }
            final int applied = dmg;
            stats[0] += (short)applied;
            if (showDamageText) {
                addMessage(applied, null, (byte)1);
            }
            else if (applied != 0) {
                addMessage(applied, null, (byte)0);
            }
            if (this instanceof EnemyAi) {
                Actor.playerHitFlag = true;
                // The score bonus grows by 50 and is rounded down to a multiple of 50: 120 becomes
                // 170, then 150.
                GameCanvas.hero.scoreBonus += 50;
                GameCanvas.hero.scoreBonus = GameCanvas.hero.scoreBonus / 50 * 50;
            }
            // While either fighter is in a skill pose from indexTables[11] or in pose 18 or 19, no
            // combo gauge fills.
            if (GameCanvas.hero.poseId == SpriteLayout.indexTables[11][0] || GameCanvas.hero.poseId == SpriteLayout.indexTables[11][1] || GameCanvas.hero.poseId == SpriteLayout.indexTables[11][2] || GameCanvas.hero.poseId == SpriteLayout.indexTables[11][3] || GameCanvas.hero.poseId == SpriteLayout.indexTables[11][4] || GameCanvas.hero.poseId == SpriteLayout.indexTables[11][5] || GameCanvas.hero.poseId == SpriteLayout.indexTables[11][6] || GameCanvas.hero.poseId == SpriteLayout.indexTables[11][7] || GameCanvas.enemy.poseId == SpriteLayout.indexTables[11][0] || GameCanvas.enemy.poseId == SpriteLayout.indexTables[11][1] || GameCanvas.enemy.poseId == SpriteLayout.indexTables[11][2] || GameCanvas.enemy.poseId == SpriteLayout.indexTables[11][3] || GameCanvas.enemy.poseId == SpriteLayout.indexTables[11][4] || GameCanvas.enemy.poseId == SpriteLayout.indexTables[11][5] || GameCanvas.enemy.poseId == SpriteLayout.indexTables[11][6] || GameCanvas.enemy.poseId == SpriteLayout.indexTables[11][7] || GameCanvas.enemy.poseId == 18 || GameCanvas.enemy.poseId == 19 || GameCanvas.hero.poseId == 18 || GameCanvas.hero.poseId == 19) {}
            else {
                if (this instanceof BattleScene2) {
                    GameCanvas.enemy.comboGauge += EnemyAi.defense;
                    comboGauge += BattleScene2.speed;
                    // A full gauge either rises one level and empties or, at the cap, stays at
                    // 100; here the enemy's cap is 3 and the hero's maxComboLevelB.
                    if (GameCanvas.enemy.comboGauge >= 100) {
                        if (GameCanvas.enemy.comboLevel == 3) {
                            GameCanvas.enemy.comboGauge = 100;
                        }
                        else {
                            GameCanvas.enemy.comboGauge = 0;
                        }
                        if (GameCanvas.enemy.comboLevel < 3) {
                            ++GameCanvas.enemy.comboLevel;
                        }
                    }
                    if (comboGauge >= 100) {
                        if (comboLevel == Actor.maxComboLevelB) {
                            comboGauge = 100;
                        }
                        else {
                            comboGauge = 0;
                        }
                        if (comboLevel < Actor.maxComboLevelB) {
                            ++comboLevel;
                        }
                    }
                }
                // Gauges fill the same way when the enemy is hurt, with the enemy capped at
                // maxComboLevelA.
                if (this instanceof EnemyAi) {
                    comboGauge += EnemyAi.defense;
                    GameCanvas.hero.comboGauge += BattleScene2.speed;
                    if (GameCanvas.hero.comboGauge >= 100) {
                        if (GameCanvas.hero.comboLevel == Actor.maxComboLevelB) {
                            GameCanvas.hero.comboGauge = 100;
                        }
                        else {
                            GameCanvas.hero.comboGauge = 0;
                        }
                        if (GameCanvas.hero.comboLevel < Actor.maxComboLevelB) {
                            ++GameCanvas.hero.comboLevel;
                        }
                    }
                    if (comboGauge >= 100) {
                        if (comboLevel == Actor.maxComboLevelA) {
                            comboGauge = 100;
                        }
                        else {
                            comboGauge = 0;
                        }
                        if (comboLevel < Actor.maxComboLevelA) {
                            ++comboLevel;
                        }
                    }
                }
            }
            this.clampHp();
            return true;
        }
        if (dmg > 0) {
            // Heals show a rising text and are capped by clampHp.
            this.addMessage(dmg, "生命+" + dmg, (byte)1);
            stats[0] += (short)dmg;
            this.clampHp();
            return true;
        }
        this.setAction(5);
        return true;
    }
    public final void clampHp() {
        if (stats[0] < 0) {
            stats[0] = 0;
        }
        else if (stats[0] > stats[1]) {
            stats[0] = stats[1];
        }
    }
    /**
     * Adds amount times expMultiplier (times 1 when it is 1 or less) to stats[35], so 40 with a
     * multiplier of 2 adds 80; nothing happens at level 99 or above. The message always goes on
     * the hero.
     */
    public final void gainExp(final int amount) {
        if (stats[19] >= 99) {
            return;
        }
        final int gained = amount * ((Actor.expMultiplier > 1) ? Actor.expMultiplier : 1);
        stats[35] += (short)gained;
        GameCanvas.hero.addMessage(0, "经验 + " + gained, (byte)1);
    }
    /**
     * True when experience is positive and reaches the threshold in stats[11], below level 99.
     */
    public final boolean canLevelUp() {
        if (stats[19] >= 99) {
            return false;
        }
        if (stats[35] >= stats[11] && stats[35] > 0) {
            return true;
        }
        return false;
    }
    /**
     * Adds the difference between the stat curves of the old and new levels. HP is set to a fixed
     * maximum.
     */
    public final void levelUp(final int level) {
        final short[] next = this.statsForLevel(level);
        final short[] prev = this.statsForLevel(stats[19]);
        if (GameMenu.tutorial) {
            this.stats[1] = 4002;
            this.stats[0] = 4002;
        }
        else {
            this.stats[1] = 6032;
            this.stats[0] = 6032;
        }
        // Raises the maximum in stats[3] by the curve difference and refills stats[2] to the new
        // maximum.
        this.stats[2] = this.stats[3] += (short)(next[2] - prev[2]);
        this.stats[4] += (short)(next[4] - prev[4]);
        this.stats[5] += (short)(next[5] - prev[5]);
        this.stats[6] += (short)(next[6] - prev[6]);
        this.stats[7] += (short)(next[7] - prev[7]);
        this.stats[8] += (short)(next[8] - prev[8]);
        this.stats[9] += (short)(next[9] - prev[9]);
        this.stats[10] += (short)(next[10] - prev[10]);
        this.stats[11] += (short)(next[11] - prev[11]);
        this.stats[19] = (short)level;
        if (this == GameCanvas.hero) {
            if (this.stats[19] >= 99) {
                this.stats[19] = 99;
                this.addMessage(0, "已升至最高等级", (byte)0);
            }
            else {
                this.addMessage(0, "升级", (byte)0);
            }
        }
        this.statsChanged = true;
        new StringBuffer().append(this.stats[19]).append("").toString();
    }
    /**
     * Evaluates the 12 stat curves of row stats[37] at lv = level − 1 as a³·lv/100 + b²·lv/100 +
     * c·lv/100 + d/100, each term in integer division. Example: a 5, b 10, c 100, d 500 at level
     * 11 gives 12 + 10 + 10 + 5 = 37; at level 1 only d/100 = 5 remains. Level 0 or below, or a
     * negative row, gives zeros. Row 2's coefficients are also stored in bonusAttack to bonusLuck.
     */
    public final short[] statsForLevel(final int level) {
        final short[] out = new short[12];
        final int lv = level - 1;
        if (lv < 0 || this.stats[37] < 0) {
            return out;
        }
        for (int k = 0; k < out.length; ++k) {
            final short a = StartupHelper.statTable[this.stats[37]][k][0];
            final short b = StartupHelper.statTable[this.stats[37]][k][1];
            final short c = StartupHelper.statTable[this.stats[37]][k][2];
            final short d = StartupHelper.statTable[this.stats[37]][k][3];
            if (k == 2) {
                this.bonusAttack = a;
                this.bonusDefense = b;
                this.bonusSpeed = c;
                this.bonusLuck = d;
            }
            final int value = a * a * a * lv / 100 + b * b * lv / 100 + c * lv / 100 + d / 100;
            // Values above 32767 are reported and then wrap when cast to short.
            if (value > 32767) {
                System.out.println("属性值大于short型范围，roleId = " + this.stats[37] + " ,propertyId = " + k + " , level = " + lv);
            }
            out[k] = (short)value;
        }
        return out;
    }
    /**
     * True when the pixel position lies outside the camera's view rectangle widened by the
     * margins.
     */
    public final boolean isOffScreen(final int marginX, final int marginY) {
        final int x = posX >> 8;
        final int y = posY >> 8;
        if (x >= CameraController.viewRect[0] - marginX && x <= CameraController.viewRect[2] + marginX && y >= CameraController.viewRect[1] - marginY && y <= CameraController.viewRect[3] + marginY) {
            return false;
        }
        return true;
    }
    /**
     * Draws the shadow animation for the higher active effect slot only, 10 pixels above a
     * reference: slot 1 uses the body's vertical centre, slot 0 its top.
     */
    public final void drawEffects(final Graphics graphics) {
        if (shadowAnim == null) {
            return;
        }
        for (byte e = 1; e >= 0; --e) {
            if (effectActive[e]) {
                if (shadowAnim != null) {
                    shadowAnim.x = posX >> 8;
                    this.getBounds(1, Actor.tmpBoundsA);
                    if (e == 1) {
                        shadowAnim.y = (Actor.tmpBoundsA[1] + Actor.tmpBoundsA[3] >> 1) - 10;
                    }
                    else {
                        shadowAnim.y = Actor.tmpBoundsA[1] - 10;
                    }
                    shadowAnim.draw(graphics, null);
                }
                break;
            }
        }
    }
    /**
     * Effect 0 also lifts flag 0x2000000, clears impulses and returns to action 0; any active
     * slot's timing is reset, and an inactive slot is left untouched.
     */
    public final void endEffect(final int index) {
        if (!effectActive[index]) {
            return;
        }
        switch (index) {
            case 0: {
                removeFlags(1107296256);
                extraDy = 0;
                extraDx = 0;
                setAction(0);
                break;
            }
            default: {
                break;
            }
        }
        effectActive[index] = false;
        effectDuration[index] = 0;
        effectElapsed[index] = 0;
    }
    public final void clearEffects() {
        for (int k = 0; k < 2; ++k) {
            if (effectActive[k]) {
                this.endEffect(k);
            }
        }
    }
    /**
     * Only kind 0 is handled: HP at or below lowHpThreshold.
     */
    public final boolean isLowHp(final int kind) {
        switch (kind) {
            case 0: {
                if (stats[0] <= Actor.lowHpThreshold) {
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }
    /**
     * Releases the actor queued at index once, when HP is low; -1 and -1 reach spawn as
     * fixed-point coordinates.
     */
    public final void releaseSpawn(final int index) {
        if (spawnIds[index] < 0) {
            return;
        }
        if (this.isLowHp(0)) {
            spawn(spawnIds[index], -1, -1, false);
            spawnIds[index] = -1;
        }
    }
    /**
     * Checks whether the hero is within range pixels horizontally and reachable. With facingOnly
     * the hero must be on the side this actor faces. The hero's origin must lie under 63 pixels
     * vertically from this body's top, and ImageUtil.isReachable must pass for one of two hero
     * heights taken from its properties 3 and 1.
     */
    public final boolean isHeroInRange(final int range, final boolean facingOnly) {
        final Actor hero = GameCanvas.hero;
        final int x = posX >> 8;
        final int y = posY >> 8;
        final int heroX = hero.posX >> 8;
        final int heroY = hero.posY >> 8;
        final int topY = y + animation.boxes[1];
        // x > heroX means the hero is to the left, which must match the facing-left bit.
        if (facingOnly && x > heroX != hasFlag(-2147483647)) {
            return false;
        }
        if (Math.abs(heroY - topY) >= 63) {
            return false;
        }
        if (!ImageUtil.isReachable(x, topY, heroX, heroY + hero.readProp(3)) && !ImageUtil.isReachable(x, topY, heroX, heroY + hero.readProp(1))) {
            return false;
        }
        if (Math.abs(x - heroX) <= range) {
            return true;
        }
        return false;
    }
    /**
     * Gives 8 when flip differs from the facing-left bit, else 4; directionMask makes the same
     * choice with 64 and 32.
     */
    public final int directionBit(final boolean flip) {
        if (flip ^ hasFlag(-2147483647)) {
            return 8;
        }
        return 4;
    }
    public final int directionMask(final boolean flip) {
        if (flip != hasFlag(-2147483647)) {
            return 64;
        }
        return 32;
    }
    /**
     * Draws the shadow image at a fixed screen y of 261, 12 pixels left of the body's left edge in
     * screen space.
     */
    public final void drawMarker(final Graphics graphics) {
        this.getBounds(1, Actor.tmpBoundsA);
        final int x = Actor.tmpBoundsA[0] - CameraController.x;
        graphics.drawImage(GameCanvas.yingziImage, x - 12, 261, 0);
    }
    /**
     * Once per key frame, spawns a hit group at the opponent's x and fixed-point y 69376 (271
     * pixels), passing the fighter's recorded actionParams[0], this facing and this stats[4].
     */
    public final void spawnHitEffect() {
        if (isAnimReady()) {
            if (this instanceof BattleScene2) {
                MapObjectSpawner.spawnGroup(GameCanvas.enemy.posX, 69376, GameCanvas.hero.actionParams[0], facingSign(), stats[4], this);
            }
            if (this instanceof EnemyAi) {
                MapObjectSpawner.spawnGroup(GameCanvas.hero.posX, 69376, GameCanvas.enemy.actionParams[0], facingSign(), stats[4], this);
            }
        }
    }
    /**
     * Maps script codes to UI effects: 13 combo, 12 flash, 10 an enemy or hero effect by class, 15
     * ends effects, 14 turns on slow mode (the divide-by-3 in scaleByMode) and flips the UI mode,
     * 11 shakes the screen. Other codes do nothing.
     */
    public final void handleCommand(final int code) {
        switch (code) {
            case 13: {
                UiPanel.comboEffect = true;
                break;
            }
            case 12: {
                UiPanel.effectOn = true;
                UiPanel.flashEffect = true;
                break;
            }
            case 10: {
                UiPanel.effectOn = true;
                if (this instanceof EnemyAi) {
                    UiPanel.enemyEffect = true;
                    break;
                }
                if (this instanceof BattleScene2) {
                    UiPanel.heroEffect = true;
                    break;
                }
                break;
            }
            case 15: {
                UiPanel.effectOn = false;
                UiPanel.endEffect();
                break;
            }
            case 14: {
                UiPanel.effectOn = true;
                Effects.slowMode = true;
                UiPanel.setMode(!UiPanel.modeFlag);
                break;
            }
            case 11: {
                UiPanel.shake(2, 150);
                break;
            }
            default: {
                break;
            }
        }
    }
    /**
     * Kind 0 is the pixel gap between the hero's and the enemy's origins; 1 and -1 are gaps
     * between the two static body boxes, swapped between the subclasses. Other kinds, or other
     * classes, give 0.
     */
    public final int getDistance(final int kind) {
        int dist = 0;
        if (this instanceof EnemyAi) {
            switch (kind) {
                case 0: {
                    dist = Math.abs(GameCanvas.hero.posX - GameCanvas.enemy.posX >> 8);
                    break;
                }
                case -1: {
                    dist = Math.abs(BattleScene2.bodyBox[2] - EnemyAi.bodyBox[0]);
                    break;
                }
                case 1: {
                    dist = Math.abs(BattleScene2.bodyBox[0] - EnemyAi.bodyBox[2]);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (this instanceof BattleScene2) {
            switch (kind) {
                case 0: {
                    dist = Math.abs(GameCanvas.hero.posX - GameCanvas.enemy.posX >> 8);
                    break;
                }
                case -1: {
                    dist = Math.abs(BattleScene2.bodyBox[0] - EnemyAi.bodyBox[2]);
                    break;
                }
                case 1: {
                    dist = Math.abs(BattleScene2.bodyBox[2] - EnemyAi.bodyBox[0]);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return dist;
    }
    /**
     * Runs this actor's attack on other for the current frame. Frame type 7 raises a shield, type
     * 9 spawns a hit group, and type 5 does nothing outside the tutorial. A hit needs a non-empty
     * attack box, a key frame and an overlap with other's body; it may chain into follow-up poses,
     * marks this with flag 0x10000 and other with 0x800000, and fills other's hit record for its
     * next applyHit.
     */
    public final void performAttack(final Actor other) {
        if (getFrameType() == 7) {
            shielded = true;
        }
        else {
            shielded = false;
        }
        // An enemy attack gives the hero rage when the hero has more than BattleScene2.level + 1
        // energy.
        if (this instanceof EnemyAi && GameCanvas.hero.energy > BattleScene2.level + 1) {
            GameCanvas.hero.rageActive = true;
        }
        if (getFrameType() == 9) {
            actionParams[0] = getFrameWidth();
            spawnHitEffect();
        }
        if (getFrameType() == 5 && !GameMenu.tutorial) {
            return;
        }
        this.getBounds(2, Actor.tmpBoundsA);
        if (Actor.tmpBoundsA[0] != Actor.tmpBoundsA[2] && Actor.tmpBoundsA[1] != Actor.tmpBoundsA[3]) {
            if (!isAnimReady()) {
                return;
            }
            if (overlapsWith(other)) {
                // Follow-up chains: pose indexTables[3][7] moves to [3][8], and each skill pose
                // 0–3 of indexTables[11] moves to pose 56–59 when its bonus coefficient is 100.
                if (poseId == SpriteLayout.indexTables[3][7]) {
                    setAction(3);
                    setPose(SpriteLayout.indexTables[3][8]);
                }
                if (bonusAttack == 100 && poseId == SpriteLayout.indexTables[11][0]) {
                    setAction(3);
                    setPose(56);
                }
                if (bonusDefense == 100 && poseId == SpriteLayout.indexTables[11][1]) {
                    setAction(3);
                    setPose(57);
                }
                if (bonusSpeed == 100 && poseId == SpriteLayout.indexTables[11][2]) {
                    setAction(3);
                    setPose(58);
                }
                if (bonusLuck == 100 && poseId == SpriteLayout.indexTables[11][3]) {
                    setAction(3);
                    setPose(59);
                }
                if (getFrameType() == 6) {
                    UiPanel.shake(2, 500);
                }
                addFlags(1073807360);
                setFrameHeight();
                other.addFlags(1082130432);
                other.computeHitParams(this);
                other.getBounds(1, Actor.tmpBoundsA);
                // Property 16 of other (16400 & 0xFF) names an actor copied at the centre of
                // other's body, turned and posed by this facing and by frame type 4.
                if (other.readProp(16400) >= 0) {
                    final Actor spawned = spawn(other.readProp(16400), Actor.tmpBoundsA[0] + Actor.tmpBoundsA[2] << 7, Actor.tmpBoundsA[3] + Actor.tmpBoundsA[1] << 7, false);
                    if (spawned == null) {
                        // an inactive source or a full pool spawns no effect
                    }
                    else if (facingSign() == 1) {
                        if (getFrameType() == 4) {
                            spawned.setPose(1);
                        }
                        else {
                            spawned.turn(-1);
                            spawned.setPose(0);
                        }
                    }
                    else if (getFrameType() == 4) {
                        spawned.turn(-1);
                        spawned.setPose(1);
                    }
                    else {
                        spawned.setPose(0);
                    }
                }
                // A pending combo effect is used up on a hit, dropping any held animation and
                // setting holding.
                if (UiPanel.comboEffect) {
                    UiPanel.comboEffect = false;
                    if (heldAnim != null) {
                        heldAnim.clearFlag(4);
                        holding = false;
                        heldAnim = null;
                    }
                    if (!holding) {
                        holding = true;
                    }
                }
            }
            // The combo request is cleared after every overlap test, hit or not.
            UiPanel.comboEffect = false;
        }
    }
    /**
     * Allocates the per-actor arrays; spawnIds takes chainSize at construction, so later changes
     * to chainSize only affect new actors. Energy starts at 100, and linkSlot and iconId start at
     * -1.
     */
    public Actor() {
        this.linkSlot = -1;
        this.color = -1;
        this.jumping = false;
        this.falling = false;
        this.dashing = false;
        this.guarding = false;
        this.blinking = false;
        this.direction = 0;
        this.stats = new short[38];
        this.timers = new int[23];
        this.frameNo = 0;
        this.spawnDelay = 0;
        this.worldBounds = new short[4];
        this.bounds = new short[4];
        this.oldBounds = new int[4];
        this.prevBounds = new int[4];
        this.scratchBounds = new short[4];
        this.actionParams = new int[5];
        this.messages = new Vector();
        this.iconId = -1;
        this.showDamageText = false;
        this.energy = 100;
        this.effectActive = new boolean[2];
        this.effectDuration = new int[2];
        this.effectElapsed = new int[2];
        this.spawnIds = new int[Actor.chainSize];
        this.weapons = new Item[2];
        this.holding = false;
    }
    static {
        // Each mask holds one bit per tile id for tileFlagsAt: wallMask only id 17, groundMask ids
        // 10, 11, 15 and 16, and spikeMask those plus id 7, so id 7 stops only vertical moves.
        Actor.wallMask = 131072;
        Actor.spikeMask = 101504;
        Actor.groundMask = 101376;
        probeDirX = new short[] { 1, 1, 0, 0 };
        probeDirY = new short[] { 0, 0, -1, -1 };
        Actor.propIdSpawn = 16399;
        Actor.propIdLink = 16400;
        defaultPayload = new byte[] { 2 };
        Actor.maxComboLevelA = 3;
        Actor.maxComboLevelB = 1;
        Actor.expMultiplier = 1;
        Actor.chainSize = 5;
    }
}
