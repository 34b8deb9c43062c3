// Stand-in for the Google Play services client (the host app is not on these machines, and the
// served client library only talks to the signed Play services app).
package gmsinternal;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play services app's client telemetry service: a local binder that reads each
 * record from the Parcel it receives and keeps it. It runs until stopped, like the app on a device.
 */
public final class ServiceHost {
    public static final String TELEMETRY_ACTION = "com.google.android.gms.common.telemetry.service.START";
    private static final String TELEMETRY_DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";
    private static final List<TelemetryData> records = new ArrayList<>();
    private static boolean running = true;

    private static final Binder telemetryService = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != 1) {
                // Unlike Binder's default, other codes such as the interface query get false, not
                // an answer.
                return false;
            }
            data.enforceInterface(TELEMETRY_DESCRIPTOR);
            if (data.readInt() != 0) {
                synchronized (records) {
                    records.add(TelemetryData.CREATOR.createFromParcel(data));
                }
            }
            return true;
        }
    };

    /** The binder behind a start action, or null when no running service answers it. */
    static IBinder bind(String action) {
        return running && TELEMETRY_ACTION.equals(action) ? telemetryService : null;
    }

    public static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    /** The records that the telemetry service has received. */
    public static List<TelemetryData> telemetryRecords() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    private ServiceHost() {
    }
}
