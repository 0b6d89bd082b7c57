/*
 * Screen that offers the games available for one lesson, chosen by the lesson_idx and
 * lessontop_idx extras and looked up in the GameDefinition singleton. onCreate hides the buttons
 * whose game the lesson does not allow and gives all of them one NavigationClickListener. A click
 * builds the start intent for the chosen game and plays an animation on the button, and
 * onAnimationEnd then starts that activity. mAnimationInProgress ties these steps together so that
 * only one launch is pending at a time. Back returns to the main menu or to the group's sub-lesson
 * list, depending on the menu mode.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class GameSelectionActivity extends BaseAbstractActivity implements Animation.AnimationListener {
    private final static String TAG = "GameSelectionActivity";
    /**
     * Built in onClick and started in onAnimationEnd; it holds the intent of the last accepted
     * click.
     */
    Intent mStartGameIntent;
    private Lesson mCurrentLesson;
    private int mCurrentLessonIdx, mCurrentLessonTopIdx;
    /**
     * True from an accepted click until onAnimationEnd; clicks in between are ignored.
     */
    boolean mAnimationInProgress = false;
    private AudioManager mAudioManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// if application was killed while in inactive state, Android tries to restart it at latest activity,
		// but we do not want it (it does not contain enough information in singletons to continue...)
		if (restartIfGameDataLost(TAG)) {
			return;
		}
		
        mFontAmatic = getFont(this, "amatic.ttf");
		
		// Both extras default to 0; in the flat menu lessontop_idx is read but only passed on.
		mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
        mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);

        setContentView(R.layout.activity_game_selection);
        forceKeepScreenOrientation();

        // In the two-level menu lesson_idx indexes the group's own lessons; otherwise it indexes
        // the top-level list.
        if (GameDefinition.getInstance().twoLevelMenuEnabled) {
            LessonTop lessonTop = GameDefinition.getInstance().getLessonTop(mCurrentLessonTopIdx);
            mCurrentLesson = lessonTop.getLesson(mCurrentLessonIdx);
        }
        else {
            mCurrentLesson = GameDefinition.getInstance().getLesson(mCurrentLessonIdx);
        }
        if (!mCurrentLesson.isGameEnabled(Lesson.GAME_LISTING)) findViewById(R.id.btn_game_listing).setVisibility(View.GONE);
        // Both memory games need at least 10 cards, the same threshold that
        // getNextUnlockedLessonIdx uses.
        if (mCurrentLesson.getCardCount() < 10 || !mCurrentLesson.isGameEnabled(Lesson.GAME_PEXESO))
            findViewById(R.id.btn_game_pexeso).setVisibility(View.GONE);
        if (mCurrentLesson.getCardCount() < 10 || !mCurrentLesson.isGameEnabled(Lesson.GAME_PEXESO2))
            findViewById(R.id.btn_game_pexeso2).setVisibility(View.GONE);
        // A pronunciation mode of 0 hides both pronunciation games whatever the lesson enables.
        if (GameDefinition.getInstance().pronunciationMode == 0 || !mCurrentLesson.isGameEnabled(Lesson.GAME_PRONUNCIATION))
            findViewById(R.id.btn_game_pronounce).setVisibility(View.GONE);
        if (GameDefinition.getInstance().pronunciationMode == 0 || !mCurrentLesson.isGameEnabled(Lesson.GAME_PRONUNCIATION_SAY))
            findViewById(R.id.btn_game_pronounce2).setVisibility(View.GONE);
        if (!mCurrentLesson.isGameEnabled(Lesson.GAME_IDENTIFY))
            findViewById(R.id.btn_game_identify).setVisibility(View.GONE);
        if (!mCurrentLesson.isGameEnabled(Lesson.GAME_IDENTIFY2))
            findViewById(R.id.btn_game_identify2).setVisibility(View.GONE);

        // The theory help button shows only for a non-empty theory text.
        if (mCurrentLesson.theory == null || "".equals(mCurrentLesson.theory))
            findViewById(R.id.help_questionmark).setVisibility(View.GONE);

        mLessonName = (TextView)findViewById(R.id.lesson_name);
        if (mLessonName != null) {
            mLessonName.setTypeface(mFontAmatic);
            mLessonName.setText(mCurrentLesson.name);
        }
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // One shared listener tells the buttons apart by view id.
        View.OnClickListener nav_listener = new NavigationClickListener();
        findViewById(R.id.btn_game_identify).setOnClickListener(nav_listener);
        findViewById(R.id.btn_game_identify2).setOnClickListener(nav_listener);
        findViewById(R.id.btn_game_listing).setOnClickListener(nav_listener);
        findViewById(R.id.btn_game_pexeso).setOnClickListener(nav_listener);
        findViewById(R.id.btn_game_pexeso2).setOnClickListener(nav_listener);
        findViewById(R.id.btn_game_pronounce).setOnClickListener(nav_listener);
        findViewById(R.id.btn_game_pronounce2).setOnClickListener(nav_listener);
        findViewById(R.id.help_questionmark).setOnClickListener(nav_listener);

        // Reset so that the first focus gain after creation runs fixLessonNamePosition.
        mIsGameStarted = false;
        mHeaderImage = (ImageView)findViewById(R.id.header_image);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once per activity instance, because mIsGameStarted blocks later focus changes.
        if (hasFocus == true && !mIsGameStarted) {
            fixLessonNamePosition();
            mIsGameStarted = true;
        }
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and always move the music stream with the system volume UI
        // shown, so they adjust game audio even when no sound is playing.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
	}

    @Override
    public void onBackPressed() {
        // Replaces the default back handling: the parent screen starts with
        // FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above it when it is already in the
        // task. The sub-lesson list is given the group index so it opens the same group.
        if (!GameDefinition.getInstance().twoLevelMenuEnabled) {
            Intent i = new Intent(this, MainMenuActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        else {
            Intent i = new Intent(this, SublessonSelectionActivity.class);
            i.putExtra("lessontop_idx", mCurrentLessonTopIdx);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    private final class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!mAnimationInProgress) {

                // The target depends on the button id: the identify buttons go to GameActivity,
                // the memory buttons to PexesoActivity and the question mark to TheoryActivity.
                // The listing button and both pronunciation buttons fall through to a listing
                // screen picked by lesson: irregular verbs first, then sentence mode, else
                // ListingActivity.
                mStartGameIntent = new Intent(GameSelectionActivity.this, 
                		R.id.btn_game_identify == v.getId() ||
                        R.id.btn_game_identify2 == v.getId() ? GameActivity.class : 
                	    R.id.btn_game_pexeso == v.getId() ||
                        R.id.btn_game_pexeso2 == v.getId() ? PexesoActivity.class : 
                        R.id.help_questionmark == v.getId() ? TheoryActivity.class :
                            mCurrentLesson.irregular_verbs ? ListingVerbsActivity.class :
                                mCurrentLesson.isGameEnabled(Lesson.GAME_SENTENCE_MODE) ? ListingLogo2Activity.class : ListingActivity.class);
                // The first pronunciation game uses the definition's mode and text flag.
                if (R.id.btn_game_pronounce == v.getId()) {
                    mStartGameIntent.putExtra("PRONOUNCE", ListingActivity.PRONOUNCE_VALUE_PRONOUNCE);
                    mStartGameIntent.putExtra("PRONOUNCEMODE", GameDefinition.getInstance().pronunciationMode);
                    mStartGameIntent.putExtra("PRONOUNCESHOWTEXT", GameDefinition.getInstance().pronunciationShowText);
                }
                // The second forces mode 2 and hides the text whatever the definition says.
                // Example: tapping it on an irregular-verbs lesson opens ListingVerbsActivity with
                // PRONOUNCE2, mode 2 and no text.
                if (R.id.btn_game_pronounce2 == v.getId()) {
                    mStartGameIntent.putExtra("PRONOUNCE", ListingActivity.PRONOUNCE_VALUE_PRONOUNCE2);
                    mStartGameIntent.putExtra("PRONOUNCEMODE", GameDefinition.PRONUNCIATION_MODE_2);
                    mStartGameIntent.putExtra("PRONOUNCESHOWTEXT", false);
                }
                // The second identify and memory buttons start the same screens as the first ones,
                // with past tense on.
                if (R.id.btn_game_identify2 == v.getId() || R.id.btn_game_pexeso2 == v.getId())
                    mStartGameIntent.putExtra("USE_PAST_TENSE", true);

                mStartGameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Passes on the same lesson and group indices this screen was opened with.
                mStartGameIntent.putExtra("lesson_idx", mCurrentLessonIdx);
                mStartGameIntent.putExtra("lessontop_idx", mCurrentLessonTopIdx);

                final Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.game_selection_effect);
                a.setAnimationListener(GameSelectionActivity.this);
                // Set before the animation starts, so a second tap during it is dropped.
                mAnimationInProgress = true;
                v.startAnimation(a);
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Clears the guard before starting, so the buttons respond again when this screen is shown
        // later.
        mAnimationInProgress = false;
        startActivity(mStartGameIntent);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

}
