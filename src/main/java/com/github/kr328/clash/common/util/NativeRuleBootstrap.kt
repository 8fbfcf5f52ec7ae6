/*
 * Gives JVM-static callers the application and lazily built native rule resources. resources()
 * builds NativeRuleResources once, under the cache lock. The build holds the NativeRuntimeUpdates
 * lock and loads fwq. On API 23+, it verifies and decodes the packaged engine.lkp when the builtin
 * baseline for the first ABI has a native profile. Otherwise each catalog is read from fwq/
 * assets. bundleBody and nativeConfig return copies so callers cannot change the cached arrays.
 */
package com.github.kr328.clash.common.util

import android.app.Application
import android.os.Build
import android.os.Process
import androidx.annotation.Keep
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.common.compat.getCurrentProcessName
import java.security.MessageDigest

@Keep
object NativeRuleBootstrap {
    /**
     * Holds the built resources and also serves as the lock for resources().
     */
    private val cache=NativeRuleResourceCache()
    @Keep
    @JvmStatic
    fun application():Application=Global.application
    @Keep
    @JvmStatic
    fun bundleBody():ByteArray=resources().bundleBody.copyOf()
    @Keep
    @JvmStatic
    fun nativeConfig():ByteArray=resources().nativeConfig.copyOf()
    @Keep
    @JvmStatic
    fun beginStartupCheck(){}
    @Keep
    @JvmStatic
    fun markStartupHealthy(){}
    fun resources():NativeRuleResources{
        synchronized(cache){
            // If loadCache throws, nothing is stored, so the next call tries the load again.
            return cache.cached?:loadCache().also{cache.cached=it}
        }
    }
    private fun loadCache():NativeRuleResources{
        val app=application()
        var nativePackage:NativeRulePackage?=null
        synchronized(NativeRuntimeUpdates){
            NativeRuntimeUpdates.loadFwq(app)
            val baseApplication=app.applicationContext as Application
            if(Build.VERSION.SDK_INT>=23){
                // Picks the process's bitness first, then the first ABI the device lists for it.
                val abi=(if(Process.is64Bit())Build.SUPPORTED_64_BIT_ABIS else Build.SUPPORTED_32_BIT_ABIS).first()
                val baseline=NativeRuntimeUpdates.builtinBaseline(baseApplication,abi)
                if(baseline.nativeProfile!=null){
                    // single throws unless exactly one baseline entry is named engine.lkp.
                    val engine=baseline.files.single{it.name=="engine.lkp"}
                    val bytes=baseApplication.assets.open("fwq/engine.lkp").packedBytes()
                    // The packaged engine must match the size and digest recorded in the builtin baseline.
                    require(bytes.size.toLong()==engine.size&&MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(""){"%02x".format(it)}==engine.sha256)
                    // Decoding happens only after size and digest both match; a mismatch throws
                    // out of loadCache and leaves the cache empty.
                    nativePackage=NativeRulePackage.decode(bytes)
                }
            }
        }
        // When nativePackage stays null, NativeRuleResources loads every catalog through
        // readAsset.
        return NativeRuleResources(nativePackage){readAsset(app,it)}
    }
    private fun engineProcess():Boolean{
        val app=application()
        return getCurrentProcessName(app)==app.packageName+":background"
    }
    @JvmStatic
    fun loadRule(application: Application,relativePath:String)=readAsset(application,relativePath)
    private fun readAsset(application: Application,relativePath:String)=
        application.assets.open("fwq/$relativePath").use{it.readBytes()}

}
