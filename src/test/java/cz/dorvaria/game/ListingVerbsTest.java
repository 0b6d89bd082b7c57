/*
 * Tests the irregular verbs listing, lesson row 2, through ListingTest's open, move, text and
 * settle helpers. Because of that, ListingTest.sounds holds this screen's player. One test walks
 * the verb forms, the examples page and wrapping; the other runs the shared recording check on
 * this screen.
 */
package cz.dorvaria.game;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.widget.ViewSwitcher;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The listing of the irregular verbs lesson. */
public class ListingVerbsTest extends AppTestBase {

    static String forms(ListingVerbsActivity v) {
        // Joins five forms with spaces, three English and then two Czech, for example "go went
        // gone jít šel".
        return String.join(" ", ListingTest.text(v, R.id.text_en_simple), ListingTest.text(v, R.id.text_en_past),
                ListingTest.text(v, R.id.text_en_participle), ListingTest.text(v, R.id.text_cs_simple),
                ListingTest.text(v, R.id.text_cs_past));
    }

    @Test
    public void startsOnTheFirstVerbWithItsFormsSoundsAndExamples() {
        ListingVerbsActivity v = ListingTest.open(startMainMenu(), 2, R.id.btn_game_listing, ListingVerbsActivity.class);
        assertEquals("be was been být byl", forms(v));
        // Opening asks for the three English forms of the first verb, in order.
        assertEquals(asList("snd/en_be.wav", "snd/en_be_past.wav", "snd/en_be_participle.wav"), ListingTest.sounds.asked);

        v.findViewById(R.id.button_swapper).performClick();
        // The swapper's text shows the current page, which is 2 of 2 after the first click.
        assertEquals("2/2", ListingTest.text(v, R.id.button_swapper));
        assertEquals("I have been at home.", ListingTest.text(v, R.id.example_participle));
        // Robolectric's ViewSwitcher switches the page without the fade-in that a device runs.
        ViewSwitcher switcher = v.findViewById(R.id.switcher_words_examples);
        switcher.getCurrentView().startAnimation(switcher.getInAnimation());
        ListingTest.settle();
        // The three example sounds follow the three form sounds, at indices 3 to 5.
        assertEquals(asList("snd/ex_be.wav", "snd/ex_be_past.wav", "snd/ex_be_participle.wav"),
                ListingTest.sounds.asked.subList(3, 6));
        v.findViewById(R.id.button_swapper).performClick();
        assertEquals("1/2", ListingTest.text(v, R.id.button_swapper));

        // Next goes to the second verb. Back returns to the first, and back again wraps to the
        // last verb.
        ListingTest.move(v, R.id.bigarrow_next);
        assertEquals("go went gone jít šel", forms(v));
        ListingTest.move(v, R.id.bigarrow_prev);
        ListingTest.move(v, R.id.bigarrow_prev);
        assertEquals("write wrote written psát psal", forms(v));
    }

    @Test
    @Config(shadows = ListingTest.ShadowShortsAudioTrack.class)
    public void recordingEndsOnMicrophoneErrorAndOnPause() throws Exception {
        // Opens lesson 2 through its pronunciation button, with the short-sample shadow in place
        // so the recording's playback can write.
        ListingTest.recordingEndsOnMicrophoneErrorAndOnPause(2, ListingVerbsActivity.class);
    }
}
