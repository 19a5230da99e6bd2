/*
 * Registration kinds; the only constant is NOTIFICATION.
 */
package com.dranodor.core

enum class RegisterType {
    NOTIFICATION;
}
