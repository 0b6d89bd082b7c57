/*
 * Plays whole rounds of the identify game (GameActivity): each time it reads the asked label,
 * finds the answer button whose card shows that label, and clicks it, sometimes after one wrong
 * pick. After each round it checks the extras sent to ScoreActivity and what StatisticsDbAdapter
 * stored, which is one test row and one answer row per pick. The last test plays a round with one
 * mistake and then starts fixing mode from the main menu. It checks that fixing mode asks the
 * questions that getQuestionsForFixingMode returns, in that order, and stores no test of its own.
 */
package cz.dorvaria.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GameActivityTest extends AppTestBase {

    /**
     * Button ids in the order play indexes them, so entry i belongs to entry i of the activity's
     * mAnswerCardIdxs list.
     */
    static final int[] ANSWERS = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4};

    /**
     * Hands over to PexesoTest.startGame, passing GameActivity as the screen that the tapped
     * button must open.
     */
    static GameActivity start(int lessonIdx, int button) {
        return PexesoTest.startGame(lessonIdx, button, GameActivity.class);
    }

    /** Plays the round; the first `wrong` questions get a wrong pick first. Returns the questions. */
    static List<String> play(GameActivity g, Lesson lesson, boolean past, int wrong) {
        List<String> asked = new ArrayList<>();
        TextView question = g.findViewById(R.id.question);
        // The loop stops once the round has started its next screen, which after the last question
        // is the score screen. peek leaves that intent in place so that nextIntent can take it
        // afterwards.
        while (shadowOf(g).peekNextStartedActivity() == null) {
            String text = question.getText().toString();
            asked.add(text);
            // The card indices behind the four buttons sit in a private field, so reflection reads
            // them to find the right button.
            List<Integer> shown = ReflectionHelpers.getField(g, "mAnswerCardIdxs");
            int right = -1;
            for (int i = 0; i < 4; i++) {
                assertEquals(View.VISIBLE, g.findViewById(ANSWERS[i]).getVisibility());
                if (lesson.getCard(shown.get(i)).getLabel(false, past).equals(text)) right = i;
            }
            assertTrue(text, right >= 0);
            // asked.size() already counts the current question, so with wrong = 2 the first and
            // second questions each get a wrong pick before the right one.
            if (asked.size() <= wrong) {
                // (right + 1) % 4 takes the next button and wraps from 3 to 0, so it is never the
                // right one. After that click the button must hide and the question must stay the
                // same.
                View w = g.findViewById(ANSWERS[(right + 1) % 4]);
                w.performClick();
                assertEquals(View.INVISIBLE, w.getVisibility());
                assertEquals(text, question.getText().toString());
            }
            g.findViewById(ANSWERS[right]).performClick();
        }
        return asked;
    }

    /**
     * All labels of the lesson in the chosen tense, so the asked questions can be compared without
     * regard to order.
     */
    static Set<String> labels(Lesson lesson, boolean past) {
        Set<String> labels = new HashSet<>();
        for (int i = 0; i < lesson.getCardCount(); i++) labels.add(lesson.getCard(i).getLabel(false, past));
        return labels;
    }

    @Test
    public void roundAsksEveryCardOnceAndStoresTheAnswers() {
        GameActivity g = start(0, R.id.btn_game_identify);
        Lesson colours = GameDefinition.getInstance().getLesson(0);
        List<String> asked = play(g, colours, false, 2);
        // Ten questions whose set equals the lesson's full label set means each card was asked
        // exactly once.
        assertEquals(10, asked.size());
        assertEquals(labels(colours, false), new HashSet<>(asked));

        Intent score = nextIntent(g, ScoreActivity.class);
        // Every pick counts as a step: 10 right picks plus 2 wrong ones give 12. The ratio extra
        // is expected to be 10 / 12, the ten questions over the twelve picks.
        assertEquals(12, score.getIntExtra("total_steps", 0));
        assertEquals(2, score.getIntExtra("failures_count", 0));
        assertEquals(10 / 12.0, score.getDoubleExtra(ScoreActivity.FAILURE_RATIO, 0), 1e-9);
        // The extra carries the lesson's id from the definition, 1, not its index, 0.
        assertEquals(1, score.getIntExtra("lesson_id", 0));
        StatisticsDbAdapter db = new StatisticsDbAdapter(g);
        cz.dorvaria.game.Test t = db.getTest(score.getLongExtra("test_id", 0));
        assertEquals(1, t.lesson_id);
        assertEquals(12, t.steps);
        assertEquals(2, t.nr_failures);
        assertEquals(0, t.tense);
        Cursor c = db.getAnswers(t.test_id);
        assertEquals(12, c.getCount());
        // Column 2 holds the question, column 3 the picked label, and column 4 the wrong flag,
        // which is 1 for a wrong pick.
        c.moveToFirst();  // the wrong pick, then the right one
        assertEquals(asked.get(0), c.getString(2));
        assertNotEquals(asked.get(0), c.getString(3));
        assertEquals(1, c.getInt(4));
        c.moveToNext();
        assertEquals(asked.get(0), c.getString(3));
        assertEquals(0, c.getInt(4));
        c.close();

        // Back leaves the round for the game selection of the same lesson index.
        g.onBackPressed();
        assertEquals(0, nextIntent(g, GameSelectionActivity.class).getIntExtra("lesson_idx", -1));
    }

    @Test
    public void pastTenseRoundAsksThePastForms() {
        // identify2 opens the past-tense round. Lesson index 2 is expected to have id 3 and to
        // store its test row with tense 1.
        GameActivity g = start(2, R.id.btn_game_identify2);
        Lesson verbs = GameDefinition.getInstance().getLesson(2);
        List<String> asked = play(g, verbs, true, 0);
        assertEquals(labels(verbs, true), new HashSet<>(asked));
        StatisticsDbAdapter db = new StatisticsDbAdapter(g);
        cz.dorvaria.game.Test t = db.getTest(nextIntent(g, ScoreActivity.class).getLongExtra("test_id", 0));
        assertEquals(1, t.tense);
        assertEquals(3, t.lesson_id);
        Cursor c = db.getAnswers(t.test_id);
        c.moveToFirst();
        // The answer row stores the question as the card key that getCardIdxByName resolves, while
        // the shown question and the stored pick are the card's name_en_past.
        Card first = verbs.getCard(verbs.getCardIdxByName(c.getString(2)));  // stored under its key
        assertEquals(asked.get(0), first.name_en_past);
        assertEquals(asked.get(0), c.getString(3));
        c.close();
    }

    @Test
    public void fixingModeAsksTheFailedQuestionsFirst() {
        GameActivity g = start(1, R.id.btn_game_identify);
        Lesson animals = GameDefinition.getInstance().getLesson(1);
        // One wrong pick, so the first question of this round is its only failure.
        String failed = play(g, animals, false, 1).get(0);
        nextIntent(g, ScoreActivity.class);

        MainMenuActivity menu = startMainMenu();
        View fixing = menu.findViewById(R.id.btn_fixing);
        // After that round, the main menu shows the fixing button.
        assertEquals(View.VISIBLE, fixing.getVisibility());
        fixing.performClick();
        GameActivity fix = next(menu, GameActivity.class);
        StatisticsDbAdapter db = new StatisticsDbAdapter(fix);
        // The expected order is column 0 of getQuestionsForFixingMode(10, 0, 0). The failed
        // question must come first, and the fixing round must ask exactly this list.
        List<String> expected = StatisticsDbAdapterTest.column(db.getQuestionsForFixingMode(10, 0, 0), 0);
        assertEquals(failed, expected.get(0));
        assertEquals(expected, play(fix, animals, false, 0));

        // The score screen gets fixing_mode true and test_id 0, the store still counts a single
        // test for that query, and the replay and detail buttons are gone.
        ScoreActivity s = next(fix, ScoreActivity.class);  // no new test stored
        assertTrue(s.getIntent().getBooleanExtra("fixing_mode", false));
        assertEquals(0, s.getIntent().getLongExtra("test_id", -1));
        assertEquals(1, db.getTests(new int[] {0, 2}).getCount());
        assertEquals(View.GONE, s.findViewById(R.id.btn_replay).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.btn_stat_detail).getVisibility());
    }
}
