/*
 * The MIDlet that the host starts: it creates the engine canvas once, shows it full screen and
 * runs its loop on a thread of its own.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class QuizMidlet extends MIDlet
{
    private GameScreen screen;

    /**
     * Called again when the host resumes the MIDlet; the canvas is then only shown again.
     */
    protected void startApp() {
        boolean first = screen == null;
        if (first) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
        if (first) {
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
        screen.game.suspend();
    }

    protected void destroyApp(boolean unconditional) {
        screen.running = false;
        QuizCanvas.shutdownSound();
    }

    /**
     * Leaves the game from its exit question.
     */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
