package com.dranodor.core

/**
 * Receives the platform name and its registration id, which may be null.
 */
abstract class GetRegisterIdCallback {
    abstract fun callback(platform: DranoDorPlatform?)
}
