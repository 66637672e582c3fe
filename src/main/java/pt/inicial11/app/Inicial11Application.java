/*
 * Application entry point that sets up seasonal branding and, when the age gate allows ads,
 * initialises OneSignal push. A static flag records whether initialisation has happened so it runs
 * at most once per process, and the login and logout helpers do nothing until it is set.
 */
package pt.inicial11.app;

import android.app.Application;

import com.onesignal.OneSignal;

public class Inicial11Application extends Application {
  private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
  /**
   * Static, so it persists across calls for the life of the process.
   */
  private static boolean oneSignalReady = false;

  @Override public void onCreate() {
    super.onCreate();
    SeasonalBranding.init(this);
    // May be skipped here and run later by another call once the age gate allows ads.
    startAdultNotifications();
  }

  /**
   * Initialises OneSignal once, and only when the age gate allows ads.
   */
  void startAdultNotifications() {
    if (oneSignalReady || !AgeGate.allowsAds(this)) return;
    OneSignal.initWithContext(this, ONESIGNAL_APP_ID);
    oneSignalReady = true;
  }

  static void identifyUser(int userId) {
    // Links the device to an external id of the form "11inicial-" plus the user id; ids of 0 or
    // below are ignored.
    if (oneSignalReady && userId > 0) OneSignal.login("11inicial-" + userId);
  }

  static void clearUser() {
    if (oneSignalReady) OneSignal.logout();
  }
}
