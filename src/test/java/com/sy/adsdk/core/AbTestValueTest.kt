/*
 * Checks that AbTestValue.parseAbValue gives a device in an open group the value part, read as the
 * default's type, and otherwise gives the default.
 */
package com.sy.adsdk.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AbTestValueTest {
    @Test
    fun openGroupsGetTheTypedValueOthersTheDefault() {
        // "10_4_v": ten groups, 0..4 open; "dev-2" falls in group 4, "dev-3" in group 5.
        assertEquals(42, AbTestValue.parseAbValue("k", "dev-2", "10_4_42", 0))
        assertEquals(true, AbTestValue.parseAbValue("k", "dev-2", "10_4_true", false))
        assertEquals(2.5, AbTestValue.parseAbValue("k", "dev-2", "10_4_2.5", 1.0), 0.0)
        assertEquals("on", AbTestValue.parseAbValue("k", "dev-2", "10_4_on", "off"))
        assertEquals(0, AbTestValue.parseAbValue("k", "dev-3", "10_4_42", 0))
        // x can't be read as an Int, so the default comes back.
        assertEquals(0, AbTestValue.parseAbValue("k", "dev-2", "10_4_x", 0))
        // A non-numeric group count or a bare value also yields the default.
        assertEquals(0, AbTestValue.parseAbValue("k", "dev-2", "ten_4_42", 0))
        assertEquals(0, AbTestValue.parseAbValue("k", "dev-2", "42", 0))
        // A Short default comes back unchanged even for open group 4.
        assertEquals(7.toShort(), AbTestValue.parseAbValue("k", "dev-2", "10_4_42", 7.toShort()))
    }
}
