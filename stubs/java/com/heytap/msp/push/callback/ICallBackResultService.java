// Stand-in for the OPPO (HeyTap) push SDK (not served by any registry here); only the members this app calls.
package com.heytap.msp.push.callback;

/** What HeytapPushManager.register answers: responseCode 0 with the register id on success. */
public interface ICallBackResultService {
    void onRegister(int responseCode, String registerID);

    void onError(int errorCode, String message);
}
