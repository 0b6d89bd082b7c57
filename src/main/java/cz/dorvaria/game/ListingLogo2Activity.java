/*
 * Runs a card-listing lesson screen. Each card shows one or two pictures and a caption with some
 * words in red, plays the card's sound, and lets the user step through the cards with arrows or a
 * fling. In pronunciation modes it also records the microphone, replays the reference sound, and
 * then plays the recording back. The pieces run in a fixed order: onCreate reads the intent and
 * wires the views, and the first window focus sizes the pictures and loads the first card. After
 * that, loadNextScreen starts an animation, and when it ends showCurrentImages displays the card.
 * While mRecordingTask is non-null, navigation and taps are ignored.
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
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

/**
 * The animation callbacks show the next card once the fling animation ends. The media completion
 * callback starts a recording after the card sound in pronunciation modes 2 and 3.
 */
public class ListingLogo2Activity extends GameAbstractActivity
implements AnimationListener, OnCompletionListener
{
	public static final String TAG = "ListingLogo2Activity";
	/**
	 * Receives the raw touch events forwarded by flingListener, and its GestureListener turns
	 * flings into card navigation.
	 */
	GestureDetector mGestureDetector;
	/**
	 * Assigned only by loadNextScreen, so it stays null until the first focus loads a card;
	 * speakImage and showCurrentImages need it set.
	 */
	Card mCurrentCard = null;
	private ImageView mImage;
	private ImageView mImage2;
	private TextView mText1; // text from mCurrentCard.name_cs
	private TextView mTextCount;
	/**
	 * Indexes the ordered card list, or the shuffled one in PRONOUNCE2 mode, and wraps at both
	 * ends.
	 */
	private int mCurrentCardIdx = 0;
	private int mCurrentLessonIdx;
	private int mCurrentLessonTopIdx;
	private Lesson mLesson;
	private boolean mIdentifyMode;
	/**
	 * Stays true through the first loadNextScreen, which makes the first card appear without
	 * animation and keeps mode 2 from recording on it.
	 */
	private boolean mGameJustStarted;
	/**
	 * Holds one of the ListingActivity PRONOUNCE_VALUE constants, and is forced to SHOWONLY when a
	 * recording permission is missing.
	 */
	private int mLearnPronunciation;
	private boolean mPronunciationShowText;
	/**
	 * In MODE_3 a shown card speaks first and recording starts when that sound completes. In
	 * MODE_2 recording starts as soon as a card is shown, except the first card. Other modes
	 * record only from the button.
	 */
	private int mPronunciationMode;
	/**
	 * Both layouts are built once on first window focus, so they are null before that, which is
	 * why showCurrentImages checks them.
	 */
	LayoutParams lp1xPicture;
	LayoutParams lp2xPicture;
	private Button mRecordButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Empty lesson data for the active menu type means the process
		// was recreated, so the user is sent back to the main menu.
		if (!restartIfGameDataLost(TAG))
		{
			setContentView(R.layout.activity_listing_logo2);

			forceKeepScreenOrientation();

			mGestureDetector = new GestureDetector(getApplicationContext(),
			                                       new GestureListener());

			mIdentifyMode = mGameDef.isIdentifyMode();
			
			// These defaults apply when the launching intent lacks the extras: show-only, caption
			// visible, mode 3.
			mLearnPronunciation = getIntent().getIntExtra("PRONOUNCE", ListingActivity.PRONOUNCE_VALUE_SHOWONLY);
			mPronunciationShowText = getIntent().getBooleanExtra("PRONOUNCESHOWTEXT", true); 
			mPronunciationMode = getIntent().getIntExtra("PRONOUNCEMODE", GameDefinition.PRONUNCIATION_MODE_3);
   
			mImage = (ImageView) findViewById(R.id.card);
			mImage2 = (ImageView)findViewById(R.id.card2);
			mText1 = (TextView) findViewById(R.id.text1);
			mTextCount = (TextView)findViewById(R.id.text_count);
			
			// Recording needs both microphone and storage access, so if either is denied,
			// pronunciation is turned off.
			if(mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY)
			{
				int permissionCheckMicrophone = ContextCompat.checkSelfPermission(ListingLogo2Activity.this,
				                                                                  Manifest.permission.RECORD_AUDIO);
				int permissionCheckStorage = ContextCompat.checkSelfPermission(ListingLogo2Activity.this,
                		                                                       Manifest.permission.WRITE_EXTERNAL_STORAGE);

				if(permissionCheckMicrophone==PackageManager.PERMISSION_DENIED ||
				   permissionCheckStorage==PackageManager.PERMISSION_DENIED)
				{
					Log.w(TAG, "Recording not started - missing permissions!");

					// The mode is downgraded before the permission request returns, so the setup
					// below hides the record button and plays the show-only invitation.
					mLearnPronunciation = ListingActivity.PRONOUNCE_VALUE_SHOWONLY;

					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO,
                		                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE},
			    		                              0);
		   		}
			}

			mRecordButton = (Button) findViewById(R.id.button_record);
			mRecordButton.setSoundEffectsEnabled(false);

			final Typeface font = getFont(ListingLogo2Activity.this, "freesans.otf");

			// If getFont returns null, the views keep their default typeface.
			if(font!=null)
			{
				mText1.setTypeface(font);
				mTextCount.setTypeface(font);
			}

			// In identify and pronunciation modes the caption loses its compound drawables and is
			// centered.
			if (mIdentifyMode || mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY)
			{
				mText1.setCompoundDrawables(null, null, null, null);
				mText1.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			
			if(mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_SHOWONLY)
			{
				mRecordButton.setVisibility(View.INVISIBLE);
			}
			
			hideTexts();

			((GestureOverlayView)findViewById(R.id.full_screen)).setGestureVisible(false);

			// One listener serves the arrows, both pictures, the caption and the record button. A
			// tap on a picture or the caption replays the primary-language sound.
			OnClickListener btn_listener = new OnClickListener()
												{
													@Override
													public void onClick(View v)
													{
														if(mRecordingTask==null) // not to interrupt the recording 
														{
															if (R.id.bigarrow_next==v.getId())
															{
																loadNextScreen(true);
					
															}
															else
															if (R.id.bigarrow_prev==v.getId())
															{
																loadNextScreen(false);
					
															}
															else
															if (R.id.text1==v.getId())
															{
																speakImage(true);
													
															}
															else
															if (R.id.card==v.getId())
															{
																speakImage(true);
													
															}
															else
															if (R.id.card2==v.getId())
															{
																speakImage(true);
													
															}
															else
															if (R.id.text2==v.getId())
															{
																speakImage();
															}
															else
															if (R.id.button_record==v.getId())
															{
																startRecordingTask();
													
															}
														}
													}
												};

	    // Forwards every touch to the gesture detector and reports the detector's result as
	    // whether the event was consumed.
	    OnTouchListener flingListener = new OnTouchListener()
		    							{
											public boolean onTouch(View v, MotionEvent event)
											{
												return mGestureDetector.onTouchEvent(event);
											}
										};

		findViewById(R.id.bigarrow_next).setOnClickListener(btn_listener);
		findViewById(R.id.bigarrow_prev).setOnClickListener(btn_listener);
		mImage.setOnClickListener(btn_listener);
		mImage2.setOnClickListener(btn_listener);
		mText1.setOnClickListener(btn_listener);
		mRecordButton.setOnClickListener(btn_listener);

		// fix for fling gesture
		mImage.setOnTouchListener(flingListener);
		findViewById(R.id.full_screen).setOnTouchListener(flingListener);

		// The arrows get the fling listener too, so a fling that starts on an arrow still turns
		// the card.
		findViewById(R.id.bigarrow_next).setOnTouchListener(flingListener);
		findViewById(R.id.bigarrow_prev).setOnTouchListener(flingListener);

		// With a two-level menu, lessontop_idx picks the group and lesson_idx the lesson inside
		// it; otherwise lesson_idx alone picks the lesson.
		mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
		mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);

		if (mGameDef.twoLevelMenuEnabled)
		{
			LessonTop lessonTop = mGameDef.getLessonTop(mCurrentLessonTopIdx);
			mLesson = lessonTop.getLesson(mCurrentLessonIdx);
		}
		else
			mLesson = mGameDef.getLesson(mCurrentLessonIdx);

        mLessonName = (TextView) findViewById(R.id.lesson_name);

        if (mLessonName != null)
        {
        	mLessonName.setTypeface(mFontAmatic);
	        mLessonName.setText(mLesson.name);
    	}


		// The invitation sound matches the mode: listing, PRONOUNCE2, or any other pronunciation
		// value.
		if(mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_SHOWONLY)
		{
			mSoundPlayer.playRawFile(getResources().openRawResourceFd(R.raw.invitation_listing_sentence));
		}
		else
		if(mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_PRONOUNCE2)
		{
			mSoundPlayer.playRawFile(getResources().openRawResourceFd(R.raw.invitation_pronounce2));
		}
		else
			mSoundPlayer.playRawFile(getResources().openRawResourceFd(R.raw.invitation_pronounce_sentence));

		mGameJustStarted = true;
		// A false value lets the first onWindowFocusChanged do the one-time layout and load the
		// first card.
		mIsGameStarted =  false;
		}
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// View sizes are known only after layout, so the square picture sizes are computed here.
		// For example, with w=1080 and h=900, the single picture is 900x900. Since 900>540, each
		// of two pictures is 540x540, and the pair fills the width.
		if(hasFocus)
		{
			if(mIsGameStarted==false)
			{
				int w = mImage.getWidth();
				int h = mImage.getHeight();

				int new_size = (h>w) ? w : h;

				lp1xPicture = new LinearLayout.LayoutParams(new_size, new_size, 0);
				lp1xPicture.gravity = Gravity.CENTER;

				new_size = (h>w/2) ? w/2 : h;

				lp2xPicture = new LinearLayout.LayoutParams(new_size, new_size, 0);
				lp2xPicture.gravity = Gravity.CENTER;

				mImage.setLayoutParams(lp1xPicture);
				mImage2.setLayoutParams(lp1xPicture);

				fixLessonNamePosition(true);

				// Starting at -1 makes the forward step land on card 0.
				mCurrentCardIdx = -1;
				loadNextScreen(true);

				// Later focus gains, for example after a dialog closes, do not reset the lesson.
				mIsGameStarted =  true;

			}
		}
	}

	@Override
	protected void onPause()
	{
		// cancel(true) interrupts the background thread so its sleeps end early, and onCancelled
		// then restores the button.
		if(mRecordingTask!=null)
			mRecordingTask.cancel(true);
			
		super.onPause();
	}
  
	protected void speakImage()
	{
		speakImage(false);
	}
	
	/**
	 * Enqueues sound_cs_past first when it is non-empty, then the card's main sound chosen by
	 * getActualSoundToBePlayed.
	 */
	protected void speakImage(boolean primaryLang)
	{
		
		if(mCurrentCard.sound_cs_past!=null && mCurrentCard.sound_cs_past.length()>0)
			{
				mSoundPlayer.enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.sound_cs_past, false);
			}

		mSoundPlayer.enqueueSoundWhichCanBeSkipped(getActualSoundToBePlayed(primaryLang));
	}

	/**
	 * Identify mode always gives sound_cs. Otherwise sound_en is returned for a secondary-language
	 * request or in show-only mode, and sound_cs otherwise. For example, tapping a picture in
	 * show-only listing gives sound_en, while the same tap in a pronunciation mode gives sound_cs.
	 */
	private String getActualSoundToBePlayed(boolean primaryLang)
	{
		if(mIdentifyMode==false && (primaryLang==false || mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_SHOWONLY))
		{
			return mCurrentCard.sound_en;
		}
		else
			return mCurrentCard.sound_cs;
	}

	/**
	 * Moves one card and wraps around. With 5 cards, going forward from index 4 gives 5 and then
	 * 0, and going back from index 0 gives -1 and then 4.
	 */
	private void loadNextScreen(boolean forward)
	{
		mCurrentCardIdx += (forward ? 1 : -1);
		
		if(mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_PRONOUNCE2) // learn random sentences
		{
			if(mCurrentCardIdx >= (mLesson.getShuffleCardCount()))
				mCurrentCardIdx = 0;
			if(mCurrentCardIdx < 0)
				mCurrentCardIdx = mLesson.getShuffleCardCount()-1;
			
			mCurrentCard = mLesson.getShuffleCard(mCurrentCardIdx);
		}
		else
		{
			if(mCurrentCardIdx >= mLesson.getCardCount())
				mCurrentCardIdx = 0;
	
			if(mCurrentCardIdx < 0)
				mCurrentCardIdx = mLesson.getCardCount()-1;
	
			mCurrentCard = mLesson.getCard(mCurrentCardIdx);
		}

		// Only the first card is shown directly. Later cards stop the current sound and start the
		// fling animation, and onAnimationEnd shows mCurrentCard, which is already the new card.
		if (mGameJustStarted==true)
		{
			showCurrentImages();

			mGameJustStarted = false;
		}
		else
		{
			mSoundPlayer.stopPlayingIfCan();
			
			Animation cardAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
			                                                       forward ? R.anim.card_fling_left : R.anim.card_fling_right);

			cardAnimation.setAnimationListener(this);
			mImage.startAnimation(cardAnimation);

			if(mImage2.getVisibility()==View.VISIBLE)
				mImage2.startAnimation(cardAnimation);
	    }
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		showCurrentImages();
	}
	
	private void showCurrentImages()
	{
		// Registers this activity so that the end of the card sound can start a recording through
		// onCompletion.
		if(mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY)
			mSoundPlayer.setOnCompletionListener(this);

		if(mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_SHOWONLY || mPronunciationMode==GameDefinition.PRONUNCIATION_MODE_3)
			speakImage(true);

		setTextWithRedWords(mText1,mCurrentCard.name_cs, mCurrentCard.red_cs);

		// Shows a one-based position, so index 2 of 12 cards reads "3/12".
		mTextCount.setText((mCurrentCardIdx+1) + "/" + mLesson.getCardCount());
                
        // Hides the caption again in case step 2 of an earlier recording revealed it.
        hideTexts();

		setImageToView(mImage, mCurrentCard.picture);

		// A second picture puts both images at the half-width size side by side; otherwise the
		// second image is removed and the first gets the full size.
		if(mCurrentCard.picture2!=null)
		{
			mImage2.setVisibility(View.VISIBLE);
			if(lp2xPicture!=null)
			{
				mImage.setLayoutParams(lp2xPicture);
				mImage2.setLayoutParams(lp2xPicture);
			}
			setImageToView(mImage2, mCurrentCard.picture2);
		}
		else
		{
			mImage2.setVisibility(View.GONE);
			if(lp1xPicture!=null)
			{
				mImage.setLayoutParams(lp1xPicture);
				mImage2.setLayoutParams(lp1xPicture);
			}
		}

		// The mGameJustStarted check is still true here for the first card, so mode 2 does not
		// record on it.
		if(mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY && mPronunciationMode==GameDefinition.PRONUNCIATION_MODE_2 && !mGameJustStarted)
			startRecordingTask();
	}
	
	
	private void setTextWithRedWords(TextView txtView, String sentence, String redWords)
	{
		txtView.setText(sentence, TextView.BufferType.SPANNABLE);
	    Spannable span = (Spannable) txtView.getText();
	    String[] arrRedWords = redWords.split(" ");
	    for(int i=0;i<arrRedWords.length;i++)
	    {
	    	int nRedWord = sentence.indexOf(arrRedWords[i]);
	    	if(nRedWord>-1)
	    	{
	    	    span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.red_text)), nRedWord, arrRedWords[i].length()+nRedWord, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    	}
	    }   
	}	

	@Override
	public void onAnimationRepeat(Animation arg0)
	{
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * Opens the selection screen with the current lesson indexes and clears the activities above
	 * it.
	 */
	@Override
	public void onBackPressed()  {
		Intent i = new Intent(ListingLogo2Activity.this, GameSelectionActivity.class);
		i.putExtra("lesson_idx", mCurrentLessonIdx);
	    i.putExtra("lessontop_idx", mCurrentLessonTopIdx);

		// Make ensure no multiple instances of that activity
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(i);		
	}	

	/**
	 * startRecordingTask ignores this call while a task exists, and during a recording this
	 * listener is replaced by the task's own.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if(mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY && (mPronunciationMode==GameDefinition.PRONUNCIATION_MODE_2 || mPronunciationMode==GameDefinition.PRONUNCIATION_MODE_3))
			startRecordingTask();
	}

	/**
	 * RECORDER_DURATION is used as the wait for the recorded playback, and RECORDER_PAUSE is the
	 * gap before recording and before playback.
	 */
	private static final int RECORDER_DURATION = 3500;
	private static final int RECORDER_PAUSE = 200;
	private static final int RECORDER_SAMPLERATE = 44100;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;

	private RecordingTask mRecordingTask;

	/**
	 * Reuses the bounds of the button's bottom drawable, index 3 in the left, top, right, bottom
	 * array, so the icon keeps its size. The button must already have a bottom drawable.
	 */
	void setDrawableToRecordingButton(int resId)
	{
		Rect bounds = mRecordButton.getCompoundDrawables()[3].getBounds();
		Drawable d = getResources().getDrawable(resId);
		d.setBounds(bounds);
		mRecordButton.setCompoundDrawables(null, null, null, d);
		
		if (resId==R.drawable.blinking_record_button)
		{
			((AnimationDrawable)d).start();
		}
	}


	private int mSamples = 154350; // 3.5 s of 16-bit mono samples at 44100 Hz
	/**
	 * That is 308700 bytes, used as the buffer size for both AudioRecord and AudioTrack.
	 */
	private int mBufferSizeBytes = mSamples * 2;
	/**
	 * Filled by the recording and read by the playback, and reused by every task.
	 */
	private short [] mAudioData = new short[mSamples];

	/**
	 * Publishes steps in order: 0 recording started, 1 recording done, 2 play the reference sound,
	 * 3 pause, 4 play the recording. Only the UI reacts to these steps.
	 */
	private final class RecordingTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected void onPreExecute() {
			
			// Runs on the UI thread and stops any playing card sound before the microphone opens.
			mSoundPlayer.forceStopPlaying();
		}

		@Override
		protected Void doInBackground(Void... params) {

			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO); // -19

			try
			{
				// A cancel during this pause returns before the microphone is opened.
				Thread.sleep(RECORDER_PAUSE);
			} catch(InterruptedException ex) {}
			if(isCancelled())
				return null;

			AudioRecord soundRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
			                                            RECORDER_SAMPLERATE,
			                                            RECORDER_CHANNELS,
			                                            RECORDER_ENCODING,
			                                            mBufferSizeBytes);
			                            
			publishProgress(0);
			
			int sr = 0;
			int offset = 0;
			if (null != soundRecorder)
			{
				soundRecorder.startRecording();
				
				debLog("recording started"); 
																				
				// offset and sr advance together, so each read fills the next part of mAudioData
				// until mSamples samples are held. An error code cancels the task, as there is
				// nothing to play back.
				while(sr<mSamples)
	    		{
		        	int n = soundRecorder.read(mAudioData,offset,mSamples-sr);
		        	if(n<0)
		        	{
		        		cancel(false);
		        		break;
		        	}
		        	sr += n;
		        	offset += n;
	    		}

				debLog("samples read: "+sr); 
				
				// The recorder is stopped and released even after a read error, before the cancel
				// check.
				soundRecorder.stop();
				soundRecorder.release();

    			publishProgress(1);
				
    			if(isCancelled())
    				debLog("interrupted during recording");
				else
	    		{
					// The player's completion listener interrupts this thread, so the 7000 ms
					// sleep below is only an upper bound and ends as soon as the original phrase
					// finishes. It replaces the activity's own listener until onPostExecute.
					final Thread taskThread = Thread.currentThread();
										
					mSoundPlayer.setOnCompletionListener(new OnCompletionListener() {
		                @Override
		                public void onCompletion(MediaPlayer mp) {
		                    taskThread.interrupt();
		                }
		            });
					
					publishProgress(2);
					debLog("playback original");
					
					try
				    {
				        Thread.sleep(7000); // let the original phrase played back
				    }
				    catch(InterruptedException ex) {
				    	debLog("interrupted in sleep()/playback original mp3 "+(isCancelled()?"(by user)":"(by mp3 completion)")); 
				    }
    			
    				// Skips the pause and playback if onPause cancelled the task while the
    				// reference sound was playing.
    				if(!isCancelled())
    				{
			    		publishProgress(3);			    		

    					try
    					{
    						Thread.sleep(RECORDER_PAUSE);
    					} catch(InterruptedException ex) {debLog("interrupted in sleep()/pause2");}
			    			
    					if(!isCancelled())
    					{
		    				publishProgress(4);
	    					
	    		    		// MODE_STATIC needs the data written before play, and only the sr
	    		    		// samples actually recorded are written.
	    		    		AudioTrack soundPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 
								    		        	            RECORDER_SAMPLERATE,
								    		                        PLAYER_CHANNELS,
								    		                        RECORDER_ENCODING,
								    		                        mBufferSizeBytes,
								    		                        AudioTrack.MODE_STATIC);

    		    			int samplesWritten = soundPlayer.write(mAudioData, 0, sr);
    		    			
    		    			soundPlayer.play();
    		    			
    		    			{
    		    				debLog("playback of "+samplesWritten+" samples started"); 
    		    				
    		                    try
    		                    {
        		                    // let the recorded phrase played back...
    		                    	Thread.sleep(RECORDER_DURATION);
    		                    }
    		                    catch(InterruptedException ex) { debLog("interrupted in sleep()/playback recorded"); }

    		                    debLog("wait for playback completed");									
    		    			}

    		    			soundPlayer.stop();
    		    			soundPlayer.release();
    		    			
	    		    	}
			    	}
	    		}					
			}
			
    		return null;
		}
		
	    @Override
	    protected void onProgressUpdate(Integer... values)
	    {
	    	// Step 3 has no case, so the pause changes nothing on screen.
	    	int step = values[0];
	    	
	    	switch (step) {
				case 0:
	    			setDrawableToRecordingButton(R.drawable.blinking_record_button);		    			
	    			break;
					
				case 1:
					setDrawableToRecordingButton(R.drawable.microphone_record_white);		    			
	    			break;

				case 2:
					setDrawableToRecordingButton(R.drawable.microphone_play_orig);		    			
					// Plays the reference sound, whose completion wakes the task's sleep, and
					// shows the caption hidden by hideTexts.
					speakImage(true);
					showTexts();
	    			break;

				case 4:
					setDrawableToRecordingButton(R.drawable.microphone_play_recorded);		    			
	    			break;
					
				default:
					break;
			}
	        
	    }

	    @Override
	    protected void onPostExecute(Void result)
	    {
	    	// Restores the idle icon and the activity's completion listener. Clearing
	    	// mRecordingTask unlocks navigation and allows a new task.
	    	setDrawableToRecordingButton(R.drawable.microphone_record_red);
	    	mSoundPlayer.setOnCompletionListener(ListingLogo2Activity.this);
	    	
	        mRecordingTask = null;
	    }		

	    @Override
	    protected void onCancelled(Void result)
	    {
	    	// A task cancelled by onPause or by a recorder error skips onPostExecute.
	    	setDrawableToRecordingButton(R.drawable.microphone_record_red);
	        mRecordingTask = null;
	    }
		
		private void debLog(String s)
		{
		}
	}
	
	/**
	 * A new task object is created each time, since an AsyncTask can be executed only once. An
	 * existing task blocks a second start.
	 */
	private void startRecordingTask()
	{
		if(mRecordingTask==null)
		{
			mRecordingTask = new RecordingTask();
			mRecordingTask.execute();
		}
	}

    /**
     * A negative velocityX, a right-to-left swipe, moves forward and a positive one moves back.
     * The fling is reported handled even when a recording blocks it.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
    	@Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// right to left swipe .. go to next screen
			if(mRecordingTask==null) // not to interrupt the recording 
			{
		        loadNextScreen(velocityX<0);
			}

			return true;

    	}	
    }

	/**
	 * Acts only in pronunciation modes where the caption is set to be hidden; showTexts reverses
	 * it under the same condition.
	 */
	private void hideTexts() {
		if(mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY && !mPronunciationShowText)
			mText1.setVisibility(View.INVISIBLE);
	}
	
	private void showTexts() {
		if(mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY && !mPronunciationShowText)
			mText1.setVisibility(View.VISIBLE);
	}
}
