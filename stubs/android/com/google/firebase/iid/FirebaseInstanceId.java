/*
 * Stand-in for Google's com.google.firebase.iid.FirebaseInstanceId (Firebase Cloud Messaging).
 * Why: the Firebase clients on Maven Central need Google Play services and Google's servers to
 * hand out a push token, and neither is here. This one makes a random token once per process and
 * keeps it for the life of the process; a push host that must know the device across restarts
 * would keep the token itself.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static FirebaseInstanceId _instance;

    private final String _token;

    private FirebaseInstanceId()
    {
        _token = UUID.randomUUID().toString();
    }

    public static synchronized FirebaseInstanceId getInstance()
    {
        if (_instance == null)
            _instance = new FirebaseInstanceId();
        return _instance;
    }

    public String getToken()
    {
        return _token;
    }
}
