/*
 * Robolectric tests for the sticker album: paging and filters, buying and opening packs, refusing
 * a pack the balance cannot cover, and a trade proposed by one account and accepted by the other.
 * The album helper signs in as a 30-year-old and waits for a first toast before opening Caderneta
 * from the Jogos tab. Card counts on screen come from StickerCardView instances, and quantities
 * are read back from the server's "album" data.
 */
package pt.inicial11.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AlbumTest extends Host {
    /** Opens the album from the games tab, signed in as the given user. */
    private AlbumActivity album(String email, String password) throws Exception {
        age(30);
        signIn(email, password);
        MainActivity activity = main().get();
        // Waits for any toast to appear before navigating to the album.
        waitFor("daily points", () -> ShadowToast.getTextOfLatestToast() != null);
        tap(activity, "Jogos");
        tap(activity, "Caderneta");
        AlbumActivity album = next(activity, AlbumActivity.class);
        waitForText(album, "Caderneta 11Inicial");
        return album;
    }

    private static int cards(android.app.Activity activity) { return views(root(activity), StickerCardView.class).size(); }

    /**
     * Returns the quantity of the card with the given id in the signed-in account's album, or -1
     * when that id is absent.
     */
    private int quantity(int card) throws Exception {
        JSONArray cards = new ApiClient(app).getAuth("album").getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) if (cards.getJSONObject(i).getInt("id") == card) return cards.getJSONObject(i).getInt("quantity");
        return -1;
    }

    @Test public void cardsArePagedAndTheFiltersNarrowTheGrid() throws Exception {
        AlbumActivity album = album(ANA, ANA_PASSWORD);
        // Page 1 shows 24 of the 30 cards, and page 2 shows the remaining 30 − 24 = 6.
        assertEquals(24, cards(album));
        assertTrue(shows(album, "Página 1 de 2 · 30 cromos") && shows(album, "30") && shows(album, "repetidos"));
        tap(album, "Seguinte ›");
        assertEquals(6, cards(album));
        tap(album, "Tenho");
        // The owned filter gives 9 and the missing filter 21, which together make the 30 cards of
        // the album.
        assertEquals(9, cards(album));
        tap(album, "Repetidos");
        assertEquals(4, cards(album));
        tap(album, "Em falta");
        assertEquals(21, cards(album));
        tap(album, "Todos");
        views(root(album), Spinner.class).get(0).setSelection(3);
        // Item 3 of the first spinner leaves 5 cards, all of CD Sabrosa per the wait's label.
        waitFor("CD Sabrosa only", () -> cards(album) == 5);
    }

    @Test public void packIsBoughtOpenedAndTooFewPointsAreRefused() throws Exception {
        AlbumActivity album = album(ANA, ANA_PASSWORD);
        tap(album, "Comprar e abrir pacotes");
        PackActivity packs = next(album, PackActivity.class);
        tap(packs, "Comprar por 50 pontos");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForText(packs, "Pacote comprado. Abre-o em Os meus pacotes.");
        tap(packs, "Abrir pacote");
        waitForText(packs, "Pacote aberto");
        assertTrue(shows(packs, "Saldo: 260 pontos"));
        assertEquals(5, cards(packs));
        // Opening the pack shows 5 cards and a balance of 260, and the third mission's progress
        // becomes 1.
        assertEquals(1, new ApiClient(app).getAuth("missions_state").getJSONArray("items").getJSONObject(2).getInt("progress"));

        AlbumActivity poor = album(BRUNO, BRUNO_PASSWORD);
        tap(poor, "Comprar e abrir pacotes");
        PackActivity shortOfPoints = next(poor, PackActivity.class);
        waitForText(shortOfPoints, "Ainda não tens pontos suficientes.");
        // Bruno's balance of 70 is below the 250-point pack, so its button is disabled.
        assertFalse(((Button) find(shortOfPoints, "Comprar por 250 pontos")).isEnabled());
        // perform sends the purchase without the disabled button; the server refuses it, and the
        // balance stays at 70.
        shortOfPoints.perform("caderneta_buy_pack", "pack_id", 2);
        waitForText(shortOfPoints, "Não tens pontos suficientes para este pacote.");
        assertTrue(shows(shortOfPoints, "Saldo: 70 pontos"));
    }

    @Test public void tradeProposedByOneUserIsAcceptedByTheOther() throws Exception {
        AlbumActivity album = album(BRUNO, BRUNO_PASSWORD);
        tap(album, "Trocar cromos repetidos");
        TradeActivity bruno = next(album, TradeActivity.class);
        waitForText(bruno, "Procurar utilizador");
        field(bruno, "Nome ou utilizador (mínimo 3 letras)").setText("An");
        tap(bruno, "Procurar utilizador");
        // Two letters are rejected locally with a toast, before any search runs.
        assertEquals("Escreve pelo menos 3 letras.", ShadowToast.getTextOfLatestToast());
        field(bruno, "Nome ou utilizador (mínimo 3 letras)").setText("ana");
        tap(bruno, "Procurar utilizador");
        tap(bruno, "Ana Ferreira");
        waitForText(bruno, "Destinatário: Ana Ferreira");
        tap(bruno, "Propor troca");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("proposal", () -> "Proposta enviada.".equals(ShadowToast.getTextOfLatestToast()));
        // Right after the proposal Bruno still holds 2 of card 3, so proposing alone moves no
        // cards.
        assertEquals(2, quantity(3));

        signIn(ANA, ANA_PASSWORD);
        TradeActivity ana = open(TradeActivity.class, new Intent(app, TradeActivity.class));
        waitForText(ana, "Bruno Matos oferece Tiago Morais a Ana Ferreira");
        tap(ana, "Aceitar troca");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("trade", () -> "Troca concluída.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, quantity(3));
        assertEquals(1, quantity(1));
        signIn(BRUNO, BRUNO_PASSWORD);
        // After Ana accepts, Bruno holds 1 of card 3, down from 2, and 2 of card 1, while Ana
        // holds 1 of each.
        assertEquals(1, quantity(3));
        assertEquals(2, quantity(1));
    }
}
