package net.lorvoro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import net.lorvoro.CollectionRequest
import net.lorvoro.Health
import net.lorvoro.Item
import net.lorvoro.SharedContent
import net.lorvoro.platformLabel

private val gap = Arrangement.spacedBy(8.dp)

/**
 * The program's screens, right to left: sign-in or register, the library and the editor.
 */
@Composable
fun NookApp(state: NookState) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        MaterialTheme {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(16.dp), verticalArrangement = gap) {
                    if (state.busy || state.booting) LinearProgressIndicator(Modifier.fillMaxWidth())
                    if (state.notice.isNotEmpty()) Text(state.notice, color = Color(0xFF2E7D32))
                    if (state.error.isNotEmpty()) Text(state.error, color = MaterialTheme.colors.error)
                    when {
                        state.booting -> {}
                        state.user == null -> SignIn(state)
                        state.editor -> Editor(state)
                        else -> Library(state)
                    }
                }
            }
        }
    }
}

@Composable
private fun Field(label: String, value: MutableState<String>, modifier: Modifier = Modifier.fillMaxWidth()) =
    OutlinedTextField(value.value, { value.value = it }, modifier, label = { Text(label) })

@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) =
    if (selected) Button(onClick) { Text(text) } else OutlinedButton(onClick) { Text(text) }

@Composable
private fun SignIn(state: NookState) {
    var register by remember { mutableStateOf(false) }
    val server = remember { mutableStateOf(state.platform.loadServer().ifBlank { state.platform.defaultServer }) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(Modifier.width(400.dp), verticalArrangement = gap) {
        Text(if (register) "הרשמה" else "התחברות", style = MaterialTheme.typography.h5)
        Field("כתובת שרת", server)
        if (register) Field("שם", name)
        Field("אימייל", email)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("סיסמה") },
            visualTransformation = PasswordVisualTransformation())
        Button({ state.login(email.value, password, name.value, register, server.value) }, enabled = !state.busy) {
            Text(if (register) "יצירת חשבון" else "כניסה")
        }
        TextButton({ register = !register }) { Text(if (register) "כבר יש לי חשבון" else "אין לי חשבון עדיין") }
    }
}

@Composable
private fun ColumnScope.Library(state: NookState) {
    val stats = state.stats
    var health by remember { mutableStateOf<Health?>(null) }
    val newCollection = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { health = runCatching { state.api.health() }.getOrNull() }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = gap) {
        Text("שלום, ${state.user?.name}", style = MaterialTheme.typography.h6)
        Button({ state.capture(SharedContent(state.platform.readClipboard())) }) { Text("לכידה מהלוח") }
        if (state.platform.floatingAvailable) OutlinedButton(state.platform::showFloating) { Text("חלון צף") }
        OutlinedButton(state::logout) { Text("התנתקות") }
    }
    Text("${stats.total} פריטים · ${stats.favorites} מועדפים · ${stats.archived} בארכיון · ${stats.indexed} באינדקס · שרת: " +
        (health?.let { "${it.status}, ${it.device}, חיפוש סמנטי ${if (it.semantic_ready) "פעיל" else "כבוי"}" } ?: "לא זמין"))
    FlowRow(horizontalArrangement = gap, verticalArrangement = gap) {
        Chip("הכול", state.section == "all") { state.navigate("all") }
        Chip("מועדפים", state.section == "favorites") { state.navigate("favorites") }
        Chip("ארכיון", state.section == "archive") { state.navigate("archive") }
        state.collections.forEach { Chip("${it.name} (${it.count})", state.selectedCollection == it.id) { state.navigate("collection", it.id) } }
        Field("אוסף חדש", newCollection, Modifier.width(180.dp))
        TextButton({
            state.perform { state.api.createCollection(CollectionRequest(newCollection.value.trim())); newCollection.value = ""; state.refresh() }
        }, enabled = newCollection.value.isNotBlank()) { Text("הוספת אוסף") }
    }
    FlowRow(horizontalArrangement = gap) {
        stats.platforms.forEach { (p, n) ->
            Chip("${platformLabel(p)} ($n)", state.selectedPlatform == p) {
                state.selectedPlatform = if (state.selectedPlatform == p) "" else p; state.perform { refreshSearch(state) }
            }
        }
        stats.tags.forEach { t ->
            Chip("#$t", state.selectedTag == t) { state.selectedTag = if (state.selectedTag == t) "" else t; state.perform { refreshSearch(state) } }
        }
    }
    OutlinedTextField(state.query, { state.query = it; state.perform { refreshSearch(state) } }, Modifier.fillMaxWidth(), label = { Text("חיפוש") })
    Text("${state.total} תוצאות · ${"%.1f".format(state.elapsedMs)} ms" + if (state.semantic) " · סמנטי" else "")
    LazyColumn(Modifier.weight(1f)) {
        items(state.items, key = Item::id) { ItemRow(state, it) }
        if (state.items.size < state.total) item { TextButton({ state.perform { state.search(more = true) } }) { Text("עוד") } }
    }
}

@Composable
private fun ItemRow(state: NookState, item: Item) {
    Row(Modifier.fillMaxWidth().clickable { state.edit(item) }, verticalAlignment = Alignment.CenterVertically) {
        TextButton({ state.perform { toggleFavorite(state, item) } }) { Text(if (item.favorite) "★" else "☆") }
        Column(Modifier.weight(1f)) {
            Text(item.title.ifBlank { item.content.take(80) }, fontWeight = FontWeight.Bold)
            Text((listOf(platformLabel(item.platform)) + item.tags.map { "#$it" }).joinToString(" · "))
        }
        item.url?.let { TextButton({ state.platform.openUrl(it) }) { Text(it.take(50)) } }
        item.attachment_name?.let {
            TextButton({
                state.perform { state.platform.saveAttachment(state.api.download(item)); state.notice = "הקובץ נשמר בתיקיית ההורדות." }
            }) { Text("הורדת $it") }
        }
    }
}

@Composable
private fun Editor(state: NookState) {
    val old = state.editing
    val title = remember { mutableStateOf(old?.title ?: "") }
    val content = remember { mutableStateOf(old?.content ?: state.incoming.text) }
    val notes = remember { mutableStateOf(old?.notes ?: "") }
    val tags = remember { mutableStateOf(old?.tags?.joinToString(", ") ?: "") }
    val collection = remember { mutableStateOf(old?.collection_id ?: "") }
    val pendingId = remember { mutableStateOf<String?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = gap) {
        Text(if (old == null) "פריט חדש" else "עריכת פריט", style = MaterialTheme.typography.h5)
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
            if (old == null) return@Row
            OutlinedButton({ state.perform { toggleArchiveAndClose(state, old) } }) { Text(if (old.archived) "הוצאה מהארכיון" else "העברה לארכיון") }
            if (!confirmDelete.value) OutlinedButton({ confirmDelete.value = true }) { Text("מחיקה") }
            else {
                Text("למחוק את הפריט?")
                Button({ state.perform { deleteItemAndClose(state, old, confirmDelete) } },
                    colors = ButtonDefaults.buttonColors(MaterialTheme.colors.error)) { Text("כן, למחוק") }
                TextButton({ confirmDelete.value = false }) { Text("לא") }
            }
        }
    }
}
