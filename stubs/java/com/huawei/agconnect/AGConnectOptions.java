// Stand-in for the Huawei HMS push SDK (not served by any registry here); only the members this app calls.
package com.huawei.agconnect;

import android.content.Context;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

/** The values of agconnect-services.json, read by a path such as "client/app_id". */
public class AGConnectOptions {
    private final Context context;

    AGConnectOptions(Context context) {
        this.context = context;
    }

    /** The value at path, or null when the file or the value is absent. */
    public String getString(String path) {
        try (InputStream in = context.getAssets().open("agconnect-services.json")) {
            Object node = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String key : path.split("/")) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
            }
            return node == null ? null : node.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
