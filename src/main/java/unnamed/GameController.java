/*
 * Runs the in-game purchase flow and saves purchase and progress state. The constructor reads a
 * binary resource of ids, texts, prices and fee tables into static arrays, adjusts the content
 * strings, restores the saved record, then fills the placeholder letters in each package's prompt.
 * startStage picks a package and shows its prompt. Key codes passed through setKey then drive the
 * state machine in handleKey, which builds a PaymentScreen on its own thread and later receives
 * the outcome in onPaymentResult. completePurchase and cancelPurchase grant or drop the reward and
 * switch screens. All state is static; the instance exists only so the payment screen has an
 * object to report back to.
 */
package unnamed;

import game.CMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameController {
	public static String cpId;
	public static String gameId;
	public static short totalCost;
	public static String[] priceTexts;
	public static final String[] packageNames;
	public static final boolean[] requiresPurchase;
	/**
	 * Index 0..3 into every per-package array: packageNames, texts, prices, chargePlan,
	 * feeEnabled, priceTexts, unlocked and packageLevels.
	 */
	public static byte selectedPackage;
	public static boolean[] unlocked;
	public static byte[] packageLevels;
	private static String storeName;
	private static int buyIndex;
	private static int cancelIndex;
	private static DeviceInfo deviceInfo;
	/**
	 * Dialog state read by handleKey and paint: 0 prompt, 1 paying, 2 paid, 3 failed, 4 handled
	 * only by its cancel key.
	 */
	public static int state;
	public static String message;
	public static boolean showLeft;
	public static boolean showRight;
	public static boolean flag;
	public static PaymentScreen mGC;
	public static GameController instance;
	/**
	 * Last key code as a non-negative value; handleKey compares it with buyIndex, cancelIndex and
	 * 1 (scroll up).
	 */
	public static int command;
	public static boolean payResult;
	private static String[] actionLabels;
	public static int scrollLimit;
	/**
	 * Kept between -scrollLimit and 0 by scroll.
	 */
	public static int scrollOffset;
	private static String dataPath;
	private static boolean singleCharge;
	public static String[] encodedTexts;
	public static String[] textKeys;
	public static String[] decodedTexts;
	public static String[] contentPrefixes;
	public static String[] strContents;
	public static int[] chargeUnits;
	public static int[] prices;
	public static int[] feeParams;
	/**
	 * Per package: [0] number of charges, [1] amount of each charge; filled by buildTexts and
	 * multiplied in onPaymentResult.
	 */
	public static int[][] chargePlan;
	public static boolean[] feeEnabled;
	public static int[][][] feeTables;
	public static String[] textSuffixes;
	public static String[] labels;
	public static String[] texts;
	public static String[] urls;
	/**
	 * Read last from the resource; 0 selects the device-details branch in buildContents.
	 */
	public static int contentMode;

	static {
		deviceInfo = null;
		// 计费类型
		packageNames = new String[] { "激活游戏", "乐币", "隐藏技能", "真元破限" };
		requiresPurchase = new boolean[] { true, false, true, true };
		totalCost = 0;
		selectedPackage = 0;
		unlocked = new boolean[4];
		packageLevels = new byte[4];
		storeName = "SJL_FEE_SG";
		// Command codes for the left (buy/confirm) and right (cancel/back) soft keys.
		buyIndex = 21;
		cancelIndex = 22;
		state = 0;
		flag = true;
		mGC = null;
		instance = null;
		command = 0;
		payResult = false;
		actionLabels = new String[] { "确认", "返回", "重试", "返回" };
		scrollLimit = 0;
		scrollOffset = 0;
		dataPath = "/bin/l1.bin";
		singleCharge = true;
	}

	/**
	 * Record 1 layout, which readSave must read in the same order: 4 unlocked booleans, 4 level
	 * bytes, 7 menu flags, coins as long, skill flag, combo level as int. If the store can neither
	 * be opened nor created, recordStore stays null and the outer catch swallows the failure, so
	 * nothing is saved.
	 */
	public static final void writeSave() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, false);
		} catch (Exception ex) {
		}
		// A new store gets a one-byte record so that record id 1 exists for setRecord below.
		if (recordStore == null) {
			try {
				recordStore = RecordStore.openRecordStore(storeName, true);
				recordStore.addRecord(new byte[] { 0 }, 0, 1);
			} catch (Exception ex) {
			}
		}
		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			try {
				// unlocked.length is 4, matching the fixed count of 4 in the next loop and in
				// readSave; resizing either array means changing both methods.
				for (byte b = 0; b < unlocked.length; ++b) {
					dataOutputStream.writeBoolean(unlocked[b]);
				}
				for (int i = 0; i < 4; ++i) {
					dataOutputStream.writeByte(packageLevels[i]);
				}
				for (int j = 0; j < 7; ++j) {
					dataOutputStream.writeBoolean(GameMenu.unlockFlags[j]);
				}
				dataOutputStream.writeLong(BattleScene2.coins);
				dataOutputStream.writeBoolean(BattleScene2.skillUnlocked);
				dataOutputStream.writeInt(Actor.maxComboLevelB);
			} catch (IOException ex2) {
				ex2.printStackTrace();
			}
			dataOutputStream.close();
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			recordStore.setRecord(1, byteArray, 0, byteArray.length);
			recordStore.closeRecordStore();
			byteArrayOutputStream.close();
		} catch (Exception ex3) {
			ex3.printStackTrace();
		}
	}

	/**
	 * With no store the fields keep their defaults. If the record is shorter than the layout, the
	 * exception is swallowed and only the fields read before it are updated.
	 */
	public static final void readSave() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, false);
		} catch (Exception ex) {
		}
		if (recordStore == null) {
			return;
		}
		try {
			final byte[] record = recordStore.getRecord(1);
			final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
			for (byte b = 0; b < unlocked.length; ++b) {
				unlocked[b] = dataInputStream.readBoolean();
			}
			for (int i = 0; i < 4; ++i) {
				packageLevels[i] = dataInputStream.readByte();
			}
			for (int j = 0; j < 7; ++j) {
				GameMenu.unlockFlags[j] = dataInputStream.readBoolean();
			}
			BattleScene2.coins = dataInputStream.readLong();
			BattleScene2.skillUnlocked = dataInputStream.readBoolean();
			Actor.maxComboLevelB = dataInputStream.readInt();
			dataInputStream.close();
			recordStore.closeRecordStore();
		} catch (Exception ex2) {
		}
	}

	/**
	 * Order matters: singleCharge must be set before buildContents and buildTexts, loadData must
	 * fill the arrays both of them use, and instance is set last for the payment callback.
	 */
	public GameController() {
		deviceInfo = new DeviceInfo(CMIDlet.display);
		singleCharge = deviceInfo.getChargeMode() == 1;
		loadData();
		buildContents();
		readSave();
		buildTexts();
		GameController.instance = this;
	}

	/**
	 * In mode 0 with split charging, each content becomes contentPrefixes[0] + device id, SIM id,
	 * carrier, model and version separated by spaces + the old content. Mode 0 with single
	 * charging leaves the contents unchanged. Any other mode only prepends the prefix, e.g. prefix
	 * "A" and content "x" give "Ax".
	 */
	private void buildContents() {
		switch (GameController.contentMode) {
		case 0: {
			if (!GameController.singleCharge) {
				for (int i = 0; i < GameController.strContents.length; ++i) {
					GameController.strContents[i] = GameController.contentPrefixes[0] + deviceInfo.getDeviceId() + " "
							+ deviceInfo.getSimId() + " " + deviceInfo.getCarrier() + " "
							+ deviceInfo.getModel() + " " + deviceInfo.getVersion() + " "
							+ GameController.strContents[i];
					System.out.println("strContents[" + i + "] "
							+ GameController.strContents[i]);
				}
			}
			break;
		}
		default: {
			for (int j = 0; j < GameController.strContents.length; ++j) {
				GameController.strContents[j] = GameController.contentPrefixes[0] + GameController.strContents[j];
				System.out.println("strContents[" + j + "] " + GameController.strContents[j]);
			}
			break;
		}
		}
	}

	/**
	 * Replaces the placeholders S (price), N (number of charges) and P (amount per charge) in each
	 * text with only the first digit of each number, so a price of 15 shows as '1', then appends
	 * textSuffixes[0]. It returns early when chargeUnits[0] <= 0, which also avoids dividing by
	 * zero below; texts then keep their letters and chargePlan stays zero. Calling it again
	 * appends the suffix a second time.
	 */
	public static final void buildTexts() {
		if (GameController.chargeUnits[0] <= 0) {
			return;
		}
		for (int i = 0; i < GameController.texts.length; ++i) {
			if (GameController.singleCharge) {
				// one charge of the full price
				final char char1 = new StringBuffer().append(GameController.prices[i]).toString().charAt(0);
				GameController.texts[i] = GameController.texts[i].replace('S', char1);
				new StringBuffer().append(1).toString().charAt(0);
				GameController.texts[i] = GameController.texts[i].replace('N', '1');
				GameController.chargePlan[i][0] = 1;
				final int n2 = GameController.prices[i];
				final char char2 = new StringBuffer().append(n2).toString().charAt(0);
				GameController.texts[i] = GameController.texts[i].replace('P', char2);
				GameController.chargePlan[i][1] = n2;
				final StringBuffer sb = new StringBuffer();
				final String[] texts = GameController.texts;
				texts[i] = sb.append(texts[i]).append(GameController.textSuffixes[0]).toString();
				System.out.println("texts[" + i + "]=" + GameController.texts[i]);
			} else {
				// the price split into charges of one unit each
				final char char3 = new StringBuffer().append(GameController.prices[i]).toString().charAt(0);
				GameController.texts[i] = GameController.texts[i].replace('S', char3);
				// Integer division: price 6 with unit 2 gives 3 charges of 2; price 5 gives 2
				// charges of 2; price 1 gives 1 charge of 1 through the two ternaries.
				final int numPacks = (GameController.prices[i] < GameController.chargeUnits[0]) ? 1 : (GameController.prices[i] / GameController.chargeUnits[0]);
				final char char4 = new StringBuffer().append(numPacks).toString().charAt(0);
				GameController.texts[i] = GameController.texts[i].replace('N', char4);
				GameController.chargePlan[i][0] = numPacks;
				final int n6 = (GameController.prices[i] < GameController.chargeUnits[0]) ? GameController.prices[i] : GameController.chargeUnits[0];
				final char char5 = new StringBuffer().append(n6).toString().charAt(0);
				GameController.texts[i] = GameController.texts[i].replace('P', char5);
				GameController.chargePlan[i][1] = n6;
				final StringBuffer sb2 = new StringBuffer();
				final String[] texts = GameController.texts;
				texts[i] = sb2.append(texts[i]).append(GameController.textSuffixes[0]).toString();
				System.out.println("texts[" + i + "]=" + GameController.texts[i]);
			}
		}
	}

	/**
	 * The resource is a fixed sequence: three UTF strings (the third is discarded), then
	 * count-prefixed sections of strings, ints and booleans, a nested fee table, and a final int
	 * for contentMode. Any read failure is printed and leaves the later arrays null.
	 */
	private static void loadData() {
		// The path starts with '/', so it resolves from the resource root no matter which class
		// loads it.
		final DataInputStream dataInputStream = new DataInputStream(GameController.dataPath.getClass().getResourceAsStream(GameController.dataPath));
		try {
			GameController.cpId = dataInputStream.readUTF();
			GameController.gameId = dataInputStream.readUTF();
			dataInputStream.readUTF();
			final int int1 = dataInputStream.readInt();
			GameController.encodedTexts = new String[int1];
			for (int i = 0; i < int1; ++i) {
				GameController.encodedTexts[i] = dataInputStream.readUTF();
			}
			final int int2 = dataInputStream.readInt();
			GameController.textKeys = new String[int2];
			GameController.decodedTexts = new String[int2];
			for (int j = 0; j < int2; ++j) {
				GameController.textKeys[j] = dataInputStream.readUTF();
				// Uses encodedTexts[j], so the key count must not exceed the encoded-text count.
				GameController.decodedTexts[j] = decode(GameController.encodedTexts[j], GameController.textKeys[j]);
			}
			final int int3 = dataInputStream.readInt();
			GameController.contentPrefixes = new String[int3];
			for (int k = 0; k < int3; ++k) {
				GameController.contentPrefixes[k] = dataInputStream.readUTF();
			}
			final int int4 = dataInputStream.readInt();
			GameController.strContents = new String[int4];
			for (int l = 0; l < int4; ++l) {
				GameController.strContents[l] = dataInputStream.readUTF();
			}
			final int int5 = dataInputStream.readInt();
			GameController.chargeUnits = new int[int5];
			for (int n = 0; n < int5; ++n) {
				GameController.chargeUnits[n] = dataInputStream.readInt();
			}
			final int int6 = dataInputStream.readInt();
			GameController.prices = new int[int6];
			// chargePlan gets one [count, amount] row per price, so it lines up with the prices.
			GameController.chargePlan = new int[int6][2];
			for (int n2 = 0; n2 < int6; ++n2) {
				GameController.prices[n2] = dataInputStream.readInt();
			}
			final int int7 = dataInputStream.readInt();
			GameController.feeParams = new int[int7];
			for (int n3 = 0; n3 < int7; ++n3) {
				GameController.feeParams[n3] = dataInputStream.readInt();
			}
			final int int8 = dataInputStream.readInt();
			GameController.feeEnabled = new boolean[int8];
			for (int n4 = 0; n4 < int8; ++n4) {
				GameController.feeEnabled[n4] = dataInputStream.readBoolean();
			}
			final int int9 = dataInputStream.readInt();
			// Three-level ragged table: each level starts with its own length.
			GameController.feeTables = new int[int9][][];
			for (int n5 = 0; n5 < int9; ++n5) {
				final int int10 = dataInputStream.readInt();
				GameController.feeTables[n5] = new int[int10][];
				for (int n6 = 0; n6 < GameController.feeTables[n5].length; ++n6) {
					GameController.feeTables[n5][n6] = new int[dataInputStream.readInt()];
					for (int n7 = 0; n7 < GameController.feeTables[n5][n6].length; ++n7) {
						GameController.feeTables[n5][n6][n7] = dataInputStream.readInt();
					}
				}
				System.out.println();
			}
			final int int11 = dataInputStream.readInt();
			GameController.textSuffixes = new String[int11];
			for (int n8 = 0; n8 < int11; ++n8) {
				GameController.textSuffixes[n8] = dataInputStream.readUTF();
			}
			final int int12 = dataInputStream.readInt();
			GameController.labels = new String[int12];
			for (int n9 = 0; n9 < int12; ++n9) {
				GameController.labels[n9] = dataInputStream.readUTF();
			}
			final int int13 = dataInputStream.readInt();
			GameController.texts = new String[int13];
			for (int n10 = 0; n10 < int13; ++n10) {
				GameController.texts[n10] = dataInputStream.readUTF();
			}
			final int int14 = dataInputStream.readInt();
			GameController.priceTexts = new String[int14];
			for (int n11 = 0; n11 < int14; ++n11) {
				GameController.priceTexts[n11] = dataInputStream.readUTF();
			}
			final int int15 = dataInputStream.readInt();
			GameController.urls = new String[int15];
			for (int n12 = 0; n12 < int15; ++n12) {
				GameController.urls[n12] = dataInputStream.readUTF();
				try {
					// Entries starting with '#' become null. An empty entry throws on charAt(0);
					// the index is logged and the entry stays empty.
					if (GameController.urls[n12].charAt(0) == '#') {
						GameController.urls[n12] = null;
					}
				} catch (Exception ex) {
					System.out.println("越界的index===" + n12);
				}
			}
			// Copies the first link into menu item 3, which may be null.
			GameCanvas.menuItems[3] = GameController.urls[0];
			GameController.contentMode = dataInputStream.readInt();
			dataInputStream.close();
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}
	}

	/**
	 * Each byte is XORed with every key byte in turn, which equals one XOR with all key bytes
	 * combined, e.g. key bytes 0x01 and 0x03 act as 0x02. Both conversions use the platform's
	 * default encoding.
	 */
	private static final String decode(final String s, final String s2) {
		final byte[] bytes = s.getBytes();
		final byte[] bytes2 = s2.getBytes();
		for (int i = 0; i < bytes.length; ++i) {
			for (int j = 0; j < bytes2.length; ++j) {
				bytes[i] ^= bytes2[j];
			}
		}
		return new String(bytes);
	}

	/**
	 * An entry that loadData set to null throws inside the try; the exception is printed and
	 * nothing opens.
	 */
	public static final void openUrl(final int n) {
		try {
			if (!GameController.urls[n].startsWith("#")) {
				((MIDlet)CMIDlet.display).platformRequest(GameController.urls[n]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stops sound channel 0, clears input and scrolling, re-arms the payment thread through flag,
	 * and puts up the package prompt in state 0. The screen only switches to 55 when fee charging
	 * is enabled for the package. When b is false the package's level is reset first.
	 */
	public static final void startStage(final byte by, final boolean b) {
		SoundPlayer.stopPlayer(0);
		GameController.selectedPackage = by;
		KeyInput.reset();
		KeyInput.state = 0;
		GameController.scrollOffset = 0;
		GameController.flag = true;
		GameController.payResult = false;
		showMessage(0, GameController.texts[GameController.selectedPackage], true,
				true);
		if (!GameController.feeEnabled[GameController.selectedPackage]) {
			return;
		}
		readSave();
		if (!GameController.feeEnabled[GameController.selectedPackage]) {
			return;
		}
		if (b) {
			GameCanvas.setScreen(55);
			if (GameController.selectedPackage == 0) {
				return;
			}
		} else {
			GameController.packageLevels[GameController.selectedPackage] = 0;
			GameCanvas.setScreen(55);
		}
	}

	/**
	 * A null text keeps the previous message and wrapped lines; only the state and soft-key flags
	 * change. Text wraps at 180 pixels.
	 */
	public static final void showMessage(final int newState, final String s, final boolean showLeft, final boolean showRight) {
		GameController.state = newState;
		if (s != null) {
			GameController.message = null;
			GameController.message = s;
			GameCanvas.dialogLines = null;
			GameCanvas.dialogLines = ImageUtil.wrap(GameController.message, UiStyle.fontDefault, 180);
		}
		GameController.showLeft = showLeft;
		GameController.showRight = showRight;
	}

	/**
	 * Callers pass 0 after acting on a key so the next handleKey call does not repeat the action.
	 */
	public static final void setKey(final int n) {
		GameController.command = Math.abs(n);
		KeyInput.reset();
	}

	/**
	 * While scrollLimit > 0, scroll consumes command 1 and cancelIndex, so cancel never reaches
	 * the states. State 0: buy moves to state 1 with no soft keys and blocks input, cancel
	 * abandons. State 1: starts the payment. State 2: cancel finishes the purchase. State 3: buy
	 * retries from the prompt, cancel abandons. State 4: cancel returns to the prompt.
	 */
	public static final void handleKey() {
		if (GameController.scrollLimit > 0) {
			if (scroll(GameController.command)) {
				return;
			}
		}
		switch (GameController.state) {
		case 0: {
			if (GameController.command == GameController.buyIndex) {
				showMessage(1, "付费中请稍等...", false, false);
				setKey(0);
				KeyInput.blocked = true;
				return;
			}
			if (GameController.command == GameController.cancelIndex) {
				setKey(0);
				cancelPurchase();
				return;
			}
			break;
		}
		case 1: {
			KeyInput.blocked = true;
			// flag makes sure only one payment thread starts per attempt; startStage and states 3
			// and 4 set it back to true.
			if (GameController.flag) {
				GameController.flag = false;
				KeyInput.blocked = true;
				new Thread() {
					public final void run() {
						System.out.println("cp_id = " + GameController.cpId);
						System.out.println("game_id = " + GameController.gameId);
						GameController.mGC = new PaymentScreen(CMIDlet.display,
								CMIDlet.canvas, GameController.cpId,
								GameController.gameId, null, null, GameController.prices[GameController.selectedPackage],
								GameController.packageNames[GameController.selectedPackage],
								GameController.texts[GameController.selectedPackage],
								"0000-0000000");
						// Gives the payment screen this controller so that onPaymentResult can be
						// called on it.
						GameController.mGC.controller = GameController.instance;
						Display.getDisplay(CMIDlet.display).setCurrent(
								GameController.mGC);
					}
				}.start();
				return;
			}
			break;
		}
		case 2: {
			if (GameController.command == GameController.cancelIndex) {
				setKey(0);
				completePurchase();
				return;
			}
			break;
		}
		case 3: {
			if (GameController.command == GameController.buyIndex) {
				GameController.flag = true;
				showMessage(0, GameController.texts[GameController.selectedPackage],
						true, true);
				setKey(0);
				return;
			}
			if (GameController.command == GameController.cancelIndex) {
				GameController.flag = true;
				setKey(0);
				cancelPurchase();
			}
			break;
		}
		case 4: {
			if (GameController.command == GameController.cancelIndex) {
				GameController.flag = true;
				showMessage(0, GameController.texts[GameController.selectedPackage],
						true, true);
				setKey(0);
				return;
			}
			break;
		}
		}
	}

	/**
	 * In state 3 the soft keys show action labels 2 and 3; every other state shows labels 0 and 1.
	 * Left labels are drawn at x 5 and right labels at x 235, both at y 315.
	 */
	public static final void paint(final Graphics graphics, final int n, final int n2) {
		ImageUtil.fillAlphaRect(graphics, 0, 0, 240, 320, -1409286144);
		GameMenu.paintBackground(graphics);
		if (GameController.message != null && GameCanvas.dialogLines != null) {
			ImageUtil.drawLines(GameCanvas.dialogLines, 120, 60, 15838549, -1, 33);
		}
		if (3 == GameController.state) {
			if (GameController.showLeft) {
				TextRenderer.drawStringWithOutline(graphics, GameController.actionLabels[2], 5, 315,
						36, 15838549, 0);
			}
			if (GameController.showRight) {
				TextRenderer.drawStringWithOutline(graphics, GameController.actionLabels[3], 235, 315,
						40, 15838549, 0);
			}
		} else {
			if (GameController.showLeft) {
				TextRenderer.drawStringWithOutline(graphics, GameController.actionLabels[0], 5, 315,
						36, 15838549, 0);
			}
			if (GameController.showRight) {
				TextRenderer.drawStringWithOutline(graphics, GameController.actionLabels[1], 235, 315,
						40, 15838549, 0);
			}
		}
	}

	/**
	 * Moves the offset by 10 and clamps it to its range. With scrollLimit 25, cancel takes 0 to
	 * -10, -20, then -25 because 20 >= 15. Command 1 from -5 gives 5, which is clamped to 0.
	 * Returns false for other keys so handleKey goes on to the states.
	 */
	private static boolean scroll(final int n) {
		if (n == 1) {
			GameController.scrollOffset = GameController.scrollOffset + 10 >= 0 ? 0 : GameController.scrollOffset + 10;
			return true;
		}
		if (n == GameController.cancelIndex) {
			GameController.scrollOffset = -GameController.scrollOffset >= GameController.scrollLimit - 10
					? -GameController.scrollLimit : GameController.scrollOffset - 10;
			return true;
		}
		return false;
	}

	/**
	 * Grants the reward for the selected package and saves it. Package 0 also writes a separate
	 * record through SaveManager, sets scene variable 36 and goes to screen 4 instead of returning
	 * to the previous screen. Packages 0 and 1 both add 10 coins.
	 */
	public static final void completePurchase() {
		switch (GameController.selectedPackage) {
		case 0: {
			SaveManager.saveRecord("RMS_YWGD_500_PUB", SaveManager.version);
			GameCanvas.setScreen(4);
			SceneManager.vars[36] = 1;
			BattleScene2.coins += 10L;
			writeSave();
			break;
		}
		case 1: {
			BattleScene2.coins += 10L;
			writeSave();
			GameCanvas.setScreen(GameCanvas.lastScreenState);
			break;
		}
		case 2: {
			BattleScene2.skillUnlocked = true;
			writeSave();
			GameCanvas.setScreen(GameCanvas.lastScreenState);
			break;
		}
		case 3: {
			Actor.maxComboLevelB = 3;
			writeSave();
			GameCanvas.setScreen(GameCanvas.lastScreenState);
			break;
		}
		}
		KeyInput.reset();
	}

	/**
	 * Nothing is saved here. Package 0 clears scene variable 36, stops play and goes to screen 2;
	 * the others return to the previous screen.
	 */
	public static final void cancelPurchase() {
		switch (GameController.selectedPackage) {
		case 0: {
			SceneManager.vars[36] = 0;
			GameCanvas.playing = false;
			GameCanvas.setScreen(2);
			break;
		}
		case 1: {
			GameCanvas.setScreen(GameCanvas.lastScreenState);
			System.out.println("购买乐币返回");
			break;
		}
		case 2: {
			GameCanvas.setScreen(GameCanvas.lastScreenState);
			System.out.println("购买技能返回");
			break;
		}
		case 3: {
			GameCanvas.setScreen(GameCanvas.lastScreenState);
			System.out.println("购买技能点返回");
			break;
		}
		}
		KeyInput.reset();
	}

	/**
	 * On success, totalCost grows by count × amount, e.g. a plan of {3, 2} adds 6. The package is
	 * marked unlocked and saved, and state 2 shows only the right key, which leads to
	 * completePurchase where the reward is actually granted. On failure, state 3 offers retry or
	 * back.
	 */
	public final void onPaymentResult(final boolean success) {
		GameController.payResult = success;
		if (GameController.payResult) {
			GameController.totalCost += GameController.chargePlan[GameController.selectedPackage][0] * GameController.chargePlan[GameController.selectedPackage][1];
			if (GameController.chargePlan[GameController.selectedPackage][0] == 1) {
				GameController.packageLevels[GameController.selectedPackage] = 0;
			}
			GameController.unlocked[GameController.selectedPackage] = true;
			writeSave();
			showMessage(2, GameController.priceTexts[GameController.selectedPackage], false, true);
			return;
		}
		showMessage(3, "很遗憾，付费失败", true, true);
	}
}
