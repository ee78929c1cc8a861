/*
 * Shows the gallery images of the host's FeatureInfo in a horizontally flinging Gallery with left
 * and right arrow buttons. The adapter wraps the list that FeatureInfo returns, and a data-loaded
 * listener refills it and notifies the adapter. In onActivityCreated that listener is chained in
 * front of any listener FeatureInfo already had, and images are then requested. onDetach puts the
 * earlier listener back. Item clicks are passed to the host.
 */
package com.Melrario.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.Melrario.R;
import com.Melrario.dao.Resource;
import com.Melrario.model.FeatureInfo;
import com.Melrario.model.FeatureInfo.OnDataLoadedListener;

import java.util.List;

public class GalleryFragment extends Fragment {
	/**
	 * Pixel gap between gallery items.
	 */
	public static final int SPACING = 24;
	public static final int BASE_SCREEN_WIDTH = 540;
	/**
	 * Base fling speed. A term derived from the display is added to it in onCreateView.
	 */
	public static final int BASE_VELOCITY = 1400;
	
	private ImageGalleryAdapter adapter;
	private List<Resource> collection;
	private FeatureInfo featureInfo;
	private GalleryFragmentCallbacks callbacks;
	private Gallery gallery;
	private float velocity;
	private OnDataLoadedListener previousDataLoadedListener;
	
	/**
	 * The arrows fake a fling with only a horizontal velocity, so null motion events are passed.
	 * Left uses +velocity and right uses -velocity.
	 */
	private OnClickListener mOnArrowLeftClickedListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			gallery.onFling(null, null, velocity, 0);
		}
	};
	private OnClickListener mOnArrowRightClickedListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			gallery.onFling(null, null, -velocity, 0);
		}
	};
	private OnDataLoadedListener mDataLoadedListener = new OnDataLoadedListener() {
		@Override
		public void onDataSetChanged() {
			// Skipped until onCreateView has built the adapter. Clearing then refilling the shared
			// list and notifying keeps the adapter's contents current.
			if (adapter!=null) {
				collection.clear();
				collection.addAll(featureInfo.getGalleryResources());
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		featureInfo = callbacks.retrieveFeatureInfo();
		// The adapter is built on this same list, so refilling it changes what the gallery shows.
		collection = featureInfo.getGalleryResources();
		
		Display currentDisplay = getActivity().getWindowManager().getDefaultDisplay();
		int displayWidth = currentDisplay.getWidth();
		float density = getResources().getDisplayMetrics().density;
		// For example, width 1080 px at density 3.0 gives 3240 / BASE_SCREEN_WIDTH (540) = 6, so
		// the velocity is 1406.
		velocity = displayWidth * density / BASE_SCREEN_WIDTH + BASE_VELOCITY;
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout root = (RelativeLayout)inflater.inflate(R.layout.horizontal_gallery_view, container, false);
		
		FrameLayout galleryFrame = (FrameLayout) root.findViewById(R.id.gallery_container);
		root.findViewById(R.id.arrow_left).setOnClickListener(mOnArrowLeftClickedListener);
		root.findViewById(R.id.arrow_right).setOnClickListener(mOnArrowRightClickedListener);
		
		adapter = new ImageGalleryAdapter(inflater.getContext(), collection);
		
		gallery = new Gallery(inflater.getContext());
		gallery.setLayoutParams(params);
		gallery.setAdapter(adapter);
		gallery.setSpacing(SPACING);
		gallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (callbacks!=null) {
					// Passes the adapter item at that position, a Resource, to the host.
					callbacks.onGalleryItemClicked(parent.getItemAtPosition(position));
				}
			}
		});
		
		galleryFrame.addView(gallery);
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//pass callbacks (FeatureInfo.OnDataLoadedListener)
		final FeatureInfo featureInfo = callbacks.retrieveFeatureInfo();
		final OnDataLoadedListener listener = featureInfo.getOnDataLoadedListener();
		previousDataLoadedListener = listener;
		if (listener!=null) {
			// This fragment's refresh runs first, then the earlier listener, so neither loses the
			// notification. The earlier one is kept for onDetach.
			featureInfo.setOnDataLoadedListener(new OnDataLoadedListener() {
				@Override
				public void onDataSetChanged() {
					mDataLoadedListener.onDataSetChanged();
					listener.onDataSetChanged();
				}
			});
		} else {
			featureInfo.setOnDataLoadedListener(mDataLoadedListener);
		}
		
		// order images and notify when get them loaded
		featureInfo.requestImages();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host without GalleryFragmentCallbacks is logged and the exception is rethrown.
			callbacks = (GalleryFragmentCallbacks) activity;
		} catch (ClassCastException e) {
			Log.e("PersonalGuide", "FragmentActivity must implement "
					+ GalleryFragmentCallbacks.class.getSimpleName());
			throw e;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		FeatureInfo featureInfo = callbacks.retrieveFeatureInfo();
		// Restores the listener that was set before onActivityCreated chained this fragment's.
		featureInfo.setOnDataLoadedListener(previousDataLoadedListener);
	}
	
	/**
	 * Pay attention that callbacks must implement {@link IFeatureInfoHolder}
	 */
	public interface GalleryFragmentCallbacks extends IFeatureInfoHolder {
		/**
		 * The item given is the Resource at the clicked position.
		 */
		void onGalleryItemClicked(Object galleryItem);
	}
}
