/*
 * Runs a battle opponent as an Actor subclass. updateAi calls updateBattle each frame for class id
 * 100. On the first frame updateBattle calls loadState, which reads the weights, tick limits and
 * reaches. After that it runs finishBattle, releaseSpawn, then updateState, whose per-action tick
 * methods count idleTimer against those limits. When a limit is reached the tick methods call
 * decideNextAction, which rolls chooseAction and starts poses through tryAction. Static fields
 * such as difficulty, specialReady, pendingChoice, showHud and bodyBox carry choices from one
 * method to the next and are shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemyAi extends Actor {

    /**
     * Number of 16-pixel tiles a drop must exceed before action 9 uses the fall pose: with 7 the
     * limit is 112 pixels.
     */
    public static byte fallTiles = 7;

    /**
     * Chooses which action-10 pose tryAction plays: 1 gives indexTables[10][1], 2 gives
     * indexTables[10][0]. chooseAction and updateTaskLines write it just before starting action
     * 10.
     */
    public static byte difficulty;              //闪避动作的种类
    /**
     * Copies of stats[5], stats[6], stats[9], stats[10] and stats[11], taken in loadState; being
     * static they hold the values of the enemy loaded last.
     */
    public static int strength, defense, agility, luck, magic;//导入属性

    //战斗类
    private static byte actionChoice;                     //行动选择序号
    /**
     * specialReady is set when a special roll also passes wantsSpecial, and tryCounterAttack uses
     * it up. aiPaused makes updateAi return false before any battle logic. inBattle is cleared on
     * the landing poses and in finishBattle.
     */
    public static boolean specialReady, aiPaused, inBattle;//战斗特殊
    /**
     * Set to 1 or 2 by playDialog for choices 9 and 10; tickDialog reads it when pose 62 ends to
     * pick indexTables[11][0] or indexTables[11][1].
     */
    public static byte pendingChoice;                     //逃跑方式

    //屏幕效果
    public static boolean showHud;                        //显示血条头
    /**
     * Read once by action 7: when true it is cleared and GameCanvas.enemy is put in action 3 with
     * pose 15 instead of the normal action-7 pose.
     */
    public static boolean introPending;
    public static byte phase;

    /**
     * Filled by draw through getBounds(1, bodyBox) and compared with BattleScene2.bodyBox[0] in
     * updateTaskLines; being static, the last enemy drawn owns it.
     */
    public static short[] bodyBox = new short[4];

    /**
     * Action 9 subtracts this from posY; a difference above (16 * fallTiles) << 8 selects the fall
     * pose.
     */
    public int peakY;

    /**
     * Built in tickSelect as frame width * 10 + frame type. A result of 0 is raised to 1, and
     * tickSelect later uses the value directly as a pose id.
     */
    private int comboCode;                               //由帧数据算出的动作序号

    //概率数据
    private short idleWeight, attackWeight, retreatWeight, guardWeight, tauntWeight, waitWeight, specialWeight;
    /**
     * Tick limits loaded by loadState, each scaled by getLaunchMode when compared: chaseTicks ends
     * action 1 (tickPatrol), alertTicks ends action 13 (tickCharge), patrolTicks ends action 2
     * (tickAlert), approachTicks ends action 0 (tickApproach).
     */
    private short chaseTicks, alertTicks, patrolTicks, approachTicks;
    /**
     * Limit for action 8: tickCooldown adds 1 to idleTimer per frame, without scaling, and decides
     * again at this value.
     */
    private short idleLimit;
    //命令
    private short pendingTarget;                          //选中的招式
    /**
     * currentDirection is the reach that decideNextAction checks before starting an attack, copied
     * by setDirection from leftDirection, rightDirection or backDirection. nearDistance is the
     * loaded value plus 400. farDistance is the range within which retreat or guard choices turn
     * into action 13.
     */
    private short currentDirection, leftDirection, rightDirection, backDirection, nearDistance, farDistance;//方向距离
    /**
     * Set when the special roll is also at most 50. tryCounterAttack needs both it and
     * specialReady, and it is cleared there and in finishBattle.
     */
    private boolean wantsSpecial;                         //保存特殊攻击请求
    /**
     * Column of indexTables[3] that tryCounterAttack plays; chooseAction sets it to 6 or 7.
     */
    private byte specialIndex;


    /**
     * With tile flag 8 set, motion and status flags are cleared first and bits 0x1000001 are added
     * to moveFlags. Every stats entry is then zeroed before the base reset runs.
     */
    public final void reset() {
        if (hasTileFlag(8)) {
            resetMotion();
            clearStatusFlags();
            moveFlags |= 0x1000001;
        }
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        super.reset();
    }

    /**
     * Changes the action through the base class but sets no pose, unlike tryAction; it returns
     * false whatever the base call did.
     */
    public final boolean setAction(int action) {
        super.setAction(action);

        return false;
    }

    /**
     * Returns false when the base update fails or aiPaused is set. Otherwise it runs updateBattle
     * only for class id 100, clears initialized and returns true.
     */
    public final boolean updateAi() {
        if (!super.updateAi()) {
            return false;
        }
        if (aiPaused) {
            return false;
        }
        switch (GameData.classIds[classId]) {

            case 100:

                updateBattle();
                break;
        }
        initialized = false;
        return true;
    }

    /**
     * Returns an action code for decideNextAction. The checks run in order: the tutorial and
     * countdown gates, the far-behind dodge, the answer to hero poses, the combo move, the gauge
     * attack, then one weighted roll. The weights are tested in turn against the same roll r, so
     * each acts as a cumulative ceiling and the first weight not below r wins. Example: r = 30,
     * specialWeight 10, attackWeight 40: the special fails (30 > 10), the attack passes, so
     * pendingTarget becomes 0 to 2 and the code is 3.
     */
    private int chooseAction() {
        // In the tutorial the enemy waits (0) once the countdown is done; before that it falls
        // through to the normal checks, while outside the tutorial it waits until the countdown
        // ends.
        if (GameMenu.tutorial) {
            if (GameCanvas.countdownDone) {
                return 0;
            }
        } else {
            // Code 4 starts the ending action, so the enemy stops choosing once the hero is
            // invincible or the battle is over.
            if (GameCanvas.hero.invincible || GameCanvas.battleEnded) {
                return 4;
            }//结束战斗
            //倒计时结束前不能行动(等待)
            if (!GameCanvas.countdownDone) {
                return 0;
            }
        }

        // getDistance(0) must exceed 160 and isBehind must hold; difficulty 2 then selects
        // indexTables[10][0] when action 10 starts.
        if (getDistance(0) > 16 * 10 && isBehind(GameCanvas.hero)) {
            difficulty = 2;
            return 10;
        }

        // While the hero holds one of these poses within nearDistance the enemy answers with action
        // 13, but only when it is not already in 13, so the choice is not made again every time.
        if ((GameCanvas.hero.poseId == 51 || GameCanvas.hero.poseId == 32 || GameCanvas.hero.poseId == 37 || GameCanvas.hero.poseId == 38 || GameCanvas.hero.poseId == 53) && actionId != 13 && isHeroInRange(nearDistance, false)) {
            return 13;
        }

        //连招指令(需要连击点)
        if (comboLevel >= 1) {
            // This needs the hero within nearDistance, not stunned and within backDirection reach.
            // playDialog later lowers comboLevel by one for choices 9 and 10.
            if (isHeroInRange(nearDistance, false)) {
                if (!GameCanvas.hero.stunned && isHeroInRange(backDirection, true)) {
                    GameCanvas.enemy.cooldown = 20;
                    // ImageUtil.randomInt(9, 10) picks choice 9 or 10, and playDialog maps these to
                    // pendingChoice 1 or 2 on pose 62.
                    pendingTarget = (short) ImageUtil.randomInt(9, 10);
                    setDirection(pendingTarget);

                    return 3;
                }
            }
        }

        // One roll serves every weight test below, so changing one weight shifts which range the
        // later branches get.
        int r = ImageUtil.randomInt(0, 100);
        // The gauge must be above 41 because choices 3 and 4 each cost 40 in playDialog; from 42
        // the cost leaves 2. setDirection maps 3 and 4 to backDirection, while the range check
        // here uses rightDirection.
        if (GameCanvas.enemy.comboGauge > 40 + 1) {
            if (withinRange(r, attackWeight)) {
                if (isHeroInRange(rightDirection, true)) {
                    pendingTarget = (short) ImageUtil.randomInt(3, 4);

                    setDirection(pendingTarget);
                    return 3;
                }
            }
        }
        // Not chosen while the hero has hitTop set. actionChoice is always 2 here, which makes
        // tickPrompt switch chargeStartPose to indexTables[6][3].
        if (withinRange(r, specialWeight) && !GameCanvas.hero.hitTop) {
            wantsSpecial = withinRange(r, 50);
            actionChoice = (byte) ImageUtil.randomInt(2, 2);

            if (wantsSpecial) {
                specialReady = true;
            }

            specialIndex = (byte) ImageUtil.randomInt(6, 7);
            return 6;
        } else if (withinRange(r, attackWeight)) {
            // 0, 1 or 2 make setDirection pick leftDirection, rightDirection or backDirection as
            // the reach for action 3.
            pendingTarget = (short) ImageUtil.randomInt(0, 2);
            setDirection(pendingTarget);

            return 3;
        } else if (withinRange(r, idleWeight)) {
            pendingTarget = (short) 0;
            setDirection(pendingTarget);

            return 3;
        } else if (withinRange(r, retreatWeight)) {
            return 1;
        } else if (withinRange(r, guardWeight)) {
            return 2;
        } else if (withinRange(r, tauntWeight)) {
            return 13;
        } else if (withinRange(r, waitWeight)) {
            return 0;
        } else {
            // A new roll is taken once every weight has failed: at most 50 gives guard (2),
            // anything else reaches the final taunt (13).
            int secondRoll = ImageUtil.randomInt(0, 100);
            if (withinRange(secondRoll, 50))//50%几率
            {
                return 2;
            }
        }
        return 13;
    }

    /**
     * Sets the action through the base class. When force is true it also plays the first pose of
     * that action, mostly from indexTables[action]; it returns true in every case. Actions 5, 11
     * and 15 get no pose here.
     */
    public final boolean tryAction(int action, boolean force) {
        super.setAction(action);

        if (force) {
            switch (actionId) {
                case 0:
                    setPose(SpriteLayout.indexTables[0][0]);
                    break;
                case 1:
                    setPose(SpriteLayout.indexTables[1][0]);
                    break;
                case 2:
                    setPose(SpriteLayout.indexTables[2][0]);
                    break;
                case 3:
                    // A stats[0] of 2 or less marks the ending stages used by checkVictory and
                    // tickSelect. Here the attack is dropped: input is unlocked, the ending action
                    // starts and the hero is made invincible.
                    if (stats[0] <= 2) {
                        System.out.println("敌人卡死亡了");
                        GameCanvas.inputLocked = false;
                        // The nested call sets the ending pose, and the break keeps playDialog
                        // from overriding it.
                        tryAction(4, true);
                        GameCanvas.hero.invincible = true;
                        break;

                    }
                    playDialog(pendingTarget);
                    break;
                case 4:
                    animation.setFlag(8);
                    setPose(SpriteLayout.indexTables[4][2]);

                    UiPanel.endEffect();
                    break;

                case 6:
                    setPose(SpriteLayout.indexTables[6][0]);
                    break;
                case 7:
                    if (introPending) {
                        introPending = false;
                        GameCanvas.enemy.setAction(3);
                        GameCanvas.enemy.setPose(15);
                    } else {
                        setPose(SpriteLayout.indexTables[5][5]);
                    }
                    break;
                case 8:
                    setPose(SpriteLayout.indexTables[8][0]);
                    break;
                case 9:
                    // Positions are in 8.8 fixed point. With fallTiles 7 a drop of more than 112
                    // pixels (7 * 16, shifted << 8) uses the fall pose.
                    if (posY - peakY > (16 * fallTiles) << 8) {
                        setPose(SpriteLayout.indexTables[9][1]);   //摔倒动作
                    } else {
                        setPose(SpriteLayout.indexTables[9][0]);
                    }
                    break;
                case 10:
                    // Any other difficulty value leaves the pose unchanged.
                    if (difficulty == 1) {
                        setPose(SpriteLayout.indexTables[10][1]);
                    } else if (difficulty == 2) {
                        setPose(SpriteLayout.indexTables[10][0]);
                    }
                    break;
                case 12:
                    setPose(SpriteLayout.indexTables[12][0]);
                    break;
                case 13://嘲讽
                    setPose(SpriteLayout.indexTables[13][0]);
                    break;
                case 14:
                    setPose(SpriteLayout.indexTables[14][1]);
                    break;
                case 16:
                    setPose(SpriteLayout.indexTables[2][3]);
                    break;
            }
        }
        return true;
    }

    /**
     * Turns the code from chooseAction into an action, turning toward the hero where needed. For
     * cases 2 and 13 it calls itself again when the hero is out of range, and each new call rolls
     * new random numbers.
     */
    private void decideNextAction() {
        int choice = chooseAction();

        switch (choice) {

            case 0:
                // The empty branch is on purpose: the enemy turns with mirror() only when the hero
                // is behind it (isBehind is true for one in front) and within nearDistance.
                if (isBehind(GameCanvas.hero) || !isHeroInRange(nearDistance, false)) {
                } else {
                    mirror();
                }
                tryAction(0, true);
                break;
            case 1:
                if (isBehind(GameCanvas.hero) || !isHeroInRange(nearDistance, false)) {
                } else {
                    mirror();
                }
                // Inside farDistance the retreat becomes a taunt (13).
                if (isHeroInRange(farDistance, false)) {
                    tryAction(13, true);

                } else {
                    tryAction(1, true);
                }
                break;
            case 2:
                if (isBehind(GameCanvas.hero) || !isHeroInRange(nearDistance, false)) {
                } else {
                    mirror();
                }
                if (isHeroInRange(farDistance, false)) {
                    tryAction(13, true);

                } else if (isHeroInRange(nearDistance, false)) {
                    tryAction(2, true);
                } else {
                    decideNextAction();
                }
                break;
            case 3:
                // Turns toward the hero here when isBehind is false, the opposite of the test in
                // the other cases.
                if (!isBehind(GameCanvas.hero)) {
                    mirror();
                }
                // Attacks only within the reach setDirection chose and falls back to guard when
                // merely near; otherwise no new action is started.
                if (isHeroInRange(currentDirection, true)) {
                    tryAction(3, true);
                } else if (isHeroInRange(nearDistance, false)) {
                    tryAction(2, true);
                }
                break;
            case 4:
                // setAction changes the action without a pose; tickEnding then keeps animation
                // flag 8 set.
                setAction(4);

                break;
            case 6:
                tryAction(6, true);
                break;
            case 10:
                tryAction(10, true);
                break;
            case 13:
                // Out of nearDistance the taunt is dropped and another choice is rolled.
                if (!isHeroInRange(nearDistance, false)) {
                    decideNextAction();
                } else {
                    tryAction(13, true);
                }
                break;
            case 16:
                if (!isBehind(GameCanvas.hero) && isHeroInRange(nearDistance, false)) {
                    mirror();
                }
                tryAction(16, true);
                break;
        }
    }

    /**
     * The order matters: the first-frame load returns early, finishBattle must see its flag before
     * updateState runs the tick methods, and applyMotion comes after any dodge choice so that a
     * new action is in place first.
     */
    public final void updateBattle() {

        if (hasFlag(1074266112))    //第一次更新时载入数据
        {
            loadState();
            return;
        }
        if (GameCanvas.battleEnded && !attackLock) {
            return;
        }

        finishBattle();

        releaseSpawn(0);
        updateState();

        // The dodge check runs only while the hero is in actions 0 to 3 or in pose
        // indexTables[6][3]. The enemy must also not be dodging, locked, in action 5 or 4, in an
        // action-11 pose, or facing an invincible hero.
        if ((GameCanvas.hero.actionId == 2 || GameCanvas.hero.actionId == 0 || GameCanvas.hero.actionId == 1 || GameCanvas.hero.actionId == 3 || GameCanvas.hero.poseId == SpriteLayout.indexTables[6][3])
                && actionId != 10 && !attackLock && poseId != SpriteLayout.indexTables[11][0] && poseId != SpriteLayout.indexTables[11][1] && actionId != 5 &&
                actionId != 10 && actionId != 4 && !GameCanvas.hero.invincible) {
            updateTaskLines();

        }
        // Mask 0x80000080 blocks both the motion step and the camera-driven action below.
        if (!hasFlag(0x80000080)) {

            applyMotion();
        }

        // Outside the tutorial, once the countdown ends and the camera is not locked, the camera's
        // default action is applied with setAction each frame, which sets no pose.
        if (!CameraController.locked && !hasFlag(0x80000080) && GameCanvas.countdownDone && !GameMenu.tutorial) {
            CameraController.nextAction = CameraController.defaultAction;
            setAction(CameraController.nextAction);
        }
        // scoreBonus counts frames except in action 12 or while UiPanel locks controls.
        if (actionId != 12 && !UiPanel.lockControls) {
            scoreBonus++;
        }

        //按间隔回复能量
        if (stats[8] != 0 && scoreBonus % stats[8] == 0 && energy < 100) {
            energy++;
        }

        // After the increment scoreBonus runs 1 to 49 and is then reset. Example: with stats[8] =
        // 5, the multiples 5 to 45 give 9 energy points per 49 counted frames.
        if (scoreBonus % 50 == 49) {
            scoreBonus = 0;

        }
    }

    /**
     * Moves the ending through stats[0] stages 0, 1 and 2. At stage 0, outside action 5 and
     * without attackLock, it sets a cooldown of 2000, hides the HUD, shows effects, starts the
     * ending action and returns true. With attackLock it only calls jumpStep and sets stage 1. At
     * stage 1 without attackLock it repeats the ending and moves to stage 2.
     */
    public final boolean checkVictory() {
        if (stats[0] == 0 && actionId != 5) {
            if (!attackLock) {
                cooldown = 2000;
                UiPanel.hideHud = true;
                Effects.visible = true;
                stats[0] = 1;
                tryAction(4, true);
                animation.setFlag(8);
                GameCanvas.hero.invincible = true;
                return true;//结束表演
            } else {
                jumpStep();
                stats[0] = 1;
            }
        } else if (stats[0] == 1 && !attackLock) {
            cooldown = 2000;
            UiPanel.hideHud = true;
            Effects.visible = true;
            stats[0] = 2;
            GameCanvas.hero.invincible = true;
            animation.setFlag(8);
            tryAction(4, true);
            return true;
        }
        return false;
    }

    /**
     * Reads this enemy's data with readProp codes into stats, weights, tick limits and reaches,
     * builds both weapons from the item row in stats[37], and then makes the first decision.
     */
    public final void loadState() //初始化敌人各项属性
    {

        // Removing the flag first keeps updateBattle from loading again on later frames.
        removeFlags(1074266112);

        jumpStep();

        // Slot 7 is replaced by the id that describeRewardCode gives for GameCanvas.selectedB.
        if (GameCanvas.enemy.slot == 7) {
            GameCanvas.enemy.slot = GameCanvas.describeRewardCode((byte) (GameCanvas.selectedB));
            System.out.println("敌人对应的数据id " + GameCanvas.enemy.slot);
        }

        // stats[37] must be read before the weapon lookup below, which indexes DataTable.itemTable
        // with it.
        stats[37] = readProp(16411);

        levelUp(10);

        idleWeight = readProp(16412);            //待机
        attackWeight = readProp(16413);
        retreatWeight = readProp(16415);            //撤退
        guardWeight = readProp(16416);            //防御
        tauntWeight = readProp(16417);            //嘲讽
        waitWeight = readProp(16418);            //等待
        specialWeight = readProp(16419);        //特殊攻击

        // Extra mode forces dodgeChance to 100, and updateState forces it to 0 in the tutorial.
        dodgeChance = readProp(16420);

        if (GameMenu.extraMode) {
            dodgeChance = 100;
        }

        chaseTicks = readProp(16426);
        alertTicks = readProp(16427);
        patrolTicks = readProp(16428);
        approachTicks = readProp(16429);

        // 400 is added to the loaded near range before any range check uses it.
        nearDistance = (short) (readProp(16430) + 400);

        leftDirection = readProp(16431);//方向
        rightDirection = readProp(16432);
        backDirection = readProp(16433);

        farDistance = readProp(16434);

        spawnIds[0] = readProp(16436);

        Actor.lowHpThreshold = readProp(16435);

        strength = stats[5];
        defense = stats[6];
        agility = stats[9];
        luck = stats[10];
        magic = stats[11];

        weapons = new Item[2];

        // The two weapons come from columns 3 and 5 of the item row chosen by stats[37].
        Item w = Item.create((short) 2, DataTable.itemTable[stats[37]][3]);
        weapons[0] = w;
        w = Item.create((short) 2, DataTable.itemTable[stats[37]][5]);
        weapons[1] = w;

        decideNextAction();
    }

    private void updateState() {
        // Since && binds tighter than ||, the hero's rage and BattleScene2.defending stay on only
        // while the enemy is in action 3 at poses indexTables[3][6], [3][7] or [3][8] and the hero
        // has at least BattleScene2.level + 1 energy.
        if (actionId != 3 || poseId != SpriteLayout.indexTables[3][8] && poseId != SpriteLayout.indexTables[3][7] && poseId != SpriteLayout.indexTables[3][6] || GameCanvas.hero.energy < BattleScene2.level + 1) {
            GameCanvas.hero.rageActive = false;
            BattleScene2.defending = false;
        }

        // showHud ends false only in actions 0, 1 or 13 with stats[0] above 2, outside the
        // tutorial and without attackLock; action 5 then sets it again from hitTop.
        if (actionId == 0 || actionId == 1 || actionId == 13) {
            if (stats[0] <= 2) {
                showHud = true;
            } else {
                showHud = false;
            }

        } else {
            showHud = true;
        }
        if (actionId == 5 || stats[0] <= 2 || GameMenu.tutorial) {
            showHud = true;
        }
        if (attackLock) {
            showHud = true;
        }

        if (GameMenu.tutorial) {
            dodgeChance = 0;
        }

        //根据当前帧数据执行命令
        if (isAnimReady()) {
            handleCommand(getFrameType());
        }

        // While invincible, once animation flag 4 is set, a locked enemy starts escaping, and an
        // unlocked one plays GameCanvas.finishAction on the victory animation and enters action 12
        // once.
        if (invincible) {
            System.out.println("敌人获胜");
            if (animation.hasFlag(4)) {
                if (attackLock) {
                    startEscape();
                }
                if (actionId != 12 && !attackLock) {
                    Actor.victoryAnim.setAction(GameCanvas.finishAction);
                    tryAction(12, true);
                }
            }

        }


        // Only one tick method runs per frame, picked by actionId; actions with no case here do
        // nothing.
        switch (actionId) {
            case 0:
                tickApproach();
                break;
            case 1:
                tickPatrol();
                break;
            case 2:
                tickAlert();
                break;
            case 3:
                tickDialog();
                break;
            case 4:
                tickEnding();
                break;
            case 5:
                if (hitTop) {
                    showHud = false;
                } else {
                    showHud = true;
                }
                tickSelect();
                break;
            case 6:
                tickPrompt();
                break;
            case 7:
                tickReturn();
                break;
            case 8:
                tickCooldown();
                break;

            case 9:
                tickDelay();
                break;
            case 10:
                tickCommand();
                break;
            case 12:
                tickRetreat();
                break;
            case 13:
                tickCharge();
                break;

            case 15:
                tickFinal();
                break;
            case 16:
                tickFinish();
                break;
        }
    }

    /**
     * Keeps animation flag 8 set every frame of action 4.
     */
    private void tickEnding() {
        animation.setFlag(8);
        if (animation.hasFlag(4)) {
            animation.setFlag(8);
        }
    }

    /**
     * When the action-12 animation sets flag 4, the HUD comes back, the battle is marked ended,
     * effects are hidden and the enemy returns to action 0 no longer invincible.
     */
    private void tickRetreat() {
        animation.setFlag(8);
        if (animation.hasFlag(4)) {
            UiPanel.hideHud = false;
            GameCanvas.battleEnded = true;
            Effects.visible = false;
            tryAction(0, true);
            invincible = false;
        }
    }

    /**
     * Action 10 returns to action 0 with its pose once animation flag 4 is set.
     */
    private void tickCommand() {
        if (animation.hasFlag(4)) {
            tryAction(0, true);
        }
    }

    /**
     * setAction is used here, so the return to action 0 plays no new pose.
     */
    private void tickFinish() {
        if (animation.hasFlag(4)) {
            setAction(0);
        }
    }

    private void tickDelay() {
        if (animation.hasFlag(4)) {
            tryAction(0, true);
        }
    }

    /**
     * Runs action 6. The landing poses clear inBattle. With attackLock, handlePendingFight may end
     * the frame first. When chargeStartPose ends, actionChoice 0, 1 or 2 picks the next pose and
     * is set to 3 so the switch happens once. Rising poses set attackLock and land once velY is no
     * longer negative. Flee and hurt poses move, strike and then escape.
     */
    private void tickPrompt() {
        if (poseId == SpriteLayout.landMidPose || poseId == SpriteLayout.landHighPose || poseId == SpriteLayout.landLowPose) {
            inBattle = false;
        }
        if (handlePendingFight()) {
            return;
        }
        if (poseId == SpriteLayout.chargeStartPose && animation.hasFlag(4)) {
            if (actionChoice == 0) {
                setPose(SpriteLayout.indexTables[6][5]);
                actionChoice = 3;
            }
            if (actionChoice == 1) {
                setPose(SpriteLayout.indexTables[6][1]);
                actionChoice = 3;
            }
            if (actionChoice == 2) {
                setPose(SpriteLayout.indexTables[6][3]);
                actionChoice = 3;
            }
        }
        if (poseId == SpriteLayout.riseLowPose) {

            // poseId equals riseLowPose here, so attackLock is set unless that pose is also
            // indexTables[6][0].
            if (poseId != SpriteLayout.indexTables[6][0]) {
                attackLock = true;
            }

            if (velY >= 0) {
                // Every landing transition clears the mask 1077936128 before setting the landing
                // pose.
                removeFlags(1077936128);
                setPose(SpriteLayout.landLowPose);
                return;
            }
        } else if (poseId == SpriteLayout.riseMidPose) {
            if (poseId != SpriteLayout.indexTables[6][0]) {
                attackLock = true;
            }
            if (velY >= 0) {
                if (poseId == SpriteLayout.riseMidPose) {
                    removeFlags(1077936128);
                    animation.clearFlag(8);
                    setPose(SpriteLayout.landMidPose);
                    return;
                }
            }
        } else if (poseId == SpriteLayout.riseHighPose) {
            if (poseId != SpriteLayout.indexTables[6][0]) {
                attackLock = true;
            }
            if (velY >= 0) {
                if (poseId == SpriteLayout.riseHighPose) {
                    removeFlags(1077936128);
                    animation.clearFlag(8);
                    setPose(SpriteLayout.landHighPose);
                    return;
                }
            }
        } else if (poseId == SpriteLayout.reboundPose) {
            animation.clearFlag(8);
            if (poseId == SpriteLayout.reboundPose) {
                setPose(SpriteLayout.landLowPose);
                return;
            }
        } else if (poseId == SpriteLayout.landLowPose) {
            animation.clearFlag(8);
            if (poseId == SpriteLayout.reboundPose) {
                setPose(SpriteLayout.landLowPose);
                return;
            }
        } else {
            // Flee poses move, start an escape once animation flag 4 is set, and end with a
            // checkDefeat test.
            if (poseId == SpriteLayout.fleePoseA || poseId == SpriteLayout.fleePoseB) {
                applyMotion();
                if (animation.hasFlag(4)) {
                    startEscape();
                }
                checkDefeat();
                return;
            } else if (poseId == SpriteLayout.hurtPoseA || poseId == SpriteLayout.hurtPoseB || poseId == SpriteLayout.hurtPoseC) {
                // performAttack runs every frame of a hurt pose; when animation flag 4 is set the
                // enemy lands and tries to escape.
                performAttack(GameCanvas.hero);
                if (animation.hasFlag(4)) {
                    removeFlags(1077936128);
                    setPose(SpriteLayout.landLowPose);
                    startEscape();
                }
            }
        }

    }

    /**
     * Only acts under attackLock. When checkDefeat ends the sequence it returns true so the caller
     * stops for the frame. Otherwise a counter is tried, charge grows when none starts, and upward
     * speed is zeroed while touching the bottom.
     */
    private boolean handlePendingFight() {
        if (attackLock) {
            if (checkDefeat()) {
                return true;
            }
            if (!tryCounterAttack()) {
                growCharge();
            }
            if (velY <= 0 && hitBottom) {
                velY = 0;
            }
        }
        return false;
    }

    /**
     * While velY is positive, accelY grows by 256 up to 768; starting from 0 it goes 256, 512,
     * 768.
     */
    private void growCharge() {
        if (velY > 0) {
            accelY = accelY == 768 ? 768 : accelY + 256;
        }
        // Only in the first 4 * Effects.speedFactor() ticks, and only for the three charge poses,
        // velY gains half of accelY: with 768 that is 384 per frame.
        if (velY <= 0 && idleTimer < 4 * Effects.speedFactor()) {
            if (poseId == SpriteLayout.indexTables[6][1]) {
                velY += accelY >> 1;
            } else if (poseId == SpriteLayout.indexTables[6][3]) {
                velY += accelY >> 1;
            } else if (poseId == SpriteLayout.indexTables[6][5]) {
                velY += accelY >> 1;
            }
        }
    }

    /**
     * Hurt poses never counter. A counter needs a landing pose, wantsSpecial and specialReady, and
     * clears both flags so one request gives one special. It plays indexTables[3][specialIndex].
     */
    private boolean tryCounterAttack() {
        if (poseId == SpriteLayout.hurtPoseA || poseId == SpriteLayout.hurtPoseB || poseId == SpriteLayout.hurtPoseC)
            return false;
        if (!(poseId == SpriteLayout.landLowPose || poseId == SpriteLayout.landMidPose || poseId == SpriteLayout.landHighPose) || !wantsSpecial || !specialReady) {
            return false;
        }
        specialReady = false;
        wantsSpecial = false;
        removeFlags(1077936128);
        setPose(SpriteLayout.indexTables[3][specialIndex]);
        return true;
    }

    /**
     * Touching a corner ends the locked sequence. Action 5 gets pose indexTables[5][18]; any other
     * action goes to action 9, which picks the fall pose from the drop height. The method returns
     * true so callers stop.
     */
    private boolean checkDefeat() {
        if (hitCorner) {
            attackLock = false;
            if (actionId == 5) {
                setAction(5);
                animation.setFlag(8);
                setPose(SpriteLayout.indexTables[5][18]);
            } else {
                tryAction(9, true);
            }
            return true;
        }
        return false;
    }

    /**
     * Fails when hitCorner is set; otherwise it restarts action 6 at pose indexTables[6][2].
     */
    private boolean startEscape() {
        if (!hitCorner) {
            setAction(6);
            setPose(SpriteLayout.indexTables[6][2]);
            return true;
        }
        return false;
    }

    /**
     * idleTimer grows by getLaunchMode each frame and the limit is multiplied by the same value,
     * so the wait counts about approachTicks frames: with step 2 and approachTicks 30 the limit is
     * 60, reached after 30 frames.
     */
    private void tickApproach() {
        idleTimer += getLaunchMode();
        if (isBehind(GameCanvas.hero) || !isHeroInRange(nearDistance, false)) {
        } else {
            mirror();
        }
        if (idleTimer >= approachTicks * getLaunchMode()) {
            decideNextAction();
        }
    }

    /**
     * Turns whenever canMoveHere is true; the decision comes after chaseTicks scaled frames.
     */
    private void tickPatrol() {
        idleTimer += getLaunchMode();
        if (canMoveHere()) {
            mirror();
        }
        if (idleTimer >= chaseTicks * getLaunchMode()) {
            decideNextAction();
        }
    }

    /**
     * The same turning rule as tickPatrol, with patrolTicks as the limit.
     */
    private void tickAlert() {
        idleTimer += getLaunchMode();
        if (canMoveHere()) {
            mirror();
        }
        if (idleTimer >= patrolTicks * getLaunchMode()) {
            decideNextAction();
        }
    }

    /**
     * The taunt ends early when canRetreat is true, before alertTicks runs out.
     */
    private void tickCharge() {
        idleTimer += getLaunchMode();
        if (idleTimer >= alertTicks * getLaunchMode() || canRetreat()) {
            decideNextAction();
        }
    }

    /**
     * Runs action 3. When pose 23 ends it switches to action 6 at indexTables[6][7]. When pose 62
     * ends, pendingChoice picks the action-11 pose and the cooldown is zeroed. The chain
     * indexTables[3][0] to [3][1] to [3][2] to [3][9] advances each time flag 4 is set, and any
     * other pose makes a new decision. performAttack runs on every frame not ended by a return.
     */
    private void tickDialog() {
        if (poseId == 23) {
            if (animation.hasFlag(4)) {
                setAction(6);
                setPose(SpriteLayout.indexTables[6][7]);
                return;
            }
        }
        if (animation.hasFlag(4)) {
            if (poseId == 62) {
                if (pendingChoice == 1) {
                    cooldown = 0;
                    setPose(SpriteLayout.indexTables[11][0]);
                    return;
                } else if (pendingChoice == 2) {
                    cooldown = 0;
                    setPose(SpriteLayout.indexTables[11][1]);
                    return;
                }
            }
            if (poseId == SpriteLayout.indexTables[3][0]) {

                setPose(SpriteLayout.indexTables[3][1]);
            } else if (poseId == SpriteLayout.indexTables[3][1]) {

                setPose(SpriteLayout.indexTables[3][2]);
            } else if (poseId == SpriteLayout.indexTables[3][2]) {

                setPose(SpriteLayout.indexTables[3][9]);
            } else {
                decideNextAction();
            }

        }

        performAttack(GameCanvas.hero);
    }

    /**
     * Runs action 5. It rebuilds comboCode from the frame and moves stats[0] up to stage 1 when it
     * drops to 0 or below, locking input and hiding the HUD. With attackLock, handlePendingFight
     * may end the frame. Once animation flag 4 is set, grab poses lead to lift poses and lift
     * poses to drop poses, and the stage checks decide between recovery, the ending and comboCode.
     */
    private void tickSelect() {
        if (isAnimReady()) {
            comboCode = getFrameWidth() * 10 + getFrameType();
            if (stats[0] <= 0) {
                showHud = false;

                GameCanvas.inputLocked = true;
                UiPanel.hideHud = true;
                stats[0] = 1;
                Effects.visible = true;
            }
            if (comboCode == 0) {
                comboCode = 1;
            }
        }
        if (stats[0] <= 0) {
            stats[0] = 1;
        }
        if (handlePendingFight()) {
            return;
        }
        if (animation.hasFlag(4)) {
            if (poseId == SpriteLayout.grabPose1) {
                setPose(SpriteLayout.liftPose1);
                return;
            } else if (poseId == SpriteLayout.grabPose2) {
                setPose(SpriteLayout.liftPose2);
                return;
            } else if (poseId == SpriteLayout.grabPose3) {
                setPose(SpriteLayout.liftPose3);
                return;
            } else if (poseId == SpriteLayout.grabPose4) {
                setPose(SpriteLayout.liftPose4);
                return;
            } else if (poseId == SpriteLayout.liftPose1) {
                // poseId equals liftPose1 here, so attackLock is set unless liftPose1 is also
                // grabPose1; the same holds for the other three lift poses.
                if (poseId != SpriteLayout.grabPose1) {
                    attackLock = true;
                }
                if (velY >= 0) {
                    if (poseId == SpriteLayout.liftPose1) {
                        removeFlags(1077936128);
                        animation.clearFlag(8);
                        setPose(SpriteLayout.dropPose1);
                    }
                }
                return;
            } else if (poseId == SpriteLayout.liftPose2) {
                if (poseId != SpriteLayout.grabPose2) {
                    attackLock = true;
                }
                if (velY >= 0) {
                    if (poseId == SpriteLayout.liftPose2) {
                        removeFlags(1077936128);
                        animation.clearFlag(8);
                        setPose(SpriteLayout.dropPose2);
                    }
                }
                return;
            } else if (poseId == SpriteLayout.liftPose3) {
                if (poseId != SpriteLayout.grabPose3) {
                    attackLock = true;
                }

                if (velY >= 0) {
                    if (poseId == SpriteLayout.liftPose3) {
                        removeFlags(1077936128);
                        animation.clearFlag(8);
                        setPose(SpriteLayout.dropPose3);
                    }
                }
                return;
            } else if (poseId == SpriteLayout.liftPose4) {
                if (poseId != SpriteLayout.grabPose4) {
                    attackLock = true;
                }

                if (velY >= 0) {
                    if (poseId == SpriteLayout.liftPose4) {
                        removeFlags(1077936128);
                        animation.clearFlag(8);
                        setPose(SpriteLayout.dropPose4);
                    }
                }
                return;
            }
            // Recovery to action 0 needs stats[0] above 2, a running battle and a hero that is not
            // invincible.
            if ((poseId == 0 || poseId == 1 || poseId == 32) && !GameCanvas.battleEnded && !GameCanvas.hero.invincible && stats[0] != 2 && stats[0] > 2) {
                tryAction(0, true);
                animation.clearFlag(8);
                return;
            }
            // Pose 37 at stage 1 or below jumps to stage 2 and ends the effect.
            if (poseId == 37 && stats[0] <= 1) {
                GameCanvas.hero.invincible = true;
                stats[0] = 2;
                cooldown = 2000;
                UiPanel.endEffect();
                animation.setFlag(8);
                return;
            }
            // At stage 1 without attackLock, checkVictory starts the ending.
            if ((poseId == 0 || poseId == 1 || comboCode == 0 || comboCode == 1) && stats[0] == 1 && !attackLock) {
                checkVictory();
                return;
            }
            if (poseId == SpriteLayout.downPose || poseId == 37) {
                if (stats[0] <= 1) {
                    GameCanvas.hero.invincible = true;
                    stats[0] = 2;
                    cooldown = 2000;
                    UiPanel.endEffect();
                    animation.setFlag(8);
                    return;
                }
                if (stats[0] != 2) {
                    setPose(32);
                }
                return;
            }
            // Pose indexTables[5][1] replays itself until hitCorner is set.
            if (poseId == SpriteLayout.indexTables[5][1] && !hitCorner) {
                setPose(SpriteLayout.indexTables[5][1]);
                return;
            }
            // Any pose outside the grab, lift and drop sets plays comboCode as the next pose while
            // stats[0] is above 2.
            if (poseId != SpriteLayout.grabPose1 && poseId != SpriteLayout.grabPose2 && poseId != SpriteLayout.grabPose3 && poseId != SpriteLayout.grabPose4 && poseId != SpriteLayout.liftPose1 && poseId != SpriteLayout.liftPose2 && poseId != SpriteLayout.liftPose3 && poseId != SpriteLayout.liftPose4 && poseId != SpriteLayout.dropPose1 && poseId != SpriteLayout.dropPose2 && poseId != SpriteLayout.dropPose3 && poseId != SpriteLayout.dropPose4) {
                if (stats[0] > 2) {
                    setPose(comboCode);
                }
                return;
            }
        }
    }

    private void tickReturn() {
        if (animation.hasFlag(4)) {
            tryAction(0, true);
        }
    }

    /**
     * Unlike the other waits, this counts in single ticks.
     */
    private void tickCooldown() {
        idleTimer++;
        if (idleTimer >= idleLimit) {
            decideNextAction();
        }
    }

    /**
     * Removes the actor through despawn(false) once its bounds from readBounds(slot) no longer
     * overlap CameraController.viewRect.
     */
    private void tickFinal() {
        boolean onScreen = ImageUtil.boundsOverlap(CameraController.viewRect, Actor.readBounds(slot, Actor.tmpBoundsA));
        if (!onScreen) {
            despawn(false);
        }
    }

    /**
     * Inclusive test, so withinRange(50, 50) is true; chooseAction uses it with one roll as
     * cumulative ceilings.
     */
    public static final boolean withinRange(int value, int limit) {
        if (value <= limit) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Positions are 8.8 fixed point: >> 8 gives pixels and / 16 gives the tile, so posX 8192 is 32
     * pixels, tile column 2. True when hitLeft is set, or when hitCornerA is clear and the tile is
     * not solid.
     */
    private boolean canMoveHere() {
        int tile = MapRenderer.mapData.getTile((posX >> 8) / 16, (posY >> 8) / 16);

        return hitLeft || !hitCornerA && !Actor.isSolidTile(tile);
    }

    /**
     * True when hitTop is set or hitRight is clear.
     */
    private boolean canRetreat() {
        return hitTop || !hitRight;
    }

    /**
     * 0, 1 and 2 pick leftDirection, rightDirection and backDirection; any other value, such as 3,
     * 4, 9 or 10, also picks backDirection.
     */
    private void setDirection(int dir) {

        if (dir == 0) {
            currentDirection = leftDirection;
        } else if (dir == 1) {
            currentDirection = rightDirection;
        } else if (dir == 2) {
            currentDirection = backDirection;
        } else {
            currentDirection = backDirection;
        }

    }


    /**
     * Choices 0 to 8 play indexTables[3][choice]; 3 and 4 also take 40 from the enemy's
     * comboGauge. 9 and 10 spend a combo level, set a cooldown of 100 and play pose 62 with
     * pendingChoice 1 or 2. 11 and 12 play indexTables[11][2] and indexTables[11][3]. Other values
     * change nothing.
     */
    private void playDialog(int choice) {
        if (choice == 0) {
            setPose(SpriteLayout.indexTables[3][0]);

        } else if (choice == 1) {
            setPose(SpriteLayout.indexTables[3][1]);

        } else if (choice == 2) {
            setPose(SpriteLayout.indexTables[3][2]);

        } else if (choice == 3) {
            GameCanvas.enemy.comboGauge -= 40;
            setPose(SpriteLayout.indexTables[3][3]);

        } else if (choice == 4) {
            GameCanvas.enemy.comboGauge -= 40;
            setPose(SpriteLayout.indexTables[3][4]);

        } else if (choice == 5) {
            setPose(SpriteLayout.indexTables[3][5]);

        } else if (choice == 6) {
            setPose(SpriteLayout.indexTables[3][6]);

        } else if (choice == 7) {
            setPose(SpriteLayout.indexTables[3][7]);

        } else if (choice == 8) {
            setPose(SpriteLayout.indexTables[3][8]);

        } else if (choice == 9) {
            // The decrement is floored, so comboLevel never goes below 0 here.
            if (--comboLevel < 0) {
                comboLevel = 0;
            }
            cooldown = 100;
            pendingChoice = 1;
            setPose(62);
        } else if (choice == 10) {
            if (--comboLevel < 0) {
                comboLevel = 0;
            }
            cooldown = 100;
            pendingChoice = 2;
            setPose(62);
        } else if (choice == 11) {
            setPose(SpriteLayout.indexTables[11][2]);

        } else if (choice == 12) {
            setPose(SpriteLayout.indexTables[11][3]);

        }
    }

    private void finishBattle() {
        // Mask 1074790400 starts action 7 when dodged is set, clearing dodged, and action 5
        // otherwise. The mask is then removed so this runs once per setting.
        if (hasFlag(1074790400)) {
            wantsSpecial = false;
            inBattle = false;
            if (dodged) {
                dodged = false;
                tryAction(7, true);
            } else {
                tryAction(5, true);
            }

            removeFlags(1074790400);
            // Clearing flag 4 keeps the tick methods, which wait for it, from advancing the new
            // action on the frame it starts.
            animation.clearFlag(4);
            animation.setFlag(8);
            // Turns toward the hero unless the hero is in pose indexTables[11][0].
            if (!isBehind(GameCanvas.hero) && GameCanvas.hero.poseId != SpriteLayout.indexTables[11][0]) {
                mirror();
            }
        }
    }

    /**
     * Walks the active actor list from GameCanvas.activeHead through actorNext until -1. For each
     * other actor with tile flag 32 it asks canHit, which is true in this class, so resolveBlock
     * runs.
     */
    public final void resolveCollisions() {
        for (int i = GameCanvas.activeHead; i != -1; i = GameCanvas.actorNext[i]) {
            Actor actor = GameCanvas.actors[i];
            if (actor != this && actor.hasTileFlag(32)) {
                if (actor != this && canHit(actor)) {
                    resolveBlock();
                } else if (extraDx != 0) {
                    velX -= extraDx;
                }
            }
        }
    }

    /**
     * Returns true for any actor.
     */
    public final boolean canHit(Actor actor) {
        return true;
    }

    /**
     * Chooses a dodge (action 10). distance comes from getDistance in the facing direction, and
     * leftEdgeDistance from the gap between the left edges in the two bodyBox arrays. Within 15 of
     * distance the enemy is stopped in actions 1 and 2, and a hitTop enemy dodges with difficulty
     * 2. After that only hero actions 0 and 2 count. Example: distance 8 and leftEdgeDistance 20
     * pass the far test, since 8 is not over 10, so a dodge follows when the two face different
     * ways.
     */
    public final void updateTaskLines() {
        int distance = getDistance(facingSign());
        int leftEdgeDistance = Math.abs(BattleScene2.bodyBox[0] - bodyBox[0]);

        if ((GameCanvas.enemy.actionId == 2 || GameCanvas.enemy.actionId == 1) && distance < (10 + 5)) {
            GameCanvas.enemy.velX = 0;
        }

        if (hitTop && (distance <= 10 + 5 || GameCanvas.hero.hitTop || GameCanvas.hero.hitLeft)) {
            difficulty = 2;
            tryAction(10, true);
            return;
        }
        if (GameCanvas.hero.actionId != 2 && GameCanvas.hero.actionId != 0) {
            return;
        }
        // The dodge is skipped when the hero is far on both measures (distance over 10 and
        // leftEdgeDistance over 15) or when the two distances are equal.
        if (GameCanvas.enemy.attackLock || actionId == 3 || actionId == 10 || (distance > 5 * 2 && leftEdgeDistance > (10 + 5)) || distance == leftEdgeDistance) {
            return;
        }
        // The tutorial always uses difficulty 1; outside it, hitTop gives 2 and opposite facing
        // gives 1.
        if (GameMenu.tutorial) {
            difficulty = 1;
            tryAction(10, true);
            return;
        } else {
            if (hitTop) {
                difficulty = 2;
                tryAction(10, true);
                return;
            } else if (facingSign() != GameCanvas.hero.facingSign()) {
                difficulty = 1;
                tryAction(10, true);
                return;
            }
        }
    }

    public final void draw(Graphics g) {
        // The box is written into bodyBox every frame, before drawing, because updateTaskLines
        // reads bodyBox[0] as the last position.
        getBounds(1, bodyBox);
        super.draw(g);
        drawEffects(g);
        // Only while stats[0] is above 0 and screenState is not 19 does it read the bounds into a
        // new array and set the colour, using 16777215 when the enemy has weapons.
        if (stats[0] > 0) {
            if (GameCanvas.screenState == 19) {
                return;
            }
            getBounds(1, new short[4]);
            g.setColor(4299956);
            if (GameCanvas.enemy.weapons != null) {
                g.setColor(16777215);
            }

        }
    }
}
