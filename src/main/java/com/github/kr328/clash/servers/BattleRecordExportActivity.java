package com.github.kr328.clash.servers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData$1;

public final class BattleRecordExportActivity extends Activity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final LiveData$1 refresh = new LiveData$1(18, this);

    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Only request code 702 is handled here.
        if (i != 702) {
            return;
        }
        if (i2 == -1 && intent != null && intent.getData() != null) {
            intent.getData();
            throw null;
        }
        throw null;
    }

    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Finishes at once, so the activity never stays on screen.
        finish();
    }

    public final void onDestroy() {
        // Pending refresh callbacks are dropped so none run after the activity is gone.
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
