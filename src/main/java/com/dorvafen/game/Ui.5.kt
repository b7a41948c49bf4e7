package com.dorvafen.game

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

private val Blood = Color(0xFFC8141F)
private val Bone = Color(0xFFE6DCD2)
private val Ash = Color(0xFF8A7F7A)

@Composable
private fun Radar(nearby: DemonExchange.Nearby, beat: Float, modifier: Modifier) {
    val pulse by rememberInfiniteTransition(label = "radar").animateFloat(
        0f, 1f, infiniteRepeatable(tween(3200, easing = LinearEasing)), label = "radar",
    )
    Canvas(modifier) {
        val r = size.minDimension / 2f
        val c = center
        for (ring in 1..3) drawCircle(Ash.copy(alpha = 0.12f), r * ring / 3, c, style = Stroke(1f))

        // Two staggered sonar pulses.
        for (k in 0..1) {
            // The second pulse runs half a cycle behind. Alpha fades to zero as the ring reaches
            // the edge.
            val p = (pulse + k * 0.5f) % 1f
            drawCircle(Bone.copy(alpha = 0.3f * (1f - p)), r * p, c, style = Stroke(2f))
        }

        // Each phone in range is a dot at a scattered position derived from
        // its index; the first `possessed` ones glow red with the heartbeat.
        for (i in 0 until nearby.phones) {
            // 2.39996 rad is the golden angle, so successive dots never line up on one spoke; the
            // pulse term slowly rotates the whole set.
            val angle = i * 2.39996f + pulse * 0.15f
            // The golden-ratio fraction keeps dots between 0.35r and 0.90r. For example, i=1 gives
            // 0.618, so 0.69r, and i=2 gives 0.236, so 0.48r.
            val distance = r * (0.35f + 0.55f * ((i * 0.618034f) % 1f))
            val p = Offset(c.x + cos(angle) * distance, c.y + sin(angle) * distance)
            if (i < nearby.possessed) {
                // glow ranges from 1 to 2, so the red halo grows from 26 to 52 px.
                val glow = 1f + heartbeat(beat)
                drawCircle(
                    Brush.radialGradient(listOf(Blood.copy(alpha = 0.6f), Color.Transparent), center = p, radius = 26f * glow),
                    radius = 26f * glow, center = p,
                )
                drawCircle(Blood, radius = 7f * glow, center = p)
            } else {
                drawCircle(Bone.copy(alpha = 0.55f), radius = 5f, center = p)
            }
        }
        drawCircle(Bone, radius = 6f, center = c) // you
    }
}

/** Double-lobed cardiac bump: small bump, taller bump, rest. t in 0..1. */
private fun heartbeat(t: Float): Float {
    fun bump(t: Float, at: Float, width: Float): Float =
        if (t in at..(at + width)) sin(((t - at) / width) * PI.toFloat()) else 0f
    // The taller second bump peaks at 1.3 near t=0.23 and is clipped to 1, so the output stays in
    // 0..1. After t=0.29 it rests at 0.
    return (max(bump(t, 0.0f, 0.10f), bump(t, 0.17f, 0.12f) * 1.3f)).coerceAtMost(1f)
}

@Composable
private fun Scar(trace: Trace) {
    val time = DateFormat.getTimeInstance(DateFormat.SHORT)
    Box(contentAlignment = Alignment.Center) {
        SigilImage(trace.demonId, Ash.copy(alpha = 0.22f), Modifier.size(130.dp))
        Text(
            stringResource(
                R.string.trace,
                DemonNames.localize(LocalContext.current, trace.demonName),
                (trace.leftAt - trace.arrivedAt) / 60_000,
                time.format(Date(trace.leftAt)),
            ),
            Modifier.width(260.dp),
            style = gothic(16.sp, Bone.copy(alpha = 0.75f)),
        )
    }
}
