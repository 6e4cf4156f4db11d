/*
 * Static facade over the engine canvas and the handset: screen size, texts, resources, the
 * record store, sound and key mapping. Every resource is the class path file res/<id>; the
 * strings are resource 1, one "id=text" line each.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameDisplay
{
    /**
     * Resource that holds the strings.
     */
    private static final int STRINGS_ID = 1;
    /**
     * The engine canvas; set once by its constructor.
     */
    static GameScreen canvas;
    private static Hashtable strings;
    private static Player player;
    /**
     * Volumes 0 to 3; the music volume applies to the player, the effects volume to tones.
     */
    private static int musicVolume;
    private static int effectsVolume;
    private static MenuView menuView;

    private GameDisplay() {
    }

    public static int getWidth() {
        return canvas.getWidth();
    }

    public static int getHeight() {
        return canvas.getHeight();
    }

    /**
     * Reads the strings resource on first use; an id with no line gives "". A backslash and n in
     * a text stand for a line break.
     */
    public static String getString(int id) {
        if (strings == null) {
            strings = new Hashtable();
            String all;
            try {
                all = new String(getResource(STRINGS_ID), "UTF-8");
            } catch (IOException e) {
                all = "";
            }
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                int eq = line.indexOf('=');
                if (eq > 0) {
                    strings.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), replace(line.substring(eq + 1), "\\n", "\n"));
                }
                start = end + 1;
            }
        }
        String text = (String) strings.get(new Integer(id));
        return text == null ? "" : text;
    }

    /**
     * Puts values[i] in each place {i}.
     */
    public static String formatText(String text, String[] values) {
        for (int i = 0; i < values.length; i++) {
            text = replace(text, "{" + i + "}", values[i]);
        }
        return text;
    }

    private static String replace(String text, String from, String to) {
        int at;
        while ((at = text.indexOf(from)) >= 0) {
            text = text.substring(0, at) + to + text.substring(at + from.length());
        }
        return text;
    }

    /**
     * The bytes of resource id, or null when it does not exist.
     */
    public static byte[] getResource(int id) {
        InputStream in = GameDisplay.class.getResourceAsStream("/res/" + id);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                data.write(chunk, 0, n);
            }
            in.close();
            return data.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] loadData(int id) {
        return getResource(id);
    }

    /**
     * The image of resource id, or null when it is absent or not an image.
     */
    public static Image loadImage(int id) {
        byte[] data = getResource(id);
        try {
            return data == null ? null : Image.createImage(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Replaces the single record of the store name with data from offset on.
     */
    public static void saveRecord(String name, byte[] data, int offset) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, offset, data.length - offset);
            } else {
                store.setRecord(1, data, offset, data.length - offset);
            }
            store.closeRecordStore();
        } catch (RecordStoreException ignore) {}
    }

    /**
     * The single record of the store name, or null when there is none.
     */
    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Id -1 plays a short tone at the effects volume; any other id starts that MIDI resource as
     * the music, looping when loop is 1, in place of the music before.
     */
    public static void playSound(int id, int loop) {
        try {
            if (id == -1) {
                Manager.playTone(72, 150, effectsVolume * 33);
                return;
            }
            freeSound();
            player = Manager.createPlayer(new ByteArrayInputStream(getResource(id)), "audio/midi");
            player.realize();
            player.setLoopCount(loop == 1 ? -1 : 1);
            setMusicVolume(musicVolume);
            player.start();
        } catch (IOException ignore) {
        } catch (MediaException ignore) {}
    }

    public static void stopSound() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException ignore) {}
        }
    }

    public static void freeSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static void setMusicVolume(int volume) {
        musicVolume = volume;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 33);
            }
        }
    }

    public static void setEffectsVolume(int volume) {
        effectsVolume = volume;
    }

    /**
     * FIRE or 5 gives KEY_NUM5, UP or 2 KEY_NUM2, DOWN or 8 KEY_NUM8, LEFT or 4 KEY_NUM4, RIGHT or
     * 6 KEY_NUM6; any other code is returned as it is.
     */
    public static int mapKey(int code) {
        int action = 0;
        try {
            action = canvas.getGameAction(code);
        } catch (IllegalArgumentException ignore) {}
        if (action == Canvas.FIRE || code == Canvas.KEY_NUM5) {
            return Canvas.KEY_NUM5;
        } else if (action == Canvas.UP || code == Canvas.KEY_NUM2) {
            return Canvas.KEY_NUM2;
        } else if (action == Canvas.DOWN || code == Canvas.KEY_NUM8) {
            return Canvas.KEY_NUM8;
        } else if (action == Canvas.LEFT || code == Canvas.KEY_NUM4) {
            return Canvas.KEY_NUM4;
        } else if (action == Canvas.RIGHT || code == Canvas.KEY_NUM6) {
            return Canvas.KEY_NUM6;
        }
        return code;
    }

    /**
     * 0 when cmd is on the left softkey of the active panel, 1 on the right, -1 on neither.
     */
    public static int getKeyZone(int cmd) {
        Panel panel = Panel.active;
        if (panel != null) {
            for (int side = 0; side < 2; side++) {
                if (panel.softkeys[side] == cmd) {
                    return side;
                }
            }
        }
        return -1;
    }

    public static int getSoftkeyHeight() {
        return Font.getDefaultFont().getHeight() + 4;
    }

    /**
     * The portal menu, created on first use.
     */
    public static MenuView getMenuView() {
        if (menuView == null) {
            menuView = new MenuView();
        }
        return menuView;
    }

    /**
     * Draws the current state at once, so that a long step that follows shows it.
     */
    public static void refreshDisplay() {
        canvas.render();
        canvas.repaint();
        canvas.serviceRepaints();
    }
}
