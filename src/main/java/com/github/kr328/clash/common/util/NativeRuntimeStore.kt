/*
 * Base for runtime stores: records file name, size, SHA-256 and path. Runtime files are three
 * libraries plus engine.lkp; updates omit libclash.so. Digests must be lowercase 64-hex.
 */
package com.github.kr328.clash.common.util

import java.util.concurrent.ConcurrentHashMap

abstract class NativeRuntimeStore:AutoCloseable{
    data class RuntimeFile(val name:String,val size:Long,val sha256:String,val path:String)
    companion object{
        private val NATIVE_LIBRARIES=listOf("libfwq.so","libclash.so","libbridge.so")
        private val UPDATE_FILES=listOf("libfwq.so","libbridge.so")+"engine.lkp"
        private val RUNTIME_FILES=NATIVE_LIBRARIES+"engine.lkp"
        private val SHA256_PATTERN=Regex("[a-f0-9]{64}")
        private val PATH_PATTERN=Regex("[a-zA-Z0-9._/-]+")
        private val locks=ConcurrentHashMap<String,Any>()
    }
}
