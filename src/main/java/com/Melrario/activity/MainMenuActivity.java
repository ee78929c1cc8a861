/*
 * Builds and runs the app's main menu as an expandable list. loadMenuItems creates one MenuGroup
 * per entry, each holding a QCall that names one of the @Async methods here by its alias and, for
 * most entries, passes an ActionType argument. Those methods open the target activity, open the
 * locality screens, or show the clear-map and exit confirmation dialogs. onCreate records which
 * activity opened the menu in lastActivity, so picking that same screen again closes the menu
 * instead of stacking a second copy. The visibility of both dialogs is saved and restored across
 * recreation.
 */
package com.Melrario.activity;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.Melrario.R;
import com.Melrario.controller.MenuListAdapter;
import com.Melrario.controller.MenuListAdapter.MenuChild;
import com.Melrario.controller.MenuListAdapter.MenuGroup;
import com.Melrario.dao.Category;
import com.Melrario.dialogs.DialogCreator;
import com.Melrario.dialogs.DialogHolder;
import com.Melrario.model.FeatureInfo;

import java.util.ArrayList;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.util.Util;

public class MainMenuActivity extends ExpandableListActivity 
{
	public static final String LOG_CLICK_ALIAS = "log_click";
	@Async(alias=LOG_CLICK_ALIAS)
	void logClick(String logMessage)
	{
		Log.w("PersonalGuide", "TODO: " + logMessage);
	}

	/**
	 * Intent extra key whose value is the Class of the activity that opened the menu, read in
	 * onCreate.
	 */
	public static final String ACTIVITY_KEY = "activity_key";

	private static final String onShowLocalityPage = "show_locality_page";
	private static final String onShowLocalityInfo = "show_locality_info";
	private static final String onExit = "on_exit";

	public static final String onMenuItemClicked = "on_menu_item_clicked";
	public static final String CLEAR_MAP_ALIAS = "clear_map";

	
	/**
	 * Class of the activity that opened the menu; onCreate falls back to this class when the extra
	 * is absent, so it is never null once onCreate has run.
	 */
	private Class<?> lastActivity;

	/**
	 * Maps each menu action to the activity it opens; the constant is passed as the QCall argument
	 * to onAction or showExcursions, which read activityToLaunch.
	 */
	enum ActionType
	{
		SHOW_EXCURSIONS(ExcursionsTabActivity.class),
		SHOW_POIS(PoiListActivity.class),
		SHOW_SETTINGS(AppPreferenceActivity.class),
		SHOW_HELP(HelpActivity.class),
		SHOW_LOCALITY_INFO(FeatureInfoActivity.class),
		SHOW_ABOUT(AboutActivity.class),
		SHOW_PHRASEBOOK(PhrasebookActivity.class);


		private Class<?> activityToLaunch;

		private ActionType(Class<?> clazz)
		{
			activityToLaunch = clazz;
		}
	}

	private ArrayList<MenuGroup> groups;
	private MenuListAdapter adapter;
	private App app;

	/**
	 * Runs only when the clear-map dialog is accepted: it restarts MapMainActivity with the
	 * CLEAR_MAP intent action and closes the menu.
	 */
	private DialogCreator.OnAcceptListener performClearListener =
			new DialogCreator.OnAcceptListener()
	{
		@Override
		public void onAccept()
		{
			// Clear map and go back to map
			Intent i = new Intent(
					MainMenuActivity.this,
					MapMainActivity.class);
			i.setAction("com.Melrario.intent.action.CLEAR_MAP");
			MainMenuActivity.this.startActivity(i);
			MainMenuActivity.this.finish();
		}
	};

	/**
	 * Clearing is not done here; it happens only if the user accepts the dialog, through
	 * performClearListener.
	 */
	@Async(alias=CLEAR_MAP_ALIAS)
	void clearMap()
	{
		performClearDialog.show();
	}

	/**
	 * On accept, flags the exit on App before stopping location updates and releasing threads,
	 * then finishes the menu.
	 */
	private DialogCreator.OnAcceptListener performExitListener
			= new DialogCreator.OnAcceptListener()
	{
		@Override
		public void onAccept()
		{
			app.setApplicationExitRequested(true);
			app.getLocator().stopUpdates();
			app.releaseThreads();
			MainMenuActivity.this.finish();
		}
	};

	/**
	 * Bundle keys for whether each confirmation dialog was showing, written in onSaveInstanceState
	 * and read back in onRestoreInstanceState.
	 */
	private static final String exitDialogShown = "exit_dialog_shown";
	private static final String clearDialogShown = "clear_dialog_shown";
	private DialogHolder performExitDialog;
	private DialogHolder performClearDialog;
	
	/**
	 * Rebuilds groups in display order: clear map, excursions, places of interest, locality info,
	 * phrasebook, locality, settings, about, exit. getCurrentLocalityId returning
	 * Integer.MIN_VALUE means no locality is selected, and in that case the four entries that need
	 * a locality (excursions, places of interest, locality info, phrasebook) are disabled.
	 */
	private void loadMenuItems()
	{
		int currentLocalityId = AppPreferenceActivity.getCurrentLocalityId(this);
		
		groups = new ArrayList<MenuListAdapter.MenuGroup>();
		int excursionsResId = R.layout.excursion_list_group;
		String summary = getResources().getString(R.string.menu_about_help);
		String about = getResources().getString(R.string.menu_about);

		// call [clear_map, args=[]]
		MenuGroup g = new MenuGroup(excursionsResId,
				R.string.menu_clear_map, 
				Util.QCall(this, CLEAR_MAP_ALIAS));
		g.addIconResource(R.id.divider, 0);
		g.addIconResource(R.id.arrowImage, R.drawable.icon_info);
		groups.add(g);
		
		// call [show_excursions, args=[SHOW_EXCURSIONS]]
		g = new MenuGroup(excursionsResId,
				R.string.menu_excursion,
				Util.QCall(this, "show_excursions").args(ActionType.SHOW_EXCURSIONS));
		g.addIconResource(R.id.divider, R.drawable.list_elem_hor_separator);
		g.addIconResource(R.id.arrowImage, R.drawable.list_elem_arrow);
		// Integer.MIN_VALUE is the "no current locality" value; the same check guards the next
		// three groups and onShowLocalityInfo.
		if(currentLocalityId == Integer.MIN_VALUE)
		{
			g.setDisabled(true);
		}
		groups.add(g);

		// call [on_menu_item_clicked, args=[SHOW_POIS]]
		QCall action = Util.QCall(this, onMenuItemClicked);
		g = new MenuGroup(
				excursionsResId,
				R.string.menu_places_of_interest,
				action.args(ActionType.SHOW_POIS));
		g.addIconResource(R.id.divider, R.drawable.list_elem_hor_separator);
		g.addIconResource(R.id.arrowImage, R.drawable.list_elem_arrow);
		
		if(currentLocalityId == Integer.MIN_VALUE)
		{
			g.setDisabled(true);
		}
		groups.add(g);

		// call [show_locality_info, args=[SHOW_LOCALITY_INFO]]
		action = Util.QCall(this, onShowLocalityInfo).args(ActionType.SHOW_LOCALITY_INFO);
		g = new MenuGroup(
				excursionsResId,
				R.string.menu_info_locate,
				action);
		g.addIconResource(R.id.divider, R.drawable.list_elem_hor_separator);
		g.addIconResource(R.id.arrowImage, R.drawable.list_elem_arrow);
		
		if(currentLocalityId == Integer.MIN_VALUE)
		{
			g.setDisabled(true);
		}
		groups.add(g);
		
		// call [on_menu_item_clicked, args=[SHOW_PHRASEBOOK]]
		g = new MenuGroup(excursionsResId,
				R.string.menu_phrasebook, 
				Util.QCall(this, onMenuItemClicked).args(ActionType.SHOW_PHRASEBOOK));
		g.addIconResource(R.id.divider, R.drawable.list_elem_hor_separator);
		g.addIconResource(R.id.arrowImage, R.drawable.list_elem_arrow);
		if(currentLocalityId == Integer.MIN_VALUE)
		{
			g.setDisabled(true);
		}
		groups.add(g);
		
		String currentLocality = AppPreferenceActivity.getCurrentLocality(this);
		
		// call [show_locality_page, args=[]]
		g = new MenuGroup(R.layout.excursion_list_group_ext,
				R.string.locality, 
				Util.QCall(this, onShowLocalityPage));
		g.addIconResource(R.id.divider, R.drawable.list_elem_hor_separator);
		g.addIconResource(R.id.arrowImage, R.drawable.list_elem_arrow);
		g.setString(R.id.hint, currentLocality);
		groups.add(g);
		
		// call [on_menu_item_clicked, args=[SHOW_SETTINGS]]
		g = new MenuGroup(excursionsResId,
				R.string.menu_settings, 
				Util.QCall(this, onMenuItemClicked).args(ActionType.SHOW_SETTINGS));
		g.addIconResource(R.id.divider, R.drawable.list_elem_hor_separator);
		g.addIconResource(R.id.arrowImage, R.drawable.list_elem_arrow);
		groups.add(g);
		
		
		// The About group has no action of its own; it only expands, and each of its two children
		// carries its own QCall to onAction (help and about).
		g = new MenuGroup(excursionsResId, R.string.menu_about, null);
		g.addIconResource(R.id.divider, 0);
		g.addIconResource(R.id.arrowImage, 0);
		int childResId = R.layout.main_menu_child;
		
		// call [on_menu_item_clicked, args=[SHOW_HELP]]
		QCall call = Util.QCall(this, onMenuItemClicked).args(ActionType.SHOW_HELP); 
		MenuChild child = new MenuChild(childResId, R.id.title, summary);
		child.setAction(call);
		g.addChild(child);
		
		// call [on_menu_item_clicked, args=[SHOW_ABOUT]]
		call = Util.QCall(this, onMenuItemClicked).args(ActionType.SHOW_ABOUT); 
		child = new MenuChild(childResId, R.id.title, about);
		child.setAction(call);
		g.addChild(child);
		
		groups.add(g);
		
		// call [on_exit, args=[]]
		g = new MenuGroup(excursionsResId,
				R.string.menu_exit,
				Util.QCall(this, onExit));
		g.addIconResource(R.id.divider, 0);
		g.addIconResource(R.id.arrowImage, 0);
		groups.add(g);
	}

	/**
	 * Does nothing when no locality is selected. Otherwise it looks the locality up among
	 * installed ones and shows a toast if the lookup returns null.
	 */
	@Async(alias=onShowLocalityInfo)
	void onShowLocalityInfo(ActionType action)
	{
		int currentLocalityId = AppPreferenceActivity.getCurrentLocalityId(this);
		if(currentLocalityId != Integer.MIN_VALUE)
		{
			Category locality =
					app.getBrowserServiceConnector().getDataBinder().getInstalledLocalityById(currentLocalityId);
			if(locality != null)
			{
				FeatureInfo featureInfo = new FeatureInfo();
				featureInfo.setFeature(locality);
				FeatureInfoActivity.startActivity(this, featureInfo);
			}
			else
			{
				Toast.makeText(this, R.string.error_getting_locality_info, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Cancelable, so the user can dismiss the dialog without exiting.
	 */
	@Async(alias=onExit)
	void onExit()
	{
		performExitDialog.setCancelable(true);
		performExitDialog.show();
	}

	/**
	 * If the chosen screen is the one that opened the menu, finishing returns to it. For example,
	 * a menu opened from PoiListActivity just closes when Places of Interest is picked.
	 */
	@Async(alias=onMenuItemClicked)
	void onAction(ActionType ma)
	{
		if(ma.activityToLaunch.equals(lastActivity))
		{
			finish();
		}
		else
		{
			startActivity(new Intent(MainMenuActivity.this, ma.activityToLaunch));
		}
	}

	/**
	 * Opens ExcursionsTabActivity with all three tab extras set to 0; this path does not compare
	 * against lastActivity.
	 */
	@Async(alias=onShowLocalityPage)
	void showLocalityPage()
	{
		Intent i = new Intent(MainMenuActivity.this, ExcursionsTabActivity.class);
        i.putExtra("LOCALITIES_TAB_KEY", 0);
        i.putExtra("PACKET_ADDONS_TAB_KEY", 0);
        i.putExtra("currentTabKey", 0);
        startActivity(i);
	}


	/**
	 * Both dialogs are built here, before any menu click or onRestoreInstanceState (which runs
	 * after onCreate) can call show on them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		app = App.getInstance();

		// Extracting what class has started menu
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// The extra holds a Class object; when the key is absent get returns null and the
			// fallback below applies.
			lastActivity = (Class<?>) extras.get(ACTIVITY_KEY);
		}
		if(lastActivity == null)
		{
			lastActivity = this.getClass();
		}
		
		performExitDialog = DialogCreator.getPerformExitDialogHolder(this, performExitListener);
		performClearDialog = DialogCreator.getPerformClearMapDialog(this, performClearListener);

		loadMenuItems();
			
		adapter = new MenuListAdapter(this, getExpandableListView(), groups);
		setListAdapter(adapter);
	}

	/**
	 * Starts ma.activityToLaunch with both excursion tab extras set to 0; unlike onAction it
	 * always starts a new activity, even if the menu was opened from that one.
	 */
	@Async(alias="show_excursions")
	void showExcursions(ActionType ma)
	{
		Intent intent = new Intent().setClass(this, ma.activityToLaunch);
        intent.putExtra("EXCURSIONS_TAB_KEY", 0);
        intent.putExtra("EXCURSION_ADDONS_TAB_KEY", 0);
        startActivity(intent);
	}
	
	/**
	 * Stores dialog visibility so a recreated menu can reopen whichever dialog was up.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(exitDialogShown, performExitDialog.isShowing());
		outState.putBoolean(clearDialogShown, performClearDialog.isShowing());
	}
	
	/**
	 * Reopens the dialogs that were showing; the holders come from onCreate, which has already
	 * run.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState.getBoolean(exitDialogShown))
		{
			performExitDialog.show();
		}
		if(savedInstanceState.getBoolean(clearDialogShown))
		{
			performClearDialog.show();
		}
	}
	
	/**
	 * Calls clear on both dialog holders on every stop; onRestoreInstanceState shows them again
	 * after recreation if they were visible.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		performExitDialog.clear();
		performClearDialog.clear();
	} 
}
