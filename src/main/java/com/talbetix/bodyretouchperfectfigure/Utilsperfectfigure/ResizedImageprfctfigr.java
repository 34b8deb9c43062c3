/*
 * imageMatrix is the one piece of state behind the view. refresh sets it to a fit-and-centre
 * transform once the view and the drawable both have a size, pan and pinch rebuild it from a
 * snapshot taken at each finger change, and the touch-interface path inverts it to turn view
 * points into bitmap pixels. refresh needs a laid-out view, so onSizeChanged runs it again once
 * the size is known. A ScaleMoveListener hears once per gesture, when the last finger lifts.
 */
package com.talbetix.bodyretouchperfectfigure.Utilsperfectfigure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that shows its picture through the image matrix: fitted and centred, then moved with
 * one finger and zoomed with two. While a TouchInterface is set, one-finger touches go to it in
 * bitmap coordinates instead of moving the picture.
 */
public class ResizedImageprfctfigr extends ImageView {

    public interface ScaleMoveListener {
        /**
         * A pan or zoom ended: the scale before and after it, and how far the picture moved.
         */
        void onScaleMoveEnd(float startScale, float endScale, float deltaX, float deltaY);
    }

    public interface TouchInterface {
        /**
         * action 0 press, 1 drag, 2 release; x is -1 when the release lies off the picture.
         */
        void onGesture(int action, float x, float y, float value);
    }

    /**
     * Each move rebuilds imageMatrix from startMatrix, so scale and offset are measured from the
     * snapshot and never compound across events.
     */
    private final Matrix imageMatrix = new Matrix();
    private final Matrix startMatrix = new Matrix();
    private final float[] values = new float[9];
    private ScaleMoveListener scaleMoveListener;
    private TouchInterface touchInterface;
    private float minScale = 1f;
    private float startX;
    private float startY;
    /**
     * Zero means one-finger panning; a positive distance means a pinch is active.
     */
    private float startDistance;
    /**
     * Set only by a press handled in pan mode, so a touch interface set mid-gesture takes effect
     * from the next press.
     */
    private boolean gesture;
    private int fittedWidth;
    private int fittedHeight;

    public ResizedImageprfctfigr(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the MATRIX scale type, setImageMatrix would have no visible effect.
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnScaleAndMoveInterface(ScaleMoveListener listener) {
        scaleMoveListener = listener;
    }

    public void setOnTouchInterface(TouchInterface listener) {
        touchInterface = listener;
    }

    /**
     * The scale at which the whole picture fits the view.
     */
    public float getCalculatedMinScale() {
        return minScale;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A picture of another size is fitted again; the same size keeps the user's zoom.
        if (bm != null && (bm.getWidth() != fittedWidth || bm.getHeight() != fittedHeight)) {
            refresh();
        }
    }

    /**
     * Fits the picture to the view again, centred.
     */
    public void refresh() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        fittedWidth = drawable.getIntrinsicWidth();
        fittedHeight = drawable.getIntrinsicHeight();
        // E.g. a 1000x500 picture in a 600x600 view: min(0.6, 1.2) = 0.6 gives 600x300, moved down
        // by (600 - 300) / 2 = 150.
        minScale = Math.min(getWidth() / (float) fittedWidth, getHeight() / (float) fittedHeight);
        imageMatrix.setScale(minScale, minScale);
        imageMatrix.postTranslate((getWidth() - fittedWidth * minScale) / 2f, (getHeight() - fittedHeight * minScale) / 2f);
        setImageMatrix(imageMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refresh();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one-pointer events are forwarded; with two fingers down the events fall through and
        // pinch-zoom the picture even while a touch interface is set.
        if (touchInterface != null && !gesture && event.getPointerCount() == 1) {
            float[] point = {event.getX(), event.getY()};
            Matrix inverse = new Matrix();
            imageMatrix.invert(inverse);
            inverse.mapPoints(point);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                touchInterface.onGesture(0, point[0], point[1], event.getPressure());
            } else if (action == MotionEvent.ACTION_MOVE) {
                touchInterface.onGesture(1, point[0], point[1], event.getPressure());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                Drawable drawable = getDrawable();
                boolean onPicture = drawable != null && point[0] >= 0 && point[1] >= 0
                        && point[0] < drawable.getIntrinsicWidth() && point[1] < drawable.getIntrinsicHeight();
                // Off the picture only x is replaced by -1; y is still the mapped value.
                touchInterface.onGesture(2, onPicture ? point[0] : -1, point[1], event.getPressure());
            }
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startMatrix.set(imageMatrix);
                startX = event.getX();
                startY = event.getY();
                startDistance = 0;
                gesture = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startMatrix.set(imageMatrix);
                // The pinch pivots about the midpoint of the first two fingers.
                startX = (event.getX(0) + event.getX(1)) / 2f;
                startY = (event.getY(0) + event.getY(1)) / 2f;
                startDistance = distance(event);
                break;
            case MotionEvent.ACTION_MOVE:
                imageMatrix.set(startMatrix);
                if (startDistance > 0 && event.getPointerCount() > 1) {
                    // E.g. fingers 200 px apart at the second press and 300 px apart now give a
                    // scale of 1.5 about that midpoint.
                    float scale = distance(event) / startDistance;
                    imageMatrix.postScale(scale, scale, startX, startY);
                } else {
                    imageMatrix.postTranslate(event.getX() - startX, event.getY() - startY);
                }
                setImageMatrix(imageMatrix);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Back to panning from the current zoom, anchored at the finger that stays, so the
                // picture does not jump when one finger lifts.
                startDistance = 0;
                startMatrix.set(imageMatrix);
                // The finger that stays is index 1 when index 0 lifted, else index 0.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                startX = event.getX(remaining);
                startY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                gesture = false;
                if (scaleMoveListener != null) {
                    // startMatrix was snapshotted again at each finger down or up, so startScale
                    // and the deltas measure from the last such change, not from the first press.
                    startMatrix.getValues(values);
                    float startScale = values[Matrix.MSCALE_X];
                    float startTx = values[Matrix.MTRANS_X];
                    float startTy = values[Matrix.MTRANS_Y];
                    imageMatrix.getValues(values);
                    scaleMoveListener.onScaleMoveEnd(startScale, values[Matrix.MSCALE_X],
                            values[Matrix.MTRANS_X] - startTx, values[Matrix.MTRANS_Y] - startTy);
                }
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
