/*
 * Stand-in for androidx.tv:tv-material, which no registry here serves: only the members the app
 * calls (MaterialTheme.typography and Text), handed on to androidx.compose.material3.
 */
package androidx.tv.material3

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

/**
 * Forwards theme typography and Text to androidx.compose.material3; unlike tv-material, typography
 * returns compose's Typography and Text accepts fewer parameters.
 */
object MaterialTheme {
    val typography: Typography
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
    textAlign = textAlign, maxLines = maxLines, style = style,
)
