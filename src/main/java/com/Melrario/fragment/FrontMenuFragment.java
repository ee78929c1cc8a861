/*
 * Shows a panel of main-menu buttons that the host activity creates and handles. onAttach takes
 * the activity as callback and context and builds a listener that forwards button ids to it.
 * onCreateView makes a new, empty, hidden panel and clears the built flag. onActivityCreated then
 * fills it once through notifyMenuChanged. show() makes the panel visible, optionally with an
 * animation chosen by orientation.
 */
package com.Melrario.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.Melrario.R;
import com.Melrario.view.MainMenuButton;
import com.Melrario.view.MainMenuButtonPanel;
import com.Melrario.view.MainMenuButtonPanel.OnClickListener;

import java.util.List;

public class FrontMenuFragment extends Fragment {
	private FrontMenuCallback callback;
	private MainMenuButtonPanel menuBar;
	private OnClickListener mainMenuClickListener;
	private Context context;
	/**
	 * False after each onCreateView, because the new panel starts empty. True once buttons were
	 * added.
	 */
	private boolean built;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the callback is logged and the ClassCastException is
			// rethrown, so attaching fails at once.
			callback = (FrontMenuCallback)activity;
		} catch (ClassCastException e) {
			Log.e("PersonalGuide", "FragmentActivity must implement " + FrontMenuCallback.class.getSimpleName());
			throw e;
		}
		context = activity;
		
		mainMenuClickListener = new OnClickListener() {
			@Override
			public void onClick(View buttonView, int buttonId) {
				callback.onFrontMenuButtonClicked(buttonId);
			}
		};
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Builds the buttons only once per view. Call notifyMenuChanged to rebuild them.
		if (!isBuilt()) {
			notifyMenuChanged();
			
			setBuilt(true);
		}
	}
	
	/**
	 * Needs menuBar from onCreateView and callback from onAttach. Existing buttons are cleared
	 * first, so calling it again replaces the buttons instead of adding duplicates.
	 */
	public void notifyMenuChanged() {
		menuBar.clear();
		List<MainMenuButton> buttons = callback.createFrontMenuButtons(context.getResources());
		// One Drawable instance is loaded and given to every button as its active background.
		Drawable active = context.getResources().getDrawable(R.drawable.btn_grad_2);
		for (MainMenuButton button : buttons) {
			button.setBackgroundActive(active);
			menuBar.addButton(button);
		}
		
		setBuilt(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		menuBar = new MainMenuButtonPanel(context, mainMenuClickListener);
		setBuilt(false);
		
		// Hidden until show() is called.
		menuBar.setVisibility(View.GONE);
		
		return menuBar;
	}
	
	public void show(boolean animate) {
		
		if (animate) {
			int orientation = context.getResources().getConfiguration().orientation;
			// Landscape grows from the left, and any other orientation grows from the bottom.
			int anim = orientation==Configuration.ORIENTATION_LANDSCAPE ? R.anim.grow_from_left : R.anim.grow_from_bottom;
			Animation animation = AnimationUtils.loadAnimation(context, anim);
			menuBar.startAnimation(animation);
		}
		
		menuBar.setVisibility(View.VISIBLE);
	}
	
	public boolean isBuilt() {
		return built;
	}
	
	public void setBuilt(boolean built) {
		this.built = built;
	}
	
	/**
	 * Must be implemented by the host activity: it supplies the buttons and receives clicks by
	 * button id.
	 */
	public interface FrontMenuCallback {
		void onFrontMenuButtonClicked(int buttonId);
		List<MainMenuButton> createFrontMenuButtons(Resources resources);
	}
}
