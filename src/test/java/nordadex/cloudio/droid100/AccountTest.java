/*
 * Robolectric tests, built on JobTest and a StubServer, of the profile screen, unlinking, the
 * "should_logout" extra and the device check MainActivity runs. Each test logs in, starts
 * MainActivity, waits for the background requests, then checks the App session and which activity
 * was started next. restartServer swaps in a fresh server that knows no linked device, so the next
 * request for the logged-in device fails. assertLoggedOutToSplash holds the shared expectations
 * for every path that ends in a logout.
 */
package nordadex.cloudio.droid100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import nordadex.cloudio.droid100.fragments.ProfileFragment;
import nordadex.cloudio.droid100.server.StubServer;

/** Profile, unlink and the device check. */
public class AccountTest extends JobTest {

    /**
     * Reads a TextView of the activity by id; a cast failure means the id names some other kind of
     * view.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Forgets every linked device, as the service does when a device is removed there. */
    private void restartServer() throws Exception {
        // The server field is replaced, so every later server call in the test, such as lastQuery,
        // goes to the new instance.
        server.stop();
        server = StubServer.start();
    }

    /**
     * A logout leaves the consumer id as the empty string, not null, starts SplashActivity and
     * finishes MainActivity.
     */
    private void assertLoggedOutToSplash(MainActivity main) {
        assertFalse(app.isLoggedIn());
        assertEquals("", app.getConsumerId());
        assertStarted(SplashActivity.class, nextStarted(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void profileShowsTheConsumersDetailsAndUnlinkLogsOut() {
        logIn("anna@example.com", "secret1");
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        main.switchFragment("Profile");
        // The details arrive asynchronously; a non-empty email shows the response has been applied
        // to every field.
        waitFor("the consumer's details", () -> text(main, R.id.textView_email).length() > 0);
        assertEquals("1", text(main, R.id.textView_account));
        assertEquals("Anna", text(main, R.id.textView_firstname));
        assertEquals("Berg", text(main, R.id.textView_lastname));
        assertEquals("anna@example.com", text(main, R.id.textView_email));
        assertEquals("Main Street 1", text(main, R.id.textView_address));
        assertEquals("Oslo", text(main, R.id.textView_city));
        assertEquals("Norway", text(main, R.id.textView_country));
        assertEquals("+47 1234 5678", text(main, R.id.textView_phone));
        // The details request must send the device type and the DEVICE_ID used at log-in as query
        // parameters.
        assertEquals("android_tablet", server.lastQuery("/api/stb/get_consumer_details").get("device_type"));
        assertEquals(DEVICE_ID, server.lastQuery("/api/stb/get_consumer_details").get("device_serial_number"));

        main.findViewById(R.id.button_unlink).performClick();
        // The unlink runs in the background; waiting for the cleared session comes before checking
        // the toast and the started activity.
        waitFor("the unlink", () -> !app.isLoggedIn());
        assertEquals("Your device has been successfully unlinked.", ShadowToast.getTextOfLatestToast());
        assertLoggedOutToSplash(main);
    }

    @Test
    public void profileUnlinkOfADeviceTheServiceNoLongerKnowsLogsOutToo() throws Exception {
        logIn("anna@example.com", "secret1");
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        main.switchFragment("Profile");
        // Runs the pending fragment transaction so findFragmentById returns the ProfileFragment.
        shadowOf(Looper.getMainLooper()).idle();
        ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitFor("the consumer's details", () -> text(main, R.id.textView_email).length() > 0);
        // Restarting only after the details have loaded means only the unlink request meets a
        // server that no longer knows the device.
        restartServer();
        profile.getView().findViewById(R.id.button_unlink).performClick();
        waitFor("the unlink", () -> !app.isLoggedIn());
        assertLoggedOutToSplash(main);
    }

    @Test
    public void shouldLogoutExtraUnlinksOnStartAndOnANewIntent() {
        logIn("anna@example.com", "secret1");
        // First case: the extra arrives on the starting Intent.
        MainActivity main = startMain(new Intent(app, MainActivity.class).putExtra("should_logout", true));
        waitFor("the unlink", () -> !app.isLoggedIn());
        assertLoggedOutToSplash(main);

        logIn("anna@example.com", "secret1");
        // Second case: a controller is kept so a new Intent can be delivered to the already
        // running activity.
        ActivityController<MainActivity> controller = startMainController(new Intent(app, MainActivity.class));
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("should_logout", true));
        waitFor("the unlink", () -> !app.isLoggedIn());
        assertLoggedOutToSplash(controller.get());
    }

    @Test
    public void deviceCheckOpensTheSuspensionScreenForASuspendedConsumer() {
        logIn("bob@example.com", "secret2");
        // The second test account is one the server reports as suspended.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        waitFor("the suspension", app::isSuspended);
        // Runs pending main-thread work so the start of SuspensionActivity is recorded before
        // nextStarted reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent suspension = nextStarted(main);
        assertStarted(SuspensionActivity.class, suspension);
        assertTrue(main.isFinishing());

        SuspensionActivity screen = Robolectric.buildActivity(SuspensionActivity.class, suspension).setup().get();
        // The suspension screen's message is the first child of the content view.
        TextView message = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.suspended), message.getText().toString());
    }

    @Test
    public void deviceCheckClearsALiftedSuspensionWhenStarting() {
        logIn("anna@example.com", "secret1");
        // The flag is set locally, while the server reports this consumer as not suspended, so the
        // check must clear it and keep the log-in.
        app.setSuspensionState(true);
        startMain(new Intent(app, MainActivity.class));
        assertFalse(app.isSuspended());
        assertTrue(app.isLoggedIn());
    }

    @Test
    public void deviceCheckOfADeviceTheServiceNoLongerKnowsLogsOutOnResumeAndOnASuspendPush() throws Exception {
        logIn("anna@example.com", "secret1");
        // The server forgets the device before MainActivity starts, so the device check at start
        // already fails.
        restartServer();
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        assertLoggedOutToSplash(main);

        logIn("anna@example.com", "secret1");
        ActivityController<MainActivity> controller = startMainController(new Intent(app, MainActivity.class));
        restartServer();
        // A new Intent with the "suspend" extra runs the device check again on the running
        // activity.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("suspend", true));
        waitFor("the device check", () -> !app.isLoggedIn());
        assertLoggedOutToSplash(controller.get());
    }
}
