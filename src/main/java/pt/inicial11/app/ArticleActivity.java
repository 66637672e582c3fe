/*
 * Shows one news article in a WebView under a back button that closes the screen, with a spinner
 * centred over the page until content arrives. onCreate builds the views, sets up the WebView and
 * then loads by the article_id extra, or, when the id is missing or not positive, renders the
 * title, content, image and date extras directly. load fetches the article off the main thread and
 * hands it to render on the UI thread; any failure falls back to the extras. render escapes the
 * fields and builds the page with pageHtml, and every link the page tries to open goes through
 * openLink.
 */
package pt.inicial11.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ArticleActivity extends Activity {
  /**
   * Created in onCreate before configureWebView and before any load, so later calls on it never
   * see null.
   */
  private WebView articleView;
  private ProgressBar loading;

  /**
   * The spinner starts visible and is hidden only by render, which both the network path and the
   * fallback path reach.
   */
  @Override public void onCreate(Bundle savedState) {
    super.onCreate(savedState);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);
    Insets.apply(root);

    Button back = new Button(this);
    back.setText("‹  Notícias");
    back.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    back.setTextColor(Color.WHITE);
    back.setBackgroundColor(Color.rgb(17, 24, 39));
    back.setOnClickListener(view -> finish());
    root.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(58)));

    FrameLayout content = new FrameLayout(this);
    articleView = new WebView(this);
    loading = new ProgressBar(this);
    loading.setIndeterminate(true);
    content.addView(articleView, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    content.addView(loading, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
    configureWebView();
    root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);

    int id = getIntent().getIntExtra("article_id", 0);
    if (id > 0) {
      // A fresh start offers an ad first and loads from its callback; a recreated activity loads
      // straight away so the ad is not offered again.
      if (savedState == null) Ads.offerNewsArticle(this, () -> load(id));
      else load(id);
    }
    else renderFallback();
  }

  private void load(int id) {
    new Thread(() -> {
      try {
        // Runs on a plain background thread; the JSON is only used inside runOnUiThread because
        // views may be touched only on the main thread.
        JSONObject payload = new ApiClient(this).getOptionalAuth("news_detail&article_id=" + id);
        JSONObject article = payload.optJSONObject("article");
        // A reply without an article object is sent down the same fallback path as a network or
        // parse error.
        if (article == null) throw new IllegalStateException("article_not_found");
        runOnUiThread(() -> render(article));
      }
      catch (Exception ignored) { runOnUiThread(this::renderFallback); }
    }).start();
  }

  private void render(JSONObject article) {
    loading.setVisibility(View.GONE);
    String title = escape(article.optString("title"));
    String date = formatDate(article.optString("date"));
    int views = article.optInt("views", 0);
    String meta = escape(date);
    // Example: 1 view gives "  ·  1 visualização" and 3 give "  ·  3 visualizações"; 0 or a
    // missing count adds nothing after the date.
    if (views > 0) meta += "  ·  " + views + (views == 1 ? " visualização" : " visualizações");
    String image = article.optString("image");
    String cover = image.trim().isEmpty()
      ? ""
      : "<img class=\"cover\" src=\"" + escape(image) + "\" alt=\"\">";
    String html = article.optString("content_html", "");
    // HTML content from the server is used as given, while the plain-text fallback is escaped and
    // wrapped in one paragraph.
    if (html.trim().isEmpty()) html = "<p>" + escape(article.optString("content")) + "</p>";
    // The base URL lets relative image and link paths in the article resolve against the portal
    // host.
    articleView.loadDataWithBaseURL("https://portal.example/", pageHtml(title, meta, cover, html),
      "text/html", "UTF-8", null);
  }

  private void renderFallback() {
    JSONObject article = new JSONObject();
    try {
      // Missing extras leave these keys unset, so render's optString calls yield empty strings
      // instead of failing.
      article.put("title", getIntent().getStringExtra("title"));
      article.put("content", getIntent().getStringExtra("content"));
      article.put("image", getIntent().getStringExtra("image"));
      article.put("date", getIntent().getStringExtra("date"));
    } catch (Exception ignored) {}
    render(article);
  }

  private void configureWebView() {
    WebSettings settings = articleView.getSettings();
    // Scripts, DOM storage and file and content access are off, so the page can only show static
    // HTML and network images.
    settings.setJavaScriptEnabled(false);
    settings.setDomStorageEnabled(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    articleView.setBackgroundColor(Color.WHITE);
    articleView.setVerticalScrollBarEnabled(false);
    // Both overloads send the URL to openLink and return true, so the WebView itself never
    // navigates away from the article; the String overload serves older API levels.
    articleView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        openLink(request.getUrl().toString());
        return true;
      }

      @SuppressWarnings("deprecation")
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        openLink(url);
        return true;
      }
    });
  }

  /**
   * Expects title and meta already escaped; cover and body go in as given. The cover uses
   * calc(100% + 36px) with -18px side margins so it spans the body's 18px padding edge to edge.
   */
  private String pageHtml(String title, String meta, String cover, String body) {
    return "<!doctype html><html lang=\"pt\"><head>"
      + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\">"
      + "<style>"
      + "html,body{margin:0;padding:0;background:#fff;color:#111827}"
      + "body{font-family:sans-serif;font-size:18px;line-height:1.65;padding:0 18px 36px;overflow-wrap:anywhere}"
      + "h1{font-size:28px;line-height:1.2;margin:22px 0 8px;font-weight:800}"
      + "h2{font-size:23px;line-height:1.3;margin:24px 0 10px}h3,h4{line-height:1.35;margin:20px 0 8px}"
      + "small,.meta{color:#6b7280;font-size:13px;line-height:1.4}"
      + ".cover{display:block;width:calc(100% + 36px);max-width:none;height:auto;max-height:none;object-fit:contain;object-position:center;margin:0 -18px 18px;background:#f5f6f8}"
      + "p{margin:0 0 16px}ul,ol{padding-left:25px;margin:0 0 18px}li{margin:4px 0}"
      + "blockquote{border-left:4px solid #e41e2b;margin:18px 0;padding:8px 14px;background:#f8f9fa;color:#374151}"
      + "figure{margin:18px 0}figcaption{font-size:13px;color:#6b7280}"
      + "img:not(.cover){display:block;max-width:100%;height:auto;max-height:none;object-fit:contain;margin:16px auto}"
      + "a{color:#e41e2b;font-weight:700;text-decoration:underline}"
      + "strong{font-weight:800}em{font-style:italic}"
      + "</style></head><body>" + cover + "<h1>" + title + "</h1><div class=\"meta\">" + meta
      + "</div><main>" + body + "</main></body></html>";
  }

  private String escape(String value) {
    // Ampersands are replaced first so the entities added by the later replacements are not
    // escaped a second time.
    if (value == null) return "";
    return value.replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")
      .replace("'", "&#39;");
  }

  private void openLink(String url) {
    if (url == null) return;
    // Example: "/jogo/42?tab=1" or the full portal URL with that path matches with group 42 and
    // opens MatchActivity with match_id 42; other URLs fall through to an external viewer.
    Matcher matcher = Pattern.compile("(?:https?://(?:www\\.)?portal\\.example)?/jogo/(\\d+)(?:[/?#].*)?",
      Pattern.CASE_INSENSITIVE).matcher(url.trim());
    if (matcher.matches()) {
      Intent intent = new Intent(this, MatchActivity.class);
      intent.putExtra("match_id", Integer.parseInt(matcher.group(1)));
      startActivity(intent);
      return;
    }

    try {
      // Root-relative paths get the portal host prepended; an exception from startActivity, such
      // as no app to handle the URI, is swallowed.
      Uri uri = Uri.parse(url.startsWith("/") ? "https://portal.example" + url : url);
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (Exception ignored) {}
  }

  private String formatDate(String value) {
    if (value == null) return "";
    // Expects a leading YYYY-MM-DD and reorders it to DD/MM/YYYY; strings shorter than 10
    // characters are shown unchanged.
    return value.length() >= 10
      ? value.substring(8, 10) + "/" + value.substring(5, 7) + "/" + value.substring(0, 4)
      : value;
  }

  private int dp(int value) {
    // Example: with a density of 2.0, dp(58) gives 116 pixels.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
