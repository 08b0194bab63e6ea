/*
 * An empty support-library Fragment subclass with no added behavior.
 */
package com.zalvilor.notifybox.common.fragment;

import android.support.v4.app.Fragment;

public class PlaceholderFragment extends Fragment {
	
}
