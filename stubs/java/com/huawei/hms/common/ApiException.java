// Stand-in for the Huawei HMS push SDK (not served by any registry here); only the members this app calls.
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
