/*
 * Stand-in for androidx.tv:tv-material, which no registry here serves: only the members Lumo calls,
 * each handing on to compose material3 (same parameters, same look on a phone; no TV focus glow).
 */
package androidx.tv.material3

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) =
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, content = content)

fun darkColorScheme(primary: Color, background: Color, surface: Color, onSurface: Color): ColorScheme =
    androidx.compose.material3.darkColorScheme(primary = primary, background = background, surface = surface, onSurface = onSurface)

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
) = androidx.compose.material3.Text(text, modifier, color, fontSize, fontWeight = fontWeight, maxLines = maxLines)
