/*
 * Lets the user change the photo's stretch with a seek bar and hands the result back to
 * EditImageDisplay. onCreate decodes testimage.png from internal storage, and the first global
 * layout pass gives that bitmap to the FatSlimViewperfectfigure editor; later passes take the
 * bitmap cached under "original" instead. Moving the seek bar sets the editor's stretch factor and
 * marks the next layout pass to be skipped. Save snapshots the editor view without its overlay,
 * crops away zero-valued borders in ApplyEffectTask, stores the result in the static
 * processedBitmap, clears the other static sources and reopens EditImageDisplay. A banner ad is
 * shown when AdGate allows it, and an instruction dialog appears unless the user has opted out.
 */
package com.talbetix.bodyretouchperfectfigure.Display;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talbetix.bodyretouchperfectfigure.BodyRetouchEditor.FatSlimViewperfectfigure;
import com.talbetix.bodyretouchperfectfigure.R;

import java.io.File;

import pl.droidsonroids.gif.GifImageView;

import v1.AdGate;
import editortools.BitmapCache;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * The activity is both the layout listener for the editor view and the seek bar listener.
 */
public class FatSlimDisplay extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener, SeekBar.OnSeekBarChangeListener {    private SeekBar scaleRangeBar;
    GifImageView instructionGif;
    private Bitmap originalBitmap;
    private FatSlimViewperfectfigure editorView;
    private FrameLayout adContainer;
    private AdView adView;
    TextView percentageText;

    /**
     * Set when save is pressed and never reset in this class; it is public static so code outside
     * this activity can read it.
     */
    public static boolean saveRequested = false;
    /**
     * Set by onProgressChanged so that the next onGlobalLayout call returns without touching the
     * editor's bitmap.
     */
    boolean skipLayoutChange = false;
    private boolean firstLayout = true;
    ImageView saveButton,backButton;
    private Bitmap snapshotBitmap;
    /**
     * Result of the last apply, public static so EditImageDisplay can show it; it is the fourth
     * source that screen checks.
     */
    public static Bitmap processedBitmap;
    /**
     * Width in dp is screen pixels divided by density; for example, 1080 px at density 3.0 gives
     * 360 dp. The ads library is then asked for an anchored adaptive banner of that width in the
     * current orientation.
     */
    private AdSize computeAdSize() {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int)(widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * Reads the stored don't-show choice; it is false when never saved, so the instruction dialog
     * appears on first use.
     */
    private boolean isItem1Checked() {
        SharedPreferences sharedPreferences = getSharedPreferences("CheckItem2", MODE_PRIVATE);
        boolean isItem1Checked = sharedPreferences.getBoolean("item1", false);
        return isItem1Checked;
    }
    /**
     * Difference between the real and usable display heights; for example, 2400 real and 2274
     * usable gives 126 pixels. Returns 0 when the usable height is not smaller.
     */
    private int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight) {
            return realHeight - usableHeight;
        } else {
            return 0;
        }
    }

    private void onBackClicked(View v) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Runs 100 ms after onCreate. Shows the overlay, puts the seek bar back at its midpoint
     * without firing the listener, sets stretch type 302 and resets the editor.
     */
    private void initEditor() {
        editorView.setShowOverlay(true);
        resetScaleBar(scaleRangeBar);
        editorView.setStretchType(302);
        editorView.resetToOriginal();
    }
    /**
     * Turning the overlay off before reading the drawing cache keeps it out of the snapshot. The
     * cached bitmap is copied because destroyDrawingCache releases the view's cache right after.
     */
    private void onSaveClicked(View view) {
        saveRequested = true;
        editorView.setShowOverlay(false);
        editorView.setDrawingCacheEnabled(true);
        snapshotBitmap = editorView.getDrawingCache(true);
        snapshotBitmap = snapshotBitmap.copy(Bitmap.Config.ARGB_8888, false);
        editorView.destroyDrawingCache();
       new ApplyEffectTask().execute();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void onDontShowChanged(CompoundButton buttonView, boolean isChecked) {
        saveItem1Checked(buttonView.isChecked());
    }
    /**
     * Crops the snapshot on a background thread behind a non-cancelable dialog, then returns to
     * EditImageDisplay.
     */
    public class ApplyEffectTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... voids) {
            processedBitmap=cropTransparentArea(snapshotBitmap);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // EditImageDisplay checks these three sources before FatSlimDisplay.processedBitmap,
            // so they must be null for the new result to be shown.
            HomeDisplay.selectedBitmap=null;
            BodyPartEditDisplay.croppedBitmap=null;
            TallShortDisplay.processedBitmap=null;
            Intent i = new Intent(FatSlimDisplay.this, EditImageDisplay.class);
            startActivity(i);
            finish();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(FatSlimDisplay.this, R.style.DimAlertDialog);
            progressDialog.setMessage("Applying Effect...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    private void loadAdBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = computeAdSize();

        adView.setAdSize(adSize);
        adView.loadAd(adRequest);

    }
    /**
     * The listener is removed while the range and progress are set, so setProgress does not call
     * onProgressChanged and leaves the stretch factor and skip flag alone. Progress 25 on the 0–50
     * range maps to a factor of 1.0 and 0%. Any other seek bar only gets its listener reattached.
     */
    private void resetScaleBar(SeekBar seekBar) {
        seekBar.setOnSeekBarChangeListener(null);

        if (seekBar.getId() == R.id.scale_verticle_range_bar) {
            scaleRangeBar.setMax(50);
            seekBar.setProgress(25);
        }

        seekBar.setOnSeekBarChangeListener(this);
    }
    /**
     * Saved with apply, which writes to disk asynchronously.
     */
    private void saveItem1Checked(boolean isChecked) {
        SharedPreferences sharedPreferences = getSharedPreferences("CheckItem2", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("item1", isChecked);
        editor.apply();
    }
    /**
     * Returns the bounding box of pixels that are not fully transparent black (value 0). Width and
     * height take in the last non-empty column and row. When the image is empty, the source is
     * returned unchanged.
     */
    public Bitmap cropTransparentArea(Bitmap sourceBitmap) {
        // The bounds start inverted (min at the size, max at 0) so the first non-zero pixel sets
        // them. Example: in a 100x100 image whose non-zero pixels span x 10..59 and y 20..79,
        // cropWidth = 59-10+1 = 50 and cropHeight = 79-20+1 = 60. With no non-zero pixel,
        // cropWidth = 0-100+1 = -99.
        int minX = sourceBitmap.getWidth();
        int minY = sourceBitmap.getHeight();
        int maxX = 0;
        int maxY = 0;
        for (int x = 0; x < sourceBitmap.getWidth(); x++) {
            for (int y = 0; y < sourceBitmap.getHeight(); y++) {
                // Zero means all four ARGB channels are 0, so a pixel with alpha 0 but some colour
                // still counts as content. The loop makes one getPixel call per pixel.
                if (sourceBitmap.getPixel(x, y) != 0)   // pixel is not empty
                {
                    if (minY > y)
                        minY = y;
                    if (maxY < y)
                        maxY = y;
                    if (minX > x)
                        minX = x;
                    if (maxX < x)
                        maxX = x;
                }
            }
        }
        int cropWidth = maxX - minX + 1;
        int cropHeight = maxY - minY + 1;

        // crop bitmap to the non-empty area, or keep it when there is none
        return cropWidth > 0 && cropHeight > 0 ? Bitmap.createBitmap(sourceBitmap, minX, minY, cropWidth, cropHeight) : sourceBitmap;
    }
    /**
     * Multiplies by densityDpi / 160; for example, 55 dp at 480 dpi is 165 px.
     */
    public float dpToPx (float dp) {
        return dp * (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView for the feature to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.display_fatslim);

        if(AdGate.shouldShowAds(this)) {
            findViewById(R.id.adlayout).setVisibility(View.VISIBLE);
            adContainer = findViewById(R.id.ad_view_container);
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.pbe_banner_id));

            adContainer.addView(adView);
            loadAdBanner();
        } else {
            findViewById(R.id.adlayout).setVisibility(View.GONE);
        }

        scaleRangeBar = findViewById(R.id.scale_verticle_range_bar);
        editorView = findViewById(R.id.custom_view);
        editorView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        File fullPath = new File(getFilesDir() + "/", "testimage.png");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the file written by EditImageDisplay.saveTempFile; the editor receives it on the
        // first layout pass rather than here.
        originalBitmap = BitmapFactory.decodeFile(fullPath.getAbsolutePath(), options);

        percentageText=findViewById(R.id.txtpercentagefatslim);
        // Set before the listener is attached, so the initial progress causes no stretch change;
        // 25 is the midpoint and shows as 0%.
        scaleRangeBar.setMax(50);
        scaleRangeBar.setProgress(25);
        percentageText.setText("0" + "%");

        scaleRangeBar.setOnSeekBarChangeListener(this);

        saveButton=findViewById(R.id.imageView_Save);

        // Yes restarts EditImageDisplay, which finished itself before opening this screen, and
        // finishes this one; No keeps editing. The back arrow goes through the same dispatcher.
        getOnBackPressedDispatcher().addCallback(FatSlimDisplay.this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed()
            {
                new AlertDialog.Builder(FatSlimDisplay.this, R.style.DimAlertDialog)
                        .setMessage(
                                "Do you want to go back without saving this photo?" )
                        .setPositiveButton( "Yes", (dialog, which)-> leaveScreen(dialog, which) )
                        .setNegativeButton( "No", (dialog, which)-> stayOnScreen(dialog, which) )
                        .show();
            }

            private void leaveScreen( DialogInterface dialog, int which )
            {
                Intent i=new Intent(FatSlimDisplay.this,EditImageDisplay.class);
                startActivity(i);
                finish();
            }

            private static void stayOnScreen( DialogInterface dialog, int which )
            {
                // do nothing
            }
        } );
        backButton=findViewById(R.id.imageView_back);
        backButton.setOnClickListener(this::onBackClicked);
        new Handler().postDelayed(new Runnable() {
            @Override public void run(){initEditor();}
        }, 100);
        saveButton.setOnClickListener(this::onSaveClicked);

        // Instruction dialog; hidden when the user chose not to see it again.
        Dialog dialog = new Dialog(FatSlimDisplay.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.instruction_dialog);

        ImageView dismissDialog = dialog.findViewById(R.id.okbtndia);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Adds the navigation bar height back to get the full panel height for the size check
        // below.
        int screenHeight = metrics.heightPixels + getNavigationBarHeight();
        // Smaller OK button on screens exactly 1920 or at most 1280 pixels high
        if (screenHeight <= 1920 && screenHeight >= 1920 || screenHeight <= 1280) {
            dismissDialog.getLayoutParams().height = (int) dpToPx(55);
        }

        CheckBox checkBox = dialog.findViewById(R.id.checkBox);
        instructionGif = dialog.findViewById(R.id.gifview);
        instructionGif.setBackgroundResource(R.drawable.giffatslim);
        dismissDialog.setOnClickListener(v -> dismissDialog(dialog, v));
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Almost opaque dim behind the dialog.
        layoutParams.dimAmount = 0.98f;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
        // Each change of the checkbox is stored at once, so later visits read it in
        // isItem1Checked.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
                onDontShowChanged(buttonView, isChecked);
        } );
        // The following if statement is to manage the visibility of instruction dialog
        if (isItem1Checked()) {
            dialog.dismiss();
        } else {
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        BitmapCache.getInstance().clear();

        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
            originalBitmap = null;
            System.gc();
        }

        super.onDestroy();
    }

    @Override
    public void onGlobalLayout() {
        if (skipLayoutChange) {
            skipLayoutChange = false;
            return;
        }

        if (firstLayout) {
            firstLayout = false;
        } else {
            originalBitmap = BitmapCache.getInstance().get("original");
        }
        editorView.setBitmap(originalBitmap);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int verticleScaleFactor = progress + 75;

        if (seekBar.getId() == R.id.scale_verticle_range_bar) {
            float floatVerticleScaleFactor = verticleScaleFactor / 100f;
            if ((floatVerticleScaleFactor > 0.0f) && (floatVerticleScaleFactor < 2.0f))
                editorView.setStretchFactor(floatVerticleScaleFactor);
        }

        skipLayoutChange = true;
        percentageText.setText(progress - 25 + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
