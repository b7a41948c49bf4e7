package com.dorvafen.game

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Blood = Color(0xFFC8141F)
private val Bone = Color(0xFFE6DCD2)
private val Ash = Color(0xFF8A7F7A)

@Composable
private fun SigilImage(id: String, color: Color, modifier: Modifier, progress: Float = 1f, glow: Float = 0f) {
    // Rebuilt only when id changes.
    val sigil = remember(id) { Sigil(id) }
    val paint = remember { sigilPaint() }
    Canvas(modifier) {
        // A 200px square canvas gives r = 92px.
        val r = size.minDimension * 0.46f
        val canvas = drawContext.canvas.nativeCanvas
        // Blurred, wider pass drawn underneath the main stroke
        if (glow > 0f) {
            // Glow gives at most 80% of the colour's own alpha: glow 0.5 on an opaque colour gives
            // 0.4.
            paint.color = color.copy(alpha = color.alpha * glow * 0.8f).toArgb()
            paint.strokeWidth = 9.dp.toPx()
            // The blur radius is 7dp divided by r: at 2x density with r = 92px, that is 14 / 92 ≈
            // 0.15.
            paint.maskFilter = BlurMaskFilter(7.dp.toPx() / r, BlurMaskFilter.Blur.NORMAL)
            sigil.draw(canvas, center.x, center.y, r, paint, progress)
        }
        paint.color = color.toArgb()
        paint.strokeWidth = 2.5f.dp.toPx()
        // The paint is shared by both passes and kept across recompositions, so the glow's blur
        // must be cleared here or the main stroke would be blurred too.
        paint.maskFilter = null
        sigil.draw(canvas, center.x, center.y, r, paint, progress)
    }
}

private fun sigilPaint(): Paint {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.style = Paint.Style.STROKE
    paint.strokeCap = Paint.Cap.ROUND
    paint.strokeJoin = Paint.Join.ROUND
    return paint
}

@Composable
private fun BloodButton(text: String, onClick: () -> Unit) {
    BloodButton(text, true, onClick)
}

@Composable
private fun BloodButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val shape = CutCornerShape(8.dp)
    Box(
        modifier = Modifier
            .border(1.5.dp, if (enabled) Blood else Ash.copy(alpha = 0.4f), shape)
            .background(Blood.copy(alpha = if (enabled) 0.2f else 0.05f), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp)
    ) {
        Text(text, style = gothic(19.sp, if (enabled) Bone else Ash))
    }
}
