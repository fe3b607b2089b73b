import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
	// input name
	TextField nameField;

	// 返回命令
	Command backCommand = new Command("返回", Command.BACK, 0);
	// 确定命令
	Command okCommand = new Command("确定", Command.OK, 0);

	static final String separator = ":";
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
	static final String[] charMenuItems = { "人物", "装备", "技能", "帮助" };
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

	static final int[] levelRequirements = { 3, 4, 5, 6, 7, 8, 9 };

	static final int[] groupSizes = { 7, 3, 3, 3, 6, 4, 6, 3 };
	static final int[] cellWidths = { 12, 14, 12, 13, 12, 16, 13, 13 };

	static final int[] skillDamageValues = { 12, 14, 8, 10, 16, 16, 16, 16 };

	/**
	 * Each value 0..7 appears exactly once.
	 */
	static final int[] skillOrder = { 2, 0, 3, 5, 1, 4, 6, 7 };

	static final int[] baseValues = { 32, 48, 67, 32, 47, 65, 48 };
	static final int[] mapYs = { 48, 37, 46, 81, 61, 82, 115 };
	static final int[] gridSlots = { 13, 15, 14, 14, 17, 16, 15 };
	static final int[] costStep = { 13, 15, 14, 19, 19, 16, 15 };

	static final int[] frameXs = { 50, 50, 99, 86, 86, 112, 112, 112 };
	static final int[] frameYs = { 67, 93, 37, 66, 93, 66, 93, 120 };
	static final byte[] itemIcons = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1 };
	static final byte[] bagMap = { 3, 1, 2, 4, 5, 6, 7 };

	byte[] lowItemIds = { 7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32 };
	byte[] blockedTiles = { 11, 14, 18, 19, 24, 29, 33 };
	byte[] doorTiles = { 9, 12, 15, 20, 25, 30, 34 };
	byte[] stairTiles = { 21, 31 };
	/**
	 * The 00 is an octal literal and still zero; the array holds 15 zero bytes.
	 */
	static byte[] emptyBuffer = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 00, 0, 0, 0, 0 };

	byte[] levelFlags;

	// 关卡名称
	static final String[] mapNames = { "魔幻之门", "幽暗城", "黑石山", "月光林", "暗黑阁", "永恒之谷", "光暗异界", "光之界", "月神阁", "暗之界",
			"幻梦宫", "魔幻圣境", "幻魔之暗", "风暴大厅", "邪恶王座" };

	int currentIndex;
	public static int[] playerStats = new int[3];

	public static int rankIndex;
	String[] rankTitles = new String[3];

	String[][] slotItems = new String[3][10];

	String[][] rankNames = new String[3][10];
	String[][] rankScores = new String[3][10];

	public static Downloader musicPlayer = new Downloader();
	static final byte DIR_NONE_ID = 0;
	static final byte DIR_UP_ID = 1;
	static final byte DIR_DOWN_ID = 2;
	static final byte DIR_LEFT_ID = 3;
	static final byte DIR_RIGHT_ID = 4;

	// 状态值
	static final byte STATE_SELECT = 5;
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

	static byte screenState;
	byte currentState;
	byte previousState;

	static final byte CODE_100 = 100;

	static final byte CODE_101 = 101;

	static final byte CODE_102 = 102;

	static final byte CODE_104 = 104;

	static final byte CODE_99 = 99;

	static final byte CODE_11 = 11;

	static final byte CODE_12 = 12;

	static final byte CODE_13 = 13;

	static final byte CODE_14 = 14;

	static final byte CODE_16 = 16;

	static final byte CODE_17 = 17;

	static final byte CODE_18 = 18;
	static final byte CODE_24 = 24;
	static final byte CODE_28 = 28;
	static final byte CODE_38 = 38;
	static final byte CODE_39 = 39;
	static final byte CODE_40 = 40;
	static final byte CODE_41 = 41;
	static final byte CODE_42 = 42;
	static final byte CODE_43 = 43;
	static final byte CODE_44 = 44;
	static final byte CODE_45 = 45;
	static final byte CODE_46 = 46;
	static final byte CODE_47 = 47;
	static final byte CODE_48 = 48;
	static final byte CODE_49 = 49;
	static final byte CODE_50 = 50;
	static final byte CODE_51 = 51;
	static final byte CODE_52 = 52;
	public static boolean keyCancelHeld;
	public static boolean firePressed;
	public static boolean battleFlag;
	public static boolean keyOkHeld;
	public static boolean paused2;
	public static boolean dialogOpen;
	public static boolean gameOver;
	/**
	 * These directions use a different numbering from the DIR_*_ID values (UP is 3 here, 1 there),
	 * so the two sets must not be mixed.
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
	public static final int ANGLE_90 = 90;
	public static final int ANGLE_180 = 180;
	public static final int ANGLE_270 = 270;

	/**
	 * 32 << 8 = 8192 and 64 << 8 = 16384, so FLAG_MID and FLAG_BIT use separate bits.
	 */
	public static final int FLAG_MID = 32 << 8;

	public static final int FLAG_BIT = 64 << 8;

	private Thread gameThread;

	public static int frameCounter;

	static ResourceLoader dataLoader;

	static ResourceLoader imageLoader;

	static ResourceLoader uiPak;

	Image[] doorImages;
	Image bottomIcon;
	Image bgImage;
	Image barImage;
	Image cursorImage2;
	public Image[] frameImages;
	public Image[] loadingFrames;
	public Image[] iconImages;
	public Image[] itemImages;

	Image heartImage;
	Image backgroundImage3;

	Image arrowImage;

	Image coinImage;

	Image magicImage;
	Image menuImage;
	Image cursorImage;
	Image borderImage;

	Image menuImage2;
	Image backgroundImage;

	Image adImage;
	static Image backgroundImage2;

	static Image mapBuffer;

	static Image overlayImage;
	int barHeight;
	static int[][] maskPixels = new int[3][1];
	static int[][] bufferPixels = new int[3][1];

	static int[] blockWidths = new int[3];
	static int[] blockHeights = new int[3];

	public static int[] levelTable = { 2, 1, 3, 0, 1, 3, 1, 1, 0 };
	int mapWidth;

	int mapHeight;
	int frameCounter3;
	// 设置记录：音效、光影、提示等开关
	public static byte[] flags = new byte[4];
	public static final int SCREEN_HALF_W = 133;
	public static final int SCREEN_ZERO = 0;

	public static final int SCREEN_ORIGIN = 0;

	public static final int SCREEN_BASE = 0;

	/**
	 * 0x85000000 has the top bit set, so as an int it is negative.
	 */
	public static int seedValue = 0x85000000;

	byte[] collisionMap;

	public static byte[] cacheBuffer;

	public static byte xorKey = 0x2c;

	Image[] enemyImages;

	static Unit player;
	static Vector activeEntities = new Vector();
	static Vector effects = new Vector();

	byte bytesPerCell = 2;
	int cameraX;
	int cameraY;

	String playerName;
	String[] cellNames;
	int[] cellIds;

	int columns;
	int mapRows;
	int tileWidth;
	int tileHeight;

	int experience;

	int level;

	static byte cacheCount;

	/**
	 * 0xa * 2 = 20 slots. Both cache arrays below are sized from it once at class load, so a later
	 * change to CACHE_SIZE does not resize them.
	 */
	static byte CACHE_SIZE = 0xa * 2;

	static String[] cacheKeys = new String[CACHE_SIZE];

	static Image[][] cacheImages = new Image[CACHE_SIZE][1];

	byte menuCursor;
	int chaseTimer;
	int hoverCell;

	boolean blockedFlag;

	boolean isEngaged;

	int readPos;

	int frameCounter2;
	int messageTimer;

	int equipValue;
	String pendingScene = null;

	int lastCell;

	String currentMap;
	boolean nameConfirmed;

	String inputText;

	String blankText = new String(" ");
	int pieceCounter;

	boolean isScrolling;

	int baseTurn;

	int savedHealth;
	int moveSteps;
	int cellOffsetX;

	int cellOffsetY;

	int flashTimer;

	int hitCounter;
	byte savedLevelFlag;

	int messageTimer2;
	int LIST_CAPACITY = 5;

	/**
	 * Both arrays take LIST_CAPACITY when the object is built; changing it afterwards leaves them
	 * at 5 entries.
	 */
	int[] queueIds = new int[LIST_CAPACITY];
	int[] queueCounts = new int[LIST_CAPACITY];

	int lastKey;
	int emptyTile;
	static byte[] armData;

	static byte fontSize = 10;
	static byte levelStride = 2;

	static byte statRows = 10;

	static byte statStride = 2;
	String[] armKeys;
	String[] armValues;
	static byte[] flagBuffer;

	String[] levelNames;

	String[] shopItems;

	Image[] numberImages;

	public static int shopCursor;

	String playerName2;
	String[] saveNames;
	boolean bottomOpen;
	public static boolean autoSave;

	boolean firstRun2 = true;
	boolean musicEnabled = false;

	int fadeLevel;
	int fadeTarget;

	String spaceText = " ";
	String spaceText2 = " ";

	int cameraX2;

	int cameraY2;
	int lastDirection = -1;

	String message = "";
	int animFrame;

	/**
	 * 0x1e = 30.
	 */
	static final int MAX_LEVEL = 0x1e;

	static byte[] cacheA;
	static byte[] cacheB;
	static byte BUFFER_SIZE = 7;

	/**
	 * Both buffers are sized from BUFFER_SIZE at class load, 7 bytes each.
	 */
	static byte[] bufferA = new byte[BUFFER_SIZE];
	static byte[] bufferB = new byte[BUFFER_SIZE];

	int nextLevelExp;

	static byte[] itemCooldowns;

	public static String playerKey = "player";

	int attackPower;
	int defensePower;
	int magicPower;
	Menu mainMenu;
	Menu actionBar;
	Menu itemMenu;
	Menu dialogPanel;
	Menu mainMenu2;
	Menu confirmMenu;
	Menu itemInfoMenu;
	Menu bagList;
	Menu equipList;
	Menu pauseMenu;
	Menu gridSprite;
	Menu activeMenu;
	Menu battleMenu;
	Menu levelList;
	Menu introScreen;
	Menu battlePanel;

	Menu helpMenu;

	Menu confirmMenu2;
	Menu aboutMenu;
	public static final byte ALIGN_LEFT = 3;
	public static final byte ALIGN_CENTER = 4;
public static final byte ALIGN_RIGHT = 5;
	int durationMs;
	int elapsedMs;

	static String[] menuLabels;
	boolean musicLoaded = true;

	String hudText;

	private static int loadStep;
	public int sortMode;
	private static Vector messages;
	public static Vector itemList;
	public static int activeIndex;
	String defaultTitle;

	public boolean needsRedraw = true;

	boolean paused;

	boolean firstRun = true;

	public int offsetX;

	public int offsetY;

	Image introImage2;

	Image introImage1;

	Image helpImage;

	public GameScreen() {
		// 读取设置记录，没有时以全部打开的设置新建
		try {
			RecordStore store = RecordStore.openRecordStore("ST", true);
			if (store.getNumRecords() > 0) {
				// The stored record replaces the array, so flags takes whatever length record 1
				// holds.
				flags = store.getRecord(1);
			} else {
				// Settings default to all on; in an empty store this becomes record 1, the id
				// saveSettings overwrites.
				flags[0] = flags[1] = flags[2] = flags[3] = 1;
				store.addRecord(flags, 0, flags.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
		imageLoader = new ResourceLoader("/co.pak", true);
		dataLoader = new ResourceLoader("/au.pak", true);
		GameCanvas.overlayScene = new SoundPlayer("/bg.mid", "audio/midi");
		dataLoader = new ResourceLoader("/oe.pak", true);
		backgroundImage = dataLoader.loadImage("/m.png");
		numberImages = splitFrames(dataLoader.loadImage("/a.png"), 16, 16);
		iconImages = splitFrames(dataLoader.loadImage("/q.png"), 28, 28);
		backgroundImage3 = dataLoader.loadImage("/bar.png");
		barHeight = backgroundImage3.getHeight();
		Effect.imageCache[0] = loadImageSet(imageLoader, "/m2.png", Effect.xTable[0], Effect.yTable[0], true, false);
		Effect.imageCache[1] = loadImageSet(imageLoader, "/m3.png", Effect.xTable[1], Effect.yTable[1], true, false);
		Effect.imageCache[2] = loadImageSet(imageLoader, "/m4.png", Effect.xTable[2], Effect.yTable[2], false, false);
		Effect.imageCache[3] = loadImageSet(imageLoader, "/m5.png", Effect.xTable[3], Effect.yTable[3], true, false);

		Effect.imageCache[5] = loadImageSet(imageLoader, "/m7.png", Effect.xTable[5], Effect.yTable[5], true, false);
		
		try {
			introImage2 = Image.createImage("/mo.png");
			introImage1 = Image.createImage("/sp.png");
			helpImage = Image.createImage("/m8.png");
		} catch(IOException e) {}
		screenState = CODE_100;
		frameCounter = 80;
		if (gameThread == null) {
			// Started last, so run() begins only after the images and state above are assigned.
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * The sound flag is flags[0]. Turning it off goes through updateScenes rather than stopping
	 * the player here. Every setter writes the whole flags array back.
	 */
	public void setSoundOn(boolean on) {
		if (on) {
			flags[0] = 1;
			GameCanvas.overlayScene.play(true);
		} else {
			flags[0] = 0;
			updateScenes();
		}
		saveSettings();
	}

	/**
	 * flags[1] also drives GameCanvas.showIcons.
	 */
	public void setMusicOn(boolean on) {
		if (on) {
			flags[1] = 1;
			GameCanvas.showIcons = true;
		} else {
			flags[1] = 0;
			GameCanvas.showIcons = false;
		}
		saveSettings();
	}

	public void setOptionTwo(boolean on) {
		if (on) {
			flags[2] = 1;
		} else {
			flags[2] = 0;
		}
		saveSettings();
	}

	public void setOptionThree(boolean on) {
		if (on) {
			flags[3] = 1;
		} else {
			flags[3] = 0;
		}
		saveSettings();
	}

	private void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("ST", true);
			// Writes record 1 only; if that record was never created, the exception is dropped and
			// the change lives only in memory.
			store.setRecord(1, flags, GameScreen.SCREEN_ZERO, flags.length);
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	protected void hideNotify() {
		// With a menu open, hiding returns at once, so no state is saved and no key flag is
		// cleared.
		if (activeMenu != null) {
			return;
		}
		// Keep the state from before the first hide, so a second hide never makes resumeGame
		// return into CODE_52 itself.
		if (screenState != CODE_52) {
			previousState = screenState;
		}
		// Clear every held-key flag here, or a key flagged as held would keep acting after the
		// screen returns.
		dialogOpen = false;
		keyOkHeld = false;
		battleFlag = false;
		firePressed = false;
		keyCancelHeld = false;
		if (screenState == CODE_11) {
			openMainMenu();
		}
		// Only CODE_101 and CODE_104, or an open battle panel, switch to CODE_52 while hidden.
		if (screenState == CODE_101 || screenState == CODE_104 || battlePanel != null) {
			screenState = CODE_52;
		}
		updateScenes();
		repaintNow();
	}

	protected void showNotify() {
		repaintNow();
	}

	public void resumeGame() {
		// Returns to the state saved by hideNotify; music restarts only when the sound flag is on.
		screenState = previousState;
		if (flags[0] == 1) {
			GameCanvas.overlayScene.play(true);
		}
		repaintNow();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			String string = nameField.getString();
			// A blank or all-space name returns before setCurrent, so the input screen stays up.
			if (string.trim().length() <= 0) {
				return;
			}
			// 名字已存在时不新建角色
			try {
				Object placeholder = null;
				RecordStore store = RecordStore.openRecordStore("RLS", true);
				// Record ids are read as 1..getNumRecords(). The name is the second
				// space-separated field of each stored UTF string.
				for (int i = 1; i <= store.getNumRecords(); i++) {
					byte[] record = store.getRecord(i);
					ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
					DataInputStream dataIn = new DataInputStream(bytesIn);
					String s = dataIn.readUTF();
					dataIn.close();
					bytesIn.close();
					// A duplicate name closes the store and returns without saving, leaving the
					// input screen shown.
					if (fieldAt(s, 1, " ").equals(string)) {
						store.closeRecordStore();
						return;
					}
				}
				store.closeRecordStore();
			} catch (Exception e) {}
			saveRecord(string, false, 0);
			loadCharacterList();
		}
		// Any other command, and a newly saved name, put this canvas back on the display.
		GameHolder.display.setCurrent(this);
	}

	public void updateRecord(String value, String key) {
		try {
			RecordStore store = RecordStore.openRecordStore("RLS", true);
			if (store.getNumRecords() > GameScreen.SCREEN_ZERO) {
				int numRecords = store.getNumRecords();
				String[] names = new String[numRecords];
				Object placeholder = null;
				ByteArrayInputStream bytesIn = null;
				DataInputStream dataIn = null;
				int offset = GameScreen.SCREEN_ORIGIN;
				// All records are read first, then matched; index i maps to record id i + 1.
				for (int i = GameScreen.SCREEN_ZERO; i < numRecords; i++) {
					byte[] record = store.getRecord(i + 1);
					bytesIn = new ByteArrayInputStream(record);
					dataIn = new DataInputStream(bytesIn);
					names[i] = dataIn.readUTF();
				}
				dataIn.close();
				bytesIn.close();
				ByteArrayOutputStream bytesOut = null;
				DataOutputStream dataOut = null;
				Object placeholder2 = null;
				for (int i = GameScreen.SCREEN_ZERO; i < numRecords; i++) {
					// Every record whose name field equals key is overwritten, so value must keep
					// that name in field 1 to stay findable.
					if (fieldAt(names[i], 1, " ").equals(key)) {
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

	public void saveRecord(String text, boolean replace, int recordId) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bytesOut);
			RecordStore store = RecordStore.openRecordStore("RLS", true);
			dataOut.writeUTF(text);
			byte[] bytes = bytesOut.toByteArray();
			// With replace false, recordId is ignored and a new record is appended; with true,
			// recordId must name an existing record.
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
}
