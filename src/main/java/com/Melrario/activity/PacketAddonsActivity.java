/*
 * Lists, per locality, the packets that are available but not installed, in an expandable list.
 * dataFiller refills the parallel categories and packages lists from the data binder and updates
 * the adapter, either directly on resume or when the binder reports a data change.
 * xmlLoadedListener turns each load Result into progress-bar and empty-text updates. Expanded
 * group positions are handed to and read back from the parent ExcursionsTabActivity. Listeners are
 * subscribed in onResume and removed in onStop.
 */
package com.Melrario.activity;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.controller.PacketExpandableListAdapter;
import com.Melrario.dao.Category;
import com.Melrario.dao.Packet;
import com.Melrario.model.FeatureInfo;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.util.Result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.util.Listener;
import org.raldarix.ticker.util.Util;

public class PacketAddonsActivity extends ExpandableListActivity 
{
	private App app;

	private ExpandableListView mListView;
	private PacketExpandableListAdapter adapter;
	private DataServiceBinder dataBinder;
	/**
	 * Kept parallel to packages: packages.get(i) holds the uninstalled packets of
	 * categories.get(i). dataFiller clears and refills these same list objects, and the adapter
	 * was built with them.
	 */
	private List<Category> categories = new ArrayList<Category>();
	private List<List<Packet>> packages = new ArrayList<List<Packet>>();
	/**
	 * Positions of expanded groups; onResume replaces this set with the one the parent tab
	 * activity kept.
	 */
	private HashSet<Integer> expandedGroups = new HashSet<Integer>();
	/**
	 * The result of app.moveToUi(xmlLoadedListener), set in onCreate; this wrapped form is what
	 * gets subscribed and removed on the binder.
	 */
	private QCall xmlLoadedUiListener;
	private View progressBarView;
	private TextView notificationText;
	private RelativeLayout.LayoutParams lowerDividerParams;
	
	/**
	 * Posts dataFiller to the app's main handler instead of refilling on the thread that reported
	 * the change.
	 */
	private Listener dataSetChangedListener = new Listener()
	{
		@Override
		public void onListen() 
		{
			Log.i("PersonalGuide", "AddonsList: data set was changed");
			app.getMainHandler().post(dataFiller);
		}
	};
	
	/**
	 * The "onLoaded" name given to Listener matches the method below that takes the load Result.
	 */
	private Listener xmlLoadedListener = new Listener("onLoaded")
	{
		public void onLoaded(Result result)
		{
			Log.i("PersonalGuide",
					"AddonsList: xml loaded with result: " + result);
			
			switch (result) 
			{
			case DEFERRED:
				progressBarView.setVisibility(View.GONE);
				notificationText.setText(R.string.loading_is_deferred);
				break;
			case IN_PROGRESS:
				// While loading, the spinner appears only if nothing is listed yet, so a reload
				// does not cover packets already shown.
				if(packages.isEmpty())
				{
					progressBarView.setVisibility(View.VISIBLE);
					notificationText.setText(R.string.loading_in_progress);
				}
				break;
			case FAILED:
				progressBarView.setVisibility(View.GONE);
				notificationText.setText(R.string.addons_list_empty);
				break;
			case SUCCESSFUL:
				progressBarView.setVisibility(View.GONE);
				if(packages.isEmpty())
				{
					// The empty-list text is set later through deferNotificationTextChange rather
					// than at once.
					deferNotificationTextChange(R.string.addons_list_empty);
				}
				else
				{
					notificationText.setText("");
				}
				break;
			case IDLE:
				progressBarView.setVisibility(View.GONE);
				notificationText.setText(R.string.addons_list_empty);
				break;
			}
		};
	};

	/**
	 * Packets listed here are not installed, so local resources are marked absent and loading is
	 * marked in progress before FeatureInfoActivity opens.
	 */
	private PacketExpandableListAdapter.OnPacketClickedListener onPacketClickListener =
			new PacketExpandableListAdapter.OnPacketClickedListener() 
	{
		@Override
		public void onPacketClicked(Packet pkg) 
		{
			Log.i("PersonalGuide", "Packet clicked: " + pkg);
			if(!dataBinder.isServiceAvailable())
			{
				Log.w("PersonalGuide", "Service unavailable");
			}
			else
			{
				FeatureInfo featureInfo = new FeatureInfo();
				pkg.setLocalResourcesPresent(false);	
				featureInfo.setLoadingInProgress(true);
				featureInfo.setFeature(pkg);
				FeatureInfoActivity.startActivity(
						PacketAddonsActivity.this, featureInfo);
			}
		}
	};

	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.d("Test", "PacketAddonsActivity onResume");
		
		// Paired with the removals in onStop.
		dataBinder.subscribeDataSetChangedListener(dataSetChangedListener);
		dataBinder.subscribeXmlLoadedListener(xmlLoadedUiListener);

		// Runs synchronously so categories is filled before the saved groups below are expanded.
		dataFiller.run();
		
		// Requires the parent to be ExcursionsTabActivity; the cast fails otherwise.
		expandedGroups = 
			((ExcursionsTabActivity)getParent()).getGroupStateSet();
		if(expandedGroups != null && !expandedGroups.isEmpty())
		{
			for (int i : expandedGroups)
			{
				// A refill can leave fewer groups than were saved.
				if (i < categories.size())
				{
					mListView.expandGroup(i);
				}
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("Test", "PacketAddonsActivity onPause");
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		Log.d("Test", "PacketAddonsActivity onDestroy");
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		Log.d("Test", "PacketAddonsActivity onStop");
		dataBinder.removeDataSetChangedListener(dataSetChangedListener);
		dataBinder.removeXmlLoadedListener(xmlLoadedUiListener);
	}
	
	/**
	 * Rebuilds the lists, skipping localities that have no uninstalled packets. For example,
	 * localities A with 2 uninstalled packets, B with 0 and C with 1 give categories [A, C] and
	 * packages [[a1, a2], [c1]]. The first run creates the adapter; later runs notify it. The
	 * lower divider is then anchored below the list, or below R.id.linearLayout when the list is
	 * empty.
	 */
	private Runnable dataFiller = new Runnable() 
	{
		@Override
		public void run() 
		{
			packages.clear();	
			categories.clear();
						
			Set<Category> localities = getAllLocalities();
			
			for (Category loc : localities) 
			{
				List<Packet> expanbles =
						getNotInstalledPackages(loc.getId());
				
				if(!expanbles.isEmpty())
				{
					packages.add(expanbles);
					categories.add(loc);
				}
			}
			
			if (adapter == null) 
			{
				adapter = new PacketExpandableListAdapter(
						PacketAddonsActivity.this, 
						mListView,
						categories,
						packages, R.layout.addons_list_child);
				mListView.setAdapter(adapter);
				adapter.setOnPacketClickedListener(onPacketClickListener);
			} 
			else 
			{
				adapter.notifyDataSetChanged();
			}
			
			if(packages.isEmpty())
			{
				lowerDividerParams.addRule(RelativeLayout.BELOW, R.id.linearLayout);				
			}
			else
			{
				lowerDividerParams.addRule(RelativeLayout.BELOW, android.R.id.list);
			}
			
			dataBinder.pushXmlLoadedNotification();
		}
	};
	
	/**
	 * Queues the setText call through app.moveToUi with queue(2200) instead of setting the text
	 * directly.
	 */
	protected void deferNotificationTextChange(int stringId) 
	{
		app.moveToUi(Util.QCall(notificationText, "setText")
				.args(stringId)).queue(2200);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Log.d("Test", "PacketAddonsActivity onCreate");
		
		app = App.getInstance();
		setContentView(R.layout.locality_list);
    	// The divider's layout params are kept so dataFiller can change its BELOW rule after each
    	// refill.
    	View parent = findViewById(R.id.lower_divider);
    	lowerDividerParams = (RelativeLayout.LayoutParams) parent.getLayoutParams();

		notificationText = (TextView) findViewById(android.R.id.empty);
		progressBarView = findViewById(R.id.progressBar);
		xmlLoadedUiListener = app.moveToUi(xmlLoadedListener);
		
		mListView = getExpandableListView();
		dataBinder = app.getBrowserServiceConnector().getDataBinder();
	}
	
	@Override
	public void onGroupExpand(int groupPosition) 
	{
		expandedGroups.add(groupPosition);
	}
	
	@Override
	public void onGroupCollapse(int groupPosition) 
	{
		// The int is autoboxed, so Set.remove(Object) removes the position value itself.
		expandedGroups.remove(groupPosition);
	}

	/**
	 * Opens the packet the same way as onPacketClickListener. It returns true even when the
	 * service is unavailable, so the click is always consumed.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) 
	{
		if (dataBinder.isServiceAvailable()) 
		{
			Packet packet = adapter.getChild(groupPosition, childPosition);
			FeatureInfo featureInfo = new FeatureInfo();
			packet.setLocalResourcesPresent(false);
			featureInfo.setLoadingInProgress(true);
			featureInfo.setFeature(packet);
			FeatureInfoActivity.startActivity(PacketAddonsActivity.this, featureInfo);
		}
		return true;
	}
	
	private List<Packet> getInstalledPackages(int localityId)
	{
		return dataBinder.getInstalledPackages(localityId);
	}

	private Set<Category> getAllLocalities()
	{
		return dataBinder.getAllLocalities();
	}

	/**
	 * Keeps the packets from getAllPackages that contains() does not find among the installed
	 * ones, so the result depends on Packet equality. For example, all [p1, p2, p3] with installed
	 * [p2] gives [p1, p3].
	 */
	private List<Packet> getNotInstalledPackages(int localityId)
	{
		Collection<Packet> installed = getInstalledPackages(localityId);
		List<Packet> notInstalled = new ArrayList<Packet>();

		for (Packet avPacket : dataBinder.getAllPackages(localityId))
		{
			if (!installed.contains(avPacket))
			{
				notInstalled.add(avPacket);
			}
		}

		return notInstalled;
	}

	/**
	 * The expanded groups go to the parent tab activity, not into outState, and onResume reads
	 * them back from it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Expanded groups are kept by the parent tab activity
		((ExcursionsTabActivity)getParent()).saveGroupState(expandedGroups);
	}
}
