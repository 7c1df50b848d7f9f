/*
 * Gives Res five string-keyed maps, one per resource kind, each a lazily created mutable map that
 * starts empty and gets no entries in this file.
 */
package ee.alnera.composeai.desktop.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * lazy defaults to synchronized mode, so the first read from any thread creates one map that every
 * later read shares.
 */
private val allDrawableResourcesLazy = lazy {
    mutableMapOf<String, DrawableResource>()
}

/**
 * Exposed as a read-only Map, hiding the mutable type; strings, arrays, plurals and fonts below
 * follow the same pattern.
 */
val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesLazy.value

private val allStringResourcesLazy = lazy {
    mutableMapOf<String, StringResource>()
}

val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesLazy.value

private val allStringArrayResourcesLazy = lazy {
    mutableMapOf<String, StringArrayResource>()
}

val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesLazy.value

private val allPluralStringResourcesLazy = lazy {
    mutableMapOf<String, PluralStringResource>()
}

val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesLazy.value

private val allFontResourcesLazy = lazy {
    mutableMapOf<String, FontResource>()
}

val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesLazy.value
