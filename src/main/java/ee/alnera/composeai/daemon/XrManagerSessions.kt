/*
 * Passes a stream frame's seq, width, height, encoding and dataBase64 positionally to the XrFrame
 * constructor.
 */
package ee.alnera.composeai.daemon

import ee.alnera.composeai.renderer.xr.client.StreamFrame

private fun StreamFrame.toXrFrame(): XrFrame {
  return XrFrame(seq, width, height, encoding, dataBase64)
}
