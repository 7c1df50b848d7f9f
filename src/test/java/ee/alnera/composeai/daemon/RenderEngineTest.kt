/*
 * Tests the render helpers directly in 60 x 60 scenes at density 1, so dp and px coincide. It
 * covers wrapper order in InvokeWithOptionalWrapper, wrapper lookup, theme capture,
 * inspection-table publishing, background resolution and the font resolver's system properties.
 * The sample previews and wrappers are reached by reflection through SamplePreviewsKt.
 */
package ee.alnera.composeai.daemon

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.reflect.getDeclaredComposableMethod
import androidx.compose.runtime.tooling.LocalInspectionTables
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Density
import ee.alnera.composeai.data.theme.ThemePayload
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class RenderEngineTest {
    private val samples = Class.forName("ee.alnera.composeai.samples.SamplePreviewsKt")
    private val square = samples.getDeclaredComposableMethod("PrimarySquare")
    private val framed = samples.getDeclaredComposableMethod("FramedSquare")
    /**
     * These are the expected colours when no theme wraps a preview, since
     * MaterialTheme.colorScheme then yields these light defaults.
     */
    private val defaults = lightColorScheme()

    private fun render(content: @Composable () -> Unit): (Int, Int) -> Color {
        val scene = ImageComposeScene(60, 60, Density(1f), content = content)
        // Pixels are copied into a PixelMap before close, so the returned lookup stays usable
        // afterwards.
        val pixels = scene.render().toComposeImageBitmap().toPixelMap()
        scene.close()
        return { x, y -> pixels[x, y] }
    }

    /** The colours at the frame's corner and at the content's centre. */
    private fun cornerAndCentre(method: androidx.compose.runtime.reflect.ComposableMethod, spec: String?, theme: String?) =
        render { InvokeWithOptionalWrapper(method, spec, theme) }.let { listOf(it(0, 0), it(20, 20)) }

    /**
     * cornerAndCentre samples (0, 0) and (20, 20). With SecondaryFrame's 8 dp frame, the corner is
     * frame and the centre falls on the square, which spans 8 to 48.
     */
    @Test
    fun `the forced theme stays outermost with a structural wrapper inside`() {
        // The blue frame shows that RedTheme wraps SecondaryFrame, so the structural wrapper sees
        // the forced secondary colour.
        assertEquals(listOf(Color.Blue, Color.Red), cornerAndCentre(framed, null, "ee.alnera.composeai.samples.RedTheme"))
        assertEquals(listOf(defaults.secondary, defaults.primary), cornerAndCentre(framed, null, null))
    }

    @Test
    fun `a non-structural declared wrapper gives way to a forced theme only`() {
        val green = "ee.alnera.composeai.samples.GreenTheme"
        // RedTheme replaces GreenTheme. A null or blank forced theme leaves GreenTheme in place,
        // and an unknown wrapper class renders unwrapped with the default primary.
        assertEquals(Color.Red, cornerAndCentre(square, green, "ee.alnera.composeai.samples.RedTheme")[1])
        assertEquals(Color.Green, cornerAndCentre(square, green, null)[1])
        assertEquals(Color.Green, cornerAndCentre(square, green, " ")[1])
        assertEquals(defaults.primary, cornerAndCentre(square, "no.such.Wrapper", null)[1])
    }

    @Test
    fun `resolveWrapperOrNull reads the spec, then the annotation`() {
        // framed resolves from its @PreviewWrapper annotation, and square only from the given
        // class name.
        assertNotNull(resolveWrapperOrNull(framed))
        assertNotNull(resolveWrapperOrNull(square, "ee.alnera.composeai.samples.GreenTheme"))
        assertNull(resolveWrapperOrNull(square, "no.such.Wrapper"))
    }

    @Test
    fun `CaptureMaterialTheme reports the theme around it`() {
        var payload: ThemePayload? = null
        render { MaterialTheme(lightColorScheme(primary = Color.Red)) { CaptureMaterialTheme { _, _, _, p -> payload = p } } }
        assertEquals("#FFFF0000", payload!!.colors["primary"])
        // Material 3 defaults: 15 text styles, displayLarge at 57 sp and extraSmall corners of 4
        // dp.
        assertEquals(15, payload!!.typography.size)
        assertEquals(57f, payload!!.typography["displayLarge"])
        assertEquals(4f, payload!!.shapes["extraSmall"])
    }

    @Test
    fun `InspectablePreviewContent publishes and fills the capture's store`() {
        val capture = PreviewSlotTableCapture()
        var published: Any? = null
        render { InspectablePreviewContent(capture) { published = LocalInspectionTables.current } }
        // The local holds the capture's own set, and composition has added at least one table to
        // it.
        assertSame(capture.store, published)
        assertTrue(capture.store.isNotEmpty())
    }

    @Test
    fun `background resolves transparent, given, night and day`() {
        // By default the background is shown, with no colour, in day mode and not cleared.
        fun spec(show: Boolean = true, color: Long = 0, night: Boolean = false, clear: Boolean = false) =
            RenderSpec(show, color, if (night) RenderSpec.SpecUiMode.DARK else RenderSpec.SpecUiMode.LIGHT, clear)
        assertNull(previewBackgroundHex(spec(clear = true)))
        // showBackground false drops even a given colour, and the hex form of a transparent
        // background is null.
        assertNull(previewBackgroundHex(spec(show = false, color = 0xFF112233)))
        assertEquals(0, previewBackgroundArgb(spec(show = false)))
        // A given colour wins over night mode.
        assertEquals("#FF112233", previewBackgroundHex(spec(color = 0xFF112233, night = true)))
        assertEquals(Color.Black.toArgb(), previewBackgroundArgb(spec(night = true)))
        assertEquals("#FFFFFFFF", previewBackgroundHex(spec()))
    }

    @Test
    fun `figmaFontResolver is off only without embedded fonts and fidelity`() {
        val props = listOf("composeai.svg.embedFonts", "composeai.figma.fidelity", "composeai.fonts.cacheDir", "composeai.fonts.offline")
        // The finally block clears all four properties so they cannot leak into other tests.
        try {
            // With embedding off and fidelity unset, the resolver is off.
            System.setProperty("composeai.svg.embedFonts", "FALSE")
            assertNull(figmaFontResolver())
            System.setProperty("composeai.figma.fidelity", "true")
            System.setProperty("composeai.fonts.cacheDir", "/tmp/fonts")
            System.setProperty("composeai.fonts.offline", "true")
            // With fidelity on, the result is a GoogleFontsWoff2Resolver carrying the cache folder
            // and offline flag from their properties.
            val resolver = figmaFontResolver() as GoogleFontsWoff2Resolver
            assertEquals(File("/tmp/fonts") to true, resolver.cacheDir to resolver.offline)
            props.forEach(System::clearProperty)
            // With nothing set, the resolver is still on, with no cache folder and offline false.
            assertEquals(null to false, (figmaFontResolver() as GoogleFontsWoff2Resolver).let { it.cacheDir to it.offline })
        } finally {
            props.forEach(System::clearProperty)
        }
    }
}
