/*
 * Hosts the tall/short stretch editor: it loads testimage.png from app storage into a
 * TallShortViewperfectfigure and maps a seek bar to that view's stretch factor. A global-layout
 * listener hands the view its bitmap, skipping the layout pass that follows each seek bar change.
 * Saving snapshots the view, crops away transparent borders on a background task and moves on to
 * EditImageDisplay. An instruction dialog and an optional adaptive banner are set up in onCreate,
 * and the editor controls appear about 100 ms after it.
 */
package com.talbetix.bodyretouchperfectfigure.Display;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talbetix.bodyretouchperfectfigure.BodyRetouchEditor.TallShortViewperfectfigure;
import com.talbetix.bodyretouchperfectfigure.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

import pl.droidsonroids.gif.GifImageView;

import v1.AdGate;
import editortools.BitmapCache;

/**
 * Registered as layout listener on the editor view and as the seek bar's change listener, so
 * onGlobalLayout and onProgressChanged share the layoutPending and firstLayout flags.
 */
public class TallShortDisplay extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener, SeekBar.OnSeekBarChangeListener {
    private Bitmap originalBitmap;
    /**
     * Static, so other classes can read it; set to true when Save is tapped and never reset here.
     */
    public static boolean isSaving;
    ImageView saveButton;
    private LinearLayout scaleRangeLayout;
    boolean layoutPending = false;
    private TallShortViewperfectfigure tallShortView;
    public static SeekBar seekBar;
    public Bitmap snapshotBitmap;
    /**
     * Static holder for the cropped save result, left for other screens to read after this
     * activity finishes.
     */
    public static Bitmap processedBitmap;
    GifImageView instructionGif;
    ImageView backButton;
    TextView percentageText;
    private FrameLayout adContainer;
    private boolean firstLayout = true;
    private AdView adView;

    /**
     * Converts the screen width from pixels to dp for the anchored banner; e.g. 1080 px at density
     * 2.75 gives 392 dp.
     */
    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (widthPixels / density));
    }

    private boolean isItem1Checked() {
        return getSharedPreferences("CheckItem1", MODE_PRIVATE)
                .getBoolean("item1", false);
    }

    private void refreshDisplayMetrics(Resources res) {
        res.getDisplayMetrics();
    }

    /**
     * Height of the navigation bar, taken as real display height minus app-usable height; gives 0
     * when the two are equal.
     */
    private int getNavigationBarHeight() {
        DisplayMetrics useless = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(useless);
        int stable = useless.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(useless);
        return useless.heightPixels > stable ? useless.heightPixels - stable : 0;
    }

    /**
     * Goes through the dispatcher so the toolbar back button shows the same confirmation dialog as
     * the system back gesture.
     */
    private void onBackClicked(View v) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Runs from a delayed post in onCreate; resets the bar to its neutral position before
     * restoring the original image.
     */
    private void showEditorControls() {
        tallShortView.setShowOverlay(true);
        resetScaleBar(seekBar);
        tallShortView.setStretchType(301);
        tallShortView.restoreOriginal();
        saveButton.setVisibility(View.VISIBLE);
        scaleRangeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The overlay is hidden before the drawing cache is captured so it is not in the snapshot; the
     * cache is copied because destroyDrawingCache releases it right after.
     */
    private void onSaveClicked(View v) {
        isSaving = true;
        tallShortView.setShowOverlay(false);
        tallShortView.setDrawingCacheEnabled(true);
        Bitmap cache = tallShortView.getDrawingCache(true);
        snapshotBitmap = cache.copy(Bitmap.Config.ARGB_8888, false);
        tallShortView.destroyDrawingCache();
        new EffectTask().execute(new Void[0]);
    }

    private static void dismissDialog(Dialog d, View v) {
        d.dismiss();
    }

    private void onDontShowChanged(CompoundButton btn, boolean on) {
        saveItem1Checked(btn.isChecked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.display_tallshort);

        if (AdGate.shouldShowAds(this)) {
            findViewById(R.id.adlayout).setVisibility(View.VISIBLE);
            adContainer = findViewById(R.id.ad_view_container);
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.pbe_banner_id));
            adContainer.addView(adView);
            loadAdBanner();
        } else {
            findViewById(R.id.adlayout).setVisibility(View.GONE);
        }
        scaleRangeLayout = findViewById(R.id.layout_vericle_scalerange);
        seekBar = findViewById(R.id.scale_verticle_range_bar);
        tallShortView = findViewById(R.id.custom_view);

        percentageText = findViewById(R.id.txtpercentagetallshort);
        tallShortView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        Resources res = getResources();
        refreshDisplayMetrics(res);
        File filesDir = getFilesDir();
        File imageFile = new File(filesDir + "/", "testimage.png");
        BitmapFactory.Options bitmapoption = new BitmapFactory.Options();
        String imagePath = imageFile.getAbsolutePath();
        originalBitmap = BitmapFactory.decodeFile(imagePath, bitmapoption);
        // Range 0..50 with 25 as midpoint; onProgressChanged maps this to stretch ratios
        // 0.75..1.25, so 25 is 1.0 and shows as 0%.
        seekBar.setMax(50);
        seekBar.setProgress(25);
        this.percentageText.setText("0%");
        seekBar.setOnSeekBarChangeListener(this);
        saveButton = findViewById(R.id.imageView_Save);
        // Enabled callback that intercepts every back press; Yes reopens EditImageDisplay and
        // finishes, No just closes the dialog.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                new AlertDialog.Builder(TallShortDisplay.this, R.style.DimAlertDialog)
                        .setMessage("Do you want to go back without saving this photo?")
                        .setPositiveButton("Yes", (dialog, which) -> onConfirmExit(dialog, which))
                        .setNegativeButton("No", (dialog, which) -> onCancelExit(dialog, which))
                        .show();
            }

            private void onConfirmExit(DialogInterface dialog, int which) {
                Intent intent = new Intent(TallShortDisplay.this, EditImageDisplay.class);
                startActivity(intent);
                finish();
            }

            private void onCancelExit(DialogInterface dialog, int which) {
            }
        });
        backButton = findViewById(R.id.imageView_back);
        backButton.setOnClickListener(v -> onBackClicked(v));

        new Handler().postDelayed(() -> showEditorControls(), 100L);

        saveButton.setOnClickListener(v -> onSaveClicked(v));


        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.instruction_dialog);
        ImageView okButton = dialog.findViewById(R.id.okbtndia);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Full screen height including the navigation bar
        int bodyRetouchPerfectFigure = dm.heightPixels + getNavigationBarHeight();
        // True only when the full height is exactly 1920 or at most 1280; e.g. 1280 or 1920
        // shrinks the OK button to 55 dp, while 1600 or 2340 keeps the layout height.
        if (bodyRetouchPerfectFigure <= 1920 && (bodyRetouchPerfectFigure >= 1920 || bodyRetouchPerfectFigure <= 1280)) {
            int px = (int) dpToPx(55.0f);
            okButton.getLayoutParams().height = px;
        }
        CheckBox checkBox = dialog.findViewById(R.id.checkBox);
        instructionGif = dialog.findViewById(R.id.gifview);
        instructionGif.setBackgroundResource(R.drawable.giftallshort);
        okButton.setOnClickListener(v -> dismissDialog(dialog, v));

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.98f;
        dialog.getWindow().setAttributes(layoutParams);
        // The dialog is shown first and then dismissed if "don't show again" was saved, so it can
        // briefly appear.
        dialog.show();
        checkBox.setOnCheckedChangeListener((btn, on) -> onDontShowChanged(btn, on));
        if (isItem1Checked()) {
            dialog.dismiss();
        } else {
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the shared bitmap cache, then recycles the decoded image so its pixel memory is
        // freed before the activity goes away.
        BitmapCache.getInstance().clear();
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
            originalBitmap = null;
            System.gc();
        }
        super.onDestroy();
    }



    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: progress 40 gives value 115, ratio 1.15 and the label "15%"; over 0..50 the
        // ratio stays within 0.75..1.25, inside the 0..2 bound.
        int value = progress + 75;
        if (seekBar.getId() == R.id.scale_verticle_range_bar) {
            float ratio = value / 100.0f;
            if (ratio > 0 && ratio < 2.0) {
                tallShortView.setStretchFactor(ratio);
            }
        }
        // Makes onGlobalLayout ignore the layout pass this stretch change triggers, so the bitmap
        // is not handed to the view again.
        layoutPending = true;
        this.percentageText.setText((TallShortDisplay.seekBar.getProgress() - 25) + "%");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    private void loadAdBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = computeAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    @Override
    public void onGlobalLayout() {
        // Skip the layout pass triggered by a stretch change
        if (layoutPending) {
            layoutPending = false;
            return;
        }
        if (firstLayout) {
            firstLayout = false;
        } else {
            originalBitmap = BitmapCache.getInstance().get("original");
        }
        tallShortView.setBitmap(originalBitmap);
    }

    private void resetScaleBar(SeekBar sb) {
        // Detaching the listener stops setProgress(25) from calling onProgressChanged, which would
        // set a stretch factor and layoutPending.
        sb.setOnSeekBarChangeListener(null);
        if (sb.getId() == R.id.scale_verticle_range_bar) {
            seekBar.setMax(50);
            sb.setProgress(25);
            this.percentageText.setText("0%");
        }
        sb.setOnSeekBarChangeListener(this);
    }

    private void saveItem1Checked(boolean checked) {
        SharedPreferences sp = getSharedPreferences("CheckItem1", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("item1", checked);
        editor.apply();
    }

    /**
     * Scales by densityDpi over 160; e.g. 55 dp at 440 dpi gives 2.75 × 55 = 151.25, truncated to
     * 151 by callers that cast to int.
     */
    public float dpToPx(float dp) {
        Resources res = getResources();
        return (res.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT) * dp;
    }

    // Crops the bitmap to the bounds of its non-transparent pixels
    public Bitmap cropTransparentArea(Bitmap source) {
        int minX = source.getWidth();
        int minY = source.getHeight();
        int maxX = 0;
        int maxY = 0;
        for (int x = 0; x < source.getWidth(); x++) {
            for (int y = 0; y < source.getHeight(); y++) {
                // Only a pixel whose whole ARGB value is 0 counts as empty; a transparent pixel
                // with non-zero colour bits is kept as content.
                if (source.getPixel(x, y) != 0) {
                    if (minY > y) {
                        minY = y;
                    }
                    if (maxY < y) {
                        maxY = y;
                    }
                    if (minX > x) {
                        minX = x;
                    }
                    if (maxX < x) {
                        maxX = x;
                    }
                }
            }
        }
        // Bounds are inclusive, hence the +1; a single non-zero pixel at (3,5) yields a 1×1 crop
        // starting at (3,5).
        int cropW = maxX - minX + 1;
        int cropH = maxY - minY + 1;
        // A blank image returns the source uncropped.
        if (cropW > 0 && cropH > 0) {
            return Bitmap.createBitmap(source, minX, minY, cropW, cropH);
        }
        return source;
    }

    /**
     * Runs the crop off the UI thread behind a non-cancelable progress dialog; doInBackground and
     * onPostExecute delegate to runEffect and onEffectDone.
     */
    class EffectTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        EffectTask() {
        }

        protected Void runEffect(Void... voidArr) {
            processedBitmap = cropTransparentArea(snapshotBitmap);
            return null;
        }

        /**
         * Clears the static bitmaps held by other screens before opening EditImageDisplay, leaving
         * only processedBitmap set.
         */
        protected void onEffectDone(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            HomeDisplay.selectedBitmap = null;
            BodyPartEditDisplay.croppedBitmap = null;
            FatSlimDisplay.processedBitmap = null;
            Intent intent = new Intent(TallShortDisplay.this, EditImageDisplay.class);
            startActivity(intent);
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TallShortDisplay.this, R.style.DimAlertDialog);
            progressDialog.setMessage("Applying Effect...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void[] voidArr) {
            return runEffect(voidArr);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onEffectDone(aVoid);
        }
    }
}
