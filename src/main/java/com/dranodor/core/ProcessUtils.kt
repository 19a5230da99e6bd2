/*
 * Answers questions about this app's processes, services and tasks by reading ActivityManager's
 * lists of running processes, services and tasks, and can bring the app's task forward or relaunch
 * it. Each method takes a Context and queries the system service again, so no state is kept
 * between calls. setTopApp relies on isRunningForeground to skip work when the app is already in
 * front, and isMainProcess relies on the private getProcessName lookup.
 */
package com.dranodor.core

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log

object ProcessUtils {

    //判断当前是否在主进程
    fun isMainProcess(context: Context): Boolean {
        val packageName = context.packageName
        // This is empty when no running process has this pid, which makes the comparison false. A
        // process named like "pkg:remote" also differs from the package name.
        val processName = getProcessName(context)
        return packageName == processName
    }

    //根据获取进程ID来获得进程名称
    private fun getProcessName(context: Context): String {
        val pid = Process.myPid()
        var processName = ""
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The loop does not stop at a match, so if several entries shared the pid, the last one
        // would win.
        for (process in manager.runningAppProcesses) {
            if (process.pid == pid) {
                processName = process.processName
            }
        }
        return processName
    }

    /**
     * 判断应用是否活着
     */
    fun isAppAlive(context: Context, packageName: String): Boolean {
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val procInfos = activityManager.runningAppProcesses
        val n = procInfos.size
        for (i in 0 until n) {
            // This is an exact name match, so only the process named after the package counts, not
            // its "package:suffix" processes.
            if (procInfos[i].processName == packageName) {
                Log.i(
                    "NotificationLaunch",
                    String.format("the %s is running, isAppAlive return true", packageName)
                )
                return true
            }
        }
        Log.i(
            "NotificationLaunch",
            String.format("the %s is not running, isAppAlive return false", packageName)
        )
        return false
    }

    /**
     * 判断服务是否在运行
     *
     * @param mContext   context
     * @param className  判断的服务名字:包名 . 类名（例如：android.app.Service）
     * @return `true` true则服务正在运行，反之相反
     */
    fun isServiceRunning(mContext: Context, className: String): Boolean {
        val am = mContext
            .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // At most 30 running services are returned and checked, so a service beyond that count
        // reports false.
        val serviceList = am.getRunningServices(30)
        if (serviceList.size <= 0) {
            return false
        }
        var i = 0
        val serviceListSize = serviceList.size
        while (i < serviceListSize) {
            if (serviceList[i].service.className == className) {
                return true
            }
            i++
        }
        return false
    }

    /**
     * 检测栈里顶部activity所在的任务栈的task数量，在0-1
     * 说明还没暴露到后台从内存也不存在(返回true)
     */
    fun isTaskEmpty(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val list =
            manager.getRunningTasks(100)
        for (info in list) {
            //最顶部的activity所在的任务栈的表示为topActivity
            val num = info.numActivities
            Log.d(
                "SystemUtils",
                "num:" + num + " topclassname:" + info.topActivity!!
                    .className + " topActivity.packageName:" + info.topActivity!!.packageName + " context.packageName :" + context.packageName
            )
            // Any task topped by this package that holds two or more activities gives false. An
            // empty list, or only single-activity tasks, gives true; for example, numActivities 1
            // means keep looking.
            if (info.topActivity!!.packageName == context.packageName && info.numActivities > 1) {
                return false
            }
        }
        return true
    }

    /**
     * 判断当前应用程序处于前台
     */
    fun isRunningForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcessInfos = am.runningAppProcesses
        for (appProcess in runningAppProcessInfos) {
            // Both conditions must hold: foreground importance, and the process name the manifest
            // gives the application. A foreground secondary process does not count.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && appProcess.processName == context.applicationInfo.processName
            ) {
                return true
            }
        }
        return false
    }

    /**
     * 通过匹配报名将应用程序调到前台
     */
    fun setTopApp(context: Context) {
        // When the app is already in front, no task is moved.
        if (isRunningForeground(context)) {
            return
        }
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningTaskInfos =
            activityManager.getRunningTasks(100)
        for (taskInfo in runningTaskInfos) {
            // The first task whose top activity belongs to this package is moved and the loop
            // ends. With no such task, nothing happens.
            if (taskInfo.topActivity!!.packageName == context.packageName) {
                activityManager.moveTaskToFront(taskInfo.id, 0)
                return
            }
        }
    }

    /**
     * 重新打开App
     */
    fun reOpenApp(context: Context) {
        //这里是默认打开主Activity   你可以根据参数动态判断改变你想要打开的Activity
        val intent =
            context.packageManager.getLaunchIntentForPackage(context.packageName)
        // NEW_TASK lets startActivity work from a non-Activity context, and RESET_TASK_IF_NEEDED
        // lets an existing task be brought forward and reset as needed.
        intent!!.flags =
            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }
}
