/*
 * Runs the Tall/Short and Fat/Slim screens end to end on a picture of three 100-pixel colour
 * bands, 90 px across. writeTestImage stores the picture as the edit screen's hand-over file, and
 * stretchAndSave moves the slider and saves. The saved bitmap is then measured band by band along
 * the stretched axis. Native graphics mode makes drawing and pixel reads real, so the counts
 * reflect the actual stretch. Each test then expects EditImageDisplay to be the next activity.
 */
package com.talbetix.bodyretouchperfectfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talbetix.bodyretouchperfectfigure.Display.EditImageDisplay;
import com.talbetix.bodyretouchperfectfigure.Display.FatSlimDisplay;
import com.talbetix.bodyretouchperfectfigure.Display.HomeDisplay;
import com.talbetix.bodyretouchperfectfigure.Display.TallShortDisplay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import editortools.BitmapCache;

/** The Tall/Short and Fat/Slim editors, from the edit screen's picture to its result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StretchEditorsTest {
    /**
     * Bands are counted by exact colour match, so any pixel blended at a band edge counts for no
     * band.
     */
    private static final int[] BANDS = {Color.RED, Color.GREEN, Color.BLUE};

    @Before
    public void setUp() {
        AppHost.startProvider();
        AppHost.setNetwork(true);
    }

    @Test
    public void tallShortStretchesTheMiddleBandAndReturnsTheResult() throws Exception {
        writeTestImage(true);
        Activity screen = Robolectric.buildActivity(TallShortDisplay.class).setup().get();
        int[] sizes = stretchAndSave(screen, R.id.txtpercentagetallshort);
        // Stretching rows must leave the 90-wide result taller than it is wide.
        assertTrue(TallShortDisplay.processedBitmap.getHeight() > TallShortDisplay.processedBitmap.getWidth());
        assertBands(sizes);
        assertTrue(AppHost.next() instanceof EditImageDisplay);
    }

    @Test
    public void fatSlimWidensTheMiddleStripAndReturnsTheResult() throws Exception {
        writeTestImage(false);
        Activity screen = Robolectric.buildActivity(FatSlimDisplay.class).setup().get();
        int[] sizes = stretchAndSave(screen, R.id.txtpercentagefatslim);
        assertTrue(FatSlimDisplay.processedBitmap.getWidth() > FatSlimDisplay.processedBitmap.getHeight());
        assertBands(sizes);
        assertTrue(AppHost.next() instanceof EditImageDisplay);
    }

    /** Moves the slider to 40 and saves; gives the sizes of the three colour bands in the result. */
    private static int[] stretchAndSave(Activity screen, int percentageId) throws Exception {
        AppHost.idle(200);
        assertTrue(screen.findViewById(R.id.adlayout).isShown());
        ((SeekBar) screen.findViewById(R.id.scale_verticle_range_bar)).setProgress(40);
        // Slider position 40 must read 15%, which is the same factor assertBands checks as a 1.15
        // ratio.
        assertEquals("15%", ((TextView) screen.findViewById(percentageId)).getText().toString());
        assertTrue(screen.findViewById(R.id.imageView_Save).isShown());
        screen.findViewById(R.id.imageView_Save).performClick();
        // The result is read from the screen class's static processedBitmap, and only after saving
        // has finished the screen.
        AppHost.waitFor(screen::isFinishing);
        Bitmap result = screen instanceof TallShortDisplay ? TallShortDisplay.processedBitmap : FatSlimDisplay.processedBitmap;
        boolean rows = screen instanceof TallShortDisplay;
        // The side that is not stretched comes back whole.
        Bitmap worked = BitmapCache.getInstance().get("original");
        assertEquals(rows ? worked.getWidth() : worked.getHeight(), rows ? result.getWidth() : result.getHeight());
        int[] sizes = new int[3];
        // Walks the centre column for Tall/Short, or the centre row for Fat/Slim, along the
        // stretched axis and tallies each band colour.
        int length = rows ? result.getHeight() : result.getWidth();
        for (int i = 0; i < length; i++) {
            int pixel = rows ? result.getPixel(result.getWidth() / 2, i) : result.getPixel(i, result.getHeight() / 2);
            for (int band = 0; band < 3; band++) {
                if (pixel == BANDS[band]) {
                    sizes[band]++;
                }
            }
        }
        return sizes;
    }

    /** The inner band is 1.15 times the outer ones, which keep their size. */
    private static void assertBands(int[] sizes) {
        // The outer bands may differ by up to 2 pixels. The ratio of the middle band to the first
        // must lie within 0.05 of 1.15: 115 over 100 gives exactly 1.15, and 110 over 100 sits at
        // the lower edge.
        assertEquals(sizes[0], sizes[2], 2);
        assertEquals(1.15, sizes[1] / (double) sizes[0], 0.05);
    }

    /** Three bands of 100 pixels, stacked (tall) or side by side; the edit screen's hand-over file. */
    private static void writeTestImage(boolean stacked) throws Exception {
        // Clears HomeDisplay's static selectedBitmap so that no picture from an earlier test stays
        // in it.
        HomeDisplay.selectedBitmap = null;
        Bitmap image = Bitmap.createBitmap(stacked ? 90 : 300, stacked ? 300 : 90, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();
        for (int band = 0; band < 3; band++) {
            paint.setColor(BANDS[band]);
            if (stacked) {
                canvas.drawRect(0, band * 100, 90, band * 100 + 100, paint);
            } else {
                canvas.drawRect(band * 100, 0, band * 100 + 100, 90, paint);
            }
        }
        // PNG is lossless, so the exact band colours survive the save for the colour matches
        // later. Mode 0 is Context.MODE_PRIVATE.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("testimage.png", 0)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
