/*
 * Compose tests that launch `MainActivity` under Robolectric and drive it through on-screen text.
 * They cover the intro pages, the permission request, summoning, leaving a message, the departure
 * transition, settings persistence, state surviving a restart and the possession overlay. `abre`
 * must run before the helpers that use `juego`, and `introSeen` decides whether the activity opens
 * on the intro or on the game.
 */
package com.dorvafen.game

import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JuegoTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FallenApp>()
    private lateinit var juego: ActivityScenario<MainActivity>

    private fun abre(bienvenidaVista: Boolean = true) {
        app.settings.introSeen = bienvenidaVista
        juego = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun texto(id: Int) = rule.onNodeWithText(app.getString(id))
    /**
     * Sends back through the activity's dispatcher, just as the system back gesture does.
     */
    private fun atras() = juego.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun pidioPermisos(): Boolean {
        var pedidos = emptyList<String>()
        // When nothing was requested, the null chain gives an empty list, so the result is false.
        // Extra permissions in the request, such as notifications, do not matter.
        juego.onActivity { pedidos = shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList().orEmpty() }
        return pedidos.containsAll(DemonExchange.PERMISSIONS.toList())
    }

    private fun invoca(): Demon {
        texto(R.string.summon_debug).performClick()
        rule.waitForIdle()
        return app.store.carried.value!!.demon
    }

    @Test
    fun laBienvenidaAvanzaRetrocedeYTerminaEnElJuego() {
        abre(bienvenidaVista = false)
        texto(R.string.intro_1).assertExists()
        texto(R.string.intro_next).performClick()
        texto(R.string.intro_2).assertExists()
        atras()
        texto(R.string.intro_1).assertExists()
        // After going back to page 1, three clicks on next reach page 4.
        repeat(3) { texto(R.string.intro_next).performClick() }
        texto(R.string.intro_4).assertExists()
        texto(R.string.intro_enter).performClick()
        texto(R.string.free_hint).assertExists()
        assertTrue(app.settings.introSeen)
    }

    @Test
    fun sinPermisosLosPideYOfreceConcederlos() {
        abre()
        assertFalse(pidioPermisos())
        texto(R.string.grant_permissions).performClick()
        assertTrue(pidioPermisos())
    }

    @Test
    fun invocarMuestraLaPosesionConSuNombre() {
        abre()
        val demonio = invoca()
        texto(R.string.no_whispers).assertExists()
        rule.onNodeWithText(demonio.name.shown(app)).assertExists()
    }

    @Test
    fun elMensajeSeDejaUnaVezYViajaConElDemonio() {
        abre()
        invoca()
        // Input of only spaces must leave the button disabled.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        texto(R.string.leave).assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("Te vi dormir")
        texto(R.string.leave).performClick()
        texto(R.string.left).assertExists()
        // Once the message is left, the text field disappears.
        rule.onNode(hasSetTextAction()).assertDoesNotExist()
        // Reads the message back from the bytes the demon is sent with, not from the screen.
        val viaja = Demon.fromJson(JSONObject(String(app.store.carried.value!!.demon.toBytes())))
        assertEquals(listOf("Te vi dormir"), viaja.messages.map { it.text })
    }

    @Test
    fun alIrseArdenLasCenizasYQuedaSuHuella() {
        abre()
        val demonio = invoca()
        // With the clock advanced by hand, the screen is checked partway through the transition:
        // at 1 s the free hint is still absent, and at 5 s it is shown together with the trace
        // naming the demon.
        rule.mainClock.autoAdvance = false
        rule.runOnIdle { app.store.departed(demonio) }
        rule.mainClock.advanceTimeBy(1000)
        texto(R.string.free_hint).assertDoesNotExist()
        rule.mainClock.advanceTimeBy(4000)
        texto(R.string.free_hint).assertExists()
        rule.onNode(hasText(demonio.name.shown(app), substring = true)).assertExists()
    }

    @Test
    fun losAjustesPersistenYCómoSeJuegaVuelveALaBienvenida() {
        abre()
        texto(R.string.settings).performClick()
        texto(R.string.setting_heartbeat).performClick()
        // One click must leave the heartbeat off. A new `Settings` instance reads it back, so the
        // value comes from storage.
        assertFalse(Settings(app)[Settings.Key.HEARTBEAT])
        atras()
        texto(R.string.free_hint).assertExists()
        texto(R.string.settings).performClick()
        texto(R.string.how_to_play).performScrollTo().performClick()
        texto(R.string.intro_1).assertExists()
    }

    @Test
    fun elDemonioSuMensajeYLaHuellaSobrevivenAlReinicio() {
        val primero = app.store.run { summon(); carried.value!!.demon }
        app.store.departed(primero)
        app.store.summon()
        app.store.leave("sigo aquí")
        val antes = app.store.carried.value
        // Rerunning `onCreate` reloads the store from its file.
        app.onCreate()
        assertEquals(antes, app.store.carried.value)
        assertEquals(primero.id, app.store.trace.value!!.demonId)
    }

    @Test
    fun laCapaDePosesionMuestraSuContenido() {
        abre()
        juego.onActivity { it.setContent { Possessed(30, 100) { Text("dentro") } } }
        rule.onNodeWithText("dentro").assertExists()
    }
}
