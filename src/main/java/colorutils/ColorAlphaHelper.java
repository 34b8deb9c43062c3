/*
 * Tints a color toward a theme overlay color by an amount that grows with a DPI value relative to
 * screen density, and can lay a faint shadow color over the result. The Context constructor reads
 * the on/off switch, three theme colors and the display density, then passes them to the value
 * constructor. applyIfEnabled decides which colors get tinted, and applyContrast does the tinting.
 */
package colorutils;

import android.content.Context;
import android.graphics.Color;

import attributes.AttributeReader;

public class ColorAlphaHelper {
    /**
     * Rounds to 5; used as the alpha of the shadow layer so that layer is almost transparent.
     */
    private static final int CONTRAST_THRESHOLD = (int) Math.round(5.1000000000000005);
    private final boolean enabled;
    private final int textColor;
    private final int shadowColor;
    /**
     * Holds a full color resolved from the surface attribute, not just an alpha; matchesBaseAlpha
     * compares against it.
     */
    private final int baseAlpha;
    private final float density;

    public ColorAlphaHelper(Context context) {
        this(
                AttributeReader.readBoolean(context, materialres.Attrs.overlayEnabled, false),
                palette.ThemeColors.resolveColor(context, materialres.Attrs.overlayColor, 0),
                palette.ThemeColors.resolveColor(context, materialres.Attrs.overlayAccentColor, 0),
                palette.ThemeColors.resolveColor(context, materialres.Attrs.surfaceColor, 0),
                context.getResources().getDisplayMetrics().density
        );
    }

    public ColorAlphaHelper(boolean enabled, int textColor, int shadowColor, int baseAlpha, float density) {
        this.enabled = enabled;
        this.textColor = textColor;
        this.shadowColor = shadowColor;
        this.baseAlpha = baseAlpha;
        this.density = density;
    }

    private boolean matchesBaseAlpha(int background) {
        // Alpha is forced to 255 first, so a color matches whatever its own transparency.
        return androidx.core.graphics.ColorUtils.setAlphaComponent(background, 255) == this.baseAlpha;
    }

    public float computeAlphaFactor(float dpi) {
        // Guards the division and logarithm below; a non-positive input gives no tint at all.
        if (this.density <= 0.0f || dpi <= 0.0f) {
            return 0.0f;
        }
        float luminance = (float) Math.log1p(dpi / this.density);
        // Example: dpi equal to density gives log1p(1) ≈ 0.693, so (4.5 × 0.693 + 2) / 100 ≈
        // 0.051.
        float rawFactor = (4.5f * luminance + 2.0f) / 100.0f;
        return Math.min(rawFactor, 1.0f);
    }

    public int applyContrast(int color, float dpi) {
        float factor = computeAlphaFactor(dpi);
        // The input alpha is saved so the work is done on an opaque color and the original
        // transparency is restored at the end.
        int baseAlpha = Color.alpha(color);
        int textColorOpaque = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 255);
        int blended = palette.ThemeColors.blend(textColorOpaque, textColor, factor);
        if (factor > 0.0f && shadowColor != 0) {
            int shadowOpaque = androidx.core.graphics.ColorUtils.setAlphaComponent(shadowColor, CONTRAST_THRESHOLD);
            blended = palette.ThemeColors.composite(blended, shadowOpaque);
        }
        return androidx.core.graphics.ColorUtils.setAlphaComponent(blended, baseAlpha);
    }

    public int applyIfEnabled(int color, float dpi) {
        // A color that differs from the surface color, or any color when the feature is off, comes
        // back unchanged.
        if (!enabled || !matchesBaseAlpha(color)) {
            return color;
        }
        return applyContrast(color, dpi);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
