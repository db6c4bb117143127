package net.lorvoro.ui

import net.lorvoro.Attachment

/**
 * Platform-specific services used by the UI.
 */
interface Platform {
    /** Persisted server base URL. */
    fun loadServer(): String
    /**
     * Stores the value that loadServer reads back.
     */
    fun saveServer(url: String)
    /** Default server URL of the platform. */
    val defaultServer: String

    /** Persisted API token. */
    fun loadToken(): String
    /**
     * Stores the value that loadToken reads back.
     */
    fun saveToken(token: String)

    /** Current clipboard text contents. */
    fun readClipboard(): String

    /** Opens the given URL. */
    fun openUrl(url: String)

    /** Shows the floating window; saves an attachment. */
    fun showFloating()
    fun saveAttachment(attachment: Attachment)

    /** Whether the platform has a floating window. */
    val floatingAvailable: Boolean
}
