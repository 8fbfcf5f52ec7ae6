package com.github.kr328.clash.servers

/**
 * Unlike PopupChoice, the icon here is never null.
 */
data class Weapon(
        val id: Int,
        val name: String,
        val icon: String
    )
