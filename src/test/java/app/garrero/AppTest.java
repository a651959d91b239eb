/*
 * Base class for the app's Robolectric tests. Before each test it starts a fresh BackendServer,
 * and after each test it stops the app's Volley queue and then the server. Tests drive screens
 * through type, tap and section, then call waitFor, which keeps idling the main looper so replies
 * posted from network threads reach the UI. Started Intents are drained from the application
 * shadow into a shared list; a matching wait removes its Intent, so the next wait needs a later
 * start. launch, login and guest combine these helpers into the app's entry paths.
 */
package app.garrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.BackendServer;

/**
 * Runs the app under Robolectric against a fresh stand-in backend on 127.0.0.1:8080 (the app's
 * settings), and drives its screens as a user does: type, tap, let the replies arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set in startBackend before each test; subclasses script replies with it and read the
     * requests it received.
     */
    BackendServer server;
    /**
     * Intents drained from the application shadow but not yet claimed. getNextStartedActivity
     * hands out each Intent once, so they are kept here for later waits and for assertNotStarted.
     */
    private final List<Intent> started = new ArrayList<>();

    /**
     * Runs before each test and replaces the previous test's server.
     */
    @Before
    public void startBackend() throws Exception {
        // Each test gets a new server; pooled connections to the last one would be stale.
        System.setProperty("http.keepAlive", "false");
        server = BackendServer.start(8080);
    }

    @After
    public void stopBackend() {
        // The queue is an app-wide singleton that outlives each test. Stopping it before the
        // server halts its dispatcher threads while the server is still up.
        AppController.getInstance().getRequestQueue().stop();
        server.stop();
    }

    /** Runs the main looper while replies arrive, until cond holds; fails after 10 s. */
    static void waitFor(String what, BooleanSupplier cond) {
        // The deadline is in real time, because replies come over real sockets on other threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first delivers any responses already posted to the main thread, so a
            // condition that already holds returns without a sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition met just at the limit
            // still passes; fail throws, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The short sleep between rounds gives network threads time to post; a 10 s limit
                // allows at most about 500 rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets replies arrive for the given time. */
    static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Reuses waitFor so the looper idles for the whole period. For example, runFor(300)
        // delivers whatever arrives within 300 ms. A period over 10 s would hit waitFor's timeout
        // and fail.
        waitFor(ms + " ms", () -> System.currentTimeMillis() > end);
    }

    /**
     * Opens the screen with a plain Intent that has no extras.
     */
    static <T extends Activity> T open(Class<T> screen) {
        return open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            // The Activity class comes from the Intent's component, so Intents captured from the
            // app are replayed with their extras. An Intent without a component throws a
            // NullPointerException here.
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup drives the Activity through create, start, post-create, resume and visible
            // before returning it.
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the app starts the given screen and returns the Intent it started. */
    Intent startedIntent(Class<?> screen) {
        // Matches on the component's full class name, so Intents without a component, such as
        // choosers or mail Intents, never match here.
        return started(screen.getSimpleName() + " to be started", intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(screen.getName()));
    }

    /** Waits until the app starts an Intent with this action (a share, a mail) and returns it. */
    Intent startedAction(String action) {
        // Calling equals on the given action tolerates Intents whose action is null.
        return started(action + " to be started", intent -> action.equals(intent.getAction()));
    }

    /** Checks that the app has started no screen of this class so far. */
    void assertNotStarted(Class<?> screen) {
        Intent next;
        // Drains pending starts into started without removing any, so a later startedIntent can
        // still claim them.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(next);
        }
        for (Intent intent : started) {
            assertFalse(screen.getSimpleName() + " was started", intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(screen.getName()));
        }
    }

    /**
     * Shared body of the waits. Each round drains new starts, then removes and returns the oldest
     * kept Intent the predicate accepts, so two waits for the same screen need two starts.
     */
    private Intent started(String what, Predicate<Intent> wanted) {
        // A one-element array lets the lambda hand out its match, because captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        waitFor(what, () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                started.add(next);
            }
            for (Intent intent : started) {
                if (wanted.test(intent)) {
                    found[0] = intent;
                    // The lambda returns right after the remove, so the iterator never advances
                    // over the changed list.
                    started.remove(intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits until the app starts the given screen and opens it. */
    <T extends Activity> T follow(Class<T> screen) {
        // Opens the started Intent, extras included, as a new Activity; the screen that started it
        // stays open.
        return open(startedIntent(screen));
    }

    /** The messages of the dialogs shown so far (the app's message dialogs and alerts). */
    static List<String> messages() {
        List<String> texts = new ArrayList<>();
        // getShownDialogs also lists dialogs already dismissed, so a message still counts after
        // its dialog has closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Dialogs with no platform message view, or with an empty one, such as custom-layout
            // popups, are skipped.
            if (message != null && message.getText().length() > 0) {
                texts.add(message.getText().toString());
            }
        }
        return texts;
    }

    static void waitForMessage(String text) {
        // The failure text lists the messages seen when the wait began, not those seen at the
        // timeout.
        waitFor("message \"" + text + "\", shown: " + messages(), () -> messages().contains(text));
    }

    static void waitForToast(String text) {
        // Only the latest toast is compared, so a matching toast that is followed by another one
        // before the check is missed.
        waitFor("toast \"" + text + "\", shown: " + ShadowToast.getTextOfLatestToast(),
                () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static void tap(Activity screen, int id) {
        // performClick runs the click listener at once; any request it sends still needs a waitFor
        // before its reply shows.
        screen.findViewById(id).performClick();
    }

    /** Starts the app from its launcher (Splash) and returns the LoginActivity it opens. */
    LoginActivity launch() {
        // Splash must start LoginActivity itself; follow waits for that start instead of opening
        // LoginActivity directly.
        open(Splash.class);
        return follow(LoginActivity.class);
    }

    /** Starts the app, logs in as a user does and returns the main screen it opens. */
    NavigationActivity login(String user, String password) {
        LoginActivity login = launch();
        type(login, R.id.email, user);
        type(login, R.id.password, password);
        tap(login, R.id.login);
        return follow(NavigationActivity.class);
    }

    /** Starts the app and goes on as a guest ("home"), to the main screen. */
    NavigationActivity guest() {
        tap(launch(), R.id.home);
        return follow(NavigationActivity.class);
    }

    /** Opens a section of the main screen through its drawer and returns the fragment shown. */
    static Fragment section(NavigationActivity main, int position) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Clicks the drawer row with no view, as a touch would; the position doubles as the row
        // id.
        drawer.performItemClick(null, position, position);
        // Idling lets the fragment transaction commit, so the container holds the new section's
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void assertText(String expected, Activity screen, int id) {
        assertEquals(expected, text(screen, id));
    }

    static SharedPreferences prefs() {
        // Reads the same SharedPreferences the app writes, so tests see stored values directly.
        return AppController.getInstance().getPreferences();
    }
}
