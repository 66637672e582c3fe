/*
 * Hosts five mini-game screens in one activity, chosen by the "module" intent extra: a daily
 * penalty challenge, score predictions with filters, point bets, missions and a store. Every
 * screen follows one cycle: load() clears the scrolling body, fetches one JSON state on a
 * background thread and hands it to render(), which picks the module's renderer on the UI thread.
 * Tabs, filter changes and successful submissions update the view or filter fields and call load()
 * again, so the screen is always rebuilt from fresh server state. Penalty and prediction widgets
 * are kept in fields between building the screen and the button handlers that read them later.
 */
package pt.inicial11.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameActivity extends Activity {
    /**
     * Set once in onCreate from the intent; an absent extra becomes the empty string, which
     * title() shows as "Jogos" and load() rejects as an unavailable module.
     */
    private String module = "";
    /**
     * Shared tab state for both the fantasy and bets modules; it is appended to the request action
     * in load(), so "mine" requests "fantasy_mine" or "bets_mine".
     */
    private String view = "upcoming";
    /**
     * Filter ids sent with the fantasy "upcoming" request; 0 matches the "all" entry that
     * fantasySpinner puts first, and renderFantasyFilters overwrites both from the server's
     * "selected" object.
     */
    private int fantasyAssociationId;
    private int fantasyCompetitionId;
    private LinearLayout body;
    private ProgressBar loading;
    /**
     * These penalty widgets exist only while an active challenge is on screen; load() sets them
     * back to null, so handlers must null-check them.
     */
    private PenaltyPitchView penaltyPitch;
    private PenaltyMeterView penaltyMeter;
    private Button penaltyShootButton;
    private TextView targetHint;
    /**
     * 0 while the player is fixing the direction, 1 once the direction is fixed and the meter
     * measures power; load() resets it to 0 for every new shot.
     */
    private int penaltyStage;
    /** Bumped by every load; a reply is applied only if the value it captured still matches. */
    private int generation;
    /**
     * Defaults used only until advancePenalty stores the meter readings; both are sent to the
     * server as floats, with 0.50 for the aim matching the keeper fallback in shoot.
     */
    private float selectedAim = 0.50f;
    private float selectedPower = 0.65f;
    /**
     * One entry per prediction card built on the current screen; renderFantasy clears it before
     * rebuilding, so saveFantasyBatch never sees cards from an earlier load.
     */
    private final List<FantasyEntry> fantasyEntries = new ArrayList<>();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        module = getIntent().getStringExtra("module");
        if (module == null) module = "";
        // shell() must run before load(), because load() immediately uses the loading spinner and
        // the body it creates.
        shell();
        load();
    }

    private void shell() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(246, 247, 249)); Insets.apply(root);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setBackgroundColor(Color.rgb(17, 24, 39));
        // Leaving the screen only finishes this activity; background requests already started keep
        // running.
        Button back = new Button(this); back.setText("‹  Jogos"); back.setAllCaps(false); back.setTextColor(Color.WHITE); back.setBackgroundColor(Color.TRANSPARENT); back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(110), dp(60)));
        header.addView(text(title(), 19, Color.WHITE, true), new LinearLayout.LayoutParams(0, dp(60), 1));
        loading = new ProgressBar(this); loading.setVisibility(View.GONE); header.addView(loading, new LinearLayout.LayoutParams(dp(42), dp(42)));
        // The body is the only part rebuilt on each load; the bottom padding keeps the last card
        // clear of the screen edge when scrolled to the end.
        ScrollView scroll = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(12), dp(12), dp(12), dp(30)); scroll.addView(body);
        // Header takes a fixed 64dp and the scroll view gets weight 1 with zero height, so it
        // fills whatever space remains.
        root.addView(header, new LinearLayout.LayoutParams(-1, dp(64))); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    private String title() {
        if (module.equals("penalties")) return "Desafio dos 11";
        if (module.equals("fantasy")) return "Fantasy 11";
        if (module.equals("bets")) return "Palpites";
        if (module.equals("missions")) return "Missões";
        if (module.equals("store")) return "Loja e packs";
        return "Jogos";
    }

    private void load() {
        // Clearing the body removes the old penalty widgets, so their references are dropped too;
        // otherwise a late button click could act on views that are no longer shown.
        loading.setVisibility(View.VISIBLE); body.removeAllViews(); penaltyPitch = null; penaltyMeter = null; penaltyShootButton = null; penaltyStage = 0;
        // Network work runs on a new thread and every UI change is posted back with runOnUiThread;
        // a reply is dropped when a later load has started, so only the newest one renders.
        final int observedGeneration = ++generation;
        new Thread(() -> {
            try {
                JSONObject state;
                // Penalty, fantasy, bets and missions use the authenticated request, while the
                // store catalogue uses the plain get.
                if (module.equals("penalties")) state = new ApiClient(this).getAuth("penalty_state");
                else if (module.equals("fantasy")) {
                    String action = "fantasy_" + view;
                    // Only the upcoming list is filtered; with association 3 and competition 0 the
                    // action becomes "fantasy_upcoming&association_id=3&competition_id=0".
                    if (view.equals("upcoming")) action += "&association_id=" + fantasyAssociationId + "&competition_id=" + fantasyCompetitionId;
                    state = new ApiClient(this).getAuth(action);
                } else if (module.equals("bets")) state = new ApiClient(this).getAuth("bets_" + view);
                else if (module.equals("missions")) state = new ApiClient(this).getAuth("missions_state");
                else if (module.equals("store")) state = new ApiClient(this).get("shop_catalog");
                else throw new IllegalArgumentException("Módulo indisponível");
                // The spinner is hidden before render so a renderer that fails leaves no spinner
                // running.
                runOnUiThread(() -> { if (observedGeneration != generation) return; loading.setVisibility(View.GONE); render(state); });
            } catch (Exception error) { runOnUiThread(() -> { if (observedGeneration != generation) return; loading.setVisibility(View.GONE); failed(error.getMessage()); }); }
        }).start();
    }

    private void render(JSONObject state) {
        // The penalty renderer receives only the "challenge" sub-object; a missing one arrives as
        // null and is shown as an unconfigured challenge.
        if (module.equals("penalties")) renderPenalties(state.optJSONObject("challenge"));
        else if (module.equals("fantasy")) renderFantasy(state);
        else if (module.equals("bets")) renderBets(state);
        else if (module.equals("missions")) renderMissions(state);
        else if (module.equals("store")) renderStore(state);
    }

    private void renderPenalties(JSONObject challenge) {
        if (challenge == null) { failed("O desafio não está configurado nesta conta."); return; }
        body.addView(text("Desafio diário dos 11 penáltis", 21, Color.rgb(17, 24, 39), true));
        body.addView(text("Uma tentativa por dia, onze remates e pontuação baseada no desafio original.", 13, Color.rgb(102, 112, 133), false), margin(-1, -2, 0, 4, 0, 12));
        LinearLayout metrics = new LinearLayout(this); metrics.setGravity(Gravity.CENTER); metrics.setBackgroundColor(Color.WHITE);
        // Each metric gets weight 1 and zero width, so the four boxes split the row evenly
        // whatever their text length.
        metrics.addView(penaltyMetric(challenge.optInt("shots") + "/11", "Remates"), new LinearLayout.LayoutParams(0, dp(76), 1));
        metrics.addView(penaltyMetric(String.valueOf(challenge.optInt("goals")), "Golos"), new LinearLayout.LayoutParams(0, dp(76), 1));
        metrics.addView(penaltyMetric("+" + challenge.optInt("points"), "Prémio"), new LinearLayout.LayoutParams(0, dp(76), 1));
        metrics.addView(penaltyMetric(String.valueOf(challenge.optInt("best_streak")), "Melhor série"), new LinearLayout.LayoutParams(0, dp(76), 1));
        body.addView(metrics, margin(-1, dp(82), 0, 0, 0, 12));

        // Any status other than "active", including a missing one, shows the finished message
        // instead of the pitch and controls.
        if ("active".equals(challenge.optString("status"))) {
            penaltyPitch = new PenaltyPitchView(this); body.addView(penaltyPitch, margin(-1, dp(420), 0, 0, 0, 12));
            // The next shot is one past the count already taken, e.g. 4 shots taken shows "Remate
            // 5 de 11".
            int shot = challenge.optInt("shots") + 1;
            body.addView(text("Remate " + shot + " de 11", 16, Color.rgb(17, 24, 39), true), margin(-1, -2, 0, 0, 0, 4));
            targetHint = text("Fixa a direção", 12, Color.rgb(102, 112, 133), false);
            body.addView(targetHint, margin(-1, -2, 0, 0, 0, 2));
            // The meter drives the aim preview only in stage 0; once the direction is fixed,
            // further meter changes no longer move the pitch aim.
            penaltyMeter = new PenaltyMeterView(this); penaltyMeter.setListener(value -> { if (penaltyStage == 0 && penaltyPitch != null) penaltyPitch.setAim(value); });
            body.addView(penaltyMeter, margin(-1, dp(35), 0, 4, 0, 6));
            // The same button serves both stages; advancePenalty decides from penaltyStage whether
            // a click fixes the aim or shoots.
            penaltyShootButton = button("Fixar direção"); penaltyShootButton.setOnClickListener(v -> advancePenalty());
            body.addView(penaltyShootButton, margin(-1, dp(52), 0, 0, 0, 12));
            TextView rules = text("25 pontos por concluir  ·  +10 por golo  ·  +20 por remate ao canto  ·  +10 por sequência de 3  ·  +20 por sequência de 5", 12, Color.rgb(102, 112, 133), false);
            rules.setLineSpacing(dp(3), 1); body.addView(rules, margin(-1, -2, 0, 0, 0, 12));
        } else {
            body.addView(cardText("Desafio concluído. Volta amanhã para uma nova série."));
        }
        body.addView(text("Os 11 penáltis", 18, Color.rgb(17, 24, 39), true), margin(-1, -2, 0, 10, 0, 5));
        JSONArray history = challenge.optJSONArray("history");
        // Six columns give a first row for shots 1 to 6 and a second row for shots 7 to 11.
        GridLayout grid = new GridLayout(this); grid.setColumnCount(6); grid.setUseDefaultMargins(false);
        // Always draws eleven circles, whatever the history holds, so shots not yet taken appear
        // as grey numbered circles.
        for (int shot = 1; shot <= 11; shot++) {
            String result = "";
            // Linear search per shot; the first history row with a matching "shot" number wins and
            // later duplicates are ignored.
            if (history != null) for (int i = 0; i < history.length(); i++) {
                JSONObject row = history.optJSONObject(i); if (row != null && row.optInt("shot") == shot) { result = row.optString("result"); break; }
            }
            // Zero width combined with the weighted column spec below makes all six columns share
            // the row width equally.
            TextView cell = penaltyShotCircle(shot, result); GridLayout.LayoutParams params = new GridLayout.LayoutParams(); params.width = 0; params.height = dp(42);
            // The column is the shot's position within its row, e.g. shot 8 lands in column (8 -
            // 1) % 6 = 1, the second column of the second row.
            params.columnSpec = GridLayout.spec((shot - 1) % 6, 1f); params.setMargins(dp(4), dp(4), dp(4), dp(4)); grid.addView(cell, params);
        }
        body.addView(grid, margin(-1, -2, 0, 0, 0, 10));
        body.addView(text("Os teus remates", 18, Color.rgb(17, 24, 39), true), margin(-1, -2, 0, 4, 0, 5));
        // History rows are listed in server order, not sorted by shot number.
        if (history == null || history.length() == 0) body.addView(cardText("Ainda não fizeste nenhum remate hoje.")); else for (int i = 0; i < history.length(); i++) {
            JSONObject row = history.optJSONObject(i);
            body.addView(cardText("Remate " + row.optInt("shot") + " · " + resultLabel(row.optString("result")) + " · " + row.optInt("points") + " pts"), margin(-1, -2, 0, 0, 0, 5));
        }
    }

    private void advancePenalty() {
        // Guards clicks that arrive after load() has dropped the penalty widgets or when the
        // challenge is not active.
        if (penaltyMeter == null || penaltyShootButton == null) return;
        // Read the stage once so a single click either fixes the aim or shoots, never both.
        int stage = penaltyStage;
        float value = penaltyMeter.value();
        // First click: store the meter reading as the aim, pin the pitch preview to it and switch
        // the meter to power mode; the shot is sent only on the second click.
        if (stage == 0) {
            selectedAim = value;
            if (penaltyPitch != null) penaltyPitch.setAim(value);
            penaltyStage = 1;
            penaltyMeter.setPowerMode(true);
            targetHint.setText("Fixa a força na zona verde");
            penaltyShootButton.setText("Rematar");
            return;
        }
        // Second click: the same meter now reports power, and both stored readings are sent
        // together.
        selectedPower = value;
        shoot(selectedAim, selectedPower, penaltyShootButton);
    }

    private void shoot(float aim, float power, Button actionButton) {
        // Disabled before the request so repeated taps cannot send the same shot twice; it is
        // re-enabled only on failure, since success reloads the whole screen.
        actionButton.setEnabled(false);
        // Freezes the meter while the shot is being registered; the failure path below restarts
        // it.
        if (penaltyMeter != null) penaltyMeter.setRunning(false);
        new Thread(() -> {
            try {
                // The final true argument is passed through to ApiClient.post, as in the other
                // authenticated posts in this class.
                JSONObject response = new ApiClient(this).post("penalty_shot", new JSONObject().put("aim", aim).put("power", power), true);
                runOnUiThread(() -> {
                    JSONObject shot = response.optJSONObject("shot");
                    Toast.makeText(this, shotMessage(shot), Toast.LENGTH_SHORT).show();
                    // The pitch animation uses the server's placement, falling back to the aim
                    // sent, and the keeper target, falling back to the centre 0.50; load is the
                    // completion callback, so the next shot appears only after the animation.
                    if (penaltyPitch != null && shot != null) penaltyPitch.animateShot((float) shot.optDouble("placement", aim), (float) shot.optDouble("keeper_target", .50), this::load);
                    else load();
                });
            } catch (Exception error) {
                // Stage stays at 1, so the next click resends with the stored aim and a fresh
                // power reading.
                runOnUiThread(() -> { actionButton.setEnabled(true); if (penaltyMeter != null) penaltyMeter.setRunning(true); Toast.makeText(this, "Não foi possível registar o remate.", Toast.LENGTH_LONG).show(); });
            }
        }).start();
    }

    private String shotMessage(JSONObject shot) {
        if (shot == null) return "Remate registado.";
        // "special" is checked before "goal", so a shot flagged special reports the corner message
        // with its points even if it is also a goal.
        if (shot.optBoolean("special")) return "Canto! +" + shot.optInt("points") + " pontos.";
        if (shot.optBoolean("goal")) return "Golo! +" + shot.optInt("points") + " pontos.";
        if ("save".equals(shot.optString("result"))) return "Defesa do guarda-redes.";
        return "Remate para fora.";
    }

    /**
     * Any result other than goal or save, including an empty one, is shown as "Fora".
     */
    private String resultLabel(String result) {
        if ("goal".equals(result)) return "Golo";
        if ("save".equals(result)) return "Defesa";
        return "Fora";
    }

    private LinearLayout penaltyMetric(String value, String label) {
        LinearLayout box = new LinearLayout(this); box.setGravity(Gravity.CENTER); box.setOrientation(LinearLayout.VERTICAL);
        box.addView(text(value, 18, Color.rgb(228, 30, 43), true)); box.addView(text(label, 10, Color.rgb(102, 112, 133), false)); return box;
    }

    /**
     * Expects a non-null result; renderPenalties passes either an empty string or optString, which
     * never returns null.
     */
    private TextView penaltyShotCircle(int number, String result) {
        TextView cell = text(String.valueOf(number), 12, Color.rgb(17, 24, 39), true); cell.setGravity(Gravity.CENTER);
        int fill = Color.rgb(229, 231, 235);
        if ("goal".equals(result)) fill = Color.rgb(32, 184, 97);
        else if ("save".equals(result)) fill = Color.rgb(239, 155, 45);
        else if ("miss".equals(result)) fill = Color.rgb(220, 53, 69);
        GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(fill); cell.setBackground(circle);
        // Any non-empty result gets white text, including an unrecognised one, which keeps the
        // grey fill.
        if (!result.isEmpty()) cell.setTextColor(Color.WHITE); return cell;
    }

    private void renderFantasy(JSONObject state) {
        // Tabs are rebuilt on every render; each one only changes the view field and reloads, so
        // the chosen tab survives only in that field.
        fantasyEntries.clear(); tabs(new String[]{"Próximos jogos", "As minhas previsões", "Ranking"}, new Runnable[]{() -> { view = "upcoming"; load(); }, () -> { view = "mine"; load(); }, () -> { view = "ranking"; load(); }});
        // The ranking is shown with the "games" count per row and returns before the filters,
        // since only the upcoming list is filtered.
        if (view.equals("ranking")) { body.addView(text("Ranking Fantasy", 20, Color.rgb(17, 24, 39), true), margin(-1, -2, 0, 14, 0, 8)); renderRanking(state.optJSONArray("items"), "points", "games"); return; }
        if (view.equals("upcoming")) renderFantasyFilters(state);
        JSONArray items = state.optJSONArray("items");
        if (items == null || items.length() == 0) { body.addView(cardText(view.equals("mine") ? "Ainda não tens previsões." : "Não existem jogos disponíveis nas próximas jornadas.")); return; }
        // In "mine" the rows are read-only summaries; in "upcoming" each row becomes an editable
        // card that registers itself in fantasyEntries.
        for (int i = 0; i < items.length(); i++) { JSONObject row = items.optJSONObject(i); if (view.equals("mine")) body.addView(cardText(row.optString("date") + " · " + row.optString("home") + "  ×  " + row.optString("away") + " · " + statusLabel(row.optString("status")) + " · " + row.optInt("points") + " pts"), margin(-1, -2, 0, 0, 0, 6)); else fantasyCard(row); }
        // A single save button covers every card on the screen, so predictions are submitted as
        // one batch.
        if (view.equals("upcoming")) { Button saveAll = button("Guardar previsões preenchidas"); saveAll.setOnClickListener(v -> saveFantasyBatch(saveAll)); body.addView(saveAll, margin(-1, dp(54), 0, 12, 0, 12)); }
    }

    private void renderFantasyFilters(JSONObject state) {
        // The server's selection takes priority over the stored ids, so the spinners reflect what
        // the list was actually filtered by.
        JSONObject selected = state.optJSONObject("selected");
        if (selected != null) {
            fantasyAssociationId = selected.optInt("association_id");
            fantasyCompetitionId = selected.optInt("competition_id");
        }
        // Parallel to the spinner labels: position n in the spinner maps to the id at index n
        // here, with index 0 holding 0 for "all".
        List<Integer> associationIds = new ArrayList<>();
        List<Integer> competitionIds = new ArrayList<>();
        Spinner associations = fantasySpinner(state.optJSONArray("associations"), "Todas as associações", associationIds);
        Spinner competitions = fantasySpinner(state.optJSONArray("competitions"), "Todas as competições", competitionIds);
        // indexOf returns -1 for an id not in the list, and max turns that into position 0, the
        // "all" entry.
        associations.setSelection(Math.max(0, associationIds.indexOf(fantasyAssociationId)));
        competitions.setSelection(Math.max(0, competitionIds.indexOf(fantasyCompetitionId)));
        // A selection event for the entry already shown carries the stored id and is ignored, so
        // only a real change reloads.
        associations.setOnItemSelectedListener(fantasySelection(associationIds, value -> {
            // Changing the association resets the competition filter to "all" (0) before
            // reloading.
            if (value != fantasyAssociationId) { fantasyAssociationId = value; fantasyCompetitionId = 0; load(); }
        }));
        competitions.setOnItemSelectedListener(fantasySelection(competitionIds, value -> {
            if (value != fantasyCompetitionId) { fantasyCompetitionId = value; load(); }
        }));
        LinearLayout filters = card();
        filters.addView(text("Filtrar por associação e competição", 14, Color.rgb(17, 24, 39), true));
        filters.addView(text("Associação", 11, Color.rgb(102, 112, 133), true), margin(-1, -2, 0, 8, 0, 0));
        filters.addView(associations, new LinearLayout.LayoutParams(-1, dp(48)));
        filters.addView(text("Competição", 11, Color.rgb(102, 112, 133), true), margin(-1, -2, 0, 8, 0, 0));
        filters.addView(competitions, new LinearLayout.LayoutParams(-1, dp(48)));
        body.addView(filters, margin(-1, -2, 0, 0, 0, 10));
    }

    /**
     * Fills ids as a side effect, starting with 0 for the "all" label; null or missing items are
     * skipped so labels and ids stay aligned by position.
     */
    private Spinner fantasySpinner(JSONArray items, String allLabel, List<Integer> ids) {
        Spinner spinner = new Spinner(this);
        List<String> labels = new ArrayList<>(); ids.add(0); labels.add(allLabel);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            ids.add(item.optInt("id")); labels.add(item.optString("name"));
        }
        // The adapter holds only the labels; ids are looked up later by position through the list
        // filled above.
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        return spinner;
    }

    private AdapterView.OnItemSelectedListener fantasySelection(List<Integer> ids, FantasyFilterSelection callback) {
        return new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check ignores positions that have no id in the list.
                if (position >= 0 && position < ids.size()) callback.selected(ids.get(position));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        };
    }

    private void fantasyCard(JSONObject row) {
        LinearLayout box = card(); String association = row.optString("association");
        // The association prefix is omitted when empty, e.g. association "" and competition "Liga"
        // give just "Liga".
        String head = (association.isEmpty() ? "" : association + " · ") + row.optString("competition");
        if (!row.optString("division").isEmpty()) head += " · " + row.optString("division");
        String round = row.optString("round_label");
        // A server round label wins; otherwise the numeric round is shown, e.g. round 7 gives
        // "Jornada 7".
        box.addView(text(head + " · " + (round.isEmpty() ? "Jornada " + row.optInt("round") : round), 11, Color.rgb(102, 112, 133), false));
        box.addView(text(row.optString("date") + "  " + row.optString("time"), 11, Color.rgb(102, 112, 133), false));
        box.addView(text(row.optString("home") + "  ×  " + row.optString("away"), 17, Color.rgb(17, 24, 39), true), margin(-1, -2, 0, 8, 0, 6));
        LinearLayout controls = new LinearLayout(this); controls.setGravity(Gravity.CENTER_VERTICAL);
        JSONObject prediction = row.optJSONObject("prediction");
        // Without an existing prediction both fields start empty, so an untouched empty card
        // counts as unchanged when saving.
        EditText home = number(prediction == null ? "" : String.valueOf(prediction.optInt("home_score"))); EditText away = number(prediction == null ? "" : String.valueOf(prediction.optInt("away_score")));
        controls.addView(home, new LinearLayout.LayoutParams(0, dp(54), 1)); controls.addView(text("–", 20, Color.rgb(17, 24, 39), true), new LinearLayout.LayoutParams(dp(30), dp(54))); controls.addView(away, new LinearLayout.LayoutParams(0, dp(54), 1));
        // The entry is created after the fields are filled, so the values it records as originals
        // are the prefilled ones.
        box.addView(controls); fantasyEntries.add(new FantasyEntry(row.optInt("id"), home, away));
        body.addView(box, margin(-1, -2, 0, 0, 0, 8));
    }

    private void saveFantasyBatch(Button saveAll) {
        JSONArray predictions = new JSONArray();
        for (FantasyEntry entry : fantasyEntries) {
            String home = entry.home.getText().toString().trim();
            String away = entry.away.getText().toString().trim();
            // Unchanged cards are skipped entirely, so a batch can leave other matches' fields
            // empty.
            if (home.equals(entry.originalHome) && away.equals(entry.originalAway)) continue;
            // Any changed card that is incomplete or outside 0 to 20 aborts the whole batch; e.g.
            // original 2–1 edited to 3 with an empty away field is rejected, not partially saved.
            if (home.isEmpty() || away.isEmpty() || numberValue(entry.home) < 0 || numberValue(entry.away) < 0 || numberValue(entry.home) > 20 || numberValue(entry.away) > 20) {
                Toast.makeText(this, "Preenche os dois golos (0 a 20) nos jogos escolhidos.", Toast.LENGTH_LONG).show();
                return;
            }
            // A JSON error abandons the save silently, without a message.
            try { predictions.put(new JSONObject().put("match_id", entry.id).put("home_score", numberValue(entry.home)).put("away_score", numberValue(entry.away))); } catch (Exception ignored) { return; }
        }
        // Reached when every card matches its original text, e.g. nothing was edited.
        if (predictions.length() == 0) { Toast.makeText(this, "Altera pelo menos uma previsão.", Toast.LENGTH_SHORT).show(); return; }
        // Re-enabled only on failure; success reloads the screen, which replaces the button.
        saveAll.setEnabled(false);
        new Thread(() -> {
            try {
                new ApiClient(this).postAuth("fantasy_predict_batch", new JSONObject().put("predictions", predictions));
                // Reloading rebuilds the cards, so the saved scores become the new originals for
                // the next comparison.
                runOnUiThread(() -> { Toast.makeText(this, predictions.length() + " previsões guardadas.", Toast.LENGTH_SHORT).show(); load(); });
            } catch (Exception error) { runOnUiThread(() -> { saveAll.setEnabled(true); Toast.makeText(this, "Não foi possível guardar. Confirma se os jogos ainda estão abertos.", Toast.LENGTH_LONG).show(); }); }
        }).start();
    }

    private void saveFantasy(int id, EditText home, EditText away, Button button) {
        int a = numberValue(home), b = numberValue(away);
        if (a < 0 || b < 0) { Toast.makeText(this, "Indica os dois golos.", Toast.LENGTH_SHORT).show(); return; }
        button.setEnabled(false); new Thread(() -> {
            try { new ApiClient(this).post("fantasy_predict", new JSONObject().put("match_id", id).put("home_score", a).put("away_score", b), true); runOnUiThread(() -> { Toast.makeText(this, "Previsão guardada.", Toast.LENGTH_SHORT).show(); load(); }); }
            catch (Exception error) { runOnUiThread(() -> { button.setEnabled(true); Toast.makeText(this, "Não foi possível guardar a previsão.", Toast.LENGTH_LONG).show(); }); }
        }).start();
    }

    private void renderBets(JSONObject state) {
        tabs(new String[]{"Jogos abertos", "Os meus palpites", "Ranking"}, new Runnable[]{() -> { view = "upcoming"; load(); }, () -> { view = "mine"; load(); }, () -> { view = "ranking"; load(); }});
        // The balance card is shown on every bets tab, including the ranking.
        TextView balance = cardText("Saldo: " + state.optInt("balance") + " pontos"); body.addView(balance, margin(-1, -2, 0, 0, 0, 10));
        boolean ranking = view.equals("ranking");
        JSONArray items = state.optJSONArray("items");
        if (ranking) { renderRanking(items, "points", null); return; }
        if (items == null || items.length() == 0) { body.addView(cardText(view.equals("mine") ? "Ainda não tens palpites registados." : "Não existem jogos com palpites abertos.")); return; }
        // Open matches become betting cards; "mine" rows show the stake and a status translated by
        // statusLabel.
        for (int i = 0; i < items.length(); i++) { JSONObject row = items.optJSONObject(i); if (view.equals("mine")) body.addView(cardText(row.optString("date") + " · " + row.optString("home") + " × " + row.optString("away") + " · " + statusLabel(row.optString("status")) + " · " + row.optInt("stake") + " pts"), margin(-1, -2, 0, 0, 0, 6)); else betCard(row); }
    }

    private void betCard(JSONObject row) {
        LinearLayout box = card(); box.addView(text(row.optString("date") + " " + row.optString("time") + " · " + row.optString("competition"), 11, Color.rgb(102, 112, 133), false));
        box.addView(text(row.optString("home") + "  ×  " + row.optString("away"), 17, Color.rgb(17, 24, 39), true), margin(-1, -2, 0, 8, 0, 4));
        // The horizontal group gives each of the three options weight 1, so the outcomes share the
        // row equally.
        JSONObject odds = row.optJSONObject("odds"); RadioGroup group = new RadioGroup(this); group.setOrientation(LinearLayout.HORIZONTAL);
        String[] labels = {"Casa " + odds.optDouble("casa"), "Empate " + odds.optDouble("empate"), "Fora " + odds.optDouble("fora")};
        // Each option gets a generated id so the group can track which one is checked.
        for (String label : labels) { RadioButton option = new RadioButton(this); option.setId(View.generateViewId()); option.setText(label); option.setTextSize(11); group.addView(option, new RadioGroup.LayoutParams(0, dp(48), 1)); }
        // The first option ("Casa") starts checked, so a bet always has an outcome.
        if (group.getChildCount() > 0) group.check(group.getChildAt(0).getId()); box.addView(group);
        // The stake field starts at 10 points.
        EditText stake = number("10"); stake.setHint("Pontos a apostar"); box.addView(stake, margin(-1, dp(52), 0, 4, 0, 4));
        // The checked button's position in the group maps to the outcome: 0 is "casa", 1 is
        // "empate" and anything else is "fora".
        Button save = button("Registar palpite"); save.setOnClickListener(v -> { int choice = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())); String outcome = choice == 0 ? "casa" : choice == 1 ? "empate" : "fora"; placeBet(row.optInt("id"), outcome, numberValue(stake), save); });
        box.addView(save, margin(-1, dp(48), 0, 4, 0, 0)); body.addView(box, margin(-1, -2, 0, 0, 0, 8));
    }

    private void placeBet(int id, String outcome, int stake, Button button) {
        // Also rejects unparsable input, because numberValue returns -1 for it.
        if (stake < 1) { Toast.makeText(this, "Indica um número de pontos válido.", Toast.LENGTH_SHORT).show(); return; }
        button.setEnabled(false); new Thread(() -> {
            try { new ApiClient(this).post("bet_place", new JSONObject().put("match_id", id).put("outcome", outcome).put("stake", stake), true); runOnUiThread(() -> { Toast.makeText(this, "Palpite registado.", Toast.LENGTH_SHORT).show(); load(); }); }
            catch (Exception error) { runOnUiThread(() -> { button.setEnabled(true); Toast.makeText(this, "Não foi possível registar o palpite.", Toast.LENGTH_LONG).show(); }); }
        }).start();
    }

    private void renderMissions(JSONObject state) {
        // A missing "configured" flag counts as false, so the missions list is shown only when the
        // server confirms it.
        if (!state.optBoolean("configured", false)) { body.addView(cardText("As missões ainda não estão configuradas.")); return; }
        body.addView(text("Missões ativas", 21, Color.rgb(17, 24, 39), true)); body.addView(cardText("Saldo: " + state.optInt("balance") + " pontos"), margin(-1, -2, 0, 10, 0, 12));
        JSONArray items = state.optJSONArray("items"); if (items == null || items.length() == 0) { body.addView(cardText("Não existem missões ativas neste momento.")); return; }
        // Remaining count is target minus progress, floored at 0: target 5 with progress 3 shows
        // "faltam 2", progress 7 shows "faltam 0".
        for (int i = 0; i < items.length(); i++) { JSONObject row = items.optJSONObject(i); String remaining = row.optBoolean("complete") ? "Concluída" : row.optInt("percent") + "% concluída · faltam " + Math.max(0, row.optInt("target") - row.optInt("progress")); body.addView(cardText(row.optString("name") + "  ·  +" + row.optInt("reward_points") + " pts\n" + row.optString("description") + "\n" + remaining), margin(-1, -2, 0, 0, 0, 7)); }
    }

    private void renderStore(JSONObject state) {
        // The packs button is added before the configured check, so it stays available even when
        // the store itself is not set up.
        Button packs = button("Pacotes de cromos — comprar com pontos"); packs.setOnClickListener(v -> startActivity(new Intent(this, PackActivity.class))); body.addView(packs, margin(-1, dp(58), 0, 0, 0, 14));
        if (!state.optBoolean("configured", false)) { body.addView(cardText("A loja ainda não está configurada.")); return; }
        body.addView(text("Loja 11Inicial", 21, Color.rgb(17, 24, 39), true)); JSONArray items = state.optJSONArray("items");
        if (items == null || items.length() == 0) { body.addView(cardText("Não existem produtos disponíveis.")); return; }
        // Locale.US fixes the decimal point, e.g. a price of 12.5 shows as "12.50 €" on any
        // device.
        for (int i = 0; i < items.length(); i++) { JSONObject product = items.optJSONObject(i); LinearLayout box = card(); ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_INSIDE); image.setBackgroundColor(Color.rgb(238, 240, 243)); Images.load(product.optString("image"), image); box.addView(image, new LinearLayout.LayoutParams(-1, dp(150))); box.addView(text(product.optString("name"), 17, Color.rgb(17, 24, 39), true), margin(-1, -2, 0, 8, 0, 3)); box.addView(text(String.format(Locale.US, "%.2f €", product.optDouble("price")) + (product.optBoolean("on_sale") ? "  ·  promoção" : ""), 14, Color.rgb(228, 30, 43), true));
        // A missing "available" flag counts as in stock; products marked unavailable show a label
        // instead of the add button.
        if (!product.optBoolean("available", true)) box.addView(text("Sem stock", 12, Color.GRAY, false)); else { Button add = button("Adicionar ao carrinho"); add.setOnClickListener(v -> addCart(product.optInt("id"), add)); box.addView(add, margin(-1, dp(48), 0, 8, 0, 0)); } body.addView(box, margin(-1, -2, 0, 0, 0, 9)); }
    }

    /**
     * Adds one unit per click; the button is re-enabled in both outcomes, since the store screen
     * is not reloaded.
     */
    private void addCart(int productId, Button button) {
        button.setEnabled(false); new Thread(() -> {
            // The toast shows the cart quantity returned by the server, or 1 when the response has
            // no "cart" object.
            try { JSONObject value = new ApiClient(this).post("shop_cart", new JSONObject().put("product_id", productId).put("quantity", 1), true); runOnUiThread(() -> { button.setEnabled(true); JSONObject cart = value.optJSONObject("cart"); Toast.makeText(this, "Adicionado ao carrinho (" + (cart == null ? 1 : cart.optInt("quantity")) + " itens).", Toast.LENGTH_SHORT).show(); }); }
            catch (Exception ignored) { runOnUiThread(() -> { button.setEnabled(true); Toast.makeText(this, "Não foi possível adicionar ao carrinho.", Toast.LENGTH_LONG).show(); }); }
        }).start();
    }

    /**
     * When gamesKey is null the games part is left out; otherwise a row becomes e.g. "2.º  Ana ·
     * 40 pontos · 7 jogos".
     */
    private void renderRanking(JSONArray rows, String key, String gamesKey) {
        if (rows == null || rows.length() == 0) { body.addView(cardText("Ainda não há dados de ranking.")); return; }
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); String games = gamesKey == null ? "" : " · " + row.optInt(gamesKey) + " jogos"; body.addView(cardText(row.optInt("position") + ".º  " + row.optString("name") + " · " + row.optInt(key) + " pontos" + games), margin(-1, -2, 0, 0, 0, 5)); }
    }

    private void tabs(String[] labels, Runnable[] actions) {
        // Labels and actions are matched by index, so both arrays must be the same length; each
        // action is copied into a local so every tab keeps its own.
        LinearLayout bar = new LinearLayout(this); bar.setBackgroundColor(Color.WHITE); for (int i = 0; i < labels.length; i++) { Button tab = new Button(this); tab.setText(labels[i]); tab.setAllCaps(false); tab.setTextSize(11); Runnable action = actions[i]; tab.setOnClickListener(v -> action.run()); bar.addView(tab, new LinearLayout.LayoutParams(0, dp(50), 1)); }
        body.addView(bar, margin(-1, dp(50), 0, 0, 0, 10));
    }

    private LinearLayout slider(String title, String hint, int progress) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setBackgroundColor(Color.WHITE); box.setPadding(dp(10), dp(7), dp(10), dp(7)); box.addView(text(title, 12, Color.rgb(17, 24, 39), true)); box.addView(text(hint, 10, Color.GRAY, false)); SeekBar seek = new SeekBar(this); seek.setMax(100); seek.setProgress(progress); box.addView(seek, new LinearLayout.LayoutParams(-1, dp(42))); box.setTag(seek); return box;
    }

    /**
     * Shared container for a card's contents; the elevation is converted to pixels through dp like
     * every other size.
     */
    private LinearLayout card() { LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(12), dp(10), dp(12), dp(10)); box.setBackgroundColor(Color.WHITE); box.setElevation(dp(2)); return box; }
    private TextView cardText(String value) { TextView view = text(value, 14, Color.rgb(17, 24, 39), false); view.setPadding(dp(12), dp(12), dp(12), dp(12)); view.setBackgroundColor(Color.WHITE); return view; }
    private Button button(String value) { Button button = new Button(this); button.setText(value); button.setAllCaps(false); button.setTextColor(Color.WHITE); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setBackgroundColor(Color.rgb(228, 30, 43)); return button; }
    private EditText number(String value) { EditText field = new EditText(this); field.setText(value); field.setInputType(InputType.TYPE_CLASS_NUMBER); field.setTextSize(17); field.setGravity(Gravity.CENTER); return field; }
    /**
     * Any negative or unparsable value, including an empty field, becomes -1, e.g. "abc" and "-5"
     * both give -1, so callers test only for a negative result.
     */
    private int numberValue(EditText field) { try { return Math.max(-1, Integer.parseInt(field.getText().toString())); } catch (Exception error) { return -1; } }
    /**
     * Any status other than won, lost or resolved, including an empty one, is shown as pending.
     */
    private String statusLabel(String status) { if ("won".equals(status)) return "Ganho"; if ("lost".equals(status)) return "Perdido"; if ("resolved".equals(status)) return "Resolvido"; return "Pendente"; }
    private TextView text(String value, int size, int color, boolean bold) { TextView view = new TextView(this); view.setText(value == null ? "" : value); view.setTextSize(size); view.setTextColor(color); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
    /**
     * Only the margins are converted to dp; width and height are used as given, so callers pass -1
     * (match parent), -2 (wrap content) or a value already converted with dp.
     */
    private LinearLayout.LayoutParams margin(int width, int height, int left, int top, int right, int bottom) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height); params.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return params; }
    /**
     * Replaces everything on screen with one message; a null or empty reason falls back to the
     * generic text.
     */
    private void failed(String reason) { body.removeAllViews(); body.addView(cardText(reason == null || reason.isEmpty() ? "Não foi possível carregar esta funcionalidade." : "Não foi possível carregar: " + reason)); }
    /**
     * Rounds to the nearest pixel, e.g. 12dp at density 2.75 is 33 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Receives the id looked up from the spinner's id list, not the spinner position.
     */
    private interface FantasyFilterSelection { void selected(int id); }

    // Keeps the score fields of one match together with the values they were shown with,
    // so unchanged predictions can be skipped when saving.
    private static class FantasyEntry {
        final int id;
        final EditText home;
        final EditText away;
        final String originalHome;
        final String originalAway;

        FantasyEntry(int id, EditText home, EditText away) {
            this.id = id;
            this.home = home;
            this.away = away;
            this.originalHome = home.getText().toString();
            this.originalAway = away.getText().toString();
        }
    }
}
