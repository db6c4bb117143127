/*
 * Wraps a Ktor CIO client around the Nook server's paths and exchanges JSON. Every request goes
 * through call, which prefixes the current server URL, adds the bearer token when one is set and
 * turns a non-2xx status into NookException. send adds a JSON body and decodes the typed reply.
 * URL and token are plain fields that are read on each request.
 */
package net.lorvoro

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.*
import io.ktor.client.request.forms.*
import io.ktor.client.statement.*
import io.ktor.http.*
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.*

/** Client of the Nook server's JSON API; a non-2xx answer throws NookException. */
class NookApi(private var serverUrl: String) {
    private var token = ""
    // ignoreUnknownKeys tolerates extra fields in replies, and encodeDefaults sends properties
    // left at their defaults too.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val client = HttpClient(CIO) { install(ContentNegotiation) { json(json) } }

    fun setServerUrl(url: String) { serverUrl = url }
    fun setToken(value: String) { token = value }

    private suspend fun call(method: HttpMethod, path: String, setup: HttpRequestBuilder.() -> Unit = {}): HttpResponse {
        val response = client.request(serverUrl + path) {
            this.method = method
            // A blank token sends no Authorization header, so calls made before setToken go out
            // unauthenticated.
            if (token.isNotBlank()) bearerAuth(token)
            // setup runs last, so a caller's builder can change anything set above.
            setup()
        }
        if (response.status.isSuccess()) return response
        // Takes the detail string from a JSON error body. A non-JSON body, a missing key or a
        // non-primitive value fails inside runCatching, and the status description is used
        // instead.
        val detail = runCatching { json.parseToJsonElement(response.bodyAsText()).jsonObject["detail"]!!.jsonPrimitive.content }
        throw NookException(detail.getOrDefault(response.status.description), response.status.value)
    }

    // Reified type parameters give Ktor the body and reply types at each call site.
    private suspend inline fun <reified B, reified T> send(method: HttpMethod, path: String, body: B): T =
        call(method, path) { contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun register(email: String, password: String, name: String): AuthResponse =
        send(HttpMethod.Post, "/api/auth/register", AuthRequest(email, password, name))
    suspend fun login(email: String, password: String): AuthResponse =
        send(HttpMethod.Post, "/api/auth/login", AuthRequest(email, password))
    suspend fun me(): User = call(HttpMethod.Get, "/api/auth/me").body()
    suspend fun logout() { call(HttpMethod.Post, "/api/auth/logout") }
    suspend fun health(): Health = call(HttpMethod.Get, "/api/health").body()
    suspend fun stats(): Stats = call(HttpMethod.Get, "/api/stats").body()
    suspend fun collections(): List<Collection> = call(HttpMethod.Get, "/api/collections").body()
    suspend fun createCollection(request: CollectionRequest): Collection = send(HttpMethod.Post, "/api/collections", request)

    suspend fun search(
        query: String, collection: String, platform: String, favorite: Boolean, archived: Boolean,
        tag: String, offset: Int,
    ): SearchResult = call(HttpMethod.Get, "/api/items") {
        parameter("q", query); parameter("collection_id", collection); parameter("platform", platform)
        parameter("favorite", favorite); parameter("archived", archived); parameter("tag", tag)
        // Empty strings and false flags are still sent, and each page is capped at 20 results.
        parameter("offset", offset); parameter("limit", 20)
    }.body()

    suspend fun save(request: ItemRequest): Item = send(HttpMethod.Post, "/api/items", request)
    suspend fun update(id: String, request: ItemRequest): Item = send(HttpMethod.Put, "/api/items/$id", request)
    suspend fun delete(id: String) { call(HttpMethod.Delete, "/api/items/$id") }

    suspend fun attach(id: String, file: Attachment): Item = call(HttpMethod.Post, "/api/items/$id/attachment") {
        setBody(MultiPartFormDataContent(formData {
            append("file", file.bytes, Headers.build {
                append(HttpHeaders.ContentType, file.mime)
                // The part is named file and carries the attachment's own mime type.
                append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
            })
        }))
    }.body()

    suspend fun download(item: Item): Attachment {
        val response = call(HttpMethod.Get, "/api/items/${item.id}/attachment")
        // Name and type come from the item's metadata, falling back to the id and the generic
        // binary type; the bytes are the raw response body.
        return Attachment(item.attachment_name ?: item.id, item.attachment_type ?: "application/octet-stream", response.body())
    }
}
