/*
 * Flips an item's favorite flag on the server, then refreshes.
 */
package net.lorvoro.ui

import net.lorvoro.Item

suspend fun toggleFavorite(state: NookState, item: Item) {
    state.api.update(item.id, item.draft().copy(favorite = !item.favorite))
    state.refresh()
}
