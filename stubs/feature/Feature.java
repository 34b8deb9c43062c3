// Stand-in for the Google Play services client (the host app is not on these machines, and the
// served client library only talks to the signed Play services app).
package feature;

/** A named, versioned capability of a Play services API; the stand-in checks none. */
public class Feature {
    public Feature(String name, long version) {
    }
}
