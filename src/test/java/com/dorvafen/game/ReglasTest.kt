/*
 * Rule tests for `DemonStore` reception and messages, loading from a damaged file,
 * `Demon.fromJson` validation and trimming, and `Settings` change callbacks. The store uses its
 * own file, "reglas.json", and the settings use the "reglas" preferences, apart from the app's.
 */
package com.dorvafen.game

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReglasTest {
    private val app = ApplicationProvider.getApplicationContext<FallenApp>()
    private val store = DemonStore(app, "reglas.json")
    private val taken = DemonStore.Reception.TAKEN
    private val occupied = DemonStore.Reception.OCCUPIED

    @Test
    fun soloDesplazaElMasAntiguoYDeUnoEnUno() {
        // Shows who is refused: a challenger without a since, a younger one and the same id even
        // with since 0. An older one is taken and the previous demon becomes `displaced`. While
        // one is displaced, any further challenger is refused. Once the displaced demon departs,
        // `b` stays and no trace is left.
        assertEquals(taken, store.receive(Demon("a", 1)))
        val mio = store.carried.value!!
        assertEquals(occupied, store.receive(Demon("b", 1), challengerSince = null))
        assertEquals(occupied, store.receive(Demon("b", 1), mio.since + 1))
        assertEquals(occupied, store.receive(Demon("a", 1), 0))
        assertEquals(taken, store.receive(Demon("b", 1), mio.since - 1))
        assertEquals(mio, store.displaced)
        assertEquals(occupied, store.receive(Demon("c", 1), 0))
        store.departed(Demon("a", 1))
        assertNull(store.displaced)
        assertEquals("b", store.carried.value!!.demon.id)
        assertNull(store.trace.value)
    }

    @Test
    fun elMensajeEnBlancoNoGastaLaUnicaOportunidad() {
        store.summon()
        // A blank message does not use up the single message. Text is trimmed, later messages are
        // ignored, and a new store on the same file loads the same state.
        store.leave("   ")
        assertFalse(store.carried.value!!.leftMessage)
        store.leave("  primero ")
        store.leave("segundo")
        assertEquals(listOf("primero"), store.carried.value!!.demon.messages.map { it.text })
        assertEquals(store.carried.value, DemonStore(app, "reglas.json").carried.value)
    }

    @Test
    fun unArchivoCorruptoEmpiezaLibre() {
        // Text that is not valid JSON must load as a free store instead of throwing.
        File(app.filesDir, "roto.json").writeText("{lleva")
        assertTrue(DemonStore(app, "roto.json").isFree)
    }

    @Test
    fun unDemonioRecibidoSeValidaYSeRecorta() {
        val sinId = JSONObject().put("id", "").put("nace", 1)
        assertThrows(IllegalArgumentException::class.java) { Demon.fromJson(sinId) }
        // `put` changes `sinId` in place, so this call tests a 65-character id.
        assertThrows(IllegalArgumentException::class.java) { Demon.fromJson(sinId.put("id", "x".repeat(65))) }
        val largo = Demon.fromJson(JSONObject().put("id", "d").put("nace", 1).put("nombre", "n".repeat(50)))
        // A 50-character name is cut to 40, and the title always comes from `DemonNames.of(id)`.
        // Without messages in the JSON, the list is empty.
        assertEquals(40, largo.name.name.length)
        assertEquals(DemonNames.of("d").title, largo.name.title)
        assertTrue(largo.messages.isEmpty())
    }

    @Test
    fun unAjusteSoloAvisaCuandoCambia() {
        val settings = Settings(app, "reglas")
        val avisos = mutableListOf<Settings.Key>()
        settings.onChanged = { avisos += it }
        // Setting HEARTBEAT to true triggers no callback, so it was already on; only TORCH changes
        // and is reported. A new instance reads TORCH back from storage.
        settings[Settings.Key.HEARTBEAT] = true
        settings[Settings.Key.TORCH] = true
        assertEquals(listOf(Settings.Key.TORCH), avisos)
        assertTrue(Settings(app, "reglas")[Settings.Key.TORCH])
    }
}
