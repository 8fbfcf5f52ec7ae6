/*
 * Loads an entry's icon into a choice row in the background: it stops any earlier load and stores
 * a fresh ticket on the row, then a coroutine applies the bitmap only while that ticket is still
 * current.
 */
package com.github.kr328.clash.servers

import kotlinx.coroutines.launch

fun PopupChoicesAdapter.startIcon(row: PopupChoicesAdapterRow) {
            val iconPath = row.entry?.icon?.ifBlank { null } ?: return
            stopIcon(row)
            // With dp(40) as 120, the key becomes "240:" followed by the icon path.
            val key = "${(service.dp(40) * 2).coerceAtLeast(1)}:$iconPath"
            // The pre-incremented generation makes this ticket differ from every earlier one for
            // the same row.
            val ticket = PopupIconBinding.Ticket(++row.iconBinding.generation, key)
            row.iconBinding.current = ticket

            row.iconJob = service.scope.launch {
                val bitmap = service.loadIcon(iconPath, 40)
                // Drop the result if the row was rebound or detached meanwhile.
                if (bitmap != null && row.iconBinding.current == ticket && row.itemView.isAttachedToWindow) {
                    row.tile.image.apply {
                        imageTintList = null
                        setPadding(service.dp(4), service.dp(4), service.dp(4), service.dp(4))
                        setImageBitmap(bitmap)
                    }
                }
            }
        }
