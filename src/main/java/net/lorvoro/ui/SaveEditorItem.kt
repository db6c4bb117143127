package net.lorvoro.ui

import androidx.compose.runtime.MutableState
import net.lorvoro.Item
import net.lorvoro.ItemRequest
import net.lorvoro.SharedContent
import net.lorvoro.extractSharedUrl

suspend fun saveEditorItem(
    old: Item?,
    state: NookState,
    title: MutableState<String>,
    content: MutableState<String>,
    notes: MutableState<String>,
    tags: MutableState<String>,
    collection: MutableState<String>,
    pendingId: MutableState<String?>
) {
    val request = if (old != null) {
        // Edits keep the stored URL when the content holds none, and keep favorite and archived.
        // Tags "a, ,b " become ["a", "b"].
        ItemRequest(title.value, content.value, notes.value, extractSharedUrl(content.value) ?: old.url, tags.value.split(',').map(String::trim).filter(String::isNotBlank), collection.value, old.favorite, old.archived)
    } else {
        ItemRequest(title.value, content.value, notes.value, extractSharedUrl(content.value), tags.value.split(',').map(String::trim).filter(String::isNotBlank), collection.value, false, false)
    }
    val saved = if (old != null) state.api.update(old.id, request) else pendingId.value?.let { state.api.update(it, request) } ?: state.api.save(request)
    // Storing the id before attaching means a retry after a failed attach updates this item rather
    // than saving a second one.
    pendingId.value = saved.id
    // The first attachment goes on the saved item; each further one gets an item of its own.
    // Each one attached leaves incoming, so a retry goes on from the one that failed.
    state.incoming.attachments.forEachIndexed { i, f ->
        val target = if (i == 0 && saved.attachment_name == null) saved else state.api.save(request.copy(title = f.name, content = "", url = null))
        state.api.attach(target.id, f)
        state.incoming = state.incoming.copy(attachments = state.incoming.attachments - f)
    }
    state.editor = false
    // Reset so the same attachments are not attached again on the next save.
    state.incoming = SharedContent()
    state.notice = "נשמר. מחכה לכם בספרייה."
    state.refresh()
}
