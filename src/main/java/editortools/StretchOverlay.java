/*
 * Holds the caller's Rect itself, so each drag moves the box the caller reads back, while bounds
 * limit where it may go. A press inside the box starts a drag, each move shifts it by the change
 * since the previous event, and any other action ends it.
 */
package editortools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.talbetix.bodyretouchperfectfigure.R;

/**
 * The resize box of stretch type 303: a square the user drags about inside the picture's bounds,
 * marked at its corner by the resize handle.
 */
public class StretchOverlay {
    private final Rect rect;
    private final RectF bounds;
    private final Drawable handle;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX;
    private float lastY;
    private boolean dragging;

    public StretchOverlay(Context context, Rect rect, RectF bounds) {
        this.rect = rect;
        this.bounds = bounds;
        this.handle = context.getResources().getDrawable(R.drawable.resize, null);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
    }

    public void draw(Canvas canvas) {
        canvas.drawRect(rect, paint);
        int half = handle.getIntrinsicWidth() / 2;
        handle.setBounds(rect.right - half, rect.bottom - half, rect.right + half, rect.bottom + half);
        handle.draw(canvas);
    }

    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Coordinates are truncated to whole pixels for the hit test.
                dragging = rect.contains((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    int dx = Math.round(event.getX() - lastX);
                    int dy = Math.round(event.getY() - lastY);
                    // Each axis is checked on its own, and a step that would cross an edge is
                    // dropped, not clamped: e.g. 10 px from the left edge, dx = -15 moves nothing
                    // sideways.
                    if (rect.left + dx >= bounds.left && rect.right + dx <= bounds.right) {
                        rect.offset(dx, 0);
                    }
                    if (rect.top + dy >= bounds.top && rect.bottom + dy <= bounds.bottom) {
                        rect.offset(0, dy);
                    }
                }
                break;
            default:
                dragging = false;
        }
        // Updated on every event, the press included, so the first move measures from the press
        // point.
        lastX = event.getX();
        lastY = event.getY();
        return dragging;
    }
}
