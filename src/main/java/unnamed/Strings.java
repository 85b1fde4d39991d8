package unnamed;

/**
 * Fixed texts of the menus and fights. levelIntros and chapterTexts are indexed by chapter.
 */
public final class Strings {
	public static String notEnoughText = "气力不足";
	public static String chapterLockedText = "剧情模式中不能更换章节";
	public static String stageLockedText = "剧情模式中不能更换角色";
	public static String option2LockedText = "对战模式尚未开启";
	public static String option3LockedText = "高手对战尚未开启";
	public static String victoryText = "教学完成，按任意键返回";
	public static String confirmText = "剧情已经通关，是否删除存档重新开始？";
	public static String pressToContinue = "按确定键继续";
	// a text starting with "试玩关卡" makes the trial-end screen continue the game
	public static String trialMessage = "试玩关卡已结束";

	public static String[] skillTexts = {
			"踏天之境：连击等级直接升到最高，2乐币",
			"上善若水：以柔克刚的秘技，2乐币",
			"怒火中烧：怒气爆发的秘技，2乐币" };

	/**
	 * Five chapters, indexes 0 to 4. There is no entry for chapterIndex 5.
	 */
	public static String[] chapterTexts = {
			"第一章 城郊初战",
			"第二章 豆儿拦路",
			"第三章 亡灵边境",
			"第四章 异界深处",
			"第五章 恶魔王座" };

	public static String[] unlockTexts = {
			"解锁该角色需要10乐币，确定解锁吗？",
			"乐币不足，是否购买乐币？",
			"解锁成功！" };

	/**
	 * Six entries: index 5 is the one read when chapterIndex reaches 5, the value the hub script
	 * checks for after the last chapter.
	 */
	public static String[] levelIntros = {
			"风炎城外来了一群&来历不明的武者，&年轻的剑客决定&出城探个究竟。",
			"刚刚击退来敌，&一个叫豆儿的少女&便挡住了去路，&非要比试一番不可。",
			"线索指向亡灵界边境，&那里阴风阵阵，&守关的强敌&早已等候多时。",
			"穿过亡灵界，&异界的通路出现在眼前，&越往里走，&对手越是凶悍。",
			"恶魔城堡就在前方，&最后的对决即将开始。",
			"恶魔之主已被击败，&风炎城重归平静。&感谢游玩！" };

	public static String[] soundOptions = { "开启音乐", "关闭音乐" };
}
