package com.dranodor.core

/**
 * Receives the platform name and its registration id, which may be null; the platform itself is
 * null when no id came within the timeout.
 */
abstract class GetRegisterIdCallback {
    abstract fun callback(platform: DranoDorPlatform?)
}
