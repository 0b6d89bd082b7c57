/*
 * Lists the sub-lessons of one top-level lesson, chosen by the "lessontop_idx" intent extra. Each
 * row shows a name, picture, score or lock icon and a speaker button that plays that lesson's
 * sound asset. Tapping a row opens GameSelectionActivity with the row position and the same top
 * index, and Back returns to MainMenuActivity. The adapter and the speaker listener share the
 * activity's mMediaPlayer and mCurrentLessonTop. onResume replaces the player and refreshes the
 * list, and onStop releases the player and hides the list.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class SublessonSelectionActivity extends BaseAbstractActivity
{
	private static final String TAG = "SublessonSelectionAct.";
	private AudioManager mAudioManager;
	/**
	 * Set by the adapter constructor and applied to every row name.
	 */
	private Typeface mFont = null;
	/**
	 * Replaced in each onResume and released and nulled in onStop, so the speaker listener uses
	 * the player created by the latest onResume.
	 */
	private MediaPlayer mMediaPlayer;
	private LessonTop mCurrentLessonTop;
	/**
	 * Kept so a row click can forward the same top lesson to GameSelectionActivity.
	 */
	private int mCurrentLessonTopIdx;
	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sublesson_selection);
		forceKeepScreenOrientation();
		mFontAmatic = getFont(this, "amatic.ttf");
		mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);
		mCurrentLessonTop = GameDefinition.getInstance().getLessonTop(mCurrentLessonTopIdx);
		// With no sub-lessons there is nothing to list, so the main menu is reopened and this
		// activity finishes.
		if (mCurrentLessonTop.getLessonCount() == 0) {
			// No sub lessons loaded: restart from the main menu,
			// which rebuilds the menu with the right assets.
			Log.w(TAG, "ZERO sub lessons! restart");
			Intent i = new Intent(this, MainMenuActivity.class);
			// CLEAR_TOP removes any activities above an existing MainMenuActivity in the task
			// instead of stacking a second menu.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		} else {
			mListView = (ListView)findViewById(R.id.list_sublessons);
			mListView.setOnItemClickListener(new SublessonClickListener());
			mListView.setAdapter(new SublessonsListAdapter(this));
			mListView.setVisibility(View.VISIBLE);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	
			mLessonName = (TextView)findViewById(R.id.lesson_name);
			if (mLessonName != null) {
				mLessonName.setTypeface(mFontAmatic);
				mLessonName.setText(mCurrentLessonTop.name);
			}
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);	
			// Reset so the first focus gain after creation runs fixLessonNamePosition; later focus
			// changes skip it.
			mIsGameStarted = false;
			mHeaderImage = (ImageView)findViewById(R.id.header_image);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
    	if (hasFocus && !mIsGameStarted) {
    		// Recalculate the lesson name position once the window has focus.
    		fixLessonNamePosition();
    		mIsGameStarted = true;
    	}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    switch(keyCode)
	    {
	    // Volume keys adjust the music stream, the one the MediaPlayer plays on, and return true
	    // so the event goes no further.
	    case KeyEvent.KEYCODE_VOLUME_UP:
	        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
	                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	        return true;
	 
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
	                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	        return true;
	 
	    default:
	        return super.onKeyDown(keyCode, event);
	    }
	}

	@Override
	public void onBackPressed() {
		// super is not called, so this activity is not finished directly; CLEAR_TOP removes it
		// only if MainMenuActivity is below it in the task.
		Intent i = new Intent(this, MainMenuActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// We invoke release() in onStop(),
		// so we have to create a new, valid instance of MediaPlayer; one made by onCreate, or kept
		// over a pause alone, is released first.
		if (mMediaPlayer != null) mMediaPlayer.release();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		// Scores and lock states may have changed while away, so rows are rebound.
		ListAdapter ad = mListView.getAdapter();
		if (ad != null && ad instanceof SublessonsListAdapter) {
			// Lesson data might have changed; force the UI update.
			((SublessonsListAdapter)ad).notifyDataSetChanged();
		}
		// onStop hides the list, so it is shown again here.
		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mListView.setVisibility(View.GONE);
		super.onStop();
	}

	/**
	 * Rows map one to one onto the lessons of mCurrentLessonTop, and each row id is the lesson's
	 * id.
	 */
	private final class SublessonsListAdapter extends BaseAdapter {

        class ViewHolder {
            TextView name;
            ImageView image;
            ImageView speaker;
            ImageView status;
        }
        
        /**
         * Decoded once here and shared by all rows instead of per getView call.
         */
        private final Bitmap mScore0Icon, mScore1Icon, mScore2Icon, mScore3Icon, mLockedIcon;
        private final LayoutInflater mInflater;
        private final Resources mResources;
        private final AssetManager mAM;

        public SublessonsListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mScore0Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_0star);
            mScore1Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_1star);
            mScore2Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_2star);
            mScore3Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_3star);
            mLockedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_locked);
            mResources = context.getResources();
            mAM = context.getAssets();
			mFont = getFont(context, "londrinasolid.ttf");
        }

        public int getCount() {
            return mCurrentLessonTop.getLessonCount();
        }

        public Object getItem(int position) {
            return mCurrentLessonTop.getLesson(position);
        }

        public long getItemId(int position) {
            return mCurrentLessonTop.getLesson(position).id;
        }

        /**
         * One listener serves every speaker view. The row is found from the speaker's parent view.
         * reset returns the player to the idle state that setDataSource requires after an earlier
         * sound. The descriptor is closed once prepare has run. An IOException just plays nothing.
         */
        private final View.OnClickListener mOnSpeakerClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				View parent = (View) v.getParent();
				int position = mListView.getPositionForView(parent);  
				try {
		            mMediaPlayer.reset();
		            try (AssetFileDescriptor snd_fd = getAssets().openFd(mCurrentLessonTop.getLesson(position).sound)) {
		                mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
		                mMediaPlayer.prepare();
		                mMediaPlayer.start();
		            }
		        } catch (IOException e) {
		       	}
			}
        };
        
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so inflating and view
            // lookups happen only for new rows.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.li_game, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.lesson_name);
                if (mFont != null) {
                	holder.name.setTypeface(mFont);
                }
                holder.image = (ImageView) convertView.findViewById(R.id.lesson_image);
                holder.speaker = (ImageView) convertView.findViewById(R.id.lesson_speak);
                holder.status = (ImageView) convertView.findViewById(R.id.lesson_status);
                holder.speaker.setOnClickListener(mOnSpeakerClickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Lesson l = mCurrentLessonTop.getLesson(position);
                            
            // menuLev2 rows show no status icon; INVISIBLE still keeps the icon's space so names
            // stay aligned.
            if (l.menuLev2) {
                holder.status.setVisibility(View.INVISIBLE);
            } else {
                holder.status.setVisibility(View.VISIBLE);
                // Locked wins over score. Scores 0, 1 and 2 have their own icons, and any other
                // value, 3 included, shows three stars.
                holder.status.setImageBitmap(l.locked ? mLockedIcon :
                	l.score == 0 ? mScore0Icon : (l.score == 1 ? mScore1Icon :
                		(l.score == 2 ? mScore2Icon : mScore3Icon)));
            }
            holder.name.setText(l.name.toUpperCase(Locale.getDefault()));

            try
            {
	            // A null or blank picture path shows no picture; a path that fails to open shows
	            // missing_square.
	            if(l.picture != null && !"".equals(l.picture.trim())) {
	            	// The picture is decoded from the assets stream, which is closed once the
	            	// drawable is built.
	            	try (InputStream in = mAM.open(l.picture)) {
	            		holder.image.setImageDrawable(new BitmapDrawable(mResources, in));
	            	}
	            } else {
	            	holder.image.setImageDrawable(null);
	            }
            }
            catch(IOException e)
            {
            	// Any IOException from opening or closing the asset falls back to the
            	// missing_square image.
            	holder.image.setImageResource(R.drawable.missing_square);
            }
            return convertView;
        }
	}  // end of class SublessonsListAdapter
	
	private final class SublessonClickListener implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
            Intent i = new Intent(SublessonSelectionActivity.this, GameSelectionActivity.class);
            // Position is the index within the current top lesson, paired with lessontop_idx so
            // the next screen can resolve the same lesson.
            i.putExtra("lesson_idx", position);
            i.putExtra("lessontop_idx", mCurrentLessonTopIdx);
            startActivity(i);
		}
	}
}
