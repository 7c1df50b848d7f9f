/*
 * Chooses the ARGB painted behind a preview and describes a device's frame.
 */
package ee.alnera.composeai.data.render

object PreviewBackground {
    /** The preview's background as ARGB; 0 (transparent) when no background is drawn. */
    fun resolveArgb(
        showBackground: Boolean,
        backgroundColor: Long,
        uiModeNight: Boolean,
        clearBackground: Boolean,
    ): Int = when {
        clearBackground || !showBackground -> 0
        // A given colour wins over night and day, and 0xFF112233 keeps its alpha when narrowed to
        // Int.
        backgroundColor != 0L -> backgroundColor.toInt()
        uiModeNight -> 0xFF000000.toInt()
        else -> 0xFFFFFFFF.toInt()
    }
}

data class PreviewDeviceSpec(val widthDp: Int, val heightDp: Int, val density: Float, val isRound: Boolean)
