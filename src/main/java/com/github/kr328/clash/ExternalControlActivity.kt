package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.remote.FilesClient
import com.github.kr328.clash.util.startClashService
import com.github.kr328.clash.util.stopClashService

/**
 * The launcher shortcuts' target (no UI): toggles, starts or stops the VPN, asking for the VPN
 * consent first when it is missing, then finishes.
 */
class ExternalControlActivity : Activity() {
    /** Set while the VPN consent screen is open; the activity waits for its result. */
    private var awaitingConsent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        // The service's own answer (StatusProvider), as the app's visibility check reads it.
        val running = contentResolver.call(FilesClient.getUri(), "currentProfile", null, null) != null
        when (intent.action) {
            Intents.ACTION_TOGGLE_CLASH -> if (running) stop() else start()
            Intents.ACTION_START_CLASH -> if (running) toast("VPN 已在运行") else start()
            Intents.ACTION_STOP_CLASH -> if (running) stop() else toast("VPN 未运行")
        }
        if (!awaitingConsent) finish()
    }

    private fun start() {
        val consent = startClashService(true)
        if (consent == null) {
            toast("VPN 正在启动")
        } else {
            awaitingConsent = true
            startActivityForResult(consent, REQUEST_VPN)
        }
    }

    private fun stop() {
        stopClashService()
        toast("VPN 已停止")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_VPN) return
        if (resultCode == RESULT_OK && startClashService(true) == null) {
            toast("VPN 正在启动")
        } else {
            toast("VPN 权限未授予")
        }
        finish()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private companion object {
        const val REQUEST_VPN = 1
    }
}
