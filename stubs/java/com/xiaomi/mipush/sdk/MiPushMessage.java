// Stand-in for the Xiaomi push SDK (not served by any registry here); only the members this app calls.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/** A Mi push message; passThrough 1 marks a pass-through message, 0 a notification. */
public class MiPushMessage implements Serializable {
    private final String title;
    private final String description;
    private final String content;
    private final int passThrough;

    public MiPushMessage(String title, String description, String content, int passThrough) {
        this.title = title;
        this.description = description;
        this.content = content;
        this.passThrough = passThrough;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public int getPassThrough() {
        return passThrough;
    }
}
