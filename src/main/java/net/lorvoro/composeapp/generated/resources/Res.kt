/*
 * Holds one Res object with empty nested namespaces for each resource kind. It prefixes relative
 * paths with this module's composeResources folder, then passes them to the Compose resources
 * library to read bytes or build a URI.
 */
package net.lorvoro.composeapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
internal object drawable

internal object font

internal object string

internal object array

internal object plurals

/**
 * The path is relative to this module's resource folder, e.g. "files/a.bin" reads
 * "composeResources/net.lorvoro.composeapp.generated.resources/files/a.bin".
 */
@OptIn(ExperimentalResourceApi::class)
public suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/net.lorvoro.composeapp.generated.resources/$path")

/**
 * Uses the same prefix as readBytes, so a given path names the same resource in both, but this
 * call does not suspend.
 */
public fun getUri(path: String): String =
        getResourceUri("composeResources/net.lorvoro.composeapp.generated.resources/$path")
}
