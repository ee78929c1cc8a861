/*
 * Runs the main map screen. It shows a mapsforge map for the current locality, with overlays for
 * poi markers, the user's position and the route of the chosen excursion, and it drives excursion
 * control and audio playback of poi descriptions. onCreate runs only when the app's browser
 * service connector reports a connection; otherwise it hands off to the splash screen and
 * finishes. onCreate builds the views, controllers and subscriptions. onResume asks the bound data
 * service for the map file, which arrives later through serviceCallback, and subscribes a GPS
 * caller that feeds updatePoint; onPause and onDestroy undo these steps. The poi widget and the
 * button handlers share mFeatureInfo. The poi reach dispatcher holds either the default
 * poiReachHandler or the excursion controller as its handler, and the two are swapped when an
 * excursion is initialized, restored or deinitialized.
 */
package com.Melrario.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Melrario.R;
import com.Melrario.controller.ExcursionControllerCallback;
import com.Melrario.controller.GuidesDisplayController;
import com.Melrario.controller.MapLayoutController;
import com.Melrario.controller.PoiOverviewHelper;
import com.Melrario.controller.PoiReachDispatcher;
import com.Melrario.controller.PoiReachHandler;
import com.Melrario.controller.StrollController;
import com.Melrario.dao.Excursion;
import com.Melrario.dao.ExcursionHandler;
import com.Melrario.dao.PointInterest;
import com.Melrario.dialogs.DialogCheckers;
import com.Melrario.dialogs.DialogCreator;
import com.Melrario.dialogs.DialogHolder;
import com.Melrario.dialogs.ExcursionMenu;
import com.Melrario.excursion.ExcursionController;
import com.Melrario.log.EventListener;
import com.Melrario.model.FeatureInfo;
import com.Melrario.model.PoiMarker;
import com.Melrario.model.PointOverlayList;
import com.Melrario.model.RouteCreater;
import com.Melrario.player.GuidePlayer;
import com.Melrario.player.PlaybackItem;
import com.Melrario.player.PlaybackUserHolder;
import com.Melrario.sensors.GpsLocator;
import com.Melrario.service.BrowserDataService;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.service.PoiCache;
import com.Melrario.util.PoiSet;
import com.Melrario.util.Util;
import com.Melrario.view.CustomizedMapView;
import com.Melrario.view.MainMenuButtonPanel;
import com.Melrario.view.PlayerView;
import com.Melrario.view.PoiOverviewWidget;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.MapViewPosition;
import org.mapsforge.android.maps.overlay.ListOverlay;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.GeoPoint;

/**
 * Implements four callback interfaces: redraw requests from App, excursion lifecycle events from
 * the controller callback, main menu panel button clicks, and the map view and availability
 * queries that MapLayoutController makes through LayoutControllerInterface.
 */
public class MapMainActivity extends MapActivity implements App.RedrawMessageListener,
                ExcursionControllerCallback.ExcursionControllerListener,
                MainMenuButtonPanel.OnClickListener, MapLayoutController.LayoutControllerInterface {
        public static final String TAG = MapMainActivity.class.getSimpleName();
        /**
         * Subscription keys in the PoiReachDispatcher; the default reach handler and the excursion
         * controller are registered under different keys so one can be removed without touching
         * the other.
         */
        private static final String TAG_POI_REACH_HANDLER = "poi_reach_handler";
        private static final String TAG_EXCURSION_HANDLER = "excursion_handler";
        /**
         * Key for onShowPoiPopupListener, subscribed in onCreate and removed in onDestroy.
         */
        private static final String TAG_SHOW_POI_POPUP_LISTENER = "on_show_poi_popup_listener";
        /**
         * The first three keys belong to the saved instance Bundle; onSaveInstanceState writes all
         * three, while restoreState reads only the sticky mode and exit dialog flags.
         */
        private static final String stickyModeKey = "sticky_mode_key";
        private static final String exitDialogShown = "exit_dialog_shown";
        private static final String poiActionDialogShown = "poi_action_dialog_shown";
        private static final String startUpdates = "start_updates";
        private static final String updatePoint = "update_point";

        /**
         * Custom intent actions handled in onNewIntent; LOCALITY_CHANGED expects an int
         * "localityid" extra.
         */
        public static final String LOCALITY_CHANGED_ACTION = "com.Melrario.intent.action.LOCALITY_CHANGED";
        public static final String CHANGE_EXCURSION_ACTION = "com.Melrario.intent.action.CHANGE_EXCURSION";
        public static final String CLEAR_MAP_ACTION = "com.Melrario.intent.action.CLEAR_MAP";	
         
        /**
         * z-indexes for map overlays
         */
        public static final int OVERLAY_POIS_Z = 1;
        public static final int OVERLAY_LOCATION_Z = 999;
        public static final int OVERLAY_ROUTE_Z = 0;
        public static final int OVERLAY_HIGHLIGHT_Z = 2;
        
        // minimal zoom level that can be displayed on the screen
        public static final byte ZOOM_LEVEL_MIN = 8;
        
        /**
         * Static, so it outlives a single activity instance; onResume checks whether a previous
         * caller existed before replacing it, and only then asks for a fresh location.
         */
        private static QCall mUpdateCaller;
        /**
         * Set only after the receiver is registered in onCreate, so onDestroy never unregisters a
         * receiver that was never registered, for example when onCreate redirected to the splash
         * screen.
         */
        private boolean batteryLevelReceiverRegistered;
        /**
         * Feature shown in the poi widget
         */
        private FeatureInfo mFeatureInfo;
        private PoiMarker mPositionMarker;
        /**
         * Instance field, so every new activity instance starts with sticky mode on and a location
         * request in onCreate.
         */
        private boolean isFirstStart = true;
        /**
         * Cached screen orientation, passed to the layout controller and to the position marker;
         * onConfigurationChanged keeps it current.
         */
        private int orientation;
        /**
         * Route polyline of the chosen excursion. It stays null until drawRouteOverlay's
         * asynchronous build finishes, and it is reset to null when the excursion changes or the
         * map is cleared, so the next onResume draws it again.
         */
        private ListOverlay routeOverlay;
        /**
         * Handler used for poi reach events while no excursion logic is running.
         */
        private PoiReachHandler poiReachHandler;
        private App app;
        /**
         * Poi that the long-press action dialog acts on; the dialog's click listener reads it from
         * this field.
         */
        private PointInterest mContextActionPoi;
        private ExcursionController excursionController;
        private ExcursionControllerCallback excursionControllerCallback;
        private StrollController strollController;
        private MapLayoutController mapLayoutController;
        /**
         * Pending "resume excursion" dialog, built in onCreate and shown in onResume; it is nulled
         * once an item is chosen, on cancel, and in onStop.
         */
        private Dialog resumeExcursionDialog;
        private Dialog poiActionDialog;
        /** Map markers for pois **/
        private PointOverlayList poiOverlay;
        private PointOverlayList locationOverlay;
        private GuidesDisplayController displayController;
        private GuidePlayer player;
        private PlayerView playerWidget;
        private PoiOverviewWidget poiWidget;
        private CustomizedMapView mapView;
        private GpsLocator gpsLocator;
        private boolean isMapAvailable;
        private DialogHolder performExitDialog;
        private DataServiceBinder dataBinder;
        private BrowserDataService dataService;
        /**
         * Reacts to a package removal by asking for the current locality's map again; when the map
         * is gone, the map view is hidden and raster zoom mode is disabled.
         */
        private BrowserDataService.OnPackageRemovedListener mOnPackageRemovedListener = new BrowserDataService.OnPackageRemovedListener() {

                @Override
                public void onPackageRemoved(String packageName) {
                        // dataBinder stays null when onCreate redirected to the splash screen.
                        if (dataBinder != null) {
                                int localityId = AppPreferenceActivity.getCurrentLocalityId(app);
                                // requestMapFile returns whether a map is present for the
                                // locality; the file itself is delivered later through
                                // serviceCallback.onMapLoaded.
                                boolean mapPresent = dataBinder.requestMapFile(localityId, serviceCallback);
                                mapLayoutController.setRasterZoomModeEnabled(mapPresent);
                                if (!mapPresent)
                                        mapView.setVisibility(View.INVISIBLE);
                        }
                }
        };

        /**
         * Receives map files from the data service and applies them on the main thread through the
         * app's main handler.
         */
        private BrowserDataService.RequestCallback serviceCallback = new BrowserDataService.RequestCallback() {
                @Override
                public void onMapLoaded(final File mapFile) {
                        executeOnUi(mapFile);
                }

                private void executeOnUi(final File mapFile) {
                        app.getMainHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                        // mapView is nulled in onDestroy, so a map file that
                                        // arrives after destruction is dropped here.
                                        if (mapView == null) {
                                                Log.w(TAG, "cant set map file; map view is not presented");
                                                return;
                                        }
                                        // A null file means the locality has no usable map: the
                                        // view is hidden, the availability flag is cleared and
                                        // raster zoom controls are turned off.
                                        if (mapFile == null) {
                                                Log.e("PersonalGuide", "Map file is null");
                                                mapView.setVisibility(View.INVISIBLE);
                                                setMapAvailable(false);
                                                mapLayoutController.setRasterZoomModeEnabled(false);
                                        } else {
                                                Log.i("PersonalGuide", "MapMain: setting map file");
                                                // The map file is set before the view is made
                                                // visible, so the view only appears once it has map
                                                // data.
                                                mapView.setMapFile(mapFile);
                                                mapView.setVisibility(View.VISIBLE);
                                                setMapAvailable(true);
                                                mapLayoutController.setRasterZoomModeEnabled(true);
                                        }
                                }
                        });
                }
        };

        /**
         * Logs the battery charge as a fraction of the scale; for example, level 45 and scale 100
         * give 0.45.
         */
        private BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                        // read the device's battery level
                        int level = intent.getIntExtra("level", -1);
                        int scale = intent.getIntExtra("scale", -1);
                        float batteryPct = level / (float)scale;
                        EventListener.onBatteryLevelLog(batteryPct);
                }
        };

        /**
         * Indexes 0 to 2 follow the order of R.array.resume_excursion_items; ordered excursions
         * are offered only item 0, which is why index 0 is resume from the last position.
         */
        private final DialogInterface.OnClickListener resumeExcursionClickListener = new DialogInterface.OnClickListener() {
                private static final int resumeExcursionFromTheLastPosition = 0;
                private static final int resumeExcursionFromTheNearest = 1;
                private static final int cancel = 2;

                @Override
                public void onClick(DialogInterface dialog, int which) {
                        Log.i("PersonalGuide", "which: " + which);
                        // Cleared first so onResume will not show this dialog again.
                        resumeExcursionDialog = null;
                        // Refreshes the excursion indicator; each branch posts it on the main
                        // handler 1500 ms later instead of running it right away.
                        final Runnable refresher = new Runnable() {
                                public void run() {
                                        mapLayoutController.refreshExcursionIndicatorView();
                                }
                        };
                        if (which == resumeExcursionFromTheLastPosition) {
                                Log.i("PersonalGuide", "Resume excursion from the last point");
                                // The boolean passed to restoreLogic selects the start point:
                                // false resumes from the last position, true from the nearest
                                // point. The persisted logic is removed afterwards, so onCreate's
                                // checkStoredExcursionLogicPresent no longer finds it and the
                                // dialog is not offered again.
                                excursionController.restoreLogic(excursionControllerCallback, false);
                                excursionController.removePersistedLogic();
                                app.getMainHandler().postDelayed(refresher, 1500L);
                        } else if (which == resumeExcursionFromTheNearest) {
                                Log.i("PersonalGuide", "Resume excursion from the nearest point");
                                excursionController.restoreLogic(excursionControllerCallback, true);
                                excursionController.removePersistedLogic();
                                app.getMainHandler().postDelayed(refresher, 1500L);
                        } else if (which == cancel) {
                                // Cancelling records the rejection; dialog.cancel() fires the
                                // OnCancelListener set in getResumeExcursionDialog, which removes
                                // the persisted logic.
                                EventListener.onExcursionRestoreRejected(app.getChosenExcursion().getExcursionName());
                                dialog.cancel();
                                app.getMainHandler().postDelayed(refresher, 1500L);
                        } else {
                                // Any other index means the item array and these constants no
                                // longer match.
                                throw new IllegalArgumentException("Check resume excursion dialog item mappings and fix it's indexes");
                        }
                }
        };

        /**
         * Handles items of the excursion menu opened from the layout's excursion button.
         */
        private ExcursionMenu.OnActionListener excursionMenuActionListener = new ExcursionMenu.OnActionListener() {
                @Override
                public void onAction(int actionId) {
                        if (actionId == ExcursionMenu.ACTION_BEGIN)
                        {
                                // Mode selection finishes in onActivityResult, which loads the
                                // excursion and starts its logic.
                                startActivityForResult(new Intent(MapMainActivity.this, PickExcursionModeActivity.class), PickExcursionModeActivity.REQUEST_CODE_PICK_EXCURSION_MODE);
                        } else if (actionId == ExcursionMenu.ACTION_PAUSE) {
                                // Pause, stop and resume each log the event before changing the
                                // logic, then refresh the indicator so it shows the new state.
                                EventListener.onExcursionPaused(excursionController.getExcursion());
                                excursionController.pauseLogic();
                                mapLayoutController.refreshExcursionIndicatorView();
                        }
                        else if (actionId == ExcursionMenu.ACTION_STOP) {
                                EventListener.onExcursionStopped(excursionController.getExcursion());
                                // Stopping also deletes the persisted logic, so the next launch
                                // will not offer to resume this excursion.
                                excursionController.deinitLogic();
                                excursionController.removePersistedLogic();
                                mapLayoutController.refreshExcursionIndicatorView();
                        }
                        else if (actionId == ExcursionMenu.ACTION_RESUME) {
                                EventListener.onExcursionUnpaused(excursionController.getExcursion());
                                excursionController.unpauseLogic();
                                mapLayoutController.refreshExcursionIndicatorView();
                        } else if (actionId == ExcursionMenu.ACTION_MOVE_FORWARD) {
                                excursionController.fastForward();
                        } else if (actionId == ExcursionMenu.ACTION_MOVE_BACKWARD) {
                                excursionController.rewind();
                        } else if (actionId == ExcursionMenu.ACTION_CHOOSE) {
                                // The zero-valued extras mark which tabs to open; the same pair is
                                // used by the excursion button in onClick.
                                Intent intent = new Intent(MapMainActivity.this, ExcursionsTabActivity.class);
                                intent.putExtra("EXCURSIONS_TAB_KEY", 0);
                                intent.putExtra("EXCURSION_ADDONS_TAB_KEY", 0);
                                startActivity(intent);
                        }
                }
        };

        /**
         * Player callbacks are forwarded to the player widget through the main handler, so widget
         * changes always happen on the UI thread.
         */
        private GuidePlayer.PlaybackListener playbackListener = new GuidePlayer.PlaybackListener() {
                @Override
                public void onStop() {
                        // The widget is hidden only when nothing else is queued, so it stays
                        // visible between queued items.
                        if (player.getQueueSize() < 1)
                                app.getMainHandler().post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                                playerWidget.hide();        
                                        }
                                });
                }

                @Override
                public void onPlay() {
                       app.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                        playerWidget.show();
                                }
                        });
                }

                @Override
                public void onStateChanged(final GuidePlayer.State state) {
                        // PREPARING also shows the widget, so it appears before playback actually
                        // starts.
                        if (state == GuidePlayer.State.PREPARING) {
                                app.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                                playerWidget.show();
                                        }
                                });
                        }
                }
        };

        /**
         * Puts a poi into mFeatureInfo, centers the map on it and shows or hides the poi widget.
         * Returns false only when the map view is gone, for example after onDestroy.
         */
        private boolean displayPoi(PointInterest poi, boolean noWidget, boolean forceHighlight) {
                if (mapView == null) {
                        Log.e("PersonalGuide", "MapView is null, can't display poi");
                        return false;
                }
                // mFeatureInfo is shared with the widget and the Tell and Info buttons, so it is
                // cleared before the new feature is stored.
                mFeatureInfo.clear();
                if (poi instanceof PoiSet) {
                        // if poi was from poi set (trackable poi with the excursion group points) we'll add poi to displaying feature as a context poi
                        mFeatureInfo.setFeature(((PoiSet)poi).getContextPoi());
                } else {
                        mFeatureInfo.setFeature(poi);
                }
                GeoPoint poiPoint = poi.getGeoPoint();
                // The map is centered on the geo point of the poi passed in; for a PoiSet that is
                // the set's point, even though the widget shows the context poi.
                mapView.getMapViewPosition().setCenter(poiPoint);
                if (!noWidget) {
                        poiWidget.show(mFeatureInfo, 300);
                } else {
                        poiWidget.hide();
                }
                return true;
        }

        /**
         * Dispatches the four custom actions; intents with a null action are ignored.
         */
        @Override
        protected void onNewIntent(Intent intent)
        {
                if (intent != null && intent.getAction() != null)
                {
                        String action = intent.getAction();
                        // Locality change: when the id differs from the stored one, the old map is
                        // removed; the map for the new id is requested in either case, and the new
                        // id is then persisted.
                        if(action.equals(LOCALITY_CHANGED_ACTION) &&
                                        intent.hasExtra("localityid")) {
                                // Integer.MIN_VALUE is the same "no locality" value that onCreate
                                // and onConfigurationChanged test for.
                                int newLocalityId = intent.getIntExtra("localityid", Integer.MIN_VALUE);
                                int currentLocalityId = AppPreferenceActivity.getCurrentLocalityId(MapMainActivity.this);
                                if (currentLocalityId != newLocalityId)
                                {
                                        Log.i("PersonalGuide", "Current locality was not changed");
                                        dataBinder.removeMap(currentLocalityId);
                                }
                                dataBinder.requestMapFile(newLocalityId, serviceCallback);
                                Log.i("PersonalGuide", "Current locality was changed");
                                AppPreferenceActivity.setCurrentLocalityId(MapMainActivity.this, newLocalityId);
                        }
                        else if (action.equals("com.Melrario.intent.action.SHOW_POI"))
                        {
                                // Sticky mode is turned off so the next location update does not
                                // pull the map away from the poi; updatePoint recenters only in
                                // sticky mode.
                                mapView.setStickyMode(false);
                                // Callers may pass either a whole poi under "poi_parcelable" or
                                // only its id under "poi_id"; -1 is used when the id is absent.
                                int poiId = intent.getExtras().getInt("poi_id", -1);
                                PointInterest poi = (PointInterest) intent.getExtras().getParcelable("poi_parcelable");
                                boolean noWidget = intent.getBooleanExtra("no_widget", false);
                                boolean forceHighlight = intent.getBooleanExtra("force_highlight", false);
                                if (poi == null)// if no entire poi object was passed, we'll search it inside tracked pois
                                {
                                        // Looks the id up among the pois tracked by the stroll
                                        // controller; an unknown id leaves poi null and nothing is
                                        // shown.
                                        poi = strollController.findTrackingPoi(poiId);
                                }
                                if (poi != null) {
                                        displayPoi(poi, noWidget, forceHighlight);
                                        // Marks the poi's category id as selected in the display
                                        // controller.
                                        displayController.setSelectedPoi(poi.getCategoryId());
                                }
                        } else if (action.equals(CHANGE_EXCURSION_ACTION))
                        {
                                // Stays 0 when no excursion is chosen, so an active excursion
                                // whose category id is not 0 is then deinitialized.
                                int chosenExcursionId = 0;
                                ExcursionHandler chosen = app.getChosenExcursion();
                                if (chosen != null)
                                {
                                        chosenExcursionId = app.getChosenExcursion().getCategoryId();
                                        mapView.setStickyMode(false);
                                        // Fits the viewport to the newly chosen excursion; sticky
                                        // mode is turned off first so location updates do not undo
                                        // this.
                                        PoiOverviewHelper.fitViewToExcursion(mapView, chosen);
                                }
                                // An excursion that is still running is stopped only when it is a
                                // different one from the chosen excursion.
                                if (excursionController.isExcursionActive())
                                {
                                        int activeExcursionId = excursionController.getExcursion().getCategoryId();
                                        if (activeExcursionId != chosenExcursionId)
                                                excursionController.deinitLogic();
                                }
                                // Drops the old route so drawRouteOverlay, which skips work while
                                // routeOverlay is non-null, draws the new excursion's route on the
                                // next resume.
                                if (routeOverlay != null) {
                                        routeOverlay.getOverlayItems().clear();
                                        mapView.getOverlays().remove(routeOverlay);
                                        routeOverlay = null;
                                }
                                // Reloads the tracked pois for the newly chosen excursion from the
                                // poi cache, asynchronously.
                                strollController.setTrackingPoisWithExcursionAsync(PoiCache.getInstance(MapMainActivity.this));                              
                        } else if (action.equals(CLEAR_MAP_ACTION))
                        {
                                if (routeOverlay != null) {
                                        routeOverlay.getOverlayItems().clear();
                                        mapView.getOverlays().remove(routeOverlay);
                                        routeOverlay = null;
                                }                              
                                // The in-memory cache is cleared here on the UI thread; persisting
                                // it is posted to the dedicated handler's thread.
                                PoiCache.getInstance(MapMainActivity.this).clear();
                                App.getInstance().getDedicatedHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                                PoiCache.save(App.getInstance(), PoiCache.getInstance(App.getInstance()));        
                                        }
                                });
                                // Clears the chosen excursion, stops and forgets any excursion
                                // logic, and resets the stroll state, so the map is left without
                                // an excursion.
                                app.clearChosenExcursion();
                                excursionController.deinitLogic();
                                excursionController.removePersistedLogic();
                                strollController.resetState();
                        }
                }
        }

        /**
         * Called through App's redraw listener, which is set in onStart and cleared in onStop; the
         * null check covers calls after onDestroy.
         */
        @Override
        public void onRedrawRequested() {
                if (mapView != null)
                        mapView.getOverlayController().redrawOverlays();
        }

        /**
         * Builds the screen. The order matters: the exit dialog holder exists before restoreState
         * may show it, the map view exists before overlays are added, and availability is set
         * before the layout controller reads it.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                Log.i("PersonalGuide", "MapMain onCreate()");
                // Keeps the display on while this activity's window is visible.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                super.onCreate(savedInstanceState);
                app = App.getInstance();
                // check that the service is bound before doing anything with views
                if (app.getBrowserServiceConnector().isConnected() == false) {
                        Intent intent = new Intent(this, SplashScreenActivity.class);
                        startActivity(intent);
                        finish();
                } else {
                        // Drops handlers left by an earlier instance before this one subscribes
                        // its own.
                        app.getPoiReachDispatcher().removeAllHandlers();
                        mFeatureInfo = new FeatureInfo();
                        dataBinder = app.getBrowserServiceConnector().getDataBinder();
                        dataService = dataBinder.getService();
                        orientation = getResources().getConfiguration().orientation;
                        setContentView(R.layout.map_activity_layout);
                        RelativeLayout mapViewLayout = (RelativeLayout) findViewById(R.id.map_view_layout);
                        poiWidget = (PoiOverviewWidget) findViewById(R.id.poiWidget);
                        
                        player = app.getPlayer();
                        playerWidget = (PlayerView) findViewById(R.id.playerView);
                        gpsLocator = app.getLocator();
                        excursionController = app.getExcursionController();
                        app.setPoiWidget(poiWidget);
                        findViewById(R.id.buttonMenu).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        startActivity(new Intent().setClass(MapMainActivity.this, MainMenuActivity.class));
                                }
                        });
                        playerWidget.setStopClickListener(new PlayerView.OnStopClickListener() {
                                @Override
                                public void onStopClicked() {
                                        playerWidget.hide();
                                }
                        });

                        performExitDialog = DialogCreator.getPerformExitDialogHolder(this, performExitListener);
                        // At this point mapView is still null, so only the exit dialog part of
                        // restoreState takes effect; sticky mode is restored later through
                        // onRestoreInstanceState.
                        if (savedInstanceState != null)
                                restoreState(savedInstanceState);
                        // The map view is created in code and added to the layout container so it
                        // fills its parent.
                        mapView = new CustomizedMapView(this);
                        mapView.setClickable(true);
                        mapView.setMapClickListener(onMapClickListener);
                        mapView.setBuiltInZoomControls(false);
                        mapViewLayout.addView(mapView, new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        // disable too small zoom level for raster
                        mapView.getMapZoomControls().setZoomLevelMin(ZOOM_LEVEL_MIN);
                        // Remains false if a startup dialog is shown or no locality is chosen, so
                        // the map is then treated as unavailable.
                        boolean mapPresent = false;
                        int locId = AppPreferenceActivity.getCurrentLocalityId(this);
                        // When the version check or the storage warning shows a dialog, the
                        // locality check and map request are skipped for this creation.
                        boolean dialogActive = false;
                        // check for outdated packages
                        if (DialogCheckers.checkVersion(MapMainActivity.this))
                                dialogActive = true;
                        // check if secondary external storage is not available and localitites are saved to it
                        if (!Util.checkSecondaryExternalStorageAvailability()
                                        && "extsdcard".equals(AppPreferenceActivity.getStorageLocation(App.getInstance()))
                                        && !dialogActive)
                        {
                                dialogActive = true;
                                DialogCheckers.showDialogAboutDownload(MapMainActivity.this);
                        }
                        if (!dialogActive)
                        {
                                // No locality chosen: opens the tabs screen with currentTabKey 1
                                // when no localities are registered, and 0 otherwise.
                                if (locId == Integer.MIN_VALUE) {
                                        Log.w("PersonalGuide", "There is no chosen locality, redirecting to the localitites page...");
                                        Intent intent = new Intent(this, ExcursionsTabActivity.class);
                                        intent.putExtra("LOCALITIES_TAB_KEY", 0);
                                        intent.putExtra("PACKET_ADDONS_TAB_KEY", 0);
                                        intent.putExtra("currentTabKey", dataBinder.getRegisteredLocalities().isEmpty() ? 1 : 0);
                                        startActivity(intent);
                                } else {
                                        // A false result hides the view right away; a true result
                                        // means the file will arrive through serviceCallback,
                                        // which also makes the view visible.
                                        mapPresent = dataBinder.requestMapFile(locId, serviceCallback);
                                        if (!mapPresent) {
                                                Log.w("PersonalGuide", String.format("Map is unavailable for the chosen locality id \"%s\"", locId));
                                                mapView.setVisibility(View.INVISIBLE);
                                        }
                                }
                        }
                        setMapAvailable(mapPresent);
                        strollController = app.getStrollController();
                        RelativeLayout root = (RelativeLayout)findViewById(R.id.map_activity_layout);
                        // Built after setMapAvailable, because its raster zoom mode is set from
                        // isMapAvailable on the next line.
                        mapLayoutController = new MapLayoutController(this, root, MapMainActivity.this,
                                        onZoomMinusClickListener, onZoomPlusClickListener, this);
                        mapLayoutController.setOritentation(orientation);
                        mapLayoutController.setRasterZoomModeEnabled(isMapAvailable());          
                        // overlays for poi markers and the user location
                        poiOverlay = new PointOverlayList();
                        locationOverlay = new PointOverlayList();
                        // Clears the list before adding the poi overlay first and the location
                        // overlay second, so a recreated view starts with exactly these two.
                        mapView.getOverlays().clear();
                        mapView.getOverlays().add(poiOverlay);
                        mapView.getOverlays().add(locationOverlay);
                        // Only the first creation of an instance follows the user's location and
                        // asks for a fix immediately.
                        if (isFirstStart) {
                                isFirstStart = false;
                                mapView.setStickyMode(true);
                                app.requestLocationUpdate();
                        }
                        // The display controller draws into poiOverlay and asks for a redraw
                        // through this callback; the null check covers requests that arrive after
                        // onDestroy.
                        displayController = new GuidesDisplayController(poiOverlay, new GuidesDisplayController.Callbacks() {
                                
                                @Override
                                public void requestRedrawOverlays() {
                                        if (mapView != null) {
                                                mapView.getOverlayController().redrawOverlays();
                                        }
                                }
                        });
                        // This activity becomes the listener for excursion events, and the default
                        // reach handler is subscribed; excursion start or restore later swaps it
                        // for the excursion controller.
                        excursionControllerCallback = app.getExcursionControllerCallback();
                        excursionControllerCallback.setExcursionControllerListener(this);
                        poiReachHandler = new PoiReachHandler();
                        app.getPoiReachDispatcher().subscribeHandler(poiReachHandler, TAG_POI_REACH_HANDLER);
                        // Queues startUpdates by its alias on the UI thread with a 3000 ms delay.
                        App.getInstance().moveToUi(
                                        org.raldarix.ticker.util.Util.QCall(this, startUpdates)).queue(3000);

                        player.subscribePlaybackListener(MapMainActivity.class.getSimpleName(), playbackListener);
                        mapLayoutController.getExcursionMenu().setOnActionListener(excursionMenuActionListener);

                        // A resume is offered only when no excursion is running, one is chosen, a
                        // locality exists, and the controller finds stored logic; the dialog is
                        // shown in onResume.
                        if (!excursionController.isExcursionActive() && app.getChosenExcursion() != null && locId != Integer.MIN_VALUE) {
                                boolean logicPresent = excursionController.checkStoredExcursionLogicPresent();
                                if (logicPresent)
                                        resumeExcursionDialog = getResumeExcursionDialog();
                        }
                        // Lets the widget restore its saved state into mFeatureInfo.
                        poiWidget.restoreInstanceState(mFeatureInfo);
                        dataService.setActivityNotification();
                        app.getPoiReachDispatcher().subscribeListener(onShowPoiPopupListener, TAG_SHOW_POI_POPUP_LISTENER);
                        registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                        batteryLevelReceiverRegistered = true;
                        strollController.addStrollStateListener(displayController);
                        // Loads the pois to track for the chosen excursion from the poi cache,
                        // asynchronously.
                        strollController.setTrackingPoisWithExcursionAsync(PoiCache.getInstance(MapMainActivity.this));
                }
        }

        @Override
        public MapView getMapView() {
                return mapView;
        }

        @Override
        public boolean isMapAvailable() {
                return isMapAvailable;
        }

        /**
         * Only records the flag; callers update the view visibility and zoom mode themselves.
         */
        public void setMapAvailable(boolean isMapAvailable) {
                this.isMapAvailable = isMapAvailable;
        }

        /**
         * The layout controller's zoom buttons change the map zoom one step at a time; the minimum
         * was set to ZOOM_LEVEL_MIN in onCreate.
         */
        private View.OnClickListener onZoomPlusClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        mapView.getMapViewPosition().zoomIn();
                }
        };

        private View.OnClickListener onZoomMinusClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        mapView.getMapViewPosition().zoomOut();
                }
        };
        
        // feeds a fixed sequence of emulated gps points for testing
        private void startStrollSimulation() {
                // Template call to the app's emulateGpsUpdate method; each point below is a clone
                // of it with its own argument.
                QCall emulateUpdate = org.raldarix.ticker.util.Util.QCall(app, "emulateGpsUpdate");
                QCall sidePoint = emulateUpdate.clone().args(new GeoPoint(54.334956, 48.388506));
                QCall test2 = emulateUpdate.clone().args(new GeoPoint(54.335043, 48.381965));
                QCall test3 = emulateUpdate.clone().args(new GeoPoint(54.334493, 48.384218));
                QCall test1 = emulateUpdate.clone().args(new GeoPoint(54.333454, 48.384926));
                QCall test1_12 = emulateUpdate.clone().args(new GeoPoint(54.333329, 48.384776));
                QCall test2_12 = emulateUpdate.clone().args(new GeoPoint(54.332566, 48.386493));
                QCall test3_12 = emulateUpdate.clone().args(new GeoPoint(54.331790, 48.386965));
                QCall test_pop = emulateUpdate.clone().args(new GeoPoint(54.334774, 48.383725));
                QCall test4_1808 = emulateUpdate.clone().args(new GeoPoint(54.334255, 48.384068));
                QCall test3_1808 = emulateUpdate.clone().args(new GeoPoint(54.334049, 48.385516));
                QCall test2_1853 = emulateUpdate.clone().args(new GeoPoint(54.333595, 48.384851));
                QCall test1_1852 = emulateUpdate.clone().args(new GeoPoint(54.333279, 48.385098));
                
                // Chains the calls so each starts after the previous one, waiting the given number
                // of milliseconds, and starts the whole chain after 3000 ms.
                org.raldarix.ticker.util.Util.linkedCalls(
                                test1_1852,
                                test1_1852.delay(3000),
                                test1_1852.delay(3000),
                                test1_1852.delay(3000),
                                test2_1853.delay(6000),
                                test2_1853.delay(3000),
                                test4_1808.delay(8000),
                                test4_1808.delay(3000)
                                ).queue(3000);
                // Queued on its own with no delay argument, apart from the chained sequence.
                sidePoint.queue();
        }

        /**
         * Excursion callback that shows a poi with its widget, the same way a map tap does.
         */
        @Override
        public void onDisplayPoi(PointInterest poi) {
                displayPoi(poi, false, false);
        }

        @Override
        public void onExcursionCompleted() {
                mapLayoutController.refreshExcursionIndicatorView();
        }

        @Override
        public void onExcursionInitialized() {
                mapLayoutController.refreshExcursionIndicatorView();
                mapLayoutController.refreshLocalityIndicatorView();

        }

        /**
         * A restored excursion takes over poi reach handling from the default handler.
         */
        @Override
        public void onExcursionRestored() {
                app.getPoiReachDispatcher().removeHandler(TAG_POI_REACH_HANDLER);
                app.getPoiReachDispatcher().subscribeHandler(excursionController, TAG_EXCURSION_HANDLER);
        }

        /**
         * Once the excursion ends, the default handler takes poi reach events again.
         */
        @Override
        public void onExcursionDeinitialized() {
                app.getPoiReachDispatcher().removeHandler(TAG_EXCURSION_HANDLER);
                app.getPoiReachDispatcher().subscribeHandler(poiReachHandler, TAG_POI_REACH_HANDLER);
        }

        /**
         * Re-subscribes under the class name as key, the same key that onStop removes.
         */
        @Override
        protected void onRestart() {
                super.onRestart();
                Log.d("Test", "MapMainActivity onRestart");
                dataBinder.subscribeOnPackageRemovedListener(MapMainActivity.class.getSimpleName(), mOnPackageRemovedListener);
        }

        /**
         * Runs on every start. The package version dump is logged at most once per app instance,
         * because the flag is kept on App rather than on the activity.
         */
        @Override
        protected void onStart() {
                super.onStart();
                Log.d("Test", "MapMainActivity onStart");
                if (!app.isVersionDumpAcquired()) {
                        String dump = dataService.dumpPacakgeInfo();
                        app.setVersionDumpAcquired(true);
                        EventListener.onPackageVersionDumpAcquired(dump);
                }
                app.setRedrawMessageListener(this);
                playerWidget.restoreInstanceState();
                // Asks the stroll controller for an update when the screen becomes visible.
                strollController.requestUpdate();
                dataBinder.subscribeOnPackageRemovedListener(MapMainActivity.class.getSimpleName(), mOnPackageRemovedListener);
        }

        /**
         * Builds the resume dialog. Ordered excursions get only the first item, and the title is
         * formatted with the last excursion name only when the string resource has a %s
         * placeholder.
         */
        private Dialog getResumeExcursionDialog()
        {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String[] items = getResources().getStringArray(R.array.resume_excursion_items);
                ExcursionHandler handler = app.getChosenExcursion();
                // Assumes a chosen excursion; onCreate builds this dialog only when
                // getChosenExcursion is non-null.
                if (handler.isOrdered())
                        builder.setItems(new String[] { items[0] }, resumeExcursionClickListener);
                else
                        builder.setItems(items, resumeExcursionClickListener);
                String titleWrapping = getString(R.string.resume_excursion_question);
                if (titleWrapping.contains("%s"))
                        titleWrapping = String.format(titleWrapping, excursionController.getLastExcursionName());
                builder.setTitle(titleWrapping);
                // Dismissing the dialog without choosing also deletes the stored logic, so the
                // offer does not return on the next launch.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                                resumeExcursionDialog = null;
                                excursionController.removePersistedLogic();
                        }
                });
                return builder.create();
        }

        /**
         * Undoes onStart. Open dialogs are dismissed and dropped, and the resume dialog is nulled,
         * so onResume will not show it again after the activity comes back.
         */
        @Override
        protected void onStop() {
                super.onStop();
                Log.d("Test", "MapMainActivity onStop");
                if (dataBinder != null)
                        dataBinder.removeOnPackageRemovedListener(MapMainActivity.class.getSimpleName());
                else
                        Log.e("PersonalGuide", "Trying to call removeOnPackageRemovedListener on a null dataBinder");
                if (resumeExcursionDialog != null) {
                        resumeExcursionDialog.dismiss();
                        resumeExcursionDialog = null;
                }
                if (poiActionDialog != null) {
                        poiActionDialog.dismiss();
                        poiActionDialog = null;
                }
                // Releases the exit dialog held by the holder; onSaveInstanceState has already
                // recorded whether it was showing.
                performExitDialog.clear();
                app.setRedrawMessageListener(null);
        }

        /**
         * REQUEST_CODE_PICK_EXCURSION_MODE is the request code used by ACTION_BEGIN. Any result other than
         * RESULT_CANCELED is passed to initLogic as the mode. The excursion loads asynchronously,
         * and when it arrives, any running logic is deinitialized before the new one starts and
         * the poi reach handlers are swapped.
         */
        @Override
        protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
                if (requestCode == PickExcursionModeActivity.REQUEST_CODE_PICK_EXCURSION_MODE && resultCode != RESULT_CANCELED)
                {
                        // With no chosen excursion, the picked mode is ignored.
                        ExcursionHandler handler = app.getChosenExcursion();
                        if (handler != null)
                                handler.requestExcursion(new ExcursionHandler.OnExcursionLoadedListener() {
                                        @Override
                                        public void onExcursionLoaded(Excursion excursion) {
                                                // Any running logic is stopped before the new
                                                // excursion starts, so only one logic is active.
                                                excursionController.deinitLogic();
                                                excursionController.initLogic(resultCode, excursion, excursionControllerCallback);
                                                app.getPoiReachDispatcher().removeHandler(TAG_POI_REACH_HANDLER);
                                                app.getPoiReachDispatcher().subscribeHandler(excursionController, TAG_EXCURSION_HANDLER);
                                                // Turns on the poi widget's auto-play once an
                                                // excursion is started.
                                                poiWidget.setAutoPlay(true);
                                        }
                                });
                }
        }

        /**
         * Invoked through the startUpdates alias. Nothing happens after the user confirmed exit;
         * otherwise the GPS dialog is shown only on devices with a GPS module that is switched
         * off, and updates start either way.
         */
        @Async(alias = startUpdates)
        protected void startUpdates() {
                Log.d("PersonalGuide", "start location updates");
                if (!app.isApplicationExitRequested()) {
                        if (gpsLocator.HasGpsModule() && !gpsLocator.checkGpsEnabled()) {
                                app.showGpsDialog(MapMainActivity.this);
                        }
                        gpsLocator.startUpdates();
                }
        }

        /**
         * Receives location fixes through mUpdateCaller. In sticky mode, while the map is not
         * being pressed, a point inside the map bounds becomes the new center; a point outside
         * them turns sticky mode off and shows a warning toast. The position marker then moves in
         * every case.
         */
        @Async(alias = updatePoint)
        public void updatePoint(GeoPoint point) {
                if (mapView != null) {
                        final MapViewPosition position = mapView.getMapViewPosition();
                        if (mapView.isStickyMode() && !mapView.isMapDownPressed()) {
                                BoundingBox bounds = mapView.getMapBounds();
                                // A null bounds value is treated as "inside", so the map is
                                // recentered.
                                if (bounds != null && !bounds.contains(point))
                                {
                                        mapView.setStickyMode(false);
                                        // The toast is posted to the main handler so it is created
                                        // on the UI thread whichever thread runs this method.
                                        app.getMainHandler().post(new Runnable() {                                        
                                                @Override
                                                public void run() {
                                                        Toast.makeText(MapMainActivity.this, R.string.warning_position_out_of_bounds,
                                                                Toast.LENGTH_SHORT).show();
                                                }
                                        });
                                } else 
                                        position.setCenter(point);
                        }
                        // The marker is created once per activity instance, with its drawable
                        // anchored at the bottom center so the pin tip marks the point; later
                        // fixes only move it.
                        if (mPositionMarker == null) {
                                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.location_red);
                                BitmapDrawable marker = new BitmapDrawable(getResources(), bitmap);
                                mPositionMarker = new PoiMarker(point, orientation, marker, PoiMarker.Appearance.NORMAL);
                                mPositionMarker.setDrawable(PoiMarker.boundCenterBottom(marker));
                                locationOverlay.getOverlayItems().add(mPositionMarker);
                        }
                        mPositionMarker.setGeoPoint(point);
                        // Redraws the overlays on every fix, whether or not the map was
                        // recentered.
                        mapView.getOverlayController().redrawOverlays();
                } else
                        Log.e(TAG, "MapView is not ready, can't display user location");
        }

        /**
         * Applies saved state; the sticky flag needs mapView, so it is applied only once the view
         * exists.
         */
        protected void restoreState(Bundle savedInstanceState) {
                if (mapView != null)
                        mapView.setStickyMode(savedInstanceState.getBoolean(stickyModeKey));
                if (savedInstanceState.getBoolean(exitDialogShown))
                        performExitDialog.show();
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
                super.onRestoreInstanceState(savedInstanceState);
                restoreState(savedInstanceState);
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                // Saves whether the map follows the user, whether the exit dialog is open, and
                // whether the poi action dialog is open.
                outState.putBoolean(stickyModeKey, mapView.isStickyMode());
                outState.putBoolean(exitDialogShown, performExitDialog.isShowing());
                outState.putBoolean(poiActionDialogShown, (poiActionDialog != null && poiActionDialog.isShowing()));
        }

        /**
         * Draws the chosen excursion's route once. The excursion loads asynchronously, the overlay
         * is built on the dedicated handler thread, and it is attached on the main thread.
         */
        private void drawRouteOverlay() {
                if (routeOverlay == null && app.getChosenExcursion() != null) {
                        app.getChosenExcursion()
                                        .requestExcursion(new ExcursionHandler.OnExcursionLoadedListener() {
                                                @Override
                                                public void onExcursionLoaded(final Excursion excursion) {
                                                        Runnable routeSetter = new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                        final List<GeoPoint> track = excursion.getTrack();
                                                                        final ListOverlay createdOverlay = RouteCreater.createListOverlay(track);
                                                                        app.getMainHandler().post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                        // The field is assigned even when mapView is already
                                                                        // gone, so later calls see a route and skip drawing.
                                                                        routeOverlay = createdOverlay;
                                                                        if (mapView != null && routeOverlay != null) {
                                                                                Log.i("PersonalGuide",
                                                                                                "Route track created / count of points: " + track.size());
                                                                                mapView.getOverlays().add(routeOverlay);
                                                                                // Reverses the whole overlay list after adding the
                                                                                // route. For example, poi, location, route becomes
                                                                                // route, location, poi.
                                                                                Collections.reverse(mapView.getOverlays());
                                                                        } else
                                                                                Log.e("PersonalGuide", "can't create route overlay");
                                                                        }
                                                                        });
                                                                }
                                                        };
                                                        app.getDedicatedHandler().post(routeSetter);
                                                }
                                        });

                }
        }

        /**
         * Skips the resume work and finishes when exit was requested, unless the activity was
         * launched from recent history.
         */
        @Override
        protected void onResume() {
                super.onResume();
                Log.d("Test", "MapMainActivity onResume");
                if (app.isApplicationExitRequested() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                        finish();
                } else {
                        // re-request the current map file on every resume
                        boolean mapPresent = dataBinder.requestMapFile(AppPreferenceActivity.getCurrentLocalityId(this), serviceCallback);
                        // A false result hides the map right away; a true result leaves visibility
                        // to serviceCallback once the file arrives.
                        if (!mapPresent)
                                mapView.setVisibility(View.INVISIBLE);
                        mapLayoutController.setRasterZoomModeEnabled(mapPresent);
                        // A new caller is built on every resume and subscribed to GPS updates;
                        // onPause removes it again.
                        boolean hadUpdateCaller = mUpdateCaller != null;
                        mUpdateCaller = org.raldarix.ticker.util.Util.QCall(this, updatePoint);
                        app.subscribeGpsListener(mUpdateCaller);
                        // request a fresh location if the update caller was replaced
                        if (hadUpdateCaller)
                                org.raldarix.ticker.util.Util.QCall(app, "requestLocationUpdate").queue(800);
                        // Does nothing while a route is already drawn or no excursion is chosen.
                        drawRouteOverlay();
                        // show the pending resume excursion dialog
                        if (resumeExcursionDialog != null)
                                resumeExcursionDialog.show();
                        playerWidget.showIfPlayerIsActive();
                        // The indicator refresh is posted so it runs after this callback returns.
                        app.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                        mapLayoutController.refreshExcursionIndicatorView();
                                        mapLayoutController.refreshLocalityIndicatorView();
                                }
                        });
                        // Sorts the overlays; the route from drawRouteOverlay arrives
                        // asynchronously, so it may be attached after this call.
                        mapView.sortOverlays();
                }
        }

        /**
         * Releases what onCreate set up. The null checks cover an instance that finished early in
         * onCreate, before these fields were assigned.
         */
        @Override
        protected void onDestroy() {
                Log.d("Test", "MapMainActivity onDestroy");
                if (playerWidget != null)
                        playerWidget.onDestroy();
                if (player != null)
                        player.removePlaybackListener(MapMainActivity.class.getSimpleName());
                mPositionMarker = null;
                if (mapView != null) {
                        // Clearing the overlays and nulling mapView makes the null checks in the
                        // asynchronous callbacks drop late work.
                        mapView.getOverlays().clear();
                        mapView = null;
                }
                routeOverlay = null;
                app.getPoiReachDispatcher().removeListener(TAG_SHOW_POI_POPUP_LISTENER);
                app.getPoiReachDispatcher().removeHandler(TAG_POI_REACH_HANDLER);
                if (strollController != null && displayController != null)
                        strollController.removeStrollStateListener(displayController);
                if (batteryLevelReceiverRegistered)
                        unregisterReceiver(batteryLevelReceiver);
                super.onDestroy();
        }

        /**
         * Stops feeding updatePoint, saves the widgets, deselects the poi and saves the stroll
         * state; the failure to save is only logged.
         */
        @Override
        protected void onPause() {
                super.onPause();
                Log.d("Test", "MapMainActivity onPause");
                app.removeGpsListener(mUpdateCaller);
                poiWidget.saveInstanceState();
                playerWidget.saveInstanceState();
                displayController.setSelectedPoi(-1);
                boolean isSaved = strollController.saveStrollState();
                if (isSaved)
                        Log.v(TAG, "stroll state saved successfully");
                else
                        Log.w(TAG, "stroll state can't be saved");
        }

        /**
         * Releasing the menu key opens the main menu and consumes the event; every other event
         * goes to the default dispatch.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MENU)
                        startActivity(new Intent().setClass(this, MainMenuActivity.class));
                else
                        return super.dispatchKeyEvent(event);
                return true;
        }

        /**
         * Back first closes an open poi widget; only when none is shown does it offer the exit
         * confirmation and clear the poi selection.
         */
        @Override
        public void onBackPressed() {
                if (poiWidget.getVisibility() == View.VISIBLE)
                        poiWidget.hide();
                else {
                        performExitDialog.setCancelable(true);
                        performExitDialog.show();
                        displayController.setSelectedPoi(-1);
                }
        }

        /**
         * Shows a poi when the dispatcher asks for a popup, switching to the main thread first.
         * isShowIntentAllowed returns false.
         */
        private PoiReachDispatcher.OnShowPoiPopupListener onShowPoiPopupListener = new PoiReachDispatcher.OnShowPoiPopupListener() {
                @Override
                public void onShow(final PointInterest poi) {
                        app.getMainHandler().post(new Runnable() {
                                public void run() {
                                        displayPoi(poi, false, false);
                                }
                        });
                }

                @Override
                public boolean isShowIntentAllowed() {
                        return false;
                }
        };

        /** Closes the poi widget **/
        public void onClickExitDialog(View view) {
                EventListener.onPoiWidgetCloseClicked();
                poiWidget.hide();
        }

        /**
         * Starts audio for the poi in the widget. It takes the tracked instance from the stroll
         * controller, lets the excursion controller claim the click first, and otherwise queues
         * the poi's audio and presses play on the widget.
         */
        public void onClickTellDialog(View view) {
                // Casts the widget feature to PointInterest.
                PointInterest poi = (PointInterest) mFeatureInfo.getFeature();
                poi = strollController.findTrackingPoi(poi);
                if (poi == null)
                        Log.e(TAG, String.format("Could not start playback, poi %s is not tracked by stroll controller", poi));
                else {
                        PointInterest contextPoint = poi;
                        // if poi is wrapper for the set, than we also need to update context poi
                        if (poi instanceof PoiSet) {
                                PoiSet poiSet = (PoiSet)poi;
                                poiSet.setContextPoiId(mFeatureInfo.getFeature().getCategoryId());
                                contextPoint = poiSet.getContextPoi();        
                        }
                        // When the excursion controller handles the click, nothing else is done
                        // here.
                        if (!excursionController.dispatchPlayClick(poi)) {
                                playerWidget.show();
                                PlaybackItem item = new PlaybackItem();
                                item.addResources(contextPoint.getAudioResource());
                                item.setPlaybackHolder(new PlaybackUserHolder());
                                item.setContextFeature(contextPoint);
                                
                                // If the same item is already playing, pressing play again is
                                // emulated instead of restarting it; otherwise the current
                                // playback stops, the new item is pushed, and play is pressed.
                                if (player.isPlaying() && item.equals(
                                                player.getCurrentPlaybackItem()))
                                {
                                        Log.w("PersonalGuide", "Selected poi is already playing it's audio");
                                        playerWidget.emulatePlayClick();
                                } else {
                                        player.stop(true);
                                        player.push(item);
                                        playerWidget.emulatePlayClick();        
                                }
                        }
                }
        }

        /**
         * Opens the detail screen for the feature currently in the widget.
         */
        public void onClickInfoDialog(View view) {
                FeatureInfoActivity.startActivity(this, mFeatureInfo);
        }

        /**
         * A tap hit-tests the poi overlay at the screen coordinates. Pois the data binder reports
         * unavailable are only logged, the excursion controller may take the click, and otherwise
         * the poi is shown.
         */
        private final CustomizedMapView.OnMapClickListener onMapClickListener = new CustomizedMapView.OnMapClickListener() {
                @Override
                public void onMapClicked(int x, int y) {
                        PoiMarker poi = poiOverlay.dispatchTouch(mapView.getProjection(), x, y);
                        if (poi != null) {
                                PointInterest internal = poi.getInternalPoint();
                                if (!dataBinder.isFeatureAvailable(internal)) {
                                        Log.w("PersonalGuide", "Can't display poi: poi is not available");        
                                } else {
                                        boolean intercepted = excursionController.dispatchPoiClick(poi);
                                        if (!intercepted)
                                                displayPoi(internal, false, false);                
                                }
                        }
                }

                // A long press on a poi that is not part of the excursion and is available opens
                // the action dialog with haptic feedback; excursion pois are only logged.
                @Override
                public void onMapLongClicked(int x, int y) {
                        PoiMarker poi = poiOverlay.dispatchTouch(mapView.getProjection(), x, y);
                        if (poi != null)
                        {
                                PointInterest internal = poi.getInternalPoint();
                                if (strollController.isExcursionPoi(internal.getCategoryId())) {
                                        Log.v("PersonalGuide", "excursion poi clicked");
                                }
                                else if (!dataBinder.isFeatureAvailable(internal)) {
                                        Log.w("PersonalGuide", "Can't display poi: poi is not available");
                                } else {
                                        mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                        showPoiActionDialog(internal);
                                
                                }
                        }
                }
        };

        /**
         * Confirming exit sets the app-wide exit flag, which makes startUpdates and onResume stand
         * down, then stops GPS updates, releases the app's threads and finishes.
         */
        private DialogCreator.OnAcceptListener performExitListener = new DialogCreator.OnAcceptListener() {
                @Override
                public void onAccept() {
                        app.setApplicationExitRequested(true);
                        app.getLocator().stopUpdates();
                        app.releaseThreads();
                        finish();
                }
        };

        /**
         * Handles orientation changes in place. With a locality chosen, the excursion menu is
         * dismissed and its listener set again, and the overlays and zoom mode are told about the
         * new size.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                orientation = newConfig.orientation;
                mapLayoutController.setOritentation(orientation);
                if (AppPreferenceActivity.getCurrentLocalityId(this) != Integer.MIN_VALUE) {
                        Log.d(TAG, "Orientation was changed and there is current locality");
                        mapLayoutController.getExcursionMenu().dismiss();
                        mapLayoutController.getExcursionMenu().setOnActionListener(excursionMenuActionListener);
                        mapView.getOverlayController().onSizeChanged();
                        mapLayoutController.updateRasterZoomMode();
                }
        }

        /**
         * Maps a panel button id to an action type.
         */
        @Override
        public void onClick(View btnView, int buttonId) {
                MapLayoutController.ActionType type = MapLayoutController.ActionType.getType(buttonId);
                switch (type) {
                        case ACTION_EXCURSION:
                        {
                                // With an excursion chosen, the excursion menu opens anchored on
                                // the button; otherwise the excursion tabs open so the user can
                                // choose one.
                                if (app.getChosenExcursion() != null)
                                        mapLayoutController.getExcursionMenu().show(btnView);
                                else {
                                        Intent intent = new Intent(MapMainActivity.this, ExcursionsTabActivity.class);
                                        intent.putExtra("EXCURSIONS_TAB_KEY", 0);
                                        intent.putExtra("EXCURSION_ADDONS_TAB_KEY", 0);
                                        startActivity(intent);
                                }
                        }
                                break;
                        case ACTION_FIND_ME:
                                Log.d("PersonalGuide", "setting sticky mode on");
                                // Find me turns sticky mode back on and asks for a fix, so the
                                // next updatePoint recenters on the user.
                                mapView.setStickyMode(true);
                                app.requestLocationUpdate();
                                break;
                        case ACTION_ALL_POINTS:
                                mapView.setStickyMode(false);
                                // Turns sticky mode off and fits the view to all pois the stroll
                                // controller tracks.
                                PoiOverviewHelper helper = new PoiOverviewHelper(this, mapView, strollController.getTrackingPois());
                                helper.fitView();
                                break;
                        case ACTION_LIST:
                                Intent intent = new Intent(getBaseContext(), ExcursionsTabActivity.class);
                                intent.putExtra("EXCURSION_POI_TAB_KEY", 0);
                                intent.putExtra("FAVORITES_POI_TAB_KEY", 0);
                                startActivity(intent);
                        default:
                                break;
                        
                }
        }

        /**
         * Shows the long-press action dialog for a poi. Its indexes follow R.array.poi_actions: 0
         * removes the poi, 1 marks it not visited, 2 marks it visited.
         */
        private void showPoiActionDialog(PointInterest poi) {
                mContextActionPoi = poi;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(poi.getName());
                builder.setItems(R.array.poi_actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                if (mContextActionPoi == null)
                                        Log.e("PersonalGuide", "no context poi found to associate action with");
                                else {
                                        switch (which)
                                        {
                                                // remove poi
                                                case 0:
                                                {
                                                        // Removal drops the poi from tracking and from the
                                                        // cache, then saves the cache on the dedicated
                                                        // handler thread.
                                                        strollController.removeTrackingPoi(mContextActionPoi.getCategoryId());
                                                        final PoiCache cache = PoiCache.getInstance(MapMainActivity.this);
                                                        cache.remove(mContextActionPoi);
                                                        App.getInstance().getDedicatedHandler().post(new Runnable() {        
                                                                @Override
                                                                public void run() {
                                                                        PoiCache.save(App.getInstance(), cache);        
                                                                }
                                                        });
                                                        break;
                                               }
                                                // mark poi as "not visited"
                                                case 1:
                                                        strollController.setPoiVisited(mContextActionPoi, false);
                                                        break;
                                                // mark poi as "visited"
                                                case 2:
                                                        strollController.setPoiVisited(mContextActionPoi, true);
                                                        break;        
                                                default:
                                                        throw new IllegalArgumentException("unexpected dialog option selected");        
                                        }        
                                }
                        }
                });
                // Kept in a field so onStop can dismiss it and onSaveInstanceState can record
                // whether it is showing.
                poiActionDialog = builder.create();
                poiActionDialog.show();
        }

}
