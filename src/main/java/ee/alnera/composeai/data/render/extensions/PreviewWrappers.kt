package ee.alnera.composeai.data.render.extensions

/** Marks a `@PreviewWrapper` that adds layout, not theming, and so stays inside a forced theme. */
interface StructuralPreviewWrapper

/** Loads a wrapper class through the current thread's context class loader; throws when it is missing. */
fun loadPreviewWrapperClass(fqn: String): Class<*> =
    Class.forName(fqn, false, Thread.currentThread().contextClassLoader)

/** True when the wrapper class implements [StructuralPreviewWrapper]; the wrapper is never constructed. */
fun isStructuralPreviewWrapper(fqn: String): Boolean =
    runCatching { StructuralPreviewWrapper::class.java.isAssignableFrom(loadPreviewWrapperClass(fqn)) }
        .getOrDefault(false)
