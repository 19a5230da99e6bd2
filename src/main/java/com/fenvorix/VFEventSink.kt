/*
 * Contract for receiving a success report as a string-keyed map sorted by key.
 */
package com.fenvorix

import java.util.TreeMap

interface VFEventSink {
    fun success(report: TreeMap<String, Any>)
}
