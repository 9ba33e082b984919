package com.brirorel.sdk.code;

import android.content.Context;
import android.content.Intent;

/**
 * Opens MIUI's permission editor for this app; throws when the system has none.
 */
public class PermissionSettingsOpener {

    public static void openSettings(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
