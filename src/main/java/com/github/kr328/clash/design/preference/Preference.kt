package com.github.kr328.clash.design.preference

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.github.kr328.clash.design.databinding.PreferenceClickableBinding
import kotlin.reflect.KMutableProperty0

/** Called after a preference has written its new value. */
fun interface OnChangedListener {
    fun onChanged()
}

/** A preference row (preference_clickable): title, summary, and what a click does. */
open class ClickablePreference(context: Context, title: CharSequence) {
    val binding = PreferenceClickableBinding.inflate(LayoutInflater.from(context), null, false)

    var summary: CharSequence?
        get() = binding.summaryView.text
        set(value) {
            binding.summaryView.text = value
            binding.summaryView.visibility = if (value == null) View.GONE else View.VISIBLE
        }

    init {
        binding.titleView.text = title
        summary = null
    }

    fun clicked(listener: () -> Unit) {
        binding.root.setOnClickListener { listener() }
    }
}

/** A switch row kept in [value]; a click flips and stores it, then tells [listener]. */
class SwitchImpl(
    context: Context,
    private val value: KMutableProperty0<Boolean>,
    title: CharSequence,
    summary: CharSequence?,
) : ClickablePreference(context, title) {
    var listener: OnChangedListener? = null
    val switch = SwitchCompat(context).apply {
        isClickable = false
        isChecked = value.get()
    }

    init {
        this.summary = summary
        (binding.root as LinearLayout).addView(switch)
        clicked {
            value.set(!value.get())
            switch.isChecked = value.get()
            listener?.onChanged()
        }
    }
}

/** A row whose click offers [titles] to choose one of [values] for [value]; the summary names the choice. */
class SelectableListImpl(
    context: Context,
    private val value: KMutableProperty0<String?>,
    private val values: Array<String>,
    private val titles: Array<String>,
    private val title: CharSequence,
) : ClickablePreference(context, title) {
    var listener: OnChangedListener? = null

    init {
        update()
        clicked {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(titles, values.indexOf(value.get())) { dialog, which ->
                    value.set(values[which])
                    update()
                    dialog.dismiss()
                    listener?.onChanged()
                }
                .show()
        }
    }

    private fun update() {
        summary = titles.getOrNull(values.indexOf(value.get()))
    }
}

/** Preference types of screens this app does not show (configurators only cast to them). */
class EditableTextImpl

class EditableTextListImpl

class EditableTextMapImpl

/** Lays out preference rows top to bottom in [parent]. */
fun preferenceScreen(parent: ViewGroup, vararg rows: ClickablePreference) {
    val list = LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL }
    rows.forEach { list.addView(it.binding.root) }
    parent.addView(list)
}
