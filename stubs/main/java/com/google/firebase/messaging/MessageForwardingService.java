// Stand-in for Firebase's Unity messaging forwarding service (com.google.firebase.messaging.MessageForwardingService,
// part of the Firebase Unity SDK, not served): a JobIntentService that takes the intents the activity hands it and,
// in place of passing them to the game's C++ messaging listener, logs each message id.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class MessageForwardingService extends JobIntentService {
    private static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, MessageForwardingService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.i("MessageForwardingService", "message " + intent.getStringExtra("google.message_id"));
    }
}
