/*
 * Hosts one body-reshaping tool working on a decoded copy of the image saved as testimage.png.
 * onCreate keeps originalBitmap untouched, makes a mutable workingBitmap, writes original.png on a
 * background thread and posts initViews. initViews picks the editor from the static flags in
 * EditImageDisplay and shows that tool's instruction dialog unless a preference hides it. The
 * editor passes its output to applyResult, and finishEdit saves the step as main_N.png, crops the
 * working bitmap into the static croppedBitmap and starts EditImageDisplay. Undo and redo ask
 * FrameLoader for a numbered step file and take its answer in onFrameLoaded, pressing the before
 * container shows the original, and onDestroy removes the files and recycles both bitmaps.
 */
package com.talbetix.bodyretouchperfectfigure.Display;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talbetix.bodyretouchperfectfigure.R;
import com.talbetix.bodyretouchperfectfigure.Utilsperfectfigure.ResizedImageprfctfigr;

import java.io.File;
import java.io.FileOutputStream;

import pl.droidsonroids.gif.GifImageView;

import app.retouch.BodyWarpController;
import app.retouch.BodyWarpEditor;
import app.retouch.ReshapeController;
import app.retouch.WarpController;

import v1.AdGate;
import loader.FrameLoader;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

@SuppressLint("WrongConstant")
public class BodyPartEditDisplay extends AppCompatActivity
        implements View.OnClickListener, View.OnTouchListener , FrameLoader.FrameLoadCallback {
    /**
     * finishEdit sets this to the working bitmap trimmed to its content, just before it starts
     * EditImageDisplay.
     */
    public static Bitmap croppedBitmap;
    public static TextView bodyPartPercentText;
    public static TextView reflinePercentText;
    /**
     * Mutable ARGB_8888 copy that edits are drawn into. It is replaced on undo, on redo and when
     * undo returns to step 0.
     */
    public static Bitmap workingBitmap;
    /**
     * Records a new step after the current one and discards any steps that could have been redone.
     * Example: savedIndex 2 and lastIndex 4 become savedIndex 3, main_3 and main_4 are deleted,
     * lastIndex and currentIndex become 3, and a new main_3.png is written. The first save is
     * main_1 because savedIndex starts at 0.
     */
    public void finishEdit() {
        savedIndex++;
        if (savedIndex <= lastIndex) {
            for (int i = savedIndex; i <= lastIndex; i++) {
                deleteFile("main_" + i + ".png");
            }
        }
        lastIndex = savedIndex;
        currentIndex = lastIndex;
        // Requires editor to be assigned. That happens in initViews, or 100 ms later in the run
        // methods for the enhance, hips and refine tools.
        editor.setSaving(true);
        String fileName = "main_" + savedIndex + ".png";
        // The save ends before finish, so onDestroy recycles workingBitmap and removes the step
        // files only after it.
        saveBitmapAs(fileName);
        // Clears the bitmap references held by other screens, so the crop is the only image
        // carried forward from here.
        HomeDisplay.selectedBitmap = null;
        FatSlimDisplay.processedBitmap = null;
        TallShortDisplay.processedBitmap = null;
        croppedBitmap = null;
        croppedBitmap = cropToContent(workingBitmap);
        startActivity(new Intent(this, EditImageDisplay.class));
        finish();
    }

    /**
     * The PNG format ignores the quality argument. Errors are printed, and try-with-resources
     * closes the stream either way.
     */
    private void saveBitmapAs(String name) {
        try (FileOutputStream fos = openFileOutput(name, MODE_PRIVATE)) {
            workingBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    CheckBox dontShowCheckBox;
    Canvas canvas;
    /**
     * Step counters: savedIndex is the step held in workingBitmap, lastIndex is the highest saved
     * step file, and currentIndex is the step that undo and redo move through. Step 0 means the
     * unedited original.
     */
    public int savedIndex;
    public int lastIndex;
    public int currentIndex;
    ResizedImageprfctfigr imageView;
    @Override
    public void onFrameLoaded(Bitmap reconstructed, int index, int requestedIndex) {
        if (reconstructed == null) {
            currentIndex = index;
        } else if ((requestedIndex > index && savedIndex < requestedIndex) || (requestedIndex < index && requestedIndex < savedIndex)) {
            // The previous working bitmap is recycled before the swap, so no other view may still
            // be drawing it.
            workingBitmap.recycle();
            workingBitmap = reconstructed;
            imageView.setImageBitmap(reconstructed);
            savedIndex = requestedIndex;
            currentIndex = requestedIndex;
            imageView.refresh();
        }
    }

    public float dpToPx(float dp) {
        // Scales by densityDpi / 160, so 55 dp at 480 dpi gives 165 px.
        return dp * (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
    public ImageView backButton;
    public ImageView undoButton;
    public ImageView redoButton;
    public RelativeLayout topBar;
    public FrameLayout loadingView;
    public ImageView minusSign;
    public ImageView plusSign;
    TextView headerText;
    public FrameLayout beforeContainer;
    GifImageView instructionGif;
    Dialog instructionDialog;
    private FrameLayout adContainer;
    private AdView adView;

    /**
     * Runs from the handler posted in onCreate, after both bitmaps exist. It binds the views and
     * listeners, builds the instruction dialog and chooses the tool. The enhance, hips and refine
     * flags are checked in that order and their editors start 100 ms later, while any other case
     * builds a BodyWarpEditor at once.
     */
    public void initViews() {

        headerText = findViewById(R.id.textheader);
        imageView = findViewById(R.id.mScaleImage);
        loadingView = findViewById(R.id.loading);
        topBar = findViewById(R.id.mTopUtils);
        backButton = findViewById(R.id.mBack);
        beforeContainer = findViewById(R.id.mBefore);
        undoButton = findViewById(R.id.mUndoButton);
        minusSign = findViewById(R.id.minussignimg);
        plusSign = findViewById(R.id.plussignimg);
        redoButton = findViewById(R.id.mRedoButton);
        reflinePercentText = findViewById(R.id.txtpercentagereflin);
        bodyPartPercentText = findViewById(R.id.txtpercentagebodypart);
        imageView.setImageBitmap(workingBitmap);

        // Marks loading as finished and hides the loading view once the views are bound.
        isLoading = false;
        loadingView.setVisibility(View.GONE);
        backButton.setOnClickListener(this);
        beforeContainer.setOnTouchListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        instructionDialog = new Dialog(this);
        instructionDialog.requestWindowFeature(1);
        instructionDialog.getWindow().setBackgroundDrawableResource(17170445);
        instructionDialog.setContentView(R.layout.instruction_dialog);
        View okButton = instructionDialog.findViewById(R.id.okbtndia);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Adds the navigation bar back to get the full screen height.
        int screenSizeRawHeight = displaymetrics.heightPixels + getNavBarHeight();
        // The test holds only when the height equals 1920 or is at most 1280. For example, 1920
        // and 1280 pass, while 1600 and 2400 do not.
        if (screenSizeRawHeight <= 1920 && (screenSizeRawHeight >= 1920 || screenSizeRawHeight <= 1280)) {
            okButton.getLayoutParams().height = (int) dpToPx(55);
        }

        dontShowCheckBox = instructionDialog.findViewById(R.id.checkBox);
        instructionGif = instructionDialog.findViewById(R.id.gifview);
        okButton.setOnClickListener(v -> dismissDialog(v));
        Window window = instructionDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.dimAmount = 0.9f;
        // showInstructionDialog replaces this dim level with 0.98 whenever it shows the dialog.
        window.setAttributes(wlp);
        if (EditImageDisplay.enhanceFlag) {
            headerText.setText("Body Enhance");
            instructionGif.setImageResource(R.drawable.gifbodyenhance);
            showInstructionDialog("Body Enhance");
            new Handler().postDelayed(() -> runBodyEnhance(), 100);
        } else if (EditImageDisplay.hipsFlag) {
            headerText.setText("Hips Size");
            instructionGif.setImageResource(R.drawable.gifhipssize);
            showInstructionDialog("Hips Size");
            new Handler().postDelayed(() -> runHipsSize(), 100);
        } else if (EditImageDisplay.refineFlag) {
            headerText.setText("Refine Body");
            instructionGif.setImageResource(R.drawable.gifrefine);
            showInstructionDialog("Refine Body");
            new Handler().postDelayed(()-> runRefine(), 100);
        } else {
            headerText.setText("Waist Size");
            instructionGif.setImageResource(R.drawable.gifwaistsize);
            showInstructionDialog("Waist Size");
            editor = new BodyWarpEditor(workingBitmap, BodyPartEditDisplay.this, imageView);
        }
    }

    private void dismissDialog(View v) {
        instructionDialog.dismiss();
    }

    private void runBodyEnhance() {
        editor = new ReshapeController(workingBitmap, BodyPartEditDisplay.this, imageView);
    }

    private void runHipsSize() {
        editor = new BodyWarpController(workingBitmap, BodyPartEditDisplay.this, imageView);
    }
    private void runRefine() {
        editor = new WarpController(workingBitmap, BodyPartEditDisplay.this, imageView);
    }
    Bitmap originalBitmap;

    /**
     * Draws the editor's output over workingBitmap at the origin and then records the step. Canvas
     * needs a mutable bitmap, which the copy made in onCreate provides.
     */
    public void applyResult(Bitmap b) {
        canvas = new Canvas(workingBitmap);
        canvas.drawBitmap(b, 0.0f, 0.0f, null);
        finishEdit();
    }

    /**
     * onCreate runs this on a separate thread. Write errors are dropped without a trace.
     */
    private void saveOriginal() {
        try (FileOutputStream fos = openFileOutput("original.png", MODE_PRIVATE)) {
            originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception localException) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mBack:
                finish();
                return;
            case R.id.mRedoButton:
                // Redo moves only up to lastIndex. It asks FrameLoader for the next file, passing
                // the index before the move and the target index.
                if (currentIndex < lastIndex) {
                    currentIndex++;
                    FrameLoader.load(currentIndex - 1, currentIndex, "main_" + currentIndex + ".png", this, this);
                    return;
                }
                return;
            case R.id.mUndoButton:
                // From step 1, undo reads no file. Step 0 is rebuilt by copying originalBitmap,
                // because finishEdit never writes a main_0 file.
                if (currentIndex > 1) {
                    currentIndex--;
                    FrameLoader.load(currentIndex + 1, currentIndex, "main_" + currentIndex + ".png", this, this);
                } else if (currentIndex == 1) {
                    currentIndex = 0;
                    savedIndex = 0;
                    workingBitmap.recycle();
                    workingBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    imageView.setImageBitmap(workingBitmap);
                    imageView.refresh();
                    return;
                } else {
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.display_bodypartedit);
        // Ads are set up only when AdGate allows them. Otherwise the ad area is hidden.
        boolean isEnabled = AdGate.shouldShowAds(this);
        if (isEnabled) {
            findViewById(R.id.adlayout).setVisibility(View.VISIBLE);
            adContainer = findViewById(R.id.ad_view_container);
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.pbe_banner_id));
            adContainer.addView(adView);
            loadAd();
        } else {
            findViewById(R.id.adlayout).setVisibility(View.GONE);
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The four tool flags are cleared as soon as back is pressed, before the user
                // answers, so they stay cleared even after No.
                EditImageDisplay.refineFlag = false;
                EditImageDisplay.hipsFlag = false;
                EditImageDisplay.enhanceFlag = false;
                EditImageDisplay.waistFlag = false;
                new AlertDialog.Builder(BodyPartEditDisplay.this, R.style.DimAlertDialog)
                        .setMessage("Do you want to go back without saving this photo?").setPositiveButton(
                        "Yes", (dialog, which) -> goToEditor(dialog, which)).setNegativeButton(
                        "No", (dialog, which) -> ignore(dialog, which)).show();
            }

            private void goToEditor(DialogInterface dialog, int which) {
                Intent editIntent = new Intent(BodyPartEditDisplay.this, EditImageDisplay.class);
                BodyPartEditDisplay.this.startActivity(editIntent);
                BodyPartEditDisplay.this.finish();
            }

            private void ignore(DialogInterface dialog, int which) {
            }
        });
        // Decodes the image from the app's files directory. Running out of memory while decoding
        // or copying closes the screen.
        try {
            File f = new File(getFilesDir() + "/", "testimage.png");
            BitmapFactory.Options decodeBitmapOptions = new BitmapFactory.Options();
            originalBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), decodeBitmapOptions);
            workingBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // original.png is written in the background while initViews waits its turn on the
            // handler's queue.
            new Thread(()-> saveOriginal()).start();
            handler.post(() -> initViews());
        } catch (OutOfMemoryError error) {
            finish();
        }
    }

    /**
     * Handler created together with the activity. onCreate queues initViews on it.
     */
    Handler handler = new Handler();
    public boolean isLoading = true;

    /**
     * Reads a flag from a preference file named after the tool. A missing value counts as false.
     */
    private boolean getBooleanPref(String prefName, String key){
        SharedPreferences settings = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return settings.getBoolean(key, false);
    }

    /**
     * The tool name serves as the preference file name and, with "key" appended, as the key. The
     * box's checked state is stored there.
     */
    private void onDontShowChanged(String pref, CompoundButton compoundButton, boolean isChecked){
        savePrefBoolean(compoundButton.isChecked(), pref, pref+"key");
    }

    private void loadAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the width to dp. For example, 1080 px at density 2.625 gives 411.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * Registers this tool's checkbox listener, then shows the dialog only if the tool's don't-show
     * flag is false.
     */
    private void showInstructionDialog(String pref) {
        dontShowCheckBox.setOnCheckedChangeListener((compoundButton, b) -> onDontShowChanged(pref, compoundButton, b));
        if(getBooleanPref(pref, pref+"key")){
            instructionDialog.hide();
        } else {
            WindowManager.LayoutParams wlp = instructionDialog.getWindow().getAttributes();
            wlp.dimAmount = 0.98f;
            instructionDialog.getWindow().setAttributes(wlp);
            instructionDialog.show();
        }
    }

    private void savePrefBoolean(boolean isChecked, String prefkey, String key){
        SharedPreferences.Editor editor = getSharedPreferences(prefkey, MODE_PRIVATE).edit();
        editor.putBoolean(key,isChecked);
        editor.apply();
    }



    /**
     * Returns the difference between the real and usable display heights, or 0 when the real
     * height is not larger. For example, 2400 and 2270 give 130.
     */
    private int getNavBarHeight() {
        int i = 0;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int usableHeight = dm.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int realHeight = dm.heightPixels;
        if (realHeight > usableHeight) {
            i = realHeight - usableHeight;
        }
        return i;
    }

    /**
     * Receives setSaving(true) in finishEdit. It is assigned in initViews or in the delayed run
     * methods.
     */
    DisplayListener editor;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes every step file up to lastIndex, plus original.png, then recycles both bitmaps.
        // Because workingBitmap is static, the class still refers to the recycled object
        // afterwards.
        for (int i = 0; i <= lastIndex; i++) {
            deleteFile("main_" + i + ".png");
        }
        deleteFile("original.png");
        if (originalBitmap != null) {
            originalBitmap.recycle();
        }
        if (workingBitmap != null) {
            workingBitmap.recycle();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancels input events still pending on the root layout when the screen returns.
        findViewById(R.id.page).onCancelPendingInputEvents();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Action 0 is ACTION_DOWN, 2 ACTION_MOVE and 3 ACTION_CANCEL. The original shows while the
        // finger is down; release or cancel brings the working bitmap back.
        switch (event.getAction()) {
            case 0:
            case 2:
                imageView.setImageBitmap(originalBitmap);
                return true;
            case 3:
                break;
        }
        imageView.setImageBitmap(workingBitmap);
        return true;
    }

    // Crops the bitmap to the bounding box of its non-transparent pixels.
    static Bitmap cropToContent(Bitmap bmp) {
        // A pixel counts as content when its packed ARGB value is non-zero. The four scans run in
        // order, and each one narrows the next. Left scans columns from 0, top scans rows starting
        // at column left, right scans back from the last column to left over rows down to top, and
        // bottom scans up from the last row. Example: in a 10 by 10 bitmap whose content fills
        // columns 3 to 6 and rows 4 to 7, left 3, top 4, right 7 and bottom 8 give a 4 by 4 crop.
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int top = 0;
        int left = 0;
        int bottom = h;
        int right = w;
        // The pixels are read row by row, so index = width × row + column.
        int[] pixels = new int[(bmp.getWidth() * bmp.getHeight())];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int column = 0;
        label0:
        while (column < bmp.getWidth()) {
            for (int row = 0; row < bmp.getHeight(); row++) {
                if (pixels[(bmp.getWidth() * row) + column] != 0) {
                    left = column;
                    break label0;
                }
            }
            column++;
        }
        int row2 = 0;
        label1:
        while (row2 < bmp.getHeight()) {
            for (int column2 = left; column2 < bmp.getWidth(); column2++) {
                if (pixels[(bmp.getWidth() * row2) + column2] != 0) {
                    top = row2;
                    break label1;
                }
            }
            row2++;
        }
        int column3 = bmp.getWidth() - 1;
        label2:
        while (column3 >= left) {
            for (int row3 = bmp.getHeight() - 1; row3 >= top; row3--) {
                if (pixels[(bmp.getWidth() * row3) + column3] != 0) {
                    right = column3 + 1;
                    break label2;
                }
            }
            column3--;
        }
        int row4 = bmp.getHeight() - 1;
        while (row4 >= top) {
            for (int column4 = bmp.getWidth() - 1; column4 >= left; column4--) {
                if (pixels[(bmp.getWidth() * row4) + column4] != 0) {
                    bottom = row4 + 1;
                    // Right and bottom are exclusive ends. For a bitmap that is fully transparent,
                    // the loops find nothing and the whole image is returned.
                    return Bitmap.createBitmap(bmp, left, top, right - left, bottom - top);
                }
            }
            row4--;
        }
        return Bitmap.createBitmap(bmp, left, top, right - left, bottom - top);
    }

    /**
     * Implemented by the editors assigned to the editor field. finishEdit calls setSaving(true)
     * before it writes the step file.
     */
    public interface DisplayListener {
        void setSaving(boolean saving);
    }
}
