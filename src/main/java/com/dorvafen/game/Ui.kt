/*
 * Draws the whole game UI in Jetpack Compose: a root composable switches between an intro
 * carousel, a settings list and the play screen, all over an animated fog whose tint follows the
 * carried demon. The play screen collects four flows from the app object (exchange status, nearby
 * phones, carried demon, last trace) and shows one of three states: possessed, dissolving into
 * ashes, or free with a radar. Data comes in through collectAsState, and user actions go out
 * through app.settings, app.store, the permission callback and system settings intents. Timing
 * lives in LaunchedEffect coroutines and infinite transitions, while sigils are drawn with
 * remembered android.graphics.Paint objects that are reconfigured on every frame.
 */
package com.dorvafen.game

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.BlurMaskFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ── Paleta ───────────────────────────────────────────────────────
private val Void = Color(0xFF070304)
private val Blood = Color(0xFFC8141F)
private val Ember = Color(0xFFFF5A2A)
private val Bone = Color(0xFFE6DCD2)
private val Ash = Color(0xFF8A7F7A)

/**
 * Finishes the intro. introSeen is persisted first so the next launch of Game starts on the play
 * screen. Then the screen flips to GAME. The permission prompt comes last and is skipped unless
 * the exchange currently reports NO_PERMISSION, so a user who has already granted access is not
 * asked again.
 */
private fun onIntroContinue(
    app: FallenApp,
    onRequestPermissions: () -> Unit,
    screen: MutableState<Screen>,
    status: State<DemonExchange.Status>,
) {
    app.settings.introSeen = true
    screen.value = Screen.GAME
    // Request the permissions right after the intro, only if they aren't granted already.
    if (status.value == DemonExchange.Status.NO_PERMISSION) {
        onRequestPermissions()
    }
}

// ── Letras ───────────────────────────────────────────────────────
private val Gothic = FontFamily(Font(R.font.pirata_one))
private val Metal = FontFamily(Font(R.font.metal_mania))

/** Texto corrido, centrado. */
private fun gothic(size: TextUnit, color: Color = Ash) =
    TextStyle(color = color, fontSize = size, fontFamily = Gothic, textAlign = TextAlign.Center)

/** Títulos, centrados. */
private fun metal(size: TextUnit, color: Color) =
    TextStyle(color = color, fontSize = size, fontFamily = Metal, textAlign = TextAlign.Center)

/** El juego: la bienvenida, la partida y los ajustes, sobre la niebla. */
@Composable
fun Game(app: FallenApp, onRequestPermissions: () -> Unit) {
    val context = LocalContext.current
    val status = app.exchange.status.collectAsState()
    val nearby = app.exchange.nearby.collectAsState()
    val carried = app.store.carried.collectAsState()
    val trace = app.store.trace.collectAsState()
    // Screen choice is plain remembered state: INTRO on first run, GAME once introSeen is set. The
    // settings screen and the how-to path both change it in place.
    val screen = remember { mutableStateOf(if (app.settings.introSeen) Screen.GAME else Screen.INTRO) }
    // previous holds the demon seen on the last composition and leaving holds one that has just
    // departed, so a departure is detected by comparing the two across recompositions.
    val previous = remember { mutableStateOf<Demon?>(null) }
    val leaving = remember { mutableStateOf<Demon?>(null) }

    val current = carried.value
    // Cuando el demonio se va, sus cenizas arden una vez.
    if (current == null && previous.value != null) leaving.value = previous.value
    // Updated after the check so the comparison always sees the demon from the composition before.
    // For example, when carried goes A→null, the check sets leaving=A and previous becomes null,
    // so the next composition does not set it again.
    previous.value = current?.demon

    Box(Modifier.fillMaxSize().background(Void)) {
        // Fog receives the carried demon's ARGB colour, or null when free, which selects its
        // neutral tint.
        Fog(current?.demon?.color?.let { Color(it) })
        when (screen.value) {
            Screen.INTRO -> Intro { onIntroContinue(app, onRequestPermissions, screen, status) }
            Screen.SETTINGS -> {
                // This BackHandler exists only while settings is shown, so system back returns to
                // the game instead of closing the activity.
                BackHandler { screen.value = Screen.GAME }
                SettingsScreen(
                    app,
                    onHowTo = { screen.value = Screen.INTRO },
                    onBack = { screen.value = Screen.GAME },
                )
            }
            Screen.GAME -> Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.weight(1f)) {
                    val gone = leaving.value
                    // Priority order: a carried demon always wins. Next, a pending departure plays
                    // its Ashes until onDone clears leaving. Only after that does the free view
                    // appear.
                    when {
                        current != null -> Possessed(app, current)
                        gone != null -> Ashes(gone) { leaving.value = null }
                        else -> Free(
                            nearby.value, trace.value,
                            searching = status.value == DemonExchange.Status.SEARCHING,
                        )
                    }
                }
                // Status picks the single call to action under the game area. Each fixable state
                // gets a button, UNSUPPORTED gets a message, and every other status, including
                // SEARCHING, shows nothing here.
                when (status.value) {
                    DemonExchange.Status.NO_PERMISSION ->
                        BloodButton(stringResource(R.string.grant_permissions), onClick = onRequestPermissions)
                    DemonExchange.Status.BLUETOOTH_OFF -> BloodButton(stringResource(R.string.enable_bluetooth)) {
                        // No activity result is read here; the screen changes only when the status
                        // flow reports a new value.
                        context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                    }
                    DemonExchange.Status.LOCATION_OFF -> BloodButton(stringResource(R.string.location_off)) {
                        context.startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                    DemonExchange.Status.UNSUPPORTED ->
                        Text(stringResource(R.string.unsupported), style = gothic(16.sp, Ember))
                    else -> Unit
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    BloodButton(stringResource(R.string.settings)) { screen.value = Screen.SETTINGS }
                    // The summon shortcut is offered only while nothing is carried.
                    if (current == null) BloodButton(stringResource(R.string.summon_debug)) { app.store.summon() }
                }
            }
        }
    }
}

/**
 * A settings row with title, description and an optional warning on the left and a cut-corner
 * switch on the right. The entire row is clickable and reports the inverted state, so the switch
 * has no handler of its own. The caller owns the value and must pass the new one back in for the
 * switch to move.
 */
@Composable
private fun Toggle(
    title: String, description: String, on: Boolean,
    warning: String?,
    onChange: (Boolean) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onChange(!on) }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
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
            if (warning != null) {
                Text(text = warning, style = gothic(16.sp, Ember).copy(textAlign = TextAlign.Start))
            }
        }

        // The knob slides between 2dp and 26dp in 250ms. With a 24dp knob in a 54dp track, that
        // leaves 2dp on the left when off and 4dp on the right when on.
        val knob by animateDpAsState(if (on) 26.dp else 2.dp, tween(250), label = "interruptor")
        val shape = CutCornerShape(6.dp)
        // The track's red fill goes from alpha 0 to 0.3 with the state; only the knob offset is
        // animated.
        Box(
            modifier = Modifier
                .size(54.dp, 30.dp)
                .border(1.5.dp, if (on) Blood else Ash.copy(alpha = 0.5f), shape)
                .background(Blood.copy(alpha = if (on) 0.3f else 0f), shape),
            contentAlignment = Alignment.TopStart
        ) {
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

/** Intro: tarjetas, indicador de progreso y CTA. */
@Composable
private fun Intro(onDone: () -> Unit) {
    // Each card pairs a title string with a body string. List order is card order, and the list
    // size drives the dot count and the last-card check.
    val pages = listOf(
        R.string.intro_1_title to R.string.intro_1,
        R.string.intro_2_title to R.string.intro_2,
        R.string.intro_3_title to R.string.intro_3,
        R.string.intro_4_title to R.string.intro_4,
    )
    // The card index is remembered locally, so opening the intro again from settings starts over
    // at the first card.
    var index by remember { mutableIntStateOf(0) }
    BackHandler(enabled = index > 0) { index-- } // atrás vuelve una tarjeta; en la 1ª no se intercepta
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Keyed on index: the new card fades in over 700ms while the old one fades out over 400ms.
        // Both sit in the weighted area, so the dots and the button stay in place.
        AnimatedContent(
            targetState = index,
            modifier = Modifier.weight(1f),
            transitionSpec = {
                fadeIn(tween(700)) togetherWith fadeOut(tween(400))
            },
            label = "bienvenida",
        ) { i ->
            // Tarjeta con scroll vertical para textos largos.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The first card shows only the brand mark, and its title string serves as the
                // image's content description instead of visible text.
                if (i == 0) {
                    // Primera tarjeta: solo la marca.
                    Image(
                        painter = painterResource(R.drawable.ic_666_mark),
                        contentDescription = stringResource(pages[i].first),
                        modifier = Modifier.size(220.dp),
                    )
                } else {
                    // Every other card draws a sigil from a per-card id string, giving each card
                    // its own figure, with glow 0.6 for the blurred underlay.
                    SigilImage(
                        id = "bienvenida-$i",
                        color = Blood,
                        modifier = Modifier.size(150.dp),
                        glow = 0.6f,
                    )
                    Spacer(Modifier.height(24.dp))
                    Text(stringResource(pages[i].first), style = metal(36.sp, Blood))
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    stringResource(pages[i].second),
                    style = gothic(21.sp, Bone),
                )
            }
        }
        // Indicador de progreso.
        Row(
            modifier = Modifier.padding(vertical = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // One dot per card; only the dot matching index is Blood.
            pages.forEachIndexed { i, _ ->
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(
                            if (i == index) Blood else Ash.copy(alpha = 0.35f),
                            CircleShape,
                        ),
                )
            }
        }
        // isLast picks both the label and the action. Next advances index, which triggers the card
        // transition; on the final card the button calls onDone instead.
        val isLast = index == pages.lastIndex
        BloodButton(
            stringResource(if (isLast) R.string.intro_enter else R.string.intro_next),
        ) {
            if (isLast) onDone() else index++
        }
    }
}

/**
 * Builds the settings list from the live settings map. Capability probes run once per screen entry
 * through remember. Each row writes back through app.settings.set, whose updated map returns
 * through values and redraws the switches.
 */
@Composable
private fun SettingsScreen(app: FallenApp, onHowTo: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val values by app.settings.values.collectAsState()
    // Torch availability is probed once per entry; no row is composed for hardware the device
    // lacks.
    val torch = remember { Torch.available(context) }
    // Probe the wallpaper capability once, not per recomposition.
    val wallpaper = remember { PossessedWallpaper.supported(context) }
    // Keyed on `values` so it is re-read whenever a setting changes.
    val lockHasOwn = remember(values) {
        // Short-circuit: when wallpapers are unsupported, lockHasOwn is false without asking the
        // system.
        wallpaper && PossessedWallpaper.lockHasOwn(context)
    }

    // Local composable helper. values.getValue throws NoSuchElementException for a missing key, so
    // every key used here must exist in settings.values. The onChange lambda is remembered per app
    // and key, so each row keeps the same callback instance across recompositions.
    @Composable
    fun toggle(key: Settings.Key, title: Int, desc: Int, warning: String? = null) = Toggle(
        title = stringResource(title),
        description = stringResource(desc),
        on = values.getValue(key),
        warning = warning,
        onChange = remember(app, key) { { on: Boolean -> app.settings.set(key, on) } },
    )

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.settings), style = metal(40.sp, Blood))
        Text(
            stringResource(R.string.settings_intro),
            style = gothic(19.sp),
        )

        toggle(Settings.Key.HEARTBEAT, R.string.setting_heartbeat, R.string.setting_heartbeat_desc)
        toggle(Settings.Key.WHISPERS, R.string.setting_whispers, R.string.setting_whispers_desc)
        // Only offer the torch where the device has one.
        if (torch) {
            toggle(Settings.Key.TORCH, R.string.setting_torch, R.string.setting_torch_desc)
        }
        // Warn when the lock screen already has its own wallpaper.
        if (wallpaper) {
            // The warning is resolved during composition, where stringResource must be called, and
            // is passed only when lockHasOwn is true.
            val own = stringResource(R.string.setting_wallpaper_own)
            toggle(
                Settings.Key.WALLPAPER, R.string.setting_wallpaper,
                R.string.setting_wallpaper_desc, if (lockHasOwn) own else null,
            )
        }

        Text(
            stringResource(R.string.settings_quiet),
            style = gothic(16.sp, Ash.copy(alpha = 0.8f)),
        )

        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            BloodButton(stringResource(R.string.how_to_play), onClick = onHowTo)
            BloodButton(stringResource(R.string.back), onClick = onBack)
        }
    }
}

// --- Ambiento: el mundo respira ---

@Composable
private fun Fog(demon: Color?) {
    // Si alguien posee tu teléfono, la niebla se tiñe con su color.
    val tint by animateColorAsState(
        if (demon != null) lerp(Void, demon, 0.33f) else Color(0xFF221A1C),
        animationSpec = tween(2500),
        label = "niebla",
    )
    // time sweeps 0 to 2π linearly over 60 s and restarts. It feeds sin and cos, so the blobs
    // wander along periodic paths.
    val time by rememberInfiniteTransition(label = "niebla")
        .animateFloat(
            initialValue = 0f,
            targetValue = (2 * PI).toFloat(),
            animationSpec = infiniteRepeatable(tween(60000, easing = LinearEasing)),
            label = "niebla",
        )
    Canvas(Modifier.fillMaxSize()) {
        // Four radial blobs. Centres stay within 0.08–0.92 of the width (0.5 ± 0.42) and 0.12–0.88
        // of the height. Each blob uses a different multiple of time, so they drift independently.
        for (i in 0 until 4) {
            val cx = size.width * (0.5f + 0.42f * sin(time * (i + 1) + i * 1.7f))
            val cy = size.height * (0.5f + 0.38f * cos(time * (4 - i) * 0.5f + i))
            val center = Offset(cx, cy)
            // The radius grows per blob: 0.55, 0.67, 0.79 and 0.91 of the shorter side, so the
            // larger blobs extend past the screen edges.
            val radius = size.minDimension * (0.55f + 0.12f * i)
            // The gradient fades from the tint at alpha 0.55 at the centre to transparent at the
            // radius, so overlapping blobs build up denser fog.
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
    // Possession here is read from the exchange's snapshot: at least one nearby phone counted as
    // possessed.
    val possessed = nearby.possessed > 0
    // Si tu teléfono está poseído, late solo, sin que tengas que mirar.
    LaunchedEffect(possessed) {
        // The loop condition is the captured key, so it never turns false within one run. The loop
        // stops because LaunchedEffect cancels the coroutine at its cancellable delay when
        // possessed changes. The result is one haptic heartbeat every 5 s while possessed.
        while (possessed) {
            Haptics.heartbeat(context)
            delay(5000)
        }
    }
    // beat runs 0→1 every 1.6 s and is also handed to Radar, so the screen shake and the red dots
    // pulse together.
    val beat by rememberInfiniteTransition(label = "latido")
        .animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing)),
            label = "latido",
        )
    // Shake in dp: the heartbeat envelope times 5 times a fast sine of beat·90 rad. The column
    // jitters only during the two heartbeat bumps, stays still for the rest of each cycle, and is
    // 0 when free.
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
                    // Zero phones gets its own string; otherwise the format receives the phone
                    // count and then the possessed count.
                    nearby.phones == 0 -> stringResource(R.string.nearby_none)
                    else -> stringResource(R.string.nearby, nearby.phones, nearby.possessed)
                },
                style = gothic(17.sp, if (possessed) Blood else Ash),
            )
        }
        // The last departed demon's trace appears under the status whenever the store has one.
        if (trace != null) {
            Spacer(Modifier.height(28.dp))
            Scar(trace)
        }
    }
}

/**
 * Draws three faint range rings, two sonar pulses, one dot per nearby phone and a centre dot for
 * this device. All of it sits in a square Canvas whose radius is half the shorter side.
 */
@Composable
private fun Radar(nearby: DemonExchange.Nearby, beat: Float, modifier: Modifier) {
    // One 3.2 s linear cycle drives both the sonar rings and the slow rotation of the dots.
    val pulse by rememberInfiniteTransition(label = "radar").animateFloat(
        0f, 1f, infiniteRepeatable(tween(3200, easing = LinearEasing)), label = "radar",
    )
    Canvas(modifier) {
        val r = size.minDimension / 2f
        val c = center
        for (ring in 1..3) drawCircle(Ash.copy(alpha = 0.12f), r * ring / 3, c, style = Stroke(1f))

        // Two staggered sonar pulses.
        for (k in 0..1) {
            // The second pulse is half a cycle behind: pulse 0.7 gives rings at 0.7r and 0.2r.
            // Each ring fades as it grows, with alpha 0.3·(1-p).
            val p = (pulse + k * 0.5f) % 1f
            drawCircle(Bone.copy(alpha = 0.3f * (1f - p)), r * p, c, style = Stroke(2f))
        }

        // Each phone in range is a dot at a scattered position derived from
        // its index; the first `possessed` ones glow red with the heartbeat.
        for (i in 0 until nearby.phones) {
            // The angle advances a fixed 2.39996 rad per index plus a slow shared drift of
            // pulse·0.15, so consecutive dots land far apart.
            val angle = i * 2.39996f + pulse * 0.15f
            // Distance keeps dots between 0.35r and 0.9r, using the fractional part of i·0.618034
            // scaled by 0.55. i=0 sits at 0.35r and i=1 at about 0.69r.
            val distance = r * (0.35f + 0.55f * ((i * 0.618034f) % 1f))
            val p = Offset(c.x + cos(angle) * distance, c.y + sin(angle) * distance)
            // Possessed phones are not identified individually; the first nearby.possessed indices
            // are painted red. If possessed exceeded phones, still only phones dots would be
            // drawn.
            if (i < nearby.possessed) {
                // glow is 1 at rest and up to 2 at a heartbeat peak, scaling both the halo (26px)
                // and the core (7px).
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
    // bump is a half-sine of height 1 over [at, at+width] and 0 everywhere else.
    fun bump(t: Float, at: Float, width: Float): Float =
        if (t in at..(at + width)) sin(((t - at) / width) * PI.toFloat()) else 0f
    // Worked values: t=0.05 is the peak of the first bump, giving 1. t=0.23 is the middle of the
    // second bump, giving 1.3, which is clamped to 1. Any t past 0.29 gives 0, so most of the
    // cycle is rest.
    return (max(bump(t, 0.0f, 0.10f), bump(t, 0.17f, 0.12f) * 1.3f)).coerceAtMost(1f)
}

/**
 * Shows the last visitor: its sigil faded to alpha 0.22 behind a caption built from the localized
 * name, the stay length and the departure time.
 */
@Composable
private fun Scar(trace: Trace) {
    // Short time format in the device locale, used for leftAt.
    val time = DateFormat.getTimeInstance(DateFormat.SHORT)
    Box(contentAlignment = Alignment.Center) {
        SigilImage(trace.demonId, Ash.copy(alpha = 0.22f), Modifier.size(130.dp))
        // Stay length is integer-divided into whole minutes: 150 000 ms gives 2, and anything
        // under a minute shows 0.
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

/**
 * Play screen while a demon is carried. An arrival sequence (three flickers, a full flash, a 4.5 s
 * burn) is followed by a slowly rotating, breathing sigil with random glitch jumps, the name
 * revealed letter by letter, cycling whispers and the message box. burn drives most of it: sigil
 * stroke progress, sigil colour, vein strength and text reveal.
 */
@Composable
private fun Possessed(app: FallenApp, carried: DemonStore.Carried) {
    val demon = carried.demon
    // Poseído: si la app se reabre antes de soltarlo, la marca no vuelve a arder —
    // se anima exactamente una vez por id recordado.
    val burn = remember(demon.id) { Animatable(if (app.shownArrival == demon.id) 1f else 0f) }
    // flash is the alpha of the full-screen overlay at the end of the Box.
    val flash = remember(demon.id) { Animatable(0f) }
    LaunchedEffect(demon.id) {
        if (burn.value >= 1f) return@LaunchedEffect // restaurado ya marcado: nada que vivir
        // shownArrival is written before the animation runs. If the screen is composed again from
        // scratch mid-burn, remember finds a match, starts at 1 and skips the sequence.
        app.shownArrival = demon.id
        repeat(3) {
            // Three flickers at 0.85 alpha, 60 ms on and 90 ms off, 450 ms in total.
            flash.snapTo(0.85f); delay(60); flash.snapTo(0f); delay(90)
        }
        flash.snapTo(1f)
        // Launched as a child coroutine so the burn below starts at the same time instead of
        // waiting for the flash handling.
        launch(block = FadeOutFlash(flash))
        // Linear 0→1 burn over 4.5 s. Because remember is keyed on demon.id, a new demon gets
        // fresh Animatables.
        burn.animateTo(1f, tween(4500, easing = LinearEasing))
    }

    // One transition drives two values: a full turn every 2 minutes, and breathing that swings
    // 0.2↔1 every 2.8 s in reverse mode.
    val spin = rememberInfiniteTransition("posesión")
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
    // Runs for as long as this demon is shown. It waits 4–11 s (upper bound exclusive), then makes
    // 2 to 4 jumps of -16..16 dp, each lasting 45 ms with 70 ms gaps. A jump of exactly 0 keeps
    // full alpha, because the dimming depends on glitch being nonzero.
    LaunchedEffect(demon.id) {
        while (true) {
            delay(Random.nextLong(4000, 11_000))
            repeat(Random.nextInt(2, 5)) {
                glitch = Random.nextInt(-16, 17).toFloat()
                delay(45)
                glitch = 0f
                delay(70)
            }
        }
    }

    // Arrival time from carried.since, in the device's short time format.
    val whenSince = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(carried.since))
    val shownName = demon.name.shown(LocalContext.current)
    // Maps the last 45% of the burn onto 0..1: burn 0.55 gives 0, 0.775 gives 0.5 and 1 gives 1.
    // The value is negative earlier, so every use clamps it.
    val revealed = ((burn.value - 0.55f) / 0.45f)

    Box(Modifier.fillMaxSize()) {
        // Strength is passed as a lambda, so the veins' draw phase reads burn·breath directly. The
        // veins stay at their faint base alpha until the burn starts.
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
                // The sigil is Ember while burning and takes the demon's colour only once burn
                // reaches exactly 1. The glow also scales with burn, so there is none at the
                // start.
                SigilImage(
                    id = demon.id,
                    color = if (burn.value < 1f) Ember else Color(demon.color),
                    modifier = Modifier
                        .sizeIn(maxWidth = 300.dp, maxHeight = 300.dp)
                        .aspectRatio(1f, matchHeightConstraintsFirst = true)
                        .offset { IntOffset(glitch.dp.roundToPx(), 0) }
                        .alpha(if (glitch == 0f) 1f else 0.6f)
                        .graphicsLayer { rotationZ = rotation },
                    progress = burn.value,
                    glow = breath * burn.value,
                )
            }

            // Por qué se está viviendo esto.
            Text(
                stringResource(R.string.possessed),
                style = gothic(22.sp),
                modifier = Modifier.alpha(revealed.coerceIn(0f, 1f)),
            )
            // Name reveal: with a 10-letter name and revealed 0.5, the first 5 letters show. The
            // clamp covers the negative values before burn 0.55.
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
            // Cycles through the carried demon's messages one at a time.
            Whispers(demon.messages)
            Spacer(Modifier.height(16.dp))

            // Either the message box or, once a message has been left, its confirmation.
            LeaveMessage(app, carried)
        }

        // El flash de la llegada: un fogonazo sobre todo.
        if (flash.value > 0f) {
            // Drawn last in the Box so it covers everything, and composed only while the flash
            // alpha is above 0.
            Box(
                Modifier.fillMaxSize().background(Color(0xFFFFE6DC).copy(alpha = flash.value))
            )
        }
    }
}

/**
 * Draws a fixed web of branching cracks across its whole area. strength(), in 0..1, sets their
 * opacity on each frame.
 */
@Composable
private fun Veins(color: Color, strength: () -> Float) {
    Spacer(Modifier.fillMaxSize().drawWithCache {
        // Build the web of branching cracks once per resize, deterministic and
        // branching: each branch spawns child branches, so it reads like root
        // systems feeding outward rather than a few parallel veins.
        val rng = Random(0x29A)
        // Each entry is a finished path with its stroke width. The list is built in the cache
        // block and reused until the cache is invalidated, for example by a size change. The fixed
        // seed makes a given size produce the same pattern on every rebuild.
        val paths = ArrayList<Pair<Path, Float>>()
        // Recursive walker: each step turns by up to ±0.5 rad and advances 14–40 px. Children are
        // added to paths before their parent finishes, so a parent's stroke is drawn over its
        // branches.
        fun grow(start: Offset, angle: Float, steps: Int, width: Float) {
            val p = Path().apply { moveTo(start.x, start.y) }
            var a = angle
            var pos = start
            for (i in 0 until steps) {
                a += (rng.nextFloat() - 0.5f) * 1.0f
                val seg = 14f + rng.nextFloat() * 26f
                val next = Offset(pos.x + cos(a) * seg, pos.y + sin(a) * seg)
                p.lineTo(next.x, next.y)
                // Occasional fork → child branch, but never too thin to see.
                if (width > 1.2f && rng.nextInt(4) == 0) {
                    // A child gets half the steps and 0.6 of the width: 3.5 → 2.1 → 1.26 → 0.756.
                    // Only widths above 1.2 fork, so at most four levels exist. A branch with 0
                    // steps yields a path with no segments.
                    grow(next, a + (rng.nextFloat() - 0.5f) * 2.0f, steps / 2, width * 0.6f)
                }
                pos = next
            }
            paths.add(p to width)
        }
        // Roots anchored on the screen edges, growing inward.
        repeat(16) {
            // Edge 0 is the top, heading down (π/2, since y grows downward); 1 is the right,
            // heading left; 2 is the bottom, heading up; 3 is the left, heading right. along picks
            // the position on that edge.
            val edge = rng.nextInt(4)
            val along = rng.nextFloat()
            val (start, dir) = when (edge) {
                0 -> Offset(size.width * along, 0f) to PI.toFloat() / 2f
                1 -> Offset(size.width, size.height * along) to PI.toFloat()
                2 -> Offset(size.width * along, size.height) to -PI.toFloat() / 2f
                else -> Offset(0f, size.height * along) to 0f
            }
            // Sixteen roots, each with 6–12 steps at width 3.5.
            grow(start, dir, 6 + rng.nextInt(7), 3.5f)
        }
        onDrawBehind {
            // Read inside the draw block, so animating values redraw without rebuilding the paths.
            // Alpha runs from 0.08 at strength 0 to 0.38 at strength 1.
            val s = strength()
            for ((p, w) in paths) {
                drawPath(p, color.copy(alpha = 0.08f + 0.30f * s),
                    style = Stroke(w, cap = StrokeCap.Round))
            }
        }
    })
}

// Demonic whispers, newest first; no count is shown.
@Composable
private fun Whispers(messages: List<Message>) {
    Text(
        stringResource(R.string.whispers_title),
        style = gothic(13.sp, Ash.copy(alpha = 0.7f))
    )
    // With no messages a placeholder shows, and the function returns before any remember, so
    // nothing cycles.
    if (messages.isEmpty()) {
        Text(stringResource(R.string.no_whispers), minLines = 2, style = gothic(19.sp, Bone.copy(alpha = 0.5f)))
        return
    }
    // The newest first.
    val stack = messages.asReversed()
    // One whisper at a time: it fades in, lingers, fades out, then the next
    // one follows.
    var current by remember { mutableIntStateOf(0) }
    // Alpha of the whisper text, animated by the loop below.
    val visibility = remember { Animatable(0f) }
    // Restarts whenever messages changes by equality. One cycle is: fade in 1.8 s, hold 4.5 s,
    // fade out 1.8 s, then the index advances during a 0.6 s dark gap; the first whisper skips the
    // gap. current is not reset on restart, so a changed list continues from the same index.
    LaunchedEffect(messages) {
        visibility.animateTo(1f, tween(1800))
        delay(4500)
        visibility.animateTo(0f, tween(1800))
        while (true) {
            // Wraps around: with 3 messages the index goes 0, 1, 2, 0…
            current = (current + 1) % stack.size
            delay(600)
            visibility.animateTo(1f, tween(1800))
            delay(4500)
            visibility.animateTo(0f, tween(1800))
        }
    }
    // The extra modulo covers a list that has shrunk before the loop has advanced current.
    Text(
        "«" + stack[current % stack.size].text + "»",
        style = gothic(20.sp, Bone),
        maxLines = 4,
        minLines = 2,
        modifier = Modifier.alpha(visibility.value)
    )
}

/**
 * Wraps content in a sick, swaying layer. It adds a 3D wobble, an AGSL colour skew on glitch
 * frames, darkening and a spine shadow as hp falls, and an oval clip that slides away after death.
 * hp and maxHp are the only inputs from the caller; all other state is local animation.
 */
@Composable
fun Possessed(hp: Int, maxHp: Int, content: @Composable () -> Unit) {
    val inf = rememberInfiniteTransition(label = "poss")
    // The doll TURNS through the uncanny valley: slow rotation plus crawling
    // glitches. The lambdas keep this frequent state reads inside the draw phase.
    val rotation by inf.animateFloat(0f, 5.2f, infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Restart))
    val breath by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(3000), RepeatMode.Reverse))
    var glitch by remember { mutableFloatStateOf(0f) }
    // The glitch fires for 60 ms after each random wait of 120–260 ms, both bounds inclusive.
    LaunchedEffect(Unit) { while (true) { delay((120L..260L).random()); glitch = 1f; delay(60L); glitch = 0f } }
    // Hell will NOT bring it back: a 2s hold, then the hellfire burns it black.
    val burn = remember { Animatable(1f) }
    // Keyed on hp > 0, so it reruns only when the alive/dead boundary is crossed, not on every hp
    // change. On death it waits 2 s, then takes burn from 1 to 0 over 2 s; nothing animates it
    // back up.
    LaunchedEffect(hp > 0) {
        if (hp <= 0) { delay(2000); burn.animateTo(0f, tween(2000)) }
    }
    // hp as a fraction of maxHp, clamped: 30/100 gives 0.3, overheal gives 1 and negative hp gives
    // 0.
    val dim = (hp.toFloat() / maxHp).coerceIn(0f, 1f)
    Box(Modifier
        .fillMaxSize()
        .graphicsLayer {
            rotationY = sin(rotation) * 24f
            rotationX = cos(rotation * 0.7f) * 11f
            // dead 0 means the oval fills the layer. At 0.5 the oval starts at the centre, so only
            // the lower-right quarter stays visible. At 1 the oval lies fully outside and
            // everything is clipped.
            val dead = 1f - burn.value
            clip = true
            shape = GenericShape { s, _ ->
                addOval(androidx.compose.ui.geometry.Rect(s.width * dead, s.height * dead,
                    s.width * (1f + dead), s.height * (1f + dead)))
            }
            // Crawling infection — visible only while the glitch fires.
            renderEffect = if (glitch > 0f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The shader declares a shader uniform named content, which matches the name
                // passed here. The effect needs API 33 or later; older devices skip it.
                RenderEffect.createRuntimeShaderEffect(RuntimeShader(INFECTION_AGSL), "content")
                    .asComposeRenderEffect()
            } else null
        }
        .drawWithCache {
            // Buckled at the spine — the doll cracks as the curse burns hotter.
            val buckle = 0.5f * (1f - dim)
            // The spine sways ±10% of the width around the centre as the rotation advances.
            val spine = size.width * (0.5f + 0.1f * sin(rotation * 0.6f))
            onDrawWithContent {
                drawContent()
                // buckle is 0.5·(1-dim). Full hp gives 0 and skips this pass. Once dim drops below
                // 0.92, the side-darkening gradient appears, reaching alpha 0.5 at zero hp.
                if (buckle > 0.04f) {
                    // The gradient's centre shifts ±6 px with the breathing.
                    val cx = spine + (breath - 0.5f) * 12f
                    drawRect(
                        Brush.horizontalGradient(
                            listOf(Color.Black.copy(alpha = buckle), Color.Transparent, Color.Transparent, Color.Black.copy(alpha = buckle)),
                            cx - size.width * 0.6f, cx + size.width * 0.6f
                        )
                    )
                }
                // Red haze once hp falls below a third, on top of the dimming.
                drawRect(
                    if (hp < maxHp / 3) Color(0xFF4A0000).copy(alpha = 0.30f) else Color.Transparent,
                    blendMode = androidx.compose.ui.graphics.BlendMode.Color
                )
                // Last pass, after the red haze, which applies when hp < maxHp/3 in integer
                // division (maxHp 10 gives hp 0..2). The alpha is 1 - 0.9·dim, so full hp still
                // darkens by 0.1 and zero hp is solid black.
                drawRect(Color.Black.copy(alpha = 1f - dim * 0.9f))
            }
        }) {
        // Inner veins follow breath and fade out together with burn after death.
        Veins(Color(0xFF4A0000)) { breath * burn.value }
        content()
    }
}

private val HELLFIRE_AGSL = """
    uniform shader content;
    uniform float time;
    uniform float2 res;
    float hash(float2 p) { return fract(sin(dot(p, float2(127.1, 311.7))) * 43758.5453); }
    float noise(float2 p) {
        float2 i = floor(p); float2 f = fract(p);
        float2 u = f * f * (3.0 - 2.0 * f);
        return mix(mix(hash(i), hash(i + float2(1.0,0.0)), u.x),
                   mix(hash(i + float2(0.0,1.0)), hash(i + float2(1.0,1.0)), u.x), u.y);
    }
    float fbm(float2 p) {
        float v = 0.0; float a = 0.5;
        for (int i = 0; i < 5; i++) { v += a * noise(p); p = p * 2.1; a *= 0.5; }
        return v;
    }
    half4 main(float2 frag) {
        float2 uv = frag / res;
        // Hells fire climbing from below: fractal noise drifting upward.
        float2 p = uv * float2(4.0, 6.0) + float2(time * 0.6, -time * 1.4);
        float f = fbm(p);
        f = mix(f, fbm(p * 1.7 + f), 0.6) * 1.7;
        float body = 1.0 - smoothstep(0.05, 0.9, uv.y + f * 0.5 - 0.1);
        float core = 1.0 - smoothstep(0.0, 0.6, uv.y + f * 0.2 - 0.18);
        float3 fire = mix(float3(0.4, 0.0, 0.0), float3(1.0, 0.35, 0.0), body);
        fire = mix(fire, float3(1.0, 0.95, 0.7), core);
        float smoke = (0.18 + 0.6 * uv.y) * (body * 0.8 + 0.3);
        float3 col = mix(content.eval(frag).rgb, fire, smoke);
        return half4(col * (0.65 + body * 0.5), 1.0);
    }
""".trimIndent()

/**
 * Per-pixel colour skew. b is a value in ±0.08 taken from the fractional part of a linear mix of
 * the pixel coordinates. It is added to red and subtracted from green and blue, the result is
 * clamped at zero, and alpha is forced to 1.
 */
private val INFECTION_AGSL = """
    uniform shader content;
    half4 main(float2 frag) {
        float b = (fract(frag.x * 0.618 + frag.y * 0.354) - 0.5) * 0.16;
        return half4(max(content.eval(frag).rgb + float3(b, -b, -b), 0.0), 1.0);
    }
""".trimIndent()

private val TOXIC_AGSL = """
    uniform shader content;
    uniform float time;
    uniform float2 res;
    half4 main(float2 frag) {
        float spread = 0.007;
        float r = content.eval(frag + float2(-spread * res.x, 0.0)).r;
        float g = content.eval(frag).g;
        float b = content.eval(frag + float2(spread * res.x, 0.0)).b;
        float3 col = float3(r, g, b);
        float signal = dot(col, float3(0.299, 0.587, 0.114));
        float sweep = smoothstep(0.15, 0.0, abs(fract(time * 0.06) - frag.y / res.y));
        col = mix(col, float3(0.15, 0.95, 0.4), signal * (0.55 + 0.45 * sweep));
        col *= 0.6 + signal * 0.7;
        col += float3(0.0, 0.35, 0.1) * sweep;
        return half4(col, 1.0);
    }
""".trimIndent()

/**
 * Lets the carrier leave one message. Once the store marks it as left, only a confirmation shows.
 * Otherwise a field and a button send the text to app.store.leave and clear the field.
 */
@Composable
private fun LeaveMessage(app: FallenApp, carried: DemonStore.Carried) {
    if (carried.leftMessage) {
        Text(stringResource(R.string.left), style = gothic(16.sp))
        return
    }
    var text by remember { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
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
                                // The underline sits on the bottom edge of the padded box, below
                                // the text.
                                drawLine(Blood.copy(alpha = 0.6f), Offset(0f, size.height), Offset(size.width, size.height), 2f)
                            }
                        }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The placeholder is drawn under the inner field while the text is empty.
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
        // Enabled only when the text contains a non-whitespace character. The raw text, including
        // surrounding spaces, is passed to leave.
        BloodButton(stringResource(R.string.leave), enabled = text.isNotBlank()) {
            app.store.leave(text)
            text = ""
        }
    }
}

// The demon's dissolution: its sigil fades and breaks apart into drifting particles while the text fades in.
@Composable
private fun Ashes(demon: Demon, onDone: () -> Unit) {
    // t runs 0→1 linearly over 4 s. When it completes, onDone runs, which in Game clears leaving
    // so the free view replaces this one.
    val t = remember(demon.id) { Animatable(0f) }
    LaunchedEffect(demon.id) {
        t.animateTo(1f, tween(4000, easing = LinearEasing))
        onDone()
    }
    val sigil = remember(demon.id) { Sigil(demon.id) }
    val particles = remember(demon.id) {
        // Seeded from the demon's id hash, so the same demon always scatters the same way.
        val rng = Random(demon.id.hashCode())
        List(260) {
            val ang = rng.nextFloat() * 2 * PI.toFloat()
            // Taking the sqrt of a uniform value spreads starting points evenly over the disc's
            // area instead of bunching them at the centre. The radius is at most 0.95 of r.
            val r = sqrt(rng.nextFloat()) * 0.95f
            // cx, cy, drift, fall, life — a simple deterministic emitter
            floatArrayOf(cos(ang) * r, sin(ang) * r, (rng.nextFloat() - 0.5f) * 0.3f, rng.nextFloat() * 0.25f, rng.nextFloat())
        }
    }
    // This remembered Paint is reconfigured on every frame below.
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
            // Sigil alpha is 1 - 1.6p, so it is gone by p = 0.625 while the dashes open the gaps.
            paint.color = tint.copy(alpha = (1f - p * 1.6f).coerceIn(0f, 1f)).toArgb()
            paint.strokeWidth = 2.5f.dp.toPx()
            // A gap opening in the circle — the seal breaking.
            paint.pathEffect = DashPathEffect(floatArrayOf(0.01f + (1f - p) * 0.12f, 0.1f * p), 0f)
            // Cleared explicitly, since the remembered Paint is mutated on every frame.
            paint.maskFilter = null
            sigil.draw(drawContext.canvas.nativeCanvas, center.x, center.y, r, paint)
            // The dash effect is removed after the sigil pass so it does not stay set on the
            // remembered Paint.
            paint.pathEffect = null
            for (q in particles) {
                // Lifetimes are staggered by q[4]: life = 1.4p - 0.4q[4]. q[4]=0 starts at once
                // and reaches 1 at about p=0.71; q[4]=1 starts at about p=0.29 and reaches 1
                // exactly at p=1.
                val life = (p * 1.4f - q[4] * 0.4f).coerceIn(0f, 1f)
                if (life <= 0f) continue
                val x = center.x + (q[0] + q[2] * life) * r
                // Vertical motion adds a linear fall q[3]·life plus 0.9·life², so the ash
                // accelerates downward. Horizontal drift is linear.
                val y = center.y + (q[1] + q[3] * life + life * 0.9f * life) * r
                // Roughly a quarter of the particles (q[4] < 0.25) are Ember. All of them fade as
                // 0.9·(1-life) and measure 2.5–4.5 px.
                val c = if (q[4] < 0.25f) Ember else Ash
                drawCircle(c.copy(alpha = (1f - life) * 0.9f), radius = 2.5f + q[4] * 2f, center = Offset(x, y))
            }
        }
        Spacer(Modifier.height(20.dp))
        // The label fades in with the same t that dissolves the sigil.
        Text(stringResource(R.string.free), Modifier.alpha(t.value), style = metal(30.sp, Bone))
    }
}

/**
 * Draws the sigil for an id in its Canvas at radius 0.46 of the shorter side. progress is
 * forwarded to Sigil.draw, and a positive glow adds a blurred underlay.
 */
@Composable
private fun SigilImage(id: String, color: Color, modifier: Modifier, progress: Float = 1f, glow: Float = 0f) {
    // The Sigil is rebuilt only when id changes; the Paint is kept for the composable's lifetime.
    val sigil = remember(id) { Sigil(id) }
    val paint = remember { sigilPaint() }
    Canvas(modifier) {
        val r = size.minDimension * 0.46f
        val canvas = drawContext.canvas.nativeCanvas
        // Blurred, wider pass drawn underneath the main stroke
        if (glow > 0f) {
            // Glow alpha scales with the colour's own alpha: glow 1 on an opaque colour gives 0.8.
            paint.color = color.copy(alpha = color.alpha * glow * 0.8f).toArgb()
            paint.strokeWidth = 9.dp.toPx()
            paint.maskFilter = BlurMaskFilter(7.dp.toPx() / r, BlurMaskFilter.Blur.NORMAL)
            sigil.draw(canvas, center.x, center.y, r, paint, progress)
        }
        paint.color = color.toArgb()
        paint.strokeWidth = 2.5f.dp.toPx()
        // The mask filter must be cleared, because the same Paint has just carried the blur.
        paint.maskFilter = null
        sigil.draw(canvas, center.x, center.y, r, paint, progress)
    }
}

/**
 * Anti-aliased stroke paint with round caps and joins. Each caller remembers its own instance and
 * sets colour, width and filters before drawing.
 */
private fun sigilPaint(): Paint {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.style = Paint.Style.STROKE
    paint.strokeCap = Paint.Cap.ROUND
    paint.strokeJoin = Paint.Join.ROUND
    return paint
}

@Composable
private fun BloodButton(text: String, onClick: () -> Unit) {
    // Shorthand for an always-enabled button.
    BloodButton(text, true, onClick)
}

/**
 * Cut-corner button. When disabled, the border, fill and text fall back to dim Ash tones and
 * clicks are ignored.
 */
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
