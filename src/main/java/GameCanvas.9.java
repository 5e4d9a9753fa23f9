import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements Runnable {

	void updateDialog() {
		if (flags[30]) {
			switch (subState) {
				case 0:
					if (keyPressed[17]) {
						if ((mapData[cameraX] & 0x1000) != 0) {
							// The unsigned shift keeps the roll non-negative before the modulo.
							// The roll lies in [0, 2*stageNumber), so stage 10 gives 0..19, and
							// stageNumber must be at least 1.
							level = (random.nextInt() >>> 1) % (stageNumber << 1);
							if (level <= 5) {
								switch ((random.nextInt() >>> 1) % 4) {
									case 0:
										level = 1;
										break;
									case 1:
										level = 2;
										break;
									case 2:
										level = 8;
										break;
									default:
										level = 5;
										break;
								}
							} else if (level <= 20) {
								level = (random.nextInt() >>> 1) % 5 + 11;
							} else if (level <= 40) {
								switch ((random.nextInt() >>> 1) % 4) {
									case 0:
										level = 10;
										break;
									case 1:
										level = 3;
										break;
									case 2:
										level = 8;
										break;
									default:
										level = 6;
										break;
								}
							} else {
								switch ((random.nextInt() >>> 1) % 3) {
									case 0:
										level = 4;
										break;
									case 1:
										level = 7;
										break;
									case 2:
										level = 9;
										break;
									default:
										break;
								}
							}
						}
						// Bit 0x2000 overrides any random pick with item 16, the item the door
						// prompt uses up.
						if ((mapData[cameraX] & 0x2000) != 0) {
							level = 16;
						}
						// Counts stop at 9. A full stack passes through subState 1 to show the
						// full message before subState 2.
						if (itemCounts[level] < 9) {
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
						// Keeping only the low 12 bits clears 0x1000 and 0x2000, so the tile
						// cannot be picked up again.
						mapData[cameraX] = (short) (mapData[cameraX] & 0xfff);
						actionState = 0;
						if (itemCounts[level] < 9) {
							itemCounts[level]++;
						}
					}
					break;
				default:
					break;
			}
			return;
		}
		if (dialogIndex == 0) {

			if (flags[34]) {
				if (itemCounts[16] != 0) {
					if (keyPressed[4] || keyPressed[12]) {
						// The cursor wraps between 0 and 1 only.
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
							// 61695 is 0xF0FF, which clears bits 8 to 11 of the tile while one
							// item 16 is used up.
							mapData[cameraX] &= 61695;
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
			if (flags[33] && flags[34]) {
				// Starting from 255, this takes 51 updates to reach 0.
				fadeLevel -= 5;
				if (fadeLevel <= 0) {
					fadeLevel = 0;
					// Bit 32 marks the tile as done.
					mapData[cameraX] |= 32;
					dirtyFlag = 0;
					screenState = 7;
					flags[34] = false;
				}
				return;
			}
			if (keyPressed[17]) {
				parseScript();
				// parseScript sets flags[34] when the page ended with '+'.
				if (flags[34]) {
					if (flags[33]) {
						fadeLevel = 255;
						return;
					}
					if (flags[29]) {
						loopIndex = 0;
						while (loopIndex < 11) {
							// The boss row is stageNumber/5 - 1, so stage 5 gives 0 and stage 20
							// gives 3. Stage 50 is forced to row 4 because 50/5 - 1 = 9 is past
							// the five rows. Stages below 5 would index -1.
							if (stageNumber == 50)
								battleStats[loopIndex] = bossStats[4][loopIndex];
							else
								battleStats[loopIndex] = bossStats[(stageNumber / 5) - 1][loopIndex];
							loopIndex++;
						}
						loopIndex = 0;
						while (loopIndex < 13) {
							altStats[loopIndex] = playerStats2[loopIndex];
							loopIndex++;
						}

						if (stageNumber == 50)
							heroName = bossNames[4];
						else
							heroName = bossNames[(stageNumber / 5) - 1];
						loadImages(2);
						// Centres the enemy horizontally and rests its bottom one text line plus 2
						// pixels above bottomEdge.
						enemySpriteX = centerX - (enemyImages[battleStats[0]].getWidth() >> 1);
						enemySpriteY = bottomEdge - lineHeight - 2 - enemyImages[battleStats[0]].getHeight();
						activeCount = 0;
						loopIndex = 0;
						while (loopIndex < 5) {
							if (partyStats[loopIndex][1] != 0)
								activeCount++;
							loopIndex++;
						}
						actionState = 3;
						dialogIndex = 0;
						flags[34] = false;
						return;
					}
					actionState = 0;
					flags[34] = false;
					mapData[cameraX] |= 32;
					dialogIndex = 0;
				}
			}
		}
	}
	
	 void paintPanel() {
	        graphics.setColor(255, 160, 0);
	        // An orange frame 112 wide and two text lines plus 4 pixels tall, with the white fill
	        // 1 pixel inside it.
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
	                    drawTwoLineMessage(itemNames[level], "\u5df2\u7ecf\u62ff\u4e0d\u4e0b\u4e86...", 1);
	                    break;
	                case 2:
	                    if (itemCounts[level] < 9) {
	                        drawTwoLineMessage(itemNames[level], "\u6536\u5165\u56ca\u4e2d\uff01", 1);
	                    } else {
	                        drawTwoLineMessage("\u5f88\u9057\u61be\uff01", "", 1);
	                    }
	                    break;
	            }
	            return;
	        }
	        if (flags[33] && flags[34]) //根据两个标志位是否为真
	        {
	            // The grey level follows fadeLevel, so the panel goes from white to black as
	            // updateDialog counts down.
	            graphics.setColor(fadeLevel, fadeLevel, fadeLevel); //设置颜色
	            graphics.fillRect(panelX, panelY, panelWidth, panelHeight); //画一个实心矩形
	            return;
	        }
	        // parseScript sets the speaker: digit '0' draws face 0 on the left, any other digit
	        // draws face 1 on the right.
	        if (!dialogOpen)
	        {
	            graphics.drawImage(faceImages[0], panelX, bottomEdge - (lineHeight << 1) - 2 - faceImages[0].getHeight(), 0);
	        } else {
	            graphics.drawImage(faceImages[1], rightEdge - faceImages[0].getWidth(), bottomEdge - (lineHeight << 1) - 2 - faceImages[0].getHeight(), 0);
	        }
	        drawTwoLineMessage(dialogLines[0], dialogLines[1], 1); //画一个对话框
	        if (flags[34] && itemCounts[16] != 0 && dialogIndex == 0) {
	            drawYesNoDialog(itemNames[16], "\u662f\u5426\u8981\u5f00\u95e8\uff1f", choices[4]);
	        }
	    }

	void loadText(int index) {
		// The byte length of each record in text.dat, in file order, so index may be at most 18.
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
			// Skips the records before index. For index 2 it skips 130 + 80 = 210 bytes, so the
			// stream sits at that record's readUTF length prefix.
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
		// mapIndex is reset even when reading failed, and then messageText keeps its previous
		// value.
		mapIndex = 0;
	}

	// '/' 结束一行，'*' 结束一段，'+' 结束一段并弹出确认框
	void parseScript() {
		// starts[0] is the start of the current line and starts[1] the start of the previous one.
		int[] starts = new int[2];
		int lineCount = 0;
		// A leading speaker digit is left out of the line text.
		if (messageText.charAt(mapIndex) >= '0' && messageText.charAt(mapIndex) <= '9')
			starts[0] = mapIndex + 1;
		else
			starts[0] = mapIndex;
		// Running past the end of messageText throws, and the catch keeps whatever lines were
		// found so far.
		try {
			while (lineCount < 2) {
				// Any digit scanned sets the speaker, not only a leading one.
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
				// Terminators are checked one character ahead, so a '*' or '+' right after a '/'
				// ends the page and mapIndex moves past it.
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
				// After two lines with no terminator, mapIndex goes back to the start of the
				// second line, so the next page repeats it. With "ab/cd/ef" it resumes at index 3.
				if (lineCount == 2)
					mapIndex -= starts[0] - starts[1];
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void drawText(String text, int x, int y, int anchor) {	//画文本
		graphics.setFont(font);
		graphics.drawString(text, x, y, anchor);
	}

	void paintContact() {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(2, 2, 124, 124);
		// Anchor 1|16 is HCENTER|TOP, and 4|16 below is LEFT|TOP.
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
		if ((keyPressed[2] || keyPressed[13]) && extraCounter > 0)
			extraCounter--;
		if ((keyPressed[8] || keyPressed[15]) && extraCounter < 16 - 1)
			extraCounter++;
	}

	void paintHelp() {
		String[] lines = new String[]{"\u6e38\u620f\u5e2e\u52a9", "\u8fd9\u662f\u6b3e\u4eff3D\u7684\u89d2\u8272", "\u626e\u6f14\u6e38\u620f\uff0c\u73a9\u5bb6\u4f5c", "\u4e3a\u4e00\u540d\u53ec\u5524\u5e08\u6df1\u5165", "\u53e4\u9057\u8ff9\u4e2d\u5bfb\u627e\u602a\u517d", "\u5e76\u6536\u670d\u5b83\uff0c\u628a\u5b83\u4fee", "\u70bc\u6210\u6700\u5f3a\u7684\u602a\u517d\u4e0e", "\u4f60\u5e76\u80a9\u4f5c\u6218\u3002", "", "\u5de6\u529f\u80fd\u952e\uff1a\u5f39\u51fa\u83dc", "\u5355/\u786e\u5b9a", "\u53f3\u529f\u80fd\u952e\uff1a\u5730\u56fe", "/\u8fd4\u56de", "\u4e0a\u4e0b\u5de6\u53f3\u548c2\uff0c8\uff0c", "4\uff0c6\u952e\uff1a\u9009\u62e9\u6240", "\u9700\u7684\u83dc\u5355\u9879\u548c\u79fb\u52a8", "", "\u7248\u6743\u6240\u6709\uff1a", "示例科技有限", "\u516c\u53f8", "www.studio.example"};
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(2, 2, 124, 124);
		// Eight lines fit per view. The centred title at index 0 shows only when extraCounter is
		// 0.
		for (int i = 0; i < 8 && extraCounter + i < lines.length; ++i) {
			if (extraCounter + i == 0)
				this.drawText(lines[0], centerX, 8 + (lineHeight + 2) * i, 1 | 16);
			else
				this.drawText(lines[extraCounter + i], 15, 8 + (lineHeight + 2) * i, 4 | 16);
		}
	}

	private long timer = 0L;
	static final int LEVEL_COUNT = 5;
	static final int PARTY_SIZE = 6;
	static final byte SLOT_COUNT = 6;
	static final byte MAX_ITEMS = 10;
	static final byte MAX_FLAG_INDEX = 31;
	static Font font;
	static int loopIndex;
	static int screenState = 1;
	static int actionState = 0;
	static int subState = 0;
	static int mapIndex;
	static String messageText;
	static String[] dialogLines = new String[2];
	static boolean dialogOpen;
	static short dialogIndex;
	public static boolean[] keyPressed = new boolean[20];
	static int fadeLevel = 0;
	static int stageNumber;
	static int cameraX;
	static int dirtyFlag;
	static short[] mapData;
	static short[] playerStats2 = { 32, 1, 30, 60, 60, 6, 4, 3, 4, 0, 0, 0, 30 };
	static short[][] partyStats = new short[5][11];
	static String[] bossNames = { "影子战士", "混乱剑士", "魔鬼骑士", "暗黑斗士", "邪神" };
	static short[] itemCounts = new short[17];
	static short activeCount;
	static short[] battleStats = new short[11];
	static short[] altStats = new short[13];
	static String heroName;
	static int enemySpriteX;
	static int enemySpriteY;
	static int level;
	static int[] choices = new int[7];
	static boolean[] flags = new boolean[36];
	static int counter;
	private static Random random = new Random();
	private static Graphics graphics = null;
	public static int panelX;
	public static int panelY;
	public static int rightEdge;
	public static int bottomEdge;
	public static int panelWidth;
	public static int panelHeight;
	public static int centerX;
	public static int lineHeight;
	public static Image[] enemyImages = new Image[5];
	public static Image[] faceImages = new Image[2];
	public int extraCounter = 0;

}
