// Stand-in for the Huawei HMS push SDK (not served by any registry here); only the members this app calls.
package com.huawei.hms.api;

import android.content.Context;
import android.os.Build;

public class HuaweiMobileServicesUtil {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    /** HMS Core comes with Huawei's devices: SUCCESS there, SERVICE_MISSING elsewhere. */
    public static int isHuaweiMobileServicesAvailable(Context context) {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "huawei".equalsIgnoreCase(Build.BRAND)
                ? SUCCESS : SERVICE_MISSING;
    }
}
