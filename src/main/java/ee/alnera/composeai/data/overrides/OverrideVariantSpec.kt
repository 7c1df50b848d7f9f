package ee.alnera.composeai.data.overrides

import kotlinx.serialization.Serializable

/** Per-variant overrides as the manifest carries them. */
@Serializable
data class OverrideVariantSpec(val fontScale: Float? = null, val uiMode: Int? = null) {
    /**
     * Nulls stay null, so a missing override leaves the entry's own value in effect.
     */
    fun toPreviewOverrides(): PreviewOverrides = PreviewOverrides(fontScale = fontScale, uiMode = uiMode)
}

/** The per-variant overrides that a render applies. */
data class PreviewOverrides(val fontScale: Float?, val uiMode: Int?)
