/*
 * Opens the sentences listing of the shipped lesson at index 3 through ListingTest's helpers. It
 * checks the shown sentence and its position, the words marked red, whether a second picture
 * appears, and which sounds were asked for. The recording check reuses ListingTest's shared
 * version with this screen class.
 */
package cz.dorvaria.game;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The sentences listing (game bit 256). */
public class ListingSentencesTest extends AppTestBase {

    /** The sentence, its count and the words that text1 shows in red_text. */
    static String shown(ListingLogo2Activity a) {
        // text1 holds a Spanned. Each ForegroundColorSpan in it must use red_text, and the spanned
        // words are appended after '|' in the order getSpans returns them.
        Spanned s = (Spanned) ((TextView) a.findViewById(R.id.text1)).getText();
        StringBuilder sb = new StringBuilder(s + " " + ListingTest.text(a, R.id.text_count) + " |");
        for (ForegroundColorSpan red : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
            assertEquals(a.getColor(R.color.red_text), red.getForegroundColor());
            sb.append(" ").append(s.subSequence(s.getSpanStart(red), s.getSpanEnd(red)));
        }
        return sb.toString();
    }

    @Test
    public void showsTheSentenceWithRedWordsAndOneOrTwoPictures() {
        ListingLogo2Activity a = ListingTest.open(startMainMenu(), 3, R.id.btn_game_listing, ListingLogo2Activity.class);
        assertEquals("The cat is on the table. 1/4 | cat table", shown(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.card2).getVisibility());

        // Moving back from the first sentence wraps around to the fourth, which is the last.
        ListingTest.move(a, R.id.bigarrow_prev);
        assertEquals("The sun is yellow. 4/4 | sun yellow", shown(a));
        assertEquals(View.GONE, a.findViewById(R.id.card2).getVisibility());
        // One sound is asked for on opening, the first sentence's, and one after the move, the
        // fourth's.
        assertEquals(asList("snd/en_sentence_1.wav", "snd/en_sentence_4.wav"), ListingTest.sounds.asked);
    }

    @Test
    @Config(shadows = ListingTest.ShadowShortsAudioTrack.class)
    public void recordingEndsOnMicrophoneErrorAndOnPause() throws Exception {
        ListingTest.recordingEndsOnMicrophoneErrorAndOnPause(3, ListingLogo2Activity.class);
    }
}
