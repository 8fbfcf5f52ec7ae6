/*
 * Copies up to three CSV battle recordings into the app's external "diagnostics" folder and
 * reports each outcome as a JSON object with "ok", "code" and "files". listRecordings only
 * describes the candidates. exportLatest and exportNamed both go through export, which validates
 * the destination, picks recordings under a 64 MiB combined cap, and deletes the copies named by
 * the previous run's ownership file. It then records the new selection and copies snapshots
 * through AtomicFile. Both the listing and export lock the same object monitor, so a listing never
 * interleaves with an export, and the public methods report failures as codes instead of throwing.
 */
package com.github.kr328.clash.servers

import android.content.Context
import android.util.AtomicFile
import com.github.kr328.clash.core.fwq.LocalCapability
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Synchronous owner for fixed battle-diagnostics copies. */
internal object BattleRecordDiagnosticExport {
    /**
     * The same pattern gates source listing, requested names and the labels read back from the
     * ownership file.
     */
    private val recordingName = Regex("""battle-[0-9]{8}-[0-9]{6}-[0-9]{3}-[0-9]+\.csv""")
    private const val MAX_EXPORT_FILES = 3
    /**
     * Applies to each single file and, during export, to the running total of all copied bytes.
     */
    private const val MAX_EXPORT_BYTES = 64L * 1024L * 1024L
    private const val OWNERSHIP_JSON = "battle-export-owned.json"

    private fun failure(files: JSONArray, code: String): JSONObject =
        JSONObject()
            .put("ok", false)
            .put("code", code)
            .put("files", files)

    /**
     * A missing directory yields an empty list, while a non-directory or a failed listing throws.
     * The parent check drops entries whose canonical path resolves outside the directory, and
     * sorting by name puts the newest timestamped name first.
     */
    private fun sourceRecordings(context: Context): List<File> {
        val directory = LocalCapability.directory(context).canonicalFile
        if (!directory.exists()) return emptyList()
        if (!directory.isDirectory) throw IllegalStateException("Invalid recording directory")
        return directory.listFiles { _, name -> recordingName.matches(name) }
            ?.filter { it.isFile && it.canonicalFile.parentFile == directory }
            ?.sortedByDescending { it.name }
            ?: throw IllegalStateException("Recording directory unavailable")
    }

    /**
     * A file counts as exportable only if it is non-empty and at most MAX_EXPORT_BYTES; any
     * exception collapses to recording-list-failed with an empty file array.
     */
    fun listRecordings(context: Context): JSONObject = synchronized(this) {
        try {
            val files = sourceRecordings(context)
            JSONObject()
                .put("ok", true)
                .put(
                    "files",
                    JSONArray(
                        files.map { file ->
                            val bytes = file.length()
                            JSONObject()
                                .put("file", file.name)
                                .put("bytes", bytes)
                                .put("modifiedAtMs", file.lastModified())
                                .put("exportable", bytes > 0L && bytes <= MAX_EXPORT_BYTES)
                        },
                    ),
                )
                .put("count", files.size)
                .put("maxExportBytes", MAX_EXPORT_BYTES)
                .put("maxExportFiles", MAX_EXPORT_FILES)
                .put("order", "name-descending")
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("code", "recording-list-failed")
                .put("files", JSONArray())
        }
    }

    fun exportLatest(context: Context, destination: File): JSONObject =
        export(context, destination, requestedName = null)

    fun exportNamed(context: Context, destination: File, requestedName: String): JSONObject =
        export(context, destination, requestedName)

    @Synchronized
    private fun export(context: Context, destination: File, requestedName: String?): JSONObject {
        val outputs = JSONArray()
        return try {
            // getExternalFilesDir returns null when shared storage is unavailable.
            val root = context.getExternalFilesDir(null) ?: return failure(outputs, "storage-unavailable")
            val directory = destination.canonicalFile
            val diagnostics = root.resolve("diagnostics").canonicalFile
            // Only the exact diagnostics directory under the external files root is accepted, and
            // it is created on demand; any other destination is rejected before anything is
            // touched.
            if (directory != diagnostics || (!directory.isDirectory && !directory.mkdirs())) {
                return failure(outputs, "invalid-export-directory")
            }
            if (requestedName != null && !recordingName.matches(requestedName)) {
                return failure(outputs, "invalid-recording-name")
            }
            val source = sourceRecordings(context)
            if (source.isEmpty()) return failure(outputs, "no-recordings")
            val selected = if (requestedName != null) {
                val named = source.singleOrNull { it.name == requestedName }
                    ?: return failure(outputs, "recording-not-found")
                val size = named.length()
                if (size <= 0L || size > MAX_EXPORT_BYTES) return failure(outputs, "recording-too-large")
                listOf(named)
            } else {
                // Greedy selection runs newest first: a file is kept only if it fits the remaining
                // budget, and the also block adds its size to total while the comparison itself is
                // always true. Example: sizes of 40, 30 and 20 MiB keep 40 (total 40), skip 30
                // (only 24 left) and keep 20; take then caps the list at three.
                var total = 0L
                source.filter { file ->
                    val bytes = file.length()
                    bytes > 0L && bytes <= MAX_EXPORT_BYTES - total && total.also { total += bytes } >= 0L
                }.take(MAX_EXPORT_FILES)
            }
            // Reached when every candidate is empty or larger than the remaining budget.
            if (selected.isEmpty()) return failure(outputs, "recording-too-large")

            // The ownership file lists the copies written by the previous export so they can be removed first.
            val ownershipFile = File(directory, OWNERSHIP_JSON)
            // A path that changes under canonicalization, for example through a link, is refused.
            if (ownershipFile.canonicalFile != ownershipFile) return failure(outputs, "invalid-export-state")
            val ownershipStore = AtomicFile(ownershipFile)
            val quarantineLabels = mutableListOf<String>()
            // AtomicFile can leave only the .bak file after an interrupted commit, so either file
            // triggers a read of the previous ownership list.
            if (ownershipFile.exists() || File(directory, "$OWNERSHIP_JSON.bak").exists()) {
                // At most 4097 bytes are read; filling the whole buffer means the state exceeds
                // 4096 bytes and is refused without loading more.
                val bytes = ownershipStore.openRead().use { input ->
                    val buffer = ByteArray(4097)
                    var used = 0
                    while (used < buffer.size) {
                        val read = input.read(buffer, used, buffer.size - used)
                        if (read < 0) break
                        used += read
                    }
                    if (used > 4096) return failure(outputs, "invalid-export-state")
                    buffer.copyOf(used)
                }
                val existing = JSONObject(String(bytes, Charsets.UTF_8)).optJSONArray("files")
                    ?: return failure(outputs, "invalid-export-state")
                // Labels must match the recording pattern, be unique and number at most three,
                // otherwise the state is treated as corrupt.
                if (existing.length() > MAX_EXPORT_FILES) return failure(outputs, "invalid-export-state")
                for (index in 0 until existing.length()) {
                    val label = existing.optString(index)
                    if (!recordingName.matches(label) || label in quarantineLabels) {
                        return failure(outputs, "invalid-export-state")
                    }
                    quarantineLabels.add(label)
                }
            }
            // Each previously owned copy is deleted together with AtomicFile's side files; if any
            // leftover remains, the export stops before writing new data.
            quarantineLabels.forEach { label ->
                val stale = File(directory, label)
                if (stale.canonicalFile != stale) return failure(outputs, "invalid-export-state")
                AtomicFile(stale).delete()
                if (stale.exists() || File(directory, "$label.bak").exists() || File(directory, "$label.new").exists()) {
                    return failure(outputs, "export-cleanup-failed")
                }
            }
            // Refuses any existing file or AtomicFile side file with the same name, so a copy
            // never replaces data that the ownership list does not cover.
            selected.forEach { recording ->
                val publicLeaf = File(directory, recording.name)
                if (publicLeaf.canonicalFile != publicLeaf ||
                    publicLeaf.exists() ||
                    File(directory, "${recording.name}.bak").exists() ||
                    File(directory, "${recording.name}.new").exists()
                ) {
                    return failure(outputs, "export-name-conflict")
                }
            }
            // The new ownership list is committed before any copy is written, so a later run can
            // remove partial output from an interrupted export.
            val ownershipBytes = JSONObject()
                .put("files", JSONArray(selected.map { it.name }))
                .toString()
                .toByteArray(Charsets.UTF_8)
            val ownershipOutput = ownershipStore.startWrite()
            try {
                ownershipOutput.write(ownershipBytes)
                ownershipStore.finishWrite(ownershipOutput)
            } catch (error: Exception) {
                ownershipStore.failWrite(ownershipOutput)
                throw error
            }
            var aggregateBytes = 0L
            selected.forEach { recording ->
                val staged = try {
                    // Copies from a staged snapshot rather than the live recording; the staged
                    // file is deleted on every path out of this loop body.
                    LocalCapability.snapshotCsv(context, recording.absolutePath)
                } catch (error: Exception) {
                    return failure(outputs, "snapshot-failed")
                }
                val bytes = staged.length()
                // The size is checked again against the remaining aggregate budget because
                // selection measured the source file, not this snapshot.
                if (bytes <= 0L || bytes > MAX_EXPORT_BYTES - aggregateBytes) {
                    staged.delete()
                    return failure(outputs, "export-size-limit")
                }
                val publicLeaf = File(directory, recording.name)
                val output = AtomicFile(publicLeaf)
                var committed = false
                try {
                    val stream = output.startWrite()
                    try {
                        // The byte count returned by copyTo must equal the snapshot length; a
                        // mismatch aborts the commit through failWrite.
                        if (staged.inputStream().use { it.copyTo(stream, 65536) } != bytes) {
                            throw IllegalStateException("copy-size")
                        }
                        output.finishWrite(stream)
                        committed = true
                    } catch (error: Exception) {
                        output.failWrite(stream)
                        return failure(outputs, "export-write-failed")
                    }
                    outputs.put(JSONObject().put("file", recording.name).put("bytes", bytes))
                    aggregateBytes += bytes
                } finally {
                    // Covers early returns and exceptions; after a successful commit the following
                    // delete removes the snapshot instead.
                    if (!committed) staged.delete()
                }
                staged.delete()
            }
            JSONObject()
                .put("ok", true)
                .put("files", outputs)
                .put("bytes", aggregateBytes)
        } catch (error: Exception) {
            // Any unexpected exception, including a failed ownership write, reports export-failed,
            // and outputs still lists the copies already committed.
            failure(outputs, "export-failed")
        }
    }
}
