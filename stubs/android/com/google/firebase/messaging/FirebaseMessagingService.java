/*
 * Stand-in for Google's com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud
 * Messaging).
 * Why: the Firebase clients on Maven Central need Google Play services and Google's servers to
 * deliver messages, and neither is here. This is a plain Service: whatever plays the push host
 * calls onMessageReceived directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    /**
     * Called with each delivered message. Does nothing unless overridden.
     */
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
