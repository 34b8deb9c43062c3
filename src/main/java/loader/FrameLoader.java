package loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Reads a numbered history picture from the app's files off the main thread.
 */
public final class FrameLoader {

    public interface FrameLoadCallback {
        /**
         * Called on the main thread with the picture, or null when it could not be read.
         */
        void onFrameLoaded(Bitmap bitmap, int fromIndex, int toIndex);
    }

    /**
     * The picture is decoded mutable, since the screens draw their next edit straight onto it.
     */
    public static void load(int fromIndex, int toIndex, String fileName, FrameLoadCallback callback, Context context) {
        // The name is resolved inside the app's private files directory.
        File file = new File(context.getFilesDir(), fileName);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread, so several loads may finish in any order. Both indexes
        // come back so each result can be matched to its request.
        new Thread(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            // decodeFile returns null when the file is missing or unreadable, and the callback
            // then gets null.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // Posting to the main looper runs the callback on the main thread.
            mainHandler.post(() -> callback.onFrameLoaded(bitmap, fromIndex, toIndex));
        }).start();
    }

    private FrameLoader() {
    }
}
