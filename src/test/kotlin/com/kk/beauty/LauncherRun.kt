/*
 * Both entry points share run(). It builds the activity with a MAIN/LAUNCHER intent and lets it
 * settle. It then composites every shown, non-empty window root onto one black bitmap at its
 * on-screen offset, and gathers visible texts depth-first. Results go to files and to standard
 * output.
 */
package com.kk.beauty

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * Starts a launcher activity as the launcher does, lets it settle, and writes what a person would
 * see under target/run/: the visible texts (<name>.txt) and the screen (<name>.png). Not a test of
 * its own (surefire doesn't pick up *Run classes): README runs it with -Dtest=LauncherRun#home|simple.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherRun {
    @Test
    fun home() = run("home", com.github.kr328.clash.MainActivity::class.java)

    @Test
    fun simple() = run("simple", MainActivity::class.java)

    private fun run(name: String, activity: Class<out Activity>) {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        Robolectric.buildActivity(activity, intent).setup()
        // 60 rounds of 250 ms give 15 s of looper time, and the short real sleeps let background
        // threads post their results.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(25)
        }
        // WindowManagerGlobal keeps its root views in a hidden field, so it is read by reflection;
        // dialogs and overlays are included with the activity window.
        val roots = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
            .filter { it.isShown && it.width > 0 && it.height > 0 }
        // The bitmap takes the largest width and the largest height over the roots, which may come
        // from different windows.
        val width = roots.maxOf { it.width }
        val height = roots.maxOf { it.height }
        val screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen).apply { drawColor(Color.BLACK) }
        val texts = mutableListOf<String>()
        for (root in roots) {
            // Each root is drawn at its on-screen location, and canvas save and restore keep one
            // root's translation from carrying over to the next.
            val at = IntArray(2).also(root::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
            collect(root, texts)
        }
        // The path is relative to the working directory of the test run.
        val out = File("target/run").apply { mkdirs() }
        File(out, "$name.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        File(out, "$name.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name: ${roots.size} window(s), ${width}x$height, target/run/$name.png ==")
        texts.forEach(::println)
    }

    /**
     * Hidden subtrees are skipped whole, and texts are collected in depth-first pre-order. Blank
     * texts are dropped.
     */
    private fun collect(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
