package com.talbetix.bodyretouchperfectfigure;

/**
 * Attribute sets read by index with obtainStyledAttributes; each array is in ascending id order.
 */
public final class StyleableAttrIds {

    /**
     * CustomSeekBarprfctfigr: 0 background colour, 1 progress colour, 2 progress default colour,
     * 3 max, 4 min, 5 value, 6 thumb size, 7 thumb drawable.
     */
    public static final int[] prfctfigr_PickerView = {
            R.attr.pvBackgroundColor, R.attr.pvProgressColor, R.attr.pvProgressDefaultColor,
            R.attr.pvMaxValue, R.attr.pvMinValue, R.attr.pvValue, R.attr.pvThumbSize,
            R.attr.pvThumbDrawable
    };

    private StyleableAttrIds() {
    }
}
