/*
 * FrameRenderer: the game's own per-frame render hook, written from its one caller
 * (GameCanvas.paint calls beginFrame() before each frame is painted).
 * It deliberately does not clear the screen: some states repaint only part of the
 * screen and rely on what an earlier frame left there (see the state 62 dialog).
 */
public final class FrameRenderer {

    private FrameRenderer() {
    }

    /** Called once before every painted frame. Nothing needs resetting yet. */
    public static void beginFrame() {
    }
}
