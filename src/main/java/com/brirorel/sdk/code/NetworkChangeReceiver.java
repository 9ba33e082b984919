/*
 * Broadcast receiver that, on a connectivity-change broadcast, records in the shared NetworkState
 * whether any network is currently connected.
 */
package com.brirorel.sdk.code;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) return;
        // Other actions delivered to this receiver are ignored and leave NetworkState unchanged.
        if (!TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) return;
        NetworkState networkState = NetworkState.getInstance();
        // Uses the application context from SpinEnvironment, not the context passed in. If that
        // context is null, the scan is skipped.
        Context application = SpinEnvironment.Singleton.getApplication();
        boolean isConnected = false;
        if (application != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
                if (infos != null) {
                    // One CONNECTED entry is enough, and the loop stops there.
                    for (NetworkInfo info : infos) {
                        if (info.getState() == NetworkInfo.State.CONNECTED) {
                            isConnected = true;
                            break;
                        }
                    }
                }
            }
        }
        // Always written once past the action check, so a missing application context or
        // ConnectivityManager records disconnected.
        networkState.setConnected(isConnected);
    }

}
