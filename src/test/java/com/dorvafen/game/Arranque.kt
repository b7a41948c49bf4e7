package com.dorvafen.game

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * El comando de inicio del README, no una prueba: surefire lo deja fuera salvo con -Dtest=Arranque.
 * Abre MainActivity bajo Robolectric, imprime los textos de la pantalla y guarda una captura PNG.
 * Con -Dfallen.intro=vista la bienvenida ya se vio y se abre el juego.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class Arranque {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun arranca() {
        // Marks the intro seen before launch, so the first screen is the game instead of the
        // welcome.
        if (System.getProperty("fallen.intro") == "vista") {
            ApplicationProvider.getApplicationContext<FallenApp>().settings.introSeen = true
        }
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            rule.waitForIdle()
            val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
            // Unmerged tree, so texts inside merged nodes print one per line.
            rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println("» $it") }
            val root = activity.window.decorView
            // Uses the laid-out decor view size, which follows the w400dp-h800dp qualifier.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Output directory defaults to target; -Dfallen.out overrides it.
            val out = File(System.getProperty("fallen.out", "target"), "pantalla.png")
            // PNG is lossless, so the quality argument of 100 has no effect.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Captura: $out")
        }
    }
}
