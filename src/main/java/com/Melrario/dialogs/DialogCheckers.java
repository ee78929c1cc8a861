/*
 * Shows two blocking warning dialogs. One asks whether package storage should be switched to the
 * SD card. The other scans the installed packages for an outdated add-on and then kills the
 * process. Before either dialog appears, both mark the browser service as having asked the user.
 * Both leave the current locality reset to its default, whichever path the user takes.
 */
package com.Melrario.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.Melrario.R;
import com.Melrario.activity.App;
import com.Melrario.activity.AppPreferenceActivity;

import java.util.List;

/**
 * Shows warning dialogs about the package storage and outdated package versions.
 */
public class DialogCheckers {

    public static void showDialogAboutDownload(final Activity activity) {
        // The asked flag stays set while the dialog is open. The OK path clears it again after
        // switching the storage, while Cancel leaves it set and exits the app.
        App.getInstance().getBrowserServiceConnector().getDataBinder().getService().setUserAsked(true);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(R.string.warning);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setMessage(R.string.packages_on_sdcard);
        // The dialog can't be cancelled, so the user must press one of the two buttons.
        dialog.setCancelable(false);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		           {
	                       Log.d("Excursions", "old path " +AppPreferenceActivity.getStorageLocation(App.getInstance()));
	                       // Switches storage to the SD card and logs the location before and
	                       // after. It then clears the packages, passing null, and drops the asked
	                       // flag.
	                       AppPreferenceActivity.setStorage(App.getInstance(),"sdcard");
	                       Log.d("Excursions", "new path " +AppPreferenceActivity.getStorageLocation(App.getInstance()));
	                       App.getInstance().getBrowserServiceConnector().getDataBinder().getService().clearPackages(null);
	                       App.getInstance().getBrowserServiceConnector().getDataBinder().getService().setUserAsked(false);
	                       AppPreferenceActivity.setCurrentLocalityDefault(activity);
		           }
			    dialog.dismiss();
			}
		});
        dialog.setNegativeButton(android.R.string.cancel,
        		new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		                                   AppPreferenceActivity.setCurrentLocalityDefault(activity);
		                                   dialog.dismiss();
		                                   // Requests that the whole application exit before the
		                                   // calling activity is finished.
		                                   App.getInstance().setApplicationExitRequested(true);
		                                   activity.finish();
		
				}
			});
        dialog.show();
    }

    /** Returns true if dialog is shown */
    public static boolean checkVersion(final Activity activity) {
        boolean result = false;
        // A package counts only if its name starts with this app's package name plus a dot and its
        // versionCode is below this value. For example, for app "a.b", "a.b.x" at version 14
        // triggers the dialog, while "a.bx" never matches.
        int minVersion = 15;
        String mainPack = activity.getPackageName() + '.';
        List<PackageInfo> packageInfo = activity.getPackageManager().getInstalledPackages(0); // no flags,
        // i.e. no need in additional info
        for (PackageInfo pack : packageInfo) {
        	
            if (pack.packageName.startsWith(mainPack) && pack.versionCode < minVersion) {
                result = true;

                // These calls run as soon as an outdated package is found, before the user sees
                // the dialog. They mark the user as asked, stop updates, clear the chosen
                // excursion and reset the locality.
                App.getInstance().getBrowserServiceConnector().getDataBinder().getService().setUserAsked(true);
                App.getInstance().getBrowserServiceConnector().getDataBinder().getService().setUpdatesStoped();
                App.getInstance().clearChosenExcursion();
                AppPreferenceActivity.setCurrentLocalityDefault(activity);
 
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(R.string.warning);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setMessage(R.string.download_new_version_packages);
                dialog.setCancelable(false);
                // The only button is the negative one, though it is labelled OK.
                dialog.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                            	App.getInstance().getBrowserServiceConnector().getDataBinder().
                            	getService().cancelActivityNotification();
                                // Cancels the activity notification first, then kills this app's
                                // own process.
                                android.os.Process.killProcess(android.os.Process.myPid());

                                dialogInterface.dismiss();
                                activity.finish();

                            }
                        });
                dialog.show();
                // Stops at the first outdated package, so each call shows at most one dialog.
                break;
            }
        }
        // True only when an outdated package was found and its dialog was shown.
        return result;
    }
}
