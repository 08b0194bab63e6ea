/*
 * Lets the user write a comment of up to 200 characters and an optional email, then sends them
 * through FeedbackApi. The text watcher keeps a live character count, trims anything past the
 * limit and enables the submit menu item only while the comment is non-empty. submit() checks
 * network, empty comment and email format in that order; a valid submission shows the loading view
 * and starts a FeedbackThread, which reads the comments and email fields stored on the activity.
 * The API callback posts a message to FeedbackHandler, which hides the loading view, toasts the
 * result and, on a response, closes the screen 1.8 seconds later.
 */
package com.zalvilor.notifybox.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.analytics.EventTracker;
import com.zalvilor.notifybox.common.activity.BaseActivity;
import com.zalvilor.notifybox.common.utils.EmailValidator;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.common.utils.NetworkUtils;
import com.zalvilor.notifybox.common.view.FeedbackToast;
import com.zalvilor.notifybox.common.view.LoadingView;
import com.zalvilor.notifybox.net.api.feedback.FeedbackApi;
import com.zalvilor.notifybox.net.http.NetError;
import com.zalvilor.notifybox.net.http.Response;
import com.zalvilor.notifybox.net.http.ResponseCallback;

import java.lang.ref.WeakReference;

public class FeedbackActivity extends BaseActivity {

    private Toolbar toolbar;
    private EditText commentInput;
    private EditText emailInput;
    private MenuItem submitItem;
    /**
     * Created lazily in sendOrShowError on the UI thread, before the first FeedbackThread starts,
     * so the thread's callback always has a handler to post to.
     */
    private Handler handler;
    /**
     * Filled by submit() just before a send and read later by FeedbackThread, so they hold the
     * text as it was when submit was pressed.
     */
    private String comments;
    private String email;
    private ImageView topLine;
    private ImageView bottomLine;
    private FeedbackToast toast;
    private TextView inputCountView;
    /**
     * The toast text in the watcher spells this limit out as 200 separately, so the two must
     * change together.
     */
    private final int maxLength = 200;
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        initViews();
        bindListeners();
    }

    private void initViews() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.feedback);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        }

        commentInput = (EditText) findView(R.id.et_comments);
        emailInput = (EditText) findView(R.id.et_email);
        emailInput.setFocusable(true);
        topLine = (ImageView) findView(R.id.iv_line1);
        bottomLine = (ImageView) findView(R.id.iv_line2);
        inputCountView = (TextView) findView(R.id.tv_inputCount);
        inputCountView.setText(getResources().getString(R.string.feedback_input_count, 0));
        loadingView = (LoadingView) findView(R.id.loadingView);
    }

    private void bindListeners() {
        // Focus on the comment box recolors bottomLine, and focus on the email box recolors
        // topLine; losing focus restores line_default.
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    bottomLine.setBackgroundResource(R.color.list_item_time_circle);
                    bottomLine.setMaxHeight(2);
                } else {
                    bottomLine.setBackgroundResource(R.color.line_default);
                }
            }
        });

        commentInput.addTextChangedListener(textWatcher);

        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    topLine.setBackgroundResource(R.color.list_item_time_circle);
                    topLine.setMaxHeight(2);
                } else {
                    topLine.setBackgroundResource(R.color.line_default);
                }
            }
        });

    }

    TextWatcher textWatcher = new TextWatcher() {
        // Set in onTextChanged, which runs before afterTextChanged for every edit, so it is
        // non-null when afterTextChanged reads its length.
        private CharSequence text;
        private int start;
        private int end;
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            Logger.debugTrace("onTextChanged  s = " + s);
            text = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            start = commentInput.getSelectionStart();
            end = commentInput.getSelectionEnd();
            // The count is shown before trimming, so a paste that overflows briefly shows more
            // than 200 until the setText below re-enters the watcher with the trimmed text.
            inputCountView.setText(getResources().getString(R.string.feedback_input_count, text.length()));
            Logger.debugTrace("afterTextChanged  length = " + text.length() + ","
                    + "start = " + start + ","
                    + "editEnd = " + end);
            // Any non-empty comment enables submit, including one over the limit that is trimmed
            // next.
            updateSubmitButton(text.length() > 0);
            if (text.length() > maxLength) {
                Toast.makeText(FeedbackActivity.this, "Your comment number should be within 200.", Toast.LENGTH_SHORT).show();
                // Removes the characters past maxLength before the cursor, up to the selection end.
                // Typing a 201st character at the end gives start = end = 201, so 200..201 is
                // deleted; pasting 3 characters at 100 into 199 gives 103, so 101..103 is deleted.
                // The delete re-enters this watcher, which sets start to the cursor after it, and
                // the setText below re-enters it with 200 characters, which passes the check.
                s.delete(start - (text.length() - maxLength), end);
                // Kept in a local because the setText call re-enters this watcher, which
                // overwrites the start field.
                int tempSelection = start;
                commentInput.setText(s);
                commentInput.setSelection(tempSelection);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback_menu, menu);
        // The submit action is taken as the first menu item, and it starts disabled.
        submitItem = menu.getItem(0);
        updateSubmitButton(false);
        return true;
    }

    private void updateSubmitButton(boolean isOpen) {
        if (submitItem != null) {
            submitItem.setEnabled(isOpen);
            // The title is rebuilt from its plain string each time, so the previous call's spans
            // are dropped rather than stacked; enabled gives white text, disabled gives gray4,
            // both at text_size_14.
            SpannableString spanString = new SpannableString(submitItem.getTitle().toString());
            spanString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_size_14)),
                    0, spanString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(getResources().getColor(isOpen ? R.color.white : R.color.gray4)), 0,
                    spanString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            submitItem.setTitle(spanString);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_submit:
                submit();
                break;
            default:
                break;
        }
        // The superclass is called even for handled items, and its result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Logger.debugTrace(" getCurrentFocus = " + getCurrentFocus());
        // The keyboard can only be hidden through a focused view's window token, so nothing is
        // done when no view has focus.
        if (getCurrentFocus() != null)
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        comments = commentInput.getText().toString();
        email = emailInput.getText().toString();

        // Network is checked first, so with no connection the dialog appears even for an empty
        // comment. No network and an empty comment both log status no, while a bad email only
        // shows a toast and logs nothing; sent requests log in the callback.
        if (!NetworkUtils.isNetworkConnected(this)) {
            EventTracker.newEvent("feedback_submit").addParam("status", "no").send();
            Logger.logEvent("feedback_submit , status = no");
            showConnectFailDialog();
        } else if (TextUtils.isEmpty(comments)) {
            sendOrShowError(false, R.string.comment_null);
            EventTracker.newEvent("feedback_submit").addParam("status", "no").send();
            Logger.logEvent("feedback_submit , status = no");
        } else if (!TextUtils.isEmpty(email)) {
            if (!EmailValidator.isValid(email)) {
                sendOrShowError(false, R.string.email_format_error);
            } else {
                // The success message id travels through the thread and back in msg.arg1, and is
                // shown only when the server answers with code 200.
                sendOrShowError(true, R.string.feedback_submit_success);
            }
        } else {
            sendOrShowError(true, R.string.feedback_submit_success);
        }

    }

    /**
     * text is a string resource id: the error message shown at once when isSend is false, or the
     * success message passed on to the send when it is true.
     */
    private void sendOrShowError(boolean isSend, int text) {
        if (isSend) {
            Logger.debugTrace("sendRequest");
            showLoading();
            if (handler == null) {
                handler = new FeedbackHandler(this);
            }
            FeedbackThread feedbackThread = new FeedbackThread(this, text);
            feedbackThread.start();
        } else {
            showToast(getString(text));
        }
    }

    private void showToast(String msg) {
        // One FeedbackToast is reused for every message so onBackPressed can cancel the one on
        // screen.
        if (toast == null) {
            toast = new FeedbackToast(this);
        }
        Logger.debugTrace("feedbackToast  = " + toast);
        toast.show(msg);
    }

    private void showConnectFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.feedback_connect_fail_dialog, null);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.dialog_ok, null);
        final AlertDialog dialog = builder.create();
        // Touches outside don't close it; the OK button dismisses it through the listener set
        // below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // getButton is read after show(), since AlertDialog creates its button views only when
        // shown.
        Button posBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (null != posBtn) {
            posBtn.setTextColor(getResources().getColor(R.color.dialog_positive));
        }

        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }


    /**
     * Static with a weak reference, so messages still queued after the activity closes don't keep
     * it in memory; they do nothing once it has been collected.
     */
    static class FeedbackHandler extends Handler {
        private WeakReference<FeedbackActivity> activityRef;

        private FeedbackHandler(FeedbackActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final FeedbackActivity activity = activityRef.get();
            if (activity != null) {
                // The loading view is hidden for every message while the activity is still
                // reachable, success or failure.
                activity.hideLoading();
                switch (msg.what) {
                    // what 0 carries the API Response in obj and the success string id in arg1;
                    // what 1 is a failure with no payload.
                    case 0:
                        Response apiResponse = (Response) msg.obj;
                        if (apiResponse != null) {
                            // The code is compared as the string "200"; any other code shows no
                            // toast, yet the screen still closes 1800 ms after any non-null
                            // response.
                            if (apiResponse.getCode().equals("200")) {
                                activity.showToast(activity.getString(msg.arg1));
                            }
                            //延迟关闭页面
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(activity != null){
                                        activity.finish();
                                    }
                                }
                            }, 1800);
                        }

                        break;
                    case 1:
                        activity.showToast(activity.getString(R.string.feedback_submit_no_net));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Not static, so it reads the activity's comments, email and handler fields directly when
     * run() executes.
     */
    class FeedbackThread extends Thread {

        private Context context;
        private int messageResId;

        private FeedbackThread(Context context, int messageResId) {
            this.context = context;
            this.messageResId = messageResId;
        }

        @Override
        public void run() {
            super.run();
            Logger.debugTrace("FeedbackThread -------------- run -----");
            // Results are posted as messages to handler, which runs on the UI thread's looper,
            // rather than touching views inside the callback.
            FeedbackApi.send(context, comments, email, new ResponseCallback<Response<Object>>() {
                @Override
                public void onSuccess(Response<Object> apiResponse) {
                    Logger.debugTrace("RequestCallBack onSuccess -----------");
                    Message msg = Message.obtain();
                    msg.obj = apiResponse;
                    msg.arg1 = messageResId;
                    msg.what = 0;
                    handler.sendMessage(msg);
                    EventTracker.newEvent("feedback_submit").addParam("status", "yes").send();
                    Logger.logEvent("feedback_submit , status = yes");
                }

                @Override
                public void onFailure(NetError error) {
                    Logger.debugTrace("RequestCallBack failed : " + error.getErrorMessage());
                    Message msg = Message.obtain();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    EventTracker.newEvent("feedback_submit").addParam("status", "no").send();
                    Logger.logEvent("feedback_submit , status = no");
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels the reused toast so it does not stay up after the screen is left.
        if (toast != null) {
            toast.cancel();
        }
        super.onBackPressed();
    }

    private void showLoading(){
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        loadingView.setVisibility(View.GONE);
    }
}
