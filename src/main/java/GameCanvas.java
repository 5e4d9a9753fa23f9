import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画布类
 */
class GameCanvas extends FullCanvas implements Runnable {

	private boolean splash = true;
	private int splashPhase = 0;
	private Image imgSplashA;
	private Image imgSplash;
	private long lastSplash = 0L;

	// === 按键索引 ===
	static final int KEY_NUM2 = 2;
	static final int KEY_NUM4 = 4;
	static final int KEY_NUM5 = 5;
	static final int KEY_NUM6 = 6;
	static final int KEY_NUM8 = 8;
	static final int KEY_LEFT = 12;
	static final int KEY_UP = 13;
	static final int KEY_RIGHT = 14;
	static final int KEY_DOWN = 15;
	static final int KEY_FIRE = 16;
	static final int KEY_SOFT_LEFT = 17;
	static final int KEY_SOFT_RIGHT = 18;

	/** 标题界面 */
	static final int TITLE_SCREEN = 1;
	/** 游戏中 */
	static final int IN_GAME = 2;
	static final int IN_BATTLE = 3;
	/** 遇敌界面 */
	static final int ENCOUNTER_SCREEN = 4;
	/** 道具界面 */
	static final int ITEM_SCREEN = 5;
	/** 商店界面 */
	static final int SHOP_SCREEN = 6;
	/** 状态界面 */
	static final int STATUS_SCREEN = 7;
	/** 存档界面 */
	static final int SAVE_SCREEN = 8;
	/** 游戏结束界面 */
	static final int GAME_OVER = 9;
	static final int STATE_WIN = 10;

	static final int SUBMENU_DETAIL = 0;
	static final int SUBMENU_BATTLE = 1;
	static final int SUBMENU_IN_GAME = 2;
	static final int SUBMENU_ITEM = 3;
	static final int SUBMENU_SHOP  = 4;
	static final int SUBMENU_STATUS_DETAIL  = 5;

	/**
	 * Each value is a single bit, so several can be combined with | and tested with &.
	 */
	static final byte ANIM_DEFAULT = 1;    // 0x01
	static final byte ANIM_FAINT   = 2;    // 0x02
	static final byte ANIM_FLASH   = 4;    // 0x04
	static final byte ANIM_FLOAT   = 8;    // 0x08

	static final int ACTION_NONE = 0;
	static final int ACTION_ATTACK = 1;
	static final int ACTION_SPECIAL = 2;

	static final int STAT_COUNT = 11;
	static final int MAP_COUNT = 5;
	static final int MONSTER_PROFILE_COUNT = 12;
	static final int BOSS_STAT_COUNT = 11;

	static final int SKILL_0 = 0;
	static final int SKILL_1 = 1;
	static final int SKILL_2 = 2;
	static final int SKILL_3 = 3;
	static final int SKILL_4 = 4;
	static final int SKILL_5 = 5;
	static final int SKILL_6 = 6;
	static final int SKILL_7 = 7;
	static final int SKILL_8 = 8;
	static final int SKILL_9 = 9;

	static final byte ELEMENT_NONE  = 0;
	static final byte ELEMENT_FIRE  = 1;
	static final byte ELEMENT_ICE   = 2;
	static final byte ELEMENT_WIND  = 3;
	static final byte ELEMENT_EARTH = 4;
	static final byte ELEMENT_LIGHT = 5;
	static final byte ELEMENT_DARK  = 6;

	// === flags 数组的索引 ===
	static final byte FLAG_0 = 0;
	static final byte FLAG_1 = 1;
	static final byte FLAG_2 = 2;
	static final byte FLAG_3 = 3;
	static final byte FLAG_4 = 4;
	static final byte FLAG_5 = 5;
	static final byte FLAG_6 = 6;
	static final byte FLAG_7 = 7;
	static final byte FLAG_8 = 8;
	static final byte FLAG_9 = 9;
	static final byte FLAG_10 = 10;
	static final byte FLAG_11 = 11;
	static final byte FLAG_12 = 12;
	static final byte FLAG_14 = 14;
	static final byte FLAG_15 = 15;
	static final byte FLAG_16 = 16;
	static final byte FLAG_17 = 17;
	static final byte FLAG_18 = 18;
	static final byte FLAG_19 = 19;
	static final byte FLAG_20 = 20;
	static final byte FLAG_21 = 21;
	static final byte FLAG_22 = 22;
	static final byte FLAG_23 = 23;
	static final byte FLAG_24 = 24;
	static final byte FLAG_25 = 25;
	static final byte FLAG_26 = 26;
	static final byte FLAG_27 = 27;
	static final byte FLAG_28 = 28;
	static final byte FLAG_29 = 29;
	static final byte FLAG_30 = 30;
	static final byte FLAG_31 = 31;
	static final byte FLAG_13 = 13;
	static final byte FLAG_32 = 32;
	static final byte FLAG_33 = 33;
	static final byte FLAG_34 = 34;
	static final byte FLAG_35 = 35;

	RecordStore recordStore = null;

	static Font font;
	/** 输入延迟计数器 */
	static int inputDelay = 2;
	/** 当前帧开始时间（毫秒） */
	static long elapsedMillis = 0L;
	static long lastFrameTime = 0L;
	/** 闪烁计数器 */
	static int blinkCounter = 0;
	static int menuIndex = 0;
	/** 退出码 */
	static int exitCode = 0;
	static int hasSave = 0;
	static int pendingCount = 0;
	static int loopIndex;
	static int innerIndex;
	/** 游戏状态 */
	static int screenState = TITLE_SCREEN;
	static int actionState = 0;
	static int battleRound = 0;
	static int battleState2 = 0;
	static int attackTimer = 0;
	static int moveTimer = 0;
	static int subState = 0;
	static int battleState = 0;
	static int screenMode;
	static String messageText;
	static String[] messageLines = new String[2];
	static boolean messageShown;
	static short eventCode;
	static int eventParam;
	/** 本帧之前按下、尚未处理的按键 */
	public static boolean[] keyPressed = new boolean[20];
	/** 本帧触发的按键 */
	public static boolean[] keyFired = new boolean[20];
	static int fadeLevel = 0;
	static int playerX;
	static int playerY;
	static int playerDir;
	static int cameraX;
	static int cameraY;
	static int stepCount;
	static int gold;
	static int experience;
	static int playerLevel;
	static int dungeonFloor;
	static int encounterChance;
	static byte currentMusic;
	static byte[] battleStats = new byte[3];
	static short[] mapData;
	static short[][] mapLayers;
	static int[] mapWidths;
	static int[] heightTable;
	static int mapIndex;
	static String name;
	static short[] baseStats = new short[11];
	static short[] bonusStats = new short[11];
	static int statPoints;
	static short[] currentStats = new short[11];
	static String enemyName;
	static short[] teamIds = new short[2];
	static short[] teamLevels = new short[2];
	static String heroName = "\u5170";
	/**
	 * Thirteen values, matching the size of heroStats rather than STAT_COUNT.
	 */
	static short[] heroInitialStats = {32, 1, 30, 60, 60, 6, 4, 3, 4, 0, 0, 0, 30};
	static short[][] teamStats = new short[5][11];
	static String[] teamNames = new String[5];
	static String[] monsterTypeNames = {"\u4e0d\u6b7b\u751f\u7269", "\u5996\u517d", "\u690d\u7269", "\u7cbe\u7075"};
	/**
	 * One row per monster, with eleven values each (STAT_COUNT). Row i pairs with monsterNames[i],
	 * so both arrays must keep the same 17-entry order.
	 */
	static short[][] monsterStats = {{2, 2, 20, 60, 60, 8, 7, 6, 4, 8, 1}, {0, 3, 15, 40, 40, 12, 2, 7, 1, 0, 2},
			{2, 2, 15, 40, 40, 6, 7, 2, 3, 0, 3}, {1, 3, 20, 30, 30, 9, 4, 6, 4, 0, 4},
			{3, 2, 10, 20, 20, 7, 4, 4, 8, 0, 5}, {0, 4, 15, 50, 50, 9, 13, 11, 8, 0, 2},
			{2, 5, 20, 30, 30, 15, 9, 17, 11, 0, 3}, {1, 5, 25, 40, 40, 12, 13, 9, 10, 0, 4},
			{3, 4, 20, 30, 30, 16, 11, 12, 9, 0, 5}, {0, 5, 21, 35, 35, 13, 14, 12, 6, 0, 2},
			{2, 5, 17, 50, 50, 15, 13, 12, 11, 0, 3}, {1, 5, 19, 35, 35, 14, 10, 13, 9, 0, 4},
			{3, 5, 20, 25, 25, 15, 14, 10, 10, 0, 5}, {0, 8, 20, 50, 50, 17, 7, 11, 6, 0, 6},
			{2, 6, 20, 30, 30, 15, 13, 12, 11, 0, 7}, {1, 7, 25, 40, 40, 14, 10, 13, 9, 0, 8},
			{3, 6, 20, 30, 30, 12, 14, 10, 10, 0, 9}};
	static String[] monsterNames = {"\u9ed1\u767e\u5408", "\u9ab7\u9ac5\u6218\u58eb", "\u6811\u5996", "\u541e\u98df\u8005",
			"\u5730\u7cbe", "\u9ab7\u9ac5\u5251\u58eb", "\u67af\u6728\u7cbe", "\u6355\u98df\u8005", "\u4ea1\u7075",
			"\u9ab7\u9ac5\u52c7\u58eb", "\u98df\u4eba\u82b1", "\u98df\u5c38\u517d", "\u5e7d\u7075",
			"\u9ab7\u9ac5\u6218\u5c06", "\u66fc\u9640\u82b1", "\u706b\u4e91\u517d", "\u4ea1\u7075\u5b88\u62a4\u8005"};
	/**
	 * Each boss row has the same eleven-value layout, and row i pairs with bossNames[i].
	 */
	static short[][] bossStats = {{0, 25, 60, 140, 140, 34, 9, 21, 1, 2, 1}, {2, 30, 80, 220, 220, 41, 40, 29, 32, 4, 1},
			{3, 35, 100, 300, 300, 47, 43, 52, 61, 1, 1}, {1, 40, 120, 600, 600, 86, 96, 89, 72, 8, 1},
			{4, 80, 300, 1400, 1400, 176, 192, 142, 151, 15, 1}};
	static String[] bossNames = {"\u5f71\u5b50\u6218\u58eb", "\u6df7\u4e71\u5251\u58eb", "\u9b54\u9b3c\u9a91\u58eb",
			"\u6697\u9ed1\u6597\u58eb", "\u90aa\u795e"};
	static String[] statUpTexts = {"\u653b\u51fb \u2191", "\u9632\u5fa1 \u2191", "\u654f\u6377 \u2191", "\u7cbe\u795e \u2191"};
	/**
	 * Ten rows, one for each of SKILL_0 to SKILL_9.
	 */
	static short[][] skillTable = {{2, 4, 4, 2, 2, 1, 1}, {1, 6, 6, 2, 2, 2, 2}, {2, 13, 13, 3, 1, 2, 1},
			{2, 12, 12, 2, 3, 1, 1}, {2, 8, 8, 2, 1, 3, 1}, {2, 9, 9, 1, 2, 1, 3}, {2, 14, 14, 4, 1, 2, 1},
			{2, 13, 13, 3, 4, 2, 1}, {2, 9, 9, 3, 2, 3, 2}, {2, 10, 10, 2, 2, 2, 4}};
	/**
	 * Row i describes item i and pairs with itemNames[i], itemDescriptions[i] and itemCount[i];
	 * all four hold 17 entries.
	 */
	static short[][] itemData = {{0, 0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 4096, 100}, {6, 20, 0, 0, 0, 0, 2048, 20},
			{6, 40, 0, 0, 0, 0, 2048, 150}, {6, 60, 0, 0, 0, 0, 2048, 300}, {19, 80, 0, 0, 0, 0, 1, 30},
			{19, 200, 0, 0, 0, 0, 1, 100}, {19, 500, 0, 0, 0, 0, 1, 500}, {1, 40, 0, 0, 0, 0, 2, 60},
			{1, 100, 0, 0, 0, 0, 2, 200}, {1, 30, 0, 0, 0, 0, 8192, 250}, {4144, 5, 0, 0, 0, 0, 0, 0},
			{304, 0, 1, 0, 0, 0, 0, 0}, {560, 0, 0, 1, 0, 0, 0, 0}, {1072, 0, 0, 0, 1, 0, 0, 0},
			{2096, 0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}};
	static String[] itemNames = {"\u62a4\u8eab\u7b26", "\u8584\u96fe\u8f89\u7389", "\u5c01\u9b54\u7b52\uff11",
			"\u5c01\u9b54\u7b52\uff12", "\u5c01\u9b54\u7b52\uff13", "\u56de\u590d\u836f\uff11",
			"\u56de\u590d\u836f\uff12", "\u56de\u590d\u836f\uff13", "\u5deb\u529b\u6cc9\uff11",
			"\u5deb\u529b\u6cc9\uff12", "\u9b54\u9664\u9999\u8349", "\u8840\u77f3", "\u77f3\u69b4\u77f3",
			"\u78a7\u77f3", "\u6a44\u6984\u77f3", "\u8424\u77f3", "\u9ed1\u8272\u94a5\u5319"};
	static String[][] itemDescriptions = {{"\u88c5\u5907\u65f6", "\u6548\u679c\u660e\u663e"},
			{"\u4ece\u9057\u8ff9\u91cc", "\u9003\u8131\u51fa\u6765"},
			{"\u628a\u654c\u4eba\u5c01\u5370\u5728\u7b52\u91cc", "\u6548\u679c\uff1a\u5f31"},
			{"\u628a\u654c\u4eba\u5c01\u5370\u5728\u7b52\u91cc", "\u6548\u679c\uff1a\u4e2d"},
			{"\u628a\u654c\u4eba\u5c01\u5370\u5728\u7b52\u91cc", "\u6548\u679c\uff1a\u5f3a"},
			{"\u56de\u590d80\u70b9", "\u751f\u547d\u503c"}, {"\u56de\u590d200\u70b9", "\u751f\u547d\u503c"},
			{"\u56de\u590d500\u70b9", "\u751f\u547d\u503c"}, {"\u56de\u590d40\u70b9", "\u9b54\u6cd5\u503c"},
			{"\u56de\u590d100", "\u9b54\u6cd5\u503c"},
			{"\u4e00\u6bb5\u65f6\u95f4\u5185", "\u4e0d\u8ba9\u654c\u4eba\u9760\u8fd1"},
			{"\u9b54\u77f3", "\u63d0\u9ad8\u751f\u547d\u529b"}, {"\u9b54\u77f3", "\u63d0\u9ad8\u653b\u51fb\u529b"},
			{"\u9b54\u77f3", "\u63d0\u9ad8\u9632\u5fa1\u529b"}, {"\u9b54\u77f3", "\u63d0\u9ad8\u884c\u52a8\u529b"},
			{"\u9b54\u77f3", "\u63d0\u9ad8\u7cbe\u795e\u529b"},
			{"\u53ef\u4ee5\u6253\u5f00\u8be5", "\u4e0a\u9501\u7684\u95e8"}};
	static short[] itemCount = new short[17];
	static short selectedItemId;
	static short itemTotal;
	static int itemIndex;
	static int itemType;
	static short[] enemyStats = new short[11];
	static short[] heroStats = new short[13];
	static short flagOnce;
	static String dialogText;
	static int cursorX;
	static int cursorY;
	static int[] battleTargets = new int[2];
	static int enemyGroupX;
	static int enemyGroupY;
	static int battleTurn;
	static int encounterCount;
	static int repeatCounter;
	static int lastKey;
	static int rulesIndex;
	static int selectedMenuItem;
	static boolean[] memberRecruited = new boolean[5];
	static int[] choices = new int[7];
	/**
	 * One entry for each of FLAG_0 to FLAG_35.
	 */
	static boolean[] flags = new boolean[36];
	static int recruitedCount;
	static int partySlot;
	static int gameMode;
	static int staticMapIndex;
	static int animationCounter;

	private wiz3d midlet;

	private Thread gameThread = null;

	private Display display = null;

	/** 当前按住的按键动作 */
	private int keyAction;

	private static Random random = new Random();

	private static Graphics realG = null;

	public static int clientWidth;
	public static int clientHeight;
	public static int viewRight;
	public static int viewBottom;
	public static int width11;
	public static int height11;
	public static int centerPosX;
	public static int centerPosY;
	public static int fontHeight;
	public static int charWidth;

	public static Image[] imgSpirits = new Image[16];
	public static Image[] imgMonsters = new Image[5];
	public static Image[] imgCards = new Image[8];
	public static Image[] imgCursors = new Image[4];
	public static Image[] imgWindow2 = new Image[2];
	public static Image[] imgNpcs = new Image[3];
	//单独的怪物图片
	public static Image[] imgMonsterProfiles = new Image[12];

	public static Image imgSplash2;

	public static Image imgTitle;

	public int level_visit_index = 0;

	public GameCanvas(Display display1, wiz3d midlet1) {
		display = display1;
		midlet = midlet1;
		try {
			// The playfield is a 112 by 112 square centred on the screen. On a 128 by 128 screen,
			// clientWidth = 64 - 56 = 8, so the view spans x 8 to 120 and is centred at 64.
			clientWidth  = (getWidth() >> 1) - 56;
			clientHeight = (getHeight() >> 1) - 56;
			width11 = 112;
			height11 = 112;
			// Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL. charWidth is
			// measured on a full-width CJK character, the width used for Chinese text.
			font = Font.getFont(0, 0, 8);
			charWidth  = font.stringWidth("\u6211");
			fontHeight = font.getHeight();
			viewRight = clientWidth + width11;
			viewBottom = clientHeight + height11;
			centerPosX = clientWidth + (width11 >> 1);
			centerPosY = clientHeight + (height11 >> 1);
			try {
				// 读取地图：先是 5 个宽度，再是 5 个高度，然后是各层数据
				DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/dungmap.bin"));
				// Map i takes exactly heightTable[i] * mapWidths[i] shorts, two bytes each, read
				// big-endian by DataInputStream. A wrong size shifts every later map.
				mapWidths = new int[5];
				heightTable = new int[5];
				// loopIndex and innerIndex are shared statics that run() and pollInput() also use,
				// so no code that uses them may run inside these loops.
				for(loopIndex = 0; loopIndex < 5; loopIndex++) {
					mapWidths[loopIndex] = datainputstream.readInt();
				}
				for(loopIndex = 0; loopIndex < 5; loopIndex++) {
					heightTable[loopIndex] = datainputstream.readInt();
				}
				mapLayers = new short[5][];
				for(loopIndex = 0; loopIndex < 5; loopIndex++) {
					mapLayers[loopIndex] = new short[heightTable[loopIndex] * mapWidths[loopIndex]];
					for (innerIndex = 0; innerIndex < heightTable[loopIndex] * mapWidths[loopIndex]; innerIndex++) {
						mapLayers[loopIndex][innerIndex] = datainputstream.readShort();
					}
				}
				datainputstream.close();
				// If the map read throws, the splash images are not loaded either, since both
				// share this try block.
				imgSplashA = javax.microedition.lcdui.Image.createImage("/sp.png");
				imgSplash = javax.microedition.lcdui.Image.createImage("/cp.png");
			} catch(Exception exception) {}
		} catch(Exception exception1) {}
	}

	public void runEventLoop() {
		// Starts the game thread only once; later calls do nothing.
		if(gameThread == null) {
			display.setCurrent(this);
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public synchronized void run() {
		do {
			if(!splash)
				break;
			repaint();
			serviceRepaints();
			lastSplash = System.currentTimeMillis();
			// Each splash phase stays up for at least 1100 ms and is checked every 500 ms, so in
			// practice it lasts about 1.5 s. After the second phase both splash images are dropped
			// and the frame loop starts.
			do {
				if(System.currentTimeMillis() - lastSplash < 1100L)
					try {
						Thread.sleep(500L);
					}
					catch(InterruptedException interruptedexception) {
					}
				else {
					splashPhase++;
					if(splashPhase == 2)
					{
						splash = false;
						imgSplashA = null;
						imgSplash = null;
						System.gc();
					}
					break;
				}
			} while(true);
		} while(true);
		do
		{
			// Frame pacing: once a frame has run, the loop spins until at least 100 ms have passed
			// since that frame started, which caps it at about ten frames per second.
			// elapsedMillis is still 0 only before the first frame, so the first frame starts at
			// once.
			if(elapsedMillis != 0L) //第一帧之前不等待
				do {
					if(lastFrameTime - elapsedMillis >= 100L)
					{
						break;
					}
					lastFrameTime = System.currentTimeMillis();
				} while(true);

			elapsedMillis = System.currentTimeMillis();
			// While flags[32] or flags[31] is set, pending keys are neither fired nor repeated.
			// They stay in keyPressed until polling resumes.
			if(!flags[32] && !flags[31])
				pollInput();
			update2();
			render();
			repaint();
			serviceRepaints();
			// keyFired is cleared after the frame is updated and drawn, so a fired key is seen by
			// exactly one update2()/render() pass.
			for(loopIndex = 0; loopIndex < 20; loopIndex++)
				keyFired[loopIndex] = false;

			// Brings any value below -1 back to 1, the delay pollInput() uses between repeats.
			if(inputDelay < -1)
				inputDelay = 1;
			lastFrameTime = System.currentTimeMillis();

			blinkCounter++;
			// Negating at 29999 keeps the counter far from int overflow and keeps odd/even
			// alternating: 29998 is followed by -29999, then -29998. After the wrap, values are
			// negative, and Java's % then gives a negative remainder.
			if(blinkCounter >= 29999)
				blinkCounter = -blinkCounter;
		} while(true);
	}

	public void paint(Graphics g) {
		realG = g;
		// Only the splash is drawn here, and the drawing assumes a 128 by 128 screen. In "128 - w
		// >> 1" subtraction binds tighter than the shift, so a 100-pixel-wide image lands at x =
		// 14. Anchor 20 is TOP | LEFT.
		if(splash) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 128, 128);
			if(splashPhase == 0)
				g.drawImage(imgSplashA, 128 - imgSplashA.getWidth() >> 1, 128 - imgSplashA.getHeight() >> 1, 20);
			else
			if(splashPhase == 1)
				g.drawImage(imgSplash, 128 - imgSplash.getWidth() >> 1, 128 - imgSplash.getHeight() >> 1, 20);
			return;
		}
	}

	public void keyPressed(int k) {
		if(splash)
			return;
		// Soft-key screen changes apply only when flags[26] and flags[31] are clear and no fade is
		// running. The key is still recorded below either way, so the frame loop can see it even
		// when these branches are skipped.
		if(!flags[26] && !flags[31] && fadeLevel == 0) {
			// -6 and -7 are the left and right soft key codes of Nokia's FullCanvas. In battle,
			// the left soft key only moves actionState from 0 to 2. The right soft key below backs
			// out one menu level per press.
			if(k == -6) {
				switch(screenState) {
					case IN_BATTLE:
						switch(actionState) {
							default:
								break;
							case 0:
								actionState = 2;
								break;
						}
						break;
					default:
						break;
				}
			} else if(k == -7) {
				switch(screenState) {
					case IN_BATTLE:
						switch(actionState) {
							default:
								break;
							case 0:
								actionState = 1;
								break;
							case 1:
								actionState = 0;
								break;
							case 2:
								switch(attackTimer) {
									case 0:
										actionState = 0;
										break;
									case 1:
										switch(subState) {
											default:
												break;
											case 0:
												choices[4] = 0;
												attackTimer = 0;
												break;
											case 1:
												subState--;
												choices[4] = 0;
												break;
										}
										break;
									case 3:
										flags[23] = false;
										attackTimer = 0;
										break;
									case 4:
										attackTimer = 0;
										choices[4] = 0;
										break;
									case 2:
										switch(battleState) {
											default:
												break;
											case 0:
												flagOnce = 1;
												attackTimer = 0;
												subState = 0;
												break;
											case 2:
												battleState = 0;
												break;
											case 4:
												battleState = 1;
												choices[4] = 0;
												break;
											case 5:
												battleState = 1;
												choices[4] = 1;
												break;
										}
										flags[21] = false;
										break;
									default:
										break;
								}
								break;
							case 3:
								switch(battleState2) {
									case 2:
										switch(subState) {
											default:
												break;
											case 0:
												choices[4] = 0;
												battleState2 = 1;
												break;
											case 1:
												subState--;
												choices[4] = 0;
												break;
										}
										break;
									case 3:
										choices[4] = 0;
										flags[0] = false;
										flags[8] = false;
										battleState2 = 1;
										break;
									case 4:
										battleState2 = 1;
										break;
									default:
										break;
								}
								break;
						}
						break;
					case SHOP_SCREEN:
						switch(moveTimer) {
							default:
								break;
							case 1:
								switch(subState) {
									default:
										break;
									case 0:
										// Setting flags[26] blocks all further soft-key state
										// changes in keyPressed() until other code clears it.
										flags[26] = true;
										moveTimer = 0;
										itemIndex = 0;
										choices[0] = 0;
										break;
									case 1:
										subState--;
										break;
								}
								break;
							case 4:
								moveTimer = 0;
								choices[4] = 0;
								break;
							case 5: // '\005'
							case 6: // '\006'
								moveTimer = 0;
								break;
						}
						break;
					case SAVE_SCREEN:
						switch(subState) {
							default:
								break;
							case 1:
								// The right soft key ends the application from this screen only
								// when exitCode is 255. Exceptions from destroyApp are ignored.
								if(exitCode == 255)
									try {
										midlet.destroyApp(true);
									}
									catch(Exception exception) { }
								break;
						}
						break;
					case GAME_OVER:
						screenState = IN_GAME;
						break;
					case STATE_WIN:
						screenState = IN_GAME;
						break;
					default:
						break;
				}
			}
		}
		// The soft keys store 9 and 10 in keyAction so pollInput() can auto-repeat them like the
		// directions.
		if(k == -6) {
			keyAction = 9;
			keyPressed[KEY_SOFT_LEFT] = true;
			inputDelay = 3;
			return;
		}
		if(k == -7) {
			keyPressed[KEY_SOFT_RIGHT] = true;
			keyAction = 10;
			inputDelay = 3;
			return;
		}
		// getGameAction returns 1, 2, 5 and 6 for UP, LEFT, RIGHT and DOWN. Other actions, FIRE
		// included, set no entry here, but keyAction still holds them for pollInput().
		keyAction = getGameAction(k);
		switch(keyAction) {
			case 1: // '\001'
				keyPressed[KEY_UP] = true;
				break;
			case 2: // '\002'
				keyPressed[KEY_LEFT] = true;
				break;
			case 5: // '\005'
				keyPressed[KEY_RIGHT] = true;
				break;
			case 6: // '\006'
				keyPressed[KEY_DOWN] = true;
				break;
			default:
				break;
		}
		inputDelay = 3;
	}

	public void keyReleased(int i) {
		keyAction = 0;
	}

	/**
	 * 按住的按键按节奏重复触发，并把最先按下的一个按键转入本帧触发的按键。
	 */
	void pollInput()
	{
		// Auto-repeat for a held key. keyPressed() sets inputDelay to 3, so with the key held the
		// first repeat comes on the fourth frame after the press (3, 2, 1, then 0 fires). Later
		// repeats come every second frame, because each repeat resets the delay to 1.
		// keyReleased() clears keyAction, which ends the repeats.
		if(inputDelay <= 0)
		{
			switch(keyAction)
			{
			case 1: // '\001'
				keyPressed[13] = true;
				break;

			case 2: // '\002'
				keyPressed[12] = true;
				break;

			case 5: // '\005'
				keyPressed[14] = true;
				break;

			case 6: // '\006'
				keyPressed[15] = true;
				break;

			case 9: // '\t'
				keyPressed[17] = true;
				break;

			case 10: // '\n'
				keyPressed[18] = true;
				break;

			case 50:
				keyPressed[2] = true;
				break;

			case 52:
				keyPressed[4] = true;
				break;

			case 54:
				keyPressed[6] = true;
				break;

			case 56:
				keyPressed[8] = true;
				break;

			default:
				break;
			}
			inputDelay = 1;
		} else
		{
			inputDelay--;
		}
		// Only the lowest-indexed pending key moves to keyFired in a frame. Any others stay in
		// keyPressed and fire on later frames, one per frame.
		for(loopIndex = 0; loopIndex < 20; loopIndex++)
			if(keyPressed[loopIndex])
			{
				keyPressed[loopIndex] = false;
				keyFired[loopIndex] = true;
				return;
			}

	}
}
