package net.lorvoro.ui

import androidx.compose.runtime.MutableState
import net.lorvoro.Item
import net.lorvoro.ItemRequest
import net.lorvoro.SharedContent
import net.lorvoro.extractSharedUrl

suspend fun saveEditorItem(
    old: Item?,
    state: NookState,
    titleDelegate: MutableState<String>,
    contentDelegate: MutableState<String>,
    notesDelegate: MutableState<String>,
    tagsDelegate: MutableState<String>,
    collectionDelegate: MutableState<String>,
    pendingIdDelegate: MutableState<String?>
) {
    val editor = if (old != null) {
        // Edits keep the stored URL when the content holds none, and keep favorite and archived.
        // Tags "a, ,b " become ["a", "b"].
        ItemRequest(titleDelegate.value, contentDelegate.value, notesDelegate.value, extractSharedUrl(contentDelegate.value) ?: old.url, tagsDelegate.value.split(',').map(String::trim).filter(String::isNotBlank), collectionDelegate.value, old.favorite, old.archived)
    } else {
        ItemRequest(titleDelegate.value, contentDelegate.value, notesDelegate.value, extractSharedUrl(contentDelegate.value), tagsDelegate.value.split(',').map(String::trim).filter(String::isNotBlank), collectionDelegate.value, false, false)
    }
    val saved = if (old != null) state.api.update(old.id, editor) else pendingIdDelegate.value?.let { state.api.update(it, editor) } ?: state.api.save(editor)
    // Storing the id before attaching means a retry after a failed attach updates this item rather
    // than saving a second one.
    pendingIdDelegate.value = saved.id
    // The first attachment goes on the saved item; each further one gets an item of its own.
    // Each one attached leaves incoming, so a retry goes on from the one that failed.
    state.incoming.attachments.forEachIndexed { i, f ->
        val target = if (i == 0 && saved.attachment_name == null) saved else state.api.save(editor.copy(title = f.name, content = "", url = null))
        state.api.attach(target.id, f)
        state.incoming = state.incoming.copy(attachments = state.incoming.attachments - f)
    }
    state.editor = false
    // Reset so the same attachments are not attached again on the next save.
    state.incoming = SharedContent()
    state.notice = "נשמר. מחכה לכם בספרייה."
    state.refresh()
}
