/*
 * Fragment that only shows a loading layout. onCreateView inflates it without attaching it to the
 * container, so the fragment system does the attaching.
 */
package com.zalmevik.ui.activity.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmevik.R;
import com.zalmevik.core.framework.ZalmeVikFragment;

public class MainpagerLoading extends ZalmeVikFragment {

    public MainpagerLoading() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mainpager_fragment_loading,
                container, false);
    }
}
