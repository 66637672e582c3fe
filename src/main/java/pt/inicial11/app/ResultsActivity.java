/*
 * Builds a results-entry screen entirely in code: it fetches filter options from
 * "admin_result_options", binds them into cascading spinners, then fetches the games that match
 * and lists each one with editable score fields. The server's "selected" object decides the ids
 * that are actually in force after every options fetch. Changing a higher filter clears every
 * filter below it and fetches the options again. Each game row posts its scores to "save_result"
 * and reloads the list on success. Every network call runs on a new thread and returns to the UI
 * thread through runOnUiThread before touching any view.
 */
package pt.inicial11.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsActivity extends Activity {
    private ProgressBar loading;
    private LinearLayout page, games;
    private Spinner associationSpinner, competitionSpinner, divisionSpinner, seasonSpinner, roundSpinner;
    private CheckBox pending;
    // Suppresses spinner selection callbacks while the filter form is being rebuilt.
    private boolean binding;
    /**
     * Current filter values, where 0 means none chosen. A 0 leaves that parameter out of the
     * options query, and loadGames refuses to run while competition, division or season is 0. A
     * round of 0 means all rounds.
     */
    private int association, competition, division, season, round;

    /**
     * The layout has to exist before loadOptions, because bindOptions and failed write into
     * loading, page and games.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        build();
        loadOptions();
    }

    /**
     * In LayoutParams, -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and the weight of 1 lets the
     * scroll area take the height the header leaves. The games container is created here and
     * attached to page by bindOptions, or by failed when the first options fetch fails.
     */
    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(246,247,249));
        Insets.apply(root);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setBackgroundColor(Color.rgb(17,24,39));
        Button back = new Button(this); back.setText("‹"); back.setTextSize(28); back.setTextColor(Color.WHITE); back.setBackgroundColor(Color.TRANSPARENT); back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(58), dp(60))); TextView title=text("Inserir resultados",20,true); title.setTextColor(Color.WHITE); header.addView(title,new LinearLayout.LayoutParams(0,dp(60),1));
        loading=new ProgressBar(this); header.addView(loading,new LinearLayout.LayoutParams(dp(45),dp(45))); ScrollView scroll=new ScrollView(this); page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(12),dp(10),dp(12),dp(30));
        games=new LinearLayout(this); games.setOrientation(LinearLayout.VERTICAL); scroll.addView(page); root.addView(header,new LinearLayout.LayoutParams(-1,dp(64))); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
    }

    private void loadOptions() {
        // Only positive ids are appended as query pairs, and round is never sent. For example,
        // association 3, division 7 and everything else 0 gives
        // "admin_result_options&association_id=3&division_id=7".
        loading.setVisibility(View.VISIBLE); String path="admin_result_options"+(association>0?"&association_id="+association:"")+(competition>0?"&competition_id="+competition:"")+(division>0?"&division_id="+division:"")+(season>0?"&season="+season:"");
        // Any exception thrown while fetching or handing off the result ends in failed() on the UI
        // thread.
        new Thread(() -> { try { JSONObject result = new ApiClient(this).getAuth(path); runOnUiThread(() -> bindOptions(result)); } catch (Exception e) { runOnUiThread(this::failed); } }).start();
    }

    /**
     * Adopts the server's selected ids in place of the local ones, so the server can fill in
     * defaults. Round is not part of "selected", so it keeps its local value. The whole page is
     * rebuilt each time.
     */
    private void bindOptions(JSONObject result) {
        binding=true; JSONObject selected=result.optJSONObject("selected"); association=selected.optInt("association_id"); competition=selected.optInt("competition_id"); division=selected.optInt("division_id"); season=selected.optInt("season"); page.removeAllViews();
        LinearLayout controls=new LinearLayout(this); controls.setOrientation(LinearLayout.VERTICAL); controls.setPadding(dp(13),dp(13),dp(13),dp(13)); controls.setBackgroundColor(Color.WHITE);
        // Each spinner preselects the current value. If that value is not in the list, indexOf
        // returns -1 and Math.max falls back to the first item.
        associationSpinner=spinner(result.optJSONArray("associations"),association); competitionSpinner=spinner(result.optJSONArray("competitions"),competition); divisionSpinner=spinner(result.optJSONArray("divisions"),division); seasonSpinner=seasonSpinner(result.optJSONArray("seasons"),season); roundSpinner=roundSpinner(result.optJSONArray("rounds"),round);
        controls.addView(labeled("Associação",associationSpinner)); controls.addView(labeled("Competição",competitionSpinner)); LinearLayout row=new LinearLayout(this); row.addView(labeled("Escalão",divisionSpinner),new LinearLayout.LayoutParams(0,dp(78),1)); row.addView(labeled("Época",seasonSpinner),new LinearLayout.LayoutParams(0,dp(78),1)); controls.addView(row); controls.addView(labeled("Jornada",roundSpinner));
        pending=new CheckBox(this); pending.setText("Mostrar apenas jogos por terminar"); pending.setChecked(true); pending.setTextSize(14); pending.setPadding(0,dp(6),0,dp(4)); controls.addView(pending,new LinearLayout.LayoutParams(-1,dp(52)));
        Button button=new Button(this); button.setText("Mostrar jogos"); button.setTextColor(Color.WHITE); button.setBackgroundColor(Color.rgb(228,30,43)); button.setOnClickListener(v->loadGames()); controls.addView(button,new LinearLayout.LayoutParams(-1,dp(52)));
        page.addView(controls,new LinearLayout.LayoutParams(-1,-2)); TextView gamesTitle=text("Jogos",19,true); gamesTitle.setPadding(dp(3),dp(18),0,dp(8)); page.addView(gamesTitle); page.addView(games,new LinearLayout.LayoutParams(-1,-2));
        // The cascade works from the top down: a new association zeroes competition, division,
        // season and round, then refetches. Comparing the picked id with the stored one means a
        // callback that reports the already-bound item does nothing, so rebinding does not start
        // another fetch.
        associationSpinner.setOnItemSelectedListener(select(position -> {int id=idAt(associationSpinner,position); if(!binding&&id!=association){association=id;round=0;season=0;division=0;competition=0;loadOptions();}}));
        competitionSpinner.setOnItemSelectedListener(select(position -> {int id=idAt(competitionSpinner,position); if(!binding&&id!=competition){competition=id;round=0;season=0;division=0;loadOptions();}}));
        divisionSpinner.setOnItemSelectedListener(select(position -> {int id=idAt(divisionSpinner,position); if(!binding&&id!=division){division=id;round=0;season=0;loadOptions();}}));
        seasonSpinner.setOnItemSelectedListener(select(position -> {int id=valueAt(seasonSpinner,position); if(!binding&&id!=season){season=id;round=0;loadOptions();}}));
        // A round change only records the value. Games are fetched when the button is pressed.
        roundSpinner.setOnItemSelectedListener(select(position -> {if(!binding)round=valueAt(roundSpinner,position);}));
        // The binding flag is cleared before the games for the freshly bound filters load
        // automatically. The spinner is hidden first, and loadGames shows it again only when every
        // filter it needs is set.
        binding=false; loading.setVisibility(View.GONE); loadGames();
    }

    /**
     * Builds parallel label ("name") and id ("id") lists so that a spinner position maps straight
     * to an id through TaggedAdapter. A null array gives an empty spinner.
     */
    private Spinner spinner(JSONArray data, int selectedId) { Spinner spinner=new Spinner(this); List<String> labels=new ArrayList<>(); List<Integer> ids=new ArrayList<>(); for(int i=0;data!=null&&i<data.length();i++){JSONObject item=data.optJSONObject(i);labels.add(item.optString("name"));ids.add(item.optInt("id"));} spinner.setAdapter(new TaggedAdapter(this,labels,ids)); spinner.setSelection(Math.max(0,ids.indexOf(selectedId))); return spinner; }
    /**
     * Each label joins the start year with the last two digits of the next year. For example, 1999
     * becomes "1999/00", while the value stored stays 1999.
     */
    private Spinner seasonSpinner(JSONArray data, int selectedId) { Spinner spinner=new Spinner(this); List<String> labels=new ArrayList<>(); List<Integer> values=new ArrayList<>(); for(int i=0;data!=null&&i<data.length();i++){int startYear=data.optInt(i);values.add(startYear);labels.add(startYear+"/"+String.valueOf(startYear+1).substring(2));} spinner.setAdapter(new TaggedAdapter(this,labels,values)); spinner.setSelection(Math.max(0,values.indexOf(selectedId))); return spinner; }
    /**
     * "Todas as jornadas" is always placed at position 0 with value 0, so an unknown selectedRound
     * falls back to all rounds.
     */
    private Spinner roundSpinner(JSONArray data, int selectedRound) { Spinner spinner=new Spinner(this); List<String> labels=new ArrayList<>(); List<Integer> rounds=new ArrayList<>(); labels.add("Todas as jornadas"); rounds.add(0); for(int i=0;data!=null&&i<data.length();i++){int value=data.optInt(i); rounds.add(value); labels.add("Jornada "+value);} spinner.setAdapter(new TaggedAdapter(this,labels,rounds)); spinner.setSelection(Math.max(0,rounds.indexOf(selectedRound))); return spinner; }
    /**
     * Both lookups assume the adapter is a TaggedAdapter and the position is within its ids list.
     * valueAt is the same lookup under another name.
     */
    private int idAt(Spinner spinner,int position){ return ((TaggedAdapter)spinner.getAdapter()).ids.get(position); } private int valueAt(Spinner spinner,int position){return idAt(spinner,position);}

    private void loadGames() {
        // Returns silently until competition, division and season are all positive. The round is
        // read again from the spinner's current position. A checkbox that does not exist yet
        // counts as checked.
        if(competition<=0||division<=0||season<=0)return; loading.setVisibility(View.VISIBLE); if(roundSpinner!=null)round=valueAt(roundSpinner,roundSpinner.getSelectedItemPosition()); boolean onlyPending=pending==null||pending.isChecked();
        // Example: competition 4, division 2, season 1999, all rounds and the box checked give
        // "admin_games&competition_id=4&division_id=2&season=1999&round=0&pending=1".
        String path="admin_games&competition_id="+competition+"&division_id="+division+"&season="+season+"&round="+round+"&pending="+(onlyPending?1:0);
        new Thread(()->{try{JSONObject result=new ApiClient(this).getAuth(path);runOnUiThread(()->renderGames(result.optJSONArray("items")));}catch(Exception error){runOnUiThread(this::failed);}}).start();
    }

    private void renderGames(JSONArray items) {
        // Hides the progress bar and clears old rows first. A missing or empty items array shows
        // the no-games message instead.
        loading.setVisibility(View.GONE); games.removeAllViews(); if(items==null||items.length()==0){games.addView(text("Não existem jogos para estes filtros.",15,false));return;}
        for(int i=0;i<items.length();i++) {
            JSONObject game=items.optJSONObject(i); LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(13),dp(12),dp(13),dp(13)); row.setBackgroundColor(Color.WHITE); row.setElevation(dp(2));
            // Uses "round_label" when it is present. Otherwise the label is "Jornada " plus the
            // numeric round, which optInt turns into 0 when it is absent.
            String round=game.optString("round_label"); if(round.isEmpty())round="Jornada "+game.optInt("round"); TextView meta=text(round+" · "+game.optString("date")+" "+game.optString("time"),11,false); meta.setTextColor(Color.GRAY); row.addView(meta);
            // A null score stays blank instead of becoming optInt's 0. This makes save's empty
            // check force the user to enter both scores.
            LinearLayout line=new LinearLayout(this); line.setGravity(Gravity.CENTER_VERTICAL); EditText home=score(game.isNull("home_score")?"":String.valueOf(game.optInt("home_score"))); EditText away=score(game.isNull("away_score")?"":String.valueOf(game.optInt("away_score")));
            line.addView(team(teamName(game,"home"),teamLogo(game,"home"),true),new LinearLayout.LayoutParams(0,dp(72),1)); line.addView(home,new LinearLayout.LayoutParams(dp(54),dp(58))); TextView separator=text("–",20,true); separator.setGravity(Gravity.CENTER); line.addView(separator,new LinearLayout.LayoutParams(dp(24),dp(58))); line.addView(away,new LinearLayout.LayoutParams(dp(54),dp(58))); line.addView(team(teamName(game,"away"),teamLogo(game,"away"),false),new LinearLayout.LayoutParams(0,dp(72),1)); row.addView(line);
            // The extra-time and penalty fields are built for every game, filled with optInt
            // defaults of 0. For non-cup games they stay hidden and save sends those loaded values
            // with extra_time unchecked.
            CheckBox extra=new CheckBox(this); EditText extraHome=score(String.valueOf(game.optInt("extra_home"))),extraAway=score(String.valueOf(game.optInt("extra_away"))),penHome=score(String.valueOf(game.optInt("penalties_home"))),penAway=score(String.valueOf(game.optInt("penalties_away")));
            if(game.optBoolean("cup")) { extra.setText("Houve prolongamento"); extra.setChecked(game.optBoolean("extra_time")); row.addView(extra); LinearLayout extraLine=new LinearLayout(this); extraLine.addView(labeled("Prol. casa",extraHome),new LinearLayout.LayoutParams(0,dp(82),1)); extraLine.addView(labeled("Prol. fora",extraAway),new LinearLayout.LayoutParams(0,dp(82),1)); extraLine.addView(labeled("Pen. casa",penHome),new LinearLayout.LayoutParams(0,dp(82),1)); extraLine.addView(labeled("Pen. fora",penAway),new LinearLayout.LayoutParams(0,dp(82),1)); row.addView(extraLine); }
            // The listener captures this row's own game and fields, so each button saves only its
            // row.
            Button save=new Button(this); save.setText("Guardar e terminar jogo"); save.setTextColor(Color.WHITE); save.setBackgroundColor(Color.rgb(228,30,43)); save.setOnClickListener(v->save(game,home,away,extra,extraHome,extraAway,penHome,penAway,save)); row.addView(save,new LinearLayout.LayoutParams(-1,dp(52)));
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.setMargins(0,0,0,dp(8)); games.addView(row,params);
        }
    }

    private void save(JSONObject game,EditText home,EditText away,CheckBox extra,EditText extraHome,EditText extraAway,EditText penHome,EditText penAway,Button button){
        // Only the two main scores are required. Extra-time and penalty fields may be left empty.
        if(home.getText().toString().isEmpty()||away.getText().toString().isEmpty()){Toast.makeText(this,"Indica os dois resultados.",Toast.LENGTH_SHORT).show();return;}
        // Disabling the button blocks repeat posts. Only a failure enables it again, while a
        // success reloads the list and replaces the row.
        button.setEnabled(false);
        // Integer.parseInt can still throw, for example on a number too large for an int, and that
        // case falls into the failure toast. The extra fields go through num, which turns
        // unparsable text into 0.
        new Thread(() -> { try { JSONObject body=new JSONObject().put("id",game.optInt("id")).put("home_score",Integer.parseInt(home.getText().toString())).put("away_score",Integer.parseInt(away.getText().toString())).put("extra_time",extra.isChecked()).put("extra_home",num(extraHome)).put("extra_away",num(extraAway)).put("penalties_home",num(penHome)).put("penalties_away",num(penAway)); new ApiClient(this).post("save_result",body,true); runOnUiThread(()->{Toast.makeText(this,"Resultado guardado.",Toast.LENGTH_SHORT).show();loadGames();}); } catch(Exception error){runOnUiThread(()->{button.setEnabled(true);Toast.makeText(this,"Não foi possível guardar.",Toast.LENGTH_LONG).show();});} }).start();
    }
    /**
     * Shared error handler for both the options fetch and the games fetch. It stops the spinner
     * and replaces any listed games with an error line, attaching games to the page if no options
     * were bound yet.
     */
    private void failed(){loading.setVisibility(View.GONE);games.removeAllViews();if(games.getParent()==null)page.addView(games);games.addView(text("Não foi possível carregar os resultados.",15,true));}

    // Team data may arrive as a nested object, a JSON-encoded string, or a plain name.
    private String teamName(JSONObject game,String side){JSONObject team=game.optJSONObject(side);if(team!=null)return team.optString("name",team.optString("nome","Equipa"));String value=game.optString(side,"");if(value.startsWith("{"))try{JSONObject object=new JSONObject(value);return object.optString("name",object.optString("nome","Equipa"));}catch(Exception ignored){}return value.isEmpty()?"Equipa":value;}
    /**
     * A nested team object supplies "logo", falling back to "image". Otherwise the method reads
     * side+"_logo" rather than the side key itself, parses it as JSON if it starts with "{", and
     * returns it unchanged otherwise, possibly empty.
     */
    private String teamLogo(JSONObject game,String side){JSONObject team=game.optJSONObject(side);if(team!=null)return team.optString("logo",team.optString("image",""));String value=game.optString(side+"_logo","");if(value.startsWith("{"))try{JSONObject object=new JSONObject(value);return object.optString("logo",object.optString("image",""));}catch(Exception ignored){}return value;}
    /**
     * Converts dp to pixels with the screen density. For example, at density 2.0, dp(58) is 116
     * pixels.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * Stacks a small grey label of fixed 25dp height above the input at a fixed 50dp.
     */
    private LinearLayout labeled(String labelText,View input){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);TextView label=text(labelText,10,true);label.setTextColor(Color.GRAY);box.addView(label,new LinearLayout.LayoutParams(-1,dp(25)));box.addView(input,new LinearLayout.LayoutParams(-1,dp(50)));return box;}
    /**
     * Empty or non-numeric text gives 0 instead of an exception.
     */
    private int num(EditText field){try{return Integer.parseInt(field.getText().toString());}catch(Exception ignored){return 0;}}
    /**
     * The number input type limits the keyboard to digits, so a score cannot be typed as negative.
     */
    private EditText score(String value){EditText field=new EditText(this);field.setText(value);field.setTextSize(18);field.setGravity(Gravity.CENTER);field.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);return field;}
    /**
     * Adapts the Selection lambda to Android's listener, passing only the position. An empty
     * selection is ignored.
     */
    private AdapterView.OnItemSelectedListener select(Selection selection){return new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int position,long id){selection.changed(position);}public void onNothingSelected(AdapterView<?> parent){}};}
    private TextView text(String value,int size,boolean bold){TextView view=new TextView(this);view.setText(value);view.setTextSize(size);view.setTextColor(Color.rgb(17,24,39));if(bold)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return view;}
    /**
     * For the home side, rtl puts the name before the emblem and right-aligns it, so both team
     * names sit next to the score fields. The logo string and a size of dp(120) go to Images.load.
     */
    private LinearLayout team(String name,String logo,boolean rtl){LinearLayout item=new LinearLayout(this);item.setGravity(Gravity.CENTER_VERTICAL);ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);image.setBackgroundColor(Color.rgb(244,245,247));image.setContentDescription("Emblema de "+name);Images.load(logo,image,dp(120));TextView label=text(name,12,true);label.setMaxLines(2);label.setGravity((rtl?Gravity.RIGHT:Gravity.LEFT)|Gravity.CENTER_VERTICAL);if(rtl){item.addView(label,new LinearLayout.LayoutParams(0,dp(65),1));item.addView(image,new LinearLayout.LayoutParams(dp(42),dp(42)));}else{item.addView(image,new LinearLayout.LayoutParams(dp(42),dp(42)));item.addView(label,new LinearLayout.LayoutParams(0,dp(65),1));}return item;}
    /**
     * Callback receiving the newly selected spinner position.
     */
    interface Selection{void changed(int position);}
    /**
     * Keeps ids parallel to the displayed labels, so the label at index i belongs to ids.get(i).
     */
    static class TaggedAdapter extends ArrayAdapter<String>{final List<Integer> ids;TaggedAdapter(Activity context,List<String> labels,List<Integer> ids){super(context,android.R.layout.simple_spinner_dropdown_item,labels);this.ids=ids;}}
}
