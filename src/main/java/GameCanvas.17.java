import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every state handler takes an event code and its depth in the state stack. Depth equal to
 * stateCount means the handler is on top. Event 0 ticks the state, 1 draws it, 2 runs on entry and
 * 3 on exit.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static int lastKey = -1;
   public static int frameCount;
   public static int stage;
   public static byte[][] animData;
   public static short[][] tileData = new short[8][];
   public static int startTime = (int)System.currentTimeMillis();
   public static int keysPressed;
   public static int keyState;
   public static int cursor;
   public static int cursorX3;
   public static int cursorY3;
   public static int animTick;
   private Graphics graphics;
   public Thread gameThread = null;
   public static int stateCount = 0;
   public static String[] playerNames = new String[9];
   private static byte[] pairTable;
   public static byte[] extraData;
   private static Sprite activeDialog;
   private static String[] labels;
   private static boolean needsRedraw;
   private static Sprite bigSprite;
   public static Sprite arrowSprite;
   private static Sprite arrowSprite2;
   public static int bonusPoints0;
   public static int bonusPoints1;
   public static int bonusPoints2;
   public static boolean exitRequested;
   public Image backgroundImage;
   public Graphics backBuffer;
   public static int clipY = 0;
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public static boolean dialogActive;
   public static int animFrame;
   public static int initStage;
   private static byte currentAction;
   private static String message2;
   public static byte[] durationTable;
   private static int actionParam;
   private static byte[] stageBytes;
   private static byte[] unitBytes;
   private static byte[] flagBytes;
   private static byte[][] grid = new byte[9][6];
   public static int viewX;
   public static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   public static int scrollX;
   public static int scrollY;
   public static int scrollSpeed;
   public static boolean bonusShown;
   public static int abilityLevel;
   public static int levelTime;
   public static int levelScore;
   public static int comboCount;
   public static int hitCount;
   public static int missCount;
   public static int bonusCount;
   public boolean exitFlag = false;
   public static int phaseTimer;
   public static int phase;
   public static int blinkCounter;
   public static int blinkFrame;
   public static int lastMenuItem;
   public static int menuIndex;
   private static Sprite optionsPanel;
   public static boolean linkOpened;
   private static final int[] menuSpriteIds;
   public static boolean[] linkEnabled;
   public static String[] linkUrls;
   public static boolean menuActive;
   public static Sprite creditsSprite;
   public static String creditsText;
   public static int creditsLineCount;
   public static int creditsScrollIndex;
   public static int creditsY;
   public static int creditsEndY;
   public static int creditsPhase;
   private static Sprite splashSprite;
   public static int savedClipX;
   public static int savedClipY;
   public static int savedClipWidth;
   public static int savedClipHeight;
   public static Sprite[] eventSprites;
   public static int loadStage;
   public static int slotBits;
   public static int guardCount;
   public static int[] guardIds;
   public static byte[] guardPlayers;
   public static byte[] guardSlots;
   public static int pendingSpriteCount;
   public static int[] pendingFrames;
   public static byte[] pendingSpriteSlots;
   public static byte[] pendingSpriteFlags;
   public static int confirmFlag;
   public static int[] attempts;
   public static String titleText;
   public static String[] menuItems;
   private static Sprite font;
   private static Sprite titleFont;
   public static int cooldownUntil;
   public static int currentLevel;
   private static boolean boldFlag;
   private static boolean fadeActive;
   public static Sprite[] sprites;
   public static boolean pausePending;

    private void handleStageEvent(final int event, final int index) {
        if (event == 0) {
            // In phase 2 the states below are neither ticked nor drawn, so only this state's
            // loading and message run.
            if (GameCanvas.phase != 2) {
                // The state below is ticked first, and only the top state (index == stateCount)
                // runs the phase logic.
                this.dispatchCommand(index - 1, 0);
            }
            if (index == GameCanvas.stateCount) {
                switch (GameCanvas.phase) {
                    case 0: {
                        if (GameCanvas.phaseTimer >= 3) {
                            setPhase(1);
                        }
                        break;
                    }
                    case 1: {
                        if (GameCanvas.phaseTimer >= 10) {
                            setPhase(2);
                        }
                        break;
                    }
                    case 2: {
                        if (GameCanvas.phaseTimer == 1) {
                            // Tick 1 of phase 2 starts the turn, and tick 2 decides whether
                            // sprites are reloaded.
                            setMinuteOfWeek(GameCanvas.actionParam);
                            beginTurn();
                            break;
                        }
                        if (GameCanvas.phaseTimer == 2) {
                            // A confirmFlag of 0 or 1 takes the skip path. Any other value reloads
                            // the event sprites. The flag is cleared either way so the next event
                            // starts fresh.
                            final int choice = (GameCanvas.confirmFlag == 0 || GameCanvas.confirmFlag == 1) ? 1 : 0;
                            GameCanvas.confirmFlag = 0;
                            if (choice != 0) {
                                // Jumping to 10 makes the increment at the end of this tick give
                                // 11, so the next tick closes the archive and enters phase 3,
                                // skipping all sprite loading.
                                GameCanvas.phaseTimer = 10;
                                break;
                            }
                            for (int k = 0; k < GameCanvas.guardCount; ++k) {
                                GameCanvas.eventSprites[GameCanvas.guardPlayers[k]].dispose();
                            }
                            for (int k = 0; k < GameCanvas.pendingSpriteCount; ++k) {
                                GameCanvas.eventSprites[GameCanvas.pendingSpriteSlots[k]].dispose();
                            }
                            loadArchive(GameCanvas.extraData[GameCanvas.animFrame], true);
                            break;
                        }
                        else if (GameCanvas.phaseTimer >= 3 && GameCanvas.phaseTimer < 3 + GameCanvas.guardCount) {
                            final int choice = GameCanvas.phaseTimer - 3;
                            final byte spriteId = GameCanvas.guardPlayers[choice];
                            final Sprite sprite;
                            (sprite = GameCanvas.eventSprites[spriteId]).core = new Core();
                            sprite.core.load(GameCanvas.guardIds[choice], (short[][])null);
                            sprite.core.animIndex = GameCanvas.guardSlots[choice];
                            sprite.setFrame(0);
                            // The animation is started unless flag 131072 is set without 524288.
                            if (!sprite.hasFlag(131072) || sprite.hasFlag(524288)) {
                                sprite.core.setAnim(sprite.core.animIndex, 0, -1, -1);
                            }
                            if (!sprite.hasFlag(524288)) {
                                sprite.draw(this.backBuffer);
                            }
                            // With 131072 set, the sprite is disposed in the same tick it was
                            // drawn into the back buffer, so it isn't kept for later frames.
                            if (sprite.hasFlag(131072)) {
                                sprite.dispose();
                                break;
                            }
                            break;
                        }
                        else if (GameCanvas.phaseTimer >= 7 && GameCanvas.phaseTimer < 7 + GameCanvas.pendingSpriteCount) {
                            // Pending sprites always start at tick 7, whatever guardCount is. For
                            // example, pendingSpriteCount 2 uses ticks 7 and 8. The guard branch
                            // above is tested first.
                            final int choice = GameCanvas.phaseTimer - 3 - 4;
                            final byte spriteId = GameCanvas.pendingSpriteSlots[choice];
                            final Sprite sprite;
                            (sprite = GameCanvas.eventSprites[spriteId]).core = new Core();
                            sprite.core.load(GameCanvas.pendingFrames[choice], (short[][])null);
                            sprite.core.animIndex = GameCanvas.pendingSpriteFlags[choice];
                            if (!sprite.hasFlag(131072) || sprite.hasFlag(524288)) {
                                sprite.core.setAnim(sprite.core.animIndex, 0, -1, -1);
                            }
                            if (!sprite.hasFlag(524288)) {
                                sprite.draw(this.backBuffer);
                            }
                            if (sprite.hasFlag(131072)) {
                                sprite.dispose();
                                break;
                            }
                            break;
                        }
                        else if (GameCanvas.phaseTimer == 11) {
                            closeArchive();
                            setPhase(3);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        // The state is popped only after fadeActive has been cleared, so the fade
                        // finishes before the pop.
                        if (!GameCanvas.fadeActive) {
                            this.popState();
                            break;
                        }
                        break;
                    }
                }
                // The fade step and timer increment run only for the top state. setPhase zeroes
                // the timer, so a new phase starts counting from 0.
                tickFade();
                ++GameCanvas.phaseTimer;
                return;
            }
        }
        else if (event == 1) {
            if (GameCanvas.phase != 2) {
                this.dispatchCommand(index - 1, 1);
            }
            if (index == GameCanvas.stateCount) {
                drawForeground(this.graphics);
                if (GameCanvas.phase == 2) {
                    drawMessage(GameCanvas.font, GameCanvas.phaseTimer, 120, 160, 0, 1);
                }
            }
        }
        else {
            if (event == 2) {
                pauseGame();
                resetInputState();
                setPhase(0);
                int choice = -1;
                // The choice stays -1 unless action 14 is active. Action 14 gives 2 on level 3 and
                // 1 otherwise.
                if (GameCanvas.currentAction == 14) {
                    if (GameCanvas.currentLevel == 3) {
                        choice = 2;
                    }
                    else {
                        choice = 1;
                    }
                }
                // durationTable is indexed by currentAction, so it needs an entry for every action
                // code.
                this.tryStartAction(choice, GameCanvas.durationTable[GameCanvas.currentAction]);
                stopTrack();
                playSound(10, true);
                return;
            }
            if (event == 3) {
                resumeGame();
                GameCanvas.fadeActive = false;
                GameCanvas.message2 = "";
                GameCanvas.pausePending = false;
                GameCanvas.bonusShown = false;
                ++GameCanvas.cooldownUntil;
                allocateUnitFlags();
                GameCanvas.grid = new byte[9][6];
                saveGame();
                // saveGame runs before abilityLevel is reset to 40, so the saved data does not
                // include this new value.
                GameCanvas.abilityLevel = 40;
                return;
            }
            if (event == 4) {
                pauseGame();
            }
        }
    }

    /**
     * Only phases 1 and 3 start a fade. Phase 1 sets boldFlag and phase 3 clears it. Phases 0 and
     * 2 only reset the timer.
     */
    private static void setPhase(final int newPhase) {
        GameCanvas.phase = newPhase;
        GameCanvas.phaseTimer = 0;
        switch (GameCanvas.phase) {
            case 1: {
                GameCanvas.boldFlag = true;
                GameCanvas.fadeActive = true;
                startFade();
                return;
            }
            case 3: {
                GameCanvas.boldFlag = false;
                GameCanvas.fadeActive = true;
                startFade();
                break;
            }
        }
    }

    private void handleIntroEvent(final int event, final int index) {
        if (event == 0) {
            this.dispatchCommand(index - 1, 0);
            // Entry resets initStage to 0, so the loading runs on the second tick of this state,
            // not the first.
            if (GameCanvas.initStage == 1) {
                stopTrack();
                loadArchive(8, false);
                createSprite(GameCanvas.bonusPoints2, false);
                closeArchive();
                this.popState();
            }
            ++GameCanvas.initStage;
        }
        else if (event == 1) {
            this.drawLevelFooter();
        }
        else {
            if (event == 2) {
                GameCanvas.initStage = 0;
                return;
            }
            if (event == 3) {
                GameCanvas.exitRequested = true;
                resetInputState();
            }
        }
    }

   private void handleMenuEvent(final int event, final int index) {
      if (event == 0) {
         if (GameCanvas.menuActive) {
            // Each mask combines several key bits, and any one of them triggers the action.
            // Earlier tests win when several keys are held.
            if ((GameCanvas.keyState & 0x100040) != 0x0) {
               ++GameCanvas.menuIndex;
            }
            else if ((GameCanvas.keyState & 0x80010) != 0x0) {
               --GameCanvas.menuIndex;
            }
            else if ((GameCanvas.keyState & 0x408020) != 0x0) {
               if (GameCanvas.linkEnabled[GameCanvas.menuIndex]) {
                  GameCanvas.linkOpened = true;
                  if (GameCanvas.linkOpened) {
                     // A failed platform request is ignored and the menu stays as it is.
                     try {
                        ((MIDlet) GloftOC.midlet).platformRequest(GameCanvas.linkUrls[GameCanvas.menuIndex]);
                     }
                     catch (Exception ex) {}
                  }
               }
            }
            else if ((GameCanvas.keyState & 0x4000) != 0x0) {
               this.exitFlag = true;
               this.popState();
               return;
            }
            // The selection wraps around the four items, so -1 becomes 3 and 4 becomes 0.
            if (GameCanvas.menuIndex < 0) {
               GameCanvas.menuIndex = 3;
            }
            else if (GameCanvas.menuIndex > 3) {
               GameCanvas.menuIndex = 0;
            }
            if (GameCanvas.lastMenuItem != GameCanvas.menuIndex) {
               // Item 3 draws activeDialog instead of a panel, so no panel is built for it.
               if (GameCanvas.menuIndex != 3) {
                  if (GameCanvas.optionsPanel != null) {
                     GameCanvas.optionsPanel.dispose();
                     GameCanvas.optionsPanel = null;
                  }
                  GameCanvas.optionsPanel = new Sprite(GameCanvas.menuSpriteIds[GameCanvas.menuIndex], true);
               }
               GameCanvas.lastMenuItem = GameCanvas.menuIndex;
            }
            ++GameCanvas.blinkCounter;
            // This gives a triangle wave over 8 ticks. Counter values 0..7 give blinkFrame
            // 0,1,2,3,4,3,2,1.
            if ((GameCanvas.blinkCounter & 0x7) < 4) {
               GameCanvas.blinkFrame = (GameCanvas.blinkCounter & 0x3);
               return;
            }
            GameCanvas.blinkFrame = 4 - (GameCanvas.blinkCounter & 0x3);
            return;
         }
         // This runs only while the menu is inactive. The load state's exit sets menuActive, so
         // the push happens once.
         if (index == GameCanvas.stateCount) {
            this.pushState(76);
            return;
         }
      }
      else {
         if (event == 1) {
            this.drawGradientBackground();
            // The panel from the previous item stays allocated while item 3 is shown, so this
            // non-null test also gates the item-3 text.
            if (GameCanvas.optionsPanel != null) {
               if (GameCanvas.menuIndex == 3) {
                  GameCanvas.activeDialog.setPosition(120, 40);
                  final String s = readString(0, 3);
                  GameCanvas.font.drawString(this.graphics, s, 120, 133, 1);
                  final String s2 = readString(0, 4);
                  GameCanvas.font.drawString(this.graphics, s2, 120, 149, 1);
                  final String s3 = readString(0, 5);
                  GameCanvas.font.drawString(this.graphics, s3, 120, 165, 1);
                  final String s4 = readString(0, 6);
                  GameCanvas.font.drawString(this.graphics, s4, 120, 181, 1);
                  GameCanvas.activeDialog.draw(this.graphics);
               }
               else {
                  GameCanvas.optionsPanel.setPosition(120, 150);
                  GameCanvas.optionsPanel.draw(this.graphics);
                  GameCanvas.font.drawWrapped(this.graphics, readString(0, 11 + GameCanvas.menuIndex), 120, 299, 200, 28, 14, 3);
               }
            }
            if (GameCanvas.linkEnabled[GameCanvas.menuIndex]) {
               // The highlight box shows during the first half of each 8-tick blink cycle.
               if ((GameCanvas.blinkCounter & 0x7) < 4) {
                  this.graphics.setColor(16715792);
                  if (GameCanvas.menuIndex < 3) {
                     this.graphics.fillRect(85, 142, 68, 36);
                     GameCanvas.font.drawWrapped(this.graphics, readString(0, 7), 120, 161, 68, 36, 12, 3);
                  }
                  else {
                     this.graphics.fillRect(85, 200, 68, 36);
                     GameCanvas.font.drawWrapped(this.graphics, readString(0, 8), 120, 219, 68, 36, 12, 3);
                  }
               }
               this.drawSoftKeys(0, 2);
            }
            else {
               this.drawSoftKeys(0, -1);
            }
            GameCanvas.arrowSprite.setFrame(1);
            // The arrows move outward as blinkFrame grows, by up to 4 pixels each.
            GameCanvas.arrowSprite.setPosition(7 - GameCanvas.blinkFrame, 133);
            GameCanvas.arrowSprite.draw(this.graphics);
            GameCanvas.arrowSprite.setFrame(2);
            GameCanvas.arrowSprite.setPosition(210 + GameCanvas.blinkFrame, 133);
            GameCanvas.arrowSprite.draw(this.graphics);
            return;
         }
         if (event == 2) {
            GameCanvas.menuIndex = 0;
            GameCanvas.lastMenuItem = 0;
            GameCanvas.menuActive = false;
            stopTrack();
            resetInputState();
            return;
         }
         if (event == 3) {
            if (GameCanvas.optionsPanel != null) {
               GameCanvas.optionsPanel.dispose();
               GameCanvas.optionsPanel = null;
            }
            if (GameCanvas.activeDialog != null) {
               GameCanvas.activeDialog.dispose();
               GameCanvas.activeDialog = null;
            }
            closeArchive();
         }
      }
   }

   // Vertical blue gradient: dark at the top and bottom, brightest in the middle
   private void drawGradientBackground() {
      for (int i = 0; i < 320; ++i) {
         int n;
         if (i <= 160) {
            // Only the blue channel is set, rising to 255 at row 160. For example, row 80 gives
            // 127 and row 240 gives 127.
            n = i * 255 / 160;
         }
         else {
            n = (320 - i) * 255 / 160;
         }
         this.graphics.setColor(n);
         this.graphics.drawLine(0, i, 240, i);
      }
   }

   private void handleLoadEvent(final int event, final int index) {
      if (event == 0) {
         this.dispatchCommand(index - 1, 0);
         if (GameCanvas.initStage == 1) {
            resetFade();
         }
         else if (GameCanvas.initStage == 2) {
            loadArchive(1, false);
         }
         else if (GameCanvas.initStage == 3) {
            GameCanvas.activeDialog = new Sprite(0, true);
         }
         else if (GameCanvas.initStage == 4) {
            loadArchive(20, true);
         }
         else if (GameCanvas.initStage == 5) {
            GameCanvas.optionsPanel = new Sprite(GameCanvas.menuSpriteIds[GameCanvas.menuIndex], true);
         }
         else if (GameCanvas.initStage == 6) {
            GameCanvas.linkUrls = new String[4];
            GameCanvas.linkEnabled = new boolean[4];
            for (int i = 0; i < 4; ++i) {
               try {
                  GameCanvas.linkUrls[i] = ((MIDlet) GloftOC.midlet).getAppProperty(readString(0, 114 + i));
               }
               catch (Exception ex) {}
               // Missing properties give null. Values shorter than 7 characters also leave the
               // link disabled, and so does an exception while reading, since the slot stays null.
               if (GameCanvas.linkUrls[i] != null && GameCanvas.linkUrls[i].length() >= 7) {
                  GameCanvas.linkEnabled[i] = true;
               }
               else {
                  GameCanvas.linkEnabled[i] = false;
               }
            }
         }
         else if (GameCanvas.initStage == 7) {
            this.popState();
            stopTrack();
         }
         ++GameCanvas.initStage;
         return;
      }
      if (event == 1) {
         // One init step runs per tick, so progress is shown as initStage out of 7.
         this.drawLoading(GameCanvas.initStage, 7);
         return;
      }
      if (event == 2) {
         this.refreshHint();
         GameCanvas.initStage = 0;
         return;
      }
      if (event == 3) {
         this.clearHint();
         resetInputState();
         GameCanvas.menuActive = true;
      }
   }

   private void handleHelpEvent(final int event, final int index) {
      if (event == 0) {
         this.dispatchCommand(index - 1, 0);
         if (index == GameCanvas.stateCount) {
            GameCanvas.creditsSprite.tick();
            if ((GameCanvas.keyState & 0x408020) != 0x0) {
               this.popState();
               // Confirming removes this state and the one beneath it.
               this.popState();
               return;
            }
         }
      }
      else {
         if (event == 1) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(10, 108, 220, 20);
            this.graphics.setColor(545965);
            this.graphics.fillRect(10, 128, 220, 85);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(10, 107, 220, 1);
            this.graphics.fillRect(10, 213, 220, 1);
            this.graphics.fillRect(9, 107, 1, 107);
            this.graphics.fillRect(230, 107, 1, 107);
            this.graphics.setColor(0);
            this.graphics.fillRect(231, 110, 2, 106);
            this.graphics.fillRect(12, 214, 220, 2);
            GameCanvas.titleFont.drawText(this.graphics, readString(0, 88), 120, 120, 0, 3);
            GameCanvas.creditsSprite.draw(this.graphics);
            this.drawButtons(-1, 2, 0);
            return;
         }
         if (event == 2) {
            pauseGame();
            GameCanvas.creditsSprite = new Sprite();
            // The sprite shares sprites[0]'s core, and exit only drops the reference rather than
            // calling dispose.
            GameCanvas.creditsSprite.core = GameCanvas.sprites[0].core;
            GameCanvas.creditsSprite.setFrame(27);
            GameCanvas.creditsSprite.setPosition(120, 203);
            resetInputState();
            return;
         }
         if (event == 3) {
            GameCanvas.creditsSprite = null;
            resumeGame();
            return;
         }
         if (event == 4) {
            pauseGame();
            GameCanvas.needsRedraw = true;
            // Lowering stateCount for one call makes index - 1 equal stateCount, so the state
            // below runs its top-only drawing code. The count is restored right after.
            --GameCanvas.stateCount;
            this.dispatchCommand(index - 1, 1);
            ++GameCanvas.stateCount;
         }
      }
   }

   private void handleCreditsEvent(final int event, final int index) {
      if (event == 0) {
         if (index == GameCanvas.stateCount) {
            GameCanvas.creditsY -= 2;
            GameCanvas.creditsPhase += 2;
            // The scroll moves 2 pixels per tick, so one 18-pixel line is rendered every 9 ticks,
            // just before it scrolls into view.
            if (GameCanvas.creditsPhase >= 18) {
               this.drawScrollLine();
               GameCanvas.creditsPhase %= 18;
            }
            // The credits end once the last line has scrolled above the top, or on any key in
            // 0x4000. For example, 40 lines end below creditsY -720.
            if (GameCanvas.creditsY < GameCanvas.creditsEndY || (GameCanvas.keyState & 0x4000) != 0x0) {
               this.replaceTop(73);
               return;
            }
         }
      }
      else if (event == 1) {
         if (index == GameCanvas.stateCount) {
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, 320);
            this.graphics.setClip(0, 16, 240, 288);
            // The off-screen text buffer wraps around; draw it in two pieces once scrolled past the top
            if (GameCanvas.creditsY < 0) {
               // Buffer rows wrap every 306 pixels. For example, creditsY -50 gives n 50. Rows
               // 50..305 are drawn at y 16 and rows 0..49 at y 16 + 256 = 272. Anchor 20 is TOP |
               // LEFT.
               final int n = -GameCanvas.creditsY % 306;
               final int n2 = 306 - n;
               this.graphics.drawRegion(this.backgroundImage, 0, n, 240, n2, 0, 0, 16, 20);
               this.graphics.drawRegion(this.backgroundImage, 0, 0, 240, n, 0, 0, 16 + n2, 20);
            }
            else {
               this.graphics.drawImage(this.backgroundImage, 0, 16 + GameCanvas.creditsY, 20);
            }
            this.graphics.setClip(0, 0, 240, 320);
            this.drawButtons(1, -1, 0);
            return;
         }
      }
      else {
         if (event == 2) {
            GameCanvas.creditsText = readString(3, 9);
            for (int i = 1; i <= 8; ++i) {
               GameCanvas.creditsText = GameCanvas.creditsText + readString(3, i) + "||";
            }
            GameCanvas.creditsText += readString(3, 10);
            // The return value is kept as the line count. Scrolling and the end position are both
            // derived from it at 18 pixels per line.
            GameCanvas.creditsLineCount = GameCanvas.font.drawWrapped(this.graphics, GameCanvas.creditsText, 120, 0, 240, 0, 18, 65536);
            this.backBuffer.setColor(0);
            this.backBuffer.fillRect(0, 0, 240, 320);
            // The scroll starts one full buffer height below, so the text enters from the bottom
            // edge.
            GameCanvas.creditsY = 306;
            GameCanvas.creditsEndY = -(GameCanvas.creditsLineCount * 18);
            GameCanvas.creditsPhase = 0;
            GameCanvas.creditsScrollIndex = 0;
            playSound(0, true);
            pauseGame();
            return;
         }
         if (event == 3) {
            GameCanvas.creditsText = null;
            resumeGame();
            return;
         }
         if (event == 4) {
            pauseGame();
         }
      }
   }

   // Renders the next credits line into the wrapping off-screen buffer
   private void drawScrollLine() {
      // This is the row of this line inside the 306-row buffer, and n2 shifts the text back by
      // whole wraps. For example, index 20 gives row 360 % 306 = 54 and n2 -306.
      final int n = GameCanvas.creditsScrollIndex * 18 % 306;
      final int n2 = -(GameCanvas.creditsScrollIndex * 18 / 306 * 306);
      this.backBuffer.setColor(0);
      // The row is blanked before drawing. Once the index passes the last line, the row is only
      // blanked, so the tail scrolls out as black.
      this.backBuffer.fillRect(0, n, 240, 18);
      if (GameCanvas.creditsScrollIndex < GameCanvas.creditsLineCount) {
         GameCanvas.font.drawScrolled(this.backBuffer, GameCanvas.creditsText, n2 + 5, 18, GameCanvas.creditsScrollIndex);
      }
      ++GameCanvas.creditsScrollIndex;
   }

   private void handleSelectEvent(final int event, final int index) {
      if (event == 0) {
         if (index == GameCanvas.stateCount) {
            int handleMenuNav;
            // A result of 0 restarts the stack at state 41, and 1 goes back. Other results leave
            // the menu open.
            if ((handleMenuNav = this.handleMenuNav(GameCanvas.menuItems.length, index, 262148, 2097408, -1)) == 0) {
               GameCanvas.loadStage = 0;
               GameCanvas.dialogActive = true;
               this.resetStack(41);
               return;
            }
            if (handleMenuNav == 1) {
               GameCanvas.dialogActive = true;
               this.goBack();
               return;
            }
         }
      }
      else if (event == 1) {
         if (index == GameCanvas.stateCount) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, 320);
            this.drawMenu();
            this.drawSoftKeys(-1, 2);
            return;
         }
      }
      else {
         if (event == 2) {
            GameCanvas.attempts[index] = 0;
            GameCanvas.titleText = readString(0, 90);
            GameCanvas.menuItems = GameCanvas.labels;
            pauseGame();
            resetInputState();
            return;
         }
         if (event == 3) {
            GameCanvas.titleText = null;
            GameCanvas.menuItems = null;
            resumeGame();
            return;
         }
         if (event == 4) {
            pauseGame();
         }
      }
   }

   private void handleSplashEvent(final int event, final int index) {
      if (event == 0) {
         this.dispatchCommand(index - 1, 0);
         if (index == GameCanvas.stateCount && (GameCanvas.keyState & 0x400020) != 0x0) {
            playSound(2, false);
            // State 65 is pushed above the replacement state 1, so 65 runs first.
            this.replaceTop(1);
            this.pushState(65);
            return;
         }
      }
      else if (event == 1) {
         if (index == GameCanvas.stateCount) {
            this.graphics.setColor(2097921);
            this.graphics.fillRect(0, 0, 240, 113);
            this.graphics.setColor(16672009);
            this.graphics.fillRect(0, 207, 240, 113);
            GameCanvas.splashSprite.setPosition(120, 160);
            GameCanvas.splashSprite.draw(this.graphics);
            // The prompt is visible for 8 ticks out of every 16.
            if ((GameCanvas.animTick & 0xF) < 8) {
               GameCanvas.font.drawText(this.graphics, readString(0, 15), 120, 240, 0, 1);
               return;
            }
         }
      }
      else {
         if (event == 2) {
            playSound(0, true);
            return;
         }
         if (event == 3 && GameCanvas.splashSprite != null) {
            GameCanvas.splashSprite.dispose();
            GameCanvas.splashSprite = null;
         }
      }
   }

   /**
    * There is only one saved clip, so a nested save overwrites the outer one.
    */
   private static void saveClip(final Graphics g) {
      GameCanvas.savedClipX = g.getClipX();
      GameCanvas.savedClipY = g.getClipY();
      GameCanvas.savedClipWidth = g.getClipWidth();
      GameCanvas.savedClipHeight = g.getClipHeight();
   }

   private static void restoreClip(final Graphics g) {
      g.setClip(GameCanvas.savedClipX, GameCanvas.savedClipY, GameCanvas.savedClipWidth, GameCanvas.savedClipHeight);
   }

   // Claims the first free of three slots in the bit mask; -1 when all are taken
   private static int allocSlot() {
      for (int i = 0; i < 3; ++i) {
         final boolean b = (GameCanvas.slotBits & 1 << i) != 0x0;
         if (!b) {
            GameCanvas.slotBits |= 1 << i;
            return i;
         }
      }
      return -1;
   }

   /**
    * Clearing a bit that is already free leaves the mask unchanged.
    */
   private static void freeSlot(final int n) {
      GameCanvas.slotBits &= ~(1 << n);
   }
}
