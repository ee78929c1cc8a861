/*
 * Activity with an empty layout that only hosts a CustomDialog fragment, chosen by an integer
 * action extra. startAction launches it with that action and optional double arguments. onCreate
 * reads the action and, on a fresh start only, maps it to a dialog type. Fragments are tagged with
 * their type's name, so a type can't be shown twice while one is attached.
 */
package com.Melrario.dialogs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;

import com.Melrario.R;

public class EmptyActivity extends FragmentActivity {
	public static final String ACTION = "action";
	public static final String	ARGS		= "args";

	/**
	 * go() handles only the first three codes. Any other value, including 0 when the extra is
	 * missing, shows no dialog.
	 */
	public static final int	TRYGPSON		= 100;
	public static final int	SHOW_POI_REACHED	= 110;
	public static final int	MOUNT_SD_CARD	= 111;
	public static final int	SHOW_SERVICE_CONNECTING	= 124;

	private int				action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);
		action = getIntent().getIntExtra(ACTION, 0);
		// Runs only on a fresh start; when the activity is recreated, the fragment manager
		// restores any dialog fragment that was attached.
		if (savedInstanceState == null) {
			go();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ACTION, action);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps any options menu from being shown.
		return false;
	}

	private void go() {
		switch (action) {
		case TRYGPSON:
			showDialog(CustomDialog.Type.ID_GPS_QUESTION);
			break;
		case SHOW_POI_REACHED:
			// The layout resource id is passed to the dialog as its only double argument.
			showDialog(CustomDialog.Type.ID_POI_REACHED, R.layout.v23);
			break;
		case MOUNT_SD_CARD:
			showDialog(CustomDialog.Type.ID_MOUNT_SD_CARD);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts this activity with the given action and arguments through a <code>PendingIntent</code>.
	 */
	public static void startAction(Context context, int action, double... args) {
		try {
			Intent empty = new Intent(context, EmptyActivity.class);
			empty.putExtra(EmptyActivity.ACTION, action);
			empty.putExtra(EmptyActivity.ARGS, args);
			// FLAG_CANCEL_CURRENT replaces any pending intent for request code 0, so the new
			// extras are used. send() launches the activity at once.
			PendingIntent add = PendingIntent.getActivity(context, 0, empty, PendingIntent.FLAG_CANCEL_CURRENT);
            add.send();
		} catch (PendingIntent.CanceledException e) {
			Log.e("PersonalGuide", "Error open empty");
		}
	}

	/**
	 * This dialog can have only one instance per tag.
	 * 
	 * @param args arguments passed to the dialog
	 */
	public void showDialog(CustomDialog.Type id, double... args) {
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		// Create and show the dialog.
		Fragment prev = getSupportFragmentManager().findFragmentByTag(id.toString());

		// if not already instanced
		if (prev == null) {
			// Added and committed only when no fragment has this type's tag, which keeps a single
			// instance per type.
			DialogFragment newFragment = CustomDialog.newInstance(id, args);
			ft.add(newFragment, id.toString());
			ft.commit();
		}
	}

	public void hideDialog(CustomDialog.Type id) {
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(id.toString());
		// The transaction is committed only when a fragment with this tag was found and removed.
		if (prev != null) { // was prev instanced
			ft.remove(prev);
			ft.commit();
		}
	}
}
