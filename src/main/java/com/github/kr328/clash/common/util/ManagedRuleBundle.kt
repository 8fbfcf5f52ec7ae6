/*
 * Serves panel JSON by name and writes files atomically. A panel comes from the bundle's
 * engine.panelCatalogs entry when one exists, otherwise from the packaged fwq/ asset. For
 * wardrobe.json, the rows owned by LocalThrowableCatalogs are swapped for their packaged versions.
 * The catalogs are built from three assets, taken from the bundle's nativeCatalogs only for the
 * fwq-rules-v1 profile. atomic writes to a synced temporary file in the target's directory, then
 * moves it over the target.
 */
package com.github.kr328.clash.common.util

import android.content.Context
import android.os.Build
import android.system.Os
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

object ManagedRuleBundle {
    fun panel(context: Context,name:String,bundle:JSONObject?):JSONObject{
        fun packaged(asset:String):JSONObject=JSONObject(context.assets.open(asset).bufferedReader().use{it.readText()})
        // getJSONObject throws when the catalogs object lacks the asset, so the packaged fallback
        // is used only when catalogs itself is null.
        fun select(asset:String,catalogs:JSONObject?)=catalogs?.getJSONObject(asset)?:packaged("fwq/$asset")
        val override=bundle?.optJSONObject("engine")?.optJSONObject("panelCatalogs")?.optJSONObject(name)
        val response=when(name){
            "wardrobe.json"->{
                // Any other or missing runtimeRuleProfile yields null here, so all three catalogs
                // come from packaged assets.
                val profile=bundle?.takeIf{it.optString("runtimeRuleProfile")=="fwq-rules-v1"}?.optJSONObject("engine")?.optJSONObject("nativeCatalogs")
                val catalogs=LocalThrowableCatalogs(
                    select("warehouse-catalog.json",profile),
                    select("ornament-catalog.json",profile),
                    select("weapon-upgrade-effects.json",profile),
                )
                val packagedPanel=JSONObject(packaged(name).toString())
                // Keeps the packaged rows whose first column is a local id; if, say, there are 3
                // local ids but only 2 rows match, require throws IllegalArgumentException.
                val packagedImages=packagedPanel.rows(LocalThrowableCatalogs.PANEL_COLUMNS).filter{positiveInt(it.get(0)) in catalogs.localIds}.apply{
                    require(size==catalogs.localIds.size){"Packaged throwable panel rows are missing"}
                }
                // Rows owned by local catalogs always come from the packaged panel.
                JSONObject((override?:packagedPanel).toString()).apply{
                    // Owned rows are dropped from the override (or packaged) panel and the
                    // packaged ones are appended, so they end up after all other rows.
                    val merged=rows(LocalThrowableCatalogs.PANEL_COLUMNS).filterNot{catalogs.ownedResource(positiveInt(it.get(0)))}+packagedImages
                    put("items",JSONArray(merged))
                    // count is only rewritten when the panel already carries one, and then equals
                    // the merged size.
                    if(has("count"))put("count",merged.size)
                }
            }
            else->override?:packaged(name)
        }
        return response
    }
    fun atomic(file:File,bytes:ByteArray){
        // A file without a parent, or a parent that cannot be created, fails this check with
        // IllegalStateException.
        check(file.parentFile?.let{it.mkdirs()||it.isDirectory}==true)
        // Keeping the temp file beside the target keeps the move on one filesystem, and the random
        // UUID stops concurrent writers from sharing a temp file.
        val temp=File(file.parentFile,".${file.name}.${UUID.randomUUID()}.tmp")
        try{
            // sync forces the bytes to storage before the rename makes them visible under the
            // target name.
            temp.outputStream().use{stream->stream.write(bytes);stream.fd.sync()}
            // After a successful move the temp path no longer exists, so the delete in finally
            // only matters when the write or move failed.
            if(Build.VERSION.SDK_INT>=26)Files.move(temp.toPath(),file.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING)
            else Os.rename(temp.absolutePath,file.absolutePath)
        }finally{temp.delete()}
    }
}
