package com.bradania.scout.ui

/** Platform persistence of flat key values — SPI, no product logic. */
interface Prefs {
    /**
     * Null means no value for the key. putString receives null whenever an update store field is
     * set to null.
     */
    fun string(key: String): String?
    fun putString(key: String, value: String?)
}
