package telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import gmsinternal.TelemetryData;

/**
 * Proxy over the telemetry service's binder.
 */
public class TelemetryServiceStub implements IInterface {
    static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";
    private static final int TRANSACTION_LOG_TELEMETRY = 1;
    private final IBinder remote;

    public TelemetryServiceStub(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Writes the record into a Parcel, after a marker that one follows, and sends it one-way; a
     * failed send is thrown on unchecked.
     */
    public void logTelemetry(TelemetryData data) {
        Parcel parcel = Parcel.obtain();
        try {
            // The receiving side checks this token first, so it must match the service's
            // descriptor.
            parcel.writeInterfaceToken(DESCRIPTOR);
            // A 1 tells the reader that a non-null record follows, as AIDL writes nullable
            // parcelables.
            parcel.writeInt(1);
            data.writeToParcel(parcel, 0);
            // One-way: no reply Parcel, and the call returns without waiting for the service.
            remote.transact(TRANSACTION_LOG_TELEMETRY, parcel, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw e.rethrowAsRuntimeException();
        } finally {
            // Always given back to the pool, also when the send throws.
            parcel.recycle();
        }
    }
}
