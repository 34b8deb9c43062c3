/*
 * A custom view that shows a photo centered at 90 percent of the view size and stretches parts of
 * it. The stretch handles return strips in view coordinates. Those strips are moved into bitmap
 * coordinates, and the middle strips are scaled by a factor between 0.75 and 1.25. The unscaled
 * first and last strips and the scaled middle ones are joined into a new bitmap. Calls must come
 * in order: setBitmap after layout, then setStretchType, then setStretchFactor. Each stretch
 * starts from the cached original, so factors never add up.
 */
package com.talbetix.bodyretouchperfectfigure.BodyRetouchEditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talbetix.bodyretouchperfectfigure.R;

import editortools.BitmapCache;
import editortools.BitmapScaler;
import editortools.BitmapScaler.ScaleMode;
import editortools.StretchHandles;
import editortools.StretchOverlay;

public class FatSlimViewperfectfigure extends View {

    private Bitmap bitmap;
    private Paint paint;
    private StretchHandles touchOverlay;
    /**
     * Screen rectangle of the displayed photo; the handles and overlay are built around it.
     */
    private RectF bounds;

    private BitmapCache bitmapCache;
    /**
     * Turns view coordinates into bitmap coordinates by subtracting the photo's top-left corner.
     */
    private Matrix matrix;

    private float stretchFactor;
    private boolean showOverlay;
    private int viewWidth, viewHeight;

    private RectF[] touchRects;
    private int stretchSize = 200;
    private StretchOverlay stretchOverlay;

    /**
     * 301 and 302 pick a stretch direction in setStretchFactor; 303 turns on stretchOverlay
     * drawing and touch handling.
     */
    private int stretchType;

    public FatSlimViewperfectfigure(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.pointerupdown);
        paint = new Paint();
        paint.setColor(Color.parseColor("#00FF6767"));
        paint.setStrokeWidth(5f);
        paint.setStyle(Paint.Style.STROKE);
        bitmapCache = BitmapCache.getInstance();
    }

    public void setShowOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // Whatever bitmap is current is drawn centered, so a stretched result that is wider or
            // taller than bounds spreads around the same center.
            canvas.drawBitmap(bitmap, viewWidth / 2 - bitmap.getWidth() / 2, viewHeight / 2 - bitmap.getHeight() / 2, null);
        }
        if (bounds != null && showOverlay) {
            canvas.drawRect(bounds, paint);
        }
        if (stretchType == 303 && stretchOverlay != null) {
            stretchOverlay.draw(canvas);
        }
        if (touchOverlay != null && showOverlay) {
            touchOverlay.draw(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (stretchType == 303 && stretchOverlay != null) {
            stretchOverlay.onTouch(event);
        }
        if (touchOverlay != null) {
            touchOverlay.onTouch(event);
        }
        invalidate();
        // Returns true to claim the whole gesture; otherwise the view would not get the move and
        // up events the overlays need.
        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        // Uses the measured size, so it must run after layout; for example, a 1000×800 view fits
        // the photo within 900×720.
        this.bitmap = BitmapScaler.createScaledBitmap(bitmap, (int) (viewWidth * 0.9f), (int) (viewHeight * 0.9f), ScaleMode.FIT);
        Bitmap temp = Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        int x = getWidth() / 2 - this.bitmap.getWidth() / 2;
        int y = getHeight() / 2 - this.bitmap.getHeight() / 2;
        this.bounds = new RectF(x, y, x + this.bitmap.getWidth(), y + this.bitmap.getHeight());
        // "original" is the base every later stretch and reset reads from.
        bitmapCache.put("original", this.bitmap);
        bitmapCache.put("temp", temp);
        this.matrix = new Matrix();
        // Example: with bounds.left at 50, a handle strip starting at view x 150 maps to bitmap x
        // 100.
        matrix.setTranslate(-bounds.left, -bounds.top);
    }

    public void setStretchFactor(float factor) {
        // A factor outside 0.75 to 1.25 changes nothing but still causes a redraw.
        if (factor <= 1.25f && factor >= 0.75f) {
            stretchFactor = factor;
            Bitmap original = bitmapCache.get("original");

            // 301 stretches vertically, 302 horizontally
            switch (stretchType) {
                case 301:
                    // Uses touchOverlay and matrix, so setBitmap and setStretchType must have run
                    // first.
                    touchRects = touchOverlay.getRects();
                    RectF[] scaledRectsVPShape = new RectF[touchRects.length];
                    for (int i = 0; i < touchRects.length; i++) {
                        RectF scaledRect = new RectF();
                        matrix.mapRect(scaledRect, touchRects[i]);
                        scaledRectsVPShape[i] = scaledRect;
                    }
                    bitmap = stretchVertical(original, scaledRectsVPShape, stretchFactor);
                    break;

                case 302:
                    touchRects = touchOverlay.getRects();
                    RectF[] scaledRectsHPShape = new RectF[touchRects.length];
                    for (int i = 0; i < touchRects.length; i++) {
                        RectF scaledRect = new RectF();
                        matrix.mapRect(scaledRect, touchRects[i]);
                        scaledRectsHPShape[i] = scaledRect;
                    }
                    bitmap = stretchHorizontal(original, scaledRectsHPShape, stretchFactor);
                    break;
            }
        }
        invalidate();
    }
    /**
     * Example: strips 100, 200 and 100 wide with factor 1.2 give 100 + 240 + 100 = 440 pixels of
     * output width. Output height is the source height, and each strip is drawn at y 0. A single
     * strip is both first and last, so it is copied unscaled. An empty array gives width 0, and
     * Bitmap.createBitmap rejects that with an IllegalArgumentException.
     */
    public Bitmap stretchHorizontal(Bitmap oBitmap, RectF[] rects, float factor) {
        int ht = oBitmap.getHeight();
        Matrix mat = new Matrix();
        int svSize = rects.length;
        RectF[] svRect = new RectF[svSize];

        for (int i = 0; i < rects.length; i++) {
            // The outer strips keep scale 1 so the edges of the figure stay put and only the
            // middle part widens or narrows.
            if (i == 0 || i == (rects.length - 1)) {
                mat.setScale(1.0f, 1.0f);
            } else {
                mat.setScale(factor, 1.0f);
            }
            RectF oRect = rects[i];
            RectF svmRect = new RectF();
            mat.mapRect(svmRect, oRect);
            svRect[i] = svmRect;
        }

        float svWidth = 0;
        for (int i = 0; i < svSize; i++) {
            svWidth += svRect[i].width();
        }

        // The float total is truncated, so the canvas can be up to a pixel narrower than the
        // summed strips.
        Bitmap cBitmap = Bitmap.createBitmap((int) svWidth, ht, Bitmap.Config.ARGB_8888);
        Canvas cCanvas = new Canvas(cBitmap);
        cCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int left = 0;
        Bitmap tBitmap = null;

        for (int i = 0; i < svSize; i++) {
            if (i == 0 || i == (svSize - 1)) {
                mat.setScale(1.0f, 1.0f);
            } else {
                mat.setScale(factor, 1.0f);
            }
            RectF tRect = rects[i];
            // The same scale rule is used again so each drawn strip matches the width counted
            // above; filtering smooths the scaled pixels.
            tBitmap = Bitmap.createBitmap(oBitmap, (int) tRect.left, (int) tRect.top, (int) tRect.width(), (int) tRect.height(), mat, true);
            cCanvas.drawBitmap(tBitmap, left, 0, null);
            // Strips are placed one after another by the actual width of each one, not by where
            // they started in the source.
            left += tBitmap.getWidth();
        }

        if (tBitmap != null) {
            if (!tBitmap.isRecycled()) tBitmap.recycle();
        }
        System.gc();
        return cBitmap;
    }

    public Bitmap stretchVertical(Bitmap oBitmap, RectF[] rects, float factor) {
        int wt = oBitmap.getWidth();
        Matrix mat = new Matrix();
        int svSize = rects.length;
        RectF[] svRect = new RectF[svSize];
        mat.setScale(1.0f, factor);

        for (int i = 0; i < rects.length; i++) {
            if (i == 0 || i == (rects.length - 1)) {
                mat.setScale(1.0f, 1.0f);
            } else {
                mat.setScale(1.0f, factor);
            }
            RectF oRect = rects[i];
            RectF svmRect = new RectF();
            mat.mapRect(svmRect, oRect);
            svRect[i] = svmRect;
        }

        // The vertical mirror of stretchHorizontal: the first and last strips keep their height,
        // the middle ones scale by factor, and the strips are stacked top to bottom at full source
        // width.
        int svHeight = 0;
        for (int i = 0; i < svSize; i++) {
            // Compound assignment to an int truncates after each addition, so fractional strip
            // heights are dropped one by one.
            svHeight += svRect[i].height();
        }

        Bitmap cBitmap = Bitmap.createBitmap(wt, svHeight, Bitmap.Config.ARGB_8888);
        Canvas cCanvas = new Canvas(cBitmap);
        cCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int top = 0;
        Bitmap tBitmap = null;

        for (int i = 0; i < svSize; i++) {
            if (i == 0 || i == (svSize - 1)) {
                mat.setScale(1.0f, 1.0f);
            } else {
                mat.setScale(1.0f, factor);
            }
            RectF tRect = rects[i];
            tBitmap = Bitmap.createBitmap(oBitmap, (int) tRect.left, (int) tRect.top, (int) tRect.width(), (int) tRect.height(), mat, true);
            cCanvas.drawBitmap(tBitmap, 0, top, null);
            top += tBitmap.getHeight();
        }

        if (tBitmap != null) {
            if (!tBitmap.isRecycled()) tBitmap.recycle();
        }
        System.gc();
        return cBitmap;
    }

    public void resetToOriginal() {
        // Shows the cached original again; stretchFactor keeps its last value.
        bitmap = bitmapCache.get("original");
        invalidate();
    }

    public void setStretchType(int stretchType) {
        this.stretchType = stretchType;
        // Both overlays are rebuilt each time, so earlier handle positions are lost; bounds must
        // already be set by setBitmap.
        touchOverlay = new StretchHandles(getContext(), bounds, this.stretchType);
        // Example: a 1000×800 view gives a 200-pixel square at (400, 300)–(600, 500).
        stretchOverlay = new StretchOverlay(
                getContext(),
                new Rect(
                        getWidth() / 2 - stretchSize / 2,
                        getHeight() / 2 - stretchSize / 2,
                        getWidth() / 2 + stretchSize / 2,
                        getHeight() / 2 + stretchSize / 2
                ),
                bounds
        );
        invalidate();
    }
}
