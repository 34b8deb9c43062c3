/*
 * The home screen's buttons each start one flow. The gallery button opens the system picker, and
 * onActivityResult decodes the returned image and hands it to EditImageDisplay through the static
 * selectedBitmap, which must be set before that screen starts. Back first asks RateDialogFactory's
 * dialog, and only when it is not shown does the screen raise exitRequested and finish. The two
 * static flags are read outside this class to skip the app-open ad on the next return to the
 * foreground.
 */
package com.talbetix.bodyretouchperfectfigure.Display;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.talbetix.bodyretouchperfectfigure.R;

import java.io.IOException;
import java.io.InputStream;

import app.rating.RateDialogFactory;

/**
 * The home screen: pick a photo to edit, open My Work, rate the app, read the privacy policy.
 */
public class HomeDisplay extends AppCompatActivity {
    /**
     * Request code matched in onActivityResult, so results of other launches are ignored.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * The picked photo, read by EditImageDisplay before the tools' results.
     */
    public static Bitmap selectedBitmap;
    /**
     * Set when the user leaves the app or goes to the gallery, so AppOpenManager skips the ad on
     * the next return to the foreground.
     */
    public static boolean exitRequested = false;
    /**
     * Raised by pickImage just before the picker opens; the app-open flow clears it on the next
     * return to the foreground, which AdFlowTest checks.
     */
    public static boolean pendingImagePick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_home);
        findViewById(R.id.btn_gallery).setOnClickListener(v -> pickImage());
        findViewById(R.id.btn_mywork).setOnClickListener(v -> startActivity(new Intent(this, MyWorkDisplay.class)));
        findViewById(R.id.btn_privacy).setOnClickListener(v -> startActivity(new Intent(this, PrivacyPolicyDisplay.class)));
        findViewById(R.id.btn_rate).setOnClickListener(v -> new RateDialogFactory().createRateDialog(this).showIfNeeded(this, false));
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // A false result means no dialog was shown, so the app exits at once; otherwise
                // the activity stays open.
                if (!new RateDialogFactory().createRateDialog(HomeDisplay.this).showIfNeeded(HomeDisplay.this, true)) {
                    exitRequested = true;
                    finish();
                }
            }
        });
    }

    private void pickImage() {
        pendingImagePick = true;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Bitmap picked = decode(data.getData());
        // A failed open or undecodable data leaves selectedBitmap as it was and keeps the user on
        // this screen.
        if (picked == null) {
            Toast.makeText(this, "Could not open this picture", Toast.LENGTH_SHORT).show();
            return;
        }
        selectedBitmap = picked;
        startActivity(new Intent(this, EditImageDisplay.class));
    }

    private Bitmap decode(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
