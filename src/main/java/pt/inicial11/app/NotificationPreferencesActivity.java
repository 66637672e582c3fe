/*
 * Builds the notification preferences screen entirely in code: a dark bar with a back button and
 * title, a thin progress bar, and a scrolling column that holds either the switches or an error
 * with a retry button. load() fetches "notification_preferences" with ApiClient.getAuth on a
 * worker thread and hands the "items" array to render() on the UI thread. render() makes one
 * Switch per item and records it in the switches map by the item's "key". save() posts every
 * switch's checked state, keyed the same way, so it sends exactly the keys the last render
 * produced.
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
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One switch per notification the account can receive, saved together with "Guardar".
 */
public class NotificationPreferencesActivity extends Activity {
    /**
     * content is cleared and refilled by both load and render; loading is made visible for each
     * fetch and hidden whichever way the fetch ends.
     */
    private LinearLayout content;
    private ProgressBar loading;
    /** The switches by preference key, in the server's order. */
    private final Map<String, Switch> switches = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(246,247,249)); Insets.apply(root);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8),dp(8),dp(16),dp(8)); bar.setBackgroundColor(Color.rgb(17,24,39));
        Button back = new Button(this); back.setText("‹"); back.setTextSize(28); back.setTextColor(Color.WHITE); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("Voltar"); back.setOnClickListener(v -> finish()); bar.addView(back,new LinearLayout.LayoutParams(dp(52),dp(48)));
        bar.addView(text("Notificações",20,Color.WHITE,true),new LinearLayout.LayoutParams(0,dp(48),1));
        loading = new ProgressBar(this); loading.setIndeterminate(true);
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14),dp(16),dp(14),dp(32)); scroll.addView(content);
        // In the layout params -1 is MATCH_PARENT and -2 is WRAP_CONTENT; the scroll view gets
        // height 0 with weight 1, so it takes whatever height the 64dp bar and the 4dp progress
        // bar leave.
        root.addView(bar,new LinearLayout.LayoutParams(-1,dp(64))); root.addView(loading,new LinearLayout.LayoutParams(-1,dp(4))); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
        load();
    }

    private void load() {
        // Clearing content here means a retry removes the previous error text and retry button
        // before the new attempt starts.
        loading.setVisibility(View.VISIBLE); content.removeAllViews();
        // The request runs off the main thread because Android refuses network calls there, so
        // every view change after it goes through runOnUiThread.
        new Thread(() -> {
            try {
                // Any exception, whether from the network or from reading the JSON, reaches the
                // catch below, which shows the error text and a retry button that calls load
                // again.
                JSONObject data = new ApiClient(this).getAuth("notification_preferences");
                // optJSONArray returns null when "items" is absent; render then still shows the
                // heading, an empty white list and the save button.
                runOnUiThread(() -> { loading.setVisibility(View.GONE); render(data.optJSONArray("items")); });
            } catch (Exception ignored) { runOnUiThread(() -> { loading.setVisibility(View.GONE); content.addView(text("Não foi possível carregar as preferências. Verifica a ligação e tenta novamente.",15,Color.rgb(102,112,133),false)); Button retry=button("Tentar novamente"); retry.setOnClickListener(v->load()); content.addView(retry,space(0,12,0,0)); }); }
        }).start();
    }

    private void render(JSONArray items) {
        // Clearing the map stops switches from an earlier render being posted by save.
        content.removeAllViews(); switches.clear();
        content.addView(text("Escolhe o que queres receber",19,Color.rgb(17,24,39),true),space(0,0,0,10));
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(12),dp(4),dp(12),dp(4)); list.setBackgroundColor(Color.WHITE);
        for (int i = 0; items != null && i < items.length(); i++) {
            // Entries that are not JSON objects are skipped and get no switch.
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            // optString gives "" for a missing label, and optBoolean gives false for a missing
            // "enabled", so such a switch starts off.
            Switch toggle = new Switch(this); toggle.setText(item.optString("label")); toggle.setTextSize(15); toggle.setChecked(item.optBoolean("enabled"));
            // If two items share a key, the later switch replaces the earlier one in the map; both
            // stay on screen, but only the later one's state is saved.
            switches.put(item.optString("key"), toggle); list.addView(toggle,new LinearLayout.LayoutParams(-1,dp(56)));
        }
        content.addView(list);
        // The button is passed in so that save can disable it while a request is running.
        Button save = button("Guardar"); save.setOnClickListener(v -> save(save)); content.addView(save,space(0,14,0,0));
    }

    private void save(Button button) {
        JSONObject preferences = new JSONObject();
        // put declares a checked JSONException; if one is thrown, nothing is sent and the button
        // stays enabled.
        try { for (Map.Entry<String, Switch> entry : switches.entrySet()) preferences.put(entry.getKey(), entry.getValue().isChecked()); } catch (Exception ignored) { return; }
        button.setEnabled(false);
        new Thread(() -> {
            // The body wraps the map, e.g. switches keyed a (on) and b (off) give
            // {"preferences":{"a":true,"b":false}}; the button is re-enabled on success and on
            // failure alike.
            try { new ApiClient(this).postAuth("notification_preferences", new JSONObject().put("preferences",preferences)); runOnUiThread(() -> { button.setEnabled(true); Toast.makeText(this,"Preferências guardadas.",Toast.LENGTH_SHORT).show(); }); }
            catch (Exception ignored) { runOnUiThread(() -> { button.setEnabled(true); Toast.makeText(this,"Não foi possível guardar as preferências.",Toast.LENGTH_LONG).show(); }); }
        }).start();
    }

    private Button button(String label) { Button button=new Button(this); button.setAllCaps(false); button.setText(label); button.setTextColor(Color.WHITE); button.setBackgroundColor(Color.rgb(228,30,43)); return button; }
    private TextView text(String value,int size,int color,boolean bold) { TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); if(bold) view.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD); return view; }
    private LinearLayout.LayoutParams space(int l,int t,int r,int b) { LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.setMargins(dp(l),dp(t),dp(r),dp(b)); return params; }
    /**
     * Converts dp to pixels by rounding value × density, e.g. 16 at density 2.75 gives 44.
     */
    private int dp(int value) { return Math.round(value*getResources().getDisplayMetrics().density); }
}
