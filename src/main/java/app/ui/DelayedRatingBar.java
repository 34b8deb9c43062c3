package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;

import java.util.UUID;

public abstract class DelayedRatingBar extends  com.willy.ratingbar.BaseRatingBar {

    protected Handler handler;
    protected Runnable pendingTask;
    /**
     * A random token for each instance tags every posted runnable, so all of them can be removed
     * together by token.
     */
    protected String token = UUID.randomUUID().toString();


    protected DelayedRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler();
    }

    private void initHandler() {
        // Handler() binds to the calling thread's Looper, so the view must be built on a thread
        // that has one.
        handler = new Handler();
    }

    /**
     * Posts the specified Runnable to run at SystemClock.uptimeMillis() + delayMillis,
     * tagged with this view's token.
     *
     * @param delayMillis The delay (in milliseconds) before handling the runnable
     */
    protected void postWithToken(Runnable action, long delayMillis) {
        if (handler == null) initHandler();
        // Uses uptime, so time spent in deep sleep does not count toward the delay.
        final long when = SystemClock.uptimeMillis() + delayMillis;
        handler.postAtTime(action, token, when);
    }

}
