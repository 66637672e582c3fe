/*
 * Picks a seasonal theme from a server agenda of time windows and applies it across the app. The
 * agenda JSON and a server clock offset live in shared preferences. plan() parses the JSON again
 * only when the stored string changes, and missing or invalid JSON gives an empty plan, which
 * means the default theme. init applies the theme once, then again on every activity resume, where
 * it also calls refresh. refresh fetches the agenda on a background thread at most once per five
 * minutes, stores it, and posts apply to the main thread. apply switches the launcher entry,
 * updates the registered logos and arms an alarm for the next window boundary.
 */
package pt.inicial11.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SeasonalBranding {
    /**
     * Preferences file that holds the "agenda" JSON string and the "server_offset" seconds, read
     * by plan, now and scheduleBoundary and written by refresh.
     */
    static final String PREFERENCES = "11inicial_branding";
    /**
     * Five minutes, 300,000 ms, compared against SystemClock.elapsedRealtime, so changes to the
     * wall clock do not affect the throttle.
     */
    private static final long MIN_REFRESH_INTERVAL_MS = 5 * 60_000L;

    /**
     * THEMES, ENTRIES, LOGOS and STYLES are parallel arrays that share one index, with 0 as the
     * default under the empty name. A new theme needs an item in all four at the same position.
     */
    static final String[] THEMES = {"", "halloween", "natal", "pascoa", "ano-novo", "verao", "santos-populares", "inverno", "primavera", "outono"};
    /**
     * Suffixes for launcher component names ("Launcher" + entry); the Default item is never used,
     * because index 0 maps to MainActivity.
     */
    private static final String[] ENTRIES = {"Default", "Halloween", "Natal", "Pascoa", "AnoNovo", "Verao", "SantosPopulares", "Inverno", "Primavera", "Outono"};
    private static final int[] LOGOS = {R.drawable.logo_11inicial, R.drawable.brand_halloween, R.drawable.brand_natal, R.drawable.brand_pascoa, R.drawable.brand_ano_novo, R.drawable.brand_verao, R.drawable.brand_santos_populares, R.drawable.brand_inverno, R.drawable.brand_primavera, R.drawable.brand_outono};
    private static final int[] STYLES = {R.style.Theme_Inicial11_Start_Default, R.style.Theme_Inicial11_Start_Halloween, R.style.Theme_Inicial11_Start_Natal, R.style.Theme_Inicial11_Start_Pascoa, R.style.Theme_Inicial11_Start_AnoNovo, R.style.Theme_Inicial11_Start_Verao, R.style.Theme_Inicial11_Start_SantosPopulares, R.style.Theme_Inicial11_Start_Inverno, R.style.Theme_Inicial11_Start_Primavera, R.style.Theme_Inicial11_Start_Outono};

    /**
     * Weak keys let views drop out once they are collected. The set is always accessed under its
     * own lock.
     */
    private static final Set<ImageView> VIEWS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Starts as null, so the first plan() call always parses, because json is never null by the
     * time it is compared.
     */
    private static String cachedJson;
    private static Plan cachedPlan = new Plan(Collections.emptyList());
    private static boolean inFlight;
    /**
     * Negative start lets the first refresh pass the throttle: with clock 0, 0 - (-300000) is not
     * below 300000.
     */
    private static long lastAttempt = -MIN_REFRESH_INTERVAL_MS;

    /**
     * Half-open interval [startsAt, endsAt) in server epoch seconds.
     */
    static final class Window { final String theme; final long startsAt; final long endsAt; Window(String theme, long startsAt, long endsAt) { this.theme = theme; this.startsAt = startsAt; this.endsAt = endsAt; } }
    /**
     * themeAt returns the first window containing time, or "" for the default. nextBoundary
     * returns the earliest start or end strictly after time, or 0 when there is none. With windows
     * [100,200) and [300,400): time 150 gives 200, time 250 gives 300, and time 400 gives 0.
     */
    static final class Plan { final List<Window> windows; Plan(List<Window> windows) { this.windows = Collections.unmodifiableList(windows); } String themeAt(long time) { for (Window window : windows) if (time >= window.startsAt && time < window.endsAt) return window.theme; return ""; } long nextBoundary(long time) { long next = Long.MAX_VALUE; for (Window window : windows) { if (window.startsAt > time) next = Math.min(next, window.startsAt); if (window.endsAt > time) next = Math.min(next, window.endsAt); } return next == Long.MAX_VALUE ? 0L : next; } }

    /**
     * Throws on any violation, so an agenda is accepted whole or not at all; refresh relies on
     * this to avoid storing bad data.
     */
    static Plan parse(JSONObject root) throws JSONException {
        if (!root.optBoolean("ok") || root.optInt("schema_version") != 1) throw new JSONException("Unsupported branding agenda");
        long serverEpoch = root.getLong("server_epoch");
        // Rejects server times outside a fixed range of epoch seconds, the same bounds that each
        // period is checked against.
        if (serverEpoch < 946684800L || serverEpoch > 4102444800L) throw new JSONException("Invalid server time");
        JSONArray schedules = root.getJSONArray("schedules");
        // The cap also bounds the linear scans in themeAt and nextBoundary.
        if (schedules.length() > 100) throw new JSONException("Too many branding periods");
        List<Window> windows = new ArrayList<>();
        for (int i = 0; i < schedules.length(); i++) {
            JSONObject item = schedules.getJSONObject(i);
            String theme = item.getString("theme");
            long start = item.getLong("starts_at");
            long end = item.getLong("ends_at");
            // index(theme) <= 0 rejects unknown names and also the empty default, so every window
            // names a seasonal theme. end <= start rejects empty or reversed periods.
            if (index(theme) <= 0 || start < 946684800L || end > 4102444800L || end <= start) throw new JSONException("Invalid branding period");
            windows.add(new Window(theme, start, end));
        }
        // Sorting by start means the overlap check only has to compare neighbours. [100,200) then
        // [150,250) throws because 150 < 200, while [100,200) then [200,300) passes.
        windows.sort(Comparator.comparingLong(window -> window.startsAt));
        long previousEnd = 0L;
        for (Window window : windows) { if (window.startsAt < previousEnd) throw new JSONException("Overlapping branding periods"); previousEnd = window.endsAt; }
        return new Plan(windows);
    }

    private static int index(String theme) { for (int i = 0; i < THEMES.length; i++) if (THEMES[i].equals(theme)) return i; return -1; }
    private static SharedPreferences preferences(Context context) { return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE); }
    /**
     * Synchronized because the cache is static and shared. A missing "agenda" key reads as "",
     * which fails to parse and yields the empty plan.
     */
    private static synchronized Plan plan(Context context) { String json = preferences(context).getString("agenda", ""); if (json == null) json = ""; if (!json.equals(cachedJson)) { try { cachedPlan = parse(new JSONObject(json)); } catch (JSONException error) { cachedPlan = new Plan(Collections.emptyList()); } cachedJson = json; } return cachedPlan; }
    /**
     * Device seconds plus the stored offset. If the server said 1060 when the device read 1000,
     * the offset is 60, so a later device time of 2000 maps to server time 2060.
     */
    private static long now(Context context) { return System.currentTimeMillis() / 1000L + preferences(context).getLong("server_offset", 0L); }
    static String currentTheme(Context context) { return plan(context).themeAt(now(context)); }
    /**
     * Unknown names give index -1, which is clamped to 0, the default logo.
     */
    static int logoResource(String theme) { return LOGOS[Math.max(0, index(theme))]; }
    /**
     * Falls back to the default style the same way for an unknown or empty theme.
     */
    static int themeResource(Context context) { return STYLES[Math.max(0, index(currentTheme(context)))]; }
    /**
     * Registers the view so later apply calls update it, then sets the current logo at once.
     */
    static void attachLogo(ImageView view) { synchronized (VIEWS) { VIEWS.add(view); } view.setImageResource(logoResource(currentTheme(view.getContext()))); }

    /**
     * Only onActivityResumed does any work: it re-applies, in case a boundary passed, and asks for
     * a throttled refresh.
     */
    static void init(Application application) { apply(application); application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() { public void onActivityCreated(Activity activity, Bundle state) {} public void onActivityStarted(Activity activity) {} public void onActivityStopped(Activity activity) {} public void onActivitySaveInstanceState(Activity activity, Bundle state) {} public void onActivityDestroyed(Activity activity) {} public void onActivityPaused(Activity activity) {} public void onActivityResumed(Activity activity) { apply(application); refresh(application); } }); }
    /**
     * Iterates over a copy taken under the lock. refresh posts apply to the main looper, so the
     * image updates run on the main thread in that path.
     */
    static void apply(Context context) { String theme = currentTheme(context); applyLauncher(context, theme); synchronized (VIEWS) { for (ImageView view : new ArrayList<>(VIEWS)) if (view != null) view.setImageResource(logoResource(theme)); } scheduleBoundary(context); }
    /**
     * Example: "natal" has index 2, giving "<package>.LauncherNatal"; "" or an unknown name gives
     * "<package>.MainActivity".
     */
    static ComponentName component(Context context, String theme) { int index = index(theme); String entry = index <= 0 ? "MainActivity" : "Launcher" + ENTRIES[index]; return new ComponentName(context.getPackageName(), context.getPackageName() + "." + entry); }
    /**
     * A component left in its default state counts as enabled only when defaultEntry is true,
     * which applyLauncher passes for index 0 alone.
     */
    static boolean launcherEnabled(PackageManager manager, ComponentName component, boolean defaultEntry) { int setting = manager.getComponentEnabledSetting(component); return setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || (setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && defaultEntry); }
    /**
     * Returns true when the entries already match or the switch succeeded. On failure it tries to
     * re-enable the default entry and returns false.
     */
    static boolean applyLauncher(Context context, String theme) {
        int selected = Math.max(0, index(theme));
        PackageManager manager = context.getPackageManager();
        boolean alreadyExact = true;
        // Any entry whose state differs from "only the selected one enabled" forces a full
        // rewrite.
        for (int i = 0; i < THEMES.length; i++) if (launcherEnabled(manager, component(context, THEMES[i]), i == 0) != (i == selected)) alreadyExact = false;
        // Skips package manager writes when nothing changes, since this runs on every resume and
        // every alarm.
        if (alreadyExact) return true;
        try {
            if (Build.VERSION.SDK_INT >= 33) { Api33.apply(manager, context, selected); return true; }
            // Enables the selected entry before disabling the others, so no point between these
            // calls leaves every entry disabled.
            manager.setComponentEnabledSetting(component(context, THEMES[selected]), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            for (int i = 0; i < THEMES.length; i++) if (i != selected) manager.setComponentEnabledSetting(component(context, THEMES[i]), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            return true;
        } catch (RuntimeException error) { try { manager.setComponentEnabledSetting(component(context, ""), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP); } catch (RuntimeException ignored) {} return false; }
    }
    /** Switches all launcher entries in a single batch call. */
    private static final class Api33 { static void apply(PackageManager manager, Context context, int selected) { List<PackageManager.ComponentEnabledSetting> states = new ArrayList<>(); for (int i = 0; i < THEMES.length; i++) states.add(new PackageManager.ComponentEnabledSetting(component(context, THEMES[i]), i == selected ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)); manager.setComponentEnabledSettings(states); } }

    /**
     * Uses one alarm with a fixed request code, cancels it, and sets it again. Each apply
     * therefore leaves at most one pending alarm, aimed at the next boundary.
     */
    static void scheduleBoundary(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return;
        PendingIntent intent = PendingIntent.getBroadcast(context, 71119, new Intent(context, SeasonalBrandingReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarms.cancel(intent);
        long serverBoundary = plan(context).nextBoundary(now(context));
        // No future boundary means no alarm; the previous alarm has already been cancelled above.
        if (serverBoundary == 0L) return;
        long offset = preferences(context).getLong("server_offset", 0L);
        // Converts server seconds back to device milliseconds. A boundary of 2060 with offset 60
        // gives 2,000,000 ms.
        long when = (serverBoundary - offset) * 1000L;
        // The clamp keeps the trigger time at least one second ahead. RTC_WAKEUP follows
        // wall-clock time, and setAndAllowWhileIdle lets the alarm fire while the device is idle.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Math.max(System.currentTimeMillis() + 1000L, when), intent);
    }

    /**
     * lastAttempt is set before the request, so a failed request also waits five minutes. parse
     * runs only to validate; if it throws, nothing is stored. commit writes synchronously, and
     * apply is posted only when the write succeeded. Every exception is swallowed. The finally
     * block clears inFlight under the class lock, the same lock the synchronized static methods
     * use.
     */
    static synchronized void refresh(Context context) { long clock = SystemClock.elapsedRealtime(); if (inFlight || clock - lastAttempt < MIN_REFRESH_INTERVAL_MS) return; inFlight = true; lastAttempt = clock; Context appContext = context.getApplicationContext(); new Thread(() -> { try { JSONObject root = new ApiClient(appContext).get("branding"); parse(root); long offset = root.getLong("server_epoch") - System.currentTimeMillis() / 1000L; if (preferences(appContext).edit().putString("agenda", root.toString()).putLong("server_offset", offset).commit()) new Handler(Looper.getMainLooper()).post(() -> apply(appContext)); } catch (Exception ignored) { } finally { synchronized (SeasonalBranding.class) { inFlight = false; } } }, "11inicial-branding").start(); }
}
