// Stand-in for the Google Play services client (the host app is not on these machines, and the
// served client library only talks to the signed Play services app).
package gmsinternal;

import android.os.IInterface;

/** A client of a service, holding the service's interface once connected. */
public abstract class BaseServiceClient {
    protected IInterface service;

    public IInterface getService() {
        return service;
    }
}
