package ee.alnera.composeai.daemon.devices

/** Screen sizes of the `device` strings that previews name. */
object DeviceDimensions {
    data class DeviceSpec(val widthDp: Int, val heightDp: Int, val density: Float, val isRound: Boolean)

    /**
     * Used when a spec string has no dpi: 420 / 160 gives density 2.625.
     */
    private const val DEFAULT_DPI = 420

    /**
     * Density is dpi / 160, e.g. 440 / 160 = 2.75 for pixel_5.
     */
    private val devicesById = mapOf(
        "pixel_5" to DeviceSpec(393, 851, 440 / 160f, false),
        "pixel_tablet" to DeviceSpec(1280, 800, 320 / 160f, false),
        "wearos_small_round" to DeviceSpec(192, 192, 320 / 160f, true),
    )

    /**
     * Reads `spec:width=411dp,height=891dp,dpi=420[,isRound=true]` or an `id:` name from the table;
     * anything else gives null.
     */
    fun resolve(device: String): DeviceSpec? {
        if (device.startsWith("id:")) return devicesById[device.removePrefix("id:")]
        if (!device.startsWith("spec:")) return null
        // Keys and values are trimmed, a field without '=' gets an empty value, and for a repeated
        // key the last one wins.
        val fields = device.removePrefix("spec:").split(',').associate {
            it.substringBefore('=').trim() to it.substringAfter('=', "").trim()
        }
        // The "dp" suffix is optional, so "width=411" reads the same as "width=411dp".
        val widthDp = fields["width"]?.removeSuffix("dp")?.toIntOrNull() ?: return null
        val heightDp = fields["height"]?.removeSuffix("dp")?.toIntOrNull() ?: return null
        val dpi = fields["dpi"]?.toIntOrNull() ?: DEFAULT_DPI
        // Round only when the value is exactly "true".
        return DeviceSpec(widthDp, heightDp, dpi / 160f, fields["isRound"] == "true")
    }
}

/** The device frame in dp, with each given axis replacing the device's. */
fun DeviceDimensions.DeviceSpec.frameDpOverriddenBy(widthDp: Int?, heightDp: Int?): Pair<Int, Int> =
    (widthDp ?: this.widthDp) to (heightDp ?: this.heightDp)
