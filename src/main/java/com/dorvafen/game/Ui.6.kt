package com.dorvafen.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val Ember = Color(0xFFFF5A2A)

@Composable
private fun Possessed(app: FallenApp, carried: DemonStore.Carried) {
    val demon = carried.demon
    // Poseído: si la app se reabre antes de soltarlo, la marca no vuelve a arder —
    // se anima exactamente una vez por id recordado.
    val burn = remember(demon.id) { Animatable(if (app.shownArrival == demon.id) 1f else 0f) }
    val flash = remember(demon.id) { Animatable(0f) }
    LaunchedEffect(demon.id) {
        if (burn.value >= 1f) return@LaunchedEffect // restaurado ya marcado: nada que vivir
        app.shownArrival = demon.id
        // Three flickers of 60 ms on and 90 ms off, 450 ms in all, before the full flash.
        repeat(3) {
            flash.snapTo(0.85f); delay(60); flash.snapTo(0f); delay(90)
        }
        flash.snapTo(1f)
        // Launched separately so the flash fades while the burn runs; awaiting it here would delay
        // the burn.
        launch { flash.animateTo(0f) }
        burn.animateTo(1f, tween(4500, easing = LinearEasing))
    }

    val spin = rememberInfiniteTransition("posesión")
    // One full turn every 120 s.
    val rotation by spin.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(120_000, easing = LinearEasing)), "giro",
    )
    val breath by spin.animateFloat(
        0.2f, 1f,
        infiniteRepeatable(tween(2800, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        "respiración",
    )

    // Glitch: saltos breves de la marca cada pocos segundos.
    var glitch by remember { mutableFloatStateOf(0f) }
    LaunchedEffect(demon.id) {
        while (true) {
            // Upper bounds are exclusive: a pause of 4 to just under 11 s, then 2 to 4 jumps.
            delay(Random.nextLong(4000, 11_000))
            repeat(Random.nextInt(2, 5)) {
                // A shift of -16..16 dp; 0 also means no jump, and the mark stays opaque.
                glitch = Random.nextInt(-16, 17).toFloat()
                delay(45)
                glitch = 0f
                delay(70)
            }
        }
    }

    val whenSince = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(carried.since))
    val shownName = demon.name.shown(LocalContext.current)
    // Maps burn 0.55..1 to 0..1; for example, burn 0.775 gives 0.5. Below 0.55 it is negative, so
    // every use clamps it.
    val revealed = ((burn.value - 0.55f) / 0.45f)

    Box(Modifier.fillMaxSize()) {
        // Zero until the burn starts, then pulses with breath at the burn's strength.
        Veins(Color(demon.color)) { burn.value * breath }

        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                SigilImage(
                    id = demon.id,
                    color = if (burn.value < 1f) Ember else Color(demon.color),
                    modifier = Modifier
                        .sizeIn(maxWidth = 300.dp, maxHeight = 300.dp)
                        .aspectRatio(1f, matchHeightConstraintsFirst = true)
                        .offset { IntOffset(glitch.dp.roundToPx(), 0) }
                        .alpha(if (glitch == 0f) 1f else 0.6f)
                        .graphicsLayer { rotationZ = rotation },
                    scale = burn.value,
                    alpha = breath * burn.value,
                )
            }

            // Por qué se está viviendo esto.
            Text(
                stringResource(R.string.possessed),
                style = gothic(22.sp),
                modifier = Modifier.alpha(revealed.coerceIn(0f, 1f)),
            )
            Text(
                shownName.take((shownName.length * revealed).toInt().coerceIn(0, shownName.length)),
                style = metal(32.sp, Color(demon.color)),
                minLines = 1,
            )
            Text(
                stringResource(R.string.possessed_since, whenSince),
                style = gothic(15.sp),
                modifier = Modifier.alpha(revealed.coerceIn(0f, 1f)),
            )

            Spacer(Modifier.height(20.dp))
            Whispers(demon.messages)
            Spacer(Modifier.height(16.dp))

            LeaveMessage(app, carried)
        }

        // El flash de arrival: un fogonazo sobre todo.
        if (flash.value > 0f) {
            Box(
                Modifier.fillMaxSize().background(Color(0xFFFFE6DC).copy(alpha = flash.value))
            )
        }
    }
}
