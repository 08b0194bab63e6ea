/*
 * Gives every screen one shared AppCompatActivity parent; its only helper returns an untyped View
 * for an id, so callers cast the result themselves.
 */
package com.zalvilor.notifybox.common.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base of every screen: an AppCompatActivity whose screens set a Toolbar as their action bar.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Looks up a view of this screen's content by id; null when there is none.
     */
    public View findView(int id) {
        return findViewById(id);
    }
}
