package ee.alnera.composeai.daemon

import ee.alnera.composeai.daemon.devices.DeviceDimensions
import ee.alnera.composeai.daemon.devices.frameDpOverriddenBy
import ee.alnera.composeai.data.overrides.OverrideVariantSpec
import kotlinx.serialization.Serializable

/**
 * Every field except `id`, `className` and `functionName` has a default, so entries that omit them
 * still decode.
 */
@Serializable
data class PreviewManifestEntry(
    val id: String,
    val className: String,
    val functionName: String,
    val params: PreviewParamsEntry? = null,
    // Baked overrides, converted to `PreviewOverrides` by `resolved()`.
    @Serializable(with = CompatibleOverrideVariantSpecSerializer::class)
    val overrides: OverrideVariantSpec? = null,
    // Render-parameter overrides. `resolved()` prefers an explicit override, then falls back to
    // `params`, then to the built-in defaults.
    val widthPx: Int? = null,
    val heightPx: Int? = null,
    val density: Float? = null,
    val showBackground: Boolean? = null,
    val backgroundColor: Long? = null,
    val device: String? = null,
    val showSystemUi: Boolean? = null,
    val uiMode: Int? = null,
    // `@PreviewParameter` provider and limit overrides for this preview id.
    val previewParameterProviderClassName: String? = null,
    val previewParameterLimit: Int? = null,
    // PNG basename override (no extension). When null, `id` is used.
    val outputBaseName: String? = null,
) {
    // Resolve the render overrides against `params`, then the built-in defaults, into a fully
    // concrete [ResolvedRenderParams].
    fun resolved(): ResolvedRenderParams {
        val p = params
        // An explicit `device`, even a blank one, replaces `params.device`. A blank string still
        // counts as non-null for `pinned`, but it yields no device dimensions.
        val device = this.device ?: p?.device
        // Device dimensions parsed from a non-blank device string.
        val deviceDims = device?.takeIf { it.isNotBlank() }?.let { DeviceDimensions.resolve(it) }
        // Density is taken from the override, then `params`, then the device, then 2f. At 2f, a
        // 400 dp sandbox width renders at 800 px.
        val resolvedDensity = density ?: p?.density ?: deviceDims?.density ?: 2f
        val showSystemUi = this.showSystemUi ?: p?.showSystemUi ?: false
        // Device frame in dp, with `params.widthDp` / `heightDp` taking precedence per axis.
        val deviceFrameDp = deviceDims?.frameDpOverriddenBy(p?.widthDp, p?.heightDp)
        // Explicit px size per axis: override, then device frame, then `params` dp.
        val explicitWidthPx = widthPx
            ?: deviceFrameDp?.let { (it.first * resolvedDensity).toInt().coerceAtLeast(1) }
            ?: p?.widthDp?.let { roundHalfUpPx(it * resolvedDensity) }
        // Device-frame sizes are truncated and clamped to at least 1 px, while `params` dp sizes
        // use half-up rounding. For example, 411 dp at density 2.625 is 1078.875, which becomes
        // 1078 px from the frame but 1079 px from `params`.
        val explicitHeightPx = heightPx
            ?: deviceFrameDp?.let { (it.second * resolvedDensity).toInt().coerceAtLeast(1) }
            ?: p?.heightDp?.let { roundHalfUpPx(it * resolvedDensity) }
        // A device or `showSystemUi = true` pins both axes; otherwise an axis without an explicit
        // size wraps its content.
        val pinned = device != null || showSystemUi
        // A pinned preview never wraps, even without an explicit size. If the device string
        // resolves to no dimensions, that axis gets the fixed sandbox size instead.
        val wrapWidth = explicitWidthPx == null && !pinned
        val wrapHeight = explicitHeightPx == null && !pinned
        // Wrap-sandbox dims resolve from per-preview `wrapSandboxWidthDp` / `wrapSandboxHeightDp`
        // and fall back to [WRAP_SANDBOX_WIDTH_DP] / [WRAP_SANDBOX_HEIGHT_DP] when null or
        // non-positive.
        val sandboxWidthDp = p?.wrapSandboxWidthDp?.takeIf { it > 0 }
            ?: WRAP_SANDBOX_WIDTH_DP
        // A zero or negative sandbox size falls back to the default, so a pixel size computed from
        // it is never built from a non-positive dp value.
        val sandboxHeightDp = p?.wrapSandboxHeightDp?.takeIf { it > 0 }
            ?: WRAP_SANDBOX_HEIGHT_DP
        // A wrapped axis is still given a finite canvas. With default sizes at density 2f, that
        // canvas is 800 x 1600 px.
        val widthPxResolved = explicitWidthPx ?: roundHalfUpPx(sandboxWidthDp * resolvedDensity)
        val heightPxResolved = explicitHeightPx ?: roundHalfUpPx(sandboxHeightDp * resolvedDensity)
        // When no limit is set anywhere, `Int.MAX_VALUE` means the provider's values are not
        // capped.
        return ResolvedRenderParams(
            widthPx = widthPxResolved,
            heightPx = heightPxResolved,
            density = resolvedDensity,
            showBackground = showBackground ?: p?.showBackground ?: true,
            backgroundColor = backgroundColor ?: p?.backgroundColor ?: 0L,
            device = device,
            showSystemUi = showSystemUi,
            uiMode = uiMode ?: p?.uiMode ?: 0,
            outputBaseName = outputBaseName ?: id,
            wrapperClassName = p?.wrapperClassName,
            bakedOverrides = overrides?.toPreviewOverrides(),
            kind = p?.kind,
            assetPath = p?.assetPath,
            wrapWidth = wrapWidth,
            wrapHeight = wrapHeight,
            // Per-preview-id override wins over the base `@PreviewParameter` projection.
            previewParameterProviderClassName =
                previewParameterProviderClassName ?: p?.previewParameterProviderClassName,
            previewParameterLimitOverride =
                previewParameterLimit ?: p?.previewParameterLimit ?: Int.MAX_VALUE,
            captureGutter = p?.captureGutter ?: CaptureGutterDto(),
        )
    }

    companion object {
        // Default wrap-sandbox size in dp, used by `resolved()` for axes that wrap their content
        // when no per-preview sandbox size is set.
        const val WRAP_SANDBOX_WIDTH_DP = 400
        const val WRAP_SANDBOX_HEIGHT_DP = 800
    }
}
