/*
 * Covers the home screen's gallery pick, the edit screen's fit and save, the preview, the My Work
 * list with selection and delete, and the privacy page. A picked photo travels through a result
 * intent, a static bitmap on HomeDisplay and activity intents. The save writes a PNG into a folder
 * named after the app inside the first external media directory. A pick that cannot be decoded
 * must leave home showing a message.
 */
package com.talbetix.bodyretouchperfectfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.talbetix.bodyretouchperfectfigure.Display.EditImageDisplay;
import com.talbetix.bodyretouchperfectfigure.Display.HomeDisplay;
import com.talbetix.bodyretouchperfectfigure.Display.MyPreviewDisplay;
import com.talbetix.bodyretouchperfectfigure.Display.MyWorkDisplay;
import com.talbetix.bodyretouchperfectfigure.Display.PrivacyPolicyDisplay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Home, the edit screen's save, My Work, the preview, the privacy page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeFlowTest {

    @Before
    public void setUp() {
        // Runs before each test, followed by network off so that no ad path runs and external
        // storage is added.
        AppHost.startProvider();
        AppHost.setNetwork(false);
        ShadowEnvironment.addExternalDir("sdcard");
        // The picked picture is static, so it is cleared between tests.
        HomeDisplay.selectedBitmap = null;
    }

    @Test
    public void pickedPhotoIsEditedSavedListedAndDeleted() throws Exception {
        HomeDisplay home = Robolectric.buildActivity(HomeDisplay.class).setup().get();
        home.findViewById(R.id.btn_gallery).performClick();
        // Clicking gallery must set the static pending flag before the result comes back.
        assertTrue(HomeDisplay.pendingImagePick);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals("image/*", pick.getType());

        // Odd sides: the fitted picture must still cover its edges.
        Bitmap photo = Bitmap.createBitmap(201, 101, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = new File(home.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the picked file's URI to the home screen as a successful result, as the picker
        // would.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        EditImageDisplay edit = (EditImageDisplay) AppHost.next();
        AppHost.idle(200);
        Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.final_image)).getDrawable()).getBitmap();
        // 201 by 101 gives 1.99, which is within 0.05 of 2, so the aspect ratio survives the fit.
        assertEquals(2.0, shown.getWidth() / (double) shown.getHeight(), 0.05);
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        edit.findViewById(R.id.save_img).performClick();
        // The save runs in the background and the edit screen finishes when it is done. waitFor
        // polls for up to about 200 rounds.
        AppHost.waitFor(edit::isFinishing);
        Intent previewIntent = shadowOf(edit).getNextStartedActivity();
        String saved = previewIntent.getStringExtra("ImagePath");
        File folder = new File(edit.getExternalMediaDirs()[0], edit.getString(R.string.app_name));
        // The file must sit directly in a folder named after the app, under the first external
        // media directory.
        assertEquals(folder.getAbsolutePath(), new File(saved).getParent());
        assertTrue(saved.endsWith(".png"));
        Bitmap written = BitmapFactory.decodeFile(saved);
        // Every pixel of the written file must be red. An edge left unfilled by rounding the odd
        // sides would show as another colour.
        for (int x = 0; x < written.getWidth(); x++) {
            for (int y = 0; y < written.getHeight(); y++) {
                assertEquals(Color.RED, written.getPixel(x, y));
            }
        }
        MyPreviewDisplay preview = (MyPreviewDisplay) AppHost.start(previewIntent);
        assertNotNull(((ImageView) preview.findViewById(R.id.preview_image)).getDrawable());

        MyWorkDisplay work = Robolectric.buildActivity(MyWorkDisplay.class).setup().get();
        GridView grid = work.findViewById(R.id.image_list);
        // The grid's adapter is set after a background scan, so the test waits for it.
        AppHost.waitFor(() -> grid.getAdapter() != null);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(saved, grid.getAdapter().getItem(0));
        // Builds the first cell through the adapter and clicks its selection marker, which must
        // reveal the delete-all button.
        View cell = grid.getAdapter().getView(0, null, grid);
        cell.findViewById(R.id.selectionimg).performClick();
        assertEquals(View.VISIBLE, work.findViewById(R.id.deleteall).getVisibility());
        work.findViewById(R.id.deleteall).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the deletion's posted work a short slice of looper time before the file is
        // checked.
        AppHost.idle(10);
        assertFalse(new File(saved).exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickThatCannotBeDecodedStaysHomeWithAMessage() {
        HomeDisplay home = Robolectric.buildActivity(HomeDisplay.class).setup().get();
        home.findViewById(R.id.btn_gallery).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        // The file is never written, so decoding it yields nothing.
        File notAPicture = new File(home.getCacheDir(), "missing.png");
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAPicture)));
        // A failed decode must leave the static bitmap null and show the toast, instead of opening
        // the edit screen.
        assertEquals(null, HomeDisplay.selectedBitmap);
        assertEquals("Could not open this picture", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeOpensMyWorkAndThePrivacyPageWhichLoadsItsAsset() throws Exception {
        HomeDisplay home = Robolectric.buildActivity(HomeDisplay.class).setup().get();
        home.findViewById(R.id.btn_mywork).performClick();
        // Only the requested intent is checked here. My Work itself is not started.
        assertEquals(MyWorkDisplay.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btn_privacy).performClick();
        // Starts the privacy screen from the intent that the click queued.
        PrivacyPolicyDisplay privacy = (PrivacyPolicyDisplay) AppHost.next();
        WebView page = privacy.findViewById(R.id.webViewprivacy);
        assertEquals("file:///android_asset/JIT_privacypolicy.html", shadowOf(page).getLastLoadedUrl());
        // Reads the bundled asset itself, with the platform's default charset, to confirm that the
        // page exists and has its title text.
        assertTrue(new String(privacy.getAssets().open("JIT_privacypolicy.html").readAllBytes()).contains("Privacy Policy"));
    }
}
