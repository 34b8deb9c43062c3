/*
 * Drives the screen for the four body-part tools under Robolectric with native graphics, so pixel
 * reads are real. Each test sets the static tool flags, opens the screen and sends synthetic
 * touches to its slider, image or "before" button. It then compares the shown bitmap with a known
 * checkerboard. Undo and redo, the numbered history files in the files directory, and the per-tool
 * "don't show again" dialog are also covered. Static fields on the display classes carry state
 * between screens and are reset or set before each use.
 */
package com.talbetix.bodyretouchperfectfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetix.bodyretouchperfectfigure.Display.BodyPartEditDisplay;
import com.talbetix.bodyretouchperfectfigure.Display.EditImageDisplay;
import com.talbetix.bodyretouchperfectfigure.Display.HomeDisplay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The four body-part tools through their screen, and the screen's own history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BodyPartToolsTest {
    /**
     * The checkerboard that each test starts from. Every pixel comparison is made against it.
     */
    private Bitmap picture;
    /**
     * Keeps the controller of the latest screen, so a test can drive that screen's lifecycle to
     * destroy.
     */
    private ActivityController<BodyPartEditDisplay> lastOpened;

    @Before
    public void setUp() throws Exception {
        AppHost.startProvider();
        AppHost.setNetwork(false);
        // A static field from an earlier test would otherwise leak into this one.
        HomeDisplay.selectedBitmap = null;
        // A checkerboard of 10-pixel squares: any move of pixels shows.
        picture = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 200; x++) {
                // Each 10-pixel square alternates colour. For example, (5,5) gives 0, which is
                // black, and (15,5) gives 1, which is white. The corner pixels (2,2) and (5,5)
                // that later asserts read are therefore black.
                picture.setPixel(x, y, (x / 10 + y / 10) % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        // Writes the same pixels at full PNG quality into the private files directory. The later
        // exact comparisons need the file and the field to match.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("testimage.png", 0)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void waistSliderReshapesTheFrameAndDoneReturnsTheResult() throws Exception {
        BodyPartEditDisplay screen = open("Waist Size");
        // Drags the thumb from the middle of the bar to 90% of its width, a large enough change to
        // alter the picture.
        slide(screen.findViewById(R.id.SWTI_seekbar), 0.5f, 0.9f);
        assertDoneBringsBackAChangedPicture(screen);
    }

    @Test
    public void hipsSliderReshapesTheFrameAndDoneReturnsTheResult() throws Exception {
        BodyPartEditDisplay screen = open("Hips Size");
        slide(screen.findViewById(R.id.SWTI_seekbar), 0.5f, 0.9f);
        assertDoneBringsBackAChangedPicture(screen);
    }

    @Test
    public void bodyEnhanceSliderReshapesTheCircleAndDoneReturnsTheResult() throws Exception {
        BodyPartEditDisplay screen = open("Body Enhance");
        // Body Enhance slides a little further, to 95%.
        slide(screen.findViewById(R.id.SWTI_seekbar), 0.5f, 0.95f);
        assertDoneBringsBackAChangedPicture(screen);
    }

    @Test
    public void refineDragMovesPixelsWithUndoAndRedo() throws Exception {
        BodyPartEditDisplay screen = open("Refine Body");
        ImageView image = screen.findViewById(R.id.mScaleImage);
        // With no step taken yet, undo must refuse and show a toast.
        screen.findViewById(R.id.mUndoButton).performClick();
        assertEquals("No more undo", ShadowToast.getTextOfLatestToast());

        drag(image, 0.5f, 0.5f, 0.9f, 0.5f);
        // Copied because the bitmap that is shown can be replaced or reused by later undo and redo
        // steps.
        Bitmap edited = shown(image).copy(Bitmap.Config.ARGB_8888, false);
        // A horizontal drag across the middle of the checkerboard must move more than 10 pixels.
        assertTrue(differing(picture, edited) > 10);
        assertBeforeShowsTheOriginalWhileHeld(screen);
        screen.findViewById(R.id.mUndoButton).performClick();
        // Undo must restore the original exactly, with zero differing pixels, and redo must bring
        // back the edited frame exactly.
        assertEquals(0, differing(picture, shown(image)));
        screen.findViewById(R.id.mRedoButton).performClick();
        assertEquals(0, differing(edited, shown(image)));

        // A new stroke after an undo drops the step that was undone.
        screen.findViewById(R.id.mUndoButton).performClick();
        // A vertical stroke from 30% to 50% of the height, after an undo, starts a new branch of
        // history.
        drag(image, 0.5f, 0.3f, 0.5f, 0.5f);
        Bitmap second = shown(image).copy(Bitmap.Config.ARGB_8888, false);
        screen.findViewById(R.id.mRedoButton).performClick();
        // The step that was undone is gone, so redo must refuse and leave the second stroke
        // showing.
        assertEquals("No more redo", ShadowToast.getTextOfLatestToast());
        assertEquals(0, differing(second, shown(image)));
    }

    @Test
    public void theScreenStepsThroughSavedResultsAndShowsTheOriginalWhileBeforeIsHeld() throws Exception {
        BodyPartEditDisplay screen = open("Waist Size");
        ImageView image = screen.findViewById(R.id.mScaleImage);
        View before = screen.findViewById(R.id.mBefore);
        Bitmap red = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Saving a solid red result must write it as main_1.png in the files directory and show
        // it.
        screen.applyResult(red);
        File step = new File(screen.getFilesDir(), "main_1.png");
        assertEquals(Color.RED, android.graphics.BitmapFactory.decodeFile(step.getPath()).getPixel(100, 150));
        assertEquals(Color.RED, shown(image).getPixel(100, 150));

        // Pixel (5,5) is black in the checkerboard and red in the result, so a single read tells
        // which one is shown.
        touch(before, MotionEvent.ACTION_DOWN);
        assertEquals(Color.BLACK, shown(image).getPixel(5, 5));
        touch(before, MotionEvent.ACTION_UP);
        assertEquals(Color.RED, shown(image).getPixel(5, 5));

        screen.findViewById(R.id.mUndoButton).performClick();
        assertEquals(0, differing(picture, shown(image)));
        // A second undo at the start of history must stay at index 0.
        screen.findViewById(R.id.mUndoButton).performClick();
        assertEquals(0, screen.currentIndex);
        screen.findViewById(R.id.mRedoButton).performClick();
        // Redo reloads the step in the background. waitFor gives it at most 200 rounds of 20 ms
        // sleep plus 20 ms of looper time.
        AppHost.waitFor(() -> screen.currentIndex == 1 && shown(image).getPixel(5, 5) == Color.RED);
        assertEquals(Color.RED, shown(image).getPixel(5, 5));
        assertEquals(1, screen.savedIndex);

        // Leaving the screen removes its history.
        lastOpened.pause().stop().destroy();
        // Destroying the screen must delete main_1.png.
        assertFalse(step.exists());
    }

    @Test
    public void dontShowAgainIsRememberedPerTool() throws Exception {
        open("Waist Size");
        Dialog instructions = ShadowDialog.getLatestDialog();
        assertTrue(instructions.isShowing());
        ((CheckBox) instructions.findViewById(R.id.checkBox)).setChecked(true);
        // Checking the box before pressing OK is what records the choice.
        instructions.findViewById(R.id.okbtndia).performClick();

        open("Waist Size");
        // The latest dialog, whichever it is, must not be showing. A showing instructions dialog
        // for the same tool would fail this.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        open("Hips Size");
        // The choice belongs to Waist Size only, so Hips Size still shows its dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Sets exactly one of the four static tool flags for a known name. An unknown name clears all
     * four flags, and the header assert then fails.
     */
    private BodyPartEditDisplay open(String tool) {
        EditImageDisplay.waistFlag = tool.equals("Waist Size");
        EditImageDisplay.hipsFlag = tool.equals("Hips Size");
        EditImageDisplay.enhanceFlag = tool.equals("Body Enhance");
        EditImageDisplay.refineFlag = tool.equals("Refine Body");
        // setup() runs create, start and resume, so the views are laid out with sizes before
        // touches are sent.
        lastOpened = Robolectric.buildActivity(BodyPartEditDisplay.class).setup();
        BodyPartEditDisplay screen = lastOpened.get();
        // Gives work posted during start-up 300 ms of looper time before the header is read.
        AppHost.idle(300);
        assertEquals(tool, ((TextView) screen.findViewById(R.id.textheader)).getText().toString());
        return screen;
    }

    /**
     * Checks the full edit round: before works, Done opens the edit screen, and the static
     * croppedBitmap holds a result the size of workingBitmap.
     */
    private void assertDoneBringsBackAChangedPicture(BodyPartEditDisplay screen) throws Exception {
        assertBeforeShowsTheOriginalWhileHeld(screen);
        screen.findViewById(R.id.mDoneButton).performClick();
        assertTrue(AppHost.next() instanceof EditImageDisplay);
        Bitmap result = BodyPartEditDisplay.croppedBitmap;
        assertEquals(BodyPartEditDisplay.workingBitmap.getWidth(), result.getWidth());
        assertEquals(BodyPartEditDisplay.workingBitmap.getHeight(), result.getHeight());
        // More than 100 pixels must change, while the corner pixel (2,2) must keep its original
        // colour.
        assertTrue(differing(picture, result) > 100);
        assertEquals(picture.getPixel(2, 2), result.getPixel(2, 2));
    }

    /** While the tool is open, holding before shows the unedited picture and letting go the edit. */
    private void assertBeforeShowsTheOriginalWhileHeld(BodyPartEditDisplay screen) {
        ImageView image = screen.findViewById(R.id.mScaleImage);
        touch(screen.findViewById(R.id.mBefore), MotionEvent.ACTION_DOWN);
        // While before is held, the shown pixels must equal the original exactly.
        assertEquals(0, differing(picture, shown(image)));
        touch(screen.findViewById(R.id.mBefore), MotionEvent.ACTION_UP);
        // After release, the edit shows again, differing in more than 10 pixels.
        assertTrue(differing(picture, shown(image)) > 10);
    }

    private static Bitmap shown(ImageView image) {
        // Throws if the image holds no drawable or a drawable that is not a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * Counts unequal ARGB pixels over the overlap of both bitmaps only. A 200x300 bitmap against a
     * 100x300 one, for example, compares 100x300 pixels and ignores the rest.
     */
    private static int differing(Bitmap a, Bitmap b) {
        int count = 0;
        for (int y = 0; y < Math.min(a.getHeight(), b.getHeight()); y++) {
            for (int x = 0; x < Math.min(a.getWidth(), b.getWidth()); x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Drags a slider from one fraction of its width to another. */
    private static void slide(View bar, float from, float to) {
        // The touch stays at half the bar's height throughout.
        drag(bar, from, 0.5f, to, 0.5f);
    }

    /**
     * Sends one down event, four moves at each quarter of the way and one up event, spaced 10 ms
     * apart in event time. For example, from 0.5 to 0.9 on a 200-pixel width, the moves land at
     * 120, 140, 160 and 180.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        float w = view.getWidth();
        float h = view.getHeight();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, w * fromX, h * fromY, 0));
        for (int i = 1; i <= 4; i++) {
            float x = w * (fromX + (toX - fromX) * i / 4);
            float y = h * (fromY + (toY - fromY) * i / 4);
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, w * toX, h * toY, 0));
        // Lets work posted by the touch handlers run before the caller reads the image.
        AppHost.idle(20);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at (5,5) in the view's own coordinates, with the down time equal to the
        // event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }
}
