/*
 * One stream frame: sequence number, pixel size, encoding name and base64 data.
 */
package ee.alnera.composeai.daemon

data class XrFrame(val seq: Long, val width: Int, val height: Int, val encoding: String, val dataBase64: String)
