import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless host, in memory RMS, and plays it by keys. */
final class Host {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static QuizMidlet midlet;
    static GameScreen engine;

    /** Starts the game anew (the first time with the host), keeping the record stores. */
    static void start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "QuizMidlet"});
        } else {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == midlet || engine() == null); i++) {
            Thread.sleep(50);
        }
        midlet = (QuizMidlet) MIDletBridge.getCurrentMIDlet();
        engine = engine();
        await(28);
    }

    private static GameScreen engine() throws Exception {
        Field f = QuizMidlet.class.getDeclaredField("screen");
        f.setAccessible(true);
        return (GameScreen) f.get(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game and skips logo and story; answers the sound question with the given softkey. */
    static void toMainMenu(int soundKey) throws Exception {
        start();
        press(FIRE);
        await(29);
        press(FIRE);
        await(7);
        press(soundKey);
        await(0);
    }

    static void press(int... codes) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int code : codes) {
            da.keyPressed(code);
            da.keyReleased(code);
            Thread.sleep(120);
        }
    }

    /** Waits up to five seconds for the screen, then for the tick that shows it to end. */
    static void await(int screen) throws Exception {
        for (int i = 0; i < 100 && engine.screen != screen; i++) {
            Thread.sleep(50);
        }
        assertEquals(screen, engine.screen);
        Thread.sleep(100);
    }

    /** Chooses the menu item with this text. */
    static void choose(String text) throws Exception {
        Panel menu = engine.panel;
        int at = -1;
        for (int i = 0; i < menu.count; i++) {
            at = menu.texts[i].equals(text) ? i : at;
        }
        while (menu.selected != at) {
            press(menu.selected < at ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Waits up to five seconds for the active panel to hold this many items and the tick to end; gives its first text. */
    static String active(int count) throws Exception {
        for (int i = 0; i < 100 && (Panel.active == null || Panel.active.count != count); i++) {
            Thread.sleep(50);
        }
        assertEquals(count, Panel.active.count);
        Thread.sleep(100);
        return Panel.active.texts[0];
    }

    /** The text of the quiz title, drawn above the choices. */
    static String title() throws Exception {
        return ((Panel) seen("titlePanel")).texts[0];
    }

    /** From the main menu, plays a round to a right guess and goes on to the round-over menu. */
    static void playToRoundOver() throws Exception {
        choose("Play");
        playRightGuess();
        press(RIGHT_SOFT);
        await(10);
    }

    /** Plays a round from the opening: Animal, then Yes to the question and the guess. */
    static void playRightGuess() throws Exception {
        active(1);
        press(LEFT_SOFT);
        active(5);
        press(FIRE);
        active(6);
        press(FIRE);
        active(3);
        press(FIRE);
        active(1);
    }

    /** The private field of the game that the player sees drawn, such as the quiz title panel. */
    static Object seen(String name) throws Exception {
        Field f = QuizCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(engine.game);
    }

    /** The record the game keeps its stats in, or null. */
    static int[] record() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null || !java.util.Arrays.asList(stores).contains("answerdata")) {
            return null;
        }
        RecordStore store = RecordStore.openRecordStore("answerdata", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        int[] stats = new int[8];
        for (int i = 0; i < 8; i++) {
            stats[i] = in.readInt();
        }
        store.closeRecordStore();
        return stats;
    }
}
