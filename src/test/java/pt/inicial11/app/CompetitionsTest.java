/*
 * Drives the competitions tab from the main screen. It first leaves the tab before its list can
 * arrive, then picks an association, checks its cup and league groups, and opens a league whose
 * standings and rounds are read from the visible views.
 */
package pt.inicial11.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import org.junit.Test;

public class CompetitionsTest extends Host {
    @Test public void associationThenCompetitionThenLeagueStandings() {
        age(30);
        MainActivity activity = main().get();
        // A tab left before its list arrives keeps the next tab's content and no spinner.
        tap(activity, "Competições");
        tap(activity, "Conta");
        // settle gives the abandoned list request about a second to answer, so a late reply drawn
        // over the account tab would show in the checks below.
        settle();
        assertTrue(shows(activity, "Entra para acederes à caderneta e às funcionalidades da tua conta."));
        assertFalse(shows(activity, "Associação de Futebol de Vila Real"));
        assertTrue(views(root(activity), ProgressBar.class).isEmpty());
        tap(activity, "Competições");
        tap(activity, "Associação de Futebol de Vila Real");
        waitForText(activity, "Taça AF Vila Real");
        assertTrue(shows(activity, "‹ Associações") && shows(activity, "Taça") && shows(activity, "Liga"));
        tap(activity, "Divisão de Honra");
        LeagueActivity league = next(activity, LeagueActivity.class);
        // The standings check joins all visible texts in tree order with bars, so each row reads
        // position, team, played, won, drawn, lost, goals for, goals against and points.
        waitForText(league, "Classificação");
        // Sabrosa and Vila Real both have 4 points; Sabrosa leads on goal difference.
        assertTrue(views(root(league), android.widget.TextView.class).stream().map(view -> view.getText().toString()).reduce("", (a, b) -> a + "|" + b)
            .contains("|1|CD Sabrosa|2|1|1|0|3|1|4|2|SC Vila Real|2|1|1|0|4|3|4|"));
        assertTrue(shows(league, "Jornada 4") && shows(league, "SC Vila Real   –   CD Sabrosa") && shows(league, "SC Vila Real   2 – 1   GD Alijoense"));
    }
}
