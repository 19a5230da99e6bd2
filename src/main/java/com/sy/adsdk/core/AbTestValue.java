/*
 * Decides per device whether an A/B-tested setting applies and, if so, converts it to the type of
 * the default. The value holds three underscore-separated parts: group count, highest open group,
 * and the setting itself. Malformed or failing input gets defaultValue.
 */
package com.sy.adsdk.core;

import android.text.TextUtils;

public class AbTestValue {

  @SuppressWarnings("unchecked")
  public static <T> T parseAbValue(String modeAbTestConfigType, String deviceId, String value, T defaultValue) {
    try {
      if (TextUtils.isEmpty(value) || TextUtils.isEmpty(deviceId)) {
        return defaultValue;
      }
      if (!value.contains("_")) {// 无下划线特殊处理
        return defaultValue;
      }
      // A setting that itself contains an underscore splits into more than three parts and is
      // rejected.
      String[] paramStrs = value.split("_");
      if (paramStrs.length != 3) {// 长度不等于3的特殊处理
        return defaultValue;
      }
      // 配置数据
      int groupLength = NumberUtil.toInt(paramStrs[0]);
      int openGroup = NumberUtil.toInt(paramStrs[1]);
      String configValue = paramStrs[2];

      if (groupLength == 0 || openGroup == 0) {
        return defaultValue;
      }
      // 设备ID符合配置则命中
      long group = -1;
      try {
        if (!TextUtils.isEmpty(deviceId)) {
          // Masking clears the sign bit, so the bucket lies in 0..groupLength-1; e.g. "10_3_5"
          // with default Integer 0 returns 5 for buckets 0 to 3 and 0 for buckets 4 to 9.
          group = (deviceId.hashCode() & 0x7FFFFFFF) % groupLength;
        }
      } catch (Throwable e) {
      }
      if (SdkLogger.enabled) {
        SdkLogger.instance.debug("abtest config key=" + modeAbTestConfigType + ", abValue=" + value + ", group=" + group);
      }
      if (group > openGroup) {
        return defaultValue;
      }

      // 需要转换的数据类型
      if (defaultValue == null) {
        return defaultValue;
      }
      // The default's runtime class picks the conversion; a non-numeric setting throws, is logged
      // below and yields the default, as does any type not listed here.
      Class<?> valueType = defaultValue.getClass();
      if (valueType == Integer.class) {
        return (T) Integer.valueOf(configValue);
      }
      if (valueType == Float.class) {
        return (T) Float.valueOf(configValue);
      }
      if (valueType == Double.class) {
        return (T) Double.valueOf(configValue);
      }
      if (valueType == Long.class) {
        return (T) Long.valueOf(configValue);
      }
      if (valueType == String.class) {
        return (T) configValue;
      }
      if (valueType == Boolean.class) {
        return (T) Boolean.valueOf(configValue);
      }
    } catch (Throwable e) {
      SdkLogger.instance.error(e);
    }
    return defaultValue;
  }

}
