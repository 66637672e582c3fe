// Stand-in for the Google Mobile Ads SDK, which is not served here: an error from a failed ad load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
