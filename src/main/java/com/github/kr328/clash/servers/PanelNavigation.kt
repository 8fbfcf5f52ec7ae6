package com.github.kr328.clash.servers

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.doOnPreDraw

internal class PanelNavigation(
    service: WardrobeOverlayService,
    target: String,
    classId: Int,
) : Function0<Unit> {
  private val service: WardrobeOverlayService = service

  private val target: String = target

  private val classId: Int = classId

  override fun invoke() {
    when (classId) {
      0 -> with(service) {
              if (tab == target) return
              val saveSearch = tab == "人物" || tab == "枪械" || tab == "载具"
              if (saveSearch) {
                catalogViewports[tab] = WardrobeOverlayService.CatalogViewport(category, query, grid?.layoutManager?.onSaveInstanceState(), sidebarScroll?.scrollY ?: 0)
              }
              val restored = catalogViewports[target]
              drawingPage?.visibility = if (target == "绘制") View.VISIBLE else View.GONE
              profilePage?.visibility = if (target == "资料") View.VISIBLE else View.GONE
              otherPage?.visibility = if (target == "其他") View.VISIBLE else View.GONE
              otherPage?.setActive(target == "其他")
              luaWeaponPage?.setActive(target == "其他")
              // Let the keyboard resize the overlay while the profile page is shown.
              params?.let { layoutParams ->
                layoutParams.softInputMode = if (target == "资料") WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                window?.let { updateOverlayLayout(it, layoutParams) }
              }
              catalogPage?.visibility = if (target == "绘制" || target == "资料" || target == "其他") View.GONE else View.VISIBLE
              tab = target
              prefs.edit().putString("last_tab", tab).apply()
              category = restored?.category ?: when (target) {
                  "人物" -> "衣服"
                  "枪械" -> "枪械"
                  "载具" -> {
                    if (vehicleModels.none { it.id == vehicleModelId }) {
                      vehicleModelId = vehicleModels.firstOrNull()?.id ?: 0
                    }
                    "vehicle:$vehicleModelId"
                  }
                  "收藏" -> "收藏"
                  else -> "枪械"
              }
              if (target == "绘制" || target == "资料" || target == "其他") {
                filterJob?.cancel()
                sidebarJob?.cancel()
                updateTabs()
                return
              }
              if (target == "枪械" && weaponId == 0) {
                weaponId = weapons.firstOrNull()?.id ?: 0
              }
              updateTabs()
              sidebar()
              filter(restored?.takeIf { it.query == query }?.gridState)
              sidebarScroll?.let { scroll ->
                scroll.doOnPreDraw {
                  val active = scroll.findViewWithTag<View>("category:${category.drop(8)}")
                  val top = active
                    ?.let { active.y.toInt() + ((active as? ViewGroup)?.getChildAt(0)?.height ?: 0) }
                    ?: restored?.sidebarScroll
                    ?: 0
                  val hasAll = category == "枪械全部" ||
                    level1Categories(target).any { it.first.startsWith("枪械全部") } ||
                    level1Closets().any { it.first.startsWith("枪械全部") }
                  scroll.smoothScrollTo(0, top - if (hasAll) 96.dp() else 36.dp())
                }
              }
            }
      else -> if (service.category != target) {
        service.category = target
        service.sidebar()
        service.filter(null)
      }
    }
  }
}
