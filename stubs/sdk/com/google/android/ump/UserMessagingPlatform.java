// Stand-in for Google's consent SDK, which is not served here: the consent and privacy forms close
// at once with no error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }

    public static ConsentInformation getConsentInformation(Context context) { return new ConsentInformation(context); }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) { listener.onConsentFormDismissed(null); }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) { listener.onConsentFormDismissed(null); }
}
