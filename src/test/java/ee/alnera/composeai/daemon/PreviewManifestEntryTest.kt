/*
 * Checks how PreviewManifestEntry.resolved() derives pixel sizes, density, wrap flags, limits and
 * overrides from manifest JSON, and how DeviceDimensions reads device strings.
 */
package ee.alnera.composeai.daemon

import ee.alnera.composeai.daemon.devices.DeviceDimensions
import ee.alnera.composeai.daemon.devices.frameDpOverriddenBy
import ee.alnera.composeai.data.overrides.PreviewOverrides
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PreviewManifestEntryTest {
    /**
     * json is spliced in after functionName, so it must start with a comma or be empty.
     */
    private fun entry(json: String) =
        Json.decodeFromString<PreviewManifestEntry>("""{"id":"p","className":"C","functionName":"f"$json}""")

    @Test
    fun `an entry with only its names resolves to the wrapped default sandbox`() {
        val r = entry("").resolved()
        assertEquals(listOf(800, 1600), listOf(r.widthPx, r.heightPx))
        assertEquals(2f, r.density)
        assertEquals(listOf(true, true), listOf(r.wrapWidth, r.wrapHeight))
        // With no limit given, every provider value is kept.
        assertEquals(Int.MAX_VALUE, r.previewParameterLimitOverride)
        assertEquals("p", r.outputBaseName)
    }

    @Test
    fun `device frames truncate while params dp round half up`() {
        val device = ""","device":"spec:width=411dp,height=891dp,dpi=420""""
        // 411 dp at 420/160 = 2.625 is 1078.875 px. The device frame truncates this to 1078, while
        // params round it half up to 1079.
        assertEquals(1078, entry(device).resolved().widthPx)
        assertEquals(1079, entry(""","params":{"widthDp":411,"density":2.625}""").resolved().widthPx)
    }

    @Test
    fun `an explicit field beats params which beats the device`() {
        val device = """"device":"spec:width=400dp,height=800dp,dpi=320""""
        val r = entry(""",$device,"widthPx":7,"params":{"widthDp":100,"heightDp":50,"density":3}""").resolved()
        // Width 7 is explicit. Height comes from params, 50 dp x 3 = 150, rather than from the
        // device's 800 dp.
        assertEquals(listOf(7, 150), listOf(r.widthPx, r.heightPx))
        // The explicit 1.5 beats the params' 3 and the device's 320/160 = 2.
        assertEquals(1.5f, entry(""","density":1.5,"params":{"density":3,$device}""").resolved().density)
    }

    @Test
    fun `an unknown or blank device pins both axes to the sandbox`() {
        for (device in listOf("id:unknown", "")) {
            val r = entry(""","device":"$device"""").resolved()
            // Unlike an entry with no device, neither axis wraps.
            assertEquals(listOf(false, false, 800, 1600), listOf(r.wrapWidth, r.wrapHeight, r.widthPx, r.heightPx))
        }
    }

    @Test
    fun `overrides with an unknown key still decode`() {
        // The unknown newerField is dropped rather than failing the decode.
        val r = entry(""","overrides":{"fontScale":1.5,"newerField":true}""").resolved()
        assertEquals(PreviewOverrides(fontScale = 1.5f, uiMode = null), r.bakedOverrides)
    }

    @Test
    fun `device strings resolve by spec and by id`() {
        assertEquals(
            DeviceDimensions.DeviceSpec(300, 200, 2f, true),
            DeviceDimensions.resolve("spec:width=300dp,height=200dp,dpi=320,isRound=true"),
        )
        // With no dpi, 420 is used, giving a density of 2.625.
        assertEquals(420 / 160f, DeviceDimensions.resolve("spec:width=1dp,height=1dp")?.density)
        assertEquals(DeviceDimensions.DeviceSpec(393, 851, 2.75f, false), DeviceDimensions.resolve("id:pixel_5"))
        // Without an id: or spec: prefix, nothing resolves.
        assertNull(DeviceDimensions.resolve("pixel_5"))
        val tablet = DeviceDimensions.resolve("id:pixel_tablet")!!
        // Only the given axis replaces the tablet's 1280 x 800.
        assertEquals(listOf(1280 to 10, 20 to 800), listOf(tablet.frameDpOverriddenBy(null, 10), tablet.frameDpOverriddenBy(20, null)))
    }
}
