/*
 * Builds a scrollable overlay form, hosted by a service rather than an activity, that edits a JSON
 * object of profile options and hands an edited copy to onSave. The constructor lays out text
 * fields (registered in fields) and rank spinners (registered in choices), then calls load to fill
 * them from the given options. A save runs from the button through a name check, a confirmation
 * dialog, startSave and start. start lays the view values over a copy of the last loaded JSON.
 * setSaving and showResult are public, so the code that receives the options can lock the form and
 * report progress or errors.
 */
package com.github.kr328.clash.servers

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import com.github.kr328.clash.common.util.PersonalProfileOptions
import com.github.kr328.clash.common.util.PersonalProfileRanks

import org.json.JSONObject

/** Overlay form for editing the locally displayed profile options. */
internal class PersonalProfilePanel(
    service: WardrobeOverlayService,
    options: JSONObject,
    private val onSave: (JSONObject) -> Unit,
) : ScrollView(service) {
    private val blue = Color.rgb(10, 132, 255)
    private val blueText = Color.rgb(0, 85, 170)
    private val ink = Color.rgb(23, 36, 58)
    private val muted = Color.rgb(79, 86, 99)
    /**
     * Keyed by option key. Insertion order is both the layout order and the order load and
     * startSave walk the fields.
     */
    private val fields = linkedMapOf<String, EditText>()
    /**
     * Keys listed here get a disabled field that is filled from other fields; startSave writes
     * them back like the rest.
     */
    private val readOnly = setOf("collectorTitle")
    /**
     * Deep copy through a string round trip. Later changes to the caller's object don't reach it,
     * and keys that have no view still survive a save.
     */
    private var loadedOptions = JSONObject(options.toString())
    private val choices = linkedMapOf<String, Spinner>()
    /**
     * Every button built by saveAction lands here so setSaving can disable and dim them together.
     */
    private val actions = mutableListOf<View>()
    private val content = LinearLayout(service).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        setPadding(dp(6), dp(4), dp(6), dp(12))
    }
    private val unlock = CheckBox(service)
    /**
     * Single status line shared by every showResult call; it is reused rather than recreated.
     */
    private val result = TextView(service).apply {
        textSize = 12f
        setTextColor(blueText)
        setPadding(0, dp(6), 0, dp(6))
    }

    init {
        setFillViewport(true)
        setBackgroundColor(Color.WHITE)
        // WindowInsets.Type needs API 30. The bottom padding covers both system bars and the
        // keyboard so the lower fields can scroll above the keyboard; older versions get no
        // padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setOnApplyWindowInsetsListener { view, insets ->
                view.setPadding(0, 0, 0, insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime()).bottom)
                insets
            }
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the content fills the width and grows in
        // height inside the scroll view.
        addView(content, FrameLayout.LayoutParams(-1, -2))
        section("资料")
        content.addView(TextView(service).apply {
            text = "修改本人本机显示资料。配置名字保存后刷新大厅和大厅队伍，并用于局内队伍聊天；局内头顶、队伍列表及击杀播报保留原名。其他主页资料重新打开后读取。"
            textSize = 12f
            setTextColor(muted)
            setPadding(0, 0, 0, dp(8))
        })
        field("name", "游戏名字", false, 7)
        field("corpsName", "军团名字", false, 32)
        field("playerLevel", "游戏等级", true, 3)
        field("coupons", "点券显示", true, 9)
        field("supplyCoins", "军需币显示", true, 9)
        field("luckyCoins", "幸运币显示", true, 9)
        content.addView(TextView(service).apply {
            text = "手册等级固定显示 100 级，无需填写。"
            textSize = 12f
            setTextColor(muted)
        })
        section("段位与荣誉")
        rank("rankSegment", "当前段位")
        field("rankScore", "总积分（段位分）", true, 10)
        field("rankWinScore", "排名积分", true, 10)
        field("rankKillScore", "淘汰积分", true, 10)
        rank("historySegment", "历史最高段位")
        section("印记次数 · 自定义")
        // Every numeric option whose key ends in Count gets its own five-character numeric field,
        // in the order PersonalProfileOptions.numbers lists them.
        PersonalProfileOptions.numbers.filter { it.key.endsWith("Count") }.forEach { spec ->
            field(spec.key, spec.title, true, 5)
        }
        content.addView(TextView(service).apply {
            text = "卓越、传奇、绝世印记的当前游戏资源仅支持 0–25 次；超过 25 的配置保留，主页按 25 次显示。"
            textSize = 12f
            setTextColor(muted)
            setPadding(0, 0, 0, dp(8))
        }, LinearLayout.LayoutParams(-1, -2))
        field("praise", "赞力值", true, 10)
        field("heatValue", "热力值（两处）", true, 10)
        section("称号与主页")
        content.addView(TextView(service).apply {
            text = "默认主页背景与主页装扮：极夜曜金。游戏内后续手动选择优先。"
            textSize = 12f
            setTextColor(muted)
            setPadding(0, 0, 0, dp(8))
        }, LinearLayout.LayoutParams(-1, -2))
        field("collectorLevel", "收藏家等级", true, 10)
        field("collectorTitle", "收藏家称号 · 自动", false, 64)
        field("adventureTitle", "奇遇家称号", false, 64)
        // The collector title follows the collector level (1..120)
        fields.getValue("collectorLevel").addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty, non-numeric or out-of-range text returns early and leaves the current
                // title. For example, 55 sets the 50..69 title, while 0 or 121 change nothing.
                val level = text?.toString()?.toIntOrNull() ?: return
                if (level !in 1..120) return
                fields.getValue("collectorTitle").setText(
                    when {
                        level in 1..9 -> "入门收藏家"
                        level in 10..29 -> "新人收藏家"
                        level in 30..49 -> "精英收藏家"
                        level in 50..69 -> "卓越收藏家"
                        level in 70..89 -> "传奇收藏家"
                        else -> "绝世收藏家"
                    }
                )
            }
            override fun afterTextChanged(text: Editable?) = Unit
        })
        unlock.apply {
            text = "解锁名片、名字框、尊享印记、主页装扮与背景"
            textSize = 13f
            setTextColor(ink)
            minHeight = dp(48)
            buttonTintList = ColorStateList.valueOf(blue)
        }
        content.addView(unlock, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(5) })
        content.addView(TextView(service).apply {
            text = "等级与货币为本人本机显示，货币设置用于本地抽奖，不改变服务器实际余额。个人战绩仅同步总积分、排名积分、淘汰积分；场数、胜数、KD、参数数据与竞赛数据保持原样。收藏家称号随等级变化。"
            textSize = 12f
            setTextColor(muted)
            setPadding(0, dp(6), 0, dp(6))
        })
        content.addView(LinearLayout(service).apply {
            addView(saveAction("保存资料") {
                // Names that are empty or only whitespace never reach the dialog; they only
                // produce an error line.
                if (fields["name"]?.text?.toString()?.trim()?.isNotEmpty() == true) confirmSave { startSave() }
                else showResult("配置名字不能为空", true)
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        content.addView(result, LinearLayout.LayoutParams(-1, -2))
        load(options)
    }

    /**
     * Builds a tappable text button with the shared rounded background and registers it in actions
     * before returning it.
     */
    private fun saveAction(text: String, action: () -> Unit) = TextView(context).apply {
        this.text = text
        textSize = 14f
        setTextColor(blueText)
        gravity = Gravity.CENTER
        minHeight = dp(48)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        background = background()
        isClickable = true
        isFocusable = true
        setOnClickListener { action() }
        actions += this
    }

    /**
     * The action runs only on the positive button; cancel or dismiss leaves the form untouched and
     * unlocked.
     */
    private fun confirmSave(action: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle("保存资料")
            .setMessage("即将刷新本人主页资料与主页装扮，是否确认保存？")
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ -> action() }
            .create()
            .apply {
                // The panel's context is a service, so the dialog needs an overlay window type to
                // be shown. TYPE_APPLICATION_OVERLAY exists only from API 26; earlier versions use
                // the phone type, which takes touches like the panel's own window.
                window?.setType(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
                )
            }
            .show()
    }

    /**
     * Locks the form first, then hands start a lambda so that any exception while building the
     * JSON is handled in one place.
     */
    private fun startSave() {
        setSaving(true)
        start {
            // Starts from loadedOptions rather than an empty object, so keys with no field or
            // spinner are kept unchanged. Text fields are stored as strings even when they are
            // numeric.
            JSONObject(loadedOptions.toString()).apply {
                fields.forEach { (key, view) ->
                    put(key, view.text.toString())
                }
                // An out-of-range selection, such as -1 for no selection, falls back to the first
                // rank's id. If the rank list is empty, first() throws and start reports a format
                // error.
                choices.forEach { (key, view) ->
                    put(key, ranks(key).getOrElse(view.selectedItemPosition) { ranks(key).first() }.first)
                }
                put("unlockDecorations", unlock.isChecked)
            }
        }
    }

    /**
     * If building the options throws, the error is shown and the form is unlocked again. On
     * success the form stays locked after onSave, since nothing here calls setSaving(false).
     */
    private fun start(currentOptions: () -> JSONObject) {
        val options = try {
            currentOptions()
        } catch (_: Exception) {
            showResult("资料字段格式错误", true)
            setSaving(false)
            return
        }
        onSave(options)
    }

    /**
     * Replaces the base copy used by later saves, then overwrites every view. A missing key
     * becomes an empty field.
     */
    private fun load(options: JSONObject) {
        loadedOptions = JSONObject(options.toString())
        // collectorLevel comes before collectorTitle in fields. Setting the level fires the
        // watcher, but the stored title is set straight after, so the loaded title wins over the
        // derived one.
        fields.forEach { (key, view) -> view.setText(options.opt(key)?.toString().orEmpty()); view.error = null }
        choices.forEach { (key, view) ->
            val id = options.optInt(key, if (key == "arenaSegment") 60001 else 801)
            view.setSelection(ranks(key).indexOfFirst { it.first == id }.coerceAtLeast(0))
        }
        // A missing flag loads as checked.
        unlock.isChecked = options.optBoolean("unlockDecorations", true)
    }

    private fun section(title: String) {
        content.addView(TextView(context).apply {
            text = title
            textSize = 15f
            setTextColor(ink)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(0, dp(14), 0, dp(6))
        }, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * Adds a labelled single-line EditText row and registers it under key in fields; the label
     * column is a fixed 106dp wide.
     */
    private fun field(key: String, title: String, number: Boolean, maxLength: Int) {
        content.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label(title), LinearLayout.LayoutParams(dp(106), -1))
            addView(EditText(context).apply {
                textSize = 14f
                setTextColor(ink)
                isSingleLine = true
                contentDescription = "资料 $title"
                minHeight = dp(48)
                setHintTextColor(muted)
                inputType = if (number) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
                // For "name" the NameFilter is the only filter, so maxLength is not applied to
                // that field; every other key gets a plain length cap.
                filters = arrayOf(
                    if (key == "name") PersonalProfilePanelFilter(this) else InputFilter.LengthFilter(maxLength),
                )
                if (key == "name") hint = "最多 7 个字"
                background = background()
                setPadding(dp(10), dp(8), dp(10), dp(8))
                fields[key] = this
                // This runs after fields[key] is set, so read-only fields are still listed and
                // loaded, but they stay disabled and drawn in the muted colour.
                if (key in readOnly) { isEnabled = false; setTextColor(muted) }
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    }

    private fun rank(key: String, title: String) {
        content.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label(title), LinearLayout.LayoutParams(dp(106), -1))
            // The adapter shows only the display names; the index into ranks(key) is what maps a
            // selection back to an id in load and startSave.
            addView(Spinner(context).apply {
                contentDescription = "资料 $title"
                minimumHeight = dp(48)
                adapter = RankAdapter(context, ranks(key).map { it.second })
                backgroundTintList = ColorStateList.valueOf(blue)
                choices[key] = this
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    }

    private fun label(text: String) = TextView(context).apply {
        this.text = text
        textSize = 12f
        setTextColor(ink)
        gravity = Gravity.CENTER_VERTICAL
        minHeight = dp(48)
        setPadding(0, dp(8), dp(8), dp(8))
    }

    /**
     * Read-only fields stay disabled even when saving is false. Turning saving off leaves the
     * status text as it was.
     */
    fun setSaving(saving: Boolean) {
        fields.forEach { (key, view) -> view.isEnabled = !saving && key !in readOnly }
        choices.forEach { (_, view) -> view.isEnabled = !saving }
        actions.forEach { it.isEnabled = !saving; it.alpha = if (saving) .5f else 1f }
        unlock.isEnabled = !saving
        if (saving) showResult("正在保存资料…", false)
    }

    fun showResult(text: String, error: Boolean) {
        // Errors use a fixed red; any other message uses the same blue as the buttons.
        result.setTextColor(if (error) Color.rgb(176, 32, 32) else blueText)
        result.text = text
    }

    /**
     * Each call returns a new drawable, so every field and button gets its own background
     * instance.
     */
    private fun background() = GradientDrawable().apply {
        setColor(Color.WHITE)
        cornerRadius = dp(12).toFloat()
        setStroke(dp(1), Color.rgb(230, 234, 240))
    }

    /**
     * Plain string adapter using the platform spinner layouts, with a minimum row height set on
     * both the closed view and the drop-down rows.
     */
    private class RankAdapter(
        context: android.content.Context,
        values: List<String>,
    ) : ArrayAdapter<String>(
        context,
        android.R.layout.simple_spinner_item,
        values,
    ) {
        init {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        override fun getView(position: Int, convertView: View?, parent: android.view.ViewGroup): View =
            super.getView(position, convertView, parent).apply { minimumHeight = 48 }

        override fun getDropDownView(position: Int, convertView: View?, parent: android.view.ViewGroup): View =
            super.getDropDownView(position, convertView, parent).apply { minimumHeight = 48 }
    }

    /**
     * Only the key "arenaSegment" uses the arena list; every other key, including both spinners
     * built here, uses the classic list.
     */
    private fun ranks(key: String) = if (key == "arenaSegment") PersonalProfileRanks.arena else PersonalProfileRanks.classic

    /**
     * Converts dp to pixels and truncates toward zero; for example, at density 2.75, dp(6) is 16.5
     * and becomes 16.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
