// Stand-in for the QQ open SDK (not served): shares through the installed QQ app, or reports that QQ is missing.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;

public class Tencent {

    public static final int REQUEST_QQ_SHARE = 10103;
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Hands title, summary and link to QQ; the answer comes back through onActivityResultData. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(-6, "QQ is not installed", null));
            return;
        }
        // Only title, summary and link go to QQ, as plain text; the image URL and share type in
        // params are ignored, unlike the QQ SDK, which passes them on.
        String text = params.getString(QQShare.SHARE_TO_QQ_TITLE, "") + "\n"
                + params.getString(QQShare.SHARE_TO_QQ_SUMMARY, "") + "\n"
                + params.getString(QQShare.SHARE_TO_QQ_TARGET_URL, "");
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(QQ_PACKAGE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra("appId", appId);
        try {
            activity.startActivityForResult(intent, REQUEST_QQ_SHARE);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-6, "QQ cannot share", e.getMessage()));
        }
    }

    /** Reports a QQ share's result; returns false for other requests. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE) return false;
        if (resultCode == Activity.RESULT_OK) listener.onComplete(data == null ? null : data.getExtras());
        else listener.onCancel();
        return true;
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        if (data == null) return false;
        listener.onComplete(data.getExtras());
        return true;
    }
}
