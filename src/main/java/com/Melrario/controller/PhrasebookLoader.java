/*
 * Loads the phrase items of the current locality in the background and offers category queries
 * that build the phrasebook tree. The locality is read from App at construction and again on
 * reset. The phrasebook category is the first subcategory of the locality whose node type is the
 * phrasebook type. loadInBackground requests the locality's phrases through the data binder, sorts
 * them by name and caches a copy, and onStartLoading delivers that copy without reloading.
 * selectRootCategories, selectSubCategories and selectPhrasesByCategory share the lazily found
 * phrasebook category, and every list they return is sorted by name.
 */
package com.Melrario.controller;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.Melrario.activity.App;
import com.Melrario.activity.PhrasebookActivity;
import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.Category;
import com.Melrario.dao.PhraseItem;
import com.Melrario.service.BrowserDataService;
import com.Melrario.service.DataServiceBinder;
import com.Melrario.xml.AbstractHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loading of available phrase items in current locality which is taken from
 * {@link App#getCurrentLocality()} method.
 */
public class PhrasebookLoader extends AsyncTaskLoader<List<PhraseItem>> {

	private App app;
	private DataServiceBinder dataBinder;
	private Category locality;
	private Category phrasebookCategory;
	/**
	 * Caches the phrasebook's root categories after the first selectRootCategories call. It is
	 * refilled only after onReset clears it.
	 */
	private Set<Category> categories;
	private List<PhraseItem> resultList;
	

	/**
	 * True only while resultList holds a completed load. A content change or a reset clears it and
	 * forces the next start to reload.
	 */
	private boolean dataIsReady;

	public PhrasebookLoader(Context context) {
		super(context);
		app = App.getInstance();
		dataBinder = app.getBrowserServiceConnector().getDataBinder();
		locality = app.getCurrentLocality();
		categories = new HashSet<Category>();
		resultList = new ArrayList<>();
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		// The cache is cleared and the locality re-read, so the next load follows a changed
		// locality. The categories set is cleared too.
		resultList.clear();
		categories.clear();
		dataIsReady = false;
		phrasebookCategory = null;
		locality = app.getCurrentLocality();
	}
	
	@Override
	public void deliverResult(List<PhraseItem> data) {
		super.deliverResult(data);
	}
	
	/**
	 * Delivers the cached list when it is ready, otherwise starts a background load. A pending
	 * content change invalidates the cache first.
	 */
	@Override
	protected void onStartLoading() {
		if (takeContentChanged()) {
			dataIsReady = false;
		}
		
		if (dataIsReady) {
			deliverResult(resultList);
		}
		else {
			forceLoad();
		}
	}

	@Override
	public List<PhraseItem> loadInBackground() {

		final List<PhraseItem> result;

		// Without a locality or a phrasebook category the result is an empty immutable list, and
		// the cache and ready flag are left unchanged.
		if (locality == null) {
			Log.w("PersonalGuide", String.format("%s: locality was not chosen: can't load any phrase item", PhrasebookActivity.class.getSimpleName()));
			result = Collections.emptyList();
		} else {
			// selecting phrasebook category
			phrasebookCategory = findPhrasebookCategory();
			if (phrasebookCategory == null) { 
				Log.w("PersonalGuide", String.format("%s: phrasebook category was not found: can't " +
						"load any phrase item", PhrasebookActivity.class.getSimpleName()));
				result = Collections.emptyList();
			} else {

				result = new ArrayList<PhraseItem>();
				
				final List<PhraseItem> list = result;
				
				// The callback appends into result, so the sort and the cache copy below include
				// only the items added by the time requestLocalityPhrases returns.
				dataBinder.requestLocalityPhrases(locality.getId(), true, new BrowserDataService.RequestCallback() {

					@Override
					public void onPhraseItemsLoaded(Set<PhraseItem> phraseItems) {
						list.addAll(phraseItems);
					}
					
				});
				
				// sorting phrase items in alphabetic order
				sortAlphabetically(result);

				// The flag is lowered while the cache is rewritten and raised only after the copy
				// is complete.
				dataIsReady = false;
				resultList.clear();
				resultList.addAll(result);
				dataIsReady = true;
			}
		}

		return result;
	}
	
	/**
	 * Sorts list of the features in alphabetical order. 
	 * @param items Items to sort
	 */
	private <T extends AbstractFeature> void sortAlphabetically (List<T> items) {
		Collections.sort(items, new Comparator<T>() {

			@Override
			public int compare(T lhs, T rhs) {
				// Uses String.compareTo, so the order is case-sensitive and every uppercase name
				// sorts before any lowercase name.
				return lhs.getName().compareTo(rhs.getName());
			}
		});
	}

	private Category findPhrasebookCategory() {
		Category result;
		
		final Set<Category> roots = dataBinder.getSubCategories(locality);
		
		// searching category of the phrasebook
		result = null;
		for (Category c : roots) {
			// Stops at the first match. If several subcategories have the phrasebook type,
			// iteration order of the set decides which one is used.
			if (c.getTypeNode() == AbstractHandler.TYPE_NODE_PHRASEBOOK) {
				result = c;
				break;
			}
		}
		
		if (result == null) {
			Log.w("PersonalGuide", String.format("%s: can't find phrasebook category", PhrasebookActivity.class.getSimpleName()));
		}
		
		return result;
	}

	/**
	 * Returns a new sorted copy on each call, so callers may change it without affecting the
	 * cache.
	 */
	public List<Category> selectRootCategories() {
		List<Category> result;
		
		if (categories.isEmpty()) {
			if (phrasebookCategory == null) {
				// selecting phrasebook category
				phrasebookCategory = findPhrasebookCategory();
				if (phrasebookCategory == null) {
					Log.w("PersonalGuide", String.format("%s: can't get root categories: phrasebook category" +
							" has not been specified", PhrasebookActivity.class.getSimpleName()));
					result = Collections.emptyList();
					return result;
				}
			}
			
			// Fetched only when the cache is empty. If the phrasebook category has no
			// subcategories, the fetch repeats on every call.
			categories.addAll(dataBinder.getSubCategories(phrasebookCategory));
		}

		result = new ArrayList<>(categories);
		sortAlphabetically(result);
		return result;
	}
	
	public List<Category> selectSubCategories(Category parent) {
		// Not cached: each call queries the data binder again.
		List<Category> result = new ArrayList<>(dataBinder.getSubCategories(parent));
		sortAlphabetically(result);
		return result;
	}
	
	public List<PhraseItem> selectPhrasesByCategory(Category parent, List<PhraseItem> phraseItems) {
		List<PhraseItem> result = new ArrayList<PhraseItem>();
		
		// A null parent means the phrasebook category, which is looked up on demand when it is not
		// yet known. If it cannot be found, an empty immutable list is returned.
		if (parent == null) {
			
			if (phrasebookCategory == null) {
				// selecting phrasebook category
				phrasebookCategory = findPhrasebookCategory();
				if (phrasebookCategory == null) {
					Log.w("PersonalGuide", String.format("%s: can't get root categories: phrasebook category" +
							" has not been specified", PhrasebookActivity.class.getSimpleName()));
					result = Collections.emptyList();
					return result;
				}
			}
			parent = phrasebookCategory;
		}
		
		for (PhraseItem phrState : phraseItems) {
			if (phrState.getParentId() == parent.getId()) {
				result.add(phrState);
			}
		}
		
		sortAlphabetically(result);

		return result;
	}

}
