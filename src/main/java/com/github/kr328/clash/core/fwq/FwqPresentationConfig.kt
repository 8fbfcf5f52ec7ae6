package com.github.kr328.clash.core.fwq

import java.net.URL

/** How the app presents the engine's addresses. */
object FwqPresentationConfig {
    fun mapUrl(url: URL): String = url.toExternalForm()
}
