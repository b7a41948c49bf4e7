package com.dorvafen.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Blood gothic palette. */
private val Blood = Color(0xFFC8141F)

private val Ash = Color(0xFF8A7F7A)

@Composable
private fun SettingsScreen(app: FallenApp, onHowTo: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val values by app.settings.values.collectAsState()
    // Probed once when the screen enters composition; a torch appearing later is not picked up.
    val torch = remember { Torch.available(context) }
    // Probe the wallpaper capability once, not per recomposition.
    val wallpaper = remember { PossessedWallpaper.supported(context) }
    // Keyed on `values` so it is re-read whenever a setting changes.
    val lockHasOwn = remember(values) {
        // The && means lockHasOwn is only queried on devices where the wallpaper is supported;
        // otherwise it stays false.
        wallpaper && PossessedWallpaper.lockHasOwn(context)
    }

    // Local composable helper. Remembering onChange by app and key keeps the callback identity
    // stable across recompositions, so a toggle is not handed a new lambda each time values
    // change.
    @Composable
    fun toggle(key: Settings.Key, title: Int, desc: Int, warning: String? = null) = Toggle(
        title = stringResource(title),
        description = stringResource(desc),
        on = values.getValue(key),
        warning = warning,
        onChange = remember(app, key) { { on: Boolean -> app.settings.set(key, on) } },
    )

    // Modifier order matters: safe drawing insets are applied outside the scroll, and the 24dp
    // padding sits inside the scrolling content, so it scrolls with it.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.settings), style = metal(40.sp, Blood))
        Text(
            stringResource(R.string.settings_intro),
            style = gothic(19.sp),
        )

        toggle(Settings.Key.HEARTBEAT, R.string.setting_heartbeat, R.string.setting_heartbeat_desc)
        toggle(Settings.Key.WHISPERS, R.string.setting_whispers, R.string.setting_whispers_desc)
        // Only offer the torch where the device has one.
        if (torch) {
            toggle(Settings.Key.TORCH, R.string.setting_torch, R.string.setting_torch_desc)
        }
        // Warn when the lock screen already has its own wallpaper.
        if (wallpaper) {
            val own = stringResource(R.string.setting_wallpaper_own)
            toggle(
                Settings.Key.WALLPAPER, R.string.setting_wallpaper,
                R.string.setting_wallpaper_desc, if (lockHasOwn) own else null,
            )
        }

        Text(
            stringResource(R.string.settings_quiet),
            style = gothic(16.sp, Ash.copy(alpha = 0.8f)),
        )

        // Top alignment keeps both buttons level when one label wraps to more lines.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            BloodButton(stringResource(R.string.how_to_play), onClick = onHowTo)
            BloodButton(stringResource(R.string.back), onClick = onBack)
        }
    }
}
