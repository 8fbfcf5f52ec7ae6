/*
 * Coordinates checking for a runtime config patch and downloading it, and publishes every change
 * through one State flow. check runs checkManifest and stores any returned offer. download then
 * fetches the stored offer with downloadOffer, reporting Progress along the way and ending with a
 * Notice. The two jobs exclude each other: a check is skipped while a download runs, and a
 * download is skipped while a check runs.
 */
package com.github.kr328.clash.updates

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * When enabled returns false, check and download return without doing anything. onFailure receives
 * each non-cancellation exception thrown by either job.
 */
class RuntimePatchCoordinator<Offer>(
    private val scope: CoroutineScope,
    private val checkManifest: suspend () -> Offer?,
    private val downloadOffer: suspend (Offer, (Progress) -> Unit) -> String,
    private val onFailure: (Exception) -> Unit = {},
    private val enabled: () -> Boolean = { true },
) {
    data class State<out Offer>(
        val offer: Offer? = null,
        val checking: Boolean = false,
        val downloading: Boolean = false,
        val progress: Progress? = null,
        val downloadError: String? = null,
        val notice: Notice? = null,
    )

    data class Progress(
        val downloadedBytes: Long,
        val totalBytes: Long,
        val phase: DownloadPhase,
    )

    data class Notice(
        val id: Long,
        val message: String,
    )

    enum class DownloadPhase {
        PREPARING,
        DOWNLOADING,
        VERIFYING,
    }

    private val mutableState = MutableStateFlow(State<Offer>())
    val state: StateFlow<State<Offer>> = mutableState.asStateFlow()

    private var checkJob: Job? = null
    private var downloadJob: Job? = null
    // Stays true if any call made while a check is pending was manual, so a single merged check
    // can still post the manual-only notices.
    private var manualRequested = false
    // Incremented once per download so that late progress callbacks from an earlier download can
    // be recognised and dropped.
    private var downloadGeneration = 0L
    private var nextNotice = 0L

    fun check(manual: Boolean = false) {
        if (!enabled() || downloadJob != null) return
        // A manual call that arrives while an automatic check is running upgrades that check,
        // because the flag is read only after checkManifest returns.
        manualRequested = manualRequested || manual
        if (checkJob != null) return

        mutableState.value = mutableState.value.copy(checking = true)

        // Started lazily so the job is stored before its finally block clears it.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val offer = checkManifest()
                // A null offer replaces any previous offer, and the last download error is cleared
                // either way.
                mutableState.value = mutableState.value.copy(offer = offer, downloadError = null)
                if (manualRequested && offer == null) {
                    notify("当前已是最新配置补丁")
                }
            } catch (error: CancellationException) {
                // Rethrown so the job ends as cancelled; the finally block still resets the flags
                // and the checking state.
                throw error
            } catch (error: Exception) {
                onFailure(error)
                if (manualRequested) {
                    notify("配置补丁检查失败，请稍后重试")
                }
            } finally {
                manualRequested = false
                checkJob = null
                mutableState.value = mutableState.value.copy(checking = false)
            }
        }
        checkJob = job
        job.start()
    }

    fun consumeNotice(id: Long) {
        // Clears the notice only when the id matches. For example, if notice 3 is showing,
        // consumeNotice(2) leaves it in place.
        val current = mutableState.value.notice ?: return
        if (current.id == id) {
            mutableState.value = mutableState.value.copy(notice = null)
        }
    }

    fun download() {
        if (!enabled()) return
        val offer = mutableState.value.offer ?: return
        if (checkJob != null || downloadJob != null) return

        // For example, when the previous download was generation 4, this one takes 5, and the
        // callbacks from download 4 no longer match.
        val generation = downloadGeneration + 1
        downloadGeneration = generation
        mutableState.value = mutableState.value.copy(
            downloading = true,
            progress = Progress(0L, 0L, DownloadPhase.PREPARING),
            downloadError = null,
        )

        // Started lazily so the job is stored before its finally block clears it.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Each progress report is applied in a new coroutine on the scope. A report that
                // lands after the finally block has run is dropped because downloading is already
                // false.
                val message = downloadOffer(offer) { progress ->
                    scope.launch {
                        // Ignore progress from an earlier download or one that already ended.
                        if (generation == downloadGeneration && mutableState.value.downloading) {
                            mutableState.value = mutableState.value.copy(progress = progress)
                        }
                    }
                }
                // Clearing the offer on success means download cannot run again until a later
                // check stores a new offer.
                mutableState.value = mutableState.value.copy(offer = null)
                notify(message)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                onFailure(error)
                mutableState.value = mutableState.value.copy(downloadError = "下载失败，请检查网络后重试。")
            } finally {
                downloadJob = null
                mutableState.value = mutableState.value.copy(
                    downloading = false,
                    progress = null,
                )
            }
        }
        downloadJob = job
        job.start()
    }

    private fun notify(message: String) {
        // Ids start at 1 and only increase, so each notice is distinct even when its message
        // repeats.
        nextNotice += 1
        mutableState.value = mutableState.value.copy(notice = Notice(nextNotice, message))
    }
}
