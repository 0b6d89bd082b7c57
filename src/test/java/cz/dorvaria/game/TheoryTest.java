/*
 * Opens lesson 2's game selection and taps its question mark. It then checks that the theory
 * screen gave its WebView HTML containing "go - went - gone", and that back returns to the
 * selection for the same lesson.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

/** The theory of a lesson, opened by the `?` of its game selection. */
public class TheoryTest extends AppTestBase {

    @Test
    public void questionMarkShowsTheLessonTheoryAndBackReturnsToItsSelection() {
        GameSelectionActivity s = GameSelectionTest.select(startMainMenu(), 2);
        GameSelectionTest.tap(s, R.id.help_questionmark);
        TheoryActivity t = next(s, TheoryActivity.class);
        WebView web = t.findViewById(R.id.webview);
        // The WebView shadow records the last loadDataWithBaseURL call, so this checks the HTML
        // passed in rather than anything rendered.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<b>go - went - gone</b>"));
        t.onBackPressed();
        assertEquals(2, nextIntent(t, GameSelectionActivity.class).getIntExtra("lesson_idx", -1));
    }
}
