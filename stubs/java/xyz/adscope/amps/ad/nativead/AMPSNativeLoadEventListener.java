// Stand-in for the AMPS ad SDK (an ad service, not served by any registry here); only the members this
// app calls. Nothing is fetched: a request with a space id loads a plain placeholder ad.
package xyz.adscope.amps.ad.nativead;

import java.util.List;
import xyz.adscope.amps.ad.nativead.inter.AMPSNativeAdExpressInfo;
import xyz.adscope.amps.common.AMPSError;

public abstract class AMPSNativeLoadEventListener {
    public abstract void onAmpsAdLoad(List<AMPSNativeAdExpressInfo> resultList);

    public abstract void onAmpsAdFailed(AMPSError ampsError);
}
