import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements Runnable {
    private Image splashImage;
    static final int STEP_SIZE = 4;
    static final int LEVEL_COUNT = 5;
    static final int TILE_SIZE = 8;
    static final int NEW_GAME_OPTION = 2;
    static final int GOTO_OPTION = 2;
    static Font font;
    static long timestamp = 0L;
    static int blinkCounter = 0;
    static int screenState = 1;
    static int actionState = 0;
    static int moveTimer = 0;
    static int gold2;
    static short[] playerStats2 = {32, 1, 30, 60, 60, 6, 4, 3, 4, 0, 0, 0, 30};
    static int tempValue;
    static boolean[] flags = new boolean[36];
    static int bonusCount;
    static int counter;
    static int animTick;
    static int combatRound;
    static int areaReached;
    private static Graphics graphics = null;
    public static int panelX;
    public static int panelY;
    public static int rightEdge;
    public static int bottomEdge;
    public static int panelWidth;
    public static int panelHeight;
    public static int centerX;
    public static int centerY;
    public static int lineHeight;
    public static int charWidth;
    public static Image[] cursorImages = new Image[4];
    public static Image[] faceImages = new Image[2];
    public static Image titleImage;
    public static Image banner;
    static int subState = 0;
    static String[] dialogLines = new String[2];
    static boolean dialogOpen;
    static short dialogIndex;
    public static boolean[] keyPressed = new boolean[20];
    static int loopIndex;
    static int rowIndex;
    static short[] mapData;
    static int mapWidth;
    static int mapHeight;
    static int stageNumber;
    private wiz3d engine;
    private int currentMap;
    static short[] itemCounts = new short[17];
    static int[] choices = new int[7];
    static int exitCode = 0;
    static int fadeLevel = 0;
    static int hasSave = 0;

    void drawMainPanel() {
        String[] labels = new String[]{"道具屋", "    家", "长老屋", "  系统", "报告书", "  遗迹"};
        graphics.drawImage(banner, panelX + 6, panelY + 21, 0);
        graphics.setColor(255, 160, 0);
        graphics.fillRect(panelX, panelY, 112, lineHeight + 2);
        graphics.fillRect(panelX, bottomEdge - lineHeight * 2 - 2, 112, lineHeight * 2 + 2);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(panelX + 1, panelY + 1, 110, lineHeight);
        graphics.fillRect(panelX + 1, bottomEdge - lineHeight * 2 - 1, 110, lineHeight * 2);
        switch(moveTimer) {
        case 0:
            graphics.drawImage(faceImages[0], panelX, bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
            graphics.setColor(0, 0, 0);
            drawText("生命 " + playerStats2[3] + "/" + playerStats2[4], panelX + 2, panelY + 1, 0);
            drawText("魔法 " + playerStats2[2], panelX + 71, panelY + 1, 0);
            graphics.setColor(0, 0, 0);

            // Outline the label by drawing it offset in a 3x3 grid
            for(rowIndex = 0; rowIndex < 3; ++rowIndex) {
                for(loopIndex = 0; loopIndex < 3; ++loopIndex) {
                    // loopIndex and rowIndex are shared static fields. Anything called inside this
                    // loop that also loops on them would break the outline.
                    drawText(labels[choices[5]], rightEdge - (charWidth * 3 + 6) + loopIndex, bottomEdge - lineHeight * 3 - 4 + rowIndex, 0);
                }
            }

            // The white copy goes at the centre cell (+1, +1) of the 3x3 black copies, so black
            // shows one pixel around it.
            graphics.setColor(255, 255, 255);
            drawText(labels[choices[5]], rightEdge - (charWidth * 3 + 5), bottomEdge - lineHeight * 3 - 3, 0);
            // choices[5] must stay in 0..5 to index labels. Any other value prints no help text.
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

            // The arrows show on odd blinkCounter values only, so they flash.
            if (blinkCounter % 2 != 0) {
                graphics.drawImage(cursorImages[3], rightEdge - (charWidth * 3 + 11), bottomEdge - lineHeight * 2 - 11, 0);
                graphics.drawImage(cursorImages[1], rightEdge - 5, bottomEdge - lineHeight * 2 - 11, 0);
            }
            break;
        case 1:
            // Each box is an orange rectangle with a white one inset by 1 pixel, which leaves a
            // 1-pixel border. The text is drawn after it, on top.
            graphics.setColor(255, 160, 0);
            graphics.fillRect(panelX, panelY + lineHeight * 2 + 3, 112, 47);
            // The +1 means the shop's entries start at index 1 of itemCounts, itemNames and
            // itemTable. choices[0] = 0 refers to entry 1.
            graphics.fillRect(panelX, panelY + lineHeight + 1, font.stringWidth("所持数  " + itemCounts[choices[0] + 1]) + 2, lineHeight + 2);
            // Amounts above 9999 are shown as "????" so the box keeps a fixed width. The box and
            // the text must use the same test and the same string, or they go out of line.
            if (gold2 > 9999) {
                graphics.fillRect(rightEdge - font.stringWidth("????钱") - 2, panelY + lineHeight + 1, font.stringWidth("????钱") + 2, lineHeight + 2);
            } else {
                graphics.fillRect(rightEdge - font.stringWidth(gold2 + "钱") - 2, panelY + lineHeight + 1, font.stringWidth(gold2 + "钱") + 2, lineHeight + 2);
            }
            graphics.setColor(255, 255, 255);
            graphics.fillRect(panelX + 1, panelY + lineHeight * 2 + 4, 110, 45);
            graphics.fillRect(panelX + 1, panelY + lineHeight + 2, font.stringWidth("所持数  " + itemCounts[choices[0] + 1]), lineHeight);
            if (gold2 > 9999) {
                graphics.fillRect(rightEdge - font.stringWidth("????钱") - 1, panelY + lineHeight + 2, font.stringWidth("????钱"), lineHeight);
            } else {
                graphics.fillRect(rightEdge - font.stringWidth(gold2 + "钱") - 1, panelY + lineHeight + 2, font.stringWidth(gold2 + "钱"), lineHeight);
            }
            graphics.setColor(0, 0, 0);
            drawText("欢迎光临！", panelX + 1, panelY + 1, 0);
            drawText("所持数 " + itemCounts[choices[0] + 1], panelX + 1, panelY + lineHeight + 2, 0);
            if (gold2 > 9999) {
                drawText("????钱", rightEdge - font.stringWidth("????钱") - 1, panelY + lineHeight + 2, 0);
            } else {
                drawText(gold2 + "钱", rightEdge - font.stringWidth(gold2 + "钱") - 1, panelY + lineHeight + 2, 0);
            }
            drawTwoLineMessage(itemDescriptions[choices[0] + 1][0], itemDescriptions[choices[0] + 1][1], 1);
            // The list shows three rows. For the first three entries the cursor moves, and the
            // list stays on entries 1 to 3.
            if (choices[0] <= 2) {
                graphics.drawImage(cursorImages[1], panelX + 1, panelY + lineHeight * 2 + 15 * choices[0] + 1 + 8, 0);

                for(loopIndex = 0; loopIndex <= 2; ++loopIndex) {
                    drawText(itemNames[loopIndex + 1], panelX + 6, panelY + lineHeight * 2 + 4 + 15 * loopIndex, 0);
                    drawText(String.valueOf(itemTable[loopIndex + 1][7]), panelX + 81, panelY + lineHeight * 2 + 4 + 15 * loopIndex, 0);
                }
            } else {
                // Past the third entry the cursor stays on the bottom row, since 38 is 15*2+8, and
                // the list scrolls. For example, choices[0] = 4 shows entries 3, 4 and 5.
                graphics.drawImage(cursorImages[1], panelX + 1, panelY + lineHeight * 2 + 38, 0);

                for(loopIndex = 0; loopIndex <= 2; ++loopIndex) {
                    drawText(itemNames[choices[0] + 1 - (2 - loopIndex)], panelX + 6, panelY + lineHeight * 2 + 4 + 15 * loopIndex, 0);
                    drawText(String.valueOf(itemTable[choices[0] + 1 - (2 - loopIndex)][7]), panelX + 81, panelY + lineHeight * 2 + 4 + 15 * loopIndex, 0);
                }
            }

            // Only one overlay shows at a time. flags[24] wins over flags[25], and both win over
            // the purchase prompt.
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
            // faceImages[1] is positioned using faceImages[0]'s width and height. It lines up only
            // if both images have the same size.
            graphics.drawImage(faceImages[1], rightEdge - faceImages[0].getWidth(), bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
            graphics.setColor(0, 0, 0);
            drawTwoLineMessage(dialogLines[0], dialogLines[1], 1);
            break;
        case 4:
            graphics.drawImage(faceImages[0], panelX, bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
            graphics.setColor(0, 0, 0);
            drawText("生命 " + playerStats2[3] + "/" + playerStats2[4], panelX + 2, panelY + 1, 0);
            drawText("魔法 " + playerStats2[2], panelX + 71, panelY + 1, 0);
            drawTwoLineMessage("保存记录", "读取记录", 1);
            drawSaveMenu();
            break;
        case 5:
            graphics.drawImage(faceImages[0], panelX, bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
            graphics.setColor(0, 0, 0);
            drawText("生命 " + playerStats2[3] + "/" + playerStats2[4], panelX + 2, panelY + 1, 0);
            drawText("魔法 " + playerStats2[2], panelX + 71, panelY + 1, 0);
            if (blinkCounter % 2 != 0) {
                graphics.drawImage(cursorImages[3], centerX - (charWidth >> 1) - 11, centerY - 1, 0);
                graphics.drawImage(cursorImages[1], centerX + (charWidth >> 1) + 6, centerY - 1, 0);
            }

            drawTwoLineMessage("区域", "请选择", 1);
            graphics.setColor(192, 0, 0);
            // A red frame with a black fill is drawn behind the number. The number is centred on
            // centerX using its own string width.
            graphics.fillRect(centerX - (charWidth >> 1) - 4, centerY - (lineHeight >> 1) - 2, charWidth + 8, lineHeight + 4);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(centerX - (charWidth >> 1) - 2, centerY - (lineHeight >> 1), charWidth + 4, lineHeight);
            graphics.setColor(255, 255, 255);
            drawText("" + choices[6], centerX - (font.stringWidth("" + choices[6]) >> 1), centerY - (lineHeight >> 1), 0);
            break;
        case 6:
            graphics.drawImage(faceImages[0], panelX, bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
            graphics.setColor(0, 0, 0);
            drawText("生命 " + playerStats2[3] + "/" + playerStats2[4], panelX + 2, panelY + 1, 0);
            drawText("魔法 " + playerStats2[2], panelX + 71, panelY + 1, 0);
            drawTwoLineMessage("各种数据", "表示", 1);
            graphics.setColor(255, 160, 0);
            graphics.fillRect(panelX + 7, panelY + 14, 98, 84);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(panelX + 8, panelY + 15, 96, 82);
            graphics.setColor(0, 0, 0);
            drawText("到达区域 " + areaReached, panelX + 10, panelY + 19, 0);
            // Values of 999 and under get two extra spaces so the numbers sit roughly in one
            // column.
            if (bonusCount > 999) {
                drawText("击退数 " + bonusCount, panelX + 10, panelY + 34, 0);
            } else {
                drawText("击退数   " + bonusCount, panelX + 10, panelY + 34, 0);
            }

            if (counter > 999) {
                drawText("捕获数 " + counter, panelX + 10, panelY + 49, 0);
            } else {
                drawText("捕获数   " + counter, panelX + 10, panelY + 49, 0);
            }

            if (animTick > 999) {
                drawText("逃走数 " + animTick, panelX + 10, panelY + 64, 0);
            } else {
                drawText("逃走数   " + animTick, panelX + 10, panelY + 64, 0);
            }

            if (combatRound > 999) {
                drawText("合成数 " + combatRound, panelX + 10, panelY + 79, 0);
            } else {
                drawText("合成数   " + combatRound, panelX + 10, panelY + 79, 0);
            }
        }

    }

    void handleInput() {
        if (keyPressed[4] || keyPressed[12]) {
            --choices[0];
            if (choices[0] < 0) {
                choices[0] = 4;
            }

            // With hasSave 0, option 0 is skipped. Pressing up from 1 lands on 0 and is moved to
            // 4.
            if (hasSave == 0 && choices[0] == 0) {
                choices[0] = 4;
            }
        }

        if (keyPressed[6] || keyPressed[14]) {
            ++choices[0];
            if (choices[0] > 4) {
                choices[0] = 0;
            }

            // Pressing down from 4 wraps to 0, which is then skipped to 1 when there is no save.
            if (hasSave == 0 && choices[0] == 0) {
                choices[0] = 1;
            }
        }

        if (keyPressed[17]) {
            switch(choices[0]) {
            case 0:
                loadText((byte) -1);
                flags[31] = true;
                loadGame();
                break;
            case 1:
                loadText((byte) 7);
                parseScript();
                break;
            case 2:
                screenState = 9;
                return;
            case 3:
                screenState = 10;
                return;
            case 4:
                try {
                    // Show the image, force it onto the screen with serviceRepaints, and hold for
                    // 1.5 seconds before notifyDestroyed.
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

                this.engine.notifyDestroyed();
                // Return so the menu reset and flags[26] below are skipped.
                return;
            }

            // Only actions 0 and 1 get here, because 2, 3 and 4 return early. screenState, as left
            // by the chosen action, picks which images load next.
            choices[0] = 0;
            titleImage = null;
            loadImages(3);
            switch(screenState) {
            case 3:
                loadImages(1);
                break;
            case 6:
                loadText((byte) -1);
                loadImages(4);
                break;
            // Any other state starts a fresh run at stage 1 with a 2x2 maze.
            default:
                loadImages(4);
                screenState = 5;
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
        // Font.getFont(0, 1, 16) is the system face, bold, large. The anchor 17 used below is
        // HCENTER|TOP, so the text is centred on centerX.
        graphics.setFont(Font.getFont(0, 1, 16));
        switch(choices[0]) {
        case 0:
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

        // The arrows sit lineHeight*3 either side of centre, whatever the option text is.
        drawText("<", centerX - lineHeight * 3, bottomEdge - lineHeight * 3 + lineHeight / 2, 17);
        drawText(">", centerX + lineHeight * 3, bottomEdge - lineHeight * 3 + lineHeight / 2, 17);
    }

    void handleDialog() {
        switch(subState) {
        case 0:
            // flags[34] marks the yes/no question. choices[4] toggles between 0 (yes) and 1 (no),
            // wrapping both ways.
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
                        loadText((byte) 8);
                        parseScript();
                        subState = 1;
                    } else {
                        loadText((byte) 9);
                        parseScript();
                        subState = 2;
                    }

                    // Reset the answer and clear the question so the next question starts on yes.
                    choices[4] = 0;
                    flags[34] = false;
                }
            } else if (keyPressed[17]) {
                parseScript();
            }
            break;
        case 1:
            // In the yes branch, the script setting flags[34] again marks the end and returns to
            // screen 6.
            if (flags[34]) {
                subState = 0;
                screenState = 6;
                flags[26] = true;
                flags[34] = false;
            } else if (keyPressed[17]) {
                parseScript();
            }
            break;
        case 2:
            // The no branch returns on the next confirm and resets dialogIndex so the dialogue
            // restarts from the beginning.
            if (keyPressed[17]) {
                screenState = 6;
                subState = 0;
                dialogIndex = 0;
                flags[26] = true;
            }
        }

    }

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
                // This must test the same flags[34] as handleDialog, so the drawn question matches
                // the one being answered.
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
     * Drives the intro scroll and fade as three phases kept in subState. exitCode is the scroll
     * offset, and fadeLevel is first a wait counter and then a grey level. Each phase leaves
     * fadeLevel at the value the next one expects.
     */
    void updateTransition() {
        switch(subState) {
        case 0:
            if (exitCode >= 620) {
                // Wait until the timeout, or a key press after a short delay
                ++fadeLevel;
                // The scroll has reached 620, so fadeLevel now counts ticks. The phase ends after
                // 100 ticks, or after 30 if confirm is held. Holding confirm before tick 30 does
                // nothing.
                if (fadeLevel < 100 && (fadeLevel < 30 || !keyPressed[17])) {
                    break;
                }

                // Start the next phase at full white so the text can fade down from 255.
                fadeLevel = 255;
                ++subState;
            } else {
                if (keyPressed[17]) {
                    // Holding confirm advances the scroll by 10 instead of 2, so the skip happens
                    // five times faster.
                    exitCode += 10;
                    break;
                }

                exitCode += 2;
            }
            break;
        case 1:
            // Text fades from 255 to 0 in steps of 5, which takes 51 ticks.
            fadeLevel -= 5;
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                ++subState;
            }
            break;
        case 2:
            // Fast rise of 10 per tick up to 200, then 1 per tick. From 0 that is 20 ticks plus 55
            // ticks to reach 255.
            if (fadeLevel < 200) {
                fadeLevel += 10;
            } else {
                ++fadeLevel;
            }

            // Once white is reached, the intro state is cleared, images are reloaded, and the game
            // goes to screen 6.
            if (fadeLevel >= 255) {
                fadeLevel = 0;
                dialogIndex = 0;
                subState = 0;
                flags[33] = false;
                loadImages(-1);
                loadImages(4);
                actionState = 0;
                screenState = 6;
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
                // Each line starts lineHeight+8 below the previous one, just under bottomEdge. It
                // rises by exitCode, so at exitCode 620 the text sits well above the bottom.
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

    void drawEnding() {
        switch(subState) {
        case 0:
            graphics.drawImage(banner, centerX - (banner.getWidth() >> 1), panelY + 21, 0);
            graphics.setColor(255, 160, 0);
            graphics.fillRect(panelX, bottomEdge - lineHeight * 2 - 2, 224, lineHeight * 2 + 2);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(panelX + 1, bottomEdge - lineHeight * 2 - 1, 222, lineHeight * 2);
            graphics.drawImage(faceImages[0], panelX, bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
            graphics.setColor(0, 0, 0);
            drawTwoLineMessage(dialogLines[0], dialogLines[1], 1);
            // This draw routine also advances the ending script. It moves on only once parseScript
            // has set flags[34].
            if (keyPressed[17]) {
                parseScript();
                if (flags[34]) {
                    ++subState;
                    // exitCode is reused as a brightness level. The closing text fades in by 1 per
                    // frame, which takes 255 frames to reach white.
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
}
