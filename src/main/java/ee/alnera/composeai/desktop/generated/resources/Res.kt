/*
 * Groups resource holders under Res and resolves relative paths under this package's
 * composeResources folder.
 */
package ee.alnera.composeai.desktop.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {

    object drawable {
    }

    object string {
    }

    object array {
    }

    object plurals {
    }

    object font {
    }

    /**
     * Suspends while reading; the path follows the fixed prefix, so "img/a.png" reads
     * composeResources/ee.alnera.composeai.desktop.generated.resources/img/a.png.
     */
    suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/ee.alnera.composeai.desktop.generated.resources/$path")

    fun getUri(path: String): String = getResourceUri("composeResources/ee.alnera.composeai.desktop.generated.resources/$path")
}
