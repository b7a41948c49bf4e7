package com.dorvafen.game

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** La pantalla del juego. */
class MainActivity : ComponentActivity() {

    /**
     * The cast throws unless the manifest's application class is FallenApp.
     */
    private val app get() = application as FallenApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Game(app, ::requestGamePermissions) }
    }

    // Al volver de los permisos, del Bluetooth o de la ubicación, visible vuelve a mirar el intercambio.
    override fun onResume() {
        super.onResume()
        app.visible = true
    }

    override fun onPause() {
        // Cleared before super.onPause, so the flag drops as the screen starts to leave.
        app.visible = false
        super.onPause()
    }

    private fun requestGamePermissions() {
        val notifications =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            else emptyArray()
        // POST_NOTIFICATIONS exists only from Android 13 (TIRAMISU), so older versions ask just
        // for the exchange permissions. This activity doesn't read the result; onResume runs again
        // once the dialog closes.
        requestPermissions(DemonExchange.PERMISSIONS + notifications, 0)
    }
}
