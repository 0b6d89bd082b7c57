/*
 * Exercises the score screen shown after a round. Most tests build ScoreActivity directly from an
 * intent carrying the extras a game passes. The star count is read from the level of the mouse
 * image's drawable. The saved lesson status is then checked on a freshly started main menu. One
 * test plays a whole identify round and follows each button to the screen it opens; the others
 * vary ratio, turns and failure count to pin the star thresholds, the save-only-when-better rule
 * and the Czech plural forms.
 */
package cz.dorvaria.game;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ScoreTest extends AppTestBase {

    /** The score screen as GameActivity (type null) or PexesoActivity starts it. */
    static ScoreActivity score(int lessonIdx, Class<?> type, double ratio, int turns, int failures) {
        // total_steps is fixed at 11, which is why every failure text ends with "V 11 KROCÍCH";
        // setup() runs create, start and resume so the views are filled before a test reads them.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScoreActivity.class).putExtra("lesson_idx", lessonIdx)
                .putExtra(ScoreActivity.GAME_TYPE, type).putExtra(ScoreActivity.FAILURE_RATIO, ratio)
                .putExtra(ScoreActivity.NR_TURNS, turns).putExtra("failures_count", failures).putExtra("total_steps", 11);
        return Robolectric.buildActivity(ScoreActivity.class, i).setup().get();
    }

    static int level(ScoreActivity s) {
        // In these tests the level is 1, 2 or 3 and equals the stars shown.
        return ((ImageView)s.findViewById(R.id.mouse_score)).getDrawable().getLevel();
    }

    /** The status icon of a lesson row on a newly started main menu. */
    static String status(int lessonIdx) {
        // A new menu each call means the status reflects what ScoreActivity saved.
        return MainMenuTest.status(MainMenuTest.row(startMainMenu(), lessonIdx));
    }

    @Test
    public void finishedRoundScoresAndNavigates() {
        GameActivity g = GameActivityTest.start(0, R.id.btn_game_identify);
        GameActivityTest.play(g, GameDefinition.getInstance().getLesson(0), false, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Registered before the score screen starts, so players.get(0) is the first player it
        // creates, the end sound's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ScoreActivity s = next(g, ScoreActivity.class);
        // One second of main-looper time lets the end sound run out and its player be released to
        // State.END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // the end sound's player, released
        // Kept to check that the stat-detail button forwards the same test id.
        long testId = s.getIntent().getLongExtra("test_id", 0);
        assertEquals(3, level(s));
        s.findViewById(R.id.btn_replay).performClick();
        assertEquals(0, nextIntent(s, GameActivity.class).getIntExtra("lesson_idx", -1));
        s.findViewById(R.id.btn_next_level).performClick();
        assertEquals(1, nextIntent(s, GameActivity.class).getIntExtra("lesson_idx", -1));
        s.findViewById(R.id.btn_stat_detail).performClick();
        assertEquals(testId, nextIntent(s, StatDetailActivity.class).getLongExtra("test_id", 0));
        s.onBackPressed();
        nextIntent(s, MainMenuActivity.class);
        // The error-free round gave three stars, and leaving by back saved them to lesson 0.
        assertEquals("status_3star", status(0));
    }

    @Test
    public void roundScoreFromTheRatioIsSavedOnlyWhenBetter() {
        startMainMenu();
        // Ratios 0.6 and 0.9 both give two stars and 0.5 gives one.
        assertEquals(2, level(score(1, null, 0.6, 0, 1)));
        assertEquals(2, level(score(1, null, 0.9, 0, 1)));
        assertEquals(1, level(score(1, null, 0.5, 0, 1)));
        // The later one-star result did not overwrite the stored two stars.
        assertEquals("status_2star", status(1));
        // A better result, 0.95 giving three stars, is saved.
        assertEquals(3, level(score(1, null, 0.95, 0, 1)));
        assertEquals("status_3star", status(1));
    }

    @Test
    public void pexesoScoreFromTheTurnsIsNotSaved() {
        startMainMenu();
        // Each pair is {turns, expected stars}: up to 20 turns give three, 21 to 28 give two, 29
        // gives one; both boundaries are checked from each side, and ratio 0 leaves turns alone to
        // decide.
        for (int[] t : new int[][] {{10, 3}, {20, 3}, {21, 2}, {28, 2}, {29, 1}}) {
            ScoreActivity s = score(0, PexesoActivity.class, 0, t[0], 1);
            assertEquals("turns " + t[0], t[1], level(s));
            // Pexeso results show neither the failure text nor the stat-detail button.
            assertEquals(View.GONE, s.findViewById(R.id.result_text_stat).getVisibility());
            assertEquals(View.GONE, s.findViewById(R.id.btn_stat_detail).getVisibility());
        }
        // Even the three-star pexeso results leave lesson 0 at zero stars.
        assertEquals("status_0star", status(0));
    }

    @Test
    public void failuresTakeTheCzechPlural() {
        startMainMenu();
        // Indexed by failure count: 1 takes CHYBU, 2 to 4 take CHYBY, 0 and 5 or more take CHYB.
        String[] words = {"CHYB", "CHYBU", "CHYBY", "CHYBY", "CHYBY", "CHYB", "CHYB"};
        for (int failures = 0; failures < words.length; failures++) {
            ScoreActivity s = score(0, null, 1, 0, failures);
            String text = ((TextView)s.findViewById(R.id.result_text_stat)).getText().toString();
            assertEquals("MÁŠ " + failures + " " + words[failures] + " V 11 KROCÍCH", text);
        }
    }
}
