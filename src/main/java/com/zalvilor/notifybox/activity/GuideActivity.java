/*
 * Runs the first-use guide: GuideMgrFragment fills rl_guide_content_root under a colored toolbar,
 * and the next button leads on to NotificationListActivity. Expanding the search action swaps in
 * SearchFragment and a white toolbar with an up arrow; collapsing it swaps the guide fragment
 * back. searchActive, set by those expand and collapse callbacks, decides whether query text is
 * forwarded to searchListener and whether the search_bg overlay shows. searchInput comes from the
 * options menu, and showSearchFragment is reached only from the expand callback, after the menu
 * exists.
 */
package com.zalvilor.notifybox.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.analytics.EventTracker;
import com.zalvilor.notifybox.appmgmt.GuideMgrFragment;
import com.zalvilor.notifybox.appmgmt.SearchFragment;
import com.zalvilor.notifybox.callback.TextListener;
import com.zalvilor.notifybox.common.activity.BaseActivity;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.Logger;

public class GuideActivity extends BaseActivity {

    private Toolbar toolbar;
    private FragmentManager fragmentManager;
    /**
     * Tags let each show method reuse a fragment the manager already holds, such as one restored
     * after recreation, instead of creating a new one.
     */
    private final String manualFragmentTag = "key_manual_mgr_fragment";
    private final String searchFragmentTag = "key_search_fragment";
    private MenuItem searchMenuItem;
    /**
     * True only between the search action's expand and collapse callbacks.
     */
    private boolean searchActive;
    private SearchFragment searchFragment;
    private Button nextButton;
    private EditText searchInput;
    /**
     * Set in showSearchFragment, which the expand callback calls after searchActive is already
     * true.
     */
    private TextListener searchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initViews();
    }

    private void initViews() {
        Logger.debugTrace("GuideActivity onCreate initView ");
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        fragmentManager = getSupportFragmentManager();
        showManualFragment();
        nextButton = (Button) findView(R.id.id_guide_fir_nxt_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without notification listener access the user is asked in a dialog; with it, the
                // guide is marked done and the list screen opens.
                if (!AppUtils.isNotificationListenerEnabled(GuideActivity.this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GuideActivity.this);
                    builder.setTitle(R.string.permission_dialog_title);
                    builder.setMessage(R.string.permission_dialog_message);
                    // OK logs the grant event and opens the list screen but, unlike the branch
                    // below, does not call setNeedGuide.
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (GuideActivity.this != null && !GuideActivity.this.isFinishing()) {
                                dialog.dismiss();
                            }
                            EventTracker.newEvent("first_permission_get").addParam("status", "yes").send();
                            Logger.logEvent("first_permission_get , status = yes");
                            Intent intent = new Intent(GuideActivity.this, NotificationListActivity.class);
                            // finish() removes the guide, so going back from the list screen
                            // doesn't return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    });
                    // Cancel only logs a refusal; the user stays on the guide and can tap next
                    // again.
                    builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (GuideActivity.this != null && !GuideActivity.this.isFinishing()) {
                                dialog.dismiss();
                            }
                            EventTracker.newEvent("first_permission_get").addParam("status", "no").send();
                            Logger.logEvent("first_permission_get , status = no");
                        }
                    });
                    AlertDialog dialog = builder.create();
                    // The dialog is shown only while the activity is not finishing, and its
                    // buttons are recolored after show() because AlertDialog creates them then.
                    if (GuideActivity.this != null && !GuideActivity.this.isFinishing() && !dialog.isShowing()) {
                        dialog.show();
                        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (null != positiveButton) {
                            positiveButton.setTextColor(getResources().getColor(R.color.dialog_positive));
                        }
                        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (null != negativeButton) {
                            negativeButton.setTextColor(getResources().getColor(R.color.dialog_negative));
                        }
                    }
                } else {
                    AppUtils.setNeedGuide(GuideActivity.this, false);
                    Intent intent = new Intent(GuideActivity.this, NotificationListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

            }
        });

    }

    private void showManualFragment() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Reuses the fragment already registered under the tag if there is one; otherwise a new
        // one is made.
        GuideMgrFragment mgrFragment = (GuideMgrFragment) fragmentManager.findFragmentByTag(manualFragmentTag);
        if (mgrFragment == null) {
            Logger.debugTrace("Guide : MgrFragment newInstance -------------");
            mgrFragment = GuideMgrFragment.newInstance(1);
        }
        // replace removes whatever fragment the container holds, so switching back and forth keeps
        // one fragment on screen.
        transaction.replace(R.id.rl_guide_content_root, mgrFragment, manualFragmentTag);
        transaction.commit();
        // Guide mode: primary-colored toolbar and no up arrow, undoing what showSearchFragment
        // sets.
        toolbar.setBackgroundResource(R.color.colorPrimary);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

    }

    private void showSearchFragment() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        searchFragment = (SearchFragment) fragmentManager.findFragmentByTag(searchFragmentTag);
        if (searchFragment == null) {
            Logger.debugTrace("Guide :  SearchFragment newInstance -------------");
            searchFragment = SearchFragment.newInstance();
        }
        transaction.replace(R.id.rl_guide_content_root, searchFragment, searchFragmentTag);
        transaction.commit();
        Logger.debugTrace("gotoSearchFragment   searchFragment = " + searchFragment);
        // Query changes reach it only while searchActive is true.
        setSearchListener(searchFragment);

        //getFocus
        searchInput.requestFocus();

        // Search mode: white toolbar with the up arrow shown, using the black back icon.
        toolbar.setBackgroundResource(R.color.white);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back_black);
        }
    }

    /**
     * Public so another TextListener can be plugged in; the last one set receives query changes.
     */
    public void setSearchListener(TextListener listener) {
        searchListener = listener;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.guide_menu, menu);
        // Links the SearchView to this activity's searchable configuration from SearchManager.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.guide_action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The inner text field is looked up by the support library's view id so its color can be
        // set, and it is kept for requestFocus in showSearchFragment.
        searchInput = (EditText) searchView.findViewById(R.id.search_src_text);
        Logger.debugTrace("GuideActivity onCreateOptionsMenu  editText = " + searchInput);
        searchInput.setTextColor(getResources().getColor(R.color.black));
        // The hint is colored through an HTML font tag, since Html.fromHtml returns styled text
        // that setQueryHint accepts as a CharSequence.
        searchView.setQueryHint(Html.fromHtml("<font color = #61000000>" + getResources().getString(R.string.action_search) + "</font>"));
        searchView.setAlpha(0.5f);
        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(R.drawable.clear_search);
        // The built-in search icon and submit area are hidden, and the search bar is stretched to
        // the full width.
        searchView.findViewById(R.id.search_button).setVisibility(View.GONE);
        ((LinearLayout) searchView.findViewById(R.id.submit_area)).setVisibility(View.GONE);
        ((LinearLayout) searchView.findViewById(R.id.search_bar)).setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning true marks the submit as handled, so the SearchView takes no default
                // action such as launching a search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.debugTrace("onQueryTextChange newText = " + newText);
                if (searchActive) {
                    // search_bg shows over the content while the query is empty and hides once
                    // text is typed.
                    if (TextUtils.isEmpty(newText)) {
                        findView(R.id.search_bg).setVisibility(View.VISIBLE);
                    } else {
                        findView(R.id.search_bg).setVisibility(View.GONE);
                    }
                    searchListener.onTextChanged(newText);
                    Logger.debugTrace("onQueryTextChange searchFragment = " + searchFragment);
                } else {
                    // Outside search mode the text is not forwarded and the overlay stays hidden.
                    findView(R.id.search_bg).setVisibility(View.GONE);
                }
                // false lets the SearchView handle the change itself as well.
                return false;
            }
        });
//设置控件展开和合拢回调函数
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {


            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                //展开SearchView
                searchActive = true;
                findView(R.id.search_bg).setVisibility(View.VISIBLE);
                // The next button is hidden during search and shown again on collapse.
                nextButton.setVisibility(View.GONE);
                // Caps the expanded SearchView's width at searchview_src_text_min_width.
                searchView.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.searchview_src_text_min_width));
                Logger.debugTrace("Search Menu Expand , searchView.getMaxWidth(); = " + searchView.getMaxWidth());

                // GoToSearchFragment
                showSearchFragment();
                // Returning true lets the action view expand; the collapse callback likewise
                // returns true to allow it.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                //点击关闭SearchView
                searchActive = false;
                findView(R.id.search_bg).setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                Logger.debugTrace("Search Menu Collapse");
                // Navigate out SearchFragment , and revert status;
                showManualFragment();

                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

}
