/*
 * Shows a full-screen overlay inflated from window_permit through the application's WindowManager
 * as a TYPE_TOAST window. The overlay is removed after 4 seconds or on the first touch. One shared
 * instance holds the overlay view and the showing flag. show adds the view and queues a removeWhat
 * message, whose PermitHandler calls dismiss; a second show while the overlay is visible only
 * queues another delayed dismiss. Before adding the view, show reads the status bar height by
 * reflection and passes it to StatusBarUtils.
 */
package com.zalvilor.notifybox.common.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.common.utils.StatusBarUtils;
import com.zalvilor.notifybox.common.utils.WeakHandler;

import java.lang.reflect.Field;

/**
 * 
 * 类描述：需要权限的软件 浮框提示框
 *
 */

public class PermitWindowManager {
	
	/**
	 * Created by the first getInstance call; contexts passed to later calls are ignored.
	 */
	private static PermitWindowManager instance = null;
	
	/**
	 * Used to inflate the overlay and read resources; only the WindowManager is taken from the
	 * application context.
	 */
	private Context context;

	/**
	 * permitView
	 */
	private LinearLayout permitView;
	
	/**
	 * showing
	 */
	private boolean showing = false;

	/**
	 * windowManager
	 */
	private WindowManager windowManager;
	/**
	 * Milliseconds the overlay stays up without a touch.
	 */
	private final long dismissDelay = 4000;
	/**
	 * orientation
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * A constant value, so it can serve as the case label in PermitHandler.
	 */
	private final int removeWhat = 10;
	private PermitHandler handler;
	private int screenLongSide = 0;
	private int screenShortSide = 0;

	private PermitWindowManager(Context context) {
		handler = new PermitHandler(this);
		this.context = context;
		windowManager = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		
		updateScreenSize();
	}

	/**
	 * getInstance
	 * 
	 * @param context
	 */
	public static synchronized PermitWindowManager getInstance(
			Context context) {
		// Synchronized, so concurrent first calls create a single instance.
		if (instance == null) {
			instance = new PermitWindowManager(context);
		}
		return instance;
	}

	public boolean isShowing() {
		// Both a live view and the flag are needed; dismiss clears both.
		return permitView != null && showing;
	}

	/**
	 * 浮框显示软件使用权限
	 */
	public synchronized void show() {
		if (isShowing()) {
			Logger.errorTrace("bShow is True");
			Message message = Message.obtain();
			message.what = removeWhat;
			// Earlier pending messages are not removed, so the first one still dismisses at its
			// original time; a repeat show does not extend the display.
			handler.sendMessageDelayed(message, dismissDelay);
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			// A new view is inflated each time, because dismiss drops the old one.
			permitView = (LinearLayout) inflater
					.inflate(R.layout.window_permit, null);
			updateScreenSize();
			
			WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
				1024,
				1024, 
				WindowManager.LayoutParams.TYPE_TOAST,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
			// The 1024 sizes given to the constructor are replaced here by MATCH_PARENT on both
			// axes.
			wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			// 0 when the reflective lookup fails.
			int statusBarHeight = getStatusBarHeight(context);	
			StatusBarUtils.setStatusBarHeight(statusBarHeight);	
			Logger.errorTrace("statusBarHeight  = " + statusBarHeight);
			wmParams.gravity = Gravity.CENTER;
			
			// Zero specs are UNSPECIFIED mode, so the view measures at its preferred size.
			permitView.measure(0, 0);
			permitView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Logger.errorTrace("mView onTouch removePermitWindow ......");
					dismiss();
					if (handler != null) {
						handler.removeMessages(removeWhat);
					}
					// Consumes the touch so it does not reach anything else.
					return true;
				}
			});
			windowManager.addView(permitView, wmParams);
			showing = true;
			// The auto-dismiss goes to the field handler, so a touch's removeMessages cancels it and
			// it cannot close an overlay shown again later.
			Message message = Message.obtain();
			message.what = removeWhat;
			handler.sendMessageDelayed(message, dismissDelay);
			Logger.errorTrace("end addView .....................");
		}
	}

	/**
	 * 关闭窗口
	 */
	public void dismiss() {
		// Repeated calls are no-ops, so the view is removed from the WindowManager at most once
		// per show.
		if (isShowing()) {
			windowManager.removeView(permitView);
			showing = false;
			permitView = null;
		}
	}

	/**
	 * getStatusBarHeight
	 * 
	 * @param context
	 * @return int
	 */
	private int getStatusBarHeight(Context context) {
		int statusBarHeightPix = 0;
		try {
			// Loads the framework's internal dimen class, reads the status_bar_height resource id
			// from it, then resolves that id to pixels; any exception leaves the result at 0.
			Class cl = Class.forName("com.android.internal.R$dimen");
			Object obj = cl.newInstance();
			Field field = cl.getField("status_bar_height");
			int dimenId = Integer.parseInt(field.get(obj).toString());
			statusBarHeightPix = context.getResources().getDimensionPixelSize(
					dimenId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeightPix;

	}

	/**
	 * 内部类
	 * 
	 * @see PermitWindowManager
	 */
	private class PermitHandler extends
			WeakHandler<PermitWindowManager> {

		public PermitHandler(PermitWindowManager instance) {
			super(instance);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// A removeWhat message dismisses the overlay; other codes are ignored.
			case removeWhat:
				Logger.errorTrace(" handleMessage  REMOVEPERMITWINDOW ");
				dismiss();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Landscape stores the max and min of the display's width and height in long and short;
	 * otherwise they swap, so a 1080x1920 portrait display gives long 1080 and short 1920.
	 */
	protected void updateScreenSize() {
		orientation = context.getResources().getConfiguration().orientation;
		int screenWidth = 0;
		int screenHeight = 0;
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenLongSide = Math.max(screenWidth, screenHeight);
			screenShortSide = Math.min(screenWidth, screenHeight);
		} else {
			screenLongSide = Math.min(screenWidth, screenHeight);
			screenShortSide = Math.max(screenWidth, screenHeight);
		}
	}
}
