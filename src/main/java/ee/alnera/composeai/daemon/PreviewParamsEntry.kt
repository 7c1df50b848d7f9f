package ee.alnera.composeai.daemon

import ee.alnera.composeai.data.overrides.OverrideVariantSpec
import ee.alnera.composeai.data.overrides.PreviewOverrides
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.math.floor

/** The render parameters read off a preview's annotations. */
@Serializable
data class PreviewParamsEntry(
    val device: String? = null,
    val density: Float? = null,
    val showSystemUi: Boolean? = null,
    val widthDp: Int? = null,
    val heightDp: Int? = null,
    val wrapSandboxWidthDp: Int? = null,
    val wrapSandboxHeightDp: Int? = null,
    val showBackground: Boolean? = null,
    val backgroundColor: Long? = null,
    val uiMode: Int? = null,
    val wrapperClassName: String? = null,
    val kind: String? = null,
    val assetPath: String? = null,
    val previewParameterProviderClassName: String? = null,
    val previewParameterLimit: Int? = null,
    val captureGutter: CaptureGutterDto? = null,
)

/** The margin in dp kept around the content on an axis that wraps. */
@Serializable
data class CaptureGutterDto(val dp: Int = 0)

/** A manifest entry's fully concrete render parameters, as `PreviewManifestEntry.resolved()` gives them. */
data class ResolvedRenderParams(
    val widthPx: Int,
    val heightPx: Int,
    val density: Float,
    val showBackground: Boolean,
    val backgroundColor: Long,
    val device: String?,
    val showSystemUi: Boolean,
    val uiMode: Int,
    val outputBaseName: String,
    val wrapperClassName: String?,
    val bakedOverrides: PreviewOverrides?,
    val kind: String?,
    val assetPath: String?,
    val wrapWidth: Boolean,
    val wrapHeight: Boolean,
    val previewParameterProviderClassName: String?,
    val previewParameterLimitOverride: Int,
    val captureGutter: CaptureGutterDto,
)

/** Rounds a px size half up, so 1078.875 becomes 1079. */
fun roundHalfUpPx(value: Float): Int = floor(value + 0.5f).toInt()

/**
 * Encodes [OverrideVariantSpec] as its generated serializer does and decodes it ignoring keys it does
 * not know, so a manifest written with newer override fields still loads.
 */
object CompatibleOverrideVariantSpecSerializer : KSerializer<OverrideVariantSpec> {
    private val generated = OverrideVariantSpec.serializer()
    /**
     * Reusing the generated descriptor keeps the schema identical for encoding and decoding.
     */
    override val descriptor = generated.descriptor

    override fun serialize(encoder: Encoder, value: OverrideVariantSpec) = generated.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): OverrideVariantSpec {
        // Non-JSON formats fall back to the generated serializer unfiltered.
        val json = decoder as? JsonDecoder ?: return generated.deserialize(decoder)
        val known = descriptor.elementNames.toSet()
        // The element names are the serial names, so keys unknown to this version are dropped,
        // e.g. "newerField".
        val fields = json.decodeJsonElement().jsonObject.filterKeys { it in known }
        // Decoding goes through the same Json instance, so its other settings still apply.
        return json.json.decodeFromJsonElement(generated, JsonObject(fields))
    }
}
