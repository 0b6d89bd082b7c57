/*
 * The screen loads the tests of the lessons that GameDefinition lists as available and binds them
 * with a ViewBinder that sends each column through columnText. A click passes the row's id and
 * tense to StatDetailActivity. The static helpers lessonName, finishedText and resultText are
 * shared with StatDetailActivity, so the list rows and the detail header show the same text. The
 * cursor and database adapter stay open for the list until onDestroy.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Lists the finished tests of the game's lessons, newest first; a row opens the test's answers.
 */
public class StatListActivity extends BaseAbstractActivity {
    private static final String TAG = "StatListActivity";

    private StatisticsDbAdapter mDbAdapter;
    private Cursor mCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final GameDefinition gameDef = GameDefinition.getInstance();
        if (restartIfGameDataLost(TAG)) {
            return;
        }
        setContentView(R.layout.activity_stat_list);
        forceKeepScreenOrientation();
        mFontAmatic = getFont(this, "amatic.ttf");
        mLessonName = (TextView)findViewById(R.id.lesson_name);
        mLessonName.setTypeface(mFontAmatic);
        mLessonName.setText(R.string.btn_stat_list);

        mDbAdapter = new StatisticsDbAdapter(this);
        // Only tests of the lessons listed by getAvailableLessonIds are fetched.
        mCursor = mDbAdapter.getTests(gameDef.getAvailableLessonIds());
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.li_stat_test, mCursor,
                new String[] {StatisticsDbAdapter.COL_LESSON_ID, StatisticsDbAdapter.COL_FINISHED_TS, StatisticsDbAdapter.COL_STEPS},
                new int[] {R.id.stat_lesson, R.id.stat_finished, R.id.stat_result}, 0);
        // Every mapped column goes through columnText, so the stored raw values are never shown as
        // they are.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor c, int columnIndex) {
                ((TextView)view).setText(columnText(c, c.getColumnName(columnIndex)));
                return true;
            }
        });
        ListView list = (ListView)findViewById(R.id.list_tests);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moves the cursor to the clicked row, so the tense read below belongs to that
                // test.
                mCursor.moveToPosition(position);
                Intent i = new Intent(StatListActivity.this, StatDetailActivity.class);
                // The adapter's row id for the clicked row is the value the detail screen loads as
                // the test id.
                i.putExtra("test_id", id);
                i.putExtra("USE_PAST_TENSE", mCursor.getInt(mCursor.getColumnIndex(StatisticsDbAdapter.COL_TENSE)) == 1);
                startActivity(i);
            }
        });
        mIsGameStarted = false;
        mHeaderImage = (ImageView)findViewById(R.id.header_image);
    }

    /**
     * The text of one test's row: its lesson's name, when it finished, or its steps, failures and
     * duration.
     */
    private String columnText(Cursor c, String column) {
        // The steps column is the fallback and combines three columns of the row. For example, 12
        // steps, 2 failures and 95000 ms give the stat_result text with "1:35".
        if (StatisticsDbAdapter.COL_LESSON_ID.equals(column)) {
            return lessonName(c.getInt(c.getColumnIndex(column)));
        } else if (StatisticsDbAdapter.COL_FINISHED_TS.equals(column)) {
            return finishedText(this, c.getLong(c.getColumnIndex(column)));
        }
        return resultText(this, c.getInt(c.getColumnIndex(StatisticsDbAdapter.COL_STEPS)),
                c.getInt(c.getColumnIndex(StatisticsDbAdapter.COL_NR_FAILURES)),
                c.getInt(c.getColumnIndex(StatisticsDbAdapter.COL_DURATION)));
    }

    /** A lesson in a group has no id lookup, and no name here. */
    static String lessonName(int lessonId) {
        Lesson lesson = GameDefinition.getInstance().getLessonById(lessonId);
        // An empty name keeps a row readable when its lesson is not found.
        return lesson == null ? "" : lesson.name;
    }

    static String finishedText(Context context, long finishedTs) {
        // The timestamp is stored in seconds and multiplied by 1000 for the formatters. It is
        // shown in the device's date and time formats.
        long millis = finishedTs * 1000;
        return DateFormat.getDateFormat(context).format(millis) + " " + DateFormat.getTimeFormat(context).format(millis);
    }

    static String resultText(Context context, int steps, int failures, int duration) {
        // The duration is shown without tenths, unlike the per-answer times on the detail screen.
        return context.getString(R.string.stat_result, steps, failures, fmtTime(duration, false));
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
        // mCursor is null only when onCreate returned early on restart, so there is nothing to
        // close then.
        if (mCursor != null) {
            mCursor.close();
            mDbAdapter.close();
        }
        super.onDestroy();
    }
}
