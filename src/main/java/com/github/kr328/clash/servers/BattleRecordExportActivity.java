/*
 * Exports the latest battle record into the app's external diagnostics folder on creation, shows
 * the outcome in a toast and finishes at once. A result for request 702 carrying a data Uri
 * exports under that Uri's last path segment, and any other outcome for 702 shows a cancel toast.
 * The export helper returns JSON objects that report turns into text.
 */
package com.github.kr328.clash.servers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

public final class BattleRecordExportActivity extends Activity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Runnable refresh = () -> report(BattleRecordDiagnosticExport.INSTANCE.listRecordings(this));

    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other request codes are ignored.
        if (requestCode != 702) {
            return;
        }
        if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
            report(BattleRecordDiagnosticExport.INSTANCE.exportNamed(this, diagnostics(),
                    String.valueOf(intent.getData().getLastPathSegment())));
            return;
        }
        Toast.makeText(this, "已取消导出对局记录", Toast.LENGTH_SHORT).show();
    }

    /** The one folder the export writes to: the app's external files, diagnostics. */
    private File diagnostics() {
        return new File(getExternalFilesDir(null), "diagnostics");
    }

    /** Shows what the export or listing did: the files and size, or the failure code. */
    private void report(JSONObject result) {
        String text;
        if (!result.optBoolean("ok")) {
            text = "对局记录导出失败：" + result.optString("code");
        } else if (result.has("count")) {
            text = "对局记录 " + result.optInt("count") + " 个";
        } else {
            text = "已导出 " + result.optJSONArray("files").length() + " 个对局记录（"
                    + result.optLong("bytes") + " 字节）到 " + diagnostics().getPath();
        }
        // Uses the application context so the toast can outlast this activity, which finishes
        // right after creating.
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        report(BattleRecordDiagnosticExport.INSTANCE.exportLatest(this, diagnostics()));
        finish();
    }

    public final void onDestroy() {
        // Drops any pending refresh before the activity goes away.
        this.mainHandler.removeCallbacks(this.refresh);
        isFinishing();
        super.onDestroy();
    }

    public final void onPause() {
        this.mainHandler.removeCallbacks(this.refresh);
        super.onPause();
    }

    public final void onResume() {
        super.onResume();
    }

    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }
}
