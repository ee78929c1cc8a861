/*
 * Loads the points of interest for one locality on a background thread and caches them for later
 * starts. loadInBackground gets a data binder from a LocalityContentProvider and looks up the
 * installed locality. If that locality exists, it rebuilds two category indexes (children by
 * parent id, and categories by depth) and then queries the POIs. Callers read the category indexes
 * through getters that return new maps.
 */
package com.Melrario.loader;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;

import com.Melrario.dao.Category;
import com.Melrario.dao.ListMappings;
import com.Melrario.dao.PointInterest;
import com.Melrario.packagebindings.LocalityContentProvider;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.xml.AbstractHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class PoiListLoader extends AsyncTaskLoader<List<PointInterest>> {
	public static final String TAG = PoiListLoader.class.getSimpleName();

	/**
	 * Cached result. onStartLoading delivers it again without reloading whenever it is non-empty.
	 */
	private List<PointInterest> resultPois;
	private int localityId;
	/**
	 * Maps a parent category id to its direct children; the top-level categories are stored under
	 * the key -1.
	 */
	private ListMappings<Integer, Category> loadedCategories;
	/**
	 * Maps a depth, starting at 0 for the top level, to every category found at that depth.
	 */
	private CategoryMap loadedCategoryLevels;

	public PoiListLoader(Context context, int localityId) {
		super(context);
		this.localityId = localityId;
		resultPois = new ArrayList<PointInterest>();
		loadedCategories = new ListMappings<Integer, Category>();
		loadedCategoryLevels = new CategoryMap();
	}

	public ListMappings<Integer, Category> getLoadedCategories() {
		ListMappings<Integer, Category> result = new ListMappings<Integer, Category>();
		result.putAll(loadedCategories);
		return result;
	}

	public CategoryMap getLoadedCategoryLevels() {
		// A TreeMap putAll copies only the entries, so the returned map shares its per-level lists
		// with the loader.
		CategoryMap result = new CategoryMap();
		result.putAll(loadedCategoryLevels);
		return result;
	}

	@Override
	protected void onStartLoading() {
		// An empty result, including a locality with no POIs, starts a new load on every start.
		if (!resultPois.isEmpty()) {
			deliverResult(resultPois);
		} else {
			forceLoad();
		}
	}

	/**
	 * @return the localityId
	 */
	public int getLocalityId() {
		return localityId;
	}

	/**
	 * @param localityId the localityId to set
	 */
	public void setLocalityId(int localityId) {
		this.localityId = localityId;
	}

	@Override
	public List<PointInterest> loadInBackground() {
		List<PointInterest> result = new ArrayList<PointInterest>();

		LocalityContentProvider provider = new LocalityContentProvider(localityId);
		DataServiceBinder binder = provider.getDataBinder();
		// If there is no binder or the locality is not installed, the method returns an empty list
		// and leaves resultPois and both category maps as they were.
		if (binder != null) {
			Category curLoc = binder.getInstalledLocalityById(localityId);
			if (curLoc != null) {
				// Categories are rebuilt before the POI query, so the maps are already filled when
				// the result is delivered.
				loadCategories(binder, curLoc);
				resultPois = provider.queryForLocalityPois();
				result = resultPois;
			}
		}
		return result;
	}

	private void cratePoiDump(Collection<PointInterest> pois) {
		try {
			final File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/pois.txt");
			// Writes one formatted line per POI to pois.txt at the root of external storage.
			// FileOutputStream truncates an existing file, so each dump replaces the previous one.
			if (!file.exists()) {
				file.createNewFile();
			}
			final FileOutputStream writer = new FileOutputStream(file);
			for (PointInterest poi: pois) {
				writer.write((formatPointInterest(poi) + "\n").getBytes());
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

	private String formatPointInterest(PointInterest poi) {
		return String.format("[Poi title:\"%s\", cat.id:\"%s\", cluster-id:\"%s\", latitude:\"%s\", longitude:\"%s\", package:\"%s\"]", 
				poi.getName(),
				poi.getCategoryId(),
				poi.getClusterId(),
				poi.getLatitude(), 
				poi.getLongitude(),
				poi.getParentPacketName()
				);
	}

	private void loadCategories(DataServiceBinder binder, Category curLoc) {
		loadedCategories.clear();
		loadedCategoryLevels.clear();
		Set<Category> cats = binder.getSubCategories(curLoc);
		// Only the first places node (TYPE_NODE_PLACES) is used. If none exists, the locality's direct
		// subcategories are the top level.
		for(Category cat: cats) {
			// a places node holds the actual top-level categories
			if (cat.getTypeNode() == AbstractHandler.TYPE_NODE_PLACES) {
				cats = new HashSet<Category>(binder.getSubCategories(cat));
				break;
			}
		}
		// A null parent stores the top-level categories under key -1 at level 0.
		loadCategories(binder, null, cats, 0);
	}

	/**
	 * Walks the tree depth first. For example, if top category A has a child B, levels become
	 * {0:[A], 1:[B]} and parents become {-1:[A], A's id:[B]}.
	 */
	private void loadCategories(DataServiceBinder binder, Category top, Collection<Category> cats, int level) {
		for (Category cat: cats) {
			loadedCategoryLevels.addValue(level, cat);
			loadedCategories.addValue(top == null ? -1 : top.getId(), cat);
			// Reassigning the parameter does not change the running loop, which keeps the iterator
			// of the original collection.
			cats = binder.getSubCategories(cat);
			if (!cats.isEmpty()) {
				loadCategories(binder, cat, cats, level + 1);
			}
		}
	}

	public static class CategoryMap extends TreeMap<Integer, List<Category>> {
		private static final long serialVersionUID = 1L;

		/**
		 * Appends to the list for the key and creates that list the first time the key is seen.
		 */
		public void addValue(Integer key, Category val) {
			List<Category> valueList = super.get(key);
			if (valueList == null) {
				valueList = new ArrayList<Category>();
			}
			valueList.add(val);
			super.put(key, valueList);
		}
	}
}
