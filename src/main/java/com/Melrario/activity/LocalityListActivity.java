/*
 * Lists installed localities in an expandable list, with each group showing its installed package
 * names, and lets the user make one the current locality. dataFiller rebuilds the list on resume
 * and, 50 ms after each data-set change reported by the binder, and then calls
 * pushXmlLoadedNotification. The UI-thread wrapper of xmlLoadedListener is subscribed to that
 * notification and sets the progress and status text. Choosing a registered locality saves it in
 * preferences and sends MapMainActivity a locality-changed intent. The update button starts
 * BrowserDataService.refreshUpdates, and the service callback restores the button when updates
 * complete.
 */
package com.Melrario.activity;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.controller.LocalityListAdapter;
import com.Melrario.dao.Category;
import com.Melrario.dao.Packet;
import com.Melrario.log.EventListener;
import com.Melrario.service.BrowserDataService;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.service.UpdatesChecker;
import com.Melrario.util.Result;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.util.Listener;
import org.raldarix.ticker.util.Util;

public class LocalityListActivity extends ExpandableListActivity {
	private static final String onLocalityChosen = "_onLocalityChosen";
	public static final String EXTRA_LOCALITY_ID = "localityid";
	public static final String EXTRA_LOCALITY = "locality";
	private LocalityListAdapter adapter;
	/**
	 * One list that is reused: dataFiller clears and refills it on each rebuild and hands it to
	 * the adapter.
	 */
	private ArrayList<LocalityListAdapter.LocalityMenuItem> groups;
	private App app;
	private DataServiceBinder dataBinder;
	/**
	 * This wrapper from app.moveToUi, not xmlLoadedListener itself, is subscribed in onCreate, so
	 * the same reference has to be used when removing it.
	 */
	private QCall xmlLoadedUiListener;
	private View progressBarView;
	private TextView notificationText;
	private RelativeLayout.LayoutParams lowerDividerParams;
	private ProgressBar updateProgress;
	private ImageButton updateButton;

	private Listener dataSetChangedListener = new Listener() {
		@Override
		public void onListen() {
			Log.i("PersonalGuide", "LocalityList: data set was changed");
			// Posting to the main handler makes the rebuild run on the main thread, where the
			// adapter and views may be touched.
			app.getMainHandler().postDelayed(dataFiller, 50);
		}
	};

	private Listener xmlLoadedListener = new Listener("onLoaded") {
		public void onLoaded(Result result) {
			Log.i("PersonalGuide", "LocalityList: xml loaded with result: " + result);
			switch (result) {
				case DEFERRED:
					progressBarView.setVisibility(View.GONE);
					notificationText.setText(R.string.loading_is_deferred);
					break;
				case IDLE:
					progressBarView.setVisibility(View.GONE);
					notificationText.setText(R.string.locality_list_empty);
					break;
				case IN_PROGRESS:
					// The spinner and loading text appear only when the list is empty, so a list
					// that already has items stays visible during a reload.
					if (groups.isEmpty()) {
						progressBarView.setVisibility(View.VISIBLE);
						notificationText.setText(R.string.loading_in_progress);
					}
					break;
				case SUCCESSFUL:
					progressBarView.setVisibility(View.GONE);
					if (groups.isEmpty()) {
						// An empty list after success still gets the empty-list text, but only
						// through the delayed queue in deferNotificationTextChange.
						deferNotificationTextChange(R.string.locality_list_empty);
					} else {
						notificationText.setText(R.string.empty);
					}
					break;
				case FAILED:
					progressBarView.setVisibility(View.GONE);
					notificationText.setText(R.string.locality_list_empty);
					break;

			}
		}
	};

	private Runnable dataFiller = new Runnable() {
		@Override
		public void run() {
			// Earlier runs passed this same list to adapter.setItems, so the adapter is notified
			// right after it is cleared.
			groups.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			int childLayout, groupLayout;
			groupLayout = R.layout.locality_list_item;
			childLayout = R.layout.locality_list_item_disabled;

			Set<Category> installedLocalities = dataBinder.getInstalledLocalities();
			Set<Category> registeredLocalities = dataBinder.getRegisteredLocalities();

			LocalityListAdapter.LocalityMenuItem group;
			// Installed localities that are also registered get the enabled layout and a QCall to
			// onLocalityChosen with name and id. The rest get the disabled layout and a null call.
			for (Category c : installedLocalities) {
				QCall call = null;
				if (registeredLocalities.contains(c)) {
                    // The argument order (name, id) matches the (String, int) parameters of
                    // onLocalityChosen.
                    call = Util.QCall(LocalityListActivity.this, onLocalityChosen)
							.args(c.getName(), c.getId());

					group =
							new LocalityListAdapter.LocalityMenuItem(
									groupLayout, 0, call);
				} else {
					group = new LocalityListAdapter.LocalityMenuItem(
							childLayout, 0, call);
				}
				group.setTitle(c.getName());

				List<String> s = new ArrayList<String>();
				for (Packet p : dataBinder.getInstalledPackages(c.getId())) {
					s.add(p.getName());
				}
				group.setPackages(s);
				groups.add(group);
			}

			// The adapter is created lazily on the first run, which is the onResume call that
			// follows onCreate.
			if (adapter == null) {
				adapter = new LocalityListAdapter(LocalityListActivity.this,
						getExpandableListView());
				getExpandableListView().setAdapter(adapter);
			}
			adapter.setItems(groups);
			// The lower divider is anchored below linearLayout when there are no groups and below
			// the list otherwise.
			if (groups.isEmpty()) {
				lowerDividerParams.addRule(RelativeLayout.BELOW,
						R.id.linearLayout);
			} else {
				lowerDividerParams.addRule(RelativeLayout.BELOW,
						android.R.id.list);
			}
			// This runs after groups is refilled, so the xml-loaded handler's groups.isEmpty()
			// checks see the new contents.
			dataBinder.pushXmlLoadedNotification();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		dataFiller.run();

		BrowserDataService service = BrowserDataService.getInstance();
		// The callback is set on each resume so that update completion updates this instance's
		// button; the service instance can be null, which the check allows for.
		if (service != null) service.setCallback(mUpdatesCheckerCallback);

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Both listeners were subscribed in onCreate.
		dataBinder.removeDataSetChangedListener(dataSetChangedListener);
		dataBinder.removeXmlLoadedListener(xmlLoadedUiListener);
		super.onDestroy();
	}

	protected void deferNotificationTextChange(int resId) {
		// Routing setText through app.moveToUi makes it run on the UI thread, whatever thread
		// calls this.
		QCall qc = app.moveToUi(Util.QCall(notificationText, "setText").args(resId));
		qc.queue(2200);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = App.getInstance();

		setContentView(R.layout.locality_list);
		groups = new ArrayList<LocalityListAdapter.LocalityMenuItem>();
		// These layout params are taken from the existing divider view and changed in place by
		// dataFiller.
		lowerDividerParams = (RelativeLayout.LayoutParams) findViewById(R.id.lower_divider)
				.getLayoutParams();

		notificationText = (TextView) findViewById(android.R.id.empty);
		progressBarView = findViewById(R.id.progressBar);
		xmlLoadedUiListener = app.moveToUi(xmlLoadedListener);

		// dataFiller uses dataBinder without a null check, so it has to be obtained here, before
		// onResume first runs dataFiller.
		dataBinder = app.getBrowserServiceConnector().getDataBinder();
		dataBinder.subscribeDataSetChangedListener(dataSetChangedListener);
		dataBinder.subscribeXmlLoadedListener(xmlLoadedUiListener);

		updateButton = (ImageButton) findViewById(android.R.id.button1);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forceLocalitiesUpdate();
			}
		});
		updateButton.setVisibility(View.VISIBLE);
		updateProgress = (ProgressBar) findViewById(android.R.id.progress);

	}

    @Async(alias = onLocalityChosen)
    void onLocalityChosen(String locality, int localityId) {
		DataServiceBinder binder = app.getBrowserServiceConnector()
				.getDataBinder();
		if (binder != null) {
			binder.notifyLocalityChanged();
		}
		Log.i("PersonalGuide", "locality chosen: " + locality + " " + localityId);
		// The comparison runs before the setters overwrite the stored id. For example, stored id 3
		// and chosen id 5 give true, so CLEAR_MAP is started and then LOCALITY_CHANGED; choosing
		// id 3 again sends only LOCALITY_CHANGED.
		boolean localityChanged = localityId != AppPreferenceActivity.getCurrentLocalityId(LocalityListActivity.this);
		AppPreferenceActivity.setCurrentLocality(LocalityListActivity.this, locality);
		AppPreferenceActivity.setCurrentLocalityId(LocalityListActivity.this, localityId);
		Intent resultIntent = new Intent(LocalityListActivity.this, MapMainActivity.class)
				.setAction("com.Melrario.intent.action.LOCALITY_CHANGED");
		resultIntent.putExtra(EXTRA_LOCALITY_ID, localityId);
		resultIntent.putExtra(EXTRA_LOCALITY, locality);
		if (localityChanged) {
			Intent mapIntent = new Intent(LocalityListActivity.this, MapMainActivity.class)
					.setAction("com.Melrario.intent.action.CLEAR_MAP");
			// Issued before the locality-changed intent when the locality differs from the stored
			// one.
			startActivity(mapIntent);
		}
		startActivity(resultIntent);
		finish();
	}

	void forceLocalitiesUpdate() {
		// The progress indicator and alternate icon stay until onUpdatesCompleted reverts them.
		updateProgress.setVisibility(View.VISIBLE);
		updateButton.setImageResource(R.drawable.download2);

        BrowserDataService updateservice = BrowserDataService.getInstance();
        if (updateservice != null) {
            updateservice.setCallback(mUpdatesCheckerCallback);
            updateservice.refreshUpdates();
        }
	}

	private UpdatesChecker.Callback mUpdatesCheckerCallback = new UpdatesChecker.Callback() {

		@Override
		public void onUpdatesCompleted() {
			// The callback may arrive off the UI thread, so the view changes are posted with
			// runOnUiThread.
			LocalityListActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateProgress.setVisibility(View.GONE);
					updateButton.setImageResource(R.drawable.download);
				}
			});
		}

		@Override
		public void onLogEvent(String event, String msg) {
			EventListener.onPackageUpdatesEvent(msg);
			// Answers gets at most the first 100 characters: a 250-character message is cut to
			// 100, and a 40-character one is sent whole.
			int max = Math.min(100, msg.length());
			Answers.getInstance().logCustom(new CustomEvent(event).putCustomAttribute("message", msg.substring(0, max)));
		}
	};



}
