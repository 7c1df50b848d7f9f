/*
 * Checks that the generated Res accessors and previewResourceReader both find a file under the
 * package's composeResources folder.
 */
package ee.alnera.composeai.desktop.generated.resources

import ee.alnera.composeai.daemon.previewResourceReader
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ResTest {
    @Test
    fun `resources resolve under the package's composeResources folder`() = runBlocking {
        // Res.readBytes takes a path relative to the package's composeResources folder.
        assertEquals("hello", Res.readBytes("files/hello.txt").decodeToString())
        assertTrue(Res.getUri("files/hello.txt").endsWith("ee.alnera.composeai.desktop.generated.resources/files/hello.txt"))
        val reader = previewResourceReader(javaClass.classLoader)
        // The reader takes the full path starting from composeResources, package folder included.
        val bytes = reader.read("composeResources/ee.alnera.composeai.desktop.generated.resources/files/hello.txt")
        assertEquals("hello", bytes.decodeToString())
        val maps = listOf(Res.allDrawableResources, Res.allStringResources, Res.allStringArrayResources,
            Res.allPluralStringResources, Res.allFontResources)
        assertTrue(maps.all { it.isEmpty() })
    }
}
