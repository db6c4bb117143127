/*
 * Serializable pairing of a User with a token string.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val user: User, val token: String)
