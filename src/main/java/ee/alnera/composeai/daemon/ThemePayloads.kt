/*
 * Flattens a MaterialTheme's colour scheme, typography and shapes into a ThemePayload of plain
 * values keyed by role name. Only the roles listed here are kept: 13 colours, 15 text styles and 5
 * shapes.
 */
package ee.alnera.composeai.daemon

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import ee.alnera.composeai.data.theme.ThemePayload
import java.util.Locale

/** The [ThemePayload] of a MaterialTheme's colour scheme, typography and shapes. */
fun themePayloadFromMaterialTheme(colorScheme: ColorScheme, typography: Typography, shapes: Shapes): ThemePayload {
    val colors = with(colorScheme) {
        mapOf(
            "primary" to primary, "onPrimary" to onPrimary,
            "secondary" to secondary, "onSecondary" to onSecondary,
            "tertiary" to tertiary, "onTertiary" to onTertiary,
            "background" to background, "onBackground" to onBackground,
            "surface" to surface, "onSurface" to onSurface,
            "error" to error, "onError" to onError,
            "outline" to outline,
        )
    }
    val styles = with(typography) {
        mapOf(
            "displayLarge" to displayLarge, "displayMedium" to displayMedium, "displaySmall" to displaySmall,
            "headlineLarge" to headlineLarge, "headlineMedium" to headlineMedium, "headlineSmall" to headlineSmall,
            "titleLarge" to titleLarge, "titleMedium" to titleMedium, "titleSmall" to titleSmall,
            "bodyLarge" to bodyLarge, "bodyMedium" to bodyMedium, "bodySmall" to bodySmall,
            "labelLarge" to labelLarge, "labelMedium" to labelMedium, "labelSmall" to labelSmall,
        )
    }
    // Only each shape's top-start corner is read, and a corner given as a percentage resolves
    // against Size.Zero, so it comes out as 0.
    val corners = with(shapes) {
        mapOf(
            "extraSmall" to extraSmall, "small" to small, "medium" to medium,
            "large" to large, "extraLarge" to extraLarge,
        )
    }
    // Colours become uppercase #AARRGGBB, so Color.Red's ARGB 0xFFFF0000 gives #FFFF0000, and
    // Locale.US keeps the hex digits ASCII. Typography keeps each style's font size value in sp.
    return ThemePayload(
        colors = colors.mapValues { "#${String.format(Locale.US, "%08X", it.value.toArgb())}" },
        typography = styles.mapValues { it.value.fontSize.value },
        // At density 1 a corner's px size is its dp size.
        shapes = corners.mapValues { it.value.topStart.toPx(Size.Zero, Density(1f)) },
    )
}
