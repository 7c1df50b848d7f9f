package ee.alnera.composeai.renderer.xr.client

/** One frame of the XR renderer's stream; the XR renderer itself is a host that is not part of this project. */
data class StreamFrame(val seq: Long, val width: Int, val height: Int, val encoding: String, val dataBase64: String)
