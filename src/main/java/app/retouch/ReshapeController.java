/*
 * Runs an on-image reshape tool. A draggable, resizable circle overlay picks a square region of a
 * mutable copy of the source bitmap, and a seek bar warps that region with a radial bitmap mesh
 * scaled by the slider value. Touching the overlay or panning the image commits the pending warp
 * by writing a PNG step file on a background thread. Undo and redo reload those files through
 * FrameLoader and paint them back onto the same canvas, with step 0 meaning the untouched
 * original. The constructor wires the listeners, and reset hands them back to the display and
 * deletes the step files.
 */
package app.retouch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import loader.FrameLoader;

/**
 * Registers itself for overlay touches, button clicks, frame loads and canvas scale/move ends, and
 * draws every edit through canvas into workingBitmap.
 */
public class ReshapeController implements BodyPartEditDisplay.DisplayListener, View.OnClickListener, FrameLoader.FrameLoadCallback, View.OnTouchListener, ResizedImageprfctfigr.ScaleMoveListener {
    /**
     * Whole-pixel screen density, used to set the resize handle one density step inside the
     * circle's edge.
     */
    private final int density = Math.round(Resources.getSystem().getDisplayMetrics().density);
    /**
     * meshOffsets holds each mesh vertex's full-strength displacement and meshCoords the vertices
     * for the current slider value, both as x,y pairs; matrixValues receives the image matrix.
     */
    private float[] meshOffsets,meshCoords, matrixValues = new float[9];
    /**
     * originalBitmap is only read from here; workingBitmap is its mutable copy holding all edits;
     * scratchBitmap is the unwarped crop under the circle while a warp is pending.
     */
    private Bitmap originalBitmap, workingBitmap, scratchBitmap;
    private BodyPartEditDisplay display;
    /**
     * After buildHandle this holds the resize handle's params, whose circleRadius onTouch updates.
     */
    private ConstraintLayout.LayoutParams handleParams;
    private ConstraintLayout handleLayout, bottomUtils, pageLayout;
    private ImageView circleView, handleView;
    private Canvas canvas;
    private ResizedImageprfctfigr canvasView;
    private LinearLayout seekBarRow;
    private FrameLayout doneButton;
    private CustomSeekBarprfctfigr seekBar;
    /**
     * handleSize is the overlay's side in view pixels, bounded below by maxSize and above by
     * maxHandleSize; offsetX/offsetY are the crop's top-left in bitmap pixels; currentStep and
     * lastStep are the navigated and newest saved steps.
     */
    private int handleSize, offsetX, offsetY, currentStep, lastStep, maxSize, maxHandleSize, meshDivisions, meshLength;
    // Read by the step writer's thread too, so a reset on the main thread is seen there.
    private volatile int stepIndex;
    /**
     * dragStartX/Y hold finger minus translation for moves; centerX/Y, startOffset and startSize
     * are captured on a resize press; cellSize is the mesh cell width in bitmap pixels.
     */
    private float viewHeight,viewWidth, dragStartX, dragStartY, centerX, centerY, startOffset, startSize, cellSize;
    /**
     * True while a crop and mesh are captured but not yet committed by saveStep.
     */
    private boolean modified;

    /**
     * canvasView must already be measured, since setUpViews reads its measured size for the drag
     * bounds and the initial centering.
     */
    public ReshapeController(Bitmap originalBitmap, BodyPartEditDisplay display, ResizedImageprfctfigr relativeLayout) {
        this.originalBitmap = originalBitmap;
        this.display = display;
        this.canvasView = relativeLayout;
        setUpViews();
    }

    /**
     * Must run before anything else: it creates the overlay, the working bitmap and its canvas,
     * and installs each listener that reset later removes.
     */
    private void setUpViews() {
        bottomUtils = display.findViewById(R.id.mBottomUtils);
        doneButton = display.findViewById(R.id.mDoneButton);
        pageLayout = display.findViewById(R.id.page);
        seekBarRow = display.findViewById(R.id.seekbarWithTwoIcon);
        seekBar = display.findViewById(R.id.SWTI_seekbar);
        ((ImageView) display.findViewById(R.id.SWTI_1)).setImageResource(R.mipmap.shrink);
        ((ImageView) display.findViewById(R.id.SWTI_2)).setImageResource(R.mipmap.expand);
        // Largest overlay side: the bitmap's shorter side times the view's calculated minimum
        // scale. For example, a 1200×1600 bitmap at scale 0.5 gives 600.
        maxHandleSize = (int) (Math.min(originalBitmap.getHeight(), originalBitmap.getWidth()) * canvasView.getCalculatedMinScale());
        viewWidth = canvasView.getMeasuredWidth();
        viewHeight = canvasView.getMeasuredHeight();
        display.isLoading = false;
        // buildHandle needs maxHandleSize and the measured view size set just above.
        buildHandle();
        handleLayout.setOnTouchListener(this::onTouch);
        handleView.setOnTouchListener(this::onTouch);
        // Edits go into this mutable ARGB_8888 copy so originalBitmap stays available for the
        // before view and for undo to step 0.
        workingBitmap=originalBitmap.copy(Bitmap.Config.ARGB_8888,true);
        canvas=new Canvas(workingBitmap);
        display.undoButton.setOnClickListener(this::onClick);
        display.redoButton.setOnClickListener(this::onClick);
        doneButton.setOnClickListener(this::onClick);
        // Before view: while the finger is down or moving the original is shown, and up, cancel or
        // any other action switches back to the edited bitmap.
        display.beforeContainer.setOnTouchListener(new View.OnTouchListener() {
             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 if (event.getAction() != MotionEvent.ACTION_CANCEL) {
                     if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                         canvasView.setImageBitmap(originalBitmap);
                         return true;
                     }
                 }
                 canvasView.setImageBitmap(workingBitmap);
                 return true;
             }
         });
        // The slider starts at 0, where the mesh equals the plain grid.
        seekBar.setProgress(0D);
        BodyPartEditDisplay.bodyPartPercentText.setText("0%");
        seekBar.setOnSeekBarChangeListener(seekListener);
        seekBarRow.setVisibility(View.VISIBLE);
        canvasView.setImageBitmap(workingBitmap);
        canvasView.setOnScaleAndMoveInterface(this::onScaleMoveEnd);
         display.backButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View view) {
                 display.onBackPressed();
             }
         });
    }

    /**
     * A press on either part hides the bottom tools, disables the slider and commits any pending
     * warp; release or cancel brings the tools back.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Anything but the resize handle (id 5002) drags the whole circle
        if (v.getId() != 5002) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    bottomUtils.setVisibility(View.VISIBLE);
                    seekBar.setEnabled(true);
                    break;
                case MotionEvent.ACTION_DOWN:
                    hideControls();
                    // Stores the finger's distance from the overlay's translation so the overlay
                    // keeps its grab point while moving.
                    dragStartX = event.getRawX() - handleLayout.getTranslationX();
                    dragStartY = event.getRawY() - handleLayout.getTranslationY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float newX = event.getRawX() - dragStartX;
                    // Each axis moves only if the whole square stays inside the view. A move past
                    // an edge leaves that axis where it was rather than clamping it.
                    if (newX >= 0 && newX + handleSize <= viewWidth) {
                        handleLayout.setTranslationX(newX);
                    }
                    float newY = event.getRawY() - dragStartY;
                    if (newY >= 0 && newY + handleSize <= viewHeight) {
                        handleLayout.setTranslationY(newY);
                    }
            }
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    bottomUtils.setVisibility(View.VISIBLE);
                    seekBar.setEnabled(true);
                    break;
                case MotionEvent.ACTION_DOWN:
                    hideControls();
                    float x = event.getRawX();
                    startOffset = event.getRawY();
                    // Pivot point on the circle's edge at 135 degrees, where the handle sits
                    centerX = handleLayout.getTranslationX() + handleSize * 0.8535534f;
                    // 0.8535534 is (1 + sin 45°) / 2, so this is half the side plus the radius
                    // times sin 45°. For example, a 200 px side puts the pivot about 170.7 px in
                    // from the overlay's corner.
                    centerY = handleLayout.getTranslationY() + handleSize * 0.8535534f;
                    // Despite its name this angle is in degrees, measured from the pivot with y
                    // flipped to point up.
                    float angleRad = (float) Math.toDegrees(Math.atan2(centerY - startOffset, x - centerX));
                    float r = (float) Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(startOffset - centerY, 2));
                    // Expanding the sine term, the stored value is rawY + 0.707·dx − 0.707·dy,
                    // with dx and dy taken from the pivot.
                    startOffset -= r * Math.sin(Math.toRadians(angleRad - 135));
                    startSize = handleSize;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float newRawX = event.getRawX();
                    float newRawY = event.getRawY();
                    float newAngleRad = (float) Math.toDegrees(Math.atan2(centerY - newRawY, newRawX - centerX));
                    r = (float) Math.sqrt(Math.pow(newRawX - centerX, 2) + Math.pow(newRawY - centerY, 2));
                    // diff is the change in that sum. A drag of (a, a) px down-right gives 0.293a
                    // + 0.707a = a, so the side grows by 2a, and a drag up-left shrinks it.
                    float diff = (float) (newRawY - r * Math.sin(Math.toRadians(newAngleRad - 135))) - startOffset;
                    int prevSize = handleSize;
                    // These locals shadow the offsetX/offsetY fields, which hold the crop position
                    // and are not changed here.
                    float deltaSize, offsetX, offsetY;
                    if (diff < 0f) {
                        // Shrinking stops at maxSize, the smallest side, and the overlay shifts by
                        // half the loss on both axes so its center stays put. For example, 200 →
                        // 160 moves it 20 px right and down.
                        handleSize = Math.max((int) (startSize + diff * 2), maxSize);
                        deltaSize = (prevSize - handleSize) / 2;
                        handleLayout.setTranslationX(handleLayout.getTranslationX() + deltaSize);
                        handleLayout.setTranslationY(handleLayout.getTranslationY() + deltaSize);
                    } else {
                        // Growing stops at maxHandleSize and moves the overlay back by half the
                        // gain. It is then clamped so it neither leaves the left/top edge nor runs
                        // past the right/bottom one.
                        handleSize = Math.min((int) (startSize + diff * 2), maxHandleSize);
                        deltaSize = (handleSize - prevSize) / 2;

                        offsetX = Math.max(handleLayout.getTranslationX() - deltaSize, 0f);
                        if (offsetX + handleSize > viewWidth) {
                            offsetX = viewWidth - handleSize;
                        }
                        handleLayout.setTranslationX(offsetX);

                        offsetY = Math.max(handleLayout.getTranslationY() - deltaSize, 0f);
                        if (offsetY + handleSize > viewHeight) {
                            offsetY = viewHeight - handleSize;
                        }
                        handleLayout.setTranslationY(offsetY);
                    }
                    circleView.getLayoutParams().width = handleSize;
                    circleView.getLayoutParams().height = handleSize;
                    // handleParams is the resize handle's params here, so the handle follows the
                    // new edge, one density step inside it.
                    handleParams.circleRadius = handleSize / 2 - density;
                    circleView.requestLayout();
            }
        }
        return true;
    }

    private void buildHandle() {
        // handleParams is reassigned three times below; only the last one, the resize handle's, is
        // kept for onTouch.
        handleParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        handleLayout = new ConstraintLayout(display);
        handleLayout.setLayoutParams(handleParams);
        handleLayout.setBackgroundColor(Color.TRANSPARENT);
        Drawable drawable = display.getResources().getDrawable(R.drawable.body_enhance);
        // The handle drawable at 2.5× its size, capped at maxHandleSize, becomes the smallest
        // allowed side (maxSize).
        int width = (int) Math.min(drawable.getIntrinsicWidth() * 2.5f, maxHandleSize);
        maxSize = width;
        // The initial side is a quarter of min plus max. For example, a 40 px drawable gives a min
        // of 100, and with a max of 600 the side is (100 + 600) × 0.25 = 175; when the cap is hit,
        // the side is the cap itself.
        handleSize = width == maxHandleSize ? width : (int) ((width + maxHandleSize) * 0.25f);
        circleView = new ImageView(display);
        circleView.setImageResource(R.drawable.circle);
        handleParams = new ConstraintLayout.LayoutParams(handleSize, handleSize);
        circleView.setLayoutParams(handleParams);
        // onTouch tells the resize handle apart by its fixed id 5002, so the circle (5001) and the
        // container both drag the overlay.
        circleView.setId(5001);
        handleView = new ImageView(display);
        handleView.setImageDrawable(drawable);
        // Place the resize handle on the circle's edge at 135 degrees
        handleParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // ConstraintLayout circle angles start straight up and run clockwise, so 135° puts the
        // handle at the lower right, where onTouch puts its pivot.
        handleParams.circleAngle = 135f;
        handleParams.circleConstraint = circleView.getId();
        handleParams.circleRadius = handleSize / 2;
        handleView.setLayoutParams(handleParams);
        handleView.setId(5002);
        handleLayout.addView(circleView);
        handleLayout.addView(handleView);
        // Centered over the canvas view's measured area.
        handleLayout.setTranslationX((canvasView.getMeasuredWidth() - handleSize) / 2);
        handleLayout.setTranslationY((canvasView.getMeasuredHeight() - handleSize) / 2);
        pageLayout.addView(handleLayout, 1);
    }

    /**
     * Start captures the region and mesh, each change redraws the warp, and stop restores overlay
     * touches.
     */
    private CustomSeekBarprfctfigr.SeekBarChangeListener seekListener = new CustomSeekBarprfctfigr.SeekBarChangeListener() {
        @Override
        public void onProgressChanged(CustomSeekBarprfctfigr seekBar, long newValue) {
            BodyPartEditDisplay.bodyPartPercentText.setText(newValue + "%");
            // Without a captured region the value only updates the label.
            if (modified) {
                int j=0;
                for (int i = 0; i < meshLength; i += 2) {
                    j=i/2;
                    // Each vertex is its grid point plus its full offset times value/75, so 75
                    // applies the full radial offset and 0 the plain grid. Vertex k sits at column
                    // k % (d + 1), row k / (d + 1).
                    meshCoords[i] = cellSize * (j % (meshDivisions + 1)) + meshOffsets[i] * (newValue / 75f);
                    int index=i+1;
                    meshCoords[index] = cellSize * (j / (meshDivisions + 1)) + meshOffsets[index] * (newValue / 75f);
                }
                // The warp is rebuilt each time from scratchBitmap, the crop as it was before
                // sliding, so successive values replace each other instead of stacking.
                Bitmap bitmap = Bitmap.createBitmap(scratchBitmap.getWidth(), scratchBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                // If the new bitmap is not mutable, a mutable copy of the crop is used as the draw
                // target instead.
                if (!bitmap.isMutable()) {
                    bitmap.recycle();
                    bitmap = scratchBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                new Canvas(bitmap).drawBitmapMesh(scratchBitmap, meshDivisions, meshDivisions, meshCoords, 0, null, 0, null);
                // The warped crop is painted over workingBitmap at the crop's bitmap position.
                canvas.drawBitmap(bitmap, offsetX, offsetY, null);
                bitmap.recycle();
                canvasView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(CustomSeekBarprfctfigr seekBar) {
            // Overlay touches are off while sliding, so the circle cannot move under a warp in
            // progress.
            handleView.setOnTouchListener(null);
            handleLayout.setOnTouchListener(null);
            // A region is captured once per pending warp; later slides reuse it until saveStep
            // commits.
            if (!modified) {
                canvasView.getImageMatrix().getValues(matrixValues);
                // Maps the overlay's view position to bitmap pixels by removing the matrix
                // translation and padding and dividing by scale. For example, (300 − 50 − 0) / 0.5
                // = 500.
                offsetX = (int) ((handleLayout.getTranslationX() - matrixValues[2] - canvasView.getPaddingLeft()) / matrixValues[0]);
                offsetY = (int) ((handleLayout.getTranslationY() - matrixValues[5] - canvasView.getPaddingTop()) / matrixValues[4]);
                int right = (int) ((handleLayout.getTranslationX() + handleSize - matrixValues[2] - canvasView.getPaddingLeft()) / matrixValues[0]);
                int bottom = (int) ((handleLayout.getTranslationY() + handleSize - matrixValues[5] - canvasView.getPaddingTop()) / matrixValues[4]);
                // Capture is skipped when the square lies wholly off the bitmap; modified then
                // stays false, and the stop handler snaps the slider back to 0.
                if (right >= 1 && bottom >= 1 && offsetX < originalBitmap.getWidth() && offsetY < originalBitmap.getHeight()) {
                    modified = true;
                    // The crop spans the whole overlay even where it hangs past the bitmap;
                    // drawing workingBitmap at (−offsetX, −offsetY) fills only the overlapping
                    // part.
                    scratchBitmap = Bitmap.createBitmap(right - offsetX, bottom - offsetY, Bitmap.Config.ARGB_8888);
                    new Canvas(scratchBitmap).drawBitmap(workingBitmap, -offsetX, -offsetY, null);
                    // One mesh cell per 5 px of crop width, at most 10, so a 30 px crop gives 6
                    // divisions and a 200 px crop gives 10. meshLength is 2 floats per vertex of
                    // the (d+1)×(d+1) grid, or 242 for d = 10.
                    meshDivisions = Math.min((int) ((right - offsetX) / 5f), 10);
                    meshLength = (meshDivisions + 1) * (meshDivisions + 1) * 2;
                    meshOffsets = new float[meshLength];
                    meshCoords = new float[meshLength];
                    // Cells are square, taking their size from the width for both axes.
                    cellSize = ((float) scratchBitmap.getWidth()) / meshDivisions;
                    float radius=scratchBitmap.getWidth() / 2f;
                    float offs = scratchBitmap.getWidth() / 2f, my_dist;
                    // Radial displacement, strongest at the center and fading to zero at the radius
                    for (int i = 0; i < meshLength; i += 2) {
                        float x = cellSize * ((i / 2) % (meshDivisions + 1)),
                                y = cellSize * ((i / 2) / (meshDivisions + 1)),
                                dx = x - offs, dy = y - offs;
                        my_dist = (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
                        if (my_dist < radius) {
                            // For example, with radius 50 a vertex 25 px right of center gets
                            // multiplier 0.5 and offset 12.5 px, and is drawn at 37.5 px when the
                            // slider is at 75.
                            float multiplier = (radius - my_dist) / radius;
                            meshOffsets[i] = dx * multiplier;
                            meshOffsets[i + 1] = dy * multiplier;
                        } else {
                            meshOffsets[i] = 0f;
                            meshOffsets[i + 1] = 0f;
                        }
                    }
                }
            }
        }

        @Override
        public void onStopTrackingTouch(CustomSeekBarprfctfigr seekBar) {
            // Overlay touches come back; if nothing was captured, the slider and label return to
            // 0%.
            handleView.setOnTouchListener(ReshapeController.this);
            handleLayout.setOnTouchListener(ReshapeController.this);
            if (!modified) {
                ReshapeController.this.seekBar.setProgress(0D);
                BodyPartEditDisplay.bodyPartPercentText.setText("0%");
            }
        }
    };

    /**
     * A loaded step is applied only if it still moves stepIndex in the load's direction. Undo 3 →
     * 2 applies while stepIndex is 3, but a slower 3 → 2 result arriving after a 2 → 1 result set
     * stepIndex to 1 is dropped.
     */
    @Override
    public void onFrameLoaded(Bitmap result, int fromPosition, int toPosition) {
        if (result != null) {
            if ((toPosition > fromPosition && stepIndex < toPosition) || (toPosition < fromPosition && toPosition < stepIndex)) {
                canvas.drawBitmap(result, 0f, 0f, null);
                stepIndex = toPosition;
                currentStep=toPosition;
                canvasView.invalidate();
            }
            // The loaded bitmap is recycled whether or not it was drawn.
            result.recycle();
        } else {
            // With no result, currentStep goes back to the step the load started from.
            currentStep=fromPosition;
        }
    }

    /**
     * Commits a pending warp as a new step; with the slider still at 0 the capture is dropped and
     * no step is made.
     */
    private void saveStep(){
        if (modified) {
            modified = false;
            scratchBitmap.recycle();
            if (seekBar.getProgress() != 0) {
                seekBar.setProgress(0D);
                BodyPartEditDisplay.bodyPartPercentText.setText("0%");
                // The new step discards the redo branch. With stepIndex 2 and lastStep 4,
                // stepIndex becomes 3, tool_3.png and tool_4.png are deleted, and lastStep becomes
                // 3.
                for (int i = ++stepIndex; i <= lastStep; i++) {
                    display.deleteFile("tool_" + i + ".png");
                }
                currentStep=lastStep=stepIndex;
                // The PNG is written from a copy, so drawing on workingBitmap can go on while the
                // thread compresses it.
                Bitmap snapshot = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
                final String fileName = "tool_" + stepIndex + ".png";
                // Bound to the calling thread's looper, so the snapshot is recycled back on that
                // thread after the write.
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    Runnable runner;

                    @Override
                    public void run() {
                        try (FileOutputStream stream = display.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                            snapshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            stream.close();
                            // stepIndex is -1 only after reset, which has already deleted the step
                            // files, so a file finished afterwards is removed too.
                            if(stepIndex==-1){
                                display.deleteFile(fileName);
                            }
                        } catch (Exception e) {
                            // Any exception ends the write without notice; the snapshot is still
                            // recycled.
                            e.getMessage();
                        }
                        runner = new Runnable() {
                            @Override
                            public void run() {
                                snapshot.recycle();
                            }
                        };
                        handler.post(runner);
                    }
                }).start();
            }
        }
    }

    /**
     * A press on the overlay commits any pending warp first, so moving or resizing the circle
     * starts a fresh region.
     */
    private void hideControls(){
        bottomUtils.setVisibility(View.GONE);
        seekBar.setEnabled(false);
        saveStep();
    }

    /**
     * Ending a pan or zoom commits the pending warp, so the next slide captures a region under the
     * current image matrix.
     */
    @Override
    public void onScaleMoveEnd(float x1, float y1, float x2, float y2) {
        saveStep();
    }

    @Override
    public void setSaving(boolean saving) {
        reset(saving);
    }

    @Override
    public void onClick(View v) {
        // One-element arrays let the delayed runnables write values; ids[0] first holds the
        // clicked view id and later the step a load starts from.
        final int[] ids={v.getId()};
        final int[] steps=new int[1];
        final StringBuilder[] builders=new StringBuilder[1];
        switch (ids[0]) {
            // The pending warp is already painted into workingBitmap, so only the crop needs
            // releasing before the result is handed over.
            case R.id.mDoneButton:
                if(modified){
                    scratchBitmap.recycle();
                }
                display.applyResult(workingBitmap);
                break;
            case R.id.mUndoButton:
                // Undo commits a pending warp first, then acts 500 ms later on this thread's
                // looper.
                saveStep();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleLayout.invalidate();
                        // From step 2 or higher the previous step's PNG is loaded; from step 1 the
                        // original bitmap itself is redrawn as step 0.
                        if(currentStep>=1){
                            if(currentStep>1){
                                ids[0]=currentStep;
                                steps[0]=currentStep-1;
                                // currentStep is set to the target before the load.
                                // onFrameLoaded restores it if the load fails.
                                builders[0]=new StringBuilder().append("tool_").append(currentStep=steps[0]).append(".png");
                                FrameLoader.load(ids[0],steps[0],builders[0].toString(),ReshapeController.this,display);
                            }else{
                                currentStep=0;
                                stepIndex=0;
                                canvas.drawBitmap(originalBitmap,0f,0f,null);
                                canvasView.invalidate();
                            }
                        }else{
                            Toast.makeText(display,"No more undo",Toast.LENGTH_SHORT).show();
                        }
                    }
                },500);
                break;
            case R.id.mRedoButton:
                // Redo runs only below lastStep and loads the next step's PNG 500 ms later, with
                // currentStep moved ahead before the load.
                if(currentStep<lastStep){
                    saveStep();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleLayout.invalidate();
                            ids[0]=currentStep;
                            steps[0]=currentStep+1;
                            builders[0]=new StringBuilder().append("tool_").append(currentStep=steps[0]).append(".png");
                            FrameLoader.load(ids[0],steps[0],builders[0].toString(),ReshapeController.this,display);
                        }
                    },500);
                }else{
                    Toast.makeText(display,"No more redo",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Deletes each step file from 0 to lastStep and marks stepIndex -1 for any write still
     * running. It then frees the bitmaps, removes the overlay, and returns the buttons and before
     * view to the display's own handlers.
     */
    private void reset(boolean isSaving) {
        for(int i=0;i<=lastStep;i++){
            display.deleteFile("tool_"+i+".png");
        }
        stepIndex=-1;
        workingBitmap.recycle();
        handleLayout.removeAllViews();
        pageLayout.removeView(handleLayout);
        handleParams.validate();
        if (scratchBitmap != null && !scratchBitmap.isRecycled()) {
            scratchBitmap.recycle();
        }
        seekBarRow.setVisibility(View.GONE);
        display.undoButton.setOnClickListener(display);
        display.redoButton.setOnClickListener(display);
        handleLayout.setOnTouchListener(null);
        handleView.setOnTouchListener(null);
        seekBar.setOnSeekBarChangeListener(null);
        canvasView.setOnScaleAndMoveInterface(null);
        doneButton.setOnClickListener(null);
        display.backButton.setOnClickListener(display);
        display.beforeContainer.setOnTouchListener(display);
        // The canvas view ends on the display's static workingBitmap, not on this controller's
        // copy.
        canvasView.setImageBitmap(BodyPartEditDisplay.workingBitmap);
    }
}
