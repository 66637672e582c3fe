/*
 * Runs the app's main screen. On first launch it asks for a birth date. Once the age question is
 * answered it builds, in code, a top bar, a content frame, a sponsor strip, an ad slot and a
 * four-tab bottom bar. Each tab calls fetch, which loads JSON through ApiClient on a background
 * thread and then, on the UI thread, passes the reply to a Renderer whose returned view fills
 * content. A shared generation counter lets fetch drop replies from loads that a later load or tab
 * change has overtaken. The section field names the screen being shown, so updateNavigation can
 * highlight its tab and onResume and the save paths can redraw it. On each resume the activity
 * also calls GameReminderScheduler.refresh, claims the daily-login reward and checks for a newer
 * build, with a flag keeping each request to one at a time.
 */
package pt.inicial11.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * These views are all null until build() runs. Only onResume, which checks content, and
     * updateNavigation, which checks navigation, can reach them earlier. updateNavigation reads
     * navigation's four children by index.
     */
    private TextView heading; private ProgressBar loading; private FrameLayout content; private LinearLayout navigation;
    /**
     * Hidden at start; showSponsors rebuilds it after each successful load and shows it only when
     * the reply carries a non-empty sponsors array.
     */
    private LinearLayout sponsorStrip;
    /**
     * Ads.attachBanner fills this slot in build, and Ads.destroyBanner receives it in onDestroy.
     */
    private LinearLayout adContainer;
    /**
     * "news", "games", "leagues" and "account" match the four tabs. showMatches sets "matches",
     * and showAssociationCompetitions leaves "leagues" in place.
     */
    private String section = "news";
    /**
     * Bumped by every fetch and tab change; a reply is applied only if the value it captured still
     * matches.
     */
    private int generation;
    /**
     * Set and cleared only on the UI thread, so a second resume cannot start a second check thread
     * while one is running.
     */
    private boolean updateCheckInFlight;
    /**
     * Stamped when a check starts, not when it succeeds, so a failed check also waits out the full
     * hour. It starts at 0, which lets the first resume check.
     */
    private long lastUpdateCheckAt;
    /**
     * Read and cleared on the UI thread, so at most one daily_login request runs at a time.
     */
    private boolean dailyLoginInFlight;

    /**
     * The seasonal theme is set before super.onCreate and before any view exists, so every view
     * built later uses it. Without an answered age question, only the date picker page is shown
     * and startApp waits for the picker callback.
     */
    @Override protected void onCreate(Bundle savedInstanceState) { setTheme(SeasonalBranding.themeResource(this)); super.onCreate(savedInstanceState); if (!AgeGate.answered(this)) showAgeGate(); else startApp(); }
    /**
     * Runs only after the age question is answered. The account and games tabs are drawn again on
     * return, so a login finished in another screen swaps the sign-in prompt for the signed-in
     * view. content stays null until build() has run.
     */
    @Override protected void onResume() { super.onResume(); if (AgeGate.answered(this)) { GameReminderScheduler.refresh(this); claimDailyLogin(); checkForUpdate(); if (section.equals("account") && content != null) showAccount(); else if (section.equals("games") && content != null) showGames(); } }

    /**
     * The order matters: build() creates heading, content and navigation, which showNews uses at
     * once, so showNews cannot run first. This runs from onCreate or from the age-gate callback.
     */
    private void startApp() { ((Inicial11Application) getApplication()).startAdultNotifications(); build(); GameReminderScheduler.refresh(this); showNews(); }

    /**
     * Replaces the whole window with a single page. When a date is picked, startApp calls build(),
     * whose setContentView swaps this page out.
     */
    private void showAgeGate() {
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setGravity(Gravity.CENTER); page.setPadding(dp(28), dp(28), dp(28), dp(28)); page.setBackgroundColor(Color.WHITE);
        page.addView(text("Bem-vindo ao matchday.example", 24, Color.rgb(17, 24, 39), true), margin(-1, -2, 0, 0, 0, 16));
        page.addView(text("Indica a tua data de nascimento para ajustarmos a experiência à tua idade. Guardamos apenas se és menor ou maior de idade.", 16, Color.rgb(55, 65, 81), false), margin(-1, -2, 0, 0, 0, 20));
        Button choose = button("Escolher data de nascimento"); page.addView(choose, margin(-1, dp(56), 0, 0, 0, 0)); setContentView(page);
        choose.setOnClickListener(view -> {
            // The picker opens on today's date. DatePickerDialog hands back a zero-based month, so
            // January arrives as 0, and AgeGate.record receives it as given.
            Calendar today = Calendar.getInstance(); DatePickerDialog dialog = new DatePickerDialog(this, (picker, year, month, day) -> {
                // When AgeGate refuses an account, SecureStore is cleared before the app starts.
                // Every signed-in check reads token() from that store, so no session survives the
                // under-age answer.
                AgeGate.record(this, year, month, day); if (!AgeGate.allowsAccount(this)) new SecureStore(this).clear(); startApp();
            }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            // Caps the picker at the current moment, so a future birth date cannot be chosen.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis()); dialog.show();
        });
    }

    /**
     * Does nothing without a stored token (empty string) or while a claim is already running. Any
     * network or parse failure counts as zero points, which shows no toast.
     */
    private void claimDailyLogin() {
        if (dailyLoginInFlight || new SecureStore(this).token().isEmpty()) return;
        dailyLoginInFlight = true;
        new Thread(() -> {
            int awarded = 0;
            // A reply without awarded_points yields 0 through optInt's default, which is the same
            // as no reward.
            try { awarded = new ApiClient(this).postAuth("daily_login", new JSONObject()).optInt("awarded_points", 0); } catch (Exception ignored) {}
            // The lambda needs an effectively final copy, because awarded is reassigned inside the
            // try.
            int finalAwarded = awarded;
            runOnUiThread(() -> {
                dailyLoginInFlight = false;
                if (finalAwarded > 0) Toast.makeText(this, "Missão diária: +" + finalAwarded + " pontos", Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    // Checks at most once per hour and only offers APK downloads from the official site's download path.
    private void checkForUpdate() {
        long now = System.currentTimeMillis();
        // 3_600_000 ms is one hour. A resume 40 minutes after a check gives 2,400,000 < 3,600,000
        // and returns early.
        if (updateCheckInFlight || now - lastUpdateCheckAt < 3_600_000) return;
        updateCheckInFlight = true; lastUpdateCheckAt = now;
        new Thread(() -> {
            // Every exit from this try reaches the finally, which clears updateCheckInFlight on
            // the UI thread. That includes the early returns for an older build, a rejected URL or
            // a recent prompt, and any exception.
            try {
                JSONObject release = new ApiClient(this).get("app_version");
                int availableCode = release.optInt("version_code", 0);
                // The installed versionCode is compared with the server's version_code. A missing
                // version_code reads as 0 and never counts as newer.
                int currentCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                if (availableCode <= currentCode) return;
                Uri url = Uri.parse(release.optString("download_url"));
                // An empty or relative download_url has no scheme, so the first test fails and
                // short-circuits before getPath is read. Any mismatch in scheme, host, path prefix
                // or .apk suffix drops the offer silently.
                if (!"https".equals(url.getScheme()) || !"matchday.example".equals(url.getHost()) || !url.getPath().startsWith("/downloads/matchday-android-") || !url.getPath().endsWith(".apk")) {
                    return;
                }
                SharedPreferences preferences = getSharedPreferences("11inicial_updates", MODE_PRIVATE);
                // 86_400_000 ms is 24 hours. The same version is offered again only a day after
                // its last prompt, while a higher version_code prompts at once.
                if (preferences.getInt("prompted_version", 0) == availableCode && now - preferences.getLong("prompted_at", 0) < 86_400_000) return;
                String versionName = release.optString("version_name"), notes = release.optString("notes");
                runOnUiThread(() -> {
                    // Skips the dialog if the activity is closing by the time the reply arrives on
                    // the UI thread.
                    if (isFinishing()) return;
                    // The prompt is stored as soon as the dialog is shown, so dismissing with
                    // "Mais tarde" still starts the 24-hour quiet period.
                    preferences.edit().putInt("prompted_version", availableCode).putLong("prompted_at", now).apply();
                    String message = "A versão " + versionName + " está disponível." + (notes.isEmpty() ? "" : "\n\n" + notes);
                    // "Descarregar" hands the already-checked URL to the system with ACTION_VIEW;
                    // the activity itself downloads nothing.
                    new AlertDialog.Builder(this).setTitle("Atualização disponível").setMessage(message).setNegativeButton("Mais tarde", null).setPositiveButton("Descarregar", (a, b) -> startActivity(new Intent(Intent.ACTION_VIEW, url))).show();
                });
            } catch (Exception ignored) {
            } finally { runOnUiThread(() -> updateCheckInFlight = false); }
        }).start();
    }

    /**
     * Children are stacked top to bottom. The content frame has height 0 and weight 1, so it takes
     * whatever the bar, sponsor strip, ad slot and bottom bar leave.
     */
    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(246, 247, 249)); Insets.apply(root);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(14), dp(6), dp(14), dp(6)); bar.setBackgroundColor(Color.rgb(17, 24, 39));
        ImageView logo = new ImageView(this); SeasonalBranding.attachLogo(logo); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); bar.addView(logo, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Weight 1 lets the title take the width left between the fixed-size logo and the spinner.
        heading = text("Notícias", 20, Color.WHITE, true); heading.setPadding(dp(10), 0, 0, 0); bar.addView(heading, new LinearLayout.LayoutParams(0, dp(52), 1));
        // The spinner starts hidden; fetch shows it, and updateNavigation or the end of a load
        // hides it.
        loading = new ProgressBar(this); loading.setIndeterminate(true); loading.setVisibility(ProgressBar.GONE); bar.addView(loading, new LinearLayout.LayoutParams(dp(38), dp(38)));
        content = new FrameLayout(this); sponsorStrip = new LinearLayout(this); sponsorStrip.setGravity(Gravity.CENTER); sponsorStrip.setPadding(dp(8), dp(4), dp(8), dp(4)); sponsorStrip.setBackgroundColor(Color.WHITE); sponsorStrip.setVisibility(LinearLayout.GONE);
        adContainer = new LinearLayout(this); adContainer.setGravity(Gravity.CENTER); adContainer.setBackgroundColor(Color.WHITE); adContainer.setVisibility(LinearLayout.GONE);
        LinearLayout nav = new LinearLayout(this); nav.setGravity(Gravity.CENTER); nav.setBackgroundColor(Color.WHITE); nav.setElevation(dp(12));
        // The order of these four calls must match the keys array in updateNavigation, because
        // child i is highlighted when keys[i] equals section. The "Competições" tab is keyed
        // "leagues".
        nav(nav, "▤", "Notícias", this::showNews); nav(nav, "⚽", "Jogos", this::showGames); nav(nav, "★", "Competições", this::showAssociations); nav(nav, "●", "Conta", this::showAccount);
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(64))); root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        // navigation is assigned before updateNavigation runs, since that method returns early
        // while it is null. The banner is attached only after the view tree is in place.
        root.addView(sponsorStrip, new LinearLayout.LayoutParams(-1, dp(62))); root.addView(adContainer, new LinearLayout.LayoutParams(-1, -2)); root.addView(nav, new LinearLayout.LayoutParams(-1, dp(70))); navigation = nav; setContentView(root); updateNavigation(); Ads.attachBanner(this, adContainer);
    }

    /**
     * Each tab item holds the glyph as child 0 and the label as child 1. updateNavigation
     * recolours them by those indexes, so this order cannot change. A weight of 1 splits the bar
     * evenly among the items.
     */
    private void nav(LinearLayout parent, String icon, String label, Runnable action) {
        LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER);
        TextView glyph = text(icon, 19, Color.rgb(228, 30, 43), true); glyph.setGravity(Gravity.CENTER);
        TextView labelText = text(label, 10, Color.rgb(55, 65, 81), true); labelText.setGravity(Gravity.CENTER);
        item.addView(glyph, new LinearLayout.LayoutParams(-1, dp(30))); item.addView(labelText, new LinearLayout.LayoutParams(-1, dp(25)));
        item.setOnClickListener(view -> action.run()); parent.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
    }

    /**
     * A section value that is not in keys, such as "matches", leaves no tab highlighted. Every tab
     * change drops the reply of a load still running and hides the spinner until the tab's own
     * fetch shows it again.
     */
    private void updateNavigation() {
        // Returns while the age-gate page is up, before build() has created the bar and the
        // spinner.
        if (navigation == null) return;
        generation++; loading.setVisibility(ProgressBar.GONE);
        String[] keys = {"news", "games", "leagues", "account"};
        // The fixed 4 matches both the keys array and the number of nav() calls in build.
        for (int i = 0; i < 4; i++) {
            LinearLayout item = (LinearLayout) navigation.getChildAt(i); boolean selected = keys[i].equals(section);
            item.setBackgroundColor(selected ? Color.rgb(255, 238, 240) : Color.WHITE); ((TextView) item.getChildAt(0)).setTextColor(selected ? Color.rgb(190, 20, 34) : Color.rgb(102, 112, 133)); ((TextView) item.getChildAt(1)).setTextColor(selected ? Color.rgb(190, 20, 34) : Color.rgb(55, 65, 81)); item.setSelected(selected);
        }
    }

    /**
     * Shows the unfiltered feed, and also serves as the target of the "Limpar pesquisa" button.
     */
    private void showNews() { showNews(""); }

    /**
     * Signed-in users fetch with authentication. A query is URL-encoded and appended, so "Braga
     * norte" gives the action "news&q=Braga+norte". The search box and its buttons are rebuilt
     * inside each render, with the current query filled in.
     */
    private void showNews(String query) {
        String action = "news";
        section = "news"; updateNavigation(); heading.setText("Notícias");
        // If encoding throws, action stays "news" and the unfiltered feed loads.
        try { if (!query.isEmpty()) action = "news&q=" + URLEncoder.encode(query, "UTF-8"); } catch (Exception ignored) {}
        fetch(action, !new SecureStore(this).token().isEmpty(), data -> {
            LinearLayout list = list(); JSONArray news = data.optJSONArray("items");
            EditText search = new EditText(this); search.setSingleLine(true); search.setHint("Pesquisar notícias, clubes ou localidades"); search.setText(query); list.addView(search, margin(-1, dp(52), 12, 12, 12, 4));
            // The text is trimmed, so a search of only spaces becomes an empty query and returns
            // the unfiltered feed.
            Button searchButton = button("Pesquisar"); searchButton.setOnClickListener(clicked -> showNews(search.getText().toString().trim())); list.addView(searchButton, margin(-1, dp(48), 12, 0, 12, 8));
            if (!query.isEmpty()) { Button clear = button("Limpar pesquisa"); clear.setOnClickListener(clicked -> showNews()); list.addView(clear, margin(-1, dp(44), 12, 0, 12, 8)); }
            for (int i = 0; news != null && i < news.length(); i++) {
            JSONObject article = news.optJSONObject(i); LinearLayout card = card(); ImageView image = image(dp(190)); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackgroundColor(Color.WHITE); image.setContentDescription("Imagem: " + article.optString("title"));
            // The image view joins the card only when the image field is non-blank, so articles
            // without a picture show text only.
            if (!article.optString("image").trim().isEmpty()) { card.addView(image, new LinearLayout.LayoutParams(-1, dp(190))); Images.load(article.optString("image"), image); }
            card.addView(text(article.optString("title"), 19, Color.rgb(17, 24, 39), true), margin(-1, -2, 14, 14, 14, 6));
            TextView excerpt = text(article.optString("excerpt"), 14, Color.rgb(102, 112, 133), false); excerpt.setMaxLines(3); card.addView(excerpt, margin(-1, -2, 14, 0, 14, 14));
            // The article's id, title, content, image and date are passed as extras taken from
            // this reply.
            card.setOnClickListener(view -> { Intent target = new Intent(this, ArticleActivity.class); target.putExtra("article_id", article.optInt("id")); target.putExtra("title", article.optString("title")); target.putExtra("content", article.optString("content")); target.putExtra("image", article.optString("image")); target.putExtra("date", article.optString("date")); startActivity(target); });
            list.addView(card, margin(-1, -2, 12, 12, 12, 4));
            }
            // The empty message also appears when items is missing, and the search controls stay
            // above it.
            if (news == null || news.length() == 0) list.addView(text("Não foram encontradas notícias.", 15, Color.rgb(102, 112, 133), false), margin(-1, -2, 14, 12, 14, 10)); return scroll(list);
        });
    }

    /**
     * Reads the current setting with an authenticated GET and seeds the single checkbox from
     * personalization_enabled. Any failure, including a missing token, shows a toast instead of
     * the dialog.
     */
    private void showNewsPersonalization() {
        new Thread(() -> {
            try {
                JSONObject data = new ApiClient(this).getAuth("news_preference");
                // A one-element array lets the checkbox listener change the value from inside a
                // lambda.
                boolean[] consent = {data.optBoolean("personalization_enabled")};
                // "Apagar histórico" saves the current checkbox state along with the request to
                // clear history. The explanation is the dialog's view, because AlertDialog leaves
                // out the list when a message is set.
                runOnUiThread(() -> { TextView explanation = text("Com a tua autorização, guardamos por até 180 dias os clubes, competições e localidades que visitas ou pesquisas no site e na app. Não guardamos o texto livre das pesquisas. Isto não subscreve newsletters.", 15, Color.rgb(55, 65, 81), false); explanation.setPadding(dp(24), dp(8), dp(24), dp(8)); new AlertDialog.Builder(this).setTitle("Personalização das notícias").setView(explanation).setMultiChoiceItems(new String[]{"Usar o meu histórico para ordenar notícias"}, consent, (dialog, which, checked) -> consent[0] = checked).setNegativeButton("Cancelar", null).setNeutralButton("Apagar histórico", (dialog, which) -> saveNewsPersonalization(consent[0], true)).setPositiveButton("Guardar", (dialog, which) -> saveNewsPersonalization(consent[0], false)).show(); });
            } catch (Exception ignored) { runOnUiThread(() -> Toast.makeText(this, "Não foi possível carregar a personalização.", Toast.LENGTH_LONG).show()); }
        }).start();
    }

    /**
     * Sends clear_history only when it is true. After a save, the screen is redrawn only if the
     * news or account tab is current; other tabs are left as they are.
     */
    private void saveNewsPersonalization(boolean enabled, boolean clearHistory) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject(); body.put("personalization_enabled", enabled); if (clearHistory) body.put("clear_history", true);
                new ApiClient(this).postAuth("news_preference", body); runOnUiThread(() -> { Toast.makeText(this, clearHistory ? "Histórico apagado." : "Personalização guardada.", Toast.LENGTH_SHORT).show(); if ("account".equals(section)) showAccount(); else if ("news".equals(section)) showNews(); });
            } catch (Exception ignored) { runOnUiThread(() -> Toast.makeText(this, "Não foi possível guardar a personalização.", Toast.LENGTH_LONG).show()); }
        }).start();
    }

    /**
     * Index 0 is "Sem preferência" with id 0, and city i sits at slot i + 1. For cities [{id 7,
     * "A"}, {id 9, "B"}] and city_id 9, labels become ["Sem preferência", "A", "B"], ids become
     * [0, 7, 9] and the preselected item is 2.
     */
    private void showNewsPreference() {
        new Thread(() -> {
            try {
                JSONObject current = new ApiClient(this).getAuth("news_preference"); JSONArray cities = current.optJSONArray("cities");
                String[] labels = new String[(cities == null ? 0 : cities.length()) + 1]; int[] ids = new int[labels.length]; labels[0] = "Sem preferência"; int selected = 0, currentCity = current.optInt("city_id");
                // A null entry in cities is skipped, which leaves id 0 in that slot.
                for (int i = 0; cities != null && i < cities.length(); i++) { JSONObject city = cities.optJSONObject(i); if (city == null) continue; ids[i + 1] = city.optInt("id"); labels[i + 1] = city.optString("name"); if (ids[i + 1] == currentCity) selected = i + 1; }
                // An effectively final copy of selected is made so the UI-thread lambda can use
                // it.
                int initialChoice = selected;
                // choice holds the last tapped index. "Guardar" maps that index through ids, so
                // picking "Sem preferência" saves city_id 0.
                runOnUiThread(() -> { final int[] choice = {initialChoice}; new AlertDialog.Builder(this).setTitle("Notícias da minha localidade").setSingleChoiceItems(labels, initialChoice, (dialog, which) -> choice[0] = which).setNegativeButton("Cancelar", null).setPositiveButton("Guardar", (dialog, which) -> saveNewsPreference(ids[choice[0]])).show(); });
            } catch (Exception ignored) { runOnUiThread(() -> Toast.makeText(this, "Não foi possível carregar as localidades.", Toast.LENGTH_LONG).show()); }
        }).start();
    }

    /**
     * On success it redraws the account or news tab, whichever is current. A failure leaves the
     * open screen unchanged and shows a toast.
     */
    private void saveNewsPreference(int cityId) {
        new Thread(() -> {
            try { JSONObject body = new JSONObject(); body.put("city_id", cityId); new ApiClient(this).postAuth("news_preference", body); runOnUiThread(() -> { Toast.makeText(this, "Preferência guardada.", Toast.LENGTH_SHORT).show(); if ("account".equals(section)) showAccount(); else if ("news".equals(section)) showNews(); }); }
            catch (Exception ignored) { runOnUiThread(() -> Toast.makeText(this, "Não foi possível guardar a preferência.", Toast.LENGTH_LONG).show()); }
        }).start();
    }

    /**
     * "matches" is not one of the tab keys, so no tab stays highlighted. This screen is reached
     * from the games list and from its own two buttons, and each tap reloads with the chosen mode.
     */
    private void showMatches(String mode) {
        section = "matches"; updateNavigation(); heading.setText("Jogos e resultados");
        fetch("matches&mode=" + mode, false, data -> {
            LinearLayout list = list(); LinearLayout buttons = new LinearLayout(this); Button results = button("Resultados"), upcoming = button("Próximos");
            results.setOnClickListener(v -> showMatches("recent")); upcoming.setOnClickListener(v -> showMatches("upcoming")); buttons.addView(results, new LinearLayout.LayoutParams(0, dp(50), 1)); buttons.addView(upcoming, new LinearLayout.LayoutParams(0, dp(50), 1)); list.addView(buttons, margin(-1, dp(50), 12, 12, 12, 5));
            JSONArray matches = data.optJSONArray("items");
            for (int i = 0; matches != null && i < matches.length(); i++) {
                // home, away and competition are each read as an object for every match.
                JSONObject match = matches.optJSONObject(i), home = match.optJSONObject("home"), away = match.optJSONObject("away"), competition = match.optJSONObject("competition");
                LinearLayout card = card(); card.addView(text(competition.optString("name") + "  ·  Jornada " + match.optInt("round"), 11, Color.rgb(102, 112, 133), true), margin(-1, -2, 14, 12, 14, 4));
                LinearLayout score = new LinearLayout(this); score.setGravity(Gravity.CENTER_VERTICAL); score.addView(team(home.optString("name"), home.optString("logo")), new LinearLayout.LayoutParams(0, dp(62), 1));
                // A null home_score marks a match without a result and shows a single dash.
                // Otherwise both scores appear, for example "2  –  1". Only home_score is tested,
                // and away_score falls back to 0 through optInt.
                TextView middle = text(match.isNull("home_score") ? "–" : match.optInt("home_score") + "  –  " + match.optInt("away_score"), 24, Color.rgb(17, 24, 39), true); middle.setGravity(Gravity.CENTER); score.addView(middle, new LinearLayout.LayoutParams(dp(92), dp(62))); score.addView(team(away.optString("name"), away.optString("logo")), new LinearLayout.LayoutParams(0, dp(62), 1)); card.addView(score);
                TextView when = text(match.optString("date") + "  " + match.optString("time"), 12, Color.rgb(102, 112, 133), false); when.setGravity(Gravity.CENTER); card.addView(when, new LinearLayout.LayoutParams(-1, dp(34))); list.addView(card, margin(-1, -2, 12, 8, 12, 4));
            }
            return scroll(list);
        });
    }

    /**
     * Stacks the team logo above the name, with the name cut to two lines.
     */
    private LinearLayout team(String name, String logo) { LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER); ImageView image = image(dp(35)); box.addView(image, new LinearLayout.LayoutParams(dp(40), dp(40))); Images.load(logo, image); TextView label = text(name, 11, Color.rgb(17, 24, 39), true); label.setGravity(Gravity.CENTER); label.setMaxLines(2); box.addView(label, new LinearLayout.LayoutParams(-1, dp(30))); return box; }

    /**
     * Both branches set section and refresh the bar before returning, so the Jogos tab is
     * highlighted whether the screen shows the under-age notice, the sign-in prompt or the game
     * list.
     */
    private void showGames() {
        boolean adult = AgeGate.allowsAccount(this); section = "games"; updateNavigation(); if (!adult) { heading.setText("Jogos"); content.removeAllViews(); LinearLayout minor = center(); minor.addView(text("Os jogos e o Fantasy estão disponíveis com conta a partir dos 13 anos.", 18, Color.rgb(17, 24, 39), true)); content.addView(minor); return; }
        heading.setText("Jogos");
        if (new SecureStore(this).token().isEmpty()) { content.removeAllViews(); LinearLayout gate = center(); TextView text = text("Os jogos estão disponíveis para utilizadores com sessão iniciada.", 18, Color.rgb(17, 24, 39), true); gate.addView(text, new LinearLayout.LayoutParams(-1, dp(100))); Button login = button("Iniciar sessão"); login.setOnClickListener(view -> startActivity(new Intent(this, LoginActivity.class))); gate.addView(login, new LinearLayout.LayoutParams(-1, dp(56))); content.addView(gate); return; }
        fetch("game_modules", true, data -> {
            LinearLayout list = list(); JSONArray games = data.optJSONArray("items");
            for (int i = 0; games != null && i < games.length(); i++) {
                // Tapping a card passes the game's id string to openGame, which chooses the screen
                // to open.
                JSONObject game = games.optJSONObject(i); LinearLayout card = card(); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); TextView icon = text(game.optString("icon"), 30, Color.rgb(228, 30, 43), true); icon.setGravity(Gravity.CENTER); row.addView(icon, new LinearLayout.LayoutParams(dp(70), dp(82))); LinearLayout info = list(); info.addView(text(game.optString("name"), 18, Color.rgb(17, 24, 39), true)); info.addView(text(game.optString("description"), 13, Color.rgb(102, 112, 133), false)); row.addView(info, new LinearLayout.LayoutParams(0, dp(82), 1)); card.addView(row); card.setOnClickListener(view -> openGame(game.optString("id"))); list.addView(card, margin(-1, -2, 12, 10, 12, 2));
            } return scroll(list);
        });
    }

    /**
     * "live", "album" and "packs" open their own screens, and "matches" shows the matches list in
     * place. Any other id opens GameActivity with the id as the "module" extra.
     */
    private void openGame(String id) { if (id.equals("matches")) showMatches("upcoming"); else if (id.equals("live")) startActivity(new Intent(this, LiveSubmitActivity.class)); else if (id.equals("album")) startActivity(new Intent(this, AlbumActivity.class)); else if (id.equals("packs")) startActivity(new Intent(this, PackActivity.class)); else { Intent target = new Intent(this, GameActivity.class); target.putExtra("module", id); startActivity(target); } }

    /**
     * The associations list loads without authentication, even for signed-in users.
     */
    private void showAssociations() {
        section = "leagues"; updateNavigation(); heading.setText("Associações");
        fetch("associations", false, data -> {
            LinearLayout list = list(); JSONArray associations = data.optJSONArray("items");
            for (int i = 0; associations != null && i < associations.length(); i++) {
                JSONObject association = associations.optJSONObject(i); LinearLayout card = card(); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(84)); row.setPadding(dp(10), dp(9), dp(14), dp(9));
                ImageView logo = image(dp(58)); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); Images.load(association.optString("logo"), logo); row.addView(logo, new LinearLayout.LayoutParams(dp(70), dp(70)));
                // The competitions field is a count; a missing value shows as 0 through optInt.
                LinearLayout info = list(); info.setPadding(0, dp(4), 0, dp(4)); TextView name = text(association.optString("name"), 18, Color.rgb(17, 24, 39), true); name.setMaxLines(3); info.addView(name, new LinearLayout.LayoutParams(-1, -2)); info.addView(text(association.optInt("competitions") + " competições", 12, Color.rgb(102, 112, 133), false), new LinearLayout.LayoutParams(-1, -2)); row.addView(info, new LinearLayout.LayoutParams(0, -2, 1)); card.addView(row); card.setOnClickListener(view -> showAssociationCompetitions(association.optInt("id"), association.optString("name"))); list.addView(card, margin(-1, -2, 12, 9, 12, 2));
            }
            return scroll(list);
        });
    }

    /**
     * Does not change section, so the Competições tab stays highlighted. fetch still bumps
     * generation, which drops any associations reply still pending. Signed-in users fetch with
     * authentication.
     */
    private void showAssociationCompetitions(int associationId, String associationName) {
        heading.setText(associationName);
        fetch("association_competitions&association_id=" + associationId, !new SecureStore(this).token().isEmpty(), data -> {
            // The back button reloads the associations list from the server rather than restoring
            // the earlier view.
            LinearLayout list = list(); Button back = button("‹ Associações"); back.setOnClickListener(v -> showAssociations()); list.addView(back, margin(-1, dp(50), 12, 12, 12, 5)); JSONArray competitions = data.optJSONArray("items");
            for (int i = 0; competitions != null && i < competitions.length(); i++) {
                JSONObject competition = competitions.optJSONObject(i); LinearLayout card = card(); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); ImageView logo = image(dp(62)); row.addView(logo, new LinearLayout.LayoutParams(dp(76), dp(76))); Images.load(competition.optString("image"), logo);
                // "cup" shows "Taça" and "mixed" shows "Liga + eliminatórias". Any other format,
                // including a missing one, shows "Liga".
                LinearLayout info = list(); info.addView(text(competition.optString("name"), 17, Color.rgb(17, 24, 39), true)); info.addView(text(competition.optString("format").equals("cup") ? "Taça" : competition.optString("format").equals("mixed") ? "Liga + eliminatórias" : "Liga", 12, Color.rgb(102, 112, 133), false)); row.addView(info, new LinearLayout.LayoutParams(0, dp(76), 1)); card.addView(row);
                card.setOnClickListener(view -> { Intent target = new Intent(this, LeagueActivity.class); target.putExtra("competition_id", competition.optInt("id")); target.putExtra("name", competition.optString("name")); startActivity(target); }); list.addView(card, margin(-1, -2, 12, 9, 12, 2));
            }
            return scroll(list);
        });
    }

    /**
     * Follows the same three states as showGames: the under-age notice, a sign-in prompt, or the
     * profile loaded from "me". The signed-out prompt still offers the ad privacy options.
     */
    private void showAccount() {
        boolean adult = AgeGate.allowsAccount(this); section = "account"; updateNavigation(); if (!adult) { heading.setText("A minha conta"); content.removeAllViews(); LinearLayout minor = center(); minor.addView(text("As contas estão disponíveis a partir dos 13 anos. Continua a acompanhar notícias e competições sem conta.", 18, Color.rgb(17, 24, 39), true)); content.addView(minor); return; }
        heading.setText("A minha conta");
        if (new SecureStore(this).token().isEmpty()) { content.removeAllViews(); LinearLayout gate = center(); TextView text = text("Entra para acederes à caderneta e às funcionalidades da tua conta.", 18, Color.rgb(17, 24, 39), true); gate.addView(text, new LinearLayout.LayoutParams(-1, dp(100))); Button login = button("Iniciar sessão"); login.setOnClickListener(view -> startActivity(new Intent(this, LoginActivity.class))); gate.addView(login, new LinearLayout.LayoutParams(-1, dp(56))); Button privacy = button("Privacidade dos anúncios"); privacy.setOnClickListener(view -> Ads.showPrivacyOptions(this)); gate.addView(privacy, margin(-1, dp(56), 0, 12, 0, 0)); content.addView(gate); return; }
        fetch("me", true, data -> {
            // A reply without a user object throws inside the renderer, and fetch turns that into
            // the error view with no retry button.
            JSONObject user = data.optJSONObject("user"); Inicial11Application.identifyUser(user.optInt("id")); LinearLayout list = list();
            list.addView(text(user.optString("name"), 26, Color.rgb(17, 24, 39), true), margin(-1, -2, 18, 28, 18, 4)); list.addView(text(user.optString("email"), 14, Color.rgb(102, 112, 133), false), margin(-1, -2, 18, 0, 18, 24));
            list.addView(text("Preferências das notícias", 16, Color.rgb(17, 24, 39), true), margin(-1, -2, 18, 0, 18, 8)); Button newsPreference = button("Localidade das notícias"); newsPreference.setOnClickListener(view -> showNewsPreference()); list.addView(newsPreference, margin(-1, dp(54), 18, 0, 18, 8)); Button personalization = button("Personalização e histórico"); personalization.setOnClickListener(view -> showNewsPersonalization()); list.addView(personalization, margin(-1, dp(54), 18, 0, 18, 14));
            Button notifications = button("Notificações e preferências"); notifications.setOnClickListener(view -> startActivity(new Intent(this, NotificationPreferencesActivity.class))); list.addView(notifications, margin(-1, dp(56), 18, 0, 18, 12));
            // Result entry and live review buttons appear only when the reply marks the user as
            // admin.
            if (user.optBoolean("admin")) { Button results = button("Inserir resultados"); results.setOnClickListener(view -> startActivity(new Intent(this, ResultsActivity.class))); list.addView(results, margin(-1, dp(56), 18, 0, 18, 12)); Button liveReview = button("Validar resultados em direto"); liveReview.setOnClickListener(view -> startActivity(new Intent(this, LiveReviewActivity.class))); list.addView(liveReview, margin(-1, dp(56), 18, 0, 18, 12)); }
            Button privacy = button("Privacidade dos anúncios"); privacy.setOnClickListener(view -> Ads.showPrivacyOptions(this)); list.addView(privacy, margin(-1, dp(56), 18, 0, 18, 12));
            Button logout = button("Terminar sessão"); logout.setOnClickListener(view -> logout()); list.addView(logout, margin(-1, dp(56), 18, 0, 18, 12)); return scroll(list);
        });
    }

    /**
     * Once confirmed, the server logout is attempted on a background thread and any failure is
     * ignored. The local user and SecureStore are cleared either way, and showAccount then shows
     * the sign-in prompt because the token is now empty.
     */
    private void logout() {
        new AlertDialog.Builder(this).setTitle("Terminar sessão?").setMessage("Para voltares a aceder à tua conta, terás de iniciar sessão novamente.").setNegativeButton("Cancelar", null).setPositiveButton("Terminar sessão", (dialog, which) -> new Thread(() -> { try { new ApiClient(this).post("logout", new JSONObject(), true); } catch (Exception ignored) { } Inicial11Application.clearUser(); new SecureStore(this).clear(); runOnUiThread(this::showAccount); }).start()).show();
    }

    /**
     * Turns a reply into the view placed in content. Any exception it throws makes fetch show the
     * error view without a retry button.
     */
    private interface Renderer { View render(JSONObject data) throws Exception; }

    /**
     * Clears the content at once so the previous tab is not shown while loading. Each success
     * replaces both the content and the sponsor strip; a reply is dropped once a later load or tab
     * change has started.
     */
    private void fetch(String action, boolean authenticated, Renderer renderer) {
        // Example: the news load holds generation 5. Switching to Jogos bumps it to 6 in
        // updateNavigation and to 7 in fetch, so when the news reply arrives, 5 != 7 and it is
        // dropped.
        loading.setVisibility(ProgressBar.VISIBLE); content.removeAllViews(); final int observedGeneration = ++generation;
        // On a 401 reply the stored session is cleared. A news action reloads news as a guest, and
        // any other action goes to showAccount, which then shows the sign-in prompt. Other
        // failures hide the sponsor strip and offer a retry that repeats this exact fetch.
        new Thread(() -> { try { JSONObject data = authenticated ? new ApiClient(this).getAuth(action) : new ApiClient(this).get(action); runOnUiThread(() -> { if (observedGeneration != generation) return; try { content.removeAllViews(); content.addView(renderer.render(data)); showSponsors(data.optJSONArray("sponsors")); } catch (Exception ignored) { error(); } loading.setVisibility(ProgressBar.GONE); }); }
        catch (Exception failure) { runOnUiThread(() -> { if (observedGeneration != generation) return; loading.setVisibility(ProgressBar.GONE); sponsorStrip.setVisibility(LinearLayout.GONE); if (failure instanceof ApiClient.ApiException && ((ApiClient.ApiException) failure).status == 401) { new SecureStore(this).clear(); if (action.startsWith("news")) showNews(); else showAccount(); } else error(() -> fetch(action, authenticated, renderer)); }); } }).start();
    }

    /**
     * The strip is emptied on every call, so a reply without sponsors hides the previous tab's
     * partners.
     */
    private void showSponsors(JSONArray sponsors) {
        sponsorStrip.removeAllViews();
        if (sponsors == null || sponsors.length() == 0) { sponsorStrip.setVisibility(LinearLayout.GONE); return; }
        sponsorStrip.setVisibility(LinearLayout.VISIBLE);
        // The label keeps a fixed 65 dp. Each logo has weight 1, so the logos share the rest of
        // the width equally.
        TextView label = text("Parceiros", 10, Color.rgb(102, 112, 133), true); label.setGravity(Gravity.CENTER); sponsorStrip.addView(label, new LinearLayout.LayoutParams(dp(65), -1));
        for (int i = 0; i < sponsors.length(); i++) {
            JSONObject sponsor = sponsors.optJSONObject(i); ImageView logo = new ImageView(this); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); logo.setContentDescription(sponsor.optString("name")); Images.load(sponsor.optString("image"), logo);
            // A logo is clickable only when its url is non-empty, and the tap opens it through the
            // system with ACTION_VIEW.
            String url = sponsor.optString("url"); if (!url.isEmpty()) logo.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))); sponsorStrip.addView(logo, new LinearLayout.LayoutParams(0, dp(50), 1));
        }
    }

    /**
     * Used when a reply arrived but could not be drawn, so no retry button is offered.
     */
    private void error() { error(null); }
    /**
     * Replaces whatever content shows with the message. The retry button appears only when a
     * Runnable is given.
     */
    private void error(Runnable retry) { content.removeAllViews(); LinearLayout box = center(); box.addView(text("Não foi possível carregar. Verifica a ligação e tenta novamente.", 16, Color.rgb(102, 112, 133), true), new LinearLayout.LayoutParams(-1, -2)); if (retry != null) { Button again = button("Tentar novamente"); again.setOnClickListener(view -> retry.run()); box.addView(again, margin(-1, dp(54), 0, 18, 0, 0)); } content.addView(box); }
    private ScrollView scroll(View view) { ScrollView scroll = new ScrollView(this); scroll.addView(view); return scroll; }
    /**
     * A vertical column with 20 dp of bottom padding, also used for the text columns inside cards.
     */
    private LinearLayout list() { LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(0, 0, 0, dp(20)); return list; }
    /**
     * The banner is released before the activity is torn down.
     */
    @Override protected void onDestroy() { Ads.destroyBanner(adContainer); super.onDestroy(); }
    private LinearLayout center() { LinearLayout centered = list(); centered.setGravity(Gravity.CENTER); centered.setPadding(dp(26), dp(60), dp(26), dp(26)); return centered; }
    private LinearLayout card() { LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setBackgroundColor(Color.WHITE); card.setElevation(dp(2)); return card; }
    private Button button(String text) { Button button = new Button(this); button.setText(text); button.setTextColor(Color.WHITE); button.setTextSize(14); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setBackgroundColor(Color.rgb(228, 30, 43)); return button; }
    /**
     * Centre-crop with a grey background that shows behind the image.
     */
    private ImageView image(int height) { ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackgroundColor(Color.rgb(233, 235, 239)); return image; }
    /**
     * setTextSize without a unit uses sp, so size follows the user's font scale.
     */
    private TextView text(String value, int size, int color, boolean bold) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
    /**
     * width and height are passed through unchanged: -1 means MATCH_PARENT, -2 means WRAP_CONTENT,
     * and fixed sizes come already converted by dp(). Only the four margins are converted here.
     */
    private LinearLayout.LayoutParams margin(int width, int height, int left, int top, int right, int bottom) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height); params.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return params; }
    /**
     * Rounds dp to the nearest pixel. At density 2.0, dp(14) is 28 px; at 1.5 it is 21 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
