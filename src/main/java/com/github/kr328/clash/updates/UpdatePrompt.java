/*
 * Shows a Material dialog that announces the version in config, with the current version name, the
 * release notes and a single update button. Pressing the button opens config's address in a
 * browser and leaves the dialog on screen. A failed launch is reported with a toast.
 */
package com.github.kr328.clash.updates;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class UpdatePrompt {
    public static final UpdatePrompt INSTANCE;

    static {
        INSTANCE = new UpdatePrompt();
    }

    private UpdatePrompt() {
    }

    public final AlertDialog show(final Activity activity, final UpdateConfig config, final String currentVersionName) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, 0);
        builder.setTitle(("发现新版本 " + config.getVersion()));
        builder.setMessage((("当前版本：" + currentVersionName + "\n\n更新内容\n") + config.getNotes()));
        // With this and setCanceledOnTouchOutside(false), neither a back press nor an outside tap
        // closes the dialog.
        builder.setCancelable(false);
        // A null listener here, replaced on the button after show, stops the default handler from
        // dismissing the dialog on each press.
        builder.setPositiveButton("更新", null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // getButton only returns the button once show has built the dialog's views, so this wiring
        // must come after show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(config.getAddress()));
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // ActivityNotFoundException means no app handles the VIEW intent, and
            // SecurityException means the launch was refused. Each one shows a long toast instead
            // of crashing.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "未找到系统浏览器，请先安装或启用浏览器", Toast.LENGTH_LONG).show();
            } catch (SecurityException e) {
                Toast.makeText(activity, "系统无法打开更新地址，请检查浏览器设置", Toast.LENGTH_LONG).show();
            }
        });
        return dialog;
    }
}
