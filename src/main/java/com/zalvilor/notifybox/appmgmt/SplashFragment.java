/*
 * Shows a splash screen: the fragment inflates its splash layout and adds no behavior of its own.
 * It is built through newInstance and only calls the superclass when its view is created.
 */
package com.zalvilor.notifybox.appmgmt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.common.fragment.PlaceholderFragment;

public class SplashFragment extends PlaceholderFragment {

    /**
     * The fragment gets an empty argument bundle through setArguments(args).
     */
    public static SplashFragment newInstance() {
        Bundle args = new Bundle();
        SplashFragment fragment = new SplashFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached to the container here; the fragment system adds it.
        return inflater.inflate(R.layout.splash_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
