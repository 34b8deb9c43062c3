/*
 * Applies a horizontal mesh warp to a user-chosen rectangle of a photo and keeps an undo/redo
 * history of those warps. The constructor binds the views and, a little later, lays a draggable,
 * resizable frame over the image. Touching the seek bar turns the frame's area into a grid of
 * vertices. Each progress change shifts their x coordinates and redraws the warped region into a
 * mutable copy of the bitmap. saveState commits a warp when a frame handle is touched, the image
 * is panned or zoomed, or undo/redo is pressed: the vertices go into history and the unwarped
 * region is written to a private PNG on a background thread. Undo and redo ask FrameLoader for one
 * of those PNGs, and onFrameLoaded either pastes it back or warps it again.
 */
package app.retouch;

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

/**
 * Serves as the listener for its own handle touches, undo/redo/done clicks, the end of image pan
 * or zoom, and asynchronous frame loads, so all of these callbacks share the fields below.
 */
public class BodyWarpEditor implements BodyPartEditDisplay.DisplayListener, View.OnClickListener, View.OnTouchListener, ResizedImageprfctfigr.ScaleMoveListener, FrameLoader.FrameLoadCallback {
    private BodyPartEditDisplay editDisplay;

    private ResizedImageprfctfigr scaleView;

    private Bitmap originalBitmap;


    private LinearLayout seekbarLayout;
    private CustomSeekBarprfctfigr seekBar;
    private FrameLayout doneButton;

    private ConstraintLayout pageLayout;

    private ConstraintLayout cropFrame;
    private ImageView topHandle;
    private ImageView bottomHandle;
    private ImageView leftHandle;
    private ImageView rightHandle;
    private ImageView resizeHandle;

    /**
     * Upper bound on mesh rows; the row count is the region height divided by 10, capped at this
     * value.
     */
    private int minSize = 30;
    /**
     * Minimum frame size in view pixels, set from the arrow icons in createCropFrame and enforced
     * by onTouch.
     */
    private int minHeight;
    private int minWidth;
    /**
     * Size of scaleView when the frame was created; the drag bounds in onTouch use these, not the
     * bitmap size.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Fixed number of mesh columns.
     */
    private int cellSize = 10;

    private ConstraintLayout bottomUtils;

    /**
     * True from the moment onStartTrackingTouch builds a mesh until saveState commits or drops it;
     * while it is true, further slider drags keep warping the same mesh.
     */
    private boolean meshDirty;

    /**
     * Raw pointer position and frame geometry captured on ACTION_DOWN; every ACTION_MOVE measures
     * its delta from these values, so the frame follows the finger without drift.
     */
    private float touchRawX;
    private float touchRawY;
    private float startX;
    private float startTranslationY;
    private float startWidth;
    private float startHeight;

    /**
     * Mutable copy of the original that every warp and every undo/redo paste is drawn into through
     * canvas; Done hands this bitmap back.
     */
    private Bitmap editedBitmap;
    private Canvas canvas;

    /**
     * History cursors. currentIndex is the step being shown and changes as soon as a load starts;
     * savedIndex is the step confirmed on the bitmap; lastIndex is the newest step available for
     * redo. Steps count from 1, and step k is stored as tool_k.png and as history entry k-1.
     */
    private int currentIndex;
    private int lastIndex;
    /**
     * Read by the PNG writer thread; resetEditor sets it to -1, so a write that finishes
     * afterwards deletes its own file.
     */
    private volatile int savedIndex;
    private List history=new ArrayList<MeshState>();

    /**
     * Top-left corner of the warped region, in bitmap pixels.
     */
    private int offsetX, offsetY;
    /**
     * Unwarped pixels of the region, cut from editedBitmap when the mesh is built; every progress
     * change redraws from this bitmap, so warps never compound.
     */
    private Bitmap meshBitmap;
    private int vertexCount;
    /**
     * Interleaved x,y coordinates of (meshColumns+1)*(meshRows+1) points, stored row by row;
     * weights holds each vertex's x shift for a slider value of 50.
     */
    private float[] mesh;
    private float[] weights;
    private int meshColumns,meshRows;
    /**
     * Stored as the negated slider value, so mesh[i] always equals its grid position plus
     * weights[i] * slider / 50.
     */
    private long progress;
    /**
     * Scratch array for the image matrix: per android.graphics.Matrix, indices 0 and 4 are the x
     * and y scale, and 2 and 5 the translation.
     */
    private float[] matrixValues = new float[9];
    /**
     * One committed warp: its final vertices and where the region sits in bitmap pixels, which is
     * enough to redraw it from the unwarped PNG on redo.
     */
    class MeshState {
        float[] vertices;
        float left;
        float top;
        int columns;
        int rows;
        MeshState(float vertices[], float left, float top, int columns, int rows) {
            this.vertices = vertices;
            this.left = left;
            this.top = top;
            this.columns = columns;
            this.rows = rows;
        }
    }


    public BodyWarpEditor(Bitmap originalBitmap, BodyPartEditDisplay bodyPartEditDisplay, ResizedImageprfctfigr resizedImage) {
        this.originalBitmap = originalBitmap;
        this.editDisplay = bodyPartEditDisplay;
        this.scaleView = resizedImage;
        bindViews();
    }

    /**
     * Ends the tool. It deletes every step file up to lastIndex, frees the bitmaps, removes the
     * frame and clears history. It then hands the undo, redo, back and before controls back to the
     * display and shows the original bitmap again.
     */
    private void resetEditor(boolean shouldSave) {
        for (int i = 0; i <= lastIndex; i++) {
            editDisplay.deleteFile("tool_" + i + ".png");
        }

        // -1 also tells any PNG writer still running to delete the file it has just written.
        savedIndex = -1;
        if (meshBitmap != null && !meshBitmap.isRecycled()) {
            meshBitmap.recycle();
        }

        editedBitmap.recycle();

        cropFrame.removeAllViews();
        pageLayout.removeView(cropFrame);
        history.clear();

        topHandle.setOnTouchListener(null);
        bottomHandle.setOnTouchListener(null);
        leftHandle.setOnTouchListener(null);
        rightHandle.setOnTouchListener(null);
        resizeHandle.setOnTouchListener(null);

        seekbarLayout.setVisibility(View.GONE);

        editDisplay.undoButton.setOnClickListener(editDisplay);
        editDisplay.redoButton.setOnClickListener(editDisplay);
        seekBar.setOnSeekBarChangeListener(null);
        scaleView.setOnScaleAndMoveInterface(null);
        doneButton.setOnClickListener(null);
        editDisplay.backButton.setOnClickListener(editDisplay);
        editDisplay.beforeContainer.setOnTouchListener(editDisplay);

        scaleView.setImageBitmap(originalBitmap);
    }

    /**
     * Builds the frame overlay: lines on the left, centre and right, an arrow handle on each side
     * and a move handle in the middle, all in one ConstraintLayout. The frame's size lives in its
     * layout params and its position in its translation.
     */
    private void createCropFrame() {
        cropFrame = new ConstraintLayout(editDisplay);

        topHandle = new ImageView(editDisplay);
        topHandle.setId(R.id.circle_center);
        topHandle.setImageResource(R.drawable.arrow_up);

        bottomHandle = new ImageView(editDisplay);
        bottomHandle.setId(R.id.cancel_button);
        bottomHandle.setImageResource(R.drawable.arrow_down);

        leftHandle = new ImageView(editDisplay);
        leftHandle.setId(R.id.chain);
        leftHandle.setImageResource(R.drawable.arrow_left);

        rightHandle = new ImageView(editDisplay);
        rightHandle.setId(R.id.checkBox);
        rightHandle.setImageResource(R.drawable.arrow_right);

        resizeHandle = new ImageView(editDisplay);
        resizeHandle.setId(R.id.centerCrop);
        resizeHandle.setImageResource(R.drawable.resize);

        FrameLayout centerLine = new FrameLayout(editDisplay);
        // The ids let the side handles constrain themselves to these lines.
        centerLine.setId(4001);
        centerLine.setBackgroundResource(R.drawable.transform_line_center);

        FrameLayout leftLine = new FrameLayout(editDisplay);
        leftLine.setId(4002);
        leftLine.setBackgroundResource(R.drawable.transform_line_left);

        FrameLayout rightLine = new FrameLayout(editDisplay);
        rightLine.setId(4003);
        rightLine.setBackgroundResource(R.drawable.transform_line_right);

        // The minimum frame size comes from the arrow drawables; for example, 48 px icons give a
        // minimum of 144 wide by 192 high.
        int iconHeight = topHandle.getDrawable().getIntrinsicHeight();
        minHeight = iconHeight * 4;
        int iconWidth = leftHandle.getDrawable().getIntrinsicWidth();
        minWidth = iconWidth * 3;

        ConstraintLayout.LayoutParams resizeParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        resizeParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        resizeParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        resizeParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        resizeParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        resizeHandle.setLayoutParams(resizeParams);

        ConstraintLayout.LayoutParams topParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        topParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        topParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        topParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        topHandle.setLayoutParams(topParams);

        ConstraintLayout.LayoutParams bottomParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        bottomParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        bottomParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        bottomParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        bottomHandle.setLayoutParams(bottomParams);

        // Each side handle is centred on the inner edge of its line and vertically on the centre
        // line.
        ConstraintLayout.LayoutParams leftParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        leftParams.leftToRight = leftLine.getId();
        leftParams.rightToRight = leftLine.getId();
        leftParams.topToTop = centerLine.getId();
        leftParams.bottomToBottom = centerLine.getId();
        leftHandle.setLayoutParams(leftParams);

        ConstraintLayout.LayoutParams rightParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        rightParams.leftToLeft = rightLine.getId();
        rightParams.rightToLeft = rightLine.getId();
        rightParams.topToTop = centerLine.getId();
        rightParams.bottomToBottom = centerLine.getId();
        rightHandle.setLayoutParams(rightParams);

        // Margins of half an icon make the centre line run from the middle of the top arrow to the
        // middle of the bottom arrow.
        ConstraintLayout.LayoutParams centerParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        centerParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        centerParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        centerParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        centerParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        centerParams.topMargin = iconHeight / 2;
        centerParams.bottomMargin = iconHeight / 2;
        centerLine.setLayoutParams(centerParams);

        ConstraintLayout.LayoutParams leftLineParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        leftLineParams.topToTop = centerLine.getId();
        leftLineParams.bottomToBottom = centerLine.getId();
        leftLine.setLayoutParams(leftLineParams);

        ConstraintLayout.LayoutParams rightLineParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        rightLineParams.topToTop = centerLine.getId();
        rightLineParams.bottomToBottom = centerLine.getId();
        rightLineParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        rightLine.setLayoutParams(rightLineParams);

        cropFrame.addView(leftLine);
        cropFrame.addView(rightLine);
        cropFrame.addView(centerLine);

        cropFrame.addView(topHandle);
        cropFrame.addView(rightHandle);
        cropFrame.addView(bottomHandle);
        cropFrame.addView(leftHandle);

        cropFrame.addView(resizeHandle);

        ConstraintLayout.LayoutParams frameParams = new ConstraintLayout.LayoutParams(minWidth, minHeight);
        cropFrame.setLayoutParams(frameParams);

        // Index 1 puts the frame just above the page's first child in drawing order.
        pageLayout.addView(cropFrame, 1);

        // Drag bounds are measured against the image view's size at this moment.
        imageWidth = scaleView.getWidth();
        imageHeight = scaleView.getHeight();

        // Centres the frame; for example, a 1080x1500 view and a 144x192 frame give a translation
        // of (468, 654).
        cropFrame.setTranslationX((imageWidth - frameParams.width) / 2f);
        cropFrame.setTranslationY((imageHeight - frameParams.height) / 2f);

        topHandle.setOnTouchListener(this);
        bottomHandle.setOnTouchListener(this);
        leftHandle.setOnTouchListener(this);
        rightHandle.setOnTouchListener(this);
        resizeHandle.setOnTouchListener(this);
    }

    /**
     * Takes over the display's shared controls for this tool and prepares a mutable copy of the
     * original as the edit target.
     */
    private void bindViews(){

        bottomUtils = editDisplay.findViewById(R.id.mBottomUtils);
        doneButton = editDisplay.findViewById(R.id.mDoneButton);
        pageLayout = editDisplay.findViewById(R.id.page);
        seekbarLayout = editDisplay.findViewById(R.id.seekbarWithTwoIcon);
        seekBar = editDisplay.findViewById(R.id.SWTI_seekbar);
        ImageView iconLeft = editDisplay.findViewById(R.id.SWTI_1);
        ImageView iconRight = editDisplay.findViewById(R.id.SWTI_2);
        iconLeft.setImageResource(R.mipmap.waist);
        iconRight.setImageResource(R.mipmap.waist);

        editDisplay.isLoading =false;
        // Frame creation runs 100 ms later on this thread's looper, so the sizes createCropFrame
        // reads from scaleView are the ones at that time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                createCropFrame();
            }
        }, 100);

        // All warps go into this copy; the original stays untouched for the before view and for
        // reset.
        editedBitmap= originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(editedBitmap);

        editDisplay.undoButton.setOnClickListener(this);
        editDisplay.redoButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        editDisplay.beforeContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_CANCEL, ACTION_UP and any other action end up at the line below, which
                // shows the edited bitmap again.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    // While the finger is down the original is shown for comparison; release
                    // sets the edited bitmap back.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        scaleView.setImageBitmap(originalBitmap);
                        return true;
                }

                scaleView.setImageBitmap(editedBitmap);
                return true;
            }
        });

        // Reset to zero before the listener is attached, so no mesh work is triggered.
        seekBar.setProgress(0.0);
        BodyPartEditDisplay.bodyPartPercentText.setText("0%");

        seekBar.setOnSeekBarChangeListener(progressListener);
        seekbarLayout.setVisibility(View.VISIBLE);

        scaleView.setImageBitmap(editedBitmap);
        scaleView.setOnScaleAndMoveInterface(this);

        editDisplay.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDisplay.onBackPressed();
            }
        });
    }

    /**
     * The start of a slider drag builds a mesh for the frame's area, each change warps it again,
     * and the stop shows the frame again.
     */
    private CustomSeekBarprfctfigr.SeekBarChangeListener progressListener = new CustomSeekBarprfctfigr.SeekBarChangeListener() {
        @Override
        public void onProgressChanged(CustomSeekBarprfctfigr seekBar, long progress) {
            BodyPartEditDisplay.bodyPartPercentText.setText(progress + "%");
            // Without a pending mesh (none was built, or the region was too small), only the
            // percentage text changes.
            if (meshDirty) {
                // Negation maps slider value s to -s; the field progress still holds the previous
                // negated value.
                if (progress > 0) {
                    progress = 0 - progress;
                } else if (progress < 0) {
                    progress = Math.abs(progress);
                }

                // diff is the change in slider value since the last call. Moving from 0 to 20
                // gives 0 - (-20) = 20, so each x shifts by 0.4 times its weight; returning to 0
                // gives -20 and undoes the shift exactly.
                long diff = BodyWarpEditor.this.progress - progress;
                BodyWarpEditor.this.progress = progress;

                // Only even indices, the x coordinates, move; every y stays on the grid.
                for (int i = 0; i < vertexCount; i += 2) {
                    // change x coord
                    mesh[i] += weights[i] * diff / 50f;
                }

                // The mesh is always drawn from the unwarped meshBitmap into a fresh bitmap, which
                // is then drawn over the region at its bitmap offset, so the result depends only
                // on the current slider value.
                Bitmap tmp = Bitmap.createBitmap(meshBitmap.getWidth(), meshBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tmpCanvas = new Canvas(tmp);

                tmpCanvas.drawBitmapMesh(meshBitmap, meshColumns, meshRows, mesh, 0, null, 0, null);

                canvas.drawBitmap(tmp, offsetX, offsetY, null);
                tmp.recycle();
                scaleView.invalidate();
            }
        }

        // Hides the frame and, unless a mesh is already pending, builds one for the region under
        // the frame. A pending mesh is reused, so a second drag continues from the current slider
        // value.
        @Override
        public void onStartTrackingTouch(CustomSeekBarprfctfigr seekBar) {
            cropFrame.setVisibility(View.INVISIBLE);
            if (meshDirty) return;

            progress = 0;

            // Maps the frame from view pixels to bitmap pixels as (view - translate) / scale. With
            // translationX 300, translate 60 and scale 0.5, offsetX is 480, and a 200 px wide
            // frame covers 400 bitmap pixels.
            scaleView.getImageMatrix().getValues(matrixValues);

            offsetX = Math.round((cropFrame.getTranslationX() - matrixValues[2]) / matrixValues[0]);
            offsetY = Math.round((cropFrame.getTranslationY() - matrixValues[5]) / matrixValues[4]);

            int width = Math.round(cropFrame.getWidth() / matrixValues[0]);
            int height = Math.round(cropFrame.getHeight() / matrixValues[4]);

            float centerX = width / 2f;
            float centerY = height / 2f;
            float pivotX = centerX;

            float translateY = 0;

            // Any part of the frame left of the image is cut off, and pivotX shifts with it so the
            // warp stays centred on the frame's middle. For example, offsetX -40 with width 400
            // gives width 360 and pivotX 160.
            if (offsetX < 0) {
                width += offsetX;
                pivotX = offsetX + centerX;
                offsetX = 0;
            }

            // When the frame is cut off above the image, translateY keeps the sine in the weights
            // aligned to the frame's uncut top.
            if (offsetY < 0) {
                translateY = -offsetY;
                height += offsetY;
                offsetY = 0;
            }

            // Also clips the region at the right and bottom edges of the bitmap.
            width = Math.min(width, editedBitmap.getWidth() - offsetX);
            height = Math.min(height, editedBitmap.getHeight() - offsetY);

            // A region under 50 px in either direction gets no mesh; meshDirty stays false, and
            // onStopTrackingTouch resets the slider.
            if (width < 50 || height < 50) return;

            meshBitmap = Bitmap.createBitmap(editedBitmap, offsetX, offsetY, width, height);

            // Grid example: a 200x250 region gives 10 columns of 20 px and min(25, 30) = 25 rows
            // of 10 px, so 11*26 points and 572 floats.
            meshColumns = cellSize;
            float cellWidth = (float) width / meshColumns;
            meshRows = Math.min(height / 10, minSize);
            float cellHeight = (float) height / meshRows;

            vertexCount = 2 * (meshColumns + 1) * (meshRows + 1);
            mesh = new float[vertexCount];
            weights = new float[vertexCount];

            // Lays out the grid points row by row. Weight example: with width 200 (centerX 100,
            // cellWidth 20), a vertex at x 180 on the middle row has sine 1 and weight 20 * 80 /
            // 100 = 16, so slider 50 moves it 16 px right. Vertices left of pivotX get negative
            // weights and move left.
            for (int i = 0; i < vertexCount; i += 2) {
                int j = i / 2;
                int mod = j % (meshColumns + 1);
                float x = cellWidth * mod;
                float y = cellHeight * (j / (meshColumns+1));
                mesh[i] = x;
                mesh[i + 1] = y;

                // Vertices in the first and last columns keep weight 0, so the region's left and
                // right edges never move.
                if (mod == 0 || mod == meshColumns) continue;

                // sine falloff over the frame height, scaled by the distance from the pivot column
                weights[i] = (float) Math.sin(Math.PI * (y + translateY) / (centerY * 2f)) *
                        cellWidth * (x - pivotX) / centerX;
            }

            // Marks the mesh as pending until saveState commits or drops it.
            meshDirty = true;
        }

        @Override
        public void onStopTrackingTouch(CustomSeekBarprfctfigr seekBar) {
            // If no mesh was built, the slider snaps back to 0 so it never shows a warp that was
            // not applied.
            if (!meshDirty) {
                BodyWarpEditor.this.seekBar.setProgress(0.0);
                BodyPartEditDisplay.bodyPartPercentText.setText("0%");
            }
            cropFrame.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Commits the pending mesh as a new history step; a mesh left at zero is dropped without
     * creating a step. Any redo steps after the current one are first removed from disk and from
     * history. Then the vertices go into history, and the unwarped region is written as
     * tool_<step>.png off this thread.
     */
    private void saveState() {
        if (!meshDirty) return;
        meshDirty = false;
        if (seekBar.getProgress() == 0) return;
        savedIndex++;

        // Removes the redo steps. For example, at step 1 with lastIndex 3, steps 2 and 3 lose
        // their files and their history entries (taken from the end) before step 2 is reused.
        for (int i = savedIndex; i <= lastIndex; i++) {
            editDisplay.deleteFile("tool_" + i + ".png");
            history.remove(history.size() - 1);
        }
        lastIndex = currentIndex = savedIndex;

        // the unwarped region is written to disk so undo can restore it
        final Bitmap snapshot = meshBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // The copy keeps the pixels for the writer thread, so the region bitmap itself can be
        // freed now; a new one is cut on the next slider drag.
        meshBitmap.recycle();

        history.add(new MeshState(mesh.clone(), offsetX, offsetY, meshColumns, meshRows));

        // Each step starts from zero, since the warp is now baked into editedBitmap.
        seekBar.setProgress(0.0);
        BodyPartEditDisplay.bodyPartPercentText.setText("0%");
        final String fileName = "tool_" + savedIndex + ".png";

        // This Handler is bound to the calling thread's looper, so the snapshot is recycled back
        // on that thread once compression ends.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (FileOutputStream fos=editDisplay.openFileOutput(fileName, editDisplay.MODE_PRIVATE)) {
                    snapshot.compress(Bitmap.CompressFormat.PNG,100,fos);
                    fos.close();
                    // A reset during the write has set savedIndex to -1, and resetEditor has
                    // already deleted the other step files, so this file is removed as well.
                    if(savedIndex==-1) editDisplay.deleteFile(fileName);
                }catch (Exception e){ }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        snapshot.recycle();
                    }
                });
            }
        }).start();
    }

    /**
     * Commits any pending warp before the frame moves, because the mesh is tied to the area the
     * frame covered, and locks the slider until the finger lifts.
     */
    private void beginDrag() {
        bottomUtils.setVisibility(View.GONE);
        seekBar.setEnabled(false);
        saveState();
    }

    /**
     * Panning or zooming changes the view-to-bitmap mapping that a pending mesh was built with, so
     * the mesh is committed here.
     */
    @Override
    public void onScaleMoveEnd(float startScale, float endScale, float scaleDiff,
                               float scaleFactor) {
        saveState();
    }

    @Override
    public void setSaving(boolean shouldSave) {
        resetEditor(shouldSave);
    }

    /**
     * The one-element arrays let the delayed runnables write these values. saveIndex[0] first
     * holds the clicked view id for the switch and is then reused as the step being left.
     */
    @Override
    public void onClick(View v) {

        final int[] saveIndex = {v.getId()};
        final int[] loadIndex = new int[1];
        final StringBuilder[] fileName = new StringBuilder[1];
        switch (saveIndex[0]) {
            // Undo first commits any pending warp, then after 500 ms checks that it is on a
            // confirmed step above 0. It loads tool_<current>.png, the pixels from before that
            // step, and onFrameLoaded pastes them back. currentIndex changes at once but
            // savedIndex only when the frame arrives, and that mismatch blocks further undo or
            // redo until the load finishes.
            case R.id.mUndoButton: {
                saveState();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentIndex != savedIndex || currentIndex <= 0) {
                            Toast.makeText(editDisplay, "No more undo", Toast.LENGTH_SHORT).show();
                        }else {
                            saveIndex[0] = currentIndex;
                            loadIndex[0] = currentIndex - 1;
                            currentIndex = loadIndex[0];
                            fileName[0] = new StringBuilder();
                            fileName[0].append("tool_");
                            fileName[0].append(currentIndex + 1);
                            fileName[0].append(".png");
                            FrameLoader.load(saveIndex[0], loadIndex[0], fileName[0].toString(), BodyWarpEditor.this,editDisplay);
                        }
                    }
                }, 500);
            }
            break;


            // Redo is refused while a load is pending or at the newest step. If a warp is pending,
            // it is committed instead of redoing; when the slider is not at zero, this also
            // removes the redo steps.
            case R.id.mRedoButton: if (currentIndex != savedIndex || currentIndex >= lastIndex) {
                Toast.makeText(editDisplay, "No more redo", Toast.LENGTH_SHORT).show();
            }else {
                if (meshDirty) {
                    saveState();
                    return;
                }

                // Loads the unwarped pixels of the next step; onFrameLoaded applies that step's
                // stored mesh to them again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveIndex[0] = currentIndex;
                        loadIndex[0] = currentIndex + 1;
                        currentIndex = loadIndex[0];
                        fileName[0] = new StringBuilder();
                        fileName[0].append("tool_");
                        fileName[0].append(currentIndex);
                        fileName[0].append(".png");
                        FrameLoader.load(saveIndex[0], loadIndex[0], fileName[0].toString(), BodyWarpEditor.this,editDisplay);
                    }
                }, 500);
            }
            break;


            // Hands the edited copy to the display.
            case R.id.mDoneButton: editDisplay.applyResult(editedBitmap);
            break;
        }

    }

    /**
     * Receives a stored region from FrameLoader. Null means the load failed, and the view cursor
     * returns to the step it left. Going forward, the region is warped again with the next step's
     * vertices; going back, it is pasted unwarped at that step's position. In both cases both
     * cursors end on loadIndex. A result whose direction no longer matches savedIndex is ignored
     * but still recycled.
     */
    @Override
    public void onFrameLoaded(Bitmap frameBmp, int saveIndex, int loadIndex) {
        if (frameBmp == null) {
            currentIndex = saveIndex;
            return;
        }
        // Step k's vertices are in history entry k-1.
        if (loadIndex > saveIndex && (savedIndex < loadIndex)) {
            Bitmap tmp = Bitmap.createBitmap(frameBmp.getWidth(), frameBmp.getHeight(), Bitmap.Config.ARGB_8888);

            MeshState state = (MeshState) history.get(loadIndex - 1);

            new Canvas(tmp).drawBitmapMesh(frameBmp, state.columns, state.rows, state.vertices, 0, null, 0, null);

            canvas.drawBitmap(tmp, state.left, state.top, null);
            tmp.recycle();

            currentIndex = savedIndex = loadIndex;
        } else if (loadIndex < saveIndex && (loadIndex < savedIndex)) {
            canvas.drawBitmap(frameBmp, ((MeshState) history.get(loadIndex)).left, ((MeshState) history.get(loadIndex)).top, null);
            currentIndex = savedIndex = loadIndex;
        }

        scaleView.invalidate();
        frameBmp.recycle();
    }

    /**
     * Handles drags of the five frame handles. ACTION_DOWN records the start state and commits any
     * warp; ACTION_UP or CANCEL unlocks the controls; ACTION_MOVE resizes or moves the frame. The
     * frame stays inside the image view and at least the minimum size, and a move that would break
     * a bound is ignored rather than clamped.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchRawX = event.getRawX();
            touchRawY = event.getRawY();
            startX = cropFrame.getTranslationX();
            startTranslationY = cropFrame.getTranslationY();
            startWidth = cropFrame.getWidth();
            startHeight = cropFrame.getHeight();
            beginDrag();
            return true;
        } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                bottomUtils.setVisibility(View.VISIBLE);
                seekBar.setEnabled(true);
            }
            return true;
        }
        // These are the ids set in createCropFrame: circle_center is the top arrow, cancel_button
        // the bottom, chain the left, checkBox the right and centerCrop the move handle.
        switch (v.getId()) {
            case R.id.circle_center: {
                // The top edge follows the finger while the bottom stays put, and the upper bound
                // keeps the new top at or below 0 in translation terms, never above the view. For
                // example, with height 300 at top 100, dragging up 80 gives height 380 at top 20,
                // while dragging up 150 gives 450 > 400 and is ignored.
                int height = (int) (startHeight - (event.getRawY() - touchRawY));
                if (height >= minHeight && height <= (startHeight + startTranslationY)) {
                    cropFrame.getLayoutParams().height = height;
                    cropFrame.setTranslationY(startTranslationY + (event.getRawY() - touchRawY));
                    cropFrame.requestLayout();
                }
            }
            break;

            case R.id.cancel_button: {
                // Only the bottom edge moves, and it must stay within imageHeight.
                int height = (int) (startHeight + event.getRawY() - touchRawY);
                if (height >= minHeight && height <= (imageHeight - startTranslationY)) {
                    cropFrame.getLayoutParams().height = height;
                    cropFrame.requestLayout();
                }
            }
            break;

            case R.id.chain: {
                // The left edge mirrors the top handle: width grows as the finger moves left, and
                // the bound startWidth + startX keeps the left edge at or right of 0.
                int width = (int) (startWidth - (event.getRawX() - touchRawX));
                if (width >= minWidth && width <= (startWidth + startX)) {
                    cropFrame.getLayoutParams().width = width;
                    cropFrame.setTranslationX(startX + (event.getRawX() - touchRawX));
                    cropFrame.requestLayout();
                }
            }
            break;

            case R.id.checkBox: {
                // Only the right edge moves, and it must stay within imageWidth.
                int width = (int) (startWidth + event.getRawX() - touchRawX);
                if (width >= minWidth && width <= (imageWidth - startX)) {
                    cropFrame.getLayoutParams().width = width;
                    cropFrame.requestLayout();
                }
            }
            break;

            case R.id.centerCrop: {
                // Each axis is checked separately, so the frame can still slide along one axis
                // when the other is out of range.
                float newX = startX + event.getRawX() - touchRawX;
                float newY = startTranslationY + event.getRawY() - touchRawY;
                if (newX >= 0 && newX <= (imageWidth - startWidth)) {
                    cropFrame.setTranslationX(newX);
                }
                if (newY >= 0 && newY <= (imageHeight - startHeight)) {
                    cropFrame.setTranslationY(newY);
                }
            }
            break;
        }
        return true;
    }
}
