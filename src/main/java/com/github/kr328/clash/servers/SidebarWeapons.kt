/*
 * Builds one clickable sidebar card per weapon in the given list, with an icon area and a
 * shortened name, registers it in weaponButtons and routes clicks to selectWeapon. A card is
 * highlighted when its id equals weaponId, except while category holds one fixed value. No
 * placeholder is drawn: the icon stays empty unless the weapon has an icon reference and the
 * launched load returns a bitmap while the card is still attached.
 */
package com.github.kr328.clash.servers

import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.sidebarWeapons(service: WardrobeOverlayService, models: List<WardrobeOverlayService.Weapon>) {
    models.forEach {
        val card = LinearLayout(service)
        card.orientation = LinearLayout.VERTICAL
        card.gravity = Gravity.CENTER
        // Both conditions must hold; in that one category no card is highlighted, even the one
        // matching weaponId.
        card.background = service.rounded(
            if (service.category != "收藏" && service.weaponId == it.id) service.selected else Color.TRANSPARENT,
            16,
        )
        card.contentDescription = "选择枪械 ${it.name}"
        card.isClickable = true
        card.isFocusable = true
        card.setOnClickListener { _ -> service.selectWeapon(it) }
        service.weaponButtons[it.id] = card
        val icon = ImageView(service).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        // The view starts with no image and stays blank when the weapon's icon is empty or loading
        // fails.
        card.addView(icon, LinearLayout.LayoutParams(service.dp(68), service.dp(38)))
        // After trimming, one trailing type suffix from the listed alternatives is removed,
        // anchored by $; a name consisting only of such a suffix becomes empty.
        val label = service.label(it.name.trim().replace(Regex("(突击步枪|射手步枪|狙击枪|冲锋枪|霰弹枪|轻机枪|手枪)$"), ""), 10f)
        label.maxLines = 2
        label.setPadding(service.dp(2), service.dp(1), service.dp(2), service.dp(1))
        label.setTextColor(if (service.category != "收藏" && service.weaponId == it.id) service.accentText else service.ink)
        card.addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, service.dp(32)))
        service.side?.addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, service.dp(80)).apply { bottomMargin = service.dp(8); marginEnd = service.dp(8) })
        if (it.icon.isNotEmpty()) launch {
            val bitmap = service.loadIcon(it.icon, 180)
            // The card may have been removed while the icon was loading
            if (card.parent != null && bitmap != null) icon.setImageBitmap(bitmap)
        }
    }
}
