/*
 * Serializable health report with a status string, a semantic readiness flag and a device string.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable data class Health(val status: String, val semantic_ready: Boolean, val device: String)
