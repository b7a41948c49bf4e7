package com.dorvafen.game

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Builds every stroke once from the id, in drawing order; draw() reveals them in list order, so
 * the order of calls in init decides the order in which a partial trace appears.
 */
class Sigil(id: String) {
    private val strokes = mutableListOf<Path>()
    private val lengths: FloatArray
    private val total: Float

    init {
        // El sello se siembra por el id: el mismo id dibuja siempre el
        // mismo sigilo.
        val rng = Random(id.hashCode() * 31 + 7)
        val hollow = rng.nextBoolean()
        // Hollow sigils use a smaller star so its points stay clear of the inner ring at 0.88.
        star(rng, if (hollow) 0.80f else 0.86f)
        center(rng)
        ring(1f)
        if (hollow) {
            // Los vacíos llevan, además, un segundo anillo con runas.
            ring(0.88f)
            runes(rng)
        }
        // Lengths are measured once here so draw() can split progress across strokes without
        // measuring every frame.
        lengths = FloatArray(strokes.size) { PathMeasure(strokes[it], false).length }
        total = lengths.sum()
    }

    /**
     * Dibuja el sello centrado en (cx,cy) con radio dado. Con [progress]
     * por debajo de 1 se traza hasta esa fracción de la longitud total.
     */
    fun draw(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        radius: Float,
        paint: Paint,
        progress: Float = 1f,
    ) {
        // The caller's stroke width is restored at the end, so the shared paint leaves unchanged.
        val base = paint.strokeWidth
        canvas.save()
        canvas.translate(cx, cy)
        canvas.scale(radius, radius)
        // El grosor se escala al revés para conservar su peso visual.
        paint.strokeWidth = base / radius
        // Example: total 12 and progress 0.5 give a budget of 6; with lengths 4 and 5, the first
        // stroke is drawn whole and the second up to length 2.
        var remaining = total * progress.coerceIn(0f, 1f)
        for (i in strokes.indices) {
            // Once the budget is spent, the remaining strokes are skipped; progress 0 draws
            // nothing.
            if (remaining <= 0f) break
            if (remaining >= lengths[i]) {
                canvas.drawPath(strokes[i], paint)
            } else {
                // getSegment with startWithMoveTo true yields a path that starts at the beginning
                // of the stroke.
                canvas.drawPath(
                    Path().also { seg ->
                        PathMeasure(strokes[i], false).getSegment(0f, remaining, seg, true)
                    },
                    paint,
                )
            }
            remaining -= lengths[i]
        }
        canvas.restore()
        paint.strokeWidth = base
    }

    private fun ring(r: Float) {
        strokes.add(Path().apply { addCircle(0f, 0f, r, Path.Direction.CW) })
    }

    /** Estrella {n/k}: uno o más trazos cerrados que recorren los vértices. */
    private fun star(rng: Random, r: Float) {
        val n = rng.nextInt(5, 10)
        // Paso de al menos 2 vértices; si no cabe ninguno, polígono simple (paso 1).
        val skips = (2 until (n + 1) / 2).toList().ifEmpty { listOf(1) }
        val k = skips.random(rng)
        // The draw order of rotation, n, skips and k is part of the seed sequence; reordering
        // these calls changes every sigil drawn for a given id.
        val rotation = if (rng.nextInt(4) == 0) 0.0 else PI / n // sin giro, un vértice apunta arriba
        val pts = (0 until n).map { point(r, rotation + 2 * PI * it / n) }
        var i = 0
        val visited = BooleanArray(n)
        // When k shares a factor with n, one cycle does not visit every vertex. Example: n 6, k 2
        // gives two closed triangles, one starting at 0 and one at 1.
        while (i < n) {
            if (!visited[i]) {
                var cur = i
                val path = Path().apply { moveTo(pts[cur].first, pts[cur].second) }
                do {
                    visited[cur] = true
                    cur = (cur + k) % n
                    path.lineTo(pts[cur].first, pts[cur].second)
                } while (cur != i)
                strokes.add(path)
            }
            i++
        }
        // Los vértices cargan su marca: gota, grillete o lanza hacia la
        // circunferencia.
        val mark = rng.nextInt(3)
        pts.forEachIndexed { index, (x, y) ->
            if (rng.nextInt(3) == 0) return@forEachIndexed
            // The same angle as in pts, so bar and spear line up with the vertex radius.
            val a = rotation + 2 * PI * index / n
            strokes.add(
                when (mark) {
                    0 -> Path().apply { addCircle(x, y, 0.055f, Path.Direction.CW) }
                    1 -> bar(a, r, 0.07f)
                    else -> Path().apply {
                        moveTo(x, y)
                        val (ex, ey) = point(1f, a)
                        lineTo(ex, ey)
                    }
                },
            )
        }
    }

    /** Inscripciones en el anillo: ticks radiales y grilletes en corro. */
    private fun runes(rng: Random) {
        val count = rng.nextInt(9, 19)
        val glyphs = List(3) { rng.nextInt(4) } // cada sello usa su puñado
        for (t in 0 until count) {
            val a = 2 * PI * (t + 0.5) / count
            strokes.add(
                when (glyphs[t % glyphs.size]) {
                    0 -> Path().apply { // tick radial
                        val (x1, y1) = point(0.90f, a)
                        moveTo(x1, y1)
                        val (x2, y2) = point(0.98f, a)
                        lineTo(x2, y2)
                    }
                    1 -> Path().apply { // chevrón mirando hacia dentro
                        val (xa, ya) = point(0.98f, a - 0.05)
                        moveTo(xa, ya)
                        val (xb, yb) = point(0.90f, a)
                        lineTo(xb, yb)
                        val (xc, yc) = point(0.98f, a + 0.05)
                        lineTo(xc, yc)
                    }
                    2 -> { // gota
                        val (x, y) = point(0.94f, a)
                        Path().apply { addCircle(x, y, 0.025f, Path.Direction.CW) }
                    }
                    else -> bar(a, 0.94f, 0.035f) // marca sobre el propio anillo
                },
            )
        }
    }

    /** Símbolo del centro: círculo atravesado, media luna, cruz, horca u ojo. */
    private fun center(rng: Random) {
        when (rng.nextInt(5)) {
            0 -> { // círculo atravesado
                strokes.add(Path().apply { addCircle(0f, 0f, 0.14f, Path.Direction.CW) })
                strokes.add(
                    Path().apply {
                        moveTo(0f, -0.42f)
                        lineTo(0f, 0.42f)
                    },
                )
            }
            1 -> strokes.add(
                Path().apply { // media luna
                    // forceMoveTo true opens the crescent with a new contour instead of a line
                    // from the origin.
                    arcTo(-0.20f, -0.20f, 0.20f, 0.20f, 60f, 240f, true)
                    arcTo(-0.10f, -0.17f, 0.18f, 0.17f, 270f, -180f, false)
                    close()
                },
            )
            2 -> { // cruz
                strokes.add(
                    Path().apply {
                        moveTo(0f, -0.40f)
                        lineTo(0f, 0.40f)
                    },
                )
                strokes.add(
                    Path().apply {
                        moveTo(-0.16f, 0.16f)
                        lineTo(0.16f, 0.16f)
                    },
                )
            }
            3 -> { // horca
                // One stroke per contour, since lengths and partial traces measure only the first.
                strokes.add(
                    Path().apply {
                        moveTo(-0.20f, -0.30f)
                        lineTo(0f, 0f)
                        lineTo(0.20f, -0.30f)
                    },
                )
                strokes.add(
                    Path().apply {
                        moveTo(0f, 0f)
                        lineTo(0f, 0.38f)
                    },
                )
                strokes.add(
                    Path().apply {
                        moveTo(-0.10f, 0.26f)
                        lineTo(0.10f, 0.26f)
                    },
                )
            }
            else -> { // ojo
                strokes.add(
                    Path().apply {
                        moveTo(-0.30f, 0f)
                        quadTo(0f, -0.24f, 0.30f, 0f)
                        quadTo(0f, 0.24f, -0.30f, 0f)
                    },
                )
                strokes.add(Path().apply { addCircle(0f, 0f, 0.06f, Path.Direction.CW) })
            }
        }
    }

    /**
     * A segment of length 2*half centred on the point at radius r, lying along the radius, not
     * across it.
     */
    private fun bar(a: Double, r: Float, half: Float): Path {
        val (x, y) = point(r, a)
        val (dx, dy) = point(half, a)
        return Path().apply {
            moveTo(x - dx, y - dy)
            lineTo(x + dx, y + dy)
        }
    }

    /**
     * Angle 0 points up and grows clockwise, because screen y grows downward.
     */
    private fun point(r: Float, a: Double) =
        Pair((r * sin(a)).toFloat(), (-r * cos(a)).toFloat())
}
