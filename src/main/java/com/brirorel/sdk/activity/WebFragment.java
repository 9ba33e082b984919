package com.brirorel.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brirorel.sdk.code.BriroRelLog;

public class WebFragment extends Fragment {
    private static final String KEY_PLACEMENT = "PlacementId";

    private SpinWebController mViewController;

    /**
     * The placement id travels in the arguments bundle, so it is kept when the fragment is
     * recreated. initWithArguments reads it back.
     */
    public static WebFragment newInstance(String placementId) {

        Bundle bundle = new Bundle();
        bundle.putString(KEY_PLACEMENT, placementId);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new controller is built each time the view is created, and the previous one destroyed.
        // True marks the fragment host, while WebActivity passes false.
        if (mViewController != null) {
            mViewController.onDestroy();
        }
        mViewController = new SpinWebController(getActivity(), true);
        mViewController.initWithArguments(getArguments());
        return mViewController.getView();
    }

    @Override
    public void onDestroy() {
        BriroRelLog.logError("SpinWebFragment onDestroy");
        if(mViewController != null){
            mViewController.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * This is not a framework callback, so the hosting activity has to forward its activity
     * results here for the controller to see them.
     */
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if (mViewController != null) {
            mViewController.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        BriroRelLog.logError("SpinWebFragment onPause");
        if(mViewController != null){
            mViewController.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        BriroRelLog.logError("SpinWebFragment onResume");
        if(mViewController != null){
            mViewController.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        BriroRelLog.logError("SpinWebFragment onStart");
        mViewController.onStart();
    }
}
