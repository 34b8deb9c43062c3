// Replacement for the SimpleRatingBar library (com.willy.ratingbar), which is not served here.
package com.willy.ratingbar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of five stars that the user taps or drags to rate; filled stars are amber, empty ones grey.
 */
public class BaseRatingBar extends LinearLayout {

    public interface OnRatingChangeListener {
        void onRatingChange(BaseRatingBar ratingBar, float rating, boolean fromUser);
    }

    /**
     * The star count is fixed at five in this stub, while the library's BaseRatingBar lets it be
     * changed through setNumStars.
     */
    private static final int NUM_STARS = 5;
    private final ImageView[] stars = new ImageView[NUM_STARS];
    private float rating;
    private float minimumStars;
    private int starWidth = 96;
    private int starHeight = 96;
    private OnRatingChangeListener listener;

    /**
     * This stub passes the attributes only to LinearLayout. The library's BaseRatingBar also reads
     * its own star attributes from them, such as the count and the rating.
     */
    public BaseRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < NUM_STARS; i++) {
            stars[i] = new ImageView(context);
            addView(stars[i], new LayoutParams(starWidth, starHeight));
        }
        fillStars(0);
    }

    public void setStarWidth(int width) {
        starWidth = width;
        for (ImageView star : stars) {
            star.getLayoutParams().width = width;
        }
        requestLayout();
    }

    public void setStarHeight(int height) {
        starHeight = height;
        for (ImageView star : stars) {
            star.getLayoutParams().height = height;
        }
        requestLayout();
    }

    public void setMinimumStars(float minimumStars) {
        this.minimumStars = minimumStars;
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        setRating(rating, false);
    }

    private void setRating(float value, boolean fromUser) {
        rating = Math.max(minimumStars, Math.min(NUM_STARS, value));
        fillStars(rating);
        if (listener != null) {
            listener.onRatingChange(this, rating, fromUser);
        }
    }

    /** Shows the stars up to rating filled and the rest empty. */
    protected void fillStars(float rating) {
        for (int i = 0; i < NUM_STARS; i++) {
            GradientDrawable star = new GradientDrawable();
            star.setShape(GradientDrawable.OVAL);
            star.setColor(i < rating ? 0xFFFFB300 : 0xFFBDBDBD);
            stars[i].setImageDrawable(star);
        }
    }

    /** The star under the finger and every star before it are filled. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0) {
            return false;
        }
        float touched = (float) Math.ceil(event.getX() / (getWidth() / (float) NUM_STARS));
        if (touched != rating) {
            setRating(touched, true);
        }
        return true;
    }
}
