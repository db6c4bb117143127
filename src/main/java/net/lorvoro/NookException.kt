package net.lorvoro

/**
 * A non-2xx answer of the Nook server: message is its "detail", status the HTTP status.
 */
class NookException(override val message: String, val status: Int) : Exception(message)
