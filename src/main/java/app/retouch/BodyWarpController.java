/*
 * Runs an interactive body-warp tool over an image view. A draggable, resizable frame marks a
 * region, and a seek bar pushes that region's inner columns sideways through a bitmap mesh drawn
 * into a mutable copy of the source bitmap. Pressing a frame handle, pressing undo, or ending a
 * pinch or pan commits the open warp as a history step: the unwarped region is written to a
 * private PNG named by step number, and a WarpSnapshot keeps the mesh and offset. Undo and redo
 * pass those files to FrameLoader, whose callback onFrameLoaded either paints the saved region
 * back or warps it again. historyIndex, pendingIndex and lastHistoryIndex track the current step,
 * the step being loaded and the newest redoable step, and restoreOriginal tears everything down.
 */
package app.retouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talbetix.bodyretouchperfectfigure.Display.BodyPartEditDisplay;
import com.talbetix.bodyretouchperfectfigure.R;
import com.talbetix.bodyretouchperfectfigure.Utilsperfectfigure.CustomSeekBarprfctfigr;
import com.talbetix.bodyretouchperfectfigure.Utilsperfectfigure.ResizedImageprfctfigr;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import loader.FrameLoader;

public class BodyWarpController implements BodyPartEditDisplay.DisplayListener, View.OnClickListener, View.OnTouchListener, ResizedImageprfctfigr.ScaleMoveListener, FrameLoader.FrameLoadCallback {
    /**
     * View ids for the overlay's guide lines. The two half lines are constrained to mainLine
     * through its id, so mainLine must keep one.
     */
    private static final int LINE_MAIN = 3001;
    private static final int LINE_LEFT_HALF = 3002;
    private static final int LINE_RIGHT_HALF = 3003;
    /**
     * The centre move handle is sized to the frame's minimum size divided by this, so a 160 px
     * minimum gives a 64 px handle.
     */
    private static final float CORNER_DIVIDER = 2.5f;

    /**
     * Smallest frame height and width, four times the intrinsic size of the top and left arrow
     * drawables. Handle drags that would go below them are ignored.
     */
    private int minHeight;
    private int minWidth;
    private BodyPartEditDisplay display;
    private Bitmap regionBitmap;
    private LinearLayout seekbarLayout;
    private Bitmap originalBitmap;
    /**
     * Number of the current history step, 0 before any commit. It is volatile because the
     * PNG-writing thread reads it, and restoreOriginal sets it to -1.
     */
    private volatile int historyIndex;
    private int imageHeight;
    private int imageWidth;
    /**
     * Per-vertex x shift applied per 50 progress units. The y entries and the outer columns stay
     * 0, so only the inner columns move, and only horizontally.
     */
    private float[] falloffWeights;
    private CustomSeekBarprfctfigr warpSeekBar;
    private int gridColumns;
    private int gridRows;
    /**
     * Top-left of the warped region in bitmap pixels, clipped to be non-negative. Set when a warp
     * starts and used every time a step is drawn.
     */
    private int cropX;
    private int cropTop;
    private int meshSize;
    /**
     * One WarpSnapshot per committed step. Step k sits at list index k - 1 because historyIndex is
     * raised before the snapshot is added.
     */
    private List history;
    /**
     * Current mesh as x,y pairs per vertex in row-major order, relative to regionBitmap. It starts
     * as a regular grid and accumulates the seek-bar shifts.
     */
    private float[] meshVertices;
    private ResizedImageprfctfigr imageView;
    /**
     * Highest step that has a saved file. Redo is possible while pendingIndex is below it.
     */
    private int lastHistoryIndex;
    /**
     * Progress seen at the previous change. The mesh moves by the difference, so this must be 0
     * whenever a new mesh is built.
     */
    private long lastProgress;
    /**
     * Target step of an undo or redo. It differs from historyIndex while a load is in flight, and
     * that blocks further undo or redo.
     */
    private int pendingIndex;
    private ConstraintLayout warpFrame;
    /**
     * True from a successful seek-bar start until commitWarpStep. While it is true, regionBitmap,
     * the mesh and the crop values belong to the uncommitted step.
     */
    private boolean warping;
    private ImageView centerHandle;
    private ImageView bottomHandle;
    private ImageView leftHandle;
    private ImageView rightHandle;
    private ImageView cropHandle;
    /**
     * Nine-entry buffer for the image view's matrix. Entries 0 and 4 are the scales, and entries 2
     * and 5 are the translations.
     */
    private float[] matrixValues;
    private FrameLayout doneButton;
    private ConstraintLayout bottomUtils;
    private ConstraintLayout pageLayout;
    private Canvas canvas;
    private Bitmap workingBitmap;
    /**
     * Frame translation, frame size and raw touch point captured on ACTION_DOWN. Every move is
     * computed from these values, not from the previous move.
     */
    private float startFrameX;
    private float startFrameY;
    private float startFrameWidth;
    private float startFrameHeight;
    private float touchDownX;
    private float touchDownY;
    /**
     * minCellSize is used as the fixed mesh column count (10), and maxCellSize as the row cap
     * (30).
     */
    private int maxCellSize = 30;
    private int minCellSize = 10;

    /**
     * Seek-bar callbacks. The first drag builds the mesh and each change moves it. The step stays
     * open across several drags until something commits it.
     */
    private CustomSeekBarprfctfigr.SeekBarChangeListener seekListener = new CustomSeekBarprfctfigr.SeekBarChangeListener() {
        @Override
        public void onProgressChanged(CustomSeekBarprfctfigr seekBar, long progress) {
            BodyPartEditDisplay.bodyPartPercentText.setText(progress + "%");
            if (warping) {
                long delta = progress - lastProgress;
                lastProgress = progress;
                for (int i = 0; i < meshSize; i = i + 2) {
                    // Moving by the difference keeps the total shift at progress / 50 times the
                    // weight. With weight 16, going from 0 to 30 moves the vertex 9.6 px, then 30
                    // to 50 moves it another 6.4 px, 16 px in all.
                    meshVertices[i] = meshVertices[i] + ((float) delta) * falloffWeights[i] / 50.0f;
                }
                // The mesh is always drawn from regionBitmap, the region as it was before the warp
                // began. Redrawing it at cropX/cropTop with the accumulated vertices replaces the
                // previous step rather than stacking warps.
                Bitmap stepBitmap = Bitmap.createBitmap(regionBitmap.getWidth(),
                        regionBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                new Canvas(stepBitmap).drawBitmapMesh(regionBitmap, gridColumns, gridRows, meshVertices, 0, null, 0, null);
                canvas.drawBitmap(stepBitmap, (float) cropX, (float) cropTop, null);
                stepBitmap.recycle();
                imageView.invalidate();
            }
        }

        // Builds the region and mesh only when no step is open, so a later drag continues the same
        // warp from lastProgress. The frame is hidden during the drag so it does not cover the
        // preview.
        @Override
        public void onStartTrackingTouch(CustomSeekBarprfctfigr seekBar) {
            int cropHeight;
            int cropWidth;
            int i;
            warpFrame.setVisibility(View.INVISIBLE);
            if (!warping) {
                lastProgress = 0;
                // Map the frame's on-screen rectangle into bitmap coordinates
                imageView.getImageMatrix().getValues(matrixValues);
                // Converts view translation to bitmap pixels through the matrix. With translationX
                // 300, transX 100 and scale 2, cropX is (300 - 100) / 2 = 100.
                cropX = Math.round((warpFrame.getTranslationX() - matrixValues[2]) / matrixValues[0]);
                cropTop = Math.round((warpFrame.getTranslationY() - matrixValues[5]) / matrixValues[4]);
                cropWidth = Math.round(((float) warpFrame.getWidth()) / matrixValues[0]);
                cropHeight = Math.round(((float) warpFrame.getHeight()) / matrixValues[4]);
                float halfWidth = ((float) cropWidth) / 2.0f;
                float cropCenterX = halfWidth;
                float cropCenterY = ((float) cropHeight) / 2.0f;
                float cropTopOffset = 0.0f;
                // Left overflow: the width loses the hidden part, and the centre moves into region
                // coordinates. For example, cropX -20 with width 200 gives width 180 and centre
                // 80.
                if (cropX < 0) {
                    cropWidth += cropX;
                    cropCenterX = ((float) cropX) + cropCenterX;
                    cropX = 0;
                }
                // Top overflow keeps the full-height centre and records the hidden rows in
                // cropTopOffset instead, so the sine below still peaks at the frame's middle.
                if (cropTop < 0) {
                    cropTopOffset = (float) (-cropTop);
                    cropHeight += cropTop;
                    cropTop = 0;
                }
                // Clips the right and bottom edges to the bitmap so createBitmap stays in bounds.
                cropWidth = Math.min(cropWidth, workingBitmap.getWidth() - cropX);
                cropHeight = Math.min(cropHeight, workingBitmap.getHeight() - cropTop);
                // A region under 50 px in either direction leaves warping false, and
                // onStopTrackingTouch then resets the bar to 0.
                if (cropWidth >= 50 && cropHeight >= 50) {
                    regionBitmap = Bitmap.createBitmap(workingBitmap, cropX, cropTop, cropWidth, cropHeight);
                    // Ten columns. Rows are one per 10 px of height, capped at 30, so height 200
                    // gives 20 rows, 400 gives 30, and the 50 px minimum gives 5.
                    gridColumns = minCellSize;
                    float cellWidth = ((float) cropWidth) / ((float) gridColumns);
                    gridRows = Math.min(cropHeight / 10, maxCellSize);
                    float cellHeight = ((float) cropHeight) / ((float) gridRows);
                    // Two floats per vertex on an 11 by (rows + 1) grid, so 20 rows gives 11 * 21
                    // * 2 = 462.
                    meshSize = (gridColumns + 1) * 2 * (gridRows + 1);
                    meshVertices = new float[meshSize];
                    falloffWeights = new float[meshSize];
                    for (i = 0; i < meshSize; i = i + 2) {
                        // i / 2 is the vertex number. The column is its remainder by 11 and the
                        // row is its quotient.
                        int col = (i / 2) % (gridColumns + 1);
                        float srcX = ((float) col) * cellWidth;
                        float srcY = ((float) ((i / 2) / (gridColumns + 1))) * cellHeight;
                        meshVertices[i] = srcX;
                        meshVertices[i + 1] = srcY;
                        // Inner columns shift horizontally, scaled by distance from the centre and a sine over the height
                        if (!(col == 0 || col == gridColumns)) {
                            // The weight is zero at the frame's top and bottom and largest at its
                            // middle. It grows with distance from the centre line and takes the
                            // sign of the side. For width 200 (cellWidth 20, halfWidth 100), the
                            // column at x 180 gets 20 * 80 / 100 = 16 at mid-height, and the
                            // column at x 20 gets -16.
                            falloffWeights[i] = (float) Math.sin((srcY + cropTopOffset) * Math.PI / (cropCenterY * 2.0f)) * cellWidth * (srcX - cropCenterX) / halfWidth;
                        }
                    }
                    warping = true;
                }
            }
        }

        @Override
        public void onStopTrackingTouch(CustomSeekBarprfctfigr seekBar) {
            // With no open step the bar snaps back to 0, so the bar never shows a position that
            // has no mesh to apply it to.
            if (!warping) {
                warpSeekBar.setProgress(0.0);
                BodyPartEditDisplay.bodyPartPercentText.setText("0%");
            }
            warpFrame.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Holds what redo needs to warp a saved unwarped region again: the final mesh, where the
     * region sits in the bitmap, and the mesh's column and row counts.
     */
    class WarpSnapshot {
        float[] meshVertices;
        float offsetX;
        float offsetY;
        int meshWidth;
        int meshHeight;

        WarpSnapshot(float[] meshVertices, float offsetX, float offsetY,
                     int meshWidth, int meshHeight) {
            this.meshVertices = meshVertices;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.meshWidth = meshWidth;
            this.meshHeight = meshHeight;
        }
    }

    /**
     * Takes over the display immediately. The overlay centring reads imageView's size at this
     * moment.
     */
    public BodyWarpController(Bitmap originalBitmap, BodyPartEditDisplay display, ResizedImageprfctfigr imageView) {
        this.history = new ArrayList();
        this.matrixValues = new float[9];
        this.originalBitmap = originalBitmap;
        this.display = display;
        this.imageView = imageView;
        bindViews();
    }

    /**
     * Tears the tool down through restoreOriginal.
     */
    @Override
    public void setSaving(boolean saving) {
        restoreOriginal(saving);
    }

    /**
     * Takes over the display's shared buttons, seek bar and image view. restoreOriginal hands each
     * one back, so anything added here needs a matching reset there.
     */
    private void bindViews() {
        this.bottomUtils = this.display.findViewById(R.id.mBottomUtils);
        this.doneButton = this.display.findViewById(R.id.mDoneButton);
        this.pageLayout = this.display.findViewById(R.id.page);
        this.seekbarLayout = this.display.findViewById(R.id.seekbarWithTwoIcon);
        this.warpSeekBar = this.display.findViewById(R.id.SWTI_seekbar);
        ((ImageView) this.display.findViewById(R.id.SWTI_1)).setImageResource(R.mipmap.hipsl);
        ((ImageView) this.display.findViewById(R.id.SWTI_2)).setImageResource(R.mipmap.hipsr);
        this.display.isLoading = false;
        buildOverlay();

        // Edits go to this mutable copy. originalBitmap stays unchanged for the before view and
        // for restoreOriginal.
        this.workingBitmap = this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        this.canvas = new Canvas(this.workingBitmap);

        this.display.undoButton.setOnClickListener(this);
        this.display.redoButton.setOnClickListener(this);
        this.doneButton.setOnClickListener(this);
        // Holding the before area shows originalBitmap, and any other action shows the working
        // copy again.
        this.display.beforeContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // Raw action codes: 0 (down) and 2 (move) show the original, while 3 (cancel),
                    // 1 (up) and any other action fall through to the working bitmap.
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
        });
        this.warpSeekBar.setProgress(0.0);
        BodyPartEditDisplay.bodyPartPercentText.setText("0%");
        this.warpSeekBar.setOnSeekBarChangeListener(this.seekListener);
        this.seekbarLayout.setVisibility(View.VISIBLE);
        this.imageView.setImageBitmap(this.workingBitmap);
        this.imageView.setOnScaleAndMoveInterface(this);
        this.display.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                display.onBackPressed();
            }
        });
    }

    /**
     * Builds the frame as a ConstraintLayout of edge handles and guide lines. The handle ids come
     * from existing resources, and onTouch dispatches on them.
     */
    private void buildOverlay() {
        this.warpFrame = new ConstraintLayout(this.display);

        this.centerHandle = new ImageView(this.display);
        this.centerHandle.setId(R.id.circle_center);
        this.centerHandle.setImageResource(R.drawable.arrow_up);

        this.bottomHandle = new ImageView(this.display);
        this.bottomHandle.setId(R.id.cancel_button);
        this.bottomHandle.setImageResource(R.drawable.arrow_down);

        this.leftHandle = new ImageView(this.display);
        this.leftHandle.setId(R.id.chain);
        this.leftHandle.setImageResource(R.drawable.arrow_lefthips);

        this.rightHandle = new ImageView(this.display);
        this.rightHandle.setId(R.id.checkBox);
        this.rightHandle.setImageResource(R.drawable.arrow_righthips);

        this.cropHandle = new ImageView(this.display);
        this.cropHandle.setId(R.id.centerCrop);

        FrameLayout mainLine = new FrameLayout(this.display);
        mainLine.setId(LINE_MAIN);
        mainLine.setBackgroundResource(R.drawable.transform_line_center);

        FrameLayout centerLine = new FrameLayout(this.display);
        centerLine.setBackgroundResource(R.drawable.hips_transform_line);

        FrameLayout leftHalfLine = new FrameLayout(this.display);
        leftHalfLine.setId(LINE_LEFT_HALF);
        leftHalfLine.setBackgroundResource(R.drawable.hips_transform_left_line);

        FrameLayout rightHalfLine = new FrameLayout(this.display);
        rightHalfLine.setId(LINE_RIGHT_HALF);
        rightHalfLine.setBackgroundResource(R.drawable.hips_transform_right_line);

        // For example, a 40 px arrow gives a 160 px minimum. Half the arrow height later becomes
        // the main line's top and bottom margin.
        int intrinsicHeight = this.centerHandle.getDrawable().getIntrinsicHeight();
        this.minHeight = intrinsicHeight * 4;
        this.minWidth = this.leftHandle.getDrawable().getIntrinsicWidth() * 4;

        ConstraintLayout.LayoutParams cornerCropParams = new ConstraintLayout.LayoutParams(Math.round(((float) this.minHeight) / CORNER_DIVIDER), Math.round(((float) this.minWidth) / CORNER_DIVIDER));
        cornerCropParams.leftToLeft = 0;
        cornerCropParams.rightToRight = 0;
        cornerCropParams.topToTop = 0;
        cornerCropParams.bottomToBottom = 0;
        this.cropHandle.setLayoutParams(cornerCropParams);

        ConstraintLayout.LayoutParams topEdgeParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        topEdgeParams.leftToLeft = 0;
        topEdgeParams.rightToRight = 0;
        topEdgeParams.topToTop = 0;
        this.centerHandle.setLayoutParams(topEdgeParams);

        ConstraintLayout.LayoutParams bottomEdgeParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        bottomEdgeParams.leftToLeft = 0;
        bottomEdgeParams.rightToRight = 0;
        bottomEdgeParams.bottomToBottom = 0;
        this.bottomHandle.setLayoutParams(bottomEdgeParams);

        ConstraintLayout.LayoutParams leftEdgeParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        leftEdgeParams.topToTop = 0;
        leftEdgeParams.bottomToBottom = 0;
        this.leftHandle.setLayoutParams(leftEdgeParams);

        ConstraintLayout.LayoutParams rightEdgeParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        rightEdgeParams.rightToRight = 0;
        rightEdgeParams.topToTop = 0;
        rightEdgeParams.bottomToBottom = 0;
        this.rightHandle.setLayoutParams(rightEdgeParams);

        ConstraintLayout.LayoutParams mainLineParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        mainLineParams.leftToLeft = 0;
        mainLineParams.rightToRight = 0;
        mainLineParams.topToTop = 0;
        mainLineParams.bottomToBottom = 0;
        int haloHalfHeight = intrinsicHeight / 2;
        mainLineParams.bottomMargin = haloHalfHeight;
        mainLineParams.topMargin = haloHalfHeight;
        mainLine.setLayoutParams(mainLineParams);

        ConstraintLayout.LayoutParams centerLineParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        centerLineParams.topToTop = mainLine.getId();
        centerLineParams.bottomToBottom = mainLine.getId();
        leftHalfLine.setLayoutParams(centerLineParams);

        ConstraintLayout.LayoutParams leftLineParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        leftLineParams.topToTop = mainLine.getId();
        leftLineParams.bottomToBottom = mainLine.getId();
        leftLineParams.rightToRight = 0;
        rightHalfLine.setLayoutParams(leftLineParams);

        ConstraintLayout.LayoutParams rightLineParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        rightLineParams.topToTop = 0;
        rightLineParams.bottomToBottom = 0;
        rightLineParams.leftToLeft = 0;
        rightLineParams.rightToRight = 0;
        centerLine.setLayoutParams(rightLineParams);

        this.warpFrame.addView(leftHalfLine);
        this.warpFrame.addView(rightHalfLine);
        this.warpFrame.addView(mainLine);
        this.warpFrame.addView(centerLine);
        this.warpFrame.addView(this.centerHandle);
        this.warpFrame.addView(this.rightHandle);
        this.warpFrame.addView(this.bottomHandle);
        this.warpFrame.addView(this.leftHandle);
        this.warpFrame.addView(this.cropHandle);

        ConstraintLayout.LayoutParams warpFrameParams = new ConstraintLayout.LayoutParams(this.minWidth, this.minHeight);
        this.warpFrame.setLayoutParams(warpFrameParams);
        // Index 1 inserts the frame right after the page's first child, so it draws above that
        // child.
        this.pageLayout.addView(this.warpFrame, 1);

        this.imageWidth = this.imageView.getWidth();
        this.imageHeight = this.imageView.getHeight();
        // Centres the frame over the image view using the view's current width and height.
        this.warpFrame.setTranslationX(((float) (this.imageWidth - warpFrameParams.width)) / 2.0f);
        this.warpFrame.setTranslationY(((float) (this.imageHeight - warpFrameParams.height)) / 2.0f);

        // One listener serves all five handles, and onTouch tells them apart by view id.
        this.centerHandle.setOnTouchListener(this);
        this.bottomHandle.setOnTouchListener(this);
        this.leftHandle.setOnTouchListener(this);
        this.rightHandle.setOnTouchListener(this);
        this.cropHandle.setOnTouchListener(this);
    }

    /**
     * Closes the open warp step. A zero bar only clears warping. Otherwise the step becomes
     * history step historyIndex + 1, any redo steps past it are discarded, and the unwarped region
     * is saved so undo can paint it back. The working bitmap keeps the warped pixels already
     * drawn.
     */
    private void commitWarpStep() {
        if (this.warping) {
            this.warping = false;
            if (this.warpSeekBar.getProgress() != 0) {
                int i;
                // For example, with lastHistoryIndex 5 after undoing to step 2, the new step is 3.
                // The loop deletes tool_3 to tool_5 and removes three snapshots, leaving steps 1
                // and 2 before step 3 is added.
                this.historyIndex++;
                // Drop redo entries beyond the new step
                for (i = this.historyIndex; i <= this.lastHistoryIndex; i++) {
                    this.display.deleteFile("tool_" + i + ".png");
                    this.history.remove(this.history.size() - 1);
                }
                i = this.historyIndex;
                this.lastHistoryIndex = i;
                this.pendingIndex = i;
                // The unwarped region is copied before regionBitmap is recycled. The background
                // thread writes the copy, not the recycled bitmap.
                final Bitmap copy = this.regionBitmap.copy(Bitmap.Config.ARGB_8888, true);
                this.regionBitmap.recycle();
                // Stored at list index historyIndex - 1, with its own clone of the mesh array.
                this.history.add(new WarpSnapshot((float[]) this.meshVertices.clone(), (float) this.cropX, (float) this.cropTop, this.gridColumns, this.gridRows));
                this.warpSeekBar.setProgress(0.0);
                BodyPartEditDisplay.bodyPartPercentText.setText("0%");
                final String fileName = "tool_" + this.historyIndex + ".png";
                // The Handler is bound to the calling thread's looper, so the copy is recycled
                // there once the write finishes.
                final Handler handler = new Handler();
                // Save the unwarped region in the background so the step can be undone
                new Thread(new Runnable() {
                    public void run() {
                        try (FileOutputStream fileOutputStream = display.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                            copy.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            fileOutputStream.close();
                            // restoreOriginal sets historyIndex to -1. A file finished after
                            // teardown is deleted here, since the teardown loop may already have
                            // run.
                            if (historyIndex == -1) {
                                display.deleteFile(fileName);
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        handler.post(new Runnable() {
                            public void run() {
                                copy.recycle();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Runs on every handle press. It hides the bottom tools, locks the bar until the finger lifts,
     * and commits the open step, because the frame is about to move off the warped region.
     */
    private void beginWarp() {
        this.bottomUtils.setVisibility(View.GONE);
        this.warpSeekBar.setEnabled(false);
        commitWarpStep();
    }

    /**
     * Done hands the working bitmap to the display. Undo and redo schedule a FrameLoader load 500
     * ms later and leave the state change to onFrameLoaded.
     */
    @Override
    public void onClick(View view) {
        // Single-slot arrays and a shared builder carry values into the delayed runnables, because
        // locals captured there must be final.
        final int[] name = new int[1];
        final int[] version = new int[1];
        final StringBuilder stringBuilder = new StringBuilder();
        final String str = "tool_";
        switch (view.getId()) {
            case R.id.mDoneButton:
                this.display.applyResult(this.workingBitmap);
                return;
            case R.id.mRedoButton:
                // Refused while a load is pending (pendingIndex differs from historyIndex) or at
                // the newest step. With an open warp it only commits, and that commit itself makes
                // the current step the newest.
                if (this.pendingIndex != this.historyIndex || this.pendingIndex >= this.lastHistoryIndex) {
                    Toast.makeText(this.display, "No more redo", Toast.LENGTH_SHORT).show();
                    return;
                } else if (this.warping) {
                    commitWarpStep();
                    return;
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            int i = pendingIndex;
                            name[0] = i;
                            i = i + 1;
                            version[0] = i;
                            pendingIndex = i;
                            stringBuilder.append(str);
                            stringBuilder.append(pendingIndex);
                            stringBuilder.append(".png");
                            int historyIndex = name[0];
                            int newHistoryIndex = version[0];
                            String fileName = stringBuilder.toString();
                            // Passes the current step, the target step and the target's file, so
                            // redo from step 2 loads tool_3.png.
                            FrameLoader.load(historyIndex, newHistoryIndex, fileName, BodyWarpController.this, display);
                        }
                    }, 500);
                    return;
                }
            case R.id.mUndoButton:
                // Commits first so that an open warp becomes the step being undone.
                commitWarpStep();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Uses the same pending check as redo. Step 0 is the untouched image, so
                        // it cannot be undone.
                        if (pendingIndex != historyIndex || pendingIndex <= 0) {
                            Toast.makeText(display, "No more undo", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        int i = pendingIndex;
                        name[0] = i;
                        i = i - 1;
                        version[0] = i;
                        pendingIndex = i;
                        stringBuilder.append(str);
                        // Undo reads the file of the step being left. Going from step 3 to 2 loads
                        // tool_3.png, which holds the region as it was before step 3.
                        stringBuilder.append(pendingIndex + 1);
                        stringBuilder.append(".png");
                        int historyIndex = name[0];
                        int newHistoryIndex = version[0];
                        String fileName = stringBuilder.toString();
                        FrameLoader.load(historyIndex, newHistoryIndex, fileName, BodyWarpController.this, display);
                    }
                }, 500);
                return;
            default:
                return;
        }
    }

    /**
     * Moves or resizes the frame from whichever handle is touched. Each resize keeps the frame at
     * least minWidth by minHeight and within imageWidth by imageHeight, and a resize that would
     * break a limit is dropped whole.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The event is consumed so that the handle keeps receiving the move and up events.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchDownX = event.getRawX();
            this.touchDownY = event.getRawY();
            this.startFrameX = this.warpFrame.getTranslationX();
            this.startFrameY = this.warpFrame.getTranslationY();
            this.startFrameWidth = (float) this.warpFrame.getWidth();
            this.startFrameHeight = (float) this.warpFrame.getHeight();
            beginWarp();
            return true;
        } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                this.bottomUtils.setVisibility(View.VISIBLE);
                this.warpSeekBar.setEnabled(true);
            }
            return true;
        } else {
            int newWidth;
            switch (view.getId()) {
                // Bottom handle: height follows the vertical drag while the top edge stays fixed.
                case R.id.cancel_button:
                    int newHeight = (int) ((this.startFrameHeight + event.getRawY()) - this.touchDownY);
                    if (newHeight < this.minHeight || ((float) newHeight) > ((float) this.imageHeight) - this.startFrameY) {
                        return true;
                    }
                    this.warpFrame.getLayoutParams().height = newHeight;
                    break;
                // Left handle: width shrinks as the finger moves right and the translation
                // follows, so the right edge stays put. The cap keeps the left edge at or right of
                // 0.
                case R.id.chain:
                    float offsetX = event.getRawX() - this.touchDownX;
                    newWidth = (int) (this.startFrameWidth - offsetX);
                    if (newWidth < this.minWidth || ((float) newWidth) > this.startFrameWidth + this.startFrameX) {
                        return true;
                    }
                    this.warpFrame.getLayoutParams().width = newWidth;
                    this.warpFrame.setTranslationX(this.startFrameX + offsetX);
                    break;
                // Centre handle moves the frame. x and y are checked separately, so an
                // out-of-range x skips only the x update, and an out-of-range y skips only the y
                // update.
                case R.id.centerCrop:
                    float newX = (this.startFrameX + event.getRawX()) - this.touchDownX;
                    float newY = (this.startFrameY + event.getRawY()) - this.touchDownY;
                    if (newX >= 0.0f && newX <= ((float) this.imageWidth) - this.startFrameWidth) {
                        this.warpFrame.setTranslationX(newX);
                    }
                    if (newY < 0.0f || newY > ((float) this.imageHeight) - this.startFrameHeight) {
                        return true;
                    }
                    this.warpFrame.setTranslationY(newY);
                    return true;
                // Right handle: width follows the horizontal drag, capped at the image's right
                // edge.
                case R.id.checkBox:
                    newWidth = (int) ((this.startFrameWidth + event.getRawX()) - this.touchDownX);
                    if (newWidth < this.minWidth || ((float) newWidth) > ((float) this.imageWidth) - this.startFrameX) {
                        return true;
                    }
                    this.warpFrame.getLayoutParams().width = newWidth;
                    break;
                // Top handle: the vertical mirror of the left handle, keeping the bottom edge
                // fixed.
                case R.id.circle_center:
                    float dy = event.getRawY() - this.touchDownY;
                    newHeight = (int) (this.startFrameHeight - dy);
                    if (newHeight < this.minHeight || ((float) newHeight) > this.startFrameHeight + this.startFrameY) {
                        return true;
                    }
                    this.warpFrame.getLayoutParams().height = newHeight;
                    this.warpFrame.setTranslationY(this.startFrameY + dy);
                    break;
                default:
                    return true;
            }
            // Changes to the layout params take effect only after a new layout pass.
            this.warpFrame.requestLayout();
            return true;
        }
    }

    /**
     * Receives a loaded step file. The branches expect name to be the target step and version the
     * step being left. A null bitmap only rolls pendingIndex back to version, so undo and redo are
     * accepted again.
     */
    @Override
    public void onFrameLoaded(Bitmap loadedBitmap, int version, int name) {
        if (loadedBitmap != null) {
            // Redo applies when name is above both version and historyIndex, and undo when it is
            // below both. Anything else leaves the bitmap unchanged, but the loaded bitmap is
            // still recycled.
            if (name <= version || this.historyIndex >= name) {
                if (name < version && name < this.historyIndex) {
                    // Undo: paint the saved unwarped region back
                    this.canvas.drawBitmap(loadedBitmap, ((WarpSnapshot) this.history.get(name)).offsetX, ((WarpSnapshot) this.history.get(name)).offsetY, null);
                    this.historyIndex = name;
                    this.pendingIndex = name;
                }
            } else {
                // Redo: warp the saved region again with the recorded mesh
                Bitmap stepBitmap = Bitmap.createBitmap(loadedBitmap.getWidth(), loadedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                // For example, redo to step 3 uses list entry 2. The saved region is warped into a
                // fresh bitmap and drawn at the step's offset.
                WarpSnapshot snapshot = (WarpSnapshot) this.history.get(name - 1);
                new Canvas(stepBitmap).drawBitmapMesh(loadedBitmap, snapshot.meshWidth, snapshot.meshHeight, snapshot.meshVertices, 0, null, 0, null);
                this.canvas.drawBitmap(stepBitmap, snapshot.offsetX, snapshot.offsetY, null);
                stepBitmap.recycle();
                this.historyIndex = name;
                this.pendingIndex = name;
            }
            this.imageView.invalidate();
            loadedBitmap.recycle();
            return;
        }
        this.pendingIndex = version;
    }

    /**
     * Ends the open step whenever a pinch or pan finishes, so the next bar drag recomputes the
     * crop from the new image matrix.
     */
    @Override
    public void onScaleMoveEnd(float deltaScale, float deltaX, float deltaY, float centerX) {
        commitWarpStep();
    }

    /**
     * Deletes every step file, recycles the bitmaps this object made, removes the overlay, and
     * returns the shared views' listeners to the display, leaving the original on screen. The
     * controller cannot be reused afterwards because workingBitmap is recycled.
     */
    private void restoreOriginal(boolean saving) {
        for (int i = 0; i <= this.lastHistoryIndex; i++) {
            this.display.deleteFile("tool_" + i + ".png");
        }
        // -1 tells any PNG write still running to delete its file.
        this.historyIndex = -1;
        if (!(this.regionBitmap == null || this.regionBitmap.isRecycled())) {
            this.regionBitmap.recycle();
        }
        this.workingBitmap.recycle();
        this.warpFrame.removeAllViews();
        this.pageLayout.removeView(this.warpFrame);
        this.history.clear();
        this.centerHandle.setOnTouchListener(null);
        this.bottomHandle.setOnTouchListener(null);
        this.leftHandle.setOnTouchListener(null);
        this.rightHandle.setOnTouchListener(null);
        this.cropHandle.setOnTouchListener(null);
        this.seekbarLayout.setVisibility(View.GONE);
        // These resets match bindViews listener for listener.
        this.display.undoButton.setOnClickListener(this.display);
        this.display.redoButton.setOnClickListener(this.display);
        this.warpSeekBar.setOnSeekBarChangeListener(null);
        this.imageView.setOnScaleAndMoveInterface(null);
        this.doneButton.setOnClickListener(null);
        this.display.backButton.setOnClickListener(this.display);
        this.display.beforeContainer.setOnTouchListener(this.display);
        this.imageView.setImageBitmap(this.originalBitmap);
    }
}
