package com.brirorel.sdk.code;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class NotificationUtil {

    /**
     * Shows the reward as a toast on the main thread: the server's content, or "+amount currency".
     */
    public static void showRewardToast(Context context, String appId, int amount, String currency, String content) {
        SdkLogger.logInfo("Reward for " + appId + ": " + amount + " " + currency);
        String text = content == null || content.isEmpty() ? "+" + amount + " " + currency : content;
        SpinEnvironment.Singleton.postOnMainThread(() -> {
            TextView view = new TextView(context.getApplicationContext());
            view.setText(text);
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(Color.DKGRAY);
            view.setPadding(32, 24, 32, 24);
            new ToastRunnable(context, view, Gravity.CENTER).run();
        });
    }
}
