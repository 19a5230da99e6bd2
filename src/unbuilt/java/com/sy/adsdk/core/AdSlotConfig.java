/*
 * Slot configuration on top of BaseAdSlotConfig, adding display-type resolution, ad type lookup
 * and conversion of the slot's request data into an AdReport. Inherited fields such as
 * interactionType, price and requestId are read directly.
 */
package com.sy.adsdk.core;

import com.sy.adsdk.api.internal.AdCodeConfig;

import org.json.JSONObject;

public class AdSlotConfig extends BaseAdSlotConfig {
    public boolean skipEnabled = false;
    public boolean showCloseButton = true;

    public AdSlotConfig(JSONObject jsonObj) {
        super(jsonObj);
    }

    /**
     * Type 3 falls back to 1 when the shake threshold is 0 or the remote switch is off. Type 2
     * falls back to 1 when the slide distance is 0. Other types pass through, and an exception
     * yields 1. E.g. type 3 with threshold 2.5 and the switch off returns 1.
     */
    public int getDisplayType() {
        try {
            int displayType = interactionType;
            if (displayType == 3) {
                if (getShakeThreshold() == 0.0) {
                    displayType = 1;
                } else {
                    // The remote "enableShake" switch is read once and cached
                    if (ShakeSettings.enabled == null) {
                        Boolean enabled = (Boolean) RemoteConfig.getValueOrDefault(RemoteConfig.instance, AdSdk.instance.getConfig(), "enableShake", Boolean.TRUE, null, 8);
                        // A null lookup result is cached as TRUE so the lookup is not repeated;
                        // the cache is static, so later remote changes are not picked up here.
                        ShakeSettings.enabled = enabled != null ? enabled : Boolean.TRUE;
                    }
                    Boolean shakeEnabled = ShakeSettings.enabled;
                    if (shakeEnabled != null && !shakeEnabled) {
                        displayType = 1;
                    }
                }
            }
            if (displayType == 2) {
                if (getSlideDistance() == 0) {
                    return 1;
                }
            }
            return displayType;

        } catch (Exception e) {
            SdkLogger.instance.error(e);
            return 1;
        }
    }

    /**
     * Returns 0 when no ad code config is attached.
     */
    public int getAdTypeCode() {
        AdCodeConfig config = adCodeConfig;
        return config == null ? 0 : config.getAdType();
    }

    public boolean isSwitchOn() {
        return SdkSettings.Companion.getInstance().switchOn;
    }

    /**
     * adn stays unset without an ad code config; fdop is stored as 1 or 0 while reused goes in
     * unchanged.
     */
    public AdReport buildReport() {
        AdReport report = new AdReport();
        if (adCodeConfig != null) {
            report.adn = adCodeConfig.getAdn()+"";
        }
        report.codeId = getCodeId();
        report.adnCodeId = getAdnCodeId();
        report.requestId = requestId;
        report.traceId = traceId;
        report.price = price;
        report.priority = priority;
        report.loadTime = loadTime;
        report.put("reqcountofday", requestCountOfDay);
        report.source = source;
        report.put("reuse", reused);
        report.put("fdop", fdop ? 1 : 0);
        return report;
    }

    public AdSlotConfig() {}
}
