/*
 * Runs the whole game on one canvas. A game thread started by the constructor ticks the current
 * screenState every frameMs: it steps a line-based script interpreter one line per tick, moves the
 * player, enemy units and effects, and repaints, while keyPressed and onAction turn keys and menu
 * choices into state changes. Scripts drive the scene flow: their commands open a pak
 * (changeScene), load a map (loadMap), place units (addPiece, spawnUnits) and show messages, and
 * finally call finishLoad, which autosaves and enters STATE_PLAYING. scriptState links the two
 * sides: 3 lets stepScript run the next line, 4 holds it while something loads or a message waits,
 * and 5 marks the script as ended, which updatePlayer requires before it reads movement keys.
 * RecordStore keeps the option flags in "ST", the character list in "RLS", one save record per
 * character in "ROLE"+name (written by saveGame and read back field by field in initGame), and
 * unlocked scenes in "SCENE"+name.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
	// input name
	TextField nameField;

	// 返回命令
	Command backCommand = new Command("返回", Command.BACK, 0);
	// 确定命令
	Command okCommand = new Command("确定", Command.OK, 0);

	static final String separator = ":";
	/**
	 * Two help pages for the title help menu. Entry 0 fills the text screen for its first item and
	 * entry 1 for its third, each wrapped by wrapText at SCREEN_WIDTH - 18 pixels before it goes
	 * into helpTextMenu.
	 */
	static final String[] helpTexts = {
			"\n\n           光明战记\n\n      这是一个ARPG游戏，光之一族的“和平冒险者”之一尼哈克为了维护光之一族的和平而与暗之一族的幻魔进行了一场惊心动魄的杀戮……。\n\n           - 游戏说明 -\n\n     游戏中装备分为4种属性青铜、水晶、黄金、暗金，分别以4种颜色来表示绿色、蓝色、黄色、暗红，这4种有色装备各提升5%、10%、20%、50%的能力。\n\n           - 按键说明 -\n\n0键:显示缩微地图\n1-7数字键:发魔法\n方向键:4方向行走\n左软键:系统菜单\n右软键:游戏菜单\n"
					+ "",
			"\n\n           光明战记\n\n版本号：1.0.0\n\n示例游戏公司\n\n示例软件版权所有\n\n公司网址：\nwww.company.example\n" + "" };

	// 表示“金币”的文本
	static final String goldLabel = "金币";
	// 主菜单中各个项目的文本
	static final String[] mainMenuItems = { "开始游戏", "帮助信息", "游戏设置", "退出游戏" };
	// 表示“剩余点数”的文本
	static final String pointsLabel = "剩余点数:";
	// 表示“新建角色”的文本
	static final String newCharacterLabel = "新建角色";
	// 设置项目中“开”“关”的文本
	static final String[] onOffItems = { "开", "关" };
	// 表示“选择角色”的文本
	static final String selectCharacterLabel = "选择角色";
	// 表示“价格”的文本
	static final String priceLabel = "价格:";
	// 游戏菜单中各个页面的文本
	static final String[] gameMenuItems = { "人物", "装备", "技能", "帮助" };
	// 人物信息统计项显示的文本
	static final String[] statLabels = { "经验", "等级", "金钱" };
	// 各个属性的名称
	static final String[] attributeNames = { "力量", "敏捷", "活力", "能量" };
	// 人物页面中各个项目对应的文本
	static final String[] characterStatNames = { "等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数" };
	// 游戏中菜单项目的文本
	static final String[] pauseMenuItems = { "返回游戏", "游戏帮助", "游戏设置", "保存退出" };
	// 帮助信息页面中各个项目的文本
	static final String[] helpMenuItems = { "帮 助", "操 作", "关 于" };
	// 游戏设置中各个菜单项的文本
	static final String[] optionLabels = { "音效:", "光影:", "提示:" };
	// 保存数据时显示的文本
	static final String savingText = "正在保存数据...";
	// 选择角色菜单中各个选项的文本
	static final String[] characterMenuItems = { "进入游戏", "删除角色" };
	// 物品的使用、丢弃菜单的文本
	static final String[] useDropItems = { "使用", "丢弃" };
	// 已装备物品的卸下、丢弃菜单的文本
	static final String[] equipDropItems = { "卸下", "丢弃" };
	//商店中买进、取消菜单的文本
	static final String[] buyCancelItems={"买进","取消"};
	//商店中卖出、取消菜单的文本
	static final String[] sellCancelItems={"卖出","取消"};
	//显示技能点的文本
	static final String skillPointLabel="技能点:";
	// 在显示输入框时显示的 “输入玩家名字:” 的文本
	static final String enterNameLabel = "输入玩家名字:";

	// 商店
	// 金钱不足
	static final String notEnoughGoldText = "金钱不足！";
	// 人物属性：金钱
	static final String goldText = "金钱:";
	// 不能通过时显示的内容
	static final String cannotGoThereText = "这边不行";
	// 物品栏存满时显示的内容
	static final String bagFullText = "物品箱已满";
	// 法力不足时显示的内容
	static final String notEnoughMagicText = "魔法不足";
	// 升级时显示的内容
	static final String upgradeToText = "升级至:";
	// 得到金钱
	static final String gainedGoldText = "得到金钱:";

	// 得到物品
	static final String gainedText = "得到:";

	// 等级
	static final String levelSuffix = "级";

	// 等级没有达到时的提示内容
	static final String levelNotReachedText = "等级未达到";

	// 分别表示"可以升级","最高级别","暂时不能升级"
	static final String[] upgradeLabels = { "可以升级", "最高级别", "暂时不能升级" };
	// 升级属性
	static final String[] upgradeBonusItems = { "等级要求", "增加生命", "增加法力", "增加攻击", "增加防御", "增加命中率", "增加耐力" };

	// 技能说明
	static final String[] skillInfoItems = { "要求等级", "技能等级", "最高", "消耗法力", "攻击伤害", "恢复生命", "恢复魔法", "恢复体力", "恢复所有" };

	/**
	 * Item row fields shown on the detail dialog, in display order. Fields 4, 5 and 9 are also the
	 * health, magic and stamina amounts applyItemEffect adds, and fields 6, 7 and 8 are its
	 * damage, defense and hit chance.
	 */
	static final int[] itemStatIds = { 3, 4, 5, 6, 7, 8, 9 };

	/**
	 * Lengths of consecutive item-id ranges: ids 0-6 form group 0, 7-9 group 1, 10-12 group 2, and
	 * so on up to 32-34 in group 7, 35 ids in all. itemGroupOf and itemGroupOffset both walk these
	 * running sums.
	 */
	static final int[] groupSizes = { 7, 3, 3, 3, 6, 4, 6, 3 };
	static final int[] cellWidths = { 12, 14, 12, 13, 12, 16, 13, 13 };

	static final int[] skillDamageValues = { 12, 14, 8, 10, 16, 16, 16, 16 };

	/**
	 * Left and right on the skill screen step through this list of grid indexes instead of the
	 * grid's own order. With grid index 0 selected (position 1), right moves to position 2, which
	 * is grid index 3; at either end the position stays put.
	 */
	static final int[] skillOrder = { 2, 0, 3, 5, 1, 4, 6, 7 };

	/**
	 * Equipment cell rectangles handed to equipList.setBounds. Position j lines up with
	 * equippedItems[j], equippedQualities[j] and equipSlotGroups[j], so all of them keep the same
	 * length and order.
	 */
	static final int[] equipSlotXs = { 32, 48, 67, 32, 47, 65, 48 };
	static final int[] equipSlotYs = { 48, 37, 46, 81, 61, 82, 115 };
	static final int[] equipSlotWidths = { 13, 15, 14, 14, 17, 16, 15 };
	static final int[] equipSlotHeights = { 13, 15, 14, 19, 19, 16, 15 };

	/**
	 * Top-left corners of the eight skill cells, indexed by skill number. initSkillGrid gives each
	 * a 15 by 15 box, and paint draws the locked overlay at the same point for each skill at level
	 * 0 or below.
	 */
	static final int[] frameXs = { 50, 50, 99, 86, 86, 112, 112, 112 };
	static final int[] frameYs = { 67, 93, 37, 66, 93, 66, 93, 120 };
	/**
	 * Shop stock as item ids in grid order. The two trailing -1 entries are empty cells:
	 * selectImages leaves their icons null and onAction opens no detail dialog for them.
	 */
	static final byte[] shopItemIds = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1 };
	/**
	 * Maps an equipment slot to an item group: slot j takes items whose itemGroupOf value is
	 * equipSlotGroups[j]. Group 0 appears nowhere, so findEquipSlot returns -1 for ids 0 to 6 and
	 * using such an item consumes it. For example, item 17 is in group 4, which is found at slot
	 * 3.
	 */
	static final byte[] equipSlotGroups = { 3, 1, 2, 4, 5, 6, 7 };

	/**
	 * Drop pools by tier, lowest first. giveReward picks a pool, takes a random id from it and may
	 * give the item the quality 1 to 4 that belongs to that pool.
	 */
	byte[] lowItemIds = { 7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32 };
	byte[] midItemIds = { 11, 14, 18, 19, 24, 29, 33 };
	byte[] highItemIds = { 9, 12, 15, 20, 25, 30, 34 };
	byte[] topItemIds = { 21, 31 };
	/**
	 * Fresh unlock flags, one per mapNames entry. Script command '8' clears them, sets the reached
	 * scene and stores the array as record 1 of "SCENE"+characterName when that store is still
	 * empty.
	 */
	static byte[] sceneFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 00, 0, 0, 0, 0 };

	/**
	 * Copy of the unlock record last read by showSceneMenu, one byte per scene with 1 meaning
	 * reached; onAction reads entry sceneNumber - 1 before loading a scene.
	 */
	byte[] sceneRecord;

	// 关卡名称
	static final String[] mapNames = { "魔幻之门", "幽暗城", "黑石山", "月光林", "暗黑阁", "永恒之谷", "光暗异界", "光之界", "月神阁", "暗之界",
			"幻梦宫", "魔幻圣境", "幻魔之暗", "风暴大厅", "邪恶王座" };

	/**
	 * 1-based number of the current scene, last set through script command '8'. The scene menu
	 * ignores a choice equal to it.
	 */
	int sceneIndex;
	/**
	 * Experience, level and coins copied from the player when the scores screen opens; paint lists
	 * them beside the matching statLabels entries.
	 */
	public static int[] playerStats = new int[3];

	/**
	 * Which of the three ranking tables STATE_RANK_TABLE draws; it is set from the rank menu
	 * selection.
	 */
	public static int rankIndex;
	/**
	 * The player's own place in each ranking table, read from the fifth ';' field of the
	 * downloaded text.
	 */
	String[] playerRanks = new String[3];

	String[][] slotItems = new String[3][10];

	/**
	 * Ten rows of names and scores for each of the three ranking tables. onDownloadStatus resets
	 * every row to "***" and "0" before copying the received ones, so paint can draw all ten.
	 */
	String[][] rankNames = new String[3][10];
	String[][] rankScores = new String[3][10];

	/**
	 * Started from the scores screen, and once more after a first failure reported to
	 * onDownloadStatus; its data array holds the received bytes.
	 */
	public static Downloader rankingDownloader = new Downloader();
	static final byte DIR_NONE_ID = 0;
	static final byte DIR_UP_ID = 1;
	static final byte DIR_DOWN_ID = 2;
	static final byte DIR_LEFT_ID = 3;
	static final byte DIR_RIGHT_ID = 4;

	// 状态值
	static final byte STATE_SELECT = 5;
	/**
	 * screenState codes. run, keyPressed and paint dispatch on these; keyPressed also matches the
	 * bare values 12 and 42, and paint matches 42.
	 */
	static final byte STATE_PLAY = 6;
	static final byte STATE_MENU = 7;

	static final byte STATE_BATTLE = 8;

	static final byte STATE_PAUSE = 9;

	static final byte CODE_1 = 1;

	static final byte CODE_5 = 5;
	static final byte CODE_7 = 7;
	static final byte CODE_4 = 4;
	static final byte CODE_6 = 6;
	static final byte CODE_9 = 9;

	/**
	 * The screen being shown. The game thread and the key handler both read and write it. The
	 * value -1 marks a quit in progress, and run then stops repainting.
	 */
	static byte screenState;
	/**
	 * Screen that was showing when showMessage opened its box; closeMessage goes back to it.
	 */
	byte stateBeforeMessage;
	/**
	 * Screen saved by hideNotify when the canvas is hidden; resumeGame restores it.
	 */
	byte previousState;

	static final byte STATE_SPLASH = 100;

	static final byte STATE_TITLE = 101;

	static final byte STATE_HELP_TEXT = 102;

	static final byte STATE_MAIN_MENU = 104;

	/**
	 * Set by onAction right after initGame returns. No paint or keyPressed case handles it; the
	 * scripts stepped by the game thread move the screen on from here.
	 */
	static final byte STATE_ENTERING = 99;

	static final byte STATE_PLAYING = 11;

	static final byte CODE_12 = 12;

	static final byte STATE_LOADING = 13;

	static final byte STATE_MESSAGE = 14;

	static final byte STATE_GAME_MENU = 16;

	static final byte STATE_CHARACTER_PAGE = 17;

	static final byte STATE_SYSTEM_MENU = 18;
	static final byte STATE_BAG = 24;
	static final byte STATE_SKILLS = 28;
	static final byte STATE_CHARACTER_LIST = 38;
	static final byte STATE_HELP_PICTURE = 39;
	static final byte STATE_SCORES = 40;
	static final byte STATE_HELP_MENU = 41;
	static final byte CODE_42 = 42;
	static final byte STATE_SCENE_MENU = 43;
	static final byte STATE_RANK_MENU = 44;
	static final byte STATE_CONNECTING = 45;
	static final byte STATE_NETWORK_FAILED = 46;
	static final byte STATE_RANKS_RECEIVED = 47;
	static final byte STATE_TITLE_SETTINGS = 48;
	static final byte STATE_GAME_SETTINGS = 49;
	static final byte STATE_CHARACTER_ACTIONS = 50;
	static final byte STATE_RANK_TABLE = 51;
	static final byte STATE_SUSPENDED = 52;
	/**
	 * Direction keys currently held. keyPressed sets them only in STATE_PLAYING, keyReleased and
	 * hideNotify clear all four at once, and updatePlayer moves by the first one set in the order
	 * down, up, right, left.
	 */
	public static boolean upHeld;
	public static boolean downHeld;
	public static boolean leftHeld;
	public static boolean rightHeld;
	/**
	 * True from beginScene until finishLoad; keyPressed drops every key while it is set.
	 */
	public static boolean loadingScene;
	/**
	 * Cleared on every key release and on hide. While it is set and no direction is held,
	 * updatePlayer advances equipValue and animFrame.
	 */
	public static boolean dialogOpen;
	public static boolean gameOver;
	/**
	 * Direction codes stored in facingDir and moveDir. canPlace and stepUnit move along y for 1
	 * and 3 and along x for 2 and 4; codes above 4 are diagonal moves, which processMove splits
	 * into player.dirPair.
	 */
	static final byte UP = 3;
	static final byte DOWN = 1;
	static final byte LEFT = 2;
	static final byte RIGHT = 4;
	static final byte DIR_5 = 5;
	static final byte DIR_6 = 6;
	static final byte DIR_7 = 7;
	static final byte DIR_8 = 8;

	// 红色
	static final int COLOR_RED = 0xff0000;

	static final int COLOR_ORANGE = 0xc55926;

	// 白色
	static final int COLOR_WHITE = 0xffffff;

	// 黄色
	static final int COLOR_YELLOW = 0xffff00;

	// 灰色
	static final int COLOR_GRAY = 0x727272;
	static final int NONE = 0;

	static final int COLOR_DARK_GRAY = 0x222222;

	// 蓝色
	static final int COLOR_BLUE = 0xff;
	/**
	 * Rotation codes understood by drawFrameTransformed; FLAG_MIRROR is the fourth value it
	 * accepts.
	 */
	public static final int ANGLE_90 = 90;
	public static final int ANGLE_180 = 180;
	public static final int ANGLE_270 = 270;

	/**
	 * 32 << 8 = 8192 and 64 << 8 = 16384, so FLAG_MIRROR and FLAG_BIT use separate bits.
	 */
	public static final int FLAG_MIRROR = 32 << 8;

	public static final int FLAG_BIT = 64 << 8;

	private Thread gameThread;

	/**
	 * Target frame length in milliseconds. run waits out the rest of each frame, and STATE_MESSAGE
	 * adds it to elapsedMs once per tick, so a 500 ms message at 80 ms frames closes on the
	 * seventh tick (560 >= 500).
	 */
	public static int frameMs;

	/**
	 * Pack for the current scene. changeScene opens a new one for each pak name, loadImages
	 * reopens "/oe.pak", and loadScript falls back to imageLoader when a script is not in this
	 * pack.
	 */
	static ResourceLoader dataLoader;

	/**
	 * Shared pack, assigned only in the constructor. Effects, menu images, skill icons and the
	 * scripts "/start.s" and "/end.s" come from it.
	 */
	static ResourceLoader imageLoader;

	static ResourceLoader uiPak;

	/**
	 * Nine 8-by-8 panel border pieces used by drawPanel: 0, 2, 6 and 8 are the corners, 1 and 7
	 * the top and bottom edges, and 3 and 5 the left and right edges.
	 */
	Image[] borderImages;
	Image selectedSkillIcon;
	Image equipPanelImage;
	Image skillTreeImage;
	Image lockedSkillImage;
	public Image[] skillIcons;
	/**
	 * Loading-bar animation frames. paint loads them on first use and script command 'I' drops
	 * them; paint cycles through four of them by scriptPos.
	 */
	public Image[] loadingFrames;
	/**
	 * Status-bar gauges: 0 is the health fill, 1 the magic fill, and 2 the empty background that
	 * drawGauge puts under both.
	 */
	public Image[] gaugeImages;
	public Image[] scoreButtons;

	Image helpPicture;
	Image statusBarImage;

	Image arrowImage;

	Image coinImage;

	Image rankHeaderImage;
	Image rankLineImage;
	Image rankTitleImage;
	Image digitsImage;

	Image menuImage2;
	Image backgroundImage;

	Image adImage;
	static Image backgroundImage2;

	/**
	 * Holds the visible tiles plus one extra column and row. updateMapBuffer keeps it in step with
	 * the camera, mostly by shifting it one tile and drawing only the newly exposed row or column.
	 */
	static Image mapBuffer;

	/**
	 * A strip one tile row high, used to copy mapBuffer onto itself band by band when it shifts
	 * right or down.
	 */
	static Image scrollBuffer;
	int barHeight;
	/**
	 * For each block index, the mask words and the scratch pixels for drawTintedBlock. They start
	 * one entry long, so each must be replaced by an array of at least blockWidths[i] *
	 * blockHeights[i] entries before drawTintedBlock uses index i.
	 */
	static int[][] maskPixels = new int[3][1];
	static int[][] bufferPixels = new int[3][1];

	static int[] blockWidths = new int[3];
	static int[] blockHeights = new int[3];

	public static int[] effectTintModes = { 2, 1, 3, 0, 1, 3, 1, 1, 0 };
	int titleMenuChoice;

	int helpTextMode;
	int blinkCounter;
	// 设置记录：音效、光影、提示等开关
	public static byte[] settingFlags = new byte[4];
	public static final int SCREEN_HALF_W = 133;
	public static final int SCREEN_ZERO = 0;

	public static final int SCREEN_ORIGIN = 0;

	public static final int SCREEN_BASE = 0;

	/**
	 * ARGB fill for translucent panels: alpha 0x85 over black. drawPanel stores the same value
	 * again, since -2063597568 is 0x85000000 read as a signed int.
	 */
	public static int panelFillArgb = 0x85000000;

	/**
	 * Map file bytes: four header bytes (columns, rows, tile width, tile height), then two bytes
	 * per cell for layers 0 and 1, then the named-cell table and the empty-tile value. A layer-0
	 * byte of 0, or any negative cell byte, makes the cell unwalkable.
	 */
	byte[] mapData;

	public static byte[] unitData;

	public static byte xorKey = 0x2c;

	Image[] tileImages;

	/**
	 * The hero. loadMap resets it and puts it back as element 0 of activeEntities, and many
	 * methods reach it directly through this field.
	 */
	static Unit player;
	/**
	 * Units in the current map, with the player first. run updates the elements from index 1 on,
	 * canPlace treats index 0 as the player, and paint draws them sorted by their bottom edge.
	 */
	static Vector activeEntities = new Vector();
	static Vector effects = new Vector();

	byte bytesPerCell = 2;
	/**
	 * Map scroll offset in pixels, zero or negative: the map's left edge is drawn at cameraX.
	 * tryScroll keeps it between SCREEN_WIDTH - columns * tileWidth and 0, and keeps cameraY
	 * within the same kind of range for rows.
	 */
	int cameraX;
	int cameraY;

	String sceneScript;
	/**
	 * Named cells from the map file: cellIds[i] is a cell index and cellNames[i] the script file,
	 * loaded with a leading '/', that runs when the player steps into that cell.
	 */
	String[] cellNames;
	int[] cellIds;

	int columns;
	int mapRows;
	int tileWidth;
	int tileHeight;

	/**
	 * Whole tiles that fit across and down the screen, computed in loadMap; the buffers are one
	 * tile bigger each way so part-scrolled tiles still fit.
	 */
	int screenColumns;

	int screenRows;

	/**
	 * Frame cache for loadImageSet: cacheKeys[i] is a file name and cacheImages[i] its frames.
	 * cacheCount entries are in use, the arrays hold CACHE_SIZE (20), and clearUnitsAndFrameCache
	 * empties them.
	 */
	static byte cacheCount;

	static byte CACHE_SIZE = 0xa * 2;

	static String[] cacheKeys = new String[CACHE_SIZE];

	static Image[][] cacheImages = new Image[CACHE_SIZE][1];

	byte menuCursor;
	/**
	 * pieceId of the unit last bumped into, or -1 for none. canPlace sets it on contact;
	 * removePiece and the player stepping off the map clear it; processAction, performAttack and
	 * addPiece look the unit up by it.
	 */
	int contactUnitId;
	/**
	 * Cell index of the last point canPlace tested, or -1; processAction runs a touch script only
	 * when this index lies inside the map.
	 */
	int checkedCell;

	/**
	 * Set by canPlace when terrain, not another unit, stopped the move; it is cleared at the start
	 * of each canPlace call.
	 */
	boolean blockedFlag;

	/**
	 * Set by canPlace when a non-player unit ran into the player and started its touch script;
	 * updateUnit then keeps that unit in place instead of turning it away.
	 */
	boolean isEngaged;

	int readPos;

	/**
	 * Counts game-thread iterations; beginScene resets it. The splash screen changes images at 18
	 * and 36 and ends at 50 (about four seconds at 80 ms frames), and regeneration in
	 * STATE_PLAYING keys off its multiples of 8 and 3.
	 */
	int frameTicks;
	/**
	 * Ticks since the skill selection or the last reward text. paint shows the skill name while it
	 * is below 20 and the reward message from 20 to 39, so setting it to 20 shows a message for 20
	 * ticks.
	 */
	int messageTimer;

	int equipValue;
	/**
	 * Pak name last passed to changeScene, set even when that pak was already open; runScript
	 * copies it into currentPak.
	 */
	String pendingScene = null;

	int lastCell;

	String currentMap;
	boolean nameConfirmed;

	String currentPak;

	/**
	 * Pak currently open in dataLoader, with " " meaning none. When changeScene is asked for this
	 * same name, it only shows the loading screen and reloads nothing.
	 */
	String loadedPak = new String(" ");
	/**
	 * Source of pieceIds for placed units. addPiece increments before use, so after loadMap resets
	 * it to 0 the map's units get ids 1, 2, 3 and so on, leaving 0 to the player.
	 */
	int pieceCounter;

	boolean resumingSave;

	/**
	 * Player level at the time the current map was loaded; addPiece makes new units stronger by
	 * the levels gained since then.
	 */
	int mapEntryLevel;

	/**
	 * Camera and player position snapshot read from a save in initGame. finishLoad restores it
	 * after the scene scripts have run, and addPiece keeps new units off savedPosX, savedPosY.
	 */
	int savedCameraX;
	int savedCameraY;
	int savedPosX;

	int savedPosY;

	int savedScreenX;

	int savedScreenY;
	byte savedFacing;

	int messageTimer2;
	/**
	 * Length of the spawn record arrays. spawnUnits appends only while queueLength + 1 is below
	 * it, so at most four spawns are recorded.
	 */
	int LIST_CAPACITY = 5;

	int[] queueIds = new int[LIST_CAPACITY];
	int[] queueCounts = new int[LIST_CAPACITY];

	int queueLength;
	/**
	 * Layer-0 tile value of open floor. spawnUnits places units only on it, and the minimap draws
	 * a dot for each such cell.
	 */
	int emptyTile;
	/**
	 * Item table: a two-byte big-endian count, then one row per item of itemFieldCount fields,
	 * each itemFieldBytes bytes long, read through getScaledStat.
	 */
	static byte[] itemData;

	static byte skillFieldCount = 10;
	static byte skillFieldBytes = 2;

	static byte itemFieldCount = 10;

	static byte itemFieldBytes = 2;
	String[] itemNames;
	String[] itemDescriptions;
	static byte[] skillData;

	String[] skillNames;

	String[] skillDescriptions;

	/**
	 * 16-by-16 item icons indexed by item id; selectImages and paintStatus index it directly with
	 * bag and equipment ids.
	 */
	Image[] itemIconImages;

	/**
	 * Skill bound to the action key. It is saved with the game, set by the number keys, and copied
	 * into player.actionChoice when a game starts.
	 */
	public static int chosenSkill;

	String characterName;
	String[] saveNames;
	boolean shopOpen;
	/**
	 * True after beginScene and false after script command 'f'. While it is false, processAction
	 * talks to a touched unit and refuses skills whose field 1 is not zero.
	 */
	public static boolean combatAllowed;

	/**
	 * Where the bag screen returns on the right soft key: true goes back to the game menu, and
	 * false (set by openShop) goes straight back to play.
	 */
	boolean fromGameMenu = true;
	boolean showMinimap = false;

	int fadeLevel;
	int fadeTarget;

	/**
	 * Return point of the portal: the pak and script of the scene where it was opened, and the
	 * cell there. portalStage tracks the steps through openPortal, script command 'g' and
	 * finishLoad, and all of it is saved with the game.
	 */
	String portalPak = " ";
	String portalScript = " ";

	int portalCellX;

	int portalCellY;
	int portalStage = -1;

	String message = "";
	int animFrame;

	static final int MAX_LEVEL = 0x1e;

	/**
	 * Thirty bag slots of item ids, -1 for empty; bagQualities holds each slot's quality, 0 to 4,
	 * in parallel. Changes to a slot are mirrored in bagQualities and, while the bag screen is
	 * open, in bagList.icons.
	 */
	static byte[] bagItems;
	static byte[] bagQualities;
	static byte equipSlotCount = 7;

	/**
	 * Both buffers are sized from equipSlotCount at class load, 7 bytes each.
	 */
	static byte[] equippedItems = new byte[equipSlotCount];
	static byte[] equippedQualities = new byte[equipSlotCount];

	/**
	 * Experience threshold carried from one level-up to the next. calcLevelExp scales it for level
	 * 3 and up, and saveGame stores it.
	 */
	int nextLevelExp;

	/**
	 * Level of each skill, with 0 or below meaning not learned. initGame sizes it from the skill
	 * table and starts skills 0 and 2 at level 1.
	 */
	static byte[] skillLevels;

	/**
	 * Full character-list entry of the selected character: a name, then a space and level text.
	 * splitField field 1 gives the name that the record store names are built from.
	 */
	public static String playerKey = "player";

	int characterEntryCount;
	/**
	 * First bag slot holding item 0 or 1 (health) and item 2 or 3 (mana), or -1 if there is none.
	 * The star and pound keys use them, and paintStatus draws their icons.
	 */
	int healthPotionSlot;
	int manaPotionSlot;
	/**
	 * Menu overlays. A non-null field means that overlay is open: paint and keyPressed test these
	 * for null, and closing one sets it back to null.
	 */
	Menu gameMenu;
	Menu statsList;
	Menu attributeMenu;
	Menu systemMenu;
	Menu messageBox;
	Menu confirmMenu;
	Menu skillInfoMenu;
	Menu bagList;
	Menu equipList;
	Menu shopList;
	Menu skillGrid;
	Menu characterList;
	Menu titleHelpMenu;
	Menu sceneMenu;
	Menu helpTextMenu;
	Menu titleMenu;

	Menu rankMenu;

	Menu settingsMenu;
	Menu characterActionMenu;
	public static final byte ALIGN_LEFT = 3;
	public static final byte ALIGN_CENTER = 4;
public static final byte ALIGN_RIGHT = 5;
	/**
	 * Message box lifetime: durationMs comes from showMessage, and elapsedMs grows by frameMs each
	 * tick until it reaches durationMs.
	 */
	int durationMs;
	int elapsedMs;

	static String[] messageBoxLines;
	boolean sceneReady = true;

	String hudText;

	/**
	 * Index of the script line stepScript runs next. It is static, as is the line list, so one
	 * script runs at a time across the game.
	 */
	private static int scriptPos;
	/**
	 * Index of the first '4' (message) or 'I' line in the loaded script, or the line count when
	 * there is no such line. The loading screen measures progress as scriptPos against it.
	 */
	public int firstMessageLine;
	private static Vector scriptLines;
	/**
	 * Script variables in declaration order, rebuilt by runVarScript. saveGame writes only their
	 * values, by position, so the declaration order in "/var.s" decides which saved value lands
	 * where.
	 */
	public static Vector variables;
	/**
	 * Script interpreter state. 3 lets stepScript run the next line, 4 holds it while a load or
	 * message is in progress, and 5 means the script has ended. updatePlayer acts only at 5, and
	 * canPlace starts touch scripts only at 5.
	 */
	public static int scriptState;
	String currentScript;

	/**
	 * Makes the next updateMapBuffer redraw every tile instead of shifting the buffer; loadMap
	 * sets it.
	 */
	public boolean needsRedraw = true;

	/**
	 * True while runVarScript steps the script itself, so run does not step it as well.
	 */
	boolean runningScript;

	boolean firstRun = true;

	/**
	 * First tile column and row currently drawn at the top-left of mapBuffer; updateMapBuffer
	 * compares them with the camera to decide what to shift.
	 */
	public int viewColumn;

	public int viewRow;

	Image splashImage1;

	Image splashImage2;

	Image splashImage3;
	/**
	 * The first loadImages call keeps the dataLoader that the constructor opened on "/oe.pak";
	 * later calls reopen it, because changeScene will have replaced it by then.
	 */
	boolean firstLoad = true;
	// bytes per unit record in /x.spr, as read by the Unit constructor
	static int unitRecordSize = 44;
	static boolean boostActive = true;

	/**
	 * Reads the option flags, loads the images and sound used before any scene, then starts the
	 * game thread on the splash screen.
	 */
	public GameScreen() {
		// 读取设置记录，没有时以全部打开的设置新建
		try {
			// Store "ST" holds a single record of four flags: sound, lighting, hints and a fourth
			// option. An empty store gets a record with all four on, and a record-store error
			// leaves the in-memory flags as they are.
			RecordStore store = RecordStore.openRecordStore("ST", true);
			if (store.getNumRecords() > 0) {
				// The stored record replaces the array, so settingFlags takes whatever length record 1
				// holds.
				settingFlags = store.getRecord(1);
			} else {
				settingFlags[0] = settingFlags[1] = settingFlags[2] = settingFlags[3] = 1;
				store.addRecord(settingFlags, 0, settingFlags.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
		// Lighting follows flag 1 from here on; paint draws effect overlays only while it is on.
		GameCanvas.lightingOn = settingFlags[1] == 1;
		imageLoader = new ResourceLoader("/co.pak", true);
		dataLoader = new ResourceLoader("/au.pak", true);
		GameCanvas.bgMusic = new SoundPlayer("/bg.mid", "audio/midi");
		dataLoader = new ResourceLoader("/oe.pak", true);
		backgroundImage = dataLoader.loadImage("/m.png");
		// Item icons are 16 by 16 and the gauge frames 28 by 28, each cut from one strip by
		// splitFrames.
		itemIconImages = splitFrames(dataLoader.loadImage("/a.png"), 16, 16);
		gaugeImages = splitFrames(dataLoader.loadImage("/q.png"), 28, 28);
		statusBarImage = dataLoader.loadImage("/bar.png");
		barHeight = statusBarImage.getHeight();
		// Preloads effect frames into slots 0 to 3 and 5; initGame loads slot 4. Every slot loaded
		// here except 2 is stored with its three rotated copies.
		Effect.imageCache[0] = loadImageSet(imageLoader, "/m2.png", Effect.frameWidths[0], Effect.frameHeights[0], true, false);
		Effect.imageCache[1] = loadImageSet(imageLoader, "/m3.png", Effect.frameWidths[1], Effect.frameHeights[1], true, false);
		Effect.imageCache[2] = loadImageSet(imageLoader, "/m4.png", Effect.frameWidths[2], Effect.frameHeights[2], false, false);
		Effect.imageCache[3] = loadImageSet(imageLoader, "/m5.png", Effect.frameWidths[3], Effect.frameHeights[3], true, false);

		Effect.imageCache[5] = loadImageSet(imageLoader, "/m7.png", Effect.frameWidths[5], Effect.frameHeights[5], true, false);
		
		// The splash images come straight from the application jar, not through a pack; a failed
		// load leaves the remaining ones null.
		try {
			splashImage1 = Image.createImage("/mo.png");
			splashImage2 = Image.createImage("/sp.png");
			splashImage3 = Image.createImage("/m8.png");
		} catch(IOException e) {}
		// The game thread starts ticking in STATE_SPLASH, and after 50 ticks it calls loadImages,
		// which moves on to the title screen.
		screenState = STATE_SPLASH;
		frameMs = 80;
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * The sound flag is settingFlags[0]. Turning it off goes through stopSounds rather than stopping
	 * the player here. Every setter writes the whole settingFlags array back.
	 */
	public void setSoundOn(boolean on) {
		if (on) {
			settingFlags[0] = 1;
			GameCanvas.bgMusic.play(true);
		} else {
			settingFlags[0] = 0;
			stopSounds();
		}
		saveSettings();
	}

	/**
	 * settingFlags[1] also drives GameCanvas.lightingOn.
	 */
	public void setLightingOn(boolean on) {
		if (on) {
			settingFlags[1] = 1;
			GameCanvas.lightingOn = true;
		} else {
			settingFlags[1] = 0;
			GameCanvas.lightingOn = false;
		}
		saveSettings();
	}

	/**
	 * Flag 2 decides whether script command 'I' shows the help picture after a scene loads;
	 * closing that picture during play clears the flag.
	 */
	public void setHintsOn(boolean on) {
		if (on) {
			settingFlags[2] = 1;
		} else {
			settingFlags[2] = 0;
		}
		saveSettings();
	}

	public void setOptionThree(boolean on) {
		if (on) {
			settingFlags[3] = 1;
		} else {
			settingFlags[3] = 0;
		}
		saveSettings();
	}

	/**
	 * Overwrites record 1, which the constructor created, with all four flags. A failure is
	 * ignored and the stored flags stay as they were.
	 */
	private void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("ST", true);
			store.setRecord(1, settingFlags, GameScreen.SCREEN_ZERO, settingFlags.length);
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	/**
	 * Called when the canvas is hidden. While the character list exists, which includes the time
	 * the name-entry form covers the canvas, nothing changes. Otherwise held keys are released,
	 * title screens switch to the suspended notice, and sound stops.
	 */
	protected void hideNotify() {
		if (characterList != null) {
			return;
		}
		// Keep the state from before the first hide, so a second hide never makes resumeGame
		// return into STATE_SUSPENDED itself.
		if (screenState != STATE_SUSPENDED) {
			previousState = screenState;
		}
		dialogOpen = false;
		rightHeld = false;
		leftHeld = false;
		downHeld = false;
		upHeld = false;
		// Play is paused behind the system menu, so the player comes back to that menu.
		if (screenState == STATE_PLAYING) {
			openSystemMenu();
		}
		// Only STATE_TITLE and STATE_MAIN_MENU, or an open title menu, switch to STATE_SUSPENDED while hidden.
		if (screenState == STATE_TITLE || screenState == STATE_MAIN_MENU || titleMenu != null) {
			screenState = STATE_SUSPENDED;
		}
		stopSounds();
		repaintNow();
	}

	protected void showNotify() {
		repaintNow();
	}

	/**
	 * Returns to the screen saved by hideNotify and restarts the music when the sound flag is on;
	 * keyPressed calls it on the right soft key from STATE_SUSPENDED.
	 */
	public void resumeGame() {
		screenState = previousState;
		if (settingFlags[0] == 1) {
			GameCanvas.bgMusic.play(true);
		}
		repaintNow();
	}

	/**
	 * Handles both commands of the name-entry form. OK with a non-blank name that no saved entry
	 * already uses appends a new character and rebuilds the list; a blank or taken name returns
	 * with the form still showing. Any other command just brings the canvas back.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			String enteredName = nameField.getString();
			if (enteredName.trim().length() <= 0) {
				return;
			}
			// 名字已存在时不新建角色
			try {
				RecordStore store = RecordStore.openRecordStore("RLS", true);
				for (int i = 1; i <= store.getNumRecords(); i++) {
					ByteArrayInputStream bytesIn = new ByteArrayInputStream(store.getRecord(i));
					DataInputStream dataIn = new DataInputStream(bytesIn);
					String s = dataIn.readUTF();
					dataIn.close();
					bytesIn.close();
					// Each entry is a name, a space and level text, so only field 1 is compared. A
					// record-store error skips the check, and the name is added anyway.
					if (splitField(s, 1, " ").equals(enteredName)) {
						store.closeRecordStore();
						return;
					}
				}
				store.closeRecordStore();
			} catch (Exception e) {}
			// The new entry is the bare name; saveGame later rewrites it as the name plus the
			// level.
			saveRecord(enteredName, false, 0);
			loadCharacterList();
		}
		GameMIDlet.display.setCurrent(this);
	}

	/**
	 * Rewrites every "RLS" record whose name field equals key with value. All entries are read
	 * first, then each match is overwritten in place, so record ids and list order stay the same.
	 */
	public void updateRecord(String value, String key) {
		try {
			RecordStore store = RecordStore.openRecordStore("RLS", true);
			if (store.getNumRecords() > GameScreen.SCREEN_ZERO) {
				int numRecords = store.getNumRecords();
				String[] names = new String[numRecords];
				ByteArrayInputStream bytesIn = null;
				DataInputStream dataIn = null;
				for (int i = GameScreen.SCREEN_ZERO; i < numRecords; i++) {
					bytesIn = new ByteArrayInputStream(store.getRecord(i + 1));
					dataIn = new DataInputStream(bytesIn);
					names[i] = dataIn.readUTF();
				}
				dataIn.close();
				bytesIn.close();
				ByteArrayOutputStream bytesOut = null;
				DataOutputStream dataOut = null;
				for (int i = GameScreen.SCREEN_ZERO; i < numRecords; i++) {
					if (splitField(names[i], 1, " ").equals(key)) {
						bytesOut = new ByteArrayOutputStream();
						dataOut = new DataOutputStream(bytesOut);
						dataOut.writeUTF(value);
						byte[] bytes = bytesOut.toByteArray();
						store.setRecord(i + 1, bytes, GameScreen.SCREEN_ZERO, bytes.length);
					}
				}
				dataOut.close();
				bytesOut.close();
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	/**
	 * Stores text as a writeUTF record in "RLS". It is appended when replace is false, and
	 * otherwise written over recordId, which must already exist.
	 */
	public void saveRecord(String text, boolean replace, int recordId) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bytesOut);
			RecordStore store = RecordStore.openRecordStore("RLS", true);
			dataOut.writeUTF(text);
			byte[] bytes = bytesOut.toByteArray();
			if (!replace) {
				store.addRecord(bytes, GameScreen.SCREEN_ZERO, bytes.length);
			} else {
				store.setRecord(recordId, bytes, GameScreen.SCREEN_ZERO, bytes.length);
			}
			store.closeRecordStore();
			dataOut.close();
			bytesOut.close();
		} catch (Exception e) {}
	}

	/**
	 * Deletes a character: its "RLS" entry, its "SCENE" store and its "ROLE" save. Record ids
	 * cannot be renumbered, so the whole list store is deleted and the kept entries are added
	 * back, getting ids 1 to kept in their old order. Each step has its own try, so a failure in
	 * one does not stop the others.
	 */
	public void removeSaveSlot(String name){
		int kept=0;
		try{
			String entry;
			int count;
			RecordStore rs = RecordStore.openRecordStore("RLS", true);
			if ((count = rs.getNumRecords()) <= 0){
				rs.closeRecordStore();
				return;
			}
			saveNames = new String[count];
			ByteArrayInputStream bais = null;
			DataInputStream dis=null;
			for (int i = 0; i < count; i++)
			{
				bais = new ByteArrayInputStream(rs.getRecord(i + 1));
				dis = new DataInputStream(bais);
				entry = dis.readUTF();
				dis.close();
				bais.close();
				if (!splitField(entry, 1, " ").equals(name))
					saveNames[kept++] = entry;
			}
			rs.closeRecordStore();
			RecordStore.deleteRecordStore("RLS");
		} catch(Exception e){
		}
		try{
			RecordStore sceneStore = RecordStore.openRecordStore("SCENE"+name, true);
			if (sceneStore.getNumRecords() <= 0)
			{
				sceneStore.closeRecordStore();
			}
			else
			{
				sceneStore.deleteRecord(1);
				sceneStore.closeRecordStore();
				RecordStore.deleteRecordStore("SCENE"+name);
			}
		}
		catch(Exception ex){
		}
		try{
			// Opening with create set makes sure the store exists, so deleteRecordStore has
			// something to delete.
			RecordStore.openRecordStore("ROLE"+name, true).closeRecordStore();
			RecordStore.deleteRecordStore("ROLE"+name);
		}
		catch(Exception ex){
		}
		try{
			RecordStore rs = RecordStore.openRecordStore("RLS", true);
			for (int i = 0; i<kept; i ++)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 输出流字节数组
				DataOutputStream dos = new DataOutputStream(baos); // 输出流
				dos.writeUTF(saveNames[i]);
				byte[] temp = baos.toByteArray();
				rs.addRecord(temp, 0, temp.length);
				dos.close();
				baos.close();
			}
			rs.closeRecordStore();
		} catch(Exception e){
		}
	}

	/**
	 * Reloads the title-screen images and goes to STATE_TITLE. Each image loads only if its field
	 * is null, so releaseResources, which nulls the gauges and status bar, gets those back while
	 * images still held are reused.
	 */
	public void loadImages(){
		if (!firstLoad){
			dataLoader = new ResourceLoader("/oe.pak", true);
		} else {
			firstLoad = false;
		}
		if (backgroundImage == null){
			backgroundImage = dataLoader.loadImage("/m.png");
		}

		if (backgroundImage2 == null){
			backgroundImage2 = dataLoader.loadImage("/mbg.png");
		}

		if (itemIconImages == null){
			itemIconImages = splitFrames(dataLoader.loadImage("/a.png"), 16, 16);
		}

		if (gaugeImages == null){
			gaugeImages = splitFrames(dataLoader.loadImage("/q.png"), 28, 28);
		}

		if (statusBarImage == null){
			statusBarImage = dataLoader.loadImage("/bar.png");
		}

		if (adImage == null){
			adImage = dataLoader.loadImage("/ad.png");
		}

		if(borderImages==null)
		{
			borderImages = splitFrames(dataLoader.loadImage("/r.png"),8,8);
		}

		titleMenuChoice = 0;
		screenState = STATE_TITLE;

		// Brings the music in line with the sound flag on reaching the title.
		if (bgMusic != null)
		{
			if (settingFlags[0]==1)
			{
				bgMusic.play(true);
			}
			else
			{
				bgMusic.stop();
			}
		}
	}

	/**
	 * Game loop. Each pass steps the script once (unless runVarScript is stepping it), advances
	 * the tick counters, updates the current screen, repaints, and then yields until frameMs has
	 * passed since the pass began.
	 */
	public void run(){
		long stamp;
		while (true)
		{
			stamp = System.currentTimeMillis();

			if (!runningScript){
				stepScript();
			}
			frameTicks++;
			messageTimer++;

			switch (screenState)
			{
				// Play tick: player movement first, then magic and stamina regeneration, then
				// effects and on-screen units. Index 0 of activeEntities is the player and is
				// skipped in the unit loop.
				case STATE_PLAYING:
				{
					updatePlayer();
					// Magic is added every 8th tick and stamina every 3rd tick.
					if (frameTicks % 8 == 0)
					{
						// At level 4 this adds 5 magic every 8 ticks, about every 640 ms at 80 ms
						// frames, capped at maxMagic.
						addMagic(player.charLevel + 1);
					}
					if (frameTicks % 3 == 0)
					{
						// Agility 25 gives 25 / 10 + 1 = 3 stamina every 3 ticks.
						addStamina(player.agility / 10 + 1);
					}
					Effect effect;
					for (int i = 0; i < effects.size(); i++)
					{
						effect = (Effect) effects.elementAt(i);
						if (effect.finished)
						{
							effects.removeElementAt(i);
							System.gc();
						}
						else
						{
							effect.update();
						}
					}
					Unit unit;
					for (int i = 1; i < activeEntities.size(); i++)
					{
						unit = (Unit) activeEntities.elementAt(i);
						if (isOnScreen(unit))
						{
							updateUnit(unit);
						}
					}
					break;
				}
				case STATE_MESSAGE:
					elapsedMs += frameMs;
					messageBox.update();
					if (elapsedMs >= durationMs)
					{
						closeMessage();
					}
					break;
				// Each connecting tick sleeps two seconds on the game thread, so while connecting
				// the loop repaints about every two seconds; onDownloadStatus moves the state on.
				case STATE_CONNECTING:
				{
					try{
						Thread.sleep(2000L);
					} catch(Exception e){
					}
					break;
				}
				// skillIcons are cut again on every splash tick. At tick 50 the splash images are
				// released and loadImages switches to the title.
				case STATE_SPLASH:
				{
					skillIcons = splitFrames(imageLoader.loadImage("/mf.png"), 16, 16);
					if (frameTicks == 50)
					{
						splashImage1 = null;
						splashImage2 = null;
						splashImage3 = null;
						loadImages();
					}
					break;
				}
				case STATE_HELP_TEXT:
				{
					if (helpTextMode==2 || helpTextMode == 0)
					{
						helpTextMenu.update();
					}
					break;
				}
			}
			// After a quit from the main menu screenState is -1, and no more repaints are
			// requested.
			if (screenState != -1) {
				repaintNow();
			}
			// Busy-yields until frameMs milliseconds have passed since the frame started.
			while(System.currentTimeMillis() - stamp < frameMs){
				Thread.yield();
			}
		}
	}

	public void drawImageIfPresent(Graphics g, Image image, int x, int y)
	{
		if (image != null)
		{
			g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
		}
	}

	// 按角度(90/180/270)或水平翻转(8192)绘制图片
	public void drawFrameTransformed(Graphics g, Image source, int x, int y, int angle)
	{
		// Maps the angle code to a Sprite transform: 90 to TRANS_ROT270, 180 to TRANS_ROT180, 270
		// to TRANS_ROT90, FLAG_MIRROR to TRANS_MIRROR, and any other value to 0, an untransformed
		// copy. A new Image is created on each call.
		int transform=0;
		switch(angle)
		{
			case ANGLE_90:
				transform = Sprite.TRANS_ROT270;
				break;
			case ANGLE_180:
				transform = Sprite.TRANS_ROT180;
				break;
			case ANGLE_270:
				transform = Sprite.TRANS_ROT90;
				break;
			case FLAG_MIRROR:
				transform = Sprite.TRANS_MIRROR;
				break;
		}
		source = Image.createImage(source, 0, 0, source.getWidth(),source.getHeight(), transform);
		g.drawImage(source,x,y,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Returns the group whose id range holds value, by adding group sizes until the sum passes it.
	 * For id 17 the sums run 7, 10, 13, 16, 22, so the answer is 4. Ids of 35 and up return -1,
	 * and negative values return 0.
	 */
	public int itemGroupOf(int value) {
		for (int i = 0, sum = 0; i < groupSizes.length; i++)
			if ((sum += groupSizes[i]) > value) return i;
		return -1;
	}

	/**
	 * Builds an icon grid. Index 0 is the bag, placed on the right half with bagQualities
	 * attached; any other index is the shop list from shopItemIds on the left. Cells are 17 pixels
	 * with a 1-pixel gap, and wrapping and scrolling are turned off.
	 */
	private Menu buildItemMenu(int index)
	{

		Menu menu;
		if (index == 0){
			menu=new Menu(selectImages(bagItems), SCREEN_WIDTH / 2 + 2, 30, 5, 3);
			menu.qualities=bagQualities;
		} else {
			menu=new Menu(selectImages(shopItemIds), SCREEN_WIDTH / 2 - 62, 30, 5, 3);
		}
		menu.cellWidth = 17;
		menu.cellHeight = 17;
		menu.gap = 1;
		menu.wrapAround = false;
		menu.scrollable = false;

		menu.active = true;
		menu.layout();
		return menu;
	}

	/**
	 * Builds the seven-cell equipment grid from equippedItems with its own slot rectangles and
	 * equippedQualities, with keepsFocus set.
	 */
	private Menu buildEquipMenu()
	{

		Menu menu = new Menu(selectImages(equippedItems), 0, 0, equipSlotCount, 1);
		menu.qualities=equippedQualities;
		menu.setBounds(equipSlotXs, equipSlotYs, equipSlotWidths, equipSlotHeights);
		menu.wrapAround = false;
		menu.scrollable = false;
		menu.setActive(true);
		menu.active = true;
		menu.keepsFocus = true;
		menu.layout();
		return menu;
	}

	/**
	 * Maps item ids to icons; a negative id, meaning an empty cell, leaves its entry null.
	 */
	private Image[] selectImages(byte[] selected)
	{
		Image[] images = new Image[selected.length];
		for (int i = 0; i < images.length; i++)
		{
			if (selected[i] >= 0)
			{
				images[i] = itemIconImages[selected[i]];
			}
		}
		return images;
	}

	/**
	 * Draws text with a one-pixel outline: four copies shifted left, right, up and down in the
	 * outline color, then the text in color on top.
	 */
	public void drawOutlinedText(Graphics graphics, String text, int x, int y, int outline, int color){
		graphics.setColor(outline);
		graphics.drawString(text, x - 1, y, Graphics.TOP|Graphics.LEFT);
		graphics.drawString(text, x + 1, y, Graphics.TOP|Graphics.LEFT);
		graphics.drawString(text, x, y - 1, Graphics.TOP|Graphics.LEFT);
		graphics.drawString(text, x, y + 1, Graphics.TOP|Graphics.LEFT);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Breaks text into lines narrower than width in smallFont. A '\n' ends a line and is dropped;
	 * when adding a character reaches width, the line ends before that character, which starts the
	 * next line. A '\n' is appended first, so the last line is always flushed, and text ending in
	 * '\n' gives a final empty line: "ab\ncd" becomes "ab", "cd", while "ab\n" becomes "ab", "".
	 */
	public static String[] wrapText(String text, int width)
	{
		int lineCount=0, lineStart=0, lineWidth=0, length=0;
		Vector vector = new Vector();
		text += '\n';
		length = text.length();
		for (int i = 0; i < length; i++){
			lineWidth += smallFont.charWidth(text.charAt(i));
			if (lineWidth >= width || text.charAt(i) == '\n'){
				vector.addElement(new String(text.substring(lineStart, i)));
				lineStart = i;
				if (text.charAt(i) == '\n'){
					lineStart++;
				}
				lineCount++;
				lineWidth = text.charAt(i) == '\n' ? 0 : smallFont.charWidth(text.charAt(i));
			}
		}
		String[] strings = new String[vector.size()];
		for (int i = 0; i < strings.length; i++){
			strings[i] = (String) vector.elementAt(i);
		}
		return strings;
	}

	/**
	 * Starts a game for characterName. It loads the unit, item and skill tables, builds the player
	 * with default skills and an empty bag and equipment, runs "/var.s" to declare the script
	 * variables, then either restores the "ROLE" save or loads "/start.s". The game thread steps
	 * whatever script is left loaded.
	 */
	public void initGame(boolean resumeSave)
	{
		Effect.imageCache[4]=loadImageSet(imageLoader, "/m6.png",Effect.frameWidths[4],Effect.frameHeights[4],true,false);

		beginScene("");

		unitData=dataLoader.loadBytes("/x.spr");
		player = new Unit(0, 0);
		player.owner = 1;

		nextLevelExp = calcLevelExp();

		itemData = dataLoader.loadBytes("/arm.g");
		// The first two bytes of the table are a big-endian count; masking the low byte keeps it
		// unsigned, so bytes 0x01 and 0x90 give 400.
		int armCount=itemData[0] << 8 | itemData[1] & 255;

		itemNames = new String[armCount];
		itemDescriptions = new String[armCount];
		parseKeyValues("/arm.ini",armCount,itemNames,itemDescriptions);

		skillData = dataLoader.loadBytes("/sk.g");
		int skillCount = skillData[0] << 8 | skillData[1] & 255;

		skillNames=new String[skillCount];
		skillDescriptions=new String[skillCount];
		parseKeyValues("/sk.ini",skillCount,skillNames,skillDescriptions);

		cameraY=0;
		cameraX=0;
		portalStage=-1;
		portalCellY=-1;
		portalCellX=-1;

		// bagItems/equippedItems use -1 for an empty cell, which selectImages leaves as null.
		skillLevels = new byte[skillCount];
		bagItems = new byte[30];
		bagQualities = new byte[30];
		int index;
		for (index = 29; index >= 0; index--)
		{
			bagItems[index] = -1;
			bagQualities[index] = 0;
		}

		for (index = equipSlotCount-1; index >= 0; index--)
		{
			equippedItems[index] = -1;
			equippedQualities[index] = 0;
		}

		for (index = skillCount - 1; index >= 0; index--)
		{
			skillLevels[index]=0;
		}
		// Skills 0 and 2 start learned, and skill 2 is the one bound to the action key.
		skillLevels[0]=1;
		skillLevels[2]=1;

		chosenSkill=2;
		// The loading screen is painted before the variable script runs synchronously below.
		screenState=STATE_LOADING;
		repaintNow();


		runVarScript();

		// A save exists for this name: its pak and section script are reopened, and the stored
		// values overwrite the defaults.
		if (resumeSave){
			RecordStore recordStore;
			try {
				recordStore = RecordStore.openRecordStore("ROLE" + characterName, true);
				if (recordStore.getNumRecords() <= 0){
					scriptState = 3;
					recordStore.closeRecordStore();
					return;
				}
				// scriptState 5 keeps stepScript idle while the record is read. The line list is
				// emptied and loadedPak reset so that the "M" command below really reopens the
				// saved pak.
				scriptState = 5;
				scriptLines.removeAllElements();
				loadedPak = " ";
				beginScene("");
				repaintNow();
				ByteArrayInputStream byteIn = new ByteArrayInputStream(recordStore.getRecord(1));
				DataInputStream dis = new DataInputStream(byteIn);

				// The read order here must match the write order in saveGame field by field, or
				// every later field shifts. portalStage is read twice, and the second read is
				// the value kept.
				short slotCount = dis.readShort();
				// Values are assigned by position, so "/var.s" must declare at least slotCount
				// variables, in the order they were saved.
				for (int i = 0; i < slotCount; i++)
				{
					((Variable) variables.elementAt(i)).value = dis.readInt();
				}

				cameraX = dis.readShort();
				cameraY = dis.readShort();

				player.charLevel = dis.readShort();
				player.expPoints = dis.readInt();
				player.coins = dis.readInt();
				nextLevelExp = dis.readInt();

				player.hp = dis.readInt();
				player.maxHp = dis.readInt();
				player.magic = dis.readInt();
				player.maxMagic = dis.readInt();
				player.baseDamage = dis.readInt();
				player.defense = dis.readInt();
				player.posX = dis.readShort();
				player.posY = dis.readShort();
				player.screenX = dis.readShort();
				player.screenY = dis.readShort();

				player.facingDir = dis.readByte();
				player.staminaLeft = dis.readInt();
				player.maxStamina = dis.readInt();
				player.freeStatPoints = dis.readShort();
				player.freeSkillPoints = dis.readShort();
				player.strength = dis.readShort();
				player.agility = dis.readShort();
				player.vitality = dis.readShort();
				player.energy = dis.readShort();

				player.hitChance = dis.readByte();
				portalStage = dis.readByte();
				chosenSkill = dis.readByte();

				for (int i = 0; i < skillCount; i++)
				{
					skillLevels[i] = dis.readByte();
				}

				for (int i = 0; i < 30; i++)
				{
					bagItems[i] = dis.readByte();
					bagQualities[i] = dis.readByte();
				}
				updatePotionSlots();

				for (int i = 0; i < equipSlotCount; i++)
				{
					equippedItems[i] = dis.readByte();
					equippedQualities[i] = dis.readByte();
				}

				// Each string is a one-byte length followed by that many bytes, as saveGame writes
				// it. The second string is read into sectionName and passed to executeCommand with a
				// "6" prefix.
				byte[] array=new byte[dis.readByte()];
				dis.read(array);
				currentPak = new String(array);

				array = new byte[dis.readByte()];
				dis.read(array);
				String sectionName = new String(array);

				// These are snapshots of the values just read, taken before the reads below and
				// before executeCommand runs.
				savedCameraX = cameraX;
				savedCameraY = cameraY;
				savedPosX = player.posX;
				savedPosY = player.posY;
				savedScreenX = player.screenX;
				savedScreenY = player.screenY;
				savedFacing = player.facingDir;

				portalCellX = dis.readShort();
				portalCellY = dis.readShort();
				portalStage = dis.readByte();

				array = new byte[dis.readByte()];
				dis.read(array);
				portalPak = new String(array);

				array = new byte[dis.readByte()];
				dis.read(array);
				portalScript = new String(array);

				executeCommand("M" + currentPak);
				executeCommand("6" + sectionName);
				// runScript left scriptPos at -1 for stepScript's increment, but no increment
				// follows a direct executeCommand call, so it is set to 0 here to start on the
				// first line.
				scriptPos = 0;

				dis.close();
				byteIn.close();
				recordStore.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
			// From here the game thread steps the section script, and its finishLoad puts back the
			// saved camera and position because resumingSave is still true.
			scriptState = 3;
		}
		else
		{
			loadScript(imageLoader, "/start.s");
			scriptState = 3;
		}

		// Binds the restored or default skill to the action key and its icon to the status bar.
		player.actionChoice = chosenSkill;
		selectedSkillIcon = skillIcons[player.actionChoice];
	}

	/**
	 * Splits comma-separated text into alternating keys and values: "a,x,b,y," gives keys a, b and
	 * values x, y. Text after the last comma is ignored, and the keys and values arrays must have
	 * room for every pair in the file.
	 */
	private void parseKeyValues(String fileName,int count, String[] keys, String[] values)
	{
		String content = dataLoader.loadText(fileName);
		int start=0,fields=0;
		int keyIndex=0,valueIndex=0;
		int length = content.length();
		for(int pos=0;pos<length;pos++)
		{
			if (content.charAt(pos)==',')
			{
				if (fields%2==0)
				{
					keys[keyIndex++]=new String(content.substring(start,pos));
				}
				else
				{
					values[valueIndex++]=new String(content.substring(start,pos));
				}
				fields++;
				start=pos+1;
			}
		}
	}

	/**
	 * Writes the whole state of the current character to record 1 of "ROLE"+characterName,
	 * creating that record on the first save. It first refreshes the character's "RLS" entry so
	 * the list shows the current level.
	 */
	public void saveGame(){
		updateRecord(characterName + " " + player.charLevel + "\u7ea7", characterName);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Only the variable count and the values are written, not the names.
			dos.writeShort(variables.size());
			for (int i = 0, len = variables.size(); i < len; i++)
			{
				dos.writeInt(((Variable) variables.elementAt(i)).value);
			}

			dos.writeShort(cameraX);
			dos.writeShort(cameraY);
			dos.writeShort(player.charLevel);
			dos.writeInt(player.expPoints);
			dos.writeInt(player.coins);
			dos.writeInt(nextLevelExp);

			dos.writeInt(player.hp);
			dos.writeInt(player.maxHp);
			dos.writeInt(player.magic);
			dos.writeInt(player.maxMagic);
			dos.writeInt(player.baseDamage);
			dos.writeInt(player.defense);
			dos.writeShort(player.posX);
			dos.writeShort(player.posY);
			dos.writeShort(player.screenX);
			dos.writeShort(player.screenY);
			dos.writeByte(player.facingDir);
			dos.writeInt(player.staminaLeft);
			dos.writeInt(player.maxStamina);
			dos.writeShort(player.freeStatPoints);
			dos.writeShort(player.freeSkillPoints);
			dos.writeShort(player.strength);
			dos.writeShort(player.agility);
			dos.writeShort(player.vitality);
			dos.writeShort(player.energy);
			dos.writeByte(player.hitChance);
			dos.writeByte(portalStage);
			dos.writeByte(chosenSkill);

			for (int skill = 0, len = skillLevels.length; skill < len; skill++)
			{
				dos.writeByte(skillLevels[skill]);
			}

			for (int i = 0; i < 30; i++)
			{
				dos.writeByte(bagItems[i]);
				dos.writeByte(bagQualities[i]);
			}

			for (int i = 0; i < equipSlotCount; i++)
			{
				dos.writeByte(equippedItems[i]);
				dos.writeByte(equippedQualities[i]);
			}

			// sceneScript is the script that loaded the current map; initGame runs it again as the
			// section script when loading.
			dos.writeByte(currentPak.length());
			dos.write(currentPak.getBytes());
			dos.writeByte(sceneScript.length());
			dos.write(sceneScript.getBytes());

			dos.writeShort(portalCellX);
			dos.writeShort(portalCellY);
			dos.writeByte(portalStage);
			dos.writeByte(portalPak.length());
			dos.write(portalPak.getBytes());
			dos.writeByte(portalScript.length());
			dos.write(portalScript.getBytes());

			// Each character store holds a single record, overwritten on every later save.
			RecordStore rs = RecordStore.openRecordStore("ROLE" + characterName, true);
			if (rs.getNumRecords() > 0)
			{
				rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
			}
			else
			{
				rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			}
			rs.closeRecordStore();
			dos.close();
			baos.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Empties the unit list, player included, and replaces the frame cache with empty arrays.
	 * loadMap adds the player back at index 0 right after calling this. Frame arrays already
	 * handed out, such as those in Effect.imageCache, stay usable.
	 */
	public void clearUnitsAndFrameCache()
	{
		activeEntities.removeAllElements();
		cacheKeys = null;
		cacheImages =  null;
		System.gc(); // 呼出系统垃圾处理
		cacheKeys = new String[CACHE_SIZE];
		cacheImages = new Image[CACHE_SIZE][1];
		cacheCount = 0;
	}

	/**
	 * Frames are cached by file name, and a hit returns the same array. Only clearUnitsAndFrameCache resets
	 * cacheCount.
	 */
	public  Image[] loadImageSet(ResourceLoader loader, String fileName,int frameWidth,int frameHeight,boolean withRotations,boolean withMirrors)
	{
		// Example of the rotated layout: a strip of 3 frames becomes 12 entries, 0-2 as loaded,
		// 3-5 through TRANS_ROT270, 6-8 through TRANS_ROT180 and 9-11 through TRANS_ROT90, so
		// entry 7 is frame 1 rotated 180 degrees.
		int cachedIndex = -1;
		for (int i = 0; i < cacheCount; i++)
		{
			if (fileName.compareTo(cacheKeys[i]) == 0)
			{
				cachedIndex = i;
				break;
			}
		}
		if (cachedIndex == -1)
		{
			cacheKeys[cacheCount] = fileName;
			cacheImages[cacheCount] = splitFrames(loader.loadImage(fileName), frameWidth, frameHeight);
			// With withRotations the array is 4 * frameCount long. It holds the original frames, then ROT270,
			// ROT180 and ROT90 copies, each block frameCount long. withRotations takes precedence over withMirrors.
			if(withRotations)
			{
				Image[] allFrames=new Image[cacheImages[cacheCount].length*4];
				int frameCount=cacheImages[cacheCount].length;
				for(int i=0;i<frameCount;i++)
				{
					allFrames[i]=cacheImages[cacheCount][i];
					allFrames[frameCount+i]=Image.createImage(allFrames[i], 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT270);
					allFrames[frameCount+frameCount+i]=Image.createImage(allFrames[i], 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT180);
					allFrames[frameCount+frameCount+frameCount+i]=Image.createImage(allFrames[i], 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT90);
				}
				cacheImages[cacheCount]=allFrames;
				allFrames=null;
			}
			else if(withMirrors)
			{
				// With withMirrors the array is 2 * frameCount long: the original frames, then mirrored copies.
				Image[] allFrames=new Image[cacheImages[cacheCount].length*2];
				int frameCount=cacheImages[cacheCount].length;
				for(int i=0;i<frameCount;i++)
				{
					allFrames[i]=cacheImages[cacheCount][i];
					allFrames[frameCount+i]=Image.createImage(allFrames[i], 0, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR);
				}
				cacheImages[cacheCount]=allFrames;
				allFrames=null;
			}
			cacheCount++;
			return cacheImages[cacheCount-1];
		}
		else
		{
			return cacheImages[cachedIndex];
		}
	}

	/**
	 * True when the named store has at least one record. The store is created if it does not
	 * exist, and any error reads as false.
	 */
	private boolean recordStoreHasRecords(String recordStoreName)
	{
		RecordStore recordStore;
		try
		{
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordStore.getNumRecords() > 0)
			{
				recordStore.closeRecordStore();
				return true;
			}
			recordStore.closeRecordStore();
			return false;
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	/**
	 * The cost of the next level depends on the current level (charLevel) and the previous
	 * requirement. Integer division truncates. For example, level 3 with nextLevelExp 1000 gives
	 * 1000*200/105 = 1904.
	 */
	public int calcLevelExp(){
		if (player.charLevel == 0){
			return 100;
		}
		if (player.charLevel == 1){
			return 400;
		}
		if (player.charLevel == 2){
			return 1000;
		}
		// Each band shrinks the growth factor as the level rises: level 7 uses 162/105, level 11
		// uses 145/102 and level 20 uses 128/105. A requirement of 10000 at level 11 becomes 10000
		// * 145 / 102 = 14215, and from level 30 on the growth is a flat 2 percent.
		if (player.charLevel > 2 && player.charLevel < 7){
			return nextLevelExp * (200 - (player.charLevel - 3) * 10) / 105;
		}

		if (player.charLevel >= 7 && player.charLevel <= 10){
			return nextLevelExp * (170 - (player.charLevel - 6) * 8) / 105;
		}

		if (player.charLevel >= 11 && player.charLevel < 20){
			return nextLevelExp * (150 - (player.charLevel - 10) * 5) / 102;
		}

		if (player.charLevel >= 20 && player.charLevel < 30){
			return nextLevelExp * (130 - (player.charLevel - 19) * 2) / 105;
		}

		return nextLevelExp * 102 / 100;
	}

	/**
	 * Raises the player one level. Experience is set to the stored nextLevelExp before that field
	 * is recomputed, so with charLevel 1 and nextLevelExp 100 the player ends at level 2 with 100
	 * experience and a new requirement of 400.
	 */
	public void levelUp(){
		// calcLevelExp must run before charLevel is incremented, so it sees the level being left.
		player.expPoints = nextLevelExp;
		nextLevelExp = calcLevelExp();

		// Maxima grow by 3 percent (stamina by 5) with truncation and are refilled, so maxHp 200
		// becomes 206. Each level also gives 5 attribute points and 1 skill point.
		player.maxHp = player.maxHp * (100+3) / 100;
		player.hp = player.maxHp;
		player.maxMagic = player.maxMagic * (100+3) / 100;
		player.magic = player.maxMagic;
		player.maxStamina = player.maxStamina * (100+5) / 100;
		player.staminaLeft = player.maxStamina;
		player.freeStatPoints += 5;
		player.freeSkillPoints++;
		player.charLevel++;

		// hitChance is capped at 100.
		if (player.hitChance > 100){
			player.hitChance = 100;
		}
		// The new level is saved at once.
		saveGame();
	}

	/**
	 * Switches to the loading screen and opens pak name, unless that pak is already open, in which
	 * case units, tiles and the loader are left as they are. The old loader and caches are
	 * released before the new pack is opened.
	 */
	public void changeScene(String name){

		screenState = STATE_LOADING;
		pendingScene = name;

		if (loadedPak.compareTo(name) == 0){
			return;
		}
		clearEffectsAndTiles();
		clearUnitsAndFrameCache();
		dataLoader = null;
		System.gc();
		currentPak = name;
		loadedPak = name;
		dataLoader = new ResourceLoader(name, true);

	}

	/**
	 * Leftmost tile column on screen. cameraX is zero or negative, so its magnitude is divided by
	 * the tile width, e.g. 50 / 16 = 3. Before a map is loaded (tileWidth 0) this gives 0.
	 */
	public final int firstVisibleColumn(){

		if (tileWidth <= 0){
			return 0;
		}

		return Math.abs(cameraX) / tileWidth;
	}

	public final int firstVisibleRow(){

		if (tileHeight <= 0){
			return 0;
		}

		return Math.abs(cameraY) / tileHeight;
	}

  /**
   * A part-scrolled view needs one column more than fits; only when the map's right edge lands
   * exactly on the screen edge is screenColumns enough.
   */
  public final int visibleColumns() {
    if (columns * tileWidth + cameraX == GameCanvas.SCREEN_WIDTH)
      return screenColumns;
    return screenColumns + 1;
  }

  public final int visibleRows() {
    if (mapRows * tileHeight + cameraY == GameCanvas.SCREEN_HEIGHT)
      return screenRows;
    return screenRows + 1;
  }

  public final byte tileAt(int x, int y, int layer) {
    return getCellValue(columns * y + x, layer);
  }

  /**
   * Reads one layer byte of a cell: two bytes per cell after the four header bytes. abs turns the
   * negative values that isWalkable treats as blocked back into a tile number for drawing.
   */
  public final byte getCellValue(int index, int layer) {
    return (byte)Math.abs(mapData[(index * 2 + layer + 4)]);
  }

  public byte readByte() {
    byte result = mapData[readPos];
    readPos++;
    return result;
  }

  public void readBytes(byte[] dest) {
    for (int i = 0; i < dest.length; i++) {
      dest[i] = mapData[readPos];
      readPos++;
    }
  }

  /**
   * Loads a map file and its tile image for the current scene and resets the camera, units and
   * buffers. The player is reset and put back as the only unit; scripts add the rest with
   * addPiece.
   */
  public boolean loadMap(String cellFile, String mapFile) {
    // scriptState stays 4 while loading and becomes 3 only after buffers exist.
    scriptState = 4;

    cameraY = 0;
    cameraX = 0;
    needsRedraw = true;
    sceneScript = currentScript;

    if (sceneMenu != null) {
      sceneMenu = null;
    }

    cellNames = null;

    clearUnitsAndFrameCache();
    pieceCounter = 0;

    activeEntities.addElement(player);

    player.reset();
    mapEntryLevel = player.charLevel;

    // Header: columns, rows, tile width, tile height; the cell data follows and is skipped here
    readPos = 0;
    mapData = dataLoader.loadBytes(cellFile);
    // Header values are read as signed bytes, so columns, rows and tile sizes must each be at most
    // 127.
    columns = readByte();
    mapRows = readByte();
    tileWidth = readByte();
    tileHeight = readByte();

    readPos += columns * mapRows * bytesPerCell;

    // Named cells: 16-bit id, length byte, then the name bytes
    byte nameCount = readByte();
    cellNames = new String[nameCount];
    cellIds = new int[nameCount];

    int i = 0;
    for (int k = 0; k < nameCount; k++) {
      // Each named cell is a big-endian 16-bit cell index, a length byte, then that many bytes of
      // name in the default encoding.
      int id = readByte() << 8;
      id |= readByte() & 0xFF;
      byte len = readByte();
      cellIds[i] = id;
      String name = new String(mapData, readPos, len);
      readPos += len;
      cellNames[i] = name;
      i++;
    }

    emptyTile = readByte();

    loadTiles(mapFile);

    currentMap = mapFile;
    screenColumns = GameCanvas.SCREEN_WIDTH / tileWidth;
    screenRows = GameCanvas.SCREEN_HEIGHT / tileHeight;

    // The buffers are one tile larger than the whole-tile screen area: a 176-pixel-wide screen
    // with 16-pixel tiles has 11 columns and a 192-pixel-wide buffer.
    mapBuffer = Image.createImage((screenColumns + 1) * tileWidth, (screenRows + 1) * tileHeight);
    scrollBuffer = Image.createImage((screenColumns + 1) * tileWidth, tileHeight);
    scriptState = 3;
    return true;
  }

  public void clearEffectsAndTiles() {
    effects.removeAllElements();
    tileImages = null;
    System.gc();
  }

  public void loadTiles(String fileName) {
    clearEffectsAndTiles();
    tileImages = splitFrames(dataLoader.loadImage(fileName), tileWidth,
        tileHeight);
    System.gc();
  }

  /**
   * Position of cell index id in the named-cell table, or -1; an entry with a null name does not
   * match.
   */
  public int findCellIndex(int id) {
    int n = cellIds.length;
    for (int i = 0; i < n; i++)
      if ((id == cellIds[i]) && (cellNames[i] != null))
        return i;
    return -1;
  }

  public boolean isSelectKey(int keyCode) {
    if ((keyCode != KEY_SOFT_LEFT) && (keyCode != KEY_NUM5) && (keyCode != KEY_SELECT)) {
      return false;
    }
    return true;
  }

  /**
   * Runs when the action key is pressed while the player is idle. Bumping into a unit outside
   * combat runs that unit's touch script instead of a skill. Otherwise the chosen skill starts:
   * with field 8 equal to 1 and enough magic (field 5) it heals the player by its power, and the
   * player starts action 3 with field 9 as its argument.
   */
  private void processAction() {
    if (player.actionActive == 0) {
      // canPlace checks the step ahead. Failing without a terrain block means another unit is in
      // the way, and canPlace has then also set contactUnitId and checkedCell.
      if ((!canPlace(player)) && (!combatAllowed) && (!blockedFlag)) {
        Unit other = findPieceById(contactUnitId);
        if ((other != null)
            && (checkedCell >= 0)
            && (checkedCell < columns * mapRows)) {
          if (other.touchScript != null) {
            loadScript(dataLoader, other.touchScript);
          }
          scriptState = 3;
          return;
        }
      }
      // Out of combat, only skills with field 1 equal to 0 can be used.
      if ((!combatAllowed) && (readSkillEntry(player.actionChoice, 1) != 0)) {
        player.showMessage("这边不行", 500);
        return;
      }

      if (player.actionChoice >= 0) {
        if ((readSkillEntry(player.actionChoice, 8) == 1) && (player.magic >= readSkillEntry(player.actionChoice, 5))) {
          addHealth(computeSkillPower(player.actionChoice));
        }

        player.startAction((byte)3, readSkillEntry(player.actionChoice, 9));
      }
    }
  }

  /**
   * Applies the item at the slot's quality and then empties the slot. The effect must come first,
   * because applyItemEffect reads bagQualities[slot].
   */
  public void useBagItem(int slot) {
    applyItemEffect(bagItems[slot], 1, slot);
    bagItems[slot] = -1;
    if (bagList != null) {
      bagList.icons[slot] = null;
    }
    bagQualities[slot] = 0;
  }

  /**
   * Opens the pause menu over play. Like the other text menus, it gets its own copy of the text
   * array.
   */
  public void openSystemMenu() {
    int len = pauseMenuItems.length;
    String[] buf = new String[len];
    for (int k = 0; k < len; k++) {
      buf[k] = pauseMenuItems[k];
    }
    systemMenu = new Menu(null, buf, 22, 12, len, 1, 66);
    systemMenu.layout();
    systemMenu.takeFocus();
    systemMenu.setActive(true);

    screenState = STATE_SYSTEM_MENU;
  }

  /**
   * Routes a key to the open screen, dropping keys while a scene loads. Most screens go back one
   * level on the right soft key, nulling the menu they own and handing focus to the menu
   * underneath.
   */
  public void keyPressed(int keyCode) {
    if (loadingScene)
      return;
    switch (screenState)
    {
    case STATE_PLAYING:
      switch (keyCode)
      {
      case KEY_SOFT_RIGHT:
      {
        fromGameMenu = true;
        // The right soft key opens the four-icon game menu near the bottom of the screen, cut from
        // the "/i.png" strip on each opening.
        gameMenu = new Menu(splitFrames(imageLoader.loadImage("/i.png"), 16, 16), (GameCanvas.SCREEN_WIDTH - 90) / 2, GameCanvas.SCREEN_HEIGHT - 75, 1, 4);
        gameMenu.arrangeIcons();
        gameMenu.cellWidth = 18;
        gameMenu.cellHeight = 18;
        gameMenu.captions = gameMenuItems;
        gameMenu.takeFocus();
        screenState = STATE_GAME_MENU;
        break;
      }
      case KEY_SOFT_LEFT:
        openSystemMenu();
        break;
      case KEY_SELECT:
        processAction();
        break;
      case KEY_DOWN:
        downHeld = true;
        break;
      case KEY_RIGHT:
        rightHeld = true;
        break;
      case KEY_LEFT:
        leftHeld = true;
        break;
      case KEY_UP:
        upHeld = true;
        break;
      case KEY_POUND:
        // Star and pound use the first health or mana item in the bag. findBagSlot only confirms
        // such an item exists; the slot used is the stored one kept by updatePotionSlots.
        if (findBagSlot(2, 3) > -1) {
          useBagItem(manaPotionSlot);
          updatePotionSlots();
        }
        break;
      case KEY_STAR:
        if (findBagSlot(0, 1) > -1) {
          useBagItem(healthPotionSlot);
          updatePotionSlots();
        }
        break;
      case KEY_NUM0:
        showMinimap = (!showMinimap);
        break;
      case KEY_NUM1:
      case KEY_NUM2:
      case KEY_NUM3:
      case KEY_NUM4:
      case KEY_NUM5:
      case KEY_NUM6:
      case KEY_NUM7:
      case KEY_NUM8:
      {
        // Keys 1..8 pick a skill slot
        int slot = keyCode - KEY_NUM1;
        // Keys 1 to 8 need skillLevels to have at least eight entries. A skill not yet learned
        // shows the same text as lacking magic.
        if (skillLevels[slot] > 0) {
          player.actionChoice = slot;
          chosenSkill = slot;
          selectedSkillIcon = skillIcons[player.actionChoice];
          messageTimer = 0;
          processAction();
          break;
        }
        player.showMessage("魔法不足", 500);
        break;
      }
      default:
        break;
      }
      break;
    // Bare value 12: any key resumes the script and returns to play.
    case 12:
      scriptState = 3;
      screenState = STATE_PLAYING;
      break;
    case STATE_MESSAGE:
      // Other keys leave the message to its timer.
      if ((keyCode != KEY_SELECT) && (keyCode != KEY_SOFT_LEFT) && (keyCode != KEY_SOFT_RIGHT)) {
        break;
      }
      closeMessage();
      break;
    case STATE_GAME_MENU:
      gameMenu.handleKey(keyCode);
      if (keyCode == KEY_SOFT_RIGHT) {
        gameMenu = null;
        screenState = STATE_PLAYING;
      }
      break;
    case STATE_CHARACTER_PAGE:
      // The character page has two layouts: the stats list at 7 rows, or shrunk to 3 with the
      // attribute menu beside it. In the shrunk layout up and down move the attribute cursor, and
      // right, 5 or select spend a point through onAction; the left soft key switches layouts.
      if (statsList.shownRows == 3) {
        if ((keyCode == KEY_UP) || (keyCode == KEY_DOWN)) {
          attributeMenu.handleKey(keyCode);
        }
        if ((keyCode == KEY_RIGHT) || (keyCode == KEY_NUM5) || (keyCode == KEY_SELECT)) {
          onAction(attributeMenu, 0, attributeMenu.getSelectedIndex());
        }
      } else if ((keyCode == KEY_UP) || (keyCode == KEY_DOWN)) {
        statsList.handleKey(keyCode);
      }

      if (keyCode == KEY_SOFT_LEFT) {
        if (statsList.shownRows == 7) {
          statsList.shownRows = 3;
          statsList.shrunkFrom = 7;
          attributeMenu.takeFocus();
          break;
        }
        statsList.shownRows = 7;
        statsList.shrunkFrom = 0;
        statsList.takeFocus();
        break;
      }
      if (keyCode == KEY_SOFT_RIGHT) {
        statsList = null;
        attributeMenu = null;
        screenState = STATE_GAME_MENU;
        gameMenu.takeFocus();
      }
      break;
    case STATE_SYSTEM_MENU:
      systemMenu.handleKey(keyCode);
      if (keyCode == KEY_SOFT_RIGHT) {
        systemMenu = null;
        screenState = STATE_PLAYING;
      }
      break;
    case STATE_BAG:
      if (confirmMenu != null) {
        confirmMenu.handleKey(keyCode);
        if (keyCode == KEY_SOFT_RIGHT) {
          // The open dialog is identified by which constant array it shows. Array equals compares
          // references, which works because showItemDetail passes these very arrays.
          if (confirmMenu.items.equals(useDropItems)) {
            bagList.takeFocus();
          } else if (confirmMenu.items.equals(equipDropItems)) {
            equipList.takeFocus();
          } else if (confirmMenu.items.equals(buyCancelItems)) {
            shopList.takeFocus();
          } else if (confirmMenu.items.equals(sellCancelItems)) {
            bagList.takeFocus();
          }
          confirmMenu = null;
        }
        break;
      }

      if (!shopOpen) {
        if (equipList.isActive()) {
          if (keyCode == KEY_RIGHT) {
            bagList.takeFocus();
          }
          equipList.handleKey(keyCode);
        }
      } else if (shopList.isActive()) {
        shopList.handleKey(keyCode);
      }

      if (bagList.isActive()) {
        // The pound key sorts the bag. Empty slots become 127, the largest byte value, so they
        // sort to the end, and they are turned back to -1 afterwards: ids 5, -1, 2 become 2, 5,
        // -1.
        if (keyCode == KEY_POUND) {
          // Sort the bag by item id, empty slots last
          for (int k = 0; k < bagItems.length; k++) {
            if (bagItems[k] == -1) {
              bagItems[k] = 127;
            }
          }
          // Selection sort on ids, carrying each quality in bagQualities along with its id. Items with
          // equal ids may change their relative order.
          for (int k = 0; k < bagItems.length - 1; k++) {
            byte minId = bagItems[k];
            byte minQuality = bagQualities[k];
            int minIdx = k;
            for (int m = k + 1; m < bagItems.length; m++) {
              if (bagItems[m] < minId) {
                minId = bagItems[m];
                minIdx = m;
                minQuality = bagQualities[m];
              }
            }
            bagQualities[minIdx] = bagQualities[k];
            bagQualities[k] = minQuality;
            bagItems[minIdx] = bagItems[k];
            bagItems[k] = minId;
          }
          for (int k = 0; k < bagItems.length; k++) {
            if (bagItems[k] == 127) {
              bagItems[k] = -1;
            }
          }
          // The bag menu is rebuilt so its icons follow the new order, and the potion slots are
          // looked up again.
          bagList = buildItemMenu(0);
          updatePotionSlots();
        }
        bagList.handleKey(keyCode);
      }

      // Closing the bag screen drops its images and menus and ends any shop.
      if (keyCode == KEY_SOFT_RIGHT) {
        equipPanelImage = null;
        coinImage = null;
        arrowImage = null;
        bagList = null;
        equipList = null;
        shopList = null;
        shopOpen = false;
        System.gc();
        // fromGameMenu decides where this screen returns: to play, or back to the character menu.
        if ((gameMenu != null) && (!fromGameMenu)) {
          screenState = STATE_PLAYING;
          gameMenu = null;
          break;
        }
        if ((gameMenu != null) && (fromGameMenu)) {
          screenState = STATE_GAME_MENU;
          gameMenu.takeFocus();
        }
      }
      break;
    case STATE_SKILLS:
    {
      // With the skill detail dialog open, select spends a skill point when the dialog shows
      // upgradeLabels[0], then refreshes the dialog. The right soft key closes it and rebuilds the
      // grid while keeping the selection.
      if (skillInfoMenu != null) {
        if ((isSelectKey(keyCode)) &&
          (player.freeSkillPoints > 0) &&
          (skillInfoMenu.items[0].compareTo(upgradeLabels[0]) == 0))
        {
          player.freeSkillPoints--;
          // A slot at -1 is first raised to 0, so one upgrade takes it from -1 straight to 1. Each
          // upgrade uses one free skill point.
          if (skillLevels[skillGrid.getSelectedIndex()] == -1) {
            skillLevels[skillGrid.getSelectedIndex()]++;
          }
          skillLevels[skillGrid.getSelectedIndex()]++;
          showSkillInfo();
        }

        if (keyCode == KEY_SOFT_RIGHT) {
          skillInfoMenu = null;
          int saved = skillGrid.getSelectedIndex();
          initSkillGrid();
          skillGrid.selectedIndex = saved;
          skillGrid.takeFocus();
        }
        break;
      }
      skillGrid.handleKey(keyCode);

      // Finds the selected grid index in skillOrder, steps its position for left or right, and
      // selects the grid index at the new position, so left and right follow skillOrder whatever
      // the grid did with those keys.
      int cur = 0;
      for (int k = 0; k < skillOrder.length; k++) {
        if (skillOrder[k] == skillGrid.getSelectedIndex()) {
          cur = k;
        }
      }
      if (((keyCode == KEY_LEFT) || (keyCode == KEY_NUM4)) && (cur > 0)) {
        cur--;
      }
      if (((keyCode == KEY_RIGHT) || (keyCode == KEY_NUM6)) && (cur < skillOrder.length - 1)) {
        cur++;
      }
      skillGrid.selectedIndex = skillOrder[cur];

      if (keyCode == KEY_SOFT_RIGHT) {
        skillGrid = null;
        skillTreeImage = null;
        lockedSkillImage = null;
        System.gc();

        screenState = STATE_GAME_MENU;
        gameMenu.takeFocus();
      }
      break;
    }
    case STATE_CHARACTER_LIST:
      characterList.handleKey(keyCode);
      if (keyCode == KEY_SOFT_RIGHT) {
        characterList = null;
        screenState = STATE_MAIN_MENU;
      }
      break;
    case STATE_HELP_PICTURE:
      if (systemMenu != null) {
        if (keyCode == KEY_SOFT_RIGHT) {
          helpPicture = null;
          screenState = STATE_SYSTEM_MENU;
          systemMenu.takeFocus();
        }
        break;
      }
      if (gameMenu != null) {
        if (keyCode == KEY_SOFT_RIGHT) {
          helpPicture = null;
          screenState = STATE_GAME_MENU;
          gameMenu.takeFocus();
        }
        break;
      }
      if (titleHelpMenu != null) {
        if (keyCode == KEY_SOFT_RIGHT) {
          helpPicture = null;
          screenState = STATE_HELP_MENU;
          titleHelpMenu.takeFocus();
        }
        break;
      }
      // Help picture with no menu under it, the case that script command 'I' sets up after a scene
      // loads. Closing it turns the hints flag off, saves the flags and returns to play.
      if (keyCode == KEY_SOFT_RIGHT) {
        settingFlags[2] = 0;
        saveSettings();

        // Reached only when no system menu, game menu or title help menu is open. Those are
        // checked in that order, and the first one found receives focus.
        if (helpPicture != null) {
          helpPicture = null;
        }
        screenState = STATE_PLAYING;
      }
      break;
    case STATE_SCORES:
      // The left soft key or select fetches the ranking; onDownloadStatus reports how it went.
      if ((keyCode == KEY_SOFT_LEFT) || (keyCode == KEY_SELECT)) {
        rankingDownloader.startDownload();
        screenState = STATE_CONNECTING;
      }
      if (keyCode == KEY_SOFT_RIGHT) {
        scoreButtons = null;
        screenState = STATE_GAME_MENU;
        gameMenu.takeFocus();
      }
      repaint();
      break;
    case STATE_HELP_MENU:
      titleHelpMenu.handleKey(keyCode);
      if (keyCode == KEY_SOFT_RIGHT) {
        titleHelpMenu = null;
        System.gc();
        screenState = STATE_MAIN_MENU;
      }
      break;
    case 42:
      if (keyCode == KEY_SOFT_RIGHT) {
        screenState = STATE_PLAYING;
      }
      break;
    case STATE_SCENE_MENU:
      sceneMenu.handleKey(keyCode);
      if (keyCode == KEY_SOFT_RIGHT) {
        sceneMenu = null;
        System.gc();
        screenState = STATE_PLAYING;
      }
      break;
    case STATE_RANK_MENU:
      rankMenu.handleKey(keyCode);
      if (keyCode == KEY_SOFT_RIGHT) {
        rankMenu = null;
        screenState = STATE_GAME_MENU;
        gameMenu.takeFocus();
      }
      break;
    case STATE_NETWORK_FAILED:
      if ((keyCode != KEY_SOFT_RIGHT) && (keyCode != KEY_SOFT_LEFT)) {
        break;
      }
      screenState = STATE_SCORES;
      break;
    case STATE_RANKS_RECEIVED:
      if (keyCode == KEY_SOFT_RIGHT) {
        screenState = STATE_SCORES;
      }
      break;
    case STATE_TITLE_SETTINGS:
      settingsMenu.handleKey(keyCode);
      if ((keyCode == KEY_SOFT_RIGHT) && (settingsMenu != null)) {
        settingsMenu = null;
        System.gc();
        screenState = STATE_MAIN_MENU;
        titleMenu.takeFocus();
      }
      break;
    case STATE_GAME_SETTINGS:
      settingsMenu.handleKey(keyCode);
      if ((keyCode == KEY_SOFT_RIGHT) && (settingsMenu != null)) {
        settingsMenu = null;
        System.gc();
        screenState = STATE_SYSTEM_MENU;
        systemMenu.takeFocus();
      }
      break;
    case STATE_CHARACTER_ACTIONS:
      characterActionMenu.handleKey(keyCode);
      if (keyCode == KEY_SOFT_RIGHT) {
        characterActionMenu = null;
        screenState = STATE_CHARACTER_LIST;
        characterList.takeFocus();
      }
      break;
    case STATE_RANK_TABLE:
      if (keyCode == KEY_SOFT_RIGHT) {
        rankHeaderImage = null;
        rankLineImage = null;
        rankTitleImage = null;
        digitsImage = null;
        screenState = STATE_RANK_MENU;
        rankMenu.takeFocus();
      }
      break;
    case STATE_SUSPENDED:
      if (keyCode == KEY_SOFT_RIGHT) {
        resumeGame();
      }
      break;
    case STATE_TITLE:
    {
      // Any key on the title screen builds the main menu from a copy of mainMenuItems.
      String[] items = new String[mainMenuItems.length];
      for (int j = 0; j < mainMenuItems.length; j++) {
        items[j] = mainMenuItems[j];
      }
      titleMenu = new Menu(null, items, 23, 95, mainMenuItems.length, 1, 60);
      titleMenu.style = 1;
      screenState = STATE_MAIN_MENU;
      break;
    }
    case STATE_HELP_TEXT:
      // Keys act only when helpTextMode is 0 or 2, but the screen repaints regardless.
      if ((helpTextMode == 2) || (helpTextMode == 0)) {
        helpTextMenu.handleKey(keyCode);
        if (keyCode == KEY_SOFT_RIGHT) {
          helpTextMenu = null;
          screenState = STATE_HELP_MENU;
        }
      }
      repaint();
      serviceRepaints();
      break;
    case STATE_MAIN_MENU:
      titleMenu.handleKey(keyCode);
      titleMenuChoice = titleMenu.getSelectedIndex();
      switch (keyCode) {
      case KEY_SOFT_RIGHT:
        screenState = STATE_TITLE;
        break;
      case KEY_SOFT_LEFT:
      case KEY_SELECT:
      case KEY_NUM5:
        // Start lists the characters, help opens the help menu, settings opens the option menu
        // with the current on/off labels, and quit stops the music and ends the application.
        switch (titleMenuChoice) {
        case 0:
          loadCharacterList();
          screenState = STATE_CHARACTER_LIST;
          break;
        case 1:
        {
          int len = helpMenuItems.length;
          String[] items = new String[len];
          for (int j = 0; j < len; j++) {
            items[j] = helpMenuItems[j];
          }

          titleHelpMenu = new Menu(null, items, 22, 100, len, 1, 38);
          titleHelpMenu.centerHorizontally();
          titleHelpMenu.takeFocus();
          titleHelpMenu.setActive(true);
          screenState = STATE_HELP_MENU;
          break;
        }
        case 2:
        {
          int len = optionLabels.length;
          String[] items = new String[len];
          for (int j = 0; j < len; j++) {
            items[j] = optionLabels[j];
          }

          settingsMenu = new Menu(null, items, 22, 100, len, 1, 60);
          updateOptionLabels();
          settingsMenu.centerHorizontally();
          settingsMenu.takeFocus();
          settingsMenu.setActive(true);
          screenState = STATE_TITLE_SETTINGS;
          break;
        }
        case 3:
          // -1 keeps run and this method from repainting while the application quits.
          screenState = -1;
          if (GameCanvas.bgMusic != null) {
            GameCanvas.bgMusic.stop();
          }
          GameMIDlet.quit();
          return;
        default:
          break;
        }

        if (screenState != -1) {
          repaintNow();
        }
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Builds the character list: entry 0 is the new-character item, followed by every "RLS" entry
   * with the newest first.
   */
  private void loadCharacterList()
  {
    String[] names = new String[1];
    names[0] = "新建角色";

    try
    {
      RecordStore rs = RecordStore.openRecordStore("RLS", true);
      if (rs.getNumRecords() > 0) {
        names = new String[rs.getNumRecords() + 1];
        names[0] = "新建角色";

        for (int i = 0; i < rs.getNumRecords(); i++) {
          ByteArrayInputStream bi = new ByteArrayInputStream(rs.getRecord(i + 1));
          DataInputStream dis = new DataInputStream(bi);
          names[(i + 1)] = dis.readUTF();
          dis.close();
          bi.close();
        }
      }
      rs.closeRecordStore();
    } catch (Exception localException) {}
    characterEntryCount = names.length;
    // Reverse the saved names so the newest comes first after "new"
    int n = names.length - 1;
    // With records A, B, C (n = 3) the loop swaps positions 1 and 3, giving new, C, B, A; with an
    // odd count the middle entry stays put.
    for (int i = 1; i <= n / 2; i++) {
      String temp = names[i];
      names[i] = names[(n - i + 1)];
      names[(n - i + 1)] = temp;
    }
    int len = names.length;
    // At most five rows show at once.
    if (len > 5) {
      len = 5;
    }
    characterList = new Menu("选择角色", names, 0, 0, len, 1, GameCanvas.SCREEN_WIDTH - 40);
    characterList.style = 1;
    characterList.layout();
    characterList.takeFocus();
  }

  /**
   * Any release stops movement: all held flags clear, even if another direction key is still down.
   */
  protected void keyReleased(int keyCode)
  {
    gameOver = false;
    rightHeld = false;
    leftHeld = false;
    downHeld = false;
    upHeld = false;
    dialogOpen = false;
  }

  /**
   * Scales base by magnitude percent plus a random spread below mod. With base 50, magnitude 60
   * and mod 30 the percentage runs from 31 to 89, giving results from 15 to 44.
   */
  private int randomValue(int base, int magnitude, int mod) {
    return Math.abs(base * (magnitude + GameCanvas.random.nextInt() % mod) / 100);
  }

  /**
   * Resolves an attack by the given unit against whatever it would touch two steps ahead, found by
   * running canPlace on a copy with a doubled step. A player-owned attacker damages the touched
   * unit and rewards its defeat; otherwise the unit named by contactUnitId supplies the damage,
   * less the player's defense, dealt to the player.
   */
  public void performAttack(Unit enemy) {
    Unit look = new Unit(enemy);
    look.stepSize *= 2;
    if ((!canPlace(look)) && (contactUnitId > 0)) {
      Unit target = findPieceById(contactUnitId);
      if (target == null) {
        return;
      }
      if ((look.owner == 1) && (contactUnitId > 0)) {
        if (target.baseDamage > 0) {
          target.showHealthBar();
        }

        // abs(r % 100) + 1 falls in 1..100, so hitChance is read as a percentage.
        if (Math.abs(GameCanvas.random.nextInt() % 100) + 1 <= player.hitChance) {
          target.hp -= player.baseDamage;
        }

        if (target.hp <= 0) {
          giveReward(target, contactUnitId);
        }
      }
      else if ((player.hp >= 0) && (!blockedFlag)) {
        // Defense is subtracted, and if that leaves nothing a third of the damage still lands:
        // damage 30 against defense 40 gives 10, plus the fixed 10 below.
        int damage = target.baseDamage - player.defense;
        if (damage <= 0) {
          damage = target.baseDamage / 3;
        }
        // nextInt() % 2 is -1, 0 or 1, and only a positive odd value skips the hit, so about three
        // hits in four land.
        if (GameCanvas.random.nextInt() % 2 != 1) {
          if (player.actionChoice == 1) {
            player.hp -= damage + 10;
          }
          else {
            player.hp -= damage + 10;
          }
        }

        checkDefeat();
      }
    }
  }

  /**
   * Defeat needs hp below 0, so exactly 0 does not trigger it. The end script is loaded and coins
   * drop to two thirds, e.g. 100 to 66.
   */
  public void checkDefeat() {
    if (player.hp < 0) {
      loadScript(imageLoader, "/end.s");

      if (gameMenu != null) {
        gameMenu = null;
      }
      if (player.coins > 0)
        player.coins = (player.coins * 2 / 3);
    }
  }

    // =========================================================================
    // 装备相关逻辑
    // =========================================================================

    /**
     * 击败单位后发放奖励和经验, 并检查升级
     */
    public void giveReward(Unit unit, int unitId) {
        // Rewards the defeat of unit: a chance of an item or gold depending on its record index,
        // experience of half its maxHp, its death script and a death effect. It then removes the
        // unit and levels the player up if the new total reaches the requirement, at most one
        // level per defeat.
        int quality = 0;
        // Units with recordIndex 13 or more draw only from the top pool. Those from 10 to 12 draw
        // only from the high pool.
        if (unit.recordIndex >= 13) {
            if (Math.abs(GameCanvas.random.nextInt() % 100) > 30) {
                byte itemId = topItemIds[Math.abs(GameCanvas.random.nextInt() % topItemIds.length)];
                if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                    quality = 4;
                }
                int slot = addItem(itemId, false);
                if (slot >= 0) bagQualities[slot] = (byte) quality;
                messageTimer = 20;
                message = new StringBuffer().append("\u5f97\u5230:").append(itemNames[itemId]).toString();
            }
        } else if (unit.recordIndex >= 10) {
            if (Math.abs(GameCanvas.random.nextInt() % 100) > 50) {
                byte itemId = highItemIds[Math.abs(GameCanvas.random.nextInt() % highItemIds.length)];
                if (Math.abs(GameCanvas.random.nextInt() % 100) < 50) {
                    quality = 3;
                }
                int slot = addItem(itemId, false);
                if (slot >= 0) bagQualities[slot] = (byte) quality;
                messageTimer = 20;
                message = new StringBuffer().append("\u5f97\u5230:").append(itemNames[itemId]).toString();
            }
        } else {
            // For ordinary units a roll of 60 to 99 gives an item, 0 to 39 gold, and 40 to 59
            // nothing. Within the item case a second roll below 60 gives a group 0 item, above 60
            // a pooled item, and exactly 60 nothing.
            int roll = Math.abs(GameCanvas.random.nextInt() % 100);
            if (roll >= 60) {
                int kindRoll = Math.abs(GameCanvas.random.nextInt() % 100);
                if (kindRoll < 60) {
                    messageTimer = 20;
                    int column = Math.abs(GameCanvas.random.nextInt() % 6);
                    // Group 0 starts at offset 0, so the id equals column, which is 0..5. This picks
                    // one of the first six of the seven group 0 items.
                    addItem((byte) itemGroupOffset(0, column), false);
                    message = new StringBuffer().append("\u5f97\u5230:").append(itemNames[itemGroupOffset(0, column)]).toString();
                } else if (kindRoll > 60) {
                    int tierRoll = Math.abs(GameCanvas.random.nextInt() % 100);
                    byte itemId;
                    int rolledQuality;
                    // player.charLevel is the value shown as the new level at levelUp. Higher
                    // values move the odds toward the better pools. Up to 10: 80/12/5/3. Up to 25:
                    // 65/20/10/5. Up to 45: 40/30/20/10. Above that: 30/30/25/15.
                    if (player.charLevel <= 10) {
                        if (tierRoll < 80) {
                            itemId = lowItemIds[Math.abs(GameCanvas.random.nextInt() % lowItemIds.length)];
                            // Each pool gives a 40 percent chance that the item carries the tier
                            // quality matching its pool (1 low, 2 middle, 3 high, 4 top). Otherwise
                            // the quality is 0.
                            if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                                rolledQuality = 1;
                            } else {
                                rolledQuality = 0;
                            }
                        } else if (tierRoll < 92) {
                            itemId = midItemIds[Math.abs(GameCanvas.random.nextInt() % midItemIds.length)];
                            if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                                rolledQuality = 2;
                            } else {
                                rolledQuality = 0;
                            }
                        } else if (tierRoll < 97) {
                            itemId = highItemIds[Math.abs(GameCanvas.random.nextInt() % highItemIds.length)];
                            if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                                rolledQuality = 3;
                            } else {
                                rolledQuality = 0;
                            }
                        } else {
                            itemId = topItemIds[Math.abs(GameCanvas.random.nextInt() % topItemIds.length)];
                            if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                                rolledQuality = 4;
                            } else {
                                rolledQuality = 0;
                            }
                        }
                    } else if (player.charLevel <= 25) {
                        if (tierRoll < 65) {
                            itemId = lowItemIds[Math.abs(GameCanvas.random.nextInt() % lowItemIds.length)];
                            if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                                rolledQuality = 1;
                            } else {
                                rolledQuality = 0;
                            }
                        } else if (tierRoll < 85) {
                            itemId = midItemIds[Math.abs(GameCanvas.random.nextInt() % midItemIds.length)];
                            if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                                rolledQuality = 2;
                            } else {
                                rolledQuality = 0;
                            }
                        } else if (tierRoll < 95) {
                            itemId = highItemIds[Math.abs(GameCanvas.random.nextInt() % highItemIds.length)];
                            if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                                rolledQuality = 3;
                            } else {
                                rolledQuality = 0;
                            }
                        } else {
                            itemId = topItemIds[Math.abs(GameCanvas.random.nextInt() % topItemIds.length)];
                            if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                                rolledQuality = 4;
                            } else {
                                rolledQuality = 0;
                            }
                        }
                    } else if (player.charLevel <= 45) {
                        if (tierRoll < 40) {
                            itemId = lowItemIds[Math.abs(GameCanvas.random.nextInt() % lowItemIds.length)];
                            if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                                rolledQuality = 1;
                            } else {
                                rolledQuality = 0;
                            }
                        } else if (tierRoll < 70) {
                            itemId = midItemIds[Math.abs(GameCanvas.random.nextInt() % midItemIds.length)];
                            if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                                rolledQuality = 2;
                            } else {
                                rolledQuality = 0;
                            }
                        } else if (tierRoll < 90) {
                            itemId = highItemIds[Math.abs(GameCanvas.random.nextInt() % highItemIds.length)];
                            if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                                rolledQuality = 3;
                            } else {
                                rolledQuality = 0;
                            }
                        } else {
                            itemId = topItemIds[Math.abs(GameCanvas.random.nextInt() % topItemIds.length)];
                            if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                                rolledQuality = 4;
                            } else {
                                rolledQuality = 0;
                            }
                        }
                    } else if (tierRoll < 30) {
                        itemId = lowItemIds[Math.abs(GameCanvas.random.nextInt() % lowItemIds.length)];
                        if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                            rolledQuality = 1;
                        } else {
                            rolledQuality = 0;
                        }
                    } else if (tierRoll < 60) {
                        itemId = midItemIds[Math.abs(GameCanvas.random.nextInt() % midItemIds.length)];
                        if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                            rolledQuality = 2;
                        } else {
                            rolledQuality = 0;
                        }
                    } else if (tierRoll < 85) {
                        itemId = highItemIds[Math.abs(GameCanvas.random.nextInt() % highItemIds.length)];
                        if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                            rolledQuality = 3;
                        } else {
                            rolledQuality = 0;
                        }
                    } else {
                        itemId = topItemIds[Math.abs(GameCanvas.random.nextInt() % topItemIds.length)];
                        if (Math.abs(GameCanvas.random.nextInt() % 100) < 40) {
                            rolledQuality = 4;
                        } else {
                            rolledQuality = 0;
                        }
                    }
                    int slot = addItem(itemId, false);
                    if (slot >= 0) bagQualities[slot] = (byte) rolledQuality;
                    messageTimer = 20;
                    message = new StringBuffer().append("\u5f97\u5230:").append(itemNames[itemId]).toString();
                }
            } else if (roll < 40) {
                // The gold amount is added to player.coins and also shown in the message.
                int gold = randomValue(unit.baseDamage, 60, 30);
                player.coins += gold;
                messageTimer = 20;
                message = new StringBuffer().append("\u5f97\u5230:").append(gold).append("\u91d1\u5e01").toString();
            }
        }
        // Experience is half the unit's maxHp, so maxHp 300 gives 150.
        player.expPoints += unit.maxHp / 2;
        if (unit != null) {
            loadScript(dataLoader, unit.deathScript);
        }
        unit.actionChoice = -1;
        effects.addElement(new Effect((byte) 0, unit, this, unit.posX + unit.width / 2, unit.posY + unit.height / 2));
        player.actionActive = 0;
        removePiece(unitId);
        // The total is checked against the current requirement; levelUp saves the game and the
        // message shows the new level.
        if (player.expPoints >= calcLevelExp()) {
            levelUp();
            showMessage(new StringBuffer().append("\u5347\u7ea7\u81f3:").append(player.charLevel).toString(), 500, false);
        }
    }

    /**
     * Id of entry column within group: group 2, column 1 gives 7 + 3 + 1 = 11.
     */
    private int itemGroupOffset(int group, int column) {
        int offset = 0;
        for (int i = 0; i < group; i++) offset += groupSizes[i];
        return offset + column;
    }

    /**
     * 读取装备数值表中的某个字段, 并按品级加成
     */
    public int getScaledStat(int itemId, int stat, int tier) {
        // Each row holds itemFieldCount fields of itemFieldBytes bytes, and the extra itemFieldBytes skips the
        // row's first field. For example, item 1 and stat 2 give 1*10*2 + 2*2 + 2 = 26, so bytes
        // 26 and 27 are read.
        int index = itemId * itemFieldCount * itemFieldBytes + stat * itemFieldBytes + 1 * itemFieldBytes;
        // Fields are big-endian 16-bit values with the low byte masked to stay unsigned. Quality
        // tiers 1 to 4 add 10, 18, 30 and 50 percent with truncation, so 40 at tier 2 gives 47.
        int value = itemData[index] << 8 | itemData[index + 1] & 0xFF;
        switch (tier) {
            case 1:
                return value * 110 / 100;
            case 2:
                return value * 118 / 100;
            case 3:
                return value * 130 / 100;
            case 4:
                return value * 150 / 100;
            default:
                return value;
        }
    }

    public int readSkillEntry(int skill, int field) {
        // This uses the same layout as getScaledStat, with skillFieldCount fields of skillFieldBytes bytes
        // per row. Skill 0 field 1 reads bytes 4 and 5.
        int index = skill * skillFieldCount * skillFieldBytes + field * skillFieldBytes + 1 * skillFieldBytes;
        return skillData[index] << 8 | skillData[index + 1] & 0xFF;
    }

    /**
     * 构建技能格子菜单
     */
    private void initSkillGrid() {
        // Rebuilds the skill grid: eight 15-pixel cells at frameXs, frameYs showing the skill
        // icons, in grid mode and without scrolling.
        int[] sizes = new int[8];
        for (int i = 0; i < 8; i++) sizes[i] = 15;
        skillGrid = new Menu(skillIcons, 0, 0, 8, 1);
        skillGrid.setBounds(frameXs, frameYs, sizes, sizes);
        skillGrid.layout();
        skillGrid.scrollable = false;
        skillGrid.gridMode = true;
        skillGrid.setActive(true);
        skillGrid.reset();
    }

    // =========================================================================
    // 状态与属性文字
    // =========================================================================

    private String[] buildStatusLines() {
        // Lines of the character page in characterStatNames order; the third line shows the
        // current level requirement.
        String[] ss = new String[characterStatNames.length];
        ss[0] = new StringBuffer().append(characterStatNames[0]).append(":").append(player.charLevel).toString();
        ss[1] = new StringBuffer().append(characterStatNames[1]).append(":").append(player.expPoints).toString();
        ss[2] = new StringBuffer().append(characterStatNames[2]).append(":").append(calcLevelExp()).toString();
        ss[3] = new StringBuffer().append(characterStatNames[3]).append(":").append(player.hp).append("/").append(player.maxHp).toString();
        ss[4] = new StringBuffer().append(characterStatNames[4]).append(":").append(player.magic).append("/").append(player.maxMagic).toString();
        ss[5] = new StringBuffer().append(characterStatNames[5]).append(":").append(player.staminaLeft).append("/").append(player.maxStamina).toString();
        int bonus = 0;
        // The bonus applies only when field 1 of the skill entry for player.actionChoice equals 2.
        if (readSkillEntry(player.actionChoice, 1) == 2) {
            bonus = computeSkillPower(player.actionChoice);
        }
        // Attack is shown as 80 to 120 percent of baseDamage plus the bonus. For example, baseDamage
        // 50 with no bonus shows 40-60.
        ss[6] = new StringBuffer().append(characterStatNames[6]).append(":").append(player.baseDamage * 80 / 100 + bonus).append("-").append(player.baseDamage * 120 / 100 + bonus).toString();
        ss[7] = new StringBuffer().append(characterStatNames[7]).append(":").append(player.defense).toString();
        ss[8] = new StringBuffer().append(characterStatNames[8]).append(":").append(player.hitChance).append("%").toString();
        ss[9] = new StringBuffer().append(characterStatNames[9]).append(":").append(player.freeStatPoints).toString();
        return ss;
    }

    private String[] buildAttributeLines() {
        String[] ss = new String[attributeNames.length];
        ss[0] = new StringBuffer().append(attributeNames[0]).append(" - ").append(player.strength).toString();
        ss[1] = new StringBuffer().append(attributeNames[1]).append(" - ").append(player.agility).toString();
        ss[2] = new StringBuffer().append(attributeNames[2]).append(" - ").append(player.vitality).toString();
        ss[3] = new StringBuffer().append(attributeNames[3]).append(" - ").append(player.energy).toString();
        return ss;
    }

    private void openBagScreen() {
        // The bag list is always rebuilt. The equipment panel image and equip list are loaded only
        // when shopOpen is false.
        if (!shopOpen) {
            equipPanelImage = imageLoader.loadImage("/p.png");
        }

        bagList = buildItemMenu(0);

        if (!shopOpen) {
            equipList = buildEquipMenu();
        }

        screenState = STATE_BAG;

    }

    /**
     * Handles a choice made in any menu. obj is compared by reference with each menu field to
     * learn which menu it came from, index carries navigation signals for the bag and shop lists,
     * and selection is the chosen row for most menus.
     */
    public void onAction( Object obj, int index, int selection )
    {
        if( obj == sceneMenu ) {
            // The list is zero-based and scene numbers start at 1. For example, the third row
            // gives sceneNumber = 3, which reads sceneRecord[2] and "/3.s". Picking the current scene does
            // nothing.
            int sceneNumber = sceneMenu.getSelectedIndex() + 1;
            if( sceneIndex == sceneNumber )
                return;

            // Only unlocked scenes (flag 1) load. Values of sceneNumber above 12 skip the pak load
            // but still load their script.
            if( sceneRecord[sceneNumber - 1] == 1 ) {
                // clear the count of every "s" kind item before switching scene
                for( int i = 0; i < variables.size(); i++ ) {
                    Variable variable = ( Variable )variables.elementAt( i );
                    if( variable.name.toLowerCase().compareTo( "s" ) == 0 )
                        variable.value = 0;
                }
                // Scenes 1 to 12 open the pak with the same number; the script "/n.s" is then
                // loaded from the new pack or, when it is not found there, from imageLoader.
                if( sceneNumber == 1 )
                    changeScene( "/1.pak" );
                else
                if( sceneNumber == 2 )
                    changeScene( "/2.pak" );
                else
                if( sceneNumber == 3 )
                    changeScene( "/3.pak" );
                else
                if( sceneNumber == 4 )
                    changeScene( "/4.pak" );
                else
                if( sceneNumber == 5 )
                    changeScene( "/5.pak" );
                else
                if( sceneNumber == 6 )
                    changeScene( "/6.pak" );
                else
                if( sceneNumber == 7 )
                    changeScene( "/7.pak" );
                else
                if( sceneNumber == 8 )
                    changeScene( "/8.pak" );
                else
                if( sceneNumber == 9 )
                    changeScene( "/9.pak" );
                else
                if( sceneNumber == 10 )
                    changeScene( "/10.pak" );
                else
                if( sceneNumber == 11 )
                    changeScene( "/11.pak" );
                else
                if( sceneNumber == 12 ) {
                    changeScene( "/12.pak" );
                }
                loadScript( dataLoader, "/" + sceneNumber + ".s" );
            }
        } else
        if( obj == settingsMenu ) {
            switch( selection ) {
            case 0:
                // Each option flips its settingFlags entry, where 1 means on, and then relabels the menu.
                // The state it returns to depends on whether a title menu exists.
                if( settingFlags[0] == 1 )
                    setSoundOn( false );
                else
                    setSoundOn( true );
                // The label is rebuilt from the new flag, and the state stays on the settings
                // screen of whichever side opened it.
                updateOptionLabels();
                if( titleMenu != null ) {
                    screenState = STATE_TITLE_SETTINGS;
                    break;
                }
                screenState = STATE_GAME_SETTINGS;
                break;

            case 1:
                if( settingFlags[1] == 1 )
                    setLightingOn( false );
                else
                    setLightingOn( true );
                updateOptionLabels();
                if( titleMenu != null ) {
                    screenState = STATE_TITLE_SETTINGS;
                    break;
                }
                screenState = STATE_GAME_SETTINGS;
                break;

            case 2:
                if( settingFlags[2] == 1 )
                    setHintsOn( false );
                else
                    setHintsOn( true );
                updateOptionLabels();
                if( titleMenu != null ) {
                    screenState = STATE_TITLE_SETTINGS;
                    break;
                }
                screenState = STATE_GAME_SETTINGS;
                break;
            }
        } else
        if( obj == gameMenu ) {
            switch( selection ) {
            case 0:
                statsList = new Menu( null, buildStatusLines(), 30, 35, 7, 1, 120 );
                statsList.setActive( true );
                statsList.textColor = 0xffffff;
                statsList.centered = false;
                statsList.wrapAround = false;
                statsList.scrollable = true;
                attributeMenu = new Menu( null, buildAttributeLines(), 25, 90, 4, 1, 60 );
                attributeMenu.setActive( true );
                attributeMenu.wrapAround = false;
                screenState = STATE_CHARACTER_PAGE;
                break;

            case 1:
                openBagScreen();
                break;

            case 2:
                skillTreeImage = imageLoader.loadImage( "/sk.png" );
                lockedSkillImage = imageLoader.loadImage( "/mk.png" );
                initSkillGrid();
                screenState = STATE_SKILLS;
                break;

            case 3:
                helpPicture = imageLoader.loadImage( "/help.png" );
                screenState = STATE_HELP_PICTURE;
                break;

            case 4:
                // Opens the scores screen with a snapshot of experience, level and coins.
                playerStats[0] = player.expPoints;
                playerStats[1] = player.charLevel;
                playerStats[2] = player.coins;
                screenState = STATE_SCORES;
                break;
            }
        } else
        if( obj == rankMenu ) {
            rankIndex = selection;
            screenState = STATE_RANK_TABLE;
        } else
        if( obj == systemMenu ) {
            switch( selection ) {
            case 0:
                systemMenu = null;
                screenState = STATE_PLAYING;
                break;

            case 1:
                helpPicture = imageLoader.loadImage( "/help.png" );
                screenState = STATE_HELP_PICTURE;
                break;

            case 2:
                int length = optionLabels.length;
                String labels[] = new String[length];
                for( int i = 0; i < length; i++ )
                    labels[i] = optionLabels[i];

                settingsMenu = new Menu( null, labels, 22, 12, length, 1, 60 );
                updateOptionLabels();
                settingsMenu.layout();
                settingsMenu.takeFocus();
                settingsMenu.setActive( true );
                screenState = STATE_GAME_SETTINGS;
                break;

            case 3:
                // Save and quit: the message is painted before saving, then the scene's resources
                // are released and loadImages returns to the title.
                showMessage( "\u6B63\u5728\u4FDD\u5B58\u6570\u636E...", 5000, false );
                if( screenState != -1 )
                    repaintNow();
                saveGame();
                releaseResources();
                break;
            }
        } else
        if( obj == titleHelpMenu ) {
            switch( selection ) {
            case 0:
                String lines[] = wrapText( helpTexts[0], SCREEN_WIDTH - 18 );
                helpTextMenu = new Menu( null, lines, -2, 5, 12, 1, SCREEN_WIDTH );
                helpTextMenu.centered = false;
                helpTextMenu.textColor = 0xffffff;
                helpTextMenu.wrapAround = false;
                helpTextMenu.scrollable = true;
                screenState = STATE_HELP_TEXT;
                break;

            case 1:
                helpPicture = imageLoader.loadImage( "/help.png" );
                screenState = STATE_HELP_PICTURE;
                break;

            case 2:
                String moreLines[] = wrapText( helpTexts[1], SCREEN_WIDTH - 18 );
                helpTextMenu = new Menu( null, moreLines, -2, 5, 12, 1, SCREEN_WIDTH );
                helpTextMenu.centered = false;
                helpTextMenu.textColor = 0xffffff;
                helpTextMenu.wrapAround = false;
                helpTextMenu.scrollable = true;
                screenState = STATE_HELP_TEXT;
                break;
            }
        } else
        if( obj == attributeMenu && player.freeStatPoints > 0 ) {
            switch( attributeMenu.getSelectedIndex() ) {
            case 0:
                // Each point raises one attribute by a truncated percentage, so small values may
                // not change: baseDamage 33 stays 33 at 3 percent while 34 becomes 35. The page
                // lines are rebuilt after the point is spent.
                player.baseDamage = ( player.baseDamage * 103 ) / 100;
                player.strength++;
                break;

            case 1:
                player.defense = ( player.defense * 102 ) / 100;
                if( player.hitChance < 100 )
                    player.hitChance++;
                player.agility++;
                break;

            case 2:
                player.maxStamina = ( player.maxStamina * 104 ) / 100;
                // maxHp is taken from the maxStamina already raised on the line above. For
                // example, maxStamina 100 becomes 104 and maxHp becomes 108.
                player.maxHp = ( player.maxStamina * 104 ) / 100;
                player.vitality++;
                break;

            case 3:
                player.maxMagic = ( player.maxMagic * 103 ) / 100;
                player.energy++;
                break;
            }
            player.freeStatPoints--;
            statsList.items = buildStatusLines();
            attributeMenu.items = buildAttributeLines();
        } else
        if( obj == characterActionMenu ) {
            switch( selection ) {
            case 0:
                characterList = null;
                backgroundImage = null;
                titleMenu = null;
                characterActionMenu = null;
                backgroundImage2 = null;
                System.gc();
                // Title images and menus are released before the game data loads; initGame resumes
                // the save when resumingSave is true.
                initGame( resumingSave );
                screenState = STATE_ENTERING;
                break;

            case 1:
                removeSaveSlot( characterName );
                characterActionMenu = null;
                loadCharacterList();
                screenState = STATE_CHARACTER_LIST;
                break;
            }
        } else
        if( obj == characterList ) {
            if( characterList.getSelectedIndex() == 0 ) {
                Form form = new Form( "\u65B0\u5EFA\u89D2\u8272" );
                nameField = new TextField( "\u8F93\u5165\u73A9\u5BB6\u540D\u5B57:", "", 6, 0 );
                form.append( nameField );
                form.addCommand( okCommand );
                form.addCommand( backCommand );
                form.setCommandListener( this );
                GameMIDlet.display.setCurrent( form );
            } else {
                playerKey = characterList.items[characterList.getSelectedIndex()];
                characterName = splitField( playerKey, 1, " " );
                resumingSave = recordStoreHasRecords( "ROLE" + characterName );
                String roleItems[] = new String[characterMenuItems.length];
                for( int i = 0; i < characterMenuItems.length; i++ )
                    roleItems[i] = characterMenuItems[i];

                characterActionMenu = new Menu( null, roleItems, 22, 16, characterMenuItems.length, 1, 65 );
                characterActionMenu.layout();
                characterActionMenu.takeFocus();
                characterActionMenu.setActive( true );
                screenState = STATE_CHARACTER_ACTIONS;
            }
        } else
        if( obj == shopList ) {
            if( index == -2 )
                bagList.takeFocus();
            else
            if( index >= 0 && shopItemIds[shopList.getSelectedIndex()] >= 0 )
                showItemDetail( shopItemIds[shopList.getSelectedIndex()] );
        } else
        if( obj == bagList ) {
            if( index == -1 ) {
                if( !shopOpen )
                    equipList.takeFocus();
                else
                    shopList.takeFocus();
            } else
            if( index >= 0 && bagItems[bagList.getSelectedIndex()] >= 0 )
                showItemDetail( bagItems[bagList.getSelectedIndex()] );
        } else
        if( obj == equipList ) {
            if( equippedItems[equipList.getSelectedIndex()] >= 0 )
                showItemDetail( equippedItems[equipList.getSelectedIndex()] );
        } else
        if( obj == skillGrid ) {
            showSkillInfo();
        } else
        if( obj == confirmMenu ) {
            switch( confirmMenu.getSelectedIndex() ) {
            case 0:
                if( confirmMenu.items.equals( useDropItems ) ) {
                    int bagIndex = bagList.getSelectedIndex();
                    // A negative result means the item's segment has no entry in equipSlotGroups, so the
                    // item is used up and not equipped.
                    int equipSlot = findEquipSlot( itemGroupOf( bagItems[bagIndex] ) );
                    byte usedItem = bagItems[bagIndex];
                    if( equipSlot < 0 ) {
                        useBagItem( bagIndex );
                        updatePotionSlots();
                    } else
                    if( player.charLevel < getScaledStat( bagItems[bagIndex], 3, 0 ) ) {
                        showMessage( "\u7B49\u7EA7\u672A\u8FBE\u5230", 1000, false );
                    } else {
                        byte oldItem = -1;
                        Image oldIcon = null;
                        byte oldQuality = 0;
                        if( equippedItems[equipSlot] > 0 ) {
                            oldItem = equippedItems[equipSlot];
                            oldIcon = equipList.icons[equipSlot];
                            oldQuality = equippedQualities[equipSlot];
                            applyItemEffect( oldItem, -1, equipSlot );
                        }
                        equippedItems[equipSlot] = bagItems[bagIndex];
                        equipList.icons[equipSlot] = bagList.icons[bagIndex];
                        equippedQualities[equipSlot] = bagQualities[bagIndex];
                        // With a positive sign applyItemEffect reads the quality from
                        // bagQualities[bagIndex], so this call has to run before that slot is
                        // overwritten with the previously equipped item below.
                        applyItemEffect( bagItems[bagIndex], 1, bagIndex );
                        if( oldItem >= 0 ) {
                            bagItems[bagIndex] = oldItem;
                            bagQualities[bagIndex] = oldQuality;
                            bagList.icons[bagIndex] = oldIcon;
                        } else {
                            bagItems[bagIndex] = -1;
                            bagList.icons[bagIndex] = null;
                            bagQualities[bagIndex] = 0;
                        }
                    }
                    confirmMenu = null;
                    bagList.takeFocus();
                    // usedItem was captured before the swap because bagItems[bagIndex] may now hold
                    // the previously equipped item or -1.
                    if( getScaledStat( usedItem, 0, 0 ) == 5 ) {
                        portalStage = -1;
                        portalCellY = -1;
                        portalCellX = -1;
                        portalPak = currentPak;
                        portalScript = sceneScript;
                        if( portalCellX == -1 )
                            portalCellX = player.posX / tileWidth;
                        if( portalCellY == -1 )
                            portalCellY = player.posY / tileHeight;
                        keyPressed( -22 );
                        keyPressed( -22 );
                        loadScript( imageLoader, "/start.s" );
                        portalStage = 1;
                    }
                    if( getScaledStat( usedItem, 0, 0 ) == 6 )
                        showMinimap = true;
                    break;
                }
                if( confirmMenu.items.equals( equipDropItems ) ) {
                    int equipIndex = equipList.getSelectedIndex();
                    int freeSlot = addItem( equippedItems[equipIndex], false );
                    if( freeSlot >= 0 ) {
                        // A negative sign makes applyItemEffect read the quality from equippedQualities[equipIndex],
                        // so the stats are removed before that entry is cleared. If addItem finds
                        // no free bag slot, nothing is unequipped but the dialog still closes.
                        applyItemEffect( equippedItems[equipIndex], -1, equipIndex );
                        equippedItems[equipIndex] = -1;
                        bagList.icons[freeSlot] = equipList.icons[equipIndex];
                        equipList.icons[equipIndex] = null;
                        bagQualities[freeSlot] = equippedQualities[equipIndex];
                        equippedQualities[equipIndex] = 0;
                    }
                    confirmMenu = null;
                    equipList.takeFocus();
                    break;
                }
                if( confirmMenu.items.equals( buyCancelItems ) ) {
                    byte shopItem = shopItemIds[shopList.getSelectedIndex()];
                    // Money is held in player.coins, and the buying price is stat 2 at quality
                    // 0. The money is taken only when addItem returns a free slot.
                    if( player.coins >= getScaledStat( shopItem, 2, 0 ) ) {
                        int freeSlot = addItem( shopItem, false );
                        if( freeSlot >= 0 ) {
                            player.coins -= getScaledStat( shopItem, 2, 0 );
                            bagQualities[freeSlot] = 0;
                        }
                        bagList.icons = selectImages( bagItems );
                    } else {
                        showMessage( "\u91D1\u94B1\u4E0D\u8DB3\uFF01", 500, false );
                    }
                    updatePotionSlots();
                    confirmMenu = null;
                    shopList.takeFocus();
                    break;
                }
                if( confirmMenu.items.equals( sellCancelItems ) ) {
                    int sellSlot = bagList.getSelectedIndex();
                    player.coins += getScaledStat( bagItems[sellSlot], 2, bagQualities[sellSlot] ) / 2;
                    bagItems[sellSlot] = -1;
                    bagQualities[sellSlot] = 0;
                    bagList.icons[sellSlot] = null;
                    updatePotionSlots();
                    confirmMenu = null;
                    bagList.takeFocus();
                }
                break;

            case 1:
                if( confirmMenu.items.equals( useDropItems ) ) {
                    bagItems[bagList.getSelectedIndex()] = -1;
                    bagQualities[bagList.getSelectedIndex()] = 0;
                    bagList.icons[bagList.getSelectedIndex()] = null;
                    bagList.takeFocus();
                    updatePotionSlots();
                } else
                if( confirmMenu.items.equals( equipDropItems ) ) {
                    applyItemEffect( equippedItems[equipList.getSelectedIndex()], -1, equipList.getSelectedIndex() );
                    equippedQualities[equipList.getSelectedIndex()] = 0;
                    equippedItems[equipList.getSelectedIndex()] = -1;
                    equipList.icons[equipList.getSelectedIndex()] = null;
                    equipList.takeFocus();
                } else
                if( confirmMenu.items.equals( buyCancelItems ) ) {
                    shopList.takeFocus();
                } else
                if( confirmMenu.items.equals( sellCancelItems ) )
                    bagList.takeFocus();
                confirmMenu = null;
                break;
            }
        }
    }

    private int findEquipSlot( int group )
    {
        for( int j = 0; j < equipSlotGroups.length; j++ )
            if( group == equipSlotGroups[j] )
                return j;

        return -1;
    }

    /**
     * sign is +1 to apply and -1 to remove. slot is the bag slot for +1 and the equipment slot
     * for -1, and that choice decides which quality array is read.
     */
    private void applyItemEffect( int itemId, int sign, int slot )
    {
        byte quality = bagQualities[slot];
        if( sign < 0 )
            quality = equippedQualities[slot];
        if( getScaledStat( itemId, 1, 0 ) == 0 ) {
            addHealth( sign * getScaledStat( itemId, 4, quality ) );
            addMagic( sign * getScaledStat( itemId, 5, quality ) );
            addStamina( sign * getScaledStat( itemId, 9, quality ) );
        } else {
            player.maxHp += sign * getScaledStat( itemId, 4, quality );
            player.maxMagic += sign * getScaledStat( itemId, 5, quality );
            player.maxStamina += sign * getScaledStat( itemId, 9, quality );
        }
        player.baseDamage += sign * getScaledStat( itemId, 6, quality );
        player.defense += sign * getScaledStat( itemId, 7, quality );
        player.hitChance += sign * getScaledStat( itemId, 8, quality );
        // hitChance is capped at 100 from above only, so removing an item can drive it below zero.
        if( player.hitChance > 100 )
            player.hitChance = 100;
    }

    private String describeSkillState( int skill )
    {
        if( player.charLevel < readSkillEntry( skill, 3 ) )
            return upgradeLabels[2];
        if( skillLevels[skill] >= readSkillEntry( skill, 4 ) )
            return upgradeLabels[1];
        int prerequisite = readSkillEntry( skill, 2 );
        if( prerequisite != 999 && skillLevels[prerequisite] <= 0 )
            return upgradeLabels[2];
        else
            return upgradeLabels[0];
    }

    /**
     * Entry 6 is the base power, compounded by entry 7 percent for each level above 1. For example,
     * base 100 with 10% at level 3 gives 100 to 110 to 121. Levels 0 and 1 return the base power.
     */
    public int computeSkillPower( int skill )
    {
        int power = readSkillEntry( skill, 6 );
        for( int k = 1; k < skillLevels[skill]; k++ )
            power = ( power * ( 100 + readSkillEntry( skill, 7 ) ) ) / 100;

        return power;
    }

    private void showSkillInfo()
    {
        int idx = skillGrid.getSelectedIndex();
        String info = "";
        String opts[] = new String[1];
        if( skillDescriptions[idx].length() > 1 ) {
            info = info + skillDescriptions[idx];
            opts[0] = describeSkillState( idx );
        } else {
            if( skillLevels[idx] > 0 ) {
                opts[0] = describeSkillState( idx );
                info = info + skillInfoItems[1] + ":" + skillLevels[idx] + "\n";
            } else {
                opts = new String[2];
                opts[0] = describeSkillState( idx );
                opts[1] = skillInfoItems[0] + ":" + readSkillEntry( idx, 3 );
            }
            if( readSkillEntry( idx, 5 ) > 0 )
                info = info + skillInfoItems[3] + ":" + readSkillEntry( idx, 5 );
            // Types 0 to 4 pick labels 4 to 8, and negative types count as type 0. Other types, or
            // a zero base power, add no power line.
            int effectType = readSkillEntry( idx, 8 );
            if( effectType <= 0 && readSkillEntry( idx, 6 ) > 0 )
                info = info + "\n" + skillInfoItems[4] + ":" + computeSkillPower( idx );
            else
            if( effectType == 1 && readSkillEntry( idx, 6 ) > 0 )
                info = info + "\n" + skillInfoItems[5] + ":" + computeSkillPower( idx );
            else
            if( effectType == 2 && readSkillEntry( idx, 6 ) > 0 )
                info = info + "\n" + skillInfoItems[6] + ":" + computeSkillPower( idx );
            else
            if( effectType == 3 && readSkillEntry( idx, 6 ) > 0 )
                info = info + "\n" + skillInfoItems[7] + ":" + computeSkillPower( idx );
            else
            if( effectType == 4 && readSkillEntry( idx, 6 ) > 0 )
                info = info + "\n" + skillInfoItems[8] + ":" + computeSkillPower( idx );
        }
        skillInfoMenu = new Menu( skillNames[idx] + "\n" + info, opts, 0, 0, opts.length, 1, 100 );
        skillInfoMenu.textColor = 0xffffff;
        skillInfoMenu.setActive( true );
        skillInfoMenu.layout();
        skillInfoMenu.selectedIndex = -1;
        skillInfoMenu.takeFocus();
    }

    private void showItemDetail( int itemId )
    {
        String options[];
        byte quality = 0;
        int priceDivisor = 1;
        if( bagList.isActive() ) {
            if( !shopOpen ) {
                options = useDropItems;
            } else {
                options = sellCancelItems;
                priceDivisor = 2;
            }
            quality = bagQualities[bagList.getSelectedIndex()];
        } else
        if( !shopOpen ) {
            options = equipDropItems;
            quality = equippedQualities[equipList.getSelectedIndex()];
        } else {
            options = buyCancelItems;
        }
        String statText = "";
        // itemStatIds holds the stat ids 3 to 9, and each label index is the id minus 3.
        // Only the first id, 3, is read at quality 0, so it is never scaled by quality.
        for( int l = 0; l < itemStatIds.length; l++ ) {
            int value;
            if( l == 0 )
                value = getScaledStat( itemId, itemStatIds[l], 0 );
            else
                value = getScaledStat( itemId, itemStatIds[l], quality );
            if( value > 0 ) {
                statText = statText + upgradeBonusItems[itemStatIds[l] - 3] + ":" + value + "\n";
            }
        }

        String detailText;
        if( statText.length() <= 1 )
            detailText = itemDescriptions[itemId];
        else
            detailText = statText.substring( 0, statText.length() - 1 );
        String qualityNames[] = {
            "\u9752\u94DC\u88C5\u5907", "\u6C34\u6676\u88C5\u5907", "\u9EC4\u91D1\u88C5\u5907", "\u6697\u91D1\u88C5\u5907"
        };
        String text;
        if( !shopOpen ) {
            if( quality == 0 )
                text = itemNames[itemId] + '\n' + detailText;
            else
                text = itemNames[itemId] + '\n' + qualityNames[quality - 1] + '\n' + detailText;
        } else
        if( quality == 0 ) {
            text = itemNames[itemId] + "\n" + "\u4EF7\u683C:" + getScaledStat( itemId, 2, quality ) / priceDivisor + "\u91D1\u5E01" + '\n' + detailText;
        } else {
            text = itemNames[itemId] + "\n" + qualityNames[quality - 1] + '\n' + "\u4EF7\u683C:" + getScaledStat( itemId, 2, quality ) / priceDivisor + "\u91D1\u5E01" + '\n' + detailText;
        }

        confirmMenu = new Menu( text, options, 0, 3, 2, 1, 100 );
        confirmMenu.layout();
        confirmMenu.gap = 1;
        confirmMenu.textColor = confirmMenu.colorFor( quality );
        confirmMenu.takeFocus();
    }

    public void addHealth( int amount )
    {
        player.hp += amount;
        if( player.hp > player.maxHp )
            player.hp = player.maxHp;
    }

    public void addStamina( int amount )
    {
        player.staminaLeft += amount;
        if( player.staminaLeft > player.maxStamina )
            player.staminaLeft = player.maxStamina;
    }

    public void addMagic( int amount )
    {
        player.magic += amount;
        if( player.magic > player.maxMagic )
            player.magic = player.maxMagic;
    }

    public void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    public void repaintRegion( int x, int y, int width, int height )
    {
        repaint( x, y, width, height );
        serviceRepaints();
    }

    public void updatePlayer()
    {
        // Input is only processed while scriptState is 5.
        if( scriptState != 5 ) {
            return;
        }

        if( downHeld ) {
            processMove( 3 );
        } else if( upHeld ) {
            processMove( 1 );
        } else if( rightHeld ) {
            processMove( 2 );
        } else if( leftHeld ) {
            processMove( 4 );
        } else if( dialogOpen ) {
            equipValue++;
            animFrame++;
        }
        player.tick();
    }

    public boolean updateUnit(Unit unit) {
        unit.tick();
        if (!unit.active)
            return false;
        int columnDistance = Math.abs(unit.posX - player.posX) / tileWidth;
        int rowDistance = Math.abs(unit.posY - player.posY) / tileHeight;
        byte previousFacing = unit.facingDir;
        if (columnDistance > 4 || columnDistance <= 0) {
            if (rowDistance <= 4 && rowDistance > 0) {
                if (unit.posY > player.posY) {
                    unit.setFacing(3);
                } else if (unit.posY < player.posY)
                    unit.setFacing(1);
                if (GameCanvas.random.nextInt() % 2 == 1)
                    if (unit.baseDamage > 0 && unit.hp >= 5000)
                        unit.startAction((byte) 3, 2000 - unit.baseDamage * 2);
            }
        } else {
            if (unit.posX > player.posX) {
                unit.setFacing(2);
            } else if (unit.posX < player.posX)
                unit.setFacing(4);
            if (GameCanvas.random.nextInt() % 3 == 1)
                if (unit.baseDamage > 0 && unit.hp >= 1000)
                    unit.startAction((byte) 3, 2000 - unit.baseDamage * 2);
        }
        if (!canPlace(unit)) {
            if (blockedFlag || !isEngaged) {
                randomlyTurn(unit, 1);
                if (canPlace(unit))
                    stepUnit(unit);
            } else {
                // While contactUnitId is positive a chasing enemy stays put, may start action 1, and
                // this is the only path that returns true.
                if (contactUnitId > 0) {
                    if (GameCanvas.random.nextInt() % 3 == 1 && unit.baseDamage > 0)
                        unit.startAction((byte) 1, 200);
                    return true;
                }
                unit.facingDir = previousFacing;
                randomlyTurn(unit, 1);
                return false;
            }
        } else {
            stepUnit(unit);
        }
        if (unit.active)
            randomlyTurn(unit, 30);
        return false;
    }

    private void closeMessage() {
        elapsedMs = 0;
        messageBox = null;
        // Lets a script that waits on the message go on.
        scriptState = 3;
        if (screenState == stateBeforeMessage) {
            screenState = STATE_PLAYING;
        } else {
            screenState = stateBeforeMessage;
        }
        repaintNow();
    }

    public void paint(Graphics g) {
        g.setFont(GameCanvas.smallFont);
        switch (screenState) {
            case STATE_LOADING: {
                if (loadingFrames == null) {
                    loadingFrames = splitFrames(imageLoader.loadImage("/m5.png"), 21, 22);
                }
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                g.setColor(0x00ffffff);
                String label = "\u52a0\u8f7d\u4e2d";
                int textX = (GameCanvas.SCREEN_WIDTH - GameCanvas.smallFont.stringWidth(label)) / 2;
                g.drawString(label, textX - 10, GameCanvas.SCREEN_HEIGHT / 2 - 20, 20);
                if (firstMessageLine <= 0) {
                    return;
                }
                int percent = 100 * scriptPos / firstMessageLine;
                if (percent >= 100)
                    percent = 100;
                g.drawString(new StringBuffer().append(percent).append("%").toString(), textX + 39,
                        GameCanvas.SCREEN_HEIGHT / 2 - 20, 20);
                g.drawRect(18, 150, 140, 13);
                g.setColor(0x00ff0000);
                int barWidth = scriptPos * 138 / firstMessageLine;
                if (barWidth > 138)
                    barWidth = 138;
                if (firstMessageLine > 5) {
                    g.fillRect(19, 151, barWidth, 12);
                    g.drawImage(loadingFrames[scriptPos % 4], barWidth - 4, 144, 0);
                }
                break;
            }
            case STATE_PLAYING:
            case STATE_GAME_MENU:
            case STATE_SYSTEM_MENU:
            case 42:
            case STATE_SCENE_MENU:
            case STATE_GAME_SETTINGS:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                if (tileWidth != 0 && tileHeight != 0 && screenState != STATE_LOADING) {
                    updateMapBuffer();
                    drawMap(g);
                    int effectCount = effects.size();
                    int index = 0;
                    if (GameCanvas.lightingOn)
                        for (; index < effectCount; index++) {
                            Effect effect =
                                    (Effect) effects.elementAt(index);
                            if (!effect.finished) {
                                effect.renderOverlay(g, cameraX, cameraY);
                            }
                        }
                    int unitCount = activeEntities.size();
                    int[] depths = new int[unitCount];
                    int[] order = new int[unitCount];
                    boolean firstPass = true;
                    Unit firstUnit = (Unit) activeEntities.elementAt(0);
                    depths[0] = firstUnit.posY + firstUnit.height;
                    order[0] = 0;
                    // selection sort by bottom edge so lower units are drawn on top
                    for (int current = 0; current < unitCount; current++) {
                        if (current < unitCount - 1) {
                            int minDepth = depths[current];
                            int minOrder = order[current];
                            int minIndex = current;
                            for (int next = current + 1; next < unitCount; next++) {
                                if (firstPass) {
                                    Unit nextUnit = (Unit) activeEntities.elementAt(next);
                                    depths[next] = nextUnit.posY + nextUnit.height;
                                    order[next] = next;
                                }
                                if (depths[next] < minDepth) {
                                    minDepth = depths[next];
                                    minOrder = order[next];
                                    minIndex = next;
                                }
                            }
                            firstPass = false;
                            depths[minIndex] = depths[current];
                            depths[current] = minDepth;
                            order[minIndex] = order[current];
                            order[current] = minOrder;
                        }
                        Unit sortedUnit = (Unit) activeEntities.elementAt(order[current]);
                        if (sortedUnit.active && isOnScreen(sortedUnit)) {
                            sortedUnit.paint(g, cameraX, cameraY);
                            if (sortedUnit.isShowingMessage()) {
                                sortedUnit.paintMessage(g);
                            }
                        }
                    }
                    for (int effectIndex = 0; effectIndex < effectCount; effectIndex++) {
                        Effect effect =
                                (Effect) effects.elementAt(effectIndex);
                        if (!effect.finished)
                            effect.render(g, cameraX, cameraY);
                    }
                }
                if (gameMenu != null) {
                    if (fromGameMenu) {
                        gameMenu.paint(g);
                    }
                }
                if (systemMenu != null) {
                    systemMenu.paint(g);
                }
                if (sceneMenu != null)
                    sceneMenu.paint(g);
                if (settingsMenu != null) {
                    settingsMenu.paint(g);
                }
                drawOutlinedText(g, hudText, 2, 2, 0, 255 << 16);
                paintStatus(g);
                if (messageTimer < 20) {
                    g.setColor(255 << 16 | 255 << 8 | 255);
                    g.drawString(skillNames[player.actionChoice],
                            (GameCanvas.SCREEN_WIDTH - GameCanvas.smallFont.stringWidth(skillNames[player.actionChoice])) / 2,
                            GameCanvas.SCREEN_HEIGHT - barHeight - 4, 20);
                } else if (messageTimer >= 20 && messageTimer < 40) {
                    drawOutlinedText(g, message, GameCanvas.SCREEN_WIDTH - GameCanvas.smallFont.stringWidth(message) - 10,
                            GameCanvas.SCREEN_HEIGHT - barHeight - 10, 0, 255 << 8 | 255 | 255 << 16);
                } else
                    message = "";
                if (showMinimap) {
                    // minimap: two pixels per cell, player marked in red
                    int mapX = GameCanvas.SCREEN_WIDTH / 2 - columns + 45;
                    int mapY = GameCanvas.SCREEN_HEIGHT / 2 - mapRows - 60;
                    g.setColor(255 << 16 | 255 << 8 | 255);
                    for (int row = 0; row < mapRows; row++)
                        for (int column = 0; column < columns; column++) {
                            if (tileAt(column, row, 0) == emptyTile) {
                                g.fillRect(column * 2 + mapX, row * 2 + mapY, 1, 1);
                            }
                        }
                    g.setColor(255 << 16);
                    g.fillRect(player.posX / 16 * 2 + mapX,
                            player.posY / 16 * 2 + mapY, 3, 3);
                }
                break;
            case STATE_SPLASH:
                g.setColor(255 << 16 | 255 << 8 | 255);
                g.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                if (frameTicks >= 1 && frameTicks < 18)
                    g.drawImage(splashImage1, GameCanvas.SCREEN_WIDTH / 2, GameCanvas.SCREEN_HEIGHT / 2,
                            1 | 2);
                else if (frameTicks >= 18 && frameTicks < 36)
                    g.drawImage(splashImage2, GameCanvas.SCREEN_WIDTH / 2, GameCanvas.SCREEN_HEIGHT / 2,
                            1 | 2);
                else if (frameTicks >= 36)
                    g.drawImage(splashImage3, GameCanvas.SCREEN_WIDTH / 2, GameCanvas.SCREEN_HEIGHT / 2,
                            1 | 2);
                break;
            case STATE_SCORES: {
                scoreButtons = splitFrames(imageLoader.loadImage("/uc.png"), 27, 18);
                drawMap(g);
                if (gameMenu != null) {
                    gameMenu.paint(g);
                }
                drawPanel(g, 25, 18, 128, 148, false);
                g.setColor(0x00ff0000);
                String string = "\u7684\u5f97\u5206\u60c5\u51b5";
                g.drawString(splitField(playerKey, 1, " "),
                        (GameCanvas.SCREEN_WIDTH - GameCanvas.smallFont.stringWidth(splitField(playerKey, 1, " "))) / 2, 25, 20);
                g.drawString(string,
                        (GameCanvas.SCREEN_WIDTH - GameCanvas.smallFont.stringWidth(string)) / 2, 43, 20);
                g.drawLine(27, 62, 150, 62);
                g.setColor(255 << 16 | 255 << 8 | 255);
                // playerStats is parallel to statLabels; both hold three entries.
                for (int i = 0; i < 3; i++) {
                    g.drawString(statLabels[i], 33, 70 + i * 20, 20);
                    g.drawString(Integer.toString(playerStats[i]), 100,
                            70 + i * 20, 20);
                }
                g.drawImage(scoreButtons[0], 33, 142, 20);
                g.drawImage(scoreButtons[1], 120, 142, 20);
                paintStatus(g);
                break;
            }
            case STATE_CHARACTER_LIST:
            case STATE_HELP_MENU:
            case STATE_TITLE_SETTINGS:
            case STATE_CHARACTER_ACTIONS:
            case STATE_MAIN_MENU:
                drawBackground(g);
                if (screenState == STATE_MAIN_MENU) {
                    titleMenu.paint(g);
                }
                if (titleHelpMenu != null) {
                    titleHelpMenu.paint(g);
                }
                if (settingsMenu != null) {
                    settingsMenu.paint(g);
                }
                if (characterList != null) {
                    characterList.paint(g);
                }
                if (characterActionMenu != null) {
                    characterActionMenu.paint(g);
                }
                break;
            case STATE_RANK_MENU:
                drawMap(g);
                if (gameMenu != null) {
                    gameMenu.paint(g);
                }
                if (rankMenu != null) {
                    rankMenu.paint(g);
                }
                paintStatus(g);
                break;
            case STATE_TITLE: {
                drawBackground(g);
                if (blinkCounter++ >= 3) {
                    blinkCounter = 0;
                }
                if (menuImage2 != null)
                    g.drawImage(menuImage2, GameCanvas.SCREEN_WIDTH - 10,
                            GameCanvas.SCREEN_HEIGHT + blinkCounter - 18, 20);
                g.setColor(255 << 16 | 255 << 8 | 255);
                g.setFont(GameCanvas.smallFont);
                String string = "\u6309\u4efb\u610f\u952e\u5f00\u59cb\uff01";
                if (blinkCounter >= 1)
                    g.drawString(string,
                            (GameCanvas.SCREEN_WIDTH - GameCanvas.smallFont.stringWidth(string)) / 2, 120, 20);
                break;
            }
            case STATE_CONNECTING: {
                String text = "\u7f51\u7edc\u8fde\u63a5\u4e2d...";
                drawPanel(g, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, false);
                g.setColor(255 << 16 | 255 << 8 | 255);
                g.drawString(text,
                        (GameCanvas.SCREEN_WIDTH - GameCanvas.smallFont.stringWidth(text)) / 2, GameCanvas.SCREEN_HEIGHT / 2, 20);
                repaint();
                break;
            }
            case STATE_CHARACTER_PAGE:
                drawMap(g);
                if (gameMenu != null) {
                    gameMenu.paint(g);
                }
                if (blinkCounter++ >= 3)
                    blinkCounter = 0;
                drawPanel(g, 25, 28, 128, 138, false);
                statsList.paint(g);
                // The attribute menu is drawn only while the stats list is shrunk to 3 rows for it.
                if (statsList.shrunkFrom == 7) {
                    attributeMenu.paint(g);
                }
                if (menuImage2 != null) {
                    g.drawImage(menuImage2, 28, 149 + blinkCounter, 20);
                }
                paintStatus(g);
                break;
            case STATE_HELP_TEXT:
                // Steps 0 and 2 clear to black and draw the help text; other steps leave the
                // previous frame.
                if (helpTextMode == 0 || helpTextMode == 2) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                    helpTextMenu.paint(g);
                }
                // Repaints continuously while the help text shows.
                repaint();
                break;
            case STATE_RANKS_RECEIVED: {
                drawPanel(g, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, false);
                int count = statLabels.length;
                String[] strings = new String[count];
                for (int i = 0; i < count; i++) {
                    strings[i] = statLabels[i];
                }
                rankMenu = new Menu("\u8bf7\u9009\u62e9", strings,
                        22, 25, count, 1, 42);
                rankMenu.layout();
                rankMenu.reset();
                rankMenu.setActive(true);
                screenState = STATE_RANK_MENU;
                break;
            }
            case STATE_BAG:
                coinImage = imageLoader.loadImage("/mn.png");
                arrowImage = imageLoader
                        .loadImage("/tt.png");
                drawMap(g);
                if (gameMenu != null && fromGameMenu) {
                    gameMenu.paint(g);
                }
                drawPanel(g, 25, 28, 64, 139, false);
                drawPanel(g, GameCanvas.SCREEN_WIDTH / 2, 28, 64, 139, false);
                drawImageIfPresent(g, equipPanelImage, 32, 38);
                g.setColor(255 << 16 | 255 << 8);
                g.drawImage(arrowImage, GameCanvas.SCREEN_WIDTH / 2 + 6, 130, 20);
                g.drawImage(coinImage, 32, 146, 20);
                g.drawString(String.valueOf(player.coins), 48, 150, 20);
                bagList.paint(g);
                if (equipList != null) {
                    equipList.paint(g);
                }
                if (shopList != null) {
                    shopList.paint(g);
                }
                if (confirmMenu != null) {
                    confirmMenu.paint(g);
                }
                paintStatus(g);
                break;
            case STATE_SKILLS:
                drawMap(g);
                if (gameMenu != null) {
                    gameMenu.paint(g);
                }
                drawPanel(g, 25, 28, 128, 138, false);
                drawImageIfPresent(g, skillTreeImage, GameCanvas.SCREEN_WIDTH / 2 - 39, 37);
                g.setColor(255 << 16 | 255 << 8 | 255);
                g.drawString("\u6280\u80fd\u70b9:" + player.freeSkillPoints, 35, 135, 20);
                skillGrid.paint(g);
                // skillLevels must have no more entries than frameXs and frameYs; a
                // level of zero or below gets the locked overlay.
                for (int skill = 0; skill < skillLevels.length; skill++) {
                    if (skillLevels[skill] <= 0) {
                        drawImageIfPresent(g, lockedSkillImage, frameXs[skill], frameYs[skill]);
                    }
                }
                if (skillInfoMenu != null) {
                    skillInfoMenu.paint(g);
                }
                paintStatus(g);
                break;
            case STATE_MESSAGE:
                if (messageBox != null) {
                    messageBox.paint(g);
                }
                break;
            case STATE_HELP_PICTURE:
                if (gameMenu == null && systemMenu == null) {
                    if (titleHelpMenu != null) {
                        drawBackground(g);
                        drawHelpOverlay(g, true);
                        break;
                    }
                    drawMap(g);
                    drawHelpOverlay(g, true);
                    break;
                }
                drawMap(g);
                if (gameMenu != null) {
                    gameMenu.paint(g);
                }
                if (systemMenu != null) {
                    systemMenu.paint(g);
                }
                drawHelpOverlay(g, true);
                break;
            case STATE_NETWORK_FAILED: {
                drawPanel(g, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, false);
                String string = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff01";
                g.setColor(255 << 16 | 255 << 8 | 255);
                g.drawString(string,
                        (GameCanvas.SCREEN_WIDTH - GameCanvas.smallFont.stringWidth(string)) / 2, GameCanvas.SCREEN_HEIGHT / 2, 20);
                repaint();
                break;
            }
            case STATE_RANK_TABLE: {
                rankHeaderImage = imageLoader.loadImage("/scte.png");
                rankLineImage = imageLoader.loadImage("/scli.png");
                rankTitleImage = imageLoader.loadImage("/scre.png");
                digitsImage = imageLoader.loadImage("/num.png");
                drawPanel(g, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, false);
                g.drawImage(rankTitleImage, (GameCanvas.SCREEN_WIDTH - rankTitleImage.getWidth()) / 2, 10, 20);
                int width = rankLineImage.getWidth();
                int tiles = GameCanvas.SCREEN_WIDTH / width;
                for (int i = 0; i < tiles; i++) {
                    drawImageIfPresent(g, rankLineImage, 2 + i * (width + 2), 24);
                }
                g.drawImage(rankHeaderImage, 18, 28, 20);
                // Ten ranking rows, 14 pixels apart; both tables need all ten entries filled for
                // rankIndex.
                for (int i = 0; i < 10; i++) {
                    drawImageText(g, digitsImage, new StringBuffer().append(i + 1).append("").toString(), 23, 42 + i * 14, 6, 0);
                    drawImageText(g, digitsImage, rankNames[rankIndex][i], 50, 42 + i * 14, 6, 0);
                    drawImageText(g, digitsImage, rankScores[rankIndex][i], 125, 42 + i * 14, 6, 0);
                }
                for (int i = 0; i < tiles; i++) {
                    drawImageIfPresent(g, rankLineImage, 2 + i * (width + 2), 178);
                }
                g.setColor(255 << 16 | 255 << 8 | 255);
                g.drawString(new StringBuffer().append(characterName).append("   \u7b2c").append(playerRanks[rankIndex])
                        .append("\u540d").toString(), 23, 186, 20);
                break;
            }
            case STATE_SUSPENDED: {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                String[] lines = wrapText("\u6e38\u620f\u6682\u505c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\n\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\n\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n",
                        GameCanvas.SCREEN_WIDTH);
                g.setFont(GameCanvas.smallFont);
                for (int i = 0; i < lines.length; i++) {
                    drawOutlinedText(g, lines[i], (GameCanvas.SCREEN_WIDTH - GameCanvas.smallFont.stringWidth(lines[i])) / 2,
                            80 + i * 15, 255 << 16 | 255 << 8, 0);
                }
                break;
            }
            default:
                break;
        }
    }

    public void drawImageAtCamera(Graphics g, Image sourceImage, Image auxImage, int x, int y, int tintMode, int blockIndex, boolean enabled) {
        if (enabled) {
            drawTintedBlock(g, sourceImage, auxImage, x, y, -1 * (GameMIDlet.game.cameraX + Math.abs(GameMIDlet.game.cameraX / GameMIDlet.game.tileWidth * GameMIDlet.game.tileWidth)), -1 * (GameMIDlet.game.cameraY + Math.abs(GameMIDlet.game.cameraY / GameMIDlet.game.tileHeight * GameMIDlet.game.tileHeight)), tintMode, blockIndex, false, false);
        }
    }

    public static void drawImageAtCameraAlways(Graphics g, Image sourceImage, Image auxImage, int x, int y, int tintMode, int blockIndex) {
        drawTintedBlock(g, sourceImage, auxImage, x, y, -1 * (GameMIDlet.game.cameraX + Math.abs(GameMIDlet.game.cameraX / GameMIDlet.game.tileWidth * GameMIDlet.game.tileWidth)), -1 * (GameMIDlet.game.cameraY + Math.abs(GameMIDlet.game.cameraY / GameMIDlet.game.tileHeight * GameMIDlet.game.tileHeight)), tintMode, blockIndex, false, false);
    }

	/**
	 * Tints a block of blockWidths[blockIndex] by blockHeights[blockIndex] pixels read from src at (srcX +
	 * offsetX, srcY + offsetY). Returns null if any part of the block would fall off screen, and
	 * also whenever toImage is false, because the pixels are then drawn straight to graphics at
	 * (srcX, srcY).
	 */
	public static Image drawTintedBlock(Graphics graphics, Image src, Image dst, int srcX, int srcY, int offsetX, int offsetY, int tintMode, int blockIndex, boolean toImage, boolean flip)
	{
		Image image= null;
		if(srcX < 0 || srcY < 0 || srcX > GameCanvas.SCREEN_WIDTH - blockWidths[blockIndex] - 1 || srcY > GameCanvas.SCREEN_HEIGHT - blockHeights[blockIndex] - 1)
		{
			return null;
		}
		int[] buf= bufferPixels[blockIndex];
		src.getRGB(buf, 0, blockWidths[blockIndex], srcX + offsetX, srcY + offsetY, blockWidths[blockIndex], blockHeights[blockIndex]);
		int[] mask= maskPixels[blockIndex];
		int total= blockWidths[blockIndex] * blockHeights[blockIndex] / 10 * 10;

		// 分批处理像素，每批10个
		for(int i= 0; i < total; i+= 10)
		{
			// 处理当前批次的所有像素
			// 第1个像素
			if(mask[i] != GameCanvas.transparentMask)
			{
				// The tintMode argument is passed as tintPixel's mode; the per-pixel weight comes
				// from bits 16 and up of the mask word, of which tintPixel keeps only the low
				// byte.
				buf[i] = GameMIDlet.game.tintPixel(buf[i], tintMode, mask[i] >> 16);
			}
			else
			{
				// A mask entry equal to transparentMask makes the pixel fully transparent
				// instead of tinted.
				buf[i] = 0;
			}
			// 第2个像素
			if(mask[i + 1] != GameCanvas.transparentMask)
			{
				buf[i + 1] = GameMIDlet.game.tintPixel(buf[i + 1], tintMode, mask[i + 1] >> 16);
			}
			else
			{
				buf[i + 1] = 0;
			}
			// 第3个像素
			if(mask[i + 2] != GameCanvas.transparentMask)
			{
				buf[i + 2] = GameMIDlet.game.tintPixel(buf[i + 2], tintMode, mask[i + 2] >> 16);
			}
			else
			{
				buf[i + 2] = 0;
			}
			// 第4个像素
			if(mask[i + 3] != GameCanvas.transparentMask)
			{
				buf[i + 3] = GameMIDlet.game.tintPixel(buf[i + 3], tintMode, mask[i + 3] >> 16);
			}
			else
			{
				buf[i + 3] = 0;
			}
			// 第5个像素
			if(mask[i + 4] != GameCanvas.transparentMask)
			{
				buf[i + 4] = GameMIDlet.game.tintPixel(buf[i + 4], tintMode, mask[i + 4] >> 16);
			}
			else
			{
				buf[i + 4] = 0;
			}
			// 第6个像素
			if(mask[i + 5] != GameCanvas.transparentMask)
			{
				buf[i + 5] = GameMIDlet.game.tintPixel(buf[i + 5], tintMode, mask[i + 5] >> 16);
			}
			else
			{
				buf[i + 5] = 0;
			}
			// 第7个像素
			if(mask[i + 6] != GameCanvas.transparentMask)
			{
				buf[i + 6] = GameMIDlet.game.tintPixel(buf[i + 6], tintMode, mask[i + 6] >> 16);
			}
			else
			{
				buf[i + 6] = 0;
			}
			// 第8个像素
			if(mask[i + 7] != GameCanvas.transparentMask)
			{
				buf[i + 7] = GameMIDlet.game.tintPixel(buf[i + 7], tintMode, mask[i + 7] >> 16);
			}
			else
			{
				buf[i + 7] = 0;
			}
			// 第9个像素
			if(mask[i + 8] != GameCanvas.transparentMask)
			{
				buf[i + 8] = GameMIDlet.game.tintPixel(buf[i + 8], tintMode, mask[i + 8] >> 16);
			}
			else
			{
				buf[i + 8] = 0;
			}
			// 第10个像素
			if(mask[i + 9] != GameCanvas.transparentMask)
			{
				buf[i + 9] = GameMIDlet.game.tintPixel(buf[i + 9], tintMode, mask[i + 9] >> 16);
			}
			else
			{
				buf[i + 9] = 0;
			}
		}

		if(toImage)
		{
			image = Image.createRGBImage(buf, blockWidths[blockIndex], blockHeights[blockIndex], true);
		}
		else
		{
			graphics.drawRGB(buf, 0, blockWidths[blockIndex], srcX, srcY, blockWidths[blockIndex], blockHeights[blockIndex], true);
		}
		return image;
	}

	/**
	 * Blends the pixel toward a tint chosen by mode, weighted by the low byte of alpha.
	 */
	public int tintPixel(int pixel, int mode, int alpha)
	{
		int red= (pixel >> 16) & 0xff;
		int green= (pixel >> 8) & 0xff;
		int blue= (pixel) & 0xff;
		int tintRed= 0;
		int tintGreen= 0;
		int tintBlue= 0;
		int orgAlpha= alpha & 0xff;
		if(orgAlpha < 5)
		{
			return 0;
		}
		switch(mode)
		{
			default:
				break;

			case 0:
				tintRed= red + 5;
				tintGreen= green + 100;
				tintBlue= blue + 10;
				break;

			case 1:
				tintRed= red + 5;
				tintGreen= green + 80;
				tintBlue= blue + 5;
				break;

			case 2:
				tintRed= red + 5;
				tintGreen= green + 5;
				tintBlue= blue + 80;
				break;

			case 3:
				tintRed= red + 30;
				tintGreen= green + 10;
				tintBlue= blue + 140;
				break;
		}

		if(tintRed > 255)
		{
			tintRed= 255;
		}
		if(tintGreen > 255)
		{
			tintGreen= 255;
		}
		if(tintBlue > 255)
		{
			tintBlue= 255;
		}
		return 0xff000000 | (tintRed * orgAlpha + red*(255 - orgAlpha)) / 255 << 16 | (tintGreen * orgAlpha + green*(255 - orgAlpha)) / 255 << 8 | (tintBlue * orgAlpha + blue*(255 - orgAlpha)) / 255 ;
	}

	public void paintStatus(Graphics g)
	{
		drawImageIfPresent(g, statusBarImage , 0, GameCanvas.SCREEN_HEIGHT - barHeight);

		if(healthPotionSlot >= 0 && bagItems[healthPotionSlot] >= 0)
		{
			g.drawImage(itemIconImages[bagItems[healthPotionSlot]], 99, GameCanvas.SCREEN_HEIGHT - barHeight / 2, Graphics.TOP|Graphics.LEFT);
		}

		if(manaPotionSlot >= 0 && bagItems[manaPotionSlot] >= 0)
		{
			g.drawImage(itemIconImages[bagItems[manaPotionSlot]], 118, GameCanvas.SCREEN_HEIGHT - barHeight / 2, Graphics.TOP|Graphics.LEFT);
		}

		// 经验计算
		int expWidth= 100 * player.expPoints / calcLevelExp();

		if(expWidth >= 100)
		{
			expWidth= 100;
		}
		expWidth= 36 * expWidth / 100;
		if(expWidth < 0)
		{
			expWidth= 0;
		}
		g.setColor(16700015);
		g.fillRect(42, GameCanvas.SCREEN_HEIGHT - 14, expWidth, 7);

		int gaugeHeight= gaugeImages[0].getHeight();
		drawGauge(g, gaugeImages[0], gaugeHeight * player.hp / player.maxHp, 13);
		drawGauge(g, gaugeImages[1], gaugeHeight * player.magic / player.maxMagic, GameCanvas.SCREEN_WIDTH - gaugeImages[1].getWidth() - 13);

		g.drawImage(selectedSkillIcon, 81, GameCanvas.SCREEN_HEIGHT - selectedSkillIcon.getHeight() - 4, Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Draws the gauge background, then the lower h pixels of the filled image.
	 */
	private void drawGauge(Graphics g, Image img, int h, int x)
	{
		int imageHeight= img.getHeight();
		drawImageIfPresent(g, gaugeImages[2], x, GameCanvas.SCREEN_HEIGHT - imageHeight);
		g.setClip(x, GameCanvas.SCREEN_HEIGHT - h, img.getWidth(), imageHeight);
		drawImageIfPresent(g, img, x, GameCanvas.SCREEN_HEIGHT - imageHeight);
		g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
	}

	public void processMove(int direction)
	{
		player.setDirection(direction);
		int cell= cellIndex(player.posX + player.hitboxOffX + player.hitboxWidth / 2, player.posY + player.hitboxOffY + player.hitboxHeight / 2);
		int nameIndex= findCellIndex(cell);
		if(nameIndex != -1)
		{
			// The cell script runs only on entering a new cell while scriptState is 5. Setting it
			// to 3 stops it from running again until something restores 5.
			if(lastCell != cell)
			{
				if(scriptState == 5)
				{
					loadScript(dataLoader, "/" + cellNames[nameIndex]);
					scriptState = 3;
				}
			}
		}
		lastCell = cell;
		if(screenState == STATE_PLAYING)
		{
			// In state 14's predecessor 11, staminaLeft drains by one per move while the fast step is
			// used. Above a fifth of maxStamina the step is 6, otherwise 4.
			if(this.player.staminaLeft > 0 && player.stepSize == 6)
			{
				this.player.staminaLeft--;
			}
			if(this.player.staminaLeft > (player.maxStamina/5))
			{
				player.stepSize= 6;
			}
			else
			{
				player.stepSize= 4;
			}
		}
		if(direction <= 4)
		{
			player.moveDir= direction;
			if(canPlace(player))
			{
				moveView(direction);
			}
		}
		else
		{
			// diagonal move: try each of the two component directions
			player.moveDir= direction;
			int len= player.dirPair.length;
			for(int i= 0; i < len; ++i)
			{
				player.setDirection(player.dirPair[i]);
				if(canPlace(player))
				{
					moveView(player.dirPair[i]);
				}
			}
			player.setFacing(player.moveDir);
		}
	}

	public boolean canPlace(Unit pc)
	{
		checkedCell= -1;
		blockedFlag= false;
		isEngaged= false;
		int x= pc.posX + pc.hitboxOffX;
		int y= pc.posY + pc.hitboxOffY;
		int nextX= pc.posX;
		int nextY= pc.posY;
		int steps= pc.stepSize;

		if(pc.moveDir > 4)
		{
			steps /= 2;
		}
 
		switch(pc.facingDir)
		{
			// down
			case 1:
			y+= steps;
			nextY+= steps;
			break;

			// left
			case 2:
			x-= pc.stepSize;
			nextX-= pc.stepSize;
			break;

			// up
			case 3:
			y-= steps;
			nextY-= steps;
			break;

			// right
			case 4:
			x+= pc.stepSize;
			nextX+= pc.stepSize;
			break;
		}

		// The whole sprite must stay strictly inside the map in pixels. Only piece 0, the player,
		// clears contactUnitId on leaving it.
		if(nextX < 0 || nextY < 0 || nextX + pc.width >= columns * tileWidth || nextY + pc.height >= mapRows * tileHeight)
		{
			if(pc.pieceId == 0)
			{
				contactUnitId = -1;
			}
			return false;
		}

		int id= cellIndex(x + pc.hitboxWidth/2, y);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x + pc.hitboxWidth/2, y + pc.hitboxHeight);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x, y + pc.hitboxHeight/2);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x + pc.hitboxWidth, y + pc.hitboxHeight/2);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x, y);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x + pc.hitboxWidth, y);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x + pc.hitboxWidth, y + pc.hitboxHeight);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x, y + pc.hitboxHeight);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x + pc.hitboxWidth/2, y + pc.hitboxHeight/2);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		boolean free= true;

		try
		{
			int unitCount= activeEntities.size();
			for(int unitIndex= 0; unitIndex < unitCount; ++unitIndex)
			{
				Unit nearby= (Unit)activeEntities.elementAt(unitIndex);
				int columnDistance = Math.abs(nearby.posX - pc.posX) / tileWidth;
				int rowDistance = Math.abs(nearby.posY - pc.posY) / tileHeight;
				// Only other units within 2 tiles on both axes are tested for overlap.
				if(nearby.pieceId != pc.pieceId && columnDistance < 2 && rowDistance < 2)
				{
					if(nearby.isHitBy(x, y))
					{
						free= false;
					}
					else if(nearby.isHitBy(x + pc.hitboxWidth, y))
					{
						free= false;
					}
					else if(nearby.isHitBy(x, y + pc.hitboxHeight))
					{
						free= false;
					}
					else if(nearby.isHitBy(x + pc.hitboxWidth, y + pc.hitboxHeight))
					{
						free= false;
					}
					else if(nearby.isHitBy(x + pc.hitboxWidth/2, y + pc.hitboxHeight/2))
					{
						free = false;
					}
					
					if(!free)
					{
						if(pc.owner != 1 && unitIndex == 0)
						{
							if(pc.triggersOnTouch && pc.hp > 0)
							{
								if(scriptState == 5)
								{
									isEngaged= true;
									contactUnitId= pc.pieceId;
									if(player.hp > 0)
									{
										loadScript(dataLoader, pc.touchScript);
									}
									scriptState= 3;
								}
							}
						}
						if(pc.owner == 1)
						{
							id= nearby.pieceId;
							contactUnitId= id;
							Unit target= findPieceById(id);
							if(target != null && scriptState == 5 && target.triggersOnTouch)
							{
								target.setDirection(player.facingDir);
								if(player.hp > 0)
								{
									loadScript(dataLoader, target.touchScript);
								}
								scriptState = 3;
								return false;
							}
						}
						return false;
					}
				}
			}

			return true;
		}
		catch(Exception exception)
		{
			return true;
		}
	}

	public void updateOptionLabels()
	{
		String val= onOffItems[0];
		if(settingFlags[0] == 0)
		{
			val= onOffItems[1];
		}
		this.settingsMenu.items[0]= optionLabels[0] + val;

		val= onOffItems[0];
		if(settingFlags[1] == 0)
		{
			val= onOffItems[1];
		}
		this.settingsMenu.items[1]= optionLabels[1] + val;

		val= onOffItems[0];
		if(settingFlags[2] == 0)
		{
			val= onOffItems[1];
		}
		this.settingsMenu.items[2]= optionLabels[2] + val;
	}

	public void randomlyTurn(Unit pc, int r)
	{
		int dir= 0;
		if((GameCanvas.random.nextInt()%r)==0)
		{
			dir= Math.abs(GameCanvas.random.nextInt()%4) + 1;
		}
		switch(dir)
		{
			default:
				break;

			case 1:
				pc.setFacing(1);
				break;
			case 2:
				pc.setFacing(2);
				break;
			case 3:
				pc.setFacing(3);
				break;
			case 4:
				pc.setFacing(4);
				break;
		}
	}

	public void stepUnit(Unit pc)
	{
		if(pc.active && pc.alive)
		{
			switch(pc.facingDir)
			{
				// down
				case 1:
				pc.posY+= pc.stepSize;
				break;

				// left
				case 2:
				pc.posX-= pc.stepSize;
				break;

				// up
				case 3:
				pc.posY-= pc.stepSize;
				break;

				// right
				case 4:
				pc.posX+= pc.stepSize;
				break;
			}

			if(++pc.animFrame >= pc.animFrameCount)
			{
				pc.animFrame= 0;
			}
		}
	}

	public boolean isWalkable(int cellIndex)
	{
		try
		{
			if(mapData[cellIndex * 2 + 4] == 0)
			{
				return false;
			}
			for(int byteIndex= 0; byteIndex < bytesPerCell; byteIndex++)
			{
				if(mapData[cellIndex * 2 + byteIndex + 4] < 0)
				{
					return false;
				}
			}

			return true;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	public int cellIndex(int x, int y)
	{
		return y / tileHeight * columns + x / tileWidth;
	}

	public boolean isOnScreen(Unit pc)
	{
		int left= Math.abs(this.cameraX);
		int top= Math.abs(this.cameraY);
		if(pc.posX + pc.width > left && pc.posY + pc.height > top && pc.posX < left + GameCanvas.SCREEN_WIDTH && pc.posY < top + GameCanvas.SCREEN_HEIGHT)
		{
			return true;
		}
		return false;
	}

	public boolean isInDirection(int dir)
	{
		int x= player.screenX + player.width / 2;
		int y= player.screenY + player.height / 2;
		int centerX= GameCanvas.SCREEN_WIDTH / 2;
		int centerY= GameCanvas.SCREEN_HEIGHT / 2;
		if(dir == 2)
		{
			if(x < centerX)
			{
				return false;
			}
			return true;
		}

		if(dir == 4)
		{
			if(x > centerX)
			{
				return false;
			}
			return true;
		}

		if(dir == 3)
		{
			if(y < centerY)
			{
				return false;
			}
			return true;
		}
		if(dir == 1)
		{
			if(y > centerY)
			{
				return false;
			}
			return true;
		}

		return true;
	}

	public Unit findPieceById(int id)
	{
		try
		{
			return (Unit)activeEntities.elementAt(indexOfPieceId(id));
		}
		catch(Exception exception)
		{
			return null;
		}
	}

	public int indexOfPieceId(int id)
	{
		int i;
		Unit pc= null;
		i= activeEntities.size();
		for(int j=0; j<i; j++)
		{
			pc= (Unit)activeEntities.elementAt(j);
			if(pc.pieceId == id)
			{
				return j;
			}
		}
		return -1;
	}

	public boolean tryScroll(int direction, int stepSize)
	{
		int step= stepSize;
		if(player.moveDir > 4)
		{
			step= stepSize / 2;
		}
		switch(direction)
		{
			default:
				return true;

			case 1:
				if(cameraY < 0)
				{
					cameraY+= step;
					return true;
				}
				return false;
				
			case 2:
				if(cameraX > GameCanvas.SCREEN_WIDTH - columns * tileWidth)
				{
					cameraX-= stepSize;
					return true;
				}
				return false;
				
			case 3:
				if(cameraY > GameCanvas.SCREEN_HEIGHT - mapRows * tileHeight)
				{
					cameraY-= step;
					return true;
				}
				return false;
				
			case 4:
				if(cameraX < 0)
				{
					cameraX+= stepSize;
					return true;
				}
				return false;
		}
	}

	private void moveView(int direction)
	{
		if(isInDirection(direction))
		{
			if(tryScroll(direction, player.stepSize))
			{
				this.player.step(direction);
				return;
			}
			else
			{
				player.moveToward(direction, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
				return;
			}
		}

		player.moveToward(direction, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
		return;
	}

	public void movePlayerToCell(int nCols, int nRows)
	{
		int distanceX= 0;
		int distanceY= 0;
		scriptState = 4;
		cameraY = 0;
		cameraX = 0;
		player.reset();
		player.moveDir = 1;
		int savedStepSize= player.stepSize;
		player.stepSize = 	tileWidth;
		distanceX= nCols * tileWidth;
		distanceY= nRows * tileHeight;
		for(int moved=0;moved<distanceX;moved+=player.stepSize)
		{
			moveView(2);
		}
		
		player.stepSize = tileHeight;
		for(int moved=0;moved<distanceY;moved+=player.stepSize)
		{
			moveView(3);
		}
		player.stepSize = savedStepSize;
		scriptState = 3;
	}

	public void showMessage(String message, int durationMs, boolean scrollTop)
	{
		this.durationMs= durationMs;
		messageBoxLines= wrapText(message, GameCanvas.SCREEN_WIDTH - 40);
		int len= messageBoxLines.length;
		if(len >= 5)
		{
			len= 4;
		}
		messageBox= new Menu(null, messageBoxLines, 8, (GameCanvas.SCREEN_HEIGHT - messageBoxLines.length * 17) / 2, len, 1, GameCanvas.SCREEN_WIDTH - 26);
		messageBox.selectable= false;
		messageBox.scrollTop= scrollTop;
		messageBox.setActive(true);
		messageBox.takeFocus();
		stateBeforeMessage = screenState;
		screenState = STATE_MESSAGE;
		scriptState = 4;
	}

	public void releaseResources()
	{
		effects.removeAllElements();
		loadedPak= " ";
		currentMap= null;
		tileImages= null;
		cellNames= null;
		clearUnitsAndFrameCache();
		mapData= null;
		systemMenu= null;
		scrollBuffer= null;
		mapBuffer= null;
		gaugeImages= null;
		statusBarImage= null;
		selectedSkillIcon = null;
		System.gc();
		viewColumn= 0;
		viewRow= 0;
		loadImages();
	}

	public void spawnUnits(int id, int count)
	{
		int x= 0;
		int y= 0;
		boolean found= false;
		if(queueLength + 1 < LIST_CAPACITY)
		{
			queueIds[queueLength] = id;
			queueCounts[queueLength] = count;
			queueLength++;
		}

		for(int i= 0; i < count; ++i)
		{
			// pick a random free cell whose cell below is free as well
			while(!found)
			{
				x= Math.abs(GameCanvas.random.nextInt() % columns);
				y= Math.abs(GameCanvas.random.nextInt() % (mapRows - 3)) + 1;
				if(tileAt(x, y, 0) == emptyTile && tileAt(x, y + 1, 0) == emptyTile && isWalkable(y * columns + x) && isWalkable((y + 1) * columns + x) && !isOccupied(x, y))
				{
					found= true;
				}
			}

			addPiece(id, Math.abs(GameCanvas.random.nextInt() % 4) + 1, x, y);
			found= false;
		}

	}

	private boolean isOccupied(int x, int y)
	{
		Unit npc= null;
		int len= activeEntities.size();
		for(int i= 0; i < len; ++i)
		{
			npc= (Unit)activeEntities.elementAt(i);
			if(npc.posX / tileWidth == x && npc.posY / tileHeight == y)
			{
				return true;
			}
			if(npc.posX / tileWidth == x && npc.posY / tileHeight == y + 1)
			{
				return true;
			}
		}
		return false;
	}

	public Unit addPiece(int id, int facing, int x, int y)
	{
		pieceCounter++;
		scriptState = 4;
		Unit pc= new Unit(id, pieceCounter);

		int diff= player.charLevel - mapEntryLevel;

		if(pc.scalePending && diff > 0)
		{
			if(diff <= 3)
			{
				pc.hp= 102 * pc.hp / 100;
				pc.baseDamage= 102 * pc.baseDamage / 100;
				pc.defense= 102 * pc.defense / 100;
			}
			else
			if(diff <= 5)
			{
				pc.hp= 105 * pc.hp / 100;
				pc.baseDamage= 105 * pc.baseDamage / 100;
				pc.defense= 105 * pc.defense / 100;
			}
			else
			{
				pc.hp= 110 * pc.hp / 100;
				pc.baseDamage= 110 * pc.baseDamage / 100;
				pc.defense= 110 * pc.defense / 100;
			}
			pc.scalePending = false;
		}

		pc.setFacing(facing);
		pc.posX = x * tileWidth;
		pc.posY = y * tileHeight;
		// Tries below, above, right and left of the contactUnitId unit, or of its own spot if there
		// is none. The last position tried is kept even if it is still blocked.
		if(pc.hp == 30000 && pc.baseDamage == 0)
		{
			if(!canPlace(pc))
			{
				Unit contactUnit = findPieceById(contactUnitId);
				if(contactUnit != null)
				{
					pc.posY = contactUnit.posY + pc.hitboxHeight;
					if(!canPlace(pc))
					{
						pc.posY = contactUnit.posY - pc.hitboxHeight;
					}
					if(!canPlace(pc))
					{
						pc.posX = contactUnit.posX + pc.hitboxWidth;
						pc.posY = contactUnit.posY;
					}
					if(!canPlace(pc))
					{
						pc.posX = contactUnit.posX - pc.hitboxWidth;
						pc.posY = contactUnit.posY;
					}
				}
				else
				{
					int tmpX= pc.posX;
					int tmpY= pc.posY;
					pc.posY = tmpY + pc.hitboxHeight;
					if(!canPlace(pc))
					{
						pc.posY = tmpY - pc.hitboxHeight;
					}
					if(!canPlace(pc))
					{
						pc.posX = tmpX + pc.hitboxWidth;
						pc.posY = tmpY;
					}
					if(!canPlace(pc))
					{
						pc.posX = tmpX - pc.hitboxWidth;
						pc.posY = tmpY;
					}
				}
			}
		}
		else
		if(pc.owner != 1)
		{
			x=  savedPosX + player.hitboxOffX;
			y=  savedPosY + player.hitboxOffY;
			if(pc.isHitBy(x, y) || pc.isHitBy(x, y + player.hitboxHeight)|| pc.isHitBy(x + player.hitboxWidth, y + player.hitboxHeight) || pc.isHitBy(x + player.hitboxWidth, y))
			{
				pc.posY += tileHeight;
				if(!canPlace(pc))
				{
					pc.posY -= tileHeight * 2;
				}
				if(!canPlace(pc))
				{
					pc.posX += tileWidth;
					pc.posY = player.posY;
				}
				if(!canPlace(pc))
				{
					pc.posX -= tileWidth * 2;
					pc.posY = player.posY;
				}
			}
		}

		this.activeEntities.addElement(pc);
		scriptState = 3;
		return pc;
	}

	public void removePiece(int npcId)
	{
		contactUnitId = -1;
		activeEntities.removeElementAt(indexOfPieceId(npcId));
	}

	public void openShop()
	{
		gameMenu= new Menu(null, null, 1, 1, 1, 1, 0);
		gameMenu.type= 1;
		shopOpen= true;
		onAction(gameMenu, 0, 1);
		shopList= buildItemMenu(1);
		fromGameMenu = false;
	}

    public int addItem(byte itemId, boolean announce) {
        int index = -1;
        for (int i = 0; i < bagItems.length; i++) {
            if (bagItems[i] == -1) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            bagItems[index] = itemId;
            if (announce) {
                showMessage("得到:" + itemNames[itemId], 1000, false);
            }
        } else {
            showMessage("物品箱已满", 1000, false);
        }
        updatePotionSlots();
        return index;
    }

    public void updatePotionSlots() {
        healthPotionSlot = findBagSlot(0, 1);
        manaPotionSlot = findBagSlot(2, 3);
    }

    public void beginScene(String title) {
        this.hudText = title;
        frameTicks = 0;
        screenState = STATE_LOADING;
        loadingScene = true;
        combatAllowed = true;
        sceneReady = false;
    }

    public void finishLoad() {
        // Puts back the camera and player values held in savedCameraX, savedCameraY, savedPosX,
        // savedPosY, savedScreenX, savedScreenY and savedFacing.
        if (resumingSave) {
            resumingSave = false;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            player.posX = savedPosX;
            player.posY = savedPosY;
            player.screenX = savedScreenX;
            player.screenY = savedScreenY;
            player.facingDir = savedFacing;
        }
        // portalStage is 0 after openPortal, 1 after 'g' ran "/start.s", and 3 after 'g' reloaded
        // portalPak and ran portalScript. -1 means none of these is pending.
        if (portalStage == 0 && sceneScript.compareTo(portalScript) == 0) {
            openPortal();
        }
        if (portalStage == 1) {
            portalStage = 2;
        }
        if (portalStage == 2 && sceneScript.compareTo("/1.s") == 0) {
            addPiece(4, 1, player.posX / tileWidth - 1, player.posY / tileHeight).active = false;
        }
        if (portalStage == 3) {
            movePlayerToCell(portalCellX, portalCellY);
            // Resetting the cell to -1 makes the next openPortal take the player's cell again.
            portalStage = -1;
            portalCellX = -1;
            portalCellY = -1;
        }
        if (player.hp < 0) {
            player.hp = 0;
        }
        saveGame();
        screenState = STATE_PLAYING;
        sceneReady = true;
        loadingScene = false;
    }

    public void runVarScript() {
        runningScript = true;
        variables = new Vector();
        scriptLines = new Vector();
        loadScript(dataLoader, "/var.s");
        scriptState = 3;
        // Runs synchronously and returns only when a ';' line or the end of the script sets
        // scriptState to 5.
        while (scriptState != 5) {
            stepScript();
        }
        runningScript = false;
    }

    private void addScriptLine(String line) {
        scriptLines.addElement(line);
    }

    private boolean loadScript(ResourceLoader loader, String scriptName) {
        firstMessageLine = 0;
        if (scriptName == null) {
            return false;
        }
        // Fall back to the other loader when the script is not found
        if (loader.indexOf(scriptName) < 0) {
            loader = imageLoader;
        }
        // scriptState is 4 while loading and 3 once the lines are ready for stepScript.
        scriptState = 4;
        this.currentScript = scriptName;
        String text = loader.loadText(scriptName) + '\r';
        int lineStart = 0;
        scriptPos = 0;
        scriptLines.removeAllElements();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '\r') {
                String line = new String(text.substring(lineStart, i).trim());
                lineStart = i;
                if (line.trim().length() > 0) {
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && firstMessageLine == 0) {
                        firstMessageLine = scriptLines.size();
                    }
                    scriptLines.addElement(line);
                }
            }
        }
        if (firstMessageLine == 0) {
            firstMessageLine = scriptLines.size();
        }
        System.gc();
        scriptState = 3;
        return true;
    }

    private void runScript(String name) {
        currentPak = pendingScene;
        scriptState = 5;
        loadScript(dataLoader, name);
        // scriptPos is -1 so that the increment stepScript makes after this command returns lands
        // on 0, the first line of the new script.
        scriptPos = -1;
    }

    public final boolean executeCommand(String command) {
        // Lines ending with ':' are labels
        if (command.charAt(command.length() - 1) == ':') {
            return true;
        }
        Variable variable = new Variable();
        switch (command.charAt(0)) {
            case '0':
                movePlayerToCell(getIntArgument(command, 1), getIntArgument(command, 2));
                break;
            case '2':
                saveGame();
                levelUp();
                break;
            case '3':
                {
                    loadMap(getArgument(command, 1), getArgument(command, 2));
                    break;
                }
            case '4':
                {
                    int duration = getIntArgument(command, 2);
                    if (duration <= 0) {
                        duration = 1000;
                    }
                    showMessage(getArgument(command, 1), duration, getBooleanArgument(command, 3));
                    break;
                }
            case '6':
                runScript(getArgument(command, 1));
                break;
            case '7':
                {
                    String name = getArgument(command, 1);
                    int value = getIntArgument(command, 2);
                    variable.name = name;
                    variable.value = value;
                    variables.addElement(variable);
                    break;
                }
            case '8':
                {
                    Variable target = (Variable) variables.elementAt(findVariable(getArgument(command, 1)));
                    target.value = getIntArgument(command, 2);
                    sceneIndex = target.value;
                    if (sceneIndex > 0) {
                        try {
                            RecordStore store = RecordStore.openRecordStore("SCENE" + characterName, true);
                            if (store.getNumRecords() <= 0) {
                                for (int i = 0; i < 15; i++) {
                                    sceneFlags[i] = 0;
                                }
                                sceneFlags[sceneIndex - 1] = 1;
                                store.addRecord(sceneFlags, 0, sceneFlags.length);
                            } else {
                                byte[] record = store.getRecord(1);
                                record[sceneIndex - 1] = 1;
                                int reached = 0;
                                for (int i = 0; i < record.length; i++) {
                                    if (record[i] == 1) {
                                        reached++;
                                    }
                                }
                                if (sceneIndex >= reached) {
                                    store.setRecord(1, record, 0, record.length);
                                }
                            }
                            store.closeRecordStore();
                        } catch (Exception e) {}
                    }
                    break;
                }
            case '9':
                // Skip ahead to the next "a" line when the condition fails
                if (!evaluateCondition(getArgument(command, 1))) {
                    int size = scriptLines.size();
                    // Stops with scriptPos on the "a" line itself, and stepScript's increment then
                    // resumes on the line after it. Without an "a" line, scriptPos reaches the line
                    // count and the script ends. Lines are trimmed, so only a line that is exactly
                    // "a" matches.
                    for (int line = scriptPos; line < size && ((String) scriptLines.elementAt(line)).compareTo("a") != 0; line++) {
                        scriptPos++;
                    }
                }
                break;
            case ';':
                scriptState = 5;
                scriptPos = scriptLines.size();
                break;
            case '<':
                {
                    addPiece(getIntArgument(command, 1), parseDirection(getArgument(command, 2).toLowerCase()),
                            getIntArgument(command, 3), getIntArgument(command, 4));
                    break;
                }
            case '>':
                player.setDirection(parseDirection(getArgument(command, 1).toLowerCase()));
                break;
            case 'C':
                findPieceById(getIntArgument(command, 1)).active = getBooleanArgument(command, 2);
                break;
            case 'G':
                openShop();
                break;
            case 'H':
                beginScene(getArgument(command, 1));
                break;
            case 'I':
                finishLoad();
                if (settingFlags[2] == 1) {
                    updateMapBuffer();
                    if (helpPicture == null) {
                        helpPicture = imageLoader.loadImage("/help.png");
                    }
                    screenState = STATE_HELP_PICTURE;
                }
                if (loadingFrames != null) {
                    loadingFrames = null;
                    System.gc();
                }
                break;
            case 'M':
                changeScene(getArgument(command, 1));
                break;
            case 'O':
                {
                    addItem((byte) getIntArgument(command, 1), getBooleanArgument(command, 2));
                    break;
                }
            case 'V':
                addHealth(player.maxHp);
                addMagic(player.maxMagic);
                addStamina(player.maxStamina);
                break;
            case ']':
                openPortal();
                break;
            case 'd':
                spawnUnits(getIntArgument(command, 1), getIntArgument(command, 2));
                break;
            case 'f':
                combatAllowed = false;
                break;
            case 'g':
                if (portalStage == 0) {
                    runScript("/start.s");
                    portalStage = 1;
                    break;
                }
                changeScene(portalPak);
                runScript(portalScript);
                portalStage = 3;
                break;
            case 'i':
                showSceneMenu();
                break;
            default:
                break;
        }
        return true;
    }

    public void showSceneMenu() {
        try {
            RecordStore store = RecordStore.openRecordStore("SCENE" + characterName, true);
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                return;
            }
            sceneRecord = store.getRecord(1);
            store.closeRecordStore();
            String[] names = new String[sceneRecord.length];
            for (int i = 0; i < sceneRecord.length; i++) {
                if (sceneRecord[i] == 1) {
                    names[i] = mapNames[i];
                } else {
                    names[i] = "未到达";
                }
            }
            sceneMenu = new Menu("选择场景", names, 22, 12, 6, 1, 60);
            sceneMenu.layout();
            sceneMenu.setActive(true);
            screenState = STATE_SCENE_MENU;
        } catch (Exception e) {}
    }

    private void openPortal() {
        portalPak = currentPak;
        portalScript = sceneScript;

        if (portalCellX == -1) {
            portalCellX = player.posX / tileWidth;
        }
        if (portalCellY == -1) {
            portalCellY = player.posY / tileHeight;
        }
        portalStage = 0;
        addPiece(4, 1, portalCellX, portalCellY).active = false;
    }

    public int parseDirection(String s) {
        char first = s.charAt(0);
        if (first == 'l') {
            return 2;
        }
        if (first == 'r') {
            return 4;
        }
        if (first == 'u') {
            return 3;
        }
        return 1;
    }

    public int oppositeDirection(int direction) {
        switch (direction) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 2;
            default:
                return 1;
        }
    }

    public final boolean evaluateCondition(String s) {
        String[] ops = {"<", "=", ">", "!"};
        int opType = 0;
        int opIndex = 0;
        int length = ops.length;
        for (int i = 0; i < length; i++) {
            opIndex = s.indexOf(ops[i]);
            if (opIndex >= 0) {
                opType = i;
                break;
            }
        }
        if (opIndex < 0) {
            return false;
        }
        int left = getVariableValue(s.substring(0, opIndex));
        int right = parseInt(s.substring(opIndex + 1, s.length()));
        switch (opType) {
            case 0:
                return left < right;
            case 1:
                return left == right;
            case 2:
                return left > right;
            case 3:
                return left != right;
            default:
                return true;
        }
    }

    public final int findVariable(String s) {
        int size = variables.size();
        for (int i = 0; i < size; i++) {
            if (((Variable) variables.elementAt(i)).name.toLowerCase().compareTo(s.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    public final int getVariableValue(String s) {
        int size = variables.size();
        for (int i = 0; i < size; i++) {
            Variable variable = (Variable) variables.elementAt(i);
            if (variable.name.toLowerCase().compareTo(s.toLowerCase()) == 0) {
                return variable.value;
            }
        }
        return 0;
    }

    public final String getArgument(String s, int index) {
        try {
            return splitField(s.substring(1, s.length()).trim() + ",", index, ",");
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean getBooleanArgument(String s, int index) {
        try {
            if (getArgument(s, index).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final int getIntArgument(String s, int index) {
        try {
            return parseInt(getArgument(s, index));
        } catch (Exception e) {
            return 0;
        }
    }

    public final void stepScript() {
        if (scriptState == 3) {
            if (scriptPos < scriptLines.size()) {
                executeCommand((String) scriptLines.elementAt(scriptPos));
                scriptPos++;
            } else {
                scriptState = 5;
                scriptLines.removeAllElements();
                firstMessageLine = 0;
            }
        }
    }

    public void drawPanel(Graphics g, int x, int y, int w, int h, boolean translucent) {
        if (!translucent) {
            g.setColor(7929856);
            g.fillRect(x, y, w, h);
        }
        if (!translucent) {
            g.setColor(7929856);
            g.fillRect(x + 3, y + 3, w - 6, h - 6);
        }
        if (translucent) {
            if (w < 8) {
                w = 8;
            }
            if (h < 16) {
                h = 16;
            }
            panelFillArgb = -2063597568;
            fillTranslucent(g, panelFillArgb, x + 3, y + 3, w - 6, h - 6);
        }
        g.setClip(x - 3, y, w - 4, h);
        for (int i = 0; i < w / borderImages[1].getWidth() + 1; i++) {
            drawImageIfPresent(g, borderImages[1], x + borderImages[1].getWidth() * i + 4, y);
            drawImageIfPresent(g, borderImages[7], x + borderImages[1].getWidth() * i + 4, y + h - borderImages[7].getHeight());
        }
        g.setClip(x, y + 3, w, h - 6);
        for (int i = 0; i < h / borderImages[3].getHeight() + 1; i++) {
            drawImageIfPresent(g, borderImages[3], x, y + borderImages[3].getHeight() * i);
            drawImageIfPresent(g, borderImages[5], x + w - borderImages[5].getWidth(), y + borderImages[5].getHeight() * i);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawImageIfPresent(g, borderImages[0], x, y);
        drawImageIfPresent(g, borderImages[2], x + w - borderImages[2].getWidth(), y);
        drawImageIfPresent(g, borderImages[6], x, y + h - borderImages[6].getHeight());
        drawImageIfPresent(g, borderImages[8], x + w - borderImages[8].getWidth(), y + h - borderImages[8].getHeight());
    }

    public void fillTranslucent(Graphics g, int argb, int x, int y, int w, int h) {
        int count = w * h;
        int[] pixels = new int[count];
        for (int i = 0; i < count; i++) {
            pixels[i] = argb;
        }
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    public String splitField(String s, int index, String separator) {
        int start = fieldStart(s, index, separator);
        if (start == -1) {
            return null;
        }
        return new String(s.substring(start, fieldEnd(s, index, separator)));
    }

    public int fieldStart(String s, int index, String separator) {
        if (index == 1) {
            return 0;
        }
        int position = 0;
        int field = 1;
        do {
            int found = s.indexOf(separator, position);
            field++;
            if (found == -1) {
                return -1;
            }
            position = found + separator.length();
        } while (field != index);
        return position;
    }

    public int fieldEnd(String s, int index, String separator) {
        int field = 0;
        int position = 0;
        while (true) {
            int found = s.indexOf(separator, position);
            field++;
            if (found == -1) {
                return s.length();
            }
            if (field == index) {
                return found;
            }
            position = found + separator.length();
        }
    }

    public int parseInt(String s) {
        try {
            return Integer.valueOf(s).intValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void updateMapBuffer() {
        if (needsRedraw) {
            redrawMapBuffer();
            needsRedraw = false;
            return;
        }
        int left = firstVisibleColumn();
        int top = firstVisibleRow();
        int cols = visibleColumns();
        int rows = visibleRows();
        if (viewColumn != left || viewRow != top) {
            Graphics g = mapBuffer.getGraphics();
            Graphics scrollGraphics = scrollBuffer.getGraphics();
            int width = scrollBuffer.getWidth();
            int height = scrollBuffer.getHeight();
            scrollGraphics.setColor(0);
            int bottom = top + rows;
            int right = left + cols;
            int lastRow = bottom - 1;
            int lastColumn = right - 1;
            if (viewColumn < left) {
                drawImageIfPresent(g, mapBuffer, -tileWidth, 0);
                for (int row = bottom - 1; row >= top; row--) {
                    drawTile(g, lastColumn, row, left, top);
                }
                viewColumn = left;
            } else if (viewColumn > left) {
                // Shifting right cannot draw the buffer onto itself. Bands are copied through
                // scrollBuffer, screenRows + 1 of them, bottom band first, so each band is read before
                // anything is drawn over it.
                for (int step = this.screenRows; step >= 0; step--) {
                    scrollGraphics.fillRect(0, 0, width, height);
                    drawImageIfPresent(scrollGraphics, mapBuffer, 0, -step * tileHeight);
                    drawImageIfPresent(g, scrollBuffer, tileWidth, step * tileHeight);
                }
                for (int row = bottom - 1; row >= top; row--) {
                    drawTile(g, left, row, left, top);
                }
                viewColumn = left;
            } else if (viewRow < top) {
                drawImageIfPresent(g, mapBuffer, 0, -tileHeight);
                for (int column = right - 1; column >= left; column--) {
                    drawTile(g, column, lastRow, left, top);
                }
                viewRow = top;
            } else if (viewRow > top) {
                for (int step = this.screenRows; step >= 0; step--) {
                    scrollGraphics.fillRect(0, 0, width, height);
                    drawImageIfPresent(scrollGraphics, mapBuffer, 0, -step * tileHeight);
                    drawImageIfPresent(g, scrollBuffer, 0, (step + 1) * tileHeight);
                }
                for (int column = right - 1; column >= left; column--) {
                    drawTile(g, column, top, left, top);
                }
                viewRow = top;
            }
        }
    }

    public void drawTile(Graphics g, int column, int row, int left, int top) {
        if (column < columns && row < mapRows && column >= 0 && row >= 0) {
            int x = (column - left) * tileWidth;
            int y = (row - top) * tileHeight;
            g.setColor(0);
            g.fillRect(x, y, tileWidth, tileHeight);
            // A tile value v draws tileImages[v - 1], and 0 means empty. Layer 1 is drawn over
            // layer 0.
            if (tileAt(column, row, 0) != 0) {
                drawImageIfPresent(g, tileImages[tileAt(column, row, 0) - 1], x, y);
            }
            if (tileAt(column, row, 1) > 0) {
                drawImageIfPresent(g, tileImages[tileAt(column, row, 1) - 1], x, y);
            }
        }
    }

    public void redrawMapBuffer() {
        Graphics g = mapBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        int left = firstVisibleColumn();
        int top = firstVisibleRow();
        int cols = visibleColumns();
        int bottom = top + visibleRows();
        int right = left + cols;
        for (int row = bottom - 1; row >= top; row--) {
            for (int column = right - 1; column >= left; column--) {
                drawTile(g, column, row, left, top);
            }
        }
        viewColumn = left;
        viewRow = top;
    }

    public void drawMap(Graphics g) {
        int x = cameraX + Math.abs(cameraX) / tileWidth * tileWidth;
        int y = cameraY + Math.abs(cameraY) / tileHeight * tileHeight;
        drawImageIfPresent(g, mapBuffer, x, y);
    }

    public int findBagSlot(int first, int second) {
        // Scans a fixed 30 slots, so bagItems must have at least 30 entries.
        for (int i = 0; i < 30; i++) {
            if (bagItems[i] == first || bagItems[i] == second) {
                return i;
            }
        }
        return -1;
    }

    public void drawImageText(Graphics g, Image img, String txt, int x, int y, int w, int spacing) {
        int clip_back_x = g.getClipX();
        int clip_back_y = g.getClipY();
        int clip_back_w = g.getClipWidth();
        int clip_back_h = g.getClipHeight();

        for (int j = 0; j < txt.length(); j++) {
            // A one-character string's hashCode is its char code, so '0' selects the first glyph
            // of the strip. Each glyph is w wide and characters advance by w + spacing. '3' with w 7
            // shifts the strip left by 21.
            int value = txt.substring(j, j + 1).hashCode();
            // '*' is drawn as the glyph after '9'
            if (value == 42) {
                value = 58;
            }
            g.setClip(x + j * (w + spacing), y, w, img.getHeight());
            drawImageIfPresent(g, img, x + j * (w + spacing) - (value - 48) * w, y);
        }
        g.setClip(clip_back_x, clip_back_y, clip_back_w, clip_back_h);
    }

    public void drawBackground(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
    }

    public void drawHelpOverlay(Graphics g, boolean translucent) {
        int statusBarHeight = statusBarImage.getHeight();
        int iconH = gaugeImages[0].getHeight();

        drawPanel(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, translucent);
        g.drawImage(statusBarImage, 0, SCREEN_HEIGHT - statusBarHeight, 20);

        g.drawImage(gaugeImages[0], 13, SCREEN_HEIGHT - iconH, 20);
        g.drawImage(gaugeImages[1], SCREEN_WIDTH - gaugeImages[1].getWidth() - 13, SCREEN_HEIGHT - iconH, 20);

        g.drawImage(itemIconImages[1], 99, SCREEN_HEIGHT - statusBarHeight / 2, 20);
        g.drawImage(itemIconImages[3], 118, SCREEN_HEIGHT - statusBarHeight / 2, 20);

        // This clip is still in effect after drawHelpOverlay returns.
        g.setClip(0, 0, 176, 204);
        g.drawImage(helpPicture, 0, 0, 20);
    }

    public void onDownloadStatus(int eventType, int code) {
        switch (eventType) {
            case 0:
                screenState = STATE_CONNECTING;
                repaint();
                break;
            case 1: {
                String ss = new String(rankingDownloader.data, 0, rankingDownloader.data.length).trim();
                String[] mys = new String[3];
                for (int i = 0; i < 3; i++) {
                    mys[i] = splitField(ss, i + 2, ";");
                    for (int j = 0; j < 10; j++) {
                        rankNames[i][j] = "***";
                        rankScores[i][j] = "0";
                    }
                    int sx = Integer.valueOf(splitField(mys[i], 1, ",")).intValue();
                    System.out.println("sx=" + sx);
                    if (sx > 10) {
                        sx = 10;
                    }
                    for (int j2 = 0; j2 < sx; j2++) {
                        rankNames[i][j2] = splitField(mys[i], (j2 * 2) + 2, ",");
                        if (rankNames[i][j2] != null && rankNames[i][j2].compareTo("null") == 0) {
                            rankNames[i][j2] = "***";
                        }
                        rankScores[i][j2] = splitField(mys[i], (j2 * 2) + 3, ",");
                    }
                    String myStr = splitField(ss, 5, ";");
                    System.out.println("myStr=" + myStr);
                    playerRanks[0] = splitField(myStr, 1, ",");
                    playerRanks[1] = splitField(myStr, 2, ",");
                    playerRanks[2] = splitField(myStr, 3, ",");
                }
                screenState = STATE_RANKS_RECEIVED;
                break;
            }
            case 3:
            case 101:
                if (!Downloader.retried) {
                    Downloader.retried = true;
                    rankingDownloader.startDownload();
                    return;
                }
                screenState = STATE_NETWORK_FAILED;
                break;
            default:
                break;
        }
    }
}
