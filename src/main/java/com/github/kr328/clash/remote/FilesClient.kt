package com.github.kr328.clash.remote

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.github.kr328.clash.common.constants.Authorities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the service's state through StatusProvider. */
class FilesClient(private val context: Context) {
    /** The current profile's name while the service runs, else null. */
    suspend fun currentProfile(): String? = withContext(Dispatchers.IO) {
        context.contentResolver.call(getUri(), "currentProfile", null, null)?.getString("name")
    }

    companion object {
        @JvmStatic
        fun getUri(): Uri = Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(Authorities.STATUS_PROVIDER)
            .build()
    }
}
