/*
 * Drives the log-in form against the stub server: a correct email and password log in and open
 * MainActivity, a wrong password shows the server's own message in a dialog, and empty fields are
 * caught by the form itself.
 */
package nordadex.cloudio.droid100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** LoginActivity's LogInFragment, after a launch has saved the device id and type. */
public class LogInFragmentTest extends JobTest {

    @Test
    public void goodLogInSavesTheConsumerAndStartsMain() {
        launch();
        LoginActivity login = submitLogin("anna@example.com", "secret1");
        waitFor("the log-in", app::isLoggedIn);
        // "1" is the consumer id the stub server returns for this account, saved once the log-in
        // succeeds.
        assertEquals("1", app.getConsumerId());
        assertStarted(MainActivity.class, nextStarted(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        launch();
        submitLogin("anna@example.com", "secret2");
        // The log-in loader answers on a background thread, so the dialog only appears after the
        // main looper has run its result.
        waitFor("the error dialog", () -> latestDialogMessage() != null);
        assertEquals("Wrong email or password", latestDialogMessage());
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void emptyFieldsShowTheValidationMessage() {
        launch();
        String password = app.getString(R.string.password_empty);
        String email = app.getString(R.string.email_empty);
        // No waitFor here: the validation dialog is already showing when the click returns.
        submitLogin("", "");
        // With both fields empty the two messages are joined with nothing between them, the
        // password message first.
        assertEquals(password + email, latestDialogMessage());
        submitLogin("anna@example.com", "");
        assertEquals(password, latestDialogMessage());
        submitLogin("", "secret1");
        assertEquals(email, latestDialogMessage());
    }
}
