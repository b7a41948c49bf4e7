/*
 * Fades the shared flash value to zero over 900 ms, as a suspending block taking a CoroutineScope
 * that the body itself does not use.
 */
package com.dorvafen.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

/** Apaga el destello: lleva [flash] a 0 en 900 ms. */
internal class FadeOutFlash(
    private val flash: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the tween ends; it starts from whatever value the flash currently holds.
        flash.animateTo(0f, tween(FADE_FLASH_MS))
    }
}

private const val FADE_FLASH_MS = 900
