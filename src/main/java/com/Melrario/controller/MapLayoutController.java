/*
 * Manages the map screen's layout: a zoom panel, a raster layer, the main menu and two header
 * indicators. The plus and minus buttons always rescale a PhotoViewAttacher on an ImageView, and
 * when raster mode is off they also forward the click to the caller's map zoom listeners. The
 * raster toggle copies the map view's drawing cache into that ImageView and hides the map, or
 * clears the image and shows the map again. setOritentation rebuilds the four-button menu panel
 * and moves the menu frame and toolbar for landscape or portrait; until it first runs,
 * getExcursionButton and getExcursionMenu return null.
 */
package com.Melrario.controller;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Melrario.R;
import com.Melrario.activity.App;
import com.Melrario.activity.AppPreferenceActivity;
import com.Melrario.dao.Category;
import com.Melrario.dao.ExcursionHandler;
import com.Melrario.dialogs.ExcursionMenu;
import com.Melrario.excursion.ExcursionController;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.view.MainMenuButton;
import com.Melrario.view.MainMenuButtonPanel;

import org.mapsforge.android.maps.MapView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 *
 * Обработчик layout`а карты. Контролирует работу со слоем зума. Производит
 * пересоздание layout`а при смене ориентации. Содержит основное меню
 *
 */
public class MapLayoutController implements MainMenuButtonPanel.OnButtonDimensionChanged {
    // задаём минимальный / максимальный / шаг зума бицмапа
    private static final float ZOOM_MIN_SCALE = 1.0f;  // 1 - соотвесвтует ширине слоя, к которой мы хотим привязаться
    /**
     * Upper clamp for zoom(); with the additive step of 2 starting at 1, presses give 1, 3, 5, 7
     * and then 8, because 9 is clamped.
     */
    private static final float ZOOM_MAX_SCALE = 8.0f;
    /**
     * Added to or subtracted from the current scale per button press, so zooming is additive
     * rather than multiplicative.
     */
    private static final float ZOOM_STEP = 2.0f;
    /**
     * Starts at 0, which is neither ORIENTATION_PORTRAIT nor ORIENTATION_LANDSCAPE, so the first
     * setOritentation call with either value always builds the menu.
     */
    private int orientation;
    private RelativeLayout layout;
    /**
     * The toolbar's params as inflated, kept unmodified so portrait can reinstall them and
     * landscape can clone them before adding RIGHT_OF.
     */
    private RelativeLayout.LayoutParams toolbarLayoutParams;
    private Toolbar toolbar;
    private ImageView rasterView;
    private ViewGroup zoomViewPanel;  // контейнер кнопок зума
    private ToggleButton buttonToggleRaster;
    private WindowManager windowManager;
    private View.OnClickListener onZoomMinusClickListener;
    private View.OnClickListener onZoomPlusClickListener;
    /**
     * Read by the plus/minus handlers to decide whether to forward to the map listeners, and by
     * updateRasterZoomMode to return to the same mode later.
     */
    private boolean isInRasterZoomMode;  // включён ли режим растрового зума
    private ViewGroup menuFrame;
    private MainMenuButton btnExcursion;
    private MainMenuButtonPanel btnPanel;
    private MainMenuButtonPanel.OnClickListener mainMenuClickListener;
    private PhotoViewAttacher photoViewAttacher;
    private TextView localityIndicatorView;
    private TextView excursionIndicatorView;
    private ExcursionMenu excursionMenu;
    private LayoutControllerInterface callbacks;
    private App app;
    /**
     * The layer is switched before the flag is stored, and the scale is then reset to the minimum
     * so each new snapshot starts unzoomed.
     */
    private final CompoundButton.OnCheckedChangeListener mToggleRasterModeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateScaleMode(isChecked);

            // сохраняем состояние
            isInRasterZoomMode = isChecked;
            photoViewAttacher.setScale(ZOOM_MIN_SCALE, false);
        }
    };

    /**
     * Методы управления состоянием layout`a
     */
    public interface LayoutControllerInterface {
        /**
         * May return null; updateScaleMode checks for null before each use of the view.
         */
        MapView getMapView();

        /**
         * Consulted only when leaving raster mode, to decide whether the map view is made visible
         * again.
         */
        boolean isMapAvailable();
    }

    /**
     * Коды кнопок меню
     */
    public static enum ActionType {
        ACTION_EXCURSION,
        ACTION_LIST,
        ACTION_FIND_ME,
        ACTION_ALL_POINTS;

        /**
         * Inverts the ordinal codes given to the menu buttons in updateUi, e.g. 2 gives
         * ACTION_FIND_ME; any code outside 0..3, such as 4 or -1, throws IllegalArgumentException.
         */
        public static ActionType getType(int code) {
            for (ActionType atype : ActionType.values()) {
                if (atype.ordinal() == code) {
                    return atype;
                }
            }

            throw new IllegalArgumentException();
        }
    }

    /**
     * @param rootLayout               корневой view (LayoutInflater.inflate)
     * @param mainMenuClickListener
     * @param onZoomMinusClickListener {@link View.OnClickListener}
     * @param onZoomPlusClickListener  {@link View.OnClickListener}
     * @param callbacks                {@link LayoutControllerInterface}
     */
    public MapLayoutController(Activity activity,
                               View rootLayout,
                               MainMenuButtonPanel.OnClickListener mainMenuClickListener,
                               View.OnClickListener onZoomMinusClickListener,
                               View.OnClickListener onZoomPlusClickListener,
                               LayoutControllerInterface callbacks) {
        this.app = App.getInstance();
        this.onZoomMinusClickListener = onZoomMinusClickListener;
        this.onZoomPlusClickListener = onZoomPlusClickListener;
        this.windowManager = activity.getWindowManager();
        this.mainMenuClickListener = mainMenuClickListener;
        this.layout = (RelativeLayout) rootLayout.findViewById(R.id.map_activity_layout);
        this.toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        // Captured once here, before updateUi can replace the toolbar's params, so the portrait
        // layout can always be restored.
        this.toolbarLayoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        this.callbacks = callbacks;
        this.menuFrame = (ViewGroup) rootLayout.findViewById(R.id.menuFrame);

        if (layout == null)
            throw new RuntimeException(
                    "map_activity_layout was not found in the given root");
        if (menuFrame == null)
            throw new RuntimeException(
                    "menuFrame was not found in the given root");

        // инициализация индикаторов в шапке
        excursionIndicatorView = (TextView) layout.findViewById(R.id.excursion_indicator);
        localityIndicatorView = (TextView) layout.findViewById(R.id.locality_indicator);

        zoomViewPanel = (ViewGroup) layout.findViewById(R.id.zoom_view);
        buttonToggleRaster = (ToggleButton) layout.findViewById(R.id.button_toggle_raster);
        buttonToggleRaster.setOnCheckedChangeListener(mToggleRasterModeListener);

        Button buttonMinus = (Button) layout.findViewById(R.id.button_minus);
        Button buttonPlus = (Button) layout.findViewById(R.id.button_plus);

        // Both handlers call zoom() in either mode, so the hidden raster scale also moves while
        // the map itself is zoomed through the forwarded listener.
        buttonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInRasterZoomMode)
                    MapLayoutController.this.onZoomPlusClickListener.onClick(v);
                zoom(ZOOM_STEP);
            }
        });

        buttonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInRasterZoomMode)
                    MapLayoutController.this.onZoomMinusClickListener.onClick(v);
                zoom(-ZOOM_STEP);
            }
        });

        rasterView = (ImageView) layout.findViewById(R.id.scalingImageView);
        // The raster layer starts hidden; updateScaleMode shows it only in raster mode.
        rasterView.setVisibility(View.GONE);
        photoViewAttacher = new PhotoViewAttacher(rasterView);
        photoViewAttacher.setMinScale(ZOOM_MIN_SCALE);
        photoViewAttacher.setMaxScale(ZOOM_MAX_SCALE);
        // Puts the zoom panel above its sibling views in the layout.
        layout.bringChildToFront(layout.findViewById(R.id.zoom_view));
    }

    /**
     * Shows and enables, or hides and disables, the whole zoom panel including plus and minus;
     * isInRasterZoomMode is left unchanged.
     */
    public void setRasterZoomModeEnabled(boolean enabled) {
        zoomViewPanel.setEnabled(enabled);
        zoomViewPanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Refreshes the snapshot while keeping the zoom: the scale is saved, the map is shown, and
     * after 600 ms the stored mode is re-entered, which takes a fresh drawing cache. The saved
     * scale is restored in a further post, so it runs after the new image is set; e.g. scale 3
     * becomes 1, then 3 again on the new bitmap.
     */
    public void updateRasterZoomMode() {
        final float currentScale = photoViewAttacher.getScale();

        photoViewAttacher.setScale(1, false);
        updateScaleMode(false);
        final Handler h = App.getInstance().getMainHandler();

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateScaleMode(isInRasterZoomMode);
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        photoViewAttacher.setScale(currentScale, false);
                    }
                });
            }
        }, 600);
    }

    /**
     * When entering raster mode, the map's drawing cache is shown in the raster view if it is not
     * null, and the map is made INVISIBLE, so it keeps its place in the layout. If the cache is
     * null, the raster layer is still shown with whatever image it already holds. When leaving,
     * the bitmap is cleared, the map's drawing cache is disabled and invalidated, and the map is
     * shown only when callbacks report it available.
     */
    private void updateScaleMode(boolean isRasterZoomMode) {
        final MapView view = callbacks.getMapView();

        // устанавливаем кэш bitmap-а
        if (isRasterZoomMode && view != null) {
            Bitmap cache = view.getDrawingCache();

            if (cache != null) {
                rasterView.bringToFront();
                rasterView.setImageBitmap(cache);
            }
        }

        // если включаем режим растра
        if (isRasterZoomMode) {
            // скрываем виджет карты
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }

            // включаем слой растра
            rasterView.setVisibility(View.VISIBLE);
        } else {
            // The raster view lets go of the map's cache bitmap before that cache is disabled on
            // the map view.
            rasterView.setImageBitmap(null);

            if (view != null) {
                view.setDrawingCacheEnabled(false);
                view.invalidate();
            }

            rasterView.setVisibility(View.GONE);

            // включаем слой карты
            if (view != null && callbacks.isMapAvailable()) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Зум
     */
    private void zoom(float zoom) {
        // The result is clamped and applied with animation around the view's centre; e.g. 7 + 2 =
        // 9 becomes 8, and 1 - 2 = -1 becomes 1.
        float s = photoViewAttacher.getScale();
        float z = s + zoom;


        if (z < ZOOM_MIN_SCALE)
            z = ZOOM_MIN_SCALE;
        else if (z > ZOOM_MAX_SCALE)
            z = ZOOM_MAX_SCALE;

        float x = rasterView.getWidth() / 2.0f;
        float y = rasterView.getHeight() / 2.0f;

        // устанавливаем зум изображению
        photoViewAttacher.setScale(z, x, y, true);
    }

    /**
     * Выясняет текущую плотность пикселей и на основании этой стартовой точки
     * вычисляет отступ от верхней границы экрана, вызванный отображаением
     * notification bar. Используется для правильного расчета размеров кнопок на
     * основном меню
     *
     * @see MainMenuButtonPanel
     */
    private int calculateNotificationBarHeight() {
        // Returns 0 on tablets. Phones get a fixed height for low, medium or high density, and any
        // other density is logged and also gives 0. updateUi passes the result to the menu panel
        // as its height decreasor.
        int result = 0;
        if (!isTablet(app)) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);

            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    result = 24;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    result = 32;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    result = 48;
                    break;
                default:
                    Log.i("PersonalGuide", "Unknown screen density");
            }
        }
        return result;
    }

    public MainMenuButton getExcursionButton() {
        return btnExcursion;
    }

    public ExcursionMenu getExcursionMenu() {
        return excursionMenu;
    }

    /**
     * Integer.MIN_VALUE marks that no locality is chosen. If the stored id has no installed
     * locality, the indicator stays visible with empty text.
     */
    public void refreshLocalityIndicatorView() {
        if (AppPreferenceActivity.getCurrentLocalityId(app) != Integer.MIN_VALUE) {
            DataServiceBinder binder = app.getBrowserServiceConnector().getDataBinder();
            Category loc = binder.getInstalledLocalityById(AppPreferenceActivity.getCurrentLocalityId(app));
            localityIndicatorView.setVisibility(View.VISIBLE);
            localityIndicatorView.setText(loc != null ? loc.getName() : "");
        } else {
            localityIndicatorView.setVisibility(View.GONE);
            localityIndicatorView.setText("");
        }
    }

    /**
     * When no locality is chosen, nothing changes, so the indicator keeps its previous state.
     * Otherwise the name is shown only if an excursion is chosen, the controller is active and its
     * logic is not paused.
     */
    public void refreshExcursionIndicatorView() {
        if (AppPreferenceActivity.getCurrentLocalityId(app) != Integer.MIN_VALUE) {
            ExcursionHandler ehandler = app.getChosenExcursion();
            ExcursionController ec = app.getExcursionController();
            if (ehandler == null || !ec.isExcursionActive() || ec.isLogicPaused()) {
                excursionIndicatorView.setVisibility(View.GONE);
                excursionIndicatorView.setText("");
            } else {
                excursionIndicatorView.setVisibility(View.VISIBLE);
                excursionIndicatorView.setText(ehandler.getExcursionName());
            }
        }
    }

    /**
     * Задаёт ориентацию. Перестраивает базовые элементы интерфейса
     */
    public void setOritentation(int orientation) {
        // The UI is rebuilt only on a real change; calling again with the same orientation keeps
        // the existing panel and menu.
        if (this.orientation != orientation) {
            this.orientation = orientation;
            updateUi();
        }
    }

    /**
     * Определим по конфигурации экранной библиотеки, планшет это или телефон
     */
    public boolean isTablet(Context context) {
        // The literal 4 is the value of Configuration.SCREENLAYOUT_SIZE_XLARGE, so the large and
        // xlarge size classes count as tablets.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Формирует набор кнопок главного меню. Задаёт их позиционирование в
     * зависимости от ориентации экрана
     */
    private void updateUi() {
        Context contx = layout.getContext();
        // Each rebuild discards the old panel and creates new buttons and a new ExcursionMenu, so
        // references obtained from the getters before a rebuild point at views that are no longer
        // shown.
        menuFrame.removeAllViews();

        // инициализируем панель
        btnPanel = new MainMenuButtonPanel(contx, mainMenuClickListener);
        btnPanel.setId(R.id.menuFrame);
        // Lets the panel report button sizes back through onButtonWidthChanged and
        // onButtonHeightChanged, which forward them to excursionMenu.
        btnPanel.setOnButtonWidthChanged(this);
        btnPanel.setHeightDecreasor(calculateNotificationBarHeight());

        Resources rs = contx.getResources();
        // Each button's code is its ActionType ordinal, which ActionType.getType decodes in the
        // click listener.
        btnExcursion = new MainMenuButton(
                contx,
                ActionType.ACTION_EXCURSION.ordinal(),
                rs.getDrawable(R.drawable.excursion),
                rs.getDrawable(R.drawable.btn_grad),
                rs.getString(R.string.excursion)
        );

        MainMenuButton btnList = new MainMenuButton(
                contx,
                ActionType.ACTION_LIST.ordinal(),
                rs.getDrawable(R.drawable.list),
                rs.getDrawable(R.drawable.btn_grad),
                rs.getString(R.string.list_poi)
        );

        MainMenuButton btnWhereAmI = new MainMenuButton(
                contx,
                ActionType.ACTION_FIND_ME.ordinal(),
                rs.getDrawable(R.drawable.where_am_i),
                rs.getDrawable(R.drawable.btn_grad),
                rs.getString(R.string.where_am_i)
        );

        MainMenuButton btnAllPoints = new MainMenuButton(
                contx,
                ActionType.ACTION_ALL_POINTS.ordinal(),
                rs.getDrawable(R.drawable.all_points),
                rs.getDrawable(R.drawable.btn_grad),
                rs.getString(R.string.route)
        );

        excursionMenu = new ExcursionMenu(contx,
                orientation,
                btnExcursion
        );

        Drawable bgActive = rs.getDrawable(R.drawable.btn_grad_2);
        // The excursion button stays highlighted while an excursion is chosen.
        if (app.getChosenExcursion() != null) {
            btnExcursion.setStickyHighlighting(true);
        }

        btnExcursion.setBackgroundActive(bgActive);
        btnList.setBackgroundActive(bgActive);
        btnWhereAmI.setBackgroundActive(bgActive);
        btnAllPoints.setBackgroundActive(bgActive);

        // The order of addButton calls is the order of the buttons in the panel.
        btnPanel.addButton(btnExcursion);
        btnPanel.addButton(btnList);
        btnPanel.addButton(btnWhereAmI);
        btnPanel.addButton(btnAllPoints);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        menuFrame.addView(btnPanel, params);

        // layout Toolbar`а

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the menu frame becomes a full-height strip. The toolbar is placed to
            // its right using a clone, so the stored portrait params never get the RIGHT_OF rule.
            RelativeLayout.LayoutParams menuFrameParams =
                    (RelativeLayout.LayoutParams) menuFrame.getLayoutParams();
            menuFrameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            menuFrameParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            menuFrame.setLayoutParams(menuFrameParams);

            RelativeLayout.LayoutParams toolbarParams = createToolbarLayoutParams(toolbarLayoutParams);
            toolbarParams.addRule(RelativeLayout.RIGHT_OF, R.id.menuFrame);
            toolbar.setLayoutParams(toolbarParams);
        } else {
            RelativeLayout.LayoutParams menuFrameParams =
                    (RelativeLayout.LayoutParams) menuFrame.getLayoutParams();
            menuFrameParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            menuFrameParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            menuFrame.setLayoutParams(menuFrameParams);

            // Portrait reinstalls the original inflated params, dropping any RIGHT_OF rule set by
            // a previous landscape pass.
            toolbar.setLayoutParams(toolbarLayoutParams);
        }
    }

    /**
     * Clones layout params
     */
    private RelativeLayout.LayoutParams createToolbarLayoutParams(RelativeLayout.LayoutParams origin) {
        // The cast selects the ViewGroup.LayoutParams constructor, which takes width and height
        // but not the rules. The rules are copied one by one, since each index of getRules() is
        // the rule verb, e.g. rules[ALIGN_PARENT_TOP] set to TRUE becomes
        // addRule(ALIGN_PARENT_TOP, TRUE).
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((ViewGroup.LayoutParams) origin);
        int verb = 0;
        for (int value : origin.getRules()) {
            params.addRule(verb, value);
            verb++;
        }
        return params;
    }

    @Override
    public void onButtonWidthChanged(int width) {
        // Keeps the excursion menu sized to match the panel's buttons.
        excursionMenu.setManualWidth(width);
    }

    @Override
    public void onButtonHeightChanged(int height) {
        excursionMenu.setManualHeight(height);
    }
}
