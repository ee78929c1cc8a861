package com.Melrario.view.treelist;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter over the shown nodes of a tree state manager; it redraws whenever the manager
 * changes. Subclasses make and update the row views. A row click reaches handleItemClick, which
 * reports it to the click listener; the adapter never expands or collapses a node by itself.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

	public interface OnTreeItemClickListener<T> {
		/**
		 * Called for a clicked row with its node id and node info.
		 */
		void onClick(T id, TreeNodeInfo<T> info);
	}

	private final Activity activity;
	private final TreeStateManager<T> treeStateManager;
	private final int numberOfLevels;
	private OnTreeItemClickListener<T> onItemClickListener;

	/**
	 * @param numberOfLevels
	 *            The number of view types: rows at this level or deeper share the last one
	 */
	public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager,
			int numberOfLevels) {
		this.activity = activity;
		this.treeStateManager = treeStateManager;
		this.numberOfLevels = numberOfLevels;
		treeStateManager.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Makes a new row view for the node.
	 */
	public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo, int position);

	/**
	 * Fills a row view, new or reused, for the node and returns it.
	 */
	public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

	/**
	 * Whether a recycled row view may be updated for the node instead of making a new one.
	 */
	protected boolean shouldReuseView(View convertView, TreeNodeInfo<T> treeNodeInfo) {
		return true;
	}

	public Activity getActivity() {
		return activity;
	}

	public TreeStateManager<T> getManager() {
		return treeStateManager;
	}

	public void setOnItemClickListener(OnTreeItemClickListener<T> onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * Node id of the shown row at the position.
	 */
	public T getTreeId(int position) {
		return treeStateManager.getVisibleList().get(position);
	}

	@Override
	public int getCount() {
		return treeStateManager.getVisibleList().size();
	}

	@Override
	public Object getItem(int position) {
		return getTreeId(position);
	}

	@Override
	public long getItemId(int position) {
		return getTreeId(position).hashCode();
	}

	@Override
	public int getViewTypeCount() {
		return numberOfLevels;
	}

	@Override
	public int getItemViewType(int position) {
		return Math.min(treeStateManager.getLevel(getTreeId(position)), numberOfLevels - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNodeInfo<T> nodeInfo = treeStateManager.getNodeInfo(getTreeId(position));
		if (convertView == null || !shouldReuseView(convertView, nodeInfo)) {
			return getNewChildView(nodeInfo, position);
		}
		return updateView(convertView, nodeInfo);
	}

	/**
	 * Called with the clicked row and its node id; reports the click to the listener.
	 */
	@SuppressWarnings("unchecked")
	public void handleItemClick(View view, Object id) {
		T treeId = (T) id;
		if (onItemClickListener != null) {
			onItemClickListener.onClick(treeId, treeStateManager.getNodeInfo(treeId));
		}
	}
}
