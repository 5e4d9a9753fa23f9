/*
 * Runs a first-person dungeon game with creature capture and merging on a full-screen canvas. A
 * thread started by runEventLoop first shows two splash images, then loops at no more than ten
 * frames per second. In each frame, pollInput turns key events into one-frame presses, update
 * advances the state machine chosen by screenState and its sub-state fields, and render draws that
 * state into the Graphics object that paint last stored. Nearly all game state lives in static
 * fields, and the flags array coordinates modal overlays, input freezes and wipes between update
 * and render. Maps, images and dialogue come from packed resource files read at fixed byte
 * offsets, and progress is saved as a single record store entry.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 游戏画布类
 */
class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * True until both splash phases have been shown. While it is set, keyPressed ignores every key
	 * and paint draws only the splash image selected by splashPhase: 0 for the first image, 1 for
	 * the second.
	 */
	private boolean splash = true;
	private int splashPhase = 0;
	/**
	 * Both splash images are loaded by the constructor and dropped once splashPhase reaches 2, so
	 * paint must not see splash true after that point.
	 */
	private Image imgSplashA;
	private Image imgSplash;
	/**
	 * Time the current splash phase began. run keeps each phase on screen until 1100 ms have
	 * passed, checking every 500 ms.
	 */
	private long lastSplash = 0L;

	// === 按键索引 ===
	static final int KEY_NUM2 = 2;
	static final int KEY_NUM4 = 4;
	static final int KEY_NUM5 = 5;
	static final int KEY_NUM6 = 6;
	static final int KEY_NUM8 = 8;
	/**
	 * Indices into keysHeld and keyPressed. Most of the code uses the raw numbers instead: 2 or 13
	 * moves forward or up, 8 or 15 moves back or down, 4 or 12 goes left, 6 or 14 goes right, and
	 * 17, the left soft key, confirms.
	 */
	static final int KEY_LEFT = 12;
	static final int KEY_UP = 13;
	static final int KEY_RIGHT = 14;
	static final int KEY_DOWN = 15;
	static final int KEY_FIRE = 16;
	static final int KEY_SOFT_LEFT = 17;
	static final int KEY_SOFT_RIGHT = 18;

	/** 初始化 */
	static final int INIT_SCREEN = 1;
	/** 标题界面 */
	static final int TITLE_SCREEN = 2;
	/**
	 * Dungeon screen. Inside it, actionState chooses between walking, the map view, the field
	 * menu, a battle, and a dialog or pickup.
	 */
	static final int DUNGEON_SCREEN = 3;
	/** 游戏结束界面 */
	static final int GAME_OVER = 4;
	/** 对话界面 */
	static final int DIALOG_SCREEN = 5;
	/** 村庄界面 */
	static final int VILLAGE_SCREEN = 6;
	/** 过场界面 */
	static final int TRANSITION_SCREEN = 7;
	/** 结局界面 */
	static final int ENDING_SCREEN = 8;
	/** 关于界面 */
	static final int ABOUT_SCREEN = 9;
	/**
	 * Help screen, scrolled by updateScroll and drawn by paintHelp. The right soft key returns
	 * from it to the title.
	 */
	static final int HELP_SCREEN = 10;

	static final int SUBMENU_DETAIL = 0;
	static final int SUBMENU_BATTLE = 1;
	static final int SUBMENU_IN_GAME = 2;
	static final int SUBMENU_ITEM = 3;
	static final int SUBMENU_SHOP  = 4;
	static final int SUBMENU_STATUS_DETAIL  = 5;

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

	/**
	 * Each of saveGame, loadGame and checkSaveRecord opens this store and closes it again. The
	 * save lives in record 1 of the store named data.
	 */
	RecordStore recordStore = null;

	/**
	 * Shared by drawText. The constructor measures charWidth and fontHeight from it, and every
	 * layout offset that uses lineHeight depends on those measurements.
	 */
	static Font font;
	/** 输入延迟计数器 */
	static int inputDelay = 2;
	/** 当前帧开始时间（毫秒） */
	static long elapsedMillis = 0L;
	/**
	 * Refreshed in the busy-wait at the top of each frame in run. A new frame starts only once
	 * this value is 100 ms or more past elapsedMillis.
	 */
	static long lastFrameTime = 0L;
	/** 闪烁计数器 */
	static int blinkCounter = 0;
	static int menuIndex = 0;
	/** 退出码 */
	static int exitCode = 0;
	/**
	 * 256 when the save store holds a record, 0 otherwise. While it is 0, the title menu skips its
	 * continue entry and the village load option does nothing.
	 */
	static int hasSave = 0;
	/**
	 * Height of the black strips drawn by updateWipe. It steps 0, 2, 4, 6, 8 and then returns to
	 * 0, which ends the wipe.
	 */
	static int wipeHeight = 0;
	/**
	 * Loop counter shared by most methods, so it carries no value from one call to the next.
	 * Calling a method that loops on it from inside another loop on it would overwrite the outer
	 * counter.
	 */
	static int loopIndex;
	static int innerIndex;
	/** 游戏状态 */
	static int screenState = INIT_SCREEN;
	/**
	 * Dungeon mode: 0 walking, 1 map view, 2 field menu, 3 battle, 4 dialog or item pickup. The
	 * right soft key moves between 0 and 1, and the left soft key opens 2 from 0.
	 */
	static int actionState = 0;
	static int battleRound = 0;
	/**
	 * Battle step used by updateBattle and drawBattle: 0 intro, 1 command menu or enemy turn, 2
	 * items, 3 summon, 4 investigate, 5 run, 6 hero attack, 7 victory and experience, 8 capture
	 * result.
	 */
	static int battleState = 0;
	/**
	 * Field menu page: 0 icon row, 1 items, 2 synthesis, 3 status, 4 return to title.
	 * handleMenuKeys sets it to the chosen icon plus one.
	 */
	static int fieldMenuState = 0;
	/**
	 * Village page: 0 main menu, 1 shop, 2 rest, 3 elder dialogue, 4 save menu, 5 stage select, 6
	 * records page.
	 */
	static int villageState = 0;
	/**
	 * Step within whichever menu or screen is active. The item menu, the capture-release flow, the
	 * intro dialog, the transition, the ending and the dungeon pickup all read and advance it.
	 */
	static int subState = 0;
	/**
	 * Synthesis step from 0 to 8. updateSynthesis advances it and drawSynthesisPanel draws the
	 * matching panel.
	 */
	static int synthesisState = 0;
	static int screenMode;
	/**
	 * Script text of the entry last read by loadText, which parseScript walks from mapIndex.
	 * loadText(-1) sets it to null.
	 */
	static String messageText;
	static String[] messageLines = new String[2];
	static boolean messageShown;
	static short eventCode;
	static int eventParam;
	/** 本帧之前按下、尚未处理的按键 */
	public static boolean[] keysHeld = new boolean[20];
	/** 本帧触发的按键 */
	public static boolean[] keyPressed = new boolean[20];
	/**
	 * General tick counter for timed messages and fades. Most waits end once it passes 20 or 30,
	 * or on confirm. The transition and dungeon fades use it directly as a grey level from 0 to
	 * 255.
	 */
	static int fadeLevel = 0;
	static int playerX;
	static int playerY;
	static int playerDir;
	/**
	 * Index of the player's cell in mapData, equal to playerColumn + playerRow * mapWidth. Every
	 * map bit test on the player's position goes through it.
	 */
	static int playerCell;
	static int cameraY;
	static int stepCount;
	static int goldWon;
	static int experience;
	static int playerLevel;
	static int dungeonFloor;
	static int encounterChance;
	static byte currentMusic;
	/**
	 * Wall bits to test for the player's left, front and right sides. setWallBits sets them from
	 * facing, and drawScene reads them.
	 */
	static byte[] wallBits = new byte[3];
	/**
	 * Current stage map, one short per cell in row-major order. Bits 1, 2, 4 and 8 are walls on
	 * the north, east, south and west sides; 0x10 marks visited; 0x20 marks an event done; 0x40 is
	 * the exit circle; 0x80 is the village return point; 0x100 to 0x800 are doors on the same four
	 * sides; 0x1000 is an item; 0x2000 is the key item.
	 */
	static short[] mapData;
	/**
	 * Fixed maps read from dungmap.bin. Entries 0 to 3 serve stages 5, 10, 15 and 20, and entry 4
	 * serves stage 50. While such a stage is active, mapData is this same array, so visited cells
	 * and opened doors stay in the layer and go into the save.
	 */
	static short[][] mapLayers;
	/**
	 * Widths of the five fixed maps. heightTable holds their heights, and both are filled from the
	 * head of dungmap.bin.
	 */
	static int[] mapWidths;
	static int[] heightTable;
	/**
	 * Read position of parseScript within messageText. loadText resets it to 0 for each new entry.
	 */
	static int mapIndex;
	static String name;
	/**
	 * Copy of the merge target's stats, taken when the target is chosen. While flags[22] is set,
	 * drawDetailPanel draws any value above this copy in blue.
	 */
	static short[] baseStats = new short[11];
	static short[] bonusStats = new short[11];
	static int statPoints;
	static short[] currentStats = new short[11];
	/**
	 * Hero name. Battle, status and healing messages put it in front of their text.
	 */
	static String playerName = "\u5170";
	static short[] teamIds = new short[2];
	static short[] teamLevels = new short[2];
	static String monsterName;
	static short[] heroInitialStats = {32, 1, 30, 60, 60, 6, 4, 3, 4, 0, 0, 0, 30};
	static short[][] teamStats = new short[5][11];
	static String[] teamNames = new String[5];
	static String[] monsterTypeNames = {"\u4e0d\u6b7b\u751f\u7269", "\u5996\u517d", "\u690d\u7269", "\u7cbe\u7075"};
	/**
	 * One row per monster, with eleven values each (STAT_COUNT). Row i pairs with enemyNames[i],
	 * so both arrays must keep the same 17-entry order.
	 */
	static short[][] enemyTable = {{2, 2, 20, 60, 60, 8, 7, 6, 4, 8, 1}, {0, 3, 15, 40, 40, 12, 2, 7, 1, 0, 2},
			{2, 2, 15, 40, 40, 6, 7, 2, 3, 0, 3}, {1, 3, 20, 30, 30, 9, 4, 6, 4, 0, 4},
			{3, 2, 10, 20, 20, 7, 4, 4, 8, 0, 5}, {0, 4, 15, 50, 50, 9, 13, 11, 8, 0, 2},
			{2, 5, 20, 30, 30, 15, 9, 17, 11, 0, 3}, {1, 5, 25, 40, 40, 12, 13, 9, 10, 0, 4},
			{3, 4, 20, 30, 30, 16, 11, 12, 9, 0, 5}, {0, 5, 21, 35, 35, 13, 14, 12, 6, 0, 2},
			{2, 5, 17, 50, 50, 15, 13, 12, 11, 0, 3}, {1, 5, 19, 35, 35, 14, 10, 13, 9, 0, 4},
			{3, 5, 20, 25, 25, 15, 14, 10, 10, 0, 5}, {0, 8, 20, 50, 50, 17, 7, 11, 6, 0, 6},
			{2, 6, 20, 30, 30, 15, 13, 12, 11, 0, 7}, {1, 7, 25, 40, 40, 14, 10, 13, 9, 0, 8},
			{3, 6, 20, 30, 30, 12, 14, 10, 10, 0, 9}};
	/**
	 * Display names for the enemyTable rows, in the same order. monsterName is taken from here
	 * when a random battle starts.
	 */
	static String[] enemyNames = {"\u9ed1\u767e\u5408", "\u9ab7\u9ac5\u6218\u58eb", "\u6811\u5996", "\u541e\u98df\u8005",
			"\u5730\u7cbe", "\u9ab7\u9ac5\u5251\u58eb", "\u67af\u6728\u7cbe", "\u6355\u98df\u8005", "\u4ea1\u7075",
			"\u9ab7\u9ac5\u52c7\u58eb", "\u98df\u4eba\u82b1", "\u98df\u5c38\u517d", "\u5e7d\u7075",
			"\u9ab7\u9ac5\u6218\u5c06", "\u66fc\u9640\u82b1", "\u706b\u4e91\u517d", "\u4ea1\u7075\u5b88\u62a4\u8005"};
	/**
	 * Boss stats in the enemyTable column layout. Row stageNumber / 5 - 1 serves stages 5 to 20,
	 * so stage 15 uses row 2, and row 4 serves stage 50. Boss rows are used as listed, with no
	 * stage scaling.
	 */
	static short[][] bossTable = {{0, 25, 60, 140, 140, 34, 9, 21, 1, 2, 1}, {2, 30, 80, 220, 220, 41, 40, 29, 32, 4, 1},
			{3, 35, 100, 300, 300, 47, 43, 52, 61, 1, 1}, {1, 40, 120, 600, 600, 86, 96, 89, 72, 8, 1},
			{4, 80, 300, 1400, 1400, 176, 192, 142, 151, 15, 1}};
	static String[] bossNames = {"\u5f71\u5b50\u6218\u58eb", "\u6df7\u4e71\u5251\u58eb", "\u9b54\u9b3c\u9a91\u58eb",
			"\u6697\u9ed1\u6597\u58eb", "\u90aa\u795e"};
	static String[] statUpTexts = {"\u653b\u51fb \u2191", "\u9632\u5fa1 \u2191", "\u654f\u6377 \u2191", "\u7cbe\u795e \u2191"};
	/**
	 * Per-level growth rows, chosen by stat 10 of a creature or by heroStats[10]. For a creature,
	 * columns 0 to 6 are added to stats 2 to 8 once per level. For the hero, each column is the
	 * upper bound of a random gain. Example: row 2 adds 2, 13, 13, 3, 1, 2 and 1.
	 */
	static short[][] skillTable = {{2, 4, 4, 2, 2, 1, 1}, {1, 6, 6, 2, 2, 2, 2}, {2, 13, 13, 3, 1, 2, 1},
			{2, 12, 12, 2, 3, 1, 1}, {2, 8, 8, 2, 1, 3, 1}, {2, 9, 9, 1, 2, 1, 3}, {2, 14, 14, 4, 1, 2, 1},
			{2, 13, 13, 3, 4, 2, 1}, {2, 9, 9, 3, 2, 3, 2}, {2, 10, 10, 2, 2, 2, 4}};
	/**
	 * One row per item, indexed like itemNames and itemCounts. Column 0 holds the use bits (1
	 * field, 2 battle, 16 synthesis), plus 0x1000 and 0x100 to 0x800 for synthesis stat raises.
	 * Column 1 is the amount, columns 2 to 5 are per-stat increments, column 6 holds effect bits
	 * (1 HP, 2 MP, 2048 capture, 4096 return to village, 8192 encounter-free steps), and column 7
	 * is the shop price.
	 */
	static short[][] itemTable = {{0, 0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 4096, 100}, {6, 20, 0, 0, 0, 0, 2048, 20},
			{6, 40, 0, 0, 0, 0, 2048, 150}, {6, 60, 0, 0, 0, 0, 2048, 300}, {19, 80, 0, 0, 0, 0, 1, 30},
			{19, 200, 0, 0, 0, 0, 1, 100}, {19, 500, 0, 0, 0, 0, 1, 500}, {1, 40, 0, 0, 0, 0, 2, 60},
			{1, 100, 0, 0, 0, 0, 2, 200}, {1, 30, 0, 0, 0, 0, 8192, 250}, {4144, 5, 0, 0, 0, 0, 0, 0},
			{304, 0, 1, 0, 0, 0, 0, 0}, {560, 0, 0, 1, 0, 0, 0, 0}, {1072, 0, 0, 0, 1, 0, 0, 0},
			{2096, 0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}};
	/**
	 * Item names, indexed like itemTable. The length of this array sets how many item counts
	 * saveGame writes and loadGame reads.
	 */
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
	/**
	 * Bit tested against column 0 of itemTable to decide whether an item can be used now. It is 1
	 * on the field, 2 in battle and 16 in synthesis, and each caller sets it before running the
	 * item list.
	 */
	static short itemUseMask;
	static String dialogText;
	/**
	 * Player position in cells. movePlayer recomputes playerCell from these and mapWidth after
	 * every step or turn.
	 */
	static int playerColumn;
	static int playerRow;
	static int[] battleTargets = new int[2];
	static int enemyGroupX;
	static int enemyGroupY;
	/**
	 * Steps left before encounter weight builds up again. The repel item sets it from column 1 of
	 * its itemTable row, and each step counts it down.
	 */
	static int safeSteps;
	static int encounterCount;
	static int repeatCounter;
	static int lastKey;
	static int rulesIndex;
	static int selectedMenuItem;
	/**
	 * Marks which party slots have been summoned in the current battle, so the same creature
	 * cannot be summoned twice. resetBattle clears it.
	 */
	static boolean[] memberRecruited = new boolean[5];
	/**
	 * Cursor slots: 0 is the title entry, item list or shop row; 1 the field menu icon; 2 the
	 * battle command; 3 the party slot; 4 the two-way yes/no or mode choice; 5 the village entry;
	 * 6 the stage chosen in stage select.
	 */
	static int[] choices = new int[7];
	/**
	 * Booleans shared by update and render. Among them: 26 freezes update while render runs the
	 * wipe; 31 and 32 stop pollInput during stage changes and image loading; 34 marks that
	 * parseScript reached a '+' end; 35 shows the save banner; 29 marks a boss fight; 12 gives the
	 * battle turn to the enemy.
	 */
	static boolean[] flags = new boolean[36];
	/**
	 * Number of summons done this battle. Summoning is refused once it reaches partyCount.
	 */
	static int recruitedCount;
	static int partySlot;
	static int gameMode;
	static int staticMapIndex;
	static int animationCounter;

	/**
	 * MIDlet that is asked to close the application from the title exit entry and at the end of
	 * the ending.
	 */
	private wiz3d midlet;

	private Thread gameThread = null;

	private Display display = null;

	/** 当前按住的按键动作 */
	private int keyAction;

	/**
	 * Shared generator. Most draws use >>> 1 before % so the result is never negative. The
	 * encounter rate and the damage variance use the signed remainder, which spreads the range on
	 * both sides.
	 */
	private static Random random = new Random();

	/**
	 * Top-left corner of the 112 x 112 play area, centred on the screen. On a 128 x 128 screen,
	 * (128 >> 1) - 56 gives 8 for both coordinates.
	 */
	public static int clientWidth;
	public static int clientHeight;
	public static int viewRight;
	public static int viewBottom;
	public static int viewWidth;
	public static int viewHeight;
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

    private long timestamp = 0L;
    /**
     * Outer loop counter of saveGame and loadGame, over party slots and map layers.
     */
    static int sheetCount;
    static boolean stateFlag;
    /**
     * Size of the current stage in cells. mapWidth is also the row stride of mapData, so it must
     * match the map that mapData holds.
     */
    static int mapWidth;
    static int mapHeight;
    /**
     * Current stage, starting from 1. Every fifth stage up to 20, and stage 50, uses a fixed map
     * from mapLayers. All other stages use a generated maze.
     */
    static int stageNumber;
    /**
     * Per-step encounter weight, set from 17 to 27 for each new stage. movePlayer adds up to
     * encounterRate - 1 to encounterMeter on each step.
     */
    static int encounterRate;
    /**
     * A random battle starts once this reaches 100 on a cell without an exit or return mark. It is
     * reset to 0 when a battle or an event starts.
     */
    static int encounterMeter;
    static int gold;
    /**
     * Facing direction as one bit: 1 north, 2 east, 4 south, 8 west. It equals the wall bit ahead
     * of the player and, shifted left by 8, the door bit ahead.
     */
    static byte facing;
    static short[] columnWindow = new short[2];
    static short[] rowWindow = new short[2];
    /**
     * Hero stats: 0 family (used for advantage), 1 level, 2 MP, 3 HP, 4 max HP, 5 power, 6
     * vitality, 7 agility, 8 spirit, 9 bonus bits, 10 growth row, 11 experience toward the next
     * level, 12 max MP.
     */
    static short[] heroStats = {32, 1, 30, 60, 60, 6, 4, 3, 4, 0, 0, 0, 30};
    /**
     * Five creature slots in the enemyTable layout. A level (index 1) of 0 marks an empty slot,
     * and merging keeps occupied slots packed from slot 0.
     */
    static short[][] partyStats = new short[5][11];
    static String[] partyNames = new String[5];
    /**
     * Held count per item, indexed like itemTable. The shop and dungeon pickups do not raise a
     * count past 9.
     */
    static short[] itemCounts = new short[17];
    /**
     * defeatCount and the counters after it are lifetime totals. They are shown on the village
     * records page and stored in the save.
     */
    static int defeatCount;
    static int captureCount;
    static int escapeCount;
    static int mergeCount;
    static int areaReached;
    private int frame;

    /**
     * Graphics stored by paint. render, the draw helpers and the save and load messages all draw
     * into it between paint calls, so nothing can be drawn before the first paint.
     */
    private static Graphics graphics = null;

    /**
     * Copies of the play-area geometry made by the constructor. The drawing code uses these names
     * rather than the client and view fields.
     */
    public static int panelX;
    public static int panelY;
    public static int bottomEdge;
    public static int panelWidth;
    public static int centerX;
    public static int centerY;
    public static int lineHeight;
    /**
     * Wall, door and marker pieces cut from wall.img: 0 is the background, 1 to 3 front walls by
     * depth, 4 to 6 left walls, 7 to 9 right walls, 10 to 12 doors, and 13 to 15 the floor
     * markers.
     */
    public static Image[] wallImages = new Image[16];
    /**
     * One slot per enemy family value from column 0. loadImages(2) fills only the slot for the
     * current enemy and loadImages(-2) clears them all.
     */
    public static Image[] enemyImages = new Image[5];
    /**
     * Eight 16 x 16 icons sliced from icon.png. Icons 0 to 3 are the field menu, and 4 to 7 are
     * the battle commands after the first.
     */
    public static Image[] iconImages = new Image[8];
    /**
     * Four arrow images, indexed 0 north, 1 east, 2 south and 3 west when used as the minimap
     * marker. Menus reuse them as pointers.
     */
    public static Image[] cursorImages = new Image[4];
    /**
     * Slot 0 holds the hero's face. Slot 1 holds the other speaker's face, which is replaced for
     * each scene and released with the walls.
     */
    public static Image[] faceImages = new Image[2];
    /**
     * Image 0 is the centre marker of the skill ring, image 1 an unlit slot and image 2 a lit
     * slot.
     */
    public static Image[] skillRingImages = new Image[3];
    public static Image titleImage;
    /**
     * Village picture, also drawn behind the intro dialog and during the ending.
     */
    public static Image banner;

    private long lastTick = 0L;

    static final int MODE_SELECT = 2;
    static final int LEVEL_COUNT = 5;
    static final int dirRight = 6;
    static final int TILE_SIZE = 8;
    static final int MODE_SYNTH = 2;
    static final int stateWin = 10;
    static final int NEW_GAME_OPTION = 2;
    static final int MODE_DETAIL = 2;
    static final int GOTO_OPTION = 2;
    static final int PARTY_SIZE = 6;
    static final byte DIR_NONE = 0;
    static final byte BORDER_WIDTH = 3;
    static final byte SLOT_COUNT = 6;
    static final byte MAX_ITEMS = 10;
    static final byte ROW_HEIGHT = 20;
    static final byte MAX_FLAG_INDEX = 31;
    static final byte ITEM_TYPE_A = 13;
    static final byte ITEM_TYPE_B = 32;
    static long currentTime = 0L;
    static int rowIndex;
    static boolean waitRelease;
    /**
     * Selects the dungeon dialog: 0 for a door, 1 to 6 for scripted stage events, 7 for the
     * ending. The script entry read is dialogIndex + 10.
     */
    static short dialogIndex;
    /**
     * Elder dialogue entry to load next. It cycles from 0 to 5 and is set to 6 after a game over.
     */
    static int elderTalk;
    /**
     * Row of enemyTable used for the current random battle.
     */
    static int enemyType;
    /**
     * Number of occupied party slots. It is recounted before battles and before menus that wrap
     * the slot cursor.
     */
    static short partyCount;
    /**
     * Index into bonusLabels of the highest set bit in a creature's bonus bits, or -1 when it has
     * none.
     */
    static int bonusIndex;
    /**
     * Enemy stats for the current battle, in the enemyTable layout.
     */
    static short[] enemyStats = new short[11];
    /**
     * Hero stats for the current battle, copied from heroStats when the battle starts. Summons add
     * to these, and HP and MP are written back to heroStats when the battle ends.
     */
    static short[] heroBattleStats = new short[13];

    static int enemySpriteX;
    static int enemySpriteY;
    static int flagUnlockCommands;
    static int statTimer;
    public static int panelHeight;
   /**
    * Which face goes with the current dialog lines: false puts the hero's face on the left, true
    * the other speaker's face on the right. A digit in the script sets it.
    */
   static boolean dialogOpen;
   /**
    * Number of held item kinds, recounted by the last drawItemMenu call and read by the list
    * cursor clamps.
    */
   static short itemSlots;
    static final byte KEY_COUNT = 20;
    static final byte UPPER_LIMIT = 34;
    /**
     * Party slot of the creature being strengthened during synthesis.
     */
    static int targetSlot;
    static String targetName;
    static short[] targetStats = new short[11];
    /**
     * During a merge, holds the stats of the partner being consumed.
     */
    static short[] bossStats = new short[11];
    /**
     * During a merge, holds the name of the partner being consumed.
     */
    static String playerTitle;
    /**
     * Family names, indexed by stat 0 of a creature.
     */
    static String[] familyNames = {"不死生物", "妖兽", "植物", "精灵"};
    static String[] bonusLabels = {"攻击 ↑", "防御 ↑", "敏捷 ↑", "精神 ↑"};

    public static int rightEdge;
	static final int MENU_COUNT=4;
	static final int MAX_ITEMS2=9;
	static final byte MAX_SPELLS=9;
	static final byte ENCOUNTER_RATE=22;
	static final byte PANEL_Y=27;
	/** 生命条宽度（千分之一像素） */
	static int gaugeWidths[]=new int[2];
	/** 经验值 */
	static int levelGap;

	private int currentMap;
    static final int MAX_PARTY = 5;
    static int selectedMember;
    /**
     * Damage from the last calcDamage call: 0 means a miss and -1 means no damage got through.
     */
    static int lastDamage;
    static int endingType;

    private Image splashImage;
    static final int STEP_SIZE = 4;
    static int tempValue;
    /**
     * The two lines of the current dialog page, filled by parseScript.
     */
    static String[] dialogLines = new String[2];
    private wiz3d engine;

	private long timer = 0L;
	/**
	 * Item index awarded by the current dungeon pickup.
	 */
	static int foundItem;
	/**
	 * First help line shown, kept within 0 to 15.
	 */
	public int helpScroll = 0;

	public GameCanvas(Display display1, wiz3d midlet1) {
		display = display1;
		midlet = midlet1;
		try {
			// The play area is a fixed 112 x 112 square centred on the screen. Every drawing
			// coordinate afterwards is relative to its corner or centre.
			clientWidth  = (getWidth() >> 1) - 56;
			clientHeight = (getHeight() >> 1) - 56;
			viewWidth = 112;
			viewHeight = 112;
			// Font.getFont(0, 0, 8) asks for the system face in plain style at small size.
			font = Font.getFont(0, 0, 8);
			charWidth  = font.stringWidth("\u6211");
			fontHeight = font.getHeight();
			viewRight = clientWidth + viewWidth;
			viewBottom = clientHeight + viewHeight;
			centerPosX = clientWidth + (viewWidth >> 1);
			centerPosY = clientHeight + (viewHeight >> 1);
			panelX = clientWidth; panelY = clientHeight; rightEdge = viewRight; bottomEdge = viewBottom; panelWidth = viewWidth;
			panelHeight = viewHeight; centerX = centerPosX; centerY = centerPosY; lineHeight = fontHeight;
			try {
				// 读取地图：先是 5 个宽度，再是 5 个高度，然后是各层数据
				DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/dungmap.bin"));
				// Layer sizes come from the file, so the layer for map i holds heightTable[i] *
				// mapWidths[i] shorts, one per cell in row order.
				mapWidths = new int[5];
				heightTable = new int[5];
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
				imgSplashA = javax.microedition.lcdui.Image.createImage("/sp.png");
				imgSplash = javax.microedition.lcdui.Image.createImage("/cp.png");
			} catch(Exception exception) {}
		} catch(Exception exception1) {}
	}

	/**
	 * Makes the canvas current and starts the game thread. While gameThread is set, later calls do
	 * nothing.
	 */
	public void runEventLoop() {
		if(gameThread == null) {
			display.setCurrent(this);
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * First plays the splash phases, then runs the frame loop for good. Each frame waits out the
	 * frame time, polls input, updates, renders, repaints and clears the one-frame presses.
	 */
	public synchronized void run() {
		do {
			if(!splash)
				break;
			// repaint and serviceRepaints make paint draw the current splash image before the wait
			// begins.
			repaint();
			serviceRepaints();
			lastSplash = System.currentTimeMillis();
			do {
				// A phase lasts until 1100 ms have passed, checked after each 500 ms sleep, so
				// each image stays for about 1.5 s.
				if(System.currentTimeMillis() - lastSplash < 1100L)
					try {
						Thread.sleep(500L);
					}
					catch(InterruptedException interruptedexception) {
					}
				else {
					// Phase 0 shows sp.png and phase 1 shows cp.png. Once phase 2 is reached, both
					// images are released and the frame loop starts.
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
			if(elapsedMillis != 0L) //第一帧之前不等待
				do {
					// Spins, re-reading the clock, until 100 ms have passed since the previous
					// frame began. This holds the loop to at most ten frames per second.
					if(lastFrameTime - elapsedMillis >= 100L)
					{
						break;
					}
					lastFrameTime = System.currentTimeMillis();
				} while(true);

			elapsedMillis = System.currentTimeMillis();
			// While flags[32] or flags[31] is set, pending keys are neither fired nor repeated.
			// They stay in keysHeld until polling resumes.
			if(!flags[32] && !flags[31])
				pollInput();
			update();
			render();
			repaint();
			serviceRepaints();
			// keyPressed is cleared after the frame is updated and drawn, so a fired key is seen by
			// exactly one update()/render() pass.
			for(loopIndex = 0; loopIndex < KEY_COUNT; loopIndex++)
				keyPressed[loopIndex] = false;

			// Resets inputDelay to 1 if it has fallen below -1.
			if(inputDelay < -1)
				inputDelay = 1;
			lastFrameTime = System.currentTimeMillis();

			// blinkCounter's parity drives the blinking arrows. At 29999 it flips to -29999, and
			// the odd/even test still alternates because % keeps the sign of a negative value.
			blinkCounter++;
			if(blinkCounter >= 29999)
				blinkCounter = -blinkCounter;
		} while(true);
	}

	/**
	 * Stores g in the static graphics field on every call. Outside the splash, it draws nothing
	 * itself; render fills the canvas through the stored object.
	 */
	public void paint(Graphics g) {
		graphics = g;
		if(splash) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 128, 128);
			// The centring offset parses as (128 - width) >> 1, because - binds tighter than >>.
			if(splashPhase == 0)
				g.drawImage(imgSplashA, 128 - imgSplashA.getWidth() >> 1, 128 - imgSplashA.getHeight() >> 1, 20);
			else
			if(splashPhase == 1)
				g.drawImage(imgSplash, 128 - imgSplash.getWidth() >> 1, 128 - imgSplash.getHeight() >> 1, 20);
			return;
		}
	}

	/**
	 * Handles a key going down. When no wipe, stage change or timed message is running, the soft
	 * keys act at once as open-menu and back. Every key is then queued in keysHeld for pollInput.
	 */
	public void keyPressed(int k) {
		if(splash)
			return;
		// flags[26] is a running wipe and flags[31] a stage change. A nonzero fadeLevel means a
		// timed message or prompt is counting.
		if(!flags[26] && !flags[31] && fadeLevel == 0) {
			// Key code -6 is the left soft key. While walking in the dungeon it opens the field
			// menu.
			if(k == -6) {
				switch(screenState) {
					case DUNGEON_SCREEN:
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
					case DUNGEON_SCREEN:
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
								switch(fieldMenuState) {
									case 0:
										actionState = 0;
										break;
									case 1:
										switch(subState) {
											default:
												break;
											case 0:
												choices[4] = 0;
												fieldMenuState = 0;
												break;
											case 1:
												subState--;
												choices[4] = 0;
												break;
										}
										break;
									// Leaving the status page also clears flags[23], which selects
									// the hero's panel in drawDetailPanel.
									case 3:
										flags[23] = false;
										fieldMenuState = 0;
										break;
									case 4:
										fieldMenuState = 0;
										choices[4] = 0;
										break;
									// Backing out of synthesis: from the mode choice it returns to
									// the icon row. From partner or item selection it goes back to
									// step 1, with choices[4] set to the matching mode.
									case 2:
										switch(synthesisState) {
											default:
												break;
											case 0:
												itemUseMask = 1;
												fieldMenuState = 0;
												subState = 0;
												break;
											case 2:
												synthesisState = 0;
												break;
											case 4:
												synthesisState = 1;
												choices[4] = 0;
												break;
											case 5:
												synthesisState = 1;
												choices[4] = 1;
												break;
										}
										// Any back press in synthesis also closes its open yes/no
										// prompt, which flags[21] shows.
										flags[21] = false;
										break;
									default:
										break;
								}
								break;
							// In battle, back leaves the item list, the summon list or the
							// investigate panel, and returns to the command menu.
							case 3:
								switch(battleState) {
									case 2:
										switch(subState) {
											default:
												break;
											case 0:
												choices[4] = 0;
												battleState = 1;
												break;
											case 1:
												subState--;
												choices[4] = 0;
												break;
										}
										break;
									// Cancels a pending summon confirmation (flags[0]) and clears
									// its notice (flags[8]).
									case 3:
										choices[4] = 0;
										flags[0] = false;
										flags[8] = false;
										battleState = 1;
										break;
									case 4:
										battleState = 1;
										break;
									default:
										break;
								}
								break;
						}
						break;
					case VILLAGE_SCREEN:
						switch(villageState) {
							default:
								break;
							// In the shop, back from the item list returns to the village menu
							// through a wipe. Back from the purchase prompt returns to the list.
							case 1:
								switch(subState) {
									default:
										break;
									case 0:
										flags[26] = true;
										villageState = 0;
										itemIndex = 0;
										choices[0] = 0;
										break;
									case 1:
										subState--;
										break;
								}
								break;
							case 4:
								villageState = 0;
								choices[4] = 0;
								break;
							case 5:
							case 6:
								villageState = 0;
								break;
						}
						break;
					case ENDING_SCREEN:
						switch(subState) {
							default:
								break;
							// At the end of the ending, once exitCode has faded the closing text
							// fully in at 255, the right soft key closes the application.
							case 1:
								if(exitCode == 255)
									try {
										midlet.destroyApp(true);
									}
									catch(Exception exception) { }
								break;
						}
						break;
					case ABOUT_SCREEN:
						screenState = TITLE_SCREEN;
						break;
					case HELP_SCREEN:
						screenState = TITLE_SCREEN;
						break;
					default:
						break;
				}
			}
		}
		// The left soft key is queued as index 17, which the update code treats as confirm.
		// keyAction 9 lets pollInput repeat it while it is held.
		if(k == -6) {
			keyAction = 9;
			keysHeld[KEY_SOFT_LEFT] = true;
			inputDelay = 3;
			return;
		}
		if(k == -7) {
			keysHeld[KEY_SOFT_RIGHT] = true;
			keyAction = 10;
			inputDelay = 3;
			return;
		}
		// Only UP, LEFT, RIGHT and DOWN set an entry here. Other actions, FIRE included, set none,
		// but keyAction still holds them for pollInput().
		keyAction = getGameAction(k);
		switch(keyAction) {
			case UP:
				keysHeld[KEY_UP] = true;
				break;
			case LEFT:
				keysHeld[KEY_LEFT] = true;
				break;
			case RIGHT:
				keysHeld[KEY_RIGHT] = true;
				break;
			case DOWN:
				keysHeld[KEY_DOWN] = true;
				break;
			default:
				break;
		}
		// Restarts the auto-repeat countdown; pollInput explains how it counts.
		inputDelay = 3;
	}

	/**
	 * Releasing any key stops auto-repeat by clearing keyAction. Entries already queued in
	 * keysHeld still fire.
	 */
	public void keyReleased(int i) {
		keyAction = 0;
	}

	/**
	 * 按住的按键按节奏重复触发，并把最先按下的一个按键转入本帧触发的按键。
	 */
	void pollInput()
	{
		// Auto-repeat: inputDelay counts down once per frame. At 0 it re-queues the key still held
		// in keyAction and restarts at 1. After a press, which sets 3, the key fires on the next
		// frame, again three frames later, and then every second frame.
		if(inputDelay <= 0)
		{
			switch(keyAction)
			{
			case UP:
				keysHeld[KEY_UP] = true;
				break;

			case LEFT:
				keysHeld[KEY_LEFT] = true;
				break;

			case RIGHT:
				keysHeld[KEY_RIGHT] = true;
				break;

			case DOWN:
				keysHeld[KEY_DOWN] = true;
				break;

			case 9:
				keysHeld[KEY_SOFT_LEFT] = true;
				break;

			case 10:
				keysHeld[KEY_SOFT_RIGHT] = true;
				break;

			// 50, 52, 54 and 56 are the key codes of the digits 2, 4, 6 and 8.
			case 50:
				keysHeld[KEY_NUM2] = true;
				break;

			case 52:
				keysHeld[KEY_NUM4] = true;
				break;

			case 54:
				keysHeld[KEY_NUM6] = true;
				break;

			case 56:
				keysHeld[KEY_NUM8] = true;
				break;

			default:
				break;
			}
			inputDelay = 1;
		} else
		{
			inputDelay--;
		}
		// Only the lowest-indexed pending key moves to keyPressed in a frame. Any others stay in
		// keysHeld and fire on later frames, one per frame.
		for(loopIndex = 0; loopIndex < KEY_COUNT; loopIndex++)
			if(keysHeld[loopIndex])
			{
				keysHeld[loopIndex] = false;
				keyPressed[loopIndex] = true;
				return;
			}

	}

    /**
     * Loads one image group for a positive mode: 0 title, 1 walls, 2 current enemy, 3 menu
     * graphics, 4 village. A negative mode releases one: -1 walls and speaker face, -2 enemies, -4
     * village picture and speaker face. flags[32] pauses input polling while a positive mode
     * loads.
     */
    void loadImages(int mode) {
        menuIndex = 0;
        int offset = 0;
        DataInputStream is = null;

        // Byte sizes of the images packed one after another in the .img resources
        final int[] wallSizes = {
1223, 1606, 599, 243, 453, 487, 289, 449, 486, 311, 796, 409, 152, 223, 194, 143
        };
        final int[] enemySizes = {
803, 756, 718, 743, 1112
        };
        final int[] etcSizes = {
114, 100, 100, 100, 100, 104, 105, 104, 104, 196, 129, 141
        };

        try {
            if (mode > 0) {
                flags[32] = true;
            }
            switch (mode) {
                case -4:
                    banner = null;
                    faceImages[1] = null;
                    break;

                case -2:
                    for (loopIndex = 0; loopIndex < enemyImages.length; loopIndex++) {
                        enemyImages[loopIndex] = null;
                    }
                    break;

                case -1:
                    faceImages[1] = null;
                    for (loopIndex = 0; loopIndex < wallImages.length; loopIndex++) {
                        wallImages[loopIndex] = null;
                    }
                    break;

                case 0:
                    titleImage = Image.createImage("/title01.png");
                    break;

                case 1:
                    is = new DataInputStream(getClass().getResourceAsStream("/wall.img"));
                    // The sixteen wall images are stored back to back, so each one is read right
                    // after the previous. offset stays 0 in this branch.
                    for (loopIndex = 0; loopIndex <= 15; loopIndex++) {
                        byte[] data = new byte[wallSizes[loopIndex]];
                        is.skip(offset);
                        is.readFully(data);
                        wallImages[loopIndex] = Image.createImage(data, 0, data.length);
                    }
                    is.close();
                    break;

                case 2:
                    is = new DataInputStream(getClass().getResourceAsStream("/enemy.img"));
                    short imgType;
                    if (flags[29]) {
                        // Boss images: stages up to 20 use column 0 of their boss row, so stage 10
                        // uses row 1 and image 2. Later stages use image 4.
                        if (stageNumber <= 20) {
                            imgType = bossTable[(stageNumber / 5 - 1)][0];
                        } else {
                            imgType = 4;
                        }
                    } else {
                        imgType = enemyTable[enemyType][0];
                    }
                    byte[] data = new byte[enemySizes[imgType]];
                    // The offset is the sum of the preceding sizes. Image 2 starts at 803 + 756 =
                    // 1559 bytes and is 718 bytes long.
                    for (loopIndex = 0; loopIndex < imgType; loopIndex++) {
                        offset += enemySizes[loopIndex];
                    }
                    is.skip(offset);
                    is.readFully(data);
                    enemyImages[imgType] = Image.createImage(data, 0, data.length);
                    is.close();
                    break;

                case 3:
                    faceImages[0] = Image.createImage("/face01.png");
                    is = new DataInputStream(getClass().getResourceAsStream("/etc01.img"));
                    // The first five entries of etc01.img are skipped, 114 + 4 * 100 = 514 bytes.
                    // offset is zeroed after the first read, so the remaining entries are read one
                    // after another.
                    for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
                        offset += etcSizes[loopIndex];
                    }
                    for (loopIndex = 0; loopIndex <= 6; loopIndex++) {
                        byte[] buffer = new byte[etcSizes[loopIndex + 5]];
                        is.skip(offset);
                        is.readFully(buffer);
                        // Entries 5..8 become the four cursor images and entries 9..11 become
                        // skillRingImages[0..2].
                        if (loopIndex <= 3) {
                            cursorImages[loopIndex] = Image.createImage(buffer, 0, buffer.length);
                        } else {
                            skillRingImages[loopIndex - 4] = Image.createImage(buffer, 0, buffer.length);
                        }
                        offset = 0;
                    }
                    is.close();
                    Image iconSheet = Image.createImage("/icon.png");
                    for (loopIndex = 0; loopIndex < 8; loopIndex++) {
                        iconImages[loopIndex] = Image.createImage(16, 16);
                        // Shifting the sheet left by 16 * i puts column i at the origin of the
                        // 16x16 image. Icon 3 draws the sheet at x = -48.
                        iconImages[loopIndex].getGraphics().drawImage(iconSheet, -16 * loopIndex, 0, 0);
                    }
                    break;

                case 4:
                    banner = Image.createImage("/town01.png");
                    faceImages[1] = Image.createImage("/face02.png");
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
        }
        // Cleared even when loading failed, so input polling always resumes.
        flags[32] = false;
    }

    /**
     * Writes the whole game into one record: screen and position ints, counters, facing, item
     * counts, hero stats, each party slot's 11 stats and name, every fixed map layer, and then the
     * current mapData. loadGame reads in the same order, so the two must be changed together.
     */
    void saveGame() {
        menuIndex = 0;
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("data", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            try {
                graphics.setColor(0xffffff);
                drawText("保存中...", centerX - (font.stringWidth("保存中...") >> 1), centerY - lineHeight / 2, 0);

                dos.writeInt(screenState);
                dos.writeInt(mapWidth);
                dos.writeInt(mapHeight);
                dos.writeInt(stageNumber);

                dos.writeInt(playerCell);
                dos.writeInt(playerColumn);
                dos.writeInt(playerRow);
                dos.writeInt(encounterRate);
                dos.writeInt(encounterMeter);

                dos.writeInt(enemyType);
                dos.writeInt(safeSteps);
                // encounterRate is written a second time at this position, and loadGame reads it
                // again here. Removing either one shifts every later field.
                dos.writeInt(encounterRate);
                dos.writeInt(gold);
                dos.writeInt(defeatCount);
                dos.writeInt(captureCount);
                dos.writeInt(escapeCount);
                dos.writeInt(mergeCount);
                dos.writeInt(areaReached);
                dos.writeByte(facing);

                for (loopIndex = 0; loopIndex < itemNames.length; loopIndex++) {
                    dos.writeShort(itemCounts[loopIndex]);
                }
                for (loopIndex = 0; loopIndex < heroStats.length; loopIndex++) {
                    dos.writeShort(heroStats[loopIndex]);
                }
                for (sheetCount = 0; sheetCount < 5; sheetCount++) {
                    for (loopIndex = 0; loopIndex < 11; loopIndex++) {
                        dos.writeShort(partyStats[sheetCount][loopIndex]);
                    }
                    dos.writeUTF(partyNames[sheetCount]);
                }
                // On a fixed stage, mapData is put back into its layer first, so the visited and
                // opened-door bits are saved with the layers.
                if (stageNumber % 5 == 0) {
                    if (stageNumber <= 20) {
                        mapLayers[(stageNumber / 5 - 1)] = mapData;
                    } else if (stageNumber == 50) {
                        mapLayers[4] = mapData;
                    }
                }
                for (sheetCount = 0; sheetCount < mapLayers.length; sheetCount++) {
                    for (loopIndex = 0; loopIndex < mapLayers[sheetCount].length; loopIndex++) {
                        dos.writeShort(mapLayers[sheetCount][loopIndex]);
                    }
                }
                for (loopIndex = 0; loopIndex < mapWidth * mapHeight; loopIndex++) {
                    dos.writeShort(mapData[loopIndex]);
                }

            } catch (Exception e) {
                throw e;
            }

            byte[] data = baos.toByteArray();
            // The first save adds record 1, and later saves overwrite it.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }

            dos.close();
            baos.close();
            recordStore.closeRecordStore();
            // flags[35] makes update and render show the completion banner for up to 30 frames.
            flags[35] = true;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Reads the record written by saveGame back into the game state. The store is opened with
     * create set, so a missing store comes out empty and nothing is loaded.
     */
    void loadGame() {
        menuIndex = 0;
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("data", true);
            if (recordStore != null && recordStore.getNumRecords() != 0) {

                byte[] data = recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                try {
                    graphics.setColor(0xffffff);
                    drawText("载入中...", centerX - (font.stringWidth("载入中...") >> 1), centerY - lineHeight / 2, 0);

                    screenState = dis.readInt();
                    mapWidth = dis.readInt();
                    mapHeight = dis.readInt();
                    stageNumber = dis.readInt();

                    playerCell = dis.readInt();
                    playerColumn = dis.readInt();
                    playerRow = dis.readInt();
                    encounterRate = dis.readInt();
                    encounterMeter = dis.readInt();

                    enemyType = dis.readInt();
                    safeSteps = dis.readInt();
                    encounterRate = dis.readInt();
                    gold = dis.readInt();
                    defeatCount = dis.readInt();
                    captureCount = dis.readInt();
                    escapeCount = dis.readInt();
                    mergeCount = dis.readInt();
                    areaReached = dis.readInt();
                    facing = dis.readByte();

                    for (loopIndex = 0; loopIndex < itemNames.length; loopIndex++) {
                        itemCounts[loopIndex] = dis.readShort();
                    }
                    for (loopIndex = 0; loopIndex < heroStats.length; loopIndex++) {
                        heroStats[loopIndex] = dis.readShort();
                    }

                    for (sheetCount = 0; sheetCount < 5; sheetCount++) {
                        for (loopIndex = 0; loopIndex < 11; loopIndex++) {
                            partyStats[sheetCount][loopIndex] = dis.readShort();
                        }
                        partyNames[sheetCount] = dis.readUTF();
                    }
                    for (sheetCount = 0; sheetCount < mapLayers.length; sheetCount++) {
                        for (loopIndex = 0; loopIndex < mapLayers[sheetCount].length; loopIndex++) {
                            mapLayers[sheetCount][loopIndex] = dis.readShort();
                        }
                    }

                    // Generated stages read their maze from the end of the record. Fixed stages 5,
                    // 10, 15, 20 and 50 point mapData at the layer just restored and leave the
                    // trailing copy unread.
                    if (stageNumber % 5 != 0) {
                        mapData = new short[mapWidth * mapHeight];
                        for (loopIndex = 0; loopIndex < mapWidth * mapHeight; loopIndex++) {
                            mapData[loopIndex] = dis.readShort();
                        }
                    } else if (stageNumber <= 20) {
                        mapData = mapLayers[(stageNumber / 5 - 1)];
                    } else {
                        if (stageNumber != 50) {
                            mapData = new short[mapWidth * mapHeight];
                            for (loopIndex = 0; loopIndex < mapWidth * mapHeight; loopIndex++) {
                                mapData[loopIndex] = dis.readShort();
                            }
                        } else {
                            mapData = mapLayers[4];
                        }
                    }
                    // The scene window covers the whole map until the next movePlayer call
                    // recomputes it.
                    columnWindow[1] = (short) mapWidth;
                    rowWindow[1] = (short) mapHeight;

                    bais.close();
                    dis.close();

                } catch (Exception e) {
                    // A record cut short leaves the state half read: the game starts again from
                    // the title.
                    screenState = INIT_SCREEN;
                    flags[31] = false;
                }
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException rse) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Sets hasSave to 256 if a save record exists, otherwise 0. Opening without create throws when
     * the store does not exist, which also gives 0.
     */
    void checkSaveRecord() {
        hasSave = 0;
        try {
            recordStore = RecordStore.openRecordStore("data", false);
            if (recordStore != null) {
                if (recordStore.getNumRecords() != 0) {
                    hasSave = 256;
                } else {
                    hasSave = 0;
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            hasSave = 0;
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException ex) {
                } catch (RecordStoreException ex) {
                }
            }
        }
    }

    /**
     * One step of a wipe. It draws 15 black strips 8 px apart, each wipeHeight px tall. The
     * height grows 0, 2, 4, 6, 8 over five calls, then resets and clears flags[26].
     */
    void updateWipe() {
        graphics.setColor(0);
        for (loopIndex = 0; loopIndex <= 14; loopIndex++) {
            graphics.fillRect(panelX, panelY + 8 * loopIndex, panelWidth, wipeHeight);
        }
        wipeHeight += 2;
        if (wipeHeight > 8) {
            wipeHeight = 0;
            flags[26] = false;
        }
    }

    /**
     * Draws two centred lines with a two-option choice beneath them. The selected option is drawn
     * in white and the other in grey; selection 0 is the left option.
     */
    void drawYesNoDialog(String line1, String line2, int selection) {
        graphics.setColor(0);
        graphics.fillRect(panelX, centerY - lineHeight, panelWidth, lineHeight * 2);
        graphics.setColor(0xffffff);
        drawText(line1, centerX - font.stringWidth(line1) / 2, centerY - lineHeight, 0);
        drawText(line2, centerX - font.stringWidth(line2) / 2, centerY, 0);

        graphics.setColor(0);
        graphics.fillRect(centerX - charWidth * 3 + (charWidth >> 1), centerY + lineHeight * 2, charWidth, lineHeight);
        if (selection == 0) {
            graphics.setColor(0xffffff);
        } else {
            graphics.setColor(0x808080);
        }
        drawText("是", centerX - charWidth * 3 + (charWidth >> 1), centerY + lineHeight * 2, 0);

        graphics.setColor(0);
        graphics.fillRect(centerX + charWidth * 1 + (charWidth >> 1), centerY + lineHeight * 2, charWidth, lineHeight);
        if (selection == 1) {
            graphics.setColor(0xffffff);
        } else {
            graphics.setColor(0x808080);
        }
        drawText("否", centerX + charWidth * 1 + (charWidth >> 1), centerY + lineHeight * 2, 0);
    }

    /**
     * Draws two lines centred horizontally: position 0 at the top of the play area, 1 just above
     * its bottom edge, 2 around its centre. Other positions draw nothing, and the caller sets the
     * colour beforehand.
     */
    void drawTwoLineMessage(String line1, String line2, int position) {
        switch (position) {
            case 0:
                drawText(line1, centerX - (font.stringWidth(line1) >> 1), panelY + 1, 0);
                drawText(line2, centerX - (font.stringWidth(line2) >> 1), panelY + 1 + lineHeight, 0);
                break;

            case 1:
                drawText(line1, centerX - (font.stringWidth(line1) >> 1), bottomEdge - 1 - lineHeight * 2, 0);
                drawText(line2, centerX - (font.stringWidth(line2) >> 1), bottomEdge - 1 - lineHeight, 0);
                break;

            case 2:
                drawText(line1, centerX - (font.stringWidth(line1) >> 1), centerY - lineHeight, 0);
                drawText(line2, centerX - (font.stringWidth(line2) >> 1), centerY, 0);
                break;

            default:
                break;
        }
    }
    /**
     * Advances one frame of game logic. A running wipe (flags[26]) skips it. The save banner
     * (flags[35]) counts up to 30 frames or until confirm. Otherwise it dispatches on screenState
     * and, in the dungeon, on actionState.
     */
    void update(){
        if (flags[26])
        {
            return;
        }

        if (flags[35]) {
            fadeLevel++;
            if(fadeLevel >= 30 || keyPressed[17]){
                fadeLevel = 0;
                flags[35] = false;
            }
        } else {
            switch (screenState) {
                case INIT_SCREEN:
                    initGame();
                    break;
                case TITLE_SCREEN:
                    updateTitleMenu();
                    break;
                case DUNGEON_SCREEN:
                    switch (actionState) {
                        case 0:
                            // Standing on an item (0x1000) or key item (0x2000) opens the pickup
                            // dialog before any movement is processed.
                            if ((mapData[playerCell] & 0x3000) != 0) {
                                flags[30] = true;
                                actionState = 4;
                                return;
                            }
                            // flags[27] means the exit-circle prompt is open. Yes advances to the
                            // next stage, with flags[31] holding input until the new scene is
                            // drawn. No sets flags[28], which keeps the prompt shut until the
                            // player steps off.
                            if (flags[27]) {
                                if (keyPressed[4] || keyPressed[12]) {
                                    choices[4]--;
                                    if(choices[4] < 0) choices[4] = 1;
                                }
                                if (keyPressed[6] || keyPressed[14]) {
                                    choices[4]++;
                                    if(choices[4] > 1) choices[4] = 0;
                                }
                                if (keyPressed[17]) {
                                    if (choices[4] == 0) {
                                        flags[31] = true;
                                        stageNumber++;
                                        if (stageNumber > areaReached) areaReached = stageNumber;
                                        // The remainder keeps the sign of nextInt, so encounterRate
                                        // lands anywhere from 17 to 27.
                                        encounterRate = ENCOUNTER_RATE + (random.nextInt() % 6);
                                        // Stages 5, 10, 15 and 20 load fixed layer stage / 5 - 1,
                                        // and stage 50 loads layer 4. Other stages get a maze of
                                        // 6, 8, 10 or 12 cells per side.
                                        if (stageNumber % 5 == 0 && stageNumber <= 20) {
                                            mapData = mapLayers[(stageNumber / 5) - 1];
                                            mapWidth = mapWidths[(stageNumber / 5) - 1];
                                            mapHeight = heightTable[(stageNumber / 5) - 1];
                                        } else if (stageNumber == 50) {
                                            mapData = mapLayers[4];
                                            mapWidth = mapWidths[4];
                                            mapHeight = heightTable[4];
                                        } else {
                                            mapWidth = 6 + (((random.nextInt() >>> 1) % 4) << 1);
                                            mapHeight = 6 + (((random.nextInt() >>> 1) % 4) << 1);
                                        }
                                        // Every new stage starts in the top-left cell facing
                                        // south.
                                        facing = 4;
                                        playerColumn = 0;
                                        playerRow = 0;
                                        playerCell = 0;
                                        columnWindow[0] = 0;
                                        rowWindow[0] = 0;
                                        columnWindow[1] = (short) mapWidth;
                                        rowWindow[1] = (short) mapHeight;
                                        if (stageNumber % 5 != 0 || (stageNumber > 20 && stageNumber != 50)) {
                                            mapData = generateMaze(mapWidth, mapHeight);
                                        }
                                        // While flags[26] is set, update does nothing and render
                                        // only runs updateWipe.
                                        flags[26] = true;
                                    } else flags[28] = true;
                                    flags[27] = false;
                                    choices[4] = 0;
                                    fadeLevel = 0;
                                }
                                return;
                            }
                            // flags[16] means the return prompt is open. Yes swaps the wall images
                            // for the village ones and moves to the village. No sets flags[17],
                            // which blocks the prompt until the next step.
                            if (flags[16]) {
                                if (keyPressed[4] || keyPressed[12]) {
                                    choices[4]--;
                                    if(choices[4] < 0) choices[4] = 1;
                                }
                                if (keyPressed[6] || keyPressed[14]) {
                                    choices[4]++;
                                    if(choices[4] > 1) choices[4] = 0;
                                }
                                if (keyPressed[17]) {
                                    if (choices[4] == 0) {

                                        loadImages(-1);
                                        loadImages(4);

                                        actionState = 0;
                                        screenState = VILLAGE_SCREEN;
                                        flags[26] = true;
                                    } else flags[17] = true;
                                    flags[16] = false;
                                    choices[4] = 0;
                                    fadeLevel = 0;
                                }
                                return;
                            }
                            // While walking, only items with field use bit 1 can be used.
                            itemUseMask = 1;
                            movePlayer();
                            // Scripted events on fixed maps sit at fixed cell indices: 14 on stage
                            // 5, 52 on 10, 38 on 15, 63 and 68 on 20, and 11 on stage 50. Each
                            // fires only while bit 0x20 of its cell is clear, and 0x20 is set once
                            // the event is finished.
                            if (stageNumber % 5 == 0) {
                                switch ((stageNumber / 5) - 1) {
                                    case 0:
                                        if (playerCell == 14) {
                                            if ((mapData[playerCell] & 0x20) == 0) {
                                                try {
                                                    faceImages[1] = Image.createImage("/face03.png");
                                                }catch (Exception ex){

                                                }
                                                dialogIndex = 1;
                                                loadText(dialogIndex + 10);
                                                parseScript();
                                                flags[29] = true;
                                                encounterMeter = 0;
                                                actionState = 4;
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (playerCell == 52) {
                                            if ((mapData[playerCell] & 0x20) == 0) {

                                                try {
                                                    faceImages[1] = Image.createImage("/face03.png");
                                                }catch (Exception ex){

                                                }

                                                dialogIndex = 2;
                                                loadText(dialogIndex + 10);
                                                parseScript();
                                                flags[29] = true;
                                                encounterMeter = 0;
                                                actionState = 4;
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (playerCell == 38) {
                                            if ((mapData[playerCell] & 0x20) == 0) {

                                                try {
                                                    faceImages[1] = Image.createImage("/face03.png");
                                                }catch (Exception ex){

                                                }

                                                dialogIndex = 3;
                                                loadText(dialogIndex + 10);
                                                parseScript();
                                                flags[29] = true;
                                                encounterMeter = 0;
                                                actionState = 4;
                                            }
                                        }
                                        break;
                                    case 3:
                                        if (playerCell == 63) {
                                            if ((mapData[playerCell] & 0x20) == 0) {

                                                try {
                                                    faceImages[1] = Image.createImage("/face03.png");
                                                }catch (Exception ex){

                                                }

                                                dialogIndex = 4;
                                                loadText(dialogIndex + 10);
                                                parseScript();
                                                flags[29] = true;
                                                encounterMeter = 0;
                                                actionState = 4;
                                            }
                                        } else if (playerCell == 68) {
                                            if ((mapData[playerCell] & 0x20) == 0) {

                                                try {
                                                    faceImages[1] = Image.createImage("/face04.png");
                                                }catch (Exception ex){

                                                }

                                                dialogIndex = 5;
                                                loadText(dialogIndex + 10);
                                                parseScript();
                                                // This event sets flags[33] instead of flags[29], so
                                                // its dialog ends in the transition screen rather
                                                // than a boss battle.
                                                flags[33] = true;
                                                encounterMeter = 0;
                                                actionState = 4;
                                            }
                                        }
                                        break;
                                    case 9:
                                        if (playerCell == 11) {
                                            if ((mapData[playerCell] & 0x20) == 0) {
                                                try {
                                                    faceImages[1] = Image.createImage("/face03.png");
                                                }catch (Exception ex){

                                                }

                                                dialogIndex = 6;
                                                loadText(dialogIndex + 10);
                                                parseScript();
                                                flags[29] = true;
                                                encounterMeter = 0;
                                                actionState = 4;
                                            }
                                        }
                                        break;
                                }
                            }
                            if (encounterMeter >= 100) {
                                // No encounter starts on a cell with bit 0x40 or 0x80 set.
                                // encounterMeter is left at 100 or more, so the encounter fires on the
                                // next cell without those bits.
                                if ((mapData[playerCell] & 0xC0) == 0) {
                                    // Random encounter: pick an enemy for the current area and scale it to the stage
                                    statTimer = (random.nextInt() >>> 1) % 2;
                                    // Each band of stages draws from four rows: stages up to 5 use
                                    // rows 1 to 4, up to 10 rows 5 to 8, up to 15 rows 9 to 12,
                                    // and up to 20 rows 13 to 16. Later stages use any of rows 1
                                    // to 16, and row 0 is not drawn here.
                                    if (stageNumber <= 5) {
                                        enemyType = ((random.nextInt() >>> 1) % 400) / 100 + 1;
                                    } else if (stageNumber <= 10) {
                                        enemyType = ((random.nextInt() >>> 1) % 400) / 100 + 5;
                                    } else if (stageNumber <= 15) {
                                        enemyType = ((random.nextInt() >>> 1) % 400) / 100 + 9;
                                    } else if (stageNumber <= 20) {
                                        enemyType = ((random.nextInt() >>> 1) % 400) / 100 + 13;
                                    } else {
                                        enemyType = ((random.nextInt() >>> 1) % 1600) / 100 + 1;
                                    }
                                    loopIndex = 0;
                                    while (loopIndex < 11) {
                                        enemyStats[loopIndex] = enemyTable[enemyType][loopIndex];
                                        loopIndex++;
                                    }
                                    // Growth is applied stageNumber - 1 times, so stage 1 uses the
                                    // table row as is and stage 6 gets five levels.
                                    // enemyStats[10] picks the growth row, and stats 2 to 8 map
                                    // to growth columns 0 to 6.
                                    for (int level = stageNumber - 1; level > 0; level--) {
                                        enemyStats[1]++;
                                        for (int statIndex = 2; statIndex <= 8; statIndex++) {
                                            enemyStats[statIndex] += skillTable[enemyStats[10]][statIndex - 2];
                                        }
                                    }
                                    // nextInt() % 1000 keeps the sign, so values from -999 to 999
                                    // occur and only about one roll in twenty reaches 900. Those
                                    // enemies get one bonus bit chosen from 1, 2, 4 and 8.
                                    loopIndex = random.nextInt() % 1000;
                                    if (loopIndex >= 900) {
                                        switch ((random.nextInt() >>> 1) % 4) {
                                            case 1:
                                                enemyStats[9] = 1;
                                                break;
                                            case 2:
                                                enemyStats[9] = 2;
                                                break;
                                            case 3:
                                                enemyStats[9] = 4;
                                                break;
                                            default:
                                                enemyStats[9] = 8;
                                                break;
                                        }
                                    }
                                    // Takes a snapshot of heroStats into heroBattleStats before the
                                    // battle begins.
                                    loopIndex = 0;
                                    while (loopIndex < 13) {
                                        heroBattleStats[loopIndex] = heroStats[loopIndex];
                                        loopIndex++;
                                    }
                                    monsterName = enemyNames[enemyType];
                                    loadImages(2);
                                    // The sprite is centred horizontally and stands on the status
                                    // bar at the bottom of the play area.
                                    enemySpriteX = centerX - (enemyImages[enemyStats[0]].getWidth() >> 1);
                                    enemySpriteY = bottomEdge - lineHeight - 2 - enemyImages[enemyStats[0]].getHeight();
                                    // partyCount is recounted here because the summon list wraps
                                    // on it during the battle.
                                    partyCount = 0;
                                    loopIndex = 0;
                                    while (loopIndex < 5) {
                                        if (partyStats[loopIndex][1] != 0) {
                                            partyCount++;
                                        }
                                        loopIndex++;
                                    }
                                    actionState = 3;
                                    encounterMeter = 0;
                                }
                            }
                            // Stepping onto an exit circle (0x40) opens its prompt. fadeLevel 32
                            // is nonzero, so keyPressed gives the soft keys no special action
                            // until the choice resets it to 0.
                            if ((mapData[playerCell] & 0x40) != 0 && !flags[28]) {
                                fadeLevel = 32;
                                flags[27] = true;
                            }
                            if ((mapData[playerCell] & 0x80) != 0 && !flags[17]) {
                                fadeLevel = 32;
                                flags[16] = true;
                            }
                            break;
                        case 2:
                            switch (fieldMenuState) {
                                case 0:
                                    handleMenuKeys();
                                    break;
                                case 1:
                                    updateItemMenu();
                                    break;
                                case 2:
                                    updateSynthesis();
                                    break;
                                case 3:
                                    moveCreatureSelection();
                                    break;
                                case 4:
                                    resetGame();
                                    break;
                            }
                            break;
                        case 3:
                            updateBattle();
                            break;
                        case 4:
                            updateDungeonDialog();
                            break;
                    }
                    break;
                // Game over: confirm returns to the village with full HP and MP and starts elder
                // entry 6. Items 1 to 15 are emptied and one of item 1 is given back; item 0, the
                // key item 16 and the gold are kept.
                case GAME_OVER:
                    if (keyPressed[17]) {
                        resetBattle();
                        heroStats[3] = heroStats[4];
                        heroStats[2] = heroStats[12];
                        villageState = 3;
                        elderTalk = 6;
                        loadText(elderTalk);
                        parseScript();
                        flags[26] = true;
                        screenState = VILLAGE_SCREEN;
                        actionState = 0;

                        loadImages(-1);
                        loadImages(4);

                        for (int itemIndex = 1; itemIndex < (itemTable.length - 1); itemIndex++) {
                            itemCounts[itemIndex] = 0;
                        }
                        itemCounts[1] = 1;
                        choices[0] = 0;
                        subState = 0;
                        dialogIndex = 0;
                        fadeLevel = 0;
                    }
                    break;
                case DIALOG_SCREEN:
                    handleDialog();
                    break;
                case VILLAGE_SCREEN:
                    updateVillage();
                    break;
                case TRANSITION_SCREEN:
                    updateTransition();
                    break;
                case HELP_SCREEN:
                    updateScroll();
                    break;
            }
        }
    }

    /**
     * Checks the same flags in the same order as update, so a frozen or banner tick draws only
     * that overlay.
     */
    void render(){
        if (flags[26])
        {
            updateWipe();
            return;
        }
        if (flags[35])
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect((centerX - 51), (centerY - lineHeight/2) - 1, 102, (lineHeight + 2));
            graphics.setColor(255, 32, 0);
            graphics.fillRect(centerX - 50, centerY - lineHeight/2, 100, lineHeight);
            graphics.setColor(255, 255, 255);
            drawText("完成...", (centerX - (font.stringWidth("完成...") >> 1)), centerY - lineHeight/2, 0);
            return;
        }
        // Clears the whole canvas, then clips to the play area so each screen's drawing stays
        // inside it.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setClip(panelX, panelY, panelWidth, panelHeight);
        switch (screenState) {
            case TITLE_SCREEN:
                drawTitleMenu();

                break;
            case DUNGEON_SCREEN:
                drawScene(mapData, playerColumn, playerRow, facing);
                
                switch(actionState){
                    case 0:
                        if(flags[27]){
                            drawYesNoDialog("魔方阵", "要进入吗？", choices[4]);
                            return;
                        }
                        if(flags[16]){
                            drawYesNoDialog("村庄", "要回去吗？", choices[4]);
                            return;
                        }
                    break;
                // Map view: the minimap, plus the stage number in a black box at the top-left
                // corner.
                case 1:
                        drawMinimap();
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(panelX, panelY, font.stringWidth(new StringBuffer().append("地区　").append(stageNumber).toString()), lineHeight);
                        graphics.setColor(255, 255, 255);
                        drawText(new StringBuffer().append("地区 ").append(stageNumber).toString(), panelX, panelY, 0);

                        break;
                    case 2:
                        drawStatusBar();
                        switch(fieldMenuState){
                            case 1:
                                drawItemMenu(choices[0]);
                                break;
                            case 2:
                                    drawSynthesisPanel();
                                break;            
                            case 3:
                                drawDetailPanel();
                                break;
                            case 4:
                                drawBackButton();
                                break;
                        }
                        break;
                    case 3:
                        drawBattle();
                        break;
                    case 4:
                        drawDungeonDialog();
                        break;
                }
                break;
            // Four copies of the label, one pixel apart, from bright red to darker red.
            case GAME_OVER:
                loopIndex = 0;
                while (loopIndex < 4) {
                    graphics.setColor(255 - (loopIndex * 32), 0, 0);
                    drawText("游戏结束", (centerX - (font.stringWidth("游戏结束") >> 1)), (centerY + (4 + loopIndex)), 0);
                    loopIndex++;
                }
                break;
            case DIALOG_SCREEN:
                drawDialogBox();
                break;
            case VILLAGE_SCREEN:
                drawVillage();
                break;
            case TRANSITION_SCREEN:
                drawIntroText();
                break;
            case ENDING_SCREEN:
                drawEnding();
                break;
            case ABOUT_SCREEN:
                paintContact();
                break;
            case HELP_SCREEN:
                paintHelp();
                break;
        }
    }
    /**
     * Prepares a new game and shows the title. Party slot 0 gets enemyTable row 0 and its name.
     * Starting items are 1, 1, 5, 5 and 3 of items 0, 1, 2, 5 and 8, gold is 300, and heroStats
     * gets its starting values.
     */
    void initGame(){
        checkSaveRecord();
        if (hasSave == 0) {
            // Without a save, the title cursor starts on the new-game entry instead of continue.
            choices[0] = 1;
        }
        partyNames[0] = enemyNames[0];
        for (int i = 1; i <= 4; i++) {
            partyNames[i] = "";
        }
        loopIndex = 0;
        while (loopIndex < 11) {
            partyStats[0][loopIndex] = enemyTable[0][loopIndex];
            partyStats[1][loopIndex] = 0;
            partyStats[2][loopIndex] = 0;
            partyStats[3][loopIndex] = 0;
            partyStats[4][loopIndex] = 0;
            loopIndex++;
        }
        itemCounts[0] = 1;
        itemCounts[1] = 1;
        itemCounts[2] = 5;
        itemCounts[5] = 5;
        itemCounts[8] = 3;
        gold = 300;
        choices[6] = 1;
        defeatCount = 0;
        captureCount = 0;
        escapeCount = 0;
        mergeCount = 0;
        areaReached = 0;

        heroStats[0] = 32;
        heroStats[1] = 1;
        heroStats[2] = 30;
        heroStats[3] = 60;
        heroStats[4] = 60;
        heroStats[5] = 6;
        heroStats[6] = 4;
        heroStats[7] = 3;
        heroStats[8] = 4;
        heroStats[9] = 0;
        heroStats[10] = 0;
        heroStats[11] = 0;
        heroStats[12] = 30;

        loadImages(0);
        choices[4] = 0;
        screenState = TITLE_SCREEN;
    }
    /**
     * Handles one walking frame. It opens a door dialog, steps forward or turns, then recomputes
     * playerCell, marks the cell visited and updates the view window and the wall bits.
     */
    void movePlayer() {
        // A door ahead (bit facing << 8) opens the door dialog, both on confirm and on a forward
        // press.
        if (keyPressed[17] && (mapData[playerCell] & (facing << 8)) != 0) {
            dialogIndex = 0;
            loadText(10);
            parseScript();
            actionState = 4;
            return;
        }
        if (keyPressed[2] || keyPressed[13]) {
            if ((mapData[playerCell] & (facing << 8)) != 0) {
                dialogIndex = 0;
                loadText(10);
                parseScript();
                actionState = 4;
                return;
            } else if ((mapData[playerCell] & facing) == 0) {
                // Direction bits: 1 up, 2 right, 4 down, 8 left
                switch (facing) {
                    case 1:
                        playerRow--;
                        break;
                    case 2:
                        playerColumn++;
                        break;
                    case 4:
                        playerRow++;
                        break;
                    case 8:
                        playerColumn--;
                        break;
                }
                flags[28] = false;
                flags[17] = false;
                // safeSteps counts down once per step, and no encounter progress is added until
                // it reaches 0.
                if (safeSteps > 0) {
                    safeSteps--;
                }
                if (safeSteps <= 0 && encounterRate != 0) {
                    // The step adds 0 to encounterRate - 1, e.g. 0 to 21 when encounterRate is 22, and
                    // an encounter fires once the total reaches 100. The encounterRate check keeps
                    // the modulus above zero.
                    encounterMeter += ((((random.nextInt() >>> 1) % (encounterRate * 100)) / 100));
                }
                // Each step restores one MP, up to the maximum in heroStats[12].
                heroStats[2]++;
                if (heroStats[2] > heroStats[12]) {
                    heroStats[2] = heroStats[12];
                }
            }
        }
        // Turning left halves facing, with 1 wrapping to 8. Turning right doubles it, with 8
        // wrapping to 1. Turning back maps 1 to 4, 2 to 8, 4 to 1 and 8 to 2.
        if (keyPressed[4] || keyPressed[12]) {
            if (facing != 1) {
                facing >>= 1;
            } else {
                facing = 8;
            }
        }
        if (keyPressed[6] || keyPressed[14]) {
            if (facing != 8) {
                facing <<= 1;
            } else {
                facing = 1;
            }
        }
        if (keyPressed[8] || keyPressed[15]) {
            if (facing <= 2) {
                facing <<= 2;
            } else {
                facing >>= 2;
            }
        }
        // Example: column 3 and row 2 on an 8-wide map give cell 19, which is then marked visited
        // with 0x10.
        playerCell = playerColumn + (playerRow * mapWidth);
        mapData[playerCell] |= 0x10;
        columnWindow[0] = 0;
        rowWindow[0] = 0;
        columnWindow[1] = (short) mapWidth;
        rowWindow[1] = (short) mapHeight;
        // With more than six columns left between the player and the right edge, the window's
        // right end becomes mapWidth - (playerColumn + 2) and its left end six less. mapWidth 12
        // with column 2 gives 8 and 2.
        if (mapWidth - playerColumn > 6) {
            columnWindow[1] = (short) (mapWidth - (playerColumn + 2));
            columnWindow[0] = (short) (columnWindow[1] - 6);
        }
        if (mapHeight - playerRow > 6) {
            rowWindow[1] = (short) (mapHeight - (playerRow + 2));
            rowWindow[0] = (short) (rowWindow[1] - 6);
        }
        setWallBits(facing);
    }
    /**
     * For each facing, wallBits[0] is the bit of the wall to the left, [1] the wall ahead and [2]
     * the wall to the right. Facing east (2): left is north (1), ahead is east (2) and right is
     * south (4).
     */
    void setWallBits(byte dir) {
        switch (dir) {
            case 1:
                wallBits[0] = 8;
                wallBits[1] = 1;
                wallBits[2] = 2;
                break;
            case 2:
                wallBits[0] = 1;
                wallBits[1] = 2;
                wallBits[2] = 4;
                break;
            case 4:
                wallBits[0] = 2;
                wallBits[1] = 4;
                wallBits[2] = 8;
                break;
            case 8:
                wallBits[0] = 4;
                wallBits[1] = 8;
                wallBits[2] = 1;
                break;
        }
    }
    // Builds a random maze; wall bits per cell: 1 top, 2 right, 4 bottom, 8 left
    short[] generateMaze(int width, int height) {
        short[] cells = new short[width * height];
        // First pass: closes the outer border. Cells with both coordinates odd and no border wall
        // get a random value from 7 to 13 ORed into their wall bits.
        rowIndex = 0;
        while (rowIndex < height) {
            loopIndex = 0;
            while (loopIndex < width) {
                // An index below width is the top row. One less than the next row's start is the
                // right column. width * (height - 1) or more is the bottom row. The row's start is
                // the left column.
                if ((loopIndex + (rowIndex * width)) < width) {
                    cells[loopIndex + (rowIndex * width)] |= 0x01;
                }
                if ((loopIndex + (rowIndex * width)) == (((rowIndex + 1) * width) - 1)) {
                    cells[loopIndex + (rowIndex * width)] |= 0x02;
                }
                if ((loopIndex + (rowIndex * width)) >= (width * (height - 1))) {
                    cells[loopIndex + (rowIndex * width)] |= 0x04;
                }
                if ((loopIndex + (rowIndex * width)) == (rowIndex * width)) {
                    cells[loopIndex + (rowIndex * width)] |= 0x08;
                }
                if (loopIndex % 2 != 0 && rowIndex % 2 != 0 && (cells[loopIndex + (rowIndex * width)] & 0x0F) == 0) {
                    cells[loopIndex + (rowIndex * width)] |= (7 + (((((random.nextInt() >>> 1) % 7000) / 1000))));
                }
                loopIndex++;
            }
            rowIndex++;
        }
        // Second pass: cells with both coordinates even, except the first two cells of row 0, may
        // gain one wall. The roll gives 0, 1 or 2, and a top wall is added only in rows 0 and 1.
        // Every wall is then copied to the neighbour that shares it, so both sides agree.
        rowIndex = 0;
        while (rowIndex < height) {
            loopIndex = 0;
            while (loopIndex < width) {
                if ((rowIndex >= 1 || loopIndex > 1) && loopIndex % 2 == 0 && rowIndex % 2 == 0) {
                    switch (((random.nextInt() >>> 1) % 3000) / 1000) {
                        case 0:
                            if (rowIndex <= 1) {
                                cells[loopIndex + (rowIndex * width)] |= 0x01;
                            }
                            break;
                        case 1:
                            cells[loopIndex + (rowIndex * width)] |= 0x02;
                            break;
                        case 2:
                            cells[loopIndex + (rowIndex * width)] |= 0x04;
                            break;
                        case 3:
                            cells[loopIndex + (rowIndex * width)] |= 0x08;
                            break;
                    }
                }
                if ((cells[loopIndex + (rowIndex * width)] & 0x0F) != 0) {
                    if (rowIndex >= 1 && (cells[loopIndex + (rowIndex * width)] & 0x01) != 0) {
                        cells[loopIndex + ((rowIndex - 1) * width)] |= 0x04;
                    }
                    if (rowIndex < height - 1 && (cells[loopIndex + (rowIndex * width)] & 0x04) != 0) {
                        cells[loopIndex + ((rowIndex + 1) * width)] |= 0x01;
                    }
                    if (loopIndex >= 1 && (cells[loopIndex + (rowIndex * width)] & 0x08) != 0) {
                        cells[(loopIndex - 1) + (rowIndex * width)] |= 0x02;
                    }
                    if (loopIndex < width - 1 && (cells[loopIndex + (rowIndex * width)] & 0x02) != 0) {
                        cells[(loopIndex + 1) + (rowIndex * width)] |= 0x08;
                    }
                }
                loopIndex++;
            }
            rowIndex++;
        }
        // The exit circle (0x40) goes on a random cell other than cell 0, where the player starts.
        int startIndex = ((random.nextInt() >>> 1) % (cells.length - 1)) + 1;
        int extraCount = ((random.nextInt() >>> 1) % 3) + 1;
        while ((cells[startIndex] & 0x3FC0) != 0) {
        }
        cells[startIndex] |= 0x40;

        // Two to four item cells (0x1000) are tried. A try is dropped if its cell already has any
        // of the bits from 0x40 to 0x2000.
        loopIndex = 0;
        while (loopIndex <= extraCount) {
            int extraIndex = ((random.nextInt() >>> 1) % (cells.length - 1)) + 1;
            if ((cells[extraIndex] & 0x3FC0) == 0) {
                cells[extraIndex] |= 0x1000;
            }
            loopIndex++;
        }
        return cells;
    }

   // direction values: 1 north, 2 east, 4 south, 8 west
   void drawScene(short[] cells, int column, int row, byte dir) {
      // Draws the first-person view up to two cells ahead, from the cell at column and row
      // facing dir, while mapWidth is the row stride. x[] and y[] hold the cells beside depth 1
      // and depth 2.
      int[] x = new int[2];
      // x[] holds the left side cell and y[] the right side cell at depths 1 and 2, as mapData
      // indices, with -1 for none.
      int[] y = new int[2];
      int k1 = column;
      int k2 = column;
      int k3 = row;
      int k4 = row;

      for(int j1 = 0; j1 <= 1; ++j1) {
         x[j1] = -1;
         y[j1] = -1;
      }

      int counter = 0;
      int counter2 = 0;

      // Three passes. Case 1 has no break, so it falls into case 0. Pass 0 steps forward one cell
      // if no wall is ahead. Pass 1 records the side cells of that cell and steps again. Pass 2
      // records the side cells of the farthest cell. counter ends as the number of cells stepped,
      // from 0 to 2.
      for(int i = 0; i <= 2; ++i) {
         switch(i) {
         case 1:
            switch(facing) {
            case 1:
               k1 = column - 1;
               k2 = column + 1;
               x[0] = row * mapWidth + k1;
               y[0] = row * mapWidth + k2;
               // A side index that falls outside the current row or the map is set to -1, so no
               // side wall is drawn there.
               if (x[0] < mapWidth * row) {
                  x[0] = -1;
               }

               if (y[0] >= mapWidth * (row + 1)) {
                  y[0] = -1;
               }
               break;
            case 2:
               k4 = row - 1;
               k3 = row + 1;
               x[0] = k4 * mapWidth + column;
               y[0] = k3 * mapWidth + column;
               if (y[0] >= mapHeight * mapWidth) {
                  y[0] = -1;
               }
               break;
            case 4:
               k1 = column + 1;
               k2 = column - 1;
               x[0] = row * mapWidth + k1;
               y[0] = row * mapWidth + k2;
               if (y[0] < mapWidth * row) {
                  y[0] = -1;
               }

               if (x[0] >= mapWidth * (row + 1)) {
                  x[0] = -1;
               }
               break;
            case 8:
               k3 = row + 1;
               k4 = row - 1;
               x[0] = k3 * mapWidth + column;
               y[0] = k4 * mapWidth + column;
               if (x[0] >= mapHeight * mapWidth) {
                  x[0] = -1;
               }
            }

            ++counter2;
         case 0:
            // step forward only while no wall blocks the way
            if ((cells[row * mapWidth + column] & wallBits[1]) == 0) {
               switch(dir) {
               case 1:
                  --row;
                  break;
               case 2:
                  ++column;
                  break;
               case 4:
                  ++row;
                  break;
               case 8:
                  --column;
               }

               ++counter;
            }
            break;
         case 2:
            switch(facing) {
            case 1:
               // The k1..k4 offsets from depth 1 are reused here. That holds when the step
               // direction matches facing, because the second step then changes only the
               // coordinate these offsets leave alone.
               x[1] = row * mapWidth + k1;
               y[1] = row * mapWidth + k2;
               if (x[1] < mapWidth * row) {
                  x[1] = -1;
               }

               if (y[1] >= mapWidth * (row + 1)) {
                  y[1] = -1;
               }
               break;
            case 2:
               x[1] = k4 * mapWidth + column;
               y[1] = k3 * mapWidth + column;
               if (y[1] >= mapHeight * mapWidth) {
                  y[1] = -1;
               }
               break;
            case 4:
               x[1] = row * mapWidth + k1;
               y[1] = row * mapWidth + k2;
               if (y[1] < mapWidth * row) {
                  y[1] = -1;
               }

               if (x[1] >= mapWidth * (row + 1)) {
                  x[1] = -1;
               }

               if (x[1] == x[0]) {
                  x[1] = -1;
               }
               break;
            case 8:
               x[1] = k3 * mapWidth + column;
               y[1] = k4 * mapWidth + column;
               if (x[1] >= mapHeight * mapWidth) {
                  x[1] = -1;
               }
               break;
            default:
               break;
            }

            ++counter2;
            break;
         }
      }

      // The background goes down first, and every wall piece is painted over it.
      graphics.drawImage(wallImages[0], panelX, panelY, 0);
      byte[] n = new byte[]{0, 3, 6};

      // draw from the farthest visible cell back to the nearest one
      for(; counter >= 0; --counter) {
         // The farthest cell is drawn first so nearer walls paint over farther ones. Each pass
         // steps back one cell with the reverse of dir and ends on the start cell.
         int i = row * mapWidth + column;
         // Side cells two and one ahead are checked for a wall on their own front side, which
         // shows as a wall piece beside the corridor.
         if (counter == 2) {
            if (x[1] >= 0 && (cells[x[1]] & wallBits[1]) != 0) {
               graphics.drawImage(wallImages[3], panelX - 10, panelY + 45, 0);
               graphics.drawImage(wallImages[3], panelX + 12, panelY + 45, 0);
            }

            if (y[1] >= 0 && (cells[y[1]] & wallBits[1]) != 0) {
               graphics.drawImage(wallImages[3], panelX + 77, panelY + 45, 0);
               graphics.drawImage(wallImages[3], panelX + 99, panelY + 45, 0);
            }
         }

         if (counter == 1) {
            if (x[0] >= 0 && (cells[x[0]] & wallBits[1]) != 0) {
               graphics.drawImage(wallImages[2], panelX - 22, panelY + 30, 0);
            }

            if (y[0] >= 0 && (cells[y[0]] & wallBits[1]) != 0) {
               graphics.drawImage(wallImages[2], panelX + 82, panelY + 30, 0);
            }
         }

         // A wall ahead of this cell draws the front wall for its depth. Otherwise, a door ahead,
         // the same bit shifted left by 8, draws the door piece for that depth.
         if ((cells[i] & wallBits[1]) != 0) {
            switch(counter) {
            case 0:
               graphics.drawImage(wallImages[1], panelX + 12, panelY + 12, 0);
               graphics.drawImage(wallImages[1], panelX - 52, panelY + 12, 0);
               graphics.drawImage(wallImages[1], panelX + 100, panelY + 12, 0);
               break;
            case 1:
               graphics.drawImage(wallImages[2], panelX - 22, panelY + 30, 0);
               graphics.drawImage(wallImages[2], panelX + 30, panelY + 30, 0);
               graphics.drawImage(wallImages[2], panelX + 82, panelY + 30, 0);
               break;
            case 2:
               graphics.drawImage(wallImages[3], panelX + 1, panelY + 45, 0);
               graphics.drawImage(wallImages[3], panelX + 23, panelY + 45, 0);
               graphics.drawImage(wallImages[3], panelX + 45, panelY + 45, 0);
               graphics.drawImage(wallImages[3], panelX + 67, panelY + 45, 0);
               graphics.drawImage(wallImages[3], panelX + 89, panelY + 45, 0);
            }
         } else if ((cells[i] & wallBits[1] << 8) != 0) {
            switch(counter) {
            case 0:
               graphics.drawImage(wallImages[10], panelX + 12, panelY + 12, 0);
               break;
            case 1:
               graphics.drawImage(wallImages[11], panelX + 30, panelY + 30, 0);
               break;
            case 2:
               graphics.drawImage(wallImages[12], panelX + 45, panelY + 45, 0);
            }
         }

         // The left and right walls of this cell, tested with wallBits[0] and wallBits[2], draw
         // the side piece for its depth, plus the front piece beside it at depths 1 and 2.
         if ((cells[i] & wallBits[0]) != 0) {
            switch(counter) {
            case 0:
               graphics.drawImage(wallImages[4], panelX, panelY, 0);
               break;
            case 1:
               graphics.drawImage(wallImages[5], panelX + 12, panelY + 12, 0);
               graphics.drawImage(wallImages[1], panelX - 76, panelY + 12, 0);
               break;
            case 2:
               graphics.drawImage(wallImages[6], panelX + 30, panelY + 30, 0);
               graphics.drawImage(wallImages[2], panelX - 22, panelY + 30, 0);
            }
         }

         if ((cells[i] & wallBits[2]) != 0) {
            switch(counter) {
            case 0:
               graphics.drawImage(wallImages[7], panelX + 100, panelY, 0);
               break;
            case 1:
               graphics.drawImage(wallImages[8], panelX + 82, panelY + 12, 0);
               graphics.drawImage(wallImages[1], panelX + 100, panelY + 12, 0);
               break;
            case 2:
               graphics.drawImage(wallImages[9], panelX + 67, panelY + 30, 0);
               graphics.drawImage(wallImages[2], panelX + 82, panelY + 30, 0);
            }
         }

         // 192 is 0x40 | 0x80, so an exit circle or return point draws a centred floor marker
         // sized for its depth.
         if ((cells[i] & 192) != 0) {
            switch(counter) {
            case 0:
               graphics.drawImage(wallImages[13], centerX - (wallImages[13].getWidth() >> 1), bottomEdge - wallImages[13].getHeight(), 0);
               break;
            case 1:
               graphics.drawImage(wallImages[14], centerX - (wallImages[14].getWidth() >> 1), bottomEdge - wallImages[14].getHeight() - 18, 0);
               break;
            case 2:
               graphics.drawImage(wallImages[15], centerX - (wallImages[15].getWidth() >> 1), panelY + 70, 0);
            }
         }

         // Steps one cell back toward the viewer, the reverse of the forward step, so the loop
         // ends on the player's own cell.
         switch(dir) {
         case 1:
            ++row;
            break;
         case 2:
            --column;
            break;
         case 4:
            --row;
            break;
         case 8:
            ++column;
         }
      }

      // Compass letter for the facing, drawn in white over a one-pixel black shadow.
      switch(facing) {
      case 1:
         graphics.setColor(0, 0, 0);
         drawText("北", panelX + 1, panelY + 1, 0);
         graphics.setColor(255, 255, 255);
         drawText("北", panelX, panelY, 0);
         break;
      case 2:
         graphics.setColor(0, 0, 0);
         drawText("东", panelX + 1, panelY + 1, 0);
         graphics.setColor(255, 255, 255);
         drawText("东", panelX, panelY, 0);
         break;
      case 4:
         graphics.setColor(0, 0, 0);
         drawText("南", panelX + 1, panelY + 1, 0);
         graphics.setColor(255, 255, 255);
         drawText("南", panelX, panelY, 0);
         break;
      case 8:
         graphics.setColor(0, 0, 0);
         drawText("西", panelX + 1, panelY + 1, 0);
         graphics.setColor(255, 255, 255);
         drawText("西", panelX, panelY, 0);
      }

      // flags[31] is set when a stage or save is entered. The first scene drawn clears it, which
      // lets run poll input again.
      if (flags[31]) {
         flags[31] = false;
      }

   }

   /**
    * Draws an 8 x 8 cell window, 8 px per cell, into a 64 px square centred on centerX, centerY,
    * with the cursor at column and row 4 of the window. Example: playerColumn = 10 gives startCol = 6,
    * so column 10 lands 32 px right of the square's left edge.
    */
   void drawMinimap() {
      try {
         int col = 0;
         int row = 0;
         int x = 0;
         int y = 0;
         int startCol = playerColumn + 4 - 8;
         int startRow = playerRow + 4 - 8;
         // Dark red background for the 64-pixel square.
         graphics.setColor(64, 0, 0);
         graphics.fillRect(centerX - 32, centerY - 32, 64, 64);

         // x counts rows drawn and y counts columns drawn in the current row. The playerRow + 4 cap
         // keeps the window inside the square near the top edge. With playerRow = 1, rows 0..4 are
         // drawn at offsets 24..56 px instead of running on to 80.
         for(loopIndex = playerRow - 4; loopIndex < playerRow + 8; ++loopIndex) {
            if (loopIndex >= 0 && loopIndex < mapHeight && x < 8 && x < playerRow + 4) {
               for(rowIndex = playerColumn - 4; rowIndex < playerColumn + 8; ++rowIndex) {
                  if (rowIndex >= 0 && rowIndex < mapWidth && y < 8 && y < playerColumn + 4) {
                     // Visited cells (0x10) are filled and get their walls drawn as lines. Exit
                     // cells are filled yellow. Unvisited cells are plain grey squares.
                     if ((mapData[loopIndex * mapWidth + rowIndex] & 16) == 16) {
                        graphics.setColor(140, 48, 0);
                        graphics.fillRect(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8, 8, 8);
                        if ((mapData[loopIndex * mapWidth + rowIndex] & 64) != 0) {
                           graphics.setColor(255, 224, 0);
                           graphics.fillRect(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8, 8, 8);
                        }

                        graphics.setColor(255, 170, 33);
                        if ((mapData[loopIndex * mapWidth + rowIndex] & 1) != 0) {
                           graphics.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8, centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8);
                        }

                        if ((mapData[loopIndex * mapWidth + rowIndex] & 2) != 0) {
                           graphics.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8, centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7);
                        }

                        if ((mapData[loopIndex * mapWidth + rowIndex] & 4) != 0) {
                           graphics.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7, centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7);
                        }

                        if ((mapData[loopIndex * mapWidth + rowIndex] & 8) != 0) {
                           graphics.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8, centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7);
                        }

                        graphics.setColor(0, 255, 33);
                        // Door bits from 0x100 to 0x800 draw a green line on the matching side.
                        // Only a cell with a single door bit matches one of the cases.
                        if ((mapData[loopIndex * mapWidth + rowIndex] & 0xf00) != 0) {
                           switch(mapData[loopIndex * mapWidth + rowIndex] & 0xf00) {
                           case 256:
                              graphics.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8, centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8);
                              break;
                           case 512:
                              graphics.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8, centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7);
                              break;
                           case 1024:
                              graphics.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7, centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7);
                              break;
                           case 2048:
                              graphics.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8, centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7);
                           }
                        }
                     } else {
                        graphics.setColor(140, 138, 115);
                        graphics.fillRect(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8, 8, 8);
                     }

                     // player marker, picked by facing direction
                     if ((loopIndex == playerRow) & (rowIndex == playerColumn)) {
                        // Cursor image 0 to 3 for facing 1, 2, 4 and 8.
                        int temp = 0;
                        switch(facing) {
                        case 2:
                           ++temp;
                           break;
                        case 4:
                           temp += 2;
                           break;
                        case 8:
                           temp += 3;
                           break;
                        default:
                           break;
                        }

                        graphics.drawImage(cursorImages[temp], centerX - 32 + -startCol * 8 + rowIndex * 8 + 1, centerY - 32 + -startRow * 8 + loopIndex * 8 + 1, 0);
                     }

                     ++y;
                  }
               }

               ++x;
               y = 0;
            }
         }

      } catch (Exception e) {
      }
   }

   /**
    * Runs the item list used on the field and in battle. subState 0 chooses an item, 1 asks for
    * confirmation, and 2 shows the healing result and applies it.
    */
   void updateItemMenu() {
      int count = 0;
      switch(subState) {
      case 0:
         // flags[19] shows the cannot-use notice for up to 20 frames or until confirm, and ignores
         // other input meanwhile.
         if (flags[19]) {
            ++fadeLevel;
            if (fadeLevel > 20 || keyPressed[17]) {
               fadeLevel = 0;
               flags[19] = false;
            }

            return;
         }

         if (keyPressed[2] || keyPressed[13]) {
            --choices[0];
            if (0 > choices[0]) {
               choices[0] = 0;
            }
         }

         if (keyPressed[8] || keyPressed[15]) {
            ++choices[0];
            // itemSlots is recounted by drawItemMenu, so this clamp uses the count from the last
            // draw. With itemSlots 0 the selection becomes -1.
            if (itemSlots - 1 <= choices[0]) {
               choices[0] = itemSlots - 1;
            }
         }

         // Finds the item under the cursor: itemIndex ends at the (choices[0] + 1)-th held item.
         // With items 0, 1 and 5 held and choices[0] = 1, it stops at item 1.
         loopIndex = 0;

         while(loopIndex < itemNames.length) {
            if (itemCounts[loopIndex] != 0) {
               itemIndex = loopIndex;
               ++count;
               if (count > choices[0]) {
                  break;
               }
            }

            ++loopIndex;
         }

         if (keyPressed[17]) {
            // An item is usable only if column 0 of its itemTable row shares a bit with itemUseMask.
            if ((itemTable[itemIndex][0] & itemUseMask) == 0) {
               flags[19] = true;
               return;
            }

            ++subState;
         }
         break;
      case 1:
         if (keyPressed[4] || keyPressed[12]) {
            --choices[4];
            if (choices[4] < 0) {
               choices[4] = 1;
            }
         }

         if (keyPressed[6] || keyPressed[14]) {
            ++choices[4];
            if (choices[4] > 1) {
               choices[4] = 0;
            }
         }

         if (keyPressed[17]) {
            if (choices[4] == 0) {
               subState = 0;
               choices[4] = 0;
               choices[0] = 0;
               // Effect bits from column 6 are tested in order. 4096 uses up the item and returns
               // to the village at once.
               if ((itemTable[itemIndex][6] & 4096) != 0) {
                  --itemCounts[itemIndex];
                  itemIndex = 0;
                  fieldMenuState = 0;
                  loadImages(-1);
                  loadImages(4);
                  actionState = 0;
                  screenState = VILLAGE_SCREEN;
                  flags[26] = true;
                  return;
               }

               // 8192 grants the column 1 amount (30 for item 10) of encounter-free steps and
               // plays a wipe.
               if ((itemTable[itemIndex][6] & 8192) != 0) {
                  --itemCounts[itemIndex];
                  safeSteps = itemTable[itemIndex][1];
                  fieldMenuState = 0;
                  flags[26] = true;
                  itemIndex = 0;
               }

               // 2048 marks a capture vessel: rollEscape uses one up and decides the capture, and
               // battleState 8 shows the result.
               if ((itemTable[itemIndex][6] & 2048) != 0) {
                  flags[18] = rollEscape();
                  battleState = 8;
               }

               // Bits 1 and 2 heal. subState 2 shows the amount and uses up the item when the
               // message ends.
               if ((itemTable[itemIndex][6] & 3) != 0) {
                  subState = 2;
               }
               break;
            }

            --subState;
         }
         break;
      case 2:
         ++fadeLevel;
         if (fadeLevel > 20 || keyPressed[17]) {
            --itemCounts[itemIndex];
            fadeLevel = 0;
            subState = 0;
            choices[4] = 0;
            choices[0] = 0;
            fieldMenuState = 0;
            // In actionState 3 only bit 1 applies, to heroBattleStats instead of heroStats, and bit 2
            // is ignored. Example: heroStats[3] at 55 plus an amount of 20 gives 75, which is
            // then capped to heroStats[4] = 60.
            if (actionState != 3) {
               if ((itemTable[itemIndex][6] & 1) != 0) {
                  heroStats[3] += itemTable[itemIndex][1];
                  if (heroStats[3] > heroStats[4]) {
                     heroStats[3] = heroStats[4];
                  }
               }

               if ((itemTable[itemIndex][6] & 2) != 0) {
                  heroStats[2] += itemTable[itemIndex][1];
                  if (heroStats[2] > heroStats[12]) {
                     heroStats[2] = heroStats[12];
                  }
               }
            } else {
               if ((itemTable[itemIndex][6] & 1) != 0) {
                  heroBattleStats[3] += itemTable[itemIndex][1];
                  if (heroBattleStats[3] > heroBattleStats[4]) {
                     heroBattleStats[3] = heroBattleStats[4];
                  }
               }

               flags[12] = true;
               battleState = 1;
            }

            itemIndex = 0;
         }
      }

   }

   /**
    * Draws the held-item list three rows at a time, with the description of itemIndex above it.
    * itemNameCount is the cursor position among held items. From position 3 on, the list shows the
    * two held items before the cursor item and the cursor item itself, with the pointer on the
    * last row.
    */
   void drawItemMenu(int itemNameCount) {
      switch(subState) {
      case 0:
         if (flags[19]) {
            graphics.setColor(255, 160, 0);
            graphics.fillRect(panelX, centerY - lineHeight - 1, 112, lineHeight * 2 + 2);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(panelX + 1, centerY - lineHeight, 110, lineHeight * 2);
            graphics.setColor(0, 0, 0);
            drawTwoLineMessage(itemNames[itemIndex], "现在不能使用", 2);
            return;
         }
         graphics.setColor(255, 160, 0);
         graphics.fillRect(panelX, panelY, 112, lineHeight * 2 + 2);
         graphics.fillRect(panelX + 15, panelY + lineHeight * 3 + 3, 82, 47);
         graphics.fillRect(panelX, panelY + lineHeight * 2 + 1, font.stringWidth("数量  " + itemCounts[itemIndex]) + 2, lineHeight + 2);
         graphics.setColor(255, 255, 255);
         graphics.fillRect(panelX + 1, panelY + 1, 110, lineHeight * 2);
         graphics.fillRect(panelX + 16, panelY + lineHeight * 3 + 4, 80, 45);
         graphics.fillRect(panelX + 1, panelY + lineHeight * 2 + 2, font.stringWidth("数量  " + itemCounts[itemIndex]), lineHeight);
         graphics.setColor(0, 0, 0);
         drawText("数量 " + itemCounts[itemIndex], panelX + 1, panelY + lineHeight * 2 + 2, 0);
         drawTwoLineMessage(itemDescriptions[itemIndex][0], itemDescriptions[itemIndex][1], 0);
         int counter = 0;
         int counter2 = 0;
         // This is recounted on every draw, and updateItemMenu relies on it for its selection clamp.
         itemSlots = 0;

         for(loopIndex = 0; loopIndex < itemNames.length; ++loopIndex) {
            if (itemCounts[loopIndex] > 0) {
               if (counter < 3) {
                  if (itemNameCount < 3) {
                     drawText(itemNames[loopIndex], panelX + 22, panelY + (lineHeight * 3 + 4 + 15 * counter), 0);
                     ++counter;
                  } else if (loopIndex - counter2 >= itemNameCount - 2) {
                     drawText(itemNames[loopIndex], panelX + 22, panelY + (lineHeight * 3 + 4 + 15 * counter), 0);
                     ++counter;
                  }
               }

               ++itemSlots;
            } else {
               ++counter2;
            }
         }

         if (itemSlots >= 4 && itemNameCount >= 3) {
            graphics.drawImage(cursorImages[1], panelX + 17, panelY + lineHeight * 3 + 37, 0);
         } else {
            graphics.drawImage(cursorImages[1], panelX + 17, panelY + lineHeight * 3 + 7 + 15 * itemNameCount, 0);
         }
         break;
      case 1:
         drawYesNoDialog(itemNames[itemIndex], "现在使用？", choices[4]);
         break;
      case 2:
         graphics.setColor(255, 160, 0);
         graphics.fillRect(panelX, centerY - lineHeight - 1, 112, lineHeight * 2 + 2);
         graphics.setColor(255, 255, 255);
         graphics.fillRect(panelX + 1, centerY - lineHeight, 110, lineHeight * 2);
         graphics.setColor(0, 0, 0);
         // The healing message takes its amount from column 1 and names HP or MP from the effect
         // bit.
         if ((itemTable[itemIndex][6] & 1) != 0) {
            drawTwoLineMessage(playerName + "生命值", itemTable[itemIndex][1] + "回复！", 2);
         }

         if ((itemTable[itemIndex][6] & 2) != 0) {
            drawTwoLineMessage(playerName + "魔法值", itemTable[itemIndex][1] + "回复！", 2);
         }
      }

   }

    /**
     * The four main menu entries wrap from 0 to 3. Confirm sets fieldMenuState to the entry plus one.
     */
    void handleMenuKeys() {
        if (keyPressed[4] || keyPressed[12]) {
            choices[1]--;
            if (choices[1] < 0) {
                choices[1] = 3;
            }
        }
        if (keyPressed[6] || keyPressed[14]) {
            choices[1]++;
            if (choices[1] > 3) {
                choices[1] = 0;
            }
        }
        if (keyPressed[17]) {
            switch (choices[1]) {
                case 0:
                    choices[0] = 0;
                    itemIndex = 0;
                    fieldMenuState = 1;
                    break;
                case 1:
                    fieldMenuState = 2;
                    break;
                case 2:
                    bonusIndex = 0;
                    // bonusIndex becomes the index of the highest set bit of stats[9], or -1 when it
                    // is 0. Values 1, 2, 4 and 8 give 0 to 3, matching bonusLabels. The same loop
                    // recurs below.
                    for (int i = heroStats[9]; i > 0; i /= 2) {
                        bonusIndex++;
                    }
                    bonusIndex--;
                    flags[23] = true;
                    fieldMenuState = 3;
                    break;
                case 3:
                    fieldMenuState = 4;
                    break;
                default:
                    break;
            }
        }
    }

    // 绘制状态栏界面
    void drawStatusBar() {
        // 绘制顶部状态边框和背景
        graphics.setColor(255, 160, 0);
        // Draws a top bar for HP and MP, a bottom bar for the menu label, and a small gold box,
        // which shows ???? above 9999.
        graphics.fillRect(panelX, panelY, 112, lineHeight + 2);
        graphics.fillRect(panelX, bottomEdge - lineHeight * 2 - 2, 112, lineHeight * 2 + 2);
        if (gold > 9999) {
            graphics.fillRect(rightEdge - font.stringWidth("????钱") - 2, panelY + lineHeight + 1, font.stringWidth("????钱") + 2, lineHeight + 2);
        } else {
            graphics.fillRect(rightEdge - font.stringWidth(gold + "钱") - 2, panelY + lineHeight + 1, font.stringWidth(gold + "钱") + 2, lineHeight + 2);
        }

        // 填充白色背景
        graphics.setColor(255, 255, 255);
        graphics.fillRect(panelX + 1, panelY + 1, 110, lineHeight);
        graphics.fillRect(panelX + 1, bottomEdge - lineHeight * 2 - 1, 110, lineHeight * 2);
        if (gold > 9999) {
            graphics.fillRect(rightEdge - font.stringWidth("????钱") - 1, panelY + lineHeight + 2, font.stringWidth("????钱"), lineHeight);
        } else {
            graphics.fillRect(rightEdge - font.stringWidth(gold + "钱") - 1, panelY + lineHeight + 2, font.stringWidth(gold + "钱"), lineHeight);
        }

        // 绘制状态栏图标
        graphics.drawImage(faceImages[0], panelX, bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
        // Four menu icons 16 pixels apart, with the pointer above the selected one.
        for (loopIndex = 0; loopIndex < 4; loopIndex++) {
            if (choices[1] == loopIndex) {
                graphics.drawImage(cursorImages[2], panelX + 54 + 16 * loopIndex, bottomEdge - lineHeight * 2 - 23, 0);
            }
            graphics.drawImage(iconImages[loopIndex], panelX + 48 + 16 * loopIndex, bottomEdge - lineHeight * 2 - 18, 0);
        }

        // 绘制文字信息
        graphics.setColor(0, 0, 0);
        drawText("命", panelX + 2, panelY + 1, 0);
        drawText(heroStats[3] + "/" + heroStats[4], panelX + 18, panelY + 1, 0);
        drawText("魔", panelX + 71, panelY + 1, 0);
        drawText(heroStats[2] + "", panelX + 87, panelY + 1, 0);
        if (gold > 9999) {
            drawText("????钱", rightEdge - font.stringWidth("????钱") - 1, panelY + lineHeight + 2, 0);
        } else {
            drawText(gold + "钱", rightEdge - font.stringWidth(gold + "钱") - 1, panelY + lineHeight + 2, 0);
        }

        // 根据选择显示对应文字
        switch (choices[1]) {
            case 0:
                drawText("物品", panelX + 1, bottomEdge - lineHeight * 2 - 1, 0);
                break;
            case 1:
                drawText("合成", panelX + 1, bottomEdge - lineHeight * 2 - 1, 0);
                break;
            case 2:
                drawText("状态", panelX + 1, bottomEdge - lineHeight * 2 - 1, 0);
                break;
            case 3:
                drawText("系统", panelX + 1, bottomEdge - lineHeight * 2 - 1, 0);
                break;
            default:
                break;
        }
    }

    // 选择生物操作
    void moveCreatureSelection() {
        // Only the party panel (flags[23] clear) takes left and right. The cursor wraps within the
        // first partyCount slots.
        if (subState == 0 && !flags[23]) {
            bonusIndex = 0;
            for (int i = partyStats[choices[3]][9]; i > 0; i /= 2) {
                bonusIndex++;
            }
            bonusIndex--;
            if (keyPressed[4] || keyPressed[12]) {
                choices[3]--;
                if (choices[3] < 0) {
                    choices[3] = partyCount - 1;
                }
            }
            if (keyPressed[6] || keyPressed[14]) {
                choices[3]++;
                if (choices[3] >= partyCount) {
                    choices[3] = 0;
                }
            }
        }
    }

    // 绘制详情面板
    void drawDetailPanel() {
        // 绘制边框和背景
        graphics.setColor(255, 160, 0);
        // A framed 98-pixel panel inside the play area.
        graphics.fillRect(panelX + 7, panelY + 7, 98, 98);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(panelX + 8, panelY + 8, 96, 96);

        // 绘制导航箭头和内容
        if (!flags[23]) {
            // Party panel: arrows on both sides, then the name, level, family, max HP, MP and
            // stats 5 to 8 of slot choices[3].
            graphics.drawImage(cursorImages[1], panelX + 102, panelY + 53, 0);
            graphics.drawImage(cursorImages[3], panelX + 4, panelY + 53, 0);
            graphics.setColor(0, 0, 0);
            drawText(partyNames[choices[3]], panelX + 10, panelY + 12, 0);
            // While flags[22] is set after a merge, each value above the baseStats snapshot is
            // drawn in blue.
            if (flags[22]) {
                if (partyStats[choices[3]][1] > baseStats[1]) {
                    graphics.setColor(0, 0, 255);
                } else {
                    graphics.setColor(0, 0, 0);
                }
            }
            drawText("等级", panelX + 58, panelY + 12, 0);
            drawText(partyStats[choices[3]][1] + "", panelX + 81, panelY + 12, 0);
            drawText("类型 " + familyNames[partyStats[choices[3]][0]], panelX + 10, panelY + 27, 0);
            if (flags[22]) {
                if (partyStats[choices[3]][4] > baseStats[4]) {
                    graphics.setColor(0, 0, 255);
                } else {
                    graphics.setColor(0, 0, 0);
                }
            }
            drawText("命", panelX + 10, panelY + 42, 0);
            // Max HP above 999 is shown as ??? so it fits the column.
            if (partyStats[choices[3]][4] > 999) {
                drawText("???", panelX + 33, panelY + 42, 0);
            } else {
                drawText(partyStats[choices[3]][4] + "", panelX + 33, panelY + 42, 0);
            }
            if (flags[22]) {
                if (partyStats[choices[3]][2] > baseStats[2]) {
                    graphics.setColor(0, 0, 255);
                } else {
                    graphics.setColor(0, 0, 0);
                }
            }
            drawText("魔", panelX + 58, panelY + 42, 0);
            drawText(partyStats[choices[3]][2] + "", panelX + 81, panelY + 42, 0);
            if (flags[22]) {
                if (partyStats[choices[3]][5] > baseStats[5]) {
                    graphics.setColor(0, 0, 255);
                } else {
                    graphics.setColor(0, 0, 0);
                }
            }
            drawText("力量", panelX + 10, panelY + 57, 0);
            drawText(partyStats[choices[3]][5] + "", panelX + 33, panelY + 57, 0);
            if (flags[22]) {
                if (partyStats[choices[3]][6] > baseStats[6]) {
                    graphics.setColor(0, 0, 255);
                } else {
                    graphics.setColor(0, 0, 0);
                }
            }
            drawText("活力", panelX + 58, panelY + 57, 0);
            drawText(partyStats[choices[3]][6] + "", panelX + 81, panelY + 57, 0);
            if (flags[22]) {
                if (partyStats[choices[3]][7] > baseStats[7]) {
                    graphics.setColor(0, 0, 255);
                } else {
                    graphics.setColor(0, 0, 0);
                }
            }
            drawText("敏捷", panelX + 10, panelY + 72, 0);
            drawText(partyStats[choices[3]][7] + "", panelX + 33, panelY + 72, 0);
            if (flags[22]) {
                if (partyStats[choices[3]][8] > baseStats[8]) {
                    graphics.setColor(0, 0, 255);
                } else {
                    graphics.setColor(0, 0, 0);
                }
            }
            drawText("精力", panelX + 58, panelY + 72, 0);
            drawText(partyStats[choices[3]][8] + "", panelX + 81, panelY + 72, 0);
            graphics.setColor(0, 0, 0);
            if (bonusIndex >= 0) {
                drawText(bonusLabels[bonusIndex], panelX + 10, panelY + 87, 0);
            }
        } else {
            // 显示主角状态
            graphics.setColor(0, 0, 0);
            // Hero panel for the status page: HP and MP as current/max, then the skill ring of
            // experience markers.
            drawText(playerName, panelX + 10, panelY + 12, 0);
            drawText("等级", panelX + 58, panelY + 12, 0);
            drawText(heroStats[1] + "", panelX + 81, panelY + 12, 0);
            drawText("命", panelX + 10, panelY + 27, 0);
            drawText(heroStats[3] + "/" + heroStats[4], panelX + 33, panelY + 27, 0);
            drawText("魔", panelX + 10, panelY + 42, 0);
            drawText(heroStats[2] + "/" + heroStats[12], panelX + 33, panelY + 42, 0);
            drawText("力量", panelX + 10, panelY + 57, 0);
            drawText(heroStats[5] + "", panelX + 33, panelY + 57, 0);
            drawText("活力", panelX + 58, panelY + 57, 0);
            drawText(heroStats[6] + "", panelX + 81, panelY + 57, 0);
            drawText("敏捷", panelX + 10, panelY + 72, 0);
            drawText(heroStats[7] + "", panelX + 33, panelY + 72, 0);
            drawText("精力", panelX + 58, panelY + 72, 0);
            drawText(heroStats[8] + "", panelX + 81, panelY + 72, 0);
            drawSkillIcons();
        }

        // 绘制通知窗口
        if (flags[20]) {
            // flags[20] is the full-party capture flow: subState 0 asks which creature to release,
            // and 2 confirms the choice.
            switch (subState) {
                case 0:
                    graphics.setColor(255, 160, 0);
                    graphics.fillRect(panelX, centerY - lineHeight * 3 / 2 - 1, 112, lineHeight * 3 + 2);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(panelX + 1, centerY - lineHeight * 3 / 2, 110, lineHeight * 3);
                    graphics.setColor(0, 0, 0);
                    drawText("请哪个", panelX + 1, centerY - lineHeight * 3 / 2, 0);
                    drawText("解开魔筒", panelX + 1, centerY - lineHeight / 2, 0);
                    drawText("以一杯魔物", panelX + 1, centerY + lineHeight / 2, 0);
                    break;
                case 2:
                    drawYesNoDialog(partyNames[choices[3]], "释放出来？", choices[0]);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    // 绘制技能图标
    void drawSkillIcons() {
        // Draws 16 markers clockwise from the top middle: 2 top right, 4 down the right, 4
        // leftward along the bottom, 4 up the left, 2 top left. The first heroStats[11] use
        // skillRingImages[2]. Example: 7 lights the top-right pair, the whole right side and the
        // rightmost bottom one.
        graphics.drawImage(skillRingImages[0], panelX + 50, panelY + 1, 0);
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            int c = heroStats[11] > loopIndex ? 2 : 1;
            graphics.drawImage(skillRingImages[c], panelX + 74 + 14 * loopIndex, panelY + 5, 0);
        }
        for (loopIndex = 0; loopIndex < 4; loopIndex++) {
            int c = heroStats[11] > loopIndex + 2 ? 2 : 1;
            graphics.drawImage(skillRingImages[c], panelX + 102, panelY + 21 + 21 * loopIndex, 0);
        }
        for (loopIndex = 0; loopIndex < 4; loopIndex++) {
            int c = heroStats[11] > loopIndex + 6 ? 2 : 1;
            graphics.drawImage(skillRingImages[c], panelX + 89 - 24 * loopIndex, panelY + 102, 0);
        }
        for (loopIndex = 0; loopIndex < 4; loopIndex++) {
            int c = heroStats[11] > loopIndex + 10 ? 2 : 1;
            graphics.drawImage(skillRingImages[c], panelX + 5, panelY + 84 - 21 * loopIndex, 0);
        }
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            int c = heroStats[11] > loopIndex + 14 ? 2 : 1;
            graphics.drawImage(skillRingImages[c], panelX + 19 + 14 * loopIndex, panelY + 5, 0);
        }
    }

    // 魔物合成/喂食流程，按 synthesisState 分步进行
    void updateSynthesis() {
        // Synthesis steps: 0 choose creature or item mode; 1 prompt, or the only-one-creature
        // notice; 2 choose the target; 3 prompt for the partner or item; 4 choose the partner; 5
        // choose the item; 6 merge two creatures; 7 apply an item; 8 show the result.
        switch (synthesisState) {
            case 0:
                // The two-way mode choice moves with up and down, wrapping in both directions.
                if (keyPressed[8] || keyPressed[15]) {
                    choices[4]--;
                    if (choices[4] < 0) {
                        choices[4] = 1;
                    }
                }
                if (keyPressed[2] || keyPressed[13]) {
                    choices[4]++;
                    if (choices[4] > 1) {
                        choices[4] = 0;
                    }
                }
                if (keyPressed[17]) {
                    bonusIndex = 0;
                    for (int i = partyStats[choices[3]][9]; i > 0; i /= 2) {
                        bonusIndex++;
                    }
                    bonusIndex--;
                    partyCount = 0;
                    choices[3] = 0;
                    for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                        if (partyStats[loopIndex][1] != 0) {
                            partyCount++;
                        }
                    }
                    // Creature mode needs two creatures. With only one, flags[8] shows a notice
                    // and step 1 returns to step 0.
                    if (choices[4] == 0) {
                        if (partyCount == 1) {
                            flags[8] = true;
                        }
                    }
                    synthesisState++;
                }
                break;
            case 1:
                fadeLevel++;
                if (fadeLevel > 30 || keyPressed[17]) {
                    fadeLevel = 0;
                    bonusIndex = 0;
                    for (int i = partyStats[choices[3]][9]; i > 0; i /= 2) {
                        bonusIndex++;
                    }
                    bonusIndex--;
                    partyCount = 0;
                    choices[3] = 0;
                    for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                        if (partyStats[loopIndex][1] != 0) {
                            partyCount++;
                        }
                    }
                    if (flags[8]) {
                        synthesisState = 0;
                        flags[8] = false;
                    } else {
                        synthesisState++;
                    }
                }
                break;
            case 2:
                if (keyPressed[4] || keyPressed[12]) {
                    choices[3]--;
                    if (choices[3] < 0) {
                        choices[3] = partyCount - 1;
                    }
                }
                if (keyPressed[6] || keyPressed[14]) {
                    choices[3]++;
                    if (choices[3] >= partyCount) {
                        choices[3] = 0;
                    }
                }
                bonusIndex = 0;
                for (int i = partyStats[choices[3]][9]; i > 0; i /= 2) {
                    bonusIndex++;
                }
                bonusIndex--;
                if (keyPressed[17]) {
                    // targetSlot holds the target slot for the rest of the flow. baseStats
                    // keeps its stats so drawDetailPanel can highlight later gains.
                    targetSlot = choices[3];
                    targetName = partyNames[choices[3]];
                    for (loopIndex = 0; loopIndex < 11; loopIndex++) {
                        targetStats[loopIndex] = partyStats[choices[3]][loopIndex];
                        baseStats[loopIndex] = partyStats[choices[3]][loopIndex];
                    }
                    // Moves the cursor to the next slot that is not the target, so state 4 starts
                    // on a valid partner. Example: partyCount 3 and target 2 wraps to 0.
                    choices[3]++;
                    if (targetSlot == choices[3]) {
                        choices[3]++;
                    }
                    if (choices[3] >= partyCount) {
                        choices[3] = 0;
                    }
                    if (targetSlot == choices[3]) {
                        choices[3]++;
                    }
                    synthesisState = 3;
                }
                break;
            case 3:
                fadeLevel++;
                if (fadeLevel > 30 || keyPressed[17]) {
                    // choices[4] still holds the mode from step 0: 0 goes on to pick a partner
                    // (step 4), 1 to pick an item (step 5).
                    if (choices[4] == 0) {
                        bonusIndex = 0;
                        for (int i = partyStats[choices[3]][9]; i > 0; i /= 2) {
                            bonusIndex++;
                        }
                        bonusIndex--;
                        synthesisState = 4;
                    } else {
                        synthesisState = 5;
                    }
                    fadeLevel = 0;
                }
                break;
            case 4:
                if (flags[21]) {
                    if (keyPressed[4] || keyPressed[12]) {
                        choices[4]--;
                        if (choices[4] < 0) {
                            choices[4] = 1;
                        }
                    }
                    if (keyPressed[6] || keyPressed[14]) {
                        choices[4]++;
                        if (choices[4] > 1) {
                            choices[4] = 0;
                        }
                    }
                    if (keyPressed[17]) {
                        if (choices[4] == 0) {
                            synthesisState = 6;
                        } else {
                            flags[21] = false;
                        }
                    }
                    return;
                }
                // Movement skips the slot at targetSlot, checking before and after the wrap, so
                // the target is never picked as its own partner.
                if (keyPressed[4] || keyPressed[12]) {
                    choices[3]--;
                    if (targetSlot == choices[3]) {
                        choices[3]--;
                    }
                    if (choices[3] < 0) {
                        choices[3] = partyCount - 1;
                    }
                    if (targetSlot == choices[3]) {
                        choices[3]--;
                    }
                }
                if (keyPressed[6] || keyPressed[14]) {
                    choices[3]++;
                    if (targetSlot == choices[3]) {
                        choices[3]++;
                    }
                    if (choices[3] >= partyCount) {
                        choices[3] = 0;
                    }
                    if (targetSlot == choices[3]) {
                        choices[3]++;
                    }
                }
                bonusIndex = 0;
                for (int i = partyStats[choices[3]][9]; i > 0; i /= 2) {
                    bonusIndex++;
                }
                bonusIndex--;
                if (keyPressed[17]) {
                    flags[21] = true;
                }
                break;
            case 5:
                if (flags[21]) {
                    if (keyPressed[4] || keyPressed[12]) {
                        choices[4]--;
                        if (choices[4] < 0) {
                            choices[4] = 1;
                        }
                    }
                    if (keyPressed[6] || keyPressed[14]) {
                        choices[4]++;
                        if (choices[4] > 1) {
                            choices[4] = 0;
                        }
                    }
                    if (keyPressed[17]) {
                        if (choices[4] == 0) {
                            synthesisState = 7;
                        } else {
                            flags[21] = false;
                        }
                    }
                    return;
                }
                // The synthesis item list accepts only items whose column 0 has use bit 16.
                itemUseMask = 16;
                int count = 0;
                if (flags[19]) {
                    fadeLevel++;
                    if (fadeLevel > 20 || keyPressed[17]) {
                        fadeLevel = 0;
                        flags[19] = false;
                    }
                    return;
                }
                if (keyPressed[2] || keyPressed[13]) {
                    choices[0]--;
                    if (0 > choices[0]) {
                        choices[0] = 0;
                    }
                }
                if (keyPressed[8] || keyPressed[15]) {
                    choices[0]++;
                    if (itemSlots - 1 <= choices[0]) {
                        choices[0] = itemSlots - 1;
                    }
                }
                for (loopIndex = 0; loopIndex < itemNames.length; loopIndex++) {
                    if (itemCounts[loopIndex] != 0) {
                        itemIndex = loopIndex;
                        count++;
                        if (count > choices[0]) {
                            break;
                        }
                    }
                }
                if (keyPressed[17]) {
                    // Only items whose column 0 has the itemUseMask bit (16) can be used. Others set
                    // flags[19], which takes over input above for up to 20 ticks or until confirm.
                    if ((itemTable[itemIndex][0] & itemUseMask) != 0) {
                        flags[21] = true;
                    } else {
                        flags[19] = true;
                        return;
                    }
                }
                break;
            case 6:
                // Empties the partner's slot, keeping its name and stats in playerTitle and
                // bossStats for the rest of this step.
                playerTitle = partyNames[choices[3]];
                partyNames[choices[3]] = "";
                for (loopIndex = 0; loopIndex < 11; loopIndex++) {
                    bossStats[loopIndex] = partyStats[choices[3]][loopIndex];
                    partyStats[choices[3]][loopIndex] = 0;
                }
                // The target keeps its name when that name, captured in state 2 as targetName,
                // equals this literal.
                if (!targetName.equals("黑百合")) {
                    // The target's last characters are replaced by the partner's last characters,
                    // for at most half the target's length, stopping once i reaches the partner's
                    // length - 1. Example: target ABCD with partner XYZ becomes ABYZ.
                    char[] nameChars = partyNames[targetSlot].toCharArray();
                    for (int i = 1; i <= nameChars.length / 2; i++) {
                        nameChars[nameChars.length - i] = playerTitle.charAt(playerTitle.length() - i);
                        if (i >= playerTitle.length() - 1) {
                            break;
                        }
                    }
                    partyNames[targetSlot] = String.valueOf(nameChars);
                }
                // When the partner is higher in level, the target gains (partner level - target
                // level) * 2 / 3 levels, each adding its own growth row: target 4 and partner 10
                // give 4 levels.
                if (partyStats[targetSlot][1] < bossStats[1] + 5) {
                    for (int i = (bossStats[1] - partyStats[targetSlot][1]) * 2 / 3; i > 0; i--) {
                        partyStats[targetSlot][1]++;
                        for (int j = 2; j < 9; j++) {
                            partyStats[targetSlot][j] += skillTable[partyStats[targetSlot][10]][j - 2];
                        }
                    }
                }
                // Same family: indexes 2 and 3 gain a tenth of the partner's values and power
                // gains a fifth, each only while the target is not already 50 (20 for power) above
                // the partner; MP also gains an eighth of the partner's. Different family: stats 5
                // to 8 gain a fifth under the +20 rule, except the stat at offset equal to the
                // target's family, and MP gains a sixth.
                if (partyStats[targetSlot][0] == bossStats[0]) {
                    for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                        if (partyStats[targetSlot][2 + loopIndex] <= bossStats[2 + loopIndex] + 50) {
                            partyStats[targetSlot][2 + loopIndex] += bossStats[2 + loopIndex] / 10;
                        }
                    }
                    if (partyStats[targetSlot][5] <= bossStats[5] + 20) {
                        partyStats[targetSlot][5] += bossStats[5] / 5;
                    }
                    partyStats[targetSlot][2] += bossStats[2] / 8;
                } else {
                    for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                        if (partyStats[targetSlot][0] != loopIndex && partyStats[targetSlot][5 + loopIndex] <= bossStats[5 + loopIndex] + 20) {
                            partyStats[targetSlot][5 + loopIndex] += bossStats[5 + loopIndex] / 5;
                        }
                    }
                    partyStats[targetSlot][2] += bossStats[2] / 6;
                }
                // A nonzero partner bonus replaces the target's own bonus bits.
                if (bossStats[9] != 0) {
                    partyStats[targetSlot][9] = bossStats[9];
                }
                // Closes the gap left by the consumed slot. Later slots shift down one and the
                // last active slot is cleared, so active creatures stay packed from index 0.
                // partyCount is not lowered here; states 0 and 1 recount it.
                for (int i = choices[3]; i <= partyCount - 1; i++) {
                    if (i == partyCount - 1) {
                        partyNames[i] = "";
                        for (loopIndex = 0; loopIndex < 11; loopIndex++) {
                            partyStats[i][loopIndex] = 0;
                        }
                        break;
                    }
                    partyNames[i] = partyNames[i + 1];
                    for (loopIndex = 0; loopIndex < 11; loopIndex++) {
                        partyStats[i][loopIndex] = partyStats[i + 1][loopIndex];
                    }
                }
                flags[22] = true;
                // Removing a slot below the target shifts the target down by one, so targetSlot
                // follows it.
                if (choices[3] < targetSlot) {
                    targetSlot--;
                }
                choices[3] = targetSlot;
                synthesisState = 8;
                break;
            case 7:
                // Applying an item: HP items (effect bit 1) add column 1 / 40 to max HP and refill
                // HP. Bit 0x1000 in column 0 adds column 1 to max HP.
                itemCounts[itemIndex]--;
                if ((itemTable[itemIndex][6] & 1) != 0) {
                    partyStats[targetSlot][4] += itemTable[itemIndex][1] / 40;
                    partyStats[targetSlot][3] = partyStats[targetSlot][4];
                }
                if ((itemTable[itemIndex][0] & 0x1000) != 0) {
                    partyStats[targetSlot][4] += itemTable[itemIndex][1];
                }
                // Bits 0x100 to 0x800 of column 0 pick the stat. The loop counts the bits of
                // column 0 >> 8, so 0x100 gives offset 2 and stat 5, and 0x800 gives stat 8, each
                // raised by column offset of the row. Item 13 (0x230) gives offset 3 and raises
                // stat 6 by 1.
                if ((itemTable[itemIndex][0] & 0xF00) != 0) {
                    int offset = 1;
                    for (int count2 = itemTable[itemIndex][0] >> 8; count2 > 0; count2 /= 2) {
                        offset++;
                    }
                    partyStats[targetSlot][offset + 3] += itemTable[itemIndex][offset];
                }
                flags[22] = true;
                choices[3] = targetSlot;
                synthesisState = 8;
                break;
            case 8:
                // fadeLevel is not advanced in this state, so the result stays until confirm.
                // Leaving adds one to mergeCount and resets the cursors and highlight.
                if (keyPressed[17]) {
                    fadeLevel += 20;
                }
                if (fadeLevel >= 20) {
                    mergeCount++;
                    choices[0] = 0;
                    itemIndex = 0;
                    synthesisState = 0;
                    flags[21] = false;
                    flags[22] = false;
                    fadeLevel = 0;
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Draws the synthesis screen for the current synthesisState: mode choice, prompts, or a detail
	 * panel with a yes/no confirmation.
	 */
	void drawSynthesisPanel() { //show synthesis item
		switch(synthesisState) {
			case 0:
				//menu choice box
				graphics.setColor(0,0,0); //border
				graphics.fillRect(panelX,panelY+40,112,32);
				graphics.setColor(255,255,255); //main panel
				graphics.fillRect(panelX+1,panelY+41,110,30);
				graphics.setColor(255,0,0);
				if(choices[4] == 0) //selection highlight
					graphics.fillRect(panelX+1,panelY+41,110,15);
				else
					graphics.fillRect(panelX+1,panelY+56,110,15);
			
				if(choices[4] == 0)
					graphics.setColor(0xffffff);
				else
					graphics.setColor(0x000000);
				drawText("魔物ｘ魔物",centerX+1 - (font.stringWidth("魔物ｘ魔物")>>1),panelY+41,0);
				if(choices[4] == 0)
					graphics.setColor(0x000000); //black
				else
					graphics.setColor(0xffffff); 
				drawText("魔物ｘ物品",centerX+1 - (font.stringWidth("魔物ｘ物品")>>1),panelY+56,0);
				break;
			case 1:
				graphics.setColor(255,160,0); //border
				graphics.fillRect(panelX,panelY+40,112,32);
				graphics.setColor(255,255,255); //main panel
				graphics.fillRect(panelX+1,panelY+41,110,30);
				graphics.setColor(0,0,0);	//text
				if(flags[8] == true) {
					drawText("魔物只有1个",panelX + 1,panelY + 41,0);
					drawText("不能合成！",panelX + 1,panelY + 56,0);
				}
				else {
					drawText("请选择",panelX + 1,panelY + 41,0);
					drawText("需要合成的魔物！",panelX + 1,panelY + 56,0);
				}
				break;
			case 2:
				drawDetailPanel();
				break;
			case 3:
				if(choices[4] == 0)	{
					graphics.setColor(255,160,0); //border
					graphics.fillRect(panelX,panelY+40,112,32);
					graphics.setColor(255,255,255); //main panel
					graphics.fillRect(panelX+1,panelY+41,110,30);
					graphics.setColor(0,0,0);	//text
					drawText("请选择",panelX + 1,panelY + 41,0);
					drawText("需要合成的魔物",panelX + 1,panelY + 56,0);
				}
				else {
					graphics.setColor(255,160,0); //border
					graphics.fillRect(panelX,panelY+40,112,32);
					graphics.setColor(255,255,255); //main panel
					graphics.fillRect(panelX+1,panelY+41,110,30);
					graphics.setColor(0,0,0);	//text
					drawText("请选择",panelX + 1,panelY + 41,0);
					drawText("需要合成的物品！",panelX + 1,panelY + 56,0);
				}
				break;
			// Partner choice over the detail panel, with the yes/no prompt naming the target and
			// partner once flags[21] is set.
			case 4:
				drawDetailPanel();
				if(flags[21] == true) {
					drawYesNoDialog(targetName + "ｘ" + partyNames[choices[3]],"合成",choices[4]);
				}
				break;
			case 5:
				//物品合成
				drawItemMenu(choices[0]);
				if(flags[21] == true) {
					drawYesNoDialog(targetName + "ｘ" + itemNames[itemIndex],"合成",choices[4]);
				}
				break;
			case 8:
				drawDetailPanel();
			break;
			default:
			break;				
		}
	}

	/**
	 * Three-entry system menu: save, load, or back to the title. Loading reloads the images for
	 * the loaded screen and starts a wipe. Going back to the title releases the walls, enemies and
	 * village images and lets initGame run again.
	 */
	void updateSaveMenu() {
		if(keyPressed[8] || keyPressed[15]) {
			choices[4]++;
			if(choices[4] > 2)
				choices[4] = 0;
		}
		if(keyPressed[2] || keyPressed[13]) {
			choices[4]--;
			if(choices[4] < 0)
				choices[4] = 2;
		}
		if(keyPressed[17]) {
			switch(choices[4]) {
				case 0:
					flags[31] = true;
					saveGame();
					hasSave = 256;
					flags[31] = false;
					break;
				case 1:
					// Load does nothing when no save exists.
					if(hasSave != 0) {
						flags[31] = true;
						loadGame();
						switch(screenState) {
							case DUNGEON_SCREEN:
								loadImages(1);
								loadImages(-4);
								break;
							case VILLAGE_SCREEN:
								loadImages(-1);
								loadImages(4);
								break;
							default:
								break;
						}
						actionState = 0;
						fieldMenuState = 0;
						subState = 0;
						villageState = 0;
						choices[1] = 0;
						choices[5] = 0;
						choices[4] = 0;
						flags[26] = true;
					}
					break;
				case 2:
					screenState = INIT_SCREEN;
					actionState = 0;
					battleRound = 0;
					battleState = 0;
					fieldMenuState = 0;
					villageState = 0;
					subState = 0;
					synthesisState = 0;
					loadImages(-1);
					loadImages(-2);
					loadImages(-4);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Confirm on the field menu's last page returns to the title through INIT_SCREEN, releasing
	 * the loaded images and resetting every sub-state.
	 */
	void resetGame() {
		if(keyPressed[17]) {
			screenState = INIT_SCREEN;
			actionState = 0;
			battleRound = 0;
			battleState = 0;
			fieldMenuState = 0;
			villageState = 0;
			subState = 0;
			synthesisState = 0;
			loadImages(-1);
			loadImages(-2);
			loadImages(-4);
		}
	}

	/**
	 * Three rows, with a red bar behind the selected row and white text on it.
	 */
	void drawSaveMenu() {
		graphics.setColor(0,0,0);
		graphics.fillRect(centerX - (charWidth << 2) - 1,centerY - (lineHeight * 3) / 2 - 1,(charWidth << 3) + 2,lineHeight * 3 + 2); //选择框
		graphics.setColor(255,255,255);
		graphics.fillRect(centerX - (charWidth << 2),centerY - (lineHeight * 3) / 2,(charWidth << 3),lineHeight * 3);
		graphics.setColor(255,0,0); //selection
		switch(choices[4]) {
			case 0:
				graphics.fillRect(centerX - (charWidth << 2),centerY - (lineHeight * 3) / 2,(charWidth << 3),lineHeight);
				break;
			case 1:
				graphics.fillRect(centerX - (charWidth << 2),centerY - (lineHeight / 2),(charWidth << 3),lineHeight);
				break;
			case 2: //返回主界面
				graphics.fillRect(centerX - (charWidth << 2),centerY + (lineHeight / 2),(charWidth << 3),lineHeight + 1);
				break;
			default:
				break;
		}
		if(choices[4] == 0)
			graphics.setColor(0xffffff);
		else
			graphics.setColor(0x000000); //黑色字
			
		drawText("保存记录",centerX+1 - (font.stringWidth("保存记录")>>1),centerY - lineHeight * 3 / 2,0);
		if(choices[4] == 1)
			graphics.setColor(0xffffff);
		else
			graphics.setColor(0x000000); //黑色字
		drawText("读取记录",centerX+1 - (font.stringWidth("读取记录")>>1),centerY - lineHeight / 2,0);
		if(choices[4] == 2)
			graphics.setColor(0xffffff);
		else
			graphics.setColor(0x000000); //黑色字
		drawText("返回主界面",centerX+1 - (font.stringWidth("返回主界面")>>1),centerY + lineHeight / 2,0);
	}

	void drawBackButton() {
		graphics.setColor(0,0,0); //黑色
		graphics.fillRect(centerX - (charWidth << 2) - 1,centerY - (lineHeight / 2),(charWidth << 3) + 2,lineHeight + 8); //外框
		graphics.setColor(255,0,0);
		graphics.fillRect(centerX - (charWidth << 2),centerY - (lineHeight / 2) + 1,(charWidth << 3),lineHeight + 6); //内框
		graphics.setColor(255,255,255);
		drawText("返回主界面",centerX+1 - (font.stringWidth("返回主界面")>>1),centerY - (lineHeight / 2) + 4,0);
	}

	/**
	 * Runs one battle frame: recomputes both HP gauges, then advances the step held in
	 * battleState.
	 */
	void updateBattle() {
		// Gauges are widths in thousandths of a pixel over 24 pixels. Max HP 60 at 45 HP gives
		// 24000 - 400 * 15 = 18000, drawn 18 pixels wide.
		gaugeWidths[0] = (24000 - (24000 / heroBattleStats[4] * (heroBattleStats[4] - heroBattleStats[3])));
		gaugeWidths[1] = (24000 - (24000 / enemyStats[4] * (enemyStats[4] - enemyStats[3])));
		switch(battleState) {
			case 0:
				fadeLevel++;
				if(fadeLevel > 20 || keyPressed[17] == true) {
					choices[2] = 1;
					battleState = 1;
					fadeLevel = 0;
				}
				break;
			case 1: //戦闘メニュー
				// With the enemy's turn pending (flags[12]) or the hero down (flags[11]), the
				// enemy acts instead of the menu.
				if(flags[12] == true || flags[11] == true) {
					updateEnemyAttack();
					break;
				}
				itemUseMask = 2;
				updateBattleMenu();
				break;
			case 2:
			updateItemMenu();
			break;
			case 3:
			updateRecruit();
			break;
			case 4:
			// The investigate panel times out only while flags[6] is set. Otherwise it waits for
			// confirm.
			if(flags[6] == true)
				fadeLevel++;
			if(fadeLevel > 20 || keyPressed[17] == true) {
				battleState = 1;
				fadeLevel = 0;
			}
			break;
			case 5:
			fadeLevel++;
			if(fadeLevel > 20 || keyPressed[17] == true) {
				// flags[12] here means the run failed, so the enemy takes its turn.
				if(flags[12] == true) {
					battleState = 1;
					fadeLevel = 0;
					break;
				}
				if(flags[29]) {
					// stageNumber 5..9 selects case 0, 10..14 selects case 1, and so on; 50..54
					// reaches case 9. A faked press of key 13 makes movePlayer() take one step
					// using the facing set just before it.
					switch(stageNumber / 5 - 1) {
						case 0:
							facing = 2;
							keyPressed[13] = true;
							movePlayer();
							facing = 4;
						break;
						case 1:
							facing = 8;
							keyPressed[13] = true;
							movePlayer();
							facing = 4;
						break;
						case 2:
							facing = 4;
							keyPressed[13] = true;
							movePlayer();
							facing = 8;
						break;
						case 3:
							facing = 8;
							keyPressed[13] = true;
							movePlayer();
						break;
						case 9:
							facing = 4;
							keyPressed[13] = true;
							movePlayer();
						break;
						default:
						break;
					}
					// The walls the view draws follow the facing set back after the step.
					setWallBits(facing);
					flags[29] = false;
				}
				// A successful run counts as an escape and ends the battle.
				escapeCount++;
				resetBattle();
				actionState = 0;
			}
			break;
			case 6:
			updateEnemyTurn();
			break;
			case 7:
			if(flags[14] == true) {
				fadeLevel++;
				if(fadeLevel > 20 || keyPressed[17]) {
					flags[14] = false;
					fadeLevel = 0;
				}
				break;
			}
			// Experience moves one point per frame. Every 17 points gives a level, and the
			// remainder carries over in heroStats[11].
			if(levelGap > 0) {
				heroStats[11]++;
				levelGap--;
				if(heroStats[11] < 17)
					break;
				flags[14] = true;
				heroStats[11] -= 17;
				heroStats[1]++;
				for(int i = 2; i <= 8; i++) {
					// The shift keeps the random value non-negative. With a skillTable entry of
					// 3, the value 0..2999 becomes 0..2 after /1000, so each stat grows by 1..3.
					heroStats[i] += (random.nextInt() >>> 1) % (skillTable[heroStats[10]][i - 2] * 1000) / 1000 + 1;
				}
				heroStats[12] += (random.nextInt() >>> 1) % 2;
				heroStats[4] += 6;
				heroStats[12] += 3;
				if(heroStats[1] >= 15) {
					heroStats[4]++;
					heroStats[12] += 1;
				}
				if(heroStats[1] >= 30) {
					heroStats[4]++;
					heroStats[12] += 1;
				}
				// Level-up refills current HP (3) and index 2 to their new maxima. It then copies
				// them into heroBattleStats so the battle panel shows them at once.
				heroStats[3] = heroStats[4];
				heroStats[2] = heroStats[12];
				heroBattleStats[3] = heroStats[4];
				heroBattleStats[2] = heroStats[12];
				break;
			}
			fadeLevel++;
			if(fadeLevel > 20 || keyPressed[17] == true) {
				flags[23] = false;
				// Winning a boss fight marks its cell 0x20, so the event does not fire again.
				if(flags[29]) {
					mapData[playerCell] |= 0x20;
					encounterMeter = 0;
				}
				resetBattle();
				actionState = 0;
			}
			break;
			case 8:
			if(flags[20]) {
				switch(subState) {
					case 0:
						fadeLevel++;
						if(keyPressed[17] == true)
							fadeLevel += 30;
						if(fadeLevel >= 30) {
							// 取最高位序号作为加成标签
							bonusIndex = 0;
							// bonusIndex ends as the index of the highest set bit of
							// partyStats[..][9]. For example, 4 gives 2 and picks bonusLabels[2].
							// A value of 0 leaves -1, which the status panel skips.
							for(int j = partyStats[choices[3]][9]; j > 0; j /= 2) {
								bonusIndex++;
							}
							bonusIndex--;
							fadeLevel = 0;
							subState += 1;
						}
						break;
					case 1:
						bonusIndex = 0;
						for(int j = partyStats[choices[3]][9]; j > 0; j /= 2) {
							bonusIndex++;
						}
						bonusIndex--;
						if(keyPressed[4] == true || keyPressed[12] == true) {
							choices[3]--;
							// Wrapping relies on partyCount being at least 1; with 0 the index
							// becomes -1.
							if(choices[3] < 0)
								choices[3] = partyCount - 1;
						}
						if(keyPressed[6] == true || keyPressed[14] == true) {
							choices[3]++;
							if(choices[3] > partyCount - 1)
								choices[3] = 0;
						}
						if(keyPressed[17]) {
							subState += 1;
						}
						break;
					case 2:
						if(keyPressed[4] == true || keyPressed[12] == true) {
							choices[0]--;
							if(choices[0] < 0)
							choices[0] = 1;
						}
						if(keyPressed[6] == true || keyPressed[14] == true) {
							choices[0]++;
							if(choices[0] > 1)
								choices[0] = 0;
						}
						if(keyPressed[17] == true) {
							if(choices[0] == 0) {
								// Replacing a slot copies the enemy's current HP as it is. A
								// normal capture, below, refills HP to max.
								partyNames[choices[3]] = monsterName;
								loopIndex = 0;
								while(loopIndex < 11) {
									partyStats[choices[3]][loopIndex] = enemyStats[loopIndex];
									loopIndex++;
								}
								if(flags[29]) {
									mapData[playerCell] |= 0x20;
									encounterMeter = 0;
								}
								resetBattle();
								flags[20] = false;
								actionState = 0;
								subState = 0;
							}
							else
								subState -= 1;
						}
						break;
					default:
						break;
				}
				return;
			}
			fadeLevel++;
			if(fadeLevel > 20 || keyPressed[17] == true) {
				fadeLevel = 0;
				// flags[18] holds the capture result from rollEscape. With five creatures already
				// held, the release flow opens. Otherwise the enemy fills the first free slot.
				if(flags[18]) {
					captureCount++;
					if(partyCount >= 5) {
						flags[20] = true;
						subState = 0;
						break;
					}
					partyNames[partyCount] = monsterName;
					loopIndex = 0;
					while(loopIndex < 11) {
						partyStats[partyCount][loopIndex] = enemyStats[loopIndex];
						loopIndex++;
					}
					partyStats[partyCount][3] = enemyStats[4];
					if(flags[29]) {
						mapData[playerCell] |= 0x20;
						encounterMeter = 0;
					}
					resetBattle();
					actionState = 0;
					break;
				}
				// A failed capture gives the enemy its turn.
				battleState = 1;
				fadeLevel = 0;
				flags[12] = true;
			}
			break;
			default:
			break;
		}
	}
	/**
	 * Draws the player's HP/MP bar, both gauges, and the panel for the current battleState.
	 */
	void drawBattle() {
		//state drawing
		graphics.setColor(255,160,0);
		graphics.fillRect(panelX,bottomEdge-lineHeight-2,112,lineHeight + 2);
		graphics.setColor(255,255,255);
		graphics.fillRect(panelX + 1,bottomEdge-lineHeight-1,110,lineHeight);
		graphics.setColor(0,0,0);
		drawText("命",panelX + 2,bottomEdge-lineHeight-1,0);
		if(heroBattleStats[4] > 999)
			drawText("" + heroBattleStats[3] + "/???",panelX + 18,bottomEdge-lineHeight-1,0);
		else
			drawText("" + heroBattleStats[3] + "/" + heroBattleStats[4],panelX + 18,bottomEdge-lineHeight-1,0);
		drawText("魔",panelX + 71,bottomEdge-lineHeight-1,0);
		drawText("" + heroBattleStats[2],panelX + 87,bottomEdge-lineHeight-1,0);
		graphics.setColor(0,0,0);
		graphics.fillRect(panelX + 2,bottomEdge-lineHeight-7,25,3);
		// Gauge frames: the hero's sits above the bottom bar, and the enemy's sits under the top
		// message area on the right.
		graphics.fillRect(rightEdge - 27,panelY + (lineHeight << 1) + 4,25,3);
		graphics.setColor(0,255,255);
		graphics.fillRect(panelX + 2,bottomEdge-lineHeight-7,gaugeWidths[0] / 1000,2);
		graphics.setColor(255,0,0);
		graphics.fillRect(rightEdge - 27,panelY + (lineHeight << 1) + 4,gaugeWidths[1] / 1000,2);
		switch(battleState) {
			case 0:
			// enemyStats[0] indexes enemyImages, so it must stay within 0..4.
			graphics.drawImage(enemyImages[enemyStats[0]],enemySpriteX,enemySpriteY,0);
			graphics.setColor(255,160,0);
			graphics.fillRect(panelX,panelY,112,(lineHeight << 1) + 2);
			graphics.setColor(255,255,255);
			graphics.fillRect(panelX + 1,panelY + 1,110,lineHeight << 1);
			graphics.setColor(0,0,0);
			
			drawTwoLineMessage(monsterName + "出现！","",0);
			break;
			case 1:
			// During the enemy's turn, the sprite is drawn 4 pixels left and 2 down.
			if(flags[12] == true || flags[11] == true) {
				graphics.drawImage(enemyImages[enemyStats[0]],enemySpriteX - 4,enemySpriteY + 2,0);
				drawAttackResult();
				break;
			}
			graphics.drawImage(enemyImages[enemyStats[0]],enemySpriteX,enemySpriteY,0);
			drawBattleMenu();
			break;
			case 2:
			graphics.drawImage(enemyImages[enemyStats[0]],enemySpriteX,enemySpriteY,0);
			drawItemMenu(choices[0]);
			break;
			case 3:
			graphics.drawImage(enemyImages[enemyStats[0]],enemySpriteX,enemySpriteY,0);
			drawDetailPanel();
			drawDialogs();
			break;
			case 4:
			graphics.drawImage(enemyImages[enemyStats[0]],enemySpriteX,enemySpriteY,0);
			if(flags[6] == true) {
				graphics.setColor(255,160,0);
				graphics.fillRect(panelX,panelY,112,(lineHeight << 1) + 2);
				graphics.setColor(255,255,255);
				graphics.fillRect(panelX + 1,panelY + 1,110,lineHeight << 1);
				drawTwoLineMessage(monsterName,"不能调查!",0);
				break;
			}
			graphics.setColor(255,160,0);
			graphics.fillRect(panelX + 7,panelY + 7,98,98);
			graphics.setColor(255,255,255);
			graphics.fillRect(panelX + 8,panelY + 8,96,96);
			graphics.setColor(0,0,0);
			drawText(monsterName,panelX + 10,panelY + 12,0);
			drawText("等级",panelX + 10,panelY + 27,0);
			drawText("" + enemyStats[1],panelX + 33,panelY + 27,0);
			drawText("魔",panelX + 58,panelY + 27,0);
			drawText("" + enemyStats[2],panelX + 81,panelY + 27,0);
			drawText("命",panelX + 10,panelY + 42,0);
			drawText("" + enemyStats[3] + "/" + enemyStats[4],panelX + 33,panelY + 42,0);
			drawText("力量",panelX + 10,panelY + 57,0);
			drawText("" + enemyStats[5],panelX + 33,panelY + 57,0);
			drawText("活力",panelX + 58,panelY + 57,0);
			drawText("" + enemyStats[6],panelX + 81,panelY + 57,0);
			drawText("敏捷",panelX + 10,panelY + 72,0);
			drawText("" + enemyStats[7],panelX + 33,panelY + 72,0);
			drawText("精力",panelX + 58,panelY + 72,0);
			drawText("" + enemyStats[8],panelX + 81,panelY + 72,0);
			// bonusIndex is -1 when the enemy has no bonus bit; no label is drawn then.
			if(bonusIndex>=0)
				drawText(bonusLabels[bonusIndex],panelX + 10,panelY + 87,0);
			break;
			case 5:
//撤退
			if(flags[12] == true) {
				graphics.drawImage(enemyImages[enemyStats[0]],enemySpriteX,enemySpriteY,0);
				graphics.setColor(255,160,0);
				graphics.fillRect(panelX,panelY,112,(lineHeight << 1) + 2);
				graphics.setColor(255,255,255);
				graphics.fillRect(panelX + 1,panelY + 1,110,lineHeight << 1);
				graphics.setColor(0,0,0);
				drawTwoLineMessage("逃跑失败！","",0);
			}
			else {
				graphics.setColor(255,160,0);
				graphics.fillRect(panelX,panelY,112,(lineHeight << 1) + 2);
				graphics.setColor(255,255,255);
				graphics.fillRect(panelX + 1,panelY + 1,110,lineHeight << 1);
				graphics.setColor(0,0,0);
				drawTwoLineMessage("逃跑成功！","",0);
			}
			break;
			case 6:
			drawCombatText();
			break;
			case 7:
			drawDetailPanel();
			if(flags[14] == true) {
				graphics.setColor(255,160,0);
				graphics.fillRect(panelX,panelY,112,(lineHeight << 1) + 2);
				graphics.setColor(255,255,255);
				graphics.fillRect(panelX + 1,panelY + 1,110,lineHeight << 1);
				graphics.setColor(0,0,0);
				drawTwoLineMessage("等级提升！",heroStats[1] + "等级！",0);
				return;
			}
			break;
			case 8:
			if(flags[20]) {
				drawDetailPanel();
				break;
			}

			graphics.setColor(255,160,0);
			graphics.fillRect(panelX,panelY,112,(lineHeight << 1) + 2);
			graphics.setColor(255,255,255);
			graphics.fillRect(panelX + 1,panelY + 1,110,lineHeight << 1);
			graphics.setColor(0,0,0);
			if(flags[18]) {
				drawTwoLineMessage(monsterName + "封入","到魔筒里！",0);
				break;
			}
			graphics.drawImage(enemyImages[enemyStats[0]],enemySpriteX,enemySpriteY,0);
			drawTwoLineMessage(monsterName + "封入","没有成功！",0);
			break;
			default:
			break;
		}
	}

    /**
     * Five commands wrap left and right: 0 item, 1 attack, 2 summon, 3 investigate, 4 run. Key 5
     * confirms as well as 17.
     */
    void updateBattleMenu() {
        if (flags[8]) {
            fadeLevel++;
            if (fadeLevel > 20 || keyPressed[17]) {
                fadeLevel = 0;
                flags[8] = false;
            }
            return;
        }

        if (keyPressed[4] || keyPressed[12]) {
            choices[2]--;
            if (choices[2] < 0)
                choices[2] = 4;
        }
        if (keyPressed[6] || keyPressed[14]) {
            choices[2]++;
            if (choices[2] > 4)
                choices[2] = 0;
        }
        if (keyPressed[5] || keyPressed[17]) {
            switch (choices[2]) {
                case 0: // item
                    choices[0] = 0;
                    itemIndex = 0;
                    battleState = 2;
                    break;
                case 1: // attack
                    battleState = 6;
                    break;
                case 2: // summon
                    partyCount = 0;
                    choices[3] = 0;
                    partySlot = 0;
                    for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                        if (partyStats[loopIndex][1] != 0)
                            partyCount++;
                    }
                    // Summoning is refused with flags[8] once every occupied slot has been
                    // summoned this battle.
                    if (recruitedCount >= partyCount) {
                        flags[8] = true;
                    } else {
                        bonusIndex = 0;
                        // bonusIndex becomes the index of the highest set bit: 5 (binary 101) loops
                        // three times, giving 2. Zero bits give -1.
                        for (int bits = partyStats[choices[3]][9]; bits > 0; bits /= 2) {
                            bonusIndex++;
                        }
                        bonusIndex--;
                        battleState = 3;
                    }
                    break;
                case 3: // investigate
                    bonusIndex = 0;
                    for (int bits = enemyStats[9]; bits > 0; bits /= 2) {
                        bonusIndex++;
                    }
                    bonusIndex--;
                    battleState = 4;
                    break;
                case 4: // run
                    // Each digit is 0..8, so the roll spans 0..88, and 26 of the 81 outcomes
                    // (about 32%) succeed. battleState becomes 5 even when the run fails.
                    if ((random.nextInt() >>> 1) % MAX_SPELLS * 10
                            + (random.nextInt() >>> 1) % MAX_SPELLS <= 25) {
                        // flags[12] marks the run as failed. battleState 5 then shows the failure
                        // and hands the turn to the enemy.
                        flags[12] = true;
                    }
                    battleState = 5;
                    break;
            }
        }
    }

    void drawBattleMenu() {
        if (flags[8]) {
            // flags[8] replaces the command menu with a two-line notice.
            int msgH = lineHeight * 2 + 2;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(panelX, centerY - lineHeight - 1, panelWidth, msgH);
            graphics.setColor(255, 0, 0);
            drawText("\u53ec\u5524\u9b54\u7269\u51fa\u6765",
                    centerX - (font.stringWidth("\u53ec\u5524\u9b54\u7269\u51fa\u6765") >> 1),
                    centerY - lineHeight, 0);
            drawText("\u4e0d\u5b58\u5728\uff01",
                    centerX - (font.stringWidth("\u4e0d\u5b58\u5728\uff01") >> 1),
                    centerY, 0);
            return;
        }

        // Draw the five command icons and the cursor under the selected one
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            // Icon 0 is iconImages[0]; icons 1..4 use iconImages[4..7]. They sit 16 pixels apart,
            // with the cursor 5 pixels in and 17 pixels below.
            if (loopIndex == 0) {
                graphics.drawImage(iconImages[0], panelX + 2, panelY + 2, 0);
            } else {
                graphics.drawImage(iconImages[loopIndex + 3], panelX + 2 + 16 * loopIndex, panelY + 2, 0);
            }
            if (choices[2] == loopIndex) {
                graphics.drawImage(cursorImages[0], panelX + 7 + 16 * loopIndex, panelY + 19, 0);
            }
        }

        // Draw command label
        graphics.setColor(0, 0, 0);
        // Label box for the selected command.
        graphics.fillRect(panelX + 82, panelY + 2, charWidth * 2, lineHeight);
        graphics.setColor(255, 255, 255);
        switch (choices[2]) {
            case 0:
                drawText("\u7269\u54c1", panelX + 82, panelY + 2, 0);
                break;
            case 1:
                drawText("\u653b\u51fb", panelX + 82, panelY + 2, 0);
                break;
            case 2:
                drawText("\u53ec\u5524", panelX + 82, panelY + 2, 0);
                break;
            case 3:
                drawText("\u8c03\u67e5", panelX + 82, panelY + 2, 0);
                break;
            case 4:
                drawText("\u9003\u8dd1", panelX + 82, panelY + 2, 0);
                break;
        }
    }

    /**
     * Summon flow: choose a slot, then confirm. A summon sets the creature's HP to half its max,
     * adds half of its stats 3 to 8 to the hero's battle stats, takes its MP cost and ends the
     * hero's turn.
     */
    void updateRecruit() {
        if (flags[0] && battleState != 2) {
            if (keyPressed[4] || keyPressed[12]) {
                choices[4]--;
                if (choices[4] < 0)
                    choices[4] = 1;
            }
            if (keyPressed[6] || keyPressed[14]) {
                choices[4]++;
                if (choices[4] > 1)
                    choices[4] = 0;
            }
            if (keyPressed[17]) {
                if (choices[4] == 0) {
                    selectedMember = choices[3];
                    // Example: a creature with max HP 40 gets HP 20, so the hero's HP rises by 10
                    // and max HP by 20, and HP is then capped at the new max.
                    partyStats[selectedMember][3] = (short) (partyStats[selectedMember][4] / 2);
                    for (int stat = 3; stat <= 8; stat++) {
                        heroBattleStats[stat] += partyStats[selectedMember][stat] / 2;
                    }
                    heroBattleStats[0] = partyStats[selectedMember][0];
                    // Bits are OR-ed in, so they accumulate across recruits. heroBattleStats[0] is
                    // replaced by the latest member's value.
                    heroBattleStats[9] |= partyStats[selectedMember][9];
                    // The cost was checked against heroBattleStats[2] before flags[0] was set, so this
                    // cannot go negative through this path.
                    heroBattleStats[2] -= partyStats[selectedMember][2];
                    if (heroBattleStats[3] > heroBattleStats[4]) {
                        heroBattleStats[3] = heroBattleStats[4];
                    }
                    memberRecruited[selectedMember] = true;
                    recruitedCount++;
                    battleState = 1;
                    flags[12] = true;
                }
                flags[0] = false;
            }
            return;
        }
        // Confirm on a slot: an already summoned creature shows flags[13], enough MP opens the
        // confirmation (flags[0]), and too little MP shows flags[8].
        if (!flags[8] && !flags[13]) {
            if (actionState == 3 && keyPressed[17]) {
                if (memberRecruited[choices[3]]) {
                    flags[13] = true;
                } else {
                    if (heroBattleStats[2] >= partyStats[choices[3]][2]) {
                        flags[0] = true;
                    } else {
                        flags[8] = true;
                    }
                }
            }
            moveCreatureSelection();
        } else {
            fadeLevel++;
            if (fadeLevel > 20 || keyPressed[17]) {
                fadeLevel = 0;
                flags[8] = false;
                flags[13] = false;
            }
        }
    }

    // Draw confirm dialogs for recruitment
    // (MP-insufficient, already-recruited popups, and "are you sure you want to
    // recruit?" confirmation flow).
    void drawDialogs() {
        if (flags[0] && battleState != 2) {
            drawYesNoDialog(partyNames[choices[3]], "\u53ec\u5524\u5417\uff1f", choices[4]);
        }
        if (flags[13]) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(panelX, centerY - lineHeight - 1, panelWidth, lineHeight * 2 + 2);
            graphics.setColor(255, 0, 0);
            drawText("\u5df2\u7ecf\u53ec\u5524",
                    centerX - (font.stringWidth("\u5df2\u7ecf\u53ec\u5524") >> 1),
                    centerY - lineHeight, 0);
            drawText("\u9644\u8eab\u7740\uff01",
                    centerX - (font.stringWidth("\u9644\u8eab\u7740\uff01") >> 1),
                    centerY, 0);
        }
        if (flags[8]) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(panelX, centerY - lineHeight / 2 - 1, panelWidth, lineHeight + 2);
            graphics.setColor(255, 0, 0);
            drawText("\u9b54\u6cd5\u503c\u4e0d\u591f\uff01",
                    centerX - (font.stringWidth("\u9b54\u6cd5\u503c\u4e0d\u591f\uff01") >> 1),
                    centerY - lineHeight / 2, 0);
        }
    }

    /**
     * The hero's attack on the enemy. The first call rolls damage and sets flags[1]. Later calls
     * show the result, using flags[5] as a one-frame flash on a hit, then pass the turn. After a
     * kill (flags[9]) they show the victory and move to experience (battleState 7), or to the
     * ending for the stage-50 boss.
     */
    void updateEnemyTurn() {
        if (flags[1]) {
            fadeLevel++;
            if (!flags[5]) {
                if (fadeLevel > 20 || keyPressed[17]) {
                    flags[1] = false;
                    flags[2] = false;
                    flags[3] = false;
                    flags[4] = false;
                    fadeLevel = 0;
                    // Play is handed back (flags[12], battleState 1) only if the defender
                    // survived. Otherwise the defeat branch below takes over.
                    if (!flags[9]) {
                        flags[12] = true;
                        battleState = 1;
                    }
                }
            } else if (fadeLevel >= 1) {
                flags[5] = false;
                fadeLevel = 0;
            }
            return;
        }
        if (flags[9]) {
            fadeLevel++;
            if (fadeLevel > 20 || keyPressed[17]) {
                // Defeating the stage-50 boss (event case 9) skips experience and plays script
                // entry 17 on the ending screen.
                if (flags[29] && stageNumber / 5 - 1 == 9) {
                    resetBattle();
                    loadImages(-1);
                    loadImages(4);
                    dialogIndex = 7;
                    loadText(dialogIndex + 10);
                    parseScript();
                    screenState = ENDING_SCREEN;
                    flags[26] = true;
                    return;
                }
                // Experience is given only for enemies at most two levels below the hero. levelGap
                // is enemy level - hero level + 3, so hero level 5 against level 4 gives 2 points.
                if (enemyStats[1] >= heroBattleStats[1] - 2) {
                    levelGap = enemyStats[1] - heroBattleStats[1] + 3;
                }
                flags[9] = false;
                fadeLevel = 0;
                flags[23] = true;
                battleState = 7;
            }
            return;
        }
        flags[1] = true;
        lastDamage = calcDamage(
                heroBattleStats[5], enemyStats[6], heroBattleStats[7], enemyStats[7],
                heroBattleStats[8], enemyStats[8], heroBattleStats[9], enemyStats[9],
                heroBattleStats[0], enemyStats[0]);
        // 0 is a miss and -1 is no damage. calcDamage has already set flags[2] or flags[3] for the
        // message.
        if (lastDamage <= 0)
            return;
        flags[5] = true;
        enemyStats[3] -= lastDamage;
        if (enemyStats[3] <= 0) {
            defeatCount++;
            enemyStats[3] = 0;
            flags[9] = true;
            // A win restores a twentieth of max MP, and HP and MP are copied back to heroStats
            // after clamping.
            heroBattleStats[2] += heroStats[12] / 20;
            if (heroBattleStats[2] > heroStats[12]) {
                heroBattleStats[2] = heroStats[12];
            }
            if (heroBattleStats[3] > heroStats[4]) {
                heroBattleStats[3] = heroStats[4];
            }
            heroStats[3] = heroBattleStats[3];
            heroStats[2] = heroBattleStats[2];
            // enemyStats[1] must be positive, or the modulo divides by zero. Level 10 pays 5 plus
            // 0..19.
            goldWon = (enemyStats[1] >> 1) + (random.nextInt() >>> 1) % (enemyStats[1] << 1);
            gold += goldWon;
        }
    }

    void drawCombatText() {
        // The sprite is no longer drawn once the enemy's HP is 0.
        if (enemyStats[3] > 0) {
            graphics.drawImage(enemyImages[enemyStats[0]], enemySpriteX, enemySpriteY, 0);
        }
        if (flags[1]) {
            // flags[5] fills the play area white for the hit flash.
            if (flags[5]) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
            } else {
                int borderH = lineHeight * 2 + 2;
                graphics.setColor(255, 160, 0);
                graphics.fillRect(panelX, panelY, 112, borderH);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(panelX + 1, panelY + 1, 110, lineHeight * 2);
                graphics.setColor(0, 0, 255);
                if (flags[2]) {
                    drawTwoLineMessage(playerName + "\u7684\u653b\u51fb!", monsterName + "\u95ea\u907f!", 0);
                } else if (flags[3]) {
                    drawTwoLineMessage("\u4e0d\u80fd\u7ed9\u4e88", "\u4f24\u5bb3!", 0);
                } else {
                    drawTwoLineMessage(playerName + "\u7684\u653b\u51fb!", lastDamage + "\u4f24\u5bb3!", 0);
                }
            }
        } else if (flags[9]) {
            int borderH2 = lineHeight * 2 + 2;
            graphics.setColor(255, 160, 0);
            graphics.fillRect(panelX, panelY, 112, borderH2);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(panelX + 1, panelY + 1, 110, lineHeight * 2);
            graphics.setColor(0, 0, 0);
            drawTwoLineMessage(monsterName + "\u51fb\u5012\u4e86!", goldWon + "\u94b1\u83b7\u5f97!", 0);
        }
    }

    /**
     * The enemy's attack on the hero, with the same two-stage message flow. Once the message ends,
     * flags[12] is cleared to return to the command menu, unless the hero fell, which leads to
     * GAME_OVER.
     */
    void updateEnemyAttack() {
        if (flags[1]) {
            fadeLevel++;
            if (!flags[5]) {
                if (fadeLevel > 20 || keyPressed[17]) {
                    flags[1] = false;
                    flags[2] = false;
                    flags[3] = false;
                    flags[4] = false;
                    if (!flags[11]) {
                        flags[12] = false;
                    }
                    fadeLevel = 0;
                }
            } else if (fadeLevel >= 1) {
                flags[5] = false;
                fadeLevel = 0;
            }
            return;
        }
        if (flags[11]) {
            fadeLevel++;
            if (fadeLevel > 20 || keyPressed[17]) {
                flags[11] = false;
                fadeLevel = 0;
                screenState = GAME_OVER;
            }
            return;
        }
        flags[1] = true;
        lastDamage = calcDamage(
                enemyStats[5], heroBattleStats[6], enemyStats[7], heroBattleStats[7],
                enemyStats[8], heroBattleStats[8], enemyStats[9], heroBattleStats[9],
                enemyStats[0], heroBattleStats[0]);
        if (lastDamage <= 0)
            return;
        flags[5] = true;
        // This mirrors updateEnemyTurn with the roles swapped, so the damage lands on heroBattleStats[3].
        heroBattleStats[3] -= lastDamage;
        if (heroBattleStats[3] <= 0) {
            heroBattleStats[3] = 0;
            flags[11] = true;
        }
    }

    void drawAttackResult() {
        if (flags[1]) {
            // flags[5] fills the play area red for a hit on the hero.
            if (flags[5]) {
                graphics.setColor(255, 0, 0);
                graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
            } else {
                int borderH3 = lineHeight * 2 + 2;
                graphics.setColor(255, 160, 0);
                graphics.fillRect(panelX, panelY, 112, borderH3);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(panelX + 1, panelY + 1, 110, lineHeight * 2);
                graphics.setColor(255, 0, 0);
                if (flags[2]) {
                    drawTwoLineMessage(monsterName, "\u8eb2\u95ea\u4e86\u653b\u51fb", 0);
                } else if (flags[3]) {
                    drawTwoLineMessage("\u6ca1\u53d7\u5230\u4f24\u5bb3\uff01", "", 0);
                } else {
                    drawTwoLineMessage(monsterName + "\u7684\u653b\u51fb\uff01", lastDamage + "\u4f24\u5bb3\uff01", 0);
                }
            }
        } else if (flags[11]) {
            int borderH4 = lineHeight * 2 + 2;
            graphics.setColor(255, 160, 0);
            graphics.fillRect(panelX, panelY, 112, borderH4);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(panelX + 1, panelY + 1, 110, lineHeight * 2);
            graphics.setColor(0, 0, 0);
            // endingType picks the defeat lines.
            switch (endingType) {
                case 1:
                    drawTwoLineMessage("\u4ec0\u4e48\uff01", "\u8fd9\u6837\u7684\u5730\u65b9......", 0);
                    break;
                case 2:
                    drawTwoLineMessage("\u8fd8...", "\u80fd\u505a...", 0);
                    break;
                default:
                    drawTwoLineMessage("\u610f\u8bc6", "\u6e10\u6e10\u7684\u6de1\u8584...", 0);
                    break;
            }
        }
    }

    /**
     * Decides a capture attempt with the vessel at itemIndex. It succeeds when a roll from 0 to 99
     * is at most the level bonus plus the HP bonus plus the vessel's column 1 (20, 40 or 60).
     * Example: hero level 5 against level 3 gives 16, max HP 60 at 15 HP gives 36, and vessel 3
     * adds 40, for 92, so 93 rolls in 100 succeed.
     */
    boolean rollEscape() { // Rolls a chance from the level gap, the enemy's remaining HP
                        // and the selected item; uses up one of that item
        int bonus = (heroBattleStats[1] - enemyStats[1]) * 8;
        if (bonus > 24)
            bonus = 24;
        int hpBonus;
        // Enemies with max HP up to 150 give 36 at a third of max HP or less, and 18 at half or
        // less. Larger ones give 26 at a fifth or less, and 13 at half or less.
        if (enemyStats[4] <= 150) {
            if (enemyStats[3] <= enemyStats[4] / 3) {
                hpBonus = 4 + 8 + 8 + 8 + 8;
            } else if (enemyStats[3] <= enemyStats[4] / 2) {
                hpBonus = 8 + 8 + 2;
            } else {
                hpBonus = 0;
            }
        } else {
            if (enemyStats[3] <= enemyStats[4] / 5) {
                hpBonus = 24 + 2;
            } else if (enemyStats[3] <= enemyStats[4] / 2) {
                hpBonus = 12 + 1;
            } else {
                hpBonus = 0;
            }
        }
        int rollTens = (random.nextInt() >>> 1) % 10 * 10;
        int rollOnes = (random.nextInt() >>> 1) % 10;
        itemCounts[itemIndex]--;
        if (rollTens + rollOnes <= hpBonus + bonus + itemTable[itemIndex][1]) {
            itemIndex = 0;
            return true;
        }
        itemIndex = 0;
        return false;
    }

    /**
     * Returns the damage of one attack, 0 on a miss, or -1 when nothing gets through, setting
     * flags[2], flags[4] or flags[3] for the message. power and weight are the attacker's power
     * and the defender's vitality, atk and def the two agility values, spd and spdDef the two
     * spirit values, flagsA and flagsB the bonus bits, and posA and posB the families.
     */
    int calcDamage(int power, int weight, int atk, int def, int spd, int spdDef,
            int flagsA, int flagsB, int posA, int posB) {
        int base = power * 10;
        int weightScaled = weight * 10;
        // Flag bonuses (30% boost)
        if ((flagsA & 1) != 0) {
            base += base * 3 / 10;
        }
        if ((flagsA & 4) != 0) {
            atk += atk * 3 / 10;
        }
        if ((flagsA & 8) != 0) {
            spd += spd * 3 / 10;
        }
        if ((flagsB & 2) != 0) {
            weightScaled += weightScaled * 3 / 10;
        }
        if ((flagsB & 4) != 0) {
            def += def * 3 / 10;
        }
        if ((flagsB & 8) != 0) {
            spdDef += spdDef * 3 / 10;
        }
        // Hit check
        int hitDiff = atk - def;
        if (hitDiff < -50)
            hitDiff = -50;
        if (hitDiff > 50)
            hitDiff = 50;
        // The hit chance is 80 plus the agility difference clamped to ±50, plus 10 with family
        // advantage, tested against a roll from 0 to 99. The lowest chance is therefore 30.
        int rollTens = (random.nextInt() >>> 1) % 10 * 10;
        int rollOnes = (random.nextInt() >>> 1) % 10;
        // posA - posB of -1 or 3 is an advantage: family 0 over 1, 1 over 2, 2 over 3 and 3 over
        // 0.
        if (posA - posB == -1 || posA - posB == 3)
            hitDiff += 10;
        if (hitDiff + 80 < rollTens + rollOnes) {
            flags[2] = true; // miss
            return 0;
        }
        // Crit check
        int speedDiff = (spd - spdDef) * 2;
        if (speedDiff > 50)
            speedDiff = 50;
        int dodgeTens = (random.nextInt() >>> 1) % 10 * 10;
        int dodgeOnes = (random.nextInt() >>> 1) % 10;
        if (posA - posB == -1 || posA - posB == 3)
            speedDiff += 10;
        if (speedDiff > dodgeTens + dodgeOnes)
            flags[4] = true;
        // Damage calc
        int base2;
        // Values stay ten times the real damage until the final / 10. A critical ignores the
        // defender's vitality, while a normal hit subtracts half of it. The signed % varies the
        // result by up to ±20%: power 6 against vitality 4 gives 60 - 20 = 40, varied by -7 to 7,
        // so 3 or 4 damage.
        if (flags[4]) {
            base2 = base; // crit: full power
            if (base2 * 2 / 10 != 0)
                base2 += random.nextInt() % (base2 * 2 / 10);
        } else {
            base2 = base - (weightScaled >> 1); // normal: power - weight/2
            if (base2 * 2 / 10 != 0)
                base2 += random.nextInt() % (base2 * 2 / 10);
        }
        // Family disadvantage (difference 1 or -3) removes a fifth of the damage.
        if (posA - posB == 1 || posA - posB == -3)
            base2 -= base2 * 2 / 10;
        if (base2 / 10 <= 0) {
            flags[3] = true; // blocked
            return -1;
        }
        return base2 / 10;
    }

    void resetBattle() { // reset battle state
        // MP recovers a tenth of heroBattleStats[12] before the copy. Both values are clamped after they
        // are copied into heroStats.
        heroBattleStats[2] += heroBattleStats[12] / 10; // recover 10% MP
        heroStats[3] = heroBattleStats[3]; // save current HP to heroStats
        heroStats[2] = heroBattleStats[2];
        if (heroStats[3] > heroStats[4])
            heroStats[3] = heroStats[4];
        if (heroStats[2] > heroStats[12])
            heroStats[2] = heroStats[12];
        // clear battle flags
        flags[1] = false;
        flags[2] = false;
        flags[3] = false;
        flags[4] = false;
        flags[29] = false;
        flags[12] = false;
        flags[0] = false;
        flags[10] = false;
        flags[9] = false;
        // Summons end with the battle, so every slot can be summoned again next time.
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            memberRecruited[loopIndex] = false;
        }
        recruitedCount = 0;
        fadeLevel = 0;
        battleState = 0;
        // Releases the enemy images; the next battle loads its own.
        loadImages(-2);
    }

    // Village controller: the main menu and its sub-screens
    void updateVillage() {
        // flags[31], left set by a load that lands in the village, is cleared here so input
        // polling resumes.
        if (flags[31]) {
            flags[31] = false;
        }
        switch (villageState) {
            case 0: // Main system menu
                if (keyPressed[4] || keyPressed[12]) {
                    choices[5]--;
                    if (choices[5] < 0)
                        choices[5] = 5;
                }
                if (keyPressed[6] || keyPressed[14]) {
                    choices[5]++;
                    if (choices[5] > 5)
                        choices[5] = 0;
                }
                if (keyPressed[17]) {
                    switch (choices[5]) { // menuItem(0-5)
                        case 0: // Item shop
                            villageState = 1;
                            flags[26] = true;
                            break;
                        case 1: // Rest → restore HP/MP/status
                            villageState = 2;
                            flags[26] = true;
                            break;
                        case 2: // Load and run a script
                            loadText(elderTalk);
                            parseScript();
                            villageState = 3;
                            flags[26] = true;
                            break;
                        case 3:
                            villageState = 4; // go to menu input handler
                            break;
                        case 4:
                            villageState = 6;
                            break;
                        case 5: // Stage select
                            villageState = 5;
                            break;
                    }
                }
                break;
            case 1: // Items shop
                switch (subState) {
                    case 0: // Select item
                        // flags[24] (not enough gold) and flags[25] (nine already held) show their
                        // notice for 20 frames or until confirm.
                        if (flags[24] || flags[25]) {
                            fadeLevel++;
                            if (fadeLevel >= 20 || keyPressed[17]) {
                                flags[24] = false;
                                flags[25] = false;
                                fadeLevel = 0;
                            }
                        } else {
                            if (keyPressed[2] || keyPressed[13]) {
                                choices[0]--;
                                if (choices[0] < 0)
                                    choices[0] = 0;
                            }
                            if (keyPressed[8] || keyPressed[15]) {
                                choices[0]++;
                                if (choices[0] > 9)
                                    choices[0] = 9;
                            }
                            if (keyPressed[17]) {
                                // Shop row choices[0] is item choices[0] + 1, so items 1 to 10 are
                                // for sale.
                                if (itemCounts[choices[0] + 1] < 9) {
                                    if (itemTable[choices[0] + 1][7] <= gold) {
                                        subState = 1;
                                    } else {
                                        flags[24] = true; // not enough gold
                                    }
                                } else {
                                    flags[25] = true; // already holding the maximum
                                }
                            }
                        }
                        break;
                    case 1: // Confirm purchase
                        if (keyPressed[4] || keyPressed[12]) {
                            choices[4] = 0;
                        }
                        if (keyPressed[6] || keyPressed[14]) {
                            choices[4] = 1;
                        }
                        if (keyPressed[17]) {
                            if (choices[4] == 0) {
                                itemCounts[choices[0] + 1]++;
                                gold -= itemTable[choices[0] + 1][7];
                            }
                            choices[4] = 0;
                            subState = 0;
                        }
                        break;
                }
                break;
            case 2: // Full healthcare
                heroStats[3] = heroStats[4]; // HP = maxHP
                heroStats[2] = heroStats[12]; // MP = maxMP
                // Resting keeps only bits 0x1, 0x10 and 0x1000 of the hero's bonus bits.
                heroStats[9] &= 4113;
                villageState = 0;
                flags[26] = true;
                break;
            case 3: // Advance the running script
                // Each confirm shows the next elder page. At the script's end, the next elder
                // entry is queued, wrapping after 5.
                if (keyPressed[17]) {
                    parseScript();
                    if (flags[34]) {
                        loadText(-1);
                        elderTalk++;
                        if (elderTalk >= 6)
                            elderTalk = 0;
                        villageState = 0;
                        flags[26] = true;
                        flags[34] = false;
                    }
                }
                break;
            case 4:
                updateSaveMenu();
                break;
            case 5: // Stage select
                // The highest selectable stage follows areaReached in steps of five: areaReached
                // 12 gives levels[2] = 10.
                int[] levels = { 1, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 };
                if (keyPressed[4] || keyPressed[12]) {
                    choices[6]--;
                    if (choices[6] < 1)
                        choices[6] = 1;
                }
                if (keyPressed[6] || keyPressed[14]) {
                    choices[6]++;
                    if (choices[6] > levels[areaReached / 5]) {
                        choices[6] = levels[areaReached / 5];
                    }
                }
                if (keyPressed[17]) {
                    flags[31] = true;
                    flags[26] = true;
                    stageNumber = choices[6];
                    if (stageNumber % 5 == 0 && stageNumber <= 20) {
                        mapData = mapLayers[stageNumber / 5 - 1];
                        mapWidth = mapWidths[stageNumber / 5 - 1];
                        mapHeight = heightTable[stageNumber / 5 - 1];
                    } else if (stageNumber == 50) {
                        mapData = mapLayers[4];
                        mapWidth = mapWidths[4];
                        mapHeight = heightTable[4];
                    } else {
                        // Mazes chosen here are 4, 6, 8, 10 or 12 cells per side, unlike the 6 to
                        // 12 used at the stage exit.
                        mapWidth = 4 + ((random.nextInt() >>> 1) % 5 << 1);
                        mapHeight = 4 + ((random.nextInt() >>> 1) % 5 << 1);
                    }
                    facing = 4;
                    playerColumn = 0;
                    playerRow = 0;
                    playerCell = 0;
                    columnWindow[0] = 0;
                    rowWindow[0] = 0;
                    columnWindow[1] = (short) mapWidth;
                    rowWindow[1] = (short) mapHeight;
                    if ((stageNumber % 5 != 0 || (stageNumber > 20 && stageNumber != 50))) {
                        mapData = generateMaze(mapWidth, mapHeight);
                    }
                    // The remainder can be negative, so encounterRate ranges from 17 to 27.
                    encounterRate = ENCOUNTER_RATE + random.nextInt() % 6;
                    screenState = DUNGEON_SCREEN;
                    villageState = 0;
                    choices[5] = 0;
                    loadImages(-4);
                    loadImages(1);
                }
                break;
        }
    }

    void drawVillage() {
        // Labels for the six village entries, padded so they line up when drawn right-aligned.
        String[] labels = new String[]{"道具屋", "    家", "长老屋", "  系统", "报告书", "  遗迹"};
        graphics.drawImage(banner, panelX + 6, panelY + 21, 0);
        graphics.setColor(255, 160, 0);
        graphics.fillRect(panelX, panelY, 112, lineHeight + 2);
        graphics.fillRect(panelX, bottomEdge - lineHeight * 2 - 2, 112, lineHeight * 2 + 2);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(panelX + 1, panelY + 1, 110, lineHeight);
        graphics.fillRect(panelX + 1, bottomEdge - lineHeight * 2 - 1, 110, lineHeight * 2);
        switch(villageState) {
        case 0:
            graphics.drawImage(faceImages[0], panelX, bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
            graphics.setColor(0, 0, 0);
            drawText("生命 " + heroStats[3] + "/" + heroStats[4], panelX + 2, panelY + 1, 0);
            drawText("魔法 " + heroStats[2], panelX + 71, panelY + 1, 0);
            graphics.setColor(0, 0, 0);

            // Outline the label by drawing it offset in a 3x3 grid
            for(rowIndex = 0; rowIndex < 3; ++rowIndex) {
                for(loopIndex = 0; loopIndex < 3; ++loopIndex) {
                    drawText(labels[choices[5]], rightEdge - (charWidth * 3 + 6) + loopIndex, bottomEdge - lineHeight * 3 - 4 + rowIndex, 0);
                }
            }

            graphics.setColor(255, 255, 255);
            drawText(labels[choices[5]], rightEdge - (charWidth * 3 + 5), bottomEdge - lineHeight * 3 - 3, 0);
            switch(choices[5]) {
            case 0:
                graphics.setColor(0, 0, 0);
                drawTwoLineMessage("物品", "购买", 1);
                break;
            case 1:
                graphics.setColor(0, 0, 0);
                drawTwoLineMessage("休息后", "回复生命和魔法值", 1);
                break;
            case 2:
                graphics.setColor(0, 0, 0);
                drawTwoLineMessage("前往长老屋", "与长老对话", 1);
                break;
            case 3:
                graphics.setColor(0, 0, 0);
                drawTwoLineMessage("保存/读取记录", "退出游戏", 1);
                break;
            case 4:
                graphics.setColor(0, 0, 0);
                drawTwoLineMessage("游戏数据", "查看", 1);
                break;
            case 5:
                graphics.setColor(0, 0, 0);
                drawTwoLineMessage("前往遗迹内", "调查", 1);
            }

            // The arrows beside the label blink on odd values of blinkCounter.
            if (blinkCounter % 2 != 0) {
                graphics.drawImage(cursorImages[3], rightEdge - (charWidth * 3 + 11), bottomEdge - lineHeight * 2 - 11, 0);
                graphics.drawImage(cursorImages[1], rightEdge - 5, bottomEdge - lineHeight * 2 - 11, 0);
            }
            break;
        case 1:
            graphics.setColor(255, 160, 0);
            graphics.fillRect(panelX, panelY + lineHeight * 2 + 3, 112, 47);
            graphics.fillRect(panelX, panelY + lineHeight + 1, font.stringWidth("所持数  " + itemCounts[choices[0] + 1]) + 2, lineHeight + 2);
            if (gold > 9999) {
                graphics.fillRect(rightEdge - font.stringWidth("????钱") - 2, panelY + lineHeight + 1, font.stringWidth("????钱") + 2, lineHeight + 2);
            } else {
                graphics.fillRect(rightEdge - font.stringWidth(gold + "钱") - 2, panelY + lineHeight + 1, font.stringWidth(gold + "钱") + 2, lineHeight + 2);
            }
            graphics.setColor(255, 255, 255);
            graphics.fillRect(panelX + 1, panelY + lineHeight * 2 + 4, 110, 45);
            graphics.fillRect(panelX + 1, panelY + lineHeight + 2, font.stringWidth("所持数  " + itemCounts[choices[0] + 1]), lineHeight);
            if (gold > 9999) {
                graphics.fillRect(rightEdge - font.stringWidth("????钱") - 1, panelY + lineHeight + 2, font.stringWidth("????钱"), lineHeight);
            } else {
                graphics.fillRect(rightEdge - font.stringWidth(gold + "钱") - 1, panelY + lineHeight + 2, font.stringWidth(gold + "钱"), lineHeight);
            }
            graphics.setColor(0, 0, 0);
            drawText("欢迎光临！", panelX + 1, panelY + 1, 0);
            drawText("所持数 " + itemCounts[choices[0] + 1], panelX + 1, panelY + lineHeight + 2, 0);
            if (gold > 9999) {
                drawText("????钱", rightEdge - font.stringWidth("????钱") - 1, panelY + lineHeight + 2, 0);
            } else {
                drawText(gold + "钱", rightEdge - font.stringWidth(gold + "钱") - 1, panelY + lineHeight + 2, 0);
            }
            drawTwoLineMessage(itemDescriptions[choices[0] + 1][0], itemDescriptions[choices[0] + 1][1], 1);
            // The shop list shows three rows: the first three items while the cursor is among
            // them, otherwise the cursor's item and the two before it, with the pointer on the
            // last row.
            if (choices[0] <= 2) {
                graphics.drawImage(cursorImages[1], panelX + 1, panelY + lineHeight * 2 + 15 * choices[0] + 1 + 8, 0);

                for(loopIndex = 0; loopIndex <= 2; ++loopIndex) {
                    drawText(itemNames[loopIndex + 1], panelX + 6, panelY + lineHeight * 2 + 4 + 15 * loopIndex, 0);
                    drawText(String.valueOf(itemTable[loopIndex + 1][7]), panelX + 81, panelY + lineHeight * 2 + 4 + 15 * loopIndex, 0);
                }
            } else {
                graphics.drawImage(cursorImages[1], panelX + 1, panelY + lineHeight * 2 + 38, 0);

                for(loopIndex = 0; loopIndex <= 2; ++loopIndex) {
                    drawText(itemNames[choices[0] + 1 - (2 - loopIndex)], panelX + 6, panelY + lineHeight * 2 + 4 + 15 * loopIndex, 0);
                    drawText(String.valueOf(itemTable[choices[0] + 1 - (2 - loopIndex)][7]), panelX + 81, panelY + lineHeight * 2 + 4 + 15 * loopIndex, 0);
                }
            }

            if (flags[24]) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(panelX, centerY - lineHeight - 1, 112, lineHeight * 2 + 2);
                graphics.setColor(255, 0, 0);
                drawText("钱", centerX + 1 - (font.stringWidth("钱") >> 1), centerY - lineHeight, 0);
                drawText("不够", centerX + 1 - (font.stringWidth("不够") >> 1), centerY, 0);
            } else if (flags[25]) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(panelX, centerY - lineHeight - 1, 112, lineHeight * 2 + 2);
                graphics.setColor(255, 0, 0);
                drawText(itemNames[choices[0] + 1] + "场所", centerX + 1 - (font.stringWidth(itemNames[choices[0] + 1] + "场所") >> 1), centerY - lineHeight, 0);
                drawText("所持数量达上限", centerX + 1 - (font.stringWidth("所持数量达上限") >> 1), centerY, 0);
            } else if (subState == 1) {
                drawYesNoDialog(itemNames[choices[0] + 1], "买入", choices[4]);
            }
            break;
        default:
            break;
        case 3:
            // The speaker's face is positioned using the size of faceImages[0].
            graphics.drawImage(faceImages[1], rightEdge - faceImages[0].getWidth(), bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
            graphics.setColor(0, 0, 0);
            drawTwoLineMessage(dialogLines[0], dialogLines[1], 1);
            break;
        case 4:
            graphics.drawImage(faceImages[0], panelX, bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
            graphics.setColor(0, 0, 0);
            drawText("生命 " + heroStats[3] + "/" + heroStats[4], panelX + 2, panelY + 1, 0);
            drawText("魔法 " + heroStats[2], panelX + 71, panelY + 1, 0);
            drawTwoLineMessage("保存记录", "读取记录", 1);
            drawSaveMenu();
            break;
        case 5:
            graphics.drawImage(faceImages[0], panelX, bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
            graphics.setColor(0, 0, 0);
            drawText("生命 " + heroStats[3] + "/" + heroStats[4], panelX + 2, panelY + 1, 0);
            drawText("魔法 " + heroStats[2], panelX + 71, panelY + 1, 0);
            if (blinkCounter % 2 != 0) {
                graphics.drawImage(cursorImages[3], centerX - (charWidth >> 1) - 11, centerY - 1, 0);
                graphics.drawImage(cursorImages[1], centerX + (charWidth >> 1) + 6, centerY - 1, 0);
            }

            drawTwoLineMessage("区域", "请选择", 1);
            graphics.setColor(192, 0, 0);
            graphics.fillRect(centerX - (charWidth >> 1) - 4, centerY - (lineHeight >> 1) - 2, charWidth + 8, lineHeight + 4);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(centerX - (charWidth >> 1) - 2, centerY - (lineHeight >> 1), charWidth + 4, lineHeight);
            graphics.setColor(255, 255, 255);
            drawText("" + choices[6], centerX - (font.stringWidth("" + choices[6]) >> 1), centerY - (lineHeight >> 1), 0);
            break;
        case 6:
            graphics.drawImage(faceImages[0], panelX, bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
            graphics.setColor(0, 0, 0);
            drawText("生命 " + heroStats[3] + "/" + heroStats[4], panelX + 2, panelY + 1, 0);
            drawText("魔法 " + heroStats[2], panelX + 71, panelY + 1, 0);
            drawTwoLineMessage("各种数据", "表示", 1);
            graphics.setColor(255, 160, 0);
            graphics.fillRect(panelX + 7, panelY + 14, 98, 84);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(panelX + 8, panelY + 15, 96, 82);
            graphics.setColor(0, 0, 0);
            drawText("到达区域 " + areaReached, panelX + 10, panelY + 19, 0);
            if (defeatCount > 999) {
                drawText("击退数 " + defeatCount, panelX + 10, panelY + 34, 0);
            } else {
                drawText("击退数   " + defeatCount, panelX + 10, panelY + 34, 0);
            }

            if (captureCount > 999) {
                drawText("捕获数 " + captureCount, panelX + 10, panelY + 49, 0);
            } else {
                drawText("捕获数   " + captureCount, panelX + 10, panelY + 49, 0);
            }

            if (escapeCount > 999) {
                drawText("逃走数 " + escapeCount, panelX + 10, panelY + 64, 0);
            } else {
                drawText("逃走数   " + escapeCount, panelX + 10, panelY + 64, 0);
            }

            if (mergeCount > 999) {
                drawText("合成数 " + mergeCount, panelX + 10, panelY + 79, 0);
            } else {
                drawText("合成数   " + mergeCount, panelX + 10, panelY + 79, 0);
            }
        }

    }

    /**
     * Five entries wrap: 0 continue, 1 new game, 2 about, 3 help, 4 exit. Without a save, entry 0
     * is skipped in both directions.
     */
    void updateTitleMenu() {
        if (keyPressed[4] || keyPressed[12]) {
            --choices[0];
            if (choices[0] < 0) {
                choices[0] = 4;
            }

            if (hasSave == 0 && choices[0] == 0) {
                choices[0] = 4;
            }
        }

        if (keyPressed[6] || keyPressed[14]) {
            ++choices[0];
            if (choices[0] > 4) {
                choices[0] = 0;
            }

            if (hasSave == 0 && choices[0] == 0) {
                choices[0] = 1;
            }
        }

        if (keyPressed[17]) {
            switch(choices[0]) {
            case 0:
                // Continue clears the script, holds input and loads the record. loadGame sets
                // screenState to the saved screen.
                loadText(-1);
                flags[31] = true;
                loadGame();
                // A record that could not be read leaves screenState 1, back to the title.
                if (screenState == INIT_SCREEN) {
                    return;
                }
                break;
            case 1:
                // New game starts the intro script. screenState stays TITLE_SCREEN, so the default
                // branch below builds the intro.
                loadText(7);
                parseScript();
                break;
            case 2:
                screenState = ABOUT_SCREEN;
                return;
            case 3:
                screenState = HELP_SCREEN;
                return;
            case 4:
                // Exit shows cp.png for 1.5 s, then ends the MIDlet.
                try {
                    this.splashImage = Image.createImage("/cp.png");
                } catch (IOException e) {
                }

                graphics.drawImage(this.splashImage, 0, 0, 0);
                this.repaint();
                this.serviceRepaints();

                try {
                    Thread.sleep(1500L);
                } catch (InterruptedException e) {
                }

                this.midlet.notifyDestroyed();
                return;
            }

            // Only actions 0 and 1 get here, because 2, 3, 4 and a failed load return early.
            // screenState, as left by the chosen action, picks which images load next.
            choices[0] = 0;
            titleImage = null;
            loadImages(3);
            switch(screenState) {
            case DUNGEON_SCREEN:
                loadImages(1);
                break;
            case VILLAGE_SCREEN:
                loadText(-1);
                loadImages(4);
                break;
            default:
                // New game: village images, the intro dialog screen, and a 2 x 2 maze for stage 1.
                loadImages(4);
                screenState = DIALOG_SCREEN;
                stageNumber = 1;
                mapWidth = 2;
                mapHeight = 2;
                mapData = generateMaze(mapWidth, mapHeight);
            }

            flags[26] = true;
        }

    }

    void drawTitleMenu() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
        graphics.drawImage(titleImage, panelX + 8, panelY + 8, 0);
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(0, 1, 16));
        switch(choices[0]) {
        case 0:
            // Anchor 17 is HCENTER | TOP, so x is the centre of the text.
            drawText("继续游戏", centerX, bottomEdge - lineHeight * 3 + lineHeight / 2, 17);
            break;
        case 1:
            drawText("新游戏", centerX, bottomEdge - lineHeight * 3 + lineHeight / 2, 17);
            break;
        case 2:
            drawText("关于", centerX, bottomEdge - lineHeight * 3 + lineHeight / 2, 17);
            break;
        case 3:
            drawText("帮助", centerX, bottomEdge - lineHeight * 3 + lineHeight / 2, 17);
            break;
        case 4:
            drawText("退出", centerX, bottomEdge - lineHeight * 3 + lineHeight / 2, 17);
        }

        drawText("<", centerX - lineHeight * 3, bottomEdge - lineHeight * 3 + lineHeight / 2, 17);
        drawText(">", centerX + lineHeight * 3, bottomEdge - lineHeight * 3 + lineHeight / 2, 17);
    }

    /**
     * Intro dialog. subState 0 pages through the opening script and, at its '+' end, asks a yes/no
     * question. Yes plays entry 8 and then goes to the village. No plays entry 9 and goes to the
     * village on the next confirm.
     */
    void handleDialog() {
        switch(subState) {
        case 0:
            if (flags[34]) {
                if (keyPressed[4] || keyPressed[12]) {
                    --choices[4];
                    if (choices[4] < 0) {
                        choices[4] = 1;
                    }
                }

                if (keyPressed[6] || keyPressed[14]) {
                    ++choices[4];
                    if (choices[4] > 1) {
                        choices[4] = 0;
                    }
                }

                if (keyPressed[17]) {
                    if (choices[4] == 0) {
                        loadText(8);
                        parseScript();
                        subState = 1;
                    } else {
                        loadText(9);
                        parseScript();
                        subState = 2;
                    }

                    choices[4] = 0;
                    flags[34] = false;
                }
            } else if (keyPressed[17]) {
                parseScript();
            }
            break;
        case 1:
            if (flags[34]) {
                subState = 0;
                screenState = VILLAGE_SCREEN;
                flags[26] = true;
                flags[34] = false;
            } else if (keyPressed[17]) {
                parseScript();
            }
            break;
        case 2:
            if (keyPressed[17]) {
                screenState = VILLAGE_SCREEN;
                subState = 0;
                dialogIndex = 0;
                flags[26] = true;
            }
        }

    }

    /**
     * Draws the intro dialog over the village picture, with the hero's face on the left or the
     * other speaker's face on the right.
     */
    void drawDialogBox() {
        try {
            graphics.drawImage(banner, panelX + 6, panelY + 21, 0);
            graphics.setColor(255, 160, 0);
            graphics.fillRect(panelX, bottomEdge - lineHeight * 2 - 2, 112, lineHeight * 2 + 2);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(panelX + 1, bottomEdge - lineHeight * 2 - 1, 110, lineHeight * 2);
            graphics.setColor(0, 0, 0);
            switch(subState) {
            case 0:
                if (flags[34]) {
                    drawYesNoDialog("长老的忠告", "需要听吗？", choices[4]);
                } else {
                    if (!dialogOpen) {
                        graphics.drawImage(faceImages[0], panelX, bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
                    } else {
                        graphics.drawImage(faceImages[1], rightEdge - faceImages[0].getWidth(), bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
                    }

                    drawTwoLineMessage(dialogLines[0], dialogLines[1], 1);
                }
                break;
            case 1:
                graphics.drawImage(faceImages[1], rightEdge - faceImages[0].getWidth(), bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
                drawTwoLineMessage(dialogLines[0], dialogLines[1], 1);
                break;
            case 2:
                graphics.drawImage(faceImages[0], panelX, bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
                drawTwoLineMessage(dialogLines[0], dialogLines[1], 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scrolls the three lines of drawIntroText up by exitCode pixels: 2 per frame, 10 per confirm,
     * until 620. It then holds for at least 30 and at most 100 frames, fades the text from white
     * to black in steps of 5, brightens the play area back to white, and moves to the village.
     */
    void updateTransition() {
        switch(subState) {
        case 0:
            if (exitCode >= 620) {
                // Wait until the timeout, or a key press after a short delay
                ++fadeLevel;
                if (fadeLevel < 100 && (fadeLevel < 30 || !keyPressed[17])) {
                    break;
                }

                fadeLevel = 255;
                ++subState;
            } else {
                if (keyPressed[17]) {
                    exitCode += 10;
                    break;
                }

                exitCode += 2;
            }
            break;
        case 1:
            fadeLevel -= 5;
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                ++subState;
            }
            break;
        case 2:
            if (fadeLevel < 200) {
                fadeLevel += 10;
            } else {
                ++fadeLevel;
            }

            if (fadeLevel >= 255) {
                fadeLevel = 0;
                dialogIndex = 0;
                subState = 0;
                flags[33] = false;
                loadImages(-1);
                loadImages(4);
                actionState = 0;
                screenState = VILLAGE_SCREEN;
                flags[26] = true;
            }
        }

    }

    void drawIntroText() {
        String[] lines = new String[]{"我也不明白到底是", "发生了什么", "事情......"};
        switch(subState) {
        case 0:
            graphics.setColor(255, 255, 255);

            for(loopIndex = 0; loopIndex < lines.length; ++loopIndex) {
                // x stays fixed four characters left of centre, and y rises as exitCode grows.
                drawText(lines[loopIndex], centerX - charWidth * 4, bottomEdge + (lineHeight + 8) * loopIndex - exitCode, 0);
            }
            break;
        case 1:
            graphics.setColor(fadeLevel, fadeLevel, fadeLevel);

            for(loopIndex = 0; loopIndex < lines.length; ++loopIndex) {
                drawText(lines[loopIndex], centerX - charWidth * 4, bottomEdge + (lineHeight + 8) * loopIndex - exitCode, 0);
            }
            break;
        case 2:
            graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
            graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
        }

    }

    /**
     * Runs the ending script inside render, because update has no ENDING_SCREEN case. Each confirm
     * advances it. At the '+' end, subState 1 fades the closing lines in, with exitCode counting
     * from 0 to 255 as the grey level.
     */
    void drawEnding() {
        switch(subState) {
        case 0:
            graphics.drawImage(banner, centerX - (banner.getWidth() >> 1), panelY + 21, 0);
            graphics.setColor(255, 160, 0);
            // The dialog box here is 224 pixels wide; render's clip trims it to the play area.
            graphics.fillRect(panelX, bottomEdge - lineHeight * 2 - 2, 224, lineHeight * 2 + 2);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(panelX + 1, bottomEdge - lineHeight * 2 - 1, 222, lineHeight * 2);
            graphics.drawImage(faceImages[0], panelX, bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
            graphics.setColor(0, 0, 0);
            drawTwoLineMessage(dialogLines[0], dialogLines[1], 1);
            if (keyPressed[17]) {
                parseScript();
                if (flags[34]) {
                    ++subState;
                    exitCode = 0;
                    flags[26] = true;
                }
            }
            break;
        case 1:
            if (exitCode >= 255) {
                exitCode = 255;
            } else {
                ++exitCode;
            }

            graphics.setColor(exitCode, exitCode, exitCode);
            drawText("非常感谢使用！", centerX - charWidth * 4, centerY - lineHeight, 0);
            drawText("希望您能喜欢！", centerX - charWidth * 3, centerY, 0);
        }

    }


	/**
	 * Handles the dungeon's modal dialogs: item pickups (flags[30]), doors (dialogIndex 0) and
	 * scripted events (dialogIndex 1 to 6).
	 */
	void updateDungeonDialog() {
		if (flags[30]) {
			switch (subState) {
				case 0:
					if (keyPressed[17]) {
						if ((mapData[playerCell] & 0x1000) != 0) {
							// The roll is 0 to 2 * stageNumber - 1, so later stages reach better
							// groups: up to 5 gives item 1, 2, 8 or 5; up to 20 a stone from 11 to
							// 15; up to 40 item 10, 3, 8 or 6; above that 4, 7 or 9. Stage 3 rolls
							// 0 to 5 and always lands in the first group.
							foundItem = (random.nextInt() >>> 1) % (stageNumber << 1);
							if (foundItem <= 5) {
								switch ((random.nextInt() >>> 1) % 4) {
									case 0:
										foundItem = 1;
										break;
									case 1:
										foundItem = 2;
										break;
									case 2:
										foundItem = 8;
										break;
									default:
										foundItem = 5;
										break;
								}
							} else if (foundItem <= 20) {
								foundItem = (random.nextInt() >>> 1) % 5 + 11;
							} else if (foundItem <= 40) {
								switch ((random.nextInt() >>> 1) % 4) {
									case 0:
										foundItem = 10;
										break;
									case 1:
										foundItem = 3;
										break;
									case 2:
										foundItem = 8;
										break;
									default:
										foundItem = 6;
										break;
								}
							} else {
								switch ((random.nextInt() >>> 1) % 3) {
									case 0:
										foundItem = 4;
										break;
									case 1:
										foundItem = 7;
										break;
									case 2:
										foundItem = 9;
										break;
									default:
										break;
								}
							}
						}
						// A key cell gives item 16 instead.
						if ((mapData[playerCell] & 0x2000) != 0) {
							foundItem = 16;
						}
						// With nine already held, step 1 shows a notice before step 2.
						if (itemCounts[foundItem] < 9) {
							subState = 2;
							break;
						}
						subState = 1;
					}
					break;
				case 1:
					if (keyPressed[17]) {
						subState = 2;
					}
					break;
				case 2:
					if (keyPressed[17]) {
						subState = 0;
						flags[30] = false;
						// Clearing the bits above 0xFFF removes the item marks, so the cell is
						// empty afterwards.
						mapData[playerCell] = (short) (mapData[playerCell] & 0xfff);
						actionState = 0;
						if (itemCounts[foundItem] < 9) {
							itemCounts[foundItem]++;
						}
					}
					break;
				default:
					break;
			}
			return;
		}
		if (dialogIndex == 0) {

			// At the end of the door text, holding a key (item 16) offers to open the door. Yes
			// clears the four door bits with mask 0xF0FF and uses up the key.
			if (flags[34]) {
				if (itemCounts[16] != 0) {
					if (keyPressed[4] || keyPressed[12]) {
						choices[4]--;
						if (choices[4] < 0)
							choices[4] = 1;
					}
					if (keyPressed[6] || keyPressed[14]) {
						choices[4]++;
						if (choices[4] > 1)
							choices[4] = 0;
					}
					if (keyPressed[17]) {
						if (choices[4] == 0) {
							mapData[playerCell] &= 61695;
							itemCounts[16]--;
						} else
							choices[4] = 0;
						flags[34] = false;
						actionState = 0;
					}
				} else if (keyPressed[17]) {
					flags[34] = false;
					actionState = 0;
				}
			} else if (keyPressed[17])
				parseScript();
		} else {
			// flags[33] event: after its last page, fadeLevel counts down from 255 by 5 while
			// drawDungeonDialog fades the panel to black, and then the transition screen starts.
			if (flags[33] && flags[34]) {
				fadeLevel -= 5;
				if (fadeLevel <= 0) {
					fadeLevel = 0;
					mapData[playerCell] |= 32;
					encounterMeter = 0;
					screenState = TRANSITION_SCREEN;
					flags[34] = false;
				}
				return;
			}
			if (keyPressed[17]) {
				parseScript();
				if (flags[34]) {
					if (flags[33]) {
						fadeLevel = 255;
						return;
					}
					// A boss event ends by loading the boss row (row 4 for stage 50) and starting
					// the battle with a fresh copy of heroStats.
					if (flags[29]) {
						loopIndex = 0;
						while (loopIndex < 11) {
							if (stageNumber == 50)
								enemyStats[loopIndex] = bossTable[4][loopIndex];
							else
								enemyStats[loopIndex] = bossTable[(stageNumber / 5) - 1][loopIndex];
							loopIndex++;
						}
						loopIndex = 0;
						while (loopIndex < 13) {
							heroBattleStats[loopIndex] = heroStats[loopIndex];
							loopIndex++;
						}

						if (stageNumber == 50)
							monsterName = bossNames[4];
						else
							monsterName = bossNames[(stageNumber / 5) - 1];
						loadImages(2);
						enemySpriteX = centerX - (enemyImages[enemyStats[0]].getWidth() >> 1);
						enemySpriteY = bottomEdge - lineHeight - 2 - enemyImages[enemyStats[0]].getHeight();
						partyCount = 0;
						loopIndex = 0;
						while (loopIndex < 5) {
							if (partyStats[loopIndex][1] != 0)
								partyCount++;
							loopIndex++;
						}
						actionState = 3;
						dialogIndex = 0;
						flags[34] = false;
						return;
					}
					// Other events are marked done with 0x20, so they do not fire again.
					actionState = 0;
					flags[34] = false;
					mapData[playerCell] |= 32;
					dialogIndex = 0;
				}
			}
		}
	}
	
	 void drawDungeonDialog() {
	        graphics.setColor(255, 160, 0);
	        graphics.fillRect(panelX, bottomEdge - (lineHeight << 1) - 2, 112, (lineHeight << 1) + 4);
	        graphics.setColor(255, 255, 255);
	        graphics.fillRect(panelX + 1, bottomEdge - (lineHeight << 1) - 1, 110, lineHeight << 1);
	        graphics.setColor(0, 0, 0);
	        if (flags[30])
	        {
	            graphics.drawImage(faceImages[0], panelX, bottomEdge - (lineHeight << 1) - 2 - faceImages[0].getHeight(), 0);
	            switch (subState) {
	                case 0:
	                    graphics.setColor(0, 0, 0);
	                    drawTwoLineMessage("\u53d1\u73b0\u4e86\u4ec0\u4e48", "\u62e3\u8d77\u6765\u4e86\uff01", 1);
	                    break;
	                case 1:
	                    drawTwoLineMessage(itemNames[foundItem], "\u5df2\u7ecf\u62ff\u4e0d\u4e0b\u4e86...", 1);
	                    break;
	                case 2:
	                    if (itemCounts[foundItem] < 9) {
	                        drawTwoLineMessage(itemNames[foundItem], "\u6536\u5165\u56ca\u4e2d\uff01", 1);
	                    } else {
	                        drawTwoLineMessage("\u5f88\u9057\u61be\uff01", "", 1);
	                    }
	                    break;
	            }
	            return;
	        }
	        if (flags[33] && flags[34]) //根据两个标志位是否为真
	        {
	            // The grey foundItem follows fadeLevel, so the panel goes from white to black as
	            // updateDungeonDialog counts down.
	            graphics.setColor(fadeLevel, fadeLevel, fadeLevel); //设置颜色
	            graphics.fillRect(panelX, panelY, panelWidth, panelHeight); //画一个实心矩形
	            return;
	        }
	        if (!dialogOpen)
	        {
	            graphics.drawImage(faceImages[0], panelX, bottomEdge - (lineHeight << 1) - 2 - faceImages[0].getHeight(), 0);
	        } else {
	            graphics.drawImage(faceImages[1], rightEdge - faceImages[0].getWidth(), bottomEdge - (lineHeight << 1) - 2 - faceImages[0].getHeight(), 0);
	        }
	        drawTwoLineMessage(dialogLines[0], dialogLines[1], 1); //画一个对话框
	        // The open-door prompt appears only for doors, once the text has ended and a key is
	        // held.
	        if (flags[34] && itemCounts[16] != 0 && dialogIndex == 0) {
	            drawYesNoDialog(itemNames[16], "\u662f\u5426\u8981\u5f00\u95e8\uff1f", choices[4]);
	        }
	    }

	/**
	 * Reads script entry index from text.dat. wordLens holds the byte length of each stored entry,
	 * so entry 2 starts after 130 + 80 = 210 bytes. A negative index clears messageText.
	 */
	void loadText(int index) {
		int[] wordLens = {130, 80, 99, 62, 196, 116, 35, 316, 372, 39, 23, 179, 202, 305, 383, 842, 88, 163};
		if (index < 0)
		{
			messageText = null;
			return;
		}
		Object lastLine = null;
		int offset = 0; //偏移量
		try {
			DataInputStream dataStream = new DataInputStream((getClass()).getResourceAsStream("/text.dat"));
			loopIndex = 0;
			while (loopIndex < index)
			{
				offset += wordLens[loopIndex]; //偏移量叠加
				loopIndex++;
			}
			dataStream.skip(offset); //跳过偏移量
			messageText = dataStream.readUTF(); //包含文字
			dataStream.close();
		} catch (Exception exception) { //捕获异常
		}
		mapIndex = 0;
	}

	// '/' 结束一行，'*' 结束一段，'+' 结束一段并弹出确认框
	void parseScript() {
		// starts[0] is where the line being read begins, and starts[1] is where the previous line
		// began.
		int[] starts = new int[2];
		int lineCount = 0;
		// A leading digit picks the speaker and is not shown: 0 selects the hero, any other digit
		// the other face.
		if (messageText.charAt(mapIndex) >= '0' && messageText.charAt(mapIndex) <= '9')
			starts[0] = mapIndex + 1;
		else
			starts[0] = mapIndex;
		try {
			while (lineCount < 2) {
				if (messageText.charAt(mapIndex) >= '0' && messageText.charAt(mapIndex) <= '9') {
					if (messageText.charAt(mapIndex) == 48)
						dialogOpen = false;
					else
						dialogOpen = true;
				}
				if (messageText.charAt(mapIndex) == 47) {
					dialogLines[lineCount] = messageText.substring(starts[0], mapIndex);
					starts[1] = starts[0];
					starts[0] = mapIndex + 1;
					++lineCount;
				}
				// A '*' right after the current character ends the page, and a '+' ends the script
				// and sets flags[34]. Both skip two characters.
				if (messageText.charAt(mapIndex + 1) == 42) {
					mapIndex += 2;
					return;
				}
				if (messageText.charAt(mapIndex + 1) == 43) {
					flags[34] = true;
					mapIndex += 2;
					return;
				}
				++mapIndex;
				// With two lines filled and no page end, mapIndex moves back to the start of the
				// second line. The next call shows that line again as the first, so the text
				// scrolls by one line.
				if (lineCount == 2)
					mapIndex -= starts[0] - starts[1];
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the small font on every call, so any font set by a caller has no effect on text drawn
	 * here.
	 */
	void drawText(String text, int x, int y, int anchor) {	//画文本
		graphics.setFont(font);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Draws the about page's fixed lines inside a frame. It clips to the whole 128 x 128 area
	 * rather than the play area. Anchor 1 | 16 centres a line on x, and 4 | 16 left-aligns it.
	 */
	void paintContact() {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(2, 2, 124, 124);
		drawText("示例游戏盒", centerX, 8, 1 | 16);
		drawText("\u66f4\u591a\u7cbe\u5f69\u8bf7\u8bbf\u95ee\uff1a", 8, 8 + (lineHeight + 2) + 4, 4 | 16);
		drawText("http://games.example", 8, 8 + (lineHeight + 2) * 2 + 4, 4 | 16);
		drawText("\u5ba2\u670d\u7535\u8bdd\uff1a", 8, 8 + (lineHeight + 2) * 3 + 8, 4 | 16);
		drawText("000-00000000", 8, 8 + (lineHeight + 2) * 4 + 8, 4 | 16);
		drawText("\u5ba2\u670dE-Mail\uff1asupport@", 8, 8 + (lineHeight + 2) * 5 + 12, 4 | 16);
		drawText("mail.games.example", 8, 8 + (lineHeight + 2) * 6 + 12, 4 | 16);
	}

	// 帮助页滚动
	void updateScroll() {
		if ((keyPressed[2] || keyPressed[13]) && helpScroll > 0)
			helpScroll--;
		if ((keyPressed[8] || keyPressed[15]) && helpScroll < 16 - 1)
			helpScroll++;
	}

	void paintHelp() {
		String[] lines = new String[]{"\u6e38\u620f\u5e2e\u52a9", "\u8fd9\u662f\u6b3e\u4eff3D\u7684\u89d2\u8272", "\u626e\u6f14\u6e38\u620f\uff0c\u73a9\u5bb6\u4f5c", "\u4e3a\u4e00\u540d\u53ec\u5524\u5e08\u6df1\u5165", "\u53e4\u9057\u8ff9\u4e2d\u5bfb\u627e\u602a\u517d", "\u5e76\u6536\u670d\u5b83\uff0c\u628a\u5b83\u4fee", "\u70bc\u6210\u6700\u5f3a\u7684\u602a\u517d\u4e0e", "\u4f60\u5e76\u80a9\u4f5c\u6218\u3002", "", "\u5de6\u529f\u80fd\u952e\uff1a\u5f39\u51fa\u83dc", "\u5355/\u786e\u5b9a", "\u53f3\u529f\u80fd\u952e\uff1a\u5730\u56fe", "/\u8fd4\u56de", "\u4e0a\u4e0b\u5de6\u53f3\u548c2\uff0c8\uff0c", "4\uff0c6\u952e\uff1a\u9009\u62e9\u6240", "\u9700\u7684\u83dc\u5355\u9879\u548c\u79fb\u52a8", "", "\u7248\u6743\u6240\u6709\uff1a", "示例科技有限", "\u516c\u53f8", "www.studio.example"};
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(2, 2, 124, 124);
		// Eight lines fit per view. The centred title at index 0 shows only when helpScroll is
		// 0.
		for (int i = 0; i < 8 && helpScroll + i < lines.length; ++i) {
			if (helpScroll + i == 0)
				this.drawText(lines[0], centerX, 8 + (lineHeight + 2) * i, 1 | 16);
			else
				this.drawText(lines[helpScroll + i], 15, 8 + (lineHeight + 2) * i, 4 | 16);
		}
	}
}
