/*
 * Renders the previews listed in a JSON manifest to PNG files and prints one JSON line per image
 * to stdout. renderManifest decodes the manifest and passes each entry to renderEntry. renderEntry
 * finds the composable by reflection, builds a RenderSpec, captures the theme once and then calls
 * renderPng once per preview-parameter value. A reflective failure in one entry is logged to
 * stderr and skipped, so later entries still render, but the overall result becomes false.
 */
package ee.alnera.composeai.daemon

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.reflect.ComposableMethod
import androidx.compose.runtime.reflect.asComposableMethod
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ee.alnera.composeai.daemon.devices.DeviceDimensions
import ee.alnera.composeai.data.theme.ThemePayload
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.jetbrains.compose.resources.LocalResourceReader
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface
import java.io.File
import kotlin.system.exitProcess

/** One stdout line: a PNG written, with its background (null when transparent) and theme. */
@Serializable
private data class RenderedPreview(val id: String, val png: String, val background: String?, val theme: ThemePayload?)

/** `main <manifest.json> <outDir>`: renders every preview of the manifest to PNG files. */
fun main(args: Array<String>) {
    /**
     * Exits with status 1 when any entry failed; otherwise main simply returns.
     */
    if (!renderManifest(File(args[0]), File(args[1]))) exitProcess(1)
}

/** Renders each entry of [manifest] into [outDir]; false when any entry could not be found. */
internal fun renderManifest(manifest: File, outDir: File): Boolean {
    outDir.mkdirs()
    var ok = true
    // The default Json throws on malformed text or unknown keys, and that is not caught below, so
    // a bad manifest stops the whole run.
    for (entry in Json.decodeFromString<List<PreviewManifestEntry>>(manifest.readText())) {
        try {
            renderEntry(entry, outDir)
        } catch (e: ReflectiveOperationException) {
            // Only reflective failures are caught, such as a missing class or method, a provider
            // that cannot be built, or an exception from getValues. Any other exception leaves the
            // loop.
            ok = false
            System.err.println(
                "compose-ai-daemon: [render] ${entry.id} failed for ${entry.className}.${entry.functionName} " +
                    "(${e.javaClass.simpleName}: ${e.message}); skipping it"
            )
        }
    }
    return ok
}

private fun renderEntry(entry: PreviewManifestEntry, outDir: File) {
    val params = entry.resolved()
    val loader = Thread.currentThread().contextClassLoader
    // Matches on name only, so with overloads the first declared one wins. isAccessible lets
    // private previews be called, and a miss throws NoSuchMethodException for renderManifest to
    // log.
    val composable = Class.forName(entry.className, true, loader).declaredMethods
        .firstOrNull { it.name == entry.functionName }
        ?.apply { isAccessible = true }?.asComposableMethod()
        ?: throw NoSuchMethodException("${entry.className}.${entry.functionName}")
    val uiMode = params.bakedOverrides?.uiMode ?: params.uiMode
    // Bits 0x30 hold the night flag: 0x21 masked gives 0x20, so DARK, while 0x11 gives 0x10 and 0
    // gives 0, both LIGHT. A blank or unresolvable device leaves device null.
    val spec = RenderSpec(
        showBackground = params.showBackground,
        backgroundColor = params.backgroundColor,
        uiMode = if ((uiMode and 0x30) == 0x20) RenderSpec.SpecUiMode.DARK else RenderSpec.SpecUiMode.LIGHT,
        device = params.device?.takeIf { it.isNotBlank() }?.let(DeviceDimensions::resolve)?.previewDeviceSpec(),
    )
    val themeProvider = System.getProperty("composeai.themeProvider")
    // Captured once per entry, before the loop, so every image of a parameterised preview reports
    // the same theme.
    val theme = captureTheme(composable, themeProvider ?: params.wrapperClassName)
    val provider = params.previewParameterProviderClassName
    // No provider gives one empty argument list and one unsuffixed PNG. A provider needs a
    // no-argument constructor and a public getValues returning a Sequence, and each of its first
    // previewParameterLimitOverride values becomes a one-argument call.
    val argumentLists = if (provider == null) listOf(emptyList()) else {
        val instance = Class.forName(provider, true, loader).getDeclaredConstructor().newInstance()
        (instance.javaClass.getMethod("getValues").invoke(instance) as Sequence<*>)
            .take(params.previewParameterLimitOverride).map { listOf(it) }.toList()
    }
    // Each value gets its own scene and file, so index 0 writes base_0.png and index 1 writes
    // base_1.png.
    argumentLists.forEachIndexed { index, previewArgs ->
        val png = File(outDir, if (provider == null) "${params.outputBaseName}.png" else "${params.outputBaseName}_$index.png")
        png.writeBytes(renderPng(params, spec, loader) {
            InvokeWithOptionalWrapper(composable, params.wrapperClassName, themeProvider, previewArgs)
        })
        println(Json.encodeToString(RenderedPreview(entry.id, png.path, previewBackgroundHex(spec), theme)))
    }
}

/** The ThemePayload that the preview sees: CaptureMaterialTheme inside its wrapper, in a 1 x 1 scene. */
private fun captureTheme(composable: ComposableMethod, wrapperFqn: String?): ThemePayload? {
    val wrapper = resolveWrapperOrNull(composable, wrapperFqn)
    var payload: ThemePayload? = null
    // Set from inside the composition, so it is filled only once scene.render() has run.
    val capture: @Composable () -> Unit = { CaptureMaterialTheme { _, _, _, captured -> payload = captured } }
    // A 1 x 1 scene suffices because only the composition matters, not the pixels. With a wrapper,
    // its Wrap method is called on its instance with capture as content.
    val scene = ImageComposeScene(1, 1) {
        if (wrapper == null) capture() else wrapper.first.invoke(currentComposer, wrapper.second, capture)
    }
    scene.render()
    scene.close()
    return payload
}

/** Renders [content] on the canvas; a wrapped axis is cropped to the content's measured size. */
private fun renderPng(
    params: ResolvedRenderParams,
    spec: RenderSpec,
    loader: ClassLoader,
    content: @Composable () -> Unit,
): ByteArray {
    var measured = IntSize.Zero
    val density = Density(params.density, params.bakedOverrides?.fontScale ?: 1f)
    val scene = ImageComposeScene(params.widthPx, params.heightPx, density) {
        // Clipping before the background leaves the corners outside the circle unpainted, so they
        // stay transparent in the PNG.
        val canvas = Modifier.fillMaxSize().let { if (spec.device?.isRound == true) it.clip(CircleShape) else it }
        Box(canvas.background(previewBackgroundColor(spec))) {
            CompositionLocalProvider(LocalResourceReader provides previewResourceReader(loader)) {
                InspectablePreviewContent(PreviewSlotTableCapture()) {
                    // onSizeChanged sits outside the padding, so measured includes the gutter on
                    // both sides: 40 dp of content with a 4 dp gutter at density 2 measures 96 px.
                    Box(Modifier.onSizeChanged { measured = it }.padding(params.captureGutter.dp.dp)) { content() }
                }
            }
        }
    }
    val image = scene.render()
    scene.close()
    // A wrapped axis keeps only the measured extent from the top-left, held between 1 px and the
    // canvas size; widthPx 800 with a measured 96 gives 96.
    val width = if (params.wrapWidth) measured.width.coerceIn(1, params.widthPx) else params.widthPx
    val height = if (params.wrapHeight) measured.height.coerceIn(1, params.heightPx) else params.heightPx
    val surface = Surface.makeRasterN32Premul(width, height)
    surface.canvas.drawImage(image, 0f, 0f)
    return surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes
}
