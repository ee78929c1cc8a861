/*
 * Tests the phrasebook opened from Sampleton's main menu. phrasebook does the setup, then calls
 * the last TextToSpeech instance's init listener with SUCCESS, so the activity sees a ready
 * engine. Phrases are found by their full row text through shown, which searches the window's view
 * tree and returns null when no view shows the text. Collapsed and filtered states are therefore
 * checked by a phrase's absence.
 */
package com.Melrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.Melrario.activity.PhrasebookActivity;
import com.Melrario.controller.PoiListAdapter;
import com.Melrario.host.Host;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The phrasebook from the main menu: the locality's phrase tree, search, a tapped phrase spoken. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PhrasebookTest {
    /**
     * The full row text: phrase, translation and pronunciation. PhrasebookSpeechFailureTest uses
     * it too.
     */
    static final String THANKS = "Thank you - Danke [DAHN-keh]";

    /** Opens the phrasebook in Sampleton; the speech engine reports itself ready. */
    static Activity phrasebook(Host host) throws Exception {
        host.startWithContent();
        LocalitiesTest.chooseSampleton(host);
        Screens.click(MenuTest.menu(host), "Phrasebook");
        Activity book = Screens.until(host, PhrasebookActivity.class);
        // Taken once PhrasebookActivity is on top, so the last TextToSpeech instance is the one
        // made on the way there.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return book;
    }

    static View shown(Activity activity, String text) {
        return Screens.find(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void expandSearchAndTapSpeaksThePhrase() throws Exception {
        // German is made available before the host starts, so the German part of THANKS can be
        // spoken.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        Host host = new Host(false);
        Activity book = phrasebook(host);
        // Categories start collapsed: the phrase has no view until Greetings is expanded.
        assertNull(shown(book, THANKS));
        Screens.click(book, "Greetings");
        host.settle();
        // Captured after the expansion, so the spoken-text checks below read this instance.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Screens.click(book, "Hello - Guten Tag [GOO-ten tahk]");
        host.settle();
        // Its own recording plays: no speech, no error dialog (the latest is the update question's).
        assertNull(shadowOf(tts).getLastSpokenText());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Screens.click(book, THANKS);
        // Only the German part of the row is spoken: from "Thank you - Danke [DAHN-keh]" it is
        // "Danke ", trailing space included, without the bracketed pronunciation.
        assertEquals("Danke ", shadowOf(tts).getLastSpokenText());
        // A second click on Greetings collapses it again.
        Screens.click(book, "Greetings");
        host.settle();
        assertNull(shown(book, THANKS));

        ((EditText) book.findViewById(R.id.fieldSearch)).setText("museum");
        host.settle();
        // The search shows only matches, so the Greetings category row is gone while the museum
        // phrase is shown.
        assertNull(shown(book, "Greetings"));
        assertNotNull(shown(book, "Where is the museum? - Wo ist das Museum? [voh ist dahs moo-ZAY-oom]"));
        // Clear empties the search, and the category tree comes back.
        Screens.click(book, "Clear");
        host.settle();
        assertNotNull(shown(book, "Greetings"));
    }

    /** A phrase category with no phrases: its load row opens the store page of the packet that offers it. */
    @Test
    public void emptyCategoryOpensItsPacketsStorePage() throws Exception {
        Host host = new Host(false);
        Activity book = phrasebook(host);
        Screens.click(book, "At the harbour");
        host.settle();
        // getChildAt counts from the first visible row, so each adapter position is shifted by
        // getFirstVisiblePosition. Every LoadActionChild row found is clicked.
        AdapterView<?> list = (AdapterView<?>) book.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof PoiListAdapter.LoadActionChild)
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
        // The started intent's data is the store page of the packet that offers the category.
        assertEquals("market://details?id=com.Melrario.harbour",
                shadowOf(host.app()).getNextStartedActivity().getDataString());
    }
}
