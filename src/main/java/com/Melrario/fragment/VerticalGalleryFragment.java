/*
 * Shows the host's gallery images as a vertical list in reverse order, with up and down arrow
 * buttons that step one item past the visible range. The list starts empty. A data-loaded
 * listener, chained in front of any listener FeatureInfo already had, copies and reverses the
 * resources and notifies the WrappingListAdapter that wraps the image adapter. onDetach restores
 * the earlier listener and clears callbacks.
 */
package com.Melrario.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.Melrario.R;
import com.Melrario.dao.Resource;
import com.Melrario.fragment.GalleryFragment.GalleryFragmentCallbacks;
import com.Melrario.fragment.WrappingListAdapter.OnItemClickListener;
import com.Melrario.model.FeatureInfo;
import com.Melrario.model.FeatureInfo.OnDataLoadedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VerticalGalleryFragment extends Fragment {
	private ImageGalleryAdapter adapter;
	private WrappingListAdapter adapterWrapper;
	private GalleryFragmentCallbacks callbacks;
	/**
	 * Filled only by mDataLoadedListener, so the list is empty until the first data notification.
	 */
	private List<Resource> collection = new ArrayList<Resource>();
	private OnDataLoadedListener mDataLoadedListener = new OnDataLoadedListener() {
		@Override
		public void onDataSetChanged() {
			// Skipped before onCreateView. The wrapper is notified rather than the inner adapter
			// because the list view is bound to the wrapper.
			if (adapter!=null) {
				FeatureInfo info = callbacks.retrieveFeatureInfo();
				collection.clear();
				collection.addAll(info.getGalleryResources());
				Collections.reverse(collection);
				adapterWrapper.notifyDataSetChanged();
			}
		}
	};
	private ListView listView;
	private OnDataLoadedListener previousDataLoadedListener;
	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClicked(Object item) {
			// Ignored once onDetach has cleared callbacks.
			if (callbacks!=null) {
				callbacks.onGalleryItemClicked(item);
			}
		}
	};
	
	private OnClickListener onArrowUpClickedListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int position = listView.getFirstVisiblePosition()-1;
			// Does nothing when the first item is already visible.
			if (position>-1) {
				listView.smoothScrollToPosition(position);
			}
			
		}
	};
	private OnClickListener onArrowDownClickedListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int position = listView.getLastVisiblePosition()+1;
			// Does nothing when the last item is already visible.
			if (position<listView.getCount()) {
				listView.smoothScrollToPosition(position);
			}
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host without GalleryFragmentCallbacks fails with a RuntimeException naming the
			// required interface.
			callbacks = (GalleryFragmentCallbacks)getActivity();
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new RuntimeException("Fragment activity using this fragment should implement "
					+ GalleryFragmentCallbacks.class.getSimpleName());
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//callbacks (FeatureInfo.OnDataLoadedListener)
		FeatureInfo info = callbacks.retrieveFeatureInfo();
		final OnDataLoadedListener listener = info.getOnDataLoadedListener();
		previousDataLoadedListener = listener;
		if (listener!=null) {
			// This fragment's refresh runs first, then the earlier listener. That listener is
			// saved for onDetach.
			info.setOnDataLoadedListener(new OnDataLoadedListener() {
				@Override
				public void onDataSetChanged() {
					mDataLoadedListener.onDataSetChanged();
					listener.onDataSetChanged();
				}
			});
		} else {
			info.setOnDataLoadedListener(mDataLoadedListener);
		}
		
		//order images and notify when get them loaded
		info.requestImages();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout root = (RelativeLayout)inflater.inflate(R.layout.vertical_gallery_view, container, false);
		FrameLayout galleryFrame = (FrameLayout) root.findViewById(R.id.gallery_container);
		root.findViewById(R.id.arrow_down).setOnClickListener(onArrowDownClickedListener);
		root.findViewById(R.id.arrow_up).setOnClickListener(onArrowUpClickedListener);
		
		// Shares the initially empty collection, which mDataLoadedListener fills later.
		adapter = new ImageGalleryAdapter(inflater.getContext(), collection);
		
		listView = new GalleryListView(inflater.getContext());
		adapterWrapper = new WrappingListAdapter(inflater.getContext(), adapter);
		// Wrapper set up with a count of 2, and item clicks go to mOnItemClickListener.
		adapterWrapper.setWrappingCount(2);
		adapterWrapper.setOnItemClickListener(mOnItemClickListener);
		
		
		listView = new GalleryListView(inflater.getContext());
		// No fading edge, selector, dividers, scrollbar or cache colour hint, so only the images
		// show.
		listView.setFadingEdgeLength(0);
		listView.setSelector(android.R.color.transparent);
		listView.setDividerHeight(0);
		listView.setLayoutParams(params);
		listView.setVerticalScrollBarEnabled(false);
		listView.setAdapter(adapterWrapper);
		listView.setCacheColorHint(0);
		galleryFrame.addView(listView);
		
		return root;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		FeatureInfo info = callbacks.retrieveFeatureInfo();
		// Restoring the previous listener before clearing callbacks keeps data callbacks from
		// reaching a detached fragment.
		info.setOnDataLoadedListener(previousDataLoadedListener);
		callbacks = null;
	}
}
