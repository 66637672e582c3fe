/*
 * Builds, entirely in code, a screen for trading duplicate cards with other users. onCreate lays
 * out a fixed header, a thin progress bar and a scrolling content column, then load fetches the
 * trade data on a background thread and render rebuilds the column on the UI thread. The proposal
 * form keeps the chosen recipient in fields that survive each rebuild, and searchUsers is what
 * fills them. Proposals, accepts and declines all pass through send, which blocks overlapping
 * requests with the sending flag and reloads the whole screen afterwards.
 */
package pt.inicial11.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TradeActivity extends Activity {
    /**
     * Cards whose quantity is above 1. render clears and refills this list on every load, and the
     * proposal spinner is built from it in the same order, so a spinner position indexes straight
     * into it.
     */
    private final ArrayList<JSONObject> repeatedCards = new ArrayList<>();
    private LinearLayout content;
    private ProgressBar loading;
    /**
     * Set only by send and cleared in its UI-thread callbacks, so a second tap while a request is
     * in flight is dropped.
     */
    private boolean sending;
    private TextView selectedRecipient;
    /**
     * Zero means no recipient is chosen, and the propose button refuses anything below 1. It is
     * reset only after a successful send, so after a failure the rebuilt form still shows the
     * previous choice.
     */
    private int recipientId;
    private String recipientName = "";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(246,247,249)); Insets.apply(root);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8),dp(8),dp(16),dp(8)); bar.setBackgroundColor(Color.rgb(17,24,39));
        Button back = new Button(this); back.setText("‹"); back.setTextSize(28); back.setTextColor(Color.WHITE); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("Voltar"); back.setOnClickListener(v -> finish()); bar.addView(back,new LinearLayout.LayoutParams(dp(52),dp(48)));
        bar.addView(text("Trocas de cromos",20,Color.WHITE,true),new LinearLayout.LayoutParams(0,dp(48),1));
        loading = new ProgressBar(this); loading.setIndeterminate(true);
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14),dp(16),dp(14),dp(32)); scroll.addView(content);
        // -1 is MATCH_PARENT. The scroll view gets height 0 with weight 1, so it takes whatever
        // space remains below the 64dp bar and the 4dp progress strip.
        root.addView(bar,new LinearLayout.LayoutParams(-1,dp(64))); root.addView(loading,new LinearLayout.LayoutParams(-1,dp(4))); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
        load();
    }

    private void load() {
        loading.setVisibility(View.VISIBLE);
        // The request runs off the main thread and every view change is posted back with
        // runOnUiThread. Any exception, from the network or from parsing, replaces the content
        // with an error text and a button that calls load again.
        new Thread(() -> {
            try {
                JSONObject data = new ApiClient(this).getAuth("caderneta_trades");
                runOnUiThread(() -> { loading.setVisibility(View.GONE); render(data); });
            } catch (Exception ignored) { runOnUiThread(() -> { loading.setVisibility(View.GONE); content.removeAllViews(); content.addView(text("Não foi possível carregar as trocas. Verifica a ligação e tenta novamente.",15,Color.rgb(102,112,133),false)); Button retry=button("Tentar novamente"); retry.setOnClickListener(v->load()); content.addView(retry); }); }
        }).start();
    }

    private void render(JSONObject data) {
        content.removeAllViews(); repeatedCards.clear();
        // When "configured" is missing or false, only a notice is shown, and repeatedCards stays
        // empty after the clear above.
        if (!data.optBoolean("configured",false)) { content.addView(text("As trocas ainda não estão disponíveis.",16,Color.rgb(102,112,133),false)); return; }
        JSONArray cards=data.optJSONArray("cards");
        // Null entries are skipped. A card with quantity 2 has one spare and is listed, while
        // quantity 1 or a missing quantity (read as 0) is not.
        for(int i=0;cards!=null&&i<cards.length();i++){ JSONObject card=cards.optJSONObject(i); if(card!=null&&card.optInt("quantity")>1) repeatedCards.add(card); }
        content.addView(text("Usa apenas cromos repetidos",21,Color.rgb(17,24,39),true));
        content.addView(text("Cada pessoa conserva a primeira cópia. A troca só fica concluída quando o destinatário a aceitar.",13,Color.rgb(102,112,133),false),space(0,6,0,18));
        // Both texts are joined with a newline, and optString yields an empty string for any
        // missing key.
        JSONObject epicPolicy=data.optJSONObject("epic_trade_policy"); if(epicPolicy!=null){ content.addView(text(epicPolicy.optString("rule")+"\n"+epicPolicy.optString("message"),13,Color.rgb(102,112,133),false),space(0,0,0,14)); }
        // Must run after repeatedCards is filled, because the form and its spinner read that list.
        renderProposal();
        content.addView(text("Propostas e histórico",19,Color.rgb(17,24,39),true),space(0,20,0,10)); JSONArray items=data.optJSONArray("items");
        // Returning here is harmless because the history list is the last thing render adds.
        if(items==null||items.length()==0){ content.addView(text("Ainda não existem propostas de troca.",14,Color.rgb(102,112,133),false)); return; }
        for(int i=0;i<items.length();i++){ JSONObject item=items.optJSONObject(i); if(item!=null) renderTrade(item); }
    }

    private void renderProposal() {
        LinearLayout proposal=box(); proposal.addView(text("Nova proposta",17,Color.rgb(17,24,39),true));
        // Without any duplicates the form has nothing to offer, so it stops after the notice and
        // no search or spinner is built.
        if(repeatedCards.isEmpty()){ proposal.addView(text("Ainda não tens cromos repetidos para oferecer.",13,Color.rgb(102,112,133),false),space(0,8,0,0)); content.addView(proposal); return; }
        EditText search=new EditText(this); search.setSingleLine(true); search.setHint("Nome ou utilizador (mínimo 3 letras)"); search.setTextSize(14); proposal.addView(search,space(0,8,0,0));
        // resultsBox is handed to searchUsers so that the matches appear directly under the search
        // button.
        LinearLayout resultsBox=new LinearLayout(this); resultsBox.setOrientation(LinearLayout.VERTICAL); Button find=button("Procurar utilizador"); find.setOnClickListener(v->searchUsers(search.getText().toString().trim(),resultsBox)); proposal.addView(find,space(0,8,0,0)); proposal.addView(resultsBox);
        selectedRecipient=text(recipientId>0?"Destinatário: "+recipientName:"Seleciona um destinatário.",13,Color.rgb(102,112,133),false); proposal.addView(selectedRecipient,space(0,10,0,6));
        ArrayList<String> labels=new ArrayList<>(); for(JSONObject card:repeatedCards) labels.add(card.optString("name")+" (x"+card.optInt("quantity")+")");
        Spinner spinner=new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels)); proposal.addView(spinner,space(0,4,0,8));
        // The recipient field is read when the buttons are tapped, not when the form is built. A
        // card id below 1 is ignored silently, and the request is only sent after the dialog is
        // confirmed.
        Button propose=button("Propor troca"); propose.setOnClickListener(v->{ if(recipientId<1){ toast("Escolhe primeiro um destinatário."); return; } int cardId=repeatedCards.get(spinner.getSelectedItemPosition()).optInt("id"); if(cardId<1) return; new AlertDialog.Builder(this).setTitle("Enviar proposta?").setMessage("Oferecer "+repeatedCards.get(spinner.getSelectedItemPosition()).optString("name")+" a "+recipientName+" em troca de um cromo repetido?").setNegativeButton("Cancelar",null).setPositiveButton("Enviar",(dialog,which)->propose(recipientId,cardId)).show(); });
        proposal.addView(propose); content.addView(proposal);
    }

    private void searchUsers(String query, LinearLayout box) {
        // The caller has already trimmed the query. Below 3 characters no request is made, and the
        // previous results stay on screen.
        if(query.length()<3){ toast("Escreve pelo menos 3 letras."); return; }
        box.removeAllViews(); box.addView(text("A procurar…",13,Color.rgb(102,112,133),false));
        new Thread(() -> {
            try {
                // The query is URL-encoded and appended to the action string as an extra
                // parameter, so "ana maria" becomes "ana+maria".
                JSONObject data=new ApiClient(this).getAuth("caderneta_trade_users&q="+java.net.URLEncoder.encode(query,"UTF-8"));
                JSONArray users=data.optJSONArray("items");
                // Each result button copies its id and name into the recipient fields, updates the
                // label and clears the list. The propose button reads those fields later.
                runOnUiThread(() -> { box.removeAllViews(); if(users==null||users.length()==0){ box.addView(text("Nenhum utilizador encontrado.",13,Color.rgb(102,112,133),false)); return; } for(int i=0;i<users.length();i++){ JSONObject user=users.optJSONObject(i); if(user==null) continue; int id=user.optInt("id"); String name=user.optString("name"); Button option=button(name); option.setOnClickListener(v->{recipientId=id;recipientName=name;selectedRecipient.setText("Destinatário: "+name);box.removeAllViews();}); box.addView(option,space(0,5,0,0)); } });
            } catch (Exception ignored) { runOnUiThread(() -> { box.removeAllViews(); box.addView(text("A pesquisa falhou. Tenta novamente.",13,Color.rgb(180,35,45),false)); }); }
        }).start();
    }

    private void renderTrade(JSONObject trade) {
        // optInt and optBoolean fall back to 0 and false, so a trade without "incoming" never
        // shows the action buttons.
        int id=trade.optInt("id"); boolean incoming=trade.optBoolean("incoming"); String status=trade.optString("status");
        LinearLayout box=box(); box.addView(text("#"+id+" · "+status,15,Color.rgb(17,24,39),true));
        // When a name is absent, the numeric id is shown as text instead: a missing sender_name
        // with sender_id 42 displays "42".
        String sender=trade.optString("sender_name", String.valueOf(trade.optInt("sender_id"))); String recipient=trade.optString("recipient_name", String.valueOf(trade.optInt("recipient_id")));
        String summary=sender+" oferece " + trade.optString("offered_card") + " a " + recipient;
        // The " por ..." part is added only when requested_card is non-empty.
        if(!trade.optString("requested_card").isEmpty()) summary+=" por "+trade.optString("requested_card");
        box.addView(text(summary,13,Color.rgb(55,65,81),false),space(0,6,0,0));
        // Only pending trades sent to this user get accept and decline controls.
        if(incoming&&status.equals("pendente")){
            // Eligible return cards: not the offered card, and no epic cards unless the trade allows an epic return
            ArrayList<JSONObject> choices=new ArrayList<>(); ArrayList<String> labels=new ArrayList<>(); boolean canAccept=trade.optBoolean("can_accept",true); for(JSONObject card:repeatedCards) if(canAccept&&card.optInt("id")!=trade.optInt("offered_card_id")&&(trade.optBoolean("epic_return_allowed",true)||(!card.optString("rarity").equalsIgnoreCase("épico")&&!card.optString("rarity").equalsIgnoreCase("epico")))){ choices.add(card); labels.add(card.optString("name")+" (x"+card.optInt("quantity")+")"); }
            // choices and labels are filled in parallel, so the spinner position maps directly to
            // the chosen card. When can_accept is false the list stays empty and the server's
            // epic_block_reason is shown, with a built-in text used if that reason is missing.
            if(!choices.isEmpty()){ Spinner offer=new Spinner(this); offer.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels)); box.addView(offer,space(0,8,0,6)); Button accept=button("Aceitar troca"); accept.setOnClickListener(v->{ JSONObject selected=choices.get(offer.getSelectedItemPosition()); new AlertDialog.Builder(this).setTitle("Confirmar troca").setMessage("Recebes "+trade.optString("offered_card")+" e entregas uma cópia repetida de "+selected.optString("name")+".").setNegativeButton("Cancelar",null).setPositiveButton("Trocar",(dialog,which)->act(id,"accept",selected.optInt("id"))).show(); }); box.addView(accept); } else box.addView(text(canAccept?"Precisas de um cromo repetido elegível para aceitar.":trade.optString("epic_block_reason","Esta troca de épicos ainda não pode ser aceite."),12,Color.rgb(102,112,133),false),space(0,8,0,0));
            // Declining passes card 0, so act leaves card_id out of the request body.
            Button decline=button("Recusar"); decline.setOnClickListener(v->act(id,"decline",0)); box.addView(decline,space(0,7,0,0));
        }
        content.addView(box,space(0,0,0,9));
    }

    private void propose(int recipient, int card) {
        // JSONObject.put declares the checked JSONException, so building the body is wrapped and a
        // failure only shows a toast.
        try { send("caderneta_trade_propose", new JSONObject().put("recipient_id",recipient).put("card_id",card), "Proposta enviada."); } catch (Exception ignored) { toast("Não foi possível preparar a proposta."); }
    }

    private void act(int id, String action, int card) {
        // card_id is included only when positive, that is, only for accept. Any action other than
        // "accept" gets the decline message.
        try { JSONObject body=new JSONObject().put("trade_id",id).put("action",action); if(card>0) body.put("card_id",card); send("caderneta_trade_action", body, action.equals("accept")?"Troca concluída.":"Proposta recusada."); } catch (Exception ignored) { toast("Não foi possível responder à proposta."); }
    }

    private void send(String action, JSONObject body, String message) {
        // The flag is set on the UI thread before the worker starts, so a quick second call
        // returns at once.
        if(sending) return; sending=true; loading.setVisibility(View.VISIBLE);
        // On success the recipient is cleared and the screen reloads. On failure the progress bar
        // is hidden and load still runs, so the list shows the server's current state.
        new Thread(() -> { try { new ApiClient(this).postAuth(action, body); runOnUiThread(() -> { sending=false; recipientId=0; recipientName=""; toast(message); load(); }); } catch (Exception ignored) { runOnUiThread(() -> { sending=false; loading.setVisibility(View.GONE); toast("A operação não foi concluída. Atualiza e tenta novamente."); load(); }); } }).start();
    }

    private LinearLayout box() { LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(14),dp(14),dp(14),dp(14)); box.setBackgroundColor(Color.WHITE); return box; }
    private Button button(String label) { Button button=new Button(this); button.setAllCaps(false); button.setText(label); button.setTextColor(Color.WHITE); button.setBackgroundColor(Color.rgb(228,30,43)); return button; }
    private TextView text(String value,int size,int color,boolean bold) { TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); if(bold) view.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD); return view; }
    /**
     * -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, and the margins are given in dp.
     */
    private LinearLayout.LayoutParams space(int l,int t,int r,int b) { LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.setMargins(dp(l),dp(t),dp(r),dp(b)); return params; }
    private void toast(String message) { Toast.makeText(this,message,Toast.LENGTH_SHORT).show(); }
    /**
     * Rounds dp to pixels for the screen density: at density 2.0, dp(14) gives 28, and at 1.5 it
     * gives 21.
     */
    private int dp(int value) { return Math.round(value*getResources().getDisplayMetrics().density); }
}
