/*
 * Robolectric tests for the Bluetooth exchange between phones. They cover the status checks, the
 * LE advertisement carrying a channel psm and a possession time, counting nearby phones from scan
 * results, sending and receiving demons over L2CAP channels, and the scan mode. Two custom shadows
 * store the game's listening socket and outgoing channels in companion state that tests read and
 * write. On a channel, the sender writes a long since, an int length and the demon's JSON bytes,
 * and the receiver answers with one byte, the ordinal of a `DemonStore.Reception`.
 */
package com.dorvafen.game

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothServerSocket
import org.robolectric.shadows.ShadowBluetoothSocket

/** Los otros teléfonos son las sombras de Bluetooth de Robolectric. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [IntercambioTest.Adaptador::class, IntercambioTest.Dispositivo::class])
class IntercambioTest {

    /** Guarda el canal que escucha el juego. */
    @Implements(BluetoothAdapter::class)
    class Adaptador : ShadowBluetoothAdapter() {
        /**
         * Stores the server socket so that `llega` can connect a fake remote phone to it.
         */
        @Implementation
        public override fun listenUsingInsecureL2capChannel(): BluetoothServerSocket =
            super.listenUsingInsecureL2capChannel().also { servidor = it }
    }

    /** Guarda los canales que el juego abre hacia otros teléfonos. */
    @Implements(BluetoothDevice::class)
    class Dispositivo : ShadowBluetoothDevice() {
        /**
         * Queues each outgoing channel with the psm it targeted, so `entrega` can check the psm
         * and read what was sent.
         */
        @Implementation
        public override fun createInsecureL2capChannel(psm: Int): BluetoothSocket =
            super.createInsecureL2capChannel(psm).also { salientes.put(psm to it) }
    }

    companion object {
        /**
         * Shadows are built by Robolectric, not by the test, so the results are handed over
         * through static fields. `salientes` is emptied before each test, and `servidor` is
         * overwritten on each listen.
         */
        var servidor: BluetoothServerSocket? = null
        val salientes = LinkedBlockingQueue<Pair<Int, BluetoothSocket>>()
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FallenApp>()
    private val adaptador = app.getSystemService(BluetoothManager::class.java).adapter
    private val demonio = Demon("ajeno-1", 7L)

    /**
     * Both options default to true, and each call can switch off Bluetooth or
     * multiple-advertisement support on its own.
     */
    private fun preparado(bluetooth: Boolean = true, anuncio: Boolean = true) {
        shadowOf(app).grantPermissions(*DemonExchange.PERMISSIONS)
        shadowOf(adaptador).setEnabled(bluetooth)
        shadowOf(adaptador).setIsMultipleAdvertisementSupported(anuncio)
    }

    @Before
    fun vacia() = salientes.clear()

    private fun buscando() {
        preparado()
        // Each assignment of `visible` makes the exchange check its preconditions again, as
        // `sinPermisosSinBluetoothOSinAnuncioNoBusca` relies on.
        app.visible = true
    }

    private fun hasta(condicion: () -> Boolean) {
        // Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper each
        // round so work posted from the game's background threads can run.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicion()) return
            Thread.sleep(10)
        }
        fail("no ocurrió")
    }

    /**
     * The service data is read big-endian: a psm short followed by a since long.
     */
    private fun anuncio(): ByteBuffer =
        ByteBuffer.wrap(shadowOf(adaptador.bluetoothLeAdvertiser).lastAdvertisingData.serviceData.values.single())

    /** Un resultado del barrido: el teléfono [direccion] anuncia [psm] y [desde]. */
    private fun visto(direccion: String, psm: Int, desde: Long) {
        val uuid = shadowOf(adaptador.bluetoothLeAdvertiser).lastAdvertisingData.serviceData.keys.single().uuid
        // Builds one advertising structure of 28 bytes: a length byte of 27 counting what follows,
        // type 0x21 (service data with a 128-bit UUID), the UUID in little-endian order with low
        // bits first, then the big-endian psm (2 bytes) and since (8 bytes). The UUID is copied
        // from the game's own advertisement so the scan filter accepts it.
        val registro = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).put(27).put(0x21)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits)
            .order(ByteOrder.BIG_ENDIAN).putShort(psm.toShort()).putLong(desde).array()
        // RSSI −60 and timestamp 0.
        val resultado = ScanResult(adaptador.getRemoteDevice(direccion), ScanRecord.parseFromBytes(registro), -60, 0)
        // Passes the result to every registered scan callback, as if the phone had been seen.
        shadowOf(adaptador.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, resultado)
        }
    }

    /** Otro teléfono entrega por el canal del juego; devuelve la respuesta, o -1 si cerró sin ella. */
    private fun llega(bytes: ByteArray, desde: Long, n: Int = bytes.size): ShadowBluetoothSocket {
        // All incoming phones use the same fixed address. The length written is `n`, which may
        // differ from the bytes actually sent, so a header can claim an oversized body.
        val socket = Shadow.extract<ShadowBluetoothServerSocket>(servidor).deviceConnected(adaptador.getRemoteDevice("00:11:22:33:44:55"))
        DataOutputStream(Shadow.extract<ShadowBluetoothSocket>(socket).inputStreamFeeder).apply {
            writeLong(desde); writeInt(n); write(bytes); flush()
        }
        return Shadow.extract(socket)
    }

    private fun respuesta(canal: ShadowBluetoothSocket): Int {
        // Waits until the game has written its one-byte answer.
        hasta { canal.outputStreamSink.available() > 0 }
        return canal.outputStreamSink.read()
    }

    /** Lee la entrega que el juego hace a otro teléfono y le contesta. */
    private fun entrega(contesta: DemonStore.Reception, psm: Int = 0x85): Pair<Long, Demon> {
        // Waits up to ten seconds for the game to open a channel. The psm must be the one the
        // scanned phone advertised; the default 0x85 matches the value the tests pass to `visto`.
        val (canalPsm, socket) = salientes.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no entregó")
        assertEquals(psm, canalPsm)
        val canal = Shadow.extract<ShadowBluetoothSocket>(socket)
        val entrada = DataInputStream(canal.outputStreamSink)
        val desde = entrada.readLong()
        val recibido = Demon.fromJson(JSONObject(String(ByteArray(entrada.readInt()).also(entrada::readFully))))
        // After answering with the reception ordinal, waits for the game to close the channel, so
        // the game's reaction to the answer is done before the asserts.
        canal.inputStreamFeeder.apply { write(contesta.ordinal); flush() }
        hasta { !socket.isConnected }
        return desde to recibido
    }

    /** El juego se reabre con un demonio que lleva desde hace seis minutos, más que la espera. */
    private fun poseidoHaceRato(): DemonStore.Carried {
        // Six minutes back puts the carried demon past the wait that allows handing it on.
        val desde = System.currentTimeMillis() - Duration.ofMinutes(6).toMillis()
        val lleva = JSONObject().put("demonio", Demon("mio-1", 1L).toJson()).put("desde", desde)
        // Writes the store file in the layout the store reads, "lleva" holding "demonio" and
        // "desde", then reruns `onCreate` to load it.
        File(app.filesDir, "demon.json").writeText(JSONObject().put("lleva", lleva).toString())
        app.onCreate()
        return app.store.carried.value!!
    }

    @Test
    fun sinPermisosSinBluetoothOSinAnuncioNoBusca() {
        app.visible = true
        // The checks are expected in this order: permissions, then Bluetooth on, then advertising
        // support.
        assertEquals(DemonExchange.Status.NO_PERMISSION, app.exchange.status.value)
        preparado(bluetooth = false)
        app.visible = true
        assertEquals(DemonExchange.Status.BLUETOOTH_OFF, app.exchange.status.value)
        preparado(anuncio = false)
        app.visible = true
        assertEquals(DemonExchange.Status.UNSUPPORTED, app.exchange.status.value)
    }

    @Test
    fun buscaAnunciandoCanalYPosesion() {
        buscando()
        assertEquals(DemonExchange.Status.SEARCHING, app.exchange.status.value)
        val libre = anuncio()
        // The psm is compared as an unsigned 16-bit value. While free, the advertised since is 0.
        assertEquals(servidor!!.psm and 0xFFFF, libre.short.toInt() and 0xFFFF)
        assertEquals(0L, libre.long)
        app.store.summon()
        // Reading `short` first skips the psm, so `long` reads the since of the new possession.
        assertEquals(app.store.carried.value!!.since, anuncio().apply { short }.long)
    }

    @Test
    fun cuentaLosCercanosYOlvidaAlQueNoSeVe() {
        buscando()
        // One phone advertises since 0 and the other 1234, and `Nearby(2, 1)` is expected.
        visto("00:00:00:00:00:01", 0x81, 0)
        visto("00:00:00:00:00:02", 0x83, 1234)
        assertEquals(DemonExchange.Nearby(2, 1), app.exchange.nearby.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        visto("00:00:00:00:00:02", 0x83, 1234)
        // Phone 1 was last seen 45 s ago and phone 2 only 25 s ago, so only phone 2 is still
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertEquals(DemonExchange.Nearby(1, 1), app.exchange.nearby.value)
    }

    @Test
    fun pasadaLaEsperaEntregaSuDemonioAUnLibre() {
        val mio = poseidoHaceRato()
        buscando()
        // A phone advertising since 0 receives this phone's demon over psm 0x85. After the TAKEN
        // answer the store is free and keeps a trace of the demon that left.
        visto("00:00:00:00:00:01", 0x85, 0)
        assertEquals(mio.since to mio.demon.id, entrega(DemonStore.Reception.TAKEN).let { it.first to it.second.id })
        hasta { app.store.isFree }
        assertEquals(mio.demon.id, app.store.trace.value!!.demonId)
    }

    @Test
    fun antesDeLaEsperaNoLoEntregaYSiEstaOcupadoLoConserva() {
        buscando()
        app.store.summon()
        // A demon summoned just now is still inside the wait, so seeing a free phone must not send
        // it.
        visto("00:00:00:00:00:01", 0x85, 0)
        val mio = poseidoHaceRato()
        buscando()
        visto("00:00:00:00:00:01", 0x85, 0)
        // La primera entrega es la del que pasó la espera: el recién invocado no salió.
        assertEquals(mio.demon.id, entrega(DemonStore.Reception.OCCUPIED).second.id)
        // After the OCCUPIED answer, the scan keeps being repeated until the game opens a new
        // channel, which shows the demon was kept and offered again.
        hasta { visto("00:00:00:00:00:01", 0x85, 0); salientes.isNotEmpty() }
        assertEquals(mio, app.store.carried.value)
    }

    @Test
    fun libreRecibeElDemonioYLaPartidaPasaAPoseido() {
        preparado()
        app.settings.introSeen = true
        ActivityScenario.launch(MainActivity::class.java)
        // The incoming demon is answered with TAKEN, and the screen switches to the possessed
        // view.
        assertEquals(DemonStore.Reception.TAKEN.ordinal, respuesta(llega(demonio.toBytes(), 5L)))
        assertEquals(demonio.id, app.store.carried.value!!.demon.id)
        rule.onNodeWithText(app.getString(R.string.possessed)).assertExists()
    }

    @Test
    fun rechazaAlMasJovenYLoQueExcedeElTamano() {
        buscando()
        app.store.summon()
        val mio = app.store.carried.value!!
        // A challenger whose since is later than the carried one's is refused.
        assertEquals(DemonStore.Reception.OCCUPIED.ordinal, respuesta(llega(demonio.toBytes(), mio.since + 1)))
        // A header claiming `Demon.MAX_BYTES + 1` bytes with no body; no answer is awaited, and
        // the next delivery must still be accepted.
        llega(ByteArray(0), 1L, n = Demon.MAX_BYTES + 1)
        // An older challenger (since 1) is taken, and the demon it replaces is kept as
        // `displaced`.
        assertEquals(DemonStore.Reception.TAKEN.ordinal, respuesta(llega(Demon("ajeno-2", 8L).toBytes(), 1L)))
        assertEquals("ajeno-2", app.store.carried.value!!.demon.id)
        assertEquals(mio.demon.id, app.store.displaced!!.demon.id)
    }

    @Test
    fun elDesplazadoSaleAntesYSeVaAlTomarlo() {
        buscando()
        app.store.summon()
        val mio = app.store.carried.value!!
        app.store.receive(demonio, 1L)
        // With a demon displaced, seeing a phone leads to the displaced demon being sent first,
        // with its own since. Once it is taken, it is dropped and the received demon stays
        // carried.
        visto("00:00:00:00:00:01", 0x85, 99)
        assertEquals(mio.since to mio.demon.id, entrega(DemonStore.Reception.TAKEN).let { it.first to it.second.id })
        hasta { app.store.displaced == null }
        assertEquals(demonio.id, app.store.carried.value!!.demon.id)
    }

    @Test
    fun bajoConsumoFueraDeLaVista() {
        preparado()
        val servicio = Robolectric.buildService(HauntService::class.java).create().startCommand(0, 1)
        val escaner = shadowOf(adaptador.bluetoothLeScanner)
        // With the service running and the screen not visible, the single active scan uses low
        // power.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, escaner.activeScans.single().scanSettings()!!.scanMode)
        app.visible = true
        // Becoming visible replaces the scan with a low-latency one; `single()` checks that only
        // one scan is active.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, escaner.activeScans.single().scanSettings()!!.scanMode)
        servicio.destroy()
    }
}
