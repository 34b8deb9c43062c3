package editortools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.talbetix.bodyretouchperfectfigure.R;

/**
 * Two handles that the user drags across the picture's bounds. They split the picture into three
 * bands: horizontal bands for type 301 (the handles move up and down), vertical strips for 302
 * (they move left and right). Positions are whole view pixels, starting at a third and two thirds.
 */
public class StretchHandles {
    /**
     * Kept by reference, so later changes to the caller's RectF move the bands and the drag limits
     * too.
     */
    private final RectF bounds;
    private final boolean vertical;
    private final float[] positions = new float[2];
    private final Drawable[] icons = new Drawable[2];
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dragged = -1;

    public StretchHandles(Context context, RectF bounds, int stretchType) {
        this.bounds = bounds;
        // Only type 301 gives horizontal bands. Every other type, 302 included, gives vertical
        // strips.
        this.vertical = stretchType == 301;
        float start = vertical ? bounds.top : bounds.left;
        float length = vertical ? bounds.height() : bounds.width();
        // Example: with top 100 and height 300, the handles start at 200 and 300.
        positions[0] = Math.round(start + length / 3f);
        positions[1] = Math.round(start + length * 2f / 3f);
        icons[0] = context.getResources().getDrawable(vertical ? R.drawable.arrow_up : R.drawable.arrow_left, null);
        icons[1] = context.getResources().getDrawable(vertical ? R.drawable.arrow_down : R.drawable.arrow_right, null);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(3f);
    }

    /**
     * The three bands in view coordinates, from top to bottom or from left to right.
     */
    public RectF[] getRects() {
        if (vertical) {
            return new RectF[]{
                    new RectF(bounds.left, bounds.top, bounds.right, positions[0]),
                    new RectF(bounds.left, positions[0], bounds.right, positions[1]),
                    new RectF(bounds.left, positions[1], bounds.right, bounds.bottom)};
        }
        return new RectF[]{
                new RectF(bounds.left, bounds.top, positions[0], bounds.bottom),
                new RectF(positions[0], bounds.top, positions[1], bounds.bottom),
                new RectF(positions[1], bounds.top, bounds.right, bounds.bottom)};
    }

    public void draw(Canvas canvas) {
        for (int i = 0; i < 2; i++) {
            float p = positions[i];
            // Each icon is centred on its handle at the right edge for bands, or at the bottom
            // edge for strips.
            int half = icons[i].getIntrinsicWidth() / 2;
            int x = vertical ? Math.round(bounds.right) : Math.round(p);
            int y = vertical ? Math.round(p) : Math.round(bounds.bottom);
            if (vertical) {
                canvas.drawLine(bounds.left, p, bounds.right, p, linePaint);
            } else {
                canvas.drawLine(p, bounds.top, p, bounds.bottom, linePaint);
            }
            icons[i].setBounds(x - half, y - half, x + half, y + half);
            icons[i].draw(canvas);
        }
    }

    /**
     * A press picks the nearer handle; a drag moves it between the picture's edge and the other
     * handle, so the bands keep their order and none is empty.
     */
    public boolean onTouch(MotionEvent event) {
        float p = vertical ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A tie goes to the first handle. A press far from both still grabs the nearer
                // one.
                dragged = Math.abs(p - positions[0]) <= Math.abs(p - positions[1]) ? 0 : 1;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move with no press on record is refused.
                if (dragged < 0) {
                    return false;
                }
                // Example: with left 0, right 300 and handles at 100 and 200, the first handle
                // stays in 1..199 and the second in 101..299.
                float min = dragged == 0 ? (vertical ? bounds.top : bounds.left) + 1 : positions[0] + 1;
                float max = dragged == 1 ? (vertical ? bounds.bottom : bounds.right) - 1 : positions[1] - 1;
                // Rounded so that positions stay whole view pixels.
                positions[dragged] = Math.round(Math.max(min, Math.min(max, p)));
                return true;
            default:
                // Any other action, including a second finger, ends the drag.
                dragged = -1;
                return true;
        }
    }
}
