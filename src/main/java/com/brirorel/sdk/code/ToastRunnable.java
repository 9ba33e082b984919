package com.brirorel.sdk.code;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

class ToastRunnable implements Runnable {
    final Context context;
    final View view;
    final int gravity;

    ToastRunnable(Context context, View view, int gravity) {
        this.context = context;
        this.view = view;
        this.gravity = gravity;
    }

    @Override
    public void run() {
        try {
            Toast toast = new Toast(context.getApplicationContext());
            toast.setView(view);
            toast.setGravity(gravity, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception e) {
            // ignore
        }
    }
}
