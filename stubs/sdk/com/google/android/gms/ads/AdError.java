// Stand-in for the Google Mobile Ads SDK, which is not served here: an error handed to ad callbacks.
package com.google.android.gms.ads;

public class AdError {
}
