/*
 * The hint dialog of screen 30: a box with one text until fire or a softkey closes it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class HintBox
{
    private static Panel box;
    private static boolean closed;

    private HintBox() {
    }

    public static void show(String text) {
        box = new Panel();
        box.setStyle(5);
        box.setLayout(Graphics.HCENTER, 1, 0);
        box.addItem(0, 1, text, null, -1);
        QuizCanvas.layoutPanel(box);
        closed = false;
    }

    /**
     * Fire or a softkey (which arrives raw, as no panel is active here) closes the box.
     */
    public static void handleKey(int key, int type) {
        if (GameDisplay.mapKey(key) == Canvas.KEY_NUM5 || key == -6 || key == -7) {
            closed = true;
        }
    }

    /**
     * Returns 1 once after the box has closed, 0 otherwise.
     */
    public static int update(int deltaMs) {
        if (closed) {
            closed = false;
            return 1;
        }
        return 0;
    }

    public static void paint(Graphics g) {
        box.paint(g);
    }
}
