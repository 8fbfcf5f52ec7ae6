package com.github.kr328.clash

import com.github.kr328.clash.design.AppCrashedDesign
import com.kk.beauty.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Opened when the clash service is lost; shows the logs left by the crash. */
class AppCrashedActivity : BaseActivity<AppCrashedDesign>() {
    override suspend fun main() {
        val design = AppCrashedDesign(this)
        setContentDesign(design)
        design.setAppLogs(withContext(Dispatchers.IO) { readLogs() })
    }

    /** The last saved crash (files/kk-last-crash.txt), then the app's log lines from logcat. */
    private fun readLogs(): String {
        val saved = File(filesDir, "kk-last-crash.txt").takeIf { it.isFile }?.readText().orEmpty()
        val logcat = try {
            ProcessBuilder("logcat", "-d", "-v", "threadtime", "--pid=${android.os.Process.myPid()}")
                .redirectErrorStream(true)
                .start()
                .inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            ""
        }
        return listOf(saved, logcat).filter { it.isNotBlank() }.joinToString("\n")
            .ifBlank { getString(R.string.app_crashed_no_logs) }
    }
}
