/*
 * Covers the news list and the article screen. Searching narrows the list, and clearing the search
 * restores it. Opening an article first offers the rewarded ad, then renders the article's HTML in
 * a WebView whose match links open the match screen. A second article opened while the reward is
 * still running shows no prompt.
 */
package pt.inicial11.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NewsTest extends Host {
    private static final String LEADER = "SC Vila Real isola-se na liderança da Divisão de Honra", CUP = "Taça AF Vila Real decidida nos penáltis";

    @Test public void searchNarrowsTheListAndClearingRestoresIt() {
        age(30);
        MainActivity activity = main().get();
        waitForText(activity, LEADER);
        assertTrue(shows(activity, CUP));
        field(activity, "Pesquisar notícias, clubes ou localidades").setText("penáltis");
        tap(activity, "Pesquisar");
        waitForText(activity, "Limpar pesquisa");
        // waitFor is needed because the list changes only after the search request answers.
        waitFor("narrowed list", () -> !shows(activity, LEADER) && shows(activity, CUP));
        tap(activity, "Limpar pesquisa");
        // The clear button disappears once the full list is back.
        waitFor("full list", () -> shows(activity, LEADER) && shows(activity, CUP) && !shows(activity, "Limpar pesquisa"));
        field(activity, "Pesquisar notícias, clubes ou localidades").setText("basquetebol");
        tap(activity, "Pesquisar");
        // A word that no article contains gives the empty-result message.
        waitForText(activity, "Não foram encontradas notícias.");
    }

    @Test public void articleOffersTheRewardedAdThenRendersAndOpensMatchLinks() {
        age(30);
        MainActivity activity = main().get();
        tap(activity, LEADER);
        // The time is read before the prompt, so the stored reward end must fall between
        // rewardUntil of this time and rewardUntil of the time just after the press.
        long before = System.currentTimeMillis();
        ArticleActivity article = next(activity, ArticleActivity.class);
        waitFor("reward prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        long until = app.getSharedPreferences("news_rewarded_access", 0).getLong("reward_until", 0);
        assertTrue(until >= NewsOfferwallAccess.rewardUntil(before) && until <= NewsOfferwallAccess.rewardUntil(System.currentTimeMillis()));
        // The article page is the first visible WebView in the tree.
        WebView page = views(root(article), WebView.class).get(0);
        waitFor("article page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("por 2-1"));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("129 visualizações"));
        // Calling the page client's shouldOverrideUrlLoading directly plays the part of a tap on a
        // match link; the link carries match id 1.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://portal.example/jogo/1");
        MatchActivity match = next(article, MatchActivity.class);
        waitForText(match, "2  –  1");
        assertTrue(shows(match, "SC Vila Real") && shows(match, "GD Alijoense") && shows(match, "Divisão de Honra  ·  Jornada 1"));

        // While the reward runs, the next article opens with no prompt.
        ShadowAlertDialog.reset();
        // The dialog record was reset just above, so a null latest dialog at the end proves that
        // this article showed no prompt.
        tap(activity, CUP);
        WebView next = views(root(next(activity, ArticleActivity.class)), WebView.class).get(0);
        waitFor("second article", () -> shadowOf(next).getLastLoadDataWithBaseURL() != null && shadowOf(next).getLastLoadDataWithBaseURL().data.contains("SC Vila Real</strong>"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
