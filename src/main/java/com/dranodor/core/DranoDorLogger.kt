package com.dranodor.core

/**
 * Implementations set as callLogger receive tags already prefixed with "DranoDor".
 */
interface DranoDorLogger {
    fun log(tag: String, content: String, throwable: Throwable)
    fun log(tag: String, content: String)
}
