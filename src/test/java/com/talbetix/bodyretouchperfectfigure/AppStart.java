package com.talbetix.bodyretouchperfectfigure;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: runs the app from its launcher activity under Robolectric, prints the texts
 * of each screen it reaches and writes a picture of the home screen to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.startProvider();
        Activity screen = AppHost.launch();
        // Ends when no further activity is started, or on reaching home.
        while (screen != null) {
            View root = screen.getWindow().getDecorView();
            System.out.println(screen.getClass().getSimpleName() + ": " + AppHost.texts(root));
            if (screen.getClass().getSimpleName().equals("HomeDisplay")) {
                // The root must be laid out, since a zero width or height makes createBitmap
                // throw.
                Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(picture));
                // Relative to the working directory; the target folder must already exist.
                File file = new File("target/home.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Home screen picture: " + file.getAbsolutePath());
                return;
            }
            // Longer than the splash's three-second wait, so the next screen has been asked for by
            // then.
            AppHost.idle(3500);
            screen = AppHost.next();
        }
    }
}
