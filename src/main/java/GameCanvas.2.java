import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
  public static int currentPack = -1;
  public static int lastPack = -1;
  public static int packEntryCount;
  public static int nextStreamEntry;
  public static int[] packOffsets;
  public static byte[][] packEntries;
  public static InputStream packStream;
  public static byte[][] textData = new byte[8][];
  public static short[][] textOffsets = new short[8][];
  public static int randomSeed = (int) System.currentTimeMillis();
  private static boolean soundEnabled;
  private static boolean vibrationEnabled;
  public static byte[][] soundCache;
  // Priority per sound; a sound with a lower value may interrupt the one playing.
  public static int[] soundPriorities = {
    1, 1, 4, 3, 3, 
    3, 3, 3, 3, 1, 
    2, 1, 1, 2, 1, 
    1, 1, 1, 1, 4};
  private static Player player = null;
  private static int currentSound = -1;
  public static int keysHeld;
  public static int keysPressed;
  public static int keysReleased;
  public static int keyState;
  public static int pendingReleases;
  public static int inputLockFrames;
  public volatile boolean running;
  private volatile boolean painting;
  private volatile boolean paused;
  public static int frameCounter;
  public static boolean interrupted = false;
  public static boolean interruptedInStage = false;
  private static boolean resumePending = false;
  private Graphics graphics;
  public Thread thread = null;
  public static boolean needsBottomLineClear;
  public static int loadingStep;
  public static int[] stateStack = new int[8];
  public static int stateIndex = 0;
  private boolean skipDraw = false;
  private static boolean resumed;
  public Graphics imageGraphics;
  public static int state26Phase;
  private static boolean state19Done;
  public static int savedValue;
  public static int savedCounter;
  public static int state20Phase;
  private static int state21Phase;
  public static int state23Phase;
  public static int state22Phase;
  public static int state24Phase;
  public static int state53Phase;
  public static int state62Phase;
  public static int[] stateFlags;
  public static boolean needsRedraw;

  /**
   * Opens the resource pack "/a", "/b", ... : a 16-bit entry count followed by
   * 32-bit little-endian offsets, then the entry data.
   */
  private static void openPack(int pack, boolean preload) {
    if (currentPack == pack) {
      return;
    }
    // Pack 0 opens "/a", pack 1 "/b" and so on, so pack 19 opens "/t".
    String str = new StringBuffer().append("/").append(String.valueOf((char) (97 + pack))).toString();
    closePack();
    currentPack = pack;
    lastPack = pack;
    try {
      packStream = "".getClass().getResourceAsStream(str);
      packEntryCount = packStream.read() & 0xFF;
      packEntryCount += ((packStream.read() & 0xFF) << 8);
      packOffsets = new int[packEntryCount];
      // Each offset marks where an entry starts in the data that follows the header; the last one
      // marks the end of the data.
      for (int i = 0; i < packEntryCount; ++i) {
        packOffsets[i] = packStream.read() & 0xFF;
        packOffsets[i] += ((packStream.read() & 0xFF) << 8);
        packOffsets[i] += ((packStream.read() & 0xFF) << 16);
        packOffsets[i] += ((packStream.read() & 0xFF) << 24);
      }
      if (preload) {
        packEntries = new byte[packEntryCount][];
        // The last offset is only an end marker, so there are count - 1 entries. For example,
        // offsets {0, 10, 10, 25} give entries of 10, 0 and 15 bytes, and the empty one stays
        // null.
        for (int i = 0; i < packEntryCount - 1; ++i) {
          int j;
          if ((j = packOffsets[i + 1] - packOffsets[i]) <= 0) {
            continue;
          }
          packEntries[i] = new byte[j];

          // Entries are read back to back, so each entry's data must directly follow the previous
          // one.
          for (int k = 0; k < j; ++k) {
            packEntries[i][k] = (byte) packStream.read();
          }
        }
        packStream.close();
        packStream = null;
        System.gc();
      } else {
        // Streamed mode keeps the stream open, and getEntry reads from it on demand.
        nextStreamEntry = 0;
      }
    } catch (Exception localException) {
    }
    System.gc();
  }

  private static void closePack() {
    if (packStream != null) {
      try {
        packStream.close();
        packStream = null;
      } catch (Exception localException) {
      }
    }
    // Clearing currentPack makes the next openPack of the same pack reopen it from the start.
    // lastPack keeps its value.
    currentPack = -1;
    packOffsets = null;
    packEntries = (byte[][]) null;
    packEntryCount = 0;
    System.gc();
  }

  /**
   * Returns an entry of the open pack. When the pack is streamed, entries can
   * only be read in ascending order.
   */
  public static byte[] getEntry(int index) {
    byte[] arrayOfByte = null;
    // The last offset is the end marker, not an entry.
    if ((index < 0) || (index >= packEntryCount - 1)) {
      return null;
    }
    int i;
    if ((i = packOffsets[index + 1] - packOffsets[index]) == 0) {
      return null;
    }
    if (packEntries == null) {
      try {
        // A streamed pack cannot rewind, so an entry before the next unread one gives null.
        if (index < nextStreamEntry) {
          return null;
        }
        int j;
        // This skips the entries in between. For example, after reading entry 2, nextStreamEntry
        // is 3, and asking for entry 5 skips offsets[5] - offsets[3] bytes.
        if ((j = packOffsets[index] - packOffsets[nextStreamEntry]) > 0) {
          packStream.skip(j);
        }
        arrayOfByte = new byte[i];
        for (int k = 0; k < i; ++k) {
          arrayOfByte[k] = (byte) packStream.read();
        }
        nextStreamEntry = index + 1;
      } catch (Exception localException) {
      }
      System.gc();
    } else {
      arrayOfByte = packEntries[index];
    }
    return arrayOfByte;
  }

  private static void setText(int bank, byte[] data, byte[] offsets) {
    textData[bank] = data;
    if (offsets == null) {
      indexText(bank);
    } else {
      // The offset table is a 16-bit little-endian count followed by that many 16-bit
      // little-endian end offsets.
      int i = (offsets[0] & 0xFF) | (offsets[1] & 0xFF) << 8;
      textOffsets[bank] = new short[i];
      for (int j = 0; j < i; ++j)
        textOffsets[bank][j] = ((short) ((offsets[(j * 2 + 2)] & 0xFF) + ((offsets[(j * 2 + 3)] & 0xFF) << 8)));
    }
  }

  private static void freeText(int bank) {
    textOffsets[bank] = null;
    textData[bank] = null;
    System.gc();
  }

  // Builds the string end offsets from the zero terminators in the bank.
  private static void indexText(int bank) {
    int i = textData[bank].length;
    int j = 0;
    for (int k = 0; k < i; ++k)
      if (textData[bank][k] == 0)
        ++j;
    textOffsets[bank] = new short[j];
    j = 0;
    for (int k = 0; k < i; ++k)
      if (textData[bank][k] == 0)
        textOffsets[bank][(j++)] = (short) (k + 1);
  }

  private static String getText(int bank, int index) {
    if ((bank < 0) || (bank >= 8) || (textData[bank] == null))
      return "";
    if ((index < 0) || (index >= textOffsets[bank].length))
      return "";
    // A string starts where the previous one ends. The length leaves out the terminator, so with
    // {3, 5} string 1 starts at 3 and is 1 byte long.
    int i = index == 0 ? 0 : textOffsets[bank][(index - 1)] & 0xFFFF;
    int j;
    if ((j = (textOffsets[bank][index] & 0xFFFF) - i - 1) == 0)
      return "";
    try {
      // '^' in the text data stands for a double quote.
      return new String(textData[bank], i, j, "ISO-8859-1").replace('^', '"');
    } catch (Exception localException) {
    }
    // This is reached only if ISO-8859-1 is unsupported, and it then uses the platform default
    // encoding.
    return new String(textData[bank], i, j).replace('^', '"');
  }

  // Sounds not in the cache are streamed from pack 19.
  private static byte[] getSoundData(int sound) {
    if ((soundCache != null) && (soundCache[sound] != null)) {
      return soundCache[sound];
    }

    openPack(19, false);
    byte[] arrayOfByte = getEntry(sound);
    return arrayOfByte;
  }

  private static Player createPlayer(int sound) {
    Player localPlayer = null;
    byte[] arrayOfByte = getSoundData(sound);
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
    // Closing pack 19 after each read resets it, so the next sound can be at a lower index than
    // this one.
    if (currentPack == 19) {
      closePack();
    }
    try {
      // Bytes 8-10 of a RIFF header read "WAV".
      if ((arrayOfByte[8] == 87) && (arrayOfByte[9] == 65) && (arrayOfByte[10] == 86)) {
        localPlayer = Manager.createPlayer(localByteArrayInputStream, "audio/x-wav");
      } else {
        localPlayer = Manager.createPlayer(localByteArrayInputStream, "audio/midi");
      }
      localByteArrayInputStream.close();
    } catch (Exception localException) {
    }
    return localPlayer;
  }

  private static void loadSound(int sound) {
    if (!soundEnabled) {
      return;
    }
    if (sound != -1) {
      // When the same sound is already loaded, its prefetched player is stopped and kept instead
      // of being created again.
      if (currentSound == sound && player != null) {
        try {
          player.stop();
        } catch (Exception localException) {
        }
        return;
      }
      try {
        stopSound();
        if (player == null) {
          player = createPlayer(sound);
          player.realize();
          player.prefetch();
          currentSound = sound;
        }
      } catch (Exception localException1) {
      }
    } else {
      stopSound();
    }
  }

  private static void playSound(int sound, boolean force) {
    playSoundWithLoop(sound, force, false);
  }

  private static void playSoundWithLoop(int sound, boolean force, boolean loop) {
    if (!soundEnabled) {
      return;
    }
    if (sound != -1) {
      int i = 0;
      int j = soundPriorities[sound];
      // 100 stands for nothing playing, so any sound priority passes the check below.
      int k = 100;
      // 400 is Player.STARTED
      if ((player != null) && (player.getState() == 400))
        i = 1;
      // A player that has not started, or has stopped, no longer counts as the current sound.
      if (i == 0) {
        currentSound = -1;
      }
      if (currentSound >= 0) {
        k = soundPriorities[currentSound];
      }
      // Lower values win, and an equal priority does not interrupt. force skips this check, and
      // sound 13 is always allowed through.
      if (!force && j >= k && sound != 13) {
        return;
      }
      // A sound that is already playing is not restarted.
      if (currentSound == sound) {
        return;
      }
      try {
        loadSound(sound);
        if (player != null) {
          if (sound == 1) {
            // Sound 1 always plays three times, whatever loop is. In the other branch, -1 loops
            // without end.
            player.setLoopCount(3);
          } else {
            player.setLoopCount(loop ? -1 : 1);
          }
          player.start();
        }
      } catch (Exception localException) {
      }
    }
  }

  private static void stopSound() {
    try {
      if (player != null) {
        player.stop();
        player.close();
      }
      player = null;
    } catch (Exception localException) {
    }
  }

  private static void resetKeys() {
    keysHeld = 0;
    keysPressed = 0;
    keyState = 0;
  }

  public final void keyPressed(int keyCode) {
    // Presses are dropped while inputLockFrames is above zero. hideNotify sets it, and run counts
    // it down.
    if (inputLockFrames > 0) {
      return;
    }
    keyState = mapKey(keyCode);
  }

  public final void keyRepeated(int keyCode) {
    if (inputLockFrames > 0) {
      return;
    }
    keyState = mapKey(keyCode);
  }

  public final void keyReleased(int keyCode) {
    int key = mapKey(keyCode);
    // A key already seen by a frame is released at once, otherwise after the next frame.
    if ((keysHeld & key) != 0) {
      keyState &= ~key;
      return;
    }
    pendingReleases |= key;
  }

  // Maps a device key code to the game's key bit.
  private static int mapKey(int keyCode) {
    // Each key gets its own bit so keys can be OR'ed together. The digits 0 to 9 take bits 1 to
    // 512.
    switch (keyCode) {
      case -7:
        return 16384;
      case -6:
        return 32768;
      case -5:
        return 4194304;
      case -4:
        return 1048576;
      case -3:
        return 524288;
      case -2:
        return 2097152;
      case -1:
        return 262144;
      case 23:
        return 65536;
      case 35:
        return 1024;
      case 42:
        return 2048;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
      default:
        return 0;
    }
  }

  private static int readUnsignedByte(byte[] data, int offset) {
    return data[offset] & 0xFF;
  }

  private static int readUnsignedShort(byte[] data, int offset) {
    // This is big-endian, unlike the little-endian pack and text headers.
    return ((data[offset] & 0xFF) << 8) + (data[(offset + 1)] & 0xFF);
  }

  private static int readInt(byte[] data, int offset) {
    return ((data[offset] & 0xFF) << 24) + ((data[(offset + 1)] & 0xFF) << 16) +
      ((data[(offset + 2)] & 0xFF) << 8) +
      (data[(offset + 3)] & 0xFF);
  }

  private static byte[] readByteArray(byte[] data, int[] position) {
    // A one-byte length prefix limits the array to 255 entries. position is a one-element array so
    // the caller sees the cursor move forward.
    byte[] arrayOfByte = new byte[readUnsignedByte(data, position[0]++)];
    for (int i = 0; i < arrayOfByte.length; ++i)
      arrayOfByte[i] = ((byte) readUnsignedByte(data, position[0]++));
    return arrayOfByte;
  }

  private static int[] readIntArray(byte[] data, int[] position) {
    int[] arrayOfInt = new int[readUnsignedByte(data, position[0]++)];

    for (int i = 0; i < arrayOfInt.length; ++i) {
      arrayOfInt[i] = readInt(data, position[0]);
      position[0] += 4;
    }
    return arrayOfInt;
  }

  private static String[] readTextArray(int bank, int[] position, int count) {
    String[] arrayOfString = new String[count];
    for (int i = 0; i < arrayOfString.length; ++i)
      arrayOfString[i] = getText(bank, position[0] + i);
    position[0] += count;
    return arrayOfString;
  }

  /**
   * Draws the paletted image of pack entry 2 row by row from the top of the screen.
   */
  private void drawSplashTop() {
    byte[] arrayOfByte = getEntry(2);
    // The header holds width - 1, height - 1, bits per pixel, an unread byte, then colors - 1. For
    // example, a width byte of 239 gives 240 pixels.
    int width = (arrayOfByte[0] & 0xFF) + 1;
    int height = (arrayOfByte[1] & 0xFF) + 1;
    byte bitsPerPixel = arrayOfByte[2];
    int colorCount = (arrayOfByte[4] & 0xFF) + 1;
    byte[] paletteBytes = new byte[colorCount * 3];
    System.arraycopy(arrayOfByte, 5, paletteBytes, 0, paletteBytes.length);
    int offset = 5 + paletteBytes.length;
    int[] palette = new int[colorCount];
    int p = 0;
    for (int c = 0; c < colorCount; ++c) {
      palette[c] = (0xFF000000 | (paletteBytes[(p + 0)] & 0xFF) << 16 | (paletteBytes[(p + 1)] & 0xFF) << 8 |
        (paletteBytes[(p + 2)] & 0xFF) << 0);
      p += 3; }

    Graphics g = this.imageGraphics;
    // At 4 bits per pixel, 240 pixels take 120 bytes. The width needs to be even there.
    byte[] rowBytes = new byte[width * bitsPerPixel / 8];
    int[] rowPixels = new int[width];
    // No more than 320 rows are drawn.
    int rows = Math.min(320, height);
    for (int y = 0; y < rows; ++y) {
      System.arraycopy(arrayOfByte, offset, rowBytes, 0, rowBytes.length);
      offset += rowBytes.length;
      int b = 0;
      for (int x = 0; x < width; ++x) {
        if (bitsPerPixel == 8) {
          rowPixels[x] = palette[(rowBytes[(b++)] & 0xFF)];
        } else {
          int pair = rowBytes[(b++)] & 0xFF;
          // Two pixels are packed per byte, high nibble first, so x moves forward twice in this
          // branch.
          rowPixels[(x++)] = palette[(pair >> 4 & 0xF)];
          rowPixels[x] = palette[(pair & 0xF)];
        }
      }
      g.drawRGB(rowPixels, 0, width, 0, y, width, 1, false);
    }
  }

  /**
   * Draws the paletted image of pack entry 3 row by row from y = 160.
   */
  private void drawSplashBottom() {
    byte[] arrayOfByte = getEntry(3);
    int width = (arrayOfByte[0] & 0xFF) + 1;
    int height = (arrayOfByte[1] & 0xFF) + 1;
    byte bitsPerPixel = arrayOfByte[2];
    int colorCount = (arrayOfByte[4] & 0xFF) + 1;
    byte[] paletteBytes = new byte[colorCount * 3];
    System.arraycopy(arrayOfByte, 5, paletteBytes, 0, paletteBytes.length);
    int offset = 5 + paletteBytes.length;
    int[] palette = new int[colorCount];
    int p = 0;
    for (int c = 0; c < colorCount; ++c) {
      palette[c] = (0xFF000000 | (paletteBytes[(p + 0)] & 0xFF) << 16 | (paletteBytes[(p + 1)] & 0xFF) << 8 |
        (paletteBytes[(p + 2)] & 0xFF) << 0);
      p += 3; }

    Graphics g = this.imageGraphics;
    byte[] rowBytes = new byte[width * bitsPerPixel / 8];
    int[] rowPixels = new int[width];
    int rows = Math.min(320, height);
    for (int y = 0; y < rows; ++y) {
      System.arraycopy(arrayOfByte, offset, rowBytes, 0, rowBytes.length);
      offset += rowBytes.length;
      int b = 0;
      for (int x = 0; x < width; ++x) {
        if (bitsPerPixel == 8) {
          rowPixels[x] = palette[(rowBytes[(b++)] & 0xFF)];
        } else {
          int pair = rowBytes[(b++)] & 0xFF;
          rowPixels[(x++)] = palette[(pair >> 4 & 0xF)];
          rowPixels[x] = palette[(pair & 0xF)];
        }
      }
      // This is the same format as drawSplashTop, drawn from y = 160.
      g.drawRGB(rowPixels, 0, width, 0, y + 160, width, 1, false);
    }
  }

  public final void showNotify() {
    // The game thread is started only once, and later calls just resume it.
    if (this.thread == null) {
      this.thread = new Thread(this);
      this.thread.start();
    }
    this.paused = false;
    // The next paint sends event 4 to the current state before drawing.
    resumePending = true;
    if ((stateStack[stateIndex] == 1) || (stateStack[stateIndex] == 74))
      playSound(0, true);
    needsBottomLineClear = true;
    needsRedraw = true;
  }

  public final void hideNotify() {
    this.paused = true;

    if ((stateStack[stateIndex] == 9) || (stateStack[stateIndex] == 25) ||

      ((stateStack[stateIndex] == 26) && (state26Phase != 0)) ||

      ((stateStack[stateIndex] == 23) && (state23Phase != 4) && (state23Phase != 3)) ||

      ((stateStack[stateIndex] == 19) && (!state19Done)) ||

      ((stateStack[stateIndex] == 20) && (state20Phase != 2)) ||

      ((stateStack[stateIndex] == 21) && (state21Phase != 3) && (state21Phase != 4)) ||

      ((stateStack[stateIndex] == 22) && (state22Phase != 5)) ||

      ((stateStack[stateIndex] == 24) && (state24Phase != 2)) ||

      (stateStack[stateIndex] == 8)) {
      // These states, in the listed phases, are marked as interrupted for the state code to handle
      // after resume.
      if ((stateStack[stateIndex] == 20) || (stateStack[stateIndex] == 21) || (stateStack[stateIndex] == 22))
        interruptedInStage = true;
      interrupted = true;
    }

    if (stateStack[stateIndex] == 66) {
      interrupted = false;
    }
    if ((stateStack[stateIndex] == 23) && (state23Phase == 4)) {
      stateFlags[stateIndex] = 1;
    }
    if ((stateStack[stateIndex] == 53) && (state53Phase == 1)) {
      stateFlags[stateIndex] = 1;
    }
    if ((stateStack[stateIndex] == 62) && (state62Phase == 1)) {
      stateFlags[stateIndex] = 1;
    }
    if (stateStack[stateIndex] == 58) {
      stateFlags[stateIndex] = 1;
    } else if (stateStack[stateIndex] == 42) {
      stateFlags[stateIndex] = 1;
    }

    resetKeys();
    stopSound();
    // This ignores key presses until the game loop has counted down one frame.
    inputLockFrames = 1;
    keysHeld = 0;
    keysPressed = 0;
    keyState = 0;
  }

  public final void paint(Graphics graphics) {
    // This guards against paint running again while a frame is still being drawn.
    if (!this.painting) {
      this.painting = true;
      if (this.paused) {
        this.painting = false;
        return;
      }
      this.graphics = graphics;
      this.graphics.setClip(0, 0, 240, 320);
      // This is handled inside paint so the resume runs on the drawing path before the next frame.
      if (resumePending) {
        handleState(stateIndex, 4);

        resumePending = false;
        resumed = true;
      }
      frameCounter += 1;
      // Pressed and released are edges against the last frame. For example, held 0b01 and state
      // 0b11 give pressed 0b10.
      keysPressed = ~keysHeld & keyState;
      keysReleased = keysHeld & ~keyState;
      keysHeld = keyState;
      // Clear the frame unless state 27 or 75 is shown over one of the states 19 to 24.
      if ((stateIndex <= 1) || ((stateStack[stateIndex] != 27) && (stateStack[stateIndex] != 75))
        || ((stateStack[(stateIndex - 1)] != 20) && (stateStack[(stateIndex - 1)] != 22)
        && (stateStack[(stateIndex - 1)] != 19) && (stateStack[(stateIndex - 1)] != 21)
        && (stateStack[(stateIndex - 1)] != 24) && (stateStack[(stateIndex - 1)] != 23)))
      {
        FrameRenderer.beginFrame();
      }

      handleState(stateIndex, 0);
      if (this.skipDraw)
        this.skipDraw = false;
      else {
        handleState(stateIndex, 1);
      }
      // Releases held back by keyReleased are applied only after this frame has seen the key, so a
      // tap shorter than a frame still registers once.
      if (pendingReleases != 0) {
        keyState &= ~pendingReleases;
      }
      pendingReleases = 0;
      // Row 320 lies just below the 240x320 game area.
      if (needsBottomLineClear) {
        this.graphics.setColor(0);
        this.graphics.setClip(0, 320, 240, 1);
        this.graphics.fillRect(0, 320, 240, 1);
        needsBottomLineClear = false;
      }
      this.painting = false;
    }
  }

  // Repaints the given number of frames, waiting frameDelay ms after each one.
  private void waitFrames(int frames, int frameDelay) {
    long l1 = System.currentTimeMillis();
    // Starting at -1 gives frames + 1 repaints. waitFrames(21, 150) takes about 22 × 150 ms = 3.3
    // s.
    long l2 = -1L;
    while (l2 < frames) {
      Thread.yield();
      // While paused, the loop spins without counting frames.
      if (this.paused)
        continue;
      repaint();
      serviceRepaints();
      l2 += 1L;

      long l3;
      do {
        Thread.yield();
      } while (((l3 = System.currentTimeMillis() - l1) < frameDelay) && (l3 >= 0L));
      l1 = System.currentTimeMillis();
    }
  }

  public final void run() {
    long frameStart = 0L;

    this.running = true;
    needsBottomLineClear = true;
    repaint();
    serviceRepaints();
    // The three waits step loadingStep from 0 to 3 before the main loop starts.
    waitFrames(21, 150);
    loadingStep += 1;

    repaint();
    serviceRepaints();
    waitFrames(13, 150);
    loadingStep += 1;

    repaint();
    serviceRepaints();
    waitFrames(13, 150);
    loadingStep += 1;

    repaint();
    serviceRepaints();

    while (this.running) {
      if (this.paused)
        continue;
      if (inputLockFrames > 0) {
        inputLockFrames -= 1;
      }
      frameStart = System.currentTimeMillis();
      repaint();
      serviceRepaints();
      while (true) {
        long elapsed = System.currentTimeMillis() - frameStart;
        Thread.yield();
        // Each frame lasts at least 71 ms, about 14 frames per second. A negative elapsed time
        // ends the wait.
        if ((elapsed >= 0L) && (elapsed < 71L))
          continue;
        break;
      }

    }

    saveOptions();
    releaseResources();
    try {
      GloftOC.instance.destroyApp(true);
    } catch (Exception localException) {
    }
  }

  // Linear congruential generator; returns a value in [min, max].
  private static int random(int min, int max) {
    // The seed wraps around on overflow, as the generator expects.
    randomSeed = (randomSeed * 1664525 + 1013904223);
    // >>> 16 keeps the value in 0 to 65535, so the result is never below min. max must not be
    // below min, because max = min - 1 divides by zero.
    return (randomSeed >>> 16) % (max - min + 1) + min;
  }

  private static void vibrate() {
    if (!vibrationEnabled) {
      return;
    }

    // Vibrates for 200 ms.
    Display.getDisplay(GloftOC.instance).vibrate(200);
  }
}
