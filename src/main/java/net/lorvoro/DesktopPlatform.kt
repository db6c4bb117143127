/*
 * Implements Platform for the desktop: the server address and token persist in a per-user
 * Preferences node, and clipboard text comes from AWT. Links open in the browser and attachments
 * go to the home Downloads folder. floating is Compose state, so showFloating makes any composable
 * reading it recompose.
 */
package net.lorvoro

import androidx.compose.runtime.*
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.net.URI
import java.util.prefs.Preferences
import net.lorvoro.ui.Platform

/** Desktop services: java.util.prefs, the AWT clipboard, the browser, ~/Downloads; main shows floating. */
class DesktopPlatform(
    private val prefs: Preferences = Preferences.userRoot().node("net/lorvoro/nook"),
) : Platform {
    var floating by mutableStateOf(false)

    override fun loadServer(): String = prefs.get("server", "")
    /**
     * flush writes the change to the backing store straight away, not at some later point.
     */
    override fun saveServer(url: String) { prefs.put("server", url); prefs.flush() }
    override val defaultServer = "http://localhost:8000"

    override fun loadToken(): String = prefs.get("token", "")
    override fun saveToken(token: String) { prefs.put("token", token); prefs.flush() }

    /**
     * Any failure, including a clipboard with no text, is caught by runCatching and gives the
     * empty string.
     */
    override fun readClipboard(): String =
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String }.getOrDefault("")

    override fun openUrl(url: String) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(URI(url))
        else ProcessBuilder("xdg-open", url).start()
    }

    override fun showFloating() { floating = true }
    override fun saveAttachment(attachment: Attachment) {
        // mkdirs creates the folder when absent, and a file with the same name is overwritten.
        File(System.getProperty("user.home"), "Downloads").apply { mkdirs() }.resolve(attachment.name).writeBytes(attachment.bytes)
    }

    override val floatingAvailable = true
}
