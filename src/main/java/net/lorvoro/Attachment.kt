/*
 * Holds a named file's MIME type and raw contents in memory.
 */
package net.lorvoro

/**
 * Generated equals compares the bytes array by reference, not content.
 */
data class Attachment(val name: String, val mime: String, val bytes: ByteArray)
