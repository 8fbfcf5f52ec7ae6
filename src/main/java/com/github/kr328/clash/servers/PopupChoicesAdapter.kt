/*
 * Builds and binds the card rows of a popup choice list. onCreateViewHolder assembles each card
 * (icon, label, radio mark) once, and onBindViewHolder fills it for an entry and resets its cached
 * state. Attach and detach start and stop the icon load through startIcon, and recycling clears
 * the row. bindState reads the selectedChoice and choicesEnabled lambdas on every call and
 * restyles only what changed since the row's last cached values.
 */
package com.github.kr328.clash.servers

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.kr328.clash.servers.WardrobeOverlayService.PopupChoice
import com.google.android.material.card.MaterialCardView
import com.kk.beauty.R

/**
 * selectedChoice yields the id of the chosen entry or null, choicesEnabled gates every card at
 * once, and choose receives the tapped entry.
 */
class PopupChoicesAdapter(
        val service: WardrobeOverlayService,
        private val ui: ContextThemeWrapper,
        private val entries: List<PopupChoice>,
        private val fallbackIcon: Int,
        private val selectedChoice: () -> Int?,
        private val choicesEnabled: () -> Boolean,
        private val choose: (PopupChoice) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Rows currently on the window, added on attach and removed on detach or recycle; being a
         * set, a row appears at most once.
         */
        private val attached = linkedSetOf<PopupChoicesAdapterRow>()

        override fun getItemCount(): Int = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val card = MaterialCardView(ui).apply {
                radius = service.dp(12).toFloat()
                cardElevation = 0f
                useCompatPadding = false
                preventCornerOverlap = false
                strokeWidth = service.dp(1)
                setCardBackgroundColor(Color.WHITE)
                strokeColor = Color.rgb(218, 226, 239)
                isClickable = true
                isFocusable = true
                contentDescription = ""
                setOnClickListener { }
            }
            val row = LinearLayout(ui).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(service.dp(10), service.dp(6), service.dp(10), service.dp(6))
                minimumHeight = service.dp(48)
            }
            // The image starts as the fallback resource tinted blue; startIcon clears the tint
            // when a bitmap arrives so the picture is not recoloured.
            val image = ImageView(ui).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(service.dp(5), service.dp(5), service.dp(5), service.dp(5))
                background = service.rounded(service.container, 10)
                setImageResource(fallbackIcon)
                imageTintList = ColorStateList.valueOf(service.blue)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            row.addView(image, LinearLayout.LayoutParams(service.dp(32), service.dp(32)).apply {
                marginEnd = service.dp(10)
            })
            val label = TextView(ui).apply {
                text = ""
                textSize = 13f
                setTextColor(service.ink)
                maxLines = 2
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            row.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val mark = RadioButton(ui).apply {
                isClickable = false
                isFocusable = false
                buttonTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(service.blue, Color.rgb(116, 119, 127))
                )
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            row.addView(mark, LinearLayout.LayoutParams(service.dp(28), service.dp(32)).apply {
                marginStart = service.dp(6)
            })
            card.addView(row, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val tile = ChoiceTile(card, label, mark, image)
            card.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = service.dp(6) }
            // The entry is looked up from the holder's current adapter position at click time, so
            // the click follows later rebinds rather than the position at creation.
            return PopupChoicesAdapterRow(tile).also { holder ->
                card.setOnClickListener { choose(entries[holder.bindingAdapterPosition]) }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = holder as PopupChoicesAdapterRow
            // Stopping first ensures a late bitmap for the previous entry cannot land on the entry
            // bound next.
            stopIcon(row)
            row.entry = entries[position]
            // The cached flags belong to the previous entry, so clearing them forces bindState to
            // reapply selection and enabled styling.
            row.lastSelected = null
            row.lastEnabled = null
            val tile = row.tile
            tile.title.text = entries[position].name
            tile.image.apply {
                imageTintList = ColorStateList.valueOf(service.blue)
                setPadding(service.dp(5), service.dp(5), service.dp(5), service.dp(5))
                // Tint and 5dp padding are restored because a loaded icon leaves the view with no
                // tint and 4dp padding; an entry with id 0 shows the restore-defaults drawable
                // instead of the fallback.
                setImageResource(if (entries[position].id == 0) R.drawable.ic_restore_defaults else fallbackIcon)
            }
            bindState(row)
            // A row that is not yet attached gets its load started later by
            // onViewAttachedToWindow.
            if (row.itemView.isAttachedToWindow) startIcon(row)
        }

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            val row = holder as PopupChoicesAdapterRow
            attached += row
            // Re-checking on attach picks up selection or enabled changes made while the row was
            // off screen, and values that did not change are skipped.
            bindState(row)
            startIcon(row)
        }

        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            val row = holder as PopupChoicesAdapterRow
            attached -= row
            stopIcon(row)
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            val row = holder as PopupChoicesAdapterRow
            attached -= row
            stopIcon(row)
            row.entry = null
            // With entry null, bindState skips selection styling and startIcon returns at once
            // until the next bind.
            row.tile.image.setImageDrawable(null)
        }

        fun stopIcon(row: PopupChoicesAdapterRow) {
            row.iconJob?.cancel()
            row.iconJob = null
            // Clearing the ticket also makes a coroutine that has already passed its cancellation
            // point drop its bitmap, because the ticket comparison fails.
            row.iconBinding.current = null
        }

        private fun bindState(row: PopupChoicesAdapterRow) {
            val choice = row.entry
            val tile = row.tile
            if (choice != null) {
                // If selectedChoice returns 3, only the entry with id 3 is selected; a null result
                // matches no entry.
                val isSelected = selectedChoice() == choice.id
                if (row.lastSelected != isSelected) {
                    tile.mark.isChecked = isSelected
                    tile.card.apply {
                        this.isSelected = isSelected
                        strokeWidth = service.dp(if (isSelected) 2 else 1)
                        strokeColor = if (isSelected) service.blue else Color.rgb(218, 226, 239)
                        setCardBackgroundColor(if (isSelected) service.selected else Color.WHITE)
                        tile.title.setTextColor(if (isSelected) service.accentText else service.ink)
                        // When selected, a suffix is added to the spoken description so screen
                        // readers announce the state.
                        contentDescription = tile.title.text.toString() + if (isSelected) "，已选择" else ""
                    }
                    row.lastSelected = isSelected
                }
            }
            val isAllowed = choicesEnabled()
            if (row.lastEnabled != isAllowed) {
                tile.card.apply {
                    isEnabled = isAllowed
                    // Disabled cards stop taking clicks and are dimmed to 60% opacity.
                    alpha = if (isAllowed) 1f else 0.6f
                }
                row.lastEnabled = isAllowed
            }
        }
    }
