/*
 * Shows a searchable tree of phrase categories and phrases, and speaks a tapped phrase through
 * Android text to speech. A loader supplies phrase items and root categories, and onLoadFinished
 * rebuilds the shared tree state manager from them. With an empty search the result is a category
 * hierarchy; otherwise it is a plain filtered list. Each edit of the search field restarts the
 * loader. Expanded category ids live in a set that is saved with the instance state and re-applied
 * after each hierarchy rebuild. The text to speech init state decides how a tap is spoken, and
 * each failed speak result shows one of several prebuilt dialogs, the last of which is remembered
 * so it can be re-shown after recreation.
 */
package com.Melrario.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.controller.PhraseTreeBuilder;
import com.Melrario.controller.PhraseTreeListAdapter;
import com.Melrario.controller.PhrasebookLoader;
import com.Melrario.controller.PoiListAdapter;
import com.Melrario.dao.AbstractFeature;
import com.Melrario.dao.Category;
import com.Melrario.dao.Packet;
import com.Melrario.dao.PhraseItem;
import com.Melrario.dialogs.DialogCreator;
import com.Melrario.dialogs.DialogHolder;
import com.Melrario.service.BrowserDataService;
import com.Melrario.tts.PhraseSpeaker;
import com.Melrario.view.treelist.AbstractTreeViewAdapter;
import com.Melrario.view.treelist.InMemoryTreeStateManager;
import com.Melrario.view.treelist.TreeNodeInfo;
import com.Melrario.view.treelist.TreeStateManager;
import com.Melrario.view.treelist.TreeViewList;

import java.util.HashSet;
import java.util.List;

public class PhrasebookActivity extends FragmentActivity implements 
								LoaderManager.LoaderCallbacks<List<PhraseItem>>,
								TextToSpeech.OnInitListener {
	/**
	 * Phrasebook loader
	 */
	public static final int PHRASEBOOK_LOADER_ID = 1102;
	
	/**
	 * This is the code to check if Text-To-Speech synthesizer installed properly
	 */
	private static final int initTextToSpeechRequestCode = 4391;
	
	/**
	 * Saved state key for expanded category ids set 
	 */
	private static final String expandedCategoriesIntSetKey = "expanded_categories";
	
	/**
	 * Saved state key for last shown dialog holder object
	 */
	private static final String lastShownDialogHolderKey = "last_shown_dialog_holder";
	
	/**
	 * Supplies the current locality and the data binder, and holds the exit listener subscription.
	 */
	private App app;
	
	/**
	 * Expandable list view
	 */
	private TreeViewList mListView;
	
	/**
	 * Manager to control expanded categories
	 */
	private TreeStateManager<AbstractFeature> manager;
	
	/**
	 * This adapter builds views for the list
	 */
	private PhraseTreeListAdapter adapter;
	
	/**
	 * Builds tree hierarchy
	 */
	private PhraseTreeBuilder treeBuilder;
	
	/**
	 * Made visible or gone by showNoContentNotification and hideNoContentNotification.
	 */
	private TextView textViewEmpty;
	
	/**
	 * Re-anchored below the list or below the empty field, depending on whether there is content
	 * to show.
	 */
	private ImageView lowerDivider;
	
	/**
	 * Dialog to offer installing missing text to speech language data
	 */
	private DialogHolder mSpeechSynthesizeNoDataDialogHolder;
	
	/**
	 * Dialog to notify about text to speech language not available error
	 */
	private DialogHolder mSpeechSynthesizeNoLangDialogHolder;
	
	/**
	 * Dialog to notify about no speech available
	 */
	private DialogHolder mSpeechSynthesizeNoSpeechDialogHolder;
	
	/**
	 * Dialog to notify about speech synthesization error
	 */
	private DialogHolder mSpeechSynthesizeErrorDialogHolder;
	
	/**
	 * Dialog to notify about missing tts engine
	 */
	private DialogHolder mSpeechSynthesizeNoEngineDialogHolder;
	
	/**
	 * Dialog to notify about Locale.Default is not available error
	 */
	private DialogHolder mSpeechSynthesizeNoLocaleDialogHolder;
	
	/**
	 * Dialog to notify about playback error
	 */
	private DialogHolder mSpeechPlaybackErrorDialogHolder;
	
	/**
	 * Android text to speech
	 */
	private TextToSpeech mTts;
	
	/**
	 * Text to speech state
	 */
	private enum TtsState {
		NOT_READY,
		READY,
		ERROR
	}
	
	/**
	 * Android TextToSpeech onInit() listener state
	 */
	private TtsState ttsState = TtsState.NOT_READY;
	
	/**
	 * Speaker supplier for text to speech synthesization
	 */
	private PhraseSpeaker phraseSpeaker;
	
	/**
	 * Expanded categories ids set
	 */
	private HashSet<Integer> expandedCategories;
	
	/**
	 * Reassigned on every restart, and onLoadFinished reads root categories from this field rather
	 * than from the loader it is handed.
	 */
	private PhrasebookLoader mLoader;
	
	private LoaderManager loaderManager;
	
	/**
	 * Phrasebook search string field
	 */
	private EditText searchField;
	
	/**
	 * Current search query
	 */
	private String searchString;
	
	/**
	 * Last shown dialog holder to keep reference to it while orientation change
	 */
	private DialogHolder lastShownDialogHolder;
	
	/**
	 * Starts installation of missing tts data when the user accepts the dialog
	 */
	private OnLoadTtsDataListener onLoadTtsDataAcceptListener;
	
	/**
	 * Dispatch compares the exact runtime class with equals, so an instance of a subclass matches
	 * none of the three branches and the click is ignored.
	 */
	private AbstractTreeViewAdapter.OnTreeItemClickListener<AbstractFeature> onTreeItemClickListener = new AbstractTreeViewAdapter.OnTreeItemClickListener<AbstractFeature>() {

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(AbstractFeature clickedItem,
				TreeNodeInfo<AbstractFeature> info) {
			
			Class<? extends AbstractFeature> clazz = clickedItem.getClass();
			
			/**
			 * If category is clicked - we should 
			 * show or hide it's closest children
			 */
			if (clazz.equals(Category.class)) {
				// The early return keeps a collapse from falling through to the expand below.
				if (info.isExpanded()) {
					/**
					 * Removing this category from the expanded set
					 */
					expandedCategories.remove(clickedItem.getId());
					
					manager.collapseChildren(clickedItem, false);
					return;
				}
				
				// Only the direct children are expanded, so nested categories keep their own
				// state.
				manager.expandDirectChildren(clickedItem);
				
				/**
				 * Putting this category to the expanded set
				 */
				expandedCategories.add(clickedItem.getId());
				
				return;
			}
			
			/**
			 * If the user have just clicked to the PhraseItem then
			 * we have to speak it's string resource 
			 */
			if (clazz.equals(PhraseItem.class)) {
				PhraseSpeaker.SpeakResult report = null;
				
				// Only a READY state hands the engine to the speaker; both ERROR and NOT_READY
				// pass null in its place.
				if (ttsState == TtsState.READY) {
					report = phraseSpeaker.speak((PhraseItem) clickedItem, mTts);
					
				} else if (ttsState == TtsState.ERROR) {
					report = phraseSpeaker.speak((PhraseItem) clickedItem, null);
					
				} else if (ttsState == TtsState.NOT_READY) {
					Log.w("PersonalGuide", "TextToSpeech Engine is not ready yet, but PhraseSpeaker.speak() has been performed");
					report = phraseSpeaker.speak((PhraseItem) clickedItem, null);
					
				}
				
				// handleSpeakResult also returns at once on null and on OK, so only failure
				// results reach a dialog.
				if (report != null) {
					handleSpeakResult(report);
				}
				return;
			}
			
			/**
			 * If the load action child is clicked - redirect
			 * to the market for the parent category
			 */
			if (clazz.equals(PoiListAdapter.LoadActionChild.class)) { 
				// The load action child is expected to sit directly under a Category, since its
				// parent is cast without a check.
				Category parent = (Category) manager.getParent(clickedItem);
				showMarket(parent);
			}
		}
	};
	
	/**
	 * Releases text to speech when application exit is requested
	 */
	private final App.ApplicationExitListener mAppExitListener = new App.ApplicationExitListener() {
		
		@Override
		public void onApplicationExitRequested() {
			// deinitTts nulls what it releases, so a later call from onDestroy finds nothing left
			// to stop.
			deinitTts();
		}
	};
	
	/**
	 * Search string field text watcher
	 */
	private final TextWatcher searchTextWatcher = new TextWatcher() {
		
		public void afterTextChanged(Editable s) {}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A new loader run follows each keystroke, and onLoadFinished uses this lowercased
			// value to choose and filter the tree.
			searchString = String.valueOf(s).toLowerCase();
			
			mLoader = (PhrasebookLoader) loaderManager.restartLoader(PHRASEBOOK_LOADER_ID, null, PhrasebookActivity.this);
		}
	};
	
	/**
	 * Dialog accept handler that starts text to speech data installation
	 */
	private static final class OnLoadTtsDataListener implements DialogCreator.OnAcceptListener {

		private static final long serialVersionUID = -4723591449235211936L;

		public OnLoadTtsDataListener() {}
		
		@Override
		public void onAccept() {
			// Missing Text To Speech data - download data
			Context context = BrowserDataService.getInstance();
			Intent dataIntent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			dataIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(dataIntent);
		}	
	}
	
	@Override
    protected void onCreate(Bundle icicle) {
        // The tree manager, adapter, search string and expanded set are created before initLoader,
        // because onLoadFinished reads all of them.
        super.onCreate(icicle);
        
        setContentView(R.layout.phrasebook);
        
        expandedCategories = new HashSet<Integer>();
        searchString = "";
        onLoadTtsDataAcceptListener = new OnLoadTtsDataListener();
        
        manager = new InMemoryTreeStateManager<AbstractFeature>();
        adapter = new PhraseTreeListAdapter(this, manager, 1);

        app = App.getInstance();
        
        loaderManager = getSupportLoaderManager();

        phraseSpeaker = new PhraseSpeaker();
        
        app.subscribeApplicationExitListener(mAppExitListener);

        // initLoader reuses a live loader with this id if one exists, and only otherwise calls
        // onCreateLoader.
        mLoader = (PhrasebookLoader) loaderManager.initLoader(PHRASEBOOK_LOADER_ID, null, this);
        
    	mListView = (TreeViewList) findViewById(android.R.id.list);
        mListView.setAdapter(adapter);

        lowerDivider = (ImageView) findViewById(R.id.lower_divider);
        
        textViewEmpty = (TextView) findViewById(android.R.id.empty);
        
        searchField = (EditText) findViewById(R.id.fieldSearch);
        
        findViewById(R.id.buttonClearSearch).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An already empty field is left alone, so it does not pass through the text
				// watcher and restart the loader for nothing.
				if (searchField.getText().toString().length() != 0) {
					searchField.setText("");
				}
				searchField.clearFocus();
			}
		});
        
        adapter.setOnItemClickListener(onTreeItemClickListener);
        
        mSpeechSynthesizeErrorDialogHolder = DialogCreator.getAlertDialog(this, 
        		R.string.tts_error, R.string.cant_synthesize_speech);
        mSpeechSynthesizeNoSpeechDialogHolder = DialogCreator.getAlertDialog(this, 
        		R.string.tts_error, R.string.no_file_to_synthesize);
        mSpeechSynthesizeNoEngineDialogHolder = DialogCreator.getAlertDialog(this, 
        		R.string.tts_error, R.string.engine_not_ready);
		mSpeechSynthesizeNoLocaleDialogHolder = DialogCreator.getAlertDialog(this, 
				R.string.tts_error, R.string.error_probbly_need_update);
		mSpeechPlaybackErrorDialogHolder = DialogCreator.getAlertDialog(this, 
				R.string.tts_error, R.string.cant_play_speech);
		mSpeechSynthesizeNoDataDialogHolder = DialogCreator.getInstallTtsDataDialog(this,
				R.string.tts_error_missing_data,
				R.string.lang_missing_data,
				onLoadTtsDataAcceptListener);
		mSpeechSynthesizeNoLangDialogHolder = DialogCreator.getInstallTtsDataDialog(this,
				R.string.tts_error_missing_data,
				R.string.lang_not_available,
				onLoadTtsDataAcceptListener);
        
        // Created last; onInit arrives later, and until then taps are spoken in the NOT_READY
        // branch.
        mTts = new TextToSpeech(this, this);
    }
    
    @Override
    public void onLoaderReset(Loader<List<PhraseItem>> loader) {
    	Log.i("PersonalGuide", String.format("%s: onLoaderReset()", PhrasebookActivity.class.getSimpleName()));
    }

    @Override
    public void onLoadFinished(Loader<List<PhraseItem>> loader, List<PhraseItem> poiList) {
		final List<Category> rootCategories = mLoader.selectRootCategories();
		
		// With nothing to show, the method returns before the manager is cleared, so the tree
		// state manager is left as it was.
		if (rootCategories.isEmpty() && poiList.isEmpty()) {
			// Here we will notify user that there is no phrases queried for this locality
			showNoContentNotification();
			return;
		}
		
		hideNoContentNotification();
		
		// Clearing first keeps the new build from adding nodes onto the previous tree.
		manager.clear();
		
		treeBuilder = new PhraseTreeBuilder(manager);
		
		// Only the hierarchy build re-applies the saved expansion set; the plain list built for a
		// search does not use it.
		if (searchString.length() == 0) {
			List<Category> rootAll = treeBuilder.buildTree(mLoader, poiList);
			
			expandEssentialCategories(rootAll);
			
		} else {
			treeBuilder.buildTreePlain(poiList, searchString);
			
		}
	}

    /**
     * Expands categories if they were expanded before
     * @param roots
     */
    public void expandEssentialCategories(List<Category> roots) {
    	// Every root either expands or collapses: with a saved set {3} and roots with ids 3 and 5,
    	// category 3 shows its direct children and category 5 is collapsed.
    	for (final Category category : roots) {
    		if (expandedCategories.contains(category.getId())) {
    			manager.expandDirectChildren(category);
    			continue;
    		}
    		
    		manager.collapseChildren(category, false);
    	}
    }
    
    /**
     * Starts Google Play market if packages are found for the category
     */
    void showMarket(Category parent) {
    	Log.i("PersonalGuide", "Redirect to the google play market");
    	Category locality = app.getCurrentLocality();
    	List<Packet> packets = app.getBrowserServiceConnector()
    			.getDataBinder().getCategoryPackages(locality.getId(), parent);

    	// The category collapses before the package check, so it closes even when no package is
    	// found.
    	manager.collapseChildren(parent, false);
    	
    	if (packets.size() < 1) {
    		Log.w("PersonalGuide", String.format("Can't redirect user to the google play " +
    				"- no packages for category \"%s\" found", parent));
    		return;
    	}
    	
    	// Only the first package in the list is used for the link.
    	final Packet packet = packets.get(0);
    	String uri = String.format("market://details?id=%s.%s", getPackageName(), packet.getPacketPackage());
    	Log.i("PersonalGuide", String.format("Redirecting to the google play market with packet: %s // Uri: %s", packet, uri));
    	Intent browse =	new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
    	startActivity(browse);
    }
    
    void hideNoContentNotification() {
		// The cast assumes the divider sits in a RelativeLayout; here it is anchored below the
		// list.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lowerDivider.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, android.R.id.list);
		lowerDivider.setLayoutParams(params);
		textViewEmpty.setVisibility(TextView.GONE);
    }
    
    void showNoContentNotification() {
		// Here the divider is anchored below the empty field instead, leaving room for the empty
		// text.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lowerDivider.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, R.id.fieldEmpty);
		lowerDivider.setLayoutParams(params);
		textViewEmpty.setVisibility(TextView.VISIBLE);
    }
    
    @Override
	public Loader<List<PhraseItem>> onCreateLoader(int loaderId, Bundle bundle) {
		Log.i("PersonalGuide", String.format("%s: onCreateLoader()", PhrasebookActivity.class.getSimpleName()));
		// The loader id and bundle are ignored; every call builds a new loader for this activity.
		return new PhrasebookLoader(this);
	}
    
	@Override
	protected void onStart() {
		super.onStart();
		
		// Forcing a load on every start refreshes the phrases whenever the activity comes back
		// into view.
		mLoader.forceLoad();
		
		// Paired with its removal in onStop, so edits restart the loader only between start and
		// stop.
		searchField.addTextChangedListener(searchTextWatcher);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		searchField.removeTextChangedListener(searchTextWatcher);
		
		// The remembered dialog is dismissed while the activity is stopped.
		if (lastShownDialogHolder != null) {
			lastShownDialogHolder.dismiss();
		}
	}
	
	/**
	 * The null checks and nulling make repeated calls harmless; it runs from both the exit
	 * listener and onDestroy.
	 */
	private void deinitTts() {
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}
		if (phraseSpeaker != null) {
			phraseSpeaker.stopIfNeeded();
			phraseSpeaker = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		// The exit listener is removed before text to speech is released, so only this call
		// releases it during destroy.
		app.removeApplicationExitListener(mAppExitListener);
		
		deinitTts();
		
		loaderManager.destroyLoader(PHRASEBOOK_LOADER_ID);
		
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// HashSet is Serializable, so the whole set of expanded ids goes into the bundle as one
		// value.
		outState.putSerializable(expandedCategoriesIntSetKey, expandedCategories);
		
		if (lastShownDialogHolder != null && lastShownDialogHolder.isShowing()) {
			// The holder is saved only while it is showing, so a dismissed dialog is not brought
			// back.
			outState.putSerializable(lastShownDialogHolderKey, lastShownDialogHolder);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// onSaveInstanceState always writes the set, while the dialog key is present only if a
		// dialog was showing, which leaves the holder null otherwise.
		expandedCategories = (HashSet<Integer>) savedInstanceState.getSerializable(expandedCategoriesIntSetKey);
		lastShownDialogHolder = (DialogHolder) savedInstanceState.getSerializable(lastShownDialogHolderKey);
		
		if (lastShownDialogHolder != null) {
			// The restored holder is given this activity as its context before it is shown again.
			lastShownDialogHolder.setContext(this);
			lastShownDialogHolder.show();
		}
	}
	
	/**
	 * Callback for text to speech initialization
	 */
	@Override
	public void onInit(int status) {
        // Any status other than SUCCESS moves to ERROR, after which taps pass null instead of the
        // engine.
        if (status == TextToSpeech.SUCCESS) {
        	ttsState = TtsState.READY;
        	
        } else {
        	ttsState = TtsState.ERROR;
        	Log.w("PersonalGuide", "Can't initialize TextToSpeech engine (onInit() have got TextToSpeech.ERROR)");
        }
	}
	
	private void handleSpeakResult(PhraseSpeaker.SpeakResult report) {
		// A null or OK result needs no dialog.
		if (report == null || report == PhraseSpeaker.SpeakResult.OK) 
			return;
		
		switch (report) {
		// Each failure shows its matching dialog and records it so it can be saved and restored.
		case ERROR:
			mSpeechSynthesizeErrorDialogHolder.show();
			lastShownDialogHolder = mSpeechSynthesizeErrorDialogHolder;
			break;
			
		case NO_SPEECH:
			mSpeechSynthesizeNoSpeechDialogHolder.show();
			lastShownDialogHolder = mSpeechSynthesizeNoSpeechDialogHolder;
			break;
			
		case NOT_AVAILABLE_LANG:
			mSpeechSynthesizeNoLangDialogHolder.show();
			lastShownDialogHolder = mSpeechSynthesizeNoLangDialogHolder;
			break;
			
		case LANG_MISSING_DATA:
			mSpeechSynthesizeNoDataDialogHolder.show();
			lastShownDialogHolder = mSpeechSynthesizeNoDataDialogHolder;
			break;
			
		case NO_LOCALE:
			mSpeechSynthesizeNoLocaleDialogHolder.show();
			lastShownDialogHolder = mSpeechSynthesizeNoLocaleDialogHolder;
			break;
			
		case NO_ENGINE:
			mSpeechSynthesizeNoEngineDialogHolder.show();
			lastShownDialogHolder = mSpeechSynthesizeNoEngineDialogHolder;
			break;
			
		case RESOURCE_ERROR: 
			mSpeechPlaybackErrorDialogHolder.show();
			lastShownDialogHolder = mSpeechPlaybackErrorDialogHolder;
			break;

		// A result with no branch of its own is only logged, and no dialog appears.
		default:
			// Report has not been processed (processing needed)
			Log.w("PersonalGuide", String.format("tts report \"%s\" has not been processed", report));
			break;
		}
	}
}
