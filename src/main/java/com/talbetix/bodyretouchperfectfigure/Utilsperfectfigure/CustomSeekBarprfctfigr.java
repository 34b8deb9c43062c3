/*
 * A horizontal slider view that turns a touch x-coordinate into a fraction from 0 to 1
 * (normalizedValue), maps that fraction linearly onto a min–max range read from XML attributes,
 * and reports the rounded value as a long progress to a listener. The constructor draws the thumb
 * drawable into a bitmap once, and that bitmap's size sets the track thickness, the side padding
 * and the measured height. Touch events write normalizedValue and then updateProgress rounds it
 * and notifies the listener only when the rounded value changes. onDraw reads the same
 * normalizedValue to paint the track, the filled segment, the outline and the thumb.
 */
package com.talbetix.bodyretouchperfectfigure.Utilsperfectfigure;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talbetix.bodyretouchperfectfigure.R;

public class CustomSeekBarprfctfigr extends View {

    private static final int defaultColor = Color.argb(255, 51, 181, 229);
    private static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap thumbBitmap;
    private final float thumbHalfWidth;
    private final float thumbHalfHeight;

    private final int progressColor;
    private final int backgroundColor;

    /**
     * Thumb height times 0.45: a 60px-tall thumb gives a half height of 30 and a track of 13.5.
     */
    private final float trackRadius; // Track thickness, also used as its corner radius
    /**
     * Equals half the thumb width, so a thumb centred on either end of the track still fits inside
     * the view.
     */
    private final float thumbPadding; // Distance from edge of the View to the start of the track
    /**
     * Reused on every draw so that onDraw allocates no new rectangle.
     */
    RectF trackRect = new RectF();
    private double normalizedValue = 0.0;
    private long progress;
    private double minValue;
    private double maxValue;
    private SeekBarChangeListener listener;


    public CustomSeekBarprfctfigr(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSeekBarprfctfigr(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context
                .obtainStyledAttributes(attrs, R.styleable.prfctfigr_PickerView, defStyle, 0);

        Drawable thumb = a.getDrawable(R.styleable.prfctfigr_PickerView_pvThumbDrawable);
        if (thumb == null) {
            thumb = getResources().getDrawable(R.mipmap.seekthumb);
        }
        int thumbSize = (int) a.getDimension(R.styleable.prfctfigr_PickerView_pvThumbSize, thumb.getIntrinsicHeight());
        // Keeps the drawable's aspect ratio: with an intrinsic size of 40 wide by 60 high and
        // thumbSize 90, this is 90 / 1.5 = 60 wide.
        int thumbWidth = (int) (thumbSize / ((float) thumb.getIntrinsicHeight() / thumb.getIntrinsicWidth()));
        thumbBitmap = Bitmap.createBitmap(thumbWidth, thumbSize, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(thumbBitmap);
        thumb.setBounds(0, 0, thumbWidth, thumbSize);
        thumb.draw(c);

        minValue = a.getFloat(R.styleable.prfctfigr_PickerView_pvMinValue, 0);
        maxValue = a.getFloat(R.styleable.prfctfigr_PickerView_pvMaxValue, 100);
        // With no pvValue attribute, the value defaults to minValue, which normalizes to 0.
        normalizedValue = valueToNormalized(a.getFloat(R.styleable.prfctfigr_PickerView_pvValue, (float) minValue));
        progress = Math.round(normalizedToValue(normalizedValue));

        backgroundColor = a.getColor(R.styleable.prfctfigr_PickerView_pvBackgroundColor, Color.GRAY);
        progressColor = a.getColor(R.styleable.prfctfigr_PickerView_pvProgressColor, defaultColor);
        final int progressDefaultColor = a.getColor(R.styleable.prfctfigr_PickerView_pvProgressColor, 0);

        // All attributes are read before this call, because the TypedArray must not be used after
        // it is recycled.
        a.recycle();

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        strokePaint.setColor(Color.parseColor("#BBBBBB"));
        thumbHalfWidth = 0.5f * thumbBitmap.getWidth();
        thumbHalfHeight = 0.5f * thumbBitmap.getHeight();

        trackRadius = thumbHalfHeight * 0.45f;
        thumbPadding = thumbHalfWidth;

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void drawThumb(float screenCoord, Canvas canvas) {
        canvas.drawBitmap(
                thumbBitmap,
                screenCoord - thumbHalfWidth,
                0.5f * getHeight() - thumbHalfHeight,
                fillPaint);
    }

    /**
     * With a width of 300 and a padding of 20, normalized 0.5 gives 20 + 0.5 * 260 = 150.
     */
    private float normalizedToPosition(double normalized) {
        return (float) (thumbPadding + normalized * (getWidth() - 2 * thumbPadding));
    }

    private double normalizedToValue(double normalized) {
        return minValue + normalized * (maxValue - minValue);
    }

    /**
     * This is the inverse of normalizedToPosition, clamped to [0, 1]. With a width of 300 and a
     * padding of 20, x = 150 gives 0.5, and x = 5 gives a negative result that becomes 0.
     */
    private double positionToNormalized(float screenCoord) {
        if (getWidth() <= 2 * thumbPadding) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            final double result = (screenCoord - thumbPadding) / (getWidth() - 2 * thumbPadding);
            return Math.min(1d, Math.max(0d, result));
        }
    }

    /**
     * The listener is called only when the rounded value differs from the last reported one, so
     * small drags inside one integer step report nothing.
     */
    private void updateProgress() {
        long l = Math.round(normalizedToValue(normalizedValue));
        if (l != progress) {
            progress = l;
            if (listener != null) {
                listener.onProgressChanged(this, progress);
            }
        }
    }

    private void updateFromEvent(MotionEvent event) {
        // The x of the highest-indexed pointer is used, so with several fingers down the last one
        // controls the thumb.
        setNormalizedValue(positionToNormalized(event.getX(event.getPointerCount() - 1)));
    }

    private void setNormalizedValue(double value) {
        normalizedValue = Math.max(0d, value);
        invalidate();
    }

    public long getProgress() {
        return progress;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        trackRect.top = (getHeight() - trackRadius) * 0.5f;
        trackRect.bottom = (getHeight() + trackRadius) * 0.5f;
        trackRect.left = thumbPadding;
        trackRect.right = getWidth() - thumbPadding;

        fillPaint.setColor(backgroundColor);

        canvas.drawRoundRect(trackRect, trackRadius, trackRadius, fillPaint);
        // The filled segment runs between the position of value zero and the current value, in
        // whichever order is leftmost first. With min -50, max 50 and value 20, it spans
        // normalized 0.5 to 0.7.
        if (normalizedToPosition(valueToNormalized(0d)) < normalizedToPosition(normalizedValue)) {
            trackRect.left = normalizedToPosition(valueToNormalized(0d));
            trackRect.right = normalizedToPosition(normalizedValue);
        } else {
            trackRect.right = normalizedToPosition(valueToNormalized(0d));
            trackRect.left = normalizedToPosition(normalizedValue);
        }

        fillPaint.setColor(progressColor);
        // With a negative minimum, the fill starts mid-track at zero and is drawn square-ended.
        if (minValue < 0)
            canvas.drawRect(trackRect, fillPaint);
        else
            canvas.drawRoundRect(trackRect, trackRadius, trackRadius, fillPaint);
        // The rectangle is reset to the full track before the outline is stroked.
        trackRect.left = thumbPadding;
        trackRect.right = getWidth() - thumbPadding;
        canvas.drawRoundRect(trackRect, trackRadius, trackRadius, strokePaint);
        drawThumb(normalizedToPosition(normalizedValue), canvas);
    }

    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width defaults to 200 only when the parent imposes no width.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        // The height is the thumb bitmap's height, reduced to the parent's size when one is given.
        int height = thumbBitmap.getHeight();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // The mask strips the pointer index, so secondary-pointer actions match the POINTER_UP and
        // POINTER_DOWN cases.
        final int action = (event.getAction() & MotionEvent.ACTION_MASK);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                updateFromEvent(event);
                disallowParentIntercept();
                // Progress is set directly here, so onProgressChanged fires on each press even
                // when the value is unchanged.
                progress = Math.round(normalizedToValue(normalizedValue));
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                    listener.onProgressChanged(this, progress);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The final position is reported before tracking stops.
                updateFromEvent(event);
                updateProgress();
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                updateFromEvent(event);
                updateProgress();
                break;
            // A cancel ends tracking without moving the thumb or reporting progress.
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                updateFromEvent(event);
                updateProgress();
                break;
            default:
                break;
        }

        // Returning true claims the gesture, so the later MOVE and UP events are delivered to this
        // view.
        return true;
    }

    public void setOnSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    private double valueToNormalized(double value) {
        // A zero-width range maps every value to 0 instead of dividing by zero.
        if (0 == maxValue - minValue) {
            return 0;
        } else {
            return (value - minValue) / (maxValue - minValue);
        }
    }

    /**
     * This throws for values outside [minValue, maxValue] and redraws the view without notifying
     * the listener.
     */
    public void setProgress(double value) {
        double val = valueToNormalized(value);
        if (value > maxValue || value < minValue) {
            throw new IllegalArgumentException("Value should be in the middle of max and min value");
        }
        normalizedValue = val;
        invalidate();
    }

    public interface SeekBarChangeListener {
        void onStartTrackingTouch(CustomSeekBarprfctfigr seekBar);

        void onStopTrackingTouch(CustomSeekBarprfctfigr seekBar);

        void onProgressChanged(CustomSeekBarprfctfigr seekBar, long progress);
    }
}
