/*
 * Serializable request carrying a collection name and color; decoding input that omits color falls
 * back to the default.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable data class CollectionRequest(val name: String, val color: String = "#b8ed8b")
