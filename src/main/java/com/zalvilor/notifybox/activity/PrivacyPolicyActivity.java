/*
 * Shows either the EULA or the privacy policy, read from assets and chosen by the int extra
 * "privacy": 0 for the EULA, 1 for the policy. Any other value, including -1 when the extra is
 * missing, leaves the title, content and action bar title as they are.
 */
package com.zalvilor.notifybox.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.common.activity.BaseActivity;
import com.zalvilor.notifybox.common.utils.AssetUtils;
import com.zalvilor.notifybox.common.utils.Logger;

public class PrivacyPolicyActivity extends BaseActivity
{

    private TextView contentView;
    private TextView titleView;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_privacy_policy );
        Toolbar toolbar = ( Toolbar )findView( R.id.toolbar );
        setSupportActionBar( toolbar );
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setHomeButtonEnabled( true );
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeAsUpIndicator( R.drawable.ic_back );
            // Elevation 0 removes the action bar's shadow.
            actionBar.setElevation( 0 );
        }
        titleView = ( TextView )findView( R.id.tv_title );
        titleView.setTypeface( Typeface.defaultFromStyle( Typeface.BOLD ) );
        contentView = ( TextView )findView( R.id.tv_content );
        showContent();
    }

    private void showContent()
    {
        Intent intent = getIntent();
        int flag = intent.getIntExtra( "privacy", -1 );
        if ( flag == 0 )
        {
            titleView.setText( R.string.setting_about_eula_title );
            contentView.setText( loadText( 0 ) );
        }
        else if ( flag == 1 )
        {
            titleView.setText( R.string.setting_about_policy_title );
            contentView.setText( loadText( 1 ) );
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            if ( flag == 0 )
            {
                actionBar.setTitle( getString( R.string.setting_about_eula ) );
            }
            else if ( flag == 1 )
            {
                actionBar.setTitle( getString( R.string.setting_about_policy ) );
            }
        }

    }

    /**
     * Reads the asset file that matches flag and returns an empty string for any other flag. For
     * the EULA, a trailing literal "null" is cut off, so "Terms...null" becomes "Terms...".
     */
    private String loadText( int flag )
    {
        String eulaText = "";
        if ( flag == 0 )
        {
            eulaText = AssetUtils.readAssetText( this, "EULA.txt" );
            if(eulaText.endsWith( "null" )){
                eulaText = eulaText.substring( 0 ,eulaText.length()-4 );
            }
            Logger.debugTrace( "eula text = " + eulaText );
        }
        else if ( flag == 1 )
        {
            eulaText = AssetUtils.readAssetText( this, "Privacy_Policy.txt" );
            Logger.debugTrace( "policy text = " + eulaText );
        }

        return eulaText;
    }

    /**
     * Home finishes the activity; every item, home or not, is reported as handled by returning
     * true.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();
        switch ( id )
        {
            case android.R.id.home:
            {
                finish();
                break;
            }
        }
        return true;
    }
}
