package com.dorvafen.game

import android.bluetooth.le.AdvertiseCallback
import android.util.Log

/** Registra los fallos al iniciar el anuncio BLE. */
class AdvertiseFailureLogger internal constructor() : AdvertiseCallback() {
    /**
     * Only logs the error code; the exchange is not retried here.
     */
    override fun onStartFailure(errorCode: Int) {
        // Tagged "DemonExchange" rather than this class, so filtering logs by that tag also shows
        // these failures.
        Log.w("DemonExchange", "No se pudo anunciar: $errorCode")
    }
}
