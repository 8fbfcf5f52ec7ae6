package com.github.kr328.clash.servers

/**
 * An id of 0 shows the restore-defaults image, and a null or blank icon keeps the fallback image.
 */
data class PopupChoice(
    val id: Int,
    val name: String,
    val icon: String?
)
