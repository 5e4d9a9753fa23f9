import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements Runnable {
    private long lastTick = 0;
    static final int MAX_PARTY = 5;
    static final int MAX_ITEMS2 = 9;
    static final byte MAX_SPELLS = 9;
    static final byte ANIM_FRAMES = 22; // animation frame count
    static final byte PANEL_Y = 27;
    static Font font;
    static long elapsedMillis = 0;
    static int hasSave = 0;
    static int loopIndex;
    static int screenState = 1;
    static int actionState = 0;
    static int battleState2 = 0;
    static int moveTimer = 0;
    static int subState = 0;
    static boolean dialogOpen = false;
    static short dialogIndex = 0;
    static int countdown = 0;
    public static boolean[] keysHeld = new boolean[20];
    public static boolean[] keyPressed = new boolean[20];
    static int fadeLevel = 0;
    static int mapWidth;
    static int mapHeight;
    static int stageNumber;
    static int cursorX;
    static int cursorY;
    static int cameraX;
    static int animFrames;
    static int gold2;
    static byte difficulty;
    static short[] mapData;
    static short[][] mapLayers;
    static int[] mapWidths;
    static int[] heightTable;
    static short[] equipSlots = new short[2];
    static short[] accessorySlots = new short[2];
    static String enemyName = "\u5170";
    static short[] playerStats2 = {32, 1, 30, 60, 60, 6, 4, 3, 4, 0, 0, 0, 30};
    static short[][] partyStats = new short[5][11];
    static String[] partyNames = new String[5];
    static short[] itemCounts = new short[17];
    static short activeCount;
    static int itemIndex;
    static int counter2;
    static short[] battleStats = new short[11];
    static short[] altStats = new short[13];
    static String heroName;
    static int enemySpriteX;
    static int enemySpriteY;
    static int selectedMember;
    static int recruitedCount;
    static int partySlot;
    static int lastDamage;
    static int levelGap;
    static int gold;
    static int endingType;
    static boolean[] memberRecruited = new boolean[5];
    static int[] choices = new int[7];
    static boolean[] flags = new boolean[36];
    static int bonusCount;
    static int counter;
    static int areaReached;
    private static Random random = new Random();
    private static Graphics graphics = null;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int centerX;
    public static int centerY;
    public static int lineHeight;
    public static int charWidth;
    public static Image[] enemyImages = new Image[5];
    public static Image[] cardImages = new Image[8];
    public static Image[] cursorImages = new Image[4]; // [0]=menu-selection-cursor
    public static Image[] iconImages2 = new Image[3];

    void handleMenuInput() {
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
                    battleState2 = 2;
                    break;
                case 1: // attack
                    battleState2 = 6;
                    break;
                case 2: // summon
                    activeCount = 0;
                    choices[3] = 0;
                    partySlot = 0;
                    for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                        if (partyStats[loopIndex][1] != 0)
                            activeCount++;
                    }
                    // Summoning is refused when every member with a nonzero column 1 is already
                    // recruited.
                    if (recruitedCount >= activeCount) {
                        flags[8] = true;
                    } else {
                        counter2 = 0;
                        // counter2 becomes the index of the highest set bit: 5 (binary 101) loops
                        // three times, giving 2. Zero bits give -1.
                        for (int bits = partyStats[choices[3]][9]; bits > 0; bits /= 2) {
                            counter2++;
                        }
                        counter2--;
                        battleState2 = 3;
                    }
                    break;
                case 3: // investigate
                    counter2 = 0;
                    for (int bits = battleStats[9]; bits > 0; bits /= 2) {
                        counter2++;
                    }
                    counter2--;
                    battleState2 = 4;
                    break;
                case 4: // run
                    // Each digit is 0..8, so the roll spans 0..88, and 26 of the 81 outcomes
                    // (about 32%) succeed. battleState2 becomes 5 even when the run fails.
                    if ((random.nextInt() >>> 1) % MAX_SPELLS * 10
                            + (random.nextInt() >>> 1) % MAX_SPELLS <= 25) {
                        flags[12] = true;
                    }
                    battleState2 = 5;
                    break;
            }
        }
    }

    void drawMenu() {
        if (flags[8]) {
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
            // Icon 0 is cardImages[0]; icons 1..4 use cardImages[4..7]. They sit 16 pixels apart,
            // with the cursor 5 pixels in and 17 pixels below.
            if (loopIndex == 0) {
                graphics.drawImage(cardImages[0], panelX + 2, panelY + 2, 0);
            } else {
                graphics.drawImage(cardImages[loopIndex + 3], panelX + 2 + 16 * loopIndex, panelY + 2, 0);
            }
            if (choices[2] == loopIndex) {
                graphics.drawImage(cursorImages[0], panelX + 7 + 16 * loopIndex, panelY + 19, 0);
            }
        }

        // Draw command label
        graphics.setColor(0, 0, 0);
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

    void updateRecruit() {
        // While the confirmation is open, input only moves between 0 (yes) and 1 (no). Key 17
        // closes it either way.
        if (flags[0] && battleState2 != 2) {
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
                    // The member's HP is halved first, and half of that is then added, so a member
                    // with max 40 adds 10 HP, not 20.
                    partyStats[selectedMember][3] = (short) (partyStats[selectedMember][4] / 2);
                    for (int stat = 3; stat <= 8; stat++) {
                        altStats[stat] += partyStats[selectedMember][stat] / 2;
                    }
                    altStats[0] = partyStats[selectedMember][0];
                    // Bits are OR-ed in, so they accumulate across recruits. altStats[0] is
                    // replaced by the latest member's value.
                    altStats[9] |= partyStats[selectedMember][9];
                    // The cost was checked against altStats[2] before flags[0] was set, so this
                    // cannot go negative through this path.
                    altStats[2] -= partyStats[selectedMember][2];
                    // HP is clamped to its max only after the additions; the other added stats
                    // have no cap.
                    if (altStats[3] > altStats[4]) {
                        altStats[3] = altStats[4];
                    }
                    memberRecruited[selectedMember] = true;
                    recruitedCount++;
                    battleState2 = 1;
                    flags[12] = true;
                }
                flags[0] = false;
            }
            return;
        }
        if (!flags[8] && !flags[13]) {
            // Key 17 leads to one of three outcomes: the already-recruited popup (flags[13]), the
            // confirmation (flags[0]), or the not-enough popup (flags[8]).
            if (actionState == 3 && keyPressed[17]) {
                if (memberRecruited[choices[3]]) {
                    flags[13] = true;
                } else {
                    if (altStats[2] >= partyStats[choices[3]][2]) {
                        flags[0] = true;
                    } else {
                        flags[8] = true;
                    }
                }
            }
            moveCreatureSelection();
        } else {
            // Popups close after 20 frames or on key 17. Both popup flags are cleared together,
            // since only one can be showing.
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
        if (flags[0] && battleState2 != 2) {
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

    void updateEnemyTurn() {
        // This is the message phase. While flags[5] is set, the flash lasts exactly one frame,
        // then the text stays up for 20 frames or until key 17.
        if (flags[1]) {
            fadeLevel++;
            if (!flags[5]) {
                if (fadeLevel > 20 || keyPressed[17]) {
                    flags[1] = false;
                    flags[2] = false;
                    flags[3] = false;
                    flags[4] = false;
                    fadeLevel = 0;
                    // Play is handed back (flags[12], battleState2 1) only if the defender
                    // survived. Otherwise the defeat branch below takes over.
                    if (!flags[9]) {
                        flags[12] = true;
                        battleState2 = 1;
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
                // This matches stages 50 to 54 with flags[29] set: the battle is reset and a
                // script scene starts instead of the results.
                if (flags[29] && stageNumber / 5 - 1 == 9) {
                    resetBattle();
                    loadImages(-1);
                    loadImages(4);
                    dialogIndex = 7;
                    loadText(dialogIndex + 10);
                    parseScript();
                    screenState = 8;
                    flags[26] = true;
                    return;
                }
                // levelGap is updated only when the enemy is at most 2 levels below the player:
                // enemy 10 and player 12 give 1. Otherwise the old value stays.
                if (battleStats[1] >= altStats[1] - 2) {
                    levelGap = battleStats[1] - altStats[1] + 3;
                }
                flags[9] = false;
                fadeLevel = 0;
                flags[23] = true;
                battleState2 = 7;
            }
            return;
        }
        flags[1] = true;
        lastDamage = calcDamage(
                altStats[5], battleStats[6], altStats[7], battleStats[7],
                altStats[8], battleStats[8], altStats[9], battleStats[9],
                altStats[0], battleStats[0]);
        // A miss or a block still sets flags[1], so the message shows, but without the flash.
        if (lastDamage <= 0)
            return;
        flags[5] = true;
        battleStats[3] -= lastDamage;
        if (battleStats[3] <= 0) {
            bonusCount++;
            battleStats[3] = 0;
            flags[9] = true;
            // A win restores a twentieth of max MP, and HP and MP are copied back to playerStats2
            // after clamping.
            altStats[2] += playerStats2[12] / 20;
            if (altStats[2] > playerStats2[12]) {
                altStats[2] = playerStats2[12];
            }
            if (altStats[3] > playerStats2[4]) {
                altStats[3] = playerStats2[4];
            }
            playerStats2[3] = altStats[3];
            playerStats2[2] = altStats[2];
            // battleStats[1] must be positive, or the modulo divides by zero. Level 10 pays 5 plus
            // 0..19.
            gold = (battleStats[1] >> 1) + (random.nextInt() >>> 1) % (battleStats[1] << 1);
            gold2 += gold;
        }
    }

    void drawCombatText() {
        if (battleStats[3] > 0) {
            // The enemy sprite disappears as soon as its HP reaches 0, while the defeat message is
            // still showing.
            graphics.drawImage(enemyImages[battleStats[0]], enemySpriteX, enemySpriteY, 0);
        }
        if (flags[1]) {
            // A full-panel fill for the single frame flags[5] lasts gives the hit flash.
            if (flags[5]) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
            } else {
                int borderH = lineHeight * 2 + 2;
                graphics.setColor(255, 160, 0);
                // The frame is a fixed 112 pixels wide with a 1-pixel orange border around a
                // 110-wide white box.
                graphics.fillRect(panelX, panelY, 112, borderH);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(panelX + 1, panelY + 1, 110, lineHeight * 2);
                graphics.setColor(0, 0, 255);
                if (flags[2]) {
                    drawTwoLineMessage(enemyName + "\u7684\u653b\u51fb!", heroName + "\u95ea\u907f!", 0);
                } else if (flags[3]) {
                    drawTwoLineMessage("\u4e0d\u80fd\u7ed9\u4e88", "\u4f24\u5bb3!", 0);
                } else {
                    drawTwoLineMessage(enemyName + "\u7684\u653b\u51fb!", lastDamage + "\u4f24\u5bb3!", 0);
                }
            }
        } else if (flags[9]) {
            int borderH2 = lineHeight * 2 + 2;
            graphics.setColor(255, 160, 0);
            graphics.fillRect(panelX, panelY, 112, borderH2);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(panelX + 1, panelY + 1, 110, lineHeight * 2);
            graphics.setColor(0, 0, 0);
            drawTwoLineMessage(heroName + "\u51fb\u5012\u4e86!", gold + "\u94b1\u83b7\u5f97!", 0);
        }
    }

    void updateEnemyAttack() {
        if (flags[1]) {
            fadeLevel++;
            if (!flags[5]) {
                if (fadeLevel > 20 || keyPressed[17]) {
                    flags[1] = false;
                    flags[2] = false;
                    flags[3] = false;
                    flags[4] = false;
                    // Control passes back only if the player survived. flags[11] instead leads to
                    // screenState 4 after its message.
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
                screenState = 4;
            }
            return;
        }
        flags[1] = true;
        lastDamage = calcDamage(
                battleStats[5], altStats[6], battleStats[7], altStats[7],
                battleStats[8], altStats[8], battleStats[9], altStats[9],
                battleStats[0], altStats[0]);
        if (lastDamage <= 0)
            return;
        flags[5] = true;
        // This mirrors updateEnemyTurn with the roles swapped, so the damage lands on altStats[3].
        altStats[3] -= lastDamage;
        if (altStats[3] <= 0) {
            altStats[3] = 0;
            flags[11] = true;
        }
    }

    void drawAttackResult() {
        if (flags[1]) {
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
                    drawTwoLineMessage(heroName, "\u8eb2\u95ea\u4e86\u653b\u51fb", 0);
                } else if (flags[3]) {
                    drawTwoLineMessage("\u6ca1\u53d7\u5230\u4f24\u5bb3\uff01", "", 0);
                } else {
                    drawTwoLineMessage(heroName + "\u7684\u653b\u51fb\uff01", lastDamage + "\u4f24\u5bb3\uff01", 0);
                }
            }
        } else if (flags[11]) {
            int borderH4 = lineHeight * 2 + 2;
            graphics.setColor(255, 160, 0);
            graphics.fillRect(panelX, panelY, 112, borderH4);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(panelX + 1, panelY + 1, 110, lineHeight * 2);
            graphics.setColor(0, 0, 0);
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
     * hpBonus and bonus are added to the item's column 1 value. The result is compared with a
     * 0..99 roll, so a total of 36 wins 37% of the time.
     */
    boolean rollEscape() { // Rolls a chance from the level gap, the enemy's remaining HP
                        // and the selected item; uses up one of that item
        int bonus = (altStats[1] - battleStats[1]) * 8;
        if (bonus > 24)
            bonus = 24;
        int hpBonus;
        // Enemies with max HP up to 150 use thirds and halves (36 or 18). Larger ones use fifths
        // and halves (26 or 13).
        if (battleStats[4] <= 150) {
            if (battleStats[3] <= battleStats[4] / 3) {
                hpBonus = 4 + 8 + 8 + 8 + 8;
            } else if (battleStats[3] <= battleStats[4] / 2) {
                hpBonus = 8 + 8 + 2;
            } else {
                hpBonus = 0;
            }
        } else {
            if (battleStats[3] <= battleStats[4] / 5) {
                hpBonus = 24 + 2;
            } else if (battleStats[3] <= battleStats[4] / 2) {
                hpBonus = 12 + 1;
            } else {
                hpBonus = 0;
            }
        }
        int rollTens = (random.nextInt() >>> 1) % 10 * 10;
        int rollOnes = (random.nextInt() >>> 1) % 10;
        // The item is used up before the roll, so it is lost whether or not the roll succeeds.
        itemCounts[itemIndex]--;
        if (rollTens + rollOnes <= hpBonus + bonus + itemTable[itemIndex][1]) {
            // itemIndex returns to 0 on both outcomes so the next item menu starts at the top.
            itemIndex = 0;
            return true;
        }
        itemIndex = 0;
        return false;
    }

    /**
     * Returns the damage, 0 on a miss (flags[2]) or -1 when nothing gets through (flags[3]). It
     * works in tenths: power 7 becomes 70, a 30% bonus makes it 91, and the final /10 gives 9.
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
        int rollTens = (random.nextInt() >>> 1) % 10 * 10;
        int rollOnes = (random.nextInt() >>> 1) % 10;
        // Positions form a cycle of four: an attacker one step behind the defender (diff -1, or 3
        // on wraparound) gets +10 to hit and to crit.
        if (posA - posB == -1 || posA - posB == 3)
            hitDiff += 10;
        // The roll is 0..99. With equal atk and def a hit needs a roll of at most 80, so about 19%
        // of attacks miss. The clamp keeps the hit chance between 30% and 100%+.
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
        // flags[4] is only ever set here. The update methods clear it when the message is
        // dismissed; if it stayed set, the next call would count as a crit.
        if (speedDiff > dodgeTens + dodgeOnes)
            flags[4] = true;
        // Damage calc
        int base2;
        if (flags[4]) {
            base2 = base; // crit: full power
            if (base2 * 2 / 10 != 0)
                base2 += random.nextInt() % (base2 * 2 / 10);
        } else {
            base2 = base - (weightScaled >> 1); // normal: power - weight/2
            if (base2 * 2 / 10 != 0)
                base2 += random.nextInt() % (base2 * 2 / 10);
        }
        // This is the reverse of the advantage case above: the defender is one step behind, so
        // damage drops by 20%.
        if (posA - posB == 1 || posA - posB == -3)
            base2 -= base2 * 2 / 10;
        // Anything under 10 tenths rounds to zero damage. That counts as blocked, not as a miss.
        if (base2 / 10 <= 0) {
            flags[3] = true; // blocked
            return -1;
        }
        return base2 / 10;
    }

    void resetBattle() { // reset battle state
        // MP recovers a tenth of altStats[12] before the copy. Both values are clamped after they
        // are copied into playerStats2.
        altStats[2] += altStats[12] / 10; // recover 10% MP
        playerStats2[3] = altStats[3]; // save current HP to playerStats2
        playerStats2[2] = altStats[2];
        if (playerStats2[3] > playerStats2[4])
            playerStats2[3] = playerStats2[4];
        if (playerStats2[2] > playerStats2[12])
            playerStats2[2] = playerStats2[12];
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
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            memberRecruited[loopIndex] = false;
        }
        recruitedCount = 0;
        fadeLevel = 0;
        battleState2 = 0;
        // All recruits are released here, so every battle starts with recruitedCount 0.
        loadImages(-2);
    }

    // System menu controller: the main menu and its sub-screens
    void updateSystemMenu() {
        // flags[31] is set on stage entry and lasts only until the next call here.
        if (flags[31]) {
            flags[31] = false;
        }
        switch (moveTimer) {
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
                            moveTimer = 1;
                            flags[26] = true;
                            break;
                        case 1: // Rest → restore HP/MP/status
                            moveTimer = 2;
                            flags[26] = true;
                            break;
                        case 2: // Load and run a script
                            loadText(countdown);
                            parseScript();
                            moveTimer = 3;
                            flags[26] = true;
                            break;
                        case 3:
                            moveTimer = 4; // go to menu input handler
                            break;
                        case 4:
                            moveTimer = 6;
                            break;
                        case 5: // Stage select
                            moveTimer = 5;
                            break;
                    }
                }
                break;
            case 1: // Items shop
                switch (subState) {
                    case 0: // Select item
                        if (flags[24] || flags[25]) {
                            fadeLevel++;
                            if (fadeLevel >= 20 || keyPressed[17]) {
                                flags[24] = false;
                                flags[25] = false;
                                fadeLevel = 0;
                            }
                        } else {
                            // The shop list clamps at 0 and 9 instead of wrapping. Entries map to
                            // itemTable rows 1..10, so row 0 is never sold.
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
                                // Nine is the most of one item that can be held. Gold is checked
                                // here, at selection, and deducted on confirm.
                                if (itemCounts[choices[0] + 1] < 9) {
                                    if (itemTable[choices[0] + 1][7] <= gold2) {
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
                            // Left and right set yes or no directly. choices[4] goes back to 0 so
                            // the next confirmation defaults to yes.
                            choices[4] = 0;
                        }
                        if (keyPressed[6] || keyPressed[14]) {
                            choices[4] = 1;
                        }
                        if (keyPressed[17]) {
                            if (choices[4] == 0) {
                                itemCounts[choices[0] + 1]++;
                                gold2 -= itemTable[choices[0] + 1][7];
                            }
                            choices[4] = 0;
                            subState = 0;
                        }
                        break;
                }
                break;
            case 2: // Full healthcare
                playerStats2[3] = playerStats2[4]; // HP = maxHP
                playerStats2[2] = playerStats2[12]; // MP = maxMP
                playerStats2[9] &= 4113;
                moveTimer = 0;
                flags[26] = true;
                break;
            case 3: // Advance the running script
                if (keyPressed[17]) {
                    parseScript();
                    if (flags[34]) {
                        loadText(-1);
                        // Scripts rotate through 0..5; each finished script moves on to the next
                        // one.
                        countdown++;
                        if (countdown >= 6)
                            countdown = 0;
                        moveTimer = 0;
                        flags[26] = true;
                        flags[34] = false;
                    }
                }
                break;
            case 4:
                updateMenuInput();
                break;
            case 5: // Stage select
                int[] levels = { 1, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 };
                if (keyPressed[4] || keyPressed[12]) {
                    choices[6]--;
                    if (choices[6] < 1)
                        choices[6] = 1;
                }
                if (keyPressed[6] || keyPressed[14]) {
                    choices[6]++;
                    // areaReached must stay below 55 so the index stays within levels. areaReached
                    // 12 gives index 2, allowing stages up to 10.
                    if (choices[6] > levels[areaReached / 5]) {
                        choices[6] = levels[areaReached / 5];
                    }
                }
                if (keyPressed[17]) {
                    flags[31] = true;
                    flags[26] = true;
                    stageNumber = choices[6];
                    // Stages 5, 10, 15 and 20 use fixed layers 0..3, and stage 50 uses layer 4.
                    // Every other stage gets a random maze.
                    if (stageNumber % 5 == 0 && stageNumber <= 20) {
                        mapData = mapLayers[stageNumber / 5 - 1];
                        mapWidth = mapWidths[stageNumber / 5 - 1];
                        mapHeight = heightTable[stageNumber / 5 - 1];
                    } else if (stageNumber == 50) {
                        mapData = mapLayers[4];
                        mapWidth = mapWidths[4];
                        mapHeight = heightTable[4];
                    } else {
                        // Random sizes are always even, from 4 to 12: (0..4) << 1 is 0..8, plus 4.
                        mapWidth = 4 + ((random.nextInt() >>> 1) % 5 << 1);
                        mapHeight = 4 + ((random.nextInt() >>> 1) % 5 << 1);
                    }
                    difficulty = 4;
                    cursorX = 0;
                    cursorY = 0;
                    cameraX = 0;
                    equipSlots[0] = 0;
                    accessorySlots[0] = 0;
                    equipSlots[1] = (short) mapWidth;
                    accessorySlots[1] = (short) mapHeight;
                    // This condition is exactly the complement of the two fixed-map branches
                    // above, so only random stages generate a maze.
                    if ((stageNumber % 5 != 0 || (stageNumber > 20 && stageNumber != 50))) {
                        mapData = generateMaze(mapWidth, mapHeight);
                    }
                    // The remainder can be negative, so animFrames ranges from 17 to 27.
                    animFrames = ANIM_FRAMES + random.nextInt() % 6;
                    screenState = 3;
                    moveTimer = 0;
                    choices[5] = 0;
                    loadImages(-4);
                    loadImages(1);
                }
                break;
        }
    }

}
