/*
 * Sends GCM messages the way the system would, through an ordered broadcast, then runs the
 * GcmIntentService that the receiver starts and reads the notification it posts. The tests check
 * that each command becomes a boolean extra in the notification's MainActivity intent, that a
 * message without a command still gets a notification, and that delivering the clear_cache intent
 * to a running MainActivity replaces its content fragment.
 */
package nordadex.cloudio.droid100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import nordadex.cloudio.droid100.fragments.TvFragment;
import nordadex.cloudio.droid100.service.GcmIntentService;

/** Push commands become notifications that open MainActivity with the command's extra. */
public class PushTest extends JobTest {

    /** Delivers a GCM message as the system does and runs the service that the receiver starts. */
    private Notification receive(String command) {
        // The broadcast carries the GCM receive action with the command and a text that the
        // notification shows as its content.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm_command", command).putExtra("gcm_message", "Command " + command);
        app.sendOrderedBroadcast(message, null);
        // Idling runs the receiver, which starts the service instead of handling the message
        // itself.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric records the started service without running it, so the test builds it from
        // the recorded intent and calls handleIntent directly.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read by the service's fixed id, so each receive gets the one just
        // posted.
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    @Test
    public void eachCommandBecomesItsExtraInTheNotificationsIntent() {
        // Pairs of command and extra name: unlink sets should_logout, and the other two set an
        // extra named like the command.
        String[][] commands = {{"unlink", "should_logout"}, {"suspend", "suspend"}, {"clear_cache", "clear_cache"}};
        for (String[] command : commands) {
            Notification notification = receive(command[0]);
            assertEquals("Command " + command[0], shadowOf(notification).getContentText().toString());
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            assertStarted(MainActivity.class, opens);
            assertTrue(command[0], opens.getBooleanExtra(command[1], false));
        }
    }

    @Test
    public void messageWithoutACommandBecomesAPlainNotification() {
        Notification notification = receive(null);
        // A missing command still gives a notification; its text reads "Command null" because
        // receive joins the null into the message.
        assertEquals("Command null", shadowOf(notification).getContentText().toString());
        assertStarted(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
    }

    @Test
    public void clearCacheReloadsTheCurrentContent() {
        logIn("anna@example.com", "secret1");
        ActivityController<MainActivity> controller = startMainController(new Intent(app, MainActivity.class));
        MainActivity main = controller.get();
        Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // The clear_cache notification's intent goes to the running activity through onNewIntent,
        // as a tap on the notification would deliver it.
        controller.newIntent(shadowOf(receive("clear_cache").contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Fragment after = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(after instanceof TvFragment);
        // A different TvFragment instance shows that the content was rebuilt, not just kept.
        assertNotSame(before, after);
    }
}
