package com.dorvafen.game

import android.app.Application

/**
 * Crea el almacén, el intercambio y los ajustes, y decide cuándo buscar demonios y cuándo
 * mantener el servicio en segundo plano.
 */
class FallenApp : Application() {

    lateinit var store: DemonStore
        private set
    lateinit var exchange: DemonExchange
        private set
    lateinit var settings: Settings
        private set

    /** El último arribo que ya se mostró, para no repetirlo. */
    var shownArrival: String? = null

    /** ¿Está el juego a la vista? Si no, el intercambio va en bajo consumo. */
    var visible = false
        set(value) {
            field = value
            updateHaunting()
        }

    override fun onCreate() {
        super.onCreate()

        store = DemonStore(this)
        exchange = DemonExchange(this, store)
        settings = Settings(this)

        // Only the wallpaper setting needs a reaction here; other keys are ignored.
        settings.onChanged = { key ->
            if (key == Settings.Key.WALLPAPER) PossessedWallpaper.update(this)
        }

        // Decides arrival or departure from the state after the change, so receive and summon
        // count as arrivals and departed as a departure.
        store.onChanged = {
            exchange.possessionChanged()
            // Al llegar, una vibración fuerte; al irse, una suave.
            if (store.carried.value != null) {
                Haptics.arrival(this)
                Reminders.schedule(this)
            } else {
                Haptics.departure(this)
                Reminders.cancel(this)     // se fue: nada que avisar
            }
            HauntService.refresh(this)
            PossessedWallpaper.update(this)
        }
    }

    fun wantsBackground(): Boolean = DemonExchange.hasPermissions(this)

    /** Ajusta conexión y barridos al estado real de la app. */
    fun updateHaunting() {
        val background = wantsBackground()

        // In the background the exchange runs only while the service is really up; the service's
        // start and stop call back here to switch it on or off.
        if (visible || (background && HauntService.running)) {
            // Invisible but running means low power; visible always means full power.
            exchange.lowPower = !visible
            exchange.start()
        } else {
            exchange.stop()
        }

        // The service's own start and stop ignore repeated calls, so calling this on every change
        // is harmless.
        if (background) {
            HauntService.start(this)
        } else {
            HauntService.stop(this)
        }
    }
}
