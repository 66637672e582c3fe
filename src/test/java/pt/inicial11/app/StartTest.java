/*
 * Starts the app as the launcher does and answers the first-run birth-date picker. An adult answer
 * leads to the news tabs, and a child's answer wipes a stored session.
 */
package pt.inicial11.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends Host {
    private MainActivity launchAndAnswer(int yearsAgo) {
        // The launcher intent must resolve to an entry whose target is SeasonalEntry.Default, and
        // the application must be an Inicial11Application.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityInfo entry = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        assertEquals(SeasonalEntry.Default.class.getName(), entry.targetActivity);
        assertTrue(app instanceof Inicial11Application);
        MainActivity activity = Robolectric.buildActivity(SeasonalEntry.Default.class, launch).setup().get();
        assertTrue(shows(activity, "Bem-vindo ao matchday.example"));
        tap(activity, "Escolher data de nascimento");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        // The picker is set to exactly yearsAgo years before today; 30 passes the adult check,
        // while 9 fails the account check.
        picker.updateDate(today.get(Calendar.YEAR) - yearsAgo, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    @Test public void adultBirthDateStartsTheTabs() {
        MainActivity activity = launchAndAnswer(30);
        assertTrue(AgeGate.allowsAds(app));
        waitForText(activity, "SC Vila Real isola-se na liderança da Divisão de Honra");
        assertTrue(shows(activity, "Competições"));
        assertFalse(shows(activity, "Escolher data de nascimento"));
    }

    @Test public void childBirthDateClearsTheStoredSession() throws Exception {
        // Signing in first leaves a token in the store, so the empty token after the answer shows
        // that the child's answer removed it.
        signIn(ANA, ANA_PASSWORD);
        MainActivity activity = launchAndAnswer(9);
        assertEquals("", new SecureStore(app).token());
        assertFalse(AgeGate.allowsAccount(app));
        waitForText(activity, "SC Vila Real isola-se na liderança da Divisão de Honra");
    }
}
