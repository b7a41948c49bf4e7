package com.dorvafen.game

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file shows part of the UI file: the intro screen with its pages, progress dots and
// continue button. The colours are declared here; the other members are in other parts.
// Used here, declared in other parts:
//   private fun gothic(size: TextUnit, color: Color): TextStyle
//   private fun metal(size: TextUnit, color: Color): TextStyle
//   private fun SigilImage(id: String, color: Color, modifier: Modifier, progress: Float, glow: Float)
//   private fun BloodButton(text: String, onClick: () -> Unit)

// ── Paleta ───────────────────────────────────────────────────────
private val Blood = Color(0xFFC8141F)
private val Bone = Color(0xFFE6DCD2)
private val Ash = Color(0xFF8A7F7A)

/** Intro: tarjetas, indicador de progreso y CTA. */
@Composable
private fun Intro(onDone: () -> Unit) {
    // Each pair is a title and its body. Their order here is the card order.
    val pages = listOf(
        R.string.intro_1_title to R.string.intro_1,
        R.string.intro_2_title to R.string.intro_2,
        R.string.intro_3_title to R.string.intro_3,
        R.string.intro_4_title to R.string.intro_4,
    )
    // Stays within 0..pages.lastIndex: back only lowers it when it is above 0, and the button only
    // raises it below the last card.
    var index by remember { mutableIntStateOf(0) }
    // On the first card back is not handled here, so it falls through to the system or the
    // enclosing screen.
    BackHandler(enabled = index > 0) { index-- } // atrás vuelve una tarjeta; en la 1ª no se intercepta
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The new card fades in over 700 ms and the old one fades out over 400 ms, so the old one
        // is gone before the new one is fully shown.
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
                // Use the lambda's i here, not index, so the card fading out keeps its own content
                // while the new one fades in. Card 0 shows no visible title; its title text serves
                // only as the mark's content description.
                if (i == 0) {
                    // Primera tarjeta: solo la marca.
                    Image(
                        painter = painterResource(R.drawable.ic_666_mark),
                        contentDescription = stringResource(pages[i].first),
                        modifier = Modifier.size(220.dp),
                    )
                } else {
                    // The id includes i, so each card after the first gets its own sigil.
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
            // One dot per page, and only the dot at index is drawn in Blood.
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
        val isLast = index == pages.lastIndex
        BloodButton(
            stringResource(if (isLast) R.string.intro_enter else R.string.intro_next),
        ) {
            // On the last card (index 3 with four pages) the button finishes the intro instead of
            // advancing, so index never passes lastIndex.
            if (isLast) onDone() else index++
        }
    }
}
