/*
 * Builds one clickable card per vehicle model in the service's sidebar, each with an icon and a
 * name label, and highlights the card that matches the current category. Each card is registered
 * in vehicleButtons by id, and a click on it routes to selectVehicle. The fallback icon is a
 * bitmap drawn from the model's symbol and kept in service.cache under a per-symbol key, so it is
 * drawn at most once per symbol while it stays cached. When a model has an icon reference, a
 * coroutine in the receiver scope loads it and swaps it in if the card is still attached.
 */
package com.github.kr328.clash.servers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.sidebarVehicles(service: WardrobeOverlayService) {
    service.vehicleModels.forEach {
        val card = LinearLayout(service)
        card.orientation = LinearLayout.VERTICAL
        card.gravity = Gravity.CENTER
        // Selection is encoded in category as "vehicle:" plus the id; e.g. id 7 is highlighted
        // only when category is "vehicle:7", and every other card gets a transparent background.
        card.background = service.rounded(if (service.category == "vehicle:${it.id}") service.selected else Color.TRANSPARENT, 16)
        card.contentDescription = "选择载具 ${it.name}"
        card.isClickable = true
        card.isFocusable = true
        card.setOnClickListener { _ -> service.selectVehicle(it) }
        // A later model with the same id replaces the earlier card in the map.
        service.vehicleButtons[it.id] = card
        val icon = ImageView(service).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        // The key depends only on symbol, so models that share a symbol share one cached bitmap.
        val key = "vehicle-family:${it.symbol}"
        // Draw a placeholder picture for the vehicle family once and keep it in the cache
        val drawn = service.cache.get(key) ?: Bitmap.createBitmap(service.dp(136).coerceAtLeast(1), service.dp(76).coerceAtLeast(1), Bitmap.Config.ARGB_8888).also { bitmap ->
                val canvas = Canvas(bitmap)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                paint.color = Color.rgb(232, 238, 247)
                // The background fills the bitmap less a 2 px inset on every side.
                canvas.drawRoundRect(2f, 2f, bitmap.width - 2f, bitmap.height - 2f, service.dp(12).toFloat(), service.dp(12).toFloat(), paint)
                paint.color = Color.rgb(75, 104, 145)
                val center = bitmap.width / 2f
                // Shapes sit at 43% of the height, which leaves the lower part for the symbol
                // text; e.g. a 76 px tall bitmap gives a middle of 32.68.
                val middle = bitmap.height * 0.43f
                // Any symbol not listed falls to the rounded rectangle in the else branch.
                when (it.symbol) {
                    "plane", "helicopter", "drone" -> {
                        canvas.drawRect(center - service.dp(4), middle - service.dp(20), center + service.dp(4), middle + service.dp(17), paint)
                        canvas.drawRect(center - service.dp(25), middle - service.dp(2), center + service.dp(25), middle + service.dp(4), paint)
                    }
                    "bicycle", "motorcycle", "board" -> {
                        // Wheels and frame are drawn as outlines; style returns to FILL afterwards
                        // so the text below is filled.
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = service.dp(3).toFloat()
                        canvas.drawCircle(center - service.dp(18), middle + service.dp(8), service.dp(9).toFloat(), paint)
                        canvas.drawCircle(center + service.dp(18), middle + service.dp(8), service.dp(9).toFloat(), paint)
                        canvas.drawLine(center - service.dp(18), middle + service.dp(8), center, middle - service.dp(6), paint)
                        canvas.drawLine(center, middle - service.dp(6), center + service.dp(18), middle + service.dp(8), paint)
                        paint.style = Paint.Style.FILL
                    }
                    "boat" -> canvas.drawOval(center - service.dp(28), middle - service.dp(2), center + service.dp(28), middle + service.dp(13), paint)
                    "deer", "horse" -> canvas.drawCircle(center, middle, service.dp(15).toFloat(), paint)
                    else -> canvas.drawRoundRect(center - service.dp(27), middle - service.dp(13), center + service.dp(27), middle + service.dp(13), service.dp(7).toFloat(), service.dp(7).toFloat(), paint)
                }
                paint.color = Color.rgb(55, 72, 100)
                paint.textAlign = Paint.Align.CENTER
                paint.textSize = service.dp(9).toFloat()
                // The text baseline sits 7 dp above the bottom edge; ROOT locale keeps the
                // uppercasing independent of the device locale.
                canvas.drawText(it.symbol.uppercase(Locale.ROOT), center, bitmap.height - service.dp(7).toFloat(), paint)
                service.cache.put(key, bitmap)
            }
        icon.setImageBitmap(drawn)
        // The view is 68x38 dp, half of the 136x76 dp bitmap, and FIT_CENTER scales the bitmap
        // down to fit.
        card.addView(icon, LinearLayout.LayoutParams(service.dp(68), service.dp(38)))
        val label = service.label(it.name, 10f)
        label.maxLines = 2
        label.setPadding(service.dp(2), service.dp(1), service.dp(2), service.dp(1))
        label.setTextColor(if (service.category == "vehicle:${it.id}") service.accentText else service.ink)
        card.addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, service.dp(32)))
        // If side is null, the card is built and registered but never shown, and the later icon
        // load skips it because parent stays null.
        service.side?.addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, service.dp(80)).apply { bottomMargin = service.dp(8); marginEnd = service.dp(8) })
        // Each load runs in its own coroutine, so this function returns before any loads finish.
        if (it.icon.isNotEmpty()) launch {
            val bitmap = service.loadIcon(it.icon, 180)
            // The card may have been removed while the icon was loading
            if (card.parent != null && bitmap != null) icon.setImageBitmap(bitmap)
        }
    }
}
