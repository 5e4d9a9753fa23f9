import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state lives in static fields, so every instance shares one copy. The private Graphics g
 * starts null and must be set before any draw method here runs.
 */
class GameCanvas extends FullCanvas implements Runnable {
   static final byte BORDER_WIDTH = 3;
   static final byte ITEM_TYPE_A = 13;
   static final byte ITEM_TYPE_B = 32;
   static Font font;
   static int loopIndex;
   static int rowIndex;
   static int screenState = 1;
   static int actionState = 0;
   static int battleState2 = 0;
   static int attackTimer = 0;
   static int subState = 0;
   static boolean dialogOpen;
   /**
    * Indices read here: 2 or 13 lower the list selection, 8 or 15 raise it, 4/12 and 6/14 flip the
    * yes/no choice, and 17 confirms.
    */
   public static boolean[] keyPressed = new boolean[20];
   static int fadeLevel = 0;
   /**
    * This is the row stride of mapData, so a cell's index is row * mapWidth + column.
    */
   static int mapWidth;
   static int mapHeight;
   static int cursorX;
   static int cursorY;
   static int battleTurn;
   /**
    * Read as the facing direction, using the same 1/2/4/8 values as drawScene's step direction.
    */
   static byte difficulty;
   static byte[] partyIds = new byte[3];
   static short[] mapData;
   static String enemyName = "兰";
   /**
    * Index 3 is capped by index 4 and index 2 by index 12 when items restore them. Both start
    * full, at 60 of 60 and 30 of 30.
    */
   static short[] playerStats2 = new short[]{32, 1, 30, 60, 60, 6, 4, 3, 4, 0, 0, 0, 30};
   static short[] itemCounts = new short[17];
   static short itemSlots;
   static int itemIndex;
   static short[] altStats = new short[13];
   static short flagOnce;
   /**
    * Slot 0 is the item list selection and slot 4 the yes/no choice, where 0 means yes.
    */
   static int[] choices = new int[7];
   static boolean[] flags = new boolean[36];
   static int counter;
   private static Graphics g = null;
   public static int panelX;
   public static int panelY;
   public static int bottomEdge;
   public static int centerX;
   public static int centerY;
   public static int lineHeight;
   public static Image[] iconImages = new Image[16];
   public static Image[] cursorImages = new Image[4];

   // direction values: 1 north, 2 east, 4 south, 8 west
   void drawScene(short[] _mapData, int _mapWidth, int _mapHeight, byte _mapHeight1) {
      // Draws the first-person view up to two cells ahead. _mapWidth is the column, _mapHeight the
      // row and _mapHeight1 the step direction, while mapWidth is the row stride. x[] and y[] hold
      // the cells beside depth 1 and depth 2.
      int[] x = new int[2];
      int[] y = new int[2];
      int k1 = _mapWidth;
      int k2 = _mapWidth;
      int k3 = _mapHeight;
      int k4 = _mapHeight;
      short[] mapPos = _mapData;

      // -1 marks a side cell that is off the map or wrapped into another row, and the draw loop
      // skips negatives.
      for(int j1 = 0; j1 <= 1; ++j1) {
         x[j1] = -1;
         y[j1] = -1;
      }

      int counter = 0;
      int counter2 = 0;

      // i = 0 tries one step. i = 1 records the side cells at depth 1, then falls through into
      // case 0 for a second step. i = 2 records the side cells at depth 2. So counter ends at 0, 1
      // or 2.
      for(int i = 0; i <= 2; ++i) {
         switch(i) {
         case 1:
            switch(difficulty) {
            case 1:
               // A column offset past either edge lands in the neighbouring row, and the range
               // checks below catch that. Example with mapWidth 10 at row 3, column 0: k1 = -1
               // gives index 29, which is below 30, so x[0] becomes -1.
               k1 = _mapWidth - 1;
               k2 = _mapWidth + 1;
               x[0] = _mapHeight * mapWidth + k1;
               y[0] = _mapHeight * mapWidth + k2;
               if (x[0] < mapWidth * _mapHeight) {
                  x[0] = -1;
               }

               if (y[0] >= mapWidth * (_mapHeight + 1)) {
                  y[0] = -1;
               }
               break;
            case 2:
               // Rows above the top give a negative index, which the >= 0 tests in the draw loop
               // reject. Only the bottom edge needs a check here.
               k4 = _mapHeight - 1;
               k3 = _mapHeight + 1;
               x[0] = k4 * mapWidth + _mapWidth;
               y[0] = k3 * mapWidth + _mapWidth;
               if (y[0] >= mapHeight * mapWidth) {
                  y[0] = -1;
               }
               break;
            case 4:
               k1 = _mapWidth + 1;
               k2 = _mapWidth - 1;
               x[0] = _mapHeight * mapWidth + k1;
               y[0] = _mapHeight * mapWidth + k2;
               if (y[0] < mapWidth * _mapHeight) {
                  y[0] = -1;
               }

               if (x[0] >= mapWidth * (_mapHeight + 1)) {
                  x[0] = -1;
               }
               break;
            case 8:
               k3 = _mapHeight + 1;
               k4 = _mapHeight - 1;
               x[0] = k3 * mapWidth + _mapWidth;
               y[0] = k4 * mapWidth + _mapWidth;
               if (x[0] >= mapHeight * mapWidth) {
                  x[0] = -1;
               }
            }

            ++counter2;
         case 0:
            // step forward only while no wall blocks the way
            if ((mapPos[_mapHeight * mapWidth + _mapWidth] & partyIds[1]) == 0) {
               // Once a step is blocked, the second attempt tests the same cell and fails again,
               // so counter stops growing.
               switch(_mapHeight1) {
               case 1:
                  --_mapHeight;
                  break;
               case 2:
                  ++_mapWidth;
                  break;
               case 4:
                  ++_mapHeight;
                  break;
               case 8:
                  --_mapWidth;
               }

               ++counter;
            }
            break;
         case 2:
            switch(difficulty) {
            case 1:
               // The k1..k4 offsets from depth 1 are reused here. That holds when the step
               // direction matches difficulty, because the second step then changes only the
               // coordinate these offsets leave alone.
               x[1] = _mapHeight * mapWidth + k1;
               y[1] = _mapHeight * mapWidth + k2;
               if (x[1] < mapWidth * _mapHeight) {
                  x[1] = -1;
               }

               if (y[1] >= mapWidth * (_mapHeight + 1)) {
                  y[1] = -1;
               }
               break;
            case 2:
               x[1] = k4 * mapWidth + _mapWidth;
               y[1] = k3 * mapWidth + _mapWidth;
               if (y[1] >= mapHeight * mapWidth) {
                  y[1] = -1;
               }
               break;
            case 4:
               x[1] = _mapHeight * mapWidth + k1;
               y[1] = _mapHeight * mapWidth + k2;
               if (y[1] < mapWidth * _mapHeight) {
                  y[1] = -1;
               }

               if (x[1] >= mapWidth * (_mapHeight + 1)) {
                  x[1] = -1;
               }

               if (x[1] == x[0]) {
                  x[1] = -1;
               }
               break;
            case 8:
               x[1] = k3 * mapWidth + _mapWidth;
               y[1] = k4 * mapWidth + _mapWidth;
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

      g.drawImage(iconImages[0], panelX, panelY, 0);
      byte[] n = new byte[]{0, 3, 6};

      // draw from the farthest visible cell back to the nearest one
      for(; counter >= 0; --counter) {
         // The farthest cell is drawn first so nearer walls paint over farther ones. Each pass
         // steps back one cell with the reverse of _mapHeight1 and ends on the start cell.
         int i = _mapHeight * mapWidth + _mapWidth;
         // Side cells are drawn only for a depth actually reached, so x[1] and y[1] go unused when
         // the way was blocked earlier.
         if (counter == 2) {
            if (x[1] >= 0 && (mapPos[x[1]] & partyIds[1]) != 0) {
               g.drawImage(iconImages[3], panelX - 10, panelY + 45, 0);
               g.drawImage(iconImages[3], panelX + 12, panelY + 45, 0);
            }

            if (y[1] >= 0 && (mapPos[y[1]] & partyIds[1]) != 0) {
               g.drawImage(iconImages[3], panelX + 77, panelY + 45, 0);
               g.drawImage(iconImages[3], panelX + 99, panelY + 45, 0);
            }
         }

         if (counter == 1) {
            if (x[0] >= 0 && (mapPos[x[0]] & partyIds[1]) != 0) {
               g.drawImage(iconImages[2], panelX - 22, panelY + 30, 0);
            }

            if (y[0] >= 0 && (mapPos[y[0]] & partyIds[1]) != 0) {
               g.drawImage(iconImages[2], panelX + 82, panelY + 30, 0);
            }
         }

         if ((mapPos[i] & partyIds[1]) != 0) {
            switch(counter) {
            case 0:
               g.drawImage(iconImages[1], panelX + 12, panelY + 12, 0);
               g.drawImage(iconImages[1], panelX - 52, panelY + 12, 0);
               g.drawImage(iconImages[1], panelX + 100, panelY + 12, 0);
               break;
            case 1:
               g.drawImage(iconImages[2], panelX - 22, panelY + 30, 0);
               g.drawImage(iconImages[2], panelX + 30, panelY + 30, 0);
               g.drawImage(iconImages[2], panelX + 82, panelY + 30, 0);
               break;
            case 2:
               g.drawImage(iconImages[3], panelX + 1, panelY + 45, 0);
               g.drawImage(iconImages[3], panelX + 23, panelY + 45, 0);
               g.drawImage(iconImages[3], panelX + 45, panelY + 45, 0);
               g.drawImage(iconImages[3], panelX + 67, panelY + 45, 0);
               g.drawImage(iconImages[3], panelX + 89, panelY + 45, 0);
            }
         } else if ((mapPos[i] & partyIds[1] << 8) != 0) {
            switch(counter) {
            case 0:
               g.drawImage(iconImages[10], panelX + 12, panelY + 12, 0);
               break;
            case 1:
               g.drawImage(iconImages[11], panelX + 30, panelY + 30, 0);
               break;
            case 2:
               g.drawImage(iconImages[12], panelX + 45, panelY + 45, 0);
            }
         }

         if ((mapPos[i] & partyIds[0]) != 0) {
            switch(counter) {
            case 0:
               g.drawImage(iconImages[4], panelX, panelY, 0);
               break;
            case 1:
               g.drawImage(iconImages[5], panelX + 12, panelY + 12, 0);
               g.drawImage(iconImages[1], panelX - 76, panelY + 12, 0);
               break;
            case 2:
               g.drawImage(iconImages[6], panelX + 30, panelY + 30, 0);
               g.drawImage(iconImages[2], panelX - 22, panelY + 30, 0);
            }
         }

         if ((mapPos[i] & partyIds[2]) != 0) {
            switch(counter) {
            case 0:
               g.drawImage(iconImages[7], panelX + 100, panelY, 0);
               break;
            case 1:
               g.drawImage(iconImages[8], panelX + 82, panelY + 12, 0);
               g.drawImage(iconImages[1], panelX + 100, panelY + 12, 0);
               break;
            case 2:
               g.drawImage(iconImages[9], panelX + 67, panelY + 30, 0);
               g.drawImage(iconImages[2], panelX + 82, panelY + 30, 0);
            }
         }

         if ((mapPos[i] & 192) != 0) {
            switch(counter) {
            case 0:
               g.drawImage(iconImages[13], centerX - (iconImages[13].getWidth() >> 1), bottomEdge - iconImages[13].getHeight(), 0);
               break;
            case 1:
               g.drawImage(iconImages[14], centerX - (iconImages[14].getWidth() >> 1), bottomEdge - iconImages[14].getHeight() - 18, 0);
               break;
            case 2:
               g.drawImage(iconImages[15], centerX - (iconImages[15].getWidth() >> 1), panelY + 70, 0);
            }
         }

         switch(_mapHeight1) {
         case 1:
            ++_mapHeight;
            break;
         case 2:
            --_mapWidth;
            break;
         case 4:
            --_mapHeight;
            break;
         case 8:
            ++_mapWidth;
         }
      }

      switch(difficulty) {
      case 1:
         // Drawing black at +1,+1 and then white on top gives the label a drop shadow.
         g.setColor(0, 0, 0);
         drawText("北", panelX + 1, panelY + 1, 0);
         g.setColor(255, 255, 255);
         drawText("北", panelX, panelY, 0);
         break;
      case 2:
         g.setColor(0, 0, 0);
         drawText("东", panelX + 1, panelY + 1, 0);
         g.setColor(255, 255, 255);
         drawText("东", panelX, panelY, 0);
         break;
      case 4:
         g.setColor(0, 0, 0);
         drawText("南", panelX + 1, panelY + 1, 0);
         g.setColor(255, 255, 255);
         drawText("南", panelX, panelY, 0);
         break;
      case 8:
         g.setColor(0, 0, 0);
         drawText("西", panelX + 1, panelY + 1, 0);
         g.setColor(255, 255, 255);
         drawText("西", panelX, panelY, 0);
      }

      if (flags[31]) {
         flags[31] = false;
      }

   }

   /**
    * Draws an 8 x 8 cell window, 8 px per cell, into a 64 px square centred on centerX, centerY,
    * with the cursor at column and row 4 of the window. Example: cursorX = 10 gives startCol = 6,
    * so column 10 lands 32 px right of the square's left edge.
    */
   void drawMinimap() {
      // Any exception ends the minimap for this call without propagating, and cells already drawn
      // stay on screen.
      try {
         int col = 0;
         int row = 0;
         int x = 0;
         int y = 0;
         int startCol = cursorX + 4 - 8;
         int startRow = cursorY + 4 - 8;
         g.setColor(64, 0, 0);
         g.fillRect(centerX - 32, centerY - 32, 64, 64);

         // x counts rows drawn and y counts columns drawn in the current row. The cursorY + 4 cap
         // keeps the window inside the square near the top edge. With cursorY = 1, rows 0..4 are
         // drawn at offsets 24..56 px instead of running on to 80.
         for(loopIndex = cursorY - 4; loopIndex < cursorY + 8; ++loopIndex) {
            if (loopIndex >= 0 && loopIndex < mapHeight && x < 8 && x < cursorY + 4) {
               for(rowIndex = cursorX - 4; rowIndex < cursorX + 8; ++rowIndex) {
                  if (rowIndex >= 0 && rowIndex < mapWidth && y < 8 && y < cursorX + 4) {
                     // When bit 16 is set, the cell is drawn with its edges; otherwise it is a
                     // plain grey block. Bits 1, 2, 4 and 8 draw the top, right, bottom and left
                     // edge.
                     if ((mapData[loopIndex * mapWidth + rowIndex] & 16) == 16) {
                        g.setColor(140, 48, 0);
                        g.fillRect(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8, 8, 8);
                        if ((mapData[loopIndex * mapWidth + rowIndex] & 64) != 0) {
                           g.setColor(255, 224, 0);
                           g.fillRect(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8, 8, 8);
                        }

                        g.setColor(255, 170, 33);
                        if ((mapData[loopIndex * mapWidth + rowIndex] & 1) != 0) {
                           g.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8, centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8);
                        }

                        if ((mapData[loopIndex * mapWidth + rowIndex] & 2) != 0) {
                           g.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8, centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7);
                        }

                        if ((mapData[loopIndex * mapWidth + rowIndex] & 4) != 0) {
                           g.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7, centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7);
                        }

                        if ((mapData[loopIndex * mapWidth + rowIndex] & 8) != 0) {
                           g.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8, centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7);
                        }

                        g.setColor(0, 255, 33);
                        if ((mapData[loopIndex * mapWidth + rowIndex] & 0xf00) != 0) {
                           // This matches the exact value, so a cell with more than one of these
                           // upper bits set draws no green edge.
                           switch(mapData[loopIndex * mapWidth + rowIndex] & 0xf00) {
                           case 256:
                              g.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8, centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8);
                              break;
                           case 512:
                              g.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8, centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7);
                              break;
                           case 1024:
                              g.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7, centerX - 32 + rowIndex * 8 + -startCol * 8 + 7, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7);
                              break;
                           case 2048:
                              g.drawLine(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8, centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8 + 7);
                           }
                        }
                     } else {
                        g.setColor(140, 138, 115);
                        g.fillRect(centerX - 32 + rowIndex * 8 + -startCol * 8, centerY - 32 + loopIndex * 8 + -startRow * 8, 8, 8);
                     }

                     // player marker, picked by facing direction
                     if ((loopIndex == cursorY) & (rowIndex == cursorX)) {
                        int temp = 0;
                        // Marker image index is 1 for 2, 2 for 4, 3 for 8, and 0 for 1 or any
                        // other value.
                        switch(difficulty) {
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

                        g.drawImage(cursorImages[temp], centerX - 32 + -startCol * 8 + rowIndex * 8 + 1, centerY - 32 + -startRow * 8 + loopIndex * 8 + 1, 0);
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
    * One call per tick. subState 0 is the list, 1 the yes/no prompt and 2 the result message.
    */
   void updateMenu() {
      int count = 0;
      switch(subState) {
      case 0:
         // flags[19] holds the "cannot use now" notice for up to 20 ticks or until key 17 is
         // pressed.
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
            // itemSlots is recounted by drawPanel, so this clamp uses the count from the last
            // draw. With itemSlots 0 the selection becomes -1.
            if (itemSlots - 1 <= choices[0]) {
               choices[0] = itemSlots - 1;
            }
         }

         loopIndex = 0;

         // Maps the selection to the n-th held item. Example: counts {0, 3, 0, 2} with selection 1
         // give itemIndex 3. A selection past the held items leaves itemIndex on the last held
         // one. With nothing held, itemIndex keeps its old value.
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
            // An item is usable only if column 0 of its itemTable row shares a bit with flagOnce.
            if ((itemTable[itemIndex][0] & flagOnce) == 0) {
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
               // Bit 4096 consumes the item and switches to screen 6 at once, and nothing else
               // from the row is applied.
               if ((itemTable[itemIndex][6] & 4096) != 0) {
                  --itemCounts[itemIndex];
                  itemIndex = 0;
                  attackTimer = 0;
                  loadImages(-1);
                  loadImages(4);
                  actionState = 0;
                  screenState = 6;
                  flags[26] = true;
                  return;
               }

               if ((itemTable[itemIndex][6] & 8192) != 0) {
                  --itemCounts[itemIndex];
                  battleTurn = itemTable[itemIndex][1];
                  attackTimer = 0;
                  flags[26] = true;
                  itemIndex = 0;
               }

               if ((itemTable[itemIndex][6] & 2048) != 0) {
                  flags[18] = rollEscape();
                  battleState2 = 8;
               }

               // Bits 1 and 2 are not applied here. Case 2 consumes the item and applies them
               // after the message.
               if ((itemTable[itemIndex][6] & 3) != 0) {
                  subState = 2;
               }
               break;
            }

            // Choice 1 returns to the list with the selection kept.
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
            attackTimer = 0;
            // In actionState 3 only bit 1 applies, to altStats instead of playerStats2, and bit 2
            // is ignored. Example: playerStats2[3] at 55 plus an amount of 20 gives 75, which is
            // then capped to playerStats2[4] = 60.
            if (actionState != 3) {
               if ((itemTable[itemIndex][6] & 1) != 0) {
                  playerStats2[3] += itemTable[itemIndex][1];
                  if (playerStats2[3] > playerStats2[4]) {
                     playerStats2[3] = playerStats2[4];
                  }
               }

               if ((itemTable[itemIndex][6] & 2) != 0) {
                  playerStats2[2] += itemTable[itemIndex][1];
                  if (playerStats2[2] > playerStats2[12]) {
                     playerStats2[2] = playerStats2[12];
                  }
               }
            } else {
               if ((itemTable[itemIndex][6] & 1) != 0) {
                  altStats[3] += itemTable[itemIndex][1];
                  if (altStats[3] > altStats[4]) {
                     altStats[3] = altStats[4];
                  }
               }

               flags[12] = true;
               battleState2 = 1;
            }

            itemIndex = 0;
         }
      }

   }

   /**
    * itemNameCount is the cursor's position among held items, and it also drives the scroll of the
    * three-line list.
    */
   void drawPanel(int itemNameCount) {
      switch(subState) {
      case 0:
         if (flags[19]) {
            g.setColor(255, 160, 0);
            g.fillRect(panelX, centerY - lineHeight - 1, 112, lineHeight * 2 + 2);
            g.setColor(255, 255, 255);
            g.fillRect(panelX + 1, centerY - lineHeight, 110, lineHeight * 2);
            g.setColor(0, 0, 0);
            drawTwoLineMessage(itemNames[itemIndex], "现在不能使用", 2);
            return;
         }
         g.setColor(255, 160, 0);
         g.fillRect(panelX, panelY, 112, lineHeight * 2 + 2);
         g.fillRect(panelX + 15, panelY + lineHeight * 3 + 3, 82, 47);
         g.fillRect(panelX, panelY + lineHeight * 2 + 1, font.stringWidth("数量  " + itemCounts[choices[0]]) + 2, lineHeight + 2);
         g.setColor(255, 255, 255);
         g.fillRect(panelX + 1, panelY + 1, 110, lineHeight * 2);
         g.fillRect(panelX + 16, panelY + lineHeight * 3 + 4, 80, 45);
         g.fillRect(panelX + 1, panelY + lineHeight * 2 + 2, font.stringWidth("数量  " + itemCounts[choices[0]]), lineHeight);
         g.setColor(0, 0, 0);
         drawText("数量 " + itemCounts[itemIndex], panelX + 1, panelY + lineHeight * 2 + 2, 0);
         drawTwoLineMessage(itemDescriptions[itemIndex][0], itemDescriptions[itemIndex][1], 0);
         int counter = 0;
         int counter2 = 0;
         // This is recounted on every draw, and updateMenu relies on it for its selection clamp.
         itemSlots = 0;

         for(loopIndex = 0; loopIndex < itemNames.length; ++loopIndex) {
            if (itemCounts[loopIndex] > 0) {
               if (counter < 3) {
                  // Only three names fit. While itemNameCount is below 3, the first three held
                  // items show. From 3 on, the window is the three held items ending at
                  // itemNameCount. Example: itemNameCount 4 shows held items 2, 3 and 4 with the
                  // cursor on the last row.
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

         // Once the list scrolls, the cursor stays on the third row: offset 37 is 7 + 15 * 2.
         if (itemSlots >= 4 && itemNameCount >= 3) {
            g.drawImage(cursorImages[1], panelX + 17, panelY + lineHeight * 3 + 37, 0);
         } else {
            g.drawImage(cursorImages[1], panelX + 17, panelY + lineHeight * 3 + 7 + 15 * itemNameCount, 0);
         }
         break;
      case 1:
         drawYesNoDialog(itemNames[itemIndex], "现在使用？", choices[4]);
         break;
      case 2:
         g.setColor(255, 160, 0);
         g.fillRect(panelX, centerY - lineHeight - 1, 112, lineHeight * 2 + 2);
         g.setColor(255, 255, 255);
         g.fillRect(panelX + 1, centerY - lineHeight, 110, lineHeight * 2);
         g.setColor(0, 0, 0);
         if ((itemTable[itemIndex][6] & 1) != 0) {
            drawTwoLineMessage(enemyName + "生命值", itemTable[itemIndex][1] + "回复！", 2);
         }

         if ((itemTable[itemIndex][6] & 2) != 0) {
            drawTwoLineMessage(enemyName + "魔法值", itemTable[itemIndex][1] + "回复！", 2);
         }
      }

   }

}
