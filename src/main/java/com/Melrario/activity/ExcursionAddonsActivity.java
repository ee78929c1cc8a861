/*
 * Shows the excursions that are not yet installed, grouped under their packets in an expandable
 * list. onResume subscribes to the data service's change and load-state notifications and requests
 * the excursions. The callback groups them by packet category id into a fresh map and posts
 * dataFiller to the main thread. dataFiller rebuilds the group and child lists, restores expanded
 * groups and moves the lower divider. Expanded group positions live in a set owned by the parent
 * ExcursionsTabActivity: the set is taken in onResume and handed back in onSaveInstanceState. A
 * data-set change repeats the request, so the list is rebuilt from scratch each time.
 */
package com.Melrario.activity;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.controller.ExcursionExpandableListAdapter;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.Packet;
import com.Melrario.model.FeatureInfo;
import com.Melrario.service.BrowserDataService;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.util.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.util.Listener;
import org.raldarix.ticker.util.Util;

public class ExcursionAddonsActivity extends ExpandableListActivity
{
    private ExpandableListView mListView;
    private App app;
    private DataServiceBinder dataBinder;
    /**
     * UI-thread form of xmlLoadedListener made by app.moveToUi in onCreate; this object, not
     * xmlLoadedListener itself, is what gets subscribed and removed.
     */
    private QCall xmlLoadedUiListener;
    private ExcursionExpandableListAdapter adapter;

    private View progressBarView;
    private TextView notificationText;

    private RelativeLayout.LayoutParams lowerDividerParams;

    /**
     * Group rows for the adapter. Index i here pairs with index i in adapterExcursions, and
     * dataFiller clears and refills both together.
     */
    private List<Packet> adapterPackets = new ArrayList<Packet>();
    private List<List<Excursion>> adapterExcursions = new ArrayList<List<Excursion>>();

    /**
     * Replaced in onResume by the set the parent activity keeps, so expanded state outlives this
     * activity. The expand and collapse listeners from onCreate add and remove positions.
     */
    private HashSet<Integer> expandedGroups = new HashSet<Integer>();

    /**
     * Maps each load state to the progress bar and message. DEFERRED, FAILED and IDLE hide the
     * bar, and IN_PROGRESS shows it only while no groups are listed. SUCCESSFUL with no groups
     * sets the empty text later through deferNotificationTextChange instead of at once. The
     * divider is re-placed for every result, including values not listed in the switch.
     */
    private Listener xmlLoadedListener = new Listener("onLoaded") {
        public void onLoaded(Result result) {
            Log.i("PersonalGuide", "ExcursionAddonsList: xml loaded with result: " + result);
            switch (result) {
                case DEFERRED:
                    progressBarView.setVisibility(View.GONE);
                    notificationText.setText(R.string.loading_is_deferred);
                    break;
                case IN_PROGRESS:
                    if (adapterExcursions.isEmpty()) {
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
                    if (adapterExcursions.isEmpty()) {
                        deferNotificationTextChange(R.string.addons_list_empty);
                    } else {
                        notificationText.setText("");
                    }
                    break;
                case IDLE:
                    progressBarView.setVisibility(View.GONE);
                    notificationText.setText(R.string.addons_list_empty);
                    break;
                default:
                    break;
            }
            adjustDividerPostition();
        }
    };

    /**
     * Any data-set change re-runs the same not-installed request as onResume, so the list is
     * rebuilt through requestExcursionsCallback.
     */
    private Listener dataSetChangedListener = new Listener() {
        @Override
        public void onListen() {
            Log.i("PersonalGuide", "ExcursionAddonsList: data set was changed");
            dataBinder.requestNotInstalledExcursions(requestExcursionsCallback);
        }
    };

    /**
     * Built on the callback's thread and read by dataFiller on the main thread. Each callback
     * builds a new map and then replaces this one with it.
     */
    private Map<Packet, List<Excursion>> excursionArrange = new HashMap<Packet, List<Excursion>>();

    private BrowserDataService.RequestCallback requestExcursionsCallback = new BrowserDataService.RequestCallback()
    {
        @Override
        public void onExcursionsLoaded(Set<Excursion> excursions)
        {
            // A fresh map is filled here and assigned to excursionArrange only once complete, just
            // before dataFiller is posted.
            Map<Packet, List<Excursion>> arrange = new HashMap<Packet, List<Excursion>>();
            Set<Packet> packets = dataBinder.getNotInstalledPackages(AppPreferenceActivity.
                    getCurrentLocalityId(getBaseContext()));
            // Indexes the locality's not-installed packets by category id, the same id an
            // excursion lists in getPackagesId.
            SparseArray<Packet> packetMappings = new SparseArray<Packet>();

            for (Packet packet : packets) {
                packetMappings.put(packet.getCategoryId(), packet);
            }

            // Group the excursions by the packets they are bound to
            for (Excursion excursion: excursions) {
                // An excursion bound to several packets is added under each of them. Example: ids
                // [3, 5] with only packet 3 known puts the excursion in packet 3's list and logs a
                // warning for 5.
                for (Integer packetId: excursion.getPackagesId()) {
                    Packet packet = packetMappings.get(packetId);

                    if (packet == null) {
                        Log.w("PersonalGuide", String.format("One of bound packets (categoryId: %d) for " +
                                "excursion \"%s\" were not found", packetId, excursion));
                        continue;
                    }

                    // A list is created only when the first excursion for that packet arrives, so
                    // packets with no matching excursion get no entry.
                    if (!arrange.containsKey(packet)) {
                        arrange.put(packet, new ArrayList<Excursion>());
                    }

                    List<Excursion> excursionList = arrange.get(packet);
                    excursionList.add(excursion);
                }
            }

            excursionArrange = arrange;
            // dataFiller touches views and the adapter's lists, so it is posted to the main
            // handler rather than run on the callback's thread.
            app.getMainHandler().post(dataFiller);
        }
    };

    private Runnable dataFiller = new Runnable() {
        @Override
        public void run()
        {
            // A non-empty list means an earlier fill exists. In that case expanded state is
            // carried by packet category id instead of by position, because group order comes from
            // the HashMap's iteration and can shift between fills.
            boolean remap = !adapterPackets.isEmpty();
            // Example: expandedGroups {1} over packets [A (id 7), B (id 9)] gives {9}. If the
            // refill yields [B, C], group 0 is expanded and group 1 collapsed.
            Set<Integer> expandedIds = new HashSet<Integer>();
            if (expandedGroups != null) {
                for (int position : expandedGroups) {
                    if (position < adapterPackets.size()) {
                        expandedIds.add(adapterPackets.get(position).getCategoryId());
                    }
                }
            }
            // Both lists are emptied and the adapter is notified before refilling, so it is told
            // of the empty state before the new rows go in.
            adapterExcursions.clear();
            adapterPackets.clear();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            Iterator<Map.Entry<Packet, List<Excursion>>> iterator = excursionArrange.entrySet().iterator();
            while(iterator.hasNext())
            {
                Map.Entry<Packet, List<Excursion>> entry = iterator.next();

                List<Excursion> excursionList = entry.getValue();

                // Packets whose excursion list is empty are left out of the groups.
                if (excursionList.isEmpty()) {
                    Log.i("PersonalGuide", "ExcursionAddonsActivtiy: Hiding packet \"%s\" with no new excursions");
                    continue;
                }

                adapterPackets.add(entry.getKey());
                adapterExcursions.add(excursionList);

                Log.i("PersonalGuide", "Added Packet: " + entry.getKey());
                Log.i("PersonalGuide", "Added Excursions " + excursionList);
            }

            // The adapter is built once, on the first fill, over adapterPackets and
            // adapterExcursions; later fills change those lists and only notify it.
            if (adapter == null) {
                adapter = new ExcursionExpandableListAdapter(ExcursionAddonsActivity.this, mListView,
                    adapterPackets, adapterExcursions);
                mListView.setAdapter(adapter);
                adapter.setOnInfoClickListener(new ExcursionExpandableListAdapter.OnInfoClickListener() {
                    @Override
                    public void onInfoButtonClicked(Excursion item) {
                        // The excursion object is changed in place: local resources are marked
                        // absent and loading in progress before it is sent as the feature_info
                        // extra.
                        FeatureInfo model = new FeatureInfo();
                        item.setLocalResourcesPresent(false);
                        model.setFeature(item);
                        model.setLoadingInProgress(true);
                        Intent intent = new Intent(ExcursionAddonsActivity.this, FeatureInfoActivity.class);
                        intent.putExtra("feature_info", model);

                        startActivity(intent);
                    }
                });
            } else {
                adapter.notifyDataSetChanged();
            }

            // Groups shown before are re-expanded by packet category id; on the first fill the
            // saved positions are used within the refilled group count.
            if (expandedGroups != null && !expandedGroups.isEmpty()) {
                // positions is copied before expandedGroups is cleared, since the first-fill
                // branch still reads the saved positions. expandGroup and collapseGroup then pass
                // through the listeners that add and remove positions.
                Set<Integer> positions = new HashSet<Integer>(expandedGroups);
                expandedGroups.clear();
                for (int i = 0; i < adapterPackets.size(); i++) {
                    boolean expand = remap ? expandedIds.contains(adapterPackets.get(i).getCategoryId())
                            : positions.contains(i);
                    if (expand) {
                        mListView.expandGroup(i);
                    } else {
                        mListView.collapseGroup(i);
                    }
                }
            }

            adjustDividerPostition();

            app.getBrowserServiceConnector().getDataBinder().pushXmlLoadedNotification();
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
        dataBinder.subscribeDataSetChangedListener(dataSetChangedListener);
        dataBinder.subscribeXmlLoadedListener(xmlLoadedUiListener);
        dataBinder.requestNotInstalledExcursions(requestExcursionsCallback);
        // getParent must be an ExcursionsTabActivity for this cast; the set it returns is shared
        // with that activity.
        expandedGroups = ((ExcursionsTabActivity) getParent()).getGroupStateSet();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Removes the same two listener objects subscribed in onResume, which is why the wrapped
        // xmlLoadedUiListener is kept in a field.
        dataBinder.removeDataSetChangedListener(dataSetChangedListener);
        dataBinder.removeXmlLoadedListener(xmlLoadedUiListener);
    }

    protected void deferNotificationTextChange(int stringId)
    {
        // The setText call is wrapped as a QCall, moved to the UI through app and queued with a
        // delay of 2200 instead of running now.
        app.moveToUi(Util.QCall(notificationText, "setText").args(stringId)).queue(2200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = App.getInstance();

        setContentView(R.layout.locality_list);

        lowerDividerParams = (RelativeLayout.LayoutParams) findViewById(R.id.lower_divider).getLayoutParams();
        notificationText = (TextView) findViewById(android.R.id.empty);
        progressBarView = findViewById(R.id.progressBar);
        // Wrapped once here and stored, so the subscribe in onResume and the remove in onStop use
        // the same object.
        xmlLoadedUiListener = app.moveToUi(xmlLoadedListener);
        mListView = getExpandableListView();
        dataBinder = app.getBrowserServiceConnector().getDataBinder();

        // Returning false leaves expand and collapse handling to the list; this listener only
        // logs.
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                Log.i("PersonalGuide", "ExcursionAddonsList: Group clicked " + groupPosition);
                return false;
            }
        });

        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                expandedGroups.add(groupPosition);
            }
        });

        mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                expandedGroups.remove(groupPosition);
            }
        });

        app.getBrowserServiceConnector().getDataBinder().pushXmlLoadedNotification();
    }

    /**
     * Places the lower divider under R.id.linearLayout when there are no groups and under the list
     * otherwise. It runs after every load-state result and every fill.
     */
    private void adjustDividerPostition() {
        if (adapterPackets.isEmpty()) {
            lowerDividerParams.addRule(RelativeLayout.BELOW, R.id.linearLayout);
        } else {
            lowerDividerParams.addRule(RelativeLayout.BELOW, android.R.id.list);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ((ExcursionsTabActivity) getParent()).saveGroupState(expandedGroups);
    }
}
