/*
 * Shows the current working photo fitted to its frame, and sends the user either to one of the
 * editing tools or to saving. On start it picks the first non-null bitmap among
 * HomeDisplay.selectedBitmap, BodyPartEditDisplay.croppedBitmap, TallShortDisplay.processedBitmap
 * and FatSlimDisplay.processedBitmap, and scales it with fitBitmap. The save button is hidden only
 * when HomeDisplay.selectedBitmap is the one shown. Each tool button sets one mode flag and runs
 * NextScreenTask, which writes the displayed bitmap to testimage.png in internal storage, then
 * opens the fat/slim, tall/short or body-part screen and finishes this one. Saving runs
 * SaveImageTask, which writes a PNG to the media folder and opens the preview screen; an
 * interstitial ad, loaded only when AdGate allows ads, is shown on save and on a confirmed back.
 */
package com.talbetix.bodyretouchperfectfigure.Display;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talbetix.bodyretouchperfectfigure.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import v1.AdGate;

public class EditImageDisplay extends AppCompatActivity {
    /**
     * Public static mode flags that code outside this activity can read. Each tool click handler
     * sets exactly one of the six flags (these four plus fatSlimFlag and tallShortFlag) to true
     * and the other five to false.
     */
    public static Boolean hipsFlag = false;
    public static Boolean waistFlag = false;
    public static Boolean enhanceFlag = false;
    public static Boolean refineFlag = false;
    LinearLayout tallShortButton;
    LinearLayout hipsButton;
    LinearLayout waistButton;
    LinearLayout enhanceButton;
    LinearLayout fatSlimButton;
    LinearLayout refineButton;
    ImageView finalImageView;
    ImageView saveImageView;
    /**
     * Bitmap last fitted to imageParentLayout and shown in finalImageView. Saving and
     * NextScreenTask both read the bitmap back from finalImageView, so they work with this
     * view-sized copy rather than the full-size source.
     */
    Bitmap displayBitmap;
    /**
     * Path of the last PNG written by saveFinalImage, handed to the preview screen as the
     * ImagePath extra.
     */
    String savedPath;
    ImageView backImageView;
    RelativeLayout imageParentLayout;
    private InterstitialAd interstitialAd;
    /**
     * Instance flags, unlike the static ones above. NextScreenTask checks fatSlimFlag first, then
     * tallShortFlag, and sends every other mode to BodyPartEditDisplay.
     */
    Boolean fatSlimFlag=false,tallShortFlag=false;

    /**
     * Routes the on-screen back arrow through the dispatcher, so it shows the same confirm dialog
     * as the system back button.
     */
    private void onBackClicked(View v) {
        getOnBackPressedDispatcher().onBackPressed();
    }
    /**
     * The save button is hidden only for this source; the three other show methods make it
     * visible.
     */
    private void showSelectedBitmap()
    {
        displayBitmap=fitBitmap(HomeDisplay.selectedBitmap,imageParentLayout.getWidth(),imageParentLayout.getHeight());
        finalImageView.setImageBitmap(displayBitmap);
        saveImageView.setVisibility(View.GONE);
    }
    private void onRefineClicked(View view)
    {
        fatSlimFlag=false;
        tallShortFlag=false;
        hipsFlag=false;
        waistFlag=false;
        enhanceFlag=false;
        refineFlag=true;
        launchNextScreen();

    }
    private void onSaveClicked(View view)
    {
        new SaveImageTask().execute();
    }

    /**
     * Runs on SaveImageTask's background thread. Writes the bitmap currently in finalImageView as
     * a PNG named from the app name and the current millisecond time. The file goes in a folder
     * named after the app under the first external media directory. Returns false, after printing
     * the stack trace, if any step throws.
     */
    private boolean saveFinalImage()
    {
        try {
            Bitmap b = ((BitmapDrawable) finalImageView.getDrawable()).getBitmap();
            File folder = new File(getExternalMediaDirs()[0] + "/" + getResources().getString(R.string.app_name));
            // mkdirs returns false when the folder already exists; the result is not checked, and
            // a folder that truly cannot be made makes createNewFile or the stream constructor
            // throw.
            folder.mkdirs();
            String path = folder.getAbsolutePath();
            File filepath = new File(path, getResources().getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".png");
            // Any file already at this name is replaced by a new empty one before writing.
            if (filepath.exists()) {
                filepath.delete();
            }
            if (!filepath.exists()) {
                filepath.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(filepath);
            savedPath = filepath.getPath();
            // The quality value 100 has no effect for PNG, which is lossless.
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            // Asks the media scanner to index the new file so gallery apps can list it; the call
            // returns without waiting for the scan.
            MediaScannerConnection.scanFile(EditImageDisplay.this, new String[]{filepath.getAbsolutePath()}, new String[]{"image/*"}, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Shared by every tool button. The mode flags must already be set, because NextScreenTask
     * reads the instance flags only when its delayed runnable fires.
     */
    public void launchNextScreen()
    {
        new NextScreenTask().execute();
    }
    /**
     * The cropped, tall/short and fat/slim show methods differ only in the static source they fit;
     * each of them makes save visible.
     */
    private void showCroppedBitmap()
    {
        displayBitmap=fitBitmap(BodyPartEditDisplay.croppedBitmap,imageParentLayout.getWidth(),imageParentLayout.getHeight());
        finalImageView.setImageBitmap(displayBitmap);
        saveImageView.setVisibility(View.VISIBLE);

    }

    private void showTallShortBitmap()
    {
        displayBitmap=fitBitmap(TallShortDisplay.processedBitmap,imageParentLayout.getWidth(),imageParentLayout.getHeight());
        finalImageView.setImageBitmap(displayBitmap);
        saveImageView.setVisibility(View.VISIBLE);

    }

    private void showFatSlimBitmap()
    {
        displayBitmap=fitBitmap(FatSlimDisplay.processedBitmap,imageParentLayout.getWidth(),imageParentLayout.getHeight());
        finalImageView.setImageBitmap(displayBitmap);
        saveImageView.setVisibility(View.VISIBLE);

    }

    private void onTallShortClicked(View v)
    {
        fatSlimFlag=false;
        tallShortFlag=true;
        hipsFlag=false;
        waistFlag=false;
        enhanceFlag=false;
        refineFlag=false;
        launchNextScreen();

    }

    private void onFatSlimClicked(View v)
    {
        fatSlimFlag=true;
        tallShortFlag=false;
        hipsFlag=false;
        waistFlag=false;
        enhanceFlag=false;
        refineFlag=false;
        launchNextScreen();

    }

    private void onHipsClicked(View v)
    {
        fatSlimFlag=false;
        tallShortFlag=false;
        hipsFlag=true;
        waistFlag=false;
        enhanceFlag=false;
        refineFlag=false;
        launchNextScreen();

    }

    private void onWaistClicked(View v)
    {
        fatSlimFlag=false;
        tallShortFlag=false;
        hipsFlag=false;
        waistFlag=true;
        enhanceFlag=false;
        refineFlag=false;
        launchNextScreen();

    }

    private void onEnhanceClicked(View V)
    {
        fatSlimFlag=false;
        tallShortFlag=false;
        hipsFlag=false;
        waistFlag=false;
        enhanceFlag=true;
        refineFlag=false;
        launchNextScreen();

    }


    /**
     * Scales unscaledBitmap to fit inside dstWidth by dstHeight while keeping its aspect ratio, so
     * one side matches the target and the other is smaller or equal. Example: a 2000x1000 source
     * into a 1000x1000 target gives ratios 2.0 and 1.0. The width limits, so dstHeight becomes
     * 1000/2000*1000 = 500, and the result is a 1000x500 bitmap.
     */
    public Bitmap fitBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight) {
        float srcWidth = unscaledBitmap.getWidth();
        float targetWidth = dstWidth;
        float srcHeight = unscaledBitmap.getHeight();
        float targetHeight = dstHeight;
        // Keep the aspect ratio: fit to the width or to the height, whichever limits
        if (srcWidth / targetWidth >= srcHeight / targetHeight) {
            dstHeight = (int) (targetWidth / unscaledBitmap.getWidth() * unscaledBitmap.getHeight());
        } else {
            dstWidth = (int) (targetHeight / unscaledBitmap.getHeight() * unscaledBitmap.getWidth());
        }
        // A new ARGB_8888 bitmap of the fitted size; the source is only drawn from.
        Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        float sx = dstWidth / (float) unscaledBitmap.getWidth();
        float sy = dstHeight / (float) unscaledBitmap.getHeight();
        float px = dstWidth / 2.0f;
        float py = dstHeight / 2.0f;
        Matrix m = new Matrix();
        // Scales about the centre of the target. In the example above, sx = sy = 0.5 and the pivot
        // is (500, 250). The source is drawn at (500-1000, 250-500) = (-500, -250), which the
        // matrix maps to (0, 0), so the scaled image fills the new bitmap exactly.
        m.setScale(sx, sy, px, py);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(m);
        // FILTER_BITMAP_FLAG turns on bilinear filtering, which gives smoother results when the
        // bitmap is scaled.
        canvas.drawBitmap(unscaledBitmap, px - (unscaledBitmap.getWidth() / 2f), py - (unscaledBitmap.getHeight() / 2f), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }


    /**
     * Encodes bmp as PNG in memory, then writes it in one call to testimage.png in the app's
     * internal files directory. The output stream truncates any existing file, so the previous
     * content is replaced. FatSlimDisplay decodes this same path when it starts.
     */
    public File saveTempFile(Bitmap bmp) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        File file = new File(getFilesDir() + File.separator + "testimage.png");
        file.createNewFile();
        FileOutputStream outputStream = new FileOutputStream(file);
        outputStream.write(bytes.toByteArray());
        outputStream.close();
        return file;
    }

    /**
     * Shows a non-cancelable progress dialog and hands the file write to the UI thread. After a
     * 500 ms delay it dismisses the dialog and opens the screen chosen by the flags.
     */
    private class NextScreenTask extends AsyncTask<Integer, Void, Integer>
    {
        ProgressDialog progressDialog;
        @Override
        protected Integer doInBackground(Integer... params){
            // The write runs on the UI thread, where finalImageView's drawable is read;
            // doInBackground itself returns right away.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveTempFile(((BitmapDrawable)finalImageView.getDrawable()).getBitmap());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            return -1;
        }
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                // The runnable fires 500 ms later on the UI thread; any exception thrown while
                // posting it is swallowed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Every branch finishes this activity, so coming back here means starting
                        // EditImageDisplay again, as FatSlimDisplay's back and apply paths do.
                        if(fatSlimFlag)
                        {
                            startActivity(new Intent(EditImageDisplay.this, FatSlimDisplay.class));
                            finish();
                        } else if (tallShortFlag) {
                            startActivity(new Intent(EditImageDisplay.this, TallShortDisplay.class));
                            finish();

                        }
                        else {
                            startActivity(new Intent(EditImageDisplay.this, BodyPartEditDisplay.class));
                            finish();
                        }

                    }
                }, 500);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!isFinishing()) {
                // The dialog is created only while the activity is not finishing.
                progressDialog=new ProgressDialog(EditImageDisplay.this, R.style.DimAlertDialog);
                progressDialog.setMessage("Please wait..!");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Writes the final image off the UI thread behind a non-cancelable dialog, then either opens
     * the preview or shows a failure toast.
     */
    private class SaveImageTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        boolean saved=false;
        @Override
        protected String doInBackground(String... aurl) {
            // The result is kept in the saved field for onPostExecute, which runs on the UI thread
            // after this returns.
            saved=saveFinalImage();
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            progressDialog.dismiss();
            if(saved)
            {
                Intent i=new Intent(EditImageDisplay.this,MyPreviewDisplay.class);
                i.putExtra("ImagePath",savedPath);
                startActivity(i);
                // The ad is shown after the preview activity is started and before this one
                // finishes; nothing happens here when no ad has loaded.
                showInterstitialAd();
                finish();
            }
            else
                Toast.makeText(EditImageDisplay.this,"Failed to save",Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog= new ProgressDialog(EditImageDisplay.this, R.style.DimAlertDialog);
            progressDialog.setMessage("Saving photo....");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }

    /**
     * Loads one interstitial asynchronously into interstitialAd. On failure the field is set to
     * null, and showInterstitialAd then skips showing.
     */
    void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.pbe_interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError e)
            {
                interstitialAd = null;
            }
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd)
            {
                setLoadedAd((InterstitialAd) interstitialAd);
            }

            public void setLoadedAd(InterstitialAd interstitialAd) {
                EditImageDisplay.this.interstitialAd = interstitialAd;
            }
        });
    }

    /**
     * Shows the loaded ad if there is one. The field is cleared when the ad is dismissed, and no
     * new ad is requested here.
     */
    void showInterstitialAd()
    {
        if (interstitialAd != null)
        {
            interstitialAd.show(this);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
            {
                @Override
                public void onAdDismissedFullScreenContent()
                {
                    interstitialAd = null;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError)
                {

                }


                @Override
                public void onAdShowedFullScreenContent()
                {

                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_edit_image);
        // With ads off no load is requested, so interstitialAd stays null and every
        // showInterstitialAd call is skipped.
        if(AdGate.shouldShowAds(this)) {
            loadInterstitialAd();
        }
        finalImageView = findViewById(R.id.final_image);
        backImageView = findViewById(R.id.imageViewBack);
        // Every back action, from the system or from the back arrow, asks for confirmation. Yes
        // shows the ad and finishes; No closes the dialog and keeps this screen.
        getOnBackPressedDispatcher().addCallback(EditImageDisplay.this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed()
            {
                new AlertDialog.Builder(EditImageDisplay.this, R.style.DimAlertDialog)
                        .setMessage(
                                "Do you want to go back without saving this photo?" )
                        .setPositiveButton( "Yes", (dialog, which)-> leaveScreen(dialog, which) )
                        .setNegativeButton( "No", (dialog, which)-> stayOnScreen(dialog, which) )
                        .show();
            }

            private void leaveScreen( DialogInterface dialog, int which )
            {
                showInterstitialAd();
                finish();
            }

            private static void stayOnScreen( DialogInterface dialog, int which )
            {
                // do nothing
            }
        } );
        imageParentLayout=findViewById(R.id.imageparentrelative);
        backImageView.setOnClickListener(this::onBackClicked);
        saveImageView=findViewById(R.id.save_img);

        // Sources are checked in this fixed order, so a non-null HomeDisplay.selectedBitmap wins
        // over any edited result; FatSlimDisplay clears the three earlier ones before returning
        // here. The 100 ms delay gives imageParentLayout time to be measured, since fitBitmap
        // sizes from its width and height, which are zero before the first layout pass. When all
        // four are null, nothing is shown.
        if(HomeDisplay.selectedBitmap!=null)
        {
            new Handler().postDelayed(new Runnable() {
                @Override public void run()
                {
                    showSelectedBitmap();
                }
            }, 100);
        }else if(BodyPartEditDisplay.croppedBitmap!=null)
        {
            new Handler().postDelayed(new Runnable() {
                @Override public void run()
                {
                    showCroppedBitmap();
                }
            },100);
        }else if(TallShortDisplay.processedBitmap!=null)
        {
            new Handler().postDelayed(new Runnable() {
                @Override public void run()
                {
                    showTallShortBitmap();
                }
            },100);
        }

        else if(FatSlimDisplay.processedBitmap!=null)
        {
            new Handler().postDelayed(new Runnable() {
                @Override public void run()
                {
                    showFatSlimBitmap();
                }
            },100);
        }
        // Each tool button sets its mode flags and then starts NextScreenTask.
        tallShortButton=findViewById(R.id.tallshort_btn);
        tallShortButton.setOnClickListener(this::onTallShortClicked);

        fatSlimButton=findViewById(R.id.fatslim_btn);
        fatSlimButton.setOnClickListener(this::onFatSlimClicked);

        hipsButton=findViewById(R.id.hips_btn);
        hipsButton.setOnClickListener(this::onHipsClicked);

        waistButton=findViewById(R.id.waist_btn);
        waistButton.setOnClickListener(this::onWaistClicked);


        enhanceButton=findViewById(R.id.enhance_btn);
        enhanceButton.setOnClickListener(this::onEnhanceClicked);

        refineButton=findViewById(R.id.refine_btn);
        refineButton.setOnClickListener(this::onRefineClicked);


        saveImageView.setOnClickListener(this::onSaveClicked);

    }


}
