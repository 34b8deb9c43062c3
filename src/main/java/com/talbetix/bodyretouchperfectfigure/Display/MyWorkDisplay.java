/*
 * Lists the app's saved PNG images in a two-column grid and lets the user select, delete or open
 * them, with optional banner and interstitial ads. onCreate wires the buttons and starts
 * LoadImagesTask, which scans the app's folder on a worker thread and then builds an ImageAdapter
 * over the found paths on the main thread. imagePaths and selectedPositions are shared by the
 * activity, the adapter and the task. The selection holds grid indices into imagePaths, and each
 * selection change ends with notifyDataSetChanged so cells redraw their tick marks and the buttons
 * update. Deleting restarts the activity so the scan runs again.
 */
package com.talbetix.bodyretouchperfectfigure.Display;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talbetix.bodyretouchperfectfigure.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import v1.AdGate;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MyWorkDisplay extends AppCompatActivity {

    ImageView backButton;
    GridView imageGrid;
    ImageAdapter adapter;
    /**
     * Absolute paths of the found images, in grid order; each scan replaces the list.
     */
    ArrayList imagePaths;
    /**
     * Grid indices of selected images, stored as boxed Integers. An empty list means selection
     * mode is off, and the list is reset by assigning a new one rather than clearing it in place.
     */
    ArrayList selectedPositions;
    TextView infoText;
    ImageView selectAllButton;
    ImageView deleteAllButton;

    /**
     * Handler for the dialog's No button; the dialog closes itself on any button click, so nothing
     * more is needed.
     */
    private static void doNothing(DialogInterface dialogInterface, int i) {
    }

    /**
     * Sends the toolbar back icon through the dispatcher, so it reaches the same callback
     * registered in onCreate as the system back key.
     */
    private void goBack(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Converts the screen width to dp for an adaptive anchored banner; for example, 1080 px at
     * density 2.625 gives a 411 dp wide request.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (outMetrics.widthPixels / outMetrics.density));
    }

    /**
     * Binds each image path to a cell holding a thumbnail and a tick icon, reading the activity's
     * selection list and updating its buttons while binding.
     */
    public class ImageAdapter extends BaseAdapter {
        /**
         * Holds its own copy of the paths taken in the constructor, so later changes to imagePaths
         * are not seen until a new adapter is made.
         */
        ArrayList items = new ArrayList();
        int cellWidth;
        private final Context context;
        private LayoutInflater inflater;
        int itemWidth;

        private class ViewHolder {
            ImageView imageView;
            ImageView selectionView;
        }

        /**
         * selectedPositions holds boxed Integers, so remove goes through indexOf to remove the
         * value rather than treating i as an index; the delete button shows only while
         * something is selected.
         */
        private void toggleSelection(int i, View view) {
            if (selectedPositions.contains(i)) {
                selectedPositions.remove(selectedPositions.indexOf(i));
            } else {
                selectedPositions.add(i);
            }
            int visibility = View.VISIBLE;
            if (selectedPositions.isEmpty()) {
                visibility = View.GONE;
            }
            deleteAllButton.setVisibility(visibility);
            notifyDataSetChanged();
        }

        private void openPreview(int i, View view) {
            Intent intent = new Intent(context, MyPreviewDisplay.class);
            intent.putExtra("ImagePath", (String) items.get(i));
            context.startActivity(intent);
            finish();
        }

        /**
         * Scales dp by densityDpi over the 160 dpi baseline; at 420 dpi, 12 dp becomes 12 × 2.625
         * = 31.5 px.
         */
        public float dpToPx(float dp) {
            return dp * (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        }

        ImageAdapter(Context context, ArrayList arrayList) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items.addAll(arrayList);
            this.itemWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
            this.cellWidth = this.itemWidth;
        }

        public int getCount() {
            return this.items.size();
        }

        public Object getItem(int i) {
            return this.items.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Inflates a cell only when no recycled view is given and caches its two image views in a
         * ViewHolder tag; later calls reuse that holder.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = this.inflater.inflate(R.layout.image_view_mywork, null);
                viewHolder = new ViewHolder();
                viewHolder.imageView = view.findViewById(R.id.mainbg);
                viewHolder.selectionView = view.findViewById(R.id.selectionimg);
                // Square thumbnail height: half the width minus 12dp of spacing.
                int width = (int) (MyWorkDisplay.this.getResources().getDisplayMetrics().widthPixels / 2 - dpToPx(12.0f));
                // On a 1080 px wide screen at 420 dpi this gives 540 − 31.5 = 508.5, cast down to
                // 508 px.
                viewHolder.imageView.getLayoutParams().height = width;
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Glide loads the file path asynchronously into the recycled ImageView, replacing
            // whatever the cell showed before.
            Glide.with(MyWorkDisplay.this.getBaseContext()).load((String) this.items.get(i)).into(viewHolder.imageView);
            // With no selection every tick shows as unchecked and the delete button is hidden;
            // otherwise only indices in the selection show the check.
            if (selectedPositions.isEmpty()) {
                deleteAllButton.setVisibility(View.GONE);
                viewHolder.selectionView.setImageResource(R.mipmap.uncheck);
            } else {
                deleteAllButton.setVisibility(View.VISIBLE);
                if (selectedPositions.contains(i)) {
                    viewHolder.selectionView.setImageResource(R.mipmap.check);
                } else {
                    viewHolder.selectionView.setImageResource(R.mipmap.uncheck);
                }
            }
            // Select-all shows its filled icon only when every image is selected, for example 3 of
            // 3.
            if (selectedPositions.size() == imagePaths.size()) {
                selectAllButton.setImageResource(R.drawable.ic_select_all);
            } else {
                selectAllButton.setImageResource(R.drawable.ic_selection);
            }
            // Listeners are set on every bind, not just at inflation, so a recycled cell acts on
            // its current position i rather than the one it was first built for.
            viewHolder.selectionView.setOnClickListener(view1 -> toggleSelection(i, view1));
            viewHolder.imageView.setOnClickListener(view1 -> openPreview(i, view1));
            return view;
        }
    }
    /**
     * The loaded interstitial, or null when none has loaded, loading failed, or the last one was
     * dismissed; showInterstitialAd checks it.
     */
    private InterstitialAd interstitialAd;
    private AdView bannerAd;
    private FrameLayout adContainer;

    static void setInterstitialAd(MyWorkDisplay myWorkDisplay, InterstitialAd ad) {
        myWorkDisplay.interstitialAd = ad;
    }

    /**
     * The adaptive size from getAdSize is set on the AdView before loadAd, which the AdView needs.
     */
    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        bannerAd.setAdSize(adSize);
        bannerAd.loadAd(adRequest);
    }

    /**
     * Requests one interstitial; success stores it and failure leaves the field null, so
     * showInterstitialAd then does nothing.
     */
    void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.pbe_interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            public void keepAd(InterstitialAd ad) {
                MyWorkDisplay.setInterstitialAd(MyWorkDisplay.this, ad);
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                keepAd(ad);
            }

            public void onAdFailedToLoad(LoadAdError loadAdError) {
                MyWorkDisplay.setInterstitialAd(MyWorkDisplay.this, null);
            }
        });
    }

    void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(MyWorkDisplay.this);
            // Clearing the field on dismissal stops the same ad from being shown twice; a new one
            // is loaded only when the activity is created again.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                public void onAdDismissedFullScreenContent() {
                    MyWorkDisplay.setInterstitialAd(MyWorkDisplay.this, null);
                }

                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                public void onAdShowedFullScreenContent() {
                }
            });
        }
    }

    /**
     * Runs the scan off the main thread and the UI update back on it; onPreExecute, doInBackground
     * and onPostExecute call the helpers here in that order.
     */
    class LoadImagesTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog progressDialog = null;

        LoadImagesTask() {
        }

        protected Boolean scanImages(Void... voidArr) {
            File[] externalMediaDirs = getExternalMediaDirs();
            // The folder is named after the app_name string and sits inside the first external
            // media directory.
            File folder = new File(externalMediaDirs[0] + "/" + getResources().getString(R.string.app_name));
            imagePaths = new ArrayList();
            if (folder.exists()) {
                for (String name : folder.list()) {
                    File image = new File(folder.getPath() + "/" + name);
                    // Keeps only names ending in png; other files are skipped.
                    if (image.getName().endsWith("png")) {
                        imagePaths.add(image.getPath());
                    }
                }
                // Sorts the full paths in descending string order, so for a.png and b.png, b.png
                // is listed first; all paths share the folder, so the order follows the file
                // names.
                Collections.sort(imagePaths, Collections.reverseOrder());
            }
            // Returns true in every case; showResults ignores the value and checks imagePaths
            // instead.
            return true;
        }

        protected void showResults(Boolean bool) {
            if (progressDialog != null && progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // A new adapter is made for each scan; with no images the info text is shown instead
            // and select-all is hidden.
            if (!imagePaths.isEmpty()) {
                infoText.setVisibility(View.GONE);
                selectAllButton.setVisibility(View.VISIBLE);
                adapter = new ImageAdapter(MyWorkDisplay.this, imagePaths);
                imageGrid.setAdapter(adapter);
                return;
            }
            infoText.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.GONE);
        }

        protected Boolean doInBackground(Void... voidArr) {
            return scanImages(voidArr);
        }

        protected void onPostExecute(Boolean bool) {
            showResults(bool);
        }

        protected void onPreExecute() {
            // The selection is reset before the scan, so indices from an earlier list are dropped.
            selectedPositions = new ArrayList();
            if (!isFinishing()) {
                // No progress dialog is made if the activity is already finishing; showResults
                // checks for null before dismissing.
                this.progressDialog = new ProgressDialog(MyWorkDisplay.this, R.style.DimAlertDialog);
                this.progressDialog.setMessage("Loading...");
                this.progressDialog.setCancelable(false);
                this.progressDialog.setCanceledOnTouchOutside(false);
                this.progressDialog.show();
            }
        }
    }

    /**
     * Clears the selection if every image is selected; otherwise it selects every index, so 1 of 3
     * selected becomes [0, 1, 2].
     */
    private void toggleSelectAll(View view) {
        if (selectedPositions.size() == imagePaths.size()) {
            selectedPositions = new ArrayList();
            selectAllButton.setImageResource(R.drawable.ic_selection);
            deleteAllButton.setVisibility(View.GONE);
        } else {
            selectedPositions = new ArrayList<Integer>();
            for (int i = 0; i < imagePaths.size(); i++) {
                selectedPositions.add(i);
            }
            deleteAllButton.setVisibility(View.VISIBLE);
            selectAllButton.setImageResource(R.drawable.ic_select_all);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes the file at each selected index, then finishes and restarts this activity with its
     * own intent and no transition animation, so the new instance rescans the folder.
     */
    private void deleteSelectedImages(DialogInterface dialogInterface, int i) {
        for (int n = 0; n < selectedPositions.size(); n++) {
            new File((String) imagePaths.get((int) selectedPositions.get(n))).delete();
        }
        Toast.makeText(MyWorkDisplay.this, "Deleted", Toast.LENGTH_SHORT).show();
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    /**
     * The singular prompt is used only when exactly one image is selected.
     */
    private void showDeleteConfirm(View view) {
        String str;
        if (selectedPositions.size() == 1) {
            str = "Do you want to delete this photo?";
        } else {
            str = "Do you want to delete this photos?";
        }
        new AlertDialog.Builder(this, R.style.DimAlertDialog).setMessage(str).setPositiveButton("Yes", (dialogInterface, i) -> deleteSelectedImages(dialogInterface, i)).setNegativeButton("No", (dialogInterface, i) -> doNothing(dialogInterface, i)).show();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.display_my_work);

        // When AdGate.shouldShowAds returns true, the ad area is shown, an interstitial load
        // starts and a banner is added to the container; otherwise the ad area is hidden and no ad
        // objects are made.
        if (AdGate.shouldShowAds(MyWorkDisplay.this)) {
            findViewById(R.id.adlayout).setVisibility(View.VISIBLE);
            loadInterstitialAd();
            adContainer = findViewById(R.id.ad_view_container);
            bannerAd = new AdView(this);
            bannerAd.setAdUnitId(getString(R.string.pbe_banner_id));
            adContainer.addView(bannerAd);
            loadBannerAd();
        } else {
            findViewById(R.id.adlayout).setVisibility(View.GONE);
        }

        selectAllButton = findViewById(R.id.selectall);
        selectAllButton.setOnClickListener(this::toggleSelectAll);
        deleteAllButton = findViewById(R.id.deleteall);
        deleteAllButton.setOnClickListener(this::showDeleteConfirm);
        infoText = findViewById(R.id.info_txt);
        imageGrid = findViewById(R.id.image_list);
        // The task starts after the views are found because its callbacks use infoText,
        // selectAllButton and imageGrid.
        new LoadImagesTask().execute();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            public void handleOnBackPressed() {
                // Pressing back with a selection only leaves selection mode; pressing back with
                // none shows the interstitial if one is loaded and closes the screen.
                if (selectedPositions.isEmpty()) {
                    showInterstitialAd();
                    finish();
                    return;
                }
                selectedPositions = new ArrayList();
                selectAllButton.setImageResource(R.drawable.ic_selection);
                deleteAllButton.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(this::goBack);
    }
}
