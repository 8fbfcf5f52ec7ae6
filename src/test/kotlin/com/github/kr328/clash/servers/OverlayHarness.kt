package com.github.kr328.clash.servers

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.kr328.clash.service.TunService
import org.json.JSONObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Test helper shared by the overlay's tests: opens the panel (and the VPN engine), finds and awaits its views. */
abstract class OverlayHarness {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected var overlay: ServiceController<WardrobeOverlayService>? = null
    protected var vpn: ServiceController<TunService>? = null
    protected val service get() = overlay!!.get()

    @After fun close() {
        overlay?.destroy()
        vpn?.destroy()
    }

    protected fun open() {
        overlay = Robolectric.buildService(WardrobeOverlayService::class.java).create()
        await("overlay") { service.tab.takeIf { it.isNotEmpty() } }
    }

    protected fun startEngine() {
        vpn = Robolectric.buildService(TunService::class.java).create()
        await("engine") { runCatching { engine("status") }.getOrNull() }
    }

    protected fun engine(op: String) = EngineClient.call(JSONObject().put("op", op))

    protected fun views(view: View = service.window!!): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    protected fun shown(view: View) = generateSequence(view) { it.parent as? View }.all { it.visibility == View.VISIBLE }

    protected fun find(predicate: (View) -> Boolean): View = await("view") { views().firstOrNull { shown(it) && predicate(it) } }

    protected fun texts() = views().filter { shown(it) && it is TextView }.map { (it as TextView).text.toString() }.toList()

    protected fun awaitText(text: String) = await(text) { texts().contains(text).takeIf { it } }

    /** Runs before each probe of [await]. */
    protected open fun layout() {}

    protected fun <T : Any> await(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            layout()
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; shown: ${overlay?.let { texts() }}" }
            Thread.sleep(20)
        }
    }
}
