/*
 * Opens the phrasebook through PhrasebookTest's helper, expands Greetings and taps THANKS. This
 * test makes no language available to ShadowTextToSpeech. The latest dialog must carry
 * lang_not_available, and its positive button must start the speech engine's data install and
 * close the dialog.
 */
package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.Melrario.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A phrase the speech engine can't speak: its dialog offers to install the speech data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PhrasebookSpeechFailureTest {
    @Test
    public void unavailableLanguageOffersToInstallSpeechData() throws Exception {
        Host host = new Host(false);
        Activity book = PhrasebookTest.phrasebook(host);
        Screens.click(book, "Greetings");
        host.settle();
        Screens.click(book, PhrasebookTest.THANKS);
        // The dialog the failed tap raised is the latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(book.getString(R.string.lang_not_available),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's queued work, so whatever the click posted has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
                shadowOf(host.app()).getNextStartedActivity().getAction());
        // The install is started and the dialog is dismissed as well.
        assertFalse(dialog.isShowing());
    }
}
