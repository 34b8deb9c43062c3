// Stand-in for the Google Mobile Ads SDK (not served whole here; ad services are not rebuilt).
package com.google.android.gms.ads;

/** An ad request; the stand-in carries nothing. */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
