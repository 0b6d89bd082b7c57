/*
 * Checks StatisticsDbAdapter against the data it writes. Rounds go in through storeTestResults and
 * come back through getTest, getAnswers, getTests and getQuestionsForFixingMode. JUnit builds a
 * new instance per test, so each test gets its own adapter on the application context; the first
 * test asserts it starts with no results. The last test first creates a version-1 database under
 * the name statistics.db, then opens it through the adapter.
 */
package cz.dorvaria.game;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class StatisticsDbAdapterTest extends AppTestBase {

    final Context app = RuntimeEnvironment.getApplication();
    final StatisticsDbAdapter db = new StatisticsDbAdapter(app);

    /**
     * qa alternates question and answer, so an odd count would read past its end; a pair counts as
     * failed when the strings differ, and its millis is 100 times the pair's start index, so the
     * second pair gets 200; duration is always 3000.
     */
    long store(int lessonId, boolean past, String... qa) {
        List<UserAnswer> answers = new ArrayList<>();
        int failures = 0;
        for (int i = 0; i < qa.length; i += 2) {
            boolean failed = !qa[i].equals(qa[i + 1]);
            if (failed) failures++;
            answers.add(new UserAnswer(qa[i], qa[i + 1], failed, 100 * i));
        }
        return db.storeTestResults(answers, lessonId, failures, 3000, past);
    }

    /**
     * Reads column col from every row and closes the cursor, so callers must not use it
     * afterwards.
     */
    static List<String> column(Cursor c, int col) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) values.add(c.getString(col));
        c.close();
        return values;
    }

    @Test
    public void testsAreStoredAndRead() {
        assertFalse(db.haveSomeTestResults());
        store(2, false, "d", "d");
        assertTrue(db.haveSomeTestResults());
        assertFalse(db.haveFailedAnswers());
        // Two pairs, one wrong, stored with past true: steps 2, nr_failures 1, tense 1, and
        // haveFailedAnswers turns true.
        long t1 = store(1, true, "a", "a", "b", "c");
        assertTrue(db.haveFailedAnswers());
        cz.dorvaria.game.Test t = db.getTest(t1);
        assertEquals(1, t.lesson_id);
        assertEquals(2, t.steps);
        assertEquals(1, t.nr_failures);
        assertEquals(3000, t.duration);
        assertEquals(1, t.tense);
        // finished_ts is in seconds, compared with five seconds of slack.
        assertEquals(System.currentTimeMillis() / 1000, t.finished_ts, 5);
        assertNull(db.getTest(t1 + 100));
        Cursor c = db.getAnswers(t1);
        assertEquals(2, c.getCount());
        // The last row is the b/c pair: columns 2 to 5 hold question, answer, failed flag and
        // millis (100 × index 2 = 200).
        c.moveToLast();
        assertEquals("b", c.getString(2));
        assertEquals("c", c.getString(3));
        assertEquals(1, c.getInt(4));
        assertEquals(200, c.getInt(5));
        c.close();
        long t3 = store(3, false, "e", "e");
        // Asking for lessons 1 and 3 leaves out the lesson-2 test; the newer t3 comes first.
        assertEquals(List.of(String.valueOf(t3), String.valueOf(t1)), column(db.getTests(new int[] {1, 3}), 0));
    }

    @Test
    public void fixingQuestionsComeFailedFirstThenTheTestThenNewest() {
        // Only t1 holds a failed answer, "b" answered "x"; it also holds a correct "b" and "a".
        long t1 = store(1, false, "a", "a", "b", "x", "b", "b");
        store(1, true, "c", "c", "d", "d");
        store(2, false, "e", "e");
        // The failed b comes first, then t1's other b and a, then the newer d and c; e is not
        // returned for these arguments.
        assertEquals(List.of("b", "b", "a", "d", "c"), column(db.getQuestionsForFixingMode(10, t1, 1), 0));
        // With test id 0: the failed b, then e, d, c, b, a newest first.
        assertEquals(List.of("b", "e", "d", "c", "b", "a"), column(db.getQuestionsForFixingMode(10, 0, 1), 0));
        // Limit 3 cuts the same ordering after its third row.
        assertEquals(List.of("b", "e", "d"), column(db.getQuestionsForFixingMode(3, t1, 0), 0));
        Cursor c = db.getQuestionsForFixingMode(2, 0, 0);
        c.moveToLast();
        assertEquals("e", c.getString(StatisticsDbAdapter.CIDX_QUESTION));
        assertEquals(2, c.getInt(StatisticsDbAdapter.CIDX_LESSON_ID));
        assertEquals(0, c.getInt(StatisticsDbAdapter.CIDX_TENSE));
        c.close();
        // The tense column follows each row's test: t1's rows read 0, and the past-tense test's d
        // and c read 1.
        assertEquals(List.of("0", "0", "0", "1", "1"), column(db.getQuestionsForFixingMode(10, t1, 1), StatisticsDbAdapter.CIDX_TENSE));
    }

    @Test
    public void version1DatabaseGetsTheTenseColumn() {
        // Builds the old schema at version 1, with no tense column in test, plus one test row with
        // _id 5.
        SQLiteOpenHelper v1 = new SQLiteOpenHelper(app, "statistics.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE test (_id INTEGER NOT NULL PRIMARY KEY, lesson_id INTEGER NOT NULL, finished_ts INTEGER NOT NULL,"
                        + " duration INTEGER NOT NULL, steps INTEGER NOT NULL, nr_failures INTEGER NOT NULL)");
                d.execSQL("CREATE TABLE answer (_id INTEGER NOT NULL PRIMARY KEY, test_id INTEGER NOT NULL, question TEXT NOT NULL,"
                        + " answer TEXT NOT NULL, failed INTEGER NOT NULL, millis INTEGER NOT NULL)");
                d.execSQL("INSERT INTO test VALUES (5, 1, 100, 2000, 3, 1)");
            }
            // SQLiteOpenHelper requires onUpgrade, but this helper only ever creates a new file at
            // version 1.
            @Override public void onUpgrade(SQLiteDatabase d, int from, int to) {}
        };
        v1.getWritableDatabase();
        // Closed so the adapter opens the file itself and must add the tense column.
        v1.close();
        // The old row reads tense 0, and a new past-tense row reads 1.
        assertEquals(0, db.getTest(5).tense);
        assertEquals(1, db.getTest(store(1, true, "a", "a")).tense);
    }
}
