/*
 * Runs the per-frame behaviour of several kinds of field object, chosen in updateAi by the code
 * GameData.classIds gives for classId: projectiles that hit the opponent, area triggers that lock
 * the camera or set pendingFlags, coin and item pickups, and effects that vanish when their
 * animation ends. Most behaviours react on their first pass to the flag mask 1074266112, load
 * their parameters from properties into timers and clear the mask, then act on later frames. Hits
 * go through the shared GameCanvas.hero and GameCanvas.enemy, and draw hides the object while
 * hitTimer counts down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends Actor {

    /**
     * Static, so one index and one damage value are shared by every instance; updateMovement reads
     * timers[tickCount] to pick a side and uses turnCount as the hit stun against the enemy.
     */
    public static short tickCount = 0;
    public static int turnCount;

    public BattleScene() {
    }

    /**
     * On a tile with flag 8 the motion is reset and bits are ORed into moveFlags before the base
     * reset runs, so the base reset sees them.
     */
    public final void reset() {
        if (hasTileFlag(8)) {
            resetMotion();
            moveFlags |= 16777217;
        }
        super.reset();
    }

    public final boolean updateAi() {
        if (!super.updateAi()) {
            return false;
        }
        // Nothing runs when the base updateAi returns false; class codes not listed here have no
        // extra behaviour.
        switch (GameData.classIds[classId]) {
            case 3:
                updateSkill();
                break;
            case 4:
                updateMovement();
                break;
            case 8:
                castSpell();
                break;
            case 7:
                collectItem();
                break;
            case 1000:
                finishTurn();
                break;
            default:
                break;
        }
        return true;
    }

    // ===== 移动更新 =====
    public final void updateMovement() {
        // Frame type 7 makes this projectile shielded, and a shielded hit passes a stun of 0.
        if (getFrameType() == 7) {
            shielded = true;
        } else {
            shielded = false;
        }

        // The first pass only clears the mask and returns, so the projectile moves from the next
        // frame on.
        if (hasFlag(1074266112)) {
            removeFlags(1074266112);
            return;
        }
        // A zero here selects the branch that strikes GameCanvas.enemy; any other value selects
        // the mirrored branch that strikes GameCanvas.hero.
        if (timers[tickCount] == 0) {
            applyMotion();
            if (isOffScreen(10, 20)) {
                despawn(false);
                return;
            } else {
                boolean isHitEnemy = false;
                // A jumping projectile that touches the enemy resets hitTimer to 0 so it is drawn
                // again. It can also switch the hero to action 3: a bonus stat at exactly 100
                // whose matching pose from indexTables[11] is current gives pose 56 to 59, in the
                // order attack, defense, speed, luck.
                if (jumping && collidesWith(GameCanvas.enemy)) {
                    hitTimer = 0;
                    isHitEnemy = true;

                    if (GameCanvas.hero.bonusAttack == 100 && GameCanvas.hero.poseId == SpriteLayout.indexTables[11][0]) {
                        GameCanvas.hero.setAction(3);
                        GameCanvas.hero.setPose(56);
                    }

                    if (GameCanvas.hero.bonusDefense == 100 && GameCanvas.hero.poseId == SpriteLayout.indexTables[11][1]) {
                        GameCanvas.hero.setAction(3);
                        GameCanvas.hero.setPose(57);
                    }
                    if (GameCanvas.hero.bonusSpeed == 100 && GameCanvas.hero.poseId == SpriteLayout.indexTables[11][2]) {
                        GameCanvas.hero.setAction(3);
                        GameCanvas.hero.setPose(58);
                    }
                    if (GameCanvas.hero.bonusLuck == 100 && GameCanvas.hero.poseId == SpriteLayout.indexTables[11][3]) {
                        GameCanvas.hero.setAction(3);
                        GameCanvas.hero.setPose(59);
                    }
                }

                // After a contact hit the projectile snaps its pose to direction, which the next
                // check needs before it can despawn.
                if (isHitEnemy && poseId != direction) {
                    setPose(direction);
                }
                // Once animation flag 4 is up, a jumping projectile in its direction pose, or a
                // blinking one that is visible, is removed without dealing damage.
                if (jumping && animation.hasFlag(4) && poseId == direction) {
                    despawn(false);
                    return;
                }

                if (blinking && animation.hasFlag(4) && hitTimer == 0) {
                    despawn(false);
                    return;
                }

            }
            if (isOffScreen(10, 20)) {
                despawn(false);
                return;
            }
            if (getFrameType() == 6) {
                UiPanel.shake(2, 500);
            }

            // A box whose entries 0 and 2, or 1 and 3, are equal has no width or no height, so it
            // cannot hit anything this frame.
            getBounds(2, tmpBoundsA);
            if (tmpBoundsA[0] == tmpBoundsA[2] || tmpBoundsA[1] == tmpBoundsA[3]) {
                return;
            }
            if (!isAnimReady()) {
                return;
            }
            EnemyAi enemy = GameCanvas.enemy;
            if (overlapsWith(GameCanvas.enemy)) {
                // Only against an enemy whose stats[10] exceeds 2 does the projectile also set the
                // mask it clears on its first pass.
                if (enemy.stats[10] > 2) {
                    addFlags(1073807360);
                }
                setFrameHeight();
                enemy.addFlags(1082130432);
                enemy.computeHitParams(this);

                // hitStun is stored on the projectile, and the hero branch below reuses whatever
                // value it holds.
                if (shielded) {
                    hitStun = 0;
                } else {
                    hitStun = turnCount;
                }
                enemy.tryTakeHit(hitStun);
                enemy.checkVictory();
            }
        } else {
            // Mirror of the enemy branch with hero and enemy swapped, except that the screen shake
            // comes only after a hit and hitStun is not recomputed.
            applyMotion();

            if (isOffScreen(10, 20)) {
                despawn(false);
                return;
            } else {
                boolean isHitHero = false;
                if (jumping && collidesWith(GameCanvas.hero)) {
                    hitTimer = 0;
                    isHitHero = true;

                    if (GameCanvas.enemy.bonusAttack == 100 && GameCanvas.enemy.poseId == SpriteLayout.indexTables[11][0]) {
                        GameCanvas.enemy.setAction(3);
                        GameCanvas.enemy.setPose(56);
                    }
                    if (GameCanvas.enemy.bonusDefense == 100 && GameCanvas.enemy.poseId == SpriteLayout.indexTables[11][1]) {
                        GameCanvas.enemy.setAction(3);
                        GameCanvas.enemy.setPose(57);
                    }
                    if (GameCanvas.enemy.bonusSpeed == 100 && GameCanvas.enemy.poseId == SpriteLayout.indexTables[11][2]) {
                        GameCanvas.enemy.setAction(3);
                        GameCanvas.enemy.setPose(58);
                    }
                    if (GameCanvas.enemy.bonusLuck == 100 && GameCanvas.enemy.poseId == SpriteLayout.indexTables[11][3]) {
                        GameCanvas.enemy.setAction(3);
                        GameCanvas.enemy.setPose(59);
                    }
                }
                if (isHitHero && poseId != direction) {
                    setPose(direction);
                }
                if (jumping && animation.hasFlag(4) && poseId == direction) {
                    despawn(false);
                    return;
                }
                if (blinking && animation.hasFlag(4) && hitTimer == 0) {
                    despawn(false);
                    return;
                }
            }
            if (isOffScreen(10, 20)) {
                despawn(false);
                return;
            }
            getBounds(2, tmpBoundsA);
            if (tmpBoundsA[0] == tmpBoundsA[2] || tmpBoundsA[1] == tmpBoundsA[3]) {
                return;
            }
            if (!isAnimReady()) {
                return;
            }
            BattleScene2 hero = GameCanvas.hero;
            if (overlapsWith(GameCanvas.hero)) {
                setFrameHeight();
                hero.addFlags(1082130432);
                hero.computeHitParams(this);
                if (getFrameType() == 6) {
                    UiPanel.shake(2, 500);
                }
                // A shielded projectile still triggers hit handling on the hero but with zero
                // stun.
                if (!shielded) {
                    hero.tryTakeHit(hitStun);
                } else {
                    hero.tryTakeHit(0);
                }
            }
        }
        if (isOffScreen(10, 20)) {
            despawn(false);
            return;
        }
    }

    /**
     * Drives an area trigger with ten parameters that are loaded once from properties 16399 to
     * 16408 into timers 0 to 9.
     */
    public final void updateSkill() {
        // 读取属性参数
        if (hasFlag(1074266112)) {
            timers[0] = readProp(16399);
            timers[1] = readProp(16400);
            timers[2] = readProp(16401);
            timers[3] = readProp(16402);
            timers[4] = readProp(16403);
            timers[5] = readProp(16404);
            timers[6] = readProp(16405);
            timers[7] = readProp(16406);
            timers[8] = readProp(16407);
            timers[9] = readProp(16408);
            removeFlags(1074266112);
        }
        // With timers[5] set, the trigger watches up to four linked actors in timers[6] to
        // timers[9], skipping negative slots; it stays while any of them has stats[0] above 0 or
        // carries flag 1075838976.
        if (timers[5] != 0) {
            boolean allDead = true;
            for (int j = 0; j < 4; j++) {

                if (timers[6 + j] >= 0) {
                    Actor linked = getActorAt(timers[6 + j], false);
                    if (linked != null && (linked.stats[0] > 0 || linked.hasFlag(1075838976))) {
                        allDead = false;
                        break;
                    }
                }
            }
            // When none of them qualify, the camera is unlocked and the trigger removes itself,
            // clearing its flags and first two timers.
            if (allDead) {
                CameraController.locked = false;
                despawn(false);
                pendingFlags = 0;
                timers[0] = 0;
                timers[1] = 0;
                return;
            }
        }
        // With timers[4] set, the trigger locks the camera while its box overlaps the view. The
        // first lock copies the box into CameraController.pos and widens it by 240 on each side,
        // so a box spanning 500 to 700 becomes 260 to 940.
        if (timers[4] != 0) {
            if (ImageUtil.boundsOverlap(CameraController.viewRect, readBounds(slot, tmpBoundsA))) {
                if (!CameraController.locked) {
                    System.arraycopy(tmpBoundsA, 0, CameraController.pos, 0, 4);
                    CameraController.pos[0] -= 240;
                    CameraController.pos[2] += 240;
                }
                CameraController.locked = true;
                return;
            }
        } else {
            // Otherwise the trigger acts only while the hero's box overlaps its own.
            readBounds(slot, tmpBoundsA);
            GameCanvas.hero.getBounds(1, tmpBoundsB);
            if (!ImageUtil.boundsOverlap(tmpBoundsA, tmpBoundsB)) {
                // When the hero leaves a trigger that holds an X or Y anchor, the pending flags
                // are dropped, unless the trigger is also waiting on linked actors.
                if (timers[5] == 0) {
                    if (timers[0] != 0 || timers[1] != 0) {
                        pendingFlags = 0;
                    }
                }
                return;
            }

            // With neither anchor timer set, the low 4 bits of timers[2] go to bits 8 to 11 and
            // those of timers[3] to bits 0 to 3; timers 3 and 5 give 0x305.
            if (timers[0] == 0 && timers[1] == 0) {
                pendingFlags |= (timers[2] & 15) << 8;
                pendingFlags |= timers[3] & 15;
            } else if (timers[0] != 0 && timers[1] != 0) {
                // Shifting right by 8 drops the low byte of the position, so posX 4864 saves 19.
                savedX = posX >> 8;
                savedY = posY >> 8;
                pendingFlags |= 134217728;
            } else if (timers[0] != 0) {
                pendingFlags |= 33554432;
                savedX = posX >> 8;
            } else if (timers[1] != 0) {
                pendingFlags |= 67108864;
                savedY = posY >> 8;
            }
        }
        // The pose is always ORed in shifted left by 24, except on the early returns above.
        pendingFlags |= poseId << 24;
    }

    /**
     * Coin pickup: timers[0] is the amount, loaded on the first pass after action 0 is set.
     */
    public final void castSpell() {
        if (hasFlag(1074266112)) {
            removeFlags(1074266112);
            setAction(0);
            timers[0] = readProp(16399);
            return;
        }
        BattleScene2 hero = GameCanvas.hero;
        applyMotion();

        // hitCorner stops all motion so the coin rests where it landed.
        if (hitCorner) {
            accelY = 0;
            velY = 0;
            accelX = 0;
            velX = 0;
        }
        // Touching the hero adds timers[0] coins and shows a message with the amount, then removes
        // the coin and sets flag -2147483520.
        if (collidesWith(hero)) {
            GameCanvas.hero.addMessage(timers[0], "金钱+" + timers[0], (byte) 1);
            GameCanvas.hero.addCoins(timers[0]);
            despawn(false);
            addFlags(-2147483520);
            return;
        }
        // Only when slot is negative does the idle counter run; once it has passed 130, a coin
        // without that flag disappears.
        if (slot < 0 && idleTimer++ > 130 && !hasFlag(-2147483520)) {
            despawn(false);
        }
    }

    /**
     * Item pickup: timers[0] selects the container and timers[1] the item, and both are passed to
     * Item.create.
     */
    private void collectItem() {
        if (hasFlag(1074266112)) {
            removeFlags(1074266112);
            timers[0] = readProp(16399);
            timers[1] = readProp(16400);
            return;
        }
        applyMotion();
        if (collidesWith(GameCanvas.hero)) {
            // Type 0 goes through addItem, type 1 through addBagItem; the name message appears
            // only when the add succeeds, and the pickup is removed even when it fails.
            if (timers[0] == 0) {
                Item item = Item.create((short) timers[0], (short) timers[1]);
                if (GameCanvas.hero.addItem(item)) {
                    GameCanvas.hero.addMessage(0, item.getName(), (byte) 0);
                }
            } else if (timers[0] == 1) {
                Item item = Item.create((short) timers[0], (short) timers[1]);
                if (GameCanvas.hero.addBagItem(item)) {
                    GameCanvas.hero.addMessage(0, item.getName(), (byte) 0);
                }
            }
            despawn(false);
        }

        // Same idle rule as coins, but with a limit of 230.
        if (slot < 0 && idleTimer++ > 230 && !hasFlag(-2147483520)) {
            despawn(false);
        }
    }

    // ===== 渲染 =====
    public final void draw(Graphics g) {
        // A positive hitTimer counts down once per frame and the object is drawn only on frames
        // where it is 0. From 2 it hides for one frame, reaches 0 on the next and is drawn; a
        // negative value is pinned at -1 and never drawn.
        if (hitTimer > 0) {
            hitTimer--;
        }
        if (hitTimer == 0) {
            super.draw(g);
        } else if (hitTimer < 0) {
            hitTimer = -1;
        }
    }

    /**
     * Removes the object, passing true to despawn, once its animation raises flag 4.
     */
    public final void finishTurn() {
        if (animation.hasFlag(4)) {
            despawn(true);
        }
    }
}
