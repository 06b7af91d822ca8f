/*
 * Sprite: the game's own sprite / animation / scene object class, written from its
 * callers in the GameCanvas parts (the parts also call it SceneObject, Animation and
 * GameResource). It shows one frame of an animation of its SpriteSheet at (x, y).
 * The art is missing: every frame is a blank placeholder of its size, so paint draws
 * nothing (an outline only when DEBUG is true). A Sprite used as a font draws its
 * text with the device's Font so the words can be read.
 * Sprites that a scene refreshes are kept in a registry for updateAll/paintAll.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import java.util.Vector;

public class Sprite {

    /** Draw each frame's outline; false keeps the placeholders blank. */
    private static final boolean DEBUG = false;
    /** Flag bits with a meaning here: 1 mirror, 2 vertical flip, 65536 hidden. */
    private static final int FLAG_MIRROR = 1;
    private static final int FLAG_FLIP = 2;
    private static final int FLAG_HIDDEN = 65536;
    /** drawWrappedText anchor bit: count the lines only. */
    private static final int MEASURE_ONLY = 65536;

    /** Data shared by the fonts (GameCanvas.loadFonts); not needed by the device font. */
    public static byte[] sharedData;

    /** Sprites refreshed by a scene, in depth order after updateAll/paintAll. */
    private static Vector live = new Vector();
    private static Font deviceFont;

    public SpriteSheet sheet;
    public int x;
    public int y;
    /** Point of interest relative to the position (level data); not applied when drawing. */
    public int offsetX;
    public int offsetY;
    /** Current animation id. */
    public int animation;
    /** Frame index inside the current animation. */
    public int frame;
    /** Draw order in the registry: higher is in front. */
    public int depth;
    /** Set by the scene when paintAll must draw this sprite. */
    public boolean dirty;
    /** Scene object action record (type, params) from the level data. */
    public byte[] action;
    /** Scene object tile area {left, top, width, height}. */
    public byte[] tileArea;
    /** Font style: the palette whose colour the text is drawn in. */
    public int style;
    /** Width found by the last measure(String). */
    public int measuredWidth;

    private int resourceId = -1;
    private int flags;
    private int timer;
    private boolean finished;
    private boolean registered;
    private Vector clips = new Vector();
    private String lastText;
    private Vector lastLines = new Vector();
    private int lastX;
    private int lastAnchor;
    private int lastWidth;

    /** An empty sprite; the caller sets its sheet. */
    public Sprite() {
    }

    /** Same as Sprite(id, true). */
    public Sprite(int id) {
        this(id, true, false);
    }

    /** Loads entry id of the open pack; build = build the frames of palette 0 now. */
    public Sprite(int id, boolean build) {
        this(id, build, false);
    }

    /** As Sprite(id, build), and allPalettes = build the frames of every palette. */
    public Sprite(int id, boolean build, boolean allPalettes) {
        resourceId = id;
        sheet = new SpriteSheet();
        sheet.load(id, null);
        if (allPalettes) {
            for (int p = 0; p < sheet.paletteCount; p++) {
                sheet.buildFrames(p, 0, -1, -1);
            }
        } else if (build) {
            sheet.buildFrames(0, 0, -1, -1);
        }
    }

    /** Loads the sheet from the open pack if it has none yet, then selects animation k. */
    public void loadAnimation(int k) {
        if (sheet == null && resourceId >= 0) {
            sheet = new SpriteSheet();
            sheet.load(resourceId, null);
        }
        setAnimation(k);
    }

    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    /** Moves the sprite by (dx, dy). */
    public void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /** Selects animation k; it starts from its first frame only if k is a new one. */
    public void setAnimation(int k) {
        if (k != animation) {
            animation = k;
            restart();
        }
    }

    /** Plays the current animation again from its first frame. */
    public void restart() {
        frame = 0;
        timer = 0;
        finished = false;
    }

    /** Advances the current animation by one tick. */
    public void update() {
        short[] list = frames();
        if (list == null || list.length == 0) {
            return;
        }
        boolean loop = sheet.animLoops[animation];
        if (frame < 0 || frame >= list.length) {
            frame = 0;
        }
        if (finished && !loop) {
            return;
        }
        int ticks = sheet.animTicks[animation][frame] & 0xFF;
        if (++timer < Math.max(1, ticks)) {
            return;
        }
        timer = 0;
        if (frame + 1 < list.length) {
            frame++;
        } else {
            finished = true;
            if (loop) {
                frame = 0;
            }
        }
    }

    /** True once the current animation has played to its end (or has no frames). */
    public boolean isAnimationDone() {
        short[] list = frames();
        return finished || list == null || list.length == 0;
    }

    public void setFlag(int bits, boolean on) {
        if (on) {
            flags |= bits;
        } else {
            flags &= ~bits;
        }
    }

    public boolean hasFlag(int bits) {
        return (flags & bits) != 0;
    }

    /** Draws the current frame: a blank placeholder (its outline when DEBUG). */
    public void paint(Graphics g) {
        if (!DEBUG || sheet == null || hasFlag(FLAG_HIDDEN)) {
            return;
        }
        int[] b = getBounds();
        g.setColor(sheet.color(sheet.palette));
        g.drawRect(b[0], b[2], b[1] - b[0] - 1, b[3] - b[2] - 1);
    }

    /** Drops the sheet and leaves the registry. */
    public void release() {
        live.removeElement(this);
        registered = false;
        sheet = null;
        clips.removeAllElements();
        lastLines = new Vector();
        lastText = null;
    }

    /** {left, right, top, bottom} of the current frame on screen. */
    public int[] getBounds() {
        int f = sheetFrame();
        int w = 0;
        int h = 0;
        int ox = 0;
        int oy = 0;
        if (f >= 0) {
            w = sheet.frameWidths[f];
            h = sheet.frameHeights[f];
            ox = sheet.offsets[f * 2];
            oy = sheet.offsets[f * 2 + 1];
        }
        int left = hasFlag(FLAG_MIRROR) ? x - ox - w : x + ox;
        int top = hasFlag(FLAG_FLIP) ? y - oy - h : y + oy;
        return new int[] {left, left + w, top, top + h};
    }

    /** Width of the frame shown now. */
    public int getWidth() {
        int f = sheetFrame();
        return f >= 0 ? sheet.frameWidths[f] : 0;
    }

    /** Width of frame f of the sheet. */
    public int getFrameWidth(int f) {
        if (sheet == null || f < 0 || f >= sheet.frameCount) {
            return 0;
        }
        return sheet.frameWidths[f];
    }

    /** Forgets the clip rectangles: paintAll draws the whole sprite. */
    public void resetClip() {
        clips.removeAllElements();
    }

    /** Adds a rectangle (x0, y0)-(x1, y1); paintAll then draws the sprite only inside its rectangles. */
    public void addClip(int x0, int y0, int x1, int y1) {
        clips.addElement(new int[] {x0, y0, x1, y1});
    }

    /** Puts the sprite in the registry, so paintAll draws it while it is dirty. */
    public void refresh() {
        if (!registered) {
            live.addElement(this);
            registered = true;
        }
    }

    /** Sorts the registry by depth and advances every shown sprite one tick. */
    public static void updateAll() {
        sortLive();
        for (int i = 0; i < live.size(); i++) {
            Sprite s = (Sprite) live.elementAt(i);
            if (!s.hasFlag(FLAG_HIDDEN)) {
                s.update();
            }
        }
    }

    /** Draws the dirty, shown sprites of the registry back to front, inside their clips. */
    public static void paintAll(Graphics g) {
        sortLive();
        for (int i = 0; i < live.size(); i++) {
            Sprite s = (Sprite) live.elementAt(i);
            if (!s.dirty || s.hasFlag(FLAG_HIDDEN)) {
                continue;
            }
            if (s.clips.size() == 0) {
                s.paint(g);
                continue;
            }
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            for (int k = 0; k < s.clips.size(); k++) {
                int[] c = (int[]) s.clips.elementAt(k);
                g.clipRect(c[0], c[1], c[2] - c[0], c[3] - c[1]);
                s.paint(g);
                g.setClip(cx, cy, cw, ch);
            }
        }
    }

    // ---- font ----

    /** Width of one character: the device font's, or the sheet's space width for ' '. */
    public int charWidth(char c) {
        if (c == ' ' && sheet != null && sheet.spaceWidth > 0) {
            return sheet.spaceWidth;
        }
        return font().charWidth(c);
    }

    /** Width of the text: each character's width plus the letter spacing. */
    public int stringWidth(String s) {
        int w = 0;
        int gap = sheet == null ? 0 : sheet.letterSpacing;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i)) + gap;
        }
        return w;
    }

    /** Stores the width of the text in measuredWidth. */
    public void measure(String s) {
        measuredWidth = stringWidth(s);
    }

    /**
     * Draws one line of text at (x, y). anchor uses the Graphics bits: 1 HCENTER,
     * 8 RIGHT (else left), 2 VCENTER, 32 BOTTOM, 64 BASELINE (else top).
     * style: palette of the colour, 0 = the font's own style.
     */
    public void drawString(Graphics g, String s, int px, int py, int styleIn, int anchor) {
        if (s == null) {
            return;
        }
        Font f = font();
        int top = py;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = py - f.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = py - f.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            top = py - f.getBaselinePosition();
        }
        drawLine(g, s, px, top, anchor, styleIn);
    }

    /**
     * Draws the text wrapped at spaces to width w; '\n' and '|' break lines. lineH is
     * the line step (0 = the font's height); h, the box height, does not clip.
     * The block is placed by anchor like drawString; anchor bit 65536 only counts.
     * Returns the number of lines.
     */
    public int drawWrappedText(Graphics g, String s, int px, int py, int w, int h, int lineH, int anchor) {
        Vector lines = wrap(s, w);
        lastText = s;
        lastLines = lines;
        lastX = px;
        lastAnchor = anchor;
        lastWidth = w;
        int n = lines.size();
        if ((anchor & MEASURE_ONLY) != 0) {
            return n;
        }
        int step = lineH > 0 ? lineH : lineHeight();
        int total = n * step;
        int top = py;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = py - total / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = py - total;
        }
        for (int i = 0; i < n; i++) {
            drawLine(g, (String) lines.elementAt(i), px, top + i * step, anchor, 0);
        }
        return n;
    }

    /**
     * Draws line number `line` of the text as wrapped by the last drawWrappedText
     * (same x, width and horizontal anchor) at y + line * lineH.
     */
    public void drawScrolled(Graphics g, String s, int py, int lineH, int line) {
        if (s == null) {
            return;
        }
        if (!s.equals(lastText)) {
            lastLines = wrap(s, lastWidth);
            lastText = s;
        }
        if (line < 0 || line >= lastLines.size()) {
            return;
        }
        drawLine(g, (String) lastLines.elementAt(line), lastX, py + line * lineH, lastAnchor, 0);
    }

    // ---- internals ----

    /** Frame list of the current animation, or null. */
    private short[] frames() {
        if (sheet == null || animation < 0 || animation >= sheet.animFrames.length) {
            return null;
        }
        return sheet.animFrames[animation];
    }

    /**
     * Sheet frame shown now: the animation's frame, or the animation id itself when
     * the sheet has no such animation (icon sheets); -1 if none.
     */
    private int sheetFrame() {
        if (sheet == null) {
            return -1;
        }
        short[] list = frames();
        int f = animation;
        if (list != null) {
            if (list.length == 0) {
                return -1;
            }
            f = list[(frame < 0 ? 0 : frame) % list.length];
        }
        return f >= 0 && f < sheet.frameCount ? f : -1;
    }

    private static void sortLive() {
        for (int i = 1; i < live.size(); i++) {
            Sprite s = (Sprite) live.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((Sprite) live.elementAt(j)).depth > s.depth) {
                j--;
            }
            if (j + 1 != i) {
                live.removeElementAt(i);
                live.insertElementAt(s, j + 1);
            }
        }
    }

    private static Font font() {
        if (deviceFont == null) {
            deviceFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return deviceFont;
    }

    private int lineHeight() {
        int h = font().getHeight();
        return sheet != null && sheet.lineHeight > h ? sheet.lineHeight : h;
    }

    /** Draws s with its top at `top`, placed horizontally by anchor (1 centre, 8 right). */
    private void drawLine(Graphics g, String s, int px, int top, int anchor, int styleIn) {
        int left = px;
        if ((anchor & Graphics.HCENTER) != 0) {
            left = px - stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left = px - stringWidth(s);
        }
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        int pal = styleIn != 0 ? styleIn : style;
        g.setColor(sheet == null ? 0xFFFFFF : sheet.color(pal));
        g.setFont(font());
        int gap = sheet == null ? 0 : sheet.letterSpacing;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ' ') {
                g.drawChar(c, left, top, Graphics.TOP | Graphics.LEFT);
            }
            left += charWidth(c) + gap;
        }
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    /** Splits s into lines no wider than w (w <= 0: no limit) at spaces, '\n' and '|'. */
    private Vector wrap(String s, int w) {
        Vector lines = new Vector();
        if (s == null) {
            return lines;
        }
        int n = s.length();
        int start = 0;
        StringBuffer cur = new StringBuffer();
        for (int i = 0; i <= n; i++) {
            char c = i < n ? s.charAt(i) : '\n';
            if (c != ' ' && c != '\n' && c != '|') {
                continue;
            }
            String word = s.substring(start, i);
            start = i + 1;
            if (word.length() > 0) {
                if (cur.length() == 0) {
                    cur.append(word);
                } else if (w <= 0 || stringWidth(cur.toString() + " " + word) <= w) {
                    cur.append(' ').append(word);
                } else {
                    lines.addElement(cur.toString());
                    cur = new StringBuffer(word);
                }
            }
            if (c != ' ' && (i < n || cur.length() > 0 || lines.size() == 0)) {
                lines.addElement(cur.toString());
                cur = new StringBuffer();
            }
        }
        return lines;
    }
}
