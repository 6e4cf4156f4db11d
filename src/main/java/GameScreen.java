/*
 * The screen engine: a tick loop about every 50 ms that hands time, keys and screen switches to
 * QuizCanvas and acts on what processEvent returns, the menus of the menu screens built through
 * QuizCanvas's hooks, and the drawing of screen, menu and softkey bar into a buffer that paint
 * shows. Keys are queued by the event thread and handled on the loop thread, so all game state
 * changes on one thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable
{
    private static final int TICK_MS = 50;
    /**
     * Kinds of menu rows: a chosen item, a text line, an Off/On toggle and a softkey.
     */
    private static final int ITEM = 0;
    private static final int TEXT = 1;
    private static final int TOGGLE = 2;
    private static final int SOFTKEY = 3;
    /**
     * Target that leaves the game.
     */
    private static final int EXIT = -4;
    /**
     * The label of softkey command c is string SOFTKEY_TEXT + c.
     */
    private static final int SOFTKEY_TEXT = 100;
    private static final int OFF_TEXT = 11;
    private static final int ON_TEXT = 12;
    private final QuizMidlet midlet;
    final QuizCanvas game;
    /**
     * The screen shown, -1 before the first.
     */
    int screen = -1;
    /**
     * The screen shown before this one; -3 returns to it.
     */
    private int backScreen;
    /**
     * The menu of a menu screen, null on other screens.
     */
    Panel panel;
    /**
     * Next load step of module 2 while screen 8 shows.
     */
    private int loadStep;
    private boolean quizLoaded;
    volatile boolean running = true;
    private Image buffer;
    private final int[] keys = new int[16];
    private int keyCount;

    public GameScreen(QuizMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        GameDisplay.canvas = this;
        game = new QuizCanvas();
    }

    /**
     * The menu of a screen, null for none: {style, title string or -1}, then rows {kind, item or
     * softkey side, string, command, target screen or -1}. The commands of the engine's own items
     * and softkeys (3, 5, 8, 16, 21 to 24, 30, 32 to 35) are ones that onCommand ignores.
     */
    private static int[][] menu(int screen) {
        switch (screen) {
        case 0:
            return new int[][]{{13, 2}, {ITEM, 0, -1, 42, 34}, {ITEM, 1, 4, 30, 36}, {ITEM, 3, 5, 32, 37}, {ITEM, 4, 6, 24, 4},
                    {ITEM, 7, 7, 8, 31}, {ITEM, 8, 8, 33, 11}, {ITEM, 9, 9, 3, 3}, {SOFTKEY, 0, -1, 0, -1}};
        case 3:
            return new int[][]{{5, -1}, {TEXT, 0, 45, -1, -1}, {SOFTKEY, 0, -1, 21, EXIT}, {SOFTKEY, 1, -1, 22, 0}};
        case 4:
            return new int[][]{{13, 6}, {TOGGLE, 0, 10, 27, -1}, {ITEM, 4, 13, 31, -1}, {SOFTKEY, 0, -1, 0, -1}, {SOFTKEY, 1, -1, 5, 0}};
        case 5:
            return new int[][]{{5, -1}, {TEXT, 0, 15, -1, -1}, {SOFTKEY, 0, -1, 16, 24}};
        case 7:
            return new int[][]{{5, -1}, {TEXT, 0, 3, -1, -1}, {SOFTKEY, 0, -1, 1, 0}, {SOFTKEY, 1, -1, 2, 0}};
        case 10:
            return new int[][]{{13, 22}, {ITEM, 0, 20, 35, 36}, {TOGGLE, 1, 10, 7, -1}, {ITEM, 4, 5, 32, 37}, {ITEM, 5, 19, 10, 0},
                    {SOFTKEY, 0, -1, 0, -1}};
        case 11:
            return new int[][]{{5, 8}, {TEXT, 0, 14, -1, -1}, {SOFTKEY, 1, -1, 11, -1}};
        case 24:
            return new int[][]{{13, 21}, {ITEM, 0, 16, 34, 36}, {TOGGLE, 1, 10, 20, -1}, {ITEM, 3, 17, 12, 36}, {ITEM, 4, 18, 23, 30},
                    {ITEM, 5, 19, 10, 0}, {SOFTKEY, 0, -1, 0, -1}};
        default:
            return null;
        }
    }

    /**
     * The screen that -2 leads to: the story after the logo, the sound question after the story,
     * the main menu after the portal.
     */
    private static int nextScreen(int screen) {
        switch (screen) {
        case 28:
            return 29;
        case 29:
            return 7;
        default:
            return 0;
        }
    }

    public void run() {
        QuizCanvas.querySize();
        for (int step = 0; step < QuizCanvas.getModuleLoadSteps(0); step++) {
            game.loadModuleStep(0, step);
        }
        show(28);
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            tick((int) (now - last));
            last = now;
            render();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(1, TICK_MS - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    private void tick(int deltaMs) {
        int[] pressed;
        synchronized (keys) {
            pressed = new int[keyCount];
            System.arraycopy(keys, 0, pressed, 0, keyCount);
            keyCount = 0;
        }
        for (int i = 0; i < pressed.length && running; i++) {
            handleKey(pressed[i]);
        }
        int result = game.processEvent(screen, deltaMs);
        if (result == -2) {
            show(nextScreen(screen));
        } else if (result == -3) {
            show(backScreen);
        } else if (result > 0) {
            show(result);
        } else if (result == -1 && screen == 8) {
            game.loadModuleStep(2, loadStep++);
            if (loadStep == QuizCanvas.getModuleLoadSteps(2)) {
                quizLoaded = true;
                show(36);
            }
        } else if (result == -1 && panel != null) {
            int[] action = panel.pollAction(deltaMs);
            if (action != null) {
                command(action[1]);
            }
        }
    }

    /**
     * A softkey with a command on the active panel arrives as type 3 with that command; any
     * other key as type 0 with its code.
     */
    private void handleKey(int code) {
        Panel active = Panel.active;
        int side = code == -6 ? 0 : code == -7 ? 1 : -1;
        int type = 0;
        if (side >= 0 && active != null && active.softkeys[side] != -1) {
            code = active.softkeys[side];
            type = 3;
        }
        game.keyEvent(screen, code, type);
        if (panel != null) {
            panel.handleKey(code, type);
        }
    }

    /**
     * Runs a menu command, then goes to its target when it has one and is a navigation key; the
     * confirm step loads module 2 on screen 8 first.
     */
    private void command(int cmd) {
        game.onCommand(cmd);
        int[][] rows = menu(screen);
        for (int i = 1; i < rows.length; i++) {
            int[] row = rows[i];
            if (row[3] == cmd && row[4] != -1 && QuizCanvas.isNavigationKey(cmd)) {
                if (row[4] == EXIT) {
                    running = false;
                    game.unloadModule(0, 1);
                    midlet.exit();
                } else if (row[0] != SOFTKEY && QuizCanvas.isConfirmStep(screen, row[1])) {
                    loadStep = 0;
                    show(8);
                } else {
                    show(row[4]);
                }
                return;
            }
        }
    }

    private void show(int next) {
        Panel.active = null;
        if (screen == 29) {
            game.unloadScreen(29);
            game.unloadModule(3, 0);
        }
        if (next == 0 && quizLoaded) {
            game.unloadModule(2, 0);
            quizLoaded = false;
        }
        for (int step = 0; step < QuizCanvas.getScreenLoadSteps(next); step++) {
            game.loadScreenStep(next, step);
        }
        Panel built = buildMenu(next);
        game.setScreen(screen, next, built);
        panel = built;
        backScreen = screen;
        screen = next;
    }

    private Panel buildMenu(int id) {
        int[][] rows = menu(id);
        if (rows == null) {
            return null;
        }
        Panel built = new Panel();
        QuizCanvas.setPanelStyle(built, rows[0][0]);
        QuizCanvas.setPanelLayout(built, Graphics.HCENTER, 8, 4);
        if (rows[0][1] >= 0) {
            QuizCanvas.setPanelTitle(built, text(id, rows[0][1]), null, Graphics.HCENTER);
        }
        for (int i = 1; i < rows.length; i++) {
            int[] row = rows[i];
            if (row[0] == SOFTKEY) {
                QuizCanvas.setPanelSoftkey(built, row[3], row[1]);
            } else if (row[0] == TOGGLE) {
                String[] options = {text(id, OFF_TEXT), text(id, ON_TEXT)};
                game.addPanelChoice(id, built, row[1], text(id, row[2]), null, options, null, row[3]);
            } else if (row[3] < 40 || row[3] > 42 || game.isCommandEnabled(row[3])) {
                game.addPanelItem(id, built, row[1], row[0] == TEXT ? 1 : 0, text(id, row[2]), null, row[3]);
            }
        }
        game.applyToPanel(id, built, 1);
        game.applyToPanel(id, built, 2);
        QuizCanvas.layoutPanel(built);
        built.activate();
        return built;
    }

    private String text(int context, int id) {
        return game.mapLabel(context, id, GameDisplay.getString(id));
    }

    /**
     * Draws the screen, its menu and the softkey bar with the active panel's labels into the
     * buffer.
     */
    void render() {
        if (buffer == null || buffer.getHeight() != getHeight() || buffer.getWidth() != getWidth()) {
            buffer = Image.createImage(getWidth(), getHeight());
        }
        Graphics g = buffer.getGraphics();
        game.paintScreen(screen, g);
        if (panel != null) {
            QuizCanvas.paintPanel(g, panel);
        }
        int h = GameDisplay.getSoftkeyHeight();
        int top = getHeight() - h;
        g.setColor(0x1C5C7C);
        g.fillRect(0, top, getWidth(), h);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        Panel active = Panel.active;
        if (active != null && active.softkeys[0] != -1) {
            g.drawString(GameDisplay.getString(SOFTKEY_TEXT + active.softkeys[0]), 2, top + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (active != null && active.softkeys[1] != -1) {
            g.drawString(GameDisplay.getString(SOFTKEY_TEXT + active.softkeys[1]), getWidth() - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (keys) {
            if (keyCount < keys.length) {
                keys[keyCount++] = keyCode;
            }
        }
    }

    protected void hideNotify() {
        game.suspend();
    }

    protected void showNotify() {
        game.notifyInteraction();
    }
}
