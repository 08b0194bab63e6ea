/*
 * Wraps one Toast that shows a custom layout at the bottom of the screen. The text view is
 * stretched to the full screen width, with a fixed height taken from resources. show reuses that
 * toast, swaps its text and shows it; cancel hides it.
 */
package com.zalvilor.notifybox.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.notifybox.R;

public class FeedbackToast {

	private Toast toast;
	private Activity activity;
	private TextView messageView;

	public FeedbackToast(Activity activity) {
		this.activity = activity;
		LayoutInflater inflater = this.activity.getLayoutInflater();
		View bgLayout = inflater.inflate(R.layout.feedback_toast, null);

		WindowManager wm = (WindowManager) this.activity
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// The width comes from the default display's metrics in pixels, so the message bar spans
		// the screen.
		int screenWidth = dm.widthPixels;

		this.messageView = (TextView) bgLayout
				.findViewById(R.id.feedback_toast);
		this.messageView.setLayoutParams(new LinearLayout.LayoutParams(
				screenWidth, this.activity.getResources()
						.getDimensionPixelOffset(R.dimen.feedback_toast_height)));

		// Built with new Toast and setView so that the inflated layout replaces the standard toast
		// look.
		this.toast = new Toast(this.activity);
		this.toast.setGravity(Gravity.BOTTOM, 0, 0);
		this.toast.setDuration(Toast.LENGTH_SHORT);

		this.toast.setView(bgLayout);
	}

	public void show(String message) {
		// The constructor always sets toast, so the makeText fallback only applies if the field is
		// null.
		if (this.toast == null) {
			this.toast = Toast.makeText(this.activity, message,
					Toast.LENGTH_SHORT);
		} else {
			this.messageView.setText(message);
			this.toast.setDuration(Toast.LENGTH_SHORT);
		}
		this.toast.show();
	}

	public void cancel() {
		if (toast != null) {
			this.toast.cancel();
		}
	}

}
