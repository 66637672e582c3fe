/*
 * Robolectric tests that drive the account flows through the helpers inherited from Host: signing
 * in from the games gate, saving the news city, personalization and notification preferences,
 * logging out, and the account tab for a teen and for a child. Each test sets an age first, then
 * acts on the screens. It checks the results in toasts and visible text, and also in server state
 * read back with ApiClient and in the token kept by SecureStore.
 */
package pt.inicial11.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends Host {
    @Test public void signInFromTheGamesGateShowsTheServerMessageThenTheModules() {
        age(30);
        ActivityController<SeasonalEntry.Default> controller = main();
        MainActivity activity = controller.get();
        tap(activity, "Jogos");
        tap(activity, "Iniciar sessão");
        LoginActivity login = next(activity, LoginActivity.class);
        // With both fields empty, the local validation toast appears before any request is made.
        tap(login, "Entrar");
        assertEquals("Indica o email e a palavra-passe.", ShadowToast.getTextOfLatestToast());
        field(login, "Email").setText(ANA);
        field(login, "Palavra-passe").setText("errada");
        tap(login, "Entrar");
        // A wrong password must surface the server's own message on the login screen.
        waitForText(login, "Email ou palavra-passe incorretos.");
        field(login, "Palavra-passe").setText(ANA_PASSWORD);
        tap(login, "Entrar");
        // The login screen finishing, together with a non-empty stored token below, is what marks
        // a successful sign-in.
        waitFor("sign-in", login::isFinishing);
        assertFalse(new SecureStore(app).token().isEmpty());
        // The games tab is checked only after this pause and resume of the main screen: by then it
        // must show the modules title and no longer offer "Iniciar sessão".
        controller.pause().resume();
        waitForText(activity, "Desafio dos 11");
        assertFalse(shows(activity, "Iniciar sessão"));
        tap(activity, "Conta");
        waitForText(activity, "Ana Ferreira");
        assertTrue(shows(activity, ANA));
    }

    /**
     * Waits until the latest AlertDialog exists and is showing. Because the shadow keeps the last
     * dialog between steps, callers reset it before opening a new one, so that an old dialog is
     * not returned.
     */
    private static AlertDialog dialog() {
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void preferencesAreSavedAndLogoutReturnsToTheSignInPrompt() throws Exception {
        age(30);
        signIn(ANA, ANA_PASSWORD);
        MainActivity activity = main().get();
        tap(activity, "Conta");
        tap(activity, "Localidade das notícias");
        shadowOf(dialog()).clickOnItem(2);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("city saved", () -> "Preferência guardada.".equals(ShadowToast.getTextOfLatestToast()));
        // The city is read back through a separate authenticated call, so the test checks what the
        // server stored, not what the screen shows.
        assertEquals(2, new ApiClient(app).getAuth("news_preference").getInt("city_id"));

        ShadowAlertDialog.reset();
        tap(activity, "Personalização e histórico");
        ListView choice = dialog().getListView();
        assertTrue(choice.isShown() && choice.isAttachedToWindow());
        // The list must be shown and attached first; its single checkbox row appears only once the
        // list has been laid out, hence the wait.
        waitFor("checkbox row", () -> choice.getChildCount() == 1);
        CheckedTextView row = (CheckedTextView) choice.getChildAt(0);
        assertEquals("Usar o meu histórico para ordenar notícias", row.getText().toString());
        assertFalse(row.isChecked());
        // Any TextView in the dialog's window must carry the 180-day history notice.
        assertTrue(views(dialog().getWindow().getDecorView(), TextView.class).stream().anyMatch(view -> view.getText().toString().contains("guardamos por até 180 dias")));
        choice.performItemClick(row, 0, choice.getItemIdAtPosition(0));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("personalization saved", () -> "Personalização guardada.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new ApiClient(app).getAuth("news_preference").getBoolean("personalization_enabled"));

        tap(activity, "Notificações e preferências");
        NotificationPreferencesActivity notifications = next(activity, NotificationPreferencesActivity.class);
        waitForText(notifications, "Notícias da minha localidade");
        Switch cityNews = (Switch) find(notifications, "Notícias da minha localidade");
        assertFalse(cityNews.isChecked());
        cityNews.setChecked(true);
        tap(notifications, "Guardar");
        waitFor("preferences saved", () -> "Preferências guardadas.".equals(ShadowToast.getTextOfLatestToast()));
        // A fresh instance opened with the same intent loads from the server again, so the switch
        // being checked shows that the save reached the server.
        NotificationPreferencesActivity reopened = open(NotificationPreferencesActivity.class, notifications.getIntent());
        waitForText(reopened, "Notícias da minha localidade");
        assertTrue(((Switch) find(reopened, "Notícias da minha localidade")).isChecked());

        ShadowAlertDialog.reset();
        tap(activity, "Terminar sessão");
        dialog();
        press(DialogInterface.BUTTON_POSITIVE);
        waitForText(activity, "Entra para acederes à caderneta");
        // After logout the stored token is the empty string.
        assertEquals("", new SecureStore(app).token());
    }

    /**
     * The account stays signed in while the age changes: at 15 the name shows without the "Inserir
     * resultados" entry, and at 10 the under-13 message replaces the account.
     */
    @Test public void teenSeesTheAccountAndChildSeesTheUnder13Message() throws Exception {
        age(15);
        signIn(BRUNO, BRUNO_PASSWORD);
        MainActivity teen = main().get();
        tap(teen, "Conta");
        waitForText(teen, "Bruno Matos");
        assertFalse(shows(teen, "Inserir resultados"));
        age(10);
        MainActivity child = main().get();
        tap(child, "Conta");
        waitForText(child, "As contas estão disponíveis a partir dos 13 anos.");
    }
}
