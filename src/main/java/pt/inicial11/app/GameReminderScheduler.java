/*
 * Keeps one wake-up alarm per upcoming match so a notification can be shown at kickoff. refresh
 * fetches upcoming matches on a background thread and passes them to schedule, which cancels the
 * alarms stored last time, arms new ones and saves each match's title, body and start time in
 * private preferences. reschedule reads those stored entries back and re-arms only those still in
 * the future. Alarms are matched by request code, so scheduleOne and cancelStored must build it
 * the same way.
 */
package pt.inicial11.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameReminderScheduler {
    /**
     * The ids key holds a comma-separated list of match ids; each id also has title_, body_ and
     * time_ keys in the same file.
     */
    private static final String PREFS = "11inicial_game_reminders", IDS = "ids";

    private GameReminderScheduler() {
    }

    /**
     * Fetches upcoming matches in the background and schedules reminders for them.
     */
    static void refresh(Context context) {
        // Errors, including a reply without items, are dropped; schedule also tolerates a null
        // array and then just clears the old alarms.
        new Thread(() -> {
            try {
                JSONArray matches = new ApiClient(context.getApplicationContext())
                    .get("matches&mode=upcoming&limit=100")
                    .optJSONArray("items");
                schedule(context.getApplicationContext(), matches);
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Replaces any previous set of game reminders with one alarm per upcoming match.
     */
    static void schedule(Context context, JSONArray matches) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Old alarms are cancelled before the id list is overwritten, since afterwards their ids
        // would no longer be known.
        cancelStored(context, preferences);
        SharedPreferences.Editor editor = preferences.edit();
        List<String> ids = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Kickoff times are read as Lisbon local time, so alarms fire at the right instant
        // whatever the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("Europe/Lisbon"));
        long now = System.currentTimeMillis();
        for (int i = 0; matches != null && i < matches.length(); i++) {
            JSONObject match = matches.optJSONObject(i);
            if (match == null) continue;
            int matchId = match.optInt("id");
            if (matchId < 1) continue;
            String date = match.optString("date", "");
            String time = match.optString("time", "");
            // Example: time "20:30" becomes "20:30:00", an empty time means midnight, and a full
            // "HH:mm:ss" is used as it is.
            Date start = parse(format, date + " " + (time.isEmpty() ? "00:00:00" : time.length() == 5 ? time + ":00" : time));
            if (start == null || start.getTime() <= now) continue;
            JSONObject home = match.optJSONObject("home");
            JSONObject away = match.optJSONObject("away");
            // Teams may come either as objects with a name or as plain strings.
            String homeName = home == null ? match.optString("home", "") : home.optString("name", "");
            String awayName = away == null ? match.optString("away", "") : away.optString("name", "");
            String title = "Começa agora: " + homeName + " — " + awayName;
            String body = "Entra no 11Inicial e envia o resultado em direto.";
            editor.putString("title_" + matchId, title).putString("body_" + matchId, body).putLong("time_" + matchId, start.getTime());
            ids.add(String.valueOf(matchId));
            scheduleOne(context, matchId, title, body, start.getTime());
        }
        // Written once after the loop with apply, so the stored ids are exactly the matches that
        // got an alarm in this pass.
        editor.putString(IDS, String.join(",", ids)).apply();
    }

    /**
     * Re-arms the stored reminders whose start time is still in the future.
     */
    static void reschedule(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = preferences.getString(IDS, "");
        if (stored == null || stored.isEmpty()) return;
        long now = System.currentTimeMillis();
        // An empty part or a non-numeric id fails to parse and is skipped instead of aborting the
        // loop.
        for (String idText : stored.split(",")) {
            try {
                int matchId = Integer.parseInt(idText);
                long time = preferences.getLong("time_" + matchId, 0);
                if (time > now) {
                    scheduleOne(context, matchId, preferences.getString("title_" + matchId, "Jogo 11Inicial"),
                        preferences.getString("body_" + matchId, "O jogo vai começar."), time);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Parses a kickoff time, returning null when it is malformed.
     */
    private static Date parse(SimpleDateFormat format, String value) {
        try {
            return format.parse(value);
        } catch (ParseException ignored) {
            return null;
        }
    }

    /**
     * Sets an alarm that may fire while idle, keyed by the match id.
     */
    private static void scheduleOne(Context context, int matchId, String title, String body, long time) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        Intent intent = new Intent(context, MatchReminderReceiver.class)
            .putExtra("match_id", matchId).putExtra("title", title).putExtra("body", body);
        // The request code is the match id plus 100000, which keeps one PendingIntent per match
        // and lets FLAG_UPDATE_CURRENT refresh its extras.
        PendingIntent pending = PendingIntent.getBroadcast(context, matchId + 100000, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Uses an inexact alarm that is still allowed to fire in Doze.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending);
    }

    /**
     * Cancels the reminder alarms whose match ids were stored.
     */
    private static void cancelStored(Context context, SharedPreferences preferences) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        String stored = preferences.getString(IDS, "");
        if (stored == null) return;
        for (String idText : stored.split(",")) {
            try {
                int id = Integer.parseInt(idText);
                // Rebuilds the same component and request code as scheduleOne; extras are not
                // needed for the PendingIntent to match.
                PendingIntent pending = PendingIntent.getBroadcast(context, id + 100000,
                    new Intent(context, MatchReminderReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                manager.cancel(pending);
                // Cancelling the PendingIntent too drops it from the system, not just from the
                // alarm manager.
                pending.cancel();
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
