/*
 * Treats Clash as ready when FilesClient reports a non-null current profile.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.FilesClient

internal suspend fun isClashAlreadyReady(activity: MainActivity): Boolean {
    val client = FilesClient(activity)
    return client.currentProfile() != null
}
