// Stand-in for the OneSignal SDK, which is not served here: it keeps the app id it was started with
// and the current external user id, and makes no network call.
package com.onesignal;

import android.content.Context;

public final class OneSignal {
    private static String appId;
    private static String externalId;

    private OneSignal() {}

    public static void initWithContext(Context context, String appId) { OneSignal.appId = appId; }

    public static void login(String externalId) { OneSignal.externalId = externalId; }

    public static void logout() { externalId = null; }
}
