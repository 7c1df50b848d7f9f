/*
 * Runs renderManifest end to end, checking PNG sizes and pixels and the JSON lines printed to
 * stdout.
 */
package ee.alnera.composeai.daemon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DaemonMainTest {
    /**
     * Each test instance writes into a fresh temp directory, so listFiles sees only this run's
     * images.
     */
    private val outDir = createTempDirectory().toFile()

    private fun png(name: String) = Bitmap.makeFromImage(Image.makeFromEncoded(File(outDir, "$name.png").readBytes()))

    /**
     * Swaps System.out for a buffer so the JSON lines can be parsed, and restores it in finally
     * even when rendering throws; blank lines are dropped.
     */
    private fun runManifest(manifest: File): Pair<Boolean, List<String>> {
        val stdout = System.out
        val captured = ByteArrayOutputStream()
        System.setOut(PrintStream(captured, true))
        try {
            return renderManifest(manifest, outDir) to captured.toString().lines().filter { it.isNotBlank() }
        } finally {
            System.setOut(stdout)
        }
    }

    @Test
    fun `the example manifest renders to sized PNGs with one JSON line each`() {
        val (ok, lines) = runManifest(File("src/test/resources/previews.json"))
        assertTrue(ok)
        val sizes = outDir.listFiles()!!.associate { it.nameWithoutExtension to png(it.nameWithoutExtension).let { b -> b.width to b.height } }
        // The wrapped entry is cropped to its measured 48 x 48, and the provider entry yields the
        // index-suffixed files sizes_0 and sizes_1.
        assertEquals(
            mapOf("sized" to (100 to 60), "device" to (120 to 80), "wrapped" to (48 to 48), "sizes_0" to (10 to 10),
                "sizes_1" to (20 to 20), "night" to (50 to 50), "missing-wrapper" to (40 to 40)),
            sizes,
        )
        // Bottom-right pixel: a night preview with no colour given gets the black default.
        assertEquals(Color.Black.toArgb(), png("night").getColor(49, 49))
        assertEquals(Color.Red.toArgb(), png("sized").getColor(20, 20))
        val json = lines.map { Json.parseToJsonElement(it).jsonObject }
        // Exactly one JSON line per PNG, matched by base name.
        assertEquals(sizes.keys.sorted(), json.map { File(it["png"]!!.jsonPrimitive.content).nameWithoutExtension }.sorted())
        val sized = json.first { it["id"]!!.jsonPrimitive.content == "sized" }
        assertEquals("#FFFFFFFF", sized["background"]!!.jsonPrimitive.content)
        assertEquals("#FFFF0000", sized["theme"]!!.jsonObject["colors"]!!.jsonObject["primary"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a missing function fails its entry only and a round device is clipped`() {
        val manifest = File(outDir, "manifest.json")
        manifest.writeText(
            """[{"id":"gone","className":"ee.alnera.composeai.samples.SamplePreviewsKt","functionName":"Gone"},
               {"id":"round","className":"ee.alnera.composeai.samples.SamplePreviewsKt","functionName":"PrimarySquare",
                "device":"id:wearos_small_round","density":1}]"""
        )
        // The missing Gone entry makes the result false, yet the round entry after it still
        // renders.
        assertFalse(runManifest(manifest).first)
        val round = png("round")
        // The device is 192 x 192 at density 1. The bottom-left corner lies outside the circle
        // clip and stays 0, while the bottom-edge centre shows the white background.
        assertEquals(listOf(0, Color.White.toArgb()), listOf(round.getColor(0, 191), round.getColor(96, 191)))
    }
}
