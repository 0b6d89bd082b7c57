/*
 * Shows a lesson's cards one at a time as a picture with text, stepping forward or back with
 * arrows, taps or flings and wrapping at both ends. In pronunciation modes each card can run a
 * cycle on a background task. The task records about 2.7 seconds from the microphone, plays the
 * card's reference sound, then plays the recording back. onCreate reads the intent extras and
 * picks and shuffles the lesson. The first card appears on the first window focus, once the image
 * view has a size. loadNextScreen moves mCurrentCardIdx and mCurrentCard, and showCurrentImages
 * draws them, at once or after the fling animation. While mRecordingTask is non-null, clicks and
 * flings are ignored.
 */
package cz.dorvaria.game;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.gesture.GestureOverlayView;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListingActivity extends GameAbstractActivity implements Animation.AnimationListener, MediaPlayer.OnCompletionListener {

    /**
     * Intent extra keys read in onCreate.
     */
    public static final String PRONOUNCE = "PRONOUNCE";
    public static final String PRONOUNCE_MODE = "PRONOUNCEMODE";
    public static final String PRONOUNCE_SHOW_TEXT = "PRONOUNCESHOWTEXT";
    public static final String INTRO_INSTRUCTION = "INTROINSTRUCTION";

    /**
     * Values of the PRONOUNCE extra; show-only hides the record button and never records, and
     * PRONOUNCE2 walks the shuffled card order.
     */
    public static final int PRONOUNCE_VALUE_SHOWONLY = 0;
    public static final int PRONOUNCE_VALUE_PRONOUNCE = 1;
    public static final int PRONOUNCE_VALUE_PRONOUNCE2 = 2;

    public static final String TAG = "ListingActivity";

    GestureDetector mGestureDetector;
    Card mCurrentCard = null;
    private Lesson mLesson;
    private int mLearnPronunciation;
    private int mCurrentLessonIdx;
    private int mCurrentLessonTopIdx;
    /**
     * Indexes the plain card list, or the shuffled list in PRONOUNCE2 mode; it is set to -1 before
     * the first card so the first forward step lands on 0.
     */
    private int mCurrentCardIdx = 0;
    /**
     * Stays true until the first card is drawn, so that card appears without animation and without
     * starting a recording on its own.
     */
    private boolean mGameJustStarted;
    private boolean mIdentifyMode;

    private ImageView mImage;
    private TextView mText1;
    private TextView mText2;
    private TextView mTextCount;
    private Button mRecordButton;
    private boolean mPronunciationShowText;
    private int mPronunciationMode;

    private static final int RECORDER_SAMPLERATE = 44100;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
    private static final int RECORDER_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    // 2.7 seconds of recording
    private int mSamples = RECORDER_SAMPLERATE * 27 / 10;
    /**
     * Each 16-bit sample takes two bytes: 119070 samples need 238140 bytes, used both as the
     * recorder buffer and as the size of the static playback track.
     */
    private int mBufferSizeBytes = mSamples * 2;
    private short[] mAudioData = new short[mSamples];
    private RecordingTask mRecordingTask;
    /**
     * Milliseconds slept before recording and before playing the recording back.
     */
    private static final int RECORDER_PAUSE = 200;
    /**
     * Matches the recording length; the reference sound gets twice this, 5400 ms, unless its end
     * wakes the task sooner.
     */
    private static final int RECORDER_DURATION = 2700;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup below is skipped when restartIfGameDataLost returns true.
        if (!restartIfGameDataLost(TAG)) {
            setContentView(R.layout.activity_listing);
            forceKeepScreenOrientation();
            mGestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());
            mIdentifyMode = mGameDef.isIdentifyMode();
            mLearnPronunciation = getIntent().getIntExtra(PRONOUNCE, PRONOUNCE_VALUE_SHOWONLY);
            mPronunciationShowText = getIntent().getBooleanExtra(PRONOUNCE_SHOW_TEXT, true);
            mPronunciationMode = getIntent().getIntExtra(PRONOUNCE_MODE, GameDefinition.PRONUNCIATION_MODE_3);

            mImage = (ImageView)findViewById(R.id.card);
            mText1 = (TextView)findViewById(R.id.text1);
            mTextCount = (TextView)findViewById(R.id.text_count);
            mText2 = (TextView)findViewById(R.id.text2);

            if (findViewById(R.id.button_swapper) != null) {
                ((View)findViewById(R.id.button_swapper).getParent()).setVisibility(View.GONE);
            }

            // Recording needs both the microphone and storage permissions.
            if (mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY) {
                int permissionCheckMicrophone = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                int permissionCheckStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (permissionCheckMicrophone == PackageManager.PERMISSION_DENIED || permissionCheckStorage == PackageManager.PERMISSION_DENIED) {
                    Log.w(TAG, "Recording not started - missing permissions!");
                    // mLearnPronunciation is only set in onCreate, so a denied permission keeps
                    // this screen in show-only mode while both permissions are requested.
                    mLearnPronunciation = PRONOUNCE_VALUE_SHOWONLY;

                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            }
            mRecordButton = (Button)findViewById(R.id.button_record);
            mRecordButton.setSoundEffectsEnabled(false);
            Typeface font = getFont(this, "freesans.otf");
            if (font != null) {
                mText1.setTypeface(font);
                mText2.setTypeface(font);
                mTextCount.setTypeface(font);
            }

            // Identify and pronunciation modes show one centered text line and hide the second.
            if (mIdentifyMode || mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY) {
                mText1.setCompoundDrawables(null, null, null, null);
                mText1.setGravity(Gravity.CENTER_HORIZONTAL);
                mText2.setVisibility(View.GONE);
                mTextCount.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            if (mLearnPronunciation == PRONOUNCE_VALUE_SHOWONLY) {
                mRecordButton.setVisibility(View.INVISIBLE);
            }

            // In pronunciation mode with text hidden, the word stays invisible until the reference
            // sound plays in the recording cycle.
            hideTexts();

            GestureOverlayView goview = (GestureOverlayView)findViewById(R.id.full_screen);
            goview.setGestureVisible(false);

            View.OnClickListener btn_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every click is ignored while a recording cycle runs, so the card cannot
                    // change under it.
                    if (mRecordingTask == null) {
                        if (R.id.bigarrow_next == v.getId()) {
                            loadNextScreen(true);
                        } else if (R.id.bigarrow_prev == v.getId()) {
                            loadNextScreen(false);
                        } else if (R.id.text1 == v.getId()) {
                            // Taps on the first text and on the picture ask for the primary sound;
                            // taps on the second text ask for the other one.
                            speakImage(true);
                        } else if (R.id.card == v.getId()) {
                            speakImage(true);
                        } else if (R.id.text2 == v.getId()) {
                            speakImage();
                        } else if (R.id.button_record == v.getId()) {
                            startRecordingTask();
                        }
                    }
                }
            };
            // Passes raw touches to the gesture detector so a fling on the picture, the arrows or
            // the whole screen turns the card.
            View.OnTouchListener flingListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mGestureDetector.onTouchEvent(event);
                }
            };
            findViewById(R.id.bigarrow_next).setOnClickListener(btn_listener);
            findViewById(R.id.bigarrow_prev).setOnClickListener(btn_listener);
            mImage.setOnClickListener(btn_listener);
            mText1.setOnClickListener(btn_listener);
            mText2.setOnClickListener(btn_listener);
            mRecordButton.setOnClickListener(btn_listener);

            mImage.setOnTouchListener(flingListener);
            findViewById(R.id.full_screen).setOnTouchListener(flingListener);
            findViewById(R.id.bigarrow_next).setOnTouchListener(flingListener);
            findViewById(R.id.bigarrow_prev).setOnTouchListener(flingListener);

            mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
            mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);

            // With the two-level menu the lesson index is relative to its top-level entry.
            if (mGameDef.twoLevelMenuEnabled) {
                LessonTop lessonTop = mGameDef.getLessonTop(mCurrentLessonTopIdx);
                mLesson = lessonTop.getLesson(mCurrentLessonIdx);
            } else {
                mLesson = mGameDef.getLesson(mCurrentLessonIdx);
            }
            // Reshuffled each time the screen is created; only PRONOUNCE2 mode reads the shuffled
            // order.
            mLesson.shuffleCards();

            mLessonName = (TextView)findViewById(R.id.lesson_name);
            if (mLessonName != null) {
                mLessonName.setTypeface(mFontAmatic);
                mLessonName.setText(mLesson.name);
            }
            // The opening spoken instruction depends on the mode: listing, PRONOUNCE2 or plain
            // pronunciation.
            if (mLearnPronunciation == PRONOUNCE_VALUE_SHOWONLY) {
                mSoundPlayer.playRawFile(getResources().openRawResourceFd(R.raw.invitation_listing));
            }
            else {
                if (mLearnPronunciation == PRONOUNCE_VALUE_PRONOUNCE2) {
                    mSoundPlayer.playRawFile(getResources().openRawResourceFd(R.raw.invitation_pronounce2));
                }
                else {
                    mSoundPlayer.playRawFile(getResources().openRawResourceFd(R.raw.invitation_pronounce));
                }
            }
            mGameJustStarted = true;
            // Keeps the first focus gain setting up the card view.
            mIsGameStarted = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on the first focus gain after onCreate, when the image view has been laid out
        // and has a real size.
        if (hasFocus && ! mIsGameStarted) {
            int w = mImage.getWidth(); int h = mImage.getHeight();
            // Uses the smaller side for a square picture: a 300 x 400 view becomes 300 x 300.
            if (h > w) { h = w; } else { w = h; }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, w, 0.0f);
            lp.gravity = Gravity.CENTER;
            mImage.setLayoutParams(lp);
            fixLessonNamePosition(true);
            // -1 so the forward step in loadNextScreen lands on card 0.
            mCurrentCardIdx = -1;
            loadNextScreen(true);

            mIsGameStarted = true;
        }
    }

    @Override
    protected void onPause() {
        if (mRecordingTask != null) {
            // cancel(true) interrupts the task's sleeps. A task cancelled in its first pause ends
            // before the microphone opens; a later one still fills the buffer before isCancelled
            // is checked. onCancelled then clears the field.
            mRecordingTask.cancel(true);
        }
        super.onPause();
    }

    protected void speakImage() {
        speakImage(false);
    }

    protected void speakImage(boolean primaryLang) {
        mSoundPlayer.enqueueSoundWhichCanBeSkipped(getActualSoundToBePlayed(primaryLang));
    }

    private String getActualSoundToBePlayed(boolean primaryLang) {
        // Identify mode always gives sound_cs; otherwise sound_cs only for a primary request in a
        // pronunciation mode, else sound_en. Example: tapping the picture in listing mode plays
        // sound_en, in pronunciation mode sound_cs.
        return ! mIdentifyMode && (! primaryLang || mLearnPronunciation == PRONOUNCE_VALUE_SHOWONLY) ? mCurrentCard.sound_en : mCurrentCard.sound_cs;
    }

    private void loadNextScreen(boolean forward) {

        // Wraps at both ends: with 5 cards, forward from 4 goes to 0 and back from 0 goes to 4.
        mCurrentCardIdx += (forward ? 1 : -1);
        if (mLearnPronunciation == PRONOUNCE_VALUE_PRONOUNCE2) {
            if (mCurrentCardIdx >= mLesson.getShuffleCardCount()) {
                mCurrentCardIdx = 0;
            }
            if (mCurrentCardIdx < 0) {
                mCurrentCardIdx = mLesson.getShuffleCardCount() - 1;
            }
            mCurrentCard = mLesson.getShuffleCard(mCurrentCardIdx);
        }
        else {
            if (mCurrentCardIdx >= mLesson.getCardCount()) {
                mCurrentCardIdx = 0;
            }
            if (mCurrentCardIdx < 0) {
                mCurrentCardIdx = mLesson.getCardCount() - 1;
            }
            mCurrentCard = mLesson.getCard(mCurrentCardIdx);
        }

        // Later cards update mCurrentCard now but are drawn only in onAnimationEnd, after the
        // fling animation.
        if (mGameJustStarted) {
            showCurrentImages();
            mGameJustStarted = false;
        } else {
            // Cuts off the previous card's sound before the new card is shown.
            mSoundPlayer.stopPlayingIfCan();
            Animation a = AnimationUtils.loadAnimation(getApplicationContext(), forward ? R.anim.card_fling_left : R.anim.card_fling_right);
            a.setAnimationListener(this);
            mImage.startAnimation(a);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        showCurrentImages();
    }

    /**
     * Sets the sound, texts and picture for mCurrentCard, and in pronunciation mode 2 may start a
     * recording cycle.
     */
    private void showCurrentImages() {
        String imagefile = mCurrentCard.picture;
        String name_cs = mCurrentCard.name_cs;
        String text2 = mCurrentCard.name_en;

        if (mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY) {
            // Lets the end of the card's sound start a recording cycle in onCompletion.
            mSoundPlayer.setOnCompletionListener(this);
        }

        // The card's sound plays on its own only in show-only mode or pronunciation mode 3; mode 2
        // records first and plays it inside the cycle.
        if (mLearnPronunciation == PRONOUNCE_VALUE_SHOWONLY || mPronunciationMode == GameDefinition.PRONUNCIATION_MODE_3) {
            mSoundPlayer.enqueueSoundWhichCanBeSkipped(mIdentifyMode ? mCurrentCard.sound_cs : mCurrentCard.sound_en);
        }

        // The first line shows name_cs in identify or show-only mode and name_en otherwise; the
        // second line always shows name_en.
        mText1.setText((mIdentifyMode || mLearnPronunciation == PRONOUNCE_VALUE_SHOWONLY) ? name_cs : text2);
        mText2.setText(text2);
        // The count uses getCardCount even in shuffled order, which matches because addCard fills
        // both lists.
        mTextCount.setText((mCurrentCardIdx + 1) + "/" + mLesson.getCardCount());

        hideTexts();
        setImageToView(mImage, imagefile);

        // mGameJustStarted is cleared only after this method returns, so the first card never
        // starts recording here.
        if (mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY && mPronunciationMode == GameDefinition.PRONUNCIATION_MODE_2 && ! mGameJustStarted) {
            startRecordingTask();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Any completed sound on this listener, a card's sound or an instruction, starts a cycle
        // in modes 2 and 3. A cycle already running is kept by the guard in startRecordingTask.
        if (mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY && (mPronunciationMode == GameDefinition.PRONUNCIATION_MODE_2 || mPronunciationMode == GameDefinition.PRONUNCIATION_MODE_3)) {
            startRecordingTask();
        }
    }

    private void startRecordingTask() {
        // Runs one cycle at a time; onPostExecute or onCancelled clears the field.
        if (mRecordingTask == null) {
            mRecordingTask = new RecordingTask();
            mRecordingTask.execute();
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onBackPressed() {
        // Returns to game selection with the same lesson, clearing activities stacked above it
        // rather than just finishing this one.
        Intent i = new Intent(this, GameSelectionActivity.class);
        i.putExtra("lesson_idx", mCurrentLessonIdx);
        i.putExtra("lessontop_idx", mCurrentLessonTopIdx);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            // A leftward fling (negative velocity) goes to the next card, a rightward one to the
            // previous card.
            if (mRecordingTask == null) {
                loadNextScreen(velocityX < 0);
            }

            return true;
        }
    }

    void setDrawableToRecordingButton(int resId) {
        // Takes the bounds of the current bottom drawable, index 3, so each new icon keeps its
        // size and place; the button needs a bottom drawable from its layout.
        Rect bounds = mRecordButton.getCompoundDrawables()[3].getBounds();
        Drawable d = getResources().getDrawable(resId);
        d.setBounds(bounds);
        mRecordButton.setCompoundDrawables(null, null, null, d);
        // Only the blinking icon is an animation that has to be started.
        if (resId == R.drawable.blinking_record_button) {
            ((AnimationDrawable)d).start();
        }
    }

    /**
     * Runs one record-and-compare cycle off the UI thread, reporting steps 0 to 4 through
     * publishProgress so the button icon changes on the UI thread.
     */
    private final class RecordingTask extends AsyncTask<Void, Integer, Void>
    {
        @Override
        protected void onPreExecute() {
            // Stops any sound still playing before the microphone opens.
            mSoundPlayer.forceStopPlaying();
        }

        @Override
        protected Void doInBackground(Void... params) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                Thread.sleep(RECORDER_PAUSE);
            }
            catch (InterruptedException e) {
            }
            // A cycle cancelled during the first pause ends before the microphone is opened.
            if (isCancelled()) return null;

            // The recorder's buffer holds the whole recording.
            AudioRecord soundRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_ENCODING, mBufferSizeBytes);
            int samplesRead = 0;

            publishProgress(0);
            soundRecorder.startRecording();
            debLog("recording started");

            // read can return fewer samples than asked, so this loops until the whole buffer is
            // full; an error code cancels the cycle, as there is nothing to play back.
            while (samplesRead < mSamples) {
                int read = soundRecorder.read(mAudioData, samplesRead, mSamples - samplesRead);
                if (read < 0) { cancel(false); break; }
                samplesRead += read;
            }
            debLog("samples read: " + samplesRead);

            soundRecorder.stop();
            soundRecorder.release();

            // Step 1: recording done and the recorder released.
            publishProgress(1);

            if (isCancelled()) {
                debLog("interrupted during recording");
            }
            else {
                // The reference sound's completion interrupts this worker thread, so the 5400 ms
                // sleep is only an upper bound.
                final Thread taskThread = Thread.currentThread();

                mSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                      @Override
                      public void onCompletion(MediaPlayer mp)
                      {
                          taskThread.interrupt();
                      }
                 });

                // Step 2 starts the reference sound on the UI thread and reveals the hidden text.
                publishProgress(2);
                debLog("playback original");
                try {
                    Thread.sleep(RECORDER_DURATION * 2);
                }
                catch (InterruptedException e) {
                    debLog("interrupted in sleep()/playback original mp3 " + (isCancelled() ? "(by user)" : "(by mp3 completion)"));
                }

                if (! isCancelled()) {

                    // Step 3 marks the pause before playback; onProgressUpdate has no case for it.
                    publishProgress(3);
                    try {
                        Thread.sleep(RECORDER_PAUSE);
                    }
                    catch (InterruptedException e) {
                        debLog("interrupted in sleep()/pause2");
                    }

                    if (! isCancelled()) {

                        publishProgress(4);
                        // The static track is sized for a full recording, but only samplesRead
                        // samples are written to it.
                        AudioTrack soundPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE, PLAYER_CHANNELS, RECORDER_ENCODING, mBufferSizeBytes, AudioTrack.MODE_STATIC);
                        int samplesWritten = soundPlayer.write(mAudioData, 0, samplesRead);

                        soundPlayer.play();
                        debLog("playback of " + samplesWritten + " samples started");
                        try {
                            // Playback is given the recording length before the track is stopped
                            // and released.
                            Thread.sleep(RECORDER_DURATION);
                        }
                        catch (InterruptedException e) {
                            debLog("interrupted in sleep()/playback recorded");
                        }
                        debLog("wait for playback completed");

                        soundPlayer.stop();
                        soundPlayer.release();
                    }
                }
            }
            return null;
        }

        protected void onProgressUpdate(Integer... values) {
            int step = values[0];
              // Step 3 falls through with no icon change.
              switch (step) {
                  case 0:
                      setDrawableToRecordingButton(R.drawable.blinking_record_button); break;
                  case 1:
                      setDrawableToRecordingButton(R.drawable.microphone_record_white); break;
                  case 2:
                      setDrawableToRecordingButton(R.drawable.microphone_play_orig);
                      mSoundPlayer.playImmediatelyOrNever(getActualSoundToBePlayed(true));
                      showTexts();
                      break;
                 case 4:
                     setDrawableToRecordingButton(R.drawable.microphone_play_recorded); break;
              }
        }

        protected void onPostExecute(Void result) {
            // Puts back the idle record icon, ready for the next cycle.
            setDrawableToRecordingButton(R.drawable.microphone_record_red);
            // The screen listens for the end of its sounds again, in place of this task.
            mSoundPlayer.setOnCompletionListener(ListingActivity.this);
            mRecordingTask = null;
        }

        @Override
        protected void onCancelled(Void result) {
            // A task cancelled by onPause or by a recorder error skips onPostExecute.
            setDrawableToRecordingButton(R.drawable.microphone_record_red);
            mRecordingTask = null;
        }

        private void debLog(String s)
        {
        }
    }

    /**
     * Hides the first text only in pronunciation mode with text turned off; showTexts reverses it
     * at step 2 of the cycle.
     */
    private void hideTexts()
    {
        if (mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY && ! mPronunciationShowText) {
            mText1.setVisibility(View.INVISIBLE);
        }
    }
    private void showTexts()
    {
        if (mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY && ! mPronunciationShowText) {
            mText1.setVisibility(View.VISIBLE);
        }
    }

}
