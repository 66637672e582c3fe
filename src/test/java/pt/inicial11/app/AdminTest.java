/*
 * Robolectric tests for the admin tools: entering final results with cascading filters, sending a
 * live score and approving it, and the refusals a non-admin account meets. adminAccount signs Ana
 * in as a 30-year-old and waits for the "Validar resultados em direto" entry on the Conta tab
 * before returning the main screen. Progress is measured by counting "Guardar e terminar jogo"
 * buttons and by reading match data back from the server.
 */
package pt.inicial11.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AdminTest extends Host {
    private MainActivity adminAccount() throws Exception {
        age(30);
        signIn(ANA, ANA_PASSWORD);
        MainActivity activity = main().get();
        tap(activity, "Conta");
        waitForText(activity, "Validar resultados em direto");
        return activity;
    }

    /**
     * Counts the "Guardar e terminar jogo" buttons anywhere in the screen; the tests use this as
     * the number of pending games listed.
     */
    private static int saveButtons(ResultsActivity results) { return (int) views(root(results), android.widget.Button.class).stream().filter(button -> button.getText().toString().equals("Guardar e terminar jogo")).count(); }

    @Test public void resultSavedLeavesThePendingListAndFiltersCascade() throws Exception {
        MainActivity activity = adminAccount();
        tap(activity, "Inserir resultados");
        ResultsActivity results = next(activity, ResultsActivity.class);
        // Four pending games are expected at first; the first two EditTexts are the first game's
        // scores, and the assertion below ties that game to match 5.
        waitFor("pending games", () -> saveButtons(results) == 4);
        List<EditText> scores = views(root(results), EditText.class);
        scores.get(0).setText("3"); scores.get(1).setText("0");
        tap(results, "Guardar e terminar jogo");
        // Saving must both show the toast and drop the count from 4 to 3, so the saved game leaves
        // the pending list.
        waitFor("saved", () -> "Resultado guardado.".equals(ShadowToast.getTextOfLatestToast()) && saveButtons(results) == 3);
        assertEquals(3, new ApiClient(app).get("match&match_id=5").getJSONObject("match").getInt("home_score"));

        // Choosing item 1 in the second spinner narrows the list to 2 games, one of which shows
        // the extra-time option.
        views(root(results), Spinner.class).get(1).setSelection(1);
        waitForText(results, "Houve prolongamento");
        assertEquals(2, saveButtons(results));

        // A competition with no divisions leaves a filter at 0: the games are not fetched and the
        // spinner must stop.
        views(root(results), Spinner.class).get(0).setSelection(1);
        // The wait passes only once the first spinner shows the Braga association, two games are
        // listed and GD Prado is on screen.
        waitFor("Braga options", () -> "Associação de Futebol de Braga".equals(String.valueOf(views(root(results), Spinner.class).get(0).getSelectedItem())) && saveButtons(results) == 2 && shows(results, "GD Prado"));
        views(root(results), Spinner.class).get(1).setSelection(1);
        waitFor("no divisions", () -> "Supertaça AF Braga".equals(String.valueOf(views(root(results), Spinner.class).get(1).getSelectedItem())));
        // Passes when no ProgressBar is left anywhere in the view tree after the empty-division
        // selection.
        waitFor("spinner stopped", () -> views(root(results), ProgressBar.class).isEmpty());
    }

    @Test public void failedFirstOptionsFetchShowsTheErrorAndNonAdminsAreRefused() throws Exception {
        age(30);
        signIn(BRUNO, BRUNO_PASSWORD);
        // Bruno is signed in but is not the admin account; the results screen shows the load error
        // and the review screen shows the admins-only message.
        ResultsActivity results = open(ResultsActivity.class, new Intent(app, ResultsActivity.class));
        waitForText(results, "Não foi possível carregar os resultados.");
        LiveReviewActivity review = open(LiveReviewActivity.class, new Intent(app, LiveReviewActivity.class));
        waitForText(review, "Esta área é reservada aos administradores.");
    }

    @Test public void liveScoreSentApprovedAndShownOnTheMatch() throws Exception {
        MainActivity activity = adminAccount();
        tap(activity, "Jogos");
        tap(activity, "Resultados em direto");
        LiveSubmitActivity live = next(activity, LiveSubmitActivity.class);
        // The header uses two spaces on each side of "×", and the text must match exactly.
        waitForText(live, "SC Vila Real  ×  CD Sabrosa");
        List<EditText> scores = views(root(live), EditText.class);
        scores.get(0).setText("1"); scores.get(1).setText("0");
        tap(live, "Enviar resultado");
        waitFor("sent", () -> "Resultado enviado para validação.".equals(ShadowToast.getTextOfLatestToast()));
        tap(activity, "Conta");
        tap(activity, "Validar resultados em direto");
        LiveReviewActivity review = next(activity, LiveReviewActivity.class);
        // The submitted 1–0 waits for review; after "Validar" the queue is empty and match 5
        // itself shows 1 – 0 with its division and round.
        waitForText(review, "SC Vila Real  1 – 0  CD Sabrosa");
        tap(review, "Validar");
        waitForText(review, "Não há resultados por validar.");
        MatchActivity match = open(MatchActivity.class, new Intent(app, MatchActivity.class).putExtra("match_id", 5));
        waitForText(match, "1  –  0");
        assertTrue(shows(match, "Divisão de Honra  ·  Jornada 3"));
    }
}
