package com.github.kr328.clash.servers

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal object LuaWeaponClosePolicy {
    private val RetryCodes = setOf(
        "legendary-selection-unconfirmed",
        "legendary-pistol-selection-unconfirmed"
    )

    data class Receipt(
        val ok: Boolean,
        val code: String,
        val editionEnabled: Boolean?,
        val noRecoil: Boolean?,
        val antiShake: Boolean?,
        val noSpread: Boolean?
    ) {
        constructor(code: String) : this(false, code, null, null, null, null)
    }

    enum class Result { Confirmed, Unconfirmed, Superseded }

    suspend fun request(
        send: suspend () -> org.json.JSONObject,
        retrySend: suspend () -> org.json.JSONObject,
        accept: (org.json.JSONObject) -> Boolean,
        isCurrent: () -> Boolean,
        notify: (Int) -> Unit,
        delay: suspend (Long) -> Unit
    ): org.json.JSONObject {
        fun checkCurrent(isCurrent: () -> Boolean) {
            if (!isCurrent()) throw CancellationException("Superseded legendary selection")
        }

        var last: org.json.JSONObject? = null
        var finalFailure: Exception? = null
        coroutineContext.ensureActive()
        checkCurrent(isCurrent)
        try {
            last = send()
            finalFailure = null
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            finalFailure = failure
        }
        checkCurrent(isCurrent)
        val freshLast = last
        if (freshLast != null && accept(freshLast)) return freshLast
        // A failed reply is final unless it reports the selection as still unconfirmed.
        if (freshLast != null && (!freshLast.optBoolean("ok") && freshLast.optString("code") !in RetryCodes)) {
            return freshLast
        }

        for ((index, backoffMs) in listOf(350L, 1_000L).withIndex()) {
            val attempt = index + 1
            coroutineContext.ensureActive()
            checkCurrent(isCurrent)
            notify(attempt)
            delay(backoffMs)
            coroutineContext.ensureActive()
            checkCurrent(isCurrent)
            val previousSuccessfulReply = last
            val previousFailure = finalFailure
            try {
                val reply = retrySend()
                last = reply
                checkCurrent(isCurrent)
                if (accept(reply)) return reply
                finalFailure = previousFailure
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                finalFailure = failure
                last = previousSuccessfulReply
            }
        }

        return last ?: throw (finalFailure ?: IllegalStateException("Selection receipt unavailable"))
    }

    suspend fun run(
        isCurrent: () -> Boolean,
        probe: suspend (Int) -> Receipt,
        pause: suspend () -> Unit
    ): Result {
        repeat(3) { attemptIndex ->
            if (!isCurrent()) return Result.Superseded
            val receipt = probe(attemptIndex + 1)
            if (!isCurrent()) return Result.Superseded
            val off = receipt.ok &&
                receipt.editionEnabled == false &&
                receipt.noRecoil == false &&
                receipt.antiShake == false &&
                receipt.noSpread == false
            if (off) return Result.Confirmed
            if (attemptIndex + 1 < 3) pause()
        }
        return Result.Unconfirmed
    }
}
