package pt.inicial11.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pt.inicial11.host.ApiServer;
import pt.inicial11.host.DeviceKeyStore;

/**
 * Runs each test against the API stand-in on 127.0.0.1, reset to its seed, with the keystore
 * stand-in registered, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    static final String ANA = "ana@11inicial.test", ANA_PASSWORD = "golo2026", BRUNO = "bruno@11inicial.test", BRUNO_PASSWORD = "canto2026";
    static ApiServer server;
    Application app;

    @Before public void startHost() throws Exception {
        if (server == null) { server = ApiServer.start(0); System.setProperty("inicial11.api", server.base()); } else server.reset();
        DeviceKeyStore.register();
        app = RuntimeEnvironment.getApplication();
    }

    /** Answers the age gate with a birth date the given number of years ago today. */
    void age(int years) { Calendar today = Calendar.getInstance(); AgeGate.record(app, today.get(Calendar.YEAR) - years, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)); }

    void signIn(String email, String password) throws Exception {
        JSONObject reply = new ApiClient(app).post("login", new JSONObject().put("email", email).put("password", password), false);
        new SecureStore(app).saveToken(reply.getString("token"));
    }

    /**
     * Launches the tabs and waits for the news they open with. The first resume offers the
     * stand-in's newer app version; that prompt is closed here, so that the dialogs a test opens
     * are its own.
     */
    ActivityController<SeasonalEntry.Default> main() {
        boolean prompted = app.getSharedPreferences("11inicial_updates", 0).contains("prompted_version");
        ActivityController<SeasonalEntry.Default> controller = Robolectric.buildActivity(SeasonalEntry.Default.class).setup();
        if (!prompted) {
            waitFor("update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            ShadowAlertDialog.reset();
        }
        waitForText(controller.get(), "Pesquisar");
        return controller;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) { return Robolectric.buildActivity(screen, intent).setup().get(); }

    /** Builds the activity that the given one started last, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName()));
        return open(screen, intent);
    }

    /** Lets the main looper and its clock run until the condition holds, for 10 s at most. */
    static void waitFor(String what, BooleanSupplier condition) {
        for (long until = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            try { Thread.sleep(10); } catch (InterruptedException stop) { throw new IllegalStateException(stop); }
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the app's background calls settle for about a second. */
    static void settle() { long until = System.currentTimeMillis() + 1000; waitFor("a second", () -> System.currentTimeMillis() >= until); }

    /** Presses a button of the dialog shown last. */
    static void press(int button) { ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick(); idle(); }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (type.isInstance(root)) found.add(type.cast(root));
            if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    /** The view showing exactly the text, or else the first one whose text contains it. */
    static TextView find(Activity activity, String text) {
        List<TextView> all = views(root(activity), TextView.class);
        for (TextView view : all) if (view.getText().toString().equals(text)) return view;
        for (TextView view : all) if (view.getText().toString().contains(text)) return view;
        return null;
    }

    static boolean shows(Activity activity, String text) { return find(activity, text) != null; }

    static void waitForText(Activity activity, String text) { waitFor("\"" + text + "\"", () -> shows(activity, text)); }

    /** Taps the view showing the text, or the nearest tappable view around it. */
    static void tap(Activity activity, String text) {
        waitForText(activity, text);
        View view = find(activity, text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    static EditText field(Activity activity, String hint) {
        for (EditText field : views(root(activity), EditText.class)) if (hint.equals(String.valueOf(field.getHint()))) return field;
        throw new AssertionError("no field " + hint);
    }
}
