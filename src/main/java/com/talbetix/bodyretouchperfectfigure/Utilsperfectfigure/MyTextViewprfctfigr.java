/*
 * A TextView that, on construction, replaces its typeface with one loaded from a font file in the
 * app's assets.
 */
package com.talbetix.bodyretouchperfectfigure.Utilsperfectfigure;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextViewprfctfigr extends TextView {

    private void applyCustomFont() {
        Typeface customFont = selectTypeface(getContext());
        setTypeface(customFont);
    }

    public MyTextViewprfctfigr(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    private Typeface selectTypeface(Context context) {
        // The font is loaded from the assets again for every instance.
        return Typeface.createFromAsset(context.getAssets(), "a.ttf");
    }

}
