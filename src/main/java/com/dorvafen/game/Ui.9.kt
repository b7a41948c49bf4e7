package com.dorvafen.game

import android.graphics.DashPathEffect
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

private val Ember = Color(0xFFFF5A2A)
private val Ash = Color(0xFF8A7F7A)
private val Bone = Color(0xFFE6DCD2)
// The demon's dissolution: its sigil fades and breaks apart into drifting particles while the text fades in.
@Composable
private fun Ashes(demon: Demon, onDone: () -> Unit) {
    val t = remember(demon.id) { Animatable(0f) }
    LaunchedEffect(demon.id) {
        t.animateTo(1f, tween(4000, easing = LinearEasing))
        // This runs only if the animation completes. A new demon.id cancels the effect before it
        // gets here.
        onDone()
    }
    val sigil = remember(demon.id) { Sigil(demon.id) }
    val particles = remember(demon.id) {
        // Seeding with the id gives the same demon the same scatter every time this is rebuilt.
        val rng = Random(demon.id.hashCode())
        List(260) {
            val ang = rng.nextFloat() * 2 * PI.toFloat()
            // Taking the square root spreads the points evenly over the disc's area rather than
            // bunching them near its centre.
            val r = sqrt(rng.nextFloat()) * 0.95f
            // cx, cy, drift, fall, life — a simple deterministic emitter
            floatArrayOf(cos(ang) * r, sin(ang) * r, (rng.nextFloat() - 0.5f) * 0.3f, rng.nextFloat() * 0.25f, rng.nextFloat())
        }
    }
    val paint = remember { sigilPaint() }
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Canvas(
            Modifier
                .sizeIn(maxWidth = 300.dp, maxHeight = 300.dp)
                .fillMaxWidth()
                .aspectRatio(1f)
        ) {
            val p = t.value
            val r = size.minDimension * 0.45f
            val tint = Color(demon.color)
            // The sigil is fully transparent from p = 0.625, which is 2.5 s into the 4 s run.
            paint.color = tint.copy(alpha = (1f - p * 1.6f).coerceIn(0f, 1f)).toArgb()
            paint.strokeWidth = 2.5f.dp.toPx()
            // A gap opening in the circle — the seal breaking.
            paint.pathEffect = DashPathEffect(floatArrayOf(0.01f + (1f - p) * 0.12f, 0.1f * p), 0f)
            paint.maskFilter = null
            sigil.draw(drawContext.canvas.nativeCanvas, center.x, center.y, r, paint)
            paint.pathEffect = null
            for (q in particles) {
                // Later-born particles start later but all reach full life by p = 1. With q[4] =
                // 1, the particle appears at p ≈ 0.29. With q[4] = 0, it is fully spent by p ≈
                // 0.71.
                val life = (p * 1.4f - q[4] * 0.4f).coerceIn(0f, 1f)
                if (life <= 0f) continue
                val x = center.x + (q[0] + q[2] * life) * r
                // The life² term makes the fall speed up, adding 0.9·r of drop by the end.
                val y = center.y + (q[1] + q[3] * life + life * 0.9f * life) * r
                val c = if (q[4] < 0.25f) Ember else Ash
                drawCircle(c.copy(alpha = (1f - life) * 0.9f), radius = 2.5f + q[4] * 2f, center = Offset(x, y))
            }
        }
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.free), Modifier.alpha(t.value), style = metal(30.sp, Bone))
    }
}
