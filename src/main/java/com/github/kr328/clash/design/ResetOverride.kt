/*
 * Turns a confirmation dialog into a suspending call, so a design can await the user's answer.
 */
package com.github.kr328.clash.design

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.kk.beauty.R
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Asks before the stored override is cleared; true when the user confirms. */
internal suspend fun confirmResetOverride(context: Context): Boolean =
    suspendCancellableCoroutine { continuation ->
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.reset_override)
            .setMessage(R.string.reset_override_message)
            .setPositiveButton(android.R.string.ok) { _, _ -> continuation.resume(true) }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { if (continuation.isActive) continuation.resume(false) }
            .show()
        // Cancelling the coroutine dismisses the dialog. The dismiss listener then finds the
        // continuation inactive, as it also does after OK has resumed it, so it never resumes
        // twice.
        continuation.invokeOnCancellation { dialog.dismiss() }
    }
