import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Canvas holding game state in statics, plus image loading, save/load and dialog drawing. The
 * loops here use the shared statics loopIndex and sheetCount as counters, so any caller's values
 * in them are overwritten.
 */
class GameCanvas extends FullCanvas implements Runnable {
    private long timestamp = 0L;
    RecordStore recordStore = null;
    static Font font;
    static int menuIndex = 0;
    static int hasSave = 0;
    static int pendingCount = 0;
    static int loopIndex;
    static int sheetCount;
    static int screenState = 1;
    static boolean stateFlag;
    static int mapWidth;
    static int mapHeight;
    static int stageNumber;
    static int cursorX;
    static int cursorY;
    static int cameraX;
    static int animFrames;
    static int dirtyFlag;
    static int encounterCount;
    static int battleTurn;
    static int gold2;
    static byte difficulty;
    static short[] mapData;
    static short[][] mapLayers;
    static short[] equipSlots = new short[2];
    static short[] accessorySlots = new short[2];
    static short[] playerStats2 = {32, 1, 30, 60, 60, 6, 4, 3, 4, 0, 0, 0, 30};
    static short[][] partyStats = new short[5][11];
    static String[] partyNames = new String[5];
    static short[] itemCounts = new short[17];
    static boolean[] flags = new boolean[36];
    static int bonusCount;
    static int counter;
    static int animTick;
    static int combatRound;
    static int areaReached;
    private int frame;

    private static Graphics graphics = null;

    public static int panelX;
    public static int panelY;
    public static int bottomEdge;
    public static int panelWidth;
    public static int centerX;
    public static int centerY;
    public static int lineHeight;
    public static int charWidth;
    public static Image[] iconImages = new Image[16];
    public static Image[] enemyImages = new Image[5];
    public static Image[] cardImages = new Image[8];
    public static Image[] cursorImages = new Image[4];
    public static Image[] faceImages = new Image[2];
    public static Image[] iconImages2 = new Image[3];
    public static Image titleImage;
    public static Image banner;

    /**
     * Loads or releases image groups by mode: negative modes null out images, 0 loads the title
     * and 1..4 load packed or single images. Any exception is swallowed and the target slots keep
     * their old value.
     */
    void loadImages(int mode) {
        menuIndex = 0;
        int offset = 0;
        InputStream is = null;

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
            // flags[32] is raised only for loading modes and is cleared after the switch even when
            // loading throws.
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
                    for (loopIndex = 0; loopIndex < iconImages.length; loopIndex++) {
                        iconImages[loopIndex] = null;
                    }
                    break;

                case 0:
                    titleImage = Image.createImage("/title01.png");
                    break;

                // offset stays 0 here, so each read continues where the previous one ended. The
                // entries in wall.img must follow the order of wallSizes.
                case 1:
                    is = new DataInputStream(getClass().getResourceAsStream("/wall.img"));
                    for (loopIndex = 0; loopIndex <= 15; loopIndex++) {
                        byte[] data = new byte[wallSizes[loopIndex]];
                        is.skip(offset);
                        is.read(data);
                        iconImages[loopIndex] = Image.createImage(data, 0, data.length);
                    }
                    is.close();
                    break;

                case 2:
                    is = new DataInputStream(getClass().getResourceAsStream("/enemy.img"));
                    short imgType;
                    if (flags[29]) {
                        if (stageNumber <= 20) {
                            // Boss stages 5, 10, 15 and 20 map to bossTable rows 0..3. Later boss
                            // stages use enemy image 4.
                            imgType = bossTable[(stageNumber / 5 - 1)][0];
                        } else {
                            imgType = 4;
                        }
                    } else {
                        imgType = enemyTable[encounterCount][0];
                    }
                    byte[] data = new byte[enemySizes[imgType]];
                    // Skips all entries before imgType. For example, imgType 2 gives 803 + 756 =
                    // 1559 bytes.
                    for (loopIndex = 0; loopIndex < imgType; loopIndex++) {
                        offset += enemySizes[loopIndex];
                    }
                    is.skip(offset);
                    is.read(data);
                    enemyImages[imgType] = Image.createImage(data, 0, data.length);
                    is.close();
                    break;

                case 3:
                    faceImages[0] = Image.createImage("/face01.png");
                    is = new DataInputStream(getClass().getResourceAsStream("/etc01.img"));
                    // Skips the first five etc01.img entries: 114 + 4 * 100 = 514 bytes.
                    for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
                        offset += etcSizes[loopIndex];
                    }
                    for (loopIndex = 0; loopIndex <= 6; loopIndex++) {
                        byte[] buffer = new byte[etcSizes[loopIndex + 5]];
                        is.skip(offset);
                        is.read(buffer);
                        // Entries 5..8 become the four cursor images and entries 9..11 become
                        // iconImages2[0..2].
                        if (loopIndex <= 3) {
                            cursorImages[loopIndex] = Image.createImage(buffer, 0, buffer.length);
                        } else {
                            iconImages2[loopIndex - 4] = Image.createImage(buffer, 0, buffer.length);
                        }
                        // Only the first read needs the skip. Later entries follow directly, so
                        // offset is zeroed after each read.
                        offset = 0;
                    }
                    is.close();
                    Image iconSheet = Image.createImage("/icon.png");
                    for (loopIndex = 0; loopIndex < 8; loopIndex++) {
                        cardImages[loopIndex] = Image.createImage(16, 16);
                        // Shifting the sheet left by 16 * i puts column i at the origin of the
                        // 16x16 image. Card 3 draws the sheet at x = -48.
                        cardImages[loopIndex].getGraphics().drawImage(iconSheet, -16 * loopIndex, 0, 0);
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
        flags[32] = false;
    }

    /**
     * Writes the whole game state as one record. The field order here is the record format and
     * must match loadGame exactly.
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

                dos.writeInt(cameraX);
                dos.writeInt(cursorX);
                dos.writeInt(cursorY);
                dos.writeInt(animFrames);
                dos.writeInt(dirtyFlag);

                dos.writeInt(encounterCount);
                dos.writeInt(battleTurn);
                // animFrames is written a second time at this position, and loadGame reads it
                // again here. Removing either one shifts every later field.
                dos.writeInt(animFrames);
                dos.writeInt(gold2);
                dos.writeInt(bonusCount);
                dos.writeInt(counter);
                dos.writeInt(animTick);
                dos.writeInt(combatRound);
                dos.writeInt(areaReached);
                dos.writeByte(difficulty);

                for (loopIndex = 0; loopIndex < itemNames.length; loopIndex++) {
                    dos.writeShort(itemCounts[loopIndex]);
                }
                for (loopIndex = 0; loopIndex < playerStats2.length; loopIndex++) {
                    dos.writeShort(playerStats2[loopIndex]);
                }
                for (sheetCount = 0; sheetCount < 5; sheetCount++) {
                    for (loopIndex = 0; loopIndex < 11; loopIndex++) {
                        dos.writeShort(partyStats[sheetCount][loopIndex]);
                    }
                    dos.writeUTF(partyNames[sheetCount]);
                }
                // Boss stages store their live map into mapLayers before the layers are written:
                // stages 5..20 go to slot stage/5 - 1 and stage 50 goes to slot 4.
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
                // The current map is always written at the end. loadGame reads it back only for
                // stages not backed by a layer.
                for (loopIndex = 0; loopIndex < mapWidth * mapHeight; loopIndex++) {
                    dos.writeShort(mapData[loopIndex]);
                }

            } catch (Exception e) {
            }

            byte[] data = baos.toByteArray();
            // The first record in an empty store gets id 1, which is the id that setRecord and
            // getRecord use afterwards.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }

            dos.close();
            baos.close();
            recordStore.closeRecordStore();
            flags[35] = true;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Restores state in the same order saveGame wrote it. The store is opened with create set to
     * true, so a missing store leaves state untouched.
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

                    cameraX = dis.readInt();
                    cursorX = dis.readInt();
                    cursorY = dis.readInt();
                    animFrames = dis.readInt();
                    dirtyFlag = dis.readInt();

                    encounterCount = dis.readInt();
                    battleTurn = dis.readInt();
                    animFrames = dis.readInt();
                    gold2 = dis.readInt();
                    bonusCount = dis.readInt();
                    counter = dis.readInt();
                    animTick = dis.readInt();
                    combatRound = dis.readInt();
                    areaReached = dis.readInt();
                    difficulty = dis.readByte();

                    // Item and stat loops use the current array lengths, so any length change
                    // breaks old records.
                    for (loopIndex = 0; loopIndex < itemNames.length; loopIndex++) {
                        itemCounts[loopIndex] = dis.readShort();
                    }
                    for (loopIndex = 0; loopIndex < playerStats2.length; loopIndex++) {
                        playerStats2[loopIndex] = dis.readShort();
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

                    // Layer-backed stages reuse the stored layer array itself as mapData, so later
                    // edits to the map also change that layer.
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
                    equipSlots[1] = (short) mapWidth;
                    accessorySlots[1] = (short) mapHeight;

                    bais.close();
                    dis.close();

                } catch (Exception e) {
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
     * Sets hasSave to 256 when a save record exists, otherwise 0. With create set to false, a
     * missing store throws and leaves hasSave at 0.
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
     * One step of a wipe. It draws 15 black strips 8 px apart, each pendingCount px tall. The
     * height grows 0, 2, 4, 6, 8 over five calls, then resets and clears flags[26].
     */
    void updateWipe() {
        graphics.setColor(0);
        for (loopIndex = 0; loopIndex <= 14; loopIndex++) {
            graphics.fillRect(panelX, panelY + 8 * loopIndex, panelWidth, pendingCount);
        }
        pendingCount += 2;
        if (pendingCount > 8) {
            pendingCount = 0;
            flags[26] = false;
        }
    }

    /**
     * Selection 0 highlights the left option and 1 highlights the right one. Any other value greys
     * both.
     */
    void drawYesNoDialog(String line1, String line2, int selection) {
        graphics.setColor(0);
        graphics.fillRect(panelX, centerY - lineHeight, panelWidth, lineHeight * 2);
        graphics.setColor(0xffffff);
        drawText(line1, centerX - font.stringWidth(line1) / 2, centerY - lineHeight, 0);
        drawText(line2, centerX - font.stringWidth(line2) / 2, centerY, 0);

        graphics.setColor(0);
        // Each option cell is cleared before redrawing so the colour change shows. With charWidth
        // 12, the options sit 30 px left and 18 px right of centerX.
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
     * Position 0 draws at the top of the panel, 1 at the bottom and 2 at the vertical centre. Any
     * other value draws nothing.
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
}
