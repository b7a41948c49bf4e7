package com.dorvafen.game

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// — Paleta —
private val Blood = Color(0xFFC8141F)
private val Ember = Color(0xFFFF5A2A)
private val Bone = Color(0xFFE6DCD2)
private val Ash = Color(0xFF8A7F7A)

@Composable
private fun Toggle(
    title: String, description: String, on: Boolean,
    warning: String?,
    onChange: (Boolean) -> Unit
) {
    // The whole row is the tap target and passes the negated state. The switch only moves once the
    // caller feeds the new value back as `on`.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onChange(!on) }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight lets the text take the leftover width, so the switch keeps its fixed size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                style = metal(22.sp, if (on) Bone else Ash).copy(textAlign = TextAlign.Start)
            )
            Text(text = description, style = gothic(16.sp).copy(textAlign = TextAlign.Start))
            // A null warning adds no line.
            if (warning != null) {
                Text(text = warning, style = gothic(16.sp, Ember).copy(textAlign = TextAlign.Start))
            }
        }

        // Knob slides between 2dp and 26dp over 250 ms. In the 54dp track the 24dp knob leaves 2dp
        // on the left when off and 4dp on the right when on (54 - 26 - 24).
        val knob by animateDpAsState(if (on) 26.dp else 2.dp, tween(250), label = "interruptor")
        val shape = CutCornerShape(6.dp)
        Box(
            modifier = Modifier
                .size(54.dp, 30.dp)
                .border(1.5.dp, if (on) Blood else Ash.copy(alpha = 0.5f), shape)
                .background(Blood.copy(alpha = if (on) 0.3f else 0f), shape),
            contentAlignment = Alignment.TopStart
        ) {
            // A y offset of 3dp centres the 24dp knob in the 30dp track.
            Box(
                modifier = Modifier
                    .offset(x = knob, y = 3.dp)
                    .size(24.dp)
                    .background(
                        if (on) Blood else Ash.copy(alpha = 0.6f),
                        CutCornerShape(5.dp)
                    )
            )
        }
    }
}
