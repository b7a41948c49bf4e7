package com.dorvafen.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Blood = Color(0xFFC8141F)
private val Bone = Color(0xFFE6DCD2)
private val Ash = Color(0xFF8A7F7A)

@Composable
private fun LeaveMessage(app: FallenApp, carried: DemonStore.Carried) {
    // Once a message has been left, only the confirmation shows and the input state is never
    // created.
    if (carried.leftMessage) {
        Text(stringResource(R.string.left), style = gothic(16.sp))
        return
    }
    var text by remember { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Edits that would push the text past 280 characters are dropped whole, so an overflowing
        // paste leaves the field unchanged instead of truncating it.
        BasicTextField(
            value = text,
            onValueChange = { if (it.length <= 280) text = it },
            modifier = Modifier.weight(1f),
            textStyle = gothic(18.sp, Bone).copy(textAlign = TextAlign.Start),
            cursorBrush = SolidColor(Blood),
            decorationBox = { inner ->
                Box(
                    Modifier
                        .drawWithCache {
                            // Underline along the bottom edge of the field
                            onDrawBehind {
                                // The stroke width is 2 pixels, not dp, so it gets thinner on
                                // denser screens.
                                drawLine(Blood.copy(alpha = 0.6f), Offset(0f, size.height), Offset(size.width, size.height), 2f)
                            }
                        }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The hint shows only while the field is empty, so it never overlaps typed
                    // text.
                    if (text.isEmpty()) {
                        Text(
                            stringResource(R.string.leave_hint),
                            style = gothic(18.sp, Ash.copy(alpha = 0.6f)).copy(textAlign = TextAlign.Start)
                        )
                    }
                    inner()
                }
            },
            maxLines = 3
        )
        // Whitespace-only input keeps the button disabled, but the text is passed to the store
        // untrimmed.
        BloodButton(stringResource(R.string.leave), enabled = text.isNotBlank()) {
            app.store.leave(text)
            text = ""
        }
    }
}
