/*
 * Draws the Compose interface from one NookState, laid out right to left. NookApp chooses the
 * screen: nothing while booting, sign-in with no user, the editor when editor is set, and
 * otherwise the library. Screens read state fields directly and send server work through
 * state.perform. The editor keeps its form in remembered MutableStates and passes them to
 * saveEditorItem on save.
 */
package net.lorvoro.ui

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.*
import androidx.compose.ui.unit.*
import net.lorvoro.*

private val gap = Arrangement.spacedBy(8.dp)

/** The screens, right to left: sign-in or register, library, editor. */
@Composable
fun NookApp(state: NookState) = CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp), verticalArrangement = gap) {
                // The bar shows while busy or booting; the return below hides the screens only
                // while booting, so notice and error stay visible.
                if (state.busy || state.booting) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (state.notice.isNotEmpty()) Text(state.notice, color = Color(0xFF2E7D32))
                if (state.error.isNotEmpty()) Text(state.error, color = MaterialTheme.colors.error)
                if (state.booting) return@Column
                if (state.user == null) SignIn(state) else if (state.editor) Editor(state) else Library(state)
            }
        }
    }
}

/**
 * Binds a text field to a MutableState the caller owns, so the form value lives outside the field;
 * hidden masks the input.
 */
@Composable
private fun Field(label: String, value: MutableState<String>, modifier: Modifier = Modifier.fillMaxWidth(), hidden: Boolean = false) =
    OutlinedTextField(value.value, { value.value = it }, modifier, label = { Text(label) },
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None)

/**
 * A filled button when selected and an outlined one otherwise; it serves as every toggle and
 * filter choice.
 */
@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) =
    if (selected) Button(onClick) { Text(text) } else OutlinedButton(onClick) { Text(text) }

@Composable
private fun SignIn(state: NookState) = Column(Modifier.width(400.dp), verticalArrangement = gap) {
    var register by remember { mutableStateOf(false) }
    // Four form states remembered once. The server field starts from the saved address, or from
    // the platform default when none is saved.
    val (server, name, email, password) = remember { listOf(state.platform.loadServer().ifBlank { state.platform.defaultServer }, "", "", "").map(::mutableStateOf) }
    Field("כתובת שרת", server)
    if (register) Field("שם", name)
    Field("אימייל", email)
    Field("סיסמה", password, hidden = true)
    // All fields are sent in both modes; name keeps any earlier value even while its field is
    // hidden.
    Button({ state.login(email.value, password.value, name.value, register, server.value) }) { Text(if (register) "הרשמה" else "כניסה") }
    TextButton({ register = !register }) { Text(if (register) "כבר יש לי חשבון" else "אין לי חשבון עדיין") }
}

@Composable
private fun ColumnScope.Library(state: NookState) {
    val stats = state.stats
    var health by remember { mutableStateOf<Health?>(null) }
    val newCollection = remember { mutableStateOf("") }
    // Health is requested once when the library first appears; a failure leaves it null, which
    // shows the unavailable text.
    LaunchedEffect(Unit) { health = runCatching { state.api.health() }.getOrNull() }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = gap) {
        Text("שלום, ${state.user?.name}")
        Button({ state.capture(SharedContent(state.platform.readClipboard())) }) { Text("לכידה מהלוח") }
        if (state.platform.floatingAvailable) OutlinedButton(state.platform::showFloating) { Text("חלון צף") }
        OutlinedButton(state::logout) { Text("התנתקות") }
    }
    Text("${stats.total} פריטים · ${stats.favorites} מועדפים · ${stats.archived} בארכיון · ${stats.indexed} באינדקס · שרת: " +
        (health?.run { "$status, $device" + if (semantic_ready) ", סמנטי" else "" } ?: "לא זמין"))
    FlowRow(horizontalArrangement = gap, verticalArrangement = gap) {
        listOf("all" to "הכול", "favorites" to "מועדפים", "archive" to "ארכיון").forEach { (section, label) ->
            Chip(label, state.section == section) { state.navigate(section) }
        }
        state.collections.forEach { Chip("${it.name} (${it.count})", state.selectedCollection == it.id) { state.navigate("collection", it.id) } }
        Field("אוסף חדש", newCollection, Modifier.width(180.dp))
        TextButton({
            // The field clears and the state refreshes only after the create call returns; a throw
            // skips both.
            state.perform { state.api.createCollection(CollectionRequest(newCollection.value.trim())); newCollection.value = ""; state.refresh() }
        }, enabled = newCollection.value.isNotBlank()) { Text("הוספת אוסף") }
    }
    // Clicking the current value clears it, so each chip toggles its filter before the list is
    // searched again.
    @Composable
    fun Filter(label: String, value: String, current: String, select: (String) -> Unit) =
        Chip(label, current == value) { select(if (current == value) "" else value); state.perform { refreshSearch(state) } }
    FlowRow(horizontalArrangement = gap) {
        stats.platforms.forEach { (p, n) -> Filter("${platformLabel(p)} ($n)", p, state.selectedPlatform) { state.selectedPlatform = it } }
        stats.tags.forEach { Filter("#$it", it, state.selectedTag) { tag -> state.selectedTag = tag } }
    }
    // Every keystroke starts a new search.
    OutlinedTextField(state.query, { state.query = it; state.perform { refreshSearch(state) } }, Modifier.fillMaxWidth(), label = { Text("חיפוש") })
    Text("${state.total} תוצאות · ${"%.1f".format(state.elapsedMs)} ms" + if (state.semantic) " · סמנטי" else "")
    LazyColumn(Modifier.weight(1f)) {
        // Keys by id so rows keep their identity as the list changes.
        items(state.items, key = Item::id) { ItemRow(state, it) }
        // The more button shows only while fewer items are loaded than the server's total.
        if (state.items.size < state.total) item { TextButton({ state.perform { state.search(more = true) } }) { Text("עוד") } }
    }
}

@Composable
private fun ItemRow(state: NookState, item: Item) =
    Row(Modifier.fillMaxWidth().clickable { state.edit(item) }, verticalAlignment = Alignment.CenterVertically) {
        TextButton({ state.perform { toggleFavorite(state, item) } }) { Text(if (item.favorite) "★" else "☆") }
        // An untitled item shows the first 80 characters of its content instead.
        Text(item.title.ifBlank { item.content.take(80) }, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        item.url?.let { TextButton({ state.perform { state.platform.openUrl(it) } }) { Text(it.take(50)) } }
        item.attachment_name?.let {
            // The notice is set only after the download and the write both succeed.
            TextButton({ state.perform { state.platform.saveAttachment(state.api.download(item)); state.notice = "נשמר בהורדות." } }) { Text("הורדת $it") }
        }
    }

@Composable
private fun Editor(state: NookState) = Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = gap) {
    val old = state.editing
    val (title, content, notes, tags, collection) = remember {
        // Editing prefills from the item, and a new capture takes its text from incoming; every
        // null becomes the empty string.
        listOf(old?.title, old?.content ?: state.incoming.text, old?.notes, old?.tags?.joinToString(", "), old?.collection_id)
            .map { mutableStateOf(it ?: "") }
    }
    // Remembered so that it outlives recomposition between save attempts.
    val pendingId = remember { mutableStateOf<String?>(null) }
    // Deleting takes two clicks: the first swaps the button for a confirming one in the error
    // colour.
    val confirmDelete = remember { mutableStateOf(false) }
    Field("כותרת", title)
    Field("תוכן", content, Modifier.fillMaxWidth().height(140.dp))
    Field("הערות", notes)
    Field("תגיות, מופרדות בפסיקים", tags)
    FlowRow(horizontalArrangement = gap) {
        Chip("ללא אוסף", collection.value == "") { collection.value = "" }
        state.collections.forEach { Chip(it.name, collection.value == it.id) { collection.value = it.id } }
    }
    state.incoming.attachments.forEach { Text("קובץ מצורף: ${it.name}") }
    Row(horizontalArrangement = gap, verticalAlignment = Alignment.CenterVertically) {
        Button({ state.perform { saveEditorItem(old, state, title, content, notes, tags, collection, pendingId) } }) { Text("שמירה") }
        OutlinedButton({ state.editor = false }) { Text("ביטול") }
        // Archive and delete apply only to an existing item, so a new capture shows just save and
        // cancel.
        if (old == null) return@Row
        OutlinedButton({ state.perform { toggleArchiveAndClose(state, old) } }) { Text(if (old.archived) "הוצאה מהארכיון" else "העברה לארכיון") }
        if (!confirmDelete.value) OutlinedButton({ confirmDelete.value = true }) { Text("מחיקה") }
        else Button({ state.perform { deleteItemAndClose(state, old, confirmDelete) } },
            colors = ButtonDefaults.buttonColors(MaterialTheme.colors.error)) { Text("כן, למחוק") }
    }
}
