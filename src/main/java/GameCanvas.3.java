import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen that dispatches logic and drawing by screenState, with actionState selecting the
 * sub-mode while on the map.
 */
class GameCanvas extends FullCanvas implements Runnable
{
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

    static Font font;
    static long currentTime = 0L;
    static int hasSave = 0;
    static int loopIndex;
    static int rowIndex;
    static int screenState = 1;
    static int actionState = 0;
    static int attackTimer = 0;
    static int moveTimer = 0;
    static int subState = 0;
    static boolean waitRelease;
    static short dialogIndex;
    static int countdown;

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
    static int dirtyFlag;
    static int enemyType;
    static int battleTurn;
    static int gold2;
    static byte difficulty;
    static byte[] partyIds = new byte[3];
    static short[] mapData;
    static short[][] mapLayers;
    static int[] mapWidths;
    static int[] heightTable;
    static short[] equipSlots = new short[2];
    static short[] accessorySlots = new short[2];

    static short[] playerStats2 = {32, 1, 30, 60, 60, 6, 4, 3, 4, 0, 0, 0, 30};

    static short[][] partyStats = new short[5][11];
    static String[] partyNames = new String[5];
    static short[] itemCounts = new short[17];
    static short activeCount;
    static int counter2;
    static short[] battleStats = new short[11];
    static short[] altStats = new short[13];
    static short flagOnce;

    static String heroName;

    static int enemySpriteX;
    static int enemySpriteY;
    static int flagUnlockCommands;
    static int statTimer;
    static int[] choices = new int[7];
    static boolean[] flags = new boolean[36];

    static int bonusCount;
    static int counter;
    static int animTick;
    static int combatRound;
    static int areaReached;
    private static Random random = new Random();
    private static Graphics graphics = null;
    public static int panelX;
    public static int panelY;
    public static int bottomEdge;
    public static int panelWidth;
    public static int panelHeight;
    public static int centerX;
    public static int centerY;
    public static int lineHeight;
    public static Image[] enemyImages = new Image[5];
    public static Image[] cardImages = new Image[8];
    public static Image[] faceImages = new Image[2];
    /**
     * Runs one logic tick. flags[26] freezes it entirely, and flags[35] holds the banner before
     * any screen state runs.
     */
    void update2(){
        if (flags[26])
        {
            return;
        }

        // The banner stays for up to 30 ticks, or until key 17 is pressed; fadeLevel serves as its
        // tick counter here.
        if (flags[35]) {
            fadeLevel++;
            if(fadeLevel >= 30 || keyPressed[17]){
                fadeLevel = 0;
                flags[35] = false;
            }
        } else {
            switch (screenState) {
                case 1:
                    initGame();
                    break;
                case 2:
                    handleInput();
                    break;
                case 3:
                    switch (actionState) {
                        case 0:
                            // A cell carrying either 0x3000 bit takes priority over prompts,
                            // movement and events in this tick.
                            if ((mapData[cameraX] & 0x3000) != 0) {
                                flags[30] = true;
                                actionState = 4;
                                return;
                            }
                            if (flags[27]) {
                                // Keys 4/12 and 6/14 toggle choices[4] between 0 and 1 with
                                // wraparound, and key 17 confirms.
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
                                        // The remainder keeps the sign of nextInt, so animFrames
                                        // lands anywhere from 17 to 27.
                                        animFrames = 22 + (random.nextInt() % 6);
                                        if (stageNumber % 5 == 0 && stageNumber <= 20) {
                                            // Stages 5, 10, 15 and 20 use layers 0 to 3, and stage
                                            // 50 uses layer 4. The event switch below reaches
                                            // stage 50 as case 9.
                                            mapData = mapLayers[(stageNumber / 5) - 1];
                                            mapWidth = mapWidths[(stageNumber / 5) - 1];
                                            mapHeight = heightTable[(stageNumber / 5) - 1];
                                        } else if (stageNumber == 50) {
                                            mapData = mapLayers[4];
                                            mapWidth = mapWidths[4];
                                            mapHeight = heightTable[4];
                                        } else {
                                            // Random sizes are always even: 6 plus 0, 2, 4 or 6,
                                            // so 6 to 12 cells per side.
                                            mapWidth = 6 + (((random.nextInt() >>> 1) % 4) << 1);
                                            mapHeight = 6 + (((random.nextInt() >>> 1) % 4) << 1);
                                        }
                                        difficulty = 4;
                                        cursorX = 0;
                                        cursorY = 0;
                                        cameraX = 0;
                                        equipSlots[0] = 0;
                                        accessorySlots[0] = 0;
                                        equipSlots[1] = (short) mapWidth;
                                        accessorySlots[1] = (short) mapHeight;
                                        // This condition is the exact complement of the two
                                        // fixed-map branches above, so a maze is generated only
                                        // when no layer was loaded. It must follow the mapWidth
                                        // and mapHeight assignments, which size it.
                                        if (stageNumber % 5 != 0 || (stageNumber > 20 && stageNumber != 50)) {
                                            mapData = generateMaze(mapWidth, mapHeight);
                                        }
                                        // While flags[26] is set, update2 does nothing and render
                                        // only runs updateWipe.
                                        flags[26] = true;
                                    } else flags[28] = true;
                                    flags[27] = false;
                                    choices[4] = 0;
                                    fadeLevel = 0;
                                }
                                return;
                            }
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

                                        // Releases the images first and then loads set 4, before
                                        // switching to screenState 6.
                                        loadImages(-1);
                                        loadImages(4);

                                        actionState = 0;
                                        screenState = 6;
                                        flags[26] = true;
                                    } else flags[17] = true;
                                    flags[16] = false;
                                    choices[4] = 0;
                                    fadeLevel = 0;
                                }
                                return;
                            }
                            flagOnce = 1;
                            movePlayer();
                            // Fixed-map events are checked for every multiple of 5, but only
                            // stages 5, 10, 15, 20 and 50 have a case.
                            if (stageNumber % 5 == 0) {
                                switch ((stageNumber / 5) - 1) {
                                    case 0:
                                        if (cameraX == 14) {
                                            // Bit 0x20 clear on the fixed event cell means the
                                            // scene still plays. Text index is dialogIndex + 10,
                                            // i.e. 11 to 16.
                                            if ((mapData[cameraX] & 0x20) == 0) {
                                                // A failed load is ignored, leaving faceImages[1]
                                                // unchanged while the dialog still starts.
                                                try {
                                                    faceImages[1] = Image.createImage("/face03.png");
                                                }catch (Exception ex){

                                                }
                                                dialogIndex = 1;
                                                loadText(dialogIndex + 10);
                                                parseScript();
                                                flags[29] = true;
                                                dirtyFlag = 0;
                                                actionState = 4;
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (cameraX == 52) {
                                            if ((mapData[cameraX] & 0x20) == 0) {

                                                try {
                                                    faceImages[1] = Image.createImage("/face03.png");
                                                }catch (Exception ex){

                                                }

                                                dialogIndex = 2;
                                                loadText(dialogIndex + 10);
                                                parseScript();
                                                flags[29] = true;
                                                dirtyFlag = 0;
                                                actionState = 4;
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (cameraX == 38) {
                                            if ((mapData[cameraX] & 0x20) == 0) {

                                                try {
                                                    faceImages[1] = Image.createImage("/face03.png");
                                                }catch (Exception ex){

                                                }

                                                dialogIndex = 3;
                                                loadText(dialogIndex + 10);
                                                parseScript();
                                                flags[29] = true;
                                                dirtyFlag = 0;
                                                actionState = 4;
                                            }
                                        }
                                        break;
                                    case 3:
                                        if (cameraX == 63) {
                                            if ((mapData[cameraX] & 0x20) == 0) {

                                                try {
                                                    faceImages[1] = Image.createImage("/face03.png");
                                                }catch (Exception ex){

                                                }

                                                dialogIndex = 4;
                                                loadText(dialogIndex + 10);
                                                parseScript();
                                                flags[29] = true;
                                                dirtyFlag = 0;
                                                actionState = 4;
                                            }
                                        } else if (cameraX == 68) {
                                            if ((mapData[cameraX] & 0x20) == 0) {

                                                try {
                                                    faceImages[1] = Image.createImage("/face04.png");
                                                }catch (Exception ex){

                                                }

                                                // This event sets flags[33] rather than flags[29].
                                                dialogIndex = 5;
                                                loadText(dialogIndex + 10);
                                                parseScript();
                                                flags[33] = true;
                                                dirtyFlag = 0;
                                                actionState = 4;
                                            }
                                        }
                                        break;
                                    case 9:
                                        if (cameraX == 11) {
                                            if ((mapData[cameraX] & 0x20) == 0) {
                                                try {
                                                    faceImages[1] = Image.createImage("/face03.png");
                                                }catch (Exception ex){

                                                }

                                                dialogIndex = 6;
                                                loadText(dialogIndex + 10);
                                                parseScript();
                                                flags[29] = true;
                                                dirtyFlag = 0;
                                                actionState = 4;
                                            }
                                        }
                                        break;
                                }
                            }
                            if (dirtyFlag >= 100) {
                                // No encounter starts on a cell with bit 0x40 or 0x80 set.
                                // dirtyFlag is left at 100 or more, so the encounter fires on the
                                // next cell without those bits.
                                if ((mapData[cameraX] & 0xC0) == 0) {
                                    // Random encounter: pick an enemy for the current area and scale it to the stage
                                    statTimer = (random.nextInt() >>> 1) % 2;
                                    if (stageNumber <= 5) {
                                        // Each band draws four enemy types: 1-4, 5-8, 9-12, 13-16,
                                        // and 1-16 past stage 20. Row 0 is never drawn because
                                        // initGame uses it for the hero.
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
                                        battleStats[loopIndex] = enemyTable[enemyType][loopIndex];
                                        loopIndex++;
                                    }
                                    // Growth is applied stageNumber - 1 times, so stage 1 uses the
                                    // table row as is and stage 6 gets five levels.
                                    // battleStats[10] picks the growth row, and stats 2 to 8 map
                                    // to growth columns 0 to 6.
                                    for (int level = stageNumber - 1; level > 0; level--) {
                                        battleStats[1]++;
                                        for (int statIndex = 2; statIndex <= 8; statIndex++) {
                                            battleStats[statIndex] += levelGrowth[battleStats[10]][statIndex - 2];
                                        }
                                    }
                                    // The remainder runs from -999 to 999, so only 100 of the 1999
                                    // possible values reach 900 or more.
                                    loopIndex = random.nextInt() % 1000;
                                    if (loopIndex >= 900) {
                                        // Each of the four single-bit values 1, 2, 4 and 8 is
                                        // chosen one time in four.
                                        switch ((random.nextInt() >>> 1) % 4) {
                                            case 1:
                                                battleStats[9] = 1;
                                                break;
                                            case 2:
                                                battleStats[9] = 2;
                                                break;
                                            case 3:
                                                battleStats[9] = 4;
                                                break;
                                            default:
                                                battleStats[9] = 8;
                                                break;
                                        }
                                    }
                                    // Takes a snapshot of playerStats2 into altStats before the
                                    // battle begins.
                                    loopIndex = 0;
                                    while (loopIndex < 13) {
                                        altStats[loopIndex] = playerStats2[loopIndex];
                                        loopIndex++;
                                    }
                                    heroName = enemyNames[enemyType];
                                    loadImages(2);
                                    // Centres the sprite horizontally, e.g. centerX 88 and width
                                    // 40 give x 68. Its bottom sits lineHeight + 2 above
                                    // bottomEdge.
                                    enemySpriteX = centerX - (enemyImages[battleStats[0]].getWidth() >> 1);
                                    enemySpriteY = bottomEdge - lineHeight - 2 - enemyImages[battleStats[0]].getHeight();
                                    activeCount = 0;
                                    loopIndex = 0;
                                    // Counts party slots whose element 1 is nonzero.
                                    while (loopIndex < 5) {
                                        if (partyStats[loopIndex][1] != 0) {
                                            activeCount++;
                                        }
                                        loopIndex++;
                                    }
                                    actionState = 3;
                                    dirtyFlag = 0;
                                }
                            }
                            // flags[28] is set when the prompt is declined and cleared on the next
                            // step, so standing on the same cell does not reopen it. flags[17]
                            // works the same way for the 0x80 prompt.
                            if ((mapData[cameraX] & 0x40) != 0 && !flags[28]) {
                                fadeLevel = 32;
                                flags[27] = true;
                            }
                            if ((mapData[cameraX] & 0x80) != 0 && !flags[17]) {
                                fadeLevel = 32;
                                flags[16] = true;
                            }
                            break;
                        case 2:
                            switch (attackTimer) {
                                case 0:
                                    handleMenuKeys();
                                    break;
                                case 1:
                                    updateMenu();
                                    break;
                                case 2:
                                    updateState2();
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
                            updateState();
                            break;
                        case 4:
                            update();
                            break;
                    }
                    break;
                case 4:
                    if (keyPressed[17]) {
                        resetBattle();
                        // On game over, elements 3 and 2 are refilled from their caps 4 and 12.
                        // Item counts from 1 to itemTable.length - 2 are cleared, leaving one of
                        // item 1.
                        playerStats2[3] = playerStats2[4];
                        playerStats2[2] = playerStats2[12];
                        moveTimer = 3;
                        countdown = 6;
                        loadText(countdown);
                        parseScript();
                        flags[26] = true;
                        screenState = 6;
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
                case 5:
                    handleDialog();
                    break;
                case 6:
                    updateSystemMenu();
                    break;
                case 7:
                    updateTransition();
                    break;
                case 10:
                    updateScroll();
                    break;
            }
        }
    }

    /**
     * Checks the same flags in the same order as update2, so a frozen or banner tick draws only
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
            // A 102-pixel black frame one pixel larger on each side than the 100-pixel red bar,
            // centred on the screen.
            graphics.fillRect((centerX - 51), (centerY - lineHeight/2) - 1, 102, (lineHeight + 2));
            graphics.setColor(255, 32, 0);
            graphics.fillRect(centerX - 50, centerY - lineHeight/2, 100, lineHeight);
            graphics.setColor(255, 255, 255);
            drawText("完成...", (centerX - (font.stringWidth("完成...") >> 1)), centerY - lineHeight/2, 0);
            return;
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setClip(panelX, panelY, panelWidth, panelHeight);
        switch (screenState) {
            case 2:
                drawTitleMenu();

                break;
            case 3:
                drawScene(mapData, cursorX, cursorY, difficulty);
                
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
                case 1:
                        drawMinimap();
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(panelX, panelY, font.stringWidth(new StringBuffer().append("地区　").append(stageNumber).toString()), lineHeight);
                        graphics.setColor(255, 255, 255);
                        drawText(new StringBuffer().append("地区 ").append(stageNumber).toString(), panelX, panelY, 0);

                        break;
                    case 2:
                        drawStatusBar();
                        switch(attackTimer){
                            case 1:
                                drawPanel(choices[0]);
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
                        drawStatusPanel();
                        break;
                    case 4:
                        paintPanel();
                        break;
                }
                break;
            case 4:
                loopIndex = 0;
                // Draws the text four times, one pixel lower and darker each pass, from red 255
                // down to 159.
                while (loopIndex < 4) {
                    graphics.setColor(255 - (loopIndex * 32), 0, 0);
                    drawText("游戏结束", (centerX - (font.stringWidth("游戏结束") >> 1)), (centerY + (4 + loopIndex)), 0);
                    loopIndex++;
                }
                break;
            case 5:
                drawDialogBox();
                break;
            case 6:
                drawMainPanel();
                break;
            case 7:
                drawIntroText();
                break;
            case 8:
                drawEnding();
                break;
            case 9:
                paintContact();
                break;
            case 10:
                paintHelp();
                break;
        }
    }
    void initGame(){
        checkSaveRecord();
        // Without a save, the title cursor starts on option 1.
        if (hasSave == 0) {
            choices[0] = 1;
        }
        partyNames[0] = enemyNames[0];
        // Only slot 0 holds a member at the start; slots 1 to 4 get empty names and all-zero
        // stats.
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
        gold2 = 300;
        choices[6] = 1;
        bonusCount = 0;
        counter = 0;
        animTick = 0;
        combatRound = 0;
        areaReached = 0;

        // Resets to the same values as the field initialiser, because play changes this array.
        playerStats2[0] = 32;
        playerStats2[1] = 1;
        playerStats2[2] = 30;
        playerStats2[3] = 60;
        playerStats2[4] = 60;
        playerStats2[5] = 6;
        playerStats2[6] = 4;
        playerStats2[7] = 3;
        playerStats2[8] = 4;
        playerStats2[9] = 0;
        playerStats2[10] = 0;
        playerStats2[11] = 0;
        playerStats2[12] = 30;

        loadImages(0);
        choices[4] = 0;
        screenState = 2;
    }
    void movePlayer() {
        // Bits 8 to 11 mirror the direction bits shifted by 8, e.g. facing 2 tests 0x200. A set
        // bit opens text 10 on key 17 or a forward press instead of moving.
        if (keyPressed[17] && (mapData[cameraX] & (difficulty << 8)) != 0) {
            dialogIndex = 0;
            loadText(10);
            parseScript();
            actionState = 4;
            return;
        }
        if (keyPressed[2] || keyPressed[13]) {
            if ((mapData[cameraX] & (difficulty << 8)) != 0) {
                dialogIndex = 0;
                loadText(10);
                parseScript();
                actionState = 4;
                return;
            } else if ((mapData[cameraX] & difficulty) == 0) {
                // Direction bits: 1 up, 2 right, 4 down, 8 left
                switch (difficulty) {
                    case 1:
                        cursorY--;
                        break;
                    case 2:
                        cursorX++;
                        break;
                    case 4:
                        cursorY++;
                        break;
                    case 8:
                        cursorX--;
                        break;
                }
                flags[28] = false;
                flags[17] = false;
                // battleTurn counts down once per step, and no encounter progress is added until
                // it reaches 0.
                if (battleTurn > 0) {
                    battleTurn--;
                }
                if (battleTurn <= 0 && animFrames != 0) {
                    // The step adds 0 to animFrames - 1, e.g. 0 to 21 when animFrames is 22, and
                    // an encounter fires once the total reaches 100. The animFrames check keeps
                    // the modulus above zero.
                    dirtyFlag += ((((random.nextInt() >>> 1) % (animFrames * 100)) / 100));
                }
                // Each step restores one point of element 2, capped at element 12.
                playerStats2[2]++;
                if (playerStats2[2] > playerStats2[12]) {
                    playerStats2[2] = playerStats2[12];
                }
            }
        }
        // Left rotates the facing bit 1, 8, 4, 2, 1; right rotates the other way.
        if (keyPressed[4] || keyPressed[12]) {
            if (difficulty != 1) {
                difficulty >>= 1;
            } else {
                difficulty = 8;
            }
        }
        if (keyPressed[6] || keyPressed[14]) {
            if (difficulty != 8) {
                difficulty <<= 1;
            } else {
                difficulty = 1;
            }
        }
        // Turns around: 1 and 4 swap, and 2 and 8 swap.
        if (keyPressed[8] || keyPressed[15]) {
            if (difficulty <= 2) {
                difficulty <<= 2;
            } else {
                difficulty >>= 2;
            }
        }
        // Linear cell index, e.g. width 8, x 3, y 2 gives 19. Marking the cell 0x10 must follow
        // this line so the new cell is the one marked.
        cameraX = cursorX + (cursorY * mapWidth);
        mapData[cameraX] |= 0x10;
        equipSlots[0] = 0;
        accessorySlots[0] = 0;
        equipSlots[1] = (short) mapWidth;
        accessorySlots[1] = (short) mapHeight;
        // Narrows the column window to six cells when more than six columns remain, e.g. width 12
        // and x 1 give 3 to 9.
        if (mapWidth - cursorX > 6) {
            equipSlots[1] = (short) (mapWidth - (cursorX + 2));
            equipSlots[0] = (short) (equipSlots[1] - 6);
        }
        if (mapHeight - cursorY > 6) {
            accessorySlots[1] = (short) (mapHeight - (cursorY + 2));
            accessorySlots[0] = (short) (accessorySlots[1] - 6);
        }
        setWallBits(difficulty);
    }
    /**
     * Stores the direction bits to the left, ahead and right of the given facing, e.g. facing 1
     * gives 8, 1 and 2.
     */
    void setWallBits(byte dir) {
        switch (dir) {
            case 1:
                partyIds[0] = 8;
                partyIds[1] = 1;
                partyIds[2] = 2;
                break;
            case 2:
                partyIds[0] = 1;
                partyIds[1] = 2;
                partyIds[2] = 4;
                break;
            case 4:
                partyIds[0] = 2;
                partyIds[1] = 4;
                partyIds[2] = 8;
                break;
            case 8:
                partyIds[0] = 4;
                partyIds[1] = 8;
                partyIds[2] = 1;
                break;
        }
    }
    // Builds a random maze; wall bits per cell: 1 top, 2 right, 4 bottom, 8 left
    short[] generateMaze(int width, int height) {
        short[] cells = new short[width * height];
        rowIndex = 0;
        while (rowIndex < height) {
            loopIndex = 0;
            while (loopIndex < width) {
                // These four tests put walls on the outer border: top row, last column, bottom row
                // and first column. Corner cells get two.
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
                    // Only odd-column, odd-row cells with no border wall get this; the value is 7
                    // to 13, so its low four bits always add at least one wall and it never
                    // reaches the visited bit 0x10.
                    cells[loopIndex + (rowIndex * width)] |= (7 + (((((random.nextInt() >>> 1) % 7000) / 1000))));
                }
                loopIndex++;
            }
            rowIndex++;
        }
        rowIndex = 0;
        while (rowIndex < height) {
            loopIndex = 0;
            while (loopIndex < width) {
                // Every even-column, even-row cell except cell 0 gets one random wall; a top wall
                // is kept only in the first two rows.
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
                // Copies each wall onto the neighbouring cell's facing side so both sides agree,
                // e.g. a right wall (0x02) here sets the left wall (0x08) of the cell to its
                // right.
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
        // The exit (0x40) index runs from 1 to length - 1, so it never lands on cell 0, where the
        // player starts.
        int startIndex = ((random.nextInt() >>> 1) % (cells.length - 1)) + 1;
        int extraCount = ((random.nextInt() >>> 1) % 3) + 1;
        while ((cells[startIndex] & 0x3FC0) != 0) {
        }
        cells[startIndex] |= 0x40;

        loopIndex = 0;
        // The loop makes extraCount + 1 attempts (2 to 4); a pick that lands on a cell holding any
        // of the 0x3FC0 bits is skipped without a retry, so zero to four 0x1000 markers are
        // placed.
        while (loopIndex <= extraCount) {
            int extraIndex = ((random.nextInt() >>> 1) % (cells.length - 1)) + 1;
            if ((cells[extraIndex] & 0x3FC0) == 0) {
                cells[extraIndex] |= 0x1000;
            }
            loopIndex++;
        }
        return cells;
    }
}
