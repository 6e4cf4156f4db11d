/*
 * The help pages of screen 31: one entry a page (title, icon, description). Left and right move,
 * fire on the last page closes with 1, a softkey closes with 2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionsPanel
{
    private static String[] titles;
    /**
     * A line under each title; null for none.
     */
    private static String[] subtitles;
    private static String[] descriptions;
    private static Image[] icons;
    private static int page;
    static Panel view;
    private static int result;

    private OptionsPanel() {
    }

    public static void setup(String[] entryTitles, String[] entrySubtitles, String[] entryDescriptions, Image[] entryIcons) {
        titles = entryTitles;
        subtitles = entrySubtitles;
        descriptions = entryDescriptions;
        icons = entryIcons;
        result = 0;
        showPage(0);
    }

    private static void showPage(int index) {
        page = index;
        view = new Panel();
        view.setStyle(13);
        view.setLayout(Graphics.HCENTER, 2, 4);
        view.setTitleImage(titles[page], null, Graphics.HCENTER);
        if (subtitles != null) {
            view.addItem(0, 1, subtitles[page], null, -1);
        }
        view.addImageItem(1, 1, descriptions[page], new Image[]{icons[page]}, -1);
        QuizCanvas.layoutPanel(view);
    }

    public static void handleKey(int key, int type) {
        int action = GameDisplay.mapKey(key);
        if (key == -6 || key == -7) {
            result = 2;
        } else if (action == Canvas.KEY_NUM5 && page == titles.length - 1) {
            result = 1;
        } else if (action == Canvas.KEY_NUM6 && page < titles.length - 1) {
            showPage(page + 1);
        } else if (action == Canvas.KEY_NUM4 && page > 0) {
            showPage(page - 1);
        }
    }

    /**
     * Returns the closing result once (1 or 2), 0 while the pages show.
     */
    public static int update(int deltaMs) {
        int closing = result;
        result = 0;
        return closing;
    }

    public static void paint(Graphics g) {
        view.paint(g);
    }
}
