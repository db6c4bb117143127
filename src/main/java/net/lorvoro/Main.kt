/*
 * Builds the platform and state, turns command-line arguments into one pending capture, and runs a
 * main window plus an optional always-on-top window.
 */
package net.lorvoro

import androidx.compose.material.*
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.*
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import net.lorvoro.ui.NookApp
import net.lorvoro.ui.NookState

/** Starts the desktop program; its arguments (files and words) open in the editor once signed in. */
fun main(args: Array<String>) {
    val platform = DesktopPlatform()
    val state = NookState(platform, CoroutineScope(Dispatchers.Main))
    // Arguments naming an existing file become attachments, and all others are joined with spaces
    // as the text; with no arguments shared stays null.
    val (files, words) = args.partition { File(it).isFile }
    var shared = SharedContent(words.joinToString(" "), files.map(::File).map {
        Attachment(it.name, Files.probeContentType(it.toPath()) ?: "application/octet-stream", it.readBytes())
    }).takeIf { args.isNotEmpty() }
    state.start()
    application {
        // Keyed on user, so the capture runs once a user is present; clearing shared stops a later
        // sign-in from opening it again.
        LaunchedEffect(state.user) { if (state.user != null) shared?.let(state::capture).also { shared = null } }
        Window(onCloseRequest = ::exitApplication, title = "Nook") { NookApp(state) }
        if (platform.floating) Window(
            onCloseRequest = { platform.floating = false }, title = "Nook", alwaysOnTop = true,
            state = rememberWindowState(width = 200.dp, height = 110.dp),
        ) {
            Button(onClick = { state.capture(SharedContent(platform.readClipboard())) }) { Text("שמירה מהלוח") }
        }
    }
}
