package net.lorvoro.composeapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal actual object Res {
internal actual object drawable

internal actual object font

internal actual object string

internal actual object array

internal actual object plurals

/**
 * The path is relative to this module's resource folder, e.g. "files/a.bin" reads
 * "composeResources/net.lorvoro.composeapp.generated.resources/files/a.bin".
 */
@OptIn(ExperimentalResourceApi::class)
public actual suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/net.lorvoro.composeapp.generated.resources/$path")

/**
 * Uses the same prefix as readBytes, so one path works with both calls.
 */
public actual fun getUri(path: String): String =
        getResourceUri("composeResources/net.lorvoro.composeapp.generated.resources/$path")
}
