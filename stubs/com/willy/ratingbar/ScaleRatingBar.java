// Replacement for the SimpleRatingBar library (com.willy.ratingbar), which is not served here.
package com.willy.ratingbar;

import android.content.Context;
import android.util.AttributeSet;

import app.ui.DelayedRatingBar;

/**
 * Shows each change of the stars a moment later through the delayed handler, so a quick run of
 * changes draws only the last.
 */
public class ScaleRatingBar extends DelayedRatingBar {
    private static final long DRAW_DELAY_MILLIS = 15;

    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void fillStars(float rating) {
        // Unlike the library, there is no scale animation; drawing is only delayed.
        if (handler == null) {
            super.fillStars(rating);
            return;
        }
        handler.removeCallbacksAndMessages(token);
        postWithToken(() -> ScaleRatingBar.super.fillStars(rating), DRAW_DELAY_MILLIS);
    }
}
