package com.github.kr328.clash.servers

import com.github.kr328.clash.servers.WardrobeOverlayService.Holder
import com.github.kr328.clash.servers.WardrobeOverlayService.Item

suspend fun WardrobeOverlayService.loadItemIcon(item: Item, holder: Holder) {
    // Read once before suspending, so the check below compares the holder against the path that
    // was actually loaded.
    val iconPath = item.icon
    val bitmap = loadIcon(iconPath, 180)
    // The holder may have been rebound to another item while loading.
    if (holder.boundIcon == iconPath) {
        holder.picture.setImageBitmap(bitmap)
    }
}
