// Stand-in for the Huawei HMS push SDK (not served by any registry here); only the members this app calls.
package com.huawei.hms.aaid;

import android.content.Context;
import com.huawei.hms.api.HuaweiMobileServicesUtil;
import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /**
     * The app's push token, made from its package and the platform; fails without HMS Core or
     * without the app id of agconnect-services.json.
     */
    public String getToken(String appId, String scope) throws ApiException {
        if (appId == null || appId.isEmpty()) {
            throw new ApiException(907135000, "the app id is missing");
        }
        int code = HuaweiMobileServicesUtil.isHuaweiMobileServicesAvailable(context);
        if (code != HuaweiMobileServicesUtil.SUCCESS) {
            throw new ApiException(code, "HMS Core is not available");
        }
        return context.getPackageName() + ":HUAWEI";
    }
}
