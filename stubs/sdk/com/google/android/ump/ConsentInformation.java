// Stand-in for Google's consent SDK, which is not served here: the consent update always succeeds,
// and from then on ads may be requested. The answer is kept in the app's preferences, as on a device.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class ConsentInformation {
    private final SharedPreferences prefs;

    ConsentInformation(Context context) { prefs = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE); }

    public interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }

    public interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError error); }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        prefs.edit().putBoolean("updated", true).apply();
        success.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() { return prefs.getBoolean("updated", false); }
}
