/*
 * Shows the cards of one lesson one at a time, each with three English verb forms, three
 * translations and an optional view of example sentences, and plays their sounds. It can also
 * record the learner's pronunciation and play it back. onCreate wires the views and listeners and
 * picks the lesson from intent extras, then onWindowFocusChanged sizes the image and loads the
 * first card. loadNextScreen steps the card index in a circle and animates, and onAnimationEnd
 * fills the texts through showCurrentImages, which may play sounds or start recording.
 * RecordingTask records off the UI thread, plays the stored originals, then plays the recording
 * back, and reports each step to the UI thread to change the record button. While mRecordingTask
 * is non-null, taps and flings are ignored.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class ListingVerbsActivity extends GameAbstractActivity implements Animation.AnimationListener, MediaPlayer.OnCompletionListener {
	
	/**
	 * Used as the log tag and passed to restartIfGameDataLost.
	 */
	public static final String TAG = "ListingVerbsActivity";
	
	/**
	 * In milliseconds: the length of one recording, and also the wait while the recording is
	 * played back.
	 */
	private static final int RECORDER_DURATION = 5000;
	/**
	 * In milliseconds: the pause before recording starts, and the pause between the originals and
	 * the playback of the recording.
	 */
	private static final int RECORDER_PAUSE = 200;

	/**
	 * AudioRecord and AudioTrack share this rate and encoding, so the clip plays back at the speed
	 * it was recorded.
	 */
	private static final int RECORDER_SAMPLERATE = 44100;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
	
	
	
	Card mCurrentCard = null;
	
	private Button mSwapperButton, mRecordButton; 
	private View mExamples;
	private TextView mTxtEnSimple, mTxtEnPast, mTxtEnParticiple, 
					 mTxtCsSimple, mTxtCsPast, mTxtCsParticiple, 
					 mExSimple, mExPast, mExParticiple; 
	private ImageView mImage;
	private ViewSwitcher mSwitcher;
	private TextView [] mTexts;
	private Lesson mLesson;
	/**
	 * Read from the intent in onCreate and handed back to the selection screen by onBackPressed.
	 */
	private int mCurrentLessonIdx, mCurrentLessonTopIdx; 
	/**
	 * Stays true until the first card is shown, so the first card appears without animation and
	 * without the automatic recording of mode 2.
	 */
	private boolean mGameJustStarted;
	
	private int mLearnPronunciation;
	private boolean mPronunciationShowText;
	private int mPronunciationMode;
	
	/**
	 * Set to -1 before the first loadNextScreen(true), so the first card shown is index 0.
	 */
	private int mCurrentCardIdx=0;
	
	GestureDetector mGestureDetector;
	
	/**
	 * 44100 * 5000 / 1000 = 220500 mono samples, which is 5 s of audio; at 2 bytes per 16-bit
	 * sample the buffer is 441000 bytes. One array holds one recording and is reused by every
	 * task.
	 */
	private int mSamples = RECORDER_SAMPLERATE * RECORDER_DURATION / 1000;  
	private int mBufferSizeBytes = mSamples * 2;
	private short[] mAudioData = new short[mSamples];

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        // All setup is skipped when restartIfGameDataLost(TAG) returns true.
        if (!restartIfGameDataLost(TAG)) {
	        setContentView(R.layout.activity_listing);
	        // inflate subview 
	        ((ViewGroup)findViewById(R.id.text_labels)).removeAllViews();
	        LayoutInflater.from(this).inflate(R.layout.inner_verbs, ((ViewGroup)findViewById(R.id.text_labels)) );
	        
	        forceKeepScreenOrientation();
	        
	        mGestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());
	        mLearnPronunciation = getIntent().getIntExtra("PRONOUNCE", ListingActivity.PRONOUNCE_VALUE_SHOWONLY);
	        mPronunciationShowText = getIntent().getBooleanExtra("PRONOUNCESHOWTEXT", true);
	        mPronunciationMode = getIntent().getIntExtra("PRONOUNCEMODE", GameDefinition.PRONUNCIATION_MODE_3);
	        
	        mImage = (ImageView) findViewById(R.id.card);
	        mTxtEnSimple = (TextView) findViewById(R.id.text_en_simple);
	        mTxtEnPast = (TextView) findViewById(R.id.text_en_past);
	        mTxtEnParticiple = (TextView) findViewById(R.id.text_en_participle);
	        mTxtCsSimple = (TextView) findViewById(R.id.text_cs_simple);
	        mTxtCsPast = (TextView) findViewById(R.id.text_cs_past);
	        mTxtCsParticiple = (TextView) findViewById(R.id.text_cs_participle);
	        
	        
	        mExamples = (LinearLayout) findViewById(R.id.examples);
	        mExSimple = (TextView) findViewById(R.id.example_simple);
	        mExPast = (TextView) findViewById(R.id.example_past);
	        mExParticiple = (TextView) findViewById(R.id.example_participle);
	        
	        
	        mSwapperButton = (Button) findViewById(R.id.button_swapper);
	        mRecordButton = (Button) findViewById(R.id.button_record);
	        
	        
	        mTexts = new TextView [] { 
	        		mTxtEnSimple, mTxtEnPast, mTxtEnParticiple, 
	        		mTxtCsSimple, mTxtCsPast, mTxtCsParticiple };
	        
	        Typeface font = getFont(this, "freesans.otf");
	        if (font != null) for (TextView t : mTexts) t.setTypeface(font);
	        

	        
	        // If either permission is denied, the mode falls back to show-only before the UI is
	        // configured below, so the record button is hidden, and both permissions are
	        // requested.
	        if (mLearnPronunciation != ListingActivity.PRONOUNCE_VALUE_SHOWONLY) {
	        	//verify all needed permissions were granted
		    	int permissionCheckMicrophone = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
		    	int permissionCheckStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		    	
		    	if ( permissionCheckMicrophone == PackageManager.PERMISSION_DENIED 
		    	  || permissionCheckStorage == PackageManager.PERMISSION_DENIED ) 
		    	{
		    		Log.w(TAG, "Recording not started - missing permissions!");
		    		mLearnPronunciation = ListingActivity.PRONOUNCE_VALUE_SHOWONLY;
		    		ActivityCompat.requestPermissions(this, new String[] {
	    				 Manifest.permission.RECORD_AUDIO
							 ,
	    				 Manifest.permission.WRITE_EXTERNAL_STORAGE
		    		}, 0);
		    	}
	        }
	        
	        // In pronunciation mode the record button takes the place of the swapper. In show-only
	        // mode the record button, and its parent when that parent is a RelativeLayout, are
	        // hidden.
	        if (mLearnPronunciation != ListingActivity.PRONOUNCE_VALUE_SHOWONLY) {
	        	//no click sound on Record button
	        	mRecordButton.setSoundEffectsEnabled(false);
	        	
                if ( mSwapperButton != null ) {
                	//hide 1/2 <-> 2/2 button
                    ( (View)mSwapperButton.getParent() ).setVisibility(View.GONE);
                }
	        } else {
                //disable record button
                mRecordButton.setVisibility(View.GONE);
                if ( mRecordButton.getParent() instanceof RelativeLayout ) 
                	( (View)mRecordButton.getParent() ).setVisibility(View.GONE );
                
	        }


	    	hideTexts();
	        
	        ((GestureOverlayView) findViewById(R.id.full_screen)).setGestureVisible(false); //hide weird green line
	        
	        // One listener serves all the buttons and texts and tells them apart by view or id.
	        // The second argument of speakImage picks the form: 1 simple, 2 past, 3 participle.
	        // English texts pass primaryLang false and the translations pass true.
	        View.OnClickListener btn_listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// No input is handled while recording or playback runs, so the card and the
					// sound queue stay as they are until the task clears the field.
					if (mRecordingTask != null) return;
					
					if (R.id.bigarrow_next == v.getId()) {
						loadNextScreen(true);
					} else if (R.id.bigarrow_prev == v.getId()) {
						loadNextScreen(false);
					} else if (v == mTxtEnSimple) {
						speakImage(false, 1);
					} else if (v == mTxtEnPast) {
						speakImage(false, 2);
					} else if (v == mTxtEnParticiple) {
						speakImage(false, 3);
					} else if (v == mTxtCsSimple) {
						speakImage(true, 1);
					} else if (v == mTxtCsPast) {
						speakImage(true, 2);
					} else if (v == mTxtCsParticiple) {
						speakImage(true, 3);
					} else if (R.id.button_record == v.getId() ) {
						startRecordingTask();
					} else if (v == mSwapperButton) {
						if ( null != mSwitcher ) {
							mSoundPlayer.stopPlayingIfCan();
							mSwitcher.showNext();
							mSwapperButton.setText ( mSwitcher.getCurrentView() == mExamples ? "2/2" : "1/2" );
						}
					}
				}
			};
			
			// Touches go to the gesture detector, so a fling anywhere on these views changes the
			// card.
			View.OnTouchListener flingListener =  new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return mGestureDetector.onTouchEvent(event);
				}
			};
			
	        findViewById(R.id.bigarrow_next).setOnClickListener(btn_listener);
	        findViewById(R.id.bigarrow_prev).setOnClickListener(btn_listener);
	        mImage.setOnClickListener(btn_listener);
	        mRecordButton.setOnClickListener(btn_listener);

	        if ( null != mSwapperButton )
	        	mSwapperButton.setOnClickListener(btn_listener);
	        
	        // Looked up after the listener is built; the listener checks for null itself, and the
	        // lookup is done before any click can arrive.
	        mSwitcher = (ViewSwitcher) findViewById(R.id.switcher_words_examples);
	        if ( null != mSwitcher ) {
				mSwitcher.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						sayThreeSounds();
					}
				});
	        }
	        
	        for (TextView t : mTexts) t.setOnClickListener(btn_listener);

	        mImage.setOnTouchListener(flingListener);
	        
	        findViewById(R.id.full_screen).setOnTouchListener(flingListener);
	        findViewById(R.id.bigarrow_next).setOnTouchListener(flingListener);
	        findViewById(R.id.bigarrow_prev).setOnTouchListener(flingListener);


	        mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
	        mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);
	        
			// With the two-level menu enabled, the lesson is found inside its top group; otherwise
			// it comes from a flat list.
			if (mGameDef.twoLevelMenuEnabled) {
				LessonTop lessonTop = mGameDef.getLessonTop(mCurrentLessonTopIdx);
				mLesson = lessonTop.getLesson(mCurrentLessonIdx);
			} else {
				mLesson = mGameDef.getLesson(mCurrentLessonIdx);
			}
	        // Shuffled once on entry, so each opening of the activity shows the cards in a new
	        // order.
	        mLesson.shuffleCards();
	        
	        mLessonName = (TextView) findViewById(R.id.lesson_name);
	        
	        if (mLessonName != null) {
	        	mLessonName.setTypeface(mFontAmatic);
	        	mLessonName.setText(mLesson.name);
	        }
	        
	        // The intro sound differs between show-only mode and pronunciation mode.
	        mSoundPlayer.playRawFile(getResources().openRawResourceFd(mLearnPronunciation == ListingActivity.PRONOUNCE_VALUE_SHOWONLY ? R.raw.invitation_listing : R.raw.invitation_pronounce ));
	        
			// The first card is loaded in onWindowFocusChanged, where the image has its laid-out
			// size.
			mGameJustStarted = true;
			mIsGameStarted = false;
        }
	}
    
    
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
		// Runs once, on the first focus gain, when the image has real dimensions. For example,
		// w=800 and h=600 give a 600x600 centred image.
		if (hasFocus && (! mIsGameStarted) ) {
			int w = mImage.getWidth();
			int h = mImage.getHeight();
			// square image of the smaller dimension
			if (w > h) w = h;

			// adjust images
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, w, 0);
			lp.gravity = Gravity.CENTER;
			mImage.setLayoutParams(lp);

			fixLessonNamePosition(true);
			
			mCurrentCardIdx = -1;
			loadNextScreen(true);
			mIsGameStarted = true;	
		}
    }
    
    @Override
    protected void onPause() {
    	// cancel(true) interrupts the background thread's sleeps. The task then ends through
    	// onCancelled, which clears mRecordingTask.
    	if (mRecordingTask != null) {
    		mRecordingTask.cancel(true);
    	}

    	super.onPause();
    }

    
	protected void speakImage(boolean primaryLang, int past) {
		mSoundPlayer.enqueueSoundWhichCanBeSkipped(getActualSoundToBePlayed(primaryLang, past));
	}
    
	/**
	 * primaryLang is honoured only in show-only mode. In pronunciation mode every request asks for
	 * the false variant, so tapping a translation plays the same sound as tapping its English
	 * form.
	 */
	private String getActualSoundToBePlayed(boolean primaryLang, int past) {
		return mCurrentCard.getSound(primaryLang && mLearnPronunciation == ListingActivity.PRONOUNCE_VALUE_SHOWONLY, past);
	}


	/**
	 * The index wraps around. With 10 cards, moving forward from 9 gives 0, and moving back from 0
	 * gives -1, which becomes 9. The first card is shown at once; later cards stop playback and
	 * fling left or right, and the texts change in onAnimationEnd.
	 */
	private void loadNextScreen(boolean forward) {
		mCurrentCardIdx += (forward?(+1):(-1));
		if (mCurrentCardIdx >= mLesson.getCardCount()) mCurrentCardIdx = 0;
		if (mCurrentCardIdx < 0) mCurrentCardIdx = mLesson.getCardCount() - 1;
		
		mCurrentCard = mLesson.getCard(mCurrentCardIdx);
		

		if (mGameJustStarted) {
			showCurrentImages();
			mGameJustStarted = false;
		} else {
			mSoundPlayer.stopPlayingIfCan();
			Animation cardAnimation = AnimationUtils.loadAnimation(getApplicationContext(),  
				forward ? R.anim.card_fling_left : R.anim.card_fling_right);
		    
		    cardAnimation.setAnimationListener(this);
		    
		    mImage.startAnimation(cardAnimation);
		    
		    // While the examples view is shown, the same animation also runs on it.
		    if ( mExamples != null  && mSwitcher.getCurrentView() == mExamples) {
		    	mExamples.startAnimation(cardAnimation);
		    } else {
		    	mImage.startAnimation(cardAnimation);
		    }
		}
	}


	/**
	 * This is the end of the card-fling animation, which was given this activity as its listener;
	 * only then do the texts and image switch to the new card.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		showCurrentImages();
	}
	
    /**
     * In pronunciation mode the activity becomes the sound player's completion listener, so
     * onCompletion can start recording when the sounds end. Show-only mode and mode 3 play the
     * three sounds. Mode 2 plays nothing and starts recording directly, except on the first card.
     */
    private void showCurrentImages() {
    	final String imagefile = mCurrentCard.picture;

    	if (mLearnPronunciation != ListingActivity.PRONOUNCE_VALUE_SHOWONLY) {
    		mSoundPlayer.setOnCompletionListener(this);
    	}
    	
		if (mLearnPronunciation == ListingActivity.PRONOUNCE_VALUE_SHOWONLY || mPronunciationMode == GameDefinition.PRONUNCIATION_MODE_3) {
    		sayThreeSounds();
    	}

  		mTxtEnSimple.setText(mCurrentCard.name_en);
		mTxtEnPast.setText(mCurrentCard.name_en_past);
		mTxtEnParticiple.setText(mCurrentCard.name_en_participle);
		
		mTxtCsSimple.setText(mCurrentCard.name_cs);
		mTxtCsPast.setText(mCurrentCard.name_cs_past);
		mTxtCsParticiple.setText(mCurrentCard.name_cs_participle);
		
		if ( null != mExSimple ) {
			mExSimple.setText(mCurrentCard.example_en);
			mExPast.setText(mCurrentCard.example_en_past);
			mExParticiple.setText(mCurrentCard.example_en_participle);
		}
		
		// The texts are set first and then hidden, so that showTexts can later reveal the English
		// forms of this card.
		hideTexts();
		
		setImageToView (mImage, imagefile);

		if (mLearnPronunciation != ListingActivity.PRONOUNCE_VALUE_SHOWONLY && mPronunciationMode == GameDefinition.PRONUNCIATION_MODE_2 && ! mGameJustStarted) {
			startRecordingTask();
		}
    }
	

	
	/**
	 * In modes 2 and 3 the end of playback starts a recording. startRecordingTask does nothing if
	 * a task already exists.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mLearnPronunciation != ListingActivity.PRONOUNCE_VALUE_SHOWONLY && (mPronunciationMode == GameDefinition.PRONUNCIATION_MODE_2 || mPronunciationMode == GameDefinition.PRONUNCIATION_MODE_3)) {
			startRecordingTask();
		}
	}
	
	/**
	 * At most one task runs at a time. The field is cleared only in onPostExecute() or onCancelled().
	 */
	private void startRecordingTask() {
		// This null check is the only guard, and it works because every call happens on the UI
		// thread.
		if (mRecordingTask == null) {
			mRecordingTask = new RecordingTask();
    		mRecordingTask.execute();
		}
	}

	@Override public void onAnimationStart(Animation animation) {}

	@Override public void onAnimationRepeat(Animation animation) {}
	
	/**
	 * Non-null from startRecordingTask until the task ends; onClick and onFling check it to block
	 * input.
	 */
	private RecordingTask mRecordingTask;
	
    /**
     * super is not called. FLAG_ACTIVITY_CLEAR_TOP brings back an existing selection activity in
     * the task and closes the activities above it.
     */
    @Override
    public void onBackPressed() {
		  // Both indices go back so the selection screen reopens on the same lesson.
		  Intent i = new Intent(this, GameSelectionActivity.class);
		  i.putExtra("lesson_idx", mCurrentLessonIdx);
		  i.putExtra("lessontop_idx", mCurrentLessonTopIdx);
		  i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  startActivity(i);		
    }
    
    void setDrawableToRecordingButton(int resId) {
		// Index 3 of the compound drawables is the bottom drawable. Its bounds are reused so the
		// new icon keeps the same size; this needs a bottom drawable to be present already.
		Rect bounds = mRecordButton.getCompoundDrawables()[3].getBounds();
    	Drawable d = getResources().getDrawable( resId );
    	d.setBounds(bounds);
    	mRecordButton.setCompoundDrawables(null, null, null, d);
    	// The blinking drawable is an AnimationDrawable and must be started to animate.
    	if (resId == R.drawable.blinking_record_button) {
    		((AnimationDrawable)d).start();
    	}
    }
    
	
	/**
	 * Acts only in pronunciation mode with text display turned off, and only on the English forms;
	 * the translations stay visible.
	 */
	private void hideTexts() {
		if (mLearnPronunciation != ListingActivity.PRONOUNCE_VALUE_SHOWONLY && ! mPronunciationShowText) {
			mTxtEnSimple.setVisibility(View.INVISIBLE);
			mTxtEnPast.setVisibility(View.INVISIBLE);
			mTxtEnParticiple.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showTexts() {
		if (mLearnPronunciation != ListingActivity.PRONOUNCE_VALUE_SHOWONLY && ! mPronunciationShowText) {
			mTxtEnSimple.setVisibility(View.VISIBLE);
			mTxtEnPast.setVisibility(View.VISIBLE);
			mTxtEnParticiple.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	private void sayThreeSounds() {
		// While the examples view is shown, the example sentence sounds play; otherwise the three
		// word sounds play.
		if ( mSwitcher != null && mSwitcher.getCurrentView() == mExamples ) {
			mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.ex_sound_en, false);
			mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.ex_sound_en_past, false);
			mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.ex_sound_en_participle, false);
		} else {
			mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped (mCurrentCard.sound_en, false);
			mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped (mCurrentCard.sound_en_past, false);
			mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped (mCurrentCard.sound_en_participle, false);
		}
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			if (mRecordingTask == null) {
				loadNextScreen( velocityX < .0f );
			}
			return true;
		}
	}

 	/**
 	 * Progress steps run in order: 0 recording, 1 recording done, 2 originals playing, 3 pause, 4
 	 * recorded clip playing. onProgressUpdate has no case for 3.
 	 */
 	private final class RecordingTask extends AsyncTask<Void, Integer, Void> {


		@Override
		protected void onPreExecute() {
			// Stops the player so none of its sound is caught by the microphone.
			mSoundPlayer.forceStopPlaying(); //void media player since recording is going to start
		}

 		@Override
 		protected Void doInBackground(Void... params) {
 			
        	// Raises this background thread to audio priority to keep the read loop on time.
        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

 			try { Thread.sleep(RECORDER_PAUSE); } catch (InterruptedException e) { }
 			// A cancel during the first pause ends the task before the microphone is opened.
 			if ( isCancelled() ) return null;
 			
 	        // The buffer is sized for the full 5 s recording, 441000 bytes.
 	        @SuppressWarnings("deprecation")
			AudioRecord soundRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
	                RECORDER_SAMPLERATE, RECORDER_CHANNELS,
	                RECORDER_ENCODING, mBufferSizeBytes);
 	        int samplesRecorded = 0;
 	       
 	        publishProgress(0);
 	        soundRecorder.startRecording();
 	        debLog("recording started");
 	       
 	        // read() may return fewer samples than asked, so the offset advances by each result
 	        // until the full 5 s window is filled. An error code cancels the task, as there is
 	        // nothing to play back.
 	        do {
 	        	int read = soundRecorder.read(mAudioData, samplesRecorded, mSamples - samplesRecorded);
 	        	if ( read < 0 ) { cancel(false); break; }
 	        	samplesRecorded += read;
 	        } while ( samplesRecorded < mSamples );
 	        debLog("samples read: " + samplesRecorded);
 	       
 	        soundRecorder.stop();
 	        soundRecorder.release();
 	        
 	        
 	        publishProgress(1);
 	    		
			if ( isCancelled() ) {
				debLog("interrupted during recording");
			} else {
				
 		        final Thread taskThread = Thread.currentThread(); //woken up when playback of the original sound completes
 		        
 		        // This replaces the activity as completion listener. onPostExecute() registers
 		        // the activity again.
 		        mSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
 		            @Override
 		            public void onCompletion(MediaPlayer mp) {
 		            	taskThread.interrupt();
 		            }
 		        });      

 		        // Step 2 is handled on the UI thread, which queues the original sounds and shows
 		        // the hidden texts. Because that happens later, this thread reaches its sleep
 		        // first and is woken by the completion listener above.
 		        publishProgress(2);

 		        debLog("playback original");
 		        
 		        // The sleep ends when the completion listener interrupts it, when cancel(true)
 		        // interrupts it, or after 30 s.
 		        try { 
 		        	//if anything goes wrong, timeout on sleep
 		        	Thread.sleep(30000);
 		        } 
 		        catch (InterruptedException e) { 
 		        	debLog("interrupted in sleep()/playback original mp3 " + ( isCancelled() ? "(by user)" : "(by mp3 completion)" )); 
 		        }	 
 				
 				if ( ! isCancelled() ) {
 					publishProgress(3);
 					
 		 	        try { Thread.sleep(RECORDER_PAUSE); } catch (InterruptedException e) { debLog("interrupted in sleep()/pause2"); }
 		 	        
 		 	        if ( ! isCancelled() ) {
 		 	        	publishProgress(4);

 		 	        	// MODE_STATIC needs all the data written before play(). The buffer size
 		 	        	// equals the recording buffer, so one write of up to 220500 samples fits.
 		 	        	AudioTrack soundPlayer = new AudioTrack(
					 				AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE, PLAYER_CHANNELS,
					 	        	RECORDER_ENCODING, mBufferSizeBytes, AudioTrack.MODE_STATIC);

					 	        // Only the samples actually recorded are written, so a recording
					 	        // that stopped early plays back shorter.
					 	        int written = soundPlayer.write(mAudioData, 0, samplesRecorded);
					 	        soundPlayer.play();
					 	        
					 	        debLog("playback of " + written + " samples started");
					  	        
					  	        // The wait of RECORDER_DURATION lets the recorded clip finish
					  	        // before the track is stopped and released.
					  	        try { 
					  	        	//if anything goes wrong, timeout on sleep
					  	        	Thread.sleep(RECORDER_DURATION);
					  	        } catch (InterruptedException e) { debLog("interrupted in sleep()/playback recorded"); }
					  	        
					  	        debLog("wait for playback completed");
				 	        
					  	        soundPlayer.stop();
					  	        soundPlayer.release();
						}
 					}
 				}
 				return null;
 			}
 		
 		@Override
 		protected void onProgressUpdate(Integer... values) {
 			// Each number here comes from publishProgress in doInBackground and runs on the UI
 			// thread.
 			int step = values[0];
 			switch ( step ) {
 			case 0:
 		        setDrawableToRecordingButton(R.drawable.blinking_record_button);
 				break;
 				
 			case 1:
 				setDrawableToRecordingButton( R.drawable.microphone_record_white );
 				break;

 			case 2:
 				setDrawableToRecordingButton (R.drawable.microphone_play_orig);

 				//play originals - resume normal playback
 				mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(getActualSoundToBePlayed(true, 1), true);
 				mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(getActualSoundToBePlayed(true, 2), false);
 				mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(getActualSoundToBePlayed(true, 3), false);
 				
 				//show text - previously hidden
 				showTexts();
 				
 				break;
 				
 			case 4:
 				setDrawableToRecordingButton (R.drawable.microphone_play_recorded );
				break;
 			}
 		}

 		@Override
 		protected void onPostExecute(Void result) {
 			// Resets the button and makes the activity the completion listener again in place of
 			// the thread-waking listener. Clearing the field re-enables taps, flings and new
 			// recordings.
 			setDrawableToRecordingButton (R.drawable.microphone_record_red );
 			mSoundPlayer.setOnCompletionListener(ListingVerbsActivity.this);
 			mRecordingTask = null;
 		}

 		@Override
 		protected void onCancelled(Void result) {
 			// A task cancelled by onPause or by a recorder error skips onPostExecute.
 			setDrawableToRecordingButton (R.drawable.microphone_record_red );
 			mRecordingTask = null;
 		}
 		
 		private void debLog(String s) {
 		}


 	}

}
