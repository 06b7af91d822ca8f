/*
 * SpriteSheet: the game's own sprite sheet class (frames, palettes, animations),
 * written from its callers in the GameCanvas parts. The art is missing, so every
 * frame is a blank (fully transparent) placeholder image of the frame's size.
 * The data comes from an entry of the resource pack GameCanvas has open
 * (GameCanvas.getEntry). Binary layout, all numbers little-endian:
 *
 *   u16 frameCount
 *   frameCount x { u16 width, u16 height, s16 offsetX, s16 offsetY }
 *       offsetX/offsetY: where the frame's top-left lies relative to the sprite position
 *   u8  paletteCount (0 is read as 1)
 *   paletteCount x { u8 red, u8 green, u8 blue }
 *       the colour of that palette: the text colour when the sheet is a font
 *   u16 animCount
 *   animCount x { u8 flags (bit 0 = loop), u8 length, length x { u16 frame, u8 ticks } }
 *
 * A font entry has the same layout; it may have 0 frames, and its palettes give the
 * colour of each font style. A missing or short entry gives an empty sheet.
 */
import javax.microedition.lcdui.Image;

import java.util.Hashtable;

public class SpriteSheet {

    /** Pack entry this sheet was loaded from. */
    public int id;
    /** Palette selected for building frames and for colours. */
    public int palette;
    public int paletteCount;
    public int frameCount;
    /** Built frame images, [palette][frame]; null until built. */
    public Image[][] frames;
    /** Two entries per frame: offsetX, offsetY of the frame's top-left. */
    public short[] offsets;
    /** Font metrics, set by the font's creator (GameCanvas.createFont). */
    public int lineHeight;
    public int letterSpacing;
    public int spaceWidth;

    // Data read from the entry; kept after releaseData because placeholders are tiny.
    short[] frameWidths;
    short[] frameHeights;
    int[] colors;
    short[][] animFrames;
    byte[][] animTicks;
    boolean[] animLoops;

    /** Blank images shared by size (key: width << 16 | height). */
    private static Hashtable blanks = new Hashtable();

    public SpriteSheet() {
        frameWidths = new short[0];
        frameHeights = new short[0];
        offsets = new short[0];
        colors = new int[] {0xFFFFFF};
        paletteCount = 1;
        animFrames = new short[0][];
        animTicks = new byte[0][];
        animLoops = new boolean[0];
    }

    /**
     * Reads the sheet from entry resourceId of the open pack. ranges lists the
     * {first, last} frames the caller will build (null = all); placeholders keep the
     * size of every frame, so ranges does not change what is read.
     */
    public void load(int resourceId, short[][] ranges) {
        id = resourceId;
        frames = null;
        byte[] d = GameCanvas.getEntry(resourceId);
        if (d == null) {
            return;
        }
        int[] p = new int[1];
        try {
            int n = u16(d, p);
            short[] w = new short[n];
            short[] h = new short[n];
            short[] o = new short[n * 2];
            for (int i = 0; i < n; i++) {
                w[i] = (short) u16(d, p);
                h[i] = (short) u16(d, p);
                o[i * 2] = (short) u16(d, p);
                o[i * 2 + 1] = (short) u16(d, p);
            }
            frameWidths = w;
            frameHeights = h;
            offsets = o;
            frameCount = n;
            int pc = d[p[0]++] & 0xFF;
            if (pc < 1) {
                pc = 1;
            }
            int[] c = new int[pc];
            for (int i = 0; i < pc; i++) {
                c[i] = 0xFFFFFF;
            }
            for (int i = 0; i < pc && p[0] + 2 < d.length; i++) {
                c[i] = ((d[p[0]] & 0xFF) << 16) | ((d[p[0] + 1] & 0xFF) << 8) | (d[p[0] + 2] & 0xFF);
                p[0] += 3;
            }
            colors = c;
            paletteCount = pc;
            int ac = u16(d, p);
            short[][] af = new short[ac][];
            byte[][] at = new byte[ac][];
            boolean[] al = new boolean[ac];
            for (int a = 0; a < ac; a++) {
                int flags = d[p[0]++] & 0xFF;
                int len = d[p[0]++] & 0xFF;
                af[a] = new short[len];
                at[a] = new byte[len];
                al[a] = (flags & 1) != 0;
                for (int k = 0; k < len; k++) {
                    af[a][k] = (short) u16(d, p);
                    at[a][k] = d[p[0]++];
                }
            }
            animFrames = af;
            animTicks = at;
            animLoops = al;
        } catch (ArrayIndexOutOfBoundsException e) {
            // A short entry keeps whatever was read completely before the end.
        }
    }

    /** Builds the image of one frame with the current palette: a blank of its size. */
    public Image buildFrame(int frame) {
        int w = 1;
        int h = 1;
        if (frame >= 0 && frame < frameCount) {
            w = Math.max(1, frameWidths[frame]);
            h = Math.max(1, frameHeights[frame]);
        }
        Integer key = new Integer(w << 16 | h);
        Image img = (Image) blanks.get(key);
        if (img == null) {
            img = Image.createRGBImage(new int[w * h], w, h, true);
            blanks.put(key, img);
        }
        return img;
    }

    /**
     * Builds frames first..last (last -1 = the last frame) for palette pal into
     * frames[pal]. The fourth argument is unused (callers pass -1).
     */
    public void buildFrames(int pal, int first, int last, int unused) {
        if (pal < 0) {
            return;
        }
        if (frames == null || frames.length <= pal) {
            Image[][] grown = new Image[Math.max(paletteCount, pal + 1)][];
            if (frames != null) {
                System.arraycopy(frames, 0, grown, 0, frames.length);
            }
            frames = grown;
        }
        if (frames[pal] == null) {
            frames[pal] = new Image[frameCount];
        }
        if (last < 0 || last >= frameCount) {
            last = frameCount - 1;
        }
        int saved = palette;
        palette = pal;
        for (int f = Math.max(0, first); f <= last; f++) {
            frames[pal][f] = buildFrame(f);
        }
        palette = saved;
    }

    /** Recolours the built frames with the given palette data (null = the sheet's own).
     *  Blank placeholders have no pixels to recolour. */
    public void applyPalette(byte[] paletteData) {
    }

    /** Frees the raw entry data once all frames are built. Nothing is held beyond the
     *  frame sizes and animations, which later drawing still needs. */
    public void releaseData() {
    }

    /** Width of the sheet: the widest frame. */
    public int width() {
        int w = 0;
        for (int i = 0; i < frameCount; i++) {
            w = Math.max(w, frameWidths[i]);
        }
        return w;
    }

    /** Height of the sheet: the tallest frame. */
    public int height() {
        int h = 0;
        for (int i = 0; i < frameCount; i++) {
            h = Math.max(h, frameHeights[i]);
        }
        return h;
    }

    /** Colour of palette pal (white when out of range). */
    int color(int pal) {
        return pal >= 0 && pal < colors.length ? colors[pal] : 0xFFFFFF;
    }

    /** Reads an unsigned 16-bit little-endian value at p[0] and advances p[0]. */
    private static int u16(byte[] d, int[] p) {
        int v = (d[p[0]] & 0xFF) | (d[p[0] + 1] & 0xFF) << 8;
        p[0] += 2;
        return v;
    }
}
