/*
 * Lists the excursions of the current locality, sorted by name in reverse order, and lets the user
 * pick one or clear the chosen one. onResume subscribes to the data service and asks for the
 * locality's excursions on the app's dedicated handler. The callback clears inProgress, then on
 * the UI thread copies and sorts the set into excursions and runs dataFiller, which creates or
 * refreshes the adapter and places the lower divider. A pick is kept in selectedExcursion and
 * handed to the app in onPause. Whether the clear dialog was showing is saved in preferences on
 * stop and acted on at start.
 */
package com.Melrario.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.controller.ExcursionListAdapter;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.ExcursionHandler;
import com.Melrario.dialogs.DialogCreator;
import com.Melrario.dialogs.DialogHolder;
import com.Melrario.log.EventListener;
import com.Melrario.service.BrowserDataService;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.util.Result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.util.Listener;
import org.raldarix.ticker.util.Util;

public class ExcursionListActivity extends ListActivity implements DialogCreator.OnAcceptListener
{
    /**
     * Preference key holding whether the clear dialog was on screen when onStop ran; onStart shows
     * the dialog again when it is true.
     */
    public static final String CLEAR_EXCURSION_DIALOG_SHOWN_KEY =
            "clear_excursion_dialog_shown";

    private ExcursionListAdapter adapter;
    private App app;
    private DataServiceBinder dataBinder;

    /**
     * Created empty in onCreate; its contents change only in setExcursions, and the list object
     * itself is never reassigned.
     */
    private ArrayList<Excursion> excursions;

    /**
     * True from onCreate until the first excursions callback. It is written in that callback,
     * which may run off the UI thread, and read by xmlLoadedListener.
     */
    private volatile boolean inProgress;

    /**
     * Private and is touched on UI only
     */
    private QCall xmlLoadedUiListener;

    private RelativeLayout.LayoutParams lowerDividerParams;

    private DialogHolder performClearExcursionDialog;

    /**
     * Set while the activity is paused; suppresses list refreshes
     */
    private boolean paused = false;

    private View progressBarView;
    private TextView notificationText;

    /**
     * The excursion the user picked, or the app's already chosen one as loaded in onCreate;
     * onPause stores it back in the app.
     */
    private Excursion selectedExcursion;

    private Runnable dataFiller = new Runnable() {
        @Override
        public void run() {
            // All refreshes are skipped while paused; the request made in onResume fills the list
            // again.
            if (paused) {
                return;
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // Created on the first run, either straight from onCreate with an empty list or after
            // the chosen excursion loads. It receives selectedExcursion at creation; later fills
            // do not pass it again.
            if (adapter == null)
            {
                adapter = new ExcursionListAdapter(ExcursionListActivity.this, excursions);
                adapter.setChosenExcursion(selectedExcursion);
                // A pick records the excursion, switches to MapMainActivity with the
                // CHANGE_EXCURSION action and finishes this list; onPause then passes the pick to
                // the app.
                adapter.setSelectedItemChangedListener(new ExcursionListAdapter.SelectedItemChanged() {
                    @Override
                    public void onSelectedItemChanged(int code, Excursion ex) {
                        selectedExcursion = ex;
                        Intent showExcursionIntent = new Intent("com.Melrario.intent.action.CHANGE_EXCURSION");
                        showExcursionIntent.setClass(ExcursionListActivity.this, MapMainActivity.class);
                        startActivity(showExcursionIntent);
                        ExcursionListActivity.this.finish();
                    }
                });
                getListView().setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            // With no excursions the divider moves up under R.id.linearLayout, and
            // xmlLoadedListener is run with the binder's current load result. That run is ignored
            // while inProgress is still set.
            if (excursions.isEmpty()) {
                lowerDividerParams.addRule(RelativeLayout.BELOW, R.id.linearLayout);
                xmlLoadedListener.args(dataBinder.getXmlLoadResult()).exec();
            } else {
                lowerDividerParams.addRule(RelativeLayout.BELOW, android.R.id.list);
            }

            app.getBrowserServiceConnector().getDataBinder().pushXmlLoadedNotification();
        }

    };

    private BrowserDataService.RequestCallback onExcursionsLoadedCallback =
            new BrowserDataService.RequestCallback()
    {
        @Override
        public void onExcursionsLoaded(final Set<Excursion> exc)
        {
            // Cleared before the UI posts, so from here on xmlLoadedListener acts on load states.
            setInProgress(false);

            // The progress bar is hidden on every callback. The empty text is set only for an
            // empty set and is not cleared here.
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    progressBarView.setVisibility(View.GONE);
                    if (exc.isEmpty()) {
                        notificationText.setText(R.string.excursion_list_empty);
                    }
                }
            });


            // Refills only if the activity is not paused when this runs on the UI thread;
            // dataFiller checks paused again itself.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        setExcursions(exc);
                        dataFiller.run();
                    }
                }
            });

        }
    };

    private Listener dataSetChangedListener = new Listener() {
        @Override
        public void onListen() {
            Log.i("PersonalGuide", "LocalityList: data set was changed");

            // Sends the request from the dedicated handler, as onResume does, so it comes back
            // through the same callback.
            app.getDedicatedHandler().post(new Runnable() {
                @Override
                public void run() {
                    dataBinder.requestExcursions(getCurrentLocalityId(), onExcursionsLoadedCallback);
                }
            });
        }
    };

    private Listener xmlLoadedListener = new Listener("onLoaded") {
        public void onLoaded(Result result) {

            // Load states are ignored until the first excursions callback clears inProgress, so
            // the loading message set in onCreate stays until then.
            if (isInProgress()) {
                return;
            }

            switch (result) {
                case DEFERRED:
                    progressBarView.setVisibility(View.GONE);
                    notificationText.setText(R.string.loading_is_deferred);
                    break;
                case IN_PROGRESS:
                    if (excursions.isEmpty()) {
                        progressBarView.setVisibility(View.VISIBLE);
                        notificationText.setText(R.string.loading_in_progress);
                    }
                    break;
                case FAILED:
                    progressBarView.setVisibility(View.GONE);
                    notificationText.setText(R.string.excursion_list_empty);
                    break;
                // With an empty list the empty text is set later through
                // deferNotificationTextChange; otherwise the message is replaced with
                // R.string.empty.
                case SUCCESSFUL:
                    progressBarView.setVisibility(View.GONE);
                    if (excursions.isEmpty()) {
                        deferNotificationTextChange(R.string.excursion_list_empty);
                    } else {
                        notificationText.setText(R.string.empty);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.excursion_list);

        app = App.getInstance();
        dataBinder = app.getBrowserServiceConnector().getDataBinder();
        excursions = new ArrayList<Excursion>();

        lowerDividerParams = (RelativeLayout.LayoutParams) findViewById(R.id.lower_divider).getLayoutParams();
        notificationText = (TextView) findViewById(android.R.id.empty);
        progressBarView = findViewById(R.id.progressBar);

        // Wrapped once and stored, so onResume subscribes and onStop removes the same object.
        xmlLoadedUiListener = app.moveToUi(xmlLoadedListener);

        performClearExcursionDialog = DialogCreator.getPerformClearExcursionDialog(this, this);

        // The list starts in the loading state, and inProgress keeps load notifications from
        // overwriting it until data arrives.
        progressBarView.setVisibility(View.VISIBLE);
        notificationText.setText(R.string.in_progress);

        addHeader();

        setInProgress(true);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                Log.i("PersonalGuide", "ITEM CLICKED");
            }
        });

        // If the app has a chosen excursion, it is loaded first so the adapter can be built with
        // it selected. dataFiller is then handed to runOnUiThread because the load callback may
        // come from another thread.
        ExcursionHandler handler = app.getChosenExcursion();
        if (null == handler) {
            dataFiller.run();
        } else {
            handler.requestExcursion(new ExcursionHandler.OnExcursionLoadedListener() {
                @Override
                public void onExcursionLoaded(Excursion excursion) {
                    selectedExcursion = excursion;
                    runOnUiThread(dataFiller);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences preferences = app.getDefaultPreferences();
        // True only when onStop saw the dialog showing, so a dialog open at stop is shown again
        // here.
        boolean shown = preferences.getBoolean(CLEAR_EXCURSION_DIALOG_SHOWN_KEY, false);

        if (shown) {
            performClearExcursionDialog.show();
        }
    }

    @Override
    public void onAccept() {
        // Clears the choice in the app, the adapter and this activity, then opens the map the same
        // way a pick does. With selectedExcursion null, onPause then stores nothing.
        app.clearChosenExcursion();
        adapter.setChosenExcursion(null);
        selectedExcursion = null;
        Intent showExcursionIntent = new Intent("com.Melrario.intent.action.CHANGE_EXCURSION");
        showExcursionIntent.setClass(ExcursionListActivity.this, MapMainActivity.class);

        startActivity(showExcursionIntent);
        ExcursionListActivity.this.finish();
    }

    private void addHeader() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.excursion_list_child_clear, null);
        getListView().addHeaderView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header row offers to clear only when the app has a chosen excursion;
                // otherwise it just closes the list.
                if (app.getChosenExcursion() != null) {
                    performClearExcursionDialog.show();
                } else {
                    ExcursionListActivity.this.finish();
                }
            }
        });
    }

    private int getCurrentLocalityId() {
        return AppPreferenceActivity.getCurrentLocalityId(this);
    }

    private void setExcursions(Collection<Excursion> exc) {
        excursions.clear();
        excursions.addAll(exc);
        // Compares rhs to lhs, so names sort in reverse order: Alpha and Beta give Beta first.
        Collections.sort(excursions, new Comparator<Excursion>() {
            @Override
            public int compare(Excursion lhs, Excursion rhs) {
                return rhs.getName().compareTo(lhs.getName());
            }
        });
    }

    protected void deferNotificationTextChange(int stringId)
    {
        // The setText call is queued on the UI through app with a delay of 2200 rather than
        // applied now.
        app.moveToUi(Util.QCall(notificationText, "setText").args(stringId)).queue(2200);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        paused = false;
        final DataServiceBinder binder = app.getBrowserServiceConnector().getDataBinder();

        binder.subscribeDataSetChangedListener(dataSetChangedListener);
        binder.subscribeXmlLoadedListener(xmlLoadedUiListener);

        // The request runs on the dedicated handler, not the UI thread; its callback brings the
        // result back to the UI.
        app.getDedicatedHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.i("PersonalGuide", "ExcursionsListActivity: excursions requested");
                dataBinder.requestExcursions(getCurrentLocalityId(), onExcursionsLoadedCallback);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set first so any fill still queued does nothing. A pending pick is then logged and saved
        // as the app's chosen excursion.
        paused = true;
        if (selectedExcursion != null) {
            EventListener.onExcursionChosen(selectedExcursion);
            app.setChosenExcursion(selectedExcursion);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        SharedPreferences defaultPreferences = app.getDefaultPreferences();
        // Records whether the dialog is showing before clear is called on it below.
        defaultPreferences.edit()
                .putBoolean(CLEAR_EXCURSION_DIALOG_SHOWN_KEY, performClearExcursionDialog.isShowing())
                .commit();
        DataServiceBinder binder = app.getBrowserServiceConnector().getDataBinder();
        // Removes the same two listeners subscribed in onResume.
        binder.removeDataSetChangedListener(dataSetChangedListener);
        binder.removeXmlLoadedListener(xmlLoadedUiListener);

        if (performClearExcursionDialog != null) {
            performClearExcursionDialog.clear();
        }
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

}
