/*
 * Runs the player-controlled fighter in a best-of-three round battle, and also holds that
 * fighter's equipment and bag inventory and turns touch input into key presses. Each frame,
 * updateAi runs the base update, then tickPending and updateBattle, then applyMotion. updateBattle
 * handles menu keys, danger, combo and energy counters, and round-end checks, then dispatches on
 * actionId to a per-state handler. Those handlers poll KeyInput and choose poses from
 * SpriteLayout.indexTables. Round, combo and reward state lives in static fields shared with
 * GameCanvas and GameMenu. Equipping adds an item's bonus array into stats and unequipping
 * subtracts it, so the two calls must stay paired.
 */
package unnamed;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class BattleScene2 extends Actor
{	
	public GameCanvas main;
	/**
	 * Copied from stats[5], stats[8], stats[7], stats[9], stats[10] and stats[11] by
	 * prepareBattle. level+1 is the energy threshold for defending, and attackBonus is the modulus
	 * that paces energy regeneration in updateBattle.
	 */
	public static int level,attackBonus,speed,critRate,dodgeRate,hitRate;
	public static boolean enabled=true; 
	/**
	 * In tutorial mode, the first updateBattle call grants comboLevel 3 and then clears this flag.
	 */
	public static boolean firstTurn=true;
	/**
	 * Index into GameCanvas.winFlags/loseFlags for the current round. checkBattleEnd advances it
	 * once per round and resets it to 0 when the match ends either way.
	 */
	public static int battleIndex;
	public static boolean finished;
	public static boolean readyFlag; 
	/**
	 * Set at most once per match, when roundsWon is 1 in extra mode. While it is true, draw shows
	 * the reward text. It is cleared only when the player wins the match.
	 */
	private static boolean rewardGiven;
	public static boolean inDanger;
	/**
	 * pendingAttack is queued by key 0x4000 during action 16. waitingInput is set true by
	 * tryAttack when not stunned and false when stunned, and handleCounterAttack reads it when the
	 * animation finishes.
	 */
	private static boolean pendingAttack;
	private static boolean waitingInput;
	/**
	 * 0 for key 1, 1 for the forward mask, -1 for the backward mask. updateMenu uses it to choose
	 * pose [6][1], [6][3] or [6][5] after the charge-start pose.
	 */
	private static byte moveDir;
	private static Animation effectSprite;
	/**
	 * 0 means no follow-up, 1 is set by key 256 and 2 by key 512. updateResult chains pose [11][0]
	 * or [11][1] respectively, then resets this to 0.
	 */
	public static byte actionType;
	public static boolean skillUnlocked;
	public static boolean defending;
	private int cmdCode;
	public int peakY;
	public static int roundCount;
	public static byte fallTiles=7;
	/**
	 * Updates left to enter the next combo key. startCombo and executeCombo set it to 12, and
	 * updateCombo sets it to -1 once a key matches.
	 */
	public int comboWindow;
	/**
	 * One row of four key masks. keyCodes is the matching row of four pose ids, so powerCount is 1
	 * and only slot 0 can ever match.
	 */
	public static final int[][] powerTable={{0x4000,0x4000,0x4000,0x4000}};
	public static final int[][] keyCodes = {{15,16,17,55}};
	public static final int powerCount=powerTable.length;
	/**
	 * Bit i set means row i of powerTable is still live. -1 arms every row.
	 */
	public static int pendingMask;
	public static byte comboIndex;
	/**
	 * Row matched by updateCombo and consumed by executeCombo; -1 means no match is pending.
	 */
	public static int activeSlot;
	/**
	 * While true, updateCombo stops polling once comboWindow reaches 0 or below.
	 */
	public static boolean autoFire=true; 
	public static boolean needRefresh;
	
	/**
	 * Refreshed from getBounds(1, ...) on every draw. updateDanger reads its x span on the
	 * following update.
	 */
	public static short[] bodyBox=new short[4];
	public Animation bubbleSprite;
    public boolean showBubble ;
	
	/**
	 * Static, so it survives across battles. addCoins mirrors it into stats[14] only while it
	 * fits.
	 */
	public static long coins;
	/**
	 * Both tables are keyed by the decimal string of an item id. Equipment entries are one item
	 * per id, while bag entries carry a stack count in props[2].
	 */
	public Hashtable equipItems= new Hashtable();  
	public Hashtable bagItems= new Hashtable(); //背包物品  
	/**
	 * Next id handed out by addItem, taken modulo 32767.
	 */
	public static int itemSerial;  

	private static Animation[] slotSprites=new Animation[2];
	
	public int reserved;
	public static boolean dead; // never set: screen 23 stays unreached
	public static boolean trialShown; // trial-end screen already passed once
	
	/**
	 * The colour is seeded here so the first draw toggles it.
	 */
	public BattleScene2()
	{
		color=0xffa800;
		main=CMIDlet.canvas;
	}
	
	/**
	 * After the base reset, sets bits 0x1000001 in moveFlags, returns to idle action 0 and
	 * rebuilds the slot sprites. It drops the effect and bubble animations so drawTutorial and
	 * drawBubble recreate them on demand.
	 */
	public final void reset()
	{
		super.reset();
		moveFlags|=0x1000001;
		jumpStep();
		handleInput(0,-1,true);
		initSprites();
		effectAnim=null;
		bubbleSprite=null;
	}
     
	public final void prepareBattle()
	{
		// hero.slot is filled only for the duration of this method and is set back to 0 at the
		// end.
		if(GameCanvas.hero.slot==0)
   		{
    		GameCanvas.hero.slot=GameCanvas.describeRewardCode((byte)GameCanvas.selectedA);
    		System.out.println("主角对应的数据id "+slot);		
   		}
   		equipItems.clear();
		bagItems.clear();
		weapons=new Item[2];
		for(int i=0;i<stats.length;i++)
		{
			stats[i]=0;
		}
		// Equipment stat slots 20–24 and 27 start at -1, which equipItem treats as empty, so no
		// stale bonus is subtracted on the first equip.
		stats[21]=-1;
		stats[22]=-1;
		stats[23]=-1;
		stats[20]=-1;
		stats[24]=-1;
		stats[27]=-1;
		stats[31]=1;
		stats[33]=1;
		stats[34]=0;
		// stats[37] is a row index into DataTable.itemTable. Columns 3 and 5 of that row provide
		// the two starting weapons below.
		stats[37]=readProp(0x401b);
		levelUp(10);
		statsChanged=false;
		messages.removeAllElements();
		
		// The statics are copied after levelUp(10), so they reflect level-10 values.
		level=stats[5];
		attackBonus=stats[8];
		speed=stats[7];
		critRate=stats[9];
		dodgeRate=stats[10];
		hitRate=stats[11];
		
		Item item=Item.create((short)2,DataTable.itemTable[stats[37]][3]);
		weapons[0]=item;
		item=Item.create((short)2,DataTable.itemTable[stats[37]][5]);
		weapons[1]=item;
		GameCanvas.hero.slot=0;
	}
    
	/**
	 * Rebuilds the animation at the pixel position (posX>>8, posY>>8). When the index changes, it
	 * swaps the equipped item id in stats[20] and the weapons array with the pair parked in
	 * SaveManager, so two loadouts trade places.
	 */
	public final void switchStage(int index,boolean flag)
	{
		if(index==0)
		{
			animId=0;
		}
		animation=new Animation(GameData.animations[animId],posX>>8,posY>>8);
		hitBox=animation.data.currentBounds();
		if(flag)
		{
			if(index!=0)
				setPose(SpriteLayout.indexTables[12][0]);	
		}
		else
		{
			handleInput(0,-1,true);
		}
		Item[] oldWeapons=null;
		// The old item's bonuses are removed before the parked item's bonuses are added, so stats
		// never hold both items at once.
		if(stats[37]!=index)
		{
			stats[37]=(short)index;
			short oldEquipId=stats[20];
			unequip((Item)equipItems.get(oldEquipId+""));
			equip((Item)equipItems.get(SaveManager.slotCount+""));
			stats[20]=SaveManager.slotCount;
			SaveManager.slotCount=oldEquipId;
			oldWeapons=weapons;
			weapons=SaveManager.slots;
			SaveManager.slots=oldWeapons;
		}
		// equipItem first unequips whatever id its slot stat already holds, so re-equipping the
		// item in stats[20] here does not stack its bonuses.
		equip((Item)equipItems.get(stats[20]+""));
	}
    
	public final boolean setAction(int action)
	{
		// Actions 0, 1 and 2 with no target set moveFlags bit 0; every other case clears it.
		// backupFlags is reset to 0x60c on every call.
		super.setAction(action);
		if((action==0||action==1||action==2)&& target==null)
			moveFlags|=1;
		else
			moveFlags&=~1;
		backupFlags=0x60c;
		return true;
	}
     
	/**
	 * Always sets the action. Only when flag is true does it apply the direction flag (skipped for
	 * -1) and pick the action's opening pose. Actions without a case, such as 2, 11 and 16, keep
	 * whatever pose the caller set before or after this call.
	 */
	public final boolean handleInput(int action,int dir,boolean flag)
	{
		setAction(action);
		if(flag)
		{
			if(dir!=-1) animation.setFlag(dir);
			switch(action)
			{
			case 0:
				setPose(SpriteLayout.indexTables[0][0]);
				break;
			case 4:  
				setPose(SpriteLayout.indexTables[4][2]); 
				break;
			case 6:
				setPose(SpriteLayout.indexTables[6][0]);
				break;
			case 7:
		        	System.out.println("防御状态");	
				setPose(SpriteLayout.indexTables[7][0]);
				break;
			case 9:
				// posY is fixed point with 8 fractional bits, so fallTiles*16<<8 compares against
				// 7*16 = 112 whole pixels.
				if(posY-peakY>fallTiles*16<<8)
					setPose(SpriteLayout.indexTables[9][1]);
				else
					setPose(SpriteLayout.indexTables[9][0]);
				break;
			case 10:
				setPose(SpriteLayout.indexTables[10][0]);
				break;
			case 12:
				setPose(SpriteLayout.indexTables[12][0]);
				break;
			default:
				break;
			}
		}
		return true;
	}
	
	/**
	 * Reports exactly what the base class decides.
	 */
	public final boolean tryTakeHit(int attackerStatus)
	{
		if(super.tryTakeHit(attackerStatus))
		{ 
			return true;
		}
		return false;
	}
	
	/**
	 * Per-frame battle logic, with a fixed order. Menu keys come first, and only while alive and
	 * not transitioning. Then the method returns if no enemy exists. Next come danger and facing,
	 * the combo counter and energy, and the countdown gate. Command and combo polling follow, then
	 * the victory and round-end checks, and finally dispatch on actionId.
	 */
	private void updateBattle()
	{
		if(GameMenu.tutorial && firstTurn)
		{
			comboLevel=3;
			firstTurn=false;
		}
		if(!GameCanvas.transitioning)
		{
			// Key 4096 opens menu state 7 only when GameController.unlocked[0] is true; otherwise
			// it shows a message and skips the rest of the frame. Key 8192 opens menu state 2.
			if(KeyInput.isHeld(4096)&&stats[0]>0)
			{
				if(GameController.unlocked[0]==false)
				{
					GameMenu.messageText="尚未开启";
					GameMenu.showMessage=true;
					return;
				}
				GameCanvas.setScreen(20);
				GameMenu.showSplash=true;
				GameMenu.setState(7); 
			}
			else
			if(KeyInput.isHeld(8192)&&stats[0]>0)
			{
				GameCanvas.setScreen(20);
				GameMenu.setState(2); 
				return;
			}
		}
		if(GameCanvas.enemy == null && GameCanvas.hero != null) 
		{
			return;
		}
		updateDanger();
		if((actionId == 0 ||actionId == 0 ||actionId == 1 ||actionId == 2) && actionId!=6 && actionId!=9 && GameCanvas.enemy != null)
		{
			// The actor turns toward the enemy only in actions 0, 1 and 2, so attacks and airborne
			// poses keep their facing.
			turnToward(GameCanvas.enemy);
		}
		if(actionId!= 12&&!UiPanel.lockControls)
		{
			scoreBonus++;
		}
		// Each hit on the enemy adds 50 (Actor.takeDamage), so scoreBonus/50 is the combo count
		// that drawRound shows; 49 updates without a hit wrap it back to 0.
		if((scoreBonus%50)==(50-1))
		{
			scoreBonus=0;
		}
		// Energy gains 1 whenever scoreBonus is a multiple of attackBonus, capped at 100. For
		// example, with attackBonus 5, scoreBonus values 5, 10, 15 and so on each add one point. A
		// zero attackBonus disables regeneration.
		if(attackBonus!=0&&(scoreBonus%attackBonus)==0 && energy<100)
		{
			energy++;
		}
		// Defending holds only while hero energy is at least level+1 and the backward key is still
		// the last key.
		if(!(GameCanvas.hero.energy >= level+1) || KeyInput.lastKey != directionBit(false))
		{
			defending=false;
		}
		// Until the countdown finishes, the method returns here, so no action handler runs.
		if(GameCanvas.countdownDone)
		{
			if(!GameMenu.tutorial)
			{
				updateStart();
			}  
		}
		else{
			return;
		}	
		if(isAnimReady())
		{
			 handleCommand(getFrameType());
		}
		updateCombo();
		// Once the victory animation hits flag 4, the actor plays action 12. The one-coin reward
		// is granted and saved only on the frame where roundsWon is 1, rewardGiven is false and
		// extra mode is on.
		if(invincible)
		{
			cooldown=2000;
			System.out.println("玩家获胜");
			if(animation.hasFlag(4))
			{
				if(stunned)
				{
					tryWait();
				}
				GameCanvas.inputLocked=false;
				System.out.println(GameCanvas.enemy.actionId);
				GameCanvas.enemy.cooldown=0;
				animation.setFlag(8);
				if(actionId!=12&(!stunned))
				{
					Actor.victoryAnim.setAction(GameCanvas.effectAction);
					handleInput(12,-1,true);
					invincible=false;
					if(roundsWon==1&&!rewardGiven&&GameMenu.extraMode)
					{
						rewardGiven=true;
						coins+=1;
					    GameController.writeSave();
					}
				}
			}
		}	 
		// After waitForConfirm marks the battle ended, every frame goes to checkBattleEnd instead
		// of the state handlers.
		if(GameCanvas.battleEnded){ 
			checkBattleEnd(); 
			return;
		}
		// Actions 3 and 11 use a fixed baseSpeed of 55; all other actions follow frameIndex.
		if(actionId != 3 && actionId != 11)
		{
			baseSpeed=frameIndex;
		}
		else
		{
			baseSpeed=55; 
		}
		
		switch(actionId)
		{
		case 0:
			updateNormal();
			return;
		case 1: 
			return;
		case 2:
			updateWaiting();
			return;
		case 3:
			updateLeave();
			return;
		case 4:
			handleHold();
			return;
		case 5:
			updateSelect();
			return;
		case 6:
			updateMenu();
			return;
		case 7:
			handleRetreat();
			return;
		case 9:
			updateConfirmTarget();
			return;
		case 10:
			cooldown=2;
			updateExit();
			return;
        case 11:
        	cooldown=2;
        	updateResult();
        	return;
        case 12:
        	waitForConfirm();
        	break;
		case 16:
			handleCounterAttack();
			return;
		default:
			break;
		}
	}
    
	/**
	 * Does nothing until the left key is held. In the tutorial it only clears cooldowns. Otherwise
	 * it resets gauges and the countdown, scores the round by comparing stats[0] with the enemy's,
	 * and then either ends the match or loads the next round.
	 */
	private void checkBattleEnd()
	{
		if(KeyInput.isHeld(GameCanvas.leftkey))  
		{
			cooldown=0;
			GameCanvas.enemy.cooldown=0;
			if(GameMenu.tutorial) 
				return;

			GameMenu.skillBought=new boolean[3];
			readyFlag=false;
			finished=false;
			GameCanvas.countdownStarted=false;
			GameCanvas.countdownDone=false;
			GameCanvas.enemy.comboGauge=0;
			comboGauge=0;  
			GameCanvas.enemy.comboLevel=0;
			comboLevel=0;
			GameCanvas.enemy.energy=100;
			energy=100;
			// A tie in stats[0] counts as an enemy round win.
			if(stats[0]>GameCanvas.enemy.stats[0])
			{
				GameCanvas.winFlags[battleIndex]=1;
				GameCanvas.loseFlags[battleIndex]=-1;
				roundsWon++;           
			}
			else
			{
				GameCanvas.winFlags[battleIndex]=-1;
				GameCanvas.loseFlags[battleIndex]=1; 
				GameCanvas.enemy.roundsWon++;
				System.out.println("敌人胜利次数"+GameCanvas.enemy.roundsWon);
			}
			battleIndex++;
			// The win check comes first. For example, W then W ends at roundsWon 2 after two
			// rounds. W, L, W also reaches 2 on the third round.
			if(roundsWon >= 2)
			{ 
				rewardGiven=false;
				battleIndex=0;
				roundsWon=0;
				GameCanvas.enemy.roundsWon=0;
				GameCanvas.battleEnded=false;
				GameCanvas.winFlags=new int[]{0,0,0};
				GameCanvas.loseFlags=new int[]{0,0,0};
				// In sub-game mode, winning advances enemyType and chapterIndex, loads level 5 and
				// writes the progress records. Otherwise it returns to menu state 1.
				if(GameMenu.isSubGame)
				{
					GameMenu.isSubGame=true;
					GameMenu.tutorial=false;
					GameMenu.enemyType++;
					GameMenu.chapterIndex++;
					GameMenu.transitioning=false;
					GameCanvas.changeLevel(5);
					SaveManager.saveRecord("CL_GAME_TL",1);
					SaveManager.saveRecord("CL_GAME_RL",1); 
					if(!GameMenu.connected)
					{
						SaveManager.saveRecord("CONN",1);
					}
					return;    
				}
				GameCanvas.setScreen(20);
				GameMenu.setState(1);
				KeyInput.clear();
				return;
		    }
			else if(battleIndex==2&&roundsWon==0||battleIndex==3&&roundsWon==1)
			{
				battleIndex=0;
				roundsWon=0;
				GameCanvas.enemy.roundsWon=0;
				GameCanvas.battleEnded=false;
				GameCanvas.loseFlags=new int[]{0,0,0};
				GameCanvas.winFlags=new int[]{0,0,0};
				if(GameMenu.isSubGame)  
				{
					GameCanvas.releaseResources(true);
					GameCanvas.setScreen(2);
				}
				else
				{
					GameMenu.setState(1);
					GameCanvas.setScreen(20);
				}
				KeyInput.clear();
				return;
			}
			else{
				// In every other case the next round starts. The chapter level is reloaded and
				// stats[0] is refilled from stats[1].
				GameMenu.transitioning=true;
				GameCanvas.scrollOffset=0;
				GameCanvas.changeLevel(GameMenu.chapterIndex); 
				GameCanvas.battleEnded=false;
				invincible=false;
				GameCanvas.enemy.invincible=false;
				Effects.visible=false;
				stats[0]=stats[1];   
			}
		}
	}
	
	/**
	 * Runs during victory action 12. When its animation ends, it sets battleEnded so that the next
	 * updateBattle enters checkBattleEnd, and it returns to idle.
	 */
	private void waitForConfirm()
	{
		if(animation.hasFlag(4))
		{
			UiPanel.hideHud=false;
			GameCanvas.battleEnded=true;
			Effects.visible=false;
			handleInput(0,-1,true);
			animation.clearFlag(8);
			invincible=false;
		}
	}  

	private void updateDanger()
	{
		// Danger is flagged when the distance is within 10 pixels of the room left on a 240-wide
		// view after the x span in bodyBox[0]..bodyBox[2] is subtracted.
		if(getDistance(0)>(240-Math.abs(bodyBox[0]-bodyBox[2]))-10)
		{	
			inDanger=true;
			// While in danger, the camera's action overrides the current action every update.
			setAction(CameraController.cameraAction);
		}
		else
		{
			inDanger=false;
		}
	}
	
	/**
	 * Action 16, entered from tryAttack. Key 0x4000 queues an attack that switches to action 3
	 * with pose [3][5] on the same frame in both branches. When the animation ends, a stunned
	 * actor that was not waiting for input goes to pose [6][7]; any other actor returns to idle.
	 */
	private void handleCounterAttack()
	{
		if(KeyInput.isHeld(0x4000))
		{
			pendingAttack=true;
		}
		if(pendingAttack)
		{
			if(stunned) 
			{
				pendingAttack=false;
				setAction(3);
				setPose(SpriteLayout.indexTables[3][5]);
			}
			else
			{
				pendingAttack=false;
				stunned=false;
				setAction(3);
				setPose(SpriteLayout.indexTables[3][5]);
			}
		}
		if(animation.hasFlag(4))
		{
			pendingAttack=false;
			if(stunned&&!waitingInput)    	
			{
				setAction(6);
				setPose(SpriteLayout.indexTables[6][7]);
				return;
			}
			waitingInput=false;
			stunned=false;
			handleInput(0,-1,true);  
		} 
	}
	
	/**
	 * Action 7 lasts only while all three conditions hold: energy of at least level+1, the
	 * backward key as the last key, and rageActive. Losing any of them ends the defence.
	 */
	private void handleRetreat()
	{
		if(GameCanvas.hero.energy < level + 1 || KeyInput.lastKey != directionBit(false)|| !(GameCanvas.hero.rageActive))
		{
			defending=false;
			handleInput(0,-1,true);
		}
	}
	 
	/**
	 * When stunned, holding a direction is enough, except in poses [6][7] and [6][2]. When not
	 * stunned, a fresh press is required. Either way it enters action 16 with cooldown 4.
	 */
	private boolean tryAttack()
	{
		if(stunned)
		{
			waitingInput=false;
			if(KeyInput.isHeld(directionBit(true))&&poseId != SpriteLayout.indexTables[6][7] && poseId != SpriteLayout.indexTables[6][2])
			{  
				cooldown=4;
				setPose(SpriteLayout.indexTables[2][5]);
				handleInput(16,-1,true);
				return true;
			}    
			if(KeyInput.isHeld(directionBit(false))&&poseId != SpriteLayout.indexTables[6][7] && poseId != SpriteLayout.indexTables[6][2])
			{
				cooldown=4;
				setPose(SpriteLayout.indexTables[2][4]);
				handleInput(16,-1,true);
				return true;
			}   
		}
		else
		{
			waitingInput=true;
			if(KeyInput.justPressed(directionBit(true)))  
			{
				cooldown=4;
				handleInput(16,-1,true);
				setPose(SpriteLayout.indexTables[2][3]);
				return true;
			} 
			if(KeyInput.justPressed(directionBit(false)))
			{
				cooldown=4;
				handleInput(16,-1,true);
				setPose(SpriteLayout.indexTables[2][4]);
				return true;
			}    
		}
		return false;
	}
	 
	/**
	 * Action 4 leaves only through other code. This handler only sets animation flag 8 once flag 4
	 * appears.
	 */
	private void handleHold()
	{
		if(animation.hasFlag(4))
		{
			animation.setFlag(8);
		}
	}
	
	/**
	 * Used only by updateConfirmTarget. A forward release or hold enters action 2 with pose
	 * [2][2].
	 */
	private boolean tryDodge()
	{
		if(KeyInput.justReleased(directionBit(true))||KeyInput.isHeld(directionBit(true)))
		{
			handleInput(2,-1,true);
			setPose(SpriteLayout.indexTables[2][2]);
			return true;
		}
		return false;
	}
	
	/**
	 * The pose is set before handleInput(2, ...); this works because action 2 has no case there,
	 * so the pose survives. Forward gives [2][0] and backward gives [2][2].
	 */
	private boolean tryGuard()
	{
		if(KeyInput.justReleased(directionBit(true))||KeyInput.isHeld(directionBit(true)))
		{
			setPose(SpriteLayout.indexTables[2][0]); 
			handleInput(2,-1,true);
			return true;
		}  
		if(KeyInput.justReleased(directionBit(false))||KeyInput.isHeld(directionBit(false)))
		{
			setPose(SpriteLayout.indexTables[2][2]); 
			handleInput(2,-1,true);
			return true;
		} 
		return false;
	}
	
	/**
	 * Key 1 takes priority over either direction mask, and only the first matching key sets
	 * moveDir.
	 */
	private void tryMove()
	{
		if(KeyInput.isHeld(1))
		{
			moveDir=0;
			handleInput(6,-1,true);
			return;
		}
		if(KeyInput.isHeld(directionMask(true)))
		{
			moveDir=1;
			handleInput(6,-1,true);
			return;
		} 
		if(KeyInput.isHeld(directionMask(false))) 
		{
			moveDir=-1; 
			handleInput(6,-1,true);
			return;
		}
	}
	
	/**
	 * Whenever hitCorner is false this takes over, setting action 6 with pose [6][2]. Callers such
	 * as updateNormal therefore reach their input checks only while hitCorner is true.
	 */
	private boolean tryWait()
	{
		if(!hitCorner)
		{
			setAction(6);
			setPose(SpriteLayout.indexTables[6][2]);
			return true;
		}
		return false;
	}

	/**
	 * Follows the actor's pixel position and advances one frame per draw. It is released and
	 * cleared once it reports flag 4.
	 */
	private void drawEffect(Graphics g)
	{
		if(effectSprite!=null)
		{
			effectSprite.setPosition(posX>>8,posY>>8);
			effectSprite.playSpeed=1;		
			effectSprite.draw(g,null); 
			effectSprite.update();
			if(effectSprite.hasFlag(4))
			{
				effectSprite.release();
				effectSprite=null;  
			}
		}
	}
	
	/**
	 * Returns false, so updateAi's early return never triggers.
	 */
	private boolean checkSkip()
	{
		return false;
	}
	
	/**
	 * Checks keys in priority order. Key 512 needs skillUnlocked (except in the tutorial) and one
	 * combo level. Key 256 needs only a combo level. Keys 0x400 and 0x800 are free. Keys 2 and
	 * 0x10 are gauge specials. Because of the else-if chain, holding 512 or 256 with no combo
	 * level left returns false without trying the other keys.
	 */
	private boolean tryUseSkill()
	{
		if(KeyInput.isHeld(512))
		{
			if(!skillUnlocked&&!GameMenu.tutorial)
			{
				addMessage(0,"技能未开启",(byte)1);
				return false;
			}

			if(comboLevel>0)
			{
				comboLevel--;
				// flag false makes handleInput skip its pose choice, so pose 62 set just after is
				// the one shown.
				handleInput(11,-1,false);
				showBubble=true;
				setPose(62);
				cooldown=50;
				actionType=2;
				return true;
			}  
		}
		else if(KeyInput.isHeld(256))
		{
			if(comboLevel>0)
			{
				comboLevel--;
				handleInput(11,-1,false);
				showBubble=true;
				actionType=1;
				setPose(62);
				return true;
			}    
		}
		else
		{
			if(KeyInput.isHeld(0x400))
			{
				handleInput(11,-1,false);
				showBubble=true;
				setPose(SpriteLayout.indexTables[11][2]);
				return true;
			}
			else if(KeyInput.isHeld(0x800))
			{
				handleInput(11,-1,false);
				showBubble=true;
				setPose(SpriteLayout.indexTables[11][3]);
				return true;
			}
			else if(KeyInput.isHeld(2))
			{
				// Even with too little gauge this returns true, so updateNormal stops polling
				// other inputs that frame. pendingRecovery, counted down once per draw, limits the
				// message to once every 40 draws.
				if(GameMenu.tutorial)
				{
					setAction(3);
					setPose(SpriteLayout.indexTables[3][3]);		
				}
				else if(comboGauge>=41)
				{
					setAction(3);
					setPose(SpriteLayout.indexTables[3][3]);
					// The special needs at least 41 gauge and costs 40, so at least 1 point always
					// remains; tutorial skips the cost.
					comboGauge-=40;
				}	
				else if(pendingRecovery==0)
				{
					pendingRecovery=40;
					addMessage(0,Strings.notEnoughText,(byte)1);
				}
				return true;
			}
			else if(KeyInput.isHeld(0x10)) 
			{
				if(GameMenu.tutorial)
				{
					setAction(3);
					setPose(SpriteLayout.indexTables[3][4]);
				}
				else if(comboGauge>=41)
				{
					setAction(3);
					setPose(SpriteLayout.indexTables[3][4]);
					comboGauge-=40;
				}
				else if(pendingRecovery==0)
				{
					pendingRecovery=40;
					addMessage(0,Strings.notEnoughText,(byte)1);
				}
				return true;
			}
		}
		return false;
	} 
	 
	/**
	 * Each check that returns true ends the frame, so the order sets priority: wait, skill,
	 * counter, attack, stun, defend. Guard and movement are polled only from the idle pose [0][0].
	 */
	private void updateNormal()
	{
		int pose=SpriteLayout.indexTables[0][0];
		if(tryWait())
		{
			return;
		}
		if(tryUseSkill())
		{
			return;
		}
		if(tryCounter())
		{
			return;
		}
		if(tryAttack())
		{
			return;
		}
		if(checkStun())
		{
			return;
		}
		if(tryDefend())
		{
			return;
		}
		if(poseId==pose)
		{
			tryGuard();
			tryMove();
		}
	}
	
	/**
	 * Action 2. idleTimer counts updates. From the stand pose, a value of 8 or less drops straight
	 * back to idle, while 9 or more resets the timer and shows pose [2][1]. For example, idleTimer
	 * 9 becomes 0 and pose [2][1] plays.
	 */
	private void updateWaiting()
	{
		int MAX_IDLE_FRAMES=8;
		idleTimer++;
		int pose_stand=SpriteLayout.indexTables[2][0];
		int pose_wait=SpriteLayout.indexTables[2][1];
		int pose_waiting=SpriteLayout.indexTables[2][2];
		if(tryWait())
		{
			return;
		}
		if(tryUseSkill())
		{
			return;
		}
		if(tryCounter())
		{
			return;
		}
		if(tryDefend())
		{
			return;
		}
		if(checkStun())
		{
			return;
		}
		if(poseId==pose_stand)
		{
			if(KeyInput.justReleased(directionBit(true)))  
				tryMove();
			else
			{
				if(idleTimer>MAX_IDLE_FRAMES)
				{
					idleTimer=0;
					setPose(pose_wait);	
				}
				else
				{
					handleInput(0,-1,true);
				}
			} 
		}
		else if(poseId==pose_wait)
		{
			// tryGuard sets action 2, but handleInput(0) immediately overrides it. Any guard input
			// therefore just ends the wait pose.
			if(tryGuard())
			{	
				handleInput(0,-1,true);
				return;
			}
			if(animation.hasFlag(4))
			{
				handleInput(0,-1,true);
				return;
			}
		}
		else if(poseId==pose_waiting)
		{
			
			if(KeyInput.justReleased(directionBit(true)))
			{	
				if(idleTimer>MAX_IDLE_FRAMES)
				{
					idleTimer=0;
					setPose(pose_wait);
				}
				else
				{
					handleInput(0,-1,true);
				}
			}
			else if(KeyInput.justReleased(directionBit(false))) 
			{
				tryMove();
			}
			else
			{
				if(idleTimer>MAX_IDLE_FRAMES)
				{
					idleTimer=0;
					setPose(pose_wait);	
				}
				else
				{
					handleInput(0,-1,true);
				}
			}
		}
	}
	
	/**
	 * Entry needs energy strictly above level+1, while handleRetreat keeps the defence at exactly
	 * level+1. For example, with level 3, entering needs 5 energy, but holding survives at 4.
	 */
	private boolean tryDefend()
	{
		if(!(GameCanvas.hero.rageActive))
		{
			return false;
		}
		if(GameCanvas.hero.energy > level + 1)
		{
			if(KeyInput.justReleased(directionBit(false))||KeyInput.isHeld(directionBit(false)))
			{
				System.out.println("进入防御");
				defending=true;
				handleInput(7,-1,true);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only works from behind the enemy. startCombo(1) arms row 0, and updateCombo then finds
	 * powerTable[0][0], which is the same 0x4000 key. So activeSlot becomes 0 at once and
	 * executeCombo shows pose keyCodes[0][0], which is 15, and moves comboIndex to 1.
	 */
	private boolean tryCounter()
	{
		if(!isBehind(GameCanvas.enemy))
		{
			return false;
		}
		if(KeyInput.isHeld(0x4000)) 
		{
			setAction(3);
			startCombo(1);
			updateCombo();
			executeCombo();
			return true;
		}
		return false;
	}

	/**
	 * Action 3. When the animation ends, it tries the next combo step that updateCombo recorded
	 * during the window. If none was recorded, it leaves to pose [6][7] when stunned or to idle
	 * otherwise. performAttack runs on every update of this action.
	 */
	private void updateLeave()
	{
		if(animation.hasFlag(4))
		{
			if(!executeCombo())
			{
				if(stunned)
				{
					setAction(6);
					setPose(SpriteLayout.indexTables[6][7]); 
				}
				else
				{
					handleInput(0,-1,true);
				}
			}
			removeFlags(0x40010000);
		}
		performAttack(GameCanvas.enemy);
	}
	
	/**
	 * Action 11, started by tryUseSkill. Damage is applied every update. When the animation ends,
	 * a nonzero actionType chains one follow-up pose and then clears itself, so the next end
	 * returns to idle.
	 */
	private void updateResult()
	{
		if(tryWait())
		{
			return;
		}
		performAttack(GameCanvas.enemy);
		if(animation.hasFlag(4))
		{
			cooldown=0;
			if(actionType==0)
			{
				handleInput(0,-1,true);
				cooldown=0;
				return;
			}
			if(actionType==1)
			{
				actionType=0;
				setPose(SpriteLayout.indexTables[11][0]);
			}
			if(actionType==2)
			{
				actionType=0;
				setPose(SpriteLayout.indexTables[11][1]);
			}
		}
	}
	
	private void updateSelect()
	{
		if(isAnimReady())
		{
			// command pose derived from the current frame's category and type
			cmdCode=getFrameWidth()*10+getFrameType();
			// stats[0] acts as a knockdown stage marker here: 0 or less becomes 1, and downPose
			// later moves it to 2.
			if(stats[0]<=0)
			{
				GameCanvas.inputLocked=true;
				UiPanel.hideHud=true;
				stats[0]=1;
				Effects.visible=true;
			}
		}
		// While stunned, updateSkill handles the airborne motion, and it returns true only when a
		// landing ends the fall.
		if(updateSkill())
		{
			return;
		}
		if(animation.hasFlag(4))
		{
			// Each grab pose leads to its matching lift pose. Each lift pose marks the actor
			// stunned and switches to its drop pose once velY is no longer negative.
			if(poseId==SpriteLayout.grabPose1)
			{
				setPose(SpriteLayout.liftPose1);
				return;
			}
			if(poseId==SpriteLayout.grabPose2)
			{
				setPose(SpriteLayout.liftPose2);
				return;
			}
			if(poseId==SpriteLayout.grabPose3)
			{
				setPose(SpriteLayout.liftPose3);
				return;
			}
			if(poseId==SpriteLayout.grabPose4)
			{
				setPose(SpriteLayout.liftPose4);
				return;
			}
			if(poseId==SpriteLayout.liftPose1)
			{
				if(poseId!=SpriteLayout.grabPose1)
					stunned=true;
				if(velY>=0&&poseId==SpriteLayout.liftPose1)
				{
					removeFlags(0x40400000);
					animation.clearFlag(8);
					setPose(SpriteLayout.dropPose1);
				}
				return;
			}
			if(poseId==SpriteLayout.liftPose2)
			{
				if(poseId!=SpriteLayout.grabPose2)
					stunned=true;
				if(velY>=0&&poseId==SpriteLayout.liftPose2)
				{
					removeFlags(0x40400000);
					animation.clearFlag(8);
					setPose(SpriteLayout.dropPose2);
				}
				return;
			}
			if(poseId==SpriteLayout.liftPose3)
			{
				if(poseId!=SpriteLayout.grabPose3)
					stunned=true;
				if(velY>=0&&poseId==SpriteLayout.liftPose3)
				{
					removeFlags(0x40400000);
					animation.clearFlag(8);
					setPose(SpriteLayout.dropPose3);
				}
				return;
			}
			if(poseId==SpriteLayout.liftPose4)
			{
				if(poseId!=SpriteLayout.grabPose4)
					stunned=true;
				if(velY>=0&&poseId==SpriteLayout.liftPose4)
				{
					removeFlags(0x40400000);
					animation.clearFlag(8);
					setPose(SpriteLayout.dropPose4);
				}
				return;
			}
			// Stage 1 with the actor not stunned hands over to updateStart, which completes the
			// knockdown.
			if((poseId==0||poseId==1||cmdCode==0||cmdCode==1)&&stats[0]==1&&!stunned)
			{
				updateStart();
				return;
			}
			if((poseId==1||poseId==32||poseId==0||cmdCode==0)&&!GameCanvas.battleEnded&&!GameCanvas.enemy.invincible&&stats[0]!=2)
			{
				handleInput(0,-1,true);
				animation.clearFlag(8);
				return;
			}
			// From the down pose, stage 1 or less becomes stage 2 and makes the enemy invincible.
			// Otherwise pose 32 replays unless the stage is already 2.
			if(poseId==SpriteLayout.downPose)
			{
				if(stats[0]<=1)
				{
					GameCanvas.enemy.invincible=true;
					stats[0]=2;
					animation.setFlag(8);
					UiPanel.endEffect();
					return;
				}
				if(stats[0]!=2)
				{
					setPose(32);
				}
				return;
			}
			// Any pose outside the grab, lift and drop families replays the command pose computed
			// from the frame.
			if(poseId!=SpriteLayout.grabPose1&&poseId!=SpriteLayout.grabPose2&&poseId!=SpriteLayout.grabPose3&&poseId!=SpriteLayout.grabPose4&&poseId!=SpriteLayout.liftPose1&&poseId!=SpriteLayout.liftPose2&&poseId!=SpriteLayout.liftPose3
					&&poseId!=SpriteLayout.liftPose4&&poseId!=SpriteLayout.dropPose1&&poseId!=SpriteLayout.dropPose2&&poseId!=SpriteLayout.dropPose3&&poseId!=SpriteLayout.dropPose4)
			{
				setPose(cmdCode);
				return;
			}
		}
	}
	
	/**
	 * Consumes flag 0x40100000 once. A living actor enters action 5 and gets pose [5][0] unless
	 * actionPending already chose one. The flag and actionPending are cleared whether or not the
	 * actor is dead.
	 */
	public final void tickPending()
	{
		if(!hasFlag(0x40100000))
		{
			return;
		}
		if(!isDead())
		{
			setAction(5);
			if(!actionPending)
			{
				setPose(SpriteLayout.indexTables[5][0]);	
			}
		}
		removeFlags(0x40100000);
		actionPending=false;
	}
	 
	/**
	 * While velY is positive, accelY steps up by 256 and holds once it equals 768, for example
	 * 256, 512, 768, 768. While velY is non-positive and idleTimer is below 4 ×
	 * Effects.speedFactor(), the three charge poses add half of accelY to velY.
	 */
	private void updateCharge()
	{
		if(velY>0)
		{
			accelY=(accelY==768)?768:accelY+256;
		}
		if(velY<=0&&idleTimer<(1<<2)*Effects.speedFactor())
		{
			if(poseId==SpriteLayout.indexTables[6][1])
			{
				velY+=accelY>>1;
			}
			else if(poseId==SpriteLayout.indexTables[6][3])
			{
				velY+=accelY>>1;	
			}
			else if(poseId==SpriteLayout.indexTables[6][5])
			{
				velY+=accelY>>1;
			}
		}	
	}
	 
	/**
	 * Used while stunned outside action 5. Each path first clears flags 0x40400000. Key 0x4000
	 * switches to hurtPoseA and key 2 to hurtPoseB. The tutorial lets key 2 act from the landing
	 * poses and the rebound pose, which the normal rules exclude.
	 */
	private boolean tryCancel()
	{
		if(poseId!=SpriteLayout.hurtPoseA&&poseId!=SpriteLayout.hurtPoseB&&poseId!=SpriteLayout.hurtPoseC&&poseId!=SpriteLayout.landLowPose&&poseId!=SpriteLayout.landMidPose&&poseId!=SpriteLayout.landHighPose&&poseId!=SpriteLayout.chargeStartPose&&KeyInput.isHeld(0x4000))
		{
			removeFlags(0x40400000);
			setPose(SpriteLayout.hurtPoseA);
			return true;
		}
		if(GameMenu.tutorial)
		{
			if(poseId!=SpriteLayout.hurtPoseA&&poseId!=SpriteLayout.hurtPoseB&&poseId!=SpriteLayout.hurtPoseC)
				if(KeyInput.isHeld(2))
				{
					removeFlags(0x40400000);
					setPose(SpriteLayout.hurtPoseB);
					return true;
				}
		}
		else
		{
			if(poseId!=SpriteLayout.hurtPoseA&&poseId!=SpriteLayout.hurtPoseB&&poseId!=SpriteLayout.hurtPoseC&&poseId!=SpriteLayout.landLowPose&&poseId!=SpriteLayout.landMidPose&&poseId!=SpriteLayout.landHighPose&&poseId!=SpriteLayout.reboundPose)
				if(KeyInput.isHeld(2))
				{
					removeFlags(0x40400000);
					setPose(SpriteLayout.hurtPoseB);
					return true;
				}
		}
		return false;
	}
	
	/**
	 * Action 6. Airborne handling and attacks take priority. The charge-start pose then branches
	 * by moveDir, and rise poses land once velY is non-negative.
	 */
	private void updateMenu()
	{
		if(updateSkill())
		{
			return;
		}
		if(tryAttack())
		{
			return;
		}
		if(poseId==SpriteLayout.chargeStartPose&&animation.hasFlag(4)) 
		{
			if(moveDir==-1)
			{
				setPose(SpriteLayout.indexTables[6][5]);
			}
			if(moveDir==0)
			{
				setPose(SpriteLayout.indexTables[6][1]);
			}
			if(moveDir==1)
			{
				setPose(SpriteLayout.indexTables[6][3]);
			}
		}
		if(poseId==SpriteLayout.riseLowPose)
		{
			// A rise pose sets stunned when it differs from indexTables[6][0].
			if(poseId!=SpriteLayout.indexTables[6][0])
				stunned=true;
			// In the tutorial, the first rise locks controls and increments roundCount, so this
			// happens only once. The descent also freezes the HUD.
			if(GameMenu.tutorial&&roundCount==0)  
			{
				roundCount++;
				UiPanel.lockControls=true;
			}
			if(velY>=0)
			{     
				if(GameMenu.tutorial)
				{
					UiPanel.freezeHud=true;
					UiPanel.lockControls=true;
				}
				removeFlags(0x40400000);
				setPose(SpriteLayout.landLowPose);
				return;	
			}	
		}
		else if(poseId==SpriteLayout.riseMidPose) 
		{
			if(poseId!=SpriteLayout.indexTables[6][0])
				stunned=true;
			if(velY>=0&&poseId==SpriteLayout.riseMidPose)
			{
				removeFlags(0x40400000);
				animation.clearFlag(8);
				setPose(SpriteLayout.landMidPose);
				return;  
			}
		}
		else if(poseId==SpriteLayout.riseHighPose)
		{
			if(poseId!=SpriteLayout.indexTables[6][0])
				stunned=true;
			if(velY>=0&&poseId==SpriteLayout.riseHighPose)
			{
				removeFlags(0x40400000);
				animation.clearFlag(8);
				setPose(SpriteLayout.landHighPose);
				return;  
			}
		}
		else if(poseId==SpriteLayout.reboundPose)
		{	
			if(inDanger)
			{
				setPose(SpriteLayout.landLowPose);
				return;
			}
			animation.clearFlag(8);
			if(poseId==SpriteLayout.reboundPose)
			{
				setPose(SpriteLayout.landLowPose);
				return;  
			}
		}
		else if(poseId==SpriteLayout.landLowPose)
		{ 
			animation.clearFlag(8);
			if(poseId==SpriteLayout.landLowPose)
			{
				return;  	
			}
		}
		else if(poseId==SpriteLayout.fleePoseA||poseId==SpriteLayout.fleePoseB) 
		{ 
			// Flee poses force action 5 with pose 41 and apply motion immediately. They end
			// through tryEnd.
			setAction(5);
			setPose(41);
			applyMotion();
			if(animation.hasFlag(4))
			{
				tryWait();
			}
			tryEnd();
			return;  
		}
		else if(poseId==SpriteLayout.hurtPoseA||poseId==SpriteLayout.hurtPoseB||poseId==SpriteLayout.hurtPoseC)
		{
			// Hurt poses from tryCancel deal damage and land only when velY is exactly 0 and the
			// animation has ended.
			performAttack(GameCanvas.enemy);
			System.out.println(velY);
			if(velY==0 && animation.hasFlag(4))
			{ 
				removeFlags(0x40400000);
				setPose(SpriteLayout.landLowPose);
				tryWait();
			}
		}
	}
	
	/**
	 * On hitCorner, clears stunned. In action 5 it plays pose [5][18]. Otherwise it enters action
	 * 9, whose starting pose handleInput chooses from the fall height.
	 */
	private boolean tryEnd()
	{
		if(hitCorner) 
		{ 
			stunned=false; 
			if(actionId==5)
			{
				setAction(5);
				animation.setFlag(8);
				setPose(SpriteLayout.indexTables[5][18]);	  
			}
			else
			{
				handleInput(9,-1,true);
			}
			return true;
		}
		return false;
	}

	/**
	 * Acts only while stunned. It returns true only when tryEnd fires. Outside action 5, a cancel
	 * replaces the charge step. Vertical speed is zeroed on hitBottom when velY is not positive.
	 */
	private boolean updateSkill()
	{
		if(stunned)
		{
			 if(tryEnd())
			 {
				 return true;
			 }
			 if(actionId==5)
			 {
				 updateCharge();
			 }
			 else 
			 {
				 if(!tryCancel())
				 {
					 updateCharge();
				 }
			 }
			 if(velY<=0)
			 {
				 if(hitBottom) 
				 {
					 velY=0; 
				 }
			 }
		}
		return false;
	}
	
	/**
	 * Action 9. When the animation ends, only forward input keeps the actor in action 2 with pose
	 * [2][2]. Any other outcome, including a backward guard, ends in idle because handleInput(0)
	 * runs last.
	 */
	private void updateConfirmTarget()
	{
		if(animation.hasFlag(4))
		{
			tryGuard();
			if(!tryDodge())
				handleInput(0,-1,true);
		}
	}
	
	/**
	 * Action 10, whose cooldown updateBattle pins at 2, returns to idle when its animation ends.
	 */
	private void updateExit()
	{
		if(animation.hasFlag(4))
		{
			handleInput(0,-1,true);
		}
	}
	
	/**
	 * Arms a 12-update window at step 0 with no match pending. A mask of -1 arms every row;
	 * otherwise the given bits are armed.
	 */
	public final void startCombo(int mask)
	{
		comboWindow=12;
		activeSlot=-1;
		pendingMask=0;
		if(mask==-1)
		{
			pendingMask=-1;
		}
		else
		{
			pendingMask|=mask;
		}
		comboIndex=0;
	}
	
	/**
	 * Decrements the window and, for the first live row whose current key is held, records it as
	 * activeSlot and closes the window. Other live rows are dropped if their key is not also held
	 * or they are at their last step. With autoFire false, the expiry check is skipped.
	 */
	public final void updateCombo()
	{
		if(comboWindow <= 0 && (autoFire)) 
		{ 	
			return;
		}
		comboWindow--;
		for(int i=0;i<powerCount;i++)
		{
			if((pendingMask &(1<<i))!=0)
			{
				if(KeyInput.isHeld(powerTable[i][comboIndex]))
				{
					activeSlot=i;
					for(int j=0;j<powerCount;j++)
					{
						if(i!=j&&(pendingMask &(1<<j))!=0)
						{
							if(!KeyInput.isHeld(powerTable[j][comboIndex])||comboIndex>=powerTable[j].length-1)
							{
								pendingMask&=~(1<<j);
							}
						}
					}
					comboWindow = -1;
					return;
				}
			}
		}
	}

	/**
	 * Plays the matched step's pose and reopens a 12-update window. After the fourth step
	 * comboIndex reaches 4, so the row's bit is cleared and updateCombo never reads past the row's
	 * end.
	 */
	public final boolean executeCombo()
	{
		if(activeSlot < 0)
		{
			return false;
		}
		setPose(keyCodes[activeSlot][comboIndex]);
		comboWindow = 12;
		comboIndex++;
		if(comboIndex>=keyCodes[activeSlot].length)  
		{
			pendingMask&=~(1<<activeSlot);
		}
		activeSlot=-1;
		return true;
	}
	
	public final void onFrame()
	{
		// Walks GameCanvas's linked actor list starting at activeHead. extraDx is added to velX
		// for each actor with tile flag 32 and removed only after resolveBlock inside the other !=
		// this branch.
		for(int i=GameCanvas.activeHead;i!=-1;i=GameCanvas.actorNext[i])
		{
			Actor other=GameCanvas.actors[i];
			if(other.hasTileFlag(32))
			{
				if(extraDx != 0)
				{
					velX += extraDx;
				}
				if(other != this && canAttack(other))
				{
					resolveBlock();
					if(extraDx != 0)
					{
						velX -= extraDx;
					}
				}
			}
		}
	}
	
	public final boolean canAttack(Actor target)
	{
		return true;
	}

	private boolean checkStun()
	{
		return false;
	}
	
	/**
	 * Per-frame entry. needRefresh, drawLayers and aiPaused are reset first, and drawBubble pauses
	 * the AI again while a bubble plays. tickPending runs before updateBattle, so a pending flag
	 * switches to action 5 before dispatch. Returns false without applying motion when
	 * updateBattle left the screen at 2 or 23.
	 */
	public final boolean updateAi()
	{
		needRefresh=false;
		MapRenderer.drawLayers=true;
		EnemyAi.aiPaused=false;
		if(checkSkip())
		{
			return true;
		}
		if(super.updateAi())
		{
			if(hitWall&&actionId!=4)
			{
				handleInput(4,-1,true);
				setPose(28);
			}
			if(canLevelUp())
			{
				levelUp(stats[19]+1);	
			}
			tickPending();
			updateBattle();	
			if(GameCanvas.screenState==2	||GameCanvas.screenState==23)    
				return false;
			applyMotion();
			if(CameraController.shaking)
			{
				setAction(CameraController.cameraAction);
			} 
		}
		return true;
	}
	
	/**
	 * Advances the knockdown stages kept in stats[0]. Stage 0 becomes 1 (with only a jumpStep if
	 * stunned), and stage 1 becomes 2 once the actor is not stunned. Each step makes the enemy
	 * invincible and puts the actor in action 4. Values above 1 are ignored, so it can run every
	 * frame.
	 */
	private void updateStart()
	{
		if(stats[0] == 0)
		{
			if(stunned)
			{
				jumpStep();
				stats[0] = 1;
				return;
			} 
			UiPanel.hideHud=true;
			Effects.visible=true;
			stats[0] = 1;
			setAction(4);	
			setPose(SpriteLayout.indexTables[4][2]);
			GameCanvas.enemy.invincible=true;
			return;
		}
		if(stats[0] == 1&&!stunned)
		{
			UiPanel.hideHud=true;
			GameCanvas.enemy.invincible=true;
			Effects.visible=true;
			stats[0] = 2;
			setAction(4);	
			animation.setFlag(8);
			UiPanel.endEffect();
			return;
		}
	}
	
	public final void draw(Graphics g)
	{
		if(animation==null)
		{
			return;
		}
		// Messages are placed 32 pixels above the actor, in screen coordinates (world position
		// minus camera).
		drawMessages(g,(posX>>8)-CameraController.x,(posY>>8)-CameraController.y-32,false);
		drawIcon(g);
		// Toggles between 0xffa800 and -1 on every draw call, so the colour alternates each frame;
		// the constructor seeds it with 0xffa800 so the first draw switches it to -1.
		color=color==0xffa800?-1:0xffa800;
		animation.setPosition(posX>>8,posY>>8);
		animation.draw(g,hitBox);
		
		drawEffect(g);
		drawBubble(g);
		drawTutorial(g);
		// bodyBox is filled after the sprite is drawn, so updateDanger uses the previous frame's
		// bounds.
		getBounds(1,bodyBox);
		drawMarker(g);
		drawRound(g);
		// pendingRecovery counts down once per draw, which paces the repeat of the "not enough"
		// message.
		if(pendingRecovery>0)
		{
			pendingRecovery--;
		}  
		g.setColor(0x00ffffff);
		if(rewardGiven)
		{
			ImageUtil.drawBoxedText(g, "恭喜您获得一枚乐币",70,80,100,25,0x00ffffff,0x9f5400);	
		}
	}  
	
	/**
	 * While statsChanged is true, plays animation 9 at camera offset (120, 180), creating it if
	 * needed. When it finishes, it clears statsChanged and hides the effects.
	 */
	public final void drawTutorial(Graphics g)
	{
		if(statsChanged)
		{
			if(effectAnim==null||effectAnim.data==null)
			{
				effectAnim=new Animation(GameData.animations[9],0,0,3);
			}
			getBounds(1,tmpBoundsA);
			effectAnim.setPosition(CameraController.x+120,CameraController.y+160+20);
			effectAnim.playSpeed=1;		
			effectAnim.draw(g,null); 
			effectAnim.update();
			if(effectAnim.hasFlag(4))
			{
				effectAnim.clearFlag(4);
				statsChanged=false; 
				Effects.visible=false;
			} 
		}   
	}
	
	/**
	 * Started by tryUseSkill. The enemy AI stays paused while animation 7 plays at the top-left
	 * corner of bounds 2, and it resumes when the animation finishes.
	 */
	public final void drawBubble(Graphics g)
	{
		if(showBubble)
		{
			EnemyAi.aiPaused=true;
			if(bubbleSprite==null||bubbleSprite.data==null)
			{
				bubbleSprite=new Animation(GameData.animations[7],0,0,14);
			}
			getBounds(2,tmpBoundsA);
			bubbleSprite.setPosition(tmpBoundsA[0],tmpBoundsA[1]);
			bubbleSprite.playSpeed=1;		
			bubbleSprite.draw(g,null);  
			bubbleSprite.update();
			if(bubbleSprite.hasFlag(4))      
			{
				bubbleSprite.clearFlag(4);
				showBubble=false;
				 EnemyAi.aiPaused=false;
			}
		}
	}
	
	/**
	 * stats[14] is a short, so it is updated only up to 30000. For example, when coins reaches
	 * 30001, stats[14] keeps its previous value.
	 */
	public final boolean addCoins(int amount)
	{
		coins+=amount;
		if(coins<=30000)
		{
			stats[14]=(short)coins;
		}
		return true;
	}
   
	public final boolean addItem(Item item)
	{
		// Increments the stack count, assigns the next serial id and stores the item under that
		// id. Ids repeat after 32767 items, and put replaces any entry with the same key.
		item.props[2]++;
		item.setId(itemSerial++ % 32767);		
		equipItems.put(String.valueOf(item.getId()),item);
		System.out.println("增加装备： "+item.getName());
		return true;
	}
	
	/**
	 * Subtracts from the count in props[2] and removes the entry when the count is 0 or less. For
	 * example, a count of 3 with 5 removed leaves -2 and deletes the key.
	 */
	public final boolean removeItem(int id, int amount)
	{
		if(id<0)
		{
			System.out.println("error: 丢弃物品不存在");
			return false;
		}
		Item item= (Item)(equipItems.get(String.valueOf(id)));
		
		if(item!=null)
		{
			amount =item.props[2] -amount;
			if(amount >0)
			{
				item.props[2] =(short)amount;	
			} 
			else
			{
				item.props[2] =(short)amount;	
				equipItems.remove(String.valueOf(id));
			}
			return true;
		}
		return false; 
	} 

	/**
	 * Scans ids 0 to itemSerial-1 and removes from the first stored item of the same kind.
	 */
	public final boolean removeItemOfKind(Item item, int amount)
	{
		if(item==null)
		{
			System.out.println("error: 丢弃物品不存在,id =  " );
			return false;
		}
		Item stored=null;
		
		for(int i=0;i<itemSerial; i++)
		{
		    stored=(Item)(equipItems.get(String.valueOf(i%32767)));
			
			if(stored!=null&&stored.getKind() == item.getKind())
			{
				return removeItem(stored.getId(),amount);
			}
		}
		
		return false;
	} 
	 
	/**
	 * Requires hero level stats[19] of at least the item's stat 2. It maps the item's slot 0–4 to
	 * stat index 20–24, unequips the previous id there, then adds each nonzero bonus at index i to
	 * stats[i] and clamps.
	 */
	public final boolean equipItem(int equipID)
	{
		Item item =  (Item)equipItems.get(String.valueOf(equipID));
		if(stats[19] < item.getStat(2))
		{
			System.out.println("putOnEquip()->equipID="+equipID+", heroLevel="+stats[19]+", equipLevel="+item.getStat(2)+",等级不够！无法穿");
			return false;
		}
		int statID=-1;
		switch(item.getSlot())
		{
			case 0:
				statID=20;
				{
					// A weapon's kind sets stats[34]: kind 0 gives 0, kind 1 gives 2, kind 2 gives
					// 1.
					short equipKind=item.getKind();
					if(equipKind==0)
					{
						stats[34]=0;
					}
					else if(equipKind==1)
					{
						stats[34]=2;
					}
					else if(equipKind==2)
					{
						stats[34]=1;
					}
				}
				break;
			case 1:
				statID=21;
				break;
			case 2: 
				statID=22;
				break;
			case 3:   
				statID=23;
				break;
			case 4: 
				statID=24;
				break;
			default:
				break;
		}
		short oldEquipID=stats[statID];
		if(oldEquipID!=-1) 
		{
			unequipItem(oldEquipID);
		}
		stats[statID]=(short)equipID;
		short[] properties=item.getBonuses();
		for(int i=0;i<properties.length;i++) 
		{
			if(properties[i]!=0) 
			{ 
				stats[i]+=properties[i];	
			}
		}
		clampStats();
		return true;
	}

	public final boolean equip(Item item)
	{
		if(item==null)
			return false;
		return equipItem(item.getId()); 
	}
	
	/**
	 * Mirrors equipItem with the same slot mapping. It marks the slot stat -1 and subtracts each
	 * bonus, so an equip followed by an unequip cancels the bonuses before clamping.
	 */
	public final boolean unequipItem(int equipID)
	{
		Item item= (Item)equipItems.get(String.valueOf(equipID));
		if(item==null)
			return false;
		int slot=-1;
		switch(item.getSlot())
		{
			case 0:
				slot=20;
				break;
			case 1:
				slot=21;
				break;
			case 2: 
				slot=22;
				break;
			case 3:   
				slot=23;
				break;
			case 4: 
				slot=24;
				break;
			default:
				break;
		}
		stats[slot]=-1;
		short[] properties=item.getBonuses();
		for(int i=0;i<properties.length;i++)
		{
			if(properties[i]!=0)
			{
				stats[i]-=properties[i];
			}
		}
		clampStats();
		return true;
	}
	
	public final boolean unequip(Item item)
	{
		if(item==null)
			return false;
		return unequipItem(item.getId());	
	}
	
	public final int countItem(int kind,int itemKind)
	{
		int amount=0;
		Item item=null;
		// Encodes kind in the low 12 bits and itemKind above them. For example, itemKind 1 and
		// kind 5 give 0x1005. A nonzero itemKind reads the bag stack count; itemKind 0 counts
		// equipment entries whose name matches the template item.
		short itemID=(short)(itemKind<<12|kind);
		if(itemKind!=0)
		{
			item=(Item)(bagItems.get(itemID+""));
			if(item==null)
				amount=0;//存储的物品数量为0
			else 
				amount=item.props[2];
		} 
		else
		{
			item=Item.create((short)itemKind,itemID); 
			if(item==null) 
				amount=0;
			else
			{
				String name=item.getName();
				Enumeration e=equipItems.keys();
				while(e.hasMoreElements()) 
				{
					item= (Item)(equipItems.get(e.nextElement()));
					if(item.getName().equals(name))
					{
						amount++;
					}
				}
			}
		}
		return amount;
	}

	/**
	 * Matching items merge into one stack capped at 999. A new item starts its count and is stored
	 * under its own id.
	 */
	public final boolean addBagItem(Item item)
	{
		String key;
		Enumeration en = bagItems.keys();
		Item existing;
		while(en.hasMoreElements())
		{
			key=(String)en.nextElement();
			existing=(Item)bagItems.get(key);
			if(Item.isSameItem(existing,item))
			{
				existing.props[2]++;
				if(existing.props[2]>999)
				{
					existing.props[2]=999;
				}
				return true;	
			}
		}
		item.props[2]++;
		bagItems.put(String.valueOf(item.getId()), item);
		System.out.println("增加物品： "+item.getName());
		return true;
	}

	public final boolean removeBagItem(int id, int amount)
	{
		Item item = (Item)bagItems.get(String.valueOf(id));
		if(item==null)
		{
			// The id's low 12 bits are the kind part of the encoding used by countItem.
			System.out.println("丢弃的物品不存在，id =  "+(id&0x0fff));
			return false;
		}		
			// Same count rule as removeItem: a result of 0 or less removes the bag entry.
			amount =item.props[2] -amount;
			if(amount >0)
			{
				item.props[2] =(short)amount;	
			}
			else
			{
				item.props[2] =(short)amount;	
				bagItems.remove(String.valueOf(id));
			}	
			return true;	 
		
	}
	
	/**
	 * Screen 4 maps fixed rectangles to key codes. Other taps are placed relative to the actor's
	 * bounds in world coordinates: inside sends 5, the same row sends 3 or 4, the same column
	 * (within 10 pixels) sends digit keys 2 or 8, and diagonals above send 1 or 3. Any tap with
	 * world x of 20 or less sends nothing.
	 */
	public final void handleTouch(int x, int y)
	{
		if(GameCanvas.screenState==4)
		{
			if(ImageUtil.contains(x,y,new short[]{220,0,240,20}))
			{
				return ;
			}
			if(ImageUtil.contains(x,y,new short[]{0,260,36,320}))
			{
				main.keyPressed(0x0015);
				return;    
			}
			if(ImageUtil.contains(x,y,new short[]{204,260,240,320}))
			{
				main.keyPressed(0x0016);
				return;    
			}
			if(ImageUtil.contains(x,y,new short[]{50,285,68,302}))
			{
				main.keyPressed(55);
				return;    
			}
			if(ImageUtil.contains(x,y,new short[]{75,285,93,302}))
			{
				main.keyPressed(48);
				return;    
			}
			if(ImageUtil.contains(x,y,new short[]{145,285,163,302}))
			{
				main.keyPressed(56);
				return;    
			}
			if(ImageUtil.contains(x,y,new short[]{170,285,188,302}))
			{
				main.keyPressed(57);
				return;    
			}
			int worldX=x+CameraController.x;
			int worldY=y+CameraController.y;
			getBounds(1,tmpBoundsA);
			int centerX=(tmpBoundsA[0]+tmpBoundsA[2])/2;	
			int centerY=(tmpBoundsA[1]+tmpBoundsA[3])/2;
			if(ImageUtil.contains(worldX,worldY,tmpBoundsA))
			{
				main.keyPressed(5);
			}else
			if(worldY>tmpBoundsA[1]&&worldY<tmpBoundsA[3]&&worldX>20)
			{
				main.keyPressed(worldX>centerX?4:3);
			}else
			if(worldX>tmpBoundsA[0]-10&&worldX<tmpBoundsA[2]+10&& worldX>20)
			{
				main.keyPressed(worldY<centerY?50:56);
			}else
			if(worldX>centerX&&worldX>20&&worldY<centerY)
			{
				main.keyPressed(51);
			}
			else
			if(worldX<centerX&&worldX>20&&worldY<centerY)
			{
				main.keyPressed(49);
			}
			
			return;
		}
		if(GameCanvas.screenState==18)
		{
			// The choice box is max(3 × lineHeight + 8, 64) pixels tall and centred at y 160. For
			// example, lineHeight 16 gives 56, raised to 64, so the box starts at y 128. The first
			// tap on a row selects it, and a tap on the already-selected row confirms with key 5.
			int BOX_H=3;
			int BOX_PADDING=4;
			int boxH=UiStyle.lineHeight * BOX_H + BOX_PADDING * 2;
			boxH=Math.max(boxH,64);
			int boxY=(160-boxH/2);
			int boxX,boxW;
			boxX=20;
			boxW=200-boxX;
			if(x>boxX &&x<boxX + boxW)
			{
				int oy=boxY;
				if(y>oy &&y<oy + UiStyle.lineHeight)
				{
					if(GameCanvas.choiceIndex==0)
					{
						main.keyPressed(5);
					}
					else
					{
						GameCanvas.choiceIndex=0;
					}
				}
				else
				if(y>oy + UiStyle.lineHeight &&y<oy + UiStyle.lineHeight * 2)
				{
					if(GameCanvas.choiceIndex==1)
					{
						main.keyPressed(5);
					}
					else
					{
						GameCanvas.choiceIndex=1;
					}
				}
			}
			return;
		}
		// Any other screen treats every tap as key 5.
		main.keyPressed(5);
		return;		
	}
	
	/**
	 * Builds both slot animations from the current animId at the actor's pixel position.
	 */
	public final void initSprites()
	{
		slotSprites[0]=new Animation(GameData.animations[animId],posX>>8,posY>>8);	  
		slotSprites[1]=new Animation(GameData.animations[animId],posX>>8,posY>>8);		
	}
	
	/**
	 * stats[0] at 0 or below counts as dead.
	 */
	public final boolean isDead()
	{
		if(stats[0] <= 0)
		{
			return true;
		}
		return false;
	}
	  
	/**
	 * The combo count is drawn only on frames where playerHitFlag was set, and the flag is cleared
	 * here. A count of zero draws nothing.
	 */
	private void drawRound(Graphics g)
	{    
		if(playerHitFlag)
		{
			playerHitFlag=false;
			if(scoreBonus/50 != 0)                 //连击
			{
				int combx=160;
				int comby=80;
				g.setColor(0x00ffffff);
				CountdownRenderer.drawNumber(scoreBonus/50,combx,comby,3,false);			
				CountdownRenderer.drawLabel(40,combx+35,comby);
			}
		}
	}
}
