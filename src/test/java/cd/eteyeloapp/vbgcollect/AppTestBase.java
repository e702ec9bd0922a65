/*
 * Base for Robolectric tests of the whole app. Before each test it starts a StubServer on a free
 * port, points both server addresses in Constants at it, and clears static singletons and session
 * fields; after each test it stops the server. Its helpers drive LoginActivity and MainActivity
 * and wait on the main looper, where network replies are handled. A test calls logIn(), or
 * startLogin(), typeLogin() and next(), then reads the screen with shown() and latestDialog().
 */
package cd.eteyeloapp.vbgcollect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cd.eteyeloapp.vbgcollect.activities.LoginActivity;
import cd.eteyeloapp.vbgcollect.activities.MainActivity;
import cd.eteyeloapp.vbgcollect.app.AppSettings;
import cd.eteyeloapp.vbgcollect.database.DatabaseManager;
import cd.eteyeloapp.vbgcollect.helper.Constants;
import cd.eteyeloapp.vbgcollect.helper.SharedPreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: the server stand-in on a free local port, the app's static
 * state reset (each test has a new Application), the launcher activity built by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, and getPort() reports the one it took.
        server = StubServer.start(0);
        String address = "127.0.0.1:" + server.getPort();
        Constants.SERVER_ADDRESS_APN = address;
        Constants.SERVER_ADDRESS_INTERNET = address;
        // Cleared by reflection so that the preference helper and the database singleton are
        // rebuilt on the new Application instead of kept from the last test.
        for (String name : new String[]{"preferences", "editor", "ctx"})
            setStatic(SharedPreferenceHelper.class, name, null);
        setStatic(DatabaseManager.class, "instance", null);
        AppSettings.userConnected = null;
        MainActivity.CURRENT_STEP = "dashboard";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setAccessible allows writing private static fields; the null target is how Field.set
     * addresses a static field.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper (where Volley answers) until the condition holds, 15 s at most. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Runs the tasks queued on the main looper so that replies posted there are handled;
            // the short sleep gives background threads time to work.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more pass runs whatever was queued when the condition turned true, before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    protected static LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    protected static void typeLogin(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.edittextUsername)).setText(user);
        ((EditText) login.findViewById(R.id.edittextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
    }

    /** Waits for the activity to start another one, and builds that one. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // A one-element array lets the lambda, which may capture only effectively final locals,
        // hand back the intent.
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so each call sees the next start.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        if (!started[0].getComponent().getClassName().equals(expected.getName()))
            fail("started " + started[0].getComponent().getClassName());
        // Built with the started intent, so its extras reach the new activity.
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The first login of the seed's agent1, through LoginActivity, to the dashboard. */
    protected MainActivity logIn() {
        LoginActivity login = startLogin();
        typeLogin(login, "agent1", "agent123");
        MainActivity main = next(login, MainActivity.class);
        // the areas arrive after the redirection
        waitFor(() -> {
            try {
                return DatabaseManager.getInstance().countAll(cd.eteyeloapp.vbgcollect.entities.Area.class) > 0;
            } catch (Exception e) {
                // Any failure while the database is not ready counts as not yet, and the wait goes
                // on.
                return false;
            }
        });
        return main;
    }

    /** The fragment now shown in MainActivity's content frame. */
    protected static Fragment shown(FragmentActivity activity) {
        // Idling first lets pending fragment transactions commit before the lookup.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static Dialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }
}
