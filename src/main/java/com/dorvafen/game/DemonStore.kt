package com.dorvafen.game

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Lo que persiste en el teléfono: el demonio que lleva ahora, el desplazado y la huella del
 * último que se fue.
 */
class DemonStore(context: Context, fileName: String = "demon.json") {

    enum class Reception { TAKEN, OCCUPIED }

    data class Carried(val demon: Demon, val since: Long, val leftMessage: Boolean = false)

    private val file = AtomicFile(File(context.filesDir, fileName))

    private val _carried = MutableStateFlow<Carried?>(null)
    val carried: StateFlow<Carried?> = _carried

    private val _trace = MutableStateFlow<Trace?>(null)
    val trace: StateFlow<Trace?> = _trace

    /**
     * El demonio que llevaba antes de recibir otro; se guarda hasta que se confirma su salida.
     */
    var displaced: Carried? = null
        private set

    /** Se llama cuando cambia el demonio que se lleva. */
    var onChanged: () -> Unit = {}

    val isFree get() = _carried.value == null

    init {
        load()
    }

    /**
     * ¿Acepto este demonio? Si no llevo ninguno, sí. Si llevo uno, solo cuando el rival es más
     * antiguo que el mío y no hay otro desplazado pendiente.
     */
    fun wouldTake(challengerSince: Long?): Boolean = when {
        _carried.value == null -> true
        // A holder with no known age cannot prove it is older, so a carrier never yields to it.
        challengerSince == null -> false
        // Only one displaced demonio is held at a time; a second challenger is refused until
        // departed() clears the pending one.
        displaced != null -> false
        else -> challengerSince < _carried.value!!.since
    }

    /** Me han puesto un demonio en el bolsillo; el que tenía queda como desplazado. */
    fun receive(demon: Demon, challengerSince: Long? = null): Reception {
        val mine = _carried.value
        // Rejects the demonio already carried, so a repeated hand-off of the same id never
        // displaces it with itself or resets its start time.
        if (!wouldTake(challengerSince) || demon.id == mine?.demon?.id) return Reception.OCCUPIED

        // Free after the carried one departed, a pending displaced one stays until it is confirmed.
        if (mine != null) displaced = mine
        _carried.value = Carried(demon, System.currentTimeMillis())
        save(); onChanged()
        return Reception.TAKEN
    }

    /** Ese demonio se ha ido: si era el desplazado se olvida; si era el que llevo, queda su huella. */
    fun departed(demon: Demon) {
        // Forgetting the displaced one leaves the carried demonio and the trace untouched, so
        // onChanged is not fired here.
        if (displaced?.demon?.id == demon.id) { displaced = null; save(); return }
        val mine = _carried.value ?: return
        if (mine.demon.id != demon.id) return

        _carried.value = null
        // The trace keeps the arrival time of this carrier, not the demonio's own creation time.
        _trace.value = Trace(demon.id, mine.demon.name.toString(), mine.since, System.currentTimeMillis())
        save()
        onChanged()
    }

    /** Una sola vez esta pieza puede llevar un papelito. */
    fun leave(text: String) {
        val mine = _carried.value ?: return
        // Trimmed and cut to 280 characters before the emptiness check, so text made only of
        // spaces leaves no message and keeps the one chance.
        val t = text.trim().take(280)
        if (mine.leftMessage || t.isEmpty()) return
        // Only the last 50 messages survive; with 50 already stored, the oldest is dropped to fit
        // the new one.
        val messages = (mine.demon.messages + Message(t, System.currentTimeMillis())).takeLast(50)
        _carried.value = mine.copy(demon = mine.demon.copy(messages = messages), leftMessage = true)
        save()
    }

    /** Si no llevo ninguno, invoca un demonio nuevo. */
    fun summon() {
        if (!isFree) return
        val now = System.currentTimeMillis()
        _carried.value = Carried(Demon(UUID.randomUUID().toString(), now), now)
        save(); onChanged()
    }

    // --- Persistencia ---

    private fun load() {
        // With no file the store starts empty; a corrupt file is only logged and leaves whatever
        // fields were read before the failure.
        if (!file.baseFile.exists()) return
        try {
            val o = JSONObject(String(file.readFully()))

            _carried.value = o.optJSONObject("lleva")?.let {
                Carried(
                    demon = Demon.fromJson(it.getJSONObject("demonio")),
                    since = it.getLong("desde"),
                    leftMessage = it.optBoolean("dejo"),
                )
            }

            displaced = o.optJSONObject("desplazado")?.let {
                Carried(Demon.fromJson(it.getJSONObject("demonio")), it.getLong("desde"))
            }

            _trace.value = o.optJSONObject("huella")?.let {
                Trace(
                    demonId = it.getString("id"),
                    demonName = it.optString("nombre").ifEmpty { DemonNames.of(it.getString("id")).toString() },
                    arrivedAt = it.getLong("llego"),
                    leftAt = it.getLong("se_fue"),
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo leer el demonio", e)
        }
    }

    private fun save() {
        val o = JSONObject()
        _carried.value?.let {
            o.put("lleva", JSONObject()
                .put("demonio", it.demon.toJson())
                .put("desde", it.since)
                .put("dejo", it.leftMessage))
        }
        displaced?.let {
            o.put("desplazado", JSONObject()
                .put("demonio", it.demon.toJson())
                .put("desde", it.since))
        }
        _trace.value?.let {
            o.put("huella", JSONObject()
                .put("id", it.demonId)
                .put("nombre", it.demonName)
                .put("llego", it.arrivedAt)
                .put("se_fue", it.leftAt))
        }
        // AtomicFile writes to a new file and swaps it in on finishWrite, so a failed write leaves
        // the previous contents intact.
        val stream = file.startWrite()
        try {
            stream.write(o.toString().toByteArray())
            file.finishWrite(stream)
        } catch (e: Exception) {
            file.failWrite(stream)
            // The backup is restored before rethrowing, so the caller's state change stays in
            // memory but not on disk.
            throw e
        }
    }

    private companion object {
        const val TAG = "DemonStore"
    }
}
