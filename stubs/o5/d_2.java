// Stand-in for the app store's in-app review service, which is not here: makes the review manager.
package o5;

import android.content.Context;

public class d_2 {
    public static c_2 a(Context context) {
        return new c_2();
    }
}
