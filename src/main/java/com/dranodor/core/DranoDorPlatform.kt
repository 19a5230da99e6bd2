/*
 * Pairs a platform name with its registration id, which may be null.
 */
package com.dranodor.core

data class DranoDorPlatform(
    val platformName: String,
    val regId: String?
)
