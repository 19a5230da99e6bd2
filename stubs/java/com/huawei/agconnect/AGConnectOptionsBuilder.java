// Stand-in for the Huawei HMS push SDK (not served by any registry here); only the members this app calls.
package com.huawei.agconnect;

import android.content.Context;

/** Builds the app's AppGallery Connect options from assets/agconnect-services.json. */
public class AGConnectOptionsBuilder {
    public AGConnectOptions build(Context context) {
        return new AGConnectOptions(context.getApplicationContext());
    }
}
