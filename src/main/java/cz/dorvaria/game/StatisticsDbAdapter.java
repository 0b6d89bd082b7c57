/*
 * Stores and reads the results of finished tests in a local SQLite database: one `test` row per
 * finished run and one `answer` row per question asked in it, linked by `test_id`. DatabaseHelper
 * builds the full schema on a fresh install and, for an older stored version, runs the schema
 * steps in mDbUpdates in order. storeTestResults writes a test and its answers in one transaction.
 * The query methods return Cursors, which stay open on the database and must be closed by the
 * caller, or a Test filled from one row. getQuestionsForFixingMode picks questions to repeat,
 * failed ones first.
 */
package cz.dorvaria.game;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.Arrays;
import java.util.List;

public class StatisticsDbAdapter {
	/**
	 * Also the highest index read from mDbUpdates, so raising it to 3 needs a fourth array entry
	 * or onUpgrade throws ArrayIndexOutOfBoundsException.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "statistics.db";
	
	private static final String TBL_TEST = "test";
	
	/**
	 * Protected so code reading the returned Cursors can look up columns by these names.
	 */
	protected static final String COL_ID = "_id";
	protected static final String COL_LESSON_ID = "lesson_id";
	protected static final String COL_FINISHED_TS = "finished_ts";
	protected static final String COL_DURATION = "duration";
	protected static final String COL_STEPS = "steps";
	protected static final String COL_NR_FAILURES = "nr_failures";
	protected static final String COL_TEST_ID = "test_id";
	protected static final String COL_QUESTION = "question";
	protected static final String COL_ANSWER = "answer";
	protected static final String COL_FAILED = "failed";
	protected static final String COL_MILLIS = "millis";
	protected static final String COL_TENSE = "tense";
	
	private static final String TBL_ANSWER = "answer";

	private static final String[] cols_list_test = {
		COL_ID, COL_LESSON_ID, COL_FINISHED_TS, COL_DURATION,
		COL_STEPS, COL_NR_FAILURES, COL_TENSE
	};

	/**
	 * Positions of question, lesson_id and tense in the getQuestionsForFixingMode result, matching
	 * its SELECT order; reordering that SELECT requires changing these.
	 */
	protected static final int CIDX_QUESTION = 0;
	protected static final int CIDX_LESSON_ID = 1;
	protected static final int CIDX_TENSE = 2;
	
	private static final String[] cols_list_answer = {
		COL_ID, COL_TEST_ID, COL_QUESTION, COL_ANSWER,
		COL_FAILED, COL_MILLIS
	};

	private SQLiteOpenHelper mOpenHelper;
	
	/**
	 * onCreate builds the current schema, tense column included, so a fresh install never runs
	 * mDbUpdates.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates empty database structure.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL("CREATE TABLE test (" +
        			"_id INTEGER NOT NULL PRIMARY KEY," +
        			"lesson_id INTEGER NOT NULL," +
        			"finished_ts INTEGER NOT NULL," +
        			"duration INTEGER NOT NULL," +
        			"steps INTEGER NOT NULL," +
        			"nr_failures INTEGER NOT NULL," +
        			"tense INTEGER NOT NULL" +
        			");"
        	);
        	// Backs the lesson_id IN filter of getTests and the lesson filter of
        	// getQuestionsForFixingMode.
        	db.execSQL("CREATE INDEX lesson_id ON test(lesson_id);");
        	db.execSQL("CREATE TABLE answer (" +
        			"_id INTEGER NOT NULL PRIMARY KEY," +
        			"test_id INTEGER NOT NULL," +
        			"question TEXT NOT NULL," +
        			"answer TEXT NOT NULL," +
        			"failed INTEGER NOT NULL," +
        			"millis INTEGER NOT NULL" +
        			");"
        	);
        	// Backs getAnswers and the join in getQuestionsForFixingMode.
        	db.execSQL("CREATE INDEX test_id ON answer(test_id);");
        }

        /**
         * Handles database upgrades.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Upgrade all versions, beginning from (old+1).
        	// So if array (mDbUpdates) has 3 values -> supports DB versions 1-3.
        	if (newVersion <= oldVersion)
        		return;
        	// Example: a version 1 database opened with DATABASE_VERSION 2 runs only
        	// mDbUpdates[2], adding tense to the old rows.
        	for (int i = (oldVersion + 1); i <= newVersion; i++)
        		db.execSQL(mDbUpdates[i]);
        }
    }
	
	/**
	 * Entry i holds the SQL that takes the schema to version i; old test rows get tense 0, the
	 * same value storeTestResults writes when usePastTense is false.
	 */
	private static String[] mDbUpdates = new String[] {
		"",		// NOP, UPDATE #0
		"",		// NOP, UPDATE #1
		// UPDATE #2
		"ALTER TABLE test ADD COLUMN tense INTEGER NOT NULL DEFAULT 0",
	};
	
	public StatisticsDbAdapter(Context ctx) {
		mOpenHelper = new DatabaseHelper(ctx);
	}
	
	public boolean haveFailedAnswers() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// True as soon as any stored test has one or more failures; the statement and database are
		// closed before returning.
		SQLiteStatement dbc = db.compileStatement("SELECT COUNT(*) FROM "+ TBL_TEST +" WHERE "+ COL_NR_FAILURES +" > 0");
		boolean result = (dbc.simpleQueryForLong() > 0);
		dbc.close();
		db.close();
		return result;
	}
	
	public boolean haveSomeTestResults() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		boolean some_rows_are_there = (DatabaseUtils.queryNumEntries(db, TBL_TEST) > 0);
		db.close();
		return some_rows_are_there;
	}
	
	public long storeTestResults(List<UserAnswer> userAnswers, int lesson_id,
		int failuresCount, int totalTime, boolean usePastTense)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put(COL_LESSON_ID, lesson_id);
		// Seconds since the epoch, e.g. 1700000000123 ms is stored as 1700000000.
		values.put(COL_FINISHED_TS, (System.currentTimeMillis()/1000));
		values.put(COL_DURATION, totalTime);
		values.put(COL_NR_FAILURES, failuresCount);
		// steps is the number of answers given, so it matches the count of answer rows written
		// below.
		values.put(COL_STEPS, userAnswers.size());
		values.put(COL_TENSE, (usePastTense ? 1 : 0));
		
		long test_id = db.insert(TBL_TEST, null, values);
		
		// One ContentValues is reused; every key is overwritten on each pass, so nothing carries
		// over from the previous answer.
		ContentValues answerValues = new ContentValues();
		for (UserAnswer ua : userAnswers) {
			answerValues.put(COL_TEST_ID, test_id);
			answerValues.put(COL_QUESTION, ua.question);
			answerValues.put(COL_ANSWER, ua.answer);
			answerValues.put(COL_FAILED, ua.result);
			answerValues.put(COL_MILLIS, ua.time);
			db.insert(TBL_ANSWER, null, answerValues);
		}
		// Marked successful only after every insert, so endTransaction commits the test row and
		// all its answers together.
		db.setTransactionSuccessful();
		db.endTransaction();
		return test_id;
	}
	
	public Cursor getTests(int available_lesson_ids[]) {
		// Arrays.toString({3, 5, 8}) gives "[3, 5, 8]"; stripping the brackets leaves "3, 5, 8"
		// for the IN list.
		String id_list = Arrays.toString(available_lesson_ids).replaceAll("[\\[\\]]", "");
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Newest tests first, since ids grow with each insert.
		return db.query(TBL_TEST, cols_list_test,
			COL_LESSON_ID + " IN ("+ id_list +")", null,
			null, null, COL_ID + " DESC");
	}
	
	/**
	 * Returns null when no test row has this id.
	 */
	public Test getTest(long test_id) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query(TBL_TEST, cols_list_test,
			"_id = "+ test_id, null, null, null, null); 
		Test t = null;
		if (c.moveToFirst()) {
			t = new Test();
			t.test_id = test_id;
			t.lesson_id = c.getInt(c.getColumnIndex(COL_LESSON_ID));
			t.finished_ts = c.getLong(c.getColumnIndex(COL_FINISHED_TS));
			t.nr_failures = c.getInt(c.getColumnIndex(COL_NR_FAILURES));
			t.steps = c.getInt(c.getColumnIndex(COL_STEPS));
			t.duration = c.getInt(c.getColumnIndex(COL_DURATION));
			t.tense = c.getInt(c.getColumnIndex(COL_TENSE));
			db.close();
		}
		c.close();
		return t;
	}
	
	/**
	 * Answers come back in the order they were stored, which is the order the questions were
	 * asked.
	 */
	public Cursor getAnswers(long test_id) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		return db.query(TBL_ANSWER, cols_list_answer,
			COL_TEST_ID +" = "+ test_id, null,
			null, null, COL_ID + " ASC");
	}
	
	public Cursor getQuestionsForFixingMode(int limit, long test_id, int lesson_id) {
		// If either id is 0, the query covers answers from all lessons and skips the preference
		// for one test.
		boolean global_fetch = (test_id == 0 || lesson_id == 0);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Example: limit 10, test_id 7, lesson_id 3 gives answers joined to their test and limited
		// to lesson 3. They are ordered failed first, then those from test 7, then newest, with at
		// most 10 rows. DISTINCT applies to the whole selected tuple, so one question can appear
		// once as failed and once as not.
		String query = 
			"SELECT DISTINCT a."+ COL_QUESTION +","+
			" "+ COL_LESSON_ID +", t."+ COL_TENSE +", ("+ COL_FAILED +" > 0) AS isfailed" +
			(global_fetch ? "" : (", ("+ COL_TEST_ID +" == "+ test_id + ") AS testmatch")) +
			" FROM "+ TBL_ANSWER +" a LEFT JOIN "+ TBL_TEST +" t ON"
				+" (t."+ COL_ID +" = a."+ COL_TEST_ID +")" +
			" "+ (global_fetch ? "" :
				"WHERE "+ COL_LESSON_ID +" = "+ lesson_id)
				+" ORDER BY isfailed DESC, " +
			(global_fetch ? "" : "testmatch DESC,")+" a."+ COL_ID +" DESC"+
			" LIMIT "+ limit;
		return db.rawQuery(query, null);
	}
	
	/**
	 * Closes any database the helper still has open; Cursors already returned should be closed
	 * before this.
	 */
	public void close() {
		mOpenHelper.close();
	}

}
