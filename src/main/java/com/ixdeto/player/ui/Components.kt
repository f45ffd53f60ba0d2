package com.ixdeto.player.ui

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

val Background = Color(0xFF0E1412)
val Accent = Color(0xFF3DDC84)
private val Panel = Color(0xFF1A2420)
private val Soft = Color(0xFF9AA7A0)

@Composable
fun Heading(text: String) = Text(text, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)

@Composable
fun Muted(text: String, modifier: Modifier = Modifier) = Text(text, modifier, color = Soft, fontSize = 15.sp)

@Composable
fun ErrorTitle() = Text("Algo deu errado", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)

@Composable
fun Brand() = Text("Lumo", color = Accent, fontSize = 30.sp, fontWeight = FontWeight.Bold)

/**
 * Focus and primary fill the button with the accent; selected marks it with accent text.
 */
@Composable
fun LumoButton(text: String, modifier: Modifier = Modifier, initialFocus: Boolean = false, selected: Boolean = false, enabled: Boolean = true, primary: Boolean = false, onClick: () -> Unit) {
    val focus = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    val filled = focused || primary
    val content = if (filled) Background else if (selected) Accent else Color.White
    Button(onClick, modifier.focusRequester(focus).onFocusChanged { focused = it.isFocused }, enabled, colors = ButtonDefaults.buttonColors(containerColor = if (filled) Accent else if (selected) Color(0xFF1F3A2C) else Panel, contentColor = content)) {
        Text(text, color = if (enabled) content else Soft)
    }
    if (initialFocus) LaunchedEffect(Unit) { focus.requestFocus() }
}

@Composable
fun Field(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) =
    OutlinedTextField(value, onValueChange, modifier, singleLine = true, placeholder = { Text(placeholder, color = Soft) }, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = Accent, unfocusedBorderColor = Panel, cursorColor = Accent))
