package com.dorvafen.game

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private val Void = Color(0xFF070304)
private val Blood = Color(0xFFC8141F)
private val Bone = Color(0xFFE6DCD2)
private val Ash = Color(0xFF8A7F7A)

// --- Ambiento: el mundo respira ---

@Composable
private fun Fog(demon: Color?) {
    // Si alguien posee tu teléfono, la niebla se tiñe con su color.
    val tint by animateColorAsState(
        if (demon != null) lerp(Void, demon, 0.33f) else Color(0xFF221A1C),
        animationSpec = tween(2500),
        label = "niebla",
    )
    // The phase runs linearly from 0 to 2π every 60 seconds, then restarts, so the fog drifts at a
    // constant speed.
    val time by rememberInfiniteTransition(label = "niebla")
        .animateFloat(
            initialValue = 0f,
            targetValue = (2 * PI).toFloat(),
            animationSpec = infiniteRepeatable(tween(60000, easing = LinearEasing)),
            label = "niebla",
        )
    Canvas(Modifier.fillMaxSize()) {
        for (i in 0 until 4) {
            // Each of the four blobs uses its own frequency and phase, so they never move
            // together. The centre stays within 8–92% of the width and 12–88% of the height.
            val cx = size.width * (0.5f + 0.42f * sin(time * (i + 1) + i * 1.7f))
            val cy = size.height * (0.5f + 0.38f * cos(time * (4 - i) * 0.5f + i))
            val center = Offset(cx, cy)
            // The radius grows from 0.55 to 0.91 of the shorter side. On a 1000 px side that gives
            // 550, 670, 790 and 910 px, so the blobs always overlap.
            val radius = size.minDimension * (0.55f + 0.12f * i)
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(tint.copy(alpha = 0.55f), Color.Transparent),
                    center = center,
                    radius = radius,
                ),
                radius = radius,
                center = center,
            )
        }
    }
}

// --- Modo libre ---

@Composable
private fun Free(nearby: DemonExchange.Nearby, trace: Trace?, searching: Boolean) {
    val context = LocalContext.current
    val possessed = nearby.possessed > 0
    // Si tu teléfono está poseído, late solo, sin que tengas que mirar.
    LaunchedEffect(possessed) {
        // The effect restarts whenever possessed changes. When it turns false, the running loop is
        // cancelled at delay and no new one starts.
        while (possessed) {
            Haptics.heartbeat(context)
            delay(5000)
        }
    }
    val beat by rememberInfiniteTransition(label = "latido")
        .animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing)),
            label = "latido",
        )
    // sin(beat * 90f) takes radians, so one 1.6-second beat holds about 14 shakes. Their size is
    // scaled by heartbeat(beat) times 5 dp.
    val shake = if (possessed) heartbeat(beat) * 5f * sin(beat * 90f) else 0f
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(24.dp)
            .offset { IntOffset(shake.dp.roundToPx(), 0) },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The radar fills the width but never exceeds 300 dp. aspectRatio keeps it square.
        Radar(
            nearby = nearby,
            beat = beat,
            modifier = Modifier
                .sizeIn(maxWidth = 300.dp, maxHeight = 300.dp)
                .fillMaxWidth()
                .aspectRatio(1f),
        )
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.free), style = metal(34.sp, Bone))
        Text(
            stringResource(R.string.free_hint),
            style = gothic(20.sp),
        )
        if (searching) {
            Spacer(Modifier.height(8.dp))
            Text(
                when {
                    // Zero phones shows its own message instead of a count of zero.
                    nearby.phones == 0 -> stringResource(R.string.nearby_none)
                    else -> stringResource(R.string.nearby, nearby.phones, nearby.possessed)
                },
                style = gothic(17.sp, if (possessed) Blood else Ash),
            )
        }
        if (trace != null) {
            Spacer(Modifier.height(28.dp))
            Scar(trace)
        }
    }
}
