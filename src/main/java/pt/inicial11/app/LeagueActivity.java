/*
 * Shows one competition fetched from the server: a standings table when the reply has a non-empty
 * standings array, then its matches under a heading for each round. onCreate builds a fixed header
 * bar, a thin progress bar and a scrolling content column, then calls load. load fetches on a
 * worker thread and hands the reply to render on the UI thread. A failed fetch replaces the
 * content with a message and a retry button that calls load again.
 */
package pt.inicial11.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One competition: its standings table, when it has one, and its matches grouped by round. A cup
 * has no table. Opened from an association's competition list with the competition_id and name
 * extras.
 */
public class LeagueActivity extends Activity {
    /**
     * Column inside the scroll view. load, render and the error path each empty it before adding
     * their own views.
     */
    private LinearLayout content;
    private ProgressBar loading;
    /**
     * Read once in onCreate and reused by every load, retries included. A missing extra gives 0,
     * which is still sent to the server.
     */
    private int competitionId;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        competitionId = getIntent().getIntExtra("competition_id", 0);
        String name = getIntent().getStringExtra("name");
        // The root stacks the bar, the progress bar and the scroll view, and Insets.apply pads it
        // by the system bars.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(246,247,249)); Insets.apply(root);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8),dp(8),dp(16),dp(8)); bar.setBackgroundColor(Color.rgb(17,24,39));
        Button back = new Button(this); back.setText("‹"); back.setTextSize(28); back.setTextColor(Color.WHITE); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("Voltar"); back.setOnClickListener(v -> finish()); bar.addView(back,new LinearLayout.LayoutParams(dp(52),dp(48)));
        // Zero width with weight 1 lets the title take whatever width the back button leaves,
        // wrapping to two lines at most.
        TextView title = text(name == null ? "Competição" : name,20,Color.WHITE,true); title.setMaxLines(2); bar.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        loading = new ProgressBar(this); loading.setIndeterminate(true);
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14),dp(16),dp(14),dp(32)); scroll.addView(content);
        // The scroll view gets height 0 and weight 1, so it fills the space under the 64dp bar and
        // the 4dp progress bar.
        root.addView(bar,new LinearLayout.LayoutParams(-1,dp(64))); root.addView(loading,new LinearLayout.LayoutParams(-1,dp(4))); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
        load();
    }

    /**
     * The retry button can call this again, so content is cleared first to remove the old error
     * message and button before the spinner shows.
     */
    private void load() {
        loading.setVisibility(View.VISIBLE); content.removeAllViews();
        new Thread(() -> {
            try {
                // The network call runs on the worker thread; views are touched only inside
                // runOnUiThread.
                JSONObject data = new ApiClient(this).getOptionalAuth("competition&competition_id=" + competitionId);
                runOnUiThread(() -> { loading.setVisibility(View.GONE); render(data); });
            } catch (Exception ignored) { runOnUiThread(() -> { loading.setVisibility(View.GONE); content.removeAllViews(); content.addView(text("Não foi possível carregar a competição. Verifica a ligação e tenta novamente.",15,Color.rgb(102,112,133),false)); Button retry=button("Tentar novamente"); retry.setOnClickListener(v->load()); content.addView(retry,space(0,12,0,0)); }); }
        }).start();
    }

    /**
     * Empties content first, so a render never stacks on earlier views. Standings are added only
     * when present, so a cup shows just the matches.
     */
    private void render(JSONObject data) {
        content.removeAllViews();
        JSONArray standings = data.optJSONArray("standings");
        if (standings != null && standings.length() > 0) {
            content.addView(text("Classificação",19,Color.rgb(17,24,39),true),space(0,0,0,8));
            LinearLayout table = box(); table.addView(row("#","Equipa","J","V","E","D","GM","GS","Pts",true));
            // Entries that are not objects are skipped, and a missing number shows as 0 because
            // optInt falls back to it.
            for (int i = 0; i < standings.length(); i++) { JSONObject team = standings.optJSONObject(i); if (team != null) table.addView(row(String.valueOf(team.optInt("position")),team.optString("team"),String.valueOf(team.optInt("played")),String.valueOf(team.optInt("won")),String.valueOf(team.optInt("drawn")),String.valueOf(team.optInt("lost")),String.valueOf(team.optInt("goals_for")),String.valueOf(team.optInt("goals_against")),String.valueOf(team.optInt("points")),false)); }
            content.addView(table,space(0,0,0,18));
        }
        content.addView(text("Jogos",19,Color.rgb(17,24,39),true),space(0,0,0,8));
        JSONArray matches = data.optJSONArray("matches");
        // The Jogos heading stays even when there are no matches, followed by the empty message.
        if (matches == null || matches.length() == 0) { content.addView(text("Ainda não existem jogos nesta competição.",14,Color.rgb(102,112,133),false)); return; }
        // Matches come ordered by round; a heading opens each new round.
        int round = -1;
        // round starts at -1, so the first match opens a heading unless its own round is -1. With
        // rounds 1, 1, 2 the headings are Jornada 1 before the first card and Jornada 2 before the
        // third. Out-of-order rounds such as 1, 2, 1 open Jornada 1 twice.
        for (int i = 0; i < matches.length(); i++) {
            JSONObject match = matches.optJSONObject(i); if (match == null) continue;
            if (match.optInt("round") != round) { round = match.optInt("round"); content.addView(text("Jornada " + round,14,Color.rgb(228,30,43),true),space(0,10,0,4)); }
            // A null score means the match has not been played and shows "–".
            String score = match.isNull("home_score") ? "–" : match.optInt("home_score") + " – " + match.optInt("away_score");
            // Date and time are shown as sent, two spaces apart, and a missing one becomes an
            // empty string.
            LinearLayout card = box(); card.addView(text(match.optString("date") + "  " + match.optString("time"),11,Color.rgb(102,112,133),false));
            card.addView(text(match.optString("home") + "   " + score + "   " + match.optString("away"),15,Color.rgb(17,24,39),true),space(0,4,0,0));
            content.addView(card,space(0,0,0,6));
        }
    }

    /**
     * Builds one table line, used both for the header (grey, all bold) and for each team (dark,
     * with only position and points bold).
     */
    private LinearLayout row(String position,String team,String played,String won,String drawn,String lost,String goalsFor,String goalsAgainst,String points,boolean header) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); int color = header ? Color.rgb(102,112,133) : Color.rgb(17,24,39);
        // Position is bold on every row. Its 26dp column and the seven 28dp stat columns are
        // fixed, so the weighted team column takes the rest of the width and its name is cut to
        // one line.
        row.addView(text(position,12,color,true),new LinearLayout.LayoutParams(dp(26),dp(30)));
        TextView name = text(team,12,color,header); name.setSingleLine(true); row.addView(name,new LinearLayout.LayoutParams(0,dp(30),1));
        // The points column, the last one, is bold on every row.
        String[] values = {played,won,drawn,lost,goalsFor,goalsAgainst,points};
        for (int i = 0; i < values.length; i++) { TextView cell = text(values[i],12,color,header || i == values.length - 1); cell.setGravity(Gravity.CENTER); row.addView(cell,new LinearLayout.LayoutParams(dp(28),dp(30))); }
        return row;
    }

    private LinearLayout box() { LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(12),dp(10),dp(12),dp(10)); box.setBackgroundColor(Color.WHITE); return box; }
    private Button button(String label) { Button button=new Button(this); button.setAllCaps(false); button.setText(label); button.setTextColor(Color.WHITE); button.setBackgroundColor(Color.rgb(228,30,43)); return button; }
    /**
     * Shared text factory. The size is in sp, as setTextSize takes it.
     */
    private TextView text(String value,int size,int color,boolean bold) { TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); if(bold) view.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD); return view; }
    /**
     * -1 is match_parent width and -2 is wrap_content height. The margins are given in dp and
     * converted.
     */
    private LinearLayout.LayoutParams space(int l,int t,int r,int b) { LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.setMargins(dp(l),dp(t),dp(r),dp(b)); return params; }
    /**
     * Converts dp to pixels with rounding. For example, 14dp at density 2.75 is 38.5, which rounds
     * to 39 pixels.
     */
    private int dp(int value) { return Math.round(value*getResources().getDisplayMetrics().density); }
}
