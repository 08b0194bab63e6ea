/*
 * Settings screen. A checkbox row turns NotifyBoxEngine on or off and records the choice for
 * analytics, and three more rows open the app management (ManualMgrActivity), feedback and about
 * screens. The checkbox starts from AppUtils.getLocalNtFlag; everything else reacts only to
 * clicks.
 */
package com.zalvilor.notifybox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.analytics.EventTracker;
import com.zalvilor.notifybox.common.activity.BaseActivity;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.core.NotifyBoxEngine;

public class SettingActivity extends BaseActivity{
    private CheckBox statusCheck;
    private LinearLayout statusItem,appItem,feedbackItem,aboutItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);
        Toolbar toolbar =(Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.setting);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        statusItem = (LinearLayout)findView(R.id.notiStatus);
        statusCheck = (CheckBox) findView(R.id.status);
        // Set before the listener is attached, so loading the stored flag neither calls
        // setNotifyBoxEnabled nor sends an event.
        statusCheck.setChecked(AppUtils.getLocalNtFlag(this));
        // A click anywhere on the row goes through performClick, so the checkbox toggles and its
        // change listener runs just as it does for a direct tap.
        statusItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusCheck.performClick();
            }
        });
        statusCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The engine is updated first; the event then records yes or no for the new state.
                NotifyBoxEngine.getInstance().setNotifyBoxEnabled(isChecked);
                if(isChecked){
                    EventTracker.newEvent("settings_persistent_notification").addParam("status","yes").send();
                    Logger.logEvent("settings_persistent_notification , status = yes");
                }else{
                    EventTracker.newEvent("settings_persistent_notification").addParam("status","no").send();
                    Logger.logEvent("settings_persistent_notification , status = no");
                }

            }
        });


        appItem = (LinearLayout)findView(R.id.notiApp);
        appItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row starts its screen with an explicit intent that carries no extras.
                Intent intent = new Intent(SettingActivity.this, ManualMgrActivity.class);
                startActivity(intent);
            }
        });

        feedbackItem = (LinearLayout)findView(R.id.notiFeedback);
        feedbackItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this,FeedbackActivity.class);
                startActivity(intent);
            }
        });
        aboutItem = (LinearLayout) findView(R.id.notiAbout);
        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this,AboutActivity.class);
                startActivity(intent);
            }
        });

    }


    /**
     * Every menu item, including the home arrow, acts as back; returning false reports the item as
     * not consumed.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ){
        onBackPressed();
        return false;
    }
}
