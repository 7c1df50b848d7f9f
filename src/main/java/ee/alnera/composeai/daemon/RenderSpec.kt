package ee.alnera.composeai.daemon

import androidx.compose.runtime.reflect.ComposableMethod
import androidx.compose.runtime.tooling.CompositionData
import ee.alnera.composeai.data.render.PreviewDeviceSpec

/** What one render draws around the preview. */
data class RenderSpec(
    val showBackground: Boolean,
    val backgroundColor: Long,
    val uiMode: SpecUiMode,
    val clearBackground: Boolean = false,
    val device: PreviewDeviceSpec? = null,
) {
    /**
     * DARK only when the uiMode night bits say night.
     */
    enum class SpecUiMode { LIGHT, DARK }
}

/** The resolved wrapper chain: each a `Wrap` method with its wrapper instance, or null. */
data class WrapperStack(
    val theme: Pair<ComposableMethod, Any>?,
    val declared: Pair<ComposableMethod, Any>?,
)

/** Collects the composition tables of one preview, published as `LocalInspectionTables`. */
class PreviewSlotTableCapture {
    /**
     * InspectablePreviewContent publishes this same set, so the tables it records during
     * composition land here.
     */
    val store: MutableSet<CompositionData> = mutableSetOf()
}
