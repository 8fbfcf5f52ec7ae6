package com.github.kr328.clash.servers

/** One managed effect switch: the engine's key and the switch's title. */
interface CosmeticEffectChoice {
    val key: String
    val title: String
}
