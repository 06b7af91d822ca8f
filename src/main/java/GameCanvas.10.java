import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
   public static int lastKey = -1;
   public static int frameCount = 0;
   public static int stage = 0;
   public static int[] entryOffsets;
   public static short[][] tileData = new short[8][];
   private static Player musicPlayer = null;
   public static int keysPressed;
   public static int keyState;
   public static int cursor;
   public static int animTick = 0;
   public static boolean exitPending = false;
   private Graphics graphics;
   public static int[] screenStack = new int[8];
   public static int stackTop = 0;
   private static byte[] packedData;
   private static byte[] auxData;
   private static String[] labels;
   private static boolean needsRedraw;
   private static Sprite bigSprite;
   public static int turnCount;
   public static boolean soundOn2 = false;
   public static int energy;
   public static int clipX = 0;
   public static boolean answerCorrect;
   public static boolean winFlag;
   public static boolean loseFlag;
   public static boolean completed;
   public static int difficulty;
   public static int dialogState;
   public static int battleTurn;
   public static int animFrame;
   public static int bonusPoints;
   public static int initStage;
   public static int bombs;
   public static int cursorX;
   public static int cursorY;
   public static int currentStage;
   public static int currentWave;
   public static int abilityLevel;
   public static int alLevel;
   /**
    * Lane centres 44 px apart. The player's 22 px steps reach every lane and pass through the
    * midpoints between them.
    */
   private static final int[] laneX = new int[]{22, 66, 110};
   /**
    * Per-lane countdown reload after each launch, so the lanes fire at different rates.
    */
   private static final byte[] laneSpeeds = new byte[]{10, 15, 20};
   /**
    * Per-difficulty tables, indexed 0 or 1: starting queue size, range of decoys between queue
    * notes, and clamp range for the preview delay.
    */
   private static final byte[] startCount = new byte[]{4, 5};
   private static final byte[] minDelay = new byte[]{0, 3};
   private static final byte[] maxDelay = new byte[]{6, 12};
   private static final byte[] heatMin = new byte[]{3, 0};
   private static final byte[] heatMax = new byte[]{15, 9};
   private static Sprite noteSprite;
   private static Sprite playerSprite;
   private static Sprite lifeSprite;
   private static int tickDivider;
   private static int laneIndex;
   private static int playerX;
   private static boolean winning;
   private static boolean active2;
   private static byte spawnHeat;
   /**
    * Per-lane preview delay; 100 means parked.
    */
   private static byte[] laneTimers = new byte[3];
   /**
    * Per-lane ticks until the next spawn; 100 means parked while the preview runs.
    */
   private static byte[] laneCountdown = new byte[3];
   /**
    * Four falling notes per lane, newest first; trailX holds each note's fall speed.
    */
   private static int[][] trailX = new int[3][4];
   private static int[][] trailY = new int[3][4];
   private static byte[][] trailNote = new byte[3][4];
   private static byte[] laneNote = new byte[3];
   private static byte[] noteQueue;
   private static int livesLeft;
   private static boolean clearBackground;
   private static boolean dirty;
   private static int noteCount;
   private static int spawnCooldown;
   private static int mapMode;
   private static int fallingFrom;
   private static int[] noteY;
   private static int[] noteSpeed;
   /**
    * Target score per difficulty. Difficulty 2 has no target, and its 0 never triggers anything.
    */
   private static int[] scoreThresholds = new int[]{7200, 10000, 0};
   public static Sprite cursorPanel;
   public static int animTimer;
   public static int currentScore;
   public static int bestScore;
   public static int blinkTimer;
   public static boolean levelStarted;
   public static boolean newHighScore;
   public static boolean cursorShown;
   public static boolean dirtyHud;
   public static boolean bonusShown2;
   private static int[] asteroidX;
   private static int[] asteroidY;
   private static int[] asteroidRadius;
   private static int[] asteroidAngle;
   private static int[] asteroidVelX;
   private static int[] asteroidVelY;
   private static int[] explodeFrame;
   private static byte[] asteroidTier;
   private static int[][] asteroidShape;
   private static int[] bulletX;
   private static int[] bulletX2;
   private static int[] bulletTimer;
   private static int[] bulletAngle;
   private static boolean[] bulletActive;
   private static boolean fireRequested;
   private static int hitFlash = 0;
   private static boolean turningLeft = false;
   private static boolean turningRight = false;
   private static boolean thrusting = false;
   private static int pendingSound;
   public static int[] attempts;
   public static String titleText;
   public static String[] menuItems;
   public static boolean blockRendered;
   public static boolean clipped;
   private static Sprite font;
   private static Sprite largeFont;
   private static boolean attackDone;
   public static Sprite[] sprites;
   public static int[] posX;
   public static int[] posY;

   private void handleGameEvent(final int eventType, final int state) {
      switch (eventType) {
         case 0:
            if (this.checkPendingBack()) {
               return;
            }

            if (state != stackTop && exitPending && active2) {
               this.dispatchCommand(state - 1, 0);
               exitPending = false;
            }

            // Only the top state runs the round; while covered, it just marks the queue panel for
            // repaint.
            if (state != stackTop) {
               dirty = true;
               return;
            }

            this.dispatchCommand(state - 1, 0);
            // Until active2 is set, each update pushes state 15 instead of running the round.
            if (!active2) {
               this.pushState(15);
               return;
            }

            playerSprite.update();

            // mapMode: 0 notes drop into the queue panel, 1 waits for confirm, 2 play, 3 waits for
            // the player animation to end, 4 result screen.
            switch (mapMode) {
               case 0: {
                  // the queued notes drop into their slots one after another
                  for (int i = fallingFrom; i < noteCount; i++) {
                     noteSpeed[i] += 3;
                     noteY[i] += noteSpeed[i];
                     // Slot i rests at y 22 + 37i: 22, 59, 96, 133, 170. Speed grows by 3 per
                     // tick, so a note starting at -37 passes slot 0 on its sixth tick (y 26).
                     int k = 22 + 37 * i;
                     if (noteY[i] >= k) {
                        noteY[i] = k;
                        // Note 0 starts last, so its landing ends the drop. Other landings only
                        // ask for a panel repaint.
                        if (i == 0) {
                           mapMode = 1;
                        } else {
                           dirty = true;
                        }
                     }
                  }

                  // One more note starts falling every second tick, counting down from the highest
                  // index.
                  if (fallingFrom > 0) {
                     tickDivider++;
                     if (tickDivider >= 2) {
                        fallingFrom--;
                        tickDivider = 0;
                     }
                  }

                  // Confirm skips the drop: all notes snap into their slots and play begins.
                  if ((keyState & 4194336) != 0) {
                     int k = 22;

                     for (int j = 0; j < noteCount; k += 37) {
                        noteY[j] = k;
                        j++;
                     }

                     mapMode = 2;
                     dirty = true;
                  }
                  break;
               }
               case 1:
                  if ((keyState & 4194336) != 0) {
                     mapMode = 2;
                     dirty = true;
                  }
                  break;
               case 2: {
                  int i = 1;
                  int k;

                  for (k = 0; k < 3; k++) {
                     // 100 parks laneCountdown or laneTimers, both bytes. A lane runs either its
                     // countdown or its preview timer while the other waits at 100. The nudge
                     // below applies only when no lane is parked.
                     if (laneCountdown[k] >= 100) {
                        i = 0;
                        break;
                     }
                  }

                  // keep all three lanes from spawning at the same moment
                  if (i != 0) {
                     k = laneCountdown[0] - laneCountdown[1];
                     i = laneCountdown[0] - laneCountdown[2];
                     // Example: countdowns 6, 8, 4 differ from lane 0 by 2 and 2, so lane 0 moves
                     // to 11.
                     if (Math.abs(k) < 4 && Math.abs(i) < 4) {
                        laneCountdown[0] += 5;
                     }
                  }

                  int j;
                  int k2;
                  for (k = 0; k < 3; k++) {
                     if (laneCountdown[k] < 100) {
                        laneCountdown[k]--;
                        j = 0;

                        // Spawning waits while all three lanes are within 0..4 of firing; the lane
                        // being checked is included in the count.
                        for (k2 = 0; k2 < 3; k2++) {
                           if (laneCountdown[k2] < 5 && laneCountdown[k2] >= 0) {
                              j++;
                           }
                        }

                        if (laneCountdown[k] < 0 && j < 3) {
                           // spawnCooldown counts decoys. While it is above zero, each spawn is a
                           // note absent from the queue. At zero a queue note is drawn and the
                           // count is rerolled between minDelay and maxDelay.
                           if (spawnCooldown <= 0) {
                              k2 = nextRandom(0, noteCount - 1);
                              laneNote[k] = noteQueue[k2];
                              spawnCooldown = nextRandom(
                                 minDelay[difficulty], maxDelay[difficulty]
                              );
                           } else {
                              // Walks from a random value, wrapping at 12, to the first value not
                              // in the queue. The queue array holds at most 5 entries, so some
                              // value is always free.
                              for (k2 = nextRandom(0, 11); containsNote(k2); k2 = (k2 + 1) % 12) {
                              }

                              laneNote[k] = (byte)k2;
                              spawnCooldown--;
                           }

                           // The chosen note is previewed for spawnHeat ticks. Parking the
                           // countdown at 100 keeps this lane from choosing again meanwhile.
                           laneTimers[k] = spawnHeat;
                           laneCountdown[k] = 100;
                        }
                     }

                     if (laneTimers[k] < 100) {
                        laneTimers[k]--;
                        if (laneTimers[k] < 0) {
                           // Preview over: the note launches into trail slot 0 at y 15 with zero
                           // speed, and the lane countdown reloads to 10, 15 or 20.
                           laneCountdown[k] = laneSpeeds[k];
                           laneTimers[k] = 100;

                           // Trail slots run newest first; shifting drops the oldest of the four.
                           for (k2 = 3; k2 > 0; k2--) {
                              trailX[k][k2] = trailX[k][k2 - 1];
                              trailY[k][k2] = trailY[k][k2 - 1];
                              trailNote[k][k2] = trailNote[k][k2 - 1];
                           }

                           trailNote[k][0] = laneNote[k];
                           trailX[k][0] = 0;
                           trailY[k][0] = 15;
                        }
                     }
                  }

                  int ai;
                  for (k = 0; k < 3; k++) {
                     for (k2 = 0; k2 < 4; k2++) {
                        trailX[k][k2] += 2;
                        // trailX holds the fall speed, not an x position. It grows by 2 each tick,
                        // so n ticks after launch at y 15 a note sits at 15 + n(n+1). Only n = 16
                        // (y 287) falls inside the 276..300 catch window; n = 15 gives 255 and n =
                        // 17 gives 321. A steadily falling note is therefore tested against the
                        // player on a single tick.
                        trailY[k][k2] += trailX[k][k2];
                        // The player counts as in a lane only within 5 px of its x. playerX moves
                        // 22 px per tick while lanes are 44 px apart, so at the midpoints (44, 88)
                        // nothing can be caught.
                        if (Math.abs(playerX - laneX[k]) < 5 && trailY[k][k2] >= 276 && trailY[k][k2] <= 300) {
                           byte l = trailNote[k][k2];
                           byte m2 = 0;
                           ai = 0;

                           // remove the caught note from the queue, shifting the rest up
                           while (ai < noteQueue.length) {
                              if (m2 != 0) {
                                 noteQueue[ai - 1] = noteQueue[ai];
                              }

                              if (noteQueue[ai] == -1) {
                                 break;
                              }

                              if (m2 == 0 && noteQueue[ai] == l) {
                                 m2 = 1;
                                 // A correct catch shortens the preview delay by 3 ticks, clamped
                                 // to heatMin..heatMax for the difficulty.
                                 spawnHeat = (byte)Math.max(
                                    Math.min(spawnHeat - 3, heatMax[difficulty]), heatMin[difficulty]
                                 );
                                 noteCount--;
                                 dirty = true;
                                 playerSprite.setFrame(1);
                              }

                              ai++;
                           }

                           if (m2 != 0) {
                              noteQueue[noteCount] = -1;
                           }

                           // A note that is not in the queue lengthens the preview delay by 3. An
                           // empty trail slot (-1) reaching the player also takes this path but
                           // costs no life.
                           if (m2 == 0) {
                              spawnHeat = (byte)Math.max(
                                 Math.min(spawnHeat + 3, heatMax[difficulty]), heatMin[difficulty]
                              );
                              if (l >= 0) {
                                 livesLeft--;
                                 // While lives remain, a wrong catch replaces the whole queue with
                                 // startCount fresh notes. resetGame sized the array to
                                 // startCount, so the refill fits.
                                 if (livesLeft > 0) {
                                    noteCount = startCount[difficulty];

                                    for (ai = 0; ai < noteCount; ai++) {
                                       noteQueue[ai] = (byte)nextRandom(0, 11);
                                    }
                                 }

                                 clearBackground = true;
                                 dirty = true;
                                 playerSprite.setFrame(2);
                                 vibrate2();
                              }
                           }
                        }

                        if (trailY[k][k2] > 215) {
                           break;
                        }
                     }
                  }

                  if ((keyState & 524304) != 0) {
                     if (laneIndex > 0) {
                        laneIndex--;
                     }
                  } else if ((keyState & 1048640) != 0 && laneIndex < 2) {
                     laneIndex++;
                  }

                  // With soundOn2 set, key bit 1024 ends the round as a win at once, going
                  // straight to mode 4 without finishRound.
                  if (soundOn2 && (keysPressed & 1024) != 0) {
                     winning = true;
                     mapMode = 4;
                  }

                  if (playerX < laneX[laneIndex]) {
                     playerX += 22;
                  } else if (playerX > laneX[laneIndex]) {
                     playerX -= 22;
                  }

                  // The round is won when the queue empties and lost when lives run out. Mode 3
                  // lets the catch or hit animation finish before finishRound runs.
                  if (noteCount <= 0) {
                     winning = true;
                     mapMode = 3;
                  } else if (livesLeft <= 0) {
                     winning = false;
                     mapMode = 3;
                  }

                  if (playerSprite.isFinished()) {
                     playerSprite.setFrame(0);
                  }
                  break;
               }
               case 3:
                  if (playerSprite.isFinished()) {
                     finishRound();
                  }
                  break;
               case 4:
                  this.handleQueuedKeys();
                  if ((keyState & 4227104) != 0) {
                     this.markAchievement(2, winning);
                     if (attackDone) {
                        dirty = true;
                        this.pushState(75);
                        break;
                     }

                     if (winning) {
                        this.popState();
                        if (dialogState >= 0 && dialogState != 206) {
                           pendingSound = dialogState;
                           this.pushState(51);
                           break;
                        }
                        break;
                     }

                     this.popState();
                     if (battleTurn >= 0 && battleTurn != 206) {
                        pendingSound = battleTurn;
                        this.pushState(51);
                        break;
                     }
                  }
                  break;
            }

            // The back key is ignored on the result screen. Elsewhere it stops the track and
            // pushes state 27.
            if (mapMode != 4 && (keyState & 16384) != 0) {
               stopTrack();
               this.pushState(27);
            }
            break;
         case 1:
            clipped = true;
            this.dispatchCommand(state - 1, 1);
            if (active2) {
               graphics.setClip(0, 0, 178, 302);
               graphics.setColor(2065407);
               graphics.fillRect(1, 1, 131, 37);
               graphics.setColor(545965);
               graphics.fillRect(1, 40, 132, 259);
               graphics.setColor(545965);
               // The queue panel is cleared and its notes repainted only when dirty. Between
               // repaints it keeps the last notes drawn.
               if (dirty) {
                  graphics.fillRect(133, 1, 44, 301);
               }

               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 177, 1);
               graphics.fillRect(1, 299, 179, 1);
               graphics.fillRect(1, 38, 131, 3);
               graphics.fillRect(0, 0, 1, 300);
               graphics.fillRect(177, 0, 1, 302);
               graphics.fillRect(132, 0, 3, 302);
               graphics.fillRect(130, 302, 48, 1);
               graphics.setClip(0, 0, 240, 320);
               int k = 185;

               // Lives are drawn right of the field from x 185 in 18 px steps.
               for (int j = 0; j < livesLeft; k += 18) {
                  lifeSprite.setPosition(k, 276);
                  lifeSprite.paint(graphics);
                  j++;
               }

               clearBackground = false;
               if (dirty) {
                  for (k = 0; k < noteCount; k++) {
                     noteSprite.setFrame(noteQueue[k]);
                     noteSprite.setPosition(155, noteY[k]);
                     noteSprite.paint(graphics);
                  }

                  dirty = false;
               }

               String cs;
               switch (mapMode) {
                  case 0:
                  case 1:
                     cs = this.getString(0, 57);
                     font.drawWrapped(graphics, cs, 67, 169, 124, 0, 0, 3);
                     // The prompt blinks, drawn on 2 of every 4 ticks, and only for the top state.
                     if ((animTick & 3) < 2 && state == stackTop) {
                        cs = this.getString(0, 70);
                        font.drawWrapped(graphics, cs, 67, 295, 124, 0, 0, 33);
                     }
                     break;
                  case 2:
                     // Lane dividers use the white set above.
                     graphics.fillRect(45, 40, 1, 259);
                     graphics.fillRect(90, 40, 1, 259);

                     for (k = 0; k < 3; k++) {
                        // A lane's next note shows at the top only while its countdown is parked
                        // at 100, which is during the preview delay.
                        if (laneNote[k] >= 0 && laneNote[k] > -1 && laneCountdown[k] >= 100) {
                           noteSprite.setFrame(laneNote[k]);
                           noteSprite.setPosition(laneX[k], 19);
                           noteSprite.paint(graphics);
                        }
                     }

                     for (k = 0; k < 3; k++) {
                        for (int j = 0; j < 4; j++) {
                           // Drawing of a lane stops at the first trail entry past y 283; j = 4
                           // ends the loop.
                           if (trailY[k][j] <= 283) {
                              if (trailNote[k][j] > -1) {
                                 noteSprite.setFrame(trailNote[k][j]);
                                 noteSprite.setPosition(laneX[k], trailY[k][j]);
                                 noteSprite.paint(graphics);
                              }
                           } else {
                              j = 4;
                           }
                        }
                     }

                     playerSprite.setPosition(playerX, 288);
                     playerSprite.paint(graphics);
                     break;
                  case 3:
                     playerSprite.setPosition(playerX, 288);
                     playerSprite.paint(graphics);
                     break;
                  case 4:
                     String result = winning ? this.getString(0, 62) : this.getString(0, 63);
                     font.drawString(graphics, result, 67, 169, 0, 3);
               }
            }

            if (state == stackTop) {
               switch (mapMode) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                     this.drawButtons(3, -1, 0);
                     break;
                  case 4:
                     dirty = true;
                     this.drawButtons(-1, 2, 0);
               }
            }
            break;
         case 2:
            // Init rebuilds the round, then clears active2, so updates push state 15 first.
            resetGame();
            active2 = false;
            pauseGame();
            blockRendered = true;
            break;
         case 3:
            if (noteSprite != null) {
               noteSprite.release();
               noteSprite = null;
            }

            if (playerSprite != null) {
               playerSprite.release();
               playerSprite = null;
            }

            if (lifeSprite != null) {
               lifeSprite.release();
               lifeSprite = null;
            }

            resumeGame();
            noteQueue = null;
            noteY = null;
            noteSpeed = null;
            saveUnitState(0);
            resetUnitCounters(0);

            // Undoes the setScale(65536, true) that resetGame applied to sprites 1 to 8.
            for (int i = 0; i < 9; i++) {
               if (i != 0 && sprites[i] != null) {
                  sprites[i].setScale(65536, false);
               }
            }
            break;
         case 4:
            pauseGame();
            // Forces a full repaint of the field and the queue panel.
            clearBackground = true;
            dirty = true;
      }
   }

   private static void resetGame() {
      winFlag = false;
      loseFlag = false;
      // min of heatMax with itself is heatMax, so play starts at the longest preview: 15 ticks on
      // difficulty 0, 9 on 1.
      spawnHeat = (byte)Math.max(Math.min(heatMax[difficulty], heatMax[difficulty]), heatMin[difficulty]);
      // These tables have two entries, so difficulty must be 0 or 1 here.
      noteCount = startCount[difficulty];
      // The queue arrays are sized once to startCount; removals and refills stay within that
      // length.
      noteQueue = new byte[noteCount];
      noteY = new int[noteCount];
      noteSpeed = new int[noteCount];
      // The highest-index note falls first. Every note starts 37 px, one slot height, above slot
      // 0.
      fallingFrom = noteCount - 1;

      int i;
      for (i = 0; i < noteCount; i++) {
         noteQueue[i] = (byte)nextRandom(0, 11);
         noteY[i] = -37;
      }

      for (i = 0; i < 3; i++) {
         laneTimers[i] = spawnHeat;
         laneCountdown[i] = laneSpeeds[i];
         laneNote[i] = -1;

         for (int j = 0; j < 4; j++) {
            trailNote[i][j] = -1;
         }
      }

      for (i = 0; i < 3; i++) {
         for (int j = 0; j < 4; j++) {
            trailX[i][j] = trailY[i][j] = 0;
         }
      }

      winning = false;
      laneIndex = 1;
      playerX = laneX[laneIndex];
      livesLeft = 2;
      clearBackground = true;
      dirty = true;
      spawnCooldown = nextRandom(minDelay[difficulty], maxDelay[difficulty]);

      for (i = 0; i < 9; i++) {
         if (i != 0 && sprites[i] != null) {
            sprites[i].setScale(65536, true);
         }
      }

      prepareUnit(0);
      posX[0] = 135;
      posY[0] = 134;
      sprites[0].setFrame(19);
      mapMode = 0;
      tickDivider = 0;
   }

   private static boolean containsNote(final int note) {
      for (int i = 0; i < noteQueue.length; i++) {
         if (noteQueue[i] == note) {
            return true;
         }
      }

      return false;
   }

   private static void finishRound() {
      if (mapMode == 0) {
         completed = true;
      }

      mapMode = 4;
      if (winning) {
         winFlag = true;
         sprites[0].setFrame(0);
      } else {
         loseFlag = true;
         sprites[0].setFrame(26);
      }
   }

   private void handleMenuEvent3(final int eventType, final int state) {
      switch (eventType) {
         case 0:
            if (this.checkPendingBack()) {
               return;
            }

            if (state == stackTop) {
               if (!cursorShown) {
                  this.pushState(16);
                  return;
               }

               // animTimer phases: 0 intro, 1 play, 2 waits for hitFlash to reach 20 before
               // showResult, 3 result, 4 bonus menu.
               if (animTimer == 0) {
                  if ((keyState & 4194336) != 0) {
                     this.setState(1);
                  }

                  if ((keyState & 16384) != 0) {
                     stopTrack();
                     this.pushState(27);
                  }
               } else if (animTimer == 1) {
                  thrusting = (keysPressed & 262148) != 0;
                  turningLeft = (keysPressed & 524304) != 0;
                  turningRight = (keysPressed & 1048640) != 0;
                  fireRequested = (keysPressed & 4194336) != 0;
                  if ((keyState & 16384) != 0) {
                     stopTrack();
                     this.pushState(27);
                  }

                  if (soundOn2 && (keyState & 1024) != 0) {
                     answerCorrect = true;
                     restartStage();
                  }

                  // Reaching the target opens the bonus menu once per game; difficulty 2 is
                  // excluded.
                  if (currentScore >= scoreThresholds[difficulty] && difficulty != 2 && !bonusShown2) {
                     attempts[stackTop] = 0;
                     titleText = this.getString(0, 90);
                     menuItems = labels;
                     this.setState(4);
                     bonusShown2 = true;
                  }
               } else if (animTimer == 2) {
                  if (hitFlash >= 20) {
                     showResult();
                  }
               } else if (animTimer == 3) {
                  if ((keyState & 4227104) != 0) {
                     this.markAchievement(3, answerCorrect);
                     if (attackDone) {
                        needsRedraw = true;
                        this.pushState(75);
                        return;
                     }

                     this.popState();
                     if (answerCorrect) {
                        if (dialogState >= 0 && dialogState != 206) {
                           pendingSound = dialogState;
                           this.pushState(51);
                           return;
                        }
                     } else if (battleTurn >= 0 && battleTurn != 206) {
                        pendingSound = battleTurn;
                        this.pushState(51);
                     }

                     return;
                  }
               } else if (animTimer == 4) {
                  int choice;
                  // Option 0 resumes play; option 1 restarts the stage with answerCorrect set.
                  if ((choice = handleMenuKeys(menuItems.length, state, 262148, 2097408, -1)) == 0) {
                     this.setState(1);
                  } else if (choice == 1) {
                     answerCorrect = true;
                     restartStage();
                  }
               }

               // Ship and bullets update in phases 1 and 2, asteroids in every phase except 0 and
               // 4. Collisions are tested only in phase 1.
               if (animTimer == 1 || animTimer == 2) {
                  updateShip();
                  updateBullets();
               }

               if (animTimer != 0 && animTimer != 4) {
                  moveAsteroids();
               }

               if (animTimer == 1) {
                  checkBulletHits();
                  checkShipCollision();
               }

               // alternate the HUD between target score and best score
               if (difficulty != 2) {
                  // The HUD toggles every 51 ticks as blinkTimer runs from 50 down to -1.
                  blinkTimer--;
                  if (blinkTimer < 0) {
                     levelStarted = !levelStarted;
                     dirtyHud = true;
                     blinkTimer = 50;
                  }
               }
            }
            break;
         case 1:
            if (!cursorShown) {
               return;
            }

            // The static panel and title are painted only on a full redraw. The score box below is
            // cleared and repainted every frame.
            if (needsRedraw) {
               cursorPanel.setFrame(1);
               cursorPanel.setPosition(0, 122);
               cursorPanel.paint(graphics);
               cursorPanel.setFrame(0);
               cursorPanel.setPosition(0, 0);
               cursorPanel.paint(graphics);
               graphics.setColor(0);
               graphics.fillRect(14, 16, 212, 16);
               font.drawString(graphics, this.getString(0, 80), 17, 22, 0, 0);
            }

            graphics.setColor(0);
            graphics.fillRect(57, 19, 68, 20);
            String scoreText = (new StringBuffer()).append("").append(currentScore).toString();
            font.drawString(graphics, scoreText, 57, 22, 0, 0);
            // The target/best box is repainted only after a toggle or on a full redraw.
            if (needsRedraw || dirtyHud) {
               graphics.setColor(0);
               graphics.fillRect(125, 18, 101, 22);
               if (levelStarted) {
                  String targetText = (new StringBuffer()).append(this.getString(0, 86)).append(scoreThresholds[difficulty]).toString();
                  font.drawString(graphics, targetText, 125, 22, 0, 0);
               } else {
                  String bestText = (new StringBuffer()).append(this.getString(0, 81)).append(bestScore).toString();
                  font.drawString(graphics, bestText, 125, 22, 0, 0);
               }
            }

            dirtyHud = false;
            needsRedraw = false;
            graphics.setClip(14, 32, 212, 270);
            graphics.setColor(0);
            graphics.fillRect(14, 32, 212, 270);
            // Asteroids, bullets and the ship draw relative to the field origin (14, 32). The
            // translate is undone before the clip is reset.
            graphics.translate(14, 32);
            if (animTimer != 0) {
               drawAsteroids(graphics);
               drawBullets(graphics);
            }

            if (animTimer == 1 || animTimer == 2) {
               drawFrame(graphics);
            }

            graphics.translate(-14, -32);
            graphics.setClip(0, 0, 240, 320);
            if (animTimer == 0) {
               font.drawWrapped(graphics, this.getString(0, 84), 120, 142, 208, 0, 0, 33);
               if (difficulty != 2) {
                  String label = this.getString(0, 85);
                  String target = (new StringBuffer()).append("").append(scoreThresholds[difficulty]).toString();
                  int labelWidth = font.stringWidth(label);
                  // + binds tighter than >>, so label and number are centred together on x 120.
                  // Widths 80 and 40 give left 60.
                  int left = 120 - (labelWidth + largeFont.stringWidth(target) >> 1);
                  font.drawString(graphics, label, left, 160, 0, 0);
                  largeFont.drawString(graphics, target, left + labelWidth, 160, 0, 0);
               }

               font.drawString(graphics, this.getString(0, 70), 120, 178, 0, 1);
            } else if (animTimer == 3) {
               font.drawString(graphics, this.getString(0, 82), 120, 173, 0, 1);
               if (difficulty != 2) {
                  String result = this.getString(0, answerCorrect ? 62 : 63);
                  font.drawString(graphics, result, 120, 135, 0, 1);
               }

               if (newHighScore) {
                  font.drawString(graphics, this.getString(0, 83), 120, 154, 0, 1);
               }
            } else if (animTimer == 4) {
               drawMenu();
               drawButtons(-1, 2, 0);
            }

            if (state == stackTop) {
               switch (animTimer) {
                  case 0:
                  case 1:
                     drawSoftKeys(3, -1);
                     break;
                  case 3:
                     drawSoftKeys(-1, 2);
               }
            }
            break;
         case 2:
            cursorShown = false;
            resetGame2();
            stopTrack();
            break;
         case 3:
            if (cursorPanel != null) {
               cursorPanel.release();
               cursorPanel = null;
            }

            asteroidX = null;
            asteroidY = null;
            asteroidRadius = null;
            asteroidAngle = null;
            asteroidVelX = null;
            asteroidVelY = null;
            explodeFrame = null;
            asteroidTier = null;
            asteroidShape = (int[][])null;
            bulletX = null;
            bulletX2 = null;
            bulletTimer = null;
            bulletAngle = null;
            bulletActive = null;
            break;
         case 4:
            // Marks the static panel and title for a full repaint.
            needsRedraw = true;
      }
   }
}
