/*
 * Walks from the main menu through the statistics list into the answer details. Two rounds are
 * first stored through StatisticsDbAdapter, for lessons 1 and 3. The test checks the newest-first
 * order, each row's lesson title and Czech summary text, and the time formats. It also checks that
 * a wrong answer is shown in red and that the past-tense round passes USE_PAST_TENSE to its detail
 * screen.
 */
package cz.dorvaria.game;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

public class StatisticsTest extends AppTestBase {

    static String text(View row, int id) {
        return ((TextView)row.findViewById(id)).getText().toString();
    }

    @Test
    public void testsAndTheirAnswersAreListed() {
        // The results are written and the adapter closed before the menu starts, so the menu
        // already shows the statistics button.
        StatisticsDbAdapter db = new StatisticsDbAdapter(org.robolectric.RuntimeEnvironment.getApplication());
        db.storeTestResults(List.of(new UserAnswer("red", "blue", true, 1500), new UserAnswer("red", "red", false, 700)),
                1, 1, 65000, false);
        db.storeTestResults(List.of(new UserAnswer("go", "went", false, 900)), 3, 0, 5000, true);
        db.close();

        MainMenuActivity menu = startMainMenu();
        View stats = menu.findViewById(R.id.btn_stat_list);
        assertEquals(View.VISIBLE, stats.getVisibility());
        stats.performClick();
        StatListActivity list = next(menu, StatListActivity.class);
        ListView tests = list.findViewById(R.id.list_tests);
        assertEquals(2, tests.getAdapter().getCount());
        View newest = tests.getAdapter().getView(0, null, tests);
        assertEquals("Irregular verbs", text(newest, R.id.stat_lesson));
        // 5000 ms reads 0:05 and the older round's 65000 ms reads 1:05.
        assertEquals("Kroků: 1, chyb: 0, čas: 0:05", text(newest, R.id.stat_result));
        View older = tests.getAdapter().getView(1, null, tests);
        assertEquals("Colours", text(older, R.id.stat_lesson));
        assertEquals("Kroků: 2, chyb: 1, čas: 1:05", text(older, R.id.stat_result));

        clickRow(tests, 1);
        StatDetailActivity detail = next(list, StatDetailActivity.class);
        ListView answers = detail.findViewById(R.id.list_answers);
        assertEquals(2, answers.getAdapter().getCount());
        View failed = answers.getAdapter().getView(0, null, answers);
        assertEquals("red", text(failed, R.id.stat_question));
        assertEquals("blue", text(failed, R.id.stat_answer));
        // 1500 ms reads 0:01.5, minutes and seconds with tenths.
        assertEquals("0:01.5", text(failed, R.id.stat_time));
        int red = Color.rgb(0xD3, 0x2F, 0x2F);
        assertEquals(red, ((TextView)failed.findViewById(R.id.stat_answer)).getCurrentTextColor());
        View right = answers.getAdapter().getView(1, null, answers);
        // Only the failed answer takes the red colour.
        assertNotEquals(red, ((TextView)right.findViewById(R.id.stat_answer)).getCurrentTextColor());

        clickRow(tests, 0);
        detail = next(list, StatDetailActivity.class);
        // The newest row is the round stored with past true.
        assertTrue(detail.getIntent().getBooleanExtra("USE_PAST_TENSE", false));
        answers = detail.findViewById(R.id.list_answers);
        // The question cell shows "went" for the stored go/went pair.
        assertEquals("went", text(answers.getAdapter().getView(0, null, answers), R.id.stat_question));
    }
}
