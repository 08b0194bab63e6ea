/*
 * Shows the about screen: a toolbar with an up arrow, the app version, and two underlined links
 * that both open PrivacyPolicyActivity. The two links are told apart only by the "privacy" extra,
 * 0 for the EULA and 1 for the privacy policy.
 */
package com.zalvilor.notifybox.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.common.activity.BaseActivity;
import com.zalvilor.notifybox.common.utils.AppVersion;
import com.zalvilor.notifybox.common.utils.Logger;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private TextView versionView;
    private TextView eulaView;
    private TextView privacyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        bindListeners();
    }

    private void initViews() {

        Toolbar toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Elevation 0 removes the action bar's shadow under the toolbar.
            actionBar.setElevation(0.0F);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
            actionBar.setTitle(R.string.noti_about);
        }
        // setFlags replaces every paint flag with the underline flag alone, so anti-aliasing has
        // to be turned back on after it, not before; the privacy link below repeats the same
        // order.
        eulaView = (TextView) findView(R.id.tv_aboutEULA);
        //下划线
        eulaView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        //防锯齿
        eulaView.getPaint().setAntiAlias(true);
        // Lets any link spans inside the view's text respond to taps.
        eulaView.setMovementMethod(LinkMovementMethod.getInstance());

        privacyView = (TextView) findView(R.id.tv_aboutPrivacyPolicy);
        privacyView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyView.getPaint().setAntiAlias(true);
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());

        versionView = (TextView) findView(R.id.tv_aboutAppVersion);
        Logger.debugTrace("about version build = " + AppVersion.getBuildNumber() + " ;  VER = " + AppVersion.getVersionName());
        // The version name is formatted into the setting_about_version string; the build number is
        // only logged.
        versionView.setText(getResources().getString(R.string.setting_about_version, AppVersion.getVersionName()));
    }

    private void bindListeners() {
        eulaView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Both cases build the same intent; the "privacy" extra is the one value that tells
            // PrivacyPolicyActivity which document was chosen.
            case R.id.tv_aboutEULA:
                Intent eulaIntent = new Intent(this, PrivacyPolicyActivity.class);
                eulaIntent.putExtra("privacy", 0);
                startActivity(eulaIntent);
                break;
            case R.id.tv_aboutPrivacyPolicy:

                Intent policyIntent = new Intent(this, PrivacyPolicyActivity.class);
                policyIntent.putExtra("privacy", 1);
                startActivity(policyIntent);
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the home arrow counts as handled after going back; any other item is
        // left to the superclass and its answer is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
