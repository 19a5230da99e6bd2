package com.dranodor.core

/**
 * Holds the default logger and push receiver, plus the caller-supplied ones.
 */
class DranoDorHandler {
     var callLogger: DranoDorLogger? = null
     var callPushReceiver: DranoDorReceiver? = null
     val logger: DranoDorLogger = DefaultDranoDorLogger(this)
    /**
     * Must stay below logger, because this initializer reads logger and would see null if declared
     * first.
     */
    var pushReceiver: DefaultDranoDorReceiver = DefaultDranoDorReceiver(this, logger)

    fun getPushReceiverAsDranoDorReceiver(): DranoDorReceiver {
        return pushReceiver
    }

}
