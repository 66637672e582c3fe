/*
 * Checks the app's rule helpers without the tabs: age-gate thresholds on the 13th and 18th
 * birthdays, parsing and lookup of the seasonal branding agenda, turning a match list into stored
 * reminders and alarms, and when the news offerwall prompts.
 */
package pt.inicial11.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends Host {
    /**
     * The birth date is set yearsAgo years before the given day, on the same month and day.
     */
    private void born(Calendar day, int yearsAgo) { AgeGate.record(app, day.get(Calendar.YEAR) - yearsAgo, day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)); }

    @Test public void ageGateCategoriesChangeOnTheBirthday() {
        assertFalse(AgeGate.answered(app));
        assertFalse(AgeGate.allowsAds(app));
        Calendar today = Calendar.getInstance(), tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Born 18 years ago today counts as 18, but born 18 years before tomorrow is still 17
        // today. So ads are refused while an account, which needs only 13, is still allowed.
        born(today, 18);
        assertTrue(AgeGate.allowsAds(app));
        born(tomorrow, 18);
        assertFalse(AgeGate.allowsAds(app));
        assertTrue(AgeGate.allowsAccount(app));
        // The same edge applies at 13: born 13 years before tomorrow still counts as an answer,
        // but the account is refused.
        born(today, 13);
        assertTrue(AgeGate.allowsAccount(app));
        born(tomorrow, 13);
        assertTrue(AgeGate.answered(app));
        assertFalse(AgeGate.allowsAccount(app));
    }

    /**
     * T is an epoch in seconds that lies between the bounds the rejections below probe.
     */
    private static final long T = 1_800_000_000L;

    /**
     * Arguments come in flat triples of theme, start and end; the root around them is otherwise
     * valid (ok, schema 1, server epoch T), so each rejection test changes just one thing.
     */
    private static JSONObject agenda(Object... windows) throws JSONException {
        JSONArray schedules = new JSONArray();
        for (int i = 0; i < windows.length; i += 3) schedules.put(new JSONObject().put("theme", windows[i]).put("starts_at", windows[i + 1]).put("ends_at", windows[i + 2]));
        return new JSONObject().put("ok", true).put("schema_version", 1).put("server_epoch", T).put("schedules", schedules);
    }

    /**
     * The call passes only when parse throws a JSONException.
     */
    private static void rejected(JSONObject root) {
        try { SeasonalBranding.parse(root); fail("accepted " + root); } catch (JSONException expected) { }
    }

    @Test public void brandingParseRejectsInvalidAgendas() throws JSONException {
        rejected(agenda("natal", T, T + 10).put("ok", false));
        rejected(agenda("natal", T, T + 10).put("schema_version", 2));
        rejected(agenda("natal", T, T + 10).put("server_epoch", 946684799L));
        rejected(agenda("natal", T, T + 10).put("server_epoch", 4102444801L));
        // 101 windows of 10 s that touch end to start, each valid on its own, so it is the number
        // of windows that is refused.
        Object[] many = new Object[303];
        for (int i = 0; i < 101; i++) { many[3 * i] = "natal"; many[3 * i + 1] = T + 10L * i; many[3 * i + 2] = T + 10L * i + 10; }
        rejected(agenda(many));
        // Each window below is refused alone: an empty or unknown theme, a zero-length window, a
        // start or end out of range, and two windows that overlap between T+10 and T+20.
        rejected(agenda("", T, T + 10));
        rejected(agenda("carnaval", T, T + 10));
        rejected(agenda("natal", T, T));
        rejected(agenda("natal", 946684799L, T));
        rejected(agenda("natal", T, 4102444801L));
        rejected(agenda("natal", T, T + 20, "verao", T + 10, T + 30));
    }

    @Test public void brandingPlanWindowsAreHalfOpenAndMayTouch() throws JSONException {
        // The windows are listed out of order and touch at T+100. Starts are inclusive and ends
        // exclusive, so T+100 belongs to the later window and T+200 to none, which gives the empty
        // theme. nextBoundary returns the next start or end after the given time, and 0 once none
        // is left.
        SeasonalBranding.Plan plan = SeasonalBranding.parse(agenda("verao", T + 100, T + 200, "natal", T, T + 100));
        assertEquals("", plan.themeAt(T - 1));
        assertEquals("natal", plan.themeAt(T));
        assertEquals("verao", plan.themeAt(T + 100));
        assertEquals("", plan.themeAt(T + 200));
        assertEquals(T, plan.nextBoundary(T - 1));
        assertEquals(T + 100, plan.nextBoundary(T));
        assertEquals(0L, plan.nextBoundary(T + 200));
    }

    @Test public void remindersSkipPastUnreadableAndIdlessMatches() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("Europe/Lisbon"));
        // "Tomorrow" is formatted in Lisbon time, as the reminder times are compared in that zone.
        String tomorrow = day.format(new Date(System.currentTimeMillis() + 86_400_000L));
        JSONArray matches = new JSONArray()
            .put(new JSONObject().put("id", 1).put("date", tomorrow).put("time", "20:45").put("home", "GD Prado").put("away", "Vieira SC"))
            .put(new JSONObject().put("id", 2).put("date", tomorrow).put("time", ""))
            .put(new JSONObject().put("id", 0).put("date", tomorrow).put("time", "10:00"))
            .put(new JSONObject().put("id", 3).put("date", "2000-01-01").put("time", "10:00"))
            .put(new JSONObject().put("id", 4).put("date", "amanhã").put("time", "cedo"))
            .put(new JSONObject().put("id", 5).put("date", tomorrow).put("time", "21:00:30").put("home", new JSONObject().put("name", "AD Régua")).put("away", new JSONObject().put("name", "CD Sabrosa")));
        GameReminderScheduler.schedule(app, matches);
        SharedPreferences stored = app.getSharedPreferences("11inicial_game_reminders", 0);
        // Ids 1, 2 and 5 remain. Id 0 is dropped for lacking a usable id, 3 because its date has
        // passed, and 4 because its date cannot be read. Match 2, with an empty time, and match 5,
        // with seconds and team objects, are both kept.
        assertEquals("1,2,5", stored.getString("ids", null));
        assertEquals("Começa agora: GD Prado — Vieira SC", stored.getString("title_1", null));
        assertEquals("Começa agora: AD Régua — CD Sabrosa", stored.getString("title_5", null));
        // An empty time stores midnight of that day in Lisbon as the reminder time.
        assertEquals(day.parse(tomorrow).getTime(), stored.getLong("time_2", 0));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // One alarm is set for each kept match.
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
        // Scheduling an empty list clears the stored ids and cancels every earlier alarm.
        GameReminderScheduler.schedule(app, new JSONArray());
        assertEquals("", stored.getString("ids", null));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test public void offerwallPromptsOnlyPastTheRewardAndTheIgnoredViews() {
        long now = 1_000_000L;
        // A reward ending after now holds back the prompt; when the reward end equals now, the
        // prompt returns, so the end is exclusive.
        assertFalse(NewsOfferwallAccess.shouldPrompt(1, now, now + 1, 0));
        assertTrue(NewsOfferwallAccess.shouldPrompt(1, now, now, 0));
        // The reward lasts 24 hours from the given time.
        assertEquals(now + 24L * 3_600_000L, NewsOfferwallAccess.rewardUntil(now));
        // After a dismissal at view 5, the views up to "through" pass without a prompt, and the
        // one after that prompts again.
        int through = NewsOfferwallAccess.ignoreThroughAfterDismissal(5);
        assertTrue(through > 5);
        assertFalse(NewsOfferwallAccess.shouldPrompt(through, now, 0, through));
        assertTrue(NewsOfferwallAccess.shouldPrompt(through + 1, now, 0, through));
    }
}
