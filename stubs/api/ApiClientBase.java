// Stand-in for the Google Play services client (the host app is not on these machines, and the
// served client library only talks to the signed Play services app).
package api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import gmsinternal.ClientSettings;

/** The base of an API's client: submits calls to a freshly connected service client. */
public class ApiClientBase {
    private final Context context;
    private final Api api;
    private final Object options;

    public ApiClientBase(Context context, Api api, Object options, Settings settings) {
        this.context = context;
        this.api = api;
        this.options = options;
    }

    /**
     * Builds the client through the API's builder, connects it and runs the call; the task fails
     * when the connection or the call fails.
     */
    public Task submitCall(TaskApiCall call) {
        TaskCompletionSource source = new TaskCompletionSource();
        Api.Client[] client = new Api.Client[1];
        client[0] = api.getClientBuilder().buildClient(context, Looper.getMainLooper(), new ClientSettings(), options,
                hint -> {
                    try {
                        call.execute(client[0], source);
                    } catch (RuntimeException e) {
                        source.trySetException(e);
                    }
                },
                reason -> source.trySetException(new IllegalStateException(api.getName() + ": " + reason)));
        client[0].connect();
        return source.getTask();
    }

    public static class Settings {
        public static final Settings DEFAULT = new Settings();
    }
}
