/*
 * Builds the merged rule bundle and the engine config from catalogs. They come from a decoded
 * NativeRulePackage or, when none is given, from the reader. remote-rules.json is the base, tagged
 * fwq-rules-v1. The other catalogs go under engine.nativeCatalogs, and three panel catalogs go
 * under engine.panelCatalogs, which ManagedRuleBundle.panel reads.
 */
package com.github.kr328.clash.common.util

import org.json.JSONObject

class NativeRuleResources(nativePackage:NativeRulePackage?,reader:(String)->ByteArray){
    val bundleBody:ByteArray
    val nativeConfig:ByteArray
    val catalogFiles:LinkedHashMap<String,ByteArray>
    init{
        val catalogs=NativeRulePackage.FILES.associateWith {
            when(nativePackage){
                // Each catalog read is passed a 16 MiB limit for strict parsing.
                null->reader(it).decodeStrictJsonObject(16 * 1024 * 1024)
                else->{
                    require(it in NativeRulePackage.FILES)
                    // Round-tripping through a string gives each catalog its own JSONObject,
                    // separate from the package.
                    JSONObject(nativePackage.files.getJSONObject(it).toString().toByteArray().toString(Charsets.UTF_8))
                }
            }
        }
        val body=JSONObject(catalogs.getValue("remote-rules.json").toString()).apply{
            put("runtimeRuleProfile","fwq-rules-v1")
            // Creates the engine object when remote-rules.json has none.
            val engine=if(has("engine"))getJSONObject("engine") else JSONObject().also{put("engine",it)}
            engine.put("nativeCatalogs",JSONObject(catalogs.filterKeys{it!="remote-rules.json"}))
            val panels=if(engine.has("panelCatalogs"))engine.getJSONObject("panelCatalogs") else JSONObject().also{engine.put("panelCatalogs",it)}
            // These three catalogs overwrite any same-named panel entries already in
            // remote-rules.json.
            listOf("clothing-abilities.json","equipment-groups.json","anchor-platforms.json").forEach{panels.put(it,catalogs.getValue(it))}
        }
        bundleBody=body.toString().toByteArray()
        // A serialized bundle over 32 MiB fails with IllegalArgumentException.
        require(bundleBody.size<=32 * 1024 * 1024){"规则目录合并过大"}
        // Works on a copy, so removing nativeCatalogs, panelCatalogs and protocolInfo leaves body
        // and bundleBody intact.
        nativeConfig=JSONObject(body.getJSONObject("engine").toString()).apply{remove("nativeCatalogs");remove("panelCatalogs");remove("protocolInfo")}
            .toString().toByteArray()
        // The LinkedHashMap keeps the catalogs in FILES order.
        catalogFiles=catalogs.mapValuesTo(LinkedHashMap()){(_,value)->value.toString().toByteArray()}
    }
}
