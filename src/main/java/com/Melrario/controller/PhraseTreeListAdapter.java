/*
 * Renders tree-list nodes whose items are categories, phrase items or load-action children.
 * getNewChildView picks a layout by the node item's exact class, inflates it, tags it with that
 * class and fills it through updateView. updateView sets the arrow icon from the expand state,
 * sets the title text and indents the title by tree level. shouldReuseView compares the stored
 * class tag, so a recycled row is only ever refilled with the same kind of item.
 */
package com.Melrario.controller;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.Category;
import com.Melrario.dao.PhraseItem;
import com.Melrario.view.treelist.AbstractTreeViewAdapter;
import com.Melrario.view.treelist.TreeNodeInfo;
import com.Melrario.view.treelist.TreeStateManager;

public class PhraseTreeListAdapter extends
		AbstractTreeViewAdapter<AbstractFeature> {
	

	public PhraseTreeListAdapter(Activity activity,
			TreeStateManager<AbstractFeature> treeStateManager, int numberOfLevels) {
		super(activity, treeStateManager, numberOfLevels);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are list positions and so change whenever nodes are expanded or collapsed.
		return position;
	}
	
	@Override
	public View getNewChildView(TreeNodeInfo<AbstractFeature> treeNodeInfo, int position) {
		final AbstractFeature feature = treeNodeInfo.getId();
		final Class<?> featureCls = feature.getClass();
		int layoutId;
		// Matching uses exact class equality, so a subclass of any of these types falls through to
		// the exception below.
		if (featureCls.equals(Category.class)) {
			layoutId = R.layout.phrase_list_item;
		}
		else if (featureCls.equals(PhraseItem.class)) {
			layoutId = R.layout.phrase_list_child_item;
		}
		else if (featureCls.equals(PoiListAdapter.LoadActionChild.class)) {
			layoutId = R.layout.poi_list_child_load;
		}
		else {
			throw new RuntimeException(String.format("Unknown feature to display was given %s", feature));
		}
		View viewLayout = getActivity().getLayoutInflater().inflate(layoutId, null);
		// The class stored here is what shouldReuseView compares against.
		viewLayout.setTag(feature.getClass());
        return updateView(viewLayout, treeNodeInfo);
	}

	@Override
	public View updateView(View view, TreeNodeInfo<AbstractFeature> treeNodeInfo) {
		
		final AbstractFeature item = treeNodeInfo.getId();
		
		final TextView descriptionView = (TextView) view.findViewById(android.R.id.title);
		
		final ImageView arrowImage = (ImageView) view.findViewById(R.id.arrowImage);
		
        // Layouts without an arrow, such as the load-action row, skip this step.
        if (arrowImage != null) {
			if (treeNodeInfo.isExpanded()) {
				arrowImage.setImageResource(R.drawable.list_elem_arrow_active);
			}
			else {
				arrowImage.setImageResource(R.drawable.list_elem_arrow);
			}
		}
        
        if (descriptionView != null) {
        	descriptionView.setText(item.getName());
    		
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) descriptionView.getLayoutParams();
			// The indent grows by 20 pixels per level, starting at 20 for level 0. A level 2 node
			// gets a 60 pixel margin. The cast requires the title view's parent to be a
			// RelativeLayout.
			layoutParams.leftMargin = (treeNodeInfo.getLevel() + 1) * 20;
			descriptionView.setLayoutParams(layoutParams);
        }
        
		return view;
	}

	@Override
	protected boolean shouldReuseView(View childView, TreeNodeInfo<AbstractFeature> nodeInfo) {
		final AbstractFeature feature = nodeInfo.getId();
		return feature.getClass().equals(childView.getTag());
	}
	
	
}
