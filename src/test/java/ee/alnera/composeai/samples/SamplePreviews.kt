package ee.alnera.composeai.samples

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.PreviewWrapper
import androidx.compose.ui.unit.dp
import ee.alnera.composeai.data.render.extensions.StructuralPreviewWrapper

/** Theme wrapper: a red primary and a blue secondary. */
class RedTheme {
    /**
     * The theme wrappers are found by their Wrap method taking the content lambda.
     */
    @Composable
    fun Wrap(content: @Composable () -> Unit) =
        MaterialTheme(lightColorScheme(primary = Color.Red, secondary = Color.Blue), content = content)
}

/** A theming wrapper that is not structural: a green primary. */
class GreenTheme {
    @Composable
    fun Wrap(content: @Composable () -> Unit) =
        MaterialTheme(lightColorScheme(primary = Color.Green), content = content)
}

/** Structural wrapper: an 8 dp frame in the theme's secondary colour around the content. */
class SecondaryFrame : StructuralPreviewWrapper {
    @Composable
    fun Wrap(content: @Composable () -> Unit) =
        Box(Modifier.background(MaterialTheme.colorScheme.secondary).padding(8.dp)) { content() }
}

@Composable
fun PrimarySquare() = Box(Modifier.size(40.dp).background(MaterialTheme.colorScheme.primary))

/**
 * The annotation makes SecondaryFrame the declared wrapper of this preview.
 */
@PreviewWrapper(SecondaryFrame::class)
@Composable
fun FramedSquare() = PrimarySquare()

/** Provider of [SizedSquare]'s sizes in dp. */
class SquareSizes {
    // The `values` property compiles to getValues, which renderEntry calls reflectively; the limit
    // decides how many are rendered.
    val values = sequenceOf(10, 20, 30)
}

@Composable
fun SizedSquare(size: Int) = Box(Modifier.size(size.dp).background(MaterialTheme.colorScheme.primary))
