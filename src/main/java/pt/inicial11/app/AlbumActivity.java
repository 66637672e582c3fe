/*
 * Shows the signed-in user's sticker album. A header with a back button and a thin loader stay
 * fixed, and everything below them is swapped between a loading message, the album, a sign-in
 * prompt and an error with retry. Each onResume calls loadAlbum, which fetches on a background
 * thread and hands the JSON back to the UI thread. There parse fills the cards, sections and
 * totals, and render builds the page. renderCards then filters the cards by the section spinner
 * and the status buttons and shows one page of them in a two-column grid; requestGeneration and
 * requestInFlight keep stale or overlapping responses away from the views.
 */
package pt.inicial11.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumActivity extends Activity {
    /**
     * Cards per page in the grid; 24 fills 12 rows of the two columns.
     */
    private static final int PAGE_SIZE = 24;

    private ProgressBar loader;
    private LinearLayout root;
    private GridLayout grid;
    private TextView emptyCards;
    private LinearLayout pageNav;
    private TextView pageLabel;
    private Button previousPage;
    private Button nextPage;
    /**
     * Both lists are filled only by parse; sections always starts with the all-teams entry, which
     * renderCards treats as no section filter.
     */
    private final List<Card> cards = new ArrayList<>();
    private final List<String> sections = new ArrayList<>();
    private Spinner sectionFilter;
    private String collectionName = "Caderneta";
    private int completionPercent;
    private int ownedCards;
    private int missingCards;
    private int duplicateCards;
    /**
     * Holds one of all, owned, missing or duplicate, set by the filter buttons; it and
     * selectedSection outlive reloads, so the user's choices carry over to the new data.
     */
    private String statusFilter = "all";
    private String selectedSection = "Todas as equipas";
    /**
     * Zero-based page index; renderCards clamps it to the valid range, so the code elsewhere only
     * resets it or steps it by one.
     */
    private int page;
    /**
     * Bumped by every load and by onDestroy; a response is applied only if the generation it
     * captured still matches, so results arriving after the activity is destroyed are dropped.
     */
    private int requestGeneration;
    /**
     * Set while a fetch runs so a repeated onResume or a retry tap does not start a second
     * request.
     */
    private boolean requestInFlight;
    /**
     * True once the album has been rendered; later reloads then leave the old album on screen
     * under the loader instead of replacing it with a loading message.
     */
    private boolean hasContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(17,24,39));
        buildShell();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every time the screen comes back to the front, not only on first creation.
        loadAlbum();
    }

    @Override
    protected void onDestroy() { requestGeneration++; super.onDestroy(); }

    private void buildShell() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(246,247,249));
        Insets.apply(root);
        LinearLayout header=new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(8),dp(8),dp(16),dp(8)); header.setBackgroundColor(Color.rgb(17,24,39));
        Button back=new Button(this); back.setText("‹"); back.setTextSize(28); back.setTextColor(Color.WHITE); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("Voltar"); back.setOnClickListener(v->finish());
        TextView t=new TextView(this); t.setText("A minha caderneta"); t.setTextColor(Color.WHITE); t.setTextSize(20); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        header.addView(back,new LinearLayout.LayoutParams(dp(52),dp(48))); header.addView(t,new LinearLayout.LayoutParams(0,dp(48),1));
        loader=new ProgressBar(this); loader.setIndeterminate(true);
        // The header and loader are always the first two children of root; clearContent relies on
        // this order and removes only what comes after them.
        root.addView(header,new LinearLayout.LayoutParams(-1,dp(64))); root.addView(loader,new LinearLayout.LayoutParams(-1,dp(4)));
        setContentView(root);
    }

    private void loadAlbum() {
        if (requestInFlight) return;
        // The generation is captured before the thread starts so the callback can tell whether it
        // still belongs to the latest request.
        requestInFlight = true; final int generation=++requestGeneration; loader.setVisibility(View.VISIBLE);
        // Zero height with weight 1 lets the message fill all the space below the loader.
        if (!hasContent) { clearContent(); TextView loading=text("A carregar a tua caderneta…",16,Color.rgb(55,65,81),false); loading.setGravity(Gravity.CENTER); root.addView(loading,new LinearLayout.LayoutParams(-1,0,1)); }
        new Thread(()->{
            // Both UI callbacks check the generation and the activity's state first, then clear
            // requestInFlight. parse and render run inside a catch, so a failure while building
            // the page shows an error screen. A 401 from the API leads to the sign-in prompt, and
            // any other failure shows the connection error.
            try { JSONObject result=fetchAlbum(); runOnUiThread(()->{ if(generation!=requestGeneration||isFinishing()||isDestroyed()) return; requestInFlight=false; try{parse(result);render();}catch(RuntimeException e){showError("Não foi possível apresentar a caderneta. Tenta novamente.");} });
            } catch(Exception e) { runOnUiThread(()->{ if(generation!=requestGeneration||isFinishing()||isDestroyed()) return; requestInFlight=false; if(e instanceof ApiClient.ApiException&&((ApiClient.ApiException)e).status==401) showLogin(); else showError("Não foi possível carregar a caderneta. Verifica a ligação e tenta novamente."); }); }
        }).start();
    }

    /**
     * Blocks on the network and is only called from the worker thread in loadAlbum.
     */
    JSONObject fetchAlbum() throws Exception { return new ApiClient(this).getAuth("album"); }

    private void parse(JSONObject data) {
        // Everything is rebuilt from scratch on each response; a missing stats or collection
        // object falls back to zero counts and the default title.
        cards.clear(); sections.clear(); sections.add("Todas as equipas");
        JSONObject c=data.optJSONObject("collection"); collectionName=c==null?"Caderneta":c.optString("name","Caderneta");
        JSONObject s=data.optJSONObject("stats");
        completionPercent=s==null?0:s.optInt("percentage"); ownedCards=s==null?0:s.optInt("owned"); missingCards=s==null?0:s.optInt("missing"); duplicateCards=s==null?0:s.optInt("duplicates");
        JSONArray sectionArray=data.optJSONArray("sections");
        // Entries that are not objects are skipped; a section object without a name adds an empty
        // string.
        if(sectionArray!=null) for(int i=0;i<sectionArray.length();i++){ JSONObject section=sectionArray.optJSONObject(i); if(section!=null) sections.add(section.optString("name")); }
        JSONArray array=data.optJSONArray("cards");
        if(array!=null) for(int i=0;i<array.length();i++){
            JSONObject o=array.optJSONObject(i);
            // optInt and optString give 0 and an empty string for absent keys, except age, which
            // becomes -1 when absent.
            if(o!=null) cards.add(new Card(o.optInt("id"),o.optString("name"),o.optString("image"),o.optString("rarity"),o.optString("status"),o.optString("section"),o.optInt("quantity"),o.optString("club_logo"),o.optInt("age",-1)));
        }
    }

    private void render() {
        // clearContent nulls the view fields, so every view below is built fresh and the old
        // listeners go away with their views.
        hasContent=true; clearContent(); loader.setVisibility(View.GONE);
        ScrollView scroll=new ScrollView(this); LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14),dp(16),dp(14),dp(32));
        content.addView(text(collectionName,23,Color.rgb(17,24,39),true));
        content.addView(text("A tua coleção, sempre contigo.",14,Color.rgb(102,112,133),false),margins(-1,-2,0,4,0,14));
        Button pack=new Button(this); pack.setText("Comprar e abrir pacotes"); pack.setAllCaps(false); pack.setTextColor(Color.WHITE); pack.setBackground(rounded(Color.rgb(228,30,43),12)); pack.setOnClickListener(v->startActivity(new Intent(this,PackActivity.class)));
        content.addView(pack,margins(-1,dp(52),0,0,0,10));
        Button trade=new Button(this); trade.setText("Trocar cromos repetidos"); trade.setAllCaps(false); trade.setTextColor(Color.WHITE); trade.setBackground(rounded(Color.rgb(228,30,43),12)); trade.setOnClickListener(v->startActivity(new Intent(this,TradeActivity.class)));
        content.addView(trade,margins(-1,dp(52),0,0,0,14));
        LinearLayout stats=new LinearLayout(this); stats.setGravity(Gravity.CENTER); stats.setPadding(dp(12),dp(14),dp(12),dp(14)); stats.setBackground(rounded(Color.WHITE,16));
        stats.addView(metric(completionPercent,"% completa"),new LinearLayout.LayoutParams(0,dp(62),1));
        stats.addView(metric(ownedCards,"obtidos"),new LinearLayout.LayoutParams(0,dp(62),1));
        stats.addView(metric(missingCards,"em falta"),new LinearLayout.LayoutParams(0,dp(62),1));
        stats.addView(metric(duplicateCards,"repetidos"),new LinearLayout.LayoutParams(0,dp(62),1));
        content.addView(stats,margins(-1,dp(90),0,0,0,16));
        sectionFilter=new Spinner(this); sectionFilter.setAdapter(new ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,sections)); sectionFilter.setBackground(rounded(Color.WHITE,12)); sectionFilter.setPadding(dp(12),0,dp(12),0);
        // If the previously chosen section is no longer in the list, indexOf gives -1 and the
        // spinner falls back to entry 0, the all-teams entry.
        int selected=sections.indexOf(selectedSection); sectionFilter.setSelection(Math.max(0,selected));
        // The comparison with selectedSection means only a real change of section resets the page
        // to the first one; picking the section already in use leaves the page as it is.
        sectionFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ public void onItemSelected(AdapterView<?> a,View v,int pos,long id){ String chosen=sections.get(pos); if(!chosen.equals(selectedSection)){selectedSection=chosen;page=0;renderCards();} } public void onNothingSelected(AdapterView<?> a){} });
        content.addView(sectionFilter,margins(-1,dp(52),0,0,0,10));
        LinearLayout filters=new LinearLayout(this); filters.setGravity(Gravity.CENTER_VERTICAL);
        filters.addView(filter("Todos","all"),new LinearLayout.LayoutParams(0,dp(44),1));
        filters.addView(filter("Tenho","owned"),new LinearLayout.LayoutParams(0,dp(44),1));
        filters.addView(filter("Em falta","missing"),new LinearLayout.LayoutParams(0,dp(44),1));
        filters.addView(filter("Repetidos","duplicate"),new LinearLayout.LayoutParams(0,dp(44),1));
        content.addView(filters,margins(-1,dp(44),0,0,0,14));
        // Two columns; renderCards gives each cell an explicit width and margins, so the grid's
        // default margins are turned off.
        grid=new GridLayout(this); grid.setColumnCount(2); grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS); grid.setUseDefaultMargins(false);
        content.addView(grid,new LinearLayout.LayoutParams(-1,-2));
        // emptyCards and pageNav are created here, but renderCards decides whether each is shown
        // from the filtered count.
        emptyCards=text("Ainda não existem cromos nesta coleção.",14,Color.rgb(102,112,133),false); emptyCards.setGravity(Gravity.CENTER); content.addView(emptyCards,margins(-1,dp(90),0,0,0,0));
        pageNav=new LinearLayout(this); pageNav.setGravity(Gravity.CENTER_VERTICAL); pageNav.setPadding(0,dp(10),0,dp(10));
        // The buttons only step page; renderCards clamps it and enables each button only when a
        // neighbouring page exists.
        previousPage=new Button(this); previousPage.setText("‹ Anterior"); previousPage.setAllCaps(false); previousPage.setOnClickListener(v->{page--; renderCards();});
        pageLabel=text("Página 1",12,Color.rgb(102,112,133),true); pageLabel.setGravity(Gravity.CENTER);
        nextPage=new Button(this); nextPage.setText("Seguinte ›"); nextPage.setAllCaps(false); nextPage.setOnClickListener(v->{page++; renderCards();});
        pageNav.addView(previousPage,new LinearLayout.LayoutParams(0,dp(48),1)); pageNav.addView(pageLabel,new LinearLayout.LayoutParams(0,dp(48),1)); pageNav.addView(nextPage,new LinearLayout.LayoutParams(0,dp(48),1));
        content.addView(pageNav,new LinearLayout.LayoutParams(-1,-2));
        scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        renderCards();
    }

    /**
     * Each status button stores its value and restarts from page 0, since the old page may not
     * exist in the new result.
     */
    private Button filter(String label,String value){ Button button=new Button(this); button.setText(label); button.setTextSize(11); button.setAllCaps(false); button.setOnClickListener(v->{statusFilter=value;page=0;renderCards();}); return button; }

    private void renderCards() {
        // Returns when no album is on screen, since clearContent nulls these fields.
        if (grid == null || sectionFilter == null) return;
        Images.cancel(grid);
        grid.removeAllViews();
        List<Card> visibleCards = new ArrayList<>();
        // The section is read from the spinner's current item, and a null item becomes an empty
        // string.
        String section = sectionFilter.getSelectedItem() == null ? "" : sectionFilter.getSelectedItem().toString();
        for (Card card : cards) {
            boolean sectionMatch = section.equals("Todas as equipas") || section.equals(card.section);
            // Status is derived from quantity, not the card's status field: a card with quantity 2
            // passes both owned and duplicate, and quantity 0 passes missing.
            boolean statusMatch = statusFilter.equals("all")
                    || (statusFilter.equals("owned") && card.quantity > 0)
                    || (statusFilter.equals("missing") && card.quantity == 0)
                    || (statusFilter.equals("duplicate") && card.quantity > 1);
            if (sectionMatch && statusMatch) visibleCards.add(card);
        }
        // Ceiling division with at least one page: 50 cards give (50+23)/24 = 3 pages, and 0 cards
        // still give 1.
        int totalPages = Math.max(1, (visibleCards.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamping keeps the page in range after filtering or reloading, e.g. page 4 with 3 pages
        // becomes 2.
        page = Math.max(0, Math.min(page, totalPages - 1));
        if (emptyCards != null) {
            String emptyText = statusFilter.equals("owned") ? "Ainda não obtiveste cromos."
                    : statusFilter.equals("duplicate") ? "Ainda não tens cromos repetidos."
                    : statusFilter.equals("missing") ? "Não há cromos em falta."
                    : "Ainda não existem cromos nesta coleção.";
            emptyCards.setText(emptyText);
            emptyCards.setVisibility(visibleCards.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // Navigation appears only when there is more than one page.
        if (pageNav != null) pageNav.setVisibility(totalPages > 1 ? View.VISIBLE : View.GONE);
        if (pageLabel != null) pageLabel.setText(visibleCards.isEmpty() ? "Sem cromos" : "Página " + (page + 1) + " de " + totalPages + " · " + visibleCards.size() + " cromos");
        if (previousPage != null) previousPage.setEnabled(page > 0);
        if (nextPage != null) nextPage.setEnabled(page + 1 < totalPages);
        // The 44 dp covers the 14 dp content padding on each side plus the 4 dp margins on both
        // sides of the two cards; at 1080 px wide and density 3 this gives (1080-132)/2 = 474 px
        // per card.
        int width=(getResources().getDisplayMetrics().widthPixels-dp(44))/2;
        // first and last bound the slice for this page; on page 2 of 50 cards, first is 48 and
        // last is 50.
        int first=page*PAGE_SIZE, last=Math.min(visibleCards.size(), first+PAGE_SIZE);
        for(int i=first;i<last;i++){
            Card c=visibleCards.get(i); StickerCardView v=new StickerCardView(this,c.id,c.name,c.image,c.rarity,c.status,c.section,c.quantity,c.clubLogo,c.age);
            // Height is 1.53 times the width, e.g. 474 px wide gives 725 px tall.
            GridLayout.LayoutParams p=new GridLayout.LayoutParams(); p.width=width; p.height=Math.round(width*1.53f); p.setMargins(dp(4),dp(4),dp(4),dp(10)); grid.addView(v,p);
        }
    }

    /**
     * A bold red number over a small grey label, used for the four totals.
     */
    private LinearLayout metric(int value,String label){ LinearLayout item=new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER); TextView number=text(String.valueOf(value),21,Color.rgb(228,30,43),true); item.addView(number); item.addView(text(label,10,Color.rgb(102,112,133),false)); return item; }
    private TextView text(String value,int size,int color,boolean bold){ TextView t=new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color); if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return t; }

    /**
     * Clears hasContent so the next load shows a loading message; finishing after starting
     * LoginActivity means going back from login does not return to this screen.
     */
    private void showLogin(){ hasContent=false; clearContent(); loader.setVisibility(View.GONE); TextView message=text("Inicia sessão para veres a tua caderneta.",18,Color.rgb(17,24,39),true); message.setGravity(Gravity.CENTER); Button login=new Button(this); login.setText("Iniciar sessão"); login.setTextColor(Color.WHITE); login.setBackground(rounded(Color.rgb(228,30,43),12)); login.setOnClickListener(v->{ startActivity(new Intent(this,LoginActivity.class)); finish(); }); root.addView(message,margins(-1,dp(90),24,40,24,12)); root.addView(login,margins(-1,dp(52),24,0,24,0)); }
    // Keeps the header and the loader (the first two children) and drops everything below them.
    private void clearContent(){Images.cancel(root); while(root.getChildCount()>2) root.removeViewAt(2); grid=null;sectionFilter=null;emptyCards=null;pageNav=null;}
    /**
     * Like showLogin it resets hasContent; the retry button can call loadAlbum again because
     * requestInFlight was cleared before this ran.
     */
    private void showError(String message){ hasContent=false; clearContent(); loader.setVisibility(View.GONE); TextView error=text(message,17,Color.rgb(102,112,133),true); error.setGravity(Gravity.CENTER); root.addView(error,new LinearLayout.LayoutParams(-1,0,1)); Button retry=new Button(this); retry.setText("Tentar novamente"); retry.setOnClickListener(v->loadAlbum()); root.addView(retry,margins(-1,dp(52),20,8,20,24)); }
    /**
     * The radius is given in dp and converted here.
     */
    private GradientDrawable rounded(int color,int radius){ GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * Width and height pass through unchanged, so callers give -1, -2 or values already converted
     * with dp; only the four margins are converted.
     */
    private LinearLayout.LayoutParams margins(int w,int h,int l,int t,int r,int b){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,h); p.setMargins(dp(l),dp(t),dp(r),dp(b)); return p;}
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(44) is 121.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}

    /**
     * Holds one card from the response; its fields are passed unchanged to StickerCardView.
     */
    private static class Card { final int id; final String name,image,rarity,status,section,clubLogo; final int quantity, age; Card(int i,String n,String im,String r,String s,String sec,int q,String logo,int age){clubLogo=logo;this.age=age;id=i;name=n;image=im;rarity=r;status=s;section=sec;quantity=q;} }
}
