/*
 * Shows the matches under way and lets the signed-in user send a score for one of them. load asks
 * the server with the stored sign-in. A 401 reply switches the screen to showLogin, any other
 * failure shows a retry button, and success goes to render. render builds a card per match with
 * two number fields, prefilled from the known score, and a send button. submit posts the typed
 * score on a worker thread.
 */
package pt.inicial11.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the matches under way and lets a signed-in user send the current score of one of them.
 * Each score goes to the admins for validation before it shows anywhere.
 */
public class LiveSubmitActivity extends Activity {
    /**
     * Emptied by load, showLogin and render before each one fills it.
     */
    private LinearLayout content;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(246,247,249)); Insets.apply(root);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8),dp(8),dp(16),dp(8)); bar.setBackgroundColor(Color.rgb(17,24,39));
        Button back = new Button(this); back.setText("‹"); back.setTextSize(28); back.setTextColor(Color.WHITE); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("Voltar"); back.setOnClickListener(v -> finish()); bar.addView(back,new LinearLayout.LayoutParams(dp(52),dp(48)));
        bar.addView(text("Resultados em direto",20,Color.WHITE,true),new LinearLayout.LayoutParams(0,dp(48),1));
        loading = new ProgressBar(this); loading.setIndeterminate(true);
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14),dp(16),dp(14),dp(32)); scroll.addView(content);
        root.addView(bar,new LinearLayout.LayoutParams(-1,dp(64))); root.addView(loading,new LinearLayout.LayoutParams(-1,dp(4))); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
        load();
    }

    private void load() {
        loading.setVisibility(View.VISIBLE); content.removeAllViews();
        new Thread(() -> {
            try {
                JSONObject data = new ApiClient(this).getAuth("live_matches");
                runOnUiThread(() -> { loading.setVisibility(View.GONE); render(data.optJSONArray("items")); });
            } catch (Exception failure) {
                // Only a 401 from the server counts as signed out. Other ApiExceptions and
                // connection errors take the retry path.
                boolean auth = failure instanceof ApiClient.ApiException && ((ApiClient.ApiException) failure).status == 401;
                runOnUiThread(() -> { loading.setVisibility(View.GONE); if (auth) showLogin(); else { content.addView(text("Não foi possível carregar os jogos em direto. Verifica a ligação e tenta novamente.",15,Color.rgb(102,112,133),false)); Button retry=button("Tentar novamente"); retry.setOnClickListener(v->load()); content.addView(retry,space(0,12,0,0)); } });
            }
        }).start();
    }

    /**
     * Finishing after starting LoginActivity means going back from login does not return here. A
     * user whom AgeGate refuses an account gets the games tab's message and no sign-in.
     */
    private void showLogin() {
        // When AgeGate.allowsAccount returns false, the age message stands alone and no sign-in
        // button is added.
        content.removeAllViews(); if (!AgeGate.allowsAccount(this)) { content.addView(text("Os jogos e o Fantasy estão disponíveis com conta a partir dos 13 anos.",18,Color.rgb(17,24,39),true)); return; }
        content.addView(text("Inicia sessão para enviares resultados em direto.",18,Color.rgb(17,24,39),true));
        Button login = button("Iniciar sessão"); login.setOnClickListener(v -> { startActivity(new Intent(this, LoginActivity.class)); finish(); }); content.addView(login,space(0,14,0,0));
    }

    private void render(JSONArray items) {
        content.removeAllViews();
        if (items == null || items.length() == 0) { content.addView(text("Não há jogos a decorrer neste momento.",15,Color.rgb(102,112,133),false)); return; }
        content.addView(text("Jogos a decorrer",19,Color.rgb(17,24,39),true),space(0,0,0,10));
        for (int i = 0; i < items.length(); i++) {
            JSONObject match = items.optJSONObject(i); if (match == null) continue;
            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(12),dp(10),dp(12),dp(12)); card.setBackgroundColor(Color.WHITE);
            card.addView(text(match.optString("competition"),11,Color.rgb(102,112,133),false));
            card.addView(text(match.optString("home") + "  ×  " + match.optString("away"),16,Color.rgb(17,24,39),true),space(0,4,0,6));
            // The fields start from the score already validated, if there is one.
            LinearLayout line = new LinearLayout(this); line.setGravity(Gravity.CENTER_VERTICAL);
            // Each side is checked for null on its own. A match with home_score 1 and no
            // away_score starts with "1" and an empty field.
            EditText home = score(match.isNull("home_score") ? "" : String.valueOf(match.optInt("home_score"))), away = score(match.isNull("away_score") ? "" : String.valueOf(match.optInt("away_score")));
            line.addView(home,new LinearLayout.LayoutParams(0,dp(54),1)); TextView dash = text("–",20,Color.rgb(17,24,39),true); dash.setGravity(Gravity.CENTER); line.addView(dash,new LinearLayout.LayoutParams(dp(30),dp(54))); line.addView(away,new LinearLayout.LayoutParams(0,dp(54),1)); card.addView(line);
            // The click passes the field views themselves, so submit reads whatever is typed at
            // that moment rather than the prefilled values.
            Button send = button("Enviar resultado"); send.setOnClickListener(v -> submit(match.optInt("id"), home, away, send)); card.addView(send,space(0,8,0,0));
            content.addView(card,space(0,0,0,9));
        }
    }

    /**
     * Sends the typed score for one match. The button is disabled while the request runs and
     * re-enabled either way, and the fields keep their text so the same score can be sent again.
     */
    private void submit(int matchId, EditText home, EditText away, Button button) {
        String homeText = home.getText().toString().trim(), awayText = away.getText().toString().trim();
        // The trimmed text is checked first, so a blank field shows a hint and nothing is sent.
        if (homeText.isEmpty() || awayText.isEmpty()) { Toast.makeText(this,"Indica os dois resultados.",Toast.LENGTH_SHORT).show(); return; }
        button.setEnabled(false);
        new Thread(() -> {
            // parseInt runs inside the try, so a value it cannot parse, such as one too large for
            // an int, ends in the failure toast.
            try { new ApiClient(this).postAuth("live_submit", new JSONObject().put("match_id",matchId).put("home_score",Integer.parseInt(homeText)).put("away_score",Integer.parseInt(awayText))); runOnUiThread(() -> { button.setEnabled(true); Toast.makeText(this,"Resultado enviado para validação.",Toast.LENGTH_SHORT).show(); }); }
            catch (Exception ignored) { runOnUiThread(() -> { button.setEnabled(true); Toast.makeText(this,"Não foi possível enviar o resultado.",Toast.LENGTH_LONG).show(); }); }
        }).start();
    }

    /**
     * The number input type brings up a numeric keyboard, and the text is centred in the field.
     */
    private EditText score(String value) { EditText field=new EditText(this); field.setText(value); field.setInputType(InputType.TYPE_CLASS_NUMBER); field.setTextSize(18); field.setGravity(Gravity.CENTER); return field; }
    private Button button(String label) { Button button=new Button(this); button.setAllCaps(false); button.setText(label); button.setTextColor(Color.WHITE); button.setBackgroundColor(Color.rgb(228,30,43)); return button; }
    private TextView text(String value,int size,int color,boolean bold) { TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); if(bold) view.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD); return view; }
    private LinearLayout.LayoutParams space(int l,int t,int r,int b) { LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.setMargins(dp(l),dp(t),dp(r),dp(b)); return params; }
    private int dp(int value) { return Math.round(value*getResources().getDisplayMetrics().density); }
}
