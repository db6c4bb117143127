package net.lorvoro

/** A non-2xx answer of the Nook server: its "detail" and status. */
class NookException(override val message: String, val status: Int) : Exception(message)
