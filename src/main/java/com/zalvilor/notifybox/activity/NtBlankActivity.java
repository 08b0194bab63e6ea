/*
 * Opens the system notification listener settings over a blank layout, with no animation and kept
 * out of recents, then finishes when the user comes back (onRestart). If started with the extra
 * finish_tag set to true, it finishes at once instead.
 */
package com.zalvilor.notifybox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.zalvilor.notifybox.R;

public class NtBlankActivity extends Activity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.blank_layout );
        if ( !getIntent().getBooleanExtra( "finish_tag", false ) )
        {
            Intent intent = new Intent( Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS );
            intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
            startActivity( intent );
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        finish();
    }
}
