/*
 * Exercises the games tab and each module reached from it. Four of the five tests start through
 * module(), which signs in, lets the daily points land and opens the named module, so every
 * balance read later already includes that award. The checks are made mostly on the screens, with
 * the penalty history also read back through ApiClient and a bet placed through it directly.
 */
package pt.inicial11.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GamesTest extends Host {
    /** Opens a game module from the games tab, as a signed-in adult. */
    private GameActivity module(String name) throws Exception {
        age(30);
        // The token is stored before main() builds the tabs, so the screen opens with a session.
        signIn(ANA, ANA_PASSWORD);
        MainActivity activity = main().get();
        // The daily points land first, so the balances below are known.
        waitForToast("Missão diária: +10 pontos");
        tap(activity, "Jogos");
        tap(activity, name);
        return next(activity, GameActivity.class);
    }

    /**
     * Only the latest toast is polled, so a toast that a newer one replaces before a poll is never
     * seen.
     */
    private static void waitForToast(String text) { waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast())); }

    @Test public void gamesTabListsModulesOnlyWithASessionAndOpensTheMatches() throws Exception {
        age(30);
        // The guest check and the signed-in check use two separate main screens; the second is
        // built after signIn, and every later tap goes to it.
        MainActivity guest = main().get();
        tap(guest, "Jogos");
        waitForText(guest, "Os jogos estão disponíveis para utilizadores com sessão iniciada.");
        signIn(ANA, ANA_PASSWORD);
        MainActivity activity = main().get();
        tap(activity, "Jogos");
        waitForText(activity, "Desafio dos 11");
        assertTrue(shows(activity, "Fantasy 11") && shows(activity, "Caderneta") && shows(activity, "Missões"));
        tap(activity, "Jogos e resultados");
        waitForText(activity, "Próximos");
        waitForText(activity, "Pró-Nacional  ·  Jornada 2");
        tap(activity, "Resultados");
        waitForText(activity, "Taça AF Vila Real  ·  Jornada 1");
        assertTrue(shows(activity, "1  –  1"));
    }

    @Test public void penaltyShotIsRegisteredAndTheHistoryGrows() throws Exception {
        GameActivity game = module("Desafio dos 11");
        tap(game, "Fixar direção");
        waitForText(game, "Fixa a força na zona verde");
        tap(game, "Rematar");
        waitForText(game, "Remate 1 · ");
        assertTrue(shows(game, "1/11") && shows(game, "Remate 2 de 11"));
        // Reading the challenge back from the API shows that the shot was stored by the server and
        // not only drawn on the screen.
        assertEquals(1, new ApiClient(app).getAuth("penalty_state").getJSONObject("challenge").getJSONArray("history").length());
        // Only a shot that is neither replaced nor reset reports its end.
        PenaltyPitchView pitch = views(root(game), PenaltyPitchView.class).get(0);
        // Each shot gets its own counter. Shot 0 is replaced at once by shot 1, which runs through
        // two seconds of looper time and reports; shot 2 is reset before it ends, so the expected
        // counts are {0, 1, 0}.
        int[] reports = new int[3];
        pitch.animateShot(.2f, .8f, () -> reports[0]++);
        pitch.animateShot(.7f, .3f, () -> reports[1]++);
        // idleFor moves the main looper's clock forward, and two seconds are taken as long enough
        // for a shot animation to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pitch.animateShot(.5f, .5f, () -> reports[2]++);
        pitch.resetPitch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertArrayEquals(new int[]{0, 1, 0}, reports);
    }

    @Test public void fantasyBatchSavesEditedPredictionsAndRefusesOutOfRange() throws Exception {
        GameActivity game = module("Fantasy 11");
        waitForText(game, "Guardar previsões preenchidas");
        List<EditText> fields = views(root(game), EditText.class);
        // Only the first card's two fields are filled, so the batch holds one prediction, as the
        // count in the toast confirms.
        fields.get(0).setText("2"); fields.get(1).setText("1");
        tap(game, "Guardar previsões preenchidas");
        waitForToast("1 previsões guardadas.");
        // The card is drawn again after the save, with the saved home score prefilled in its first
        // field.
        waitFor("prefilled card", () -> shows(game, "Guardar previsões preenchidas") && "2".equals(views(root(game), EditText.class).get(0).getText().toString()));
        // 25 lies outside 0 to 20. The refusal toast is read straight away without any waiting, so
        // the check happens in the app before any request returns.
        views(root(game), EditText.class).get(0).setText("25");
        tap(game, "Guardar previsões preenchidas");
        assertEquals("Preenche os dois golos (0 a 20) nos jogos escolhidos.", ShadowToast.getTextOfLatestToast());
        tap(game, "As minhas previsões");
        waitForText(game, "GD Alijoense  ×  AD Régua · Pendente · 0 pts");
    }

    @Test public void betTakesTheStakeAndShowsInMyBetsAndZeroIsRefused() throws Exception {
        GameActivity game = module("Palpites");
        waitForText(game, "Saldo: 310 pontos");
        // A zero stake is also refused at once with a toast, and the balance is left as it was.
        field(game, "Pontos a apostar").setText("0");
        tap(game, "Registar palpite");
        assertEquals("Indica um número de pontos válido.", ShadowToast.getTextOfLatestToast());
        field(game, "Pontos a apostar").setText("50");
        tap(game, "Registar palpite");
        waitForToast("Palpite registado.");
        // 310 minus the 50-point stake gives 260.
        waitForText(game, "Saldo: 260 pontos");
        tap(game, "Os meus palpites");
        waitForText(game, "GD Alijoense × AD Régua · Pendente · 50 pts");
        // Of two tabs tapped before either answers, only the last one is drawn.
        Button open = (Button) find(game, "Jogos abertos"), mine = (Button) find(game, "Os meus palpites");
        // The two clicks go out back to back with no idling in between, so both requests are in
        // flight together; settle then lets them answer in either order.
        open.performClick();
        mine.performClick();
        settle();
        // Exactly one balance line means the open-games list was not drawn alongside the bets
        // list.
        assertEquals(1, views(root(game), TextView.class).stream().filter(view -> view.getText().toString().equals("Saldo: 260 pontos")).count());
        assertTrue(shows(game, "GD Alijoense × AD Régua · Pendente · 50 pts") && !shows(game, "Registar palpite"));
    }

    @Test public void missionsShowProgressAndTheStoreReportsTheCart() throws Exception {
        GameActivity missions = module("Missões");
        // The bet is placed through the API while the missions screen is open, so the screen is
        // left and reopened to load the new progress.
        new ApiClient(app).postAuth("bet_place", new JSONObject().put("match_id", 6).put("outcome", "casa").put("stake", 10));
        tap(missions, "‹  Jogos");
        MainActivity activity = main().get();
        tap(activity, "Jogos");
        tap(activity, "Missões");
        GameActivity reloaded = next(activity, GameActivity.class);
        // With one bet of three, the percentage is 1 × 100 / 3 = 33 and two remain; the balance of
        // 300 is 310 minus the 10-point stake.
        waitForText(reloaded, "Apostador  ·  +30 pts\nRegista 3 palpites.\n33% concluída · faltam 2");
        assertTrue(shows(reloaded, "Saldo: 300 pontos"));
        // The store entry is tapped on the main screen, whose games tab still lists the modules.
        tap(activity, "Loja");
        GameActivity store = next(activity, GameActivity.class);
        waitForText(store, "12.50 €");
        assertTrue(shows(store, "Sem stock"));
        // Each tap adds one item, so the cart count reported in the toast goes from 1 to 2.
        tap(store, "Adicionar ao carrinho");
        waitForToast("Adicionado ao carrinho (1 itens).");
        tap(store, "Adicionar ao carrinho");
        waitForToast("Adicionado ao carrinho (2 itens).");
    }
}
