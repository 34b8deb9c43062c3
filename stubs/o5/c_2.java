// Stand-in for the app store's in-app review service, which is not here: the review manager. A
// request completes with a review info; a launch completes at once, showing nothing.
package o5;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.callbacks.i_2;

public class c_2 {
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Requests a review info. */
    public i_2 b() {
        i_2 task = new i_2();
        main.post(() -> task.q(new b_2()));
        return task;
    }

    /** Launches the review flow; its task completes with no result. */
    public i_2 a(Activity activity, b_2 info) {
        i_2 task = new i_2();
        main.post(() -> task.q(null));
        return task;
    }
}
