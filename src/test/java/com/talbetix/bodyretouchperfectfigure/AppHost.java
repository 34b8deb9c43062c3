package com.talbetix.bodyretouchperfectfigure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that a device does and Robolectric does not: the manifest's startup provider,
 * and starting the activities that the app asks for.
 */
public final class AppHost {

    public static void startProvider() {
        // The androidx.startup authority is the application id plus ".androidx-startup"; the app's
        // initializers run only through this provider.
        Robolectric.setupContentProvider(InitializationProvider.class,
                "com.talbetix.bodyretouchperfectfigure.androidx-startup");
    }

    /** The launcher activity, as the manifest declares it. */
    public static Activity launch() throws ClassNotFoundException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and start then throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // The class must be on the test classpath; an intent without a component throws here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, as a real start would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the app asked for last, or returns null. */
    public static Activity next() throws ClassNotFoundException {
        // Takes the intent off the queue, so each started activity comes back only once.
        Intent intent = shadowOf((android.app.Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Intents without a component, such as implicit ones, give null instead of a start.
        return intent == null || intent.getComponent() == null ? null : start(intent);
    }

    public static void idle(long millis) {
        // Runs the main-looper tasks that fall due within this span and moves the clock on by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets background work run and the main thread take its results, until done holds. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 20 ms, about 4 s; it then returns even if done never holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // A real sleep gives other threads time; idle then runs what they posted to the main
            // thread.
            Thread.sleep(20);
            idle(20);
        }
    }

    /** Turns the device's network on or off, and with it the ads. */
    public static void setNetwork(boolean connected) {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // null is the state with no network at all, which is how AdGate reads it.
        shadowOf(manager).setActiveNetworkInfo(connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
                true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** The texts that a person sees in the view tree. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden or gone views are left out together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private AppHost() {
    }
}
