/*
 * Shows the result of a finished game. It reads the lesson indexes, test id, tense, mode and
 * statistics from the intent and computes a score from 1 to 3. The score comes from the failure
 * ratio for GameActivity and from the number of tries for other game types. The score picks the
 * picture level and the end sound, and it is saved only for GameActivity. NavigationClickListener
 * relaunches the game type for replay or the next lesson, or opens statistics detail; back returns
 * to the lesson menu.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

public class ScoreActivity extends BaseAbstractActivity
{
    private static final String TAG = "ScoreActivity";

    /**
     * Intent extra keys that the game activities use to pass their results here.
     */
    public static final String NR_TURNS     = "nr_turns";
    public static final String FAILURE_RATIO = "failure_ratio";
    public static final String GAME_TYPE     = "game_type";
    
    private boolean mIsGameStarted;
    private int mCurrentLessonIdx;
    /**
     * Stays negative when no next unlocked lesson exists; the next-level button is then hidden.
     */
    private int mNextLessonIdx = -1;
    private int mCurrentLessonTopIdx;

    private AudioManager mAudioManager;

    private TextView mTextStat;

    private TextView mTextTime;

    private Typeface mFontAmatic;

    private long mTestId;

    /**
     * When true, replay and statistics buttons and time are hidden, and navigation leads to
     * MainMenuActivity instead of the game.
     */
    private boolean mIsFixingMode;

    /**
     * Activity class that replay and next-level relaunch; also chooses the scoring rule.
     */
    private Class<?> mGameType;

    private boolean mUsePastTense;

    @Override
    public void onCreate(final Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        if (!restartIfGameDataLost(TAG))
        {

            mFontAmatic = getFont(this, "amatic.ttf");

            mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
            mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);
            int totalTime;
            Lesson lesson;
            if (GameDefinition.getInstance().twoLevelMenuEnabled)
            {
                LessonTop lessonTop = GameDefinition.getInstance().getLessonTop(mCurrentLessonTopIdx);
                lesson = lessonTop.getLesson(mCurrentLessonIdx);
            }
            else
                lesson = GameDefinition.getInstance().getLesson(mCurrentLessonIdx);

            mTestId = getIntent().getLongExtra("test_id", 0);
            mIsFixingMode = getIntent().getBooleanExtra("fixing_mode", false);
            mUsePastTense = getIntent().getBooleanExtra("USE_PAST_TENSE", false);

            totalTime = getIntent().getIntExtra("total_time", 0);
            int failuresCount = getIntent().getIntExtra("failures_count", 0);
            int totalSteps = getIntent().getIntExtra("total_steps", 0);
            
            mGameType = (Class<?>)getIntent().getSerializableExtra(GAME_TYPE);
            // A missing extra is treated as GameActivity.
            mGameType = mGameType == null ? GameActivity.class : mGameType;
            
            int score;

            setContentView(R.layout.activity_score);
            
            ImageView mainPic = (ImageView) findViewById(R.id.mouse_score);

            if (mGameType == GameActivity.class)
            {
                double failure_ratio = getIntent().getDoubleExtra(FAILURE_RATIO, 0);
                // Example: a ratio of 0.95 gives 3, 0.7 gives 2, and 0.3 or a missing extra (0)
                // gives 1.
                if (failure_ratio > 0.9)
                    score = 3;
                else if (failure_ratio > 0.5)
                    score = 2;
                else
                    score = 1;
                
                // Only GameActivity results are stored here; the tries-based score is shown but
                // not saved.
                MainMenuActivity.saveScoreIfBetterThanCurrent(mCurrentLessonTopIdx, mCurrentLessonIdx, score);
                mainPic.setImageResource(R.drawable.mouse);
            }
            else
            {
                // A missing extra defaults to 21, giving score 2. Example: 18 tries give 3, 25
                // give 2, 30 give 1.
                int nr_turns = getIntent().getIntExtra(NR_TURNS, 21);
                if (nr_turns >= 29)
                    score = 1;
                else if (nr_turns >= 21)
                    score = 2;
                else
                    score = 3;
                mainPic.setImageResource(R.drawable.cat);
            }

            // The drawable level selects the picture variant for the score 1, 2 or 3.
            mainPic.setImageLevel(score);
            
            forceKeepScreenOrientation();

            mLessonName = (TextView) findViewById(R.id.lesson_name);
            if( mLessonName != null)
            {
                mLessonName.setTypeface(mFontAmatic);
                mLessonName.setText(lesson.name);
            }
            Typeface font = MainMenuActivity.getFont(this, "londrinasolid.ttf");

            mTextStat = (TextView)findViewById(R.id.result_text_stat);
            mTextTime = (TextView)findViewById(R.id.result_text_time);
            // Statistics and time are shown only for GameActivity.
            if (mGameType == GameActivity.class)
            {
                mTextStat.setTypeface(font);
                mTextTime.setTypeface(font);
            }
            else
            {
                mTextStat.setVisibility(View.GONE);
                mTextTime.setVisibility(View.GONE);
            }
            // Set even when the view is hidden.
            mTextTime.setText(getString(R.string.result_total_time).toUpperCase() + " " + fmtTime(totalTime, false));
            
            String text = getString(R.string.result_sentence, failuresCount, totalSteps).toUpperCase();
            // For 0 or 5 and more failures the text keeps its original word.
            if (failuresCount == 1)
                text = text.replace("CHYB", "CHYBU"); // 1 chyba
            else if (failuresCount >= 2 && failuresCount <= 4)
                text = text.replace("CHYB", "CHYBY"); // 2, 3 or 4 chyby
            
            mTextStat.setText(Html.fromHtml(text));

            // Hide some views if we are in fixing mode.
            if (mIsFixingMode) {
                findViewById(R.id.btn_replay).setVisibility(View.GONE);
                findViewById(R.id.btn_stat_detail).setVisibility(View.GONE);
                mTextTime.setVisibility(View.GONE);
            }
            
            // The statistics button is hidden for PexesoActivity results or when statistics are
            // disabled, even outside fixing mode.
            if (mGameType == PexesoActivity.class || !GameDefinition.getInstance().statisticsEnabled)
                findViewById(R.id.btn_stat_detail).setVisibility(View.GONE);

            mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

            View.OnClickListener nav_listener = new NavigationClickListener();
            findViewById(R.id.btn_replay).setOnClickListener(nav_listener);
            findViewById(R.id.btn_stat_detail).setOnClickListener(nav_listener);
            
            // The last argument tells the lookup the result came from PexesoActivity.
            mNextLessonIdx = GameDefinition.getInstance().getNextUnlockedLessonIdx(mCurrentLessonTopIdx,
                             mCurrentLessonIdx, mGameType == PexesoActivity.class);
            if (mNextLessonIdx >= 0)
                findViewById(R.id.btn_next_level).setOnClickListener(nav_listener);
            else
                findViewById(R.id.btn_next_level).setVisibility(View.GONE);

            // play end sound
            try
            {
                // Plays on STREAM_MUSIC, the stream the volume keys below adjust. The sound
                // depends on the score; the player is released when it ends.
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Releases the player when playback completes.
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                AssetFileDescriptor snd_fd = getResources().openRawResourceFd(
                                    score == 3 ? R.raw.end_3 : score == 2 ? R.raw.end_2 : R.raw.end_1);
                mediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
                mediaPlayer.prepare();
                mediaPlayer.start();
                // Closed after start; the player was given the descriptor's offset and length in
                // setDataSource.
                snd_fd.close();
            } catch (IOException e)
            {
                // errors while playing the end sound are ignored
            }
            

            // Here the flag only makes fixLessonNamePosition run once, on the first focus.
            mIsGameStarted = false;
            mHeaderImage = (ImageView)findViewById(R.id.header_image);

        }
        

    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        // views have their final size only once the window has focus
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !mIsGameStarted)
        {
            fixLessonNamePosition();
            
            mIsGameStarted = true;
        }
    }

    
    @Override
    public void onBackPressed()
    {
        // Without the two-level menu, back goes to the main menu; otherwise it goes to the
        // sublesson list of the current top lesson.
        if (!GameDefinition.getInstance().twoLevelMenuEnabled)
        {
            Intent i = new Intent(this, MainMenuActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        else
        {
            Intent i = new Intent(this, SublessonSelectionActivity.class);
            i.putExtra("lessontop_idx", mCurrentLessonTopIdx);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // The volume keys are consumed here and always change STREAM_MUSIC, the stream the end
        // sound plays on.
        switch (keyCode) 
        {
        case KeyEvent.KEYCODE_VOLUME_UP:
            // raise the music stream volume
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;

        case KeyEvent.KEYCODE_VOLUME_DOWN:
            // lower the music stream volume
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private final class NavigationClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)          
        {
            // Statistics open for the same test id; any other button relaunches a game or the
            // menu.
            if (v.getId() == R.id.btn_stat_detail)
            {
                // show statistics detail
                Intent i = new Intent(ScoreActivity.this, StatDetailActivity.class);
                i.putExtra("test_id", mTestId);
                i.putExtra("USE_PAST_TENSE", mUsePastTense);
                ScoreActivity.this.startActivity(i);
            }
            else
            {
                // CLEAR_TOP reuses the target activity if it is already in the back stack.
                Intent i = new Intent(ScoreActivity.this, mIsFixingMode ? MainMenuActivity.class : mGameType);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("USE_PAST_TENSE", mUsePastTense);
                
                // Replay passes back the lesson, test, fixing mode and lesson_id extras it
                // received.
                if (R.id.btn_replay == v.getId())
                {
                    // replay the same lesson
                    i.putExtra("lesson_idx", mCurrentLessonIdx);
                    if (GameDefinition.getInstance().twoLevelMenuEnabled)
                        i.putExtra("lessontop_idx", mCurrentLessonTopIdx);
                    i.putExtra("fixing_mode", mIsFixingMode);
                    i.putExtra("test_id", mTestId);
                    i.putExtra("lesson_id", getIntent().getIntExtra("lesson_id", 0));
                }
                else if (R.id.btn_next_level == v.getId())
                {
                    // Next level sends mNextLessonIdx, which is set when the button is shown.
                    i.putExtra("lesson_idx", mNextLessonIdx);
                    if (GameDefinition.getInstance().twoLevelMenuEnabled)
                        i.putExtra("lessontop_idx", mCurrentLessonTopIdx);
                }
                ScoreActivity.this.startActivity(i);
            }   
        } 
    } 
    
    protected static Typeface getFont(Context c, String font) 
    {
        // A new Typeface is created from the asset on each call.
        return Typeface.createFromAsset(c.getAssets(), font);
    }
}
