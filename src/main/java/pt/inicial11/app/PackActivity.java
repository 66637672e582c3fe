/*
 * Shows the user's sticker packs. The screen is built entirely in code: it loads the point balance
 * and the pack lists from the server, lets the user switch between packs for sale and owned
 * unopened packs, and buys or opens a pack. Each network call runs on its own thread and posts
 * back to the UI thread. The result is applied only if the generation counter still equals the
 * value taken when the call started. The busy flag blocks new actions while a call is in flight. A
 * purchase reloads the list, while opening a pack replaces the list with the cards it revealed.
 */
package pt.inicial11.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackActivity extends Activity {
    private LinearLayout content;
    private ProgressBar loading;
    /**
     * True on the owned-packs tab and false on the for-sale tab; it is saved across recreation and
     * forced to true after any purchase or failed action.
     */
    private boolean mine;
    /**
     * Set while a load or action is in flight; the tab buttons, pack buttons and the purchase
     * dialog all ignore clicks while it is set.
     */
    private boolean busy;
    /**
     * Incremented by every load, every action and onDestroy; a worker result is applied only when
     * the counter still equals the value it captured, so stale replies are dropped.
     */
    private int generation;
    /**
     * Shown above the pack list on each render once set; only the outcome of an action replaces
     * it.
     */
    private String notice = "";
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); if(saved!=null) mine=saved.getBoolean("mine");
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(246,247,249)); Insets.apply(root);
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setBackgroundColor(Color.rgb(17,24,39));
        Button back=button("‹ Voltar"); back.setOnClickListener(v->finish()); top.addView(back,new LinearLayout.LayoutParams(dp(110),dp(56))); top.addView(text("Pacotes de cromos",20,Color.WHITE),new LinearLayout.LayoutParams(0,dp(56),1)); root.addView(top,new LinearLayout.LayoutParams(-1,dp(64)));
        loading=new ProgressBar(this); root.addView(loading,new LinearLayout.LayoutParams(-1,dp(4)));
        ScrollView scroll=new ScrollView(this); content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14),dp(14),dp(14),dp(24)); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
    }
    /**
     * Reloads on every return to the screen, including coming back from the login screen opened by
     * showFailure.
     */
    @Override protected void onResume(){super.onResume(); load();}
    @Override protected void onSaveInstanceState(Bundle out){out.putBoolean("mine",mine); super.onSaveInstanceState(out);}
    /**
     * Bumping the counter makes any worker callback still pending return without touching the
     * views.
     */
    @Override protected void onDestroy(){ generation++; super.onDestroy(); }
    /**
     * Both helpers return the server reply synchronously, so they are only called from the worker
     * threads in load and perform.
     */
    JSONObject fetchPacks() throws Exception { return new ApiClient(this).getAuth("caderneta_packs"); }
    JSONObject sendAction(String action, JSONObject body) throws Exception { return new ApiClient(this).postAuth(action, body); }
    private void load(){
        // Taking a new generation here discards the result of any earlier load or action still
        // running.
        final int observedGeneration = ++generation;
        busy=true; loading.setVisibility(View.VISIBLE); Images.cancel(content); content.removeAllViews(); content.addView(text("A carregar os pacotes…",16,Color.DKGRAY));
        // Either branch clears busy and hides the progress strip only if this load is still
        // current, then draws the packs or the error view.
        new Thread(()->{try{JSONObject data=fetchPacks(); runOnUiThread(()->{if(!active(observedGeneration))return;busy=false;loading.setVisibility(View.GONE);render(data);});}catch(Exception e){runOnUiThread(()->{if(!active(observedGeneration))return;busy=false;loading.setVisibility(View.GONE);showFailure(e);});}}).start();
    }
    /**
     * A result counts only if no newer load or action has started and the activity is neither
     * finishing nor destroyed.
     */
    private boolean active(int observedGeneration){return observedGeneration==generation&&!isFinishing()&&!isDestroyed();}
    void render(JSONObject data){
        // Rebuilds the whole list from one fetched reply; the tab buttons call this again with the
        // same data instead of refetching.
        Images.cancel(content); content.removeAllViews(); content.addView(text("Saldo: "+data.optInt("balance")+" pontos",22,Color.rgb(17,24,39)));
        LinearLayout tabs=new LinearLayout(this); Button available=button("Comprar pacotes"); Button bought=button("Os meus pacotes");
        available.setOnClickListener(v->{if(!busy){mine=false;render(data);}}); bought.setOnClickListener(v->{if(!busy){mine=true;render(data);}}); tabs.addView(available,new LinearLayout.LayoutParams(0,dp(56),1)); tabs.addView(bought,new LinearLayout.LayoutParams(0,dp(56),1)); content.addView(tabs,space(-1,dp(56),10));
        if(!notice.isEmpty()) content.addView(text(notice,15,Color.rgb(55,65,81)),space(-1,-2,10));
        // When the reply is not marked configured, only the balance, the tabs and any notice are
        // shown.
        if(!data.optBoolean("configured",false)){content.addView(text("Os pacotes ainda não estão disponíveis.",16,Color.DKGRAY));return;}
        JSONArray items=mine?data.optJSONArray("mine"):data.optJSONArray("available"); int shown=0;
        // On the owned tab, packs flagged opened and null entries are skipped, so two owned packs
        // with one opened draw a single card.
        if(items!=null) for(int i=0;i<items.length();i++){JSONObject pack=items.optJSONObject(i); if(pack==null)continue; if(mine&&pack.optBoolean("opened"))continue; shown++; renderPack(pack,data.optInt("balance"));}
        if(shown==0) content.addView(text(mine?"Ainda não tens pacotes por abrir. Podes comprá-los com pontos.":"Não há pacotes disponíveis para compra neste momento.",16,Color.DKGRAY),space(-1,-2,16));
    }
    private void renderPack(JSONObject pack,int balance){
        LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(14),dp(14),dp(14),dp(14)); card.setBackgroundColor(Color.WHITE);
        // The fixed showcase drawable fills the 190dp hero and is hidden from accessibility; the
        // pack image is drawn inset on top of it and loaded at 360dp.
        FrameLayout hero=new FrameLayout(this); hero.setBackgroundColor(Color.rgb(11,17,25)); ImageView showcase=new ImageView(this); showcase.setScaleType(ImageView.ScaleType.CENTER_CROP); showcase.setImageResource(R.drawable.pack_showcase_2026); showcase.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); hero.addView(showcase,new FrameLayout.LayoutParams(-1,-1)); ImageView img=new ImageView(this); img.setContentDescription(pack.optString("name")); img.setScaleType(ImageView.ScaleType.FIT_CENTER); img.setPadding(dp(14),dp(12),dp(14),dp(12)); hero.addView(img,new FrameLayout.LayoutParams(-1,-1)); card.addView(hero,new LinearLayout.LayoutParams(-1,dp(190))); Images.load(pack.optString("image"),img,dp(360));
        card.addView(text(pack.optString("name"),20,Color.rgb(17,24,39)),space(-1,-2,8));
        card.addView(text(pack.optInt("items")+" cromos"+(mine?"":" · "+pack.optInt("price_points")+" pontos"),15,Color.DKGRAY),space(-1,-2,5));
        if(!mine) card.addView(text(pack.optString("description"),14,Color.DKGRAY),space(-1,-2,8));
        // Owned packs can always be opened. A pack for sale needs can_purchase, which defaults to
        // true, and enough points: a balance of 80 against a price of 100 disables it. Every
        // button is also disabled while busy.
        Button action=button(mine?"Abrir pacote":"Comprar por "+pack.optInt("price_points")+" pontos"); boolean available=mine||(pack.optBoolean("can_purchase",true)&&balance>=pack.optInt("price_points")); action.setEnabled(available&&!busy);
        // When both apply, the missing-points reason is shown instead of the collection
        // restriction.
        if(!mine&&!available) card.addView(text(balance<pack.optInt("price_points")?"Ainda não tens pontos suficientes.":"Este pacote não está disponível para a tua coleção.",14,Color.DKGRAY),space(-1,-2,8));
        // Opening runs at once, while buying asks for confirmation first; the dialog's button
        // rechecks busy because another action may have started while the dialog was open.
        action.setOnClickListener(v->{if(busy)return; if(mine) perform("caderneta_open_pack","pack_user_id",pack.optInt("id")); else new AlertDialog.Builder(this).setTitle("Comprar "+pack.optString("name")+"?").setMessage("Vais gastar "+pack.optInt("price_points")+" pontos.\n\n"+pack.optString("description")).setNegativeButton("Cancelar",null).setPositiveButton("Comprar",(d,w)->{if(!busy)perform("caderneta_buy_pack","pack_id",pack.optInt("id"));}).show();}); card.addView(action,space(-1,dp(54),12)); content.addView(card,space(-1,-2,14));
    }
    void perform(String action,String key,int id){
        // Ignores ids below 1, then disables every button in the list and takes a new generation,
        // which also discards a load still running. On success, a purchase switches to the owned
        // tab and reloads, while an open shows the returned cards. On failure the screen also
        // switches to the owned tab and reloads. It shows the server message for an ApiException,
        // or otherwise a warning to check owned packs before buying again.
        if(busy||id<1) return; busy=true; setButtons(content,false); loading.setVisibility(View.VISIBLE); final int observedGeneration=++generation; new Thread(()->{try{JSONObject reply=sendAction(action,new JSONObject().put(key,id));runOnUiThread(()->{if(!active(observedGeneration))return;busy=false;loading.setVisibility(View.GONE); if(action.equals("caderneta_buy_pack")){mine=true;notice="Pacote comprado. Abre-o em Os meus pacotes.";load();}else{notice=reply.optString("message","Pacote aberto.");showOpened(reply);}});}catch(Exception e){runOnUiThread(()->{if(!active(observedGeneration))return;busy=false;loading.setVisibility(View.GONE);mine=true; notice=(e instanceof ApiClient.ApiException)?e.getMessage():"Não foi possível confirmar a operação. Verifica os teus pacotes antes de repetir a compra."; load();});}}).start();
    }
    void showOpened(JSONObject reply){
        Images.cancel(content); content.removeAllViews(); content.addView(text("Pacote aberto",24,Color.rgb(17,24,39))); content.addView(text("Saldo: "+reply.optInt("balance")+" pontos",18,Color.DKGRAY),space(-1,-2,8)); content.addView(text(reply.optString("message","Os cromos já estão na tua caderneta."),15,Color.DKGRAY),space(-1,-2,8));
        // The column width leaves out 44dp: 14dp of content padding on each side plus a 4dp left
        // and right margin on each of the two cards. The height is width × 1.53, so a 160px column
        // gives 245px.
        JSONArray cards=reply.optJSONArray("cards"); GridLayout grid=new GridLayout(this); grid.setColumnCount(2); content.addView(grid,space(-1,-2,16)); int width=(getResources().getDisplayMetrics().widthPixels-dp(44))/2;
        // Cards fade and slide up 14dp, each starting 65ms after the previous one; the delay is
        // capped so card 11 and every later card start at 715ms. Below API 26 the animator setting
        // cannot be queried, so the animation always runs there.
        if(cards!=null) for(int i=0;i<cards.length();i++){JSONObject c=cards.optJSONObject(i); if(c==null)continue; StickerCardView card=new StickerCardView(this,c.optInt("id"),c.optString("name","Cromo"),c.optString("image"),c.optString("rarity"),c.optString("status","owned"),c.optString("section"),1,c.optString("club_logo"),c.optInt("age",-1)); GridLayout.LayoutParams param=new GridLayout.LayoutParams(); param.width=width; param.height=Math.round(width*1.53f); param.setMargins(dp(4),dp(4),dp(4),dp(10)); grid.addView(card,param); if(Build.VERSION.SDK_INT<26||ValueAnimator.areAnimatorsEnabled()){card.setAlpha(0f);card.setTranslationY(dp(14));card.animate().alpha(1f).translationY(0f).setStartDelay(Math.min(i,11)*65L).setDuration(220).start();} }
        // The album opens with CLEAR_TOP and this screen finishes; the second button reloads with
        // the owned tab selected.
        Button album=button("Ver a minha caderneta"); album.setOnClickListener(v->{Intent i=new Intent(this,AlbumActivity.class);i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);startActivity(i);finish();}); content.addView(album,space(-1,dp(54),18)); Button more=button("Ver os meus pacotes"); more.setOnClickListener(v->{mine=true;load();}); content.addView(more,space(-1,dp(54),8));
    }
    /**
     * A 401 ApiException offers sign-in instead of a retry; returning from login triggers
     * onResume, which loads again.
     */
    private void showFailure(Exception e){content.removeAllViews(); boolean auth=e instanceof ApiClient.ApiException&&((ApiClient.ApiException)e).status==401; content.addView(text(auth?"Inicia sessão para comprar e abrir pacotes.":"Não foi possível carregar os pacotes. Verifica a ligação e tenta novamente.",17,Color.DKGRAY)); Button action=button(auth?"Iniciar sessão":"Tentar novamente"); action.setOnClickListener(v->{if(auth)startActivity(new Intent(this,LoginActivity.class));else load();}); content.addView(action,space(-1,dp(54),14));}
    /**
     * Recurses only into LinearLayout children, which is enough to reach the tab buttons and the
     * action button of each pack card.
     */
    private static void setButtons(View view,boolean enabled){if(view instanceof Button)view.setEnabled(enabled); if(view instanceof LinearLayout)for(int i=0;i<((LinearLayout)view).getChildCount();i++) setButtons(((LinearLayout)view).getChildAt(i),enabled);}
    private TextView text(String s, int sp, int color){TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t;}
    private Button button(String s){Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackgroundColor(Color.rgb(228,30,43)); return b;}
    private LinearLayout.LayoutParams space(int w,int h,int top){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,h); p.setMargins(0,dp(top),0,0); return p;}
    /**
     * Rounds to the nearest pixel, e.g. 14dp at density 2.5 gives 35px.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
