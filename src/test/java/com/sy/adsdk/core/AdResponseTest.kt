/*
 * Checks that AdResponse reads an ad's JSON into landing and deeplink links, the ddp flag and the
 * adm material, and what a response with none of these fields gets.
 */
package com.sy.adsdk.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdResponseTest {
    @Test
    fun parsesLinksAndTheAdmMaterial() {
        val r = AdResponse(JSONObject("""{"land":"https://l.test/p","deeplink":"app://x","ddp":1,"adm":{
            "title":{"text":"T"},"desc":{"text":"D"},"icon":{"url":"i.png","width":48,"height":48},
            "imgs":[{"url":"a.jpg","width":640,"height":320},"skip"],"videos":[{"url":"v.mp4","duration":15}]}}"""))
        assertEquals("https://l.test/p", r.landingUrl)
        assertEquals("app://x", r.deeplinkUrl)
        assertTrue(r.deeplinkDirect)
        val m = r.material
        assertEquals("T", m.title)
        assertEquals("D", m.description)
        assertEquals(listOf("i.png", 48, 48), listOf(m.icon.url, m.icon.width, m.icon.height))
        // The "skip" entry in imgs is not an object, so only one image is kept.
        assertEquals(listOf("a.jpg"), m.images.map { it.url })
        assertEquals(320, m.images[0].height)
        assertEquals(listOf("v.mp4" to 15), m.videos.map { it.url to it.duration })

        val bare = AdResponse(JSONObject("""{"ddp":2}"""))
        // A missing land reads as an empty string, not null.
        assertEquals("", bare.landingUrl)
        // ddp 2 leaves deeplinkDirect false, where ddp 1 made it true.
        assertFalse(bare.deeplinkDirect)
        assertNull(bare.material)
    }
}
