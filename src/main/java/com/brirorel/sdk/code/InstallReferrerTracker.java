/*
 * Reads the install referrer once and stores whether the install came from an organic source. It
 * returns at once if the "organic" key is already stored or if the referrer library class cannot
 * be loaded. Otherwise it connects to the referrer service and splits the referrer on "&". For
 * each item containing utm_medium it stores 1 under "organic" when the value is exactly "organic",
 * and 0 otherwise.
 */
package com.brirorel.sdk.code;

import android.content.Context;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class InstallReferrerTracker {
    public static void checkInstallReferrer(Context context) {
        if (SpinKeyValueProvider.getInstance().hasKey("organic")) {
            return;
        }

        //skip when the install referrer library is not available
        try{
            // A reflection lookup guards the case where the install referrer library is not on the
            // classpath; any Throwable simply skips tracking.
            Class.forName("com.android.installreferrer.api.InstallReferrerClient");
        }catch (Throwable e){
            return;
        }

        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                try {
                    if (responseCode== InstallReferrerClient.InstallReferrerResponse.OK && referrerClient.isReady()) {
                        ReferrerDetails response = referrerClient.getInstallReferrer();
                        String referrer = response.getInstallReferrer();
                        if(!TextUtils.isEmpty(referrer)){
                            // For example, "utm_source=x&utm_medium=organic" splits into two
                            // items, and the second one yields "organic", so 1 is stored.
                            String[] referrerItems = referrer.split("&");
                            if(referrerItems.length>0){
                                for(String item : referrerItems){
                                    if(item.contains("utm_medium")){
                                        String[] medium = item.split("=");
                                        // "utm_medium=" splits to a single element, so nothing is
                                        // stored and the check runs again on a later call.
                                        if(medium.length>1){
                                            String mediumValue = medium[1];
                                            int value = "organic".equals(mediumValue) ? 1 : 0;
                                            SpinKeyValueProvider.getInstance().putValue("organic", value);
                                        }
                                    }
                                }
                            }

                        }
                    }
                } catch(Exception e){}
                // The connection is ended after every setup result, including non-OK codes and
                // parse failures, because this call sits outside the try.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
