// Stand-in for Firebase Cloud Messaging, a push service: its client gets tokens and messages only from
// Google's servers, which can't be reached here. Only the members this app calls.
package com.google.firebase.messaging;

import android.net.Uri;
import java.util.HashMap;
import java.util.Map;

/** An FCM message: an optional notification block (title, body, image) and data pairs. */
public class RemoteMessage {
    private final Notification notification;
    private final Map<String, String> data;

    /** A message whose title, body and imageUrl are all null has no notification block. */
    public RemoteMessage(String title, String body, String imageUrl, Map<String, String> data) {
        notification = title == null && body == null && imageUrl == null
                ? null : new Notification(title, body, imageUrl == null ? null : Uri.parse(imageUrl));
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final Uri imageUrl;

        Notification(String title, String body, Uri imageUrl) {
            this.title = title;
            this.body = body;
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public Uri getImageUrl() {
            return imageUrl;
        }
    }
}
