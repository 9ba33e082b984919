/*
 * Builds Android Intents for web links, intent: and android-app: URIs, store links, the SDK's
 * WebActivity and sharing, then starts them. Most paths end in startIntent, which launches from
 * the current activity when one is known and otherwise from the application context. Every intent
 * gets FLAG_ACTIVITY_NEW_TASK, which allows the launch from the application context. The public
 * openers catch failures and report them to ErrorLogger instead of throwing.
 */
package com.brirorel.sdk.code;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.brirorel.sdk.activity.WebActivity;

import java.util.ArrayList;

public class IntentUtil {
    /**
     * Returns a VIEW intent for the URL. When the device manufacturer does not match the single
     * string checked here, the intent is pinned to a browser package found by resolving a bare
     * https URI.
     */
    private static Intent buildViewIntent(String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        if (!"huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            ArrayList<String> packageList = new ArrayList<>();
            Context application = SpinEnvironment.Singleton.getApplication();
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://"));
            ResolveInfo resolveActivity = application.getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            ActivityInfo activityInfo;
            String packageName = null;
            // A resolved package of "android" is the system chooser, which means no default has
            // been set.
            if (resolveActivity != null && (activityInfo = resolveActivity.activityInfo) != null) {
                packageName = activityInfo.packageName;
            }
            // No default browser chosen: pick Chrome if present, else the last matching package
            if (packageName == null || packageName.equals("android")) {
                String flaggedPackage = null;
                String otherPackage = null;
                for (ResolveInfo resolveInfo : application.getPackageManager().queryIntentActivities(browserIntent, 0)) {
                    // Entries with flag bit 1 set are kept apart. The last unflagged entry
                    // overrides the flagged one, so flaggedPackage is used only when every match
                    // is flagged. If nothing matches, packageName stays null or "android".
                    if ((resolveInfo.activityInfo.flags & 1) != 0) {
                        flaggedPackage = resolveInfo.activityInfo.packageName;
                    } else {
                        otherPackage = resolveInfo.activityInfo.packageName;
                        packageList.add(otherPackage);
                    }
                }
                if (packageList.contains("com.android.chrome")) {
                    packageName = "com.android.chrome";
                } else {
                    if (flaggedPackage != null) {
                        packageName = flaggedPackage;
                    }
                    if (otherPackage != null) {
                        packageName = otherPackage;
                    }
                }
            }
            intent.setPackage(packageName);
            intent.addCategory("android.intent.category.BROWSABLE");
            // Clearing the component leaves the package as the only restriction on the target.
            intent.setComponent(null);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void openUrl(String url) {
        try {
            Intent intent = null;
            // Only URLs beginning with "intent" are parsed as intent URIs; all other URLs fall
            // through to buildViewIntent. A null url throws inside the try and is reported.
            if (url.startsWith("intent")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            }
            if (intent != null) {
                intent.addCategory("android.intent.category.BROWSABLE");
                // setComponent(null) drops any explicit component from the parsed URI, and
                // setFlags replaces any flags it carried.
                intent.setComponent(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (intent == null) {
                intent = buildViewIntent(url);
            }
            startIntent(intent);
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
        }
    }

    public static void openMarket(Uri uri) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.vending");
            intent.setData(uri);
            startIntent(intent);
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
        }
    }

    public static void openIntentByUri(Uri uri) {
        try {
            Intent intent;
            String uriString = uri.toString();
            // From API 22 on, android-app URIs use the platform parser and all other URIs go
            // through parseGooglePlayIntent. A null from that parser ends the call silently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (!uriString.startsWith("android-app://")) {
                    intent = parseGooglePlayIntent(uriString);
                } else {
                    intent = Intent.parseUri(uriString, Intent.URI_ANDROID_APP_SCHEME);
                }
                if (intent == null) {
                    return;
                }
                intent.setComponent(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent = new Intent("android.intent.action.VIEW");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(null);
                intent.setData(uri);
            }
            // A URI without a scheme throws here and is logged and reported, so nothing starts.
            if (uri.getScheme().toLowerCase().equals("market")) {
                intent.setPackage("com.android.vending");
            }
            startIntent(intent);
        } catch (Exception e) {
            SdkLogger.logError(StringBuilderUtil.builderOf("IntentUtil openIntentByUri error: ").append(e.getMessage()).toString());
            ErrorLogger.getInstance().report(e);
        }
    }

    private static void startIntent(Intent intent) {
        SpinEnvironment instance = SpinEnvironment.Singleton;
        if (instance.getCurrentActivity() != null) {
            instance.getCurrentActivity().startActivity(intent);
        } else {
            instance.getApplication().startActivity(intent);
        }
    }

    public static void openWebActivity(PlacementConfig placementConfig) {
        Intent intent;
        SpinEnvironment instance = SpinEnvironment.Singleton;
        if (instance.getCurrentActivity() != null) {
            intent = new Intent(instance.getCurrentActivity(), WebActivity.class);
        } else {
            intent = new Intent(instance.getApplication(), WebActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // WebActivity receives the placement name under the "PlacementId" extra.
        intent.putExtra("PlacementId", placementConfig.getPlacementName());
        startIntent(intent);
    }

    public static void shareContent(String mimeType, Uri uri, String subject, String text) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType(mimeType);
        if (uri != null) {
            intent.putExtra("android.intent.extra.STREAM", uri);
        }
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra("android.intent.extra.SUBJECT", subject);
        }
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra("android.intent.extra.TEXT", text);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike the other openers, this one always launches from the application context and is
        // not wrapped in a try, so a missing handler's exception reaches the caller.
        SpinEnvironment.Singleton.getApplication().startActivity(intent);
    }

    public static Intent parseGooglePlayIntent(String url) {
        try {
            // "%23" is an encoded '#': turn "%23Intent&a&b" into "#Intent;a;b"
            int indexOf = url.indexOf("%23Intent&");
            if (indexOf != -1) {
                String prefix = url.substring(0, indexOf);
                int fragmentStart = indexOf + 3;
                url = prefix + "#" + url.substring(fragmentStart).replace('&', ';');
            }
            return Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (Exception e) {
            SdkLogger.logError(StringBuilderUtil.builderOf("IntentUtil parseGPIntent error: ").append(e.getMessage()).toString());
            return null;
        }
    }
}
