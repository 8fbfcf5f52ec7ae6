/*
 * Holds one choice row's views and its per-row state: the bound entry, the running icon job with
 * its ticket binding, and the last applied selected and enabled flags, where null forces a
 * reapply.
 */
package com.github.kr328.clash.servers

import androidx.recyclerview.widget.RecyclerView
import com.github.kr328.clash.servers.WardrobeOverlayService.PopupChoice

import kotlinx.coroutines.Job

class PopupChoicesAdapterRow(
        val tile: ChoiceTile
    ) : RecyclerView.ViewHolder(tile.card) {
        var entry: PopupChoice? = null
        var iconJob: Job? = null
        val iconBinding = PopupIconBinding()
        var lastSelected: Boolean? = null
        var lastEnabled: Boolean? = null
    }
