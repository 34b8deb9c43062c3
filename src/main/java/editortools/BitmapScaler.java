package editortools;

import android.graphics.Bitmap;

/**
 * Scales pictures into a box.
 */
public final class BitmapScaler {

    public enum ScaleMode {
        /** The whole picture fits inside the box and keeps its aspect ratio. */
        FIT
    }

    /**
     * E.g. 400x200 into 300x300 gives 300x150.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height, ScaleMode mode) {
        // The smaller ratio wins so that both sides fit. A box larger than the picture scales it
        // up.
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        // Rounding can leave a side one pixel off the exact ratio. The true argument asks for
        // filtering.
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    private BitmapScaler() {
    }
}
