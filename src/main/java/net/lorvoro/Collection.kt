/*
 * Serializable collection record; count falls back to zero when absent.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class Collection(val id: String, val name: String, val color: String, val count: Int = 0)
