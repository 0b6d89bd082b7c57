/*
 * Reads the test id and tense that StatListActivity passes in. It loads the test's header through
 * StatListActivity's static helpers and binds a cursor of its answers with a custom ViewBinder.
 * questionLabel turns each stored question key back into the label that was shown. The cursor and
 * database adapter stay open for the list and are closed in onDestroy.
 */
package cz.dorvaria.game;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Shows one finished test and its answers: each question, the answer given, whether it failed and
 * how long it took.
 */
public class StatDetailActivity extends BaseAbstractActivity {
    private static final String TAG = "StatDetailActivity";

    private StatisticsDbAdapter mDbAdapter;
    private Cursor mCursor;
    private boolean mUsePastTense;
    private Lesson mLesson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameDefinition gameDef = GameDefinition.getInstance();
        // Returns before any view or database work, so onDestroy then finds mCursor null.
        if (restartIfGameDataLost(TAG)) {
            return;
        }
        setContentView(R.layout.activity_stat_detail);
        forceKeepScreenOrientation();
        mFontAmatic = getFont(this, "amatic.ttf");
        mLessonName = (TextView)findViewById(R.id.lesson_name);
        mLessonName.setTypeface(mFontAmatic);

        long testId = getIntent().getLongExtra("test_id", 0);
        mUsePastTense = getIntent().getBooleanExtra("USE_PAST_TENSE", false);
        mDbAdapter = new StatisticsDbAdapter(this);
        Test test = mDbAdapter.getTest(testId);
        // For an unknown test, the header and summary stay empty and mLesson stays null, so
        // questionLabel falls back to the stored key.
        if (test != null) {
            mLesson = gameDef.getLessonById(test.lesson_id);
            mLessonName.setText(StatListActivity.lessonName(test.lesson_id));
            ((TextView)findViewById(R.id.stat_summary)).setText(StatListActivity.finishedText(this, test.finished_ts)
                    + "\n" + StatListActivity.resultText(this, test.steps, test.nr_failures, test.duration));
        }

        // Stays open while the list adapter reads it.
        mCursor = mDbAdapter.getAnswers(testId);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.li_stat_answer, mCursor,
                new String[] {StatisticsDbAdapter.COL_QUESTION, StatisticsDbAdapter.COL_ANSWER, StatisticsDbAdapter.COL_MILLIS},
                new int[] {R.id.stat_question, R.id.stat_answer, R.id.stat_time}, 0);
        // Handles all three mapped columns itself and returns true, so the adapter does no default
        // binding.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor c, int columnIndex) {
                String column = c.getColumnName(columnIndex);
                TextView text = (TextView)view;
                if (StatisticsDbAdapter.COL_QUESTION.equals(column)) {
                    text.setText(questionLabel(c.getString(columnIndex)));
                } else if (StatisticsDbAdapter.COL_ANSWER.equals(column)) {
                    // Reads the failed flag from another column of the same row; a value above 0
                    // colours the answer red.
                    boolean failed = c.getInt(c.getColumnIndex(StatisticsDbAdapter.COL_FAILED)) > 0;
                    text.setText(c.getString(columnIndex));
                    text.setTextColor(getResources().getColor(failed ? R.color.red_text : R.color.right_text));
                } else {
                    // Formats the time column with tenths, for example 2500 ms as "0:02.5".
                    text.setText(fmtTime(c.getInt(columnIndex), true));
                }
                return true;
            }
        });
        ((ListView)findViewById(R.id.list_answers)).setAdapter(adapter);
        mIsGameStarted = false;
        mHeaderImage = (ImageView)findViewById(R.id.header_image);
    }

    /** The question as it was asked, in the test's tense; the stored key where its card is gone. */
    private String questionLabel(String question) {
        try {
            // A null mLesson or a card name that is no longer found throws a RuntimeException, and
            // the stored key is then returned.
            return mLesson.getCard(mLesson.getCardIdxByName(question))
                    .getLabel(GameDefinition.getInstance().isIdentifyMode(), mUsePastTense);
        } catch (RuntimeException e) {
            return question;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !mIsGameStarted) {
            fixLessonNamePosition();
            mIsGameStarted = true;
        }
    }

    @Override
    protected void onDestroy() {
        // mCursor and mDbAdapter are set together, so a null cursor means the early restart path
        // and nothing to close.
        if (mCursor != null) {
            mCursor.close();
            mDbAdapter.close();
        }
        super.onDestroy();
    }
}
