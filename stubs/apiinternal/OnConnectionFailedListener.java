// Stand-in for the Google Play services client (the host app is not on these machines, and the
// served client library only talks to the signed Play services app).
package apiinternal;

/**
 * Takes a reason string here, where Play services passes a ConnectionResult.
 */
public interface OnConnectionFailedListener {
    void onConnectionFailed(String reason);
}
