import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements Runnable {
    private long lastTick = 0L;

    static final int MODE_DETAIL = 2;
    static final byte KEY_COUNT = 20;
    static final byte UPPER_LIMIT = 34;

    static Font font;
    static int loopIndex;
    static int attackTimer = 0;
    static int subState = 0;     // 子状态
    static int battleState = 0;  // 合成流程的步骤

    public static boolean keyPressed[] = new boolean[20];
    static int fadeLevel = 0;
    static int gold2;           // 金钱
    static int mapStartIndex;
    static String saveName;
    static short[] playerStats = new short[11];
    static short[] baseStats = new short[11];   // 比较用的原始stats
    static short[] bossStats = new short[11];
    static String playerTitle;

    // =================== 玩家与队伍数据 ===================
    static String enemyName = "\u5170";
    // [1]=等级,[2]=魔,[3]=命(目前),[4]=命(上限),[5]=力量,[6]=活力,[7]=敏捷,[8]=精力,[11]=点亮的图标数,[12]=魔(上限)
    static short[] playerStats2 = {32, 1, 30, 60, 60, 6, 4, 3, 4, 0, 0, 0, 30};
    /**
     * Five slots. A slot with stats[1] of zero is empty.
     */
    static short[][] partyStats = new short[5][11];  // 队伍stats
    static String[] partyNames = new String[5];      // 队伍名称
    static String[] familyNames = {"不死生物", "妖兽", "植物", "精灵"};
    static String[] bonusLabels = {"攻击 ↑", "防御 ↑", "敏捷 ↑", "精神 ↑"};

    static short[] itemCounts = new short[17];  // 物品数量
    static short itemSlots;                     // 物品槽数量
    static short activeCount;                   // 队伍中的魔物数量
    static int itemIndex;                          // 物品索引
    static int counter2;                           // 加成标签索引
    static short[] battleStats = new short[11];
    static short flagOnce;
    /**
     * Cursor slots: [0] item line or yes/no, [1] main menu, [3] party slot, [4] merge-or-item
     * path, later yes/no.
     */
    static int[] choices = new int[7];                  // 选择
    static boolean[] flags = new boolean[36];                   // 标志数组
    static int counter;
    static int combatRound;
    private static Graphics graphics = null;

    // =================== 布局坐标 ===================
    public static int panelX, panelY, rightEdge, bottomEdge, centerY, lineHeight;

    // =================== 图像资源 ===================
    public static Image[] cardImages = new Image[8];
    public static Image[] cursorImages = new Image[4];
    public static Image[] faceImages = new Image[2];
    public static Image[] iconImages2 = new Image[3];

    /**
     * The four main menu entries wrap from 0 to 3. Confirm sets attackTimer to the entry plus one.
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
                    // The item entry opens with its cursor on the first owned item.
                    choices[0] = 0;
                    itemIndex = 0;
                    attackTimer = 1;
                    break;
                case 1:
                    attackTimer = 2;
                    break;
                case 2:
                    counter2 = 0;
                    // counter2 becomes the index of the highest set bit of stats[9], or -1 when it
                    // is 0. Values 1, 2, 4 and 8 give 0 to 3, matching bonusLabels. The same loop
                    // recurs below.
                    for (int i = playerStats2[9]; i > 0; i /= 2) {
                        counter2++;
                    }
                    counter2--;
                    // flags[23] makes drawDetailPanel show the player instead of a party creature.
                    flags[23] = true;
                    attackTimer = 3;
                    break;
                case 3:
                    attackTimer = 4;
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
        // Orange boxes are one pixel larger on every side than the white ones filled next, leaving
        // a one-pixel border.
        graphics.fillRect(panelX, panelY, 112, lineHeight + 2);
        graphics.fillRect(panelX, bottomEdge - lineHeight * 2 - 2, 112, lineHeight * 2 + 4);
        // Gold above 9999 prints as "????钱". Each box is sized to the string actually drawn, so
        // this test must match the ones further down.
        if (gold2 > 9999) {
            graphics.fillRect(rightEdge - font.stringWidth("????钱") - 2, panelY + lineHeight + 1, font.stringWidth("????钱") + 2, lineHeight + 2);
        } else {
            graphics.fillRect(rightEdge - font.stringWidth(gold2 + "钱") - 2, panelY + lineHeight + 1, font.stringWidth(gold2 + "钱") + 2, lineHeight + 2);
        }

        // 填充白色背景
        graphics.setColor(255, 255, 255);
        graphics.fillRect(panelX + 1, panelY + 1, 110, lineHeight);
        graphics.fillRect(panelX + 1, bottomEdge - lineHeight * 2 - 1, 110, lineHeight * 2);
        if (gold2 > 9999) {
            graphics.fillRect(rightEdge - font.stringWidth("????钱") - 1, panelY + lineHeight + 2, font.stringWidth("????钱"), lineHeight);
        } else {
            graphics.fillRect(rightEdge - font.stringWidth(gold2 + "钱") - 1, panelY + lineHeight + 2, font.stringWidth(gold2 + "钱"), lineHeight);
        }

        // 绘制状态栏图标
        graphics.drawImage(faceImages[0], panelX, bottomEdge - lineHeight * 2 - 2 - faceImages[0].getHeight(), 0);
        for (loopIndex = 0; loopIndex < 4; loopIndex++) {
            if (choices[1] == loopIndex) {
                graphics.drawImage(cursorImages[2], panelX + 54 + 16 * loopIndex, bottomEdge - lineHeight * 2 - 23, 0);
            }
            graphics.drawImage(cardImages[loopIndex], panelX + 48 + 16 * loopIndex, bottomEdge - lineHeight * 2 - 18, 0);
        }

        // 绘制文字信息
        graphics.setColor(0, 0, 0);
        drawText("命", panelX + 2, panelY + 1, 0);
        drawText(playerStats2[3] + "/" + playerStats2[4], panelX + 18, panelY + 1, 0);
        drawText("魔", panelX + 71, panelY + 1, 0);
        drawText(playerStats2[2] + "", panelX + 87, panelY + 1, 0);
        if (gold2 > 9999) {
            drawText("????钱", rightEdge - font.stringWidth("????钱") - 1, panelY + lineHeight + 2, 0);
        } else {
            drawText(gold2 + "钱", rightEdge - font.stringWidth(gold2 + "钱") - 1, panelY + lineHeight + 2, 0);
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
        if (subState == 0 && !flags[23]) {
            counter2 = 0;
            // Worked out for the slot selected before this frame's key press.
            for (int i = partyStats[choices[3]][9]; i > 0; i /= 2) {
                counter2++;
            }
            counter2--;
            if (keyPressed[4] || keyPressed[12]) {
                choices[3]--;
                if (choices[3] < 0) {
                    choices[3] = activeCount - 1;
                }
            }
            if (keyPressed[6] || keyPressed[14]) {
                choices[3]++;
                if (choices[3] >= activeCount) {
                    choices[3] = 0;
                }
            }
        }
    }

    // 绘制详情面板
    void drawDetailPanel() {
        // 绘制边框和背景
        graphics.setColor(255, 160, 0);
        graphics.fillRect(panelX + 7, panelY + 7, 98, 98);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(panelX + 8, panelY + 8, 96, 96);

        // 绘制导航箭头和内容
        if (!flags[23]) {
            graphics.drawImage(cursorImages[1], panelX + 102, panelY + 53, 0);
            graphics.drawImage(cursorImages[3], panelX + 4, panelY + 53, 0);
            graphics.setColor(0, 0, 0);
            drawText(partyNames[choices[3]], panelX + 10, panelY + 12, 0);
            // With flags[22] set after a merge or item, each stat above its baseStats copy is
            // drawn blue, label included.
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
            // Values above 999 show as "???" to fit the column.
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
            // -1 means no bonus bits, so no label is drawn.
            if (counter2 >= 0) {
                drawText(bonusLabels[counter2], panelX + 10, panelY + 87, 0);
            }
        } else {
            // 显示主角状态
            graphics.setColor(0, 0, 0);
            drawText(enemyName, panelX + 10, panelY + 12, 0);
            drawText("等级", panelX + 58, panelY + 12, 0);
            drawText(playerStats2[1] + "", panelX + 81, panelY + 12, 0);
            drawText("命", panelX + 10, panelY + 27, 0);
            drawText(playerStats2[3] + "/" + playerStats2[4], panelX + 33, panelY + 27, 0);
            drawText("魔", panelX + 10, panelY + 42, 0);
            drawText(playerStats2[2] + "/" + playerStats2[12], panelX + 33, panelY + 42, 0);
            drawText("力量", panelX + 10, panelY + 57, 0);
            drawText(playerStats2[5] + "", panelX + 33, panelY + 57, 0);
            drawText("活力", panelX + 58, panelY + 57, 0);
            drawText(playerStats2[6] + "", panelX + 81, panelY + 57, 0);
            drawText("敏捷", panelX + 10, panelY + 72, 0);
            drawText(playerStats2[7] + "", panelX + 33, panelY + 72, 0);
            drawText("精力", panelX + 58, panelY + 72, 0);
            drawText(playerStats2[8] + "", panelX + 81, panelY + 72, 0);
            drawSkillIcons();
        }

        // 绘制通知窗口
        if (flags[20]) {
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
        // leftward along the bottom, 4 up the left, 2 top left. The first playerStats2[11] use
        // iconImages2[2]. Example: 7 lights the top-right pair, the whole right side and the
        // rightmost bottom one.
        graphics.drawImage(iconImages2[0], panelX + 50, panelY + 1, 0);
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            int c = playerStats2[11] > loopIndex ? 2 : 1;
            graphics.drawImage(iconImages2[c], panelX + 74 + 14 * loopIndex, panelY + 5, 0);
        }
        for (loopIndex = 0; loopIndex < 4; loopIndex++) {
            int c = playerStats2[11] > loopIndex + 2 ? 2 : 1;
            graphics.drawImage(iconImages2[c], panelX + 102, panelY + 21 + 21 * loopIndex, 0);
        }
        for (loopIndex = 0; loopIndex < 4; loopIndex++) {
            int c = playerStats2[11] > loopIndex + 6 ? 2 : 1;
            graphics.drawImage(iconImages2[c], panelX + 89 - 24 * loopIndex, panelY + 102, 0);
        }
        for (loopIndex = 0; loopIndex < 4; loopIndex++) {
            int c = playerStats2[11] > loopIndex + 10 ? 2 : 1;
            graphics.drawImage(iconImages2[c], panelX + 5, panelY + 84 - 21 * loopIndex, 0);
        }
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            int c = playerStats2[11] > loopIndex + 14 ? 2 : 1;
            graphics.drawImage(iconImages2[c], panelX + 19 + 14 * loopIndex, panelY + 5, 0);
        }
    }

    // 魔物合成/喂食流程，按 battleState 分步进行
    void updateState2() {
        switch (battleState) {
            case 0:
                // choices[4] picks the path: 0 merges two creatures (states 4 and 6), 1 uses an
                // item (states 5 and 7).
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
                    counter2 = 0;
                    for (int i = partyStats[choices[3]][9]; i > 0; i /= 2) {
                        counter2++;
                    }
                    counter2--;
                    activeCount = 0;
                    choices[3] = 0;
                    // A slot counts as active while its stats[1] is nonzero.
                    for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                        if (partyStats[loopIndex][1] != 0) {
                            activeCount++;
                        }
                    }
                    // A merge needs two creatures. With only one, flags[8] makes state 1 go back
                    // to state 0 instead of going on.
                    if (choices[4] == 0) {
                        if (activeCount == 1) {
                            flags[8] = true;
                        }
                    }
                    battleState++;
                }
                break;
            case 1:
                // Waits up to 30 ticks or until confirm, then resets the cursor and recounts
                // active slots before picking.
                fadeLevel++;
                if (fadeLevel > 30 || keyPressed[17]) {
                    fadeLevel = 0;
                    counter2 = 0;
                    for (int i = partyStats[choices[3]][9]; i > 0; i /= 2) {
                        counter2++;
                    }
                    counter2--;
                    activeCount = 0;
                    choices[3] = 0;
                    for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                        if (partyStats[loopIndex][1] != 0) {
                            activeCount++;
                        }
                    }
                    if (flags[8]) {
                        battleState = 0;
                        flags[8] = false;
                    } else {
                        battleState++;
                    }
                }
                break;
            case 2:
                if (keyPressed[4] || keyPressed[12]) {
                    choices[3]--;
                    if (choices[3] < 0) {
                        choices[3] = activeCount - 1;
                    }
                }
                if (keyPressed[6] || keyPressed[14]) {
                    choices[3]++;
                    if (choices[3] >= activeCount) {
                        choices[3] = 0;
                    }
                }
                counter2 = 0;
                for (int i = partyStats[choices[3]][9]; i > 0; i /= 2) {
                    counter2++;
                }
                counter2--;
                if (keyPressed[17]) {
                    // mapStartIndex holds the target slot for the rest of the flow. baseStats
                    // keeps its stats so drawDetailPanel can highlight later gains.
                    mapStartIndex = choices[3];
                    saveName = partyNames[choices[3]];
                    for (loopIndex = 0; loopIndex < 11; loopIndex++) {
                        playerStats[loopIndex] = partyStats[choices[3]][loopIndex];
                        baseStats[loopIndex] = partyStats[choices[3]][loopIndex];
                    }
                    // Moves the cursor to the next slot that is not the target, so state 4 starts
                    // on a valid partner. Example: activeCount 3 and target 2 wraps to 0.
                    choices[3]++;
                    if (mapStartIndex == choices[3]) {
                        choices[3]++;
                    }
                    if (choices[3] >= activeCount) {
                        choices[3] = 0;
                    }
                    if (mapStartIndex == choices[3]) {
                        choices[3]++;
                    }
                    battleState = 3;
                }
                break;
            case 3:
                fadeLevel++;
                // After the pause, the merge path recomputes the bonus label for the partner under
                // the cursor.
                if (fadeLevel > 30 || keyPressed[17]) {
                    if (choices[4] == 0) {
                        counter2 = 0;
                        for (int i = partyStats[choices[3]][9]; i > 0; i /= 2) {
                            counter2++;
                        }
                        counter2--;
                        battleState = 4;
                    } else {
                        battleState = 5;
                    }
                    fadeLevel = 0;
                }
                break;
            case 4:
                // Same prompt as in state 5. Yes here leads to the merge in state 6.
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
                            battleState = 6;
                        } else {
                            flags[21] = false;
                        }
                    }
                    return;
                }
                // Movement skips the slot at mapStartIndex, checking before and after the wrap, so
                // the target is never picked as its own partner.
                if (keyPressed[4] || keyPressed[12]) {
                    choices[3]--;
                    if (mapStartIndex == choices[3]) {
                        choices[3]--;
                    }
                    if (choices[3] < 0) {
                        choices[3] = activeCount - 1;
                    }
                    if (mapStartIndex == choices[3]) {
                        choices[3]--;
                    }
                }
                if (keyPressed[6] || keyPressed[14]) {
                    choices[3]++;
                    if (mapStartIndex == choices[3]) {
                        choices[3]++;
                    }
                    if (choices[3] >= activeCount) {
                        choices[3] = 0;
                    }
                    if (mapStartIndex == choices[3]) {
                        choices[3]++;
                    }
                }
                counter2 = 0;
                for (int i = partyStats[choices[3]][9]; i > 0; i /= 2) {
                    counter2++;
                }
                counter2--;
                if (keyPressed[17]) {
                    flags[21] = true;
                }
                break;
            case 5:
                // flags[21] means a yes/no prompt is open. choices[4] is reused as its cursor,
                // with 0 meaning yes; its path choice was already spent in state 3. No closes the
                // prompt and returns to picking.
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
                            battleState = 7;
                        } else {
                            flags[21] = false;
                        }
                    }
                    return;
                }
                flagOnce = 16;
                int count = 0;
                if (flags[19]) {
                    fadeLevel++;
                    if (fadeLevel > 20 || keyPressed[17]) {
                        fadeLevel = 0;
                        flags[19] = false;
                    }
                    return;
                }
                // The item cursor stops at both ends instead of wrapping, and never goes past
                // itemSlots - 1.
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
                // choices[0] counts only owned items, not positions in itemCounts; this loop maps
                // it to an item index. Example: counts {0,3,0,2} with choices[0]=1 gives itemIndex
                // 3.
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
                    // Only items whose column 0 has the flagOnce bit (16) can be used. Others set
                    // flags[19], which takes over input above for up to 20 ticks or until confirm.
                    if ((itemTable[itemIndex][0] & flagOnce) != 0) {
                        flags[21] = true;
                    } else {
                        flags[19] = true;
                        return;
                    }
                }
                break;
            case 6:
                playerTitle = partyNames[choices[3]];
                partyNames[choices[3]] = "";
                for (loopIndex = 0; loopIndex < 11; loopIndex++) {
                    bossStats[loopIndex] = partyStats[choices[3]][loopIndex];
                    partyStats[choices[3]][loopIndex] = 0;
                }
                // The target keeps its name when that name, captured in state 2 as saveName,
                // equals this literal.
                if (!saveName.equals("黑百合")) {
                    char[] nameChars = partyNames[mapStartIndex].toCharArray();
                    // Overwrites the back half of the surviving creature's name with the tail of
                    // the consumed one. It stops once all but the first character of the consumed
                    // name is copied. Example: a 4-character target and a 3-character consumed
                    // name: i=1 copies the last character, i=2 the second, then the loop breaks,
                    // so 2 characters change.
                    for (int i = 1; i <= nameChars.length / 2; i++) {
                        nameChars[nameChars.length - i] = playerTitle.charAt(playerTitle.length() - i);
                        if (i >= playerTitle.length() - 1) {
                            break;
                        }
                    }
                    partyNames[mapStartIndex] = String.valueOf(nameChars);
                }
                // Level gain is two thirds of the level gap, and only while the target is below
                // the consumed level plus 5. A consumed creature at a lower level gives a count of
                // zero or less, so no gain. Example: target 10, consumed 13 gives 3*2/3 = 2
                // levels, each adding the skillTable row chosen by stats[10] to stats 2 through 8.
                if (partyStats[mapStartIndex][1] < bossStats[1] + 5) {
                    for (int i = (bossStats[1] - partyStats[mapStartIndex][1]) * 2 / 3; i > 0; i--) {
                        partyStats[mapStartIndex][1]++;
                        for (int j = 2; j < 9; j++) {
                            partyStats[mapStartIndex][j] += skillTable[partyStats[mapStartIndex][10]][j - 2];
                        }
                    }
                }
                // Same family (index 0): stats 2 and 3 gain a tenth of the consumed values and
                // stat 5 a fifth, each only while the target is not already far above. Stat 2 then
                // gains another eighth. Example: a consumed stat 2 of 80 adds 8, then 10.
                if (partyStats[mapStartIndex][0] == bossStats[0]) {
                    for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                        if (partyStats[mapStartIndex][2 + loopIndex] <= bossStats[2 + loopIndex] + 50) {
                            partyStats[mapStartIndex][2 + loopIndex] += bossStats[2 + loopIndex] / 10;
                        }
                    }
                    if (partyStats[mapStartIndex][5] <= bossStats[5] + 20) {
                        partyStats[mapStartIndex][5] += bossStats[5] / 5;
                    }
                    partyStats[mapStartIndex][2] += bossStats[2] / 8;
                } else {
                    // Different family: stats 5 to 8 each gain a fifth of the consumed value,
                    // skipping the one whose offset equals the target's own family index. Stat 2
                    // gains a sixth.
                    for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                        if (partyStats[mapStartIndex][0] != loopIndex && partyStats[mapStartIndex][5 + loopIndex] <= bossStats[5 + loopIndex] + 20) {
                            partyStats[mapStartIndex][5 + loopIndex] += bossStats[5 + loopIndex] / 5;
                        }
                    }
                    partyStats[mapStartIndex][2] += bossStats[2] / 6;
                }
                // Nonzero bonus bits on the consumed creature replace the target's. Zero leaves
                // the target's bits as they were.
                if (bossStats[9] != 0) {
                    partyStats[mapStartIndex][9] = bossStats[9];
                }
                // Closes the gap left by the consumed slot. Later slots shift down one and the
                // last active slot is cleared, so active creatures stay packed from index 0.
                // activeCount is not lowered here; states 0 and 1 recount it.
                for (int i = choices[3]; i <= activeCount - 1; i++) {
                    if (i == activeCount - 1) {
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
                // Shifting also moved the target down if it sat after the removed slot. Example:
                // consumed slot 1 and target slot 3 leave the target in slot 2.
                if (choices[3] < mapStartIndex) {
                    mapStartIndex--;
                }
                choices[3] = mapStartIndex;
                battleState = 8;
                break;
            case 7:
                // Uses up one of the item picked in state 5 on the creature picked in state 2.
                itemCounts[itemIndex]--;
                // Bit 1 of column 6 raises stat 4 by a fortieth of column 1, then sets stat 3 to
                // the new stat 4.
                if ((itemTable[itemIndex][6] & 1) != 0) {
                    partyStats[mapStartIndex][4] += itemTable[itemIndex][1] / 40;
                    partyStats[mapStartIndex][3] = partyStats[mapStartIndex][4];
                }
                // Bit 0x1000 adds the whole of column 1 to stat 4.
                if ((itemTable[itemIndex][0] & 0x1000) != 0) {
                    partyStats[mapStartIndex][4] += itemTable[itemIndex][1];
                }
                if ((itemTable[itemIndex][0] & 0xF00) != 0) {
                    int offset = 1;
                    // Offset is one more than the bit length of the value above bit 8. Examples:
                    // 0x100 adds itemTable column 2 to stat 5, 0x200 adds column 3 to stat 6, and
                    // 0x800 adds column 5 to stat 8.
                    for (int count2 = itemTable[itemIndex][0] >> 8; count2 > 0; count2 /= 2) {
                        offset++;
                    }
                    partyStats[mapStartIndex][offset + 3] += itemTable[itemIndex][offset];
                }
                flags[22] = true;
                choices[3] = mapStartIndex;
                battleState = 8;
                break;
            case 8:
                // fadeLevel is not advanced in this state, so the result stays until confirm.
                // Leaving adds one to combatRound and resets the cursors and highlight.
                if (keyPressed[17]) {
                    fadeLevel += 20;
                }
                if (fadeLevel >= 20) {
                    combatRound++;
                    choices[0] = 0;
                    itemIndex = 0;
                    battleState = 0;
                    flags[21] = false;
                    flags[22] = false;
                    fadeLevel = 0;
                }
                break;
            default:
                break;
        }
    }
}
