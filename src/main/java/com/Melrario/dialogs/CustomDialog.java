/*
 * newInstance puts the dialog type and optional numbers in the fragment's arguments instead of
 * fields. onCreateDialog reads them back from there and can therefore rebuild the same dialog when
 * the framework recreates the fragment. It picks icon, texts, view and buttons by type. Each
 * button listener and onCancel call finish on the hosting activity.
 */
package com.Melrario.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.Melrario.R;

/**
 * The dialogs shown by EmptyActivity. Whichever way a dialog is closed, the hosting activity
 * finishes with it.
 */
public class CustomDialog extends DialogFragment {

    /**
     * Bundle keys, written in newInstance and read back in onCreateDialog.
     */
    private static final String TYPE = "type";
    private static final String ARGS = "args";

    /**
     * toString() of a type is the tag of its fragment.
     */
    public enum Type {
        ID_GPS_QUESTION, ID_POI_REACHED, ID_MOUNT_SD_CARD
    }

    /**
     * ID_POI_REACHED takes the id of the layout to show as args[0]; the other types take no args.
     */
    public static CustomDialog newInstance(Type type, double... args) {
        CustomDialog dialog = new CustomDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable(TYPE, type);
        // All arguments travel as doubles; the ID_POI_REACHED layout id is cast back to int in
        // onCreateDialog and stays exact, since a double holds every int value.
        bundle.putDoubleArray(ARGS, args);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Shared by the buttons that only close; the GPS question's OK has its own listener because it
     * opens the settings first.
     */
    private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            getActivity().finish();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Type type = (Type) getArguments().getSerializable(TYPE);
        double[] args = getArguments().getDoubleArray(ARGS);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        switch (type) {
        case ID_GPS_QUESTION:
            // No location provider is on: OK opens the location settings.
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.no_location);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    getActivity().finish();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, finishListener);
            break;
        case ID_POI_REACHED:
            // Inflated without a parent, so the root's layout params are ignored; args must hold
            // at least one element here.
            builder.setView(getActivity().getLayoutInflater().inflate((int) args[0], null));
            builder.setPositiveButton(android.R.string.ok, finishListener);
            break;
        case ID_MOUNT_SD_CARD:
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.insert_sd_card_title);
            builder.setMessage(R.string.insert_sd_card_message);
            builder.setPositiveButton(android.R.string.ok, finishListener);
            break;
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // onCancel covers Back and other cancels, which call no button listener, so the host still
        // finishes.
        super.onCancel(dialog);
        getActivity().finish();
    }
}
