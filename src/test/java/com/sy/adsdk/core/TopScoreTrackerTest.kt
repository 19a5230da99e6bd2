package com.sy.adsdk.core

import com.sy.adsdk.core.TopScoreTracker.ScalarScore
import com.sy.adsdk.core.TopScoreTracker.VectorScore
import org.junit.Assert.assertEquals
import org.junit.Test

class TopScoreTrackerTest {
    @Test
    fun keepsTheThreeLargestMagnitudesInOrder() {
        val t = TopScoreTracker()
        listOf(ScalarScore(1f), VectorScore(1f, -2f, 3f), ScalarScore(-4f), ScalarScore(2f), ScalarScore(6f),
            ScalarScore(0.5f)).forEach { t.addScore(it) }
        // The later 6 ties the vector's 6 and so takes second place; the last 0.5 beats none and is ignored.
        assertEquals(listOf("1.0_-2.0_3.0", "6.0", "-4.0"), listOf(t.best.format(), t.second.format(), t.third.format()))
        assertEquals(3, t.count)
    }
}
