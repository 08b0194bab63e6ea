/*
 * Gives activities a progress dialog driven by Handler messages on the main looper. Message what
 * 0, with a "title_str" string in its data bundle, sets the dialog text and shows it. Message what
 * 1 hides it. Subclasses get onShowProgress and onHideProgress callbacks around these steps. The
 * handler and dialog are built in onCreate, so messages can be posted only after a subclass has
 * run super.onCreate.
 */
package com.zalvilor.notifybox.common.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalvilor.notifybox.common.utils.WeakHandler;

public abstract class ProgressActivity extends BaseActivity {
    private Handler handler;
    private boolean loading = false;
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Binding to the main looper makes handleMessage run on the UI thread, even when messages
        // are sent from worker threads.
        handler = new ProgressHandler(this, getMainLooper());
        progressDialog = new ProgressDialog(this);
    }

    private class ProgressHandler extends WeakHandler<ProgressActivity> {

        public ProgressHandler(ProgressActivity reference, Looper loop) {
            super(reference, loop);
        }

        @Override
        public void handleMessage(Message msg) {
            ProgressActivity target = this.getReference().get();
            if (target == null || target.isFinishing()) {
                return;
            }
            switch (msg.what) {
                // show the progress dialog
                case 0: {
                    String value = msg.getData().getString("title_str");
                    progressDialog.setMessage(value);
                    progressDialog.show();
                    // The subclass hook runs after show(), while the hide case calls
                    // onHideProgress before hide().
                    onShowProgress();
                    break;
                }
                // hide the progress dialog
                case 1:
                    onHideProgress();
                    progressDialog.hide();
                    break;
            }
        }
    }

    protected abstract void onShowProgress();

    protected abstract void onHideProgress();

}
