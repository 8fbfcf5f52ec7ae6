/*
 * Decides whether a runtime patch may be presented, using two flags that track an APK update
 * check. mayShow allows it only when the check has finished and no APK update is required, and
 * when the caller is ready, no dialog is visible and nothing was declined.
 */
package com.github.kr328.clash.updates;

public final class RuntimePatchPresentationGate {
    private boolean apkCheckFinished;
    private boolean apkUpdateRequired;

    /**
     * Once an APK update is required, the finished flag is left as it is. mayShow stays false in
     * that case anyway, because it also checks apkUpdateRequired.
     */
    public final void beginApkCheck() {
        if (!this.apkUpdateRequired) {
            this.apkCheckFinished = false;
        }
    }

    public final boolean getApkCheckFinished() {
        return this.apkCheckFinished;
    }

    public final boolean getApkUpdateRequired() {
        return this.apkUpdateRequired;
    }

    /**
     * Example: finished=true, required=false, ready=true, dialogVisible=false and declined=false
     * give true. Flipping any single one of the five gives false.
     */
    public final boolean mayShow(final boolean ready, final boolean dialogVisible, final boolean declined) {
        boolean show;
        if (apkCheckFinished && !apkUpdateRequired && ready && !dialogVisible && !declined) {
            show = true;
        } else {
            show = false;
        }
        return show;
    }

    public final void setApkCheckFinished(final boolean apkCheckFinished) {
        this.apkCheckFinished = apkCheckFinished;
    }

    public final void setApkUpdateRequired(final boolean apkUpdateRequired) {
        this.apkUpdateRequired = apkUpdateRequired;
    }
}
