/*
 * Serializable user record; all three fields must be present when decoding.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class User(val id: String, val name: String, val email: String)
