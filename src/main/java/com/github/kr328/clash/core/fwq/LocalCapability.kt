package com.github.kr328.clash.core.fwq

import android.content.Context
import java.io.File

/** Where the engine writes its battle recordings, and stable copies of them for export. */
object LocalCapability {
    fun directory(context: Context): File = File(context.filesDir, "fwq/battle-records")

    /** Copies a recording into the cache, so it no longer changes while it is exported; the caller deletes the copy. */
    fun snapshotCsv(context: Context, path: String): File {
        val source = File(path)
        require(source.canonicalFile.parentFile == directory(context).canonicalFile) { "Not a recording" }
        val snapshot = File.createTempFile("battle-", ".csv", context.cacheDir)
        try {
            source.copyTo(snapshot, overwrite = true)
        } catch (error: Exception) {
            snapshot.delete()
            throw error
        }
        return snapshot
    }
}
