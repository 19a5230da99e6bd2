// Stand-in for the Xiaomi push SDK (not served by any registry here); only the members this app calls.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);

    void log(String content, Throwable throwable);

    void log(String content);
}
