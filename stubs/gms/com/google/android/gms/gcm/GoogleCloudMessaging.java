/*
 * Stand-in for Google Cloud Messaging, which is not served: registration makes an id locally, and
 * message types are read from the received intent the way GCM carries them.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Returns a registration id made for this app and the given senders. */
    public String register(String... senderIds) throws IOException {
        return mContext.getPackageName() + ":" + String.join(",", senderIds);
    }

    /** GCM puts the type in the "message_type" extra and leaves it out for plain messages. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
