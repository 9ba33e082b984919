package com.brirorel.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WebActivity extends Activity {

    private SpinWebController viewController;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (viewController != null) {
            viewController.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Every back press reaches the controller first. The activity only finishes when
        // canClose() is true, and closeOnBack() runs after the super call.
        if (viewController != null) {
            viewController.handleBackPressed();
            if (viewController.canClose()) {
                super.onBackPressed();
                viewController.closeOnBack();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // False marks the activity host, while WebFragment passes true.
        viewController = new SpinWebController(this, false);
        viewController.init(getIntent());
        setContentView(viewController.getView());
    }

    @Override
    protected void onDestroy() {
        // The controller is torn down before super.onDestroy and paused before super.onPause,
        // while start and resume run after super.
        if(viewController != null){
            viewController.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if(viewController != null){
            viewController.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(viewController != null){
            viewController.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(viewController != null){
            viewController.onStart();
        }
    }
}
