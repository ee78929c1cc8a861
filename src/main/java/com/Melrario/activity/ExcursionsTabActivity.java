/*
 * Hosts up to two tabs whose content activities are picked from the intent extras that launched
 * it. The first slot is taken by the first of the locality, excursion or favorites keys that is
 * present, and the second by the first of the packet addons, excursion addons or excursion POI
 * keys. createTab builds each indicator view, picking its background by how many tabs have been
 * built so far and keeping the first view so child activities can read the tab height. The
 * activity also holds a search filter and a set of group ids for its children, and keeps them with
 * the current tab in the saved instance state.
 */
package com.Melrario.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.Melrario.R;

import java.util.HashSet;

public class ExcursionsTabActivity extends TabActivity {
	
	/**
	 * Search string stored by child activities through saveFilter and read back with getFilter; it
	 * survives recreation through the saved state.
	 */
	private String	filter;
	
	public static final	String CURRENT_TAB_EXTRA_KEY = "currentTabKey";

	public static final String LOCALITIES_TAB_KEY = "LOCALITIES_TAB_KEY";
	public static final String EXCURSIONS_TAB_KEY = "EXCURSIONS_TAB_KEY";
	public static final String FAVORITES_POI_TAB_KEY = "FAVORITES_POI_TAB_KEY";
	
	public static final String PACKET_ADDONS_TAB_KEY = "PACKET_ADDONS_TAB_KEY";
	public static final String EXCURSION_ADDONS_TAB_KEY = "EXCURSION_ADDONS_TAB_KEY";
	public static final String EXCURSION_POI_TAB_KEY = "EXCURSION_POI_TAB_KEY";
	
	private static final String currentTabKey = "current_tab";
	private static final	String searchStringKey = "serach_string_key";
	private static final	String groupsStateKey = "expandedGroupsKey";
	
	/**
	 * Counts the tabs created by createTab; it is not the selected tab, which onCreate keeps in a
	 * local variable of the same name.
	 */
	private int	currentTab;
	/**
	 * Group ids stored by child activities; onSaveInstanceState writes it to the bundle as a
	 * Serializable.
	 */
	private HashSet<Integer> stateSet = new HashSet<Integer>();

	private	View tabView;
	
	/**
	 * The bottom edge of the first tab indicator, which gives the tab bar height only after layout
	 * has run.
	 */
	public	int	getTabHeight()	{
		return	tabView.getBottom();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        int orientationExtra = getResources().
        		getConfiguration().orientation;
        
        switch(orientationExtra) {
         case Configuration.ORIENTATION_LANDSCAPE:
          // In landscape the title bar is removed and the window goes fullscreen; this request
          // comes before getTabHost creates the content.
          requestWindowFeature(Window.FEATURE_NO_TITLE);
          getWindow().setFlags(
           WindowManager.LayoutParams.FLAG_FULLSCREEN,
           WindowManager.LayoutParams.FLAG_FULLSCREEN);
          break;
        }
        
        TabHost tabHost = getTabHost();
        Resources	res = getResources();

        Class<? extends	Activity> tab0 = null;
        Class<? extends	Activity> tab1 = null;
        
        int tab0IndicatorId = R.string.tab_locality;
        int tab1IndicatorId = R.string.tab_addons;
        
        Intent	creationIntent = getIntent();

        if (creationIntent.hasExtra(LOCALITIES_TAB_KEY)) {
        	tab0 = LocalityListActivity.class;
        	tab0IndicatorId = R.string.tab_locality;
        }
        else if (creationIntent.hasExtra(EXCURSIONS_TAB_KEY)) {
        	tab0 = ExcursionListActivity.class;
        	tab0IndicatorId = R.string.tab_excursions;
        }
        else if (creationIntent.hasExtra(FAVORITES_POI_TAB_KEY)) {
        	tab0 = ChosenPoisListActivity.class;
        	tab0IndicatorId = R.string.tab_favorites;
        }
        
        if (creationIntent.hasExtra(PACKET_ADDONS_TAB_KEY)) {
        	tab1 = PacketAddonsActivity.class;
        	tab1IndicatorId = R.string.tab_addons;
        }
        else if (creationIntent.hasExtra(EXCURSION_ADDONS_TAB_KEY)) {
        	tab1 = ExcursionAddonsActivity.class;
        	tab1IndicatorId = R.string.tab_addons;
        }
        else if (creationIntent.hasExtra(EXCURSION_POI_TAB_KEY)) {
        	tab1 = ExcursionPoiListActivity.class;
        	tab1IndicatorId = R.string.tab_excursion;
        }
        
        // Only 0 and 1 are accepted; a value such as 2 or -1 is logged and replaced by 0.
        int currentTab = creationIntent.getIntExtra(CURRENT_TAB_EXTRA_KEY, 0);
        
        if (currentTab < 0 || currentTab > 1) {
        	Log.e("PersonalGuide", String
        			.format("Wrong tab by intent extra was requested (%s) / Setting tab to default."
        					, currentTab));
        	currentTab = 0;
        }

        if (tab0 != null) {
	        // Tab ids are fixed at "locality" and "addons" whatever activity each slot holds, and
	        // a slot with no matching extra gets no tab.
	        tabHost.addTab(createTab(tab0, 
	        			"locality", res.getString(tab0IndicatorId)));
        }
        if (tab1 != null) {
	        tabHost.addTab(createTab(tab1, 
	        			"addons", res.getString(tab1IndicatorId)));
        }
        
        tabHost.setCurrentTab(currentTab);
	}
	
	private	TabHost.TabSpec createTab(Class<?> activity, String id, 
			String tag) {
		final Intent intent = new	Intent().setClass(ExcursionsTabActivity.this, activity);
		View tab = LayoutInflater.from(ExcursionsTabActivity.this).inflate(R.layout.tab, 
				null);
		// The first tab built gets the selector with a divider and every later one the right-hand
		// selector; when only the second slot is filled, its tab is the first built and gets the
		// divider.
		tab.setBackgroundResource(currentTab == 0 ? 
				R.drawable.tab_button_selector_with_divider : 
					R.drawable.right_tab_button_selector);
		TextView	textView = (TextView) tab.findViewById(R.id.tab_text);
		textView.setText(tag);
		currentTab++;
		
		// Only the first indicator is kept, so getTabHeight always measures that one.
		if (tabView == null) {
			tabView = tab;
		}
		
		return getTabHost().newTabSpec(id)
		.setIndicator(tab)
		.setContent(intent);
	}
	
	@Override
	public	boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
				// Releasing the menu key opens MainMenuActivity, passing this class under
				// activity_key; the event still goes on to the superclass.
				case KeyEvent.KEYCODE_MENU: {
					Intent intent = new Intent();
					intent.putExtra("activity_key", getClass());
					intent.setClass(this, MainMenuActivity.class);
					startActivity(intent);
				}
			}
		}
	return super.dispatchKeyEvent(event);
	}
	
	
	public	HashSet<Integer> getGroupStateSet() {
		return stateSet;
	}
	
	public	void	saveGroupState(HashSet<Integer> set) {
		stateSet = set;
	}
	
	public	void	saveFilter(String filter) {
		this.filter = filter;
	}
	
	public	String	getFilter() {
		return	filter;
	}

	@Override
	protected	void	onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The tab index, the filter and the group set are saved together here and read back in
		// onRestoreInstanceState.
		outState.putInt(currentTabKey, getTabHost().getCurrentTab());
		outState.putString(searchStringKey, filter);
		outState.putSerializable(groupsStateKey, stateSet);
		}

	@Override
	protected	void	onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)	{
			// Restores the selected tab and replaces the filter and group set with the saved
			// values.
			int	currentTabIndex = savedInstanceState.getInt(currentTabKey);
			getTabHost().setCurrentTab(currentTabIndex);
			saveFilter(savedInstanceState.getString(searchStringKey));
			stateSet = (HashSet<Integer>) savedInstanceState.getSerializable(groupsStateKey);
		}
	}
	
	@Override
	protected	void onResume() {
		super.onResume();
		// Once the app has requested exit, this activity finishes as soon as it is resumed.
		if (App.getInstance().isApplicationExitRequested()) {
			finish();
		}
	}
}
