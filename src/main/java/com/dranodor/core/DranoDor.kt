package com.dranodor.core

/**
 * Marks a parameter that takes a platform name such as "FCM" (DranoDorClient.defaultPlatform).
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class DranoDor
