// Stand-in for the Honor push SDK (not served by any registry here); only the members this app calls.
package com.hihonor.push.sdk;

/** A message from Honor push: type 0 is pass-through, data is its content. */
public class HonorPushDataMsg {
    private final int type;
    private final String data;

    public HonorPushDataMsg(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
