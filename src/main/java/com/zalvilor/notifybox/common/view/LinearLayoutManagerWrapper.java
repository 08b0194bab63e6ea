/*
 * Passes its arguments to LinearLayoutManager unchanged and adds no behaviour, so lists that use
 * it lay out exactly as a plain LinearLayoutManager would.
 */
package com.zalvilor.notifybox.common.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The app's LinearLayoutManager for its lists.
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    public LinearLayoutManagerWrapper(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
