import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements Runnable {

	private long lastTick = 0;

	static final int MODE_SELECT=2;
	static final int MENU_COUNT=4;
	static final int MODE_SYNTH=2;
	static final int MODE_DETAIL=2;
	static final int MAX_ITEMS2=9;
	static final byte DIR_NONE=0;
	static final byte MAX_SPELLS=9;
	static final byte ANIM_FRAMES=22;
	static final byte PANEL_Y=27;
	static final byte ITEM_TYPE_A=13;
	static final byte ITEM_TYPE_B=32;

	static Font font;
	static long elapsedMillis=0;
	static int hasSave=0;
	static int loopIndex;
	static int screenState=1;
	static int actionState=0;
	static int battleRound=0;
	static int battleState2=0;
	static int attackTimer=0;
	static int moveTimer=0;
	static int subState=0;
	static int battleState=0;
	static boolean dialogOpen;

	/** 按键按住状态数组 */
	public static boolean keysHeld[]=new boolean [20];

	/** 按键按下状态数组 */
	public static boolean keyPressed[]=new boolean [20];
	static int fadeLevel=0;
	static int stageNumber;
	static int cameraX;
	static int dirtyFlag;
	static byte difficulty;
	/** 地图数据 */
	static short mapData[];
	static String saveName;
	static short playerStats2[]={32,1,30,60,60,6,4,3,4,0,0,0,30};
	static short partyStats[][]=new short[5][11];

	/** 队员名称 */
	static String partyNames[]=new String[5];

	/** 奖励文字 */
	static String bonusLabels[]={"攻击 \u2191","防御 \u2191","敏捷 \u2191","精神 \u2191"};

	/** 当前队员数量 */
	static short activeCount;
	static int itemIndex;
	static int counter2;
	/** 敌人状态 */
	static short battleStats[]=new short [11];
	static short altStats[]=new short [13];
	static short flagOnce;
	/** 名字字符串 */
	static String heroName;
	/** 敌人图像坐标 */
	static int enemySpriteX;
	static int enemySpriteY;
	/** 生命条宽度（千分之一像素） */
	static int gaugeWidths[]=new int[2];
	static int recruitedCount;
	/** 经验值 */
	static int levelGap;
	static int choices[]=new int[7];
	/** 状态标志数组 */
	static boolean flags[]=new boolean [36];
	static int counter;
	static int animTick;

	private int currentMap;
	private static Random random = new Random();
	private static Graphics g = null;

	public static int panelX;
	public static int panelY;
	public static int rightEdge;
	public static int bottomEdge;
	public static int centerX;
	public static int centerY;
	public static int lineHeight;
	public static int charWidth;

	public static Image[] enemyImages = new Image[5];
	public static Image[] cardImages = new Image[8];
	public static Image[] iconImages2 = new Image[3];

	/**
	 * Draws the synthesis screen for the current battleState: mode choice, prompts, or a detail
	 * panel with a yes/no confirmation.
	 */
	void drawSynthesisPanel() { //show synthesis item
		switch(battleState) {
			case 0:
				//menu choice box
				g.setColor(0,0,0); //border
				g.fillRect(panelX,panelY+40,112,32);
				g.setColor(255,255,255); //main panel
				g.fillRect(panelX+1,panelY+41,110,30);
				g.setColor(255,0,0);
				// choices[4] picks the highlighted row, and that row's text is drawn in white to
				// stay readable on red.
				if(choices[4] == 0) //selection highlight
					g.fillRect(panelX+1,panelY+41,110,15);
				else
					g.fillRect(panelX+1,panelY+56,110,15);
			
				if(choices[4] == 0)
					g.setColor(0xffffff);
				else
					g.setColor(0x000000);
				// Text is centred on the panel by subtracting half its width from centerX+1.
				drawText("魔物ｘ魔物",centerX+1 - (font.stringWidth("魔物ｘ魔物")>>1),panelY+41,0);
				if(choices[4] == 0)
					g.setColor(0x000000); //black
				else
					g.setColor(0xffffff); 
				drawText("魔物ｘ物品",centerX+1 - (font.stringWidth("魔物ｘ物品")>>1),panelY+56,0);
				break;
			case 1:
				g.setColor(255,160,0); //border
				g.fillRect(panelX,panelY+40,112,32);
				g.setColor(255,255,255); //main panel
				g.fillRect(panelX+1,panelY+41,110,30);
				g.setColor(0,0,0);	//text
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
					g.setColor(255,160,0); //border
					g.fillRect(panelX,panelY+40,112,32);
					g.setColor(255,255,255); //main panel
					g.fillRect(panelX+1,panelY+41,110,30);
					g.setColor(0,0,0);	//text
					drawText("请选择",panelX + 1,panelY + 41,0);
					drawText("需要合成的魔物",panelX + 1,panelY + 56,0);
				}
				else {
					g.setColor(255,160,0); //border
					g.fillRect(panelX,panelY+40,112,32);
					g.setColor(255,255,255); //main panel
					g.fillRect(panelX+1,panelY+41,110,30);
					g.setColor(0,0,0);	//text
					drawText("请选择",panelX + 1,panelY + 41,0);
					drawText("需要合成的物品！",panelX + 1,panelY + 56,0);
				}
				break;
			case 4:
				drawDetailPanel();
				if(flags[21] == true) {
					drawYesNoDialog(saveName + "ｘ" + partyNames[choices[3]],"合成",choices[4]);
				}
				break;
			case 5:
				//物品合成
				drawPanel(choices[0]);
				if(flags[21] == true) {
					drawYesNoDialog(saveName + "ｘ" + itemNames[itemIndex],"合成",choices[4]);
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
	 * Handles the save/load/return menu. Key 17 runs the highlighted entry.
	 */
	void updateMenuInput() {
		if(keyPressed[8] || keyPressed[15]) {
			choices[4]++;
			// choices[4] cycles through 0..2 in both directions. Keys 8/15 move down and keys 2/13
			// move up.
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
					// Any non-zero hasSave enables the load entry below.
					hasSave = 256;
					flags[31] = false;
					break;
				case 1:
					if(hasSave != 0) {
						flags[31] = true;
						loadGame();
						// These reloads depend on the screenState that loadGame() restored, so
						// they must follow it.
						switch(screenState) {
							case 3:
								loadImages(1);
								loadImages(-4);
								break;
							case 6:
								loadImages(-1);
								loadImages(4);
								break;
							default:
								break;
						}
						// Transient state and cursors are cleared so the loaded game resumes from
						// idle.
						actionState = 0;
						attackTimer = 0;
						subState = 0;
						moveTimer = 0;
						choices[1] = 0;
						choices[5] = 0;
						choices[4] = 0;
						flags[26] = true;
					}
					break;
				case 2:
					// This reset matches resetGame(); keep the two in step.
					screenState = 1;
					actionState = 0;
					battleRound = 0;
					battleState2 = 0;
					attackTimer = 0;
					moveTimer = 0;
					subState = 0;
					battleState = 0;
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
	 * Returns to screen state 1 on key 17, clearing battle state and releasing image groups.
	 */
	void resetGame() {
		if(keyPressed[17]) {
			screenState = 1;
			actionState = 0;
			battleRound = 0;
			battleState2 = 0;
			attackTimer = 0;
			moveTimer = 0;
			subState = 0;
			battleState = 0;
			loadImages(-1);
			loadImages(-2);
			loadImages(-4);
		}
	}

	/**
	 * Draws the three-entry save menu, highlighting choices[4].
	 */
	void drawSaveMenu() {
		g.setColor(0,0,0);
		// The box is eight characters wide and three lines tall, centred on screen, with a
		// one-pixel black border drawn first.
		g.fillRect(centerX - (charWidth << 2) - 1,centerY - (lineHeight * 3) / 2 - 1,(charWidth << 3) + 2,lineHeight * 3 + 2); //选择框
		g.setColor(255,255,255);
		g.fillRect(centerX - (charWidth << 2),centerY - (lineHeight * 3) / 2,(charWidth << 3),lineHeight * 3);
		g.setColor(255,0,0); //selection
		switch(choices[4]) {
			case 0:
				g.fillRect(centerX - (charWidth << 2),centerY - (lineHeight * 3) / 2,(charWidth << 3),lineHeight);
				break;
			case 1:
				g.fillRect(centerX - (charWidth << 2),centerY - (lineHeight / 2),(charWidth << 3),lineHeight);
				break;
			case 2: //返回主界面
				g.fillRect(centerX - (charWidth << 2),centerY + (lineHeight / 2),(charWidth << 3),lineHeight + 1);
				break;
			default:
				break;
		}
		if(choices[4] == 0)
			g.setColor(0xffffff);
		else
			g.setColor(0x000000); //黑色字
			
		drawText("保存记录",centerX+1 - (font.stringWidth("保存记录")>>1),centerY - lineHeight * 3 / 2,0);
		if(choices[4] == 1)
			g.setColor(0xffffff);
		else
			g.setColor(0x000000); //黑色字
		drawText("读取记录",centerX+1 - (font.stringWidth("读取记录")>>1),centerY - lineHeight / 2,0);
		if(choices[4] == 2)
			g.setColor(0xffffff);
		else
			g.setColor(0x000000); //黑色字
		drawText("返回主界面",centerX+1 - (font.stringWidth("返回主界面")>>1),centerY + lineHeight / 2,0);
	}

	/**
	 * Draws a single highlighted "return to main screen" button, centred on screen.
	 */
	void drawBackButton() {
		g.setColor(0,0,0); //黑色
		g.fillRect(centerX - (charWidth << 2) - 1,centerY - (lineHeight / 2),(charWidth << 3) + 2,lineHeight + 8); //外框
		g.setColor(255,0,0);
		g.fillRect(centerX - (charWidth << 2),centerY - (lineHeight / 2) + 1,(charWidth << 3),lineHeight + 6); //内框
		g.setColor(255,255,255);
		drawText("返回主界面",centerX+1 - (font.stringWidth("返回主界面")>>1),centerY - (lineHeight / 2) + 4,0);
	}

	/**
	 * Runs one battle frame: recomputes both HP gauges, then advances the step held in
	 * battleState2.
	 */
	void updateState() {
		// Gauge widths are kept in thousandths of a pixel on a 24-pixel scale. The division runs
		// before the multiply, so with max 60 and current 30 it gives 24000 - 400*30 = 12000, a
		// 12-pixel bar. Max HP in index 4 must not be zero or this throws.
		gaugeWidths[0] = (24000 - (24000 / ((int)altStats[4]) * ((int)altStats[4] - (int)altStats[3])));
		gaugeWidths[1] = (24000 - (24000 / ((int)battleStats[4]) * ((int)battleStats[4] - (int)battleStats[3])));
		switch(battleState2) {
			case 0:
				// fadeLevel counts frames. The message stays up for 21 frames unless key 17 skips
				// it, and the counter is reset before the next use.
				fadeLevel++;
				if(fadeLevel > 20 || keyPressed[17] == true) {
					choices[2] = 1;
					battleState2 = 1;
					fadeLevel = 0;
				}
				break;
			case 1: //戦闘メニュー
				if(flags[12] == true || flags[11] == true) {
					updateEnemyAttack();
					break;
				}
				flagOnce = 2;
				handleMenuInput();
				break;
			case 2:
			updateMenu();
			break;
			case 3:
			updateRecruit();
			break;
			case 4:
			if(flags[6] == true)
				fadeLevel++;
			if(fadeLevel > 20 || keyPressed[17] == true) {
				battleState2 = 1;
				fadeLevel = 0;
			}
			break;
			case 5:
			fadeLevel++;
			if(fadeLevel > 20 || keyPressed[17] == true) {
				// flags[12] means the escape failed, so control returns to the battle menu instead
				// of leaving battle.
				if(flags[12] == true) {
					battleState2 = 1;
					fadeLevel = 0;
					break;
				}
				if(flags[29]) {
					// stageNumber 5..9 selects case 0, 10..14 selects case 1, and so on; 50..54
					// reaches case 9. A faked press of key 13 makes movePlayer() take one step
					// using the difficulty set just before it.
					switch(stageNumber / 5 - 1) {
						case 0:
							difficulty = 2;
							keyPressed[13] = true;
							movePlayer();
							difficulty = 4;
						break;
						case 1:
							difficulty = 8;
							keyPressed[13] = true;
							movePlayer();
							difficulty = 4;
						break;
						case 2:
							difficulty = 4;
							keyPressed[13] = true;
							movePlayer();
							difficulty = 8;
						break;
						case 3:
							difficulty = 8;
							keyPressed[13] = true;
							movePlayer();
						break;
						case 9:
							difficulty = 4;
							keyPressed[13] = true;
							movePlayer();
						break;
						default:
						break;
					}
					flags[29] = false;
				}
				animTick++;
				resetBattle();
				actionState = 0;
			}
			break;
			case 6:
			updateCombat();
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
			// remainder carries over in playerStats2[11].
			if(levelGap > 0) {
				playerStats2[11]++;
				levelGap--;
				if(playerStats2[11] < 17)
					break;
				flags[14] = true;
				playerStats2[11] -= 17;
				playerStats2[1]++;
				for(int i = 2; i <= 8; i++) {
					// The shift keeps the random value non-negative. With a growthTable entry of
					// 3, the value 0..2999 becomes 0..2 after /1000, so each stat grows by 1..3.
					playerStats2[i] += (random.nextInt() >>> 1) % (growthTable[playerStats2[10]][i - 2] * 1000) / 1000 + 1;
				}
				playerStats2[12] += (random.nextInt() >>> 1) % 2;
				playerStats2[4] += 6;
				playerStats2[12] += 3;
				if(playerStats2[1] >= 15) {
					playerStats2[4]++;
					playerStats2[12] += 1;
				}
				if(playerStats2[1] >= 30) {
					playerStats2[4]++;
					playerStats2[12] += 1;
				}
				// Level-up refills current HP (3) and index 2 to their new maxima. It then copies
				// them into altStats so the battle panel shows them at once.
				playerStats2[3] = playerStats2[4];
				playerStats2[2] = playerStats2[12];
				altStats[3] = playerStats2[4];
				altStats[2] = playerStats2[12];
				break;
			}
			fadeLevel++;
			if(fadeLevel > 20 || keyPressed[17] == true) {
				flags[23] = false;
				if(flags[29]) {
					mapData[cameraX] |= 0x20;
					dirtyFlag = 0;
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
						// The key adds 30, so the 30-frame wait ends on this frame.
						if(keyPressed[17] == true)
							fadeLevel += 30;
						if(fadeLevel >= 30) {
							// 取最高位序号作为加成标签
							counter2 = 0;
							// counter2 ends as the index of the highest set bit of
							// partyStats[..][9]. For example, 4 gives 2 and picks bonusLabels[2].
							// A value of 0 leaves -1, which the status panel skips.
							for(int j = partyStats[choices[3]][9]; j > 0; j /= 2) {
								counter2++;
							}
							counter2--;
							fadeLevel = 0;
							subState += 1;
						}
						break;
					case 1:
						counter2 = 0;
						for(int j = partyStats[choices[3]][9]; j > 0; j /= 2) {
							counter2++;
						}
						counter2--;
						if(keyPressed[4] == true || keyPressed[12] == true) {
							choices[3]--;
							// Wrapping relies on activeCount being at least 1; with 0 the index
							// becomes -1.
							if(choices[3] < 0)
								choices[3] = activeCount - 1;
						}
						if(keyPressed[6] == true || keyPressed[14] == true) {
							choices[3]++;
							if(choices[3] > activeCount - 1)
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
								// Confirming with choices[0] == 0 overwrites the chosen slot with
								// the enemy. Any other choice returns to slot selection.
								partyNames[choices[3]] = heroName;
								loopIndex = 0;
								while(loopIndex < 11) {
									partyStats[choices[3]][loopIndex] = battleStats[loopIndex];
									loopIndex++;
								}
								if(flags[29]) {
									mapData[cameraX] |= 0x20;
									dirtyFlag = 0;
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
				if(flags[18]) {
					counter++;
					// All five party slots are full, so the flow switches to choosing a member to
					// replace (flags[20], subState 0).
					if(activeCount >= 5) {
						flags[20] = true;
						subState = 0;
						break;
					}
					partyNames[activeCount] = heroName;
					loopIndex = 0;
					while(loopIndex < 11) {
						partyStats[activeCount][loopIndex] = battleStats[loopIndex];
						loopIndex++;
					}
					// The recruit joins with current HP set to its max HP.
					partyStats[activeCount][3] = battleStats[4];
					if(flags[29]) {
						mapData[cameraX] |= 0x20;
						dirtyFlag = 0;
					}
					resetBattle();
					actionState = 0;
					break;
				}
				battleState2 = 1;
				fadeLevel = 0;
				flags[12] = true;
			}
			break;
			default:
			break;
		}
	}
	/**
	 * Draws the player's HP/MP bar, both gauges, and the panel for the current battleState2.
	 */
	void drawStatusPanel() {
		//state drawing
		g.setColor(255,160,0);
		g.fillRect(panelX,bottomEdge-lineHeight-2,112,lineHeight + 2);
		g.setColor(255,255,255);
		g.fillRect(panelX + 1,bottomEdge-lineHeight-1,110,lineHeight);
		g.setColor(0,0,0);
		drawText("命",panelX + 2,bottomEdge-lineHeight-1,0);
		// Max values above 999 are shown as "???" so the text fits the panel.
		if((int)altStats[4] > 999)
			drawText("" + (int)altStats[3] + "/???",panelX + 18,bottomEdge-lineHeight-1,0);
		else
			drawText("" + (int)altStats[3] + "/" + (int)altStats[4],panelX + 18,bottomEdge-lineHeight-1,0);
		drawText("魔",panelX + 71,bottomEdge-lineHeight-1,0);
		drawText("" + (int)altStats[2],panelX + 87,bottomEdge-lineHeight-1,0);
		g.setColor(0,0,0);
		g.fillRect(panelX + 2,bottomEdge-lineHeight-7,25,3);
		g.fillRect(rightEdge - 27,panelY + (lineHeight << 1) + 4,25,3);
		g.setColor(0,255,255);
		// Dividing by 1000 turns the stored width back into pixels, at most 24 inside the 25-pixel
		// black bar.
		g.fillRect(panelX + 2,bottomEdge-lineHeight-7,gaugeWidths[0] / 1000,2);
		g.setColor(255,0,0);
		g.fillRect(rightEdge - 27,panelY + (lineHeight << 1) + 4,gaugeWidths[1] / 1000,2);
		switch(battleState2) {
			case 0:
			// battleStats[0] indexes enemyImages, so it must stay within 0..4.
			g.drawImage(enemyImages[(int)battleStats[0]],enemySpriteX,enemySpriteY,0);
			g.setColor(255,160,0);
			g.fillRect(panelX,panelY,112,(lineHeight << 1) + 2);
			g.setColor(255,255,255);
			g.fillRect(panelX + 1,panelY + 1,110,lineHeight << 1);
			g.setColor(0,0,0);
			
			drawTwoLineMessage(heroName + "出现！","",0);
			break;
			case 1:
			if(flags[12] == true || flags[11] == true) {
				g.drawImage(enemyImages[(int)battleStats[0]],enemySpriteX - 4,enemySpriteY + 2,0);
				drawAttackResult();
				break;
			}
			g.drawImage(enemyImages[(int)battleStats[0]],enemySpriteX,enemySpriteY,0);
			drawMenu();
			break;
			case 2:
			g.drawImage(enemyImages[(int)battleStats[0]],enemySpriteX,enemySpriteY,0);
			drawPanel(choices[0]);
			break;
			case 3:
			g.drawImage(enemyImages[(int)battleStats[0]],enemySpriteX,enemySpriteY,0);
			drawDetailPanel();
			drawDialogs();
			break;
			case 4:
			g.drawImage(enemyImages[(int)battleStats[0]],enemySpriteX,enemySpriteY,0);
			if(flags[6] == true) {
				g.setColor(255,160,0);
				g.fillRect(panelX,panelY,112,(lineHeight << 1) + 2);
				g.setColor(255,255,255);
				g.fillRect(panelX + 1,panelY + 1,110,lineHeight << 1);
				drawTwoLineMessage(heroName,"不能调查!",0);
				break;
			}
			g.setColor(255,160,0);
			g.fillRect(panelX + 7,panelY + 7,98,98);
			g.setColor(255,255,255);
			g.fillRect(panelX + 8,panelY + 8,96,96);
			g.setColor(0,0,0);
			drawText(heroName,panelX + 10,panelY + 12,0);
			drawText("等级",panelX + 10,panelY + 27,0);
			drawText("" + (int)battleStats[1],panelX + 33,panelY + 27,0);
			drawText("魔",panelX + 58,panelY + 27,0);
			drawText("" + (int)battleStats[2],panelX + 81,panelY + 27,0);
			drawText("命",panelX + 10,panelY + 42,0);
			drawText("" + (int)battleStats[3] + "/" + (int)battleStats[4],panelX + 33,panelY + 42,0);
			drawText("力量",panelX + 10,panelY + 57,0);
			drawText("" + (int)battleStats[5],panelX + 33,panelY + 57,0);
			drawText("活力",panelX + 58,panelY + 57,0);
			drawText("" + (int)battleStats[6],panelX + 81,panelY + 57,0);
			drawText("敏捷",panelX + 10,panelY + 72,0);
			drawText("" + (int)battleStats[7],panelX + 33,panelY + 72,0);
			drawText("精力",panelX + 58,panelY + 72,0);
			drawText("" + (int)battleStats[8],panelX + 81,panelY + 72,0);
			// counter2 is -1 when the enemy has no bonus bit; no label is drawn then.
			if(counter2>=0)
				drawText(bonusLabels[counter2],panelX + 10,panelY + 87,0);
			break;
			case 5:
//撤退
			if(flags[12] == true) {
				g.drawImage(enemyImages[(int)battleStats[0]],enemySpriteX,enemySpriteY,0);
				g.setColor(255,160,0);
				g.fillRect(panelX,panelY,112,(lineHeight << 1) + 2);
				g.setColor(255,255,255);
				g.fillRect(panelX + 1,panelY + 1,110,lineHeight << 1);
				g.setColor(0,0,0);
				drawTwoLineMessage("逃跑失败！","",0);
			}
			else {
				g.setColor(255,160,0);
				g.fillRect(panelX,panelY,112,(lineHeight << 1) + 2);
				g.setColor(255,255,255);
				g.fillRect(panelX + 1,panelY + 1,110,lineHeight << 1);
				g.setColor(0,0,0);
				drawTwoLineMessage("逃跑成功！","",0);
			}
			break;
			case 6:
			drawCombatText();
			break;
			case 7:
			drawDetailPanel();
			if(flags[14] == true) {
				g.setColor(255,160,0);
				g.fillRect(panelX,panelY,112,(lineHeight << 1) + 2);
				g.setColor(255,255,255);
				g.fillRect(panelX + 1,panelY + 1,110,lineHeight << 1);
				g.setColor(0,0,0);
				drawTwoLineMessage("等级提升！",playerStats2[1] + "等级！",0);
				return;
			}
			break;
			case 8:
			if(flags[20]) {
				drawDetailPanel();
				break;
			}

			g.setColor(255,160,0);
			g.fillRect(panelX,panelY,112,(lineHeight << 1) + 2);
			g.setColor(255,255,255);
			g.fillRect(panelX + 1,panelY + 1,110,lineHeight << 1);
			g.setColor(0,0,0);
			if(flags[18]) {
				drawTwoLineMessage(heroName + "封入","到魔筒里！",0);
				break;
			}
			g.drawImage(enemyImages[(int)battleStats[0]],enemySpriteX,enemySpriteY,0);
			drawTwoLineMessage(heroName + "封入","没有成功！",0);
			break;
			default:
			break;
		}
	}

	
}
