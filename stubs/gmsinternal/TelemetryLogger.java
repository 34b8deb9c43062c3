// Stand-in for the Google Play services client (the host app is not on these machines, and the
// served client library only talks to the signed Play services app).
package gmsinternal;

import com.google.android.gms.tasks.Task;

public interface TelemetryLogger {
    Task sendTelemetry(TelemetryData data);
}
