/*
 * Defines three options tabs, each carrying the title string it displays.
 */
package com.zalmero.ui.components

enum class OptionsTab(val title: String) {
    AUDIO("AUDIO"),
    EFFECTS("EFFECTS"),
    EXTRAS("EXTRAS")
}
