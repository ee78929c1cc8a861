package com.Melrario.controller;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.Category;
import com.Melrario.dao.PointInterest;
import com.Melrario.view.treelist.AbstractTreeViewAdapter;
import com.Melrario.view.treelist.TreeNodeInfo;
import com.Melrario.view.treelist.TreeStateManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * POIs list adapter
 * 
 */
public class PoiListAdapter extends AbstractTreeViewAdapter<AbstractFeature> {

	/**
	 * Tree adapter whose rows are categories, POIs, loader placeholders and load buttons. Checked
	 * state lives in the status controller, not in the features or the views.
	 */
	private PoiTreeStatusController treeStatusController;

	// checks events
	private OnInfoButtonClickedListener onInfoButtonClickedListener;
	private OnItemsCheckedListener onItemsCheckedListener;
	private OnCheckAllChangedListener onCheckAllChangedListener;

	private TreeStateManager<AbstractFeature> manager;

	// properties
	String distanceUnit;
	private int checkboxMargin;

	/**
	 * Create adapter for the specified activity, set of items, tree manager and
	 * controller
	 * 
	 * @param activity
	 *            The parent activity
	 * @param treeStateManager
	 *            The tree state manager
	 * @param numberOfLevels
	 *            The number of tree levels
	 * @param treeStatusController
	 *            List items controller
	 */
	public PoiListAdapter(Activity activity,
			TreeStateManager<AbstractFeature> treeStateManager, int numberOfLevels,
			PoiTreeStatusController treeStatusController) {
		super(activity, treeStateManager, numberOfLevels);
		this.treeStatusController = treeStatusController;
		manager = treeStateManager;

		// fetch distance units
		meter = activity.getString(R.string.meter);
		kilometer = activity.getString(R.string.kilometer);

		Resources resources = activity.getResources();
		checkboxMargin = (int) resources.getDimension(R.dimen.poi_list_item_checkbox_margin);

		// assign stub checkall listener
		onCheckAllChangedListener = new OnCheckAllChangedListener() {
			// Default stub that only logs. The checkbox click handler calls this listener without
			// a null check, so it must never be set to null.
			@Override
			public void onCheckAllChanged(boolean isChecked) {
				Log.d("PersonalGuide",
						"item check listener was not set");
			}
		};
	}

	/**
	 * Merges items into two groups which are checked and unchecked and fire
	 * events for them
	 * 
	 * @param items
	 *            Items which checked states changed to dispatch
	 */
	private void dispatchCheckedItems(List<PointInterest> items) {
		// With no listener the split is skipped, but the states in the controller have already
		// changed either way.
		if (onItemsCheckedListener != null) {

			List<PointInterest> checked = new ArrayList<PointInterest>();
			List<PointInterest> unchecked = new ArrayList<PointInterest>();

			for (PointInterest i: items) {
				// The split reads the controller's current state, so callers must update it before
				// dispatching.
				if (treeStatusController.isChecked(i)) {
					checked.add(i);		
				} else {
					unchecked.add(i);
				}
			}
			
			// Each listener method fires at most once per dispatch and never with an empty list.
			if ( ! checked.isEmpty() ) {
				onItemsCheckedListener.onItemsChecked(checked);
				
			}
			 if ( ! unchecked.isEmpty() ) {
				 onItemsCheckedListener.onItemsUnchecked(unchecked);
			 }
		}
	}

	/**
	 * Get child view
	 * 
	 * @param treeNode
	 *            The node
	 * @param viewNum
	 *            This view number
	 * @return Created view for the specified item
	 */
	@Override
	public View getNewChildView(TreeNodeInfo<AbstractFeature> treeNode,
			int viewNum) {
		AbstractFeature id = treeNode.getId();
		Class<?> idClass = id.getClass();

		int layout = -1;

		// This is an exact class match, not instanceof. LoadActionChild extends IndeterminateChild
		// yet gets its own layout, and any other subclass throws below.
		if (idClass.equals(Category.class)) {
			layout = R.layout.poi_list_item;
		} else if (idClass.equals(PointInterest.class)) {
			layout = R.layout.poi_list_child_item;
		} else if (idClass.equals(IndeterminateChild.class)) {
			layout = R.layout.poi_list_child_loader;
		} else if (idClass.equals(LoadActionChild.class)) {
			layout = R.layout.poi_list_child_load;
		} else
			throw new RuntimeException(String.format(
					"Unknown feature to display was given %s", id));
		View view = getActivity().getLayoutInflater().inflate(layout, null);
		// The tag holds the exact class, so shouldReuseView recycles a view only for a node of the
		// same class.
		view.setTag(id.getClass());
		return updateView(view, treeNode);
	}

	/**
	 * Change the items checked states in response to 'check all' flag value for
	 * set of items
	 * 
	 * @param items
	 *            Set of items to handle
	 * @param checked
	 *            True if checked, false if unchecked
	 */
	public void checkAll(Collection<Category> items, boolean checked) {
		// Every category's subtree is updated first. Listeners are told once, with the POIs
		// collected across the whole collection.
		List<PointInterest> changedPois = new ArrayList<PointInterest>();
		for (final AbstractFeature f: items) {
			setCheckedRecursively(f, checked, changedPois);

			// Each element is cast to Category, so the collection must hold only categories.
			treeStatusController.setChecked((Category) f, checked);
			manager.refresh();
		}
		dispatchCheckedItems(changedPois);
	}

	/**
	 * Same as {@link #checkAll(Collection, boolean)} for all root items of the
	 * tree
	 * 
	 * @param checked
	 */
	public void checkAll(boolean checked) {
		List<PointInterest> changedPois = new ArrayList<PointInterest>();
		// getChildren(null) yields the root items. Roots that are neither Category nor
		// PointInterest get no state of their own.
		for (AbstractFeature f : manager.getChildren(null)) {
			setCheckedRecursively(f, checked, changedPois);

			if (f instanceof Category) {
				treeStatusController.setChecked((Category) f, checked);
			} else if (f instanceof PointInterest) {
				// setCheckedRecursively only collects a root POI. Its state is set here, before
				// the dispatch below reads it.
				treeStatusController.setChecked((PointInterest) f, checked);
			}
			manager.refresh();
		}
		dispatchCheckedItems(changedPois);
	}

	/**
	 * Check whether every items checked
	 * 
	 * @param items
	 *            Set of items to handle
	 * @return True if so, false otherwise
	 */
	public <T extends AbstractFeature> boolean isAllItemsChecked(
			Collection<T> items) {
		// An empty collection counts as not all checked, so refreshCheckedState unchecks a
		// category with no POIs.
		if (items.isEmpty())
			return false;
		for (AbstractFeature i : items) {
			if (i instanceof Category) {
				if (!treeStatusController.isChecked((Category) i)) {
					return false;
				}
			} else {
				// Anything that is not a Category is cast to PointInterest, so callers may pass
				// only those two types.
				if (!treeStatusController.isChecked((PointInterest) i)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Recomputes every category below node from its descendant POIs, depth first. Only the call
	 * with node null reports, via the check-all listener, whether all direct root children are
	 * checked (not so when there are none, as in isAllItemsChecked); the results of deeper calls
	 * are dropped.
	 */
	public void refreshCheckedState(final AbstractFeature node) {
		boolean result = !manager.getChildren(node).isEmpty();

			for (AbstractFeature f: manager.getChildren(node)) {
				if (f.getClass().equals(Category.class)) {
					Category cat = (Category) f;

					List<PointInterest> items = getPois(cat);
					boolean allItemsChecked = isAllItemsChecked(items);
					treeStatusController.setChecked(cat, allItemsChecked);
					// Marks the category empty when its whole subtree holds no POI.
					cat.setEmpty(items.isEmpty());

					if (!allItemsChecked) {
						result = false;
					}

					if (!treeStatusController.isChecked(cat)) {
						result = false;
					}
				} else if (f.getClass().equals(PointInterest.class) ) {
					if ( !treeStatusController.isChecked((PointInterest) f)) {
						result = false;
					}
				}
				// Recursion runs after this level is set, and each subcategory is then recomputed
				// from its own POIs.
				refreshCheckedState(f);
			}

			if (node == null) {
				OnCheckAllChangedListener l = getOnCheckAllChangedListener();
				if (l != null) {
					l.onCheckAllChanged(result);
				}
			}
	}

	/**
	 * Flattens the subtree depth first. Placeholder and load rows are skipped.
	 */
	public List<PointInterest> getPois(Category cat) {
		List<PointInterest> pois = new ArrayList<PointInterest>();
		List<AbstractFeature> children = manager.getChildren(cat);
		for (AbstractFeature f : children) {
			if (f.getClass().equals(Category.class)) {
				pois.addAll(getPois((Category) f));
			} else if (f.getClass().equals(PointInterest.class)) {
				pois.add((PointInterest) f);
			}
		}
		return pois;
	}

	// distance units
	String meter;
	String kilometer;

	/**
	 * Show a distance on a view with calculating on
	 * 
	 * @param distanceInMetre
	 *            Distance in metres
	 * @param distanceView
	 *            View to show a distance on
	 */
	private void setDistance(int distanceInMetre, TextView distanceView) {
		double distance;

		// 999 shows as "999" in meters, 1500 as "1.5" in kilometers and 1234 as "1.23". The chosen
		// unit is also left in the distanceUnit field.
		if (distanceInMetre >= 1000) {
			distanceUnit = kilometer;
			distance = (double) distanceInMetre / 1000;
		} else {
			distanceUnit = meter;
			distance = distanceInMetre;
		}

		// The pattern uses the default locale's symbols, so the decimal separator may be a comma.
		DecimalFormat formatter = new DecimalFormat("#.##");
		String shortDistance = formatter.format(distance);
		// strip a trailing ".0" only, keeping inner zeros such as in "1.05"
		if (shortDistance.endsWith(".0")) {
			shortDistance = shortDistance.substring(0, shortDistance.length() - 2);
		}

		// No space is added between number and unit. Any gap must come from the string resource.
		distanceView.setText(String.format("%s%s", shortDistance, distanceUnit));
	}

	/**
	 * Update a view of the list item
	 * 
	 * @param view
	 *            The view to update
	 * @param treeNode
	 *            The node
	 * @return Updated view
	 */
	@Override
	public View updateView(View view, final TreeNodeInfo<AbstractFeature> treeNode) {
		AbstractFeature id = treeNode.getId();

		TextView textview = (TextView) view.findViewById(android.R.id.title);
		ImageView arrowView = (ImageView) view.findViewById(R.id.arrowImage);
		final CheckBox checkbox = (CheckBox) view
				.findViewById(R.id.checkBoxSelected);

		// Only POI rows carry a distance and an info button.
		if (id.getClass().equals(PointInterest.class)) {
			final PointInterest i = (PointInterest) id;
			TextView distance = (TextView) view.findViewById(R.id.distance);

			setDistance(i.getDistance(), distance);

			View b = view.findViewById(R.id.button_info);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onInfoButtonClickedListener != null) {
						onInfoButtonClickedListener.onInfoButtonClicked(i);
					}
				}
			});
		}

		// setting up the checkbox
		if (checkbox != null) {
			// Loader rows may have no checkbox. The layout params are cast, so the checkbox's
			// parent must be a RelativeLayout.
			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) checkbox
					.getLayoutParams();

			// Categories are told apart from POIs by their exact class.
			if (id.getClass().equals(Category.class)) {
				// Category checkboxes indent by depth in raw pixels: level 0 gives 20 and level 2
				// gives 60.
				l.leftMargin = (treeNode.getLevel() + 1) * 20;
				checkbox.setLayoutParams(l);
				checkbox.setChecked(treeStatusController.isChecked((Category) id));
			} else {
				l.leftMargin = checkboxMargin;
				checkbox.setLayoutParams(l);
				checkbox.setChecked(treeStatusController
						.isChecked((PointInterest) id));
			}

			// The click handler reads the feature from this tag, not from the enclosing node.
			checkbox.setTag(id);
			checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					CheckBox cb = (CheckBox) arg0;
					AbstractFeature node = (AbstractFeature) cb.getTag();
					List<PointInterest> checkedItems = new ArrayList<>();

					// Categories are told apart from POIs by their exact class.
					if (node.getClass().equals(Category.class)) {
						Category cat = (Category) node;
						// A category click sets all descendants to the new state and collects
						// every POI below it for dispatch.
						setCheckedRecursively(cat, cb.isChecked(), checkedItems);
					} else if (node.getClass().equals(PointInterest.class)) {
						PointInterest poi = (PointInterest) node;
						checkedItems.add(poi);
						treeStatusController.setChecked((PointInterest) node, cb.isChecked());
					}

					// go up the tree and change the checkbox of the parents
					Category update = (Category) manager.getParent(node);
					while ( update != null ) {
						boolean isChildrenChecked = treeStatusController.isChecked(update);
						boolean checkAllChildrenChecked = checkAllChildrenChecked(update);
						if ( isChildrenChecked != checkAllChildrenChecked ) {
								treeStatusController.setChecked(update, checkAllChildrenChecked);
								manager.refresh();

							// check all callback
							onCheckAllChangedListener.onCheckAllChanged(checkAllRootsChecked());
						}
						
						update = (Category) manager.getParent(update);
					}
					
					// Top-level rows have no parent, so the loop above never fires the check-all
					// callback for them.
					if ( manager.getLevel(node) == 0 ) {
						onCheckAllChangedListener.onCheckAllChanged(checkAllRootsChecked());
					}
					
					manager.refresh();

					// Dispatch comes last so the checked and unchecked split sees the new states.
					dispatchCheckedItems(checkedItems);
				}
			});
		}

		// setting up the text on the element
		if (textview != null) {
			textview.setText(id.toString());
		}

		// setting up the arrow
		if (arrowView != null) {
			arrowView
					.setImageResource(treeNode.isExpanded() ? R.drawable.list_elem_arrow_active
							: R.drawable.list_elem_arrow);
		}
		return view;
	}

	/**
	 * Return a copied list of the root elements in the tree list.
	 * 
	 * @return a List of AbstractFeature objects
	 */
	private List<AbstractFeature> getRootItems() {
		List<AbstractFeature> rootFeatures = new ArrayList<AbstractFeature>();
		TreeStateManager<AbstractFeature> manager = getManager();

		// Keeps only level-0 nodes from the root children.
		for (AbstractFeature f : manager.getChildren(null)) {
			if (manager.getLevel(f) == 0) {
				rootFeatures.add(f);
			}
		}

		return rootFeatures;
	}

	/**
	 * Go through the list of items in the tree list and evaluate whether all of
	 * them are checked or not.
	 * 
	 * @return true if all of them are checked
	 */
	private boolean checkAllRootsChecked() {
		for (AbstractFeature feature : getRootItems()) {
			boolean checked;

			if (feature instanceof Category) {
				checked = treeStatusController.isChecked((Category) feature);
			} else {
				checked = treeStatusController.isChecked((PointInterest) feature);
			}

			if (!checked)
				return false;

		}
		return true;
	}

	/**
	 * Check whether all the children from the given node in the manager are
	 * checked or not
	 * 
	 * @param node
	 * @return true if all of them are checked
	 */
	private boolean checkAllChildrenChecked(Category node) {
		// A category with no children counts as fully checked here, unlike isAllItemsChecked,
		// which returns false on empty input. A nested category must both have all its children
		// checked and be checked itself.
		for (AbstractFeature f : manager.getChildren(node)) {
			if (f.getClass().equals(Category.class)) {
				Category cat = (Category) f;
				if (!checkAllChildrenChecked(cat)) {
					return false;
				} else if (!treeStatusController.isChecked(cat)) {
					return false;
				}
			} else if (f.getClass().equals(PointInterest.class)) {
				if (!treeStatusController.isChecked((PointInterest) f)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * From the given node, downwards, set the checkbox values of every node in
	 * the same state
	 * 
	 * @param node
	 * @param checked
	 * @param items
	 *            provided for callback
	 * @return True if at least one item in branch is checked
	 */
	private boolean setCheckedRecursively(AbstractFeature node, boolean checked, List<PointInterest> items) {
		// A POI node is only collected, not changed; the caller sets its state. Returns true when
		// the subtree holds at least one POI, whatever the value of checked. Nodes of other types
		// are neither set nor counted.
		if (node.getClass().equals(PointInterest.class)) {
			items.add((PointInterest) node);
			return true;
		} else {
			// propagate to all children
			if (node.getClass().equals(Category.class)) {
				treeStatusController.setChecked((Category) node, checked);
			}

			int childrenChecked = 0;
			for (AbstractFeature f : manager.getChildren(node)) {
				if (f.getClass().equals(Category.class)) {
					Category cat = (Category) f;
					if (setCheckedRecursively(f, checked, items)) {
						++childrenChecked;
						cat.setEmpty(false);
					} else {
						cat.setEmpty(true);
					}
					treeStatusController.setChecked(cat, checked);
				} else if (f.getClass().equals(PointInterest.class)) {
					treeStatusController.setChecked((PointInterest) f, checked);
					items.add((PointInterest) f);
					++childrenChecked;
				}
			}
			return (childrenChecked > 0);
		}
	}

	@Override
	public void handleItemClick(View view, Object id) {
		AbstractFeature longId = (AbstractFeature) id;
		TreeNodeInfo<AbstractFeature> info = getManager().getNodeInfo(longId);
		// Categories without children ignore the click and so never toggle expansion.
		if (!info.isWithChildren() && longId.getClass().equals(Category.class)) {
			// skip click on empty children
		} else {
			super.handleItemClick(view, id);
		}
	}

	@Override
	public long getItemId(int position) {
		return getTreeId(position).getId();
	}

	@Override
	protected boolean shouldReuseView(View arg0,
			TreeNodeInfo<AbstractFeature> nodeInfo) {
		AbstractFeature id = nodeInfo.getId();
		// Compares against the class stored as the tag in getNewChildView.
		return id.getClass().equals(arg0.getTag());
	}

	public OnCheckAllChangedListener getOnCheckAllChangedListener() {
		return onCheckAllChangedListener;
	}

	/**
	 * Set the callback listener which is called once the 'all items checked'
	 * state of the list may have changed
	 * 
	 * @param onCheckAllChangedListener
	 *            Any functions with (boolean) -> void signature
	 */
	public void setOnCheckAllChangedListener(
			OnCheckAllChangedListener onCheckAllChangedListener) {
		this.onCheckAllChangedListener = onCheckAllChangedListener;
	}

	public OnItemsCheckedListener getOnItemsCheckedLsitener() {
		return onItemsCheckedListener;
	}

	/**
	 * Set the callback listener which is called once tree item is check (or
	 * several of them simultaneously)
	 * 
	 * @param onItemsCheckedLsitener
	 *            Any functions with (List<PointInterest>) -> void signature
	 */
	public void setOnItemsCheckedListener(
			OnItemsCheckedListener onItemsCheckedLsitener) {
		this.onItemsCheckedListener = onItemsCheckedLsitener;
	}

	/**
	 * @see #setOnInfoButtonClickedListener
	 */
	public OnInfoButtonClickedListener getOnInfoButtonClickedListener() {
		return onInfoButtonClickedListener;
	}

	/**
	 * Set the callback listener which is called once the 'info' button is
	 * pressed
	 * 
	 * @param onInfoButtonClickedListener
	 *            Any functions with (PointInterest) signature
	 */
	public void setOnInfoButtonClickedListener(
			OnInfoButtonClickedListener onInfoButtonClickedListener) {
		this.onInfoButtonClickedListener = onInfoButtonClickedListener;
	}

	public static interface OnInfoButtonClickedListener {
		/**
		 * Defines signature of the callback called once the info button is
		 * pressed
		 * 
		 * @param item
		 *            The item which info button was clicked
		 */
		public void onInfoButtonClicked(PointInterest item);
	}

	public interface OnItemsCheckedListener {
		/**
		 * Defines signature of the callback called once several items are
		 * checked
		 * 
		 * @param items
		 *            Items which were just checked
		 */
		public void onItemsChecked(List<PointInterest> items);

		public void onItemsUnchecked(List<PointInterest> items);
	}

	public interface OnCheckAllChangedListener {
		/**
		 * Called once all items in the list were just (de)selected
		 * 
		 * @param isChecked
		 *            Current value of the status
		 */
		public void onCheckAllChanged(boolean isChecked);
	}

	/**
	 * Implements status dummy for the deep children which weren't yet loaded
	 * 
	 */
	public static class IndeterminateChild extends AbstractFeature {
		private static final long serialVersionUID = 1L;

		/**
		 * A placeholder is identified by id and loader tag. Because equals requires the exact same
		 * class, a LoadActionChild never equals an IndeterminateChild with the same fields. The
		 * hash sum keeps equal objects on equal hashes.
		 */
		public IndeterminateChild(int categoryId, int loaderTag) {
			setId(categoryId);
			setTag(loaderTag);
		}

		@Override
		public int hashCode() {
			return getTag() + getId();
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || !o.getClass().equals(getClass()))
				return false;

			IndeterminateChild rhs = (IndeterminateChild) o;
			return rhs.getId() == this.getId() && rhs.getTag() == this.getTag();
		}

		@Override
		public String generateIconPath() {
			return null;
		}

		public static final int DEFAULT_TAG = -64001;

		private int tag;

		public int getTag() {
			return tag;
		}

		public void setTag(int tag) {
			this.tag = tag;
		}
	}

	/**
	 * Represent a load button
	 */
	public static class LoadActionChild extends IndeterminateChild {
		private static final long serialVersionUID = 1L;

		/**
		 * As a distinct class, it gets the load-button layout in getNewChildView, and
		 * shouldReuseView keeps its views apart from the loader's.
		 */
		public LoadActionChild(int categoryId, int loaderTag) {
			super(categoryId, loaderTag);
		}
	}
}
