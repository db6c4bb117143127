/*
 * Flips the item's archived flag on the server, closes the editor, then refreshes.
 */
package net.lorvoro.ui

import net.lorvoro.Item

suspend fun toggleArchiveAndClose(state: NookState, old: Item) {
    state.api.update(old.id, old.draft().copy(archived = !old.archived))
    state.editor = false
    state.refresh()
}
