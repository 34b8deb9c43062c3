/*
 * Lets the user bend a bitmap by dragging on it. A mesh of vertices laid over the source image is
 * pushed along each drag, and the source is redrawn through that mesh into an editable copy shown
 * in the image view. The constructor builds the grid on a background thread and then, on the main
 * thread, binds views and listeners; no warp can run before that. A press saves a snapshot so the
 * guide circles and line drawn during the drag can be erased, and the release turns the drag into
 * mesh offsets stored as one history entry. Undo and redo replay those offsets with a sign of
 * minus or plus one.
 */
package app.retouch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talbetix.bodyretouchperfectfigure.Display.BodyPartEditDisplay;
import com.talbetix.bodyretouchperfectfigure.R;
import com.talbetix.bodyretouchperfectfigure.Utilsperfectfigure.CustomSeekBarprfctfigr;
import com.talbetix.bodyretouchperfectfigure.Utilsperfectfigure.ResizedImageprfctfigr;

import java.util.ArrayList;
import java.util.List;

public class WarpController implements BodyPartEditDisplay.DisplayListener, View.OnClickListener, ResizedImageprfctfigr.TouchInterface {
    private BodyPartEditDisplay display;
    // image pipeline
    private Bitmap sourceBitmap, editedBitmap, snapshotBitmap;
    /**
     * Draws into editedBitmap; every warp, replay and guide drawing paints through it and is
     * followed by invalidating the image view.
     */
    private Canvas canvas;
    private ResizedImageprfctfigr imageView;
    /**
     * Position of the last applied history entry, with -1 meaning nothing to undo; entries after
     * it are redo steps.
     */
    private int historyIndex = -1;
    private List<MeshSnapshot> history = new ArrayList<>();
    // mesh
    private int gridRows, gridCols, radius, maxDistance;
    /**
     * Cell sizes in pixels; vertex (row, col) starts at (col * cellWidth, row * cellHeight).
     */
    private float cellWidth, cellHeight;
    /**
     * Row-major x,y pairs with gridCols + 1 vertices per row, so vertex (row, col) starts at 2 *
     * ((gridCols + 1) * row + col).
     */
    private float[] meshPoints;
    // ui
    private ConstraintLayout bottomUtils;
    private FrameLayout doneButton;
    private Paint circlePaint, linePaint;
    LinearLayout refineLayout;
    private CustomSeekBarprfctfigr seekBar;
    /**
     * Press point of the current drag; it is the centre of the warp and of the start guide circle.
     */
    private float touchX, touchY;
   /**
    * True from press until release; the release only warps while it is set.
    */
   private boolean drawing;


    /**
     * The Handler is created on the calling thread, so bindViews runs on that thread's looper once
     * computeGrid finishes; this constructor must therefore be called from the main thread.
     */
    public WarpController(Bitmap input, BodyPartEditDisplay display, ResizedImageprfctfigr imageView) {
        sourceBitmap = input;
        this.display = display;
        this.imageView = imageView;
        display.loadingView.setVisibility(View.VISIBLE);
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                computeGrid();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WarpController.this.display.loadingView.setVisibility(View.GONE);
                        WarpController.this.display.isLoading = false;
                        // bindViews creates editedBitmap and the canvas and registers this as the
                        // touch interface, so no gesture can reach applyWarp before this point.
                        bindViews();

                    }

                });


            }
        }).start();


    }

    /**
     * Moves each vertex in the inclusive column range left..right and row range top..bottom that
     * lies within radius of the press point. The translation is scaled by (radius - distance) /
     * radius. For example, with radius 60, a vertex 15 px away gets factor 0.75, so a translateX
     * of 4 moves it 3 px. The applied offsets are stored as one history entry, and the image is
     * redrawn.
     */
    private void applyWarp(int left, int top, int right, int bottom, float translateX, float translateY) {
        // Indexed relative to top and left; vertices outside the radius, and the corners, keep
        // zero offsets, so replaying them changes nothing.
        float[][][] deltas = new float[bottom - top + 1][right - left + 1][2];
        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                int index = 2 * ((gridCols + 1) * row + col);
                float pointX = meshPoints[index];
                float pointY = meshPoints[index + 1];
                // Distance uses the vertex's current position, which earlier warps may already
                // have moved.
                float distX = Math.abs(touchX - pointX);
                float distY = Math.abs(touchY - pointY);
                float distance = (float) Math.sqrt(distX * distX + distY * distY);
                if (distance < radius) {
                    float factor = (radius - distance) / radius;
                    // Corners stay, vertices on the left and right edges move only vertically and
                    // those on the top and bottom edges only horizontally, so the warped image
                    // keeps covering the full bitmap outline.
                    if ((col == 0 || col == gridCols) && (row == 0 || row == gridRows)) {
                        continue;
                    } else if (col == 0 || col == gridCols) {
                        meshPoints[index + 1] += factor * translateY;
                        deltas[row - top][col - left][1] = factor * translateY;
                    } else if (row == 0 || row == gridRows) {
                        meshPoints[index] += factor * translateX;
                        deltas[row - top][col - left][0] = factor * translateX;
                    } else {
                        meshPoints[index] += factor * translateX;
                        meshPoints[index + 1] += factor * translateY;

                        deltas[row - top][col - left][0] = factor * translateX;
                        deltas[row - top][col - left][1] = factor * translateY;
                    }
                }
            }
        }
        // onGesture has already trimmed history to historyIndex entries, so this entry lands at
        // historyIndex.
        history.add(new MeshSnapshot(left, top, right, bottom, deltas));

        // Reads (gridCols + 1) * (gridRows + 1) vertices and redraws the whole source over
        // editedBitmap, which also wipes any guide drawings.
        canvas.drawBitmapMesh(sourceBitmap, gridCols, gridRows, meshPoints, 0, null, 0, null);
        imageView.invalidate();
    }

    /**
     * Adds the stored offsets when undoFactor is 1 and subtracts them when it is -1. These are
     * exactly what applyWarp added, so undo restores the earlier positions up to float rounding.
     */
    private void replayWarp(int left, int top, int right, int bottom, float[][][] deltas, int undoFactor) {

        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                int index = 2 * ((gridCols + 1) * row + col);
                meshPoints[index] += undoFactor * deltas[row - top][col - left][0];
                meshPoints[index + 1] += undoFactor * deltas[row - top][col - left][1];
            }
        }

        canvas.drawBitmapMesh(sourceBitmap, gridCols, gridRows, meshPoints, 0, null, 0, null);
        imageView.invalidate();
    }

    /**
     * After this, editedBitmap is recycled and no longer registered for touches, while the undo,
     * redo, back and before views go back to the display's own listeners.
     */
    private void dispose(boolean disposeImageview) {
        editedBitmap.recycle();
        history.clear();
        imageView.setOnTouchInterface(null);
        seekBar.setOnSeekBarChangeListener(null);
        display.undoButton.setOnClickListener(display);
        display.redoButton.setOnClickListener(display);
        doneButton.setOnClickListener(null);
        display.backButton.setOnClickListener(display);
        display.beforeContainer.setOnTouchListener(display);
        imageView.setImageBitmap(sourceBitmap);
        refineLayout.setVisibility(View.GONE);
    }

    /**
     * Example: for a 1000x500 bitmap, gridCols is 100 and cellWidth 10, gridRows is 50 and
     * cellHeight 10, radius is 60 and maxDistance 500.
     */
    private void computeGrid() {
        /**
         *
         * make grid using 100 cells along larger dimension
         */
        if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
            gridCols = 100;
            cellWidth = sourceBitmap.getWidth() / (float) gridCols;
            // The row count is truncated, and cellHeight is then recomputed so the rows span the
            // full height exactly.
            gridRows = (int) (sourceBitmap.getHeight() / cellWidth);
            cellHeight = sourceBitmap.getHeight() / (float) gridRows;
        } else {
            gridRows = 100;
            cellHeight = sourceBitmap.getHeight() / (float) gridRows;
            gridCols = (int) (sourceBitmap.getWidth() / cellHeight);
            cellWidth = sourceBitmap.getWidth() / (float) gridCols;
        }
        // Six cell widths, matching the seek bar formula at progress 50.
        radius = (int) (cellWidth * 6);
        // Half the longer side; onGesture divides the drag length by it.
        maxDistance = Math.max(sourceBitmap.getHeight(), sourceBitmap.getWidth()) / 2;
        // flat array of x,y pairs, one pair per mesh vertex
        int numPoints = 2 * (gridCols + 1) * (gridRows + 1);
        meshPoints = new float[numPoints];
        // Example: with gridCols 100, i = 204 is vertex 102, which is row 1, col 1, at (cellWidth,
        // cellHeight).
        for (int i = 0; i < numPoints; i += 2) {
            int index = i / 2;
            meshPoints[i] = (index % (gridCols + 1)) * cellWidth;
            meshPoints[i + 1] = (index / (gridCols + 1)) * cellHeight;
        }
    }

    private void bindViews() {
        /**
         *
         * This method initializes various UI elements, sets their styles, and prepares them for user interaction.
         */
        bottomUtils = display.findViewById(R.id.mBottomUtils);
        doneButton = display.findViewById(R.id.mDoneButton);
        seekBar = display.findViewById(R.id.menuRefine);
        refineLayout = display.findViewById(R.id.refine_ly);
        circlePaint = new Paint();
        circlePaint.setStrokeWidth(3);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.parseColor("#7344F6"));
        linePaint = new Paint();
        linePaint.setStrokeWidth(3);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.parseColor("#7344F6"));
        // Mutable copy that every warp is drawn into; it is shown on screen and passed to
        // applyResult on done.
        editedBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Creating and recycling a 1x1 bitmap keeps snapshotBitmap non-null while isRecycled()
        // reports true, until a press or a seek bar touch makes a real copy.
        snapshotBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        snapshotBitmap.recycle();
        canvas = new Canvas(editedBitmap);
        imageView.setOnTouchInterface(this);
        display.undoButton.setOnClickListener(this);
        display.redoButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        display.beforeContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Holding the before view shows the original; release or cancel shows the
                    // edited bitmap again.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE: {
                        imageView.setImageBitmap(sourceBitmap);
                        return true;
                    }

                    case MotionEvent.ACTION_CANCEL: {

                        WarpController.this.imageView.setImageBitmap(editedBitmap);
                        return true;
                    }
                }

                imageView.setImageBitmap(editedBitmap);
                return true;
            }
        });
        seekBar.setProgress(50.0);
        BodyPartEditDisplay.reflinePercentText.setText("50%");
        seekBar.setOnSeekBarChangeListener(new CustomSeekBarprfctfigr.SeekBarChangeListener() {
            @Override
            public void onProgressChanged(CustomSeekBarprfctfigr seekBar, long value) {
                BodyPartEditDisplay.reflinePercentText.setText(value + "%");
                // Restoring the snapshot first leaves only the latest preview circle visible.
                canvas.drawBitmap(snapshotBitmap, 0, 0, null);
                // Radius grows linearly with progress: 3 cell widths at 0, 6 at 50 and 9 at 100.
                radius = (int) (3 * cellWidth * ((value / 50.0f) + 1));
                canvas.drawCircle(sourceBitmap.getWidth() / 2, sourceBitmap.getHeight() / 2, radius, circlePaint);
                imageView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(CustomSeekBarprfctfigr seekBar) {
                // A fresh copy is made only when no live snapshot exists; image touches are turned
                // off while the slider is being dragged.
                if (snapshotBitmap.isRecycled())
                    snapshotBitmap = editedBitmap.copy(Bitmap.Config.ARGB_8888, true);
                imageView.setOnTouchInterface(null);
            }

            @Override
            public void onStopTrackingTouch(CustomSeekBarprfctfigr seekBar) {
                // Erases the preview circle. The snapshot is kept while a drag is in progress,
                // because that drag's release still draws from it.
                canvas.drawBitmap(snapshotBitmap, 0, 0, null);
                if (!drawing) {
                    snapshotBitmap.recycle();
                    bottomUtils.setVisibility(View.VISIBLE);
                }
                imageView.invalidate();
                imageView.setOnTouchInterface(WarpController.this);
            }
        });
        refineLayout.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(editedBitmap);
        display.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WarpController.this.display.onBackPressed();

            }
        });


    }


    /**
     * Receives the image view's touch stream in bitmap coordinates and turns one
     * press–drag–release sequence into a single warp.
     */
    @Override
    public void onGesture(int action, float x, float y, float charge) {
        // action codes of the touch interface: 0 press, 1 drag, 2 release
        switch (action) {
            case 0: {
                drawing = true;
                touchX = x;
                touchY = y;
                // Copy taken before any guide is drawn, so each move and the release can restore
                // the clean image.
                snapshotBitmap = editedBitmap.copy(Bitmap.Config.ARGB_8888, true);
                canvas.drawCircle(x, y, radius, circlePaint);
                imageView.invalidate();
                bottomUtils.setVisibility(View.INVISIBLE);
                break;
            }

            case 2: {
                bottomUtils.setVisibility(View.VISIBLE);
                // The seek bar's stop handler may already have recycled the snapshot.
                if (!snapshotBitmap.isRecycled()) {
                    canvas.drawBitmap(snapshotBitmap, 0, 0, null);
                    snapshotBitmap.recycle();
                }
                // An x of -1 is treated as having no end point, so no warp happens.
                if (drawing && x != -1) {
                    // Example: a 250 px drag to the right with maxDistance 500 gives a ratio of
                    // 0.5, an angle of 0 and, with cellWidth 10, X = 5 and Y = 0.
                    float ratio = (float) Math.sqrt(Math.pow(touchY - y, 2) + Math.pow(touchX - x, 2)) / maxDistance;
                    // The y difference is flipped so the angle has up as positive; cos and -sin
                    // map it back, giving X the sign of x - touchX and Y the sign of y - touchY.
                    float ANG = (float) Math.toDegrees(Math.atan2(touchY - y, x - touchX));
                    // find translated coordinates of end point to 0 origin
                    float XypixelFactor = (float) Math.cos(Math.toRadians(ANG));
                    float YpixelFactor = (float) -Math.sin(Math.toRadians(ANG));
                    float X = ratio * cellWidth * XypixelFactor;
                    float Y = ratio * cellHeight * YpixelFactor;
                    // The circle's bounding box in grid units, clamped to the mesh, with one extra
                    // column or row on the far side to cover truncation.
                    int startCol = Math.max((int) ((touchX - radius) / cellWidth), 0);
                    int endCol = Math.min((int) ((touchX + radius) / cellWidth) + 1, gridCols);
                    int startRow = Math.max((int) ((touchY - radius) / cellHeight), 0);
                    int endRow = Math.min((int) ((touchY + radius) / cellHeight) + 1, gridRows);
                    // The box is empty when the press lies far enough outside the image; the drag
                    // ends without a history entry.
                    if (endCol - startCol <= 0 || endRow - startRow <= 0) {
                        drawing = false;
                        return;
                    }
                    // Advances the index and drops redo entries beyond it, leaving history.size()
                    // equal to historyIndex before applyWarp appends.
                    historyIndex++;
                    while (history.size() > historyIndex) {
                        history.remove(history.size() - 1);
                    }
                    applyWarp(startCol, startRow, endCol, endRow, X, Y);
                }
                drawing = false;
                break;
            }

            case 1: {
                if (drawing) {
                    // Redraws from the snapshot, then draws the start circle, the current circle
                    // and the line between them.
                    canvas.drawBitmap(snapshotBitmap, 0, 0, null);
                    canvas.drawCircle(touchX, touchY, radius, circlePaint);
                    canvas.drawCircle(x, y, radius, circlePaint);
                    canvas.drawLine(touchX, touchY, x, y, linePaint);
                    imageView.invalidate();
                }
                break;
            }
        }
    }

    @Override
    public void setSaving(boolean save) {
        dispose(save);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.mDoneButton) {
            display.applyResult(editedBitmap);
        } else if (id == R.id.mRedoButton) {
            // Redo applies the entry after historyIndex and then makes it current.
            if (historyIndex + 1 < history.size()) {
                historyIndex++;
                MeshSnapshot slice = history.get(historyIndex);
                replayWarp(slice.left, slice.top, slice.right, slice.bottom, slice.deltas, 1);
            } else {
                Toast.makeText(display, "No more redo", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Undo subtracts the current entry's offsets before stepping back; any other click
            // ending here shows the undo message.
            if (id == R.id.mUndoButton && historyIndex > -1) {
                MeshSnapshot slice = history.get(historyIndex);
                replayWarp(slice.left, slice.top, slice.right, slice.bottom, slice.deltas, -1);
                historyIndex--;
            } else {
                Toast.makeText(display, "No more undo", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * One undoable warp step: the affected mesh region and the offsets applied to its points.
     */
    class MeshSnapshot {
        /**
         * Offsets indexed [row - top][col - left][0 for x, 1 for y].
         */
        float[][][] deltas;
        int left, right, bottom, top;

        MeshSnapshot(int left, int top, int right, int bottom, float[][][] deltas) {
            this.deltas = deltas;
            this.left = left;
            this.right = right;
            this.bottom = bottom;
            this.top = top;
        }
    }


}
