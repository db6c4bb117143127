/*
 * Deletes an item through the API, then closes the confirm prompt and editor and refreshes.
 */
package net.lorvoro.ui

import androidx.compose.runtime.MutableState
import net.lorvoro.Item

suspend fun deleteItemAndClose(
    state: NookState,
    old: Item,
    confirmDelete: MutableState<Boolean>
) {
    state.api.delete(old.id)
    confirmDelete.value = false
    state.editor = false
    state.refresh()
}
