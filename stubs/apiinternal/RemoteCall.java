// Stand-in for the Google Play services client (the host app is not on these machines, and the
// served client library only talks to the signed Play services app).
package apiinternal;

/** A call run against a connected client, completing the task source it is given. */
public interface RemoteCall {
    void accept(Object client, Object taskSource);
}
