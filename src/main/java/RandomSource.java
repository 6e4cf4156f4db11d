/*
 * Random numbers, and images kept in a small cache by resource id.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class RandomSource
{
    private static final Random random = new Random();
    private static final Hashtable assets = new Hashtable();

    private RandomSource() {
    }

    /**
     * A number from 0 to n - 1.
     */
    public static int nextInt(int n) {
        return random.nextInt(n);
    }

    /**
     * The image of resource id, loaded once; null when there is none.
     */
    public static Image loadAsset(int id) {
        Integer key = new Integer(id);
        Image image = (Image) assets.get(key);
        if (image == null) {
            image = GameDisplay.loadImage(id);
            if (image != null) {
                assets.put(key, image);
            }
        }
        return image;
    }

    /**
     * Loads the image of resource id into the cache ahead of use; an absent one adds nothing.
     */
    public static void preload(int id) {
        loadAsset(id);
    }
}
