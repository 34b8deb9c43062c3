package v1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Decides whether ads are shown: only while the device reports a connected network, which is what
 * loading an ad needs.
 */
public final class AdGate {

    public static boolean shouldShowAds(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, ads count as off rather than failing.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Whole pixels for a size in dp, e.g. 45 dp at density 3 gives 135.
     */
    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel, so 1.5 dp at density 1 gives 2.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private AdGate() {
    }
}
