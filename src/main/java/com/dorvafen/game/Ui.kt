package com.dorvafen.game

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun statusOf(status: State<DemonExchange.Status>) = status.value

private fun nearbyOf(nearby: State<DemonExchange.Nearby>) = nearby.value

private fun carriedOf(carried: State<DemonStore.Carried>) = carried.value

private fun traceOf(trace: State<Trace>) = trace.value

/**
 * A read of value through these helpers during composition still subscribes the caller to later
 * changes.
 */
private fun screenOf(screen: MutableState<Screen>): Screen = screen.value
private fun setScreen(screen: MutableState<Screen>, value: Screen) { screen.value = value }

private fun setLeaving(leaving: MutableState<Demon?>, demon: Demon?) { leaving.value = demon }
private fun leavingOf(leaving: MutableState<Demon?>) = leaving.value
private fun previousOf(previous: MutableState<Demon?>) = previous.value
private fun setPrevious(previous: MutableState<Demon?>, demon: Demon?) { previous.value = demon }

/**
 * Order matters here: the intro flag and the switch to the game screen are set before any
 * permission request, which only runs while the status is NO_PERMISSION.
 */
private fun onIntroContinue(
    app: FallenApp,
    onRequestPermissions: () -> Unit,
    screen: MutableState<Screen>,
    status: State<DemonExchange.Status>,
) {
    app.settings.introSeen = true
    setScreen(screen, Screen.GAME)
    // Request the permissions right after the intro, only if they aren't granted already.
    if (statusOf(status) == DemonExchange.Status.NO_PERMISSION) {
        onRequestPermissions()
    }
}
