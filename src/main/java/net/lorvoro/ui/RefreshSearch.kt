/*
 * Calls the shared state's search function and does nothing else.
 */
package net.lorvoro.ui

suspend fun refreshSearch(state: NookState) {
    state.search()
}
