/*
 * Stand-in for the handset maker's portal (lobby) service, an outside service that is not
 * rebuilt here: it shows a box with its label until fire or a softkey closes it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuView
{
    /**
     * 0 while idle or open, 4 once closed.
     */
    private int state;
    /**
     * The text of resource 10, or null when it is empty.
     */
    private final String label;

    public MenuView() {
        byte[] data = GameDisplay.getResource(10);
        String text = data == null ? "" : new String(data).trim();
        label = text.length() == 0 ? null : text;
    }

    public String getLabel() {
        return label;
    }

    public boolean open(int mode) {
        state = 0;
        return true;
    }

    public int update(int deltaMs) {
        return state;
    }

    public int getState() {
        return state;
    }

    public void paint(Graphics g) {
        int w = GameDisplay.getWidth();
        int h = GameDisplay.getHeight() - GameDisplay.getSoftkeyHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(8, h / 3, w - 16, h / 3);
        g.setColor(0x000000);
        g.drawRect(8, h / 3, w - 17, h / 3);
        g.drawString(label, w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
    }

    public void handleKey(int key, int type) {
        if (GameDisplay.mapKey(key) == Canvas.KEY_NUM5 || key == -6 || key == -7) {
            state = 4;
        }
    }
}
