package ee.alnera.composeai.daemon

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.tooling.LocalInspectionTables
import androidx.compose.runtime.reflect.ComposableMethod
import androidx.compose.runtime.reflect.getDeclaredComposableMethod
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import ee.alnera.composeai.daemon.devices.DeviceDimensions
import ee.alnera.composeai.data.render.PreviewBackground
import ee.alnera.composeai.data.render.PreviewDeviceSpec
import ee.alnera.composeai.data.render.extensions.isStructuralPreviewWrapper
import ee.alnera.composeai.data.render.extensions.loadPreviewWrapperClass
import ee.alnera.composeai.data.theme.ThemePayload

import java.io.File
import java.util.Locale

import kotlin.jvm.functions.Function2
import kotlin.reflect.KClass

import org.jetbrains.compose.resources.JvmResourceReader
import org.jetbrains.compose.resources.ResourceReader

fun previewResourceReader(classLoader: ClassLoader): ResourceReader =
    JvmResourceReader(classLoader)

fun previewBackgroundColor(spec: RenderSpec): Color =
    Color(previewBackgroundArgb(spec))

fun previewBackgroundArgb(spec: RenderSpec): Int =
    PreviewBackground.resolveArgb(
        showBackground = spec.showBackground,
        backgroundColor = spec.backgroundColor,
        uiModeNight = spec.uiMode == RenderSpec.SpecUiMode.DARK,
        clearBackground = spec.clearBackground,
    )

fun previewBackgroundHex(spec: RenderSpec): String? =
    previewBackgroundColor(spec).takeIf { it.alpha > 0f }?.let { color ->
        "#${String.format(Locale.US, "%08X", color.toArgb())}"
    }

@Composable
private fun InvokeComposable(composableMethod: ComposableMethod, previewArgs: List<Any?>) {
    // ComposableMethod.invoke supplies the Compose synthetics; previewArgs are passed through as-is.
    composableMethod.invoke(currentComposer, null, *previewArgs.toTypedArray())
}

/**
 * Resolve the wrapper chain. Two peers, ordered theme-OUTSIDE-declared:
 *  - [themeProviderFqn] — the forced theme. When present it is rendered OUTERMOST.
 *  - [wrapperFqnFromSpec] — the declared `@PreviewWrapper` FQN (or the one read off the
 *    preview method). Rendered INSIDE the theme for a structural wrapper; omitted when a
 *    forced theme is supplied and the declared wrapper is not structural.
 *
 * Returns `(theme, declared)` resolved method + newly-constructed instance pairs (each
 * `null` when not applicable / not loadable). A resolution failure on either degrades that
 * layer to "not wrapped" rather than failing the whole render.
 */
private fun resolveWrapperStack(
    composableMethod: ComposableMethod,
    wrapperFqnFromSpec: String?,
    themeProviderFqn: String?,
): WrapperStack {
    val declaredFqn = declaredWrapperFqnOrNull(composableMethod, wrapperFqnFromSpec)
    // A blank theme FQN counts as no theme, so it cannot push a declared non-structural wrapper
    // out of the chain.
    val theme =
        themeProviderFqn
            ?.takeIf { it.isNotBlank() }
            ?.let(::loadWrapperByFqnOrNull)
    // A forced theme supersedes a declared non-structural wrapper, so that one is left out
    // of the chain. The declared wrapper is rendered only when no forced theme exists, or
    // when it is a structural wrapper.
    val keepDeclared = theme == null || declaredFqn?.let(::isStructuralPreviewWrapper) == true
    // The declared wrapper is loaded only when it will be used, so a dropped wrapper is never
    // constructed and its load failure is never logged.
    val declared =
        if (keepDeclared && declaredFqn != null) loadWrapperByFqnOrNull(declaredFqn) else null
    return WrapperStack(theme = theme, declared = declared)
}

/**
 * Best-effort wrapper resolution: prefer [wrapperFqnFromSpec]; otherwise fall back to
 * reading the preview method's own `@PreviewWrapper` annotation via reflection. Returns
 * null when no wrapper applies or loading it fails. Failures are non-fatal.
 */
fun resolveWrapperOrNull(
    composableMethod: ComposableMethod,
    wrapperFqnFromSpec: String? = null,
): Pair<ComposableMethod, Any>? {
    // An absent or blank spec value falls through to the annotation, so an empty string never
    // counts as a wrapper FQN.
    val wrapperFqn = declaredWrapperFqnOrNull(composableMethod, wrapperFqnFromSpec) ?: return null
    return loadWrapperByFqnOrNull(wrapperFqn)
}

/** The spec- or annotation-supplied wrapper FQN, or null when none applies. */
private fun declaredWrapperFqnOrNull(
    composableMethod: ComposableMethod,
    wrapperFqnFromSpec: String?,
): String? =
    if (!wrapperFqnFromSpec.isNullOrBlank()) wrapperFqnFromSpec
    else resolveWrapperFqnViaReflection(composableMethod)

/**
 * Read `@PreviewWrapper(wrapper = FQN)` off the preview method by reflection, matching the
 * annotation by class name. Returns the FQN string or null when absent.
 */
private fun resolveWrapperFqnViaReflection(composableMethod: ComposableMethod): String? {
    val javaMethod = composableMethod.asMethod()
    val anno =
        javaMethod.annotations.firstOrNull { ann ->
            ann.annotationClass.java.name == "androidx.compose.ui.tooling.preview.PreviewWrapper"
        } ?: return null
    val wrapperProp =
        try {
            // The annotation member is read reflectively, so a wrapper member that is missing or
            // throws yields null instead of an exception.
            anno.annotationClass.java.getDeclaredMethod("wrapper").invoke(anno)
        } catch (_: Throwable) {
            null
        } ?: return null
    // The value may surface either as a Java Class or as a KClass.
    return when (wrapperProp) {
        is Class<*> -> wrapperProp.name
        is KClass<*> -> wrapperProp.java.name
        else -> null
    }
}

/**
 * Load + construct one `@PreviewWrapper` from its FQN and resolve its
 * `Wrap(content: @Composable () -> Unit)`. Returns null (with a stderr note) on any failure
 * so a bad wrapper degrades to "not wrapped" instead of failing the render.
 */
private fun loadWrapperByFqnOrNull(wrapperFqn: String): Pair<ComposableMethod, Any>? =
    try {
        val wrapperClass = loadPreviewWrapperClass(wrapperFqn)
        // The wrapper class needs a no-argument constructor; isAccessible lets a private or
        // internal one be used, and any other constructor shape throws into the catch below.
        val instance = wrapperClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        // PreviewWrapper.Wrap(content: @Composable () -> Unit). The trailing
        // `$composer: Composer` and `$changed: Int` aren't visible in the Kotlin source
        // (they're added by the Compose compiler), so we look up the 1-param view here.
        val wrapMethod = wrapperClass.getDeclaredComposableMethod("Wrap", Function2::class.java)
        wrapMethod to instance
    } catch (t: Throwable) {
        System.err.println(
            "compose-ai-daemon: [render] wrapper resolution failed for $wrapperFqn " +
                "(${t.javaClass.simpleName}: ${t.message}); rendering without wrapper"
        )
        null
    }

/**
 * Invoke [composableMethod] inside the resolved wrapper stack.
 *
 * Two nested scopes, applied theme-OUTERMOST declared-INSIDE:
 *
 * ```kotlin
 * theme { declared { InvokeComposable(composableMethod) } }
 * ```
 *
 * Either, both, or neither may be present:
 *  - theme only → `theme { InvokeComposable() }`.
 *  - declared only → `declared { InvokeComposable() }`.
 *  - both → `theme { declared { InvokeComposable() } }`.
 *  - neither → `InvokeComposable()`.
 *
 * Each wrapper's `Wrap(content)` is called through [ComposableMethod.invoke] with the
 * current composer, the wrapper instance and the inner content lambda.
 *
 * `remember` caches the wrapper-stack resolution across recompositions, keyed on
 * [composableMethod], [wrapperFqnFromSpec], and [themeProviderFqn].
 */
@Composable
internal fun InvokeWithOptionalWrapper(
    composableMethod: ComposableMethod,
    wrapperFqnFromSpec: String?,
    themeProviderFqn: String? = null,
    previewArgs: List<Any?> = emptyList(),
) {
    val stack =
        remember(composableMethod, wrapperFqnFromSpec, themeProviderFqn) {
            resolveWrapperStack(composableMethod, wrapperFqnFromSpec, themeProviderFqn)
        }
    // Innermost: the user's preview body.
    val body: @Composable () -> Unit = { InvokeComposable(composableMethod, previewArgs) }
    // Wrap the user content in the declared wrapper (if any).
    val declared = stack.declared
    // The declared wrapper is built first so the theme can receive it as its content, which keeps
    // the theme outermost.
    val wrappedInner: @Composable () -> Unit =
        if (declared == null) body
        else {
            { declared.first.invoke(currentComposer, declared.second, body) }
        }
    // Wrap the theme (if any) OUTSIDE the declared wrapper.
    val theme = stack.theme
    if (theme == null) {
        wrappedInner()
    } else {
        // Wrap takes the instance as receiver and the content lambda as its one visible parameter,
        // matching the Function2 lookup at load time.
        theme.first.invoke(currentComposer, theme.second, wrappedInner)
    }
}

/**
 * Invisible composable that reads the ambient [MaterialTheme] composition locals at the
 * point it runs and, after each successful composition, invokes [onCaptured] with the
 * live [ColorScheme], [Typography] and [Shapes] plus a [ThemePayload] built from them.
 * Nothing in the rendered tree sees these values.
 */
@Composable
internal fun CaptureMaterialTheme(
    onCaptured: (ColorScheme, Typography, Shapes, ThemePayload) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    val shapes = MaterialTheme.shapes
    // The callback is rebuilt only when the callback or a theme value changes, and the payload is
    // recomputed on each SideEffect run.
    val callback =
        remember(onCaptured, colorScheme, typography, shapes) {
            { ->
                onCaptured(
                    colorScheme,
                    typography,
                    shapes,
                    themePayloadFromMaterialTheme(colorScheme, typography, shapes),
                )
            }
        }
    // SideEffect runs only after a composition is applied, so a failed or abandoned composition
    // never reports a theme.
    SideEffect(callback)
}

/**
 * Wraps [content] inside a `CompositionLocalProvider` that publishes [capture]'s store as
 * `LocalInspectionTables` for the duration of the composition.
 */
@Composable
internal fun InspectablePreviewContent(
    capture: PreviewSlotTableCapture,
    content: @Composable () -> Unit,
) {
    // Enable parameter information and seed the capture with the current composition's
    // data before the preview body composes.
    currentComposer.collectParameterInformation()
    // The current composition's data is added before the provider is entered, so the capture holds
    // the outer table as well as any tables published inside.
    capture.store.add(currentComposer.compositionData)
    CompositionLocalProvider(LocalInspectionTables provides capture.store, content)
}

/** Map a [DeviceDimensions.DeviceSpec] to the renderer's [PreviewDeviceSpec]. */
internal fun DeviceDimensions.DeviceSpec.previewDeviceSpec(): PreviewDeviceSpec =
    PreviewDeviceSpec(
        widthDp = widthDp,
        heightDp = heightDp,
        density = density,
        isRound = isRound,
    )

/**
 * Figma-fidelity font resolver, read from system properties.
 *
 * On by default; returns `null` only when `composeai.svg.embedFonts` is `false` and
 * `composeai.figma.fidelity` is not `true`. Otherwise:
 *  - `composeai.fonts.cacheDir` → [java.io.File] cache directory (null when unset).
 *  - `composeai.fonts.offline="true"` → offline mode.
 */
internal fun figmaFontResolver(): FigmaFontResolver? {
    // Any value other than "false" (case-insensitive), including an unset property, leaves
    // embedding on.
    val embedFonts = System.getProperty("composeai.svg.embedFonts")?.lowercase() != "false"
    val fidelity = figmaFontResolverOn("composeai.figma.fidelity")
    // Disabled only when embedFonts is false and figma fidelity isn't requested.
    if (!embedFonts && !fidelity) return null
    return GoogleFontsWoff2Resolver(
        cacheDir =
            System.getProperty("composeai.fonts.cacheDir")
                ?.let(::File),
        offline = figmaFontResolverOn("composeai.fonts.offline"),
    )
}

private fun figmaFontResolverOn(prop: String): Boolean =
    System.getProperty(prop)?.lowercase() == "true"
