/*
 * Abstract callbacks for push events: subclasses must handle notification clicks and successful
 * registration, while the arrival and app-open hooks default to doing nothing.
 */
package com.dranodor.core

import android.content.Context

/**
 * 推送消息接收器, 需要监听推送消息, 继承这个类, 实现它的方法
 */
abstract class DranoDorReceiver {
    /**
     * 点击通知时回调这个方法, 在这里开发者可以获取通知消息.
     */
    abstract fun onNotificationMessageClicked(context: Context, message: DranoDorMessage)

    /**
     * 通知消息到达之后回调, 在这里开发者可以获取通知消息.
     */
    open fun onNotificationMessageArrived(context: Context, message: DranoDorMessage) {

    }

    /**
     * 注册成功, 获取到推送平台的token时回调这个方法.
     */
    abstract fun onRegisterSucceed(context: Context, platform: DranoDorPlatform)

    /**
     * Empty by default, so subclasses may leave it out.
     */
    open fun openAppCallback(context: Context) {

    }
}
