// Stand-in for androidx's @PreviewWrapper, which no registry here serves; only test previews use it.
package androidx.compose.ui.tooling.preview

import kotlin.reflect.KClass

annotation class PreviewWrapper(val wrapper: KClass<*>)
