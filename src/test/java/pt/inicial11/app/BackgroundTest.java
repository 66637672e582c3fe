/*
 * Robolectric tests for work done away from user taps: the once-a-day points award and the update
 * prompt, match reminder alarms with the notifications they post and their re-arming after boot,
 * and the seasonal branding agenda. The branding agenda sets the logo, the enabled launcher entry,
 * the window background and an alarm at the current period's end. Time is moved with the fake
 * server clock or by idling the main looper, and results are read through Robolectric shadows of
 * AlarmManager, NotificationManager, toasts and dialogs.
 */
package pt.inicial11.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.ImageView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BackgroundTest extends Host {
    @Test public void dailyPointsComeOnceADayAndANewerVersionIsOffered() throws Exception {
        age(30);
        signIn(ANA, ANA_PASSWORD);
        ActivityController<SeasonalEntry.Default> controller = Robolectric.buildActivity(SeasonalEntry.Default.class).setup();
        waitFor("daily points", () -> "Missão diária: +10 pontos".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Atualização disponível", shadowOf(update).getTitle());
        // The prompt names the newer version, and accepting it starts an activity whose data is
        // that version's APK download address.
        assertTrue(shadowOf(update).getMessage().toString().startsWith("A versão 1.4.26 está disponível."));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent download = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("https://matchday.example/downloads/matchday-android-1.4.26.apk", download.getDataString());

        ShadowToast.reset();
        controller.pause().resume();
        settle();
        // Resuming on the same day must show no toast at all, so the daily points are not awarded
        // twice.
        assertEquals(0, ShadowToast.shownToastCount());
        // With the Jogos tab open, the resume's daily_login and game_modules share one rotation.
        tap(controller.get(), "Jogos");
        waitForText(controller.get(), "Caderneta");
        server.advanceClock(24 * 3_600_000L);
        controller.pause().resume();
        waitFor("next day's points", () -> "Missão diária: +10 pontos".equals(ShadowToast.getTextOfLatestToast()));
        waitForText(controller.get(), "Caderneta");
        // After the clock moves 24 hours, exactly one toast appears since the reset: the next
        // day's award, and nothing else.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(new SecureStore(app).token().isEmpty());
    }

    @Test public void remindersAreArmedPostedAndReArmedAfterBoot() {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        GameReminderScheduler.refresh(app);
        waitFor("six reminders", () -> shadowOf(alarms).getScheduledAlarms().size() == 6);
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarms).peekNextScheduledAlarm();
        long inThirtyHours = System.currentTimeMillis() + 30 * 3_600_000L;
        // Six alarms are armed, and the earliest fires about 30 hours from now, within a 120 000
        // ms (two-minute) tolerance.
        assertTrue(Math.abs(first.getTriggerAtMs() - inThirtyHours) < 120_000);
        shadowOf(alarms).fireAlarm(first);
        idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // MatchReminderReceiver posts with the match id as the notification id, so the first alarm
        // belongs to match 14.
        Notification posted = shadowOf(notifications).getNotification(14);
        assertEquals("Começa agora: GD Prado — Vieira SC", shadowOf(posted).getContentTitle());
        // The content intent must open LiveSubmitActivity.
        assertEquals(LiveSubmitActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The boot broadcast alone must bring the count back from 0 to 6, through the receiver's
        // reschedule path.
        assertEquals(6, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test public void brandingAgendaSetsThemeLogoLauncherAndBoundary() throws Exception {
        age(30);
        // The refresh is rate-limited per process, and earlier tests in this one have refreshed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        MainActivity activity = main().get();
        SharedPreferences branding = app.getSharedPreferences(SeasonalBranding.PREFERENCES, 0);
        // The branding agenda counts as fetched once the "agenda" key exists in the branding
        // preferences.
        waitFor("agenda", () -> branding.contains("agenda"));
        idle();
        JSONArray schedules = new ApiClient(app).get("branding").getJSONArray("schedules");
        long now = System.currentTimeMillis() / 1000;
        JSONObject current = null;
        // Finds the schedule with starts_at ≤ now < ends_at in seconds; if several match, the last
        // one wins, and if none does, current stays null and the next line fails.
        for (int i = 0; i < schedules.length(); i++) if (schedules.getJSONObject(i).getLong("starts_at") <= now && now < schedules.getJSONObject(i).getLong("ends_at")) current = schedules.getJSONObject(i);
        String theme = current.getString("theme"), resource = theme.replace('-', '_');
        StringBuilder entry = new StringBuilder("Launcher");
        // Theme "spring-cup" gives resource "spring_cup" and launcher entry "LauncherSpringCup".
        for (String part : theme.split("-")) entry.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));

        ImageView logo = views(root(activity), ImageView.class).get(0);
        assertEquals(app.getResources().getIdentifier("brand_" + resource, "drawable", app.getPackageName()), shadowOf(logo.getDrawable()).getCreatedFromResId());
        PackageManager packages = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + "." + entry)));
        // The themed launcher entry must be enabled and the plain MainActivity entry disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + ".MainActivity")));
        // Moves the period's end from server seconds into local milliseconds, e.g. ends_at 1000
        // with server_offset 10 gives 990 000 ms.
        long boundary = (current.getLong("ends_at") - branding.getLong("server_offset", 0)) * 1000;
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            armed |= alarm.getTriggerAtMs() == boundary && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(SeasonalBrandingReceiver.class.getName());
        assertTrue(armed);

        MainActivity themed = Robolectric.buildActivity(SeasonalEntry.Default.class).setup().get();
        TypedValue background = new TypedValue();
        themed.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        // A freshly built activity must resolve windowBackground to the "start_" drawable for the
        // current theme.
        assertEquals(app.getResources().getIdentifier("start_" + resource, "drawable", app.getPackageName()), background.resourceId);
    }
}
