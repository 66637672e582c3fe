/*
 * Shows one match fetched from the server as a single card: the competition and round, both teams
 * with their logos and names around the score, and the date and time. load runs the request on a
 * worker thread and passes the reply's match object to render on the UI thread. A 404 ends in a
 * plain not-found message. Any other failure adds a retry button that calls load again.
 */
package pt.inicial11.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * One match, opened from a /jogo/N link in an article with the match_id extra: both teams with
 * their logos, the score and when and where it is played.
 */
public class MatchActivity extends Activity {
    private LinearLayout content;
    private ProgressBar loading;
    /**
     * Read once in onCreate. A missing extra gives 0, which is still sent in the query.
     */
    private int matchId;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        matchId = getIntent().getIntExtra("match_id", 0);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(246,247,249)); Insets.apply(root);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8),dp(8),dp(16),dp(8)); bar.setBackgroundColor(Color.rgb(17,24,39));
        Button back = new Button(this); back.setText("‹"); back.setTextSize(28); back.setTextColor(Color.WHITE); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("Voltar"); back.setOnClickListener(v -> finish()); bar.addView(back,new LinearLayout.LayoutParams(dp(52),dp(48)));
        bar.addView(text("Jogo",20,Color.WHITE,true),new LinearLayout.LayoutParams(0,dp(48),1));
        loading = new ProgressBar(this); loading.setIndeterminate(true);
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14),dp(16),dp(14),dp(32)); scroll.addView(content);
        root.addView(bar,new LinearLayout.LayoutParams(-1,dp(64))); root.addView(loading,new LinearLayout.LayoutParams(-1,dp(4))); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
        load();
    }

    private void load() {
        // Clearing here keeps retries from stacking cards, since render only appends.
        loading.setVisibility(View.VISIBLE); content.removeAllViews();
        new Thread(() -> {
            try {
                // getJSONObject throws when the reply has no match object. That case is treated
                // like a connection failure and gets a retry button.
                JSONObject match = new ApiClient(this).getOptionalAuth("match&match_id=" + matchId).getJSONObject("match");
                runOnUiThread(() -> { loading.setVisibility(View.GONE); render(match); });
            } catch (Exception failure) {
                // An unknown match gets no retry, since asking again cannot find it.
                boolean missing = failure instanceof ApiClient.ApiException && ((ApiClient.ApiException) failure).status == 404;
                runOnUiThread(() -> { loading.setVisibility(View.GONE); content.removeAllViews(); content.addView(text(missing ? "Jogo não encontrado." : "Não foi possível carregar o jogo. Verifica a ligação e tenta novamente.",15,Color.rgb(102,112,133),false)); if (!missing) { Button retry=button("Tentar novamente"); retry.setOnClickListener(v->load()); content.addView(retry,space(0,12,0,0)); } });
            }
        }).start();
    }

    private void render(JSONObject match) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(12),dp(14),dp(12),dp(14)); card.setBackgroundColor(Color.WHITE);
        // A missing round shows as Jornada 0, since optInt falls back to 0.
        TextView competition = text(match.optString("competition") + "  ·  Jornada " + match.optInt("round"),12,Color.rgb(102,112,133),true); competition.setGravity(Gravity.CENTER); card.addView(competition);
        LinearLayout score = new LinearLayout(this); score.setGravity(Gravity.CENTER_VERTICAL);
        // The two team columns share the width equally around the fixed 100dp score column, all
        // 96dp tall.
        score.addView(team(match.optJSONObject("home")),new LinearLayout.LayoutParams(0,dp(96),1));
        // A null home score means the match has no result yet.
        TextView middle = text(match.isNull("home_score") ? "–" : match.optInt("home_score") + "  –  " + match.optInt("away_score"),28,Color.rgb(17,24,39),true); middle.setGravity(Gravity.CENTER); score.addView(middle,new LinearLayout.LayoutParams(dp(100),dp(96)));
        score.addView(team(match.optJSONObject("away")),new LinearLayout.LayoutParams(0,dp(96),1)); card.addView(score,space(0,10,0,10));
        TextView when = text(match.optString("date") + "  " + match.optString("time"),13,Color.rgb(102,112,133),false); when.setGravity(Gravity.CENTER); card.addView(when);
        content.addView(card);
    }

    /**
     * Builds one side of the score line. A null team, when the reply lacks that side, gives an
     * empty name, and an empty logo address is passed to Images.load.
     */
    private LinearLayout team(JSONObject team) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER);
        String name = team == null ? "" : team.optString("name");
        // The logo box is fixed at 52dp, and CENTER_INSIDE keeps the whole image within it. The
        // content description names the team for screen readers.
        ImageView logo = new ImageView(this); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); logo.setContentDescription("Emblema de " + name); box.addView(logo,new LinearLayout.LayoutParams(dp(52),dp(52))); Images.load(team == null ? "" : team.optString("logo"), logo);
        // Long names wrap to two lines at most, centred under the logo.
        TextView label = text(name,13,Color.rgb(17,24,39),true); label.setGravity(Gravity.CENTER); label.setMaxLines(2); box.addView(label,new LinearLayout.LayoutParams(-1,-2));
        return box;
    }

    private Button button(String label) { Button button=new Button(this); button.setAllCaps(false); button.setText(label); button.setTextColor(Color.WHITE); button.setBackgroundColor(Color.rgb(228,30,43)); return button; }
    private TextView text(String value,int size,int color,boolean bold) { TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); if(bold) view.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD); return view; }
    private LinearLayout.LayoutParams space(int l,int t,int r,int b) { LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.setMargins(dp(l),dp(t),dp(r),dp(b)); return params; }
    /**
     * Converts dp to pixels with rounding. For example, 52dp at density 2 gives 104 pixels.
     */
    private int dp(int value) { return Math.round(value*getResources().getDisplayMetrics().density); }
}
