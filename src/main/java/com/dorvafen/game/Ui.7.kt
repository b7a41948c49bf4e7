package com.dorvafen.game

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

private val Bone = Color(0xFFE6DCD2)
private val Ash = Color(0xFF8A7F7A)
@Composable
private fun Veins(color: Color, strength: () -> Float) {
    Spacer(Modifier.fillMaxSize().drawWithCache {
        // Build the web of branching cracks once per resize, deterministic and
        // branching: each branch spawns child branches, so it reads like root
        // systems feeding outward rather than a few parallel veins.
        val rng = Random(0x29A)
        val paths = ArrayList<Pair<Path, Float>>()
        fun grow(start: Offset, angle: Float, steps: Int, width: Float) {
            val p = Path().apply { moveTo(start.x, start.y) }
            var a = angle
            var pos = start
            for (i in 0 until steps) {
                // Each step turns by up to ±0.5 rad and runs 14 to 40 px.
                a += (rng.nextFloat() - 0.5f) * 1.0f
                val seg = 14f + rng.nextFloat() * 26f
                val next = Offset(pos.x + cos(a) * seg, pos.y + sin(a) * seg)
                p.lineTo(next.x, next.y)
                // Occasional fork → child branch, but never too thin to see.
                if (width > 1.2f && rng.nextInt(4) == 0) {
                    // Widths go 3.5 → 2.1 → 1.26 → 0.756, so forking stops at the fourth level. A
                    // child is added to paths before its parent, so the parent is drawn over it.
                    grow(next, a + (rng.nextFloat() - 0.5f) * 2.0f, steps / 2, width * 0.6f)
                }
                pos = next
            }
            paths.add(p to width)
        }
        // Roots anchored on the screen edges, growing inward.
        repeat(16) {
            val edge = rng.nextInt(4)
            val along = rng.nextFloat()
            // Edges 0 to 3 are top, right, bottom and left. Each direction points into the screen
            // (y grows downward).
            val (start, dir) = when (edge) {
                0 -> Offset(size.width * along, 0f) to PI.toFloat() / 2f
                1 -> Offset(size.width, size.height * along) to PI.toFloat()
                2 -> Offset(size.width * along, size.height) to -PI.toFloat() / 2f
                else -> Offset(0f, size.height * along) to 0f
            }
            grow(start, dir, 6 + rng.nextInt(7), 3.5f)
        }
        onDrawBehind {
            val s = strength()
            for ((p, w) in paths) {
                // Strength is read only in the draw phase, so the paths are not rebuilt. Alpha
                // runs from 0.08 to 0.38.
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
    // This early return keeps the modulo below from dividing by a size of zero.
    if (messages.isEmpty()) {
        Text(stringResource(R.string.no_whispers), minLines = 2, style = gothic(19.sp, Bone.copy(alpha = 0.5f)))
        return
    }
    // The newest first.
    val stack = messages.asReversed()
    // One whisper at a time: it fades in, lingers, fades out, then the next
    // one follows.
    var current by remember { mutableIntStateOf(0) }
    val visibility = remember { Animatable(0f) }
    // Keyed on the list, so a new list restarts the cycle at fade-in without resetting current.
    LaunchedEffect(messages) {
        visibility.animateTo(1f, tween(1800))
        delay(4500)
        visibility.animateTo(0f, tween(1800))
        while (true) {
            // The index advances only while the text is at alpha 0, so the swap is never seen.
            // Each whisper after the first takes 0.6 + 1.8 + 4.5 + 1.8 = 8.7 s.
            current = (current + 1) % stack.size
            delay(600)
            visibility.animateTo(1f, tween(1800))
            delay(4500)
            visibility.animateTo(0f, tween(1800))
        }
    }
    Text(
        "«" + stack[current % stack.size].text + "»",
        style = gothic(20.sp, Bone),
        maxLines = 4,
        minLines = 2,
        modifier = Modifier.alpha(visibility.value)
    )
}

@Composable
fun Possessed(hp: Int, maxHp: Int, content: @Composable () -> Unit) {
    val inf = rememberInfiniteTransition(label = "poss")
    // The doll TURNS through the uncanny valley: slow rotation plus crawling
    // glitches. The lambdas keep this frequent state reads inside the draw phase.
    val rotation by inf.animateFloat(0f, 5.2f, infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Restart))
    val breath by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(3000), RepeatMode.Reverse))
    var glitch by remember { mutableFloatStateOf(0f) }
    // The glitch fires for 60 ms after each random pause of 120 to 260 ms.
    LaunchedEffect(Unit) { while (true) { delay((120L..260L).random()); glitch = 1f; delay(60L); glitch = 0f } }
    // Hell will NOT bring it back: a 2s hold, then the hellfire burns it black.
    val burn = remember { Animatable(1f) }
    // The effect is keyed on the alive/dead flag, so ordinary damage never restarts it. A revival
    // during the 2 s hold cancels the burn before it starts.
    LaunchedEffect(hp > 0) {
        if (hp <= 0) { delay(2000); burn.animateTo(0f, tween(2000)) }
    }
    // Example: hp 30 of 100 gives dim 0.3, buckle 0.35 and a black overlay of 0.73. Full hp leaves
    // a 0.1 overlay.
    val dim = (hp.toFloat() / maxHp).coerceIn(0f, 1f)
    Box(Modifier
        .fillMaxSize()
        .graphicsLayer {
            rotationY = sin(rotation) * 24f
            rotationX = cos(rotation * 0.7f) * 11f
            val dead = 1f - burn.value
            clip = true
            // dead = 1 - burn shifts the clip oval diagonally by dead × size. At burn 0.5 only the
            // bottom-right quarter shows, and at burn 0 nothing does.
            shape = GenericShape { s, _ ->
                addOval(androidx.compose.ui.geometry.Rect(s.width * dead, s.height * dead,
                    s.width * (1f + dead), s.height * (1f + dead)))
            }
            // Crawling infection — visible only while the glitch fires.
            renderEffect = if (glitch > 0f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                RenderEffect.createRuntimeShaderEffect(RuntimeShader(INFECTION_AGSL), "content")
                    .asComposeRenderEffect()
            } else null
        }
        .drawWithCache {
            // Buckled at the spine — the doll cracks as the curse burns hotter.
            val buckle = 0.5f * (1f - dim)
            // The spine sways between 40% and 60% of the width. Because it reads rotation here,
            // the cache is rebuilt as rotation changes.
            val spine = size.width * (0.5f + 0.1f * sin(rotation * 0.6f))
            onDrawWithContent {
                drawContent()
                // Skipped when dim ≥ 0.92.
                if (buckle > 0.04f) {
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
                drawRect(Color.Black.copy(alpha = 1f - dim * 0.9f))
            }
        }) {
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
