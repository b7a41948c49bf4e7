package com.dorvafen.game

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException
import org.json.JSONObject

/** Bytes a hexadecimal en minúsculas, dos dígitos por byte. */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/** Hexadecimal a bytes, de dos en dos dígitos. */
fun String.hexToBytes(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/**
 * Pasa demonios entre teléfonos cercanos por Bluetooth LE. Cada teléfono anuncia su canal L2CAP y
 * desde cuándo lleva demonio; quien lo lleva lo entrega por ese canal a quien lo acepte.
 *
 * [DemonStore] no es seguro entre hilos: toda llamada al almacén va por el hilo principal.
 */
@SuppressLint("MissingPermission") // start() no pasa de hasPermissions sin ellos
class DemonExchange(private val context: Context, private val store: DemonStore) {

    enum class Status { NO_PERMISSION, UNSUPPORTED, BLUETOOTH_OFF, LOCATION_OFF, STOPPED, SEARCHING }

    /** Teléfonos vistos hace poco y cuántos de ellos llevan demonio. */
    data class Nearby(val phones: Int, val possessed: Int)

    private val _status = MutableStateFlow(if (hasPermissions(context)) Status.STOPPED else Status.NO_PERMISSION)
    val status: StateFlow<Status> = _status

    private val _nearby = MutableStateFlow(Nearby(0, 0))
    val nearby: StateFlow<Nearby> = _nearby

    /** Barrido y anuncio en bajo consumo; se lee en cada start(). */
    var lowPower = false

    /** Lo último que anunció un teléfono y cuándo se le vio (reloj desde el arranque). */
    private class Seen(val device: BluetoothDevice, val psm: Int, val since: Long, val at: Long)

    private val seen = HashMap<String, Seen>()
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val advertiseCallback = AdvertiseFailureLogger()
    private var server: BluetoothServerSocket? = null
    /** Una entrega a la vez. */
    private var giving = false

    private val running get() = _status.value == Status.SEARCHING
    private val adapter: BluetoothAdapter? get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = found(result)
        override fun onBatchScanResults(results: List<ScanResult>) = results.forEach(::found)
    }

    private val recount = object : Runnable {
        override fun run() {
            count()
            main.postDelayed(this, FORGET_MS / 3)
        }
    }

    fun start() {
        val adapter = adapter
        if (!hasPermissions(context)) return fail(Status.NO_PERMISSION)
        if (adapter == null || !adapter.isMultipleAdvertisementSupported) return fail(Status.UNSUPPORTED)
        if (!adapter.isEnabled) return fail(Status.BLUETOOTH_OFF)
        if (NEEDS_LOCATION && !context.getSystemService(LocationManager::class.java).isLocationEnabled) {
            return fail(Status.LOCATION_OFF)
        }
        if (server == null) {
            server = try {
                adapter.listenUsingInsecureL2capChannel().also(::listen)
            } catch (e: IOException) {
                Log.w(TAG, "No se pudo abrir el canal", e)
                return stop()
            }
        }
        // Otra llamada mientras busca: barrido y anuncio de nuevo, con el modo de ahora.
        if (running) {
            adapter.bluetoothLeScanner?.stopScan(scanCallback)
            adapter.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        } else {
            main.postDelayed(recount, FORGET_MS / 3)
        }
        advertise(adapter)
        adapter.bluetoothLeScanner?.startScan(
            listOf(ScanFilter.Builder().setServiceData(SERVICE, byteArrayOf()).build()),
            ScanSettings.Builder()
                .setScanMode(if (lowPower) ScanSettings.SCAN_MODE_LOW_POWER else ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build(),
            scanCallback,
        )
        _status.value = Status.SEARCHING
    }

    private fun fail(status: Status) {
        stop()
        _status.value = status
    }

    fun stop() {
        if (running) {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
            adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        }
        main.removeCallbacks(recount)
        try {
            server?.close()
        } catch (e: IOException) {
            Log.w(TAG, "No se pudo cerrar el canal", e)
        }
        server = null
        seen.clear()
        _status.value = Status.STOPPED
        _nearby.value = Nearby(0, 0)
    }

    /** Anuncia de nuevo con lo que lleva ahora el almacén. */
    fun possessionChanged() {
        if (!running) return
        val adapter = adapter ?: return
        adapter.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        advertise(adapter)
    }

    /** Datos del servicio: el PSM del canal (2 bytes) y desde cuándo lleva demonio (8 bytes, 0 libre). */
    private fun advertise(adapter: BluetoothAdapter) {
        val payload = ByteBuffer.allocate(10)
            .putShort(server!!.psm.toShort())
            .putLong(store.carried.value?.since ?: 0L)
            .array()
        adapter.bluetoothLeAdvertiser?.startAdvertising(
            AdvertiseSettings.Builder()
                .setAdvertiseMode(
                    if (lowPower) AdvertiseSettings.ADVERTISE_MODE_LOW_POWER
                    else AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                )
                .setConnectable(true)
                .build(),
            AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceData(SERVICE, payload)
                .build(),
            advertiseCallback,
        )
    }

    private fun found(result: ScanResult) {
        val data = result.scanRecord?.getServiceData(SERVICE)
        if (!running || data == null || data.size < 10) return
        val buffer = ByteBuffer.wrap(data)
        val phone = Seen(result.device, buffer.short.toInt() and 0xFFFF, buffer.long, SystemClock.elapsedRealtime())
        seen[phone.device.address] = phone
        count()
        give(phone)
    }

    /** Olvida a los que no se ven desde hace [FORGET_MS] y cuenta a los demás. */
    private fun count() {
        val now = SystemClock.elapsedRealtime()
        seen.values.removeAll { now - it.at > FORGET_MS }
        _nearby.value = Nearby(seen.size, seen.values.count { it.since != 0L })
    }

    /**
     * Primero el desplazado, a cualquiera: que decida quien lo recibe. Si no, el que lleva, tras
     * [HOLD_MS], a un teléfono libre o poseído después que este.
     */
    private fun give(to: Seen) {
        if (giving) return
        val displaced = store.displaced
        val mine = store.carried.value
        val offered = when {
            displaced != null -> displaced
            mine != null && System.currentTimeMillis() - mine.since >= HOLD_MS &&
                (to.since == 0L || to.since > mine.since) -> mine
            else -> return
        }
        giving = true
        val bytes = offered.demon.toBytes()
        worker.execute {
            val taken = try {
                to.device.createInsecureL2capChannel(to.psm).use { socket ->
                    socket.connect()
                    val out = DataOutputStream(socket.outputStream)
                    out.writeLong(offered.since)
                    out.writeInt(bytes.size)
                    out.write(bytes)
                    out.flush()
                    socket.inputStream.read() == DemonStore.Reception.TAKEN.ordinal
                }
            } catch (e: IOException) {
                Log.w(TAG, "No se pudo entregar el demonio", e)
                false
            }
            main.post {
                giving = false
                if (taken) store.departed(offered.demon)
            }
        }
    }

    /** Atiende el canal propio, una llegada tras otra, hasta que se cierra. */
    private fun listen(server: BluetoothServerSocket) {
        thread(isDaemon = true, name = TAG) { accept(server) }
    }

    private fun accept(server: BluetoothServerSocket) {
        while (true) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                return // cerrado
            }
            try {
                socket.use(::take)
            } catch (e: IOException) {
                Log.w(TAG, "Llegada fallida", e)
            } catch (e: JSONException) {
                Log.w(TAG, "Demonio ilegible", e)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Demonio ilegible", e)
            }
        }
    }

    private fun take(socket: BluetoothSocket) {
        val input = DataInputStream(socket.inputStream)
        val since = input.readLong()
        val size = input.readInt()
        if (size !in 1..Demon.MAX_BYTES) return
        val bytes = ByteArray(size).also(input::readFully)
        val demon = Demon.fromJson(JSONObject(String(bytes)))
        val reception = FutureTask { store.receive(demon, since) }.also { main.post(it) }.get()
        socket.outputStream.write(reception.ordinal)
        socket.outputStream.flush()
    }

    companion object {
        private const val TAG = "DemonExchange"

        /** El servicio propio del juego en el aire. */
        private val SERVICE = ParcelUuid.fromString("6f2d0666-5e1a-4c0d-9a66-d0f0a1e9c666")

        /** Un teléfono que no se ve en este tiempo deja de contar. */
        private const val FORGET_MS = 30_000L

        /** Lo que se lleva un demonio antes de pasarlo: sin esto volvería al que acaba de darlo. */
        private const val HOLD_MS = 5 * 60_000L

        /** Antes de Android 12, barrer BLE pide la localización. */
        val NEEDS_LOCATION = Build.VERSION.SDK_INT < Build.VERSION_CODES.S

        val PERMISSIONS =
            if (NEEDS_LOCATION) {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            } else {
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                )
            }

        fun hasPermissions(context: Context): Boolean = PERMISSIONS.all {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
