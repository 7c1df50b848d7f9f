package ee.alnera.composeai.daemon

import java.io.File

/** Resolves the fonts that Figma-fidelity output embeds. */
interface FigmaFontResolver

/** Font resolver configured with its cache folder and whether it stays offline. */
class GoogleFontsWoff2Resolver(val cacheDir: File?, val offline: Boolean) : FigmaFontResolver
