import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   public static GameCanvas instance;
   public static int lastKey = -1;
   public static int frameCount;
   public static int stage;
   public static int[] entryOffsets;
   public static byte[][] animData;
   public static InputStream dataStream;
   public static byte[][] banks = new byte[8][];
   public static short[][] tileData = new short[8][];
   public static int startTime = (int) System.currentTimeMillis();
   private static boolean musicOn;
   private static boolean vibrateOn;
   private static Player musicPlayer = null;
   public static int keysPressed;
   public static int keyState;
   public static int cursor;
   public static int cursorX3;
   public static int cursorY3;
   public static int animTick;
   private Graphics graphics;
   public static int step;
   public static int[] screenStack = new int[8];
   public static int screenIndex = 0;
   public String firstText;
   public String cachedText;
   public boolean paused = false;
   public static String[] playerNames = new String[9];
   private static byte[] pairTable;
   private static String[] statLabels;
   public static byte[][] baseStats;
   public static String[] hintTexts;
   public static String[] altItemNames;
   public static int[] counters;
   private static boolean needsRedraw;
   private static Sprite headerSprite;
   private static Sprite bigSprite;
   public static Sprite backgroundSprite;
   public static Sprite hoverUnit;
   public static Sprite arrowSprite;
   private static Sprite arrowSprite2;
   public static int heroIndex;
   public static int phase2;
   public static int phaseTick;
   public static int slideOffset;
   public static int turnCount;
   public static boolean helpShown;
   public static boolean gameOver2;
   public static boolean showPreview = true;
   public static boolean soundOn2 = false;
   public static int comboIndex;
   public static int[] comboMasks = {2048, 4, 16, 64, 256, 1024};
   public static boolean skipIntro = false;
   private static Sprite backdrop;
   private static Sprite[] actorCache;
   private static int buyStage;
   public static byte[] baseValues;
   public static short[] baseX3;
   public static short[] baseCosts;
   public static byte[][] bonusTable;
   public static short[][] animFrames;
   public int level;
   public Image titleImage;
   public Graphics backBuffer;
   public static int initStage;
   public static Sprite[] actorList;
   private static byte[] listItems;
   private static String[] menuLabels2;
   public static int abilityLevel;
   public static boolean gameOverFlag;
   public static boolean cursorLocked;
   public static int cursorRow;
   public static int gold2;
   public static int activeTarget;
   private static Sprite[] cardSprites;
   public boolean musicRequested = false;
   public boolean backRequested = false;
   public boolean exitFlag = false;
   public static int loadStage;
   public static boolean dirtyA;
   public static boolean dirtyB;
   public static boolean busyFlag;
   public static int firstVisibleRow;
   public static int[] attempts;
   public static int[] savedRowIds;
   public static int[] savedMenuKinds;
   public static int[] savedFirstRows;
   public static int stackTop;
   public static boolean stackEnabled;
   private static Sprite activeLabel;
   private static Sprite font;
   private static Sprite outlineFont;
   private static Sprite titleFont;
   private static byte[] achievements;
   private static byte[] biasTable;
   public static int currentLevel;

   private void handleMainEvent(int event, int screen) {
      if (event == 0) {
         if (screen == screenIndex) {
            if (!gameOver2) {
               pushState(65);
            } else {
               if (exitFlag) {
                  playSound(0, true);
                  exitFlag = false;
               }

               skipIntro = false;
               switch(phase2) {
               case 0:
                  phase2 = 1;
                  phaseTick = -1;

                  // heroIndex wraps within 1..6. Event 2 sets it to 0, so the first pass here
                  // shows hero 1.
                  if (++heroIndex > 6) {
                     heroIndex = 1;
                  }

                  clearScreen();
                  if (slideOffset < 0) {
                     // The card starts off the side it will slide in from: x 240 when moving left,
                     // x 48 when moving right.
                     cardSprites[heroIndex].setPosition(240, 110);
                  } else {
                     cardSprites[heroIndex].setPosition(48, 110);
                  }
                  break;
               case 1: {
                  Sprite card = cardSprites[heroIndex];
                  card.setPosition(card.x + slideOffset, card.y);
                  if (phaseTick >= 5) {
                     phase2 = 2;
                     phaseTick = -1;
                     card.setPosition(144, 110);
                  }
                  break;
               }
               case 2:
                  showPreview = false;
                  // clearScreen picks a fresh random direction, so the slide-out in phase 3 may go
                  // either way.
                  if (phaseTick >= 30) {
                     phase2 = 3;
                     showPreview = true;
                     phaseTick = -1;
                     clearScreen();
                  }
                  break;
               case 3: {
                  Sprite card = cardSprites[heroIndex];
                  card.setPosition(card.x + slideOffset, card.y);
                  if (phaseTick >= 5) {
                     phase2 = 0;
                  }
                  break;
               }
               default:
                  break;
               }

               // Each phase sets phaseTick to -1 so this increment starts it at 0. In phase 1 the
               // card moves five times before the snap, for example 48 + 5*19 = 143, then it is
               // set to 144. Phase 2 holds for 31 frames.
               phaseTick++;

               // && binds tighter than ||. busyFlag is raised for item 3 in the main menu, or for
               // a locked row in the unlock list, and only around the handleMenuNav call below.
               if (listItems[attempts[screen]] == 3 && turnCount == 0 || turnCount == 1 && achievements[attempts[screen]] != 1) {
                  busyFlag = true;
               }

               // A result of -1 means back and 0 or more is the chosen row. Other negative values,
               // such as -2 in filterSelection, mean nothing was chosen.
               int selected = handleMenuNav(listItems.length, screen, 262148, 2097408, 9);
               if (turnCount == 1) {
                  selected = filterSelection(true, selected, screen);
               }

               if (dirtyA || dirtyB) {
                  // A redraw snaps the card back to the hold phase. If a card was already sliding
                  // out, the next hero is taken first, as phase 0 would have done, so the
                  // departing hero is not shown again.
                  if (phase2 == 3 && ++heroIndex > 6) {
                     heroIndex = 1;
                  }

                  phase2 = 2;
                  phaseTick = -1;
                  cardSprites[heroIndex].setPosition(144, 110);
               }

               busyFlag = false;
               // In the unlock list, back pops the saved menu state and marks exitFlag so the
               // music restarts on return.
               if (selected == -1) {
                  if (turnCount == 1) {
                     flushBuffer();
                     exitFlag = true;
                  }
               } else if (selected >= 0) {
                  switch(turnCount) {
                  case 0:
                     switch(listItems[selected]) {
                     case 0:
                        activeTarget = -1;
                        cursorLocked = false;
                        loadStage = 0;
                        resetStack(41);
                        break;
                     case 1:
                        activeTarget = -1;
                        cursorLocked = false;

                        for (int k = 0; k < biasTable.length; k++) {
                           biasTable[k] = 0;
                        }

                        if (hasSaveRecord()) {
                           musicRequested = true;
                           pushState(58);
                        } else {
                           resetStack(40);
                        }
                        break;
                     case 2:
                        // Saves the current row and menu kind, then opens the unlock list with the
                        // cursor moved onto an unlocked entry.
                        pushState2(1);
                        filterSelection(false, 0, screen);
                        break;
                     case 3:
                        musicOn = !musicOn;
                        if (musicOn) {
                           playSound(0, true);
                        } else {
                           stopTrack();
                        }

                        needsRedraw = true;
                        break;
                     case 4:
                        vibrateOn = !vibrateOn;
                        needsRedraw = true;
                        break;
                     case 5:
                        helpShown = true;
                        skipIntro = true;
                        pushState(66);
                        break;
                     case 6:
                        pushState(4);
                        break;
                     case 7:
                        pushState(5);
                        break;
                     case 8:
                        backRequested = true;
                        pushState(58);
                        break;
                     default:
                        break;
                     }
                     break;
                  case 1: {
                     byte chosen = listItems[selected];
                     // Locked entries cannot be chosen. pushState2(-1) saves the position without
                     // changing the menu, so flushBuffer can return here later.
                     if (achievements[chosen] == 1) {
                        activeTarget = chosen;
                        pushState2(-1);
                        pushState(64);
                     }
                     break;
                  }
                  default:
                     break;
                  }
               }
            }

            // Entering the key sequence in comboMasks enables the unlock-all option
            if (!soundOn2) {
               if ((keyState & comboMasks[comboIndex]) != 0) {
                  comboIndex++;
                  if (comboIndex >= comboMasks.length) {
                     soundOn2 = true;
                     needsRedraw = true;
                     playSound(9, true);
                     // Rebuilds the current menu, which also resets the cursor to row 0 and forces
                     // a redraw.
                     loadMenu(turnCount);
                  }
               } else if (keyState != 0) {
                  comboIndex = 0;
               }
            }

            // The last entry of comboMasks is also 1024. So completing the sequence while the
            // unlock list is open unlocks all six entries in that same frame, before returning.
            if (soundOn2 && turnCount == 1 && (keyState & 1024) != 0) {
               for (int k = 0; k < 6; ++k) {
                  achievements[k] = 1;
               }

               flushBuffer();
               pushState2(1);
               filterSelection(false, 0, screen);
               return;
            }
         }
      } else if (event == 4) {
         needsRedraw = true;
         // exitFlag restarts track 0 once after returning from another screen, then is cleared.
         if (exitFlag) {
            playSound(0, true);
            exitFlag = false;
            return;
         }
      } else if (event == 1) {
         if (screen == screenIndex) {
            boolean anyUnlocked = false;
            if (turnCount == 1) {
               for (int k = 0; k < 6; ++k) {
                  if (achievements[k] == 1) {
                     anyUnlocked = true;
                     break;
                  }
               }
            }

            int rowY = 120;
            // At most nine rows of 20 px from y 120 fit on screen, so the last visible row starts
            // at y 280.
            int endRow = Math.min(firstVisibleRow + 9, listItems.length);
            // The static layers are redrawn into backBuffer only when a flag is set. The hint
            // arrow and cursor below go straight to graphics on top of titleImage every frame.
            if (needsRedraw || dirtyA || dirtyB) {
               backBuffer.setClip(0, 0, 240, 320);
               if (needsRedraw) {
                  backBuffer.setColor(16777215);
                  backBuffer.fillRect(0, 0, 240, 320);
                  backBuffer.setColor(0);
                  backBuffer.fillRect(0, 0, 144, 110);
                  backgroundSprite.setPosition(72 - (backgroundSprite.sheet.width() >> 1), 55 - (backgroundSprite.sheet.height() >> 1));
                  backgroundSprite.paint(backBuffer);
                  // The hover image is clipped to the 45 px column on the left, the same column
                  // the cursor highlight fills.
                  backBuffer.setClip(0, 113, 45, 207);
                  hoverUnit.setPosition(0, 113);
                  hoverUnit.paint(backBuffer);
                  backBuffer.setClip(0, 0, 240, 320);
               }

               backBuffer.setColor(545965);
               backBuffer.fillRect(48, 113, 198, 207);
               if (turnCount != 1 || anyUnlocked) {
                  for (int row = firstVisibleRow; row < endRow; ++row) {
                     String label = menuLabels2[row];
                     byte item = listItems[row];
                     String[] args;
                     // Music and vibration labels get string 77 filled in when the option is on
                     // and 78 when it is off.
                     if (turnCount == 0 && item == 3) {
                        (args = new String[1])[0] = readString(0, !musicOn ? 78 : 77);
                        label = formatMessage(label, args);
                     }

                     if (turnCount == 0 && item == 4) {
                        (args = new String[1])[0] = readString(0, !vibrateOn ? 78 : 77);
                        label = formatMessage(label, args);
                     }

                     if (attempts[screen] == row) {
                        if (turnCount == 0 && item == 5) {
                           backBuffer.setColor(14548992);
                        } else {
                           backBuffer.setColor(15818778);
                        }

                        backBuffer.fillRect(48, rowY, 198, 17);
                     }

                     Sprite rowFont = font;
                     if (turnCount == 1 && achievements[item] == 0) {
                        rowFont = activeLabel;
                     }

                     // Item 5 uses its own highlight colour, and uses the outline font whenever it
                     // is not selected.
                     if (turnCount == 0 && item == 5) {
                        if (attempts[screen] == row) {
                           rowFont = font;
                        } else {
                           rowFont = outlineFont;
                        }
                     }

                     rowFont.drawText(backBuffer, label, 64, rowY + 6, 0, 20);
                     rowY += 20;
                  }

                  if (firstVisibleRow > 0) {
                     arrowSprite2.setAnimation(5);
                     arrowSprite2.setPosition(147, 115);
                     arrowSprite2.setFlag(4, true);
                     arrowSprite2.paint(backBuffer);
                     arrowSprite2.setFlag(4, false);
                  }

                  if (endRow < listItems.length) {
                     arrowSprite2.setAnimation(5);
                     arrowSprite2.setPosition(147, 321);
                     arrowSprite2.setFlag(7, true);
                     arrowSprite2.paint(backBuffer);
                     arrowSprite2.setFlag(7, false);
                  }
               } else {
                  font.drawWrappedText(backBuffer, readString(0, 113), 147, 216, 178, 113, 20, 3);
               }

               if (soundOn2) {
                  font.drawText(backBuffer, readString(0, 91), 72, 2, 0, 1);
               }
            }

            if (showPreview || needsRedraw) {
               backdrop.setPosition(144, 0);
               backdrop.paint(backBuffer);
               backBuffer.setClip(144, 0, 96, 110);
               cardSprites[heroIndex].paint(backBuffer);
               backBuffer.setClip(0, 0, 240, 320);
               needsRedraw = false;
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(titleImage, 0, 0, 20);
            int hintY = 120;
            if (turnCount == 0) {
               for (int row = firstVisibleRow; row < endRow; ++row) {
                  String label = menuLabels2[row];
                  byte item = listItems[row];
                  // The hint arrow beside item 5 blinks on a 4-on/4-off cycle until that item has
                  // been opened once.
                  if (turnCount == 0 && item == 5 && !helpShown && (animTick & 7) < 4) {
                     int width = font.textWidth(label);
                     arrowSprite.setAnimation(0);
                     arrowSprite.setPosition(64 + width + 2, hintY + 8);
                     arrowSprite.paint(graphics);
                     break;
                  }

                  hintY += 20;
               }
            }

            if (turnCount == 1 && !anyUnlocked) {
               if ((animTick & 3) < 2) {
                  font.drawText(graphics, readString(0, 71), 147, 300, 0, 33);
               }
            } else {
               int cursorY = 120 + (attempts[screen] - firstVisibleRow) * 20;
               graphics.setColor(16777215);
               graphics.fillRect(0, cursorY, 45, 17);
               int cursorX;
               // The cursor bobs over 8 ticks, with offsets 0,1,2,3 then 4,3,2,1 added to x 20.
               if ((animTick & 7) < 4) {
                  cursorX = 20 + (animTick & 3);
               } else {
                  cursorX = 20 + (4 - (animTick & 3));
               }

               arrowSprite2.setAnimation(0);
               arrowSprite2.setPosition(cursorX, cursorY + 8);
               arrowSprite2.paint(graphics);
            }

            if (screen == screenIndex) {
               switch(turnCount) {
               case 0:
                  drawSoftKeys(-1, 2);
                  break;
               case 1:
                  if (anyUnlocked) {
                     drawSoftKeys(0, 2);
                  }
                  break;
               default:
                  break;
               }
               return;
            }
         }
      } else if (event == 2) {
         phaseTick = 0;
         phase2 = 0;
         heroIndex = 0;
         // When stackEnabled is off, goBack is re-entering this screen, so the saved menu and row
         // are restored instead of returning to the main menu.
         if (stackEnabled) {
            stackTop = 0;
            loadMenu(0);
            attempts[screen] = 0;
            firstVisibleRow = 0;
         } else {
            flushBuffer();
         }

         needsRedraw = true;
         gameOver2 = false;
         comboIndex = 0;
         resetInputState();
      } else if (event == 3) {
         if (backgroundSprite != null) {
            backgroundSprite.release();
            backgroundSprite = null;
         }

         if (backdrop != null) {
            backdrop.release();
            backdrop = null;
         }

         // arrowSprite is kept when skipIntro is set by opening item 5.
         if (!skipIntro && arrowSprite != null) {
            arrowSprite.release();
            arrowSprite = null;
         }
      }

   }

   // Picks a random slide direction for the hero card
   private static void clearScreen() {
      if (nextRandom(0, 1) == 0) {
         slideOffset = -19;
      } else {
         slideOffset = 19;
      }

   }

   /**
    * Slot 0 of the saved-state arrays is never written, because stackTop is raised before use.
    * Every call must be matched by one flushBuffer.
    */
   private static void pushState2(int kind) {
      ++stackTop;
      savedRowIds[stackTop] = attempts[screenIndex];
      savedMenuKinds[stackTop] = turnCount;
      savedFirstRows[stackTop] = firstVisibleRow;
      // A kind of -1 saves the position but keeps the current menu.
      if (kind != -1) {
         loadMenu(kind);
      }

   }

   /**
    * Restores the menu kind before the row, because loadMenu resets the cursor row and first
    * visible row to 0.
    */
   private static void flushBuffer() {
      loadMenu(savedMenuKinds[stackTop]);
      attempts[screenIndex] = savedRowIds[stackTop];
      firstVisibleRow = savedFirstRows[stackTop];
      --stackTop;
   }

   private static void loadMenu(int kind) {
      turnCount = kind;
      if (turnCount == 0) {
         boolean hasSave = hasSaveRecord();
         // Ten candidate entries. Entry 9 is always dropped and entry 0 is dropped when no save
         // exists, leaving 9 or 8 rows.
         int count = 10;
         if (!hasSave) {
            --count;
         }

         --count;
         listItems = new byte[count];
         menuLabels2 = new String[count];
         int slot = 0;

         // Entry 0 is listed only when a save exists; entry 9 is never listed
         for (int item = 0; item < 10; ++item) {
            if (item != 0 && item != 9 || item == 0 && hasSave) {
               listItems[slot] = (byte) item;
               menuLabels2[slot] = hintTexts[item];
               slot++;
            }
         }
      } else {
         listItems = new byte[6];
         menuLabels2 = new String[6];

         for (int item = 0; item < 6; ++item) {
            listItems[item] = (byte) item;
            if (achievements[item] == 1) {
               menuLabels2[item] = altItemNames[item];
            } else {
               // Locked entries all share string 112 as their label.
               menuLabels2[item] = readString(0, 112);
            }
         }
      }

      attempts[screenIndex] = 0;
      firstVisibleRow = 0;
      needsRedraw = true;
   }

   private void goBack() {
      // Pops screens, sending each one command 3, until a screen with id 1 is found.
      while (screenIndex > 0 && screenStack[screenIndex] != 1) {
         dispatchCommand(screenIndex, 3);
         --screenIndex;
      }

      // If no such screen exists, the screen stack is reset and screen 1 starts fresh. Otherwise
      // it is re-entered with stackEnabled off, so its event 2 restores the saved menu.
      if (screenStack[screenIndex] != 1) {
         screenIndex = 0;
         pushState(1);
      } else {
         dispatchCommand(screenIndex, 3);
         --screenIndex;
         stackEnabled = false;
         pushState(1);
         stackEnabled = true;
      }

      exitFlag = true;
   }

   /**
    * Returns the selection, which may be changed to -1 when nothing is unlocked. Any key pressed
    * while navigating with no unlocked entries counts as back.
    */
   private int filterSelection(boolean navigating, int selected, int screen) {
      int anyUnlocked = 0;

      for (int k = 0; k < 6; ++k) {
         if (achievements[k] == 1) {
            anyUnlocked = 1;
            break;
         }
      }

      if (navigating) {
         if (anyUnlocked == 0) {
            // With nothing unlocked, any key leaves the list by returning -1. Bit 1024 is the
            // exception once the combo is active, so the unlock-all key still works.
            if (keyState != 0 && (!soundOn2 || (keyState & 1024) == 0)) {
               selected = -1;
            }
         } else if (selected == -2) {
            int savedKeys = keyState;
            if ((keyState & 3932500) == 0) {
               keyState |= 3146048;
            }

            // Skip over locked entries
            while (achievements[attempts[screen]] != 1) {
               handleMenuNav(listItems.length, screen, 262148, 2097408, 9);
            }

            keyState = savedKeys;
         }
      } else if (anyUnlocked != 0) {
         int savedKeys = keyState;
         keyState = 3146048;

         // Same walk as above, but the direction is always forced, so opening the list lands the
         // cursor on the first unlocked row it reaches.
         while (achievements[attempts[screen]] != 1) {
            handleMenuNav(listItems.length, screen, 262148, 2097408, 9);
         }

         keyState = savedKeys;
      }

      return selected;
   }

   private void handleDetailEvent(int event, int screen) {
      if (event == 0) {
         if (screen == screenIndex) {
            // actorCache is indexed by cursor row, in the same order as listItems.
            actorCache[attempts[screen]].update();
            switch(buyStage) {
            case 0: {
               int selected;
               if ((selected = handleMenuNav(listItems.length, screen, 524304, 1048640, -1)) == -1) {
                  goBack();
               } else if (selected >= 0) {
                  currentLevel = listItems[selected];
                  buyStage = 1;
                  actorCache[attempts[screen]].setAnimation(27);
                  actorCache[attempts[screen]].setFlag(1, true);
               }
               break;
            }
            case 1:
               // Waits for animation 27, started when the choice was made, to finish before
               // leaving the screen.
               if (actorCache[attempts[screen]].isAnimationFinished()) {
                  gameOverFlag = false;
                  loadStage = -1;
                  paused = true;
                  // The message text depends only on whether the chosen value is 1.
                  this.cachedText = readString(0, 103) + (currentLevel == 1 ? readString(0, 105) : readString(0, 104)) + readString(0, 106);
                  this.firstText = this.cachedText;
                  resetStack(41);
               }
               break;
            default:
               break;
            }
            return;
         }
      } else if (event == 1) {
         byte hero = listItems[attempts[screen]];
         if (needsRedraw || dirtyA || dirtyB) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            drawPortrait(0, 0);
            titleFont.drawWrappedText(graphics, readString(0, 55), 238, 42, 143, 42, 14, 40);
            graphics.setColor(545965);
            graphics.fillRect(0, 65, 143, 235);

            int iconY = 117;
            for (int row = 0; row < 4; ++row) {
               headerSprite.setAnimation(row);
               headerSprite.setPosition(26, iconY);
               headerSprite.paint(graphics);
               iconY += 42;
            }

            // Mark the two stats this hero is strong in
            int labelY = 111;
            for (int stat = 0; stat < 4; ++stat) {
               font.drawText(graphics, statLabels[stat], 50, labelY, 0, 0);
               // pairTable holds two stat indexes per hero, at hero*2 and hero*2+1. For hero 3
               // these are entries 6 and 7.
               if (pairTable[(hero << 1) + 0] == stat || pairTable[(hero << 1) + 1] == stat) {
                  int width = font.textWidth(statLabels[stat]);
                  arrowSprite2.setAnimation(4);
                  arrowSprite2.setFlag(1, false);
                  arrowSprite2.setPosition(50 + width + 6, labelY + 0);
                  arrowSprite2.paint(graphics);
               }

               labelY += 42;
            }

            int valueY = 126;
            for (int stat = 0; stat < 4; ++stat) {
               // baseStats starts at hero 1, hence hero - 1.
               font.drawText(graphics, "" + baseStats[hero - 1][stat], 55, valueY, 0, 0);
               valueY += 42;
            }

            graphics.setColor(2065407);
            graphics.fillRect(0, 45, 240, 17);
            font.drawText(graphics, playerNames[hero], 120, 54, 0, 3);
            arrowSprite2.setAnimation(5);
            arrowSprite2.setFlag(1, false);
            arrowSprite2.setPosition(20, 48);
            arrowSprite2.paint(graphics);
            arrowSprite2.setFlag(1, true);
            arrowSprite2.setPosition(220, 48);
            arrowSprite2.paint(graphics);
            backdrop.setPosition(144, 65);
            backdrop.paint(graphics);
            Sprite card = cardSprites[hero];
            card.setPosition(144, 174);
            card.paint(graphics);
            drawButtons(0, 2, 0);
            arrowSprite2.setAnimation(4);
            arrowSprite2.setFlag(1, false);
            arrowSprite2.setPosition(75, 301);
            arrowSprite2.paint(graphics);
            font.drawText(graphics, readString(0, 54), 95, 308, 0, 0);
            needsRedraw = false;
         }

         if (buyStage == 1) {
            drawButtons(-1, -1, 0);
         }

         // The actor animates, so its panel is cleared and repainted every frame, even when
         // nothing else is redrawn.
         graphics.setColor(2065407);
         graphics.fillRect(144, 178, 96, 122);
         actorCache[attempts[screen]].setPosition(192, 265);
         actorCache[attempts[screen]].paint(graphics);
      } else if (event == 2) {
         needsRedraw = true;
         attempts[screen] = 0;
         buyStage = 0;

         for (int k = 0; k < actorCache.length; ++k) {
            actorCache[k].setAnimation(3);
         }
      } else if (event == 3) {
         if (backdrop != null) {
            backdrop.release();
            backdrop = null;
         }

         for (int k = 0; k < actorCache.length; ++k) {
            if (actorCache[k] != null) {
               actorCache[k].release();
               actorCache[k] = null;
            }
         }

         // listItems is dropped here, so the next screen must build its own list before reading
         // it.
         listItems = null;
      }

   }

   private void handleLoadEvent(int event) {
      if (event == 0) {
         // One loading step runs per update, followed by gc, so the progress bar can be drawn
         // between steps. Step 0 does no loading.
         if (initStage >= 1 && initStage <= 4) {
            actorCache[initStage - 1] = buildActor(listItems[initStage - 1], true, true);
         } else if (initStage >= 5 && initStage <= 8) {
            // Archive 8 stays open from step 5 through step 8 and is closed after the last sprite
            // is created.
            if (initStage == 5) {
               loadArchive(8, true);
            }

            createSprite(listItems[initStage - 5], false);
            if (initStage == 8) {
               closeArchive();
            }
         } else if (initStage == 9) {
            loadArchive(10, false);
            backdrop = new Sprite(9, false);
            closeArchive();
         } else if (initStage == 10) {
            resetStack(39);
         }

         System.gc();
         ++initStage;
      } else if (event == 1) {
         drawLoading(initStage, 10);
      } else if (event == 2) {
         initStage = 0;
         // Fixed list of four heroes. actorCache and steps 1 to 4 and 5 to 8 are sized and indexed
         // by this list.
         listItems = new byte[]{1, 4, 2, 3};
         actorCache = new Sprite[listItems.length];
         copyFormation();
         refreshHint();
      } else if (event == 3) {
         clearHint();
         resetInputState();
      }

   }

   private static void allocateUnitFlags() {
      baseValues = new byte[23];
   }

   /**
    * Each unit record is 12 bytes: two shorts, four bytes, two shorts. After the leading byte, 23
    * records take bytes 1 to 276.
    */
   private static void loadUnitTable() {
      baseValues = new byte[23];
      byte[] data = loadPage(0);
      int offset = 0;
      // Skip the leading byte
      offset++;
      baseX3 = new short[23];
      baseCosts = new short[23];
      bonusTable = new byte[23][4];
      animFrames = new short[23][2];

      for (int unit = 0; unit < 23; ++unit) {
         baseX3[unit] = (short) readUnsignedShort(data, offset);
         offset += 2;
         baseCosts[unit] = (short) readUnsignedShort(data, offset);
         offset += 2;

         for (int k = 0; k < 4; ++k) {
            bonusTable[unit][k] = (byte) readUnsignedByte(data, offset++);
         }

         animFrames[unit][0] = (short) readUnsignedShort(data, offset);
         offset += 2;
         animFrames[unit][1] = (short) readUnsignedShort(data, offset);
         offset += 2;
      }

      animData[0] = null;
   }

   private void handleSplashEvent2(int event, int screen) {
      if (event == 0) {
         // The underlying screen is updated first, so it keeps running while this page is shown.
         dispatchCommand(screen - 1, 0);
         if (screen == screenIndex) {
            if ((keyState & 262148) != 0) {
               if (level > 0) {
                  --level;
                  needsRedraw = true;
                  return;
               }
            } else if ((keyState & 2097408) != 0) {
               if (level < 8) {
                  ++level;
                  needsRedraw = true;
                  return;
               }
            } else if ((keyState & 16384) != 0) {
               exitFlag = true;
               popState();
               return;
            }
         }
      } else if (event == 1) {
         if (needsRedraw) {
            // drawScreen draws to graphics, so graphics is pointed at backBuffer for the call and
            // then restored.
            Graphics saved = graphics;
            graphics = backBuffer;
            graphics.setClip(0, 0, 240, 320);
            drawScreen(readString(0, 27), true);
            graphics = saved;
            // Pages 0 to 8 come from string bank 3. Page 0 gets the MIDlet-Version property filled
            // into its text.
            String text = readString(3, 0 + level);
            if (level == 0) {
               String[] args;
               (args = new String[1])[0] = ((MIDlet) GloftOC.instance).getAppProperty("MIDlet-Version");
               text = formatMessage(text, args);
            }

            font.drawWrappedText(backBuffer, text, 144, 171, 186, 0, 0, 3);
            // Scroll arrows appear only when an earlier or later page exists.
            if (level > 0) {
               arrowSprite2.setAnimation(5);
               arrowSprite2.setPosition(138, 55);
               arrowSprite2.setFlag(4, true);
               arrowSprite2.paint(backBuffer);
               arrowSprite2.setFlag(4, false);
            }

            if (level < 8) {
               arrowSprite2.setAnimation(5);
               arrowSprite2.setPosition(144, 292);
               arrowSprite2.setFlag(7, true);
               arrowSprite2.paint(backBuffer);
               arrowSprite2.setFlag(7, false);
            }

            needsRedraw = false;
         }

         graphics.setClip(0, 0, 240, 320);
         graphics.drawImage(titleImage, 0, 0, 20);
         drawButtons(0, -1, 0);
      } else if (event == 2) {
         level = 0;
         needsRedraw = true;
      }

   }
}
