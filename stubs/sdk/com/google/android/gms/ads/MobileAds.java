// Stand-in for the Google Mobile Ads SDK, which is not served here: initialisation calls back at once.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    public interface OnInitializationCompleteListener { void onInitializationComplete(InitializationStatus status); }

    public static final class InitializationStatus {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }
}
