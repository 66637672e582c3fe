/*
 * Robolectric tests for age-gated ads, session token handling and sign-in prompts. They check that
 * non-adults get no banner and no rewarded prompt, and that a rejected token is replaced and the
 * call run again. They also check that screens needing an account prompt for sign-in, or refuse a
 * child, and that a token failing rotation leaves the article loading anonymously with the stored
 * token cleared.
 */
package pt.inicial11.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AdsSessionTest extends Host {
    /**
     * Article text is checked in the HTML last passed to loadDataWithBaseURL on the article's
     * first WebView, not in Android views.
     */
    private static void waitForPage(ArticleActivity article, String text) {
        WebView page = views(root(article), WebView.class).get(0);
        waitFor("page with " + text, () -> shadowOf(page).getLastLoadDataWithBaseURL() != null && shadowOf(page).getLastLoadDataWithBaseURL().data.contains(text));
    }

    @Test public void nonAdultGetsNoBannerNorOfferAndAdultGetsThePlaceholder() {
        age(15);
        MainActivity teen = main().get();
        assertTrue(views(root(teen), AdView.class).isEmpty());
        tap(teen, "SC Vila Real isola-se na liderança da Divisão de Honra");
        waitForPage(next(teen, ArticleActivity.class), "por 2-1");
        // A 15-year-old gets no rewarded prompt dialog, and the view counter in
        // "news_rewarded_access" stays at 0.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, app.getSharedPreferences("news_rewarded_access", 0).getInt("news_page_views", 0));
        age(30);
        MainActivity adult = main().get();
        // An adult's main screen must hold exactly one AdView, whose text is "Publicidade".
        waitFor("placeholder banner", () -> views(root(adult), AdView.class).size() == 1 && "Publicidade".equals(views(root(adult), AdView.class).get(0).getText().toString()));
    }

    @Test public void rejectedTokenIsRotatedOnceAndTheCallReplayed() throws Exception {
        age(30);
        signIn(ANA, ANA_PASSWORD);
        String before = new SecureStore(app).token();
        // After the server clock moves 13 hours, loading the album must still work and leave a
        // different, non-empty token in SecureStore.
        server.advanceClock(13 * 3_600_000L);
        AlbumActivity album = open(AlbumActivity.class, new Intent(app, AlbumActivity.class));
        waitForText(album, "Caderneta 11Inicial");
        String after = new SecureStore(app).token();
        assertFalse(after.isEmpty());
        assertNotEquals(before, after);
        // A replay that fails for another reason reports that failure and keeps the new token.
        server.advanceClock(13 * 3_600_000L);
        ArticleActivity missing = open(ArticleActivity.class, new Intent(app, ArticleActivity.class).putExtra("article_id", 999).putExtra("title", "Notícia guardada"));
        waitForPage(missing, "Notícia guardada");
        assertFalse(new SecureStore(app).token().isEmpty());
        // Article 999 still shows the title passed in its intent, and the token has changed again.
        assertNotEquals(after, new SecureStore(app).token());
    }

    @Test public void screensThatNeedASessionPromptForSignIn() {
        age(30);
        AlbumActivity album = open(AlbumActivity.class, new Intent(app, AlbumActivity.class));
        waitForText(album, "Inicia sessão para veres a tua caderneta.");
        tap(album, "Iniciar sessão");
        next(album, LoginActivity.class);
        waitForText(open(PackActivity.class, new Intent(app, PackActivity.class)), "Inicia sessão para comprar e abrir pacotes.");
        waitForText(open(LiveSubmitActivity.class, new Intent(app, LiveSubmitActivity.class)), "Inicia sessão para enviares resultados em direto.");
        age(10);
        // At age 10 the live screen shows the age message and offers no sign-in button.
        LiveSubmitActivity child = open(LiveSubmitActivity.class, new Intent(app, LiveSubmitActivity.class));
        waitForText(child, "Os jogos e o Fantasy estão disponíveis com conta a partir dos 13 anos.");
        assertFalse(shows(child, "Iniciar sessão"));
    }

    @Test public void tokenThatFailsRotationFallsBackToTheAnonymousCall() throws Exception {
        age(15);
        // A token is stored directly without signing in; article 3 still renders its body, and
        // afterwards the stored token is empty.
        new SecureStore(app).saveToken("revogado");
        waitForPage(open(ArticleActivity.class, new Intent(app, ArticleActivity.class).putExtra("article_id", 3)), "SC Vila Real</strong>");
        assertEquals("", new SecureStore(app).token());
    }
}
