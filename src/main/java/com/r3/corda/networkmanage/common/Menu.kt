package com.r3.corda.networkmanage.common

/**
 * A text menu: shows its items, reads a key and runs that item's action, until the exit key, a
 * terminating item or the end of input. Without an exception handler an action's exception ends
 * the menu and reaches the caller.
 */
class Menu(private val renderer: Renderer) {
    private val items = mutableListOf<MenuItem>()
    private var exitOption: Pair<String, String>? = null
    private var exceptionHandler: ((Exception) -> Unit)? = null

    fun withExceptionHandler(handler: (Exception) -> Unit) = apply { exceptionHandler = handler }

    fun addItem(key: String, label: String, action: () -> Unit, isTerminating: Boolean = false) =
            apply { items += MenuItem(key, label, action, isTerminating) }

    fun setExitOption(key: String, label: String) = apply { exitOption = key to label }

    fun showMenu() {
        while (true) {
            items.forEach { renderer.printLine("${it.key}. ${it.label}") }
            exitOption?.let { renderer.printLine("${it.first}. ${it.second}") }
            val key = renderer.readInput("Choose an option: ")?.trim() ?: return
            if (key == exitOption?.first) return
            val item = items.firstOrNull { it.key == key }
            if (item == null) {
                renderer.printWarning("Unknown option $key")
                continue
            }
            try {
                item.action()
            } catch (e: Exception) {
                exceptionHandler?.invoke(e) ?: throw e
            }
            if (item.isTerminating) return
        }
    }
}
