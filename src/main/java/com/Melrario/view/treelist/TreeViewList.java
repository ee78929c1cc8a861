package com.Melrario.view.treelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List view for a tree adapter: a row click goes to the adapter's handleItemClick with the row's
 * node id.
 */
public class TreeViewList extends ListView {

	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AbstractTreeViewAdapter<?> adapter = (AbstractTreeViewAdapter<?>) getAdapter();
				adapter.handleItemClick(view, adapter.getTreeId(position));
			}
		});
	}

	/**
	 * Takes only an AbstractTreeViewAdapter.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (!(adapter instanceof AbstractTreeViewAdapter)) {
			throw new TreeConfigurationException("The adapter is not an AbstractTreeViewAdapter");
		}
		super.setAdapter(adapter);
	}
}
