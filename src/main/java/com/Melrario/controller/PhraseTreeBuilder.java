/*
 * Builds the phrasebook tree for the tree-list view from categories and phrase items supplied by a
 * PhrasebookLoader. buildTreePlain gives a flat level-0 list filtered by name. buildTree first
 * adds the phrases that sit directly under the phrasebook category and the sorted root categories
 * as level-0 nodes. AutoTreeBuilder then walks each root depth first, linking phrases and
 * subcategories under their parents and giving empty categories a load-action child. The walk also
 * collects every visited category in pre-order.
 */
package com.Melrario.controller;

import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.Category;
import com.Melrario.dao.PhraseItem;
import com.Melrario.view.treelist.TreeBuilder;
import com.Melrario.view.treelist.TreeStateManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PhraseTreeBuilder extends TreeBuilder<AbstractFeature> {

	public PhraseTreeBuilder(TreeStateManager<AbstractFeature> manager) {
		super(manager);
	}
	
	public void buildTreePlain (List<PhraseItem> phraseItems, String likeCondition) {
		for (PhraseItem item : phraseItems) {
			// Only the item name is lowercased, so a likeCondition containing an uppercase letter
			// never matches. An empty likeCondition matches every item.
			if (item.getName().toLowerCase().contains(likeCondition)) {
				sequentiallyAddNextNode(item, 0);
			}
		}
	}

	
    public List<Category> buildTree(PhrasebookLoader phraseItemLoader, List<PhraseItem> phraseItems) {
    	
    	List<Category> roots = phraseItemLoader.selectRootCategories();
    	
    	// A null parent selects the phrases whose parent is the phrasebook category itself.
    	List<PhraseItem> orphanPhraseItems = phraseItemLoader.selectPhrasesByCategory(null, phraseItems);
    	
    	List<Category> categoryList = new ArrayList<Category>();
    	
    	for (PhraseItem item : orphanPhraseItems) {
            sequentiallyAddNextNode(item, 0);
    	}
    	for (Category root : roots) {
    		sequentiallyAddNextNode(root, 0);
    	}
    	
    	AutoTreeBuilder autoBuilder = new AutoTreeBuilder(phraseItemLoader, phraseItems);
    	
    	// Runs after all level-0 nodes are added, so relations are attached to nodes that already
    	// exist. The returned list lists each root followed by its descendants.
    	for (Category root : roots) {
    		autoBuilder.build(root, 0, categoryList);
    	}
    	
    	return categoryList;
    }
    
    private class AutoTreeBuilder {

    	private PhrasebookLoader loader;
    	private List<PhraseItem> phraseItems;
    	
    	private AutoTreeBuilder (PhrasebookLoader loader, List<PhraseItem> phraseItems) {
    		this.loader = loader;
    		this.phraseItems = phraseItems;
    	}
    	
    	/**
         * Additional method used to create basic tree structure.
         * This method should loop through "all" nodes and call
         * {@link #addRelation(Object, Object)} method describing all possible hierarchy.
         */
        void build (Category root, int level, List<Category> resultCategoryList) {

        	// add this category
        	resultCategoryList.add(root);
        	
        	// Only items from the list passed to buildTree are searched; the loader does not fetch
        	// new phrases here.
        	Collection<PhraseItem> phraseItems = loader.selectPhrasesByCategory(root, this.phraseItems);
        	
        	for (PhraseItem phraseItem : phraseItems) {
        		addRelation(root, phraseItem);
        	}
        	
        	// Recurses into subcategories, so the categories of a whole subtree are added before
        	// this call returns.
        	boolean hasChildren = fillRoot(root, level, resultCategoryList);
        	
        	if (phraseItems.isEmpty() && !hasChildren) {
        		// empty category gets a load action node
        		PoiListAdapter.LoadActionChild pseudoLoadButton = new PoiListAdapter.LoadActionChild(root.getId(), -64001);
        		pseudoLoadButton.setTreeLevel(level + 1);
        		addRelation(root, pseudoLoadButton);
        	}
        }
        
        /**
         * Returns true when the category has at least one subcategory. Each subcategory is linked
         * first and then built one level deeper.
         */
        private boolean fillRoot (Category root, int level, List<Category> resultCategoryList) {
        	List<Category> subCategories = loader.selectSubCategories(root);
        	if (subCategories.isEmpty()) {
        		return false;
        	}
        	else {
        		for (Category subCategory : subCategories) {
        			addRelation(root, subCategory);
        			build(subCategory, level + 1, resultCategoryList);
        		}
        		return true;
        	}
        }
    	
    }

}
