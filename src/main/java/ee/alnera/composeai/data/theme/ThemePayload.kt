package ee.alnera.composeai.data.theme

import kotlinx.serialization.Serializable

/**
 * A MaterialTheme as plain values: colour roles as `#AARRGGBB`, the typography styles' font sizes
 * in sp and the shapes' top-start corner sizes in dp, each by name.
 */
@Serializable
data class ThemePayload(
    val colors: Map<String, String>,
    val typography: Map<String, Float>,
    val shapes: Map<String, Float>,
)
