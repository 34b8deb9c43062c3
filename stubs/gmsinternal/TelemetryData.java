// Stand-in for the Google Play services client (the host app is not on these machines, and the
// served client library only talks to the signed Play services app).
package gmsinternal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One telemetry record: the configuration version and what happened. */
public class TelemetryData implements Parcelable {
    private final int version;
    private final String event;

    public TelemetryData(int version, String event) {
        this.version = version;
        this.event = event;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Plain int then string, not the SDK's safe-parcel layout; the Creator reads this order.
        out.writeInt(version);
        out.writeString(event);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TelemetryData> CREATOR = new Creator<TelemetryData>() {
        @Override
        public TelemetryData createFromParcel(Parcel in) {
            return new TelemetryData(in.readInt(), in.readString());
        }

        @Override
        public TelemetryData[] newArray(int size) {
            return new TelemetryData[size];
        }
    };

    @Override
    public boolean equals(Object other) {
        return other instanceof TelemetryData && version == ((TelemetryData) other).version
                && Objects.equals(event, ((TelemetryData) other).event);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, event);
    }
}
