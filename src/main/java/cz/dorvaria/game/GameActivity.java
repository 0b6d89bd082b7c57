/*
 * The screen reads its round from the intent extras, fills mQuestions either from the chosen
 * lesson's cards or from stored failed answers, and then shows question mQuestionIdx. The answer
 * views route clicks to onAnswer, which logs each pick and advances only on a right one. After the
 * last question, finishRound stores the results, except in fixing mode or with statistics off, and
 * hands the totals to ScoreActivity. mQuestionIdx, mAnswerCardIdxs and mQuestionTime are shared by
 * showQuestion and onAnswer. showQuestion must run before the first answer click, because it fills
 * mAnswerCardIdxs.
 */
package cz.dorvaria.game;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The quiz: a card's label is shown and its sound played, and the player picks the card's picture
 * among a few. Every pick is one UserAnswer; a wrong pick leaves the question open. A normal round
 * asks each card of the lesson once, fixing mode the questions of earlier failed answers. The
 * round ends in the score screen.
 */
public class GameActivity extends GameAbstractActivity {

    public static final String TAG = "GameActivity";

    /**
     * Must equal the number of views in mAnswerViews, since showQuestion and the click listener
     * index that array from 0 up to this count.
     */
    private static final int ANSWER_COUNT = 4;
    /**
     * Passed to the database as the number of fixing questions to fetch; the round can come out
     * shorter once gone lessons or cards are dropped.
     */
    private static final int FIXING_MODE_QUESTIONS = 10;

    /** A card of a lesson, asked in a tense. */
    private static final class Question {
        final Lesson lesson;
        final int cardIdx;
        final boolean pastTense;

        Question(Lesson lesson, int cardIdx, boolean pastTense) {
            this.lesson = lesson;
            this.cardIdx = cardIdx;
            this.pastTense = pastTense;
        }
    }

    /**
     * List order is the order of asking; mQuestionIdx points into it.
     */
    private final ArrayList<Question> mQuestions = new ArrayList<Question>();
    /**
     * Holds one entry per pick, right or wrong, so its size is the round's total steps.
     */
    private final ArrayList<UserAnswer> mUserAnswers = new ArrayList<UserAnswer>();
    private int mQuestionIdx;
    /**
     * Card indices behind the answer pictures: entry i belongs to mAnswerViews[i]. It is refilled
     * for each question.
     */
    private List<Integer> mAnswerCardIdxs;
    private ImageView[] mAnswerViews;
    private TextView mQuestionText;

    private int mCurrentLessonIdx;
    private int mCurrentLessonTopIdx;
    private int mLessonId;
    /**
     * In fixing mode this comes from the intent and selects the stored answers. After a stored
     * normal round it is replaced by the new test's id.
     */
    private long mTestId;
    private boolean mIdentifyMode;
    private boolean mUsePastTense;
    private boolean mFixingMode;
    /**
     * Counts wrong picks, not wrong questions; one question can add several.
     */
    private int mFailuresCount;
    private long mStartTime;
    /**
     * Reset at each shown question and at each pick, so each answer's time runs from the previous
     * event.
     */
    private long mQuestionTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any lesson lookup, since the game definition may be empty here.
        if (restartIfGameDataLost(TAG)) {
            return;
        }
        setContentView(R.layout.activity_game);
        forceKeepScreenOrientation();

        mIdentifyMode = mGameDef.isIdentifyMode();
        mUsePastTense = getIntent().getBooleanExtra("USE_PAST_TENSE", false);
        mFixingMode = getIntent().getBooleanExtra("fixing_mode", false);
        mTestId = getIntent().getLongExtra("test_id", 0);
        // Read from the intent for the fixing query; a normal round overwrites it with the
        // lesson's own id.
        mLessonId = getIntent().getIntExtra("lesson_id", 0);
        mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
        mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);

        mLessonName = (TextView)findViewById(R.id.lesson_name);
        mLessonName.setTypeface(mFontAmatic);
        if (mFixingMode) {
            loadFixingQuestions();
            mLessonName.setText(R.string.btn_fixing);
        } else {
            Lesson lesson = mGameDef.twoLevelMenuEnabled
                    ? mGameDef.getLessonTop(mCurrentLessonTopIdx).getLesson(mCurrentLessonIdx)
                    : mGameDef.getLesson(mCurrentLessonIdx);
            for (int i = 0; i < lesson.getCardCount(); ++i) {
                mQuestions.add(new Question(lesson, i, mUsePastTense));
            }
            Collections.shuffle(mQuestions);
            mLessonId = lesson.id;
            mLessonName.setText(lesson.name);
        }
        // This covers an empty fixing query and a lesson without cards. Leaving here keeps
        // showQuestion from calling get(0) on an empty list.
        if (mQuestions.isEmpty()) {
            Log.w(TAG, "No questions to ask");
            finish();
            return;
        }

        mQuestionText = (TextView)findViewById(R.id.question);
        mQuestionText.setTypeface(mFontLondrina);
        // Tapping the question text replays the sound of the current question.
        mQuestionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Question q = mQuestions.get(mQuestionIdx);
                mSoundPlayer.enqueueSoundWhichCanBeSkipped(q.lesson.getCard(q.cardIdx).getSound(mIdentifyMode, q.pastTense));
            }
        });
        mAnswerViews = new ImageView[] {
                (ImageView)findViewById(R.id.answer1), (ImageView)findViewById(R.id.answer2),
                (ImageView)findViewById(R.id.answer3), (ImageView)findViewById(R.id.answer4) };
        View.OnClickListener answerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < ANSWER_COUNT; ++i) {
                    // Matches the clicked view by identity to find its position among the answers.
                    if (mAnswerViews[i] == v) onAnswer(i);
                }
            }
        };
        for (ImageView v : mAnswerViews) {
            v.setOnClickListener(answerListener);
        }

        mStartTime = SystemClock.elapsedRealtime();
        showQuestion();
        // Cleared so that the first window focus sizes the header text.
        mIsGameStarted = false;
    }

    /** Fixing mode asks each question in its own lesson and tense; gone lessons and cards are left out. */
    private void loadFixingQuestions() {
        // Reads each cursor row in order. A missing lesson is skipped, and a card name that
        // getCardIdxByName rejects with a RuntimeException is logged and skipped. A stored tense
        // of 1 means past tense.
        StatisticsDbAdapter dbAdapter = new StatisticsDbAdapter(this);
        Cursor c = dbAdapter.getQuestionsForFixingMode(FIXING_MODE_QUESTIONS, mTestId, mLessonId);
        while (c.moveToNext()) {
            Lesson lesson = mGameDef.getLessonById(c.getInt(StatisticsDbAdapter.CIDX_LESSON_ID));
            if (lesson == null) continue;
            try {
                int cardIdx = lesson.getCardIdxByName(c.getString(StatisticsDbAdapter.CIDX_QUESTION));
                mQuestions.add(new Question(lesson, cardIdx, c.getInt(StatisticsDbAdapter.CIDX_TENSE) == 1));
            } catch (RuntimeException e) {
                Log.w(TAG, "Question no longer in its lesson: " + c.getString(StatisticsDbAdapter.CIDX_QUESTION));
            }
        }
        c.close();
        dbAdapter.close();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !mIsGameStarted) {
            fixLessonNamePosition();
            mIsGameStarted = true;
        }
    }

    private void showQuestion() {
        Question q = mQuestions.get(mQuestionIdx);
        Card card = q.lesson.getCard(q.cardIdx);
        mQuestionText.setText(card.getLabel(mIdentifyMode, q.pastTense));
        mAnswerCardIdxs = q.lesson.getRandomCards(ANSWER_COUNT, q.cardIdx);
        for (int i = 0; i < ANSWER_COUNT; ++i) {
            setImageToView(mAnswerViews[i], q.lesson.getCard(mAnswerCardIdxs.get(i)).picture);
            // A wrong pick on the previous question may have hidden this view.
            mAnswerViews[i].setVisibility(View.VISIBLE);
        }
        mSoundPlayer.enqueueSoundWhichCanBeSkipped(card.getSound(mIdentifyMode, q.pastTense));
        mQuestionTime = SystemClock.elapsedRealtime();
    }

    private void onAnswer(int answerIdx) {
        Question q = mQuestions.get(mQuestionIdx);
        Card card = q.lesson.getCard(q.cardIdx);
        // Maps the view position to the card index, and compares it with the asked card to decide
        // right or wrong.
        int pickedIdx = mAnswerCardIdxs.get(answerIdx);
        boolean failed = pickedIdx != q.cardIdx;
        long now = SystemClock.elapsedRealtime();

        // Records the card's key, the label of the picked card and the time since the last event.
        // For example, a question shown at 10000 ms, a wrong pick at 12500 and a right pick at
        // 13000 give 2500 and 500.
        mUserAnswers.add(new UserAnswer(card.getKey(), q.lesson.getCard(pickedIdx).getLabel(mIdentifyMode, q.pastTense),
                failed, (int)(now - mQuestionTime)));
        mQuestionTime = now;

        if (failed) {
            ++mFailuresCount;
            // Hides the wrong picture so it cannot be picked again, and the same question stays
            // open.
            mAnswerViews[answerIdx].setVisibility(View.INVISIBLE);
        } else if (++mQuestionIdx < mQuestions.size()) {
            showQuestion();
        } else {
            finishRound();
        }
    }

    private void finishRound() {
        // Counts from onCreate to the last right pick.
        int totalTime = (int)(SystemClock.elapsedRealtime() - mStartTime);
        int totalSteps = mUserAnswers.size();
        // Fixing rounds are not stored, so mTestId keeps the id from the intent.
        if (!mFixingMode && mGameDef.statisticsEnabled) {
            StatisticsDbAdapter dbAdapter = new StatisticsDbAdapter(this);
            mTestId = dbAdapter.storeTestResults(mUserAnswers, mLessonId, mFailuresCount, totalTime, mUsePastTense);
            dbAdapter.close();
        }
        Intent i = new Intent(this, ScoreActivity.class);
        i.putExtra("lesson_idx", mCurrentLessonIdx);
        i.putExtra("lessontop_idx", mCurrentLessonTopIdx);
        i.putExtra("USE_PAST_TENSE", mUsePastTense);
        i.putExtra("fixing_mode", mFixingMode);
        i.putExtra("test_id", mTestId);
        i.putExtra("lesson_id", mLessonId);
        i.putExtra("total_time", totalTime);
        i.putExtra("failures_count", mFailuresCount);
        i.putExtra("total_steps", totalSteps);
        // the share of right picks: ScoreActivity gives more stars for more
        i.putExtra(ScoreActivity.FAILURE_RATIO, (double)(totalSteps - mFailuresCount) / totalSteps);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // The default back handling is replaced: fixing mode goes to the main menu, and a normal
        // round goes to the game selection for the same lesson.
        Intent i;
        if (mFixingMode) {
            i = new Intent(this, MainMenuActivity.class);
        } else {
            i = new Intent(this, GameSelectionActivity.class);
            i.putExtra("lesson_idx", mCurrentLessonIdx);
            i.putExtra("lessontop_idx", mCurrentLessonTopIdx);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
}
