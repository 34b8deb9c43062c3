package palette;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

/**
 * Theme colours and how they are laid over each other.
 */
public final class ThemeColors {

    /**
     * The theme's colour for attr (a colour or a colour resource), or defaultColor when unset.
     */
    public static int resolveColor(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        // A colour given as a resource reference carries a resourceId and is loaded from it. A
        // literal colour sits in data.
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /**
     * overlay laid over background at fraction of its own alpha.
     */
    public static int blend(int background, int overlay, float fraction) {
        // Example: an overlay alpha of 200 at fraction 0.5 gives 100.
        int alpha = Math.round(Color.alpha(overlay) * fraction);
        return composite(background, ColorUtils.setAlphaComponent(overlay, alpha));
    }

    /**
     * overlay laid over background by its alpha.
     */
    public static int composite(int background, int overlay) {
        // compositeColors takes the foreground first, the reverse of this method's parameter
        // order.
        return ColorUtils.compositeColors(overlay, background);
    }

    private ThemeColors() {
    }
}
