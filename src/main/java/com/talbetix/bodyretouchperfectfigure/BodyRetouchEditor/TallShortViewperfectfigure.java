/*
 * Shows a bitmap centred in a custom view and stretches the part between handle-defined grid
 * regions horizontally or vertically. setBitmap scales the image to fit 90% of the view, caches it
 * under "original" and records its on-screen bounds plus a matrix that turns view coordinates into
 * bitmap coordinates. setStretchType then builds the StretchHandles and StretchOverlay from those
 * bounds. setStretchFactor reads the handle rectangles, maps them through that matrix and rebuilds
 * the displayed bitmap from the cached original, so the calls must come in the order setBitmap,
 * setStretchType, setStretchFactor. Touches go to the handles and the overlay, and each redraw
 * layers the image, the bounds rectangle, the overlay and the handles.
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
import editortools.StretchHandles;
import editortools.StretchOverlay;

public class TallShortViewperfectfigure extends View {
    /**
     * Image currently drawn. It starts as the pointer resource loaded in initialize and is
     * replaced by setBitmap, by the stretch results in setStretchFactor and by restoreOriginal.
     */
    private Bitmap bitmap;
    private BitmapCache editorCache;
    private StretchHandles initView;
    private StretchOverlay shapeOverlay;
    /**
     * On-screen rectangle of the displayed image in view coordinates. setBitmap sets it, and
     * setStretchType hands it to the handles and the overlay.
     */
    private RectF bounds;
    private RectF[] gridRegions;
    private float stretchFactor;
    /**
     * Selects the behaviour: 302 stretches horizontally, 301 stretches vertically, and 303 enables
     * drawing and touch handling for the shape overlay.
     */
    private int stretchType;
    /**
     * Translation by minus the image's top-left corner, which turns view coordinates into bitmap
     * coordinates.
     */
    private Matrix resetToOriginal;
    private boolean showOverlay;

    private int viewWidth;
    private int viewHeight;
    private Paint strokePaint;

    /**
     * Side length in pixels of the square overlay that setStretchType creates, centred in the
     * view.
     */
    private int overlaySize = 200;

    /**
     * The pointer bitmap stays on screen until setBitmap replaces it. The cache comes from
     * BitmapCache.getInstance() and is used here only with the keys "original" and "temp".
     */
    private void initialize(Context context){
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.pointerupdown);
        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#00E91E63"));
        strokePaint.setStrokeWidth(5);
        strokePaint.setStyle(Paint.Style.STROKE);

        editorCache = BitmapCache.getInstance();
    }

    public void setShowOverlay(boolean showOverlay){
        this.showOverlay = showOverlay;
        invalidate();
    }

    /**
     * Cuts the bitmap into the given column regions, keeps the first and last at their width,
     * scales every region between them by factor along x, and lays the pieces side by side.
     * Regions are in bitmap coordinates and must lie inside the bitmap with a positive size.
     * Example: widths 100, 200 and 100 with factor 1.2 become 100, 240 and 100, giving a result
     * 440 pixels wide. With two regions or fewer, nothing is scaled.
     */
    public Bitmap stretchHorizontal(Bitmap bitmap, RectF[] regions, float factor) {
        int rowHeight = bitmap.getHeight();
        Matrix transform = new Matrix();
        RectF[] regionsAfterScaling = new RectF[regions.length];
        for (int i=0; i<regions.length; i++){
            // The first and last indices keep scale 1, so only inner regions change width.
            if (i == 0 || i >=regions.length - 1){
                transform.setScale(1f, 1f);
            } else {
                transform.setScale(factor, 1f);
            }

            RectF bounds = regions[i];
            RectF bounds2 = new RectF();
            // Only the mapped width is used. The mapping also scales left and right about x 0,
            // which does not affect the width.
            transform.mapRect(bounds2,bounds);

            regionsAfterScaling[i] = bounds2;
        }

        float totalWidth = 0;
        for (int i=0; i<regionsAfterScaling.length; i++) {
            totalWidth += regionsAfterScaling[i].width();
        }

        // The float sum is truncated to whole pixels. An empty region array gives a width of 0,
        // which Bitmap.createBitmap rejects with an exception.
        Bitmap result = Bitmap.createBitmap((int) totalWidth, rowHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int lastX = 0;
        Bitmap bitmap1 = null;
        for (int i=0; i<regions.length; i++){
            if (i == 0 || i >= regions.length - 1){
                transform.setScale(1f, 1f);
            } else {
                transform.setScale(factor, 1f);
            }

            RectF bounds = regions[i];

            // Cuts the region out and applies the matrix in one step, with filtering, so the piece
            // comes back already scaled.
            bitmap1 = Bitmap.createBitmap(bitmap,
                    (int)bounds.left,
                    (int)bounds.top,
                    (int)bounds.width(),
                    (int)bounds.height(), transform, true);

            int xOffset = lastX;
            canvas.drawBitmap(bitmap1,xOffset,0, null);
            // Advancing by the piece's actual width keeps the pieces adjacent even when rounding
            // makes it differ from the computed width.
            lastX += bitmap1.getWidth();
        }

        // The last piece has already been drawn into result, so recycling it leaves the returned
        // bitmap intact.
        if (bitmap1 != null && !bitmap1.isRecycled()){
            bitmap1.recycle();
        }

        System.gc();

        return result;
    }

    /**
     * Same procedure as stretchHorizontal but along y: inner regions scale in height by factor,
     * the first and last stay unchanged, and the pieces stack top to bottom in a bitmap as wide as
     * the source.
     */
    public Bitmap stretchVertical(Bitmap bitmap, RectF[] regions, float factor) {
        int colWidth = bitmap.getWidth();
        Matrix transform = new Matrix();
        RectF[] regionsAfterScaling = new RectF[regions.length];
        transform.setScale(1f,factor);
        for (int i=0; i<regions.length; i++){
            if (i == 0 || i >=regions.length - 1){
                transform.setScale(1f, 1f);
            } else {
                transform.setScale(1f, factor);
            }

            RectF bounds = regions[i];
            RectF bounds2 = new RectF();
            transform.mapRect(bounds2,bounds);

            regionsAfterScaling[i] = bounds2;
        }

        int totalHeight = 0;
        for (int i=0; i<regionsAfterScaling.length; i++) {
            // totalHeight is an int, so each += truncates the running sum. For example, heights
            // 100.5 and 200.4 give 100 and then 300.
            totalHeight += regionsAfterScaling[i].height();
        }

        Bitmap result = Bitmap.createBitmap(colWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int lastY = 0;
        Bitmap bitmap1 = null;
        for (int i=0; i<regions.length; i++){
            if (i == 0 || i >= regions.length - 1){
                transform.setScale(1f, 1f);
            } else {
                transform.setScale(1f, factor);
            }

            RectF bounds = regions[i];

            bitmap1 = Bitmap.createBitmap(bitmap,
                    (int)bounds.left,
                    (int)bounds.top,
                    (int)bounds.width(),
                    (int)bounds.height(), transform, true);

            int yOffset = lastY;
            canvas.drawBitmap(bitmap1,0,yOffset,null);
            lastY += bitmap1.getHeight();
        }

        if(bitmap1 != null && !bitmap1.isRecycled()){
            bitmap1.recycle();
        }

        System.gc();

        return result;
    }

    /**
     * Shows the cached original again. stretchFactor, the handles and the bounds are left as they
     * are.
     */
    public void restoreOriginal() {
        bitmap = editorCache.get("original");
        invalidate();
    }

    public TallShortViewperfectfigure(Context context, AttributeSet attrs){
        super(context, attrs);
        initialize(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division centres the image. For example, a 900-pixel-wide image in a
        // 1000-pixel-wide view starts at x 50.
        if(bitmap != null)
            canvas.drawBitmap(bitmap, (viewWidth/2) - (bitmap.getWidth()/2), (viewHeight/2) - (bitmap.getHeight()/2), null);
        if(bounds != null && showOverlay)
            canvas.drawRect(bounds, strokePaint);
        // The overlay is drawn regardless of showOverlay, but only in type 303. The handles and
        // the bounds frame follow showOverlay.
        if (stretchType == 303 && shapeOverlay != null){
            shapeOverlay.draw(canvas);
        }
        if(initView != null && showOverlay){
            initView.draw(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stores the measured size, which setBitmap uses as its target. setBitmap therefore gives
        // a sensible result only after the view has been measured.
        this.viewWidth = this.getMeasuredWidth();
        this.viewHeight = this.getMeasuredHeight();
        this.setMeasuredDimension(this.viewWidth, this.viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events always go to the handles and, in type 303, also to the overlay. The view consumes
        // every event and redraws.
        if (stretchType == 303 && shapeOverlay != null){
            shapeOverlay.onTouch(event);
        }
        if (initView != null){
            initView.onTouch(event);
        }
        invalidate();
        return true;
    }

    public void setBitmap(Bitmap img) {
        // Scales the image to fit 90% of the measured view. Example: in a 1000 by 1600 view the
        // target is 900 by 1440. If the image comes out 900 by 1200, bounds runs from (50, 200) to
        // (950, 1400), and resetToOriginal maps view x 150 to bitmap x 100.
        img = BitmapScaler.createScaledBitmap(img, (int)(viewWidth * 0.9f), (int)(viewHeight * 0.9f), BitmapScaler.ScaleMode.FIT);
        Bitmap original = img;
        // A blank bitmap of the same size is cached as "temp".
        Bitmap temp = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap = original;
        int posX = (getWidth() / 2) - (bitmap.getWidth() / 2);
        int posY = (getHeight() / 2) - (bitmap.getHeight() / 2);
        bounds = new RectF(posX, posY, posX + bitmap.getWidth(), posY + bitmap.getHeight());
        editorCache.put("original", original);
        editorCache.put("temp", temp);
        resetToOriginal = new Matrix();
        resetToOriginal.setTranslate(-bounds.left, -bounds.top);
    }

    public void setStretchFactor(float factor) {
        // Factors outside 0.75 to 1.25 are ignored, though the view still redraws. Each accepted
        // call works from the cached original, so 1.1 followed by 1.2 gives a 1.2 stretch, not
        // 1.32. This method needs setStretchType to have run, for the handles, and setBitmap, for
        // the matrix.
        if (factor <= 1.25f && factor >= 0.75f){
            this.stretchFactor = factor;
            Bitmap original = editorCache.get("original");
            Bitmap temp;
            switch (stretchType){
                case 302:
                    // grid regions are mapped from view coordinates into bitmap coordinates
                    gridRegions = initView.getRects();
                    RectF[] transformedHRegions = new RectF[gridRegions.length];
                    for(int i =0; i < gridRegions.length; ++i){
                        RectF rect = new RectF();
                        resetToOriginal.mapRect(rect, gridRegions[i]);
                        transformedHRegions[i] = rect;
                    }
                    temp = stretchHorizontal(original,transformedHRegions, stretchFactor);
                    bitmap = temp;
                    break;
                case 301:
                    gridRegions = initView.getRects();
                    RectF[] transformedVRegions = new RectF[gridRegions.length];
                    for(int i =0; i < gridRegions.length; ++i){
                        RectF rect = new RectF();
                        resetToOriginal.mapRect(rect, gridRegions[i]);
                        transformedVRegions[i] = rect;
                    }
                    temp = stretchVertical(original,transformedVRegions, stretchFactor);
                    bitmap = temp;
                    break;
                default:
                    break;
            }
        }
        invalidate();
    }

    public void setStretchType(int stretchType) {
        this.stretchType = stretchType;
        // Both helpers are rebuilt from the current bounds on every call, so this must follow
        // setBitmap. Any previous handle positions are replaced.
        initView = new StretchHandles(getContext(), bounds, this.stretchType);
        shapeOverlay = new StretchOverlay(getContext(), new Rect(getWidth()/2 - overlaySize/2, getHeight()/2 - overlaySize/2, getWidth()/2 + overlaySize/2, getHeight()/2 + overlaySize/2), bounds);
        invalidate();
    }

}
