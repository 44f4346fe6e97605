/*
 * Stand-in for Google's com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging).
 * Why: the Firebase clients on Maven Central need Google Play services and Google's servers to
 * deliver messages, and neither is here. Whatever plays the push host builds a message with the
 * public constructors below: an optional notification part and a data map.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
    public static class Notification
    {
        private final String _title;
        private final String _tag;
        private final String _body;

        public Notification(String title, String tag, String body)
        {
            _title = title;
            _tag = tag;
            _body = body;
        }

        public String getTitle()
        {
            return _title;
        }

        public String getTag()
        {
            return _tag;
        }

        public String getBody()
        {
            return _body;
        }
    }

    private final Notification _notification;
    private final Map<String, String> _data;

    /**
     * Either part may be null: a null data map is kept as an empty one.
     */
    public RemoteMessage(Notification notification, Map<String, String> data)
    {
        _notification = notification;
        _data = data != null ? data : new HashMap<String, String>();
    }

    /**
     * Null for a data-only message.
     */
    public Notification getNotification()
    {
        return _notification;
    }

    public Map<String, String> getData()
    {
        return _data;
    }
}
