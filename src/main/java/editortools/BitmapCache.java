package editortools;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * One process-wide store of named bitmaps, shared by the stretch editors and their screens.
 */
public final class BitmapCache {
    private static final BitmapCache INSTANCE = new BitmapCache();
    /**
     * Bitmaps stay referenced until they are replaced or cleared. A null from get means the key
     * was never put, or the map was cleared since.
     */
    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    public static BitmapCache getInstance() {
        return INSTANCE;
    }

    /**
     * A put replaces any earlier bitmap under the same key. Every method locks on the one shared
     * instance.
     */
    public synchronized void put(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }

    public synchronized Bitmap get(String key) {
        return bitmaps.get(key);
    }

    public synchronized void clear() {
        bitmaps.clear();
    }

    private BitmapCache() {
    }
}
