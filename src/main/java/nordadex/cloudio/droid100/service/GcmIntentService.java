/*
 * Turns push messages that arrive through a wakeful broadcast receiver into notifications, then
 * releases that receiver's wake lock. For ordinary messages, the "gcm_command" extra picks a type
 * string. sendNotification turns that type into a boolean flag in the intent that opens
 * MainActivity when the notification is tapped. Send-error and deleted-message events are shown
 * with their raw extras and carry no flag.
 */
package nordadex.cloudio.droid100.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import nordadex.cloudio.droid100.MainActivity;
import nordadex.cloudio.droid100.R;
import nordadex.cloudio.droid100.receivers.GcmBroadcastReceiver;

public class GcmIntentService extends IntentService {
    /**
     * One fixed id is passed to notify, so each new notification replaces the one already on
     * screen instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    static final String TAG = "GCMStreamBox";
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // A message with no extras posts nothing, but still reaches the wake lock release at the
        // end.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString(), "");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString(), "");

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // The "" default means a missing command compares as empty and falls to the last
                // branch instead of throwing; for example, "suspend" becomes type "suspend" and
                // later the flag suspend=true.
                if(extras.getString("gcm_command", "").equals("unlink"))
                {
                    Log.i(TAG,"Received: " + extras.toString());
                    // If "gcm_message" is absent, the null text is passed on as it is.
                    sendNotification(extras.getString("gcm_message"), "unlink");

                }
                else if(extras.getString("gcm_command", "").equals("suspend"))
                {
                    sendNotification(extras.getString("gcm_message"),"suspend");
                    Log.i(TAG,"Received: " + extras.toString());
                }
                else if(extras.getString("gcm_command", "").equals("clear_cache"))
                {
                    sendNotification(extras.getString("gcm_message"),"clear_cache");
                }
                else
                {
                    // An unknown or missing command still posts the text, but the tap opens
                    // MainActivity with no flag.
                    sendNotification(extras.getString("gcm_message"),"");
                }

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it; tapping it opens
    // MainActivity with a flag matching the command type.
    private void sendNotification(String msg,String type) {
        // The manager is looked up on every call and kept in the field.
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this,MainActivity.class);

        // At most one flag is set, and an empty type matches none, so the bundle stays empty; note
        // that type "unlink" maps to the key "should_logout", not "unlink".
        Bundle bundle = new Bundle();
        if(type.equalsIgnoreCase("unlink"))
        {
        bundle.putBoolean("should_logout",true);
        }
        else if(type.equalsIgnoreCase("suspend"))
        {
            bundle.putBoolean("suspend",true);
        }
        else if(type.equalsIgnoreCase("clear_cache"))
        {
            bundle.putBoolean("clear_cache",true);
        }
        intent.putExtras(bundle);

        // The pending intent carries the bundle built above to MainActivity when the notification
        // is tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
               intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.cloudio_icon)
                        .setContentTitle("StreamBoxTV")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);
        // Auto-cancel removes the notification once it is tapped.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
