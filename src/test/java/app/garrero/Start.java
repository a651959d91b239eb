/*
 * Starts the backend on port 8080, then Splash under Robolectric, and prints the screen Splash
 * opens, or Splash if it opens none; the server is stopped in finally even when a step throws.
 */
package app.garrero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/**
 * The app's start as its host runs it (README): the backend, then the launcher screen under
 * Robolectric, followed to the screen it opens, whose name is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(8080);
        try {
            Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
            Intent next = null;
            // Polls up to 500 times, idling the main looper and then sleeping 10 ms, so it waits
            // about five seconds in all before giving up.
            for (int i = 0; i < 500 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(splash).getNextStartedActivity();
                Thread.sleep(10);
            }
            // Strips the leading dot that getShortClassName gives a class in the app's own
            // package.
            System.out.println(next == null ? "Splash" : next.getComponent().getShortClassName().replaceFirst("^\\.", ""));
        } finally {
            server.stop();
        }
    }
}
