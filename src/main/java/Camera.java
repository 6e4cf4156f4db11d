/*
 * The background layer that every screen draws behind its content: one animation, looping.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera
{
    /**
     * Image resources of the background frames.
     */
    private static final int[] FRAME_IDS = {262155};
    private static Image[] frames;
    private static SpriteSheet view;

    private Camera() {
    }

    public static void init() {
        frames = SpriteSheet.loadFrames(FRAME_IDS);
        view = new SpriteSheet(frames, false);
    }

    public static void update(int deltaMs) {
        view.update(deltaMs);
    }

    public static void paint(Graphics g, int x, int y) {
        view.paint(g, x, y);
    }

    /**
     * With rewind the animation starts again from its first frame.
     */
    public static void reset(boolean rewind) {
        if (rewind) {
            view = new SpriteSheet(frames, false);
        }
    }
}
