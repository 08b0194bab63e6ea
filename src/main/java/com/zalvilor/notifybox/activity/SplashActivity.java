/*
 * Decides at launch whether a guide is needed. If AppUtils reports no guide, it goes straight to
 * NotificationListActivity. Otherwise it shows a splash fragment over translucent system bars and
 * waits about two seconds. SplashHandler drives that wait by reposting message 1 once a second and
 * lowering the shared countdown field. An upgrade broadcast is sent on every creation, before
 * either path.
 */
package com.zalvilor.notifybox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.Window;
import android.view.WindowManager;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.appmgmt.SplashFragment;
import com.zalvilor.notifybox.common.activity.BaseActivity;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.WeakHandler;

public class SplashActivity extends BaseActivity {

    private final String splashFragmentTag = "key_splash_fragment";
    private WeakHandler handler;
    private int countdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        sendUpgradeBroadcast();

        boolean needGuide = AppUtils.getNeedGuide(this);
        if (!needGuide) {
            Intent intent = new Intent();
            // NEW_TASK with CLEAR_TOP opens the list screen, and finish() keeps the splash off the
            // back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(SplashActivity.this, NotificationListActivity.class);
            startActivity(intent);
            finish();
        } else {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Seconds of splash left; SplashHandler lowers it on each tick.
            countdown = 2;

            FragmentManager fm = getSupportFragmentManager();
            // Looking the fragment up by tag first means a fragment restored by the
            // FragmentManager after recreation is reused instead of being added a second time.
            SplashFragment splashFragment = (SplashFragment) fm.findFragmentByTag(splashFragmentTag);
            if (splashFragment == null) {
                splashFragment = SplashFragment.newInstance();
                fm.beginTransaction().add(R.id.splash_root, splashFragment, splashFragmentTag)
                        .commit();
            }
            if (AppUtils.getNeedGuide(this)) {
            }

            handler = new SplashHandler(this);
            // The first tick comes after 1000 ms. With countdown 2, tick one lowers it to 1 and
            // reposts; tick two finds it not above 1 and navigates, so the splash lasts about 2000
            // ms.
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    private void sendUpgradeBroadcast() {
        // Sent on every onCreate, whichever path follows, with upgrade_mode fixed at 1.
        Intent intent = new Intent("com.zalvilor.notifybox.UPGRADE");
        intent.putExtra("upgrade_mode", 1);
        sendBroadcast(intent);
    }

    private class SplashHandler extends WeakHandler<SplashActivity> {

        public SplashHandler(SplashActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = getReference().get();
            // Ticks that arrive after the activity is gone or finishing do nothing.
            if (activity != null && !activity.isFinishing()) {
                switch(msg.what) {
                    case 1:
                        if (countdown > 1) {
                            countdown--;
                            handler.sendEmptyMessageDelayed(1, 1000);
                        } else {
                            // The guide flag is read again when the countdown ends, so the next
                            // screen follows its value at that moment.
                            boolean needGuide = AppUtils.getNeedGuide(activity);
                            Intent intent = new Intent();
                            if (needGuide) {
                                intent.setClass(activity, GuideActivity.class);
                            } else {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setClass(activity, NotificationListActivity.class);
                            }
                            startActivity(intent);
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
