package com.dranodor.core

import android.util.Log

class DefaultDranoDorLogger(private var handler: DranoDorHandler? = null) : DranoDorLogger {


    override fun log(tag: String, content: String, throwable: Throwable) {
        var tag=tag;
        // The prefix is added only when the tag lacks "DranoDor", so "Net" becomes "DranoDor-Net" and
        // an already prefixed tag is not doubled.
        if (!tag.contains("DranoDor")) {
            tag = "DranoDor-$tag"
        }
        // When a caller logger is set, it replaces Logcat output completely. Otherwise output
        // appears only while DranoDorClient.debug is on.
        handler?.callLogger?.log(tag, content, throwable) ?: run {
            if (DranoDorClient.debug) {
                Log.e(tag, content)
                throwable.printStackTrace()
            }
        }
    }

    override fun log(tag: String, content: String) {
        var tag=tag;
        if (!tag.contains("DranoDor")) {
            tag = "DranoDor-$tag"
        }
        handler?.callLogger?.log(tag, content) ?: run {
            if (DranoDorClient.debug) {
                Log.e(tag, content)
            }
        }
    }
}
