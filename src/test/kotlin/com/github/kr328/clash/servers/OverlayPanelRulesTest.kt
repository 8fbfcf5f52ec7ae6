package com.github.kr328.clash.servers

import android.app.Application
import com.github.kr328.clash.core.fwq.LocalCapability
import com.github.kr328.clash.servers.OtherFeatureOptions.Feature
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OverlayPanelRulesTest {
    private val effects = arrayOf<CosmeticEffectChoice>(*RedOutfitEffectSettings.Effect.values())

    private fun effectSnapshot(revision: Long, jump: Boolean) =
        CosmeticEffectSettings.decode(effects, true, true, revision, effects.associate { it.key to (it.key == "jump" && jump) })

    @Test fun effectSnapshotsAndTogglesAreConfirmedStrictly() {
        assertThrows(IllegalArgumentException::class.java) {
            CosmeticEffectSettings.decode(effects, true, true, 1, mapOf("jump" to true))
        }
        assertThrows(IllegalArgumentException::class.java) {
            CosmeticEffectSettings.decode(effects, true, null, 1, effects.associate { it.key to false })
        }
        val session = CosmeticEffectSettings.Session().apply { active = true; busy = true; token = 2 }
        val jump = RedOutfitEffectSettings.Effect.Jump
        // The status read still shows the old state: the toggle is not confirmed.
        assertThrows(IllegalArgumentException::class.java) {
            session.confirm(CosmeticEffectSettings.Session.Request(2, jump, true), effectSnapshot(2, false), effectSnapshot(2, true))
        }
        assertFalse(session.confirm(CosmeticEffectSettings.Session.Request(1, jump, true), effectSnapshot(2, true), effectSnapshot(2, true)))
        assertTrue(session.confirm(CosmeticEffectSettings.Session.Request(2, jump, true), effectSnapshot(3, true), effectSnapshot(2, true)))
        assertTrue(session.available && !session.busy)
    }

    @Test fun otherFeatureWritesNeedAMatchingReadBackAtANewerRevision() {
        assertThrows(IllegalArgumentException::class.java) { OtherFeatureOptions.validate(Feature.WideAngleDistance, 375) }
        assertThrows(IllegalArgumentException::class.java) { OtherFeatureOptions.validate(Feature.WardrobeGridQuality, 100) }
        fun snapshot(revision: Long, gold: Boolean) = OtherFeatureOptions.Snapshot(
            revision, LinkedHashMap(Feature.entries.associateWith { if (it == Feature.CharacterGold) gold else it.defaultValue }),
            Feature.entries.toSet(), emptyMap(), null,
        )
        val session = OtherFeatureOptions.Session()
        val patch = linkedMapOf<Feature, Any>(Feature.CharacterGold to true)
        val request = OtherFeatureOptions.Session.Request(1, patch, 4).also { session.current = it }
        assertThrows(IllegalArgumentException::class.java) { session.confirm(request, snapshot(3, true), snapshot(5, true)) }
        assertThrows(IllegalArgumentException::class.java) { session.confirm(request, snapshot(5, false), snapshot(5, true)) }
        assertTrue(session.confirm(request, snapshot(6, true), snapshot(5, true)))
        assertTrue(session.canEdit && session.canAdjustDistance())
    }

    @Test fun luaWeaponCloseIsConfirmedOnlyWhenEverySwitchReadsOff() = runBlocking {
        var probes = 0
        val stillOn = LuaWeaponClosePolicy.Receipt(true, "ok", false, true, false, false)
        assertEquals(LuaWeaponClosePolicy.Result.Unconfirmed, LuaWeaponClosePolicy.run({ true }, { probes++; stillOn }, {}))
        assertEquals(3, probes)
        val off = LuaWeaponClosePolicy.Receipt(true, "ok", false, false, false, false)
        assertEquals(LuaWeaponClosePolicy.Result.Confirmed, LuaWeaponClosePolicy.run({ true }, { if (it == 1) stillOn else off }, {}))
        assertEquals(LuaWeaponClosePolicy.Result.Superseded, LuaWeaponClosePolicy.run({ probes < 4 }, { probes++; stillOn }, {}))
    }

    @Test fun battleExportKeepsToItsFolderAndBudget() {
        val app: Application = RuntimeEnvironment.getApplication()
        val records = LocalCapability.directory(app).apply { mkdirs() }
        (1..4).forEach { File(records, "battle-20250101-10101$it-001-$it.csv").writeText("x".repeat(it)) }
        val diagnostics = File(app.getExternalFilesDir(null), "diagnostics")
        assertEquals("invalid-export-directory", BattleRecordDiagnosticExport.exportLatest(app, File(diagnostics, "..")).getString("code"))
        assertEquals("invalid-recording-name", BattleRecordDiagnosticExport.exportNamed(app, diagnostics, "../a.csv").getString("code"))
        val result = BattleRecordDiagnosticExport.exportLatest(app, diagnostics)
        assertEquals(3, result.getJSONArray("files").length())
        assertEquals(4 + 3 + 2, result.getLong("bytes"))
        assertEquals(4, BattleRecordDiagnosticExport.listRecordings(app).getInt("count"))
    }
}
