/*
 * Holds the app's observable UI state and runs each server call through perform, which launches it
 * on the given scope, sets busy, turns failures into an error message and clears the session on a
 * 401. start restores a saved token and login stores a new one; both then call refresh, which
 * loads collections and stats and then searches. search uses a counter so that only the newest
 * result reaches items. navigate, capture and edit change only filters or editor fields, and
 * logout resets them.
 */
package net.lorvoro.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.lorvoro.Collection
import net.lorvoro.Item
import net.lorvoro.NookApi
import net.lorvoro.NookException
import net.lorvoro.SharedContent
import net.lorvoro.Stats
import net.lorvoro.User

class NookState(
    val platform: Platform,
    val scope: CoroutineScope,
) {
    /**
     * The saved server is used unless it is blank, in which case the platform default applies.
     */
    val api = NookApi(platform.loadServer().ifBlank { platform.defaultServer })
    /**
     * Each search increments this counter. A result is applied only if the counter has not moved
     * since that search began, so if search 1 returns after search 2 has started, its result is
     * dropped.
     */
    private var requestVersion = 0

    var user by mutableStateOf<User?>(null)
    /**
     * Stays true until start finds no token or the first perform finishes, so a 401 during startup
     * still clears the session.
     */
    var booting by mutableStateOf(true)
    var busy by mutableStateOf(false)
    var error by mutableStateOf("")
    var notice by mutableStateOf("")

    var items by mutableStateOf<List<Item>>(emptyList())
    var collections by mutableStateOf<List<Collection>>(emptyList())
    var stats by mutableStateOf(Stats())
    var query by mutableStateOf("")
    var section by mutableStateOf("all")
    var selectedCollection by mutableStateOf("")
    var selectedPlatform by mutableStateOf("")
    var selectedTag by mutableStateOf("")
    var total by mutableStateOf(0)
    var elapsedMs by mutableStateOf(0.0)
    var semantic by mutableStateOf(false)

    var editor by mutableStateOf(false)
    var editing by mutableStateOf<Item?>(null)
    var incoming by mutableStateOf(SharedContent())

    /**
     * The action runs later on scope, so callers cannot rely on it having finished when this
     * returns.
     */
    fun perform(action: suspend () -> Unit) {
        scope.launch {
            busy = true; error = ""
            try { action() }
            catch (e: Exception) {
                // Cancellation is rethrown so a cancelled scope stops rather than showing an
                // error.
                if (e is CancellationException) throw e
                error = (e as? NookException)?.message
                    ?: "לא הצלחנו להתחבר לשרת. בדקו את כתובת השרת ואת החיבור."
                // A 401 while signed in or at start means the saved token no longer works, so the
                // whole session is cleared. During login, user is still null and only the message
                // is shown.
                if (e is NookException && e.status == 401 && (user != null || booting)) {
                    user = null; items = emptyList(); collections = emptyList(); stats = Stats()
                    // Both the in-memory token and the saved token are cleared, so the next start
                    // goes straight to signed out.
                    api.setToken(""); platform.saveToken("")
                }
            } finally { busy = false; booting = false }
        }
    }

    fun start() {
        val saved = platform.loadToken()
        // With no saved token there is nothing to verify, so booting ends without a request.
        if (saved.isBlank()) { booting = false; return }
        api.setToken(saved)
        perform { user = api.me(); refresh() }
    }

    suspend fun refresh() {
        if (user == null) return
        collections = api.collections()
        stats = api.stats()
        search()
    }

    suspend fun search(more: Boolean = false) {
        val version = ++requestVersion
        // Favorites and archive are sent as flags taken from section. With more set, the offset is
        // the count already loaded: with 20 items, the next page starts at 20 and is appended.
        val result = api.search(
            query, selectedCollection, selectedPlatform, section == "favorites",
            section == "archive", selectedTag, if (more) items.size else 0
        )
        // A newer search was started meanwhile; drop this stale result.
        if (version != requestVersion) return
        items = if (more) items + result.items else result.items
        total = result.total; semantic = result.semantic; elapsedMs = result.elapsed_ms
    }

    fun navigate(value: String, collection: String = "") {
        // Switching section resets the platform and tag filters, and the collection defaults to
        // empty.
        section = value; selectedCollection = collection
        selectedPlatform = ""; selectedTag = ""
        perform { search() }
    }

    fun capture(content: SharedContent = SharedContent()) {
        // capture and edit both open the editor and fill exactly one of incoming or editing.
        incoming = content; editing = null; editor = true
    }

    fun edit(item: Item) {
        incoming = SharedContent(); editing = item; editor = true
    }

    fun login(email: String, password: String, name: String, register: Boolean, server: String) {
        val clean = server.trim().trimEnd('/')
        // This requires http or https, a host with no spaces, slashes or @, an optional numeric
        // port and an optional path. Invalid input sets error at once and sends no request.
        if (!clean.matches(Regex("https?://[^\\s/@]+(?::[0-9]+)?(?:/[^\\s]*)?"))) {
            error = "יש להזין כתובת שרת תקינה"; return
        }
        // The URL is applied before the request but saved only after it succeeds.
        api.setServerUrl(clean)
        perform {
            val pair = if (register) api.register(email.trim(), password, name.trim())
            else api.login(email.trim(), password)
            api.setToken(pair.token)
            platform.saveToken(pair.token)
            platform.saveServer(clean)
            user = pair.user
            refresh()
        }
    }

    fun logout() {
        perform {
            // If this call throws, perform shows the error and local state is kept, unless the
            // reply was a 401.
            api.logout()
            platform.saveToken("")
            user = null; items = emptyList(); collections = emptyList(); stats = Stats()
            editor = false; editing = null; query = ""; section = "all"
        }
    }
}
