/*
 * Builds the excursion quick-action popup. Its items are rebuilt on every show from the state
 * reported by the app's ExcursionController. A click on an item passes that item's action id to
 * the registered OnActionListener. Closing the popup resets the background of the sticky button
 * that opened it. setOnActionListener has to be called before the user can click an item.
 */
package com.Melrario.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;

import com.Melrario.R;
import com.Melrario.activity.App;
import com.Melrario.excursion.ExcursionController;
import com.Melrario.view.MainMenuButton;

import java.util.HashMap;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Menu actions: begin, resume, pause, stop, choose, move forward, move backward
 */
public class ExcursionMenu {

	private QuickAction mQuickAction;
	private OnActionListener onActionListener;
	private MainMenuButton stickyButton;
	private ActionItem itemBegin, itemStop, itemResume, itemPause, itemChoose,
	    itemMoveForward, itemMoveBackward;
	public static final int ACTION_BEGIN = 1, ACTION_PAUSE = 2,
	    ACTION_STOP = 3, ACTION_RESUME = 4, ACTION_MOVE_FORWARD = 5,
	    ACTION_MOVE_BACKWARD = 6, ACTION_CHOOSE = 7;

	/**
	 * menuRotation has to be a key of orientMappings (0 to 3). Any other value makes get return
	 * null, and unboxing that null throws a NullPointerException. For example, rotation 2 gives
	 * orientation 0 and rotation 3 gives 1.
	 */
	public ExcursionMenu(Context context, int menuRotation, MainMenuButton stickyButton) {
		this.stickyButton = stickyButton;
		// orientMappings is a field initializer, so it is already filled when the constructor body
		// runs.
		int displayOrient = orientMappings.get(menuRotation);
		mQuickAction = new QuickAction(context, displayOrient);
		Resources resources = context.getResources();
		itemBegin = new ActionItem(ACTION_BEGIN, resources.getString(R.string.start_excursion), resources.getDrawable(R.drawable.button_begin));
    itemChoose = new ActionItem(ACTION_CHOOSE, resources.getString(R.string.choose_excursion), resources.getDrawable(R.drawable.button_refresh));
    itemStop = new ActionItem(ACTION_STOP, resources.getString(R.string.stop_excursion), resources.getDrawable(R.drawable.button_stop));
    itemPause = new ActionItem(ACTION_PAUSE, resources.getString(R.string.pause_excursion), resources.getDrawable(R.drawable.button_pause));
    itemResume = new ActionItem(ACTION_RESUME, resources.getString(R.string.resume_excursion), resources.getDrawable(R.drawable.button_begin));
    itemMoveForward = new ActionItem(ACTION_MOVE_FORWARD, resources.getString(R.string.excursion_move_forward), resources.getDrawable(R.drawable.button_forward));
    itemMoveBackward = new ActionItem(ACTION_MOVE_BACKWARD, resources.getString(R.string.excursion_move_backward), resources.getDrawable(R.drawable.button_backward));
		// animation style depends on the menu orientation
		mQuickAction.setAnimStyle(displayOrient == 1 ? 3 : 1);
		// onDismissListener is a field initializer too, so it is non-null when it is registered
		// here.
		mQuickAction.setOnDismissListener(onDismissListener);
		// A later call to setOnActionItemClickListener replaces this handler, and from then on
		// onActionListener is no longer called.
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				Log.i("PersonalGuide", "ExctursionMenu: action performed: " + actionId);
				// onActionListener is read at click time, so it can be set or swapped after
				// construction.
				onActionListener.onAction(actionId);
			}
		});
	}

	public void setManualWidth(int width) {
		mQuickAction.setManualWidth(width);
	}

	public void setManualHeight(int height) {
		mQuickAction.setManualHeight(height);
	}

	public void setOnActionItemClickListener(QuickAction.OnActionItemClickListener listener) {
		mQuickAction.setOnActionItemClickListener(listener);
	}

	/**
	 * this method enumerates menu selections (such as start,stop,pause,...) approriate to the current state of excursion (paused, stopped, etc.)
	 */
	public void fillMenu() {
		ExcursionController exController = App.getInstance().getExcursionController();
		// A started excursion shows Stop, and one not started shows Choose and Begin. After that,
		// paused adds Resume, while active adds Pause, Forward and Backward. For example, started
		// and paused gives Stop and Resume.
		if (exController.isExcrusionStarted()) {
			// fillMenu only appends items, so calling it twice without clearing would list them
			// twice.
			mQuickAction.addActionItem(itemStop);
		} else {
			mQuickAction.addActionItem(itemChoose);
			mQuickAction.addActionItem(itemBegin);
		}
		
		if (exController.isLogicPaused())
			mQuickAction.addActionItem(itemResume);
		else if (exController.isExcursionActive()) {
			mQuickAction.addActionItem(itemPause);
			mQuickAction.addActionItem(itemMoveForward);
			mQuickAction.addActionItem(itemMoveBackward);
		}
	}

	/**
	 * Show quick action popup with the items fitting the current excursion state.
	 */
	public void show(View anchor) {
		// The items are cleared first so the popup reflects only the current state and not earlier
		// calls.
		mQuickAction.clearItems();
		fillMenu();
		mQuickAction.show(anchor);
	}
	
	public void dismiss(){
		mQuickAction.dismiss();
	}
	
	/**
	 * Listener for item click
	 */
	public static interface OnActionListener {
		public abstract void onAction(int actionId);
	}

	public OnActionListener getOnActionListener() {
		return onActionListener;
	}

	public void setOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}

	private PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			// This runs on every dismissal, whether from an item click or an outside touch.
			stickyButton.resetBackground();
		}
	};
	
	
	/**
	 * Maps the rotation passed to the constructor to the orientation value handed to QuickAction.
	 * Rotations 0, 1 and 3 map to 1, and 2 maps to 0.
	 */
	private Map<Integer, Integer> orientMappings = new HashMap<Integer, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put(1, 1);
			put(3, 1);
			put(0, 1);
			put(2, 0);
		}
	};
}
