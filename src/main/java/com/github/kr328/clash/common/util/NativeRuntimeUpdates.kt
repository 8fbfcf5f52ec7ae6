package com.github.kr328.clash.common.util

import android.app.Application
import android.content.Context
import com.github.kr328.clash.common.compat.getCurrentProcessName
import org.json.JSONObject

object NativeRuntimeUpdates {
    abstract class UpdateOffer {
        class Available(val directoryVersion: Long, val changelog: String, val networkBytes: Long) : UpdateOffer()
    }

    abstract class DownloadProgress

    data class BuiltinBaseline(
        val version: Long,
        val files: List<NativeRuntimeStore.RuntimeFile>,
        val nativeProfile: String?,
    )

    private val loadedLibraries = mutableSetOf<String>()

    @Synchronized
    fun loadFwq(context: Context) {
        loadGroup(context, listOf("libfwq.so"))
    }

    fun builtinBaseline(context: Context, abi: String): BuiltinBaseline {
        val json = context.assets.open("native-runtime-baseline.json").bufferedReader().use { it.readText() }
        val root = JSONObject(json)
        require(root.getInt("schema") in 1..2)
        if (root.getString("abi") != abi) return BuiltinBaseline(0, emptyList(), null)
        val version = root.getLong("runtimeVersion")
        require(version > 0)
        val array = root.getJSONArray("files")
        val profile = if (root.getInt("schema") == 2) {
            root.getString("nativeProfile").also { require(it == "fwq-rules-v1") }
        } else null
        return BuiltinBaseline(version, List(array.length()) { index ->
            val item = array.getJSONObject(index)
            val name = item.getString("name")
            // The engine file ships as an asset, everything else as a native library of the ABI.
            NativeRuntimeStore.RuntimeFile(
                name,
                item.getLong("size"),
                item.getString("sha256"),
                if (name == "engine.lkp") "assets/fwq/engine.lkp" else "lib/$abi/$name",
            )
        }, profile)
    }

    fun loadGroup(context: Context, names: List<String>) {
        if (loadedLibraries.containsAll(names)) return
        val process = (context.applicationContext as Application).getCurrentProcessName()
        val background = process.equals("${context.packageName}:background")
        val missing = names.filterNot(loadedLibraries::contains)
        missing.forEach { library ->
            System.loadLibrary(library.removePrefix("lib").removeSuffix(".so"))
            loadedLibraries += library
        }
    }

    @Synchronized
    fun beginStartupCheck(context: Context) = Unit

    @Synchronized
    fun markStartupHealthy(context: Context) = Unit

    @Synchronized
    fun markStartupFailed() = Unit
}
