/*
 * Shows a settings screen whose content area holds a GuideMgrFragment and swaps it for a
 * SearchFragment while the toolbar's search action is expanded. onCreate builds the toolbar and
 * shows the guide fragment. onCreateOptionsMenu then styles the SearchView, keeps its text field
 * in searchInput, and wires expand and collapse to showSearchFragment and showManualFragment.
 * While searchActive is true, each query change is passed to searchListener, which
 * showSearchFragment points at the search fragment. The search_bg view is visible only while
 * search is expanded and the query is empty.
 */
package com.zalvilor.notifybox.activity;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.appmgmt.GuideMgrFragment;
import com.zalvilor.notifybox.appmgmt.SearchFragment;
import com.zalvilor.notifybox.callback.TextListener;
import com.zalvilor.notifybox.common.activity.BaseActivity;
import com.zalvilor.notifybox.common.utils.Logger;

public class ManualMgrActivity extends BaseActivity
{
    private Toolbar toolbar;
    private FragmentManager fragmentManager;
    private SearchFragment searchFragment;
    /**
     * Both fragments are added under these tags, so findFragmentByTag returns the instance already
     * known to the manager and switching back and forth reuses it instead of creating a new one.
     */
    private final String manualFragmentTag = "key_manual_mgr_fragment";
    private final String searchFragmentTag = "key_search_fragment";
    /**
     * True from expand to collapse of the search action; decides whether query text is forwarded
     * to searchListener.
     */
    private boolean searchActive;

    private TextListener searchListener;

    /**
     * The SearchView's inner text field, set in onCreateOptionsMenu. showSearchFragment focuses
     * it, and showSearchFragment is reached only from the expand listener set up in that same
     * method.
     */
    private EditText searchInput;
    private MenuItem searchMenuItem;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_manual_mgr );
        initViews();
    }

    private void initViews()
    {
        Logger.debugTrace( "ManualMgrActivity onCreate initView " );
        toolbar = ( Toolbar )findView( R.id.toolbar );
        setSupportActionBar( toolbar );
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeAsUpIndicator( R.drawable.ic_back );
            actionBar.setTitle( R.string.noti_app );
        }

        fragmentManager = getSupportFragmentManager();
        showManualFragment();
    }

    /**
     * Replaces the content root with the guide fragment, reusing the tagged one if present, then
     * restores the colored toolbar and the ic_back arrow. Runs at start and again each time search
     * collapses.
     */
    private void showManualFragment()
    {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        GuideMgrFragment guideMgrFragment = ( GuideMgrFragment )fragmentManager.findFragmentByTag( manualFragmentTag );
        if ( guideMgrFragment == null )
        {
            Logger.debugTrace( "Setting : come into  MgrFragment -------------" );
            guideMgrFragment = GuideMgrFragment.newInstance( 2 );
        }
        fragmentTransaction.replace( R.id.rl_manualmgr_content_root, guideMgrFragment, manualFragmentTag );
        fragmentTransaction.commit();
        toolbar.setBackgroundResource( R.color.colorPrimary );
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeAsUpIndicator( R.drawable.ic_back );
        }
    }

    /**
     * Counterpart of showManualFragment for search: reuses or creates the search fragment, makes
     * it the receiver of query text, focuses the input, and switches to a white toolbar with the
     * black back arrow.
     */
    private void showSearchFragment()
    {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        searchFragment = ( SearchFragment )fragmentManager.findFragmentByTag( searchFragmentTag );
        if ( searchFragment == null )
        {
            Logger.debugTrace( "Setting : goto  SearchFragment -------------" );
            searchFragment = SearchFragment.newInstance();
        }
        fragmentTransaction.replace( R.id.rl_manualmgr_content_root, searchFragment, searchFragmentTag );
        fragmentTransaction.commit();

        // Set here so that query changes reaching onQueryTextChange while searchActive is true are
        // delivered to the search fragment.
        setSearchListener( searchFragment );
        searchInput.requestFocus();
        toolbar.setBackgroundResource( R.color.white );
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeAsUpIndicator( R.drawable.ic_back_black );
        }
    }

    public void setSearchListener( TextListener listener )
    {
        searchListener = listener;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.guide_menu, menu );

        SearchManager searchManager = ( SearchManager )getSystemService( Context.SEARCH_SERVICE );
        searchMenuItem = menu.findItem( R.id.guide_action_search );
        final SearchView searchView = ( SearchView )MenuItemCompat.getActionView( searchMenuItem );
        // Attaches this activity's searchable configuration to the SearchView.
        searchView.setSearchableInfo( searchManager.getSearchableInfo( getComponentName() ) );
        searchInput = ( EditText )searchView.findViewById( R.id.search_src_text );
        Logger.debugTrace( "GuideActivity onCreateOptionsMenu  editText = " + searchInput );
        searchInput.setTextColor( getResources().getColor( R.color.black ) );
        // The hint is built from an HTML font tag so it gets its own color, separate from the
        // black input text set just above.
        searchView.setQueryHint( Html.fromHtml( "<font color = #61000000>" + getResources().getString( R.string.action_search ) + "</font>" ) );
        searchView.setAlpha( 0.5f ); //make the searchview font lighter
        ImageView close = ( ImageView )searchView.findViewById( R.id.search_close_btn );
        close.setImageResource( R.drawable.clear_search );
        // Hides the inline search and submit buttons and stretches the search bar to full width,
        // leaving only the text field and the close button.
        searchView.findViewById( R.id.search_button ).setVisibility( View.GONE );
        ( ( LinearLayout )searchView.findViewById( R.id.submit_area ) ).setVisibility( View.GONE );
        ( ( LinearLayout )searchView.findViewById( R.id.search_bar ) ).setLayoutParams( new LinearLayoutCompat.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener()
        {
            // Returning true consumes the submit, so the SearchView runs no submit action of its
            // own; results change only through onQueryTextChange.
            @Override
            public boolean onQueryTextSubmit( String query )
            {
                Logger.debugTrace( "onQueryTextSubmit query  = " + query );

                return true;
            }

            @Override
            public boolean onQueryTextChange( String newText )
            {
                Logger.debugTrace( "onQueryTextChange newText = " + newText );

                // Example: after expanding, typing "a" hides search_bg and sends "a" on; clearing
                // the field shows search_bg again and sends the empty string. Outside search the
                // backdrop stays hidden and nothing is forwarded.
                if ( searchActive )
                {
                    if ( TextUtils.isEmpty( newText ) )
                    {
                        findView( R.id.search_bg ).setVisibility( View.VISIBLE );
                    }
                    else
                    {
                        findView( R.id.search_bg ).setVisibility( View.GONE );
                    }
                    searchListener.onTextChanged( newText );
                }
                else
                {
                    findView( R.id.search_bg ).setVisibility( View.GONE );
                }
                // Returning false leaves default handling of the change to the SearchView.
                return false;
            }
        } );

        MenuItemCompat.setOnActionExpandListener( searchMenuItem, new MenuItemCompat.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand( MenuItem item )
            {
                // The flag is set before the fragment switch so any query events that follow are
                // forwarded. Returning true lets the item expand.
                searchActive = true;
                findView( R.id.search_bg ).setVisibility( View.VISIBLE );
                // Caps the SearchView width at a dimension resource while expanded.
                searchView.setMaxWidth( getResources().getDimensionPixelSize(R.dimen.searchview_src_text_min_width) );
                Logger.debugTrace( "Search Menu Expand , searchView.getMaxWidth(); = " + searchView.getMaxWidth() );

                showSearchFragment();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse( MenuItem item )
            {
                // Collapse clears the flag, hides the backdrop and puts the guide fragment back;
                // returning true allows the collapse.
                searchActive = false;
                findView( R.id.search_bg ).setVisibility( View.GONE );
                Logger.debugTrace( "Search Menu Collapse" );

                showManualFragment();
                return true;
            }
        } );

        return super.onCreateOptionsMenu( menu );
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem )
    {
        // The toolbar home arrow behaves like the back key; every item, home included, then also
        // goes to the superclass.
        int id = menuItem.getItemId();
        switch ( id )
        {
            case android.R.id.home:
            {
                onBackPressed();
                break;
            }
        }
        return super.onOptionsItemSelected( menuItem );
    }
}
