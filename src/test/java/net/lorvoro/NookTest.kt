/*
 * Tests NookState, NookApi and the screens end to end against a Python stub server, started once
 * on a free port. Each instance gets a random Preferences node and a random email, so tests share
 * no saved token or account. Helpers start state actions and then block on the scope's children,
 * so assertions see settled state.
 */
package net.lorvoro

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.*
import java.util.prefs.Preferences
import kotlinx.coroutines.*
import net.lorvoro.ui.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class NookTest {
    companion object {
        /**
         * Binding port 0 obtains a free port, which is released at once for the stub to take.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private val url = "http://127.0.0.1:$port"

        init {
            val server = ProcessBuilder("python3", "stubs/nook_server.py", "$port").start()
            Runtime.getRuntime().addShutdownHook(Thread(server::destroy))
            // Tries up to 100 times at 100 ms intervals until a connection succeeds.
            for (i in 1..100) if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break else Thread.sleep(100)
        }
    }

    private val platform = DesktopPlatform(Preferences.userRoot().node("nook-test/${UUID.randomUUID()}"))
    private val mail = "${UUID.randomUUID()}@nook.test"
    /**
     * SupervisorJob stops one failed child from cancelling the scope, so later actions still run.
     */
    private fun newState() = NookState(platform, CoroutineScope(SupervisorJob()))
    /**
     * Joins only the children present at the time of the call.
     */
    private fun NookState.await() = apply { runBlocking { scope.coroutineContext.job.children.forEach { it.join() } } }
    private fun NookState.act(action: suspend NookState.() -> Unit) = apply { perform { action() } }.await()
    private fun signedIn() = newState().apply { login(mail, "pw", "Dana", true, url) }.await()
    private fun NookState.contents() = items.map { it.content }
    private fun NookState.save(content: String, tags: String = "", collection: String = "", old: Item? = null,
                               pending: MutableState<String?> = mutableStateOf(null)) = act {
        saveEditorItem(old, this, mutableStateOf(""), mutableStateOf(content), mutableStateOf(""), mutableStateOf(tags),
            mutableStateOf(collection), pending)
    }

    @Test fun signInSavesTheServerOnlyOnSuccess() {
        runBlocking { NookApi(url).register(mail, "pw", "Dana") }
        // A wrong password must leave the saved server empty; the retry adds a trailing slash, and
        // the address is expected back without it.
        val state = newState().apply { login(mail, "wrong", "", false, url) }.await()
        assertEquals(listOf("אימייל או סיסמה שגויים", ""), listOf(state.error, platform.loadServer()))
        state.apply { login(mail, "pw", "", false, "$url/") }.await()
        assertEquals(listOf("Dana", url), listOf(state.user?.name, platform.loadServer()))
    }

    @Test fun register() = assertEquals(mail to "Dana", signedIn().user!!.run { email to name })

    @Test fun startResumesASavedTokenAndA401ClearsTheSession() {
        assertNull(newState().apply { start() }.user)
        val state = signedIn()
        assertEquals(state.user, newState().apply { start() }.await().user)
        // Logs out outside the state, so its next refresh is rejected and must clear both user and
        // token.
        runBlocking { NookApi(url).apply { setToken(platform.loadToken()) }.logout() }
        assertEquals(listOf(null, ""), state.act { refresh() }.let { listOf(it.user, platform.loadToken()) })
        // A token the server never issued must end start with an error message.
        platform.saveToken("refused")
        assertEquals("נדרשת התחברות מחדש", newState().apply { start() }.await().error)
    }

    @Test fun signOut() {
        assertNull(signedIn().apply { logout() }.await().user)
        assertEquals("", platform.loadToken())
    }

    @Test fun libraryLoadsStatsAndItems() {
        val state = signedIn().save("https://youtu.be/x", tags = "b, a").save("note")
        // Tags entered as b, a come back sorted, and the youtu.be link counts under youtube.
        assertEquals(Stats(2, 0, 0, 2, mapOf("youtube" to 1, "text" to 1), listOf("a", "b")), state.stats)
        assertEquals(listOf("note", "https://youtu.be/x"), state.contents())
    }

    @Test fun searchMatchesEveryWordAndDropsAStaleAnswer() {
        // Mixed case and reversed word order, yet only the item holding both words matches.
        val state = signedIn().save("red apple").save("green apple").apply { query = "APPLE red" }
        assertEquals(listOf("red apple") to 1, state.act { refreshSearch(this) }.let { it.contents() to it.total })
        val held = LinkedBlockingQueue<Runnable>()
        // The executor only queues tasks, so the test decides when each step of this search runs.
        val stale = CoroutineScope(Executor(held::add).asCoroutineDispatcher()).launch { state.search() }
        held.take().run()
        state.apply { query = "green" }.act { search() }
        // The stale search finishes after the newer one, and its answer must not replace the green
        // results.
        while (!stale.isCompleted) held.take().run()
        assertEquals(listOf("green apple"), state.contents())
    }

    @Test fun filtersBySectionCollectionPlatformAndTag() {
        val state = signedIn()
        val work = runBlocking { state.api.createCollection(CollectionRequest("Work")) }
        state.save("https://tiktok.com/1", tags = "fun").save("note", collection = work.id).save("old")
        // Items list newest first, so items[2] is the tiktok save and items[0] is old.
        state.act { toggleFavorite(this, items[2]) }.act { toggleArchiveAndClose(this, items[0]) }
        fun shown(pick: NookState.() -> Unit) = state.apply(pick).await().contents().joinToString()
        assertEquals("https://tiktok.com/1", shown { navigate("favorites") })
        assertEquals("old", shown { navigate("archive") })
        assertEquals("note", shown { navigate("collection", work.id) })
        assertEquals("note", shown { navigate("all"); selectedPlatform = "text"; perform { search() } })
        assertEquals("https://tiktok.com/1", shown { selectedPlatform = ""; selectedTag = "fun"; perform { search() } })
    }

    @Test fun loadMoreStartsAtTheNumberShown() {
        val state = signedIn().apply { runBlocking { repeat(21) { api.save(ItemRequest("n$it")) } } }.act { search() }
        assertEquals(20 to 21, state.items.size to state.total)
        // More must add the 21st item without repeating any of the first 20.
        assertEquals(21, state.act { search(more = true) }.items.map { it.id }.toSet().size)
    }

    @Test fun saveNewItemSplitsAttachmentsAcrossItems() {
        val files = listOf(Attachment("a.txt", "text/plain", byteArrayOf(65)), Attachment("b.txt", "text/plain", byteArrayOf(66)))
        val state = signedIn().apply { capture(SharedContent("see https://a.io/x).", files)) }
        state.save(state.incoming.text, tags = "x, ,y ")
        assertEquals(listOf(false, "נשמר. מחכה לכם בספרייה.", SharedContent()), listOf(state.editor, state.notice, state.incoming))
        // Two items: the second file gets its own item titled by its name, and the text item keeps
        // the link without the trailing bracket and dot.
        assertEquals("[b.txt, null], [, https://a.io/x]", state.items.map { listOf(it.title, it.url) }.joinToString())
        assertEquals(listOf("x", "y"), state.items[1].tags)
    }

    @Test fun failedAttachIsRetriedWithoutASecondItem() {
        val pending = mutableStateOf<String?>(null)
        // File c carries a mime type with a newline, so attaching it fails and the editor must
        // stay open.
        val state = signedIn().apply { capture(SharedContent("", "abc".map { Attachment("$it", if (it < 'c') "text/plain" else "bad\nmime", byteArrayOf(1)) })) }
        assertTrue(state.save("note", pending = pending).editor)
        state.incoming = state.incoming.run { copy(attachments = attachments.map { it.copy(mime = "text/plain") }) }
        // Each entry is content followed by attachment name, so "null" is an item with empty
        // content and no attachment, and "notea" is the note carrying a.
        assertEquals(listOf("c", "null", "b", "notea"), state.save("note", pending = pending).items.map { it.content + it.attachment_name })
    }

    @Test fun editKeepsUrlAndFavorite() {
        val state = signedIn().save("https://a.io/k").act { toggleFavorite(this, items[0]) }.apply { edit(items[0]) }
        // Content without a link must still keep the item's url and favorite.
        val item = state.save("no link", old = state.editing).items.single()
        assertEquals(listOf("https://a.io/k", true, "no link"), listOf(item.url, item.favorite, item.content))
    }

    @Test fun favoriteOnAndOff() {
        val state = signedIn().save("x").act { toggleFavorite(this, items[0]) }
        assertEquals(true to 1, state.items[0].favorite to state.stats.favorites)
        assertEquals(0, state.act { toggleFavorite(this, items[0]) }.stats.favorites)
    }

    @Test fun archiveAndUnarchiveCloseTheEditor() {
        val state = signedIn().save("x").apply { edit(items[0]) }.act { toggleArchiveAndClose(this, editing!!) }
        assertEquals(listOf(false, 0, 1), listOf(state.editor, state.items.size, state.stats.archived))
        assertEquals(0, state.apply { navigate("archive") }.await().act { toggleArchiveAndClose(this, items[0]) }.stats.archived)
    }

    @Test fun deleteAfterConfirmation() {
        val confirm = mutableStateOf(true)
        // confirm starts true, as though the first click had happened, and deleting must reset it.
        val state = signedIn().save("x").apply { edit(items[0]) }.act { deleteItemAndClose(this, editing!!, confirm) }
        assertEquals(listOf(false, false, 0), listOf(confirm.value, state.editor, state.stats.total))
    }

    @Test fun errorsShowTheServerUrlCheckAndConnectionMessage() {
        val state = newState().apply { login(mail, "pw", "", false, "http://127.0.0.1:1") }.await()
        assertTrue(state.error.startsWith("לא הצלחנו להתחבר לשרת"))
        // A URL without a scheme is rejected before any request, so error is read without waiting.
        assertEquals("יש להזין כתובת שרת תקינה", state.apply { login(mail, "pw", "", false, "localhost:8000") }.error)
    }

    @Test fun createCollectionWithCountAndHealth() {
        val state = signedIn()
        val work = runBlocking { state.api.createCollection(CollectionRequest("Work")) }
        // Saving into a collection must raise its count to 1.
        assertEquals(listOf(work.copy(count = 1)), state.save("in work", collection = work.id).collections)
        assertEquals(Health("ok", false, "cpu") to "#b8ed8b", runBlocking { state.api.health() } to work.color)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun signInAndSaveThroughTheScreens() = runComposeUiTest {
        // Signing up and then out leaves the screens on sign-in with an existing account.
        val state = signedIn().apply { logout() }.await()
        setContent { NookApp(state) }
        onNodeWithText("אימייל").performTextInput(mail)
        onNodeWithText("סיסמה").performTextInput("pw")
        onNodeWithText("כניסה").performClick()
        waitUntil(timeoutMillis = 9000) { state.user != null }
        onNodeWithText("לכידה מהלוח").performClick()
        onNodeWithText("תוכן").performTextInput("from the screen")
        onNodeWithText("שמירה").performClick()
        waitUntil(timeoutMillis = 9000) { onAllNodesWithText("from the screen").fetchSemanticsNodes().isNotEmpty() }
    }
}
