package com.bradania.scout.ui

/**
 * The scenes that can be opened by [id].
 */
enum class StoreScene(val id: String) {
    /**
     * [of] matches ids exactly, case included, and an unknown or null id gives null.
     */
    TODAY("today"),

    SORTED("sorted"),

    DONE("done"),

    LATER("later"),

    ABOUT("about");

    companion object {
        /** The scene with the given id, or null if none matches. */
        fun of(id: String?): StoreScene? = entries.firstOrNull { it.id == id }
    }
}
