/*
 * Receives the boundary alarm and re-runs SeasonalBranding.apply, which also arms the next alarm.
 */
package pt.inicial11.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SeasonalBrandingReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) { SeasonalBranding.apply(context.getApplicationContext()); }
}
