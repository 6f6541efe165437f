package nordadex.cloudio.droid100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import nordadex.cloudio.droid100.server.StubServer;

/**
 * Runs the app's jobs against the stand-in server, started in-process for each test with
 * server.url pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    protected static final String DEVICE_ID = "robolectric-device-1";

    protected StubServer server;
    protected App app;

    @Before
    public void startServer() throws IOException {
        server = StubServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: the loaders answer on background threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Starts the launcher activity as a launcher does; it saves the device id and type. */
    protected SplashActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** Fills in and sends LogInFragment's form in LoginActivity. */
    protected LoginActivity submitLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editText_username)).setText(email);
        ((EditText) login.findViewById(R.id.editText_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /** Launches the app and logs the device in through the login call. */
    protected void logIn(String email, String password) {
        launch();
        submitLogin(email, password);
        waitFor("log-in", app::isLoggedIn);
    }

    /** Starts MainActivity and waits for its device check and its first content. */
    protected MainActivity startMain(Intent intent) {
        return startMainController(intent).get();
    }

    /** As startMain, for tests that go on to drive MainActivity's lifecycle or send it intents. */
    protected ActivityController<MainActivity> startMainController(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor("the device check", () -> controller.get().getSupportLoaderManager().getLoader(MainActivity.CHECK_DEVICE_LOADER_ID) == null);
        return controller;
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void assertStarted(Class<? extends Activity> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    protected static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Taps an item of a list, grid or TwoWayView as a user would. */
    protected static void tap(AdapterView<?> list, int position) {
        View item = list.getAdapter().getView(position, null, list);
        list.performItemClick(item, position, list.getAdapter().getItemId(position));
    }
}
