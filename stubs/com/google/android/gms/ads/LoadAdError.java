// Stand-in for the Google Mobile Ads SDK (not served whole here; ad services are not rebuilt).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
