/*
 * Builds a trading-card style view for one sticker: a rarity-tinted frame, a brand bar, a photo
 * area, and an identity panel with name, subtitle, optional crest and age, and a rarity badge.
 * rarityKey first reduces the raw rarity string to one of four keys, and that key drives the
 * label, accent and surface colours used everywhere else. A private kind or a count of zero or
 * less replaces the real image and crest with a placeholder. onMeasure keeps a 1:1.53
 * width-to-height shape unless the parent fixes the height. Tapping opens a dialog holding a
 * larger copy built with dialogs turned off.
 */
package pt.inicial11.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.Locale;

/**
 * The shorter constructors pass an empty icon URL and age -1, so no crest or age chip appears, and
 * both enable the tap-to-zoom dialog.
 */
final class StickerCardView extends FrameLayout { final ImageView artwork; StickerCardView(Context context, int number, String title, String imageUrl, String rarity, String kind, String subtitle, int count){this(context,number,title,imageUrl,rarity,kind,subtitle,count,"",-1,true);}  StickerCardView(Context context, int number, String title, String imageUrl, String rarity, String kind, String subtitle, int count, String iconUrl, int playerAge){this(context,number,title,imageUrl,rarity,kind,subtitle,count,iconUrl,playerAge,true);}
 /**
  * The 3dp padding over the four-stop white/accent gradient makes a coloured border around the
  * dark inner card. A private sticker counts as undiscovered even when owned. The spoken
  * description adds the copy count only above one: count 3 gives ", 3 cópias" and count 1 adds
  * nothing.
  */
 private StickerCardView(Context context, int number, String title, String imageUrl, String rarity, String kind, String subtitle, int count, String iconUrl, int playerAge, boolean dialogEnabled){ super(context); String key = rarityKey(rarity); boolean restricted = "private".equals(kind), undiscovered = restricted || count <= 0; int accent = accent(key), surface = surface(key); setPadding(dp(3),dp(3),dp(3),dp(3)); setBackground(shape(new int[]{Color.WHITE,accent,surface,accent}, 16)); setElevation(dp(3)); setContentDescription(title + (subtitle == null || subtitle.isEmpty() ? "" : ", " + subtitle) + ", " + label(key) + (restricted ? ", imagem protegida" : undiscovered ? ", por descobrir" : count > 1 ? ", " + count + " cópias" : "")); LinearLayout card = new LinearLayout(context); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(7),dp(7),dp(7),dp(7)); card.setBackground(shape(new int[]{Color.rgb(17,24,39),Color.rgb(39,17,31)}, 13)); addView(card, new FrameLayout.LayoutParams(-1,-1));
  // The number label is always added, but it is empty when number is zero or below, so the product
  // text still takes the remaining width.
  LinearLayout brandBar = new LinearLayout(context); brandBar.setGravity(Gravity.CENTER_VERTICAL); ImageView brand = new ImageView(context); SeasonalBranding.attachLogo(brand); brand.setScaleType(ImageView.ScaleType.FIT_CENTER); brandBar.addView(brand, new LinearLayout.LayoutParams(dp(23),dp(23))); TextView product = text("11inicial.pt", 10, Color.WHITE, true); product.setPadding(dp(5),0,0,0); brandBar.addView(product, new LinearLayout.LayoutParams(0,-2,1)); brandBar.addView(text(number > 0 ? "#" + number : "", 9, Color.rgb(223,225,232), true)); card.addView(brandBar,new LinearLayout.LayoutParams(-1,dp(26)));
  // Entity stickers and epic or legendary rarities use FIT_CENTER so the whole picture shows.
  // Other stickers are cropped to fill the frame. The faint logo behind stays visible wherever the
  // artwork leaves gaps.
  FrameLayout photoFrame = new FrameLayout(context); photoFrame.setBackground(shape(new int[]{surface,Color.WHITE},7)); photoFrame.setClipToOutline(true); ImageView motif = new ImageView(context); SeasonalBranding.attachLogo(motif); motif.setScaleType(ImageView.ScaleType.CENTER_INSIDE); motif.setAlpha(.25f); photoFrame.addView(motif,new FrameLayout.LayoutParams(dp(72),dp(72),Gravity.CENTER)); artwork = new ImageView(context); boolean singlePhoto = "entity".equals(kind) || key.equals("epico") || key.equals("lendario"); artwork.setScaleType(singlePhoto ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP); photoFrame.addView(artwork,new FrameLayout.LayoutParams(-1,-1));
  // Undiscovered cards never load imageUrl. The artwork is hidden and a larger logo with a
  // protected or to-discover caption takes its place.
  if(undiscovered){ photoFrame.setBackground(shape(new int[]{Color.rgb(89,22,42),Color.rgb(26,9,20)},7)); artwork.setVisibility(View.GONE); ImageView large = new ImageView(context); SeasonalBranding.attachLogo(large); large.setScaleType(ImageView.ScaleType.CENTER_INSIDE); photoFrame.addView(large,new FrameLayout.LayoutParams(dp(80),dp(80),Gravity.CENTER)); TextView reveal = text(restricted ? "Imagem protegida" : "Por descobrir", 10, Color.WHITE, true); reveal.setGravity(Gravity.CENTER); photoFrame.addView(reveal,new FrameLayout.LayoutParams(-1,dp(32),Gravity.BOTTOM)); } else Images.load(imageUrl, artwork, dp(300));
  // Height 0 with weight 1 lets the photo take whatever vertical space the brand bar and identity
  // panel leave.
  LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(-1,0,1); frameParams.setMargins(0,dp(5),0,dp(5)); card.addView(photoFrame,frameParams);
  LinearLayout identity = new LinearLayout(context); identity.setOrientation(LinearLayout.VERTICAL); identity.setPadding(dp(5),dp(3),dp(5),dp(3)); identity.setBackground(shape(new int[]{Color.WHITE,surface},7)); TextView name=text(title,12,Color.rgb(17,24,39),true); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); name.setGravity(Gravity.CENTER_VERTICAL); identity.addView(name,new LinearLayout.LayoutParams(-1,dp(18)));
  // The crest appears only for discovered cards with a non-empty icon URL. It is hidden from
  // accessibility because the subtitle already names the team.
  LinearLayout team = new LinearLayout(context); team.setGravity(Gravity.CENTER_VERTICAL); boolean teamIcon=!undiscovered && iconUrl!=null && !iconUrl.isEmpty(); if(teamIcon){ ImageView crest=new ImageView(context); crest.setScaleType(ImageView.ScaleType.FIT_CENTER); crest.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); team.addView(crest,new LinearLayout.LayoutParams(dp(14),dp(14))); Images.load(iconUrl, crest, dp(40)); }
  // The age chip needs a discovered card and an age from 0 to 120, so the default -1 leaves it
  // out.
  TextView teamText=text(subtitle==null?"":subtitle,8,Color.rgb(78,86,101),false); teamText.setSingleLine(true); teamText.setEllipsize(TextUtils.TruncateAt.END); teamText.setPadding(teamIcon?dp(4):0,0,dp(3),0); team.addView(teamText,new LinearLayout.LayoutParams(0,-2,1)); if(!undiscovered && playerAge>=0&&playerAge<=120){ TextView age=text(playerAge+" anos",8,Color.rgb(52,64,84),true); age.setPadding(dp(3),0,dp(3),0); age.setBackground(shape(new int[]{Color.rgb(239,241,244),Color.rgb(239,241,244)},4)); team.addView(age,new LinearLayout.LayoutParams(-2,-2)); }
  // The team row is added if there is a subtitle, a crest or a discovered non-negative age. An age
  // above 120 still adds the row, but without the chip.
  if((subtitle!=null&&!subtitle.isEmpty())||teamIcon||(!undiscovered&&playerAge>=0)) identity.addView(team,new LinearLayout.LayoutParams(-1,dp(16)));
  // The status shows "×n" above one and "Por obter" at exactly zero, and is empty otherwise. A
  // private card with count 5 therefore still shows "×5".
  LinearLayout rarityRow = new LinearLayout(context); rarityRow.setGravity(Gravity.CENTER_VERTICAL); TextView badge = text(label(key).toUpperCase(Locale.ROOT), 8, Color.WHITE, true); badge.setGravity(Gravity.CENTER); badge.setPadding(dp(6),0,dp(6),0); badge.setBackground(shape(new int[]{accent,accent},5)); rarityRow.addView(badge,new LinearLayout.LayoutParams(-2,dp(14))); TextView status = text(count>1 ? "×"+count : count==0 ? "Por obter" : "", 10, accent, true); status.setGravity(Gravity.CENTER_VERTICAL|Gravity.END); rarityRow.addView(status,new LinearLayout.LayoutParams(0,dp(14),1)); identity.addView(rarityRow,new LinearLayout.LayoutParams(-1,dp(17))); card.addView(identity,new LinearLayout.LayoutParams(-1,-2));
  // The zoomed width is capped by 320dp, the screen width less 64dp, and the height left after
  // 150dp divided by 1.53. For example, at 1080×2000 px and density 2.5, availableH is 1625,
  // byHeight is 1062 and byWidth is min(800, 920) = 800, giving 800×1224. The host is passed to
  // Images.cancel when the dialog is dismissed.
  if(dialogEnabled){ setFocusable(true); setOnClickListener(view -> { LinearLayout imageHost = new LinearLayout(context); imageHost.setGravity(Gravity.CENTER); imageHost.setPadding(dp(12),dp(12),dp(12),dp(12)); int availableH=Math.max(dp(180),getResources().getDisplayMetrics().heightPixels-dp(150)), byHeight=Math.round(availableH/1.53f); int availableW=getResources().getDisplayMetrics().widthPixels-dp(64), byWidth=Math.min(dp(320),availableW), zoomWidth=Math.min(byHeight,byWidth); imageHost.addView(new StickerCardView(context,number,title,imageUrl,rarity,kind,subtitle,count,iconUrl,playerAge,false),new LinearLayout.LayoutParams(zoomWidth, Math.round(zoomWidth*1.53f))); AlertDialog zoom=new AlertDialog.Builder(context).setView(imageHost).setPositiveButton("Fechar",null).create(); zoom.setOnDismissListener(ignored->Images.cancel(imageHost)); zoom.show(); }); } }
 /**
  * Height defaults to width×1.53: a 200px width gives 306. EXACTLY uses the parent's height, and
  * AT_MOST 250 lowers 306 to 250. The height is then forced as EXACTLY for the children.
  */
 @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){ int width=View.MeasureSpec.getSize(widthMeasureSpec), height=Math.round(width*1.53f); if(View.MeasureSpec.getMode(heightMeasureSpec)==View.MeasureSpec.EXACTLY) height=View.MeasureSpec.getSize(heightMeasureSpec); else if(View.MeasureSpec.getMode(heightMeasureSpec)==View.MeasureSpec.AT_MOST) height=Math.min(height,View.MeasureSpec.getSize(heightMeasureSpec)); super.onMeasure(widthMeasureSpec,View.MeasureSpec.makeMeasureSpec(height,View.MeasureSpec.EXACTLY)); }
 /**
  * The value is trimmed, lowercased and NFD-normalized, then its combining marks are stripped, so
  * " Lendário " becomes "lendario". Null or any unknown value falls back to "comum".
  */
 static String rarityKey(String raw){ String key=Normalizer.normalize(raw==null?"":raw.trim().toLowerCase(Locale.ROOT),Normalizer.Form.NFD).replaceAll("\\p{M}+",""); return key.equals("epico") ? "epico" : key.equals("lendario") ? "lendario" : key.equals("raro") ? "raro" : "comum"; }
 /**
  * Each switch maps the four keys to a display label, a strong accent colour and a pale surface
  * colour. Anything unmatched gets the common values.
  */
 private static String label(String key){switch(key){case "epico": return "Épico"; case "lendario": return "Lendário"; case "raro": return "Raro"; default: return "Comum";}} private static int accent(String key){switch(key){case "epico": return Color.rgb(123,63,181); case "lendario": return Color.rgb(184,128,0); case "raro": return Color.rgb(22,119,183); default: return Color.rgb(94,108,128);}} private static int surface(String key){switch(key){case "epico": return Color.rgb(239,224,255); case "lendario": return Color.rgb(255,240,181); case "raro": return Color.rgb(222,241,255); default: return Color.rgb(235,239,245);}}
 /**
  * shape draws a top-left to bottom-right gradient with a corner radius given in dp. text sets its
  * size in sp, the default unit of setTextSize. dp rounds the density-scaled value to whole
  * pixels.
  */
 private GradientDrawable shape(int[] colors,int radius){GradientDrawable result=new GradientDrawable(GradientDrawable.Orientation.TL_BR,colors);result.setCornerRadius(dp(radius));return result;} private TextView text(String value,int size,int color,boolean bold){TextView result=new TextView(getContext());result.setText(value);result.setTextSize(size);result.setTextColor(color);if(bold)result.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return result;} private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
