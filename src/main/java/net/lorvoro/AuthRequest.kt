/*
 * Serializable email and password pair, with name defaulting to empty.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(val email: String, val password: String, val name: String = "")
