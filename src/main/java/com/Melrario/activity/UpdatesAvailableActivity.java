/*
 * Shows the dialog as soon as the activity is created and sends every button press or cancel
 * through answer. answer broadcasts the choice to this app only and then finishes the activity,
 * and onDestroy removes the dialog.
 */
package com.Melrario.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.Melrario.R;
import com.Melrario.service.UpdatesChecker;

/**
 * Asks whether to download the available packet updates. The answer goes back to UpdatesChecker
 * as an ACTION_APPROVE_UPDATES broadcast; leaving the dialog with Back answers no.
 */
public class UpdatesAvailableActivity extends Activity {

    /**
     * Kept in a field so onDestroy can dismiss it when the activity goes away.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.updates_available_title)
                .setMessage(R.string.updates_available_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel, by Back or any other way, counts as a refusal, so the checker
                        // still gets an answer.
                        answer(false);
                    }
                })
                .create();
        dialog.show();
    }

    private void answer(boolean approved) {
        Intent intent = new Intent(UpdatesChecker.ACTION_APPROVE_UPDATES);
        // The receiver is not exported, so the broadcast is addressed to this app only.
        intent.setPackage(getPackageName());
        intent.putExtra(UpdatesChecker.EXTRA_APPROVED, approved);
        sendBroadcast(intent);
        // Finishing right after sending means one shown dialog leads to one broadcast.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissing does not call the cancel listener, so this sends no second answer; it only
        // removes the dialog bound to this activity.
        dialog.dismiss();
        super.onDestroy();
    }
}
