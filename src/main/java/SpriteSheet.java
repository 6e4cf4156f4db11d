/*
 * Images cut from resources and a frame animation over them, drawn centred on a point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet
{
    /**
     * Milliseconds that each frame shows.
     */
    private static final int FRAME_TIME = 150;
    private final Image[] frames;
    /**
     * When true the animation stops on its last frame; otherwise it loops.
     */
    private final boolean once;
    private int time;

    public SpriteSheet(Image[] frames, boolean once) {
        this.frames = frames;
        this.once = once;
    }

    /**
     * Frame number frame of image id, whose frames stand side by side in equal widths.
     */
    public static Image createImage(int id, int frame, int frames) {
        Image image = GameDisplay.loadImage(id);
        int w = image.getWidth() / frames;
        return Image.createImage(image, w * frame, 0, w, image.getHeight(), Sprite.TRANS_NONE);
    }

    /**
     * One frame for each image id.
     */
    public static Image[] loadFrames(int[] ids) {
        Image[] frames = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            frames[i] = GameDisplay.loadImage(ids[i]);
        }
        return frames;
    }

    public void update(int deltaMs) {
        time += deltaMs;
    }

    public void paint(Graphics g, int x, int y) {
        int frame = time / FRAME_TIME;
        frame = once ? Math.min(frame, frames.length - 1) : frame % frames.length;
        g.drawImage(frames[frame], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
