/*
 * Hosts the main screen that starts and stops a local engine through RuntimeBridge, keeps its
 * status text current, and can launch a game package once the engine reports ready. UI work stays
 * on the main-thread handler, while RuntimeBridge calls, status probes and retries all run on one
 * single-thread scheduled executor, so those background calls never overlap. A start goes
 * connectEngine, then an optional activity for result, then startEngine, then repeated
 * probe(generation) calls until the mode reply is ready or 30 seconds pass. The startGeneration
 * counter and the starting flag are shared by both threads and decide whether a late callback may
 * still touch the UI.
 */
package com.kk.beauty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Measured from startRequestedAt; once a start attempt has retried for this long without a
     * ready reply, it is cancelled.
     */
    private static final long START_TIMEOUT_MS = 30_000L;
    /**
     * One thread runs the periodic probe, start/stop calls and retries, so they run one after
     * another and never in parallel.
     */
    private final ScheduledExecutorService ioExecutor = Executors.newSingleThreadScheduledExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView engineStatus, detail, start;
    /**
     * Volatile because both flags are read on the executor thread while the main thread sets
     * starting.
     */
    private volatile boolean probing, starting;
    /**
     * Touched only from main-thread code: button callbacks, lifecycle methods and handler posts.
     */
    private boolean engineReady, launchGameWhenReady, overlayRequested;
    // Bumped on every start/stop/cancel so callbacks from an older attempt are ignored.
    private volatile int startGeneration;
    /**
     * Set by connectEngine; onActivityResult keeps the same start time, so time spent in the
     * system dialog counts toward the timeout.
     */
    private long startRequestedAt;

    @Override public void onCreate(Bundle state) {
        setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        super.onCreate(state);
        CrashReporter.install(getApplicationContext());
        Log.i("KKUI", "KK美化 1.9.5 startup and radar");
        getWindow().setStatusBarColor(0xFFEDF6FB);
        getWindow().setNavigationBarColor(0xFFEDF6FB);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(build());
        // Sends the user to the overlay permission screen on first creation when the permission is
        // missing; onResume opens the overlay once it is granted.
        if (!Settings.canDrawOverlays(this)) startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        // First probe after 700 ms, then every 3000 ms after each run ends; probe() skips its work
        // while a start or stop is in progress.
        ioExecutor.scheduleWithFixedDelay(this::probe, 700L, 3000L, TimeUnit.MILLISECONDS);
    }

    @Override public void onResume() {
        super.onResume();
        // Clearing the flag when permission is missing lets the overlay open on a later resume
        // once the user grants it, instead of staying blocked by an earlier request.
        if (!Settings.canDrawOverlays(this)) {
            overlayRequested = false;
        } else if (!overlayRequested) {
            overlayRequested = true;
            handler.postDelayed(this::openOverlaySafely, 250L);
        }
    }

    private void openOverlaySafely() {
        // The post is delayed, so the activity may already be finishing by the time this runs.
        if (!alive()) return;
        try {
            RuntimeBridge.overlay(getApplicationContext());
        } catch (Throwable e) {
            Log.e("KKUI", "Overlay startup failed", e);
            if (detail != null) detail.setText("悬浮窗启动失败：" + e);
        }
    }

    @Override public void onDestroy() {
        // Bumping the generation makes activeStart fail for every pending post and retry of an
        // in-flight start.
        startGeneration++;
        starting = false;
        // Later execute or schedule calls then throw RejectedExecutionException, which startEngine
        // and the probe retry catch and ignore.
        ioExecutor.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private View build() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFEFF7FA,0xFFE7F2F7,0xFFF5F9FB}));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(35), dp(24), dp(28));
        scroll.addView(root);

        LinearLayout brand = new LinearLayout(this); brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.addView(Ui.logoView(this, 48), new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout titleBox = new LinearLayout(this); titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.setPadding(dp(13), 0, 0, 0);
        TextView name = Ui.text(this, "KK美化", 23, Ui.INK); name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleBox.addView(name);
        titleBox.addView(Ui.text(this, "@demo_channel", 12, 0xFF6C92A8), topMarginParams(0, 5));
        brand.addView(titleBox); root.addView(brand);

        root.addView(Ui.text(this, "让喜欢的外观，\n留在你的世界。", 30, Ui.INK), topMarginParams(0, 35));
        root.addView(Ui.text(this, "单美化模式  /  本机处理引擎", 13, 0xFF71899B), topMarginParams(0, 14));

        LinearLayout engine = card(); engine.addView(Ui.text(this, "运行状态", 12, 0xFF71899B));
        engineStatus = Ui.text(this, "等待检测本机引擎", 20, Ui.INK); engine.addView(engineStatus, topMarginParams(0, 13));
        detail = Ui.text(this, "启动后检测 VPN、真实控制通道与模式回执。", 12, 0xFF71899B); detail.setLineSpacing(dp(3), 1f);
        engine.addView(detail, topMarginParams(0, 10));
        // While starting is true, taps are ignored, so a start and a stop cannot overlap;
        // otherwise the button toggles on engineReady.
        start = Ui.button(this, "启动游戏美化", () -> { if (starting) return; if (engineReady) stopEngine(); else connectEngine(); });
        start.setTextColor(0xFFFFFFFF); start.setTextSize(15); start.setBackground(solid(0xFF469ED6, 16));
        // The height is already in pixels here, while the top margin is given in dp: this gives a
        // 50 dp tall button with a 22 dp gap above it.
        LinearLayout.LayoutParams startParams = topMarginParams(dp(50), 22);
        engine.addView(start, startParams); root.addView(engine, topMarginParams(0, 30));

        LinearLayout overlay = card(); overlay.addView(Ui.text(this, "灵动岛悬浮窗", 18, Ui.INK));
        TextView overlayCopy = Ui.text(this, "顶部居中 · 点击展开\n液态玻璃面板内保留原版功能与状态回执。", 12, 0xFF71899B);
        overlayCopy.setLineSpacing(dp(3), 1f); overlay.addView(overlayCopy, topMarginParams(0, 10));
        overlay.addView(Ui.button(this, "打开悬浮窗", () -> { if (!Settings.canDrawOverlays(this)) startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))); else openOverlaySafely(); }), topMarginParams(dp(44), 16));
        root.addView(overlay, topMarginParams(0, 14));

        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL);
        // If the engine is not ready yet, the flag makes the ready branch in probe launch the game
        // once the connection is confirmed.
        actions.addView(Ui.button(this, "启动并进入游戏", () -> { if (engineReady) launchGame(); else if (!starting) { launchGameWhenReady = true; connectEngine(); } }), new LinearLayout.LayoutParams(0, dp(44), 1f));
        // Opens an activity by explicit class name in this app's package; startActivity throws if
        // the manifest does not declare it.
        TextView settings = Ui.button(this, "网络与高级设置", () -> startActivity(new Intent().setClassName(this, "com.github.kr328.clash.SettingsActivity")));
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(0, dp(44), 1f); settingsParams.leftMargin = dp(10);
        actions.addView(settings, settingsParams); root.addView(actions, topMarginParams(0, 15));
        TextView note = Ui.text(this, "外观选择以引擎回执为准\n未检测到游戏会话时，不显示“局内已生效”。", 11, 0xFF829AA9);
        note.setGravity(Gravity.CENTER); note.setLineSpacing(dp(3), 1f); root.addView(note, topMarginParams(0, 26));
        return scroll;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request code 81 ties this result to the startActivityForResult call in connectEngine. On
        // approval RuntimeBridge.start is called again before probing, and the current generation
        // is passed because the attempt is still active. Any other result cancels the attempt.
        if (request == 81 && starting) { if (result == RESULT_OK) { try { RuntimeBridge.start(getApplicationContext()); startEngine(startGeneration); } catch (Throwable error) { showStartFailure(error, startGeneration); } } else cancelStart("需要 VPN 授权"); }
    }

    private void connectEngine() {
        // Captures a new generation, so every callback of this attempt can later check that no
        // stop, cancel or newer start has replaced it.
        if (!alive() || starting || engineReady) return; starting = true; final int generation = ++startGeneration; startRequestedAt = SystemClock.elapsedRealtime();
        engineStatus.setText("正在准备本机引擎…"); start.setText("请稍候…"); start.setEnabled(false);
        detail.setText("正在读取本机配置，界面可继续操作。");
        Context app = getApplicationContext();
        // Runs on the executor so the UI stays responsive. A non-null return is treated as an
        // Intent that must be shown to the user before the engine can start; null means it can
        // start at once.
        ioExecutor.execute(() -> { Intent consent; try { consent = RuntimeBridge.start(app); } catch (Throwable error) { handler.post(() -> showStartFailure(error, generation)); return; }
            handler.post(() -> { if (!activeStart(generation)) return; if (consent != null) { engineStatus.setText("请允许 VPN 连接"); start.setText("等待系统授权…"); try { startActivityForResult(consent, 81); } catch (Throwable error) { showStartFailure(error, generation); } } else startEngine(generation); }); });
    }

    private void startEngine(int generation) {
        if (!activeStart(generation)) return;
        engineStatus.setText("引擎启动中…"); start.setText("正在建立本机通道…");
        detail.setText("原生引擎正在后台初始化，连接成功后自动更新状态。");
        // Rejection means the executor was shut down in onDestroy, so there is nothing left to
        // update.
        try { ioExecutor.execute(() -> probe(generation)); } catch (RejectedExecutionException ignored) {}
    }

    private void stopEngine() {
        if (starting) return;
        // Setting starting blocks the button and periodic probes during the stop, and the
        // generation bump abandons any start retry still queued.
        starting = true; startGeneration++; launchGameWhenReady = false;
        engineStatus.setText("正在停止本机引擎…"); start.setText("请稍候…"); start.setEnabled(false);
        Context app = getApplicationContext();
        ioExecutor.execute(() -> {
            try {
                RuntimeBridge.stop(app);
                handler.post(() -> {
                    if (!alive()) return;
                    engineReady = false; starting = false; start.setEnabled(true);
                    engineStatus.setText("本机引擎已停止"); start.setText("启动游戏美化");
                    detail.setText("点击启动后，同意 Android VPN 连接即可接入。");
                });
            } catch (Throwable error) { handler.post(() -> showStartFailure(error, 0)); }
        });
    }

    private boolean alive() { return !isFinishing() && !isDestroyed(); }
    /**
     * True only for the newest attempt while it is still marked as starting and the activity is
     * alive.
     */
    private boolean activeStart(int generation) { return alive() && starting && generation == startGeneration; }

    private void cancelStart(String reason) {
        if (!alive()) return; startGeneration++; starting = false; launchGameWhenReady = false; start.setEnabled(true); engineStatus.setText(reason); start.setText("启动游戏美化");
    }

    private void showStartFailure(Throwable error, int generation) {
        // A nonzero generation that no longer matches is ignored, so an old attempt's failure
        // cannot overwrite newer state. The detail shows the direct cause when there is one: an
        // exception wrapping an IOException displays the IOException.
        if (!alive() || (generation != 0 && generation != startGeneration)) return; startGeneration++; starting = false; engineReady = false; launchGameWhenReady = false; start.setEnabled(true); engineStatus.setText("操作未完成"); start.setText("重新连接"); Throwable cause = error.getCause() == null ? error : error.getCause(); detail.setText(cause.toString()); Log.e("KKUI", "Engine start/stop failed", error);
    }

    /**
     * Skipped while starting is true, so the periodic check cannot report "not started" in the
     * middle of a start or stop.
     */
    private void probe() { if (!starting) probe(0); }

    // Generation 0 is the periodic background check; any other value is a start attempt that retries until ready or timed out.
    private void probe(int generation) {
        // Only the executor thread runs probes, so the probing flag keeps a periodic probe and a
        // start probe from both running in one pass.
        if (probing || (generation != 0 && !activeStart(generation))) return; probing = true; boolean ready = false;
        try {
            try {
                JSONObject mode = RuntimeBridge.request(this, new JSONObject().put("op", "feature-mode").put("beautifyOnly", true).put("nativeDrawing", false));
                JSONObject status = RuntimeBridge.request(this, new JSONObject().put("op", "status"));
                JSONObject evidenceJson = new JSONObject().put("mode", mode).put("status", status)
                        .put("time", System.currentTimeMillis());
                // Overwrites the same private file on every successful probe with the latest two
                // replies, indented by 2 spaces; a write failure is only logged and does not
                // change readiness.
                try (FileOutputStream evidence = openFileOutput("kk-engine-evidence.json", Context.MODE_PRIVATE)) {
                    evidence.write(evidenceJson.toString(2).getBytes(StandardCharsets.UTF_8));
                } catch (Exception evidenceError) {
                    Log.w("KKUI", "Unable to save engine evidence", evidenceError);
                }
                // Ready only when the mode reply has both ok and beautifyOnly set to true; a
                // missing key counts as false.
                ready = mode.optBoolean("ok") && mode.optBoolean("beautifyOnly");
                boolean finalReady = ready;
                // Runs later on the main thread, so it checks the generation again. A periodic
                // result is dropped while a start is running. A ready reply that was requested
                // through the combined button launches the game once, because the flag is cleared
                // first.
                handler.post(() -> { if (!alive() || (generation != 0 && !activeStart(generation))) return; if (generation == 0 && starting) return; engineReady = finalReady; starting = false; start.setEnabled(true); engineStatus.setText(finalReady ? "本机引擎已连接" : "引擎模式待确认"); detail.setText(finalReady ? "控制通道已认证 · 单美化模式已确认\n游戏外观由原版引擎处理，并等待每次选择的状态回执。" : mode.toString()); start.setText(finalReady ? "停止游戏美化" : "重新连接"); if (finalReady && launchGameWhenReady) { launchGameWhenReady = false; launchGame(); } });
            } catch (Exception notRunning) {
                // A failed request resets the UI only for a periodic check with no start in
                // progress; a failed start probe leaves the UI alone and retries in the finally
                // block.
                handler.post(() -> { if (!alive() || (generation != 0 && !activeStart(generation))) return; if (generation == 0 && !starting) { engineReady = false; engineStatus.setText("本机引擎未启动"); detail.setText("点击启动后，同意 Android VPN 连接即可接入。"); start.setText("启动游戏美化"); } });
            }
        } finally {
            probing = false;
            // Runs for start probes that are not ready, including ones whose request threw. It
            // checks activeStart right away, so a stop or cancel posted earlier ends the retry
            // loop.
            if (generation != 0 && !ready && activeStart(generation)) {
                // Example: request at 1,000 ms elapsed and a failed probe at 31,200 ms gives
                // 30,200 ms, which is at least 30,000 ms, so the attempt is cancelled instead of
                // retried.
                if (SystemClock.elapsedRealtime() - startRequestedAt >= START_TIMEOUT_MS) {
                    handler.post(() -> { if (activeStart(generation)) { cancelStart("引擎连接超时"); detail.setText("请再次点击启动；若已出现 VPN 图标，可先停止后重试。"); } });
                } else {
                    try { ioExecutor.schedule(() -> probe(generation), 200, TimeUnit.MILLISECONDS); }
                    catch (RejectedExecutionException ignored) {}
                }
            }
        }
    }

    private void launchGame() {
        try {
            // Returns null when the package is not installed or has no launcher activity, and that
            // case shows a toast instead.
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.tmgp.pubgmhd");
            if (intent != null) startActivity(intent); else Toast.makeText(this, "尚未安装和平精英", Toast.LENGTH_SHORT).show();
        } catch (Throwable e) { Log.e("KKUI", "Game launch failed", e); Toast.makeText(this, "游戏启动失败，请从桌面打开", Toast.LENGTH_SHORT).show(); }
    }
    private LinearLayout card(){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(20),dp(20),dp(20),dp(20));box.setBackground(new Ui.Glass(this,22,2));return box;}
    private GradientDrawable solid(int color,int radius){GradientDrawable drawable=new GradientDrawable();drawable.setColor(color);drawable.setCornerRadius(dp(radius));return drawable;}
    /**
     * A height of 0 means wrap_content. Any other height is used as pixels, and only the top
     * margin is converted from dp.
     */
    private LinearLayout.LayoutParams topMarginParams(int height,int top){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height==0?ViewGroup.LayoutParams.WRAP_CONTENT:height);params.topMargin=dp(top);return params;}
    private int dp(int value){return Ui.dp(this,value);}
}
