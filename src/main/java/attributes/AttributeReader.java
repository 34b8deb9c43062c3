package attributes;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads values of theme attributes.
 */
public final class AttributeReader {

    /**
     * The theme's boolean for attr, or defaultValue when the theme does not set it.
     */
    public static boolean readBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = new TypedValue();
        // Only an attribute that resolves to a boolean counts. Any other type, such as an integer,
        // falls back to defaultValue.
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defaultValue;
    }

    private AttributeReader() {
    }
}
