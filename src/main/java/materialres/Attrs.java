package materialres;

import com.talbetix.bodyretouchperfectfigure.R;

/**
 * The theme attributes of the surface overlay, declared in res/values/attrs.xml.
 */
public final class Attrs {
    /**
     * These are the same ids as R.attr. Read them through the theme, for example with
     * AttributeReader or ThemeColors.
     */
    public static final int overlayEnabled = R.attr.overlayEnabled;
    public static final int overlayColor = R.attr.overlayColor;
    public static final int overlayAccentColor = R.attr.overlayAccentColor;
    public static final int surfaceColor = R.attr.surfaceColor;

    private Attrs() {
    }
}
