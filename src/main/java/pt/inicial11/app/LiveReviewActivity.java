/*
 * Lets the signed-in user review pending live-score submissions. load fetches them with the stored
 * sign-in on a worker thread, and render builds one card per item with approve and reject buttons.
 * Each button calls review, which posts the decision and, on success, reloads the whole list. The
 * sending flag is set and cleared only on the UI thread, and it keeps a second decision from being
 * posted while one is in flight.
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
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin screen for the live scores that users sent: each pending one is approved, which makes it
 * the match's current score, or rejected.
 */
public class LiveReviewActivity extends Activity {
    /**
     * Holds the cards, the empty message or the error. It is emptied at the start of load and of
     * render.
     */
    private LinearLayout content;
    private ProgressBar loading;
    private boolean sending;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(246,247,249)); Insets.apply(root);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8),dp(8),dp(16),dp(8)); bar.setBackgroundColor(Color.rgb(17,24,39));
        Button back = new Button(this); back.setText("‹"); back.setTextSize(28); back.setTextColor(Color.WHITE); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("Voltar"); back.setOnClickListener(v -> finish()); bar.addView(back,new LinearLayout.LayoutParams(dp(52),dp(48)));
        bar.addView(text("Validar resultados",20,Color.WHITE,true),new LinearLayout.LayoutParams(0,dp(48),1));
        loading = new ProgressBar(this); loading.setIndeterminate(true);
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14),dp(16),dp(14),dp(32)); scroll.addView(content);
        root.addView(bar,new LinearLayout.LayoutParams(-1,dp(64))); root.addView(loading,new LinearLayout.LayoutParams(-1,dp(4))); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
        load();
    }

    private void load() {
        loading.setVisibility(View.VISIBLE); content.removeAllViews();
        new Thread(() -> {
            try {
                // getAuth sends the stored sign-in. When the server refuses, the result is an
                // ApiException, handled below.
                JSONObject data = new ApiClient(this).getAuth("live_submissions");
                // A reply without items gives null, which render shows as the empty message.
                runOnUiThread(() -> { loading.setVisibility(View.GONE); render(data.optJSONArray("items")); });
            } catch (Exception failure) {
                // The server's message says why, for example that the account is not an admin.
                String message = failure instanceof ApiClient.ApiException ? failure.getMessage() : "Verifica a ligação e tenta novamente.";
                // The shown text joins the fixed prefix with either the server's message or the
                // connection hint.
                runOnUiThread(() -> { loading.setVisibility(View.GONE); content.addView(text("Não foi possível carregar os resultados: " + message,15,Color.rgb(102,112,133),false)); Button retry=button("Tentar novamente"); retry.setOnClickListener(v->load()); content.addView(retry,space(0,12,0,0)); });
            }
        }).start();
    }

    private void render(JSONArray items) {
        content.removeAllViews();
        if (items == null || items.length() == 0) { content.addView(text("Não há resultados por validar.",15,Color.rgb(102,112,133),false)); return; }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(12),dp(10),dp(12),dp(12)); card.setBackgroundColor(Color.WHITE);
            // Scores come from optInt, so a missing value shows as 0.
            card.addView(text(item.optString("home") + "  " + item.optInt("home_score") + " – " + item.optInt("away_score") + "  " + item.optString("away"),16,Color.rgb(17,24,39),true));
            card.addView(text("Enviado por " + item.optString("user") + " · " + item.optString("submitted_at"),12,Color.rgb(102,112,133),false),space(0,4,0,8));
            LinearLayout actions = new LinearLayout(this); Button approve = button("Validar"), reject = button("Rejeitar");
            // Each listener reads the id from its own item when clicked. The strings approve and
            // reject are sent as the decision exactly as written.
            approve.setOnClickListener(v -> review(item.optInt("id"), "approve")); reject.setOnClickListener(v -> review(item.optInt("id"), "reject"));
            // Both buttons have weight 1 and zero width, so they split the row equally, with 6dp
            // between them from the left button's right margin.
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0,dp(48),1); left.setMargins(0,0,dp(6),0); actions.addView(approve,left); actions.addView(reject,new LinearLayout.LayoutParams(0,dp(48),1)); card.addView(actions);
            content.addView(card,space(0,0,0,9));
        }
    }

    private void review(int id, String decision) {
        // Taps made while a decision is being sent are ignored until that request ends, whichever
        // way it ends.
        if (sending) return; sending = true; loading.setVisibility(View.VISIBLE);
        new Thread(() -> {
            // On success the flag is cleared before load runs. load shows the spinner again and
            // replaces the cards with the server's current list.
            try { new ApiClient(this).postAuth("live_review", new JSONObject().put("id",id).put("decision",decision)); runOnUiThread(() -> { sending = false; Toast.makeText(this,decision.equals("approve") ? "Resultado validado." : "Resultado rejeitado.",Toast.LENGTH_SHORT).show(); load(); }); }
            catch (Exception ignored) { runOnUiThread(() -> { sending = false; loading.setVisibility(View.GONE); Toast.makeText(this,"Não foi possível guardar a decisão.",Toast.LENGTH_LONG).show(); }); }
        }).start();
    }

    private Button button(String label) { Button button=new Button(this); button.setAllCaps(false); button.setText(label); button.setTextColor(Color.WHITE); button.setBackgroundColor(Color.rgb(228,30,43)); return button; }
    private TextView text(String value,int size,int color,boolean bold) { TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); if(bold) view.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD); return view; }
    private LinearLayout.LayoutParams space(int l,int t,int r,int b) { LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.setMargins(dp(l),dp(t),dp(r),dp(b)); return params; }
    /**
     * Converts dp to pixels with rounding. For example, 12dp at density 1.5 gives 18 pixels.
     */
    private int dp(int value) { return Math.round(value*getResources().getDisplayMetrics().density); }
}
